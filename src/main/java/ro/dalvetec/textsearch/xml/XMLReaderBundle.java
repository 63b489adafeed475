package ro.dalvetec.textsearch.xml;

import org.xml.sax.XMLReader;

/**
 * An XML reader together with the grammar cache it uses.
 */
public class XMLReaderBundle {

  private final XMLReader xmlReader;
  private final Object grammarCache;

  /**
   * Constructor.
   * 
   * @param xmlReader The XML reader.
   * @param grammarCache The grammar cache used by the reader.
   */
  public XMLReaderBundle(XMLReader xmlReader, Object grammarCache) {
    this.xmlReader = xmlReader;
    this.grammarCache = grammarCache;
  }

  /**
   * @return The XML reader.
   */
  public XMLReader getXmlReader() {
    return xmlReader;
  }

  /**
   * @return The grammar cache used by the reader, to be given to the next readers.
   */
  public Object getGrammarCache() {
    return grammarCache;
  }
}
