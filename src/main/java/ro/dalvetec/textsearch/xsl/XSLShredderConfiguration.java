package ro.dalvetec.textsearch.xsl;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for XSLT stylesheets: every element is indexed and the description
 * comes from comments, not from the text.
 */
public class XSLShredderConfiguration extends XMLShredderConfiguration {

  /**
   * Constructor.
   */
  public XSLShredderConfiguration() {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) -> StorageType.INDEX);
    setCollectDescriptionFromComments(true);
    setCollectDescriptionFromText(false);
  }
}
