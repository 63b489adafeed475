package ro.dalvetec.textsearch.util;

import java.util.Objects;

/**
 * Equality checks.
 */
public class TextSearchEqualer {

  private TextSearchEqualer() {
  }

  /**
   * Null-safe equality check.
   * 
   * @param a The first object. May be <code>null</code>.
   * @param b The second object. May be <code>null</code>.
   * @return <code>true</code> if both are <code>null</code> or they are equal.
   */
  public static boolean verifyEquals(Object a, Object b) {
    return Objects.equals(a, b);
  }
}
