package ro.dalvetec.basic.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Utility methods for URLs.
 */
public class URLUtil {

  private URLUtil() {
  }

  /**
   * Removes the user information (<code>user:password@</code>) from a URL.
   * 
   * @param url The URL.
   * @return The same URL without user information.
   * @throws MalformedURLException If the URL cannot be built again.
   */
  public static URL clearUserInfo(URL url) throws MalformedURLException {
    URL result = url;
    if (url.getUserInfo() != null) {
      String file = url.getFile();
      if (url.getRef() != null) {
        file += "#" + url.getRef();
      }
      result = new URL(url.getProtocol(), url.getHost(), url.getPort(), file);
    }
    return result;
  }

  /**
   * Removes the query and the anchor from a name.
   * 
   * @param name The name, for example a URL.
   * @return The text before the first <code>?</code> or <code>#</code>.
   */
  public static String removeQueryOrAnchorFromName(String name) {
    int end = name.length();
    int q = name.indexOf('?');
    if (q != -1) {
      end = q;
    }
    int a = name.indexOf('#');
    if (a != -1 && a < end) {
      end = a;
    }
    return name.substring(0, end);
  }
}
