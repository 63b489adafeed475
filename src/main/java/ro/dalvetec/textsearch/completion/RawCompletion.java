package ro.dalvetec.textsearch.completion;

import java.util.Arrays;

/**
 * A completion as extracted from a document, not scored yet.
 */
public class RawCompletion extends Completion {

  /** The URI of the document the completion was taken from, may be <code>null</code>. */
  private String uri;

  /**
   * Constructor.
   * 
   * @param tokens The words of the completion.
   */
  public RawCompletion(String[] tokens) {
    this(null, tokens);
  }

  /**
   * Constructor.
   * 
   * @param uri The URI of the document the completion was taken from.
   * @param tokens The words of the completion.
   */
  public RawCompletion(String uri, String[] tokens) {
    super(tokens);
    this.uri = uri;
  }

  /**
   * @return The URI of the document the completion was taken from, may be <code>null</code>.
   */
  public String getUri() {
    return uri;
  }

  /**
   * Completions are equal when they have the same words, whatever their document.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof RawCompletion && Arrays.equals(tokens, ((RawCompletion) obj).tokens);
  }

  /**
   * The hash code of the words.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(tokens);
  }
}
