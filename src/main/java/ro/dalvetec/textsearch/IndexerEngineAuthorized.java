package ro.dalvetec.textsearch;

import java.io.File;
import java.net.URLConnection;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.xml.XMLOptions;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * An implementation which adds basic authorization credentials to the connections.
 */
public class IndexerEngineAuthorized extends IndexerEngine {

  private static final Logger logger = LoggerFactory.getLogger(IndexerEngineAuthorized.class.getName());
  /**
   * MessageFormat puts the credentials in unchanged, so they must already be in the encoded form
   * the server expects. Nothing is encoded here.
   */
  private static final String BASIC_AUTH = "Basic {0}";

  /**
   * Authorization credentials.
   */
  private String credentials;

  /**
   * Constructor.
   * 
   * @param indexDirFile The index directory.
   * @param xmlOptions XML indexing options.
   * @param indexingOptions Indexing options.
   * @param credentials The authorization credentials.
   */
  public IndexerEngineAuthorized(
      File indexDirFile, 
      XMLOptions xmlOptions, 
      IndexingOptions indexingOptions, 
      String credentials) {
    super(indexDirFile, xmlOptions, indexingOptions);
    this.credentials = credentials;
  }

  /**
   * Constructor using the test XML options and default indexing options.
   * 
   * @param indexDirFile The index directory.
   * @param credentials The authorization credentials.
   */
  public IndexerEngineAuthorized(
      File indexDirFile, 
      String credentials) {
    // Test setup: no language, content and remote content indexed, XML aware, UTF-8 text, size
    // limit -1, no element-to-field binding, no stop words.
    super(indexDirFile, new XMLOptionsForTests(), new IndexingOptions(null, true, true, null, null, true, "UTF-8", -1, false, null));
    this.credentials = credentials;
  }

  @Override
  protected void addHeaders(URLConnection connection) {
    String basicAuth = MessageFormat.format(BASIC_AUTH, credentials);
    connection.setRequestProperty("Authorization", basicAuth);
    // The debug arguments are evaluated even when debug is off, so these calls always connect. The
    // Authorization header must be set before them, because request properties cannot change once
    // connected.
    logger.debug("Last modified for {} was {}", connection.getURL(), connection.getLastModified());
    logger.debug("Etag for {} was {}", connection.getURL(), connection.getHeaderField("Etag"));
  }
}
