/*
 * Serves the characters of a StringBuilder. Its length is read on every call, so text appended
 * before the reader reaches the end is also read.
 */
package ro.dalvetec.textsearch.xml;

/**
 * Specialization of superclass
 */
public class IgnorableChunksFilterStringBuilderReader extends IgnorableChunksFilterReader {
  
  private StringBuilder sb;

  public IgnorableChunksFilterStringBuilderReader(StringBuilder sb) {
    this.sb = sb;
  }

  @Override
  protected boolean isAfterEndOfString() {
    return idx >= sb.length();
  }

  @Override
  protected int getStringLength() {
    return sb.length();
  }

  @Override
  protected void extractText(char[] cbuf, int off, int endOffset) {
    sb.getChars(idx, endOffset, cbuf, off);
  }

}
