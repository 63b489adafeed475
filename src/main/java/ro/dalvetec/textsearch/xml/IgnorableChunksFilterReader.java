/*
 * A reader that removes every \0 ... \0 chunk from a character source supplied by subclasses. The
 * subclass provides the length and bulk copying from idx, and this class handles the skipping. The
 * NORMAL or SKIPPING state is kept between calls, so a chunk may span several reads. A chunk that
 * is never closed drops everything up to the end.
 */
package ro.dalvetec.textsearch.xml;

import java.io.Reader;

/**
 * Generic filter character reader.
 * Removes from the input strings any chunks that begin with \0 and end with \0.
 * 
 * E.g. input: x\0this is a pi\0y
 * output: xy
 */
public abstract class IgnorableChunksFilterReader extends Reader {

  private enum State { NORMAL, SKIPPING };

  private State state = State.NORMAL;
  
  /**
   * Raw position in the source; it advances by characters consumed, not by characters returned.
   */
  int idx = 0;

  @Override
  public void close() {
    // NOP
  }
  
  @Override
  public int read(char[] cbuf, int off, int len) {
    if (len == 0) {
      return 0;
    }
    if (isAfterEndOfString())
    {
      return -1;
    }
    
    int rd = -1;
    
    // A batch made up only of skipped characters yields 0, so the loop reads again until something
    // is written or the source ends.
    while ( (rd = readByIgnoringChunks(cbuf, off, len)) == 0) {
      if (isAfterEndOfString())
      {
        rd = -1;
        break;
      }
    }
    return rd;
  }
  
  abstract protected boolean isAfterEndOfString();
  
  /**
   * Copies the raw batch into the caller's buffer, then compacts it in place. Example: "x\0ab\0y"
   * with len 7 gives "xy" in the buffer and returns 2, while idx advances by 7.
   */
  private int readByIgnoringChunks(char[] cbuf, int off, int len) {
    final int endOffset = Math.min(idx + len, getStringLength());
    extractText(cbuf, off, endOffset);

    int read = endOffset - idx;
    
    int iw = 0;
    for (int i = 0; i < read; i++) {
      char ch = cbuf[off + i];
      if (state == State.SKIPPING) {
        if (ch == '\0') {
          state = State.NORMAL;
        }
      } else {
        if (ch == '\0') {
          state = State.SKIPPING;
        } else {
          if (iw != i) {
            cbuf[off + iw] = ch;
          }
          iw++;
        }
      }
    }
    idx += read;
    return iw;
  }
  
  abstract protected int getStringLength();
  
  abstract protected void extractText(char[] cbuf, int off, int endOffset);
  
  /**
   * @see java.io.Reader#read()
   */
  @Override
  public int read() {
    // Reuses the bulk read one character at a time. The loop retries while a call returns 0.
    char[] cb = new char[1];
    int rd = -1;
    while ( (rd = read(cb, 0, 1)) == 0)
    {
      //loop
    }
    if (rd == -1)
    {
      return -1;
    }
    else
    {
      return cb[0];
    }
  }
 
}
