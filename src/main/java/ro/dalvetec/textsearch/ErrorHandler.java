package ro.dalvetec.textsearch;

import java.io.IOException;
import java.net.URL;

/**
 * Receives the problems found while indexing resources.
 */
public interface ErrorHandler {

  /**
   * A resource could not be opened or its content could not be obtained.
   * 
   * @param resource The resource.
   * @param ex The cause.
   * @throws IOException To stop the indexing.
   */
  void error(URL resource, Exception ex) throws IOException;

  /**
   * A resource was skipped, for example because its URL cannot be converted to an URI.
   * 
   * @param resource The resource.
   * @param ex The cause.
   * @throws IOException To stop the indexing.
   */
  void warning(URL resource, Exception ex) throws IOException;
}
