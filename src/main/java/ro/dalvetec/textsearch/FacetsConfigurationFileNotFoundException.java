package ro.dalvetec.textsearch;

import java.io.IOException;

/**
 * Exception thrown when the configuration file, from which the facets are retrieved, cannot be found.
 */
public class FacetsConfigurationFileNotFoundException extends IOException {

  /**
   * Extends IOException, so any existing IOException handler also catches it.
   */
  private static final long serialVersionUID = -8656545240886081897L;

  /**
   * The message is fixed and carries no path or cause.
   */
  public FacetsConfigurationFileNotFoundException() {
    super("JSON Facets Configuration couldn't be read.");
  }

}
