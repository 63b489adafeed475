package ro.dalvetec.textsearch.docbook4;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for DocBook 4 documents (no namespace).
 */
public class Docbook4ShredderConfiguration extends XMLShredderConfiguration {

  /**
   * Constructor.
   */
  public Docbook4ShredderConfiguration() {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) -> {
      StorageType storageType = StorageType.INDEX;
      if ("title".equals(localName)) {
        storageType = StorageType.STORE_AS_TITLE;
      } else if ("abstract".equals(localName)) {
        storageType = StorageType.STORE_AS_DESCRIPTION;
      }
      return storageType;
    });
  }
}
