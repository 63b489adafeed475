/*
 * Adds vector embedding fields to Lucene documents by sending their text fields to an embedding
 * provider in batches bounded by an estimated token count. computeEmbeddings groups the documents,
 * and processBatch collects the non-blank embeddable field values of a batch into one list. The
 * returned embeddings are matched back to documents by walking the same document-then-field order.
 * Skipped slots are recorded as flat indices (docIndex times the field count plus fieldIndex), so
 * the embedding list stays dense. Every document must carry a "__document_type__" field.
 */
package ro.dalvetec.textsearch.webhelp;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.html.BufferedEmbedder;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

public class DocumentEmbeddingProcessor {
  
  private static final Logger logger = LoggerFactory.getLogger(DocumentEmbeddingProcessor.class);

  /**
   * Holds the strings sent to the provider, in document-then-field order, together with the flat
   * indices of slots that produced no string.
   */
  private static final class EmbeddableContent {
    List<String> contentList;
    List<Integer> emptyContentIndices;

    public EmbeddableContent(List<String> contentList, List<Integer> emptyContentIndices) {
      this.contentList = contentList;
      this.emptyContentIndices = emptyContentIndices;
    }
  }

  private final IEmbeddingProvider embeddingProvider;

  public DocumentEmbeddingProcessor(IEmbeddingProvider embeddingProvider) {
    this.embeddingProvider = embeddingProvider;
  }
  
  /**
   * Compute embeddings, processing the documents in batches.
   * 
   * @param documents The documents to which the embedding fields are added.
   */
  public void computeEmbeddings(Document[] documents) {
    
    List<Document> batchDocuments = new ArrayList<>();
    int estimatedTokenCountInCurrentBuffer = 0;
    
    for (Document document: documents) {
      
      int estimation = BufferedEmbedder.getTokenNumberEstimations(document);
      // A document that would push the running estimate past MAX_TOKENS closes the current batch
      // and opens the next one. With estimates of 60%, 30% and 20% of MAX_TOKENS, the first two
      // share a batch at 90% and the third starts a new one. A first document larger than
      // MAX_TOKENS flushes an empty list, which processBatch ignores, and then sits alone in its
      // batch.
      if (shouldFlushBuffer(estimatedTokenCountInCurrentBuffer, estimation)) {
        
        processBatch(batchDocuments);
        
        estimatedTokenCountInCurrentBuffer = estimation;
        // Clearing must come after processBatch, because the same list object is passed in.
        batchDocuments.clear();
        // The document starts the next batch.
        batchDocuments.add(document);
      } else {
        batchDocuments.add(document);
        estimatedTokenCountInCurrentBuffer += estimation;
      }
    }
    
    // Sends the last, partly filled batch; an empty documents array leads to no provider call.
    processBatch(batchDocuments);
  }

  private boolean shouldFlushBuffer(int currentBufferSize, int newDocumentTokens) {
    return currentBufferSize >= BufferedEmbedder.MAX_TOKENS || (currentBufferSize + newDocumentTokens > BufferedEmbedder.MAX_TOKENS);
  }

  private void processBatch(List<Document> batchDocuments) {
    if (batchDocuments.isEmpty()) return;
    
    EmbeddableContent embeddableContent = extractEmbeddableContent(batchDocuments);
    List<? extends IEmbedding> embeddings = embeddingProvider.createEmbeddings(embeddableContent.contentList);
    
    assignEmbeddingsToDocuments(batchDocuments, embeddings, embeddableContent.emptyContentIndices);
  }

  private EmbeddableContent extractEmbeddableContent(List<Document> documents) {
    List<String> contentList = new ArrayList<>();
    List<Integer> emptyContentIndices = new ArrayList<>();
    
    for (int docIndex = 0; docIndex < documents.size(); docIndex++) {
      Document document = documents.get(docIndex);
      
      for (int fieldIndex = 0; fieldIndex < FieldConstants.EMBEDDABLE_FIELDS.size(); fieldIndex++) {
        String fieldName = FieldConstants.EMBEDDABLE_FIELDS.get(fieldIndex);
        String fieldValue = document.get(fieldName);
        
        // "__document_type__" is looked up only for the "text" field, so "keywords" documents
        // never have their text embedded; null or blank values are skipped as well.
        if (("text".equals(fieldName) && "keywords".equals(document.getField("__document_type__").stringValue()))
            || fieldValue == null || fieldValue.trim().isEmpty()) {
          emptyContentIndices.add(docIndex * FieldConstants.EMBEDDABLE_FIELDS.size() + fieldIndex);
        } else {
          contentList.add(fieldValue);
        }
      }
    }
    
    return new EmbeddableContent(contentList, emptyContentIndices);
  }

  private void assignEmbeddingsToDocuments(List<Document> documents, 
      List<? extends IEmbedding> embeddings, List<Integer> emptyContentIndices) {
    
    // When the provider returns null or nothing, only URIs are logged: no vectors are added and
    // "semantic" documents keep their "text" field.
    if (embeddings == null || embeddings.isEmpty()) {
      logger.debug("The embeddings could not be computed for the following documents:");
      documents.forEach(doc -> logger.debug("DOC: {}", doc.getField("__uri__")));
    } else {
      int embeddingIndex = 0;
      
      for (int docIndex = 0; docIndex < documents.size(); docIndex++) {
        Document document = documents.get(docIndex);
        
        for (int fieldIndex = 0; fieldIndex < FieldConstants.EMBEDDING_FIELDS.size(); fieldIndex++) {
          
          // This index uses the EMBEDDING_FIELDS size while extraction used EMBEDDABLE_FIELDS. The
          // indices line up only when both lists have the same length and field i of one
          // corresponds to field i of the other.
          int currentIndex = docIndex * FieldConstants.EMBEDDING_FIELDS.size() + fieldIndex;
          if (!emptyContentIndices.contains(currentIndex) 
              && embeddingIndex < embeddings.size()) {
            
            String fieldName = FieldConstants.EMBEDDING_FIELDS.get(fieldIndex);
            float[] vector = embeddings.get(embeddingIndex).getVector();
            
            // A null vector still consumes its slot, so later embeddings stay paired with later
            // fields.
            if (vector != null) {
              document.add(new KnnFloatVectorField(fieldName, vector, VectorSimilarityFunction.DOT_PRODUCT));
            } else if (logger.isDebugEnabled()) {
              logger.debug("Null embedding for content:\n{}", embeddings.get(embeddingIndex));
            }
            embeddingIndex++;
          }
        }
        
        // "text" is removed from "semantic" documents only after their vectors have been added.
        if ("semantic".equals(document.getField("__document_type__").stringValue())) {
          document.removeField("text");
        }
      }
    }
  }


}
