/*
 * Tests in-content and label searches over the three WebHelpSite pages, indexed once from local
 * files in @BeforeAll. Every search uses advanced scoring and highlighting with "[" and "]" as
 * tags, so a highlighted word reads "[widget]". The checks cover one hit per page with the title
 * match first, the cleaned query tokens, facet counts that include parent paths, facet filters,
 * and labels matched only whole.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.SearchResult;

/**
 * J10: search WebHelp pages: one hit per page, best first, facet filters and counts, highlight, labels.
 */
class WebHelpSearchTest {

  @TempDir
  static Path tmp;

  static File topics;

  static WebHelpIndexerEngine engine;

  @BeforeAll
  static void indexSite() throws Exception {
    engine = WebHelpSite.indexLocalSite(tmp);
    topics = tmp.resolve("site/topics").toFile();
  }

  private static String uri(String page) throws Exception {
    // Canonical file URIs, as indexLocalSite builds them, so they equal the stored "__uri__"
    // values.
    return new File(topics, page).getCanonicalFile().toURI().toString();
  }

  private static SearchOptions.Builder options(SearchScope scope) {
    return new SearchOptions.Builder().withSearchScope(scope).withAdvancedScoring(true)
        .withHighlighting(true).withHighlightStartTag("[").withHighlightEndTag("]");
  }

  private static List<String> uris(SearchResult result) {
    return Arrays.stream(result.getDocs()).map(d -> d.get("__uri__")).collect(Collectors.toList());
  }

  @Test
  void eachPageIsFoundOnceTitleFirstWithHighlightCountsAndCleanTokens() throws Exception {
    // install.html has "widget" only in its title, yet it is expected first; "the" is dropped from
    // the clean tokens.
    SearchResult result = engine.search("the widget", options(SearchScope.IN_CONTENT).build());
    List<String> hits = uris(result);
    assertEquals(3, hits.size(), hits.toString());
    assertEquals(Set.of(uri("install.html"), uri("configure.html"), uri("server.html")), Set.copyOf(hits));
    assertEquals(uri("install.html"), hits.get(0));
    assertEquals(List.of("widget"), result.getCleanSearchQueryTokens());
    for (Document doc : result.getDocs()) {
      String highlight = doc.get("__result_highlight__");
      assertTrue(highlight != null && highlight.toLowerCase().contains("[widget]"), highlight);
    }
    Document server = result.getDocs()[hits.indexOf(uri("server.html"))];
    // The server hit highlights the body text "hosts each widget".
    assertTrue(server.get("__result_highlight__").contains("hosts each [widget]"), server.get("__result_highlight__"));

    Map<String, Integer> counts = result.getFacetsToMatchingDocuments();
    assertEquals(2, counts.get("Product/Editor"), counts.toString());
    assertEquals(1, counts.get("Product/Editor/Desktop"), counts.toString());
    assertEquals(1, counts.get("Product/Server"), counts.toString());
    assertEquals(1, counts.get("Audience/Admin"), counts.toString());
  }

  @Test
  void facetFiltersKeepOnlyThePagesWithTheFacets() throws Exception {
    SearchResult editor = engine.search("widget", options(SearchScope.IN_CONTENT).withFacets("Product/Editor").build());
    assertEquals(Set.of(uri("install.html"), uri("configure.html")), Set.copyOf(uris(editor)));
    // Facets joined by ";" must all be present, and only install.html has both Product/Editor and
    // Audience/Admin.
    SearchResult both = engine.search("widget",
        options(SearchScope.IN_CONTENT).withFacets("Product/Editor;Audience/Admin").build());
    assertEquals(List.of(uri("install.html")), uris(both));
  }

  @Test
  void anExactLabelFindsItsPages() throws Exception {
    SearchResult result = engine.search("beginner", options(SearchScope.IN_LABEL).build());
    assertEquals(Set.of(uri("install.html"), uri("server.html")), Set.copyOf(uris(result)));
    // A prefix of a label finds nothing.
    assertEquals(0, engine.search("begin", options(SearchScope.IN_LABEL).build()).getTotalHits());
  }
}
