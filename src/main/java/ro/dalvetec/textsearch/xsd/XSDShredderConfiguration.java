package ro.dalvetec.textsearch.xsd;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for XML Schema documents: the description comes from the
 * <code>xs:documentation</code> elements and from comments.
 */
public class XSDShredderConfiguration extends XMLShredderConfiguration {

  /**
   * The XML Schema namespace.
   */
  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /**
   * Constructor.
   */
  public XSDShredderConfiguration() {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) ->
        XSD_NS.equals(namespaceURI) && "documentation".equals(localName)
            ? StorageType.STORE_AS_DESCRIPTION : StorageType.INDEX);
    setCollectDescriptionFromComments(true);
  }
}
