package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

/**
 * Decides which attributes of an element are indexed.
 */
public interface XMLAttributeFilter {

  /**
   * Checks an attribute.
   * 
   * @param uri The namespace of the element.
   * @param localName The local name of the element.
   * @param qName The qualified name of the element.
   * @param atts The attributes of the element.
   * @param index The index of the checked attribute in <code>atts</code>.
   * @return <code>true</code> if the attribute is indexed.
   */
  boolean accepts(String uri, String localName, String qName, Attributes atts, int index);
}
