package ro.dalvetec.textsearch.xml;

/**
 * Class similar to the java QName.
 * 
 */
public class QName {
  

  
  private String localName;
  private String uri;
  
  /**
   * Neither field may be null, since equals and hashCode dereference them.
   */
  public QName(String localName, String uri) {
    this.localName = localName;
    this.uri = uri;
  }

  @Override
  public boolean equals(Object obj) {
    boolean equal = this == obj;
    if (!equal && obj instanceof QName) {
      QName other = (QName) obj;
      if (other != null && localName.equals(other.localName)
          && uri.equals(other.uri)) {
        equal = true;
      }
    }
    return equal;
  }
  
  @Override
  public int hashCode() {
    // Only localName is hashed. This is consistent with equals, because equal names share
    // localName. Names differing only in uri collide.
    return localName.hashCode();
  }

  @Override
  public String toString() {
    return "QName{" + localName + "#" + uri + "}";
  }

  /**
   * Gets the localName
   * @return the localName
   */
  public String getLocalName() {
    return localName;
  }

  /**
   * Gets the uri
   * @return the uri
   */
  public String getUri() {
    return uri;
  }
  
  

}
