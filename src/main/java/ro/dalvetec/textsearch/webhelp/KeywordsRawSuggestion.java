package ro.dalvetec.textsearch.webhelp;

import java.util.Arrays;

import ro.dalvetec.textsearch.completion.RawCompletion;

/**
 * This class is used to store search suggestions retrieved from the keywords.
 * 
 * <p>
 *  The <code>uri</code> may be null two reasons:
 * </p>
 * <ul>
 * <li>This suggestion is fully built - this proposal is ready to be returned to the client.</li>
 * <li>This suggestion is just a set of tokens to be processed by the gather suggestion functionality one document at a time.</li>
 * </ul>
 * 
 */
public class KeywordsRawSuggestion extends RawCompletion {

  public KeywordsRawSuggestion(String[] tokens) {
    super(tokens);
  }
  
  public KeywordsRawSuggestion(String uri, String[] tokens) {
    super(uri, tokens);
  }

  /**
   * equals compares only the token arrays, ignoring the uri. Suggestions with the same tokens are
   * therefore equal, which collapses them in the extractor's LinkedHashSet. An instance is never
   * equal to a plain RawCompletion.
   */
  @Override
  public int hashCode() {
    int prime = 31;
    return prime * super.hashCode() + tokens.length;
  }
  
  @Override
  public boolean equals(Object obj) {
    boolean eq = false;
    if (obj instanceof KeywordsRawSuggestion) {
      eq = Arrays.equals(tokens, ((KeywordsRawSuggestion)obj).tokens);
    }
    return eq;
  }

}
