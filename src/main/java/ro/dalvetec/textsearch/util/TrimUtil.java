package ro.dalvetec.textsearch.util;

/**
 * Trims texts to word boundaries.
 */
public class TrimUtil {

  private TrimUtil() {
  }

  /**
   * Computes the length of a buffer trimmed to a word boundary.
   * 
   * @param buffer The buffer containing the text.
   * @param maxLen The maximum length.
   * @param bufferLen The effective length of the buffer.
   * @return <code>bufferLen</code> when it is at most <code>maxLen</code>, else the length cut
   * back to the last whitespace at or before <code>maxLen</code>, or <code>maxLen</code> when
   * there is none.
   */
  public static int trimToWordBoundary(char[] buffer, int maxLen, int bufferLen) {
    int len = bufferLen;
    if (bufferLen > maxLen) {
      len = maxLen;
      for (int i = maxLen; i >= 0; i--) {
        if (Character.isWhitespace(buffer[i])) {
          len = i;
          break;
        }
      }
    }
    return len;
  }

  /**
   * Extracts a description from a text: its whitespace is normalized and it is cut to a word
   * boundary.
   * 
   * @param normalizer The normalizer.
   * @param text The text.
   * @param maxLen The maximum length of the description.
   * @return The description.
   */
  public static String extractDescription(Normalizer normalizer, String text, int maxLen) {
    int len = normalizer.normalizeString(text, true, true);
    char[] buffer = normalizer.getBuffer();
    len = trimToWordBoundary(buffer, maxLen, len);
    return new String(buffer, 0, len);
  }
}
