package ro.dalvetec.textsearch;

import java.io.IOException;

/**
 * Thrown when a resource is too large to be indexed.
 */
public class CannotIndexLargeFileException extends IOException {

  private static final long serialVersionUID = 4385326173285913187L;

  /**
   * Constructs an exception.
   * 
   * @param uri The URI of the resource that is too large.
   */
  public CannotIndexLargeFileException(String uri) {
    super("The resource is too large to be indexed: " + uri);
  }
}
