package ro.dalvetec.basic.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream that keeps every byte it reads so that, after {@link #rewind()},
 * reading starts again from the first byte.
 * Closing it closes the wrapped stream but keeps the bytes already read, so it can
 * still be rewound and read again.
 */
public class RewindableInputStream extends InputStream {

  /**
   * The wrapped stream.
   */
  private final InputStream in;

  /**
   * Every byte read so far from the wrapped stream.
   */
  private byte[] kept = new byte[8192];

  /**
   * The number of kept bytes.
   */
  private int keptLength;

  /**
   * The position of the next byte to read, in the kept bytes.
   */
  private int position;

  /**
   * <code>true</code> after the wrapped stream was closed.
   */
  private boolean inClosed;

  /**
   * Constructor.
   * 
   * @param in The wrapped stream.
   */
  public RewindableInputStream(InputStream in) {
    this.in = in;
  }

  /**
   * Makes the next read start again from the first byte.
   */
  public void rewind() {
    position = 0;
  }

  @Override
  public int read() throws IOException {
    byte[] b = new byte[1];
    int r = read(b, 0, 1);
    // Masking with 0xFF maps the byte to 0..255, so a stored 0xFF byte is not mistaken for the end
    // of stream (-1).
    return r == -1 ? -1 : b[0] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // A zero length read returns 0 without touching the wrapped stream, as the InputStream
    // contract requires.
    if (len == 0) {
      return 0;
    }
    int r;
    // Kept bytes are replayed before the closed flag is checked. This is what lets a closed stream
    // still be rewound and read.
    if (position < keptLength) {
      // Replay the kept bytes.
      r = Math.min(len, keptLength - position);
      System.arraycopy(kept, position, b, off, r);
    } else if (inClosed) {
      r = -1;
    } else {
      r = in.read(b, off, len);
      // Only bytes really read are kept. A -1 or 0 from the wrapped stream leaves the kept bytes
      // and the position unchanged.
      if (r > 0) {
        keep(b, off, r);
      }
    }
    if (r > 0) {
      position += r;
    }
    return r;
  }

  /**
   * Keeps the bytes read from the wrapped stream.
   * 
   * @param b The bytes.
   * @param off The offset of the first byte.
   * @param len The number of bytes.
   */
  private void keep(byte[] b, int off, int len) {
    if (keptLength + len > kept.length) {
      // The buffer doubles, but always grows enough to fit the new bytes. For example, 8192 kept
      // plus 10000 new gives 18192, not 16384.
      kept = Arrays.copyOf(kept, Math.max(kept.length * 2, keptLength + len));
    }
    System.arraycopy(b, off, kept, keptLength, len);
    keptLength += len;
  }

  @Override
  public int available() throws IOException {
    int available = keptLength - position;
    // The wrapped stream is asked only when no kept bytes are waiting to be replayed.
    if (available == 0 && !inClosed) {
      available = in.available();
    }
    return available;
  }

  @Override
  public void close() throws IOException {
    if (!inClosed) {
      inClosed = true;
      in.close();
    }
  }
}
