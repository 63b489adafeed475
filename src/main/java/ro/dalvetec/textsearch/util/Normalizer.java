package ro.dalvetec.textsearch.util;

/**
 * Collapses whitespace runs into single spaces. Each call resets cursor and overwrites the shared
 * buffer, so a result must be copied before the next call on the same instance.
 */
public class Normalizer {
  /**
   * Normalize state modes - inside text.
   */
  private static final int NORMALIZE_STATE_TEXT = 1;
  /**
   * Normalize state modes - inside whitespace, waiting for text.
   */
  private static final int NORMALIZE_STATE_WS = 2;
  /**
   * Normalization buffer in which we store the normalization results.
   */
  private char[] buffer;
  /**
   * Cursor in normalization buffer.
   */
  private int cursor;

  /**
   * Constructor.
   */
  public Normalizer() {
    this(256);
  }
  
  /**
   * Constructor.
   * @param size Initial size of the normalization buffer.
   */
  public Normalizer(final int size) {
    // size must be at least 1, because append writes one char before checking for growth.
    buffer = new char[size];
  }

  /**
   * Normalize a section from the given char array.
   * Duplicate whitespace and non-printable control characters are collapsed
   * into a single space (see <code>isWhitespace(c)</code>).
   * The result is written to the normalizer buffer.
   * 
   * @param ch Char array to normalize.
   * @param start Start position.
   * @param length Length of valid characters in ch.
   * @param removeWSAtStart Remove whitespace at start.
   * @return Normalized buffer length. 
   */
  public int normalizeArray(final char[] ch, final int start, final int length, final boolean removeWSAtStart) {
    int state = initializeState(removeWSAtStart);
    final int end = start + length;
    for (int i = start; i < end; i++) {
      state = append(ch[i], state);
    }

    // Trailing whitespace is kept here; the result can end with one space.
    return cursor;
  }

  /**
   * Normalize the given string.
   * Duplicate whitespace and non-printable control characters are collapsed
   * into a single space (see <code>isWhitespace(c)</code>).
   * The result is written to the normalizer buffer.
   * 
   * @param string String to normalize.
   * @param removeWSAtStart Remove whitespace at start.
   * @param removeWSAtEnd Remove whitespace at end.
   * @return Normalized buffer length. 
   */
  public int normalizeString(final String string, final boolean removeWSAtStart, final boolean removeWSAtEnd) {
    int state = initializeState(removeWSAtStart);
    final int end = string.length();
    for (int i = 0; i < end; i++) {
      state = append(string.charAt(i), state);
    }
    removeSpaceAtEnd(removeWSAtEnd);
    
    return cursor;
  }
  
  private final void removeSpaceAtEnd(final boolean removeWSAtEnd) {
    if (removeWSAtEnd
        && cursor > 0 
        && isWhitespace(buffer[cursor - 1])) {
        // A single decrement is enough, because a whitespace run is always written as one space.
        cursor--;
    }
  }
  
  /**
   * Accessor for the internal <code>buffer</code> object.
   * @return Buffer
   */
  public char[] getBuffer() {
    return this.buffer;
  }

  private int initializeState(final boolean removeWSAtStart) {
    cursor = 0;
    // We here start in the text state if removeWSAtStart is false
    // else we start in the whitespace state, as a result
    // any whitespace at the start will be removed.
    final int state;
    if (removeWSAtStart) {
      state = NORMALIZE_STATE_WS;
    } else {
      state = NORMALIZE_STATE_TEXT;
    }
    return state;
  }

  private int append(final char c, int state) {
    switch (state) {
    case NORMALIZE_STATE_WS:
      // Waiting for text
      if (!isWhitespace(c)) {
        buffer[cursor++] = c;
        state = NORMALIZE_STATE_TEXT;
      }
      break;
    case NORMALIZE_STATE_TEXT:
      // Waiting for whitespace
      if (isWhitespace(c)) {
        state = NORMALIZE_STATE_WS;
        // Any whitespace char (tab, newline, control char) is written as a plain space, and the
        // rest of its run is skipped.
        buffer[cursor++] = ' ';
      } else {
        buffer[cursor++] = c;
      }
      break;
    default:
      break;
    }

    // Growing right after a write keeps at least one free slot, so the next write cannot overflow.
    if (cursor >= buffer.length) {
      reallocate();
    }
    return state;
  }

  private void reallocate() {
    // Growth is 1.5x plus 2, e.g. 4 -> 8 and 1 -> 3; the +2 keeps tiny buffers growing.
    final char[] buf = new char[buffer.length * 3 / 2 + 2];
    System.arraycopy(buffer, 0, buf, 0, buffer.length);
    buffer = buf;
  }

  private boolean isWhitespace(final char ch) {
    // Every char up to 0x20, control chars included, counts as whitespace. 0x21-0x7F never does,
    // and only non-ASCII chars go to Character.isWhitespace.
    if (ch <= ' ') {
      return true;
    } else if (ch > ' ' && ch <= 0x7F) {
      return false;
    } else {
      return Character.isWhitespace(ch);
    }
  }

}
