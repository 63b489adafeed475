/*
 * Serves the characters of a fixed String to the filtering reader, copying each batch from
 * position idx up to the requested end offset.
 */
package ro.dalvetec.textsearch.xml;

/**
 * Specialization of superclass
 */
public class IgnorableChunksFilterStringReader extends IgnorableChunksFilterReader {
  
  private String text;

  public IgnorableChunksFilterStringReader(String text) {
    this.text = text;
  }

  @Override
  protected boolean isAfterEndOfString() {
    return idx >= text.length();
  }

  @Override
  protected int getStringLength() {
    return text.length();
  }

  @Override
  protected void extractText(char[] cbuf, int off, int endOffset) {
    text.getChars(idx, endOffset, cbuf, off);
  }

}
