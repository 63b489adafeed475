/*
 * Tests which query texts AdvancedQueryChecker treats as advanced, and what operators, phrases and
 * wildcards keep in in-content searches with advanced scoring. The three WebHelpSite pages are
 * indexed once from local files in @BeforeAll, and the tests compare sets of page URIs so hit
 * order does not matter.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;

/**
 * Advanced and simple WebHelp queries: which are advanced, and what the operators of each keep.
 */
class WebHelpQueryRulesTest {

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

  private static Set<String> found(String text) throws Exception {
    SearchOptions options = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT)
        .withAdvancedScoring(true).build();
    return Arrays.stream(engine.search(text, options).getDocs()).map(d -> d.get("__uri__")).collect(Collectors.toSet());
  }

  @Test
  void fieldsOperatorsPhrasesAndWildcardsMakeAQueryAdvanced() throws Exception {
    Analyzer analyzer = IndexerEngine.createAnalyzer(null, null, false, true);
    // Blank or null text, plain words, a stop word and a hyphenated word are all expected to be
    // simple.
    String[] simple = {null, "  ", "widget", "widget server", "the widget", "e-mail"};
    for (String text : simple) {
      assertEquals(false, AdvancedQueryChecker.isAdvancedQuery(text, analyzer), text);
    }
    // A field prefix, a leading "+" or "-", AND or NOT, quotes, "*", "~" and "^" each make a query
    // advanced.
    String[] advanced = {"title:widget", "widget -server", "+widget", "widget AND server", "NOT server",
        "\"widget server\"", "widget*", "widget~", "widget^2"};
    for (String text : advanced) {
      assertEquals(true, AdvancedQueryChecker.isAdvancedQuery(text, analyzer), text);
    }
    // An unbalanced parenthesis throws instead of returning false.
    assertThrows(ParseException.class, () -> AdvancedQueryChecker.isAdvancedQuery("widget AND (", analyzer));
  }

  @Test
  void operatorsKeepTheirMeaningBesideThePhraseBoosts() throws Exception {
    // server.html mentions "server", so "-" excludes it; NOT in the next line gives the same set.
    assertEquals(Set.of(uri("install.html"), uri("configure.html")), found("widget -server"));
    assertEquals(Set.of(uri("install.html"), uri("configure.html")), found("widget NOT server"));
    // "+hosts" is required, and only server.html holds "hosts".
    assertEquals(Set.of(uri("server.html")), found("widget +hosts"));
    // "widget color" stands as adjacent words only in configure.html.
    assertEquals(Set.of(uri("configure.html")), found("\"widget color\""));
    assertEquals(Set.of(uri("configure.html")), found("widget AND colo*"));
    // Every page body holds "the", yet a query of only that word is expected to find nothing.
    assertEquals(Set.of(), found("the"));
    assertThrows(ParseException.class, () -> found("widget AND ("));
  }
}
