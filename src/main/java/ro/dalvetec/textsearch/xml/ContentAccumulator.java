/*
 * Records offset ranges into a StringBuilder it holds by reference, and serves them as text
 * without first building one large string. A reader made by createReader walks the ranges in the
 * order they were added and copies characters straight from the builder into the caller's buffer.
 * getFirstRangeContent and getAllContent build strings only on request. The offsets must stay
 * valid for the builder until reading is done.
 */
package ro.dalvetec.textsearch.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accumulate content - with the purpose of avoiding creating big strings.
 * 
 */
public class ContentAccumulator {

  private static final Logger logger = LoggerFactory.getLogger(ContentAccumulator.class);
  
  /**
   * Keeps its own cursor, a range index plus a position within that range, so several readers over
   * one accumulator do not disturb each other.
   */
  private class ContentReader extends Reader {
    
    /**
     * Starts at -1 so that the first nextRange call lands on index 0.
     */
    private int cRangeIndex = -1;
    private int cCharIndex = 0;
    private ContentRange cRange;
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
      if (logger.isDebugEnabled())
      {
        logger.debug("Reading. Current range {}, list is {}", cRange, list);
      }
      // Moves on only when there is no current range or the current one is used up, so a single
      // call never copies across two ranges.
      if (cRange == null || cCharIndex >= cRange.getLength())
      {
        nextRange();
      }

      int rd;
      if (cRange == null) {
        rd = -1;
      } else {
        // Example: ranges [0, 3] and [5, 8] read with len 10 give 3 characters, then 3, then -1.
        final int n = Math.min(cRange.getLength() - cCharIndex, len);
        content.getChars(cRange.startOffset + cCharIndex, cRange.startOffset + cCharIndex
            + n, cbuf, off);
        cCharIndex += n;
        rd = n;
      }
      return rd;
    }

    /**
     * Reads list.size() on each call, so ranges added before the reader reaches the end are still
     * read. Once past the last range, cRange stays null and read returns -1.
     */
    private void nextRange() {
      cRangeIndex++;
      if (cRangeIndex < list.size())
      {
        cRange = list.get(cRangeIndex);
        cCharIndex = 0;
      } else
      {
        cRange = null;
      }
    }
    
    /**
     * @see java.io.Reader#close()
     */
    @Override
    public void close() throws IOException {
    }  
  }
  
  /**
   * Half-open offsets [startOffset, endOffset) into content, so getLength is simply endOffset
   * minus startOffset.
   */
  private class ContentRange {
    @Override
    public String toString() {
      return "[" + startOffset + ", " + endOffset + "]"; 
    }
    private ContentRange(int startOffset, int endOffset) {
      this.startOffset = startOffset;
      this.endOffset = endOffset;
    }
    public int getLength() {
      return endOffset - startOffset;
    }
    private int startOffset;
    private int endOffset;
  }
  
  private List<ContentRange> list = new ArrayList<ContentRange>(1);
  StringBuilder content;
  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  private XMLElementStorageProvider.StorageType storageType;

  public ContentAccumulator(StringBuilder content) {
    this.content = content;
  }
  
  /**
   * No check is made on order, overlap or bounds; bad offsets only fail later, when content is
   * read.
   */
  public void add(int startOffset, int endOffset)
  {
    final ContentRange range =  new ContentRange(startOffset, endOffset);
    logger.debug("Adding range {} to {} {}", range, list, hashCode());
    this.list.add(range);
  }
  public Reader createReader()
  {
    final Reader reader = new ContentReader();
    if (logger.isDebugEnabled())
    {
      logger.debug("Created reader {}, for {} {}", reader, list, this);
    }
    return reader;
  }

  public void setStorageType(XMLElementStorageProvider.StorageType storageType) {
    this.storageType = storageType;
  }

  public XMLElementStorageProvider.StorageType getStorageType() {
    return storageType;
  }

  /**
   * Returns null when no range was added. Example: content "hello world" with range [6, 11] gives
   * "world".
   */
  public String getFirstRangeContent() {
    String ret = null;
    if (!list.isEmpty())
    {
      final ContentRange contentRange = list.get(0);
      ret = content.substring(contentRange.startOffset, contentRange.endOffset);
    }
    return ret;
  }

  /**
   * Each range is followed by one space. Example: "abc  def" with ranges [0, 3] and [5, 8] gives
   * "abc def ", with a trailing space. With no ranges it gives "".
   */
  public String getAllContent() {
    final StringBuilder ret = new StringBuilder();
    
    if (!list.isEmpty())
    {
      for (ContentRange range : list)
      {
        ret.append(content.substring(range.startOffset, range.endOffset)).append(" ");
      }
    }
    return ret.toString();
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }
}
