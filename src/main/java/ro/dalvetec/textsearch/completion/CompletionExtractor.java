package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.IndexSearcher;

/**
 * Base for completion extraction: subclasses read raw completions for a document, and this class
 * cuts each one at the first token ending in a stop character, dropping completions left empty.
 */
public abstract class CompletionExtractor {
	
	/**
	 * Shared result for a completion that starts with a lone stop character.
	 */
	private static final RawCompletion EMPTY_COMPLETION = new RawCompletion(new String[0]);
  /**
   * A token ending in one of these characters ends a completion.
   */
  protected static final char[] SPECIAL_END_STOP_TOKEN_CHARS = new char[] { '.', '?', '!', ';', ':', ',', (char)3 };

  /** The lucene index searcher */
  protected IndexSearcher searcher;
  
  /** The maximum completion size */
  protected int maximumCompletionSize;
  
  /**
   * Constructor.
   * @param fieldSearcher The lucene index searcher.
   * @param maximumCompletionSize The maximum completion size.
   */
  public CompletionExtractor(IndexSearcher fieldSearcher, int maximumCompletionSize) {
    this.searcher = fieldSearcher;
    this.maximumCompletionSize = maximumCompletionSize;
  }

  /**
   * Gets the list of completions in the given document, starting at the given root indices.
   * @param docId        A document id.
   * @param rootIndices  A list of positions in documents, from which completions should be generated.
   * @return A list of completions.
   * @throws IOException If something goes wrong.
   */
  public List<Completion> getCompletionsFromDocument(int docId, List<Integer> rootIndices) throws IOException {
    List<Completion> completions = getCompletionsFromDocumentInternal(docId, rootIndices);
    // Truncation is applied to every subclass result, so subclasses return untrimmed completions.
    return truncateCompletionsAtSpecialChars(completions);
  }
  
  /**
   * Gets the list of completions in the given document, starting at the given root indices.
   * @param docId        A document id.
   * @param rootIndices  A list of positions in document, from which completions should be generated.
   * @return A list of completions.
   * @throws IOException If something goes wrong.
   */
  protected abstract List<Completion> getCompletionsFromDocumentInternal(int docId, List<Integer> rootIndices) throws IOException;

  /**
   * Gets the end index of a completion, by taking into account the value of `maximumCompletionSize`.
   * @param docSize         The size of the document.
   * @param startCompletion The start index of the current completion
   * @return The end index of the current completion.
   */
  protected int getCompletionEndIndex(int docSize, Integer startCompletion) {
    // The end is exclusive and clamped to the document size. Example: start 10, maximum 5, size 12
    // gives 12, covering positions 10 and 11. startCompletion must not be null, as it is unboxed.
    int endCompletionIndex = startCompletion + maximumCompletionSize;
    if (endCompletionIndex > docSize) {
      endCompletionIndex = docSize;
    }
    
    return endCompletionIndex;
  }
  
  /**
   * Gets the document URI
   * @param docId  A document id.
   * @return       The URI of the given document
   * @throws IOException If the stored fields cannot be read
   */
  protected String getURI(int docId) throws IOException {
    // docId must be index-wide, not relative to a segment; returns null when the document has no
    // stored URI.
    StoredFields storedFields = searcher.getIndexReader().storedFields();
    String documentUri = storedFields.document(docId).get("__uri__");
    return documentUri;
  }
  
  /**
   * Truncates the tokens of the completions if they end in special characters such as `.`, `!`, etc.
   * @param completions    A list of completions.
   * @return A list of completions whose tokens have been truncated when ending in certain characters.
   */
  protected List<Completion> truncateCompletionsAtSpecialChars(List<Completion> completions) {
    List<Completion> result = new ArrayList<>(completions.size());
    
    for (Iterator<Completion> iterator = completions.iterator(); iterator.hasNext();) {
      Completion completion = iterator.next();
      Completion truncatedCompletion = truncateTokensFromCompletionAtSpecialChars(completion);
      if (!truncatedCompletion.isEmpty()) {
        result.add(truncatedCompletion);     
      }
    }
    
    return result;
  }
  
  /**
   * Truncates the tokens in a completion, if they end in special characters such as `.`, `!`, etc.
   * @param completion    A completion.
   * @return A truncated completion
   */
  private Completion truncateTokensFromCompletionAtSpecialChars(Completion completion) {
    Completion truncatedCompletion = completion;

    String[] tokens = completion.tokens;
    // Only the first token ending in a stop character counts; everything after it is cut.
    outerloop:
    for (int i = 0; i < tokens.length; i++) {
      String token = tokens[i];
      if (endsWithSpecialChar(token, SPECIAL_END_STOP_TOKEN_CHARS)) {
        // truncate from this token to the end, if token is the only element, then return empty element
        int positionToRemoveTokens = 0;
        // Examples: [foo, bar., baz] gives [foo, bar.]; [foo, ., baz] gives [foo]; [., baz] gives
        // the empty completion.
        if (token.length() == 1 && i == 0) {
          return EMPTY_COMPLETION;
        } else if (token.length() == 1) {
          // if the token is just the special character, strip it
          positionToRemoveTokens = i;
        } else {
          // otherwise keep the token and strip everything after it
          positionToRemoveTokens = i + 1;
        }
        truncatedCompletion = keepFirstTokens(completion, positionToRemoveTokens);
        
        break outerloop;
      }
    }
    
    return truncatedCompletion;
  }

  /**
   * Creates a new completion with the first tokens, from the same document
   * @param completion  The completion whose tokens are kept
   * @param len     Length to keep
   * @return A new completion with the first tokens
   */
  private Completion keepFirstTokens(Completion completion, int len) {
    String[] array = new String[len];
    System.arraycopy(completion.tokens, 0, array, 0, len);
    
    // The result is always a RawCompletion; the URI is kept only when the input was one.
    String uri = completion instanceof RawCompletion ? ((RawCompletion) completion).getUri() : null;
    return new RawCompletion(uri, array);
  }
    
  /**
   * Whether the token ends with a special character or not.
   * @param token          The given token.
   * @param specialChars   The special characters to test for.
   * @return True if token ends with any of the special characters.
   */
  public static boolean endsWithSpecialChar(String token, char[] specialChars) {
    boolean result = false;
    if (token.length() > 0) {
      char endChar = token.charAt(token.length() - 1);
      // Letters never match a stop character, so the scan is skipped for them; an empty token
      // yields false.
      if (!Character.isAlphabetic(endChar)) {
        for (int i = 0; i < specialChars.length; i++) {
          if (endChar == specialChars[i]) {
            result = true;
            
            break;
          }
        }
      }
    }
    
    return result;
  }
}
