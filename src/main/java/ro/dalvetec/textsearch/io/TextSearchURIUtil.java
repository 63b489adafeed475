package ro.dalvetec.textsearch.io;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Utility methods for URIs.
 */
public class TextSearchURIUtil {

  /**
   * Matches <code>scheme://user:password@</code>; the password is the second group.
   */
  private static final Pattern USER_AND_PASSWORD =
      Pattern.compile("([a-zA-Z][a-zA-Z0-9+.\\-]*://[^/\\s:@]*:)([^/\\s@]*)@");

  private TextSearchURIUtil() {
  }

  /**
   * Masks the passwords of the URLs in a text.
   * 
   * @param text The text, for example an URL. May be <code>null</code>.
   * @return The text with the password of every <code>scheme://user:password@</code> replaced
   * by <code>***</code>.
   */
  public static String maskPasswords(String text) {
    return text == null ? null : USER_AND_PASSWORD.matcher(text).replaceAll("$1***@");
  }

  /**
   * Removes the user information (user and password) from an URI.
   * 
   * @param uri The URI.
   * @return The same URI without user information.
   * @throws URISyntaxException If the URI cannot be built again.
   */
  public static URI removeUserAndPassword(URI uri) throws URISyntaxException {
    URI result = uri;
    if (uri.getRawUserInfo() != null) {
      result = new URI(removeUserInfo(uri.toString()));
    }
    return result;
  }

  /**
   * Removes the user information from the text of an URI that has one.
   * 
   * @param uri The URI text.
   * @return The text without the user information.
   */
  private static String removeUserInfo(String uri) {
    int start = uri.indexOf("//") + 2;
    int at = uri.indexOf('@', start);
    return uri.substring(0, start) + uri.substring(at + 1);
  }

  /**
   * Presents an URI as a person types it: every %-escape is decoded.
   * 
   * @param uri The URI.
   * @param keepUserInfo <code>false</code> to drop the user information.
   * @return The decoded URI text.
   */
  public static String uncorrect(URI uri, boolean keepUserInfo) {
    String text = uri.toString();
    if (!keepUserInfo && uri.getRawUserInfo() != null) {
      text = removeUserInfo(text);
    }
    return decode(text);
  }

  /**
   * Decodes the %-escapes of a text, as UTF-8 bytes.
   * 
   * @param text The text.
   * @return The decoded text.
   */
  private static String decode(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int i = 0;
    while (i < text.length()) {
      char c = text.charAt(i);
      if (c == '%' && isEscape(text, i)) {
        // A sequence of escapes is one UTF-8 encoded character or more.
        bytes.reset();
        while (i < text.length() && text.charAt(i) == '%' && isEscape(text, i)) {
          bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
          i += 3;
        }
        sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      } else {
        sb.append(c);
        i++;
      }
    }
    return sb.toString();
  }

  /**
   * Checks if a valid %-escape starts at an index.
   * 
   * @param text The text.
   * @param i The index of the <code>%</code>.
   * @return <code>true</code> if two hexadecimal digits follow.
   */
  private static boolean isEscape(String text, int i) {
    return i + 2 < text.length()
        && Character.digit(text.charAt(i + 1), 16) != -1
        && Character.digit(text.charAt(i + 2), 16) != -1;
  }
}
