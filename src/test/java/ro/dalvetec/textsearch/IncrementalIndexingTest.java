/*
 * Tests re-indexing: unchanged URLs are skipped by their modification time, a changed file
 * replaces its old content, ignore patterns keep matching files out entirely, and an unreadable
 * URL is reported to the ErrorHandler and counted. It also checks the upkeep calls (remove, clear,
 * init, replace from another folder), that a file deleted from disk drops out of results, and that
 * opening an index with other indexing options starts it empty. Each test works in its own
 * temporary folder.
 */
package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * J5: incremental indexing of URLs, ignore patterns, error reporting and the index's upkeep calls.
 */
class IncrementalIndexingTest {

  @TempDir
  Path tmp;

  private File write(String name, String content) throws IOException {
    Path file = tmp.resolve("docs").resolve(name);
    Files.createDirectories(file.getParent());
    Files.writeString(file, content);
    return file.toFile();
  }

  /**
   * Canonical URLs make repeated runs address the same stored __uri__ key.
   */
  private static URL url(File file) throws IOException {
    return file.getCanonicalFile().toURI().toURL();
  }

  private static Map<IndexingResult, Integer> index(IndexerEngine engine, File... files) throws IOException {
    List<URL> urls = new ArrayList<>();
    for (File f : files) {
      urls.add(url(f));
    }
    return engine.index(urls.iterator());
  }

  /**
   * The whole returned map is compared with this one, so it must hold exactly these three keys,
   * zero counts included, and no others.
   */
  private static Map<IndexingResult, Integer> stats(int updated, int skipped, int errors) {
    return Map.of(IndexingResult.UPDATED, updated, IndexingResult.SKIPPED, skipped,
        IndexingResult.SKIPPED_CONTENT_ERROR, errors);
  }

  private static Set<String> found(IndexerEngine engine, String text) throws Exception {
    SearchResult result = engine.search(text, SearchScope.IN_CONTENT, false);
    return Arrays.stream(result.getDocs()).map(d -> d.get("__uri__")).collect(Collectors.toSet());
  }

  private static IndexingOptions options(String lang, String ignorePatterns) {
    HashMap<String, String> extToCT = new HashMap<>();
    extToCT.put("xml", IContentType.XML_CONTENT_TYPE);
    extToCT.put("txt", IContentType.PLAINT_TEXT_CONTENT_TYPE);
    extToCT.put("bak", IContentType.PLAINT_TEXT_CONTENT_TYPE);
    return new IndexingOptions(lang, true, true, ignorePatterns, extToCT, true, "UTF-8", -1, false, null);
  }

  @Test
  void unchangedFilesAreSkippedIgnoredOnesHiddenUnreadableOnesReported() throws Exception {
    File a = write("a.xml", "<notes><p>alphaword</p></notes>");
    File b = write("b.xml", "<topic><p>betaword</p></topic>");
    File c = write("c.txt", "gammaword text");
    File bak = write("c.bak", "deltaword backup");
    IndexerEngine engine = new IndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(),
        options(null, "*.bak"));
    assertEquals(stats(3, 0, 0), index(engine, a, b, c));
    // Nothing changed since the first run, so all three are skipped.
    assertEquals(stats(0, 3, 0), index(engine, a, b, c));

    Files.writeString(a.toPath(), "<notes><p>epsilonword</p></notes>");
    // Moving the time forward five seconds makes sure the new timestamp differs from the indexed
    // one, even where file times are coarse.
    assertTrue(a.setLastModified(a.lastModified() + 5000));
    assertEquals(stats(1, 2, 0), index(engine, a, b, c));
    assertEquals(Set.of(url(a).toString()), found(engine, "epsilonword"));
    // The old word is gone, so the changed file replaced its earlier document rather than adding a
    // second one.
    assertEquals(Set.of(), found(engine, "alphaword"));

    index(engine, bak);
    assertEquals(Set.of(), found(engine, "deltaword"));
    // An ignored file does not even get its path indexed.
    assertEquals(0, engine.search("c.bak", SearchScope.IN_PATHS, false).getDocs().length);
    assertEquals(1, engine.search("c.txt", SearchScope.IN_PATHS, false).getDocs().length);

