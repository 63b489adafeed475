/*
 * Writes three small XHTML pages to a temporary folder once, indexes them with the WebHelp engine,
 * and then checks the search suggestions and completions it returns for an "instal" prefix. Both
 * tests share the static engine and its index, so indexPages must run first. The two installation
 * pages carry matching titles and keywords, while the proxy page matches neither and serves as the
 * negative case.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.facet.FacetsConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * J12: search suggestions and filtered completions of the WebHelp engine.
 */
class WebHelpSuggestionsTest {

  /**
   * Being static, the temporary directory lasts for the whole class, so the pages, index and
   * taxonomy written in indexPages are still there for both tests.
   */
  @TempDir
  static Path tmp;

  static WebHelpIndexerEngine engine;

  @BeforeAll
  static void indexPages() throws Exception {
    // Maps each page URL to its file's last-modified time, kept in insertion order.
    Map<URL, Long> siteMap = new LinkedHashMap<>();
    // The body mixes "installing" phrases with a bracketed word, a digit-bearing token and stop
    // words, which the completion test expects to be left out of results.
    page(siteMap, "server.html", "Installing the server", "installation guide, setup, installing the server",
        "Installing the server takes a minute. Installing the (beta) build needs the runtime. Installing the 64-bit agent is optional.");
    // "client2" holds a digit, so it must not show up as a completion token.
    page(siteMap, "client.html", "Installing the client", "installation guide, client setup",
        "Installing the client is quick. Installing the client2 works as well.");
    page(siteMap, "proxy.html", "Configuring the proxy", "network, proxy settings",
        "Configuring the proxy needs the host name.");
    HashMap<String, String> extToCT = new HashMap<>();
    // Maps the html extension to an XHTML content type, matching the markup that page writes.
    extToCT.put("html", "text/xhtml");
    IndexingOptions options = new IndexingOptions(true, true, null, extToCT);
    options.setFacetsConfig(new FacetsConfig());
    options.setTaxonomyDirectoryFile(tmp.resolve("taxonomy").toFile());
    engine = new WebHelpIndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(), options,
        siteMap, List.of(), null);
    engine.index((ResourcePropertiesProvider) null, null, null);
  }

  private static void page(Map<URL, Long> siteMap, String name, String title, String keywords, String text)
      throws Exception {
    File file = tmp.resolve(name).toFile();
    // The title is used both as the document title and as the h1, and the keywords go into a
    // comma-separated meta element.
    Files.writeString(file.toPath(), "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head>"
        + "<title>" + title + "</title><meta name='keywords' content='" + keywords + "'/></head>"
        + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>");
    siteMap.put(file.toURI().toURL(), file.lastModified());
  }

  @Test
  void suggestionsJoinMatchingTitlesAndKeywordsWithoutDuplicates() throws Exception {
    List<String> suggestions = engine.getSearchSuggestions("instal", new CompletionOptions(1, 3, 10))
        .stream().map(SearchSuggestion::getSuggestion).collect(Collectors.toList());
    assertTrue(suggestions.contains("Installing the server"), suggestions.toString());
    assertTrue(suggestions.contains("Installing the client"), suggestions.toString());
    assertTrue(suggestions.contains("installation guide"), suggestions.toString());
    assertFalse(suggestions.contains("Configuring the proxy"), suggestions.toString());
    // Comparing the size with the count of distinct lowercase forms fails when two suggestions
    // differ only by case, such as a title "Installing the server" and a keyword "installing the
    // server".
    assertEquals(suggestions.size(),
        suggestions.stream().map(String::toLowerCase).distinct().count(), suggestions.toString());
  }

  @Test
  void completionsEndInNoStopWordAndHoldNoDigitOrBracket() throws Exception {
    List<ScoredCompletion> completions = engine.getCompletions("installing", new CompletionOptions(1, 3, 20));
    List<String> texts = completions.stream().map(c -> String.join(" ", c.getTokens()))
        .collect(Collectors.toList());
    assertFalse(texts.isEmpty());
    assertTrue(texts.stream().anyMatch(t -> t.startsWith("installing the server")), texts.toString());
    for (ScoredCompletion completion : completions) {
      String[] tokens = completion.getTokens();
      assertTrue(tokens.length > 0, texts.toString());
      // The last token must not be in Lucene's default English stop set, so "installing the" fails
      // while "installing the server" passes.
      assertFalse(EnglishAnalyzer.getDefaultStopSet().contains(tokens[tokens.length - 1]), texts.toString());
      for (String token : tokens) {
        // Rejects any token holding a digit, parenthesis, square bracket or curly brace, such as
        // "client2" or "(beta)".
        assertFalse(token.matches(".*[0-9()\\[\\]{}].*"), texts.toString());
      }
    }
    assertEquals(texts.size(), texts.stream().distinct().count(), texts.toString());
  }
}
