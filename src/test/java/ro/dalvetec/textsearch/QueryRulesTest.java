package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Rules of query rewriting and search: wildcards, Lucene syntax, hit limits, highlighting, compatibility.
 */
class QueryRulesTest {

  @TempDir
  static Path tmp;

  static File docs;

  static IndexerEngine engine;

  @BeforeAll
  static void indexFolder() throws Exception {
    docs = Files.createDirectories(tmp.resolve("docs")).toFile();
    write("a.xml", "<notes><title>Installation guide</title><p>Install the manual pump &amp; its &lt;valve&gt; part.</p></notes>");
    write("b.xml", "<notes><title>Care notes</title><p>manual cleaning of the pump</p></notes>");
    write("my file.xml", "<notes><p>spaced pump</p></notes>");
    for (int i = 0; i < 5; i++) {
      write("same" + i + ".xml", "<notes><p>repeated text</p></notes>");
    }
    engine = new IndexerEngine(tmp.resolve("index").toFile());
    engine.index(docs);
  }

  private static void write(String name, String content) throws Exception {
    Files.writeString(new File(docs, name).toPath(), content);
  }

  private static String uri(String name) throws Exception {
    return new File(docs, name).getCanonicalFile().toURI().toString();
  }

  private static SearchOptions.Builder content() {
    return new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT);
  }

  private static Set<String> found(String text) throws Exception {
    return Arrays.stream(engine.search(text, content().build()).getDocs())
        .map(d -> d.get("__uri__")).collect(Collectors.toSet());
  }

  @Test
  void simpleQueriesGetWildcardsAndTheJoinOperator() throws Exception {
    Analyzer analyzer = IndexerEngine.createAnalyzer(null, null, false, false);
    SearchOptions and = content().build();
    assertEquals("manual* AND pump*", SearchQueryBuilder.rewrite("Manual pump", and, analyzer).trim());
    assertEquals("manual OR pump", SearchQueryBuilder.rewrite("manual pump",
        content().withDefaultJoinOperator(DefaultJoinOperator.OR).withExactSearch(true).build(), analyzer).trim());
    // Stop words and ideographic words get no wildcard.
    assertEquals("the AND pump*", SearchQueryBuilder.rewrite("the pump", and, analyzer).trim());
    assertEquals("\u65e5\u672c AND pump*", SearchQueryBuilder.rewrite("\u65e5\u672c pump", and, analyzer).trim());
    // A field name keeps its colon, a quoted phrase stays as typed.
    assertEquals("title:pump*", SearchQueryBuilder.rewrite("title:pump", and, analyzer).trim());
    assertEquals("\"manual pump\" AND care*", SearchQueryBuilder.rewrite("\"manual pump\" care", and, analyzer).trim());

    Pattern p = Pattern.compile(engine.search("the Manual pu", and).getTermMatchingPattern(), Pattern.CASE_INSENSITIVE);
    assertTrue(p.matcher("a Manual").find());
    assertTrue(p.matcher("the pump").find());
    assertFalse(p.matcher("the tap").find());
    assertFalse(p.matcher("unmanual").find());
    Pattern quoted = Pattern.compile(engine.search("\"manual pump\"", and).getTermMatchingPattern());
    assertTrue(quoted.matcher("the manual pump").find());
    assertFalse(quoted.matcher("manual cleaning of the pump").find());
  }

  @Test
  void luceneSyntaxNarrowsTheHitsOrIsRejected() throws Exception {
    assertEquals(Set.of(uri("a.xml"), uri("my file.xml")), found("pump -cleaning"));
    assertEquals(Set.of(uri("b.xml")), found("manual +cleaning"));
    assertEquals(Set.of(uri("b.xml")), found("pump \"manual cleaning\""));
    assertEquals(Set.of(uri("b.xml")), found("__xml_title__:care"));
    assertEquals(Set.of(uri("a.xml"), uri("b.xml"), uri("my file.xml")), found("*ump"));
    assertEquals(Set.of(uri("a.xml"), uri("b.xml")), found("manual AND pu?p"));
    for (String bad : new String[] {"pump AND (", "\"pump", "pump:", "[a TO"}) {
      assertThrows(ParseException.class, () -> engine.search(bad, content().build()), bad);
    }
  }

  @Test
  void hitLimitsSelectedResourcesAndHighlightLimits() throws Exception {
    SearchResult limited = engine.search("repeated", content().withMaximumHitsNumber(2).build());
    assertEquals(2, limited.getDocs().length);
    assertEquals(5, limited.getTotalHits());
    // Past the limit, the hits that score below the kept one are counted too.
    File many = Files.createDirectories(tmp.resolve("many")).toFile();
    List<URL> urls = new ArrayList<>();
    for (int i = 0; i < 200; i++) {
      File f = new File(many, "m" + i + ".xml");
      Files.writeString(f.toPath(), i == 0 ? "<notes><title>Valve</title><p>valve</p></notes>" : "<notes><p>valve text</p></notes>");
      urls.add(f.toURI().toURL());
    }
    IndexerEngine ranked = new IndexerEngine(tmp.resolve("many-index").toFile());
    ranked.index(urls.iterator());
    assertEquals(200, ranked.search("valve", content().withExactSearch(true).withMaximumHitsNumber(1).build()).getTotalHits());
    String spaced = "file:" + new File(docs, "my file.xml").getCanonicalFile().toURI().getPath();
    SearchResult selected = engine.search("pump", content().withSelectedResources(List.of(spaced, uri("b.xml"))).build());
    assertEquals(2, selected.getTotalHits());
    assertEquals(Set.of(uri("my file.xml"), uri("b.xml")),
        Arrays.stream(selected.getDocs()).map(d -> d.get("__uri__")).collect(Collectors.toSet()));

    SearchOptions.Builder highlight = content().withHighlighting(true).withHighlightStartTag("<b>").withHighlightEndTag("</b>");
    Document a = engine.search("valve", highlight.build()).getDocs()[0];
    assertTrue(a.get("__result_highlight__").trim().endsWith("Install the manual pump &amp; its &lt;<b>valve</b>&gt; part."),
        a.get("__result_highlight__"));
    Document[] one = engine.search("repeated", highlight.withHighlightMaximumHitsNumber(1).build()).getDocs();
    assertTrue(one[0].get("__result_highlight__").contains("<b>repeated</b>"));
    assertNull(one[1].get("__result_highlight__"));
    Document cut = engine.search("valve", content().withHighlighting(true)
        .withHighlightMaximumDocCharsToAnanlyze(10).build()).getDocs()[0];
    assertNull(cut.get("__result_highlight__"));
  }

  @Test
  void anotherVersionOrUnreadableMarkerClearsTheIndex() throws Exception {
    File indexDir = tmp.resolve("versioned").toFile();
    IndexingOptions options = new IndexingOptions(null, true, true, null, null, true, "UTF-8", -1, false, null);
    Compatibility next = new Compatibility(indexDir, Compatibility.COMPATIBILITY_VERSION + 1);
    Compatibility[] opened = {new Compatibility(indexDir), next, next};
    for (int i = 0; i < opened.length; i++) {
      if (i == 2) {
        Files.writeString(new File(indexDir, next.getCompatibilityFileName()).toPath(), "garbage");
      }
      IndexerEngine e = new IndexerEngine(indexDir, opened[i], new XMLOptionsForTests(), options, null);
      assertFalse(e.hasData(), "open " + i);
      assertTrue(opened[i].isCompatible(options), "open " + i);
      e.index(List.of(new File(docs, "a.xml").toURI().toURL()).iterator());
      assertTrue(e.hasData(), "open " + i);
      e.close();
    }
  }
}
