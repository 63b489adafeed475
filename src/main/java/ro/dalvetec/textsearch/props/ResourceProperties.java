package ro.dalvetec.textsearch.props;

/**
 * Resource properties interface.
 */
public interface ResourceProperties {
  
  /**
   * Check if the topic is inside a re-usable topic. 
   * @return true if the topic is inside a re-usable topic.
   */
  public boolean isReusableTopic();
  
  /** 
   * Checks if the resource should be forced to be re-indexed.
   * 
   * @return <code>false</code> by default (override to enable)
   */
  public default boolean forceReindex() {
    // Unless an implementation overrides this, a resource is never forced to be re-indexed.
    return false;
  }

  /**
   * Says if you can assume the resource is certainly a DITA topic.
   * 
   * @return <code>false</code> by default (override to return <code>true</code> if you can assume 
   * the resource is DITA content)
   */
  public default boolean isProbableDITAContentType() {
    // Content is not assumed to be DITA unless an implementation says so.
    return false;
  }
}
