package ro.dalvetec.textsearch.util;

/**
 * A pair of values.
 * 
 * @param <L> The type of the left value.
 * @param <R> The type of the right value.
 */
public class Pair<L, R> {

  /**
   * The left value.
   */
  private final L left;

  /**
   * The right value.
   */
  private final R right;

  /**
   * Constructor.
   * 
   * @param left The left value.
   * @param right The right value.
   */
  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  /**
   * @return The left value.
   */
  public L getLeft() {
    return left;
  }

  /**
   * @return The right value.
   */
  public R getRight() {
    return right;
  }
}
