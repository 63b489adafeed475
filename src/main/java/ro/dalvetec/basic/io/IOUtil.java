package ro.dalvetec.basic.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Utility methods for reading character streams.
 */
public class IOUtil {

  /**
   * The size of the read buffer.
   */
  private static final int BUFFER_SIZE = 8192;

  private IOUtil() {
  }

  /**
   * Reads all the characters from a reader, turning the line ends
   * (<code>\r\n</code> and lone <code>\r</code>) into <code>\n</code>.
   * The reader is not closed.
   * 
   * @param reader The reader.
   * @return The characters read, with the line ends normalized.
   * @throws IOException If reading fails.
   */
  public static StringBuilder read(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[BUFFER_SIZE];
    boolean lastWasCR = false;
    int r;
    while ((r = reader.read(buf)) != -1) {
      for (int i = 0; i < r; i++) {
        char c = buf[i];
        if (c == '\r') {
          sb.append('\n');
          lastWasCR = true;
        } else {
          if (c != '\n' || !lastWasCR) {
            sb.append(c);
          }
          lastWasCR = false;
        }
      }
    }
    return sb;
  }

  /**
   * Reads all the characters from a reader exactly as they are.
   * The reader is not closed.
   * 
   * @param reader The reader.
   * @return The characters read.
   * @throws IOException If reading fails.
   */
  public static StringBuilder readUnaltered(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[BUFFER_SIZE];
    int r;
    while ((r = reader.read(buf)) != -1) {
      sb.append(buf, 0, r);
    }
    return sb;
  }
}
