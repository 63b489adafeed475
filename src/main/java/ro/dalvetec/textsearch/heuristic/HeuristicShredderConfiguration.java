package ro.dalvetec.textsearch.heuristic;

import java.util.Set;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for XML documents of no known kind: the title and the description
 * are guessed from the element names.
 */
public class HeuristicShredderConfiguration extends XMLShredderConfiguration {

  /**
   * Local names of the elements that usually hold a description.
   */
  private static final Set<String> DESCRIPTION_NAMES =
      Set.of("shortdesc", "abstract", "desc", "description", "summary");

  /**
   * Constructor.
   */
  public HeuristicShredderConfiguration() {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) -> {
      StorageType storageType = StorageType.INDEX;
      if ("title".equals(localName)) {
        storageType = StorageType.STORE_AS_TITLE;
      } else if (DESCRIPTION_NAMES.contains(localName)) {
        storageType = StorageType.STORE_AS_DESCRIPTION;
      }
      return storageType;
    });
  }
}
