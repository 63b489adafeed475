package ro.dalvetec.textsearch.util;

/**
 * Converts wildcard patterns to regular expressions.
 */
public class RegExpUtil {

  /**
   * The characters that a Java regular expression treats specially.
   */
  private static final String JAVA_SPECIAL_CHARS = "\\^$.|+()[]{}";

  /**
   * The characters that only Lucene's regular expression syntax reserves.
   */
  private static final String LUCENE_SPECIAL_CHARS = "\"<>#@&~";

  private RegExpUtil() {
  }

  /**
   * Converts a wildcard pattern to a regular expression: <code>*</code> becomes
   * <code>.*</code>, <code>?</code> becomes <code>.</code> and every other special character
   * is escaped so that it matches itself.
   * 
   * @param wildcard The wildcard pattern.
   * @param lucene <code>true</code> for a Lucene regular expression (as used by
   * <code>RegexpQuery</code>), <code>false</code> for a Java regular expression.
   * @return The regular expression.
   */
  public static String convertWildcardToRegexp(String wildcard, boolean lucene) {
    StringBuilder sb = new StringBuilder(wildcard.length() + 8);
    for (int i = 0; i < wildcard.length(); i++) {
      char c = wildcard.charAt(i);
      if (c == '*') {
        sb.append(".*");
      } else if (c == '?') {
        sb.append('.');
      } else {
        if (JAVA_SPECIAL_CHARS.indexOf(c) != -1
            || (lucene && LUCENE_SPECIAL_CHARS.indexOf(c) != -1)) {
          sb.append('\\');
        }
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
