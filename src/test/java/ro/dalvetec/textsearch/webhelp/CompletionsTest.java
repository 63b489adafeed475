/*
 * Tests phrase completions and rebuilt page text on a WebHelp index of two local HTML pages, and
 * single-word completions on a plain index of two text files. Each test writes its pages into the
 * JUnit temporary folder, indexes them once, then queries that same engine instance. The first
 * test also opens the Lucene index directly to run the completion extractor on one stored
 * document.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.completion.Completion;
import ro.dalvetec.textsearch.completion.CompletionExtractorUsingAccumulators;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.RawCompletion;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;

/**
 * J6: phrase completions and indexed text on a WebHelp index, word completions on a plain index.
 */
class CompletionsTest {

  /**
   * JUnit gives each test method its own folder, so the pages and the "wh" and "plain" indexes of
   * one test never meet those of the other.
   */
  @TempDir
  Path tmp;

  /**
   * Joins each completion's tokens with single spaces, keeping the list order, so results compare
   * with expected phrase strings.
   */
  private static List<String> phrases(List<? extends Completion> completions) {
    return completions.stream().map(c -> String.join(" ", c.getTokens())).collect(Collectors.toList());
  }

  private File page(String name, String text) throws Exception {
    File file = tmp.resolve(name).toFile();
    // Every page gets the title "Setup", which is why the rebuilt text checked below starts with
    // "Setup".
    Files.writeString(file.toPath(), "<html><head><title>Setup</title></head><body><p>" + text + "</p></body></html>");
    return file;
  }

  @Test
  void webHelpCompletesPhrasesMostFrequentFirstAndRebuildsPageText() throws Exception {
    File one = page("one.html", "First install the license key. Then install the license key. Done.");
    File two = page("two.html", "You install the server. Later install the license key.");
    Map<URL, Long> siteMap = new LinkedHashMap<>();
    // Both pages get the same fixed site-map date, so the date does not rank one page above the
    // other.
    siteMap.put(one.toURI().toURL(), 1000L);
    siteMap.put(two.toURI().toURL(), 1000L);
    WebHelpIndexerEngine engine = new WebHelpIndexerEngine(tmp.resolve("wh").toFile(), siteMap, List.of());
    // The cast picks one overload of index, since a bare null would be ambiguous.
    engine.index((ResourcePropertiesProvider) null, null, null);

    // "install the license key" occurs twice in one.html and once in two.html, three times in all,
    // so it comes first with score 3; "install the server" occurs once. The capital in "Install"
    // still matches the lower-case tokens.
    List<ScoredCompletion> completions = engine.getCompletions("Install the", new CompletionOptions(1, 5, 10));
    assertEquals(List.of("install the license key", "install the server"), phrases(completions));
    assertEquals(3f, completions.get(0).getScore());
    // A completion cut at the end of a sentence still names its page.
    try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(tmp.resolve("wh")))) {
      IndexSearcher searcher = new IndexSearcher(reader);
      String uri = one.toURI().toString();
      // Finds the Lucene document number of one.html by an exact term on "__uri__", taking the
      // single top hit.
      int doc = searcher.search(new TermQuery(new Term("__uri__", uri)), 1).scoreDocs[0].doc;
      List<Completion> cut = new CompletionExtractorUsingAccumulators("__lc_completion_terms__", searcher, 5)
          .getCompletionsFromDocument(doc, List.of(2));
      // The phrase keeps the full stop that ends its sentence, where the engine-level completion
      // above did not.
      assertEquals(List.of("install the license key."), phrases(cut));
      assertEquals(uri, ((RawCompletion) cut.get(0)).getUri());
    }

    // Text is keyed by page URI string; trim drops whatever whitespace surrounds the title and
    // body text.
    Map<String, String> text = engine.getIndexedTextContent();
    assertEquals(2, text.size());
    assertEquals("Setup First install the license key. Then install the license key. Done.",
        text.get(one.toURI().toString()).trim());
    assertEquals("Setup You install the server. Later install the license key.",
        text.get(two.toURI().toString()).trim());
  }

  @Test
  void plainEngineCompletesSingleWords() throws Exception {
    File docs = Files.createDirectories(tmp.resolve("docs")).toFile();
    Files.writeString(new File(docs, "a.txt").toPath(), "Enter the license key to install the server.");
    Files.writeString(new File(docs, "b.txt").toPath(), "A license is needed. Lice are not.");
    IndexerEngine engine = new IndexerEngine(tmp.resolve("plain").toFile());
    engine.index(docs);
    // "license" appears once in each file, twice in all, and "lice" once, so "license" is expected
    // first; each completion is a single word.
    assertEquals(List.of("license", "lice"), phrases(engine.getCompletions("Lic", new CompletionOptions(1, 3, 5))));
  }
}
