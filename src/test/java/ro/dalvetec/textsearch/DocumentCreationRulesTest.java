/*
 * Tests how the engine turns files into index documents: which content type a file gets, what
 * happens to files it cannot parse, how full XML indexing, skimming and a byte size limit change
 * what is indexed, which attributes become searchable, and how descriptions are built. Each test
 * writes its inputs under the per-test temporary folder, indexes them with an engine made by the
 * engine helper, and checks the outcome through content searches, path searches and the stored
 * fields of single documents. The last test calls the plain-text document creator directly and
 * counts the file handles left open afterwards.
 */
package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.IndexerEngine.IndexingResult;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.props.ResourceProperties;
import ro.dalvetec.textsearch.txt.PlainTextDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Rules and error paths of document creation: content types, fallbacks, skimming, attributes, descriptions.
 */
class DocumentCreationRulesTest {

  @TempDir
  Path tmp;

  /**
   * Files go under a docs subfolder, apart from the index folders that engine puts directly under
   * tmp. The canonical file URL is returned because the assertions compare its string form with
   * the stored __uri__ values.
   */
  private URL write(String name, byte[] content) throws Exception {
    Path file = tmp.resolve("docs").resolve(name);
    Files.createDirectories(file.getParent());
    Files.write(file, content);
    return file.toFile().getCanonicalFile().toURI().toURL();
  }

  private URL write(String name, String content) throws Exception {
    return write(name, content.getBytes(StandardCharsets.UTF_8));
  }

  private IndexerEngine engine(String name, boolean xmlAware, int sizeLimit) {
    HashMap<String, String> ext = new HashMap<>();
    // Maps xml, dita and html to text/xml, text/dita and text/html, and txt to text/plain; any
    // other extension, such as log or xyz, has no entry here.
    for (String e : new String[] {"xml", "dita", "html", "txt"}) {
      ext.put(e, "text/" + (e.equals("txt") ? "plain" : e));
    }
    // ISO-8859-1 is the plain-text encoding the latin.txt case relies on, xmlAware switches
    // between full XML indexing and skimming, and sizeLimit is compared with the content length in
    // bytes; the tests pass -1 where no limit should apply.
    return new IndexerEngine(tmp.resolve(name).toFile(), new XMLOptionsForTests(),
        new IndexingOptions(null, true, true, null, ext, xmlAware, "ISO-8859-1", sizeLimit, false, null));
  }

  /**
   * Collects the __uri__ of every content hit into a set, so assertions ignore hit order and
   * ranking.
   */
  private static Set<String> found(IndexerEngine engine, String text) throws Exception {
    return Arrays.stream(engine.search(text, SearchScope.IN_CONTENT, false).getDocs())
        .map(d -> d.get("__uri__")).collect(Collectors.toSet());
  }

  @Test
  void contentTypeRulesAndUnparseableFiles() throws Exception {
    // Neither log nor xyz is mapped; README sits in a folder named v1.txt, so only a dot in the
    // file name itself may count as an extension.
    URL log = write("notes.log", "logword text");
    URL readme = write("v1.txt/README", "readmeword text");
    URL hinted = write("hinted.xyz", "<topic><title>Hinted title</title><body><p>hintedword</p></body></topic>");
    URL unhinted = write("plain.xyz", "<topic><p>unhintedword</p></topic>");
    URL badXml = write("bad.xml", "<notes><title>Broken</title><p>brokenword text</notes>");
    // Unclosed tags, a bare ampersand and a br without its end tag make this tag soup rather than
    // well-formed HTML.
    URL soup = write("soup.html", "<html><head><title>Soup page<body><p>soupword <b>bold<p>second & more<br>itemword");
    URL badPdf = write("broken.pdf", "%PDF-1.4\n1 0 obj garbagepdf\n");
    URL latin = write("latin.txt", "  Caf\u00e9 first   line\r\n\tsecond line".getBytes(StandardCharsets.ISO_8859_1));
    // Returned only for the hinted URL: marking the content as probable DITA makes the unmapped
    // .xyz file be parsed as a topic, while plain.xyz, with no properties, is not.
    ResourceProperties dita = new ResourceProperties() {
      @Override
      public boolean isReusableTopic() {
        return false;
      }

      @Override
      public boolean isProbableDITAContentType() {
        return true;
      }
    };
    IndexerEngine engine = engine("index", true, -1);
    Map<IndexingResult, Integer> stats = engine.index(
        List.of(log, readme, hinted, unhinted, badXml, soup, badPdf, latin).iterator(),
        url -> url.equals(hinted) ? dita : null, null);
    // All eight count as updated, the unparseable ones included, since each still has at least its
    // path indexed.
    assertEquals(8, stats.get(IndexingResult.UPDATED), stats.toString());

    // no content type, a broken PDF: only the path is indexed; a dot in a folder name is no extension
    for (String word : new String[] {"logword", "readmeword", "unhintedword", "garbagepdf"}) {
      assertEquals(Set.of(), found(engine, word), word);
    }
    assertEquals(1, engine.search("notes.log", SearchScope.IN_PATHS, false).getTotalHits());
    assertEquals(1, engine.search("broken.pdf", SearchScope.IN_PATHS, false).getTotalHits());
    // the DITA hint of the properties
    assertEquals(Set.of(hinted.toString()), found(engine, "hintedword"));
    assertEquals("Hinted title", engine.getDocumentForURI(hinted.toURI()).get("__xml_title__"));
    // malformed XML is indexed as plain text, tag soup is cleaned
    assertEquals(Set.of(badXml.toString()), found(engine, "brokenword"));
    // The description starting with the literal tag shows the broken file was taken as text,
    // markup and all.
    assertTrue(engine.getDocumentForURI(badXml.toURI()).get("__desc__").startsWith("<notes>"));
    // All four words must match the one document, so text from across the unclosed tags was kept.
    assertEquals(Set.of(soup.toString()), found(engine, "soupword bold second itemword"));
    assertEquals("Soup page", engine.getDocumentForURI(soup.toURI()).get("__xml_title__"));
    // plain text in the configured encoding, description with whitespace normalized
    assertEquals(Set.of(latin.toString()), found(engine, "caf\u00e9"));
    assertEquals("Caf\u00e9 first line second line", engine.getDocumentForURI(latin.toURI()).get("__desc__"));
    engine.close();
  }

