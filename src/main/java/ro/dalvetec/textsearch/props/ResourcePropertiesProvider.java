package ro.dalvetec.textsearch.props;

import java.net.URL;

/**
 * Provides the properties of the resources to index.
 */
public interface ResourcePropertiesProvider {

  /**
   * Gets the properties of a resource.
   * 
   * @param url The resource URL.
   * @return The resource properties, or <code>null</code> if there are none.
   */
  ResourceProperties getProperties(URL url);
}
