package ro.dalvetec.textsearch;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.util.RegExpUtil;

/**
 * Decides which resources are ignored, by the ignore patterns of the indexing options.
 */
public class IgnoreHandler {

  /**
   * The ignore patterns.
   */
  private final List<Pattern> patterns = new ArrayList<>();

  /**
   * Constructor.
   * 
   * @param ignorePatterns Wildcard patterns (<code>*</code> any characters, <code>?</code> one
   * character) separated by comma. May be <code>null</code>: nothing is ignored.
   */
  public IgnoreHandler(String ignorePatterns) {
    if (ignorePatterns != null) {
      for (String entry : ignorePatterns.split(",")) {
        String wildcard = entry.trim();
        if (!wildcard.isEmpty()) {
          patterns.add(Pattern.compile(RegExpUtil.convertWildcardToRegexp(wildcard, false)));
        }
      }
    }
  }

  /**
   * Checks if a resource is ignored.
   * 
   * @param uri The resource URI. May be <code>null</code>.
   * @return <code>true</code> if a pattern matches the whole URI or its file name, as they are
   * or with their %-escapes decoded (a pattern is typed as a person sees the name).
   */
  public boolean isIgnored(String uri) {
    boolean ignored = false;
    if (uri != null && !patterns.isEmpty()) {
      String fileName = TextSearchIOUtil.extractFileName(uri, true);
      String[] candidates = {uri, fileName, decode(uri), decode(fileName)};
      for (int i = 0; i < patterns.size() && !ignored; i++) {
        for (String candidate : candidates) {
          if (patterns.get(i).matcher(candidate).matches()) {
            ignored = true;
            break;
          }
        }
      }
    }
    return ignored;
  }

  /**
   * Decodes the %-escapes of an URI or of a part of it.
   * 
   * @param uri The URI text.
   * @return The decoded text, or the text itself when it is not an URI.
   */
  private static String decode(String uri) {
    try {
      return TextSearchURIUtil.uncorrect(new URI(uri), true);
    } catch (URISyntaxException e) {
      return uri;
    }
  }
}
