package ro.dalvetec.textsearch.completion;

/**
 * Options for computing completions.
 */
public class CompletionOptions {

  /** The fewest words of the typed text used to find completions. */
  private final int minimumPrefixSize;
  /** The most words of the typed text used to find completions. */
  private final int maximumPrefixSize;
  /** How many completions to return. */
  private final int maximumNumberOfCompletions;

  /**
   * Constructor.
   * 
   * @param minimumPrefixSize The fewest words of the typed text used to find completions.
   * @param maximumPrefixSize The most words of the typed text used to find completions.
   * @param maximumNumberOfCompletions How many completions to return.
   */
  public CompletionOptions(int minimumPrefixSize, int maximumPrefixSize, int maximumNumberOfCompletions) {
    this.minimumPrefixSize = minimumPrefixSize;
    this.maximumPrefixSize = maximumPrefixSize;
    this.maximumNumberOfCompletions = maximumNumberOfCompletions;
  }

  /**
   * @return The fewest words of the typed text used to find completions.
   */
  public int getMinimumPrefixSize() {
    return minimumPrefixSize;
  }

  /**
   * @return The most words of the typed text used to find completions.
   */
  public int getMaximumPrefixSize() {
    return maximumPrefixSize;
  }

  /**
   * @return How many completions to return.
   */
  public int getMaximumNumberOfCompletions() {
    return maximumNumberOfCompletions;
  }
}