    List<URL> errors = new ArrayList<>();
    ErrorHandler handler = new ErrorHandler() {
      @Override
      public void error(URL resource, Exception ex) {
        errors.add(resource);
      }

      @Override
      public void warning(URL resource, Exception ex) {
        // Any warning fails the test; only errors are expected here.
        throw new AssertionError(ex);
      }
    };
    URL missing = new File(tmp.toFile(), "docs/missing.xml").toURI().toURL();
    // The missing file counts as a content error and b as skipped, since it is unchanged.
    assertEquals(stats(0, 1, 1), engine.index(List.of(missing, url(b)).iterator(), null, handler));
    assertEquals(List.of(missing), errors);
    engine.close();
  }

  @Test
  void upkeepCallsFollowTheIndex() throws Exception {
    File a = write("a.xml", "<notes><p>alphaword</p></notes>");
    File b = write("sub/b.xml", "<topic><p>betaword</p></topic>");
    File c = write("sub/c.xml", "<article><p>gammaword</p></article>");
    File indexDir = tmp.resolve("index").toFile();
    IndexerEngine engine = new IndexerEngine(indexDir);
    assertFalse(engine.hasData());
    index(engine, a, b, c);
    assertTrue(engine.hasData());
    assertEquals(3, engine.getIndexDocumentsCount());
    assertTrue(engine.getIndexModificationTime() > 0);
    // Root element names come back sorted and without duplicates.
    assertArrayEquals(new String[] {"article", "notes", "topic"}, engine.getAllRootNames());
    assertEquals(url(b).toString(), engine.getDocumentForURI(url(b).toURI()).get("__uri__"));

    engine.remove(List.of(url(a)).iterator());
    assertEquals(Set.of(), found(engine, "alphaword"));
    assertNull(engine.getDocumentForURI(url(a).toURI()));
    URL folder = url(b.getParentFile());
    // The canonical URL of a folder ends with a slash, and removing it drops every document below
    // it, b and c.
    assertTrue(folder.toString().endsWith("/"));
    engine.remove(List.of(folder).iterator());
    assertEquals(Set.of(), found(engine, "betaword gammaword"));
    assertEquals(0, engine.getIndexDocumentsCount());

    index(engine, a);
    engine.clearIndex();
    assertFalse(engine.hasData());
    assertEquals(0, engine.getIndexDocumentsCount());
    index(engine, a);
    // initIndex empties the index as clearIndex does, and the compatibility file must exist
    // afterwards.
    engine.initIndex();
    assertEquals(0, engine.getIndexDocumentsCount());
    assertTrue(new File(indexDir, new Compatibility(indexDir).getCompatibilityFileName()).isFile());

    File otherDir = tmp.resolve("other").toFile();
    IndexerEngine other = new IndexerEngine(otherDir);
    index(other, c);
    // The other engine is closed before its folder serves as the source.
    other.close();
    engine.replaceIndexFromSource(otherDir);
    assertEquals(Set.of(url(c).toString()), found(engine, "gammaword"));
    // The source folder is consumed: it no longer exists after the replacement.
    assertFalse(otherDir.exists());
    engine.close();
  }

  @Test
  void deletedFileIsDroppedFromSearchAndIndex() throws Exception {
    File a = write("a.xml", "<notes><p>sharedword alpha</p></notes>");
    File b = write("b.xml", "<notes><p>sharedword beta</p></notes>");
    IndexerEngine engine = new IndexerEngine(tmp.resolve("index").toFile());
    index(engine, a, b);
    // The file is deleted after indexing and never re-indexed, yet both the search and the
    // document count must leave it out.
    assertTrue(a.delete());
    SearchResult result = engine.search("sharedword", SearchScope.IN_CONTENT, false);
    assertEquals(Set.of(url(b).toString()), found(engine, "sharedword"));
    assertEquals(1, result.getTotalHits());
    assertEquals(1, engine.getIndexDocumentsCount());
    assertNull(engine.getDocumentForURI(a.getCanonicalFile().toURI()));
    engine.close();
  }

  @Test
  void otherIndexingOptionsStartFromAnEmptyIndex() throws Exception {
    File a = write("a.xml", "<notes><p>alphaword</p></notes>");
    File indexDir = tmp.resolve("index").toFile();
    IndexerEngine english = new IndexerEngine(indexDir, new XMLOptionsForTests(), options(null, null));
    index(english, a);
    english.close();
    IndexerEngine same = new IndexerEngine(indexDir, new XMLOptionsForTests(), options(null, null));
    assertEquals(1, same.getIndexDocumentsCount());
    same.close();

    // Reopening the same folder with a different language option finds no data, and indexing again
    // counts as updated, not skipped.
    IndexerEngine german = new IndexerEngine(indexDir, new XMLOptionsForTests(), options("de", null));
    assertFalse(german.hasData());
    assertEquals(0, german.getIndexDocumentsCount());
    assertEquals(stats(1, 0, 0), index(german, a));
    assertEquals(Set.of(url(a).toString()), found(german, "alphaword"));
    german.close();
  }
}