  @Test
  void skimmingAttributesAndDescriptions() throws Exception {
    String head = "<notes><title>Skim title</title><summary>Skim summary</summary>";
    URL small = write("small.xml", head + "<item>smallbody</item></notes>");
    URL big = write("big.xml", head + "<item>bigbody</item><item>" + "pad ".repeat(60) + "</item></notes>");
    // The class, domains, DITAArchVersion and xtrf attributes are expected not to be searchable,
    // while outputclass on the paragraph is.
    URL arch = write("arch.dita", "<topic xmlns:ditaarch='http://dita.oasis-open.org/architecture/2005/'"
        + " ditaarch:DITAArchVersion='1.3' class='- topic/topic ' domains='(topic hi-d)' xtrf='src' id='t'>"
        + "<title class='- topic/title '>Arch</title><body class='- topic/body '>"
        + "<p class='- topic/p ' outputclass='keptvalue'>Arch start " + "filler ".repeat(60) + "</p></body></topic>");
    URL other = write("other.xml", "<notes class='heuristicvalue'><p>otherword</p></notes>");
    List<URL> urls = List.of(small, big, arch, other);

    IndexerEngine full = engine("full", true, -1);
    full.index(urls.iterator());
    assertEquals(Set.of(arch.toString()), found(full, "@outputclass:keptvalue"));
    assertEquals(Set.of(other.toString()), found(full, "@class:heuristicvalue"));
    for (String archAttribute : new String[] {"@class:topic", "@domains:topic", "@DITAArchVersion:1.3", "@xtrf:src"}) {
      assertEquals(Set.of(), found(full, archAttribute), archAttribute);
    }
    // The paragraph holds over 420 characters, yet the description must stay within 256 and end on
    // a whole word.
    String desc = full.getDocumentForURI(arch.toURI()).get("__desc__").strip();
    assertTrue(desc.startsWith("Arch start filler") && desc.endsWith(" filler") && desc.length() <= 256, desc);
    full.close();

    // With xmlAware false the engine skims: body text is not found, but the title and summary are,
    // and the summary becomes the description.
    IndexerEngine skimming = engine("skim", false, -1);
    skimming.index(urls.iterator());
    assertEquals(Set.of(), found(skimming, "smallbody"));
    assertEquals(Set.of(small.toString(), big.toString()), found(skimming, "skim"));
    assertEquals("Skim summary", skimming.getDocumentForURI(small.toURI()).get("__desc__"));
    skimming.close();

    // the size limit is compared with the length of the content in bytes
    assertTrue(Files.size(Path.of(small.toURI())) < 200 && Files.size(Path.of(big.toURI())) > 200);
    IndexerEngine limited = engine("limited", true, 200);
    limited.index(urls.iterator());
    assertEquals(Set.of(small.toString()), found(limited, "smallbody"));
    assertEquals(Set.of(), found(limited, "bigbody"));
    // The document over the size limit still gets its title, even though its body words are not
    // found.
    assertEquals("Skim title", limited.getDocumentForURI(big.toURI()).get("__xml_title__"));
    limited.close();
  }

  /**
   * @return How many of this process' open file descriptors stand for the file (Linux).
   */
  private static long openHandles(Path file) throws IOException {
    // Resolving symbolic links makes the path comparable with the targets of the descriptor links,
    // which are real paths.
    Path real = file.toRealPath();
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          // A descriptor that closes between listing and reading, or cannot be read, throws and is
          // counted as not matching.
          return Files.readSymbolicLink(fd).equals(real);
        } catch (IOException e) {
          return false;
        }
      }).count();
    }
  }

  @Test
  void plainTextReadFromTheSystemIdClosesTheFile() throws Exception {
    URL notes = write("notes.txt", "closedword text");
    // The InputSource carries only a system ID and no stream, so the creator has to open the file
    // itself.
    Document doc = new PlainTextDocumentCreator("UTF-8", 100)
        .createDocuments(new InputSource(notes.toString()), -1, null, null, null, false)[0];
    assertEquals("closedword text", doc.get("__text__"));
    // No handle may remain, meaning the stream opened from the system ID was closed.
    assertEquals(0, openHandles(Path.of(notes.toURI())));
  }
}
