/*
 * Implements ErrorHandler by logging only: each error or warning about a resource is logged with
 * its exception, and neither method rethrows it.
 */
package ro.dalvetec.textsearch;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;

/**
 * By default handle all errors but log them.
 */
public class DefaultErrorHandler implements ErrorHandler {

  /** The logger. */
  private static final Logger logger = 
      LoggerFactory.getLogger(DefaultErrorHandler.class.getName());
  
  @Override
  public void error(URL resource, Exception ex) throws IOException {
    // The URL's user info is cleared before logging so that any user name or password in the URL
    // does not reach the log.
    logger.error(
        "Cannot connect or obtain content from resource " + 
            URLUtil.clearUserInfo(resource), ex);
  }

  @Override
  public void warning(URL resource, Exception ex) throws IOException {
    logger.warn(
        "Cannot convert URL to uri "+ URLUtil.clearUserInfo(resource), ex);
  }
}
