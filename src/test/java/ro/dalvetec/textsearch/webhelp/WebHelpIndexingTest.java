/*
 * Indexes the three WebHelpSite pages by HTTP URL, fetched from a local JDK server that maps
 * request paths onto the site folder. @BeforeAll writes the pages, starts the server, fills the
 * site map with one fixed date per page, and runs the first indexing, keeping its counts in
 * firstRun. Tests then read stored documents and metas, search labels and content, open the
 * taxonomy directly, and re-index with the same or a newer date. The server, site map and engine
 * are static state shared by all tests; the re-indexing test changes one date, but the page on
 * disk stays the same, so what other tests read does not change.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.facet.taxonomy.FacetLabel;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * J9: index WebHelp pages served over HTTP, with metas, breadcrumb, labels, facets and site-map dates.
 */
class WebHelpIndexingTest {

  @TempDir
  static Path tmp;

  static HttpServer server;

  static Map<URL, Long> siteMap = new LinkedHashMap<>();

  static File taxonomy;

  static WebHelpIndexerEngine engine;

  static Map<IndexingResult, Integer> firstRun;

  @BeforeAll
  static void indexSite() throws Exception {
    File site = tmp.resolve("site").toFile();
    WebHelpSite.writePages(site);
    // Port 0 lets the system choose a free port; url reads the real port, so it works only after
    // the server exists.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The request path maps directly onto the site folder, for example "/topics/install.html".
      byte[] body = Files.readAllBytes(new File(site, exchange.getRequestURI().getPath()).toPath());
      // The known body length gives a fixed-length response.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    for (String page : WebHelpSite.PAGES) {
      // Every page gets the same date, which later runs compare against.
      siteMap.put(url(page), 1_000_000L);
    }
    taxonomy = tmp.resolve("taxonomy").toFile();
    engine = new WebHelpIndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(),
        WebHelpSite.options(taxonomy), siteMap, WebHelpSite.IGNORED, null);
    firstRun = engine.index((ResourcePropertiesProvider) null, null, null);
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  private static URL url(String page) throws Exception {
    return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/topics/" + page);
  }

  private static Set<String> uris(SearchResult result) {
    return Arrays.stream(result.getDocs()).map(d -> d.get("__uri__")).collect(Collectors.toSet());
  }

  @Test
  void eachPageKeepsItsMetasBreadcrumbAndLabelsButNotTheIgnoredElement() throws Exception {
    assertEquals(3, firstRun.get(IndexingResult.UPDATED));
    Document doc = engine.getDocumentForURI(url("install.html").toURI());
    assertEquals("Widget installation", doc.get("__xml_title__"));
    assertEquals("How to install the tool.", doc.get("__desc__"));
    assertEquals("How to install the tool.", doc.get("description"));
    assertEquals("installkey, tool", doc.get("keywords"));
    // Each meta comes from the page name: "install" gives "installkey, tool" and "installterm".
    assertEquals("installterm", doc.get("__meta_indexterms__"));
    assertEquals("Widget installation search", doc.get("__meta_wh_search_title__"));
    // The root item is absent, and paths are relative to the site root after dropping "../".
    assertEquals("[{\"title\": \"Guide\",\"relativePath\": \"topics/guide.html\"},"
        + "{\"title\": \"Widget installation\",\"relativePath\": \"topics/install.html\"}]",
        doc.get("__breadcrumb__"));

    SearchOptions inLabel = new SearchOptions.Builder().withSearchScope(SearchScope.IN_LABEL).build();
    // Only configure.html carries the label "advanced".
    assertEquals(Set.of(url("configure.html").toString()), uris(engine.search("advanced", inLabel)));
    SearchOptions inContent = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT).build();
    assertEquals(Set.of(url("server.html").toString()), uris(engine.search("hosts", inContent)));
    // "secretserver" appears only inside the ignored div of server.html, so it must not be
    // searchable.
    assertEquals(0, engine.search("secretserver", inContent).getTotalHits());
  }

  @Test
  void facetsOfThePagesAreInTheTaxonomy() throws Exception {
    // The taxonomy was written during the first indexing; getOrdinal returns -1 for a label it
    // lacks.
    try (DirectoryTaxonomyReader reader = new DirectoryTaxonomyReader(FSDirectory.open(taxonomy.toPath()))) {
      for (String[] path : new String[][] {{"Product", "Editor", "Desktop"}, {"Product", "Editor", "Web"},
          {"Product", "Server"}, {"Audience", "Admin"}, {"Audience", "User"}}) {
        assertNotEquals(-1, reader.getOrdinal(new FacetLabel(path)), String.join("/", path));
      }
    }
  }

  @Test
  void siteMapDatesDecideWhatIsIndexedAgain() throws Exception {
    // With unchanged dates each of the three pages is skipped.
    Map<IndexingResult, Integer> same = engine.index((ResourcePropertiesProvider) null, null, null);
    assertEquals(0, same.get(IndexingResult.UPDATED));
    assertEquals(3, same.get(IndexingResult.SKIPPED));

    // Raising only server.html's date means only that page is indexed again.
    siteMap.put(url("server.html"), 2_000_000L);
    Map<IndexingResult, Integer> newer = engine.index((ResourcePropertiesProvider) null, null, null);
    assertEquals(1, newer.get(IndexingResult.UPDATED));
    assertEquals(2, newer.get(IndexingResult.SKIPPED));
    URI server = url("server.html").toURI();
    assertEquals("Server", engine.getDocumentForURI(server).get("__xml_title__"));
  }
}
