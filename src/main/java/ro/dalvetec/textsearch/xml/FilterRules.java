/*
 * Decides whether an element is ignored, from a list of entries. An entry with no dot must equal
 * the tag name. An entry with a dot matches when its tag part is empty, "*", or equal to the tag,
 * and its class part equals one of the whitespace-separated tokens of the class attribute. The
 * first matching entry ends the search. A null or empty list ignores nothing.
 */
package ro.dalvetec.textsearch.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Contains the filtering rules.
 * 
 * tagsAndClassesToIgnore = tag and class names to be ignored. Values are in the
 * form: tagName.cssClassName tagName can be the special value "*", to match any
 * tag
 */
public class FilterRules {

  private List<String> tagsAndClassesToIgnore;

  public FilterRules(List<String> tagsAndClassesToIgnore) {
    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
  }

  public boolean shouldIgnore(String tagName, String classAttrValue) {

    boolean shouldBeIgnored = false;

    if (tagsAndClassesToIgnore != null && !tagsAndClassesToIgnore.isEmpty()) {

      // The class attribute is split once, before the loop. When it is absent or blank, no dotted
      // entry can match.
      List<String> tokens = null;
      if (classAttrValue != null) {
        tokens = tokenizeStringValue(classAttrValue);
      }

      for (String element : tagsAndClassesToIgnore) {
        // Only the first dot splits the entry, so "span.a.b" looks for the class token "a.b".
        final int dotIndex = element.indexOf('.');
        if (dotIndex != -1) {
          final String ignoreTagName = element.substring(0, dotIndex);
          final String ignoreClassAttrValue = element.substring(dotIndex + 1);
          if (tokens != null && !tokens.isEmpty()) {
            // Example: "*.hidden" with tag "p" and class "note hidden" matches, because "hidden"
            // is a token.
            if ((ignoreTagName.isEmpty() || ignoreTagName.equals("*") || tagName
                .equals((ignoreTagName)))
                && tokens.contains(ignoreClassAttrValue)) {
              shouldBeIgnored = true;
            }
          }
        } 
        else {
          if (tagName.equals(element)) {
            shouldBeIgnored = true;
          }
        }

        if (shouldBeIgnored) {
          break;
        }
      }
    }

    return shouldBeIgnored;
  }

  private List<String> tokenizeStringValue(String value) {
    List<String> tokens = new ArrayList<String>();

    final StringTokenizer st = new StringTokenizer(value);
    while (st.hasMoreTokens()) {
      tokens.add(st.nextToken());
    }

    return tokens;
  }

}
