/*
 * Indexes one crafted WebHelp page and checks what the engine extracts from it: keyword
 * suggestions from two keywords metas, completions cut at punctuation, the breadcrumb as JSON, and
 * labels found only as whole values. Each table row pairs an input with its one expected output,
 * and the input doubles as the assertion message so a failing row names itself. The engine is
 * closed at the end.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Edge cases of what a WebHelp page yields: keyword suggestions, cut completions, breadcrumb, labels.
 */
class WebHelpExtractorsTest {

  @TempDir
  Path tmp;

  @Test
  void pageExtractorsHandleSplitTextAndKeywordBounds() throws Exception {
    File page = tmp.resolve("a.html").toFile();
    // The first breadcrumb item links to the root, the second has no link, and the third nests
    // markup and entities; the paragraph holds ",", ".", "?", ":" and ";" for the completion cuts.
    Files.writeString(page.toPath(), "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head><title>Page</title>"
        + "<meta name='keywords' content='installation guide, setup, installing the server'/>"
        + "<meta name='keywords' content='proxy settings'/><meta name='wh-path2root' content='../'/></head><body>"
        + "<div class='wh_breadcrumb'><ol><li><a href='../index.html'>Home</a></li><li><a>No link</a></li>"
        + "<li><a href='../t/r.html'><span>R&amp;D <b>\"notes\"</b></span></a></li></ol></div>"
        + "<a class='wh-label' href='x.html'>R&amp;D</a><a class='wh-label' href='y.html'><span>Caf\u00e9</span></a>"
        + "<p>Click Save, then exit. Is it ready? Yes. Use options : verbose mode. Stop now; later go.</p></body></html>");
    // WebHelpSite.options supplies the "html" content type and a taxonomy folder; no embedding
    // provider is given.
    WebHelpIndexerEngine engine = new WebHelpIndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(),
        WebHelpSite.options(tmp.resolve("taxonomy").toFile()), Map.of(page.toURI().toURL(), 1000L), List.of(), null);
    engine.index((ResourcePropertiesProvider) null, null, null);

    // Any word of a comma-separated keyword returns the whole keyword, for example "the" gives
    // "installing the server"; the second keywords meta is read as well.
    String[][] suggestions = {{"guide", "installation guide"}, {"the", "installing the server"},
        {"setup", "setup"}, {"settings", "proxy settings"}};
    for (String[] s : suggestions) {
      assertEquals(List.of(s[1]), engine.getSearchSuggestions(s[0], new CompletionOptions(1, 3, 10)).stream()
          .map(SearchSuggestion::getSuggestion).collect(Collectors.toList()), s[0]);
    }
    // Each completion ends at punctuation: "click" gives "click save" because a comma follows, and
    // "options" stays alone because a colon follows.
    String[][] completions = {{"click", "click save"}, {"is it", "is it ready"}, {"options", "options"},
        {"stop", "stop now"}};
    for (String[] c : completions) {
      assertEquals(List.of(c[1]), engine.getCompletions(c[0], new CompletionOptions(1, 3, 10)).stream()
          .map(t -> String.join(" ", t.getTokens())).collect(Collectors.toList()), c[0]);
    }

    // Only the third item is expected: the root link and the item without a link are absent,
    // entities are decoded, nested text is joined, and "../t/r.html" loses its "../" path-to-root
    // prefix.
    assertEquals(new ObjectMapper().readTree("[{\"title\": \"R&D \\\"notes\\\"\", \"relativePath\": \"t/r.html\"}]"),
        new ObjectMapper().readTree(engine.getDocumentForURI(page.toURI()).get("__breadcrumb__")));
    SearchOptions inLabel = new SearchOptions.Builder().withSearchScope(SearchScope.IN_LABEL).build();
    // Each whole label, entities decoded, matches the page once.
    for (String label : new String[] {"R&D", "Caf\u00e9"}) {
      assertEquals(1, engine.search(label, inLabel).getTotalHits(), label);
    }
    // Parts of a label match nothing, so labels are not split into words.
    for (String part : new String[] {"R", "&", "Caf"}) {
      assertEquals(0, engine.search(part, inLabel).getTotalHits(), part);
    }
    engine.close();
  }
}
