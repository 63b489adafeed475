package ro.dalvetec.textsearch.completion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

  /**
   * Sorts completions by score, the best first, and keeps the first of them.
   * 
   * @param completions The completions.
   * @param maximumNumberOfCompletions How many completions to keep.
   * @return The best completions, in a list that can be changed.
   */
  static List<ScoredCompletion> bestFirst(List<ScoredCompletion> completions, int maximumNumberOfCompletions) {
    completions.sort((c1, c2) -> Float.compare(c2.getScore(), c1.getScore()));
    return new ArrayList<>(completions.subList(0, Math.min(completions.size(), maximumNumberOfCompletions)));
  }
}
