package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.IndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completion extractor implementation that reconstructs the document content as an array of tokens
 * and copies the completions from it. It returns for a document one completion for each given root index
 * that is inside the document.
 */
public class CompletionExtractorUsingStringArray extends CompletionExtractor {

	private static final Logger logger = LoggerFactory.getLogger(CompletionExtractorUsingStringArray.class);
  /** The search field name */
	private String searchFieldName;

  /**
   * Constructor.
   * @param searchFieldName The search field name.
   * @param fieldSearcher The lucene index searcher.
   * @param maximumCompletionSize The maximum completion size.
   */
  public CompletionExtractorUsingStringArray(String searchFieldName, IndexSearcher fieldSearcher, int maximumCompletionSize) {
    super(fieldSearcher, maximumCompletionSize);
    this.searchFieldName = searchFieldName;
  }

  /**
   * @See {@link CompletionExtractor#getCompletionsFromDocumentInternal(int, List)}.
   */
  @Override
  protected List<Completion> getCompletionsFromDocumentInternal(int docId, List<Integer> rootIndices) throws IOException {
    
    // get the document's URI
    String documentUri = getURI(docId);
    logger.debug("Getting completions from {} {}", docId, documentUri);

    
    // initialize completions list
    List<Completion> completions = new ArrayList<>(rootIndices.size());
    
    // get document word list
    ContentReconstructor reconstructor = new ContentReconstructor(this.searchFieldName, searcher);
    // The whole document is rebuilt on every call; a null result yields no completions.
    String[] docTokens = reconstructor.reconstructDocument(docId);

    // sanity check
    if (docTokens == null) {
      return completions;
    }

    // extract completions
    for (Integer endIndex : rootIndices) {
      // Example: 30 tokens, maximum 5, root 28 gives tokens 28 and 29; roots at or past the end
      // are skipped.
      int completionEndIndex = getCompletionEndIndex(docTokens.length, endIndex);
      
      int completionSize = completionEndIndex - endIndex;
      if (completionSize > 0) {
        String[] completionTokens = new String[completionSize];
        int j = 0;
        // Root indices must not be negative: a negative root reads before the array start and
        // throws.
        for (int i = endIndex; i < completionEndIndex; i++) {
          completionTokens[j++] = docTokens[i];
        }
        
        // Tokens are copied out, so each completion holds its own array.
        Completion completion = new RawCompletion(documentUri, completionTokens);

        completions.add(completion);
      }
    }

    return completions;
  }
}
