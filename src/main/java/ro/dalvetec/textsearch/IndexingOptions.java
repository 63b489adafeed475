package ro.dalvetec.textsearch;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.facet.FacetsConfig;

import ro.dalvetec.textsearch.util.TextSearchEqualer;

/**
 * Indexing options for the index to build.
 */
public class IndexingOptions implements Serializable {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 8474113063753517421L;

  /**
   * Indexing option: whether to index content. If false, store only the last modified field.
   */
  private final boolean indexContent;
  
  /**
   * Indexing content for files with a different authority than the one that's being indexed with.
   */
  private final boolean indexRemoteContent;
  
  /**
   * List of ignore patterns each entry separated by comma.
   */
  private final String ignorePatterns;
  
  /**
   * Extension to content type map: key is 'xml' for example and value is 'application/xml'.
   */
  private final HashMap<String, String> extToCTMap;
  
  /**
   * Whether the content should be treated as an XML file or not.
   */
  private final boolean xmlAware;
  
  /**
   * The encoding for non XML files.
   */
  private String encodingForNonXMLFiles;
  
  /**
   * Whether the XML files content is indexed with the first element/non-element
   * mapped to the "contents" facet and all other elements mapped to the corresponding facets.
   */
  private final boolean allElementsToFields; 
  
  /**
   * List of stop words.
   */
  private List<String> stopWords;
  
  /**
   * The language corresponding to the list of stop words if any.
   */
  private String lang;
  
  /**
   * The facets configuration if any.
   */
  private transient FacetsConfig facetsConfig;
  
  /**
   * The taxonomy index directory.
   */
  private File taxonomyDirFile;
  
  /**
   * The threshold number in MB for the size of XML files to be loaded as a whole String and streamed in chunks
   * instead of streaming directly.
   */
  private int xmlAwareContentSizeLimit;
  
  /**
   * Constructor.
   * 
   * @param lang The language of the text files that are indexed. If null no language specific processing would be done.
   * @param indexContent Indexing option: whether to index content. If false, store only the last modified field.
   * @param indexRemoteContent Whether to index content for files with a different authority.
   * @param ignorePatterns List of ignore patterns each entry separated by comma.
   * @param extToCTMap Extension to content type map: key is 'xml' for example and value is 'application/xml'.
   * @param xmlAware Whether the content should be treated as an XML file or not.
   * @param encodingForNonXMLFiles The encoding for non XML files.
   * @param xmlAwareContentSizeLimit The threshold number in MB for the size of XML files to be loaded as a whole String 
   * and streamed in chunks instead of streaming directly.
   * @param allElementsToFields Whether the XML files content is indexed with the first element/non-element
   * mapped to the "contents" facet and all other elements mapped to the corresponding facets. 
   * @param stopWords List of stop words.
   */
  public IndexingOptions(
      String lang, 
      boolean indexContent, 
      boolean indexRemoteContent,
      String ignorePatterns, 
      HashMap<String, String> extToCTMap, 
      boolean xmlAware,
      String encodingForNonXMLFiles,
      int xmlAwareContentSizeLimit,
      boolean allElementsToFields,
      List<String> stopWords) {
    // Values are stored as given, with no checks. The map and stop word list are kept by
    // reference, not copied.
    this.lang = lang;
    this.indexContent = indexContent;
    this.indexRemoteContent = indexRemoteContent;
    this.ignorePatterns = ignorePatterns;
    this.extToCTMap = extToCTMap;
    this.xmlAware = xmlAware;
    this.encodingForNonXMLFiles = encodingForNonXMLFiles;
    this.xmlAwareContentSizeLimit = xmlAwareContentSizeLimit;
    this.allElementsToFields = allElementsToFields;
    this.stopWords = stopWords;
  }

  /**
   * Constructor.
   * 
   * @param indexContent Indexing option: whether to index content. If false, store only the last modified field.
   * @param indexRemoteContent Whether to index content for files with a different authority.
   * @param ignorePatterns List of ignore patterns each entry separated by comma.
   * @param extToCTMap Extension to content type map: key is 'xml' for example and value is 'application/xml'.
   */
  public IndexingOptions(
      boolean indexContent, 
      boolean indexRemoteContent,
      String ignorePatterns, 
      HashMap<String, String> extToCTMap) {
    // Defaults: no language, XML aware, UTF-8 for non XML files, size limit -1, no
    // element-to-field binding, no stop words.
    this(
        null, indexContent, indexRemoteContent, ignorePatterns, extToCTMap,
        true, "UTF-8", -1, false, null);
  }
  
