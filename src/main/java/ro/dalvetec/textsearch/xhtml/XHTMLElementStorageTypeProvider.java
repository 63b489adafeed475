package ro.dalvetec.textsearch.xhtml;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;

/**
 * Storage types of the (X)HTML elements: the title is the document title, a short description
 * paragraph is the description, scripts and styles are discarded, everything else is indexed.
 */
public class XHTMLElementStorageTypeProvider implements XMLElementStorageProvider {

  /**
   * The storage types keyed by the local names of the elements.
   */
  protected final Map<String, StorageType> map = new HashMap<>();

  /**
   * Constructor.
   */
  public XHTMLElementStorageTypeProvider() {
    map.put(XHTMLElementKeywords.TITLE, StorageType.STORE_AS_TITLE);
    map.put("script", StorageType.DISCARD);
    map.put("style", StorageType.DISCARD);
  }

  @Override
  public StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes attrs) {
    String classValue = attrs.getValue(XHTMLElementKeywords.CLASS_ATTRIBUTE);
    if (classValue != null) {
      for (String cls : classValue.trim().split("\\s+")) {
        // SHORT_DESC is "p.shortdesc": a "p" with the "shortdesc" class.
        if (XHTMLElementKeywords.SHORT_DESC.equals(localName + "." + cls)) {
          return StorageType.STORE_AS_DESCRIPTION;
        }
      }
    }
    StorageType storageType = map.get(localName);
    return storageType != null ? storageType : StorageType.INDEX;
  }
}
