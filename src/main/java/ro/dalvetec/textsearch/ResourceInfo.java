package ro.dalvetec.textsearch;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.ResourceProperties;

/**
 * Resource information.
 */
public class ResourceInfo {
  
  private static final Logger logger = LoggerFactory.getLogger(ResourceInfo.class.getName());

  /**
   * The URI to the resource, including the user info.
   */
  private URI uri;
  /**
   * The URI to the resource, without the user info.
   */
  private URI uriNoUI;
  /**
   * The string version of the URI to the resource, including the user info.
   */
  private String uriStr;
  /**
   * The string version of the URI to the resource, without the user info.
   */
  private String uriStrNoUI;

  /** The last modified timestamp. See {@link File#lastModified()}. */
  private long lastModified;

  /** Content length in bytes. See {@link File#length()}. */
  private long contentLength;

  /** Whether the resource is hidden. See {@link File#isHidden()}. */
  private boolean isHidden;

  /** Whether the resource is a local file or not. */
  private boolean isLocalFile;
  
  /** Whether to index the content or not. */
  private boolean shouldIndexContent;
  
  /** The URL. */
  private URL url;

  /**
   * @return The uri.
   */
  public URI getUri() {
    return uri;
  }
  
  /**
   * @return The uri with no user info.
   */
  public URI getUriNoUI() {
    return uriNoUI;
  }
  
  /**
   * @return The uri String.
   */
  public String getUriStr() {
    return uriStr;
  }
  
  /**
   * @return The uri String with no user info.
   */
  public String getUriStrNoUI() {
    return uriStrNoUI;
  }

  /**
   * @return The last modified timestamp.
   */
  public long getLastModified() {
    return lastModified;
  }
  
  /**
   * @return The content length.
   */
  public long getContentLength() {
    return contentLength;
  }

  /**
   * @return True if it's a local file resource.
   */
  public boolean isLocalFile() {
    return isLocalFile;
  }

  /**
   * Constructor.
   * 
   * @param connection The URL opened connection.
   * @param options Indexing options.
   * @param props Properties for this resource if any (previous collected). 
   * @throws URISyntaxException 
   */
  public ResourceInfo(
      URLConnection connection, 
      IndexingOptions options, 
      ResourceProperties props) throws URISyntaxException {
    // A URL that is not a valid URI makes this throw URISyntaxException.
    url = connection.getURL();
    uri = url.toURI();
    uriStr = uri.toString();
    // Store the URL without authentication
    if (uri.getRawUserInfo() != null) {
      uriNoUI = TextSearchURIUtil.removeUserAndPassword(uri);
      uriStrNoUI = uriNoUI.toString();
    } else {
      uriNoUI = uri;
      uriStrNoUI = uriStr;
    }
    isLocalFile = "file".equals(uri.getScheme());
    if (isLocalFile) {
      // Only for local files are the query and anchor removed from the no-UI form. The full uri
      // keeps them.
      if (uriNoUI.getFragment() != null || uriNoUI.getQuery() != null) {
        uriNoUI = new URI(URLUtil.removeQueryOrAnchorFromName(uriNoUI.toString()));
        uriStrNoUI = uriNoUI.toString();
      }
    }
    if (isLocalFile) {
      // Only local files can be hidden. Remote resources always count as visible.
      File f = TextSearchIOUtil.fileFromURI(uri);
      isHidden = f.isHidden();
    }
    boolean isIndexingContent = isIndexingContent(options, props);
    boolean isIndexingRemoteContent = isIndexingRemoteContent(options, props);
    // This reads as local || (content && remote). Otherwise lastModified and contentLength stay 0.
    if (isLocalFile || isIndexingContent && isIndexingRemoteContent) {
      lastModified = getLastModified(url, uri, connection);
      contentLength = getContentLength(url, uri, connection);
    }
    // Local files need only the content flag. Remote ones also need the remote content flag.
    shouldIndexContent = isIndexingContent;
    if (shouldIndexContent) {
      if (!isLocalFile) {
        shouldIndexContent = isIndexingRemoteContent;
      }
    }
  }

  /**
   * Takes into account the reusable topic properties if any and the indexing options.
   * 
   * @param options indexing options 
   * @param props Reusable topic properties if any.
   * @return True if should index the content, false otherwise.
   */
  private static boolean isIndexingContent(IndexingOptions options, ResourceProperties props) {
    // A reusable topic forces content indexing whatever the options say.
    return options.isIndexingContent() || (props != null && props.isReusableTopic());
  }

  /**
   * Takes into account the reusable topic properties if any and the indexing options.
   * 
   * @param options indexing options 
   * @param urlProps Reusable topic properties if any for that entry.
   * @return True if should index the content, false otherwise.
   */
  private static boolean isIndexingRemoteContent(IndexingOptions options, ResourceProperties urlProps) {
    return options.isIndexingRemoteContent() || (urlProps != null && urlProps.isReusableTopic());
  }

  /**
   * @return True if should index the content, false otherwise.
   */
  public boolean shouldIndexContent() {
    return shouldIndexContent;
  }

  /**
   * Last modified time.
   * 
   * @param url The URL.
   * @param uri The URI.
   * @param connection The connection.
   * @return The last modified time.
   */
  private final long getLastModified(URL url, URI uri, URLConnection connection) {
    long lm;
    if ("file".equals(url.getProtocol())) {
      File f = TextSearchIOUtil.fileFromURI(uri);
      lm = f.lastModified();
    } else {
      // URLConnection returns 0 when the server sends no Last-Modified header.
      lm = connection.getLastModified();
    }
    logger.debug("Last modified for " + TextSearchURIUtil.maskPasswords(String.valueOf(url)) + " is " + lm);
    return lm;
  }
  
  /**
 * @param url The URL.
 * @param uri The URI.
 * @param connection The connection.
 * @return The content length.
 */
  private long getContentLength(URL url, URI uri, URLConnection connection) {
  long cl;
  if ("file".equals(url.getProtocol())) {
    File f = TextSearchIOUtil.fileFromURI(uri);
    cl = f.length();
  } else {
    // URLConnection returns -1 when the length is unknown or does not fit in an int.
    cl = connection.getContentLength();
  }
  if (logger.isDebugEnabled()) {
    logger.debug("Content length for " + TextSearchURIUtil.maskPasswords(String.valueOf(url)) + " is " + cl);
  }
  return cl;
}

  /**
   * @return True if this resource should be indexed.
   */
  public boolean shouldIndex() {
    boolean should = true;
    should &=  !isHidden;
    // The length must stay below Integer.MAX_VALUE. Unknown (-1) and unfetched (0) lengths still
    // pass.
    should &=  contentLength < Integer.MAX_VALUE;
    return should;
  }
  
  /**
   * Set the artificially generated content length.
   * @param contentLength
   */
  void setContentLength(long contentLength) {
    // A value set here replaces the measured length, and so changes the result of shouldIndex.
    this.contentLength = contentLength;
  }

  /**
   * @return The URL.
   */
  public URL getUrl() {
    return url;
  }
}