  public boolean isIndexingContent() {
    return indexContent;
  }
  
  public boolean isIndexingRemoteContent() {
    return indexRemoteContent;
  }
  
  @Override
  public boolean equals(Object obj) {
    // The taxonomy directory and the facets configuration are not compared. Any exception while
    // comparing makes the result false.
    boolean eq = false;
    if (obj instanceof IndexingOptions) {
      IndexingOptions other = (IndexingOptions) obj;
      try {
        eq = 
            indexContent == other.indexContent &&
            indexRemoteContent == other.indexRemoteContent &&
            TextSearchEqualer.verifyEquals(ignorePatterns, other.ignorePatterns) &&
            TextSearchEqualer.verifyEquals(extToCTMap, other.extToCTMap) &&
            xmlAware == other.xmlAware &&
            TextSearchEqualer.verifyEquals(encodingForNonXMLFiles, other.encodingForNonXMLFiles) &&
            xmlAwareContentSizeLimit == other.xmlAwareContentSizeLimit &&
            allElementsToFields == other.allElementsToFields &&
            TextSearchEqualer.verifyEquals(lang, other.lang) &&
            TextSearchEqualer.verifyEquals(stopWords, other.stopWords);
      } catch (Exception ex) {
        eq = false;
      }
    }
    return eq;
  }

  /**
   * @return the ignorePatterns
   */
  public String getIgnorePatterns() {
    return ignorePatterns;
  }

  /**
   * @return the extension to content type map
   */
  public HashMap<String, String> getExtToCT() {
    // This returns the internal map, so changes made by callers also change this instance and its
    // equality.
    return extToCTMap;
  }
  
  /**
   * @return Whether the content should be treated as an XML file or not.
   */
  public boolean isXmlAware() {
    return xmlAware;
  }
  
  /**
   * @return The threshold number in MB for the size of XML files to be loaded as a whole String 
   * and streamed in chunks instead of streaming directly.
   */
  public int getXmlAwareContentSizeLimit() {
    return xmlAwareContentSizeLimit;
  }
  
  /**
   * @return Whether the XML files content is indexed with the first element/non-element
   * mapped to the "contents" facet and all other elements mapped to the corresponding facets. 
   */
  public boolean bindAllElementsToFields() {
    return allElementsToFields;
  }
  
  /**
   * @return The list of stop words. Can be null.
   */
  public List<String> getStopWords() {
    return stopWords;
  }
  
  /**
   * @return The language.
   */
  public String getLang() {
    return lang;
  }
  
  /**
   * @return The taxonomy directory.
   */
  public File getTaxonomyDirectoryFile() {
    return taxonomyDirFile;
  }

  /**
   * @param taxoDirFile The taxonomy index directory.
   */
  public void setTaxonomyDirectoryFile(File taxoDirFile) {
    // This field and facetsConfig are the only ones set after construction. Neither takes part in
    // equals.
    this.taxonomyDirFile = taxoDirFile;
  }
  
  @Override
  public String toString() {
    StringBuilder buff = new StringBuilder();
    // The encoding, the XML size limit, the taxonomy directory and the facets configuration are
    // not listed.
    buff.append("lang = " + lang + "\n");
    buff.append("extToCTMap = " + extToCTMap + "\n");
    buff.append("ignorePatterns = " + ignorePatterns + "\n");
    buff.append("indexContent = " + indexContent + "\n");
    buff.append("indexRemoteContent = " + indexRemoteContent + "\n");
    buff.append("xmlAware = " + xmlAware + "\n");
    buff.append("allElementsToFields = " + allElementsToFields + "\n");
    buff.append("stopWords = " + stopWords + "\n");
    return buff.toString();
  }

  public String getEncodingForNonXMLFiles() {
    return encodingForNonXMLFiles;
  }

  public FacetsConfig getFacetsConfig() {
    return facetsConfig;
  }

  /**
   * @param facetsConfig The facets configuration.
   */
  public void setFacetsConfig(FacetsConfig facetsConfig) {
    // The field is transient, so a deserialized instance returns null here until this is called
    // again.
    this.facetsConfig = facetsConfig;
  }

  @Override
  public int hashCode() {
    // A constant always agrees with equals, whatever fields it compares. A field-based hash must
    // use only fields that equals compares.
    return 55;
  }
}
