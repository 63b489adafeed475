package ro.dalvetec.textsearch.completion;

import java.util.Arrays;

/**
 * A completion returned to the user, with its score.
 */
public class ScoredCompletion extends Completion {

  /** The score, higher is better. */
  private float score;

  /**
   * Constructor.
   * 
   * @param tokens The words of the completion.
   * @param score The score, higher is better.
   */
  public ScoredCompletion(String[] tokens, float score) {
    super(tokens);
    this.score = score;
  }

  /**
   * @return The score, higher is better.
   */
  public float getScore() {
    return score;
  }

  /**
   * @param tokens The new words of the completion.
   */
  public void setTokens(String[] tokens) {
    this.tokens = tokens;
  }

  /**
   * Completions are equal when they have the same words, whatever their score.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof ScoredCompletion && Arrays.equals(tokens, ((ScoredCompletion) obj).tokens);
  }

  /**
   * The hash code of the words.
   */
  @Override
  public int hashCode() {
    return Arrays.hashCode(tokens);
  }
}
