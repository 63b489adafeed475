package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.IndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.completion.Completion;
import ro.dalvetec.textsearch.completion.CompletionExtractor;
import ro.dalvetec.textsearch.completion.ContentReconstructor;

/**
 * Extract search suggestions from the content.
 *
 * 
 */
public class KeywordsSuggestionsExtractor extends CompletionExtractor {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(KeywordsSuggestionsExtractor.class);
  /**
   * The name of the field we want to search into.
   */
  private String searchFieldName;

  /**
   * Constant used as a separator between keywords when the are added to the completion
   * content field.
   */
  private static final String KEYWORDS_SEPARATOR = ",";

  /**
   * Constructor.
   * 
   * @param searchFieldName       The name of the field to search in.
   * 
   * @param searcher              The index searcher.
   * 
   * @param maximumCompletionSize This restricts how many search suggestions are
   *                              attempted to be
   *                              retrieved from one single document regardless of
   *                              its number of occurrences
   *                              in it.
   *      
   */
  public KeywordsSuggestionsExtractor(String searchFieldName, IndexSearcher searcher,
      int maximumCompletionSize) {
    super(searcher, maximumCompletionSize);
    this.searchFieldName = searchFieldName;
  }

  @Override
  public List<Completion> getCompletionsFromDocument(int docId, List<Integer> endsOfSpans)
      throws IOException {
    return getCompletionsFromDocumentInternal(docId, endsOfSpans);
  }

  /**
   * Each span value is the end position of a match, so the matched token is docTokens[spanIndex -
   * 1]. spanIndex must therefore be at least 1.
   */
  @Override
  protected List<Completion> getCompletionsFromDocumentInternal(int docId, List<Integer> tokenSpans)
      throws IOException {

    String documentUri = getURI(docId);
    logger.debug("Getting completions from {} {}", docId, documentUri);

    Set<Completion> completions = new LinkedHashSet<>();
    ContentReconstructor reconstructor = new ContentReconstructor(searchFieldName, searcher);

    /**
     * The searchFieldName sees the document as a list of tokens. So this method
     * will return an array of tokens that represent the document in which the
     * search (token) span was found.
     */
    String[] docTokens = reconstructor.reconstructDocument(docId);

    // The searched span matches more times in the document, but we only add it
    // once.
    Set<Integer> tokenSpansSet = new LinkedHashSet<>(tokenSpans);

    if (docTokens != null) {

      for (Integer spanIndex : tokenSpansSet) {
        List<String> completionTokens = new ArrayList<>();

        // Going forward
        collectTokensFromKeywordEnd(docTokens, spanIndex, completionTokens);
        // Going backwards from keyword span index
        collectTokensFromKeywordStart(docTokens, spanIndex, completionTokens);

        // Equal token arrays collapse into one entry here, even if their uris differ.
        completions.add(new KeywordsRawSuggestion(documentUri, completionTokens.toArray(new String[0])));
      }
    }

    return new ArrayList<>(completions);
  }

  private void collectTokensFromKeywordStart(String[] docTokens, Integer spanIndex, List<String> completionTokens) {
    int completionStartIndex = 0;

    // Starts at the token just before the match. It stops at index 0, at a null entry, at a token
    // ending in the separator (the end of the previous keyword), or at a lone separator.
    int i = spanIndex - 2;
    while (i >= completionStartIndex 
        && docTokens[i] != null
        // If the prev token is the end of another keyword - break
        && !docTokens[i].trim().endsWith(KEYWORDS_SEPARATOR)
        // The prev token is just a separator
        && !KEYWORDS_SEPARATOR.equals(docTokens[i].trim())) {
      // Add to beginning
      completionTokens.add(0, docTokens[i]);
      i--;
    }
  }

  private void collectTokensFromKeywordEnd(String[] docTokens, Integer spanIndex, List<String> completionTokens) {
    boolean shouldBreak = false;
    int completionEndIndex = getCompletionEndIndex(docTokens.length, spanIndex);
    // getCompletionEndIndex returns the document size here, so the forward walk is bounded only by
    // the array end and by separators.
    for (int i = spanIndex - 1; i < completionEndIndex; i++) {
      String currentToken = docTokens[i];
      // Null entries and lone separators both count as keyword boundaries.
      if (currentToken == null || KEYWORDS_SEPARATOR.equals(currentToken.trim())) {
        // We find the end of a keyword span or the beginning of a new one
        // Stop without adding this token
        shouldBreak = true;
      } else {
        String cToken = currentToken.trim();
        boolean endsWithComma = cToken.endsWith(KEYWORDS_SEPARATOR);
        if (endsWithComma) {
          // Remove ending separator
          currentToken = currentToken.substring(0, currentToken.indexOf(KEYWORDS_SEPARATOR));
        }
        completionTokens.add(currentToken);
        if (endsWithComma) {
          shouldBreak = true;
        }
      }
      if (shouldBreak) {
        break;
      }
    }
  }
  
  @Override
  protected int getCompletionEndIndex(int docSize, Integer startCompletion) {
    return docSize;
  }
}
