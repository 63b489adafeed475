package ro.dalvetec.textsearch.xml;

/**
 * Specialization of superclass
 */
public class IgnorableChunksFilterStringReader extends IgnorableChunksFilterReader {
  
  private String sb;

  public IgnorableChunksFilterStringReader(String sb) {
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
