package ro.dalvetec.textsearch.xml;

import java.util.Set;

import ro.dalvetec.textsearch.xml.XMLElementStorageProvider.StorageType;

/**
 * Tells a shredder how to treat the elements and attributes of a kind of XML document and
 * where to take its description from.
 */
public class XMLShredderConfiguration {

  /**
   * Gives the storage type of each element. <code>null</code> means every element is indexed.
   */
  private XMLElementStorageProvider storageTypeProvider;
  /**
   * Decides which attributes are indexed. <code>null</code> means every attribute is kept.
   */
  private XMLAttributeFilter attributeFilter;
  /**
   * Maximum length of the description.
   */
  private final int maxDescLength = 256;
  /**
   * <code>true</code> to collect the description from comments.
   */
  private boolean collectDescriptionFromComments = false;
  /**
   * <code>true</code> to collect the description from the text.
   */
  private boolean collectDescriptionFromText = true;

  /**
   * @return The storage type provider, or <code>null</code> when every element is indexed.
   */
  public XMLElementStorageProvider getStorageTypeProvider() {
    return storageTypeProvider;
  }

  /**
   * @param storageTypeProvider The storage type provider, <code>null</code> to index every element.
   */
  protected void setStorageTypeProvider(XMLElementStorageProvider storageTypeProvider) {
    this.storageTypeProvider = storageTypeProvider;
  }

  /**
   * Sets a storage type provider that finds the elements by their local names: <code>title</code>
   * is the title, the given names are descriptions, everything else is indexed.
   * 
   * @param namespace The namespace of these elements, <code>null</code> for any namespace.
   * @param descriptionNames The local names of the description elements.
   */
  protected void setTitleAndDescriptionNames(String namespace, Set<String> descriptionNames) {
    setStorageTypeProvider((namespaceURI, localName, qName, attrs) -> {
      StorageType storageType = StorageType.INDEX;
      if (namespace == null || namespace.equals(namespaceURI)) {
        if ("title".equals(localName)) {
          storageType = StorageType.STORE_AS_TITLE;
        } else if (descriptionNames.contains(localName)) {
          storageType = StorageType.STORE_AS_DESCRIPTION;
        }
      }
      return storageType;
    });
  }

  /**
   * @return The attribute filter, or <code>null</code> when every attribute is kept.
   */
  public XMLAttributeFilter getAttributeFilter() {
    return attributeFilter;
  }

  /**
   * @param attributeFilter The attribute filter, <code>null</code> to keep every attribute.
   */
  protected void setAttributeFilter(XMLAttributeFilter attributeFilter) {
    this.attributeFilter = attributeFilter;
  }

  /**
   * @return The maximum length of the description. 256 by default.
   */
  public int getMaxDescLength() {
    return maxDescLength;
  }

  /**
   * @return <code>true</code> if the description is collected from comments. <code>false</code> by default.
   */
  public boolean isCollectDescriptionFromComments() {
    return collectDescriptionFromComments;
  }

  /**
   * @param collectDescriptionFromComments <code>true</code> to collect the description from comments.
   */
  protected void setCollectDescriptionFromComments(boolean collectDescriptionFromComments) {
    this.collectDescriptionFromComments = collectDescriptionFromComments;
  }

  /**
   * @return <code>true</code> if the description is collected from the text. <code>true</code> by default.
   */
  public boolean isCollectDescriptionFromText() {
    return collectDescriptionFromText;
  }

  /**
   * @param collectDescriptionFromText <code>true</code> to collect the description from the text.
   */
  protected void setCollectDescriptionFromText(boolean collectDescriptionFromText) {
    this.collectDescriptionFromText = collectDescriptionFromText;
  }
}
