/*
 * Tests WebHelp semantic search, using an embedding provider and a Markdown converter defined
 * here. A garden page and a car page are indexed once in @BeforeAll, and both tests search that
 * shared engine in content scope. A word that no page holds finds the car page through a synonym
 * sharing its vector dimension, but only while the similarity threshold allows it. A
 * field-qualified query gets no semantic hits. The provider's threshold is mutable static state,
 * so a test that changes it restores it in a finally block.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * J11: WebHelp semantic search through the caller's embedding provider and content converter.
 */
class SemanticSearchTest {

  @TempDir
  static Path tmp;

  /**
   * Shared by the engine and the tests; changing its threshold changes every later search.
   */
  static WordsProvider provider = new WordsProvider();

  static WebHelpIndexerEngine engine;

  /** A unit vector with one dimension per word; synonyms share the dimension of their word. */
  static class WordsProvider implements IEmbeddingProvider {
    static final Map<String, String> SYNONYMS = Map.of("automobile", "car", "cars", "car", "vehicle", "car");
    /**
     * The similarity threshold the engine reads between searches; 0.6 is the value both tests
     * expect.
     */
    float threshold = 0.6f;

    public boolean isSemanticSearchEnabled() {
      return true;
    }

    public IEmbedding createEmbeddings(String text) {
      float[] vector = new float[1024];
      // Lower-cases, then splits on runs of non-letters; a leading separator yields an empty first
      // word, which is skipped.
      for (String word : text.toLowerCase().split("[^a-z]+")) {
        if (!word.isEmpty()) {
          // Each word, or the word its synonym maps to, adds one to a bucket chosen by floorMod of
          // its hash, which stays in 0..1023 even for negative hashes. "automobile" maps to "car",
          // so both raise the same bucket.
          vector[Math.floorMod(SYNONYMS.getOrDefault(word, word).hashCode(), vector.length)]++;
        }
      }
      double sum = 0;
      for (float v : vector) {
        sum += v * v;
      }
      // Dividing by the Euclidean length makes a unit vector, so a dot product of two such vectors
      // is their cosine.
      float norm = (float) Math.sqrt(sum);
      for (int i = 0; i < vector.length; i++) {
        // With no words the norm is 0 and every entry becomes NaN, which the returned embedding
        // hides.
        vector[i] /= norm;
      }
      // Text without any letter yields a null vector instead of the NaN one.
      return () -> norm == 0 ? null : vector;
    }

    public List<? extends IEmbedding> createEmbeddings(List<String> texts) {
      // Embeds each text on its own, keeping the input order.
      return texts.stream().map(this::createEmbeddings).collect(Collectors.toList());
    }

    public float getSemanticSearchSimilarityThreshold() {
      return threshold;
    }
  }

  /** The page's title and paragraphs as Markdown lines. */
  static class LinesConverter implements IContentConverter {
    public String getConvertedContent(InputSource source) throws java.io.IOException {
      // Reads the whole byte stream as UTF-8, so the source must carry a byte stream.
      String html = new String(source.getByteStream().readAllBytes(), StandardCharsets.UTF_8);
      // Drops everything up to the body tag, turns h1 into a "# " heading and ends h1 and p with a
      // newline, then strips the remaining tags; for example "<h1>Car care</h1><p>A car.</p>"
      // becomes "# Car care\nA car.\n".
      return html.replaceAll("(?s).*<body>", "").replaceAll("<h1>", "# ").replaceAll("</(h1|p)>", "\n")
          .replaceAll("<[^>]+>", "");
    }
  }

  @BeforeAll
  static void indexPages() throws Exception {
    Map<URL, Long> siteMap = new LinkedHashMap<>();
    page(siteMap, "garden.html", "Garden care", "garden, flowers", "Water the flowers every morning.",
        "Roses grow well in sunny soil.", "Cut the grass weekly.");
    String[] car = new String[12];
    // Paragraphs 0 to 8 hold no car word; only paragraphs 9 to 11 say "car", twice each.
    Arrays.fill(car, 0, 9, "Check the tyres, brakes, oil, lights and wipers before a trip.");
    Arrays.fill(car, 9, 12, "A car that you wash and wax stays a shiny car.");
    page(siteMap, "car.html", "Car care", "car, engine", car);
    HashMap<String, String> extToCT = new HashMap<>();
    extToCT.put("html", "text/xhtml");
    engine = new WebHelpIndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(),
        new IndexingOptions(true, true, null, extToCT), siteMap, List.of(), provider);
    // The provider is given to the constructor and the converter to index.
    engine.index(null, null, new LinesConverter());
  }

  private static void page(Map<URL, Long> siteMap, String name, String title, String keywords, String... paras)
      throws Exception {
    File file = tmp.resolve(name).toFile();
    Files.writeString(file.toPath(), "<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml'><head>"
        + "<title>" + title + "</title><meta name='keywords' content='" + keywords + "'/></head><body><h1>"
        + title + "</h1><p>" + String.join("</p><p>", paras) + "</p></body></html>");
    siteMap.put(file.toURI().toURL(), file.lastModified());
  }

  private static List<String> titles(String text) throws Exception {
    SearchResult result = engine.search(text, new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT)
        .build());
    // Every hit must be among the returned documents; the query text is the assertion message.
    assertEquals(result.getDocs().length, result.getTotalHits(), text);
    return Arrays.stream(result.getDocs()).map((Document d) -> d.get("__xml_title__")).collect(Collectors.toList());
  }

  @Test
  void wordNoPageHoldsFindsTheCloseVectorsAboveTheThresholdOnly() throws Exception {
    assertEquals(List.of("Car care"), titles("automobile"));
    // With a threshold of 1 no vector here is expected close enough to match; the finally block
    // puts back 0.6 for the other test even when the assertion fails.
    provider.threshold = 1f;
    try {
      assertEquals(List.of(), titles("automobile"));
    } finally {
      provider.threshold = 0.6f;
    }
  }

  @Test
  void advancedQueryLeavesTheSemanticPartOut() throws Exception {
    // No page title holds "automobile" and the field-qualified query skips the semantic part, so
    // nothing is found; "title:garden" still finds its page the ordinary way.
    assertEquals(List.of(), titles("title:automobile"));
    assertEquals(List.of("Garden care"), titles("title:garden"));
  }
}
