package ro.dalvetec.textsearch.props;

import org.xml.sax.InputSource;

/**
 * An input source that carries the properties of its resource.
 */
public class InputSourceWithProperties extends InputSource {

  /**
   * The resource properties.
   */
  private final ResourceProperties properties;

  /**
   * Constructor.
   * 
   * @param properties The resource properties. May be <code>null</code>.
   */
  public InputSourceWithProperties(ResourceProperties properties) {
    this.properties = properties;
  }

  /**
   * @return The resource properties. May be <code>null</code>.
   */
  public ResourceProperties getProperties() {
    return properties;
  }
}
