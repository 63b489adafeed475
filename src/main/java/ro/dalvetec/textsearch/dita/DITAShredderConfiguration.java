package ro.dalvetec.textsearch.dita;

import java.util.Set;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for DITA documents whose elements carry the <code>@class</code> attribute.
 * The DITA architectural attributes are not indexed.
 */
public class DITAShredderConfiguration extends XMLShredderConfiguration {

  /**
   * Qualified names of the DITA architectural attributes.
   */
  private static final Set<String> ARCHITECTURAL_ATTRIBUTES = Set.of(
      "class", "domains", "specializations", "ditaarch:DITAArchVersion", "xtrf", "xtrc");

  /**
   * Constructor.
   */
  public DITAShredderConfiguration() {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) -> {
      StorageType storageType = StorageType.INDEX;
      String cls = attrs.getValue("class");
      if (cls != null) {
        if (cls.contains(" topic/title ")) {
          storageType = StorageType.STORE_AS_TITLE;
        } else if (cls.contains(" topic/shortdesc ") || cls.contains(" map/shortdesc ")) {
          storageType = StorageType.STORE_AS_DESCRIPTION;
        }
      }
      return storageType;
    });
    setAttributeFilter((uri, localName, qName, atts, index) ->
        !ARCHITECTURAL_ATTRIBUTES.contains(atts.getQName(index)));
  }
}
