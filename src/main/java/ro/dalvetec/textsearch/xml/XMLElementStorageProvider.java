/*
 * Decides, from an element's namespace, names and attributes, whether its content is discarded,
 * indexed, stored or boosted.
 */
package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

public interface XMLElementStorageProvider {
  public enum StorageType {
    DISCARD,
    INDEX,
    STORE_AS_TITLE,
    STORE_AS_DESCRIPTION,
    BOOST_RELEVANT
  }
  
  StorageType getStorageType(String namespaceURI, String localName, String qName, Attributes attrs);
}
