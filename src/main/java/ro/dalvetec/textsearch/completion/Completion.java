package ro.dalvetec.textsearch.completion;

/**
 * A completion: the sequence of words proposed for the typed text.
 */
public class Completion {

  /** The words of the completion. */
  protected String[] tokens;

  /**
   * Constructor.
   * 
   * @param tokens The words of the completion.
   */
  public Completion(String[] tokens) {
    this.tokens = tokens;
  }

  /**
   * @return The words of the completion.
   */
  public String[] getTokens() {
    return tokens;
  }

  /**
   * @return <code>true</code> when the completion has no words.
   */
  public boolean isEmpty() {
    return tokens.length == 0;
  }
}
