package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;

/**
 * Connection to a resource of the site map. The last modified time is the one 
 * given by the site map, when it gives one; everything else comes from the 
 * connection to the URL itself.
 */
public class SiteMapURLConnection extends URLConnection {

  private static final Logger logger = LoggerFactory.getLogger(SiteMapURLConnection.class.getName());

  /**
   * The last modified time from the site map, <code>null</code> when the site map has none.
   */
  private final Long lastModified;

  /**
   * The connection to the URL, opened on connect.
   */
  private URLConnection connection;

  /**
   * The input stream obtained from the connection, if any.
   */
  private InputStream inputStream;

  /**
   * Constructor.
   * 
   * @param url The URL of the resource.
   * @param lastModified The last modified time from the site map, <code>null</code> when the
   * URL is not in the site map.
   */
  public SiteMapURLConnection(URL url, Long lastModified) {
    super(url);
    this.lastModified = lastModified;
  }

  /**
   * Open the connection to the URL.
   */
  @Override
  public void connect() throws IOException {
    if (!connected) {
      connection = url.openConnection();
      connection.connect();
      connected = true;
    }
  }

  /**
   * @return The input stream of the connection to the URL.
   */
  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    inputStream = connection.getInputStream();
    return inputStream;
  }

  /**
   * @return The content length given by the connection to the URL, -1 if not known.
   */
  @Override
  public int getContentLength() {
    return connectQuietly() ? connection.getContentLength() : -1;
  }

  /**
   * @return The content length given by the connection to the URL, -1 if not known.
   */
  @Override
  public long getContentLengthLong() {
    return connectQuietly() ? connection.getContentLengthLong() : -1;
  }

  /**
   * @return The last modified time from the site map if it has one, else the one given
   * by the connection to the URL (0 if not known).
   */
  @Override
  public long getLastModified() {
    long lm = 0;
    if (lastModified != null) {
      lm = lastModified.longValue();
    } else if (connectQuietly()) {
      lm = connection.getLastModified();
    }
    return lm;
  }

  /**
   * Close what was opened: an HTTP connection is disconnected, otherwise the input stream
   * obtained from the connection is closed.
   */
  public void disconnect() {
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    } else if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        logger.debug("Could not close the stream of " + TextSearchURIUtil.maskPasswords(String.valueOf(url)), e);
      }
    }
  }

  /**
   * Connect, logging a failure.
   * 
   * @return <code>true</code> if connected.
   */
  private boolean connectQuietly() {
    try {
      connect();
    } catch (IOException e) {
      logger.debug("Could not connect to " + TextSearchURIUtil.maskPasswords(String.valueOf(url)), e);
    }
    return connected;
  }
}
