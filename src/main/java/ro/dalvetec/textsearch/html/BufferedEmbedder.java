package ro.dalvetec.textsearch.html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.FieldConstants;

/**
 * Buffers documents and passes them to the consumer in batches, splitting documents that are too big into chunks.
 *
 */
public class BufferedEmbedder {
  
  private static final Logger logger = LoggerFactory.getLogger(BufferedEmbedder.class.getName());
  
  /**
   * The default token limit for a batch.
   */
  public static final int MAX_TOKENS = 7500;
  /**
   * The documents to embed.
   */
  private List<Document> toEmbed = new ArrayList<>();
  /**
   * How many documents we've indexed 
   */
  private int indexed = 0;
  /**
   * Number of tokens we've already added in this buffer
   */
  private int estimatedTokenCountInCurrentBuffer = 0;
  /**
   * Where to send the documents when the buffer is flushed.
   */
  private Consumer<Document> documentConsumer;
  
  private int maxTokens;
  private int maxChunkChars; 
  
  /**
   * Creates a buffered embedder.
   * @param documentConsumer The document consumer gets the processed documents.
   * @param uuid The UUID.
   */
  public BufferedEmbedder(Consumer<Document> documentConsumer, String uuid) {
    this(documentConsumer, MAX_TOKENS, uuid);
  }
  
  public BufferedEmbedder(Consumer<Document> documentConsumer, int maxTokens, String uuid) {
    this.documentConsumer = documentConsumer;
    this.maxTokens = maxTokens;
    // Chunks are sized so one chunk fits in a batch. With the estimate of length / 4 + 1, the
    // default 7500 tokens gives 22500-character chunks, each estimated at 5626 tokens.
    this.maxChunkChars = maxTokens * 3; 
  }
  
  /**
   * Document to process. Might eventually flush to the configured consumer.
   * @param doc The document
   * @throws IOException Error processing the documents.
   * @throws EmbeddingsTokensMaxLimitExceededException If the documents embeddings text is bigger than the model's limit.
   */
  void addDocument(Document doc) throws IOException, EmbeddingsTokensMaxLimitExceededException {
    int estimation = getTokenNumberEstimations(doc);
    // Flushes first when the buffer is already full or the new document would push it past the
    // limit, so earlier documents never push a batch over the limit.
    if (estimatedTokenCountInCurrentBuffer >= maxTokens) {
      flush();
    } else if (estimatedTokenCountInCurrentBuffer + estimation > maxTokens) {
      flush();
    }
    // Only the "text" field is split; a document within the limit is buffered whole.
    if (estimation > maxTokens) {
      // Create chunks
      String content = doc.get("text");
      String chunk;
      // Each chunk is non-empty while maxChunkChars is positive, so pos always advances and the
      // loop ends at the end of the text.
      for (int pos = 0; pos < content.length(); pos += chunk.length()) {
        chunk = getChunk(content, pos, maxChunkChars);
        Document newDoc = createChunkDocument(doc, chunk);
        toEmbed.add(newDoc);
        estimation = getTokenNumberEstimations(newDoc);
        estimatedTokenCountInCurrentBuffer += estimation;
        // Flushes when no further chunk of the same estimated size would fit, so a full 5626-token
        // chunk against 7500 tokens is sent alone.
        if (estimatedTokenCountInCurrentBuffer + estimation > maxTokens) {
          logger.debug("Flushing in chunk {} docs.", toEmbed.size());
          flush();
        }
      }
    } else {
      toEmbed.add(doc);
      estimatedTokenCountInCurrentBuffer += estimation;
      logger.debug("Adding normally, total so far {}", estimatedTokenCountInCurrentBuffer);
    }
  }

  private Document createChunkDocument(Document doc, String chunk) {
    Document copiedDoc = LuceneDocumentCloner.cloneDocumentWithContent(doc, chunk);
    return copiedDoc;
  }
  
  /**
   * Compute an estimation of tokens for this document. It does not account for BPE-encodings of various characters. 
   * Corner cases might underestimate the number of tokens (emojis, ...).
   * 
   * @param doc The document.
   * @return The number of estimated tokens.
   */
  public static int getTokenNumberEstimations(Document doc) {
    int estimate = 0;
    // Fields missing from the document add nothing to the estimate.
    for (String fieldName: FieldConstants.EMBEDDABLE_FIELDS) {
      estimate += getTokenNumberEstimations(doc.get(fieldName));
    }
    return estimate;
  } 

  /**
   * Get a chunk of content from the content starting with the given position.
   * @param content The content to chunk.
   * @param pos The position to start chunking
   * @param sizeLimit The length of the content to split.
   * @return The chunk, ending after a newline when one is found inside the limit.
   */
  static String getChunk(String content, int pos, int sizeLimit) {
    int nextPos = pos + sizeLimit;
    int len = content.length();
    // The last chunk takes whatever is left and may be shorter than the limit.
    if (nextPos > len) {
      nextPos = len;
    } else {
      // The newline stays in the chunk. A newline found exactly at nextPos makes the chunk
      // sizeLimit + 1 characters long.
      int nlPos = content.lastIndexOf('\n', nextPos);
      // A newline at pos itself, or none at all, keeps the hard cut at the limit and avoids a
      // one-character chunk.
      if (nlPos > pos) {
        nextPos = nlPos + 1;
      }
    }
    return content.substring(pos, nextPos);
  }

  /**
   * Estimate the number of tokens by looking at the size of the string / 4, to stay on the safe side.
   * @param content The content of the document.
   * @return The estimated number of tokens.
   */
  private static int getTokenNumberEstimations(String content) {
    int estimate = 0;
    if (content != null) {
      // An empty string still counts as one token and null counts as none. For example, 10
      // characters estimate 3 tokens.
      estimate = content.length() / 4 + 1;
    }
    return estimate;
  }
  
  /**
   * Send all buffered docs to the consumer.
   * @throws IOException Error processing the documents.
   * @throws EmbeddingsTokensMaxLimitExceededException If the documents embeddings text is bigger than the model's limit.
   */
  public void flush() throws IOException, EmbeddingsTokensMaxLimitExceededException {
    // The buffer is cleared even when the consumer throws, so the unsent documents of that batch
    // are dropped and indexed counts only the accepted ones.
    try {
      if (!toEmbed.isEmpty()) {        
        for (Document doc: toEmbed) {
          documentConsumer.accept(doc);
          // Counts across all flushes; cleanup does not reset it.
          indexed++;
        }
      }
    } finally {
      cleanup();
    }
  }

  private void cleanup() {
    toEmbed.clear();
    estimatedTokenCountInCurrentBuffer = 0;
  }
  
  /**
   * Signals that a single embedding text is bigger than the model's limit. 
   */
  public static class EmbeddingsTokensMaxLimitExceededException extends Exception {

    public EmbeddingsTokensMaxLimitExceededException(String message) {
      super(message);
    }    
    
    public EmbeddingsTokensMaxLimitExceededException(String message, EmbeddingsTokensMaxLimitExceededException ex) {
      super(message, ex);
    }
    
  }

  public int getIndexedCount() {
    return indexed;
  }

  /**
   * The last partial batch stays buffered, so callers must call flush afterwards.
   */
  public void addDocuments(List<Document> docs) throws IOException, EmbeddingsTokensMaxLimitExceededException {
    for (Document document: docs) {
      addDocument(document);
    }
  }
}
