package ro.dalvetec.textsearch.xml;

/**
 * Options for parsing XML documents.
 */
public class XMLOptions {

  private final XMLParserFactory xmlParserFactory;
  private final boolean reuseParser;
  private final boolean disableEntityResolver;

  /**
   * Constructor.
   * 
   * @param xmlParserFactory Creates the XML parsers.
   * @param reuseParser <code>true</code> to use the same parser for all documents.
   * @param disableEntityResolver <code>true</code> to read every external entity as empty.
   */
  public XMLOptions(XMLParserFactory xmlParserFactory, boolean reuseParser, boolean disableEntityResolver) {
    this.xmlParserFactory = xmlParserFactory;
    this.reuseParser = reuseParser;
    this.disableEntityResolver = disableEntityResolver;
  }

  /**
   * @return The factory that creates the XML parsers.
   */
  public XMLParserFactory getXmlParserFactory() {
    return xmlParserFactory;
  }

  /**
   * @return <code>true</code> if the same parser is used for all documents.
   */
  public boolean getReuseParser() {
    return reuseParser;
  }

  /**
   * @return <code>true</code> if every external entity is read as empty.
   */
  public boolean isDisableEntityResolver() {
    return disableEntityResolver;
  }
}
