package ro.dalvetec.textsearch.dita.noclass;

import ro.dalvetec.textsearch.dita.DITAShredderConfiguration;
import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;

/**
 * Shredder configuration for DITA documents without the <code>@class</code> attribute: the title
 * and the short description are found by their names. Uses the attribute filter of
 * {@link DITAShredderConfiguration}.
 */
public class DITANoClassShredderConfiguration extends DITAShredderConfiguration {

  /**
   * Constructor.
   */
  public DITANoClassShredderConfiguration() {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) -> {
      StorageType storageType = StorageType.INDEX;
      if ("title".equals(localName)) {
        storageType = StorageType.STORE_AS_TITLE;
      } else if ("shortdesc".equals(localName)) {
        storageType = StorageType.STORE_AS_DESCRIPTION;
      }
      return storageType;
    });
  }
}
