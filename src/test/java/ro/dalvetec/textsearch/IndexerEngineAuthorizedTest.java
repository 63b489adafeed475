/*
 * Runs a local HTTP server that serves three fixed pages only to requests with one Basic
 * Authorization value, and checks that IndexerEngineAuthorized, given the Base64 credentials,
 * indexes them with their title and the server's Last-Modified time and skips them on a second
 * run. With wrong credentials the pages must stay unsearchable, and a failure to write the index
 * must be reported without the URL's password. Each test gets a fresh server on a free port,
 * stopped after it.
 */
package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;

/**
 * J8: index pages of an HTTP server that asks for Basic credentials, then search them.
 */
class IndexerEngineAuthorizedTest {

  private static final Map<String, String> PAGES = Map.of(
      "/docs/first.html", "<html><head><title>First page</title></head><body><p>alphaweb first words</p></body></html>",
      "/docs/second.html", "<html><head><title>Second page</title></head><body><p>betaweb second words</p></body></html>",
      "/docs/notes.txt", "Gammaweb plain notes served over HTTP.");

  private static final long LAST_MODIFIED = 1751364000000L;

  @TempDir
  Path tmp;

  HttpServer server;

  String base;

  @BeforeEach
  void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String expected = "Basic " + encode("user:password");
    server.createContext("/docs/", exchange -> {
      String page = PAGES.get(exchange.getRequestURI().getPath());
      // Credentials are checked before the path, so without them even an unknown page answers 401.
      if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"docs\"");
        // A length of -1 sends the response with no body.
        exchange.sendResponseHeaders(401, -1);
      } else if (page == null) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // The content type follows the extension: text/plain for .txt, text/html otherwise.
        String type = exchange.getRequestURI().getPath().endsWith(".txt") ? "text/plain" : "text/html";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.getResponseHeaders().set("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(LAST_MODIFIED).atZone(ZoneOffset.UTC)));
        // Sends Content-Length: body.length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/docs/";
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private static String encode(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private Map<IndexingResult, Integer> index(IndexerEngine engine) throws Exception {
    List<URL> urls = List.of(new URL(base + "first.html"), new URL(base + "second.html"), new URL(base + "notes.txt"));
    return engine.index(urls.iterator());
  }

  private static Set<String> uris(SearchResult result) {
    return Arrays.stream(result.getDocs()).map(d -> d.get("__uri__")).collect(Collectors.toSet());
  }

  @Test
  void rightCredentialsMakeThePagesSearchable() throws Exception {
    // The engine receives the credentials already Base64-encoded, in the form the server compares
    // after "Basic ".
    IndexerEngine engine = new IndexerEngineAuthorized(tmp.toFile(), encode("user:password"));
    Map<IndexingResult, Integer> stats = index(engine);
    assertEquals(3, stats.get(IndexingResult.UPDATED), stats.toString());
    SearchOptions options = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT).build();
    String[][] expected = {
        {"alphaweb", "first.html", "First page"},
        {"betaweb", "second.html", "Second page"},
        {"gammaweb", "notes.txt", null},
    };
    for (String[] e : expected) {
      SearchResult result = engine.search(e[0], options);
      assertEquals(Set.of(base + e[1]), uris(result), e[0]);
      Document doc = result.getDocs()[0];
      if (e[2] != null) {
        assertEquals(e[2], doc.get("__xml_title__"), e[0]);
      }
      // The stored modification time comes from the Last-Modified header, not from the time of
      // indexing.
      assertEquals(LAST_MODIFIED, doc.getField("__modified__").numericValue().longValue(), e[0]);
    }
    // Both HTML pages contain words; the text file does not.
    assertEquals(Set.of(base + "first.html", base + "second.html"), uris(engine.search("words", options)));
    // Indexed again with the same Last-Modified: nothing changed on the server.
    assertEquals(3, index(engine).get(IndexingResult.SKIPPED));
  }

  @Test
  void wrongCredentialsLeaveThePagesUnsearchable() throws Exception {
    IndexerEngine engine = new IndexerEngineAuthorized(tmp.toFile(), encode("user:wrong"));
    Map<IndexingResult, Integer> stats = index(engine);
    SearchOptions options = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT).build();
    for (String word : new String[] {"alphaweb", "betaweb", "gammaweb", "words"}) {
      assertEquals(0, engine.search(word, options).getTotalHits(), word + " " + stats);
    }
    for (String page : new String[] {"first.html", "second.html", "notes.txt"}) {
      Document doc = engine.getDocumentForURI(new URI(base + page));
      // Either all three pages count as content errors, or each has a document that holds neither
      // text nor title.
      assertTrue(stats.get(IndexingResult.SKIPPED_CONTENT_ERROR) == 3
          || doc != null && doc.get("__text__") == null && doc.get("__xml_title__") == null, page + " " + stats);
    }
  }

  @Test
  void aFailureToIndexDoesNotTellTheURLsPassword() throws Exception {
    // The index writer keeps its data in memory and throws on every addDocument, so each page
    // fails after it has been fetched.
    IndexerEngine engine = new IndexerEngineAuthorized(tmp.toFile(), encode("user:password")) {
      @Override
      protected IndexWriter createIndexWriter() throws IOException {
        return new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig()) {
          @Override
          public long addDocument(Iterable<? extends IndexableField> doc) throws IOException {
            throw new IOException("No space left on device");
          }
        };
      }
    };
    List<Exception> errors = new ArrayList<>();
    ErrorHandler handler = new ErrorHandler() {
      @Override
      public void error(URL resource, Exception ex) {
        errors.add(ex);
      }

      @Override
      public void warning(URL resource, Exception ex) {
        throw new AssertionError(ex);
      }
    };
    // The password sits in the user-info part of the URL.
    URL withPassword = new URL(base.replace("http://", "http://user:secret@") + "notes.txt");
    assertEquals(1, engine.index(List.of(withPassword).iterator(), null, handler).get(IndexingResult.SKIPPED_CONTENT_ERROR));
    String message = errors.get(0).getMessage();
    // The message still names the host, port and path, so the failing URL is identifiable without
    // its password.
    assertTrue(message.contains("@127.0.0.1:" + server.getAddress().getPort() + "/docs/notes.txt"), message);
    assertFalse(message.contains("secret"), message);
  }
}
