package ro.dalvetec.textsearch.docbook5;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for DocBook 5 documents.
 */
public class Docbook5ShredderConfiguration extends XMLShredderConfiguration {

  /**
   * The DocBook 5 namespace.
   */
  private static final String DOCBOOK_NS = "http://docbook.org/ns/docbook";

  /**
   * Constructor.
   */
  public Docbook5ShredderConfiguration() {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) -> {
      StorageType storageType = StorageType.INDEX;
      if (DOCBOOK_NS.equals(namespaceURI)) {
        if ("title".equals(localName)) {
          storageType = StorageType.STORE_AS_TITLE;
        } else if ("abstract".equals(localName)) {
          storageType = StorageType.STORE_AS_DESCRIPTION;
        }
      }
      return storageType;
    });
  }
}
