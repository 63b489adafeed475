package ro.dalvetec.textsearch;

/**
 * The 'reusable topic' state of a resource: now and when it was last indexed.
 */
class ReusableMeta {

  /**
   * <code>true</code> if the resource is now a reusable topic.
   */
  private final boolean isReusableTopic;

  /**
   * <code>true</code> if the index marks the resource as a reusable topic.
   */
  private final boolean wasReusableTopic;

  /**
   * Constructor.
   * 
   * @param isReusableTopic <code>true</code> if the resource is now a reusable topic.
   * @param wasReusableTopic <code>true</code> if the index marks the resource as a reusable topic.
   */
  ReusableMeta(boolean isReusableTopic, boolean wasReusableTopic) {
    this.isReusableTopic = isReusableTopic;
    this.wasReusableTopic = wasReusableTopic;
  }

  /**
   * @return <code>true</code> if the resource is now a reusable topic.
   */
  boolean isReusableTopic() {
    return isReusableTopic;
  }

  /**
   * @return <code>true</code> if the reusable state did not change since the last indexing.
   */
  boolean isSameReusableState() {
    return isReusableTopic == wasReusableTopic;
  }
}
