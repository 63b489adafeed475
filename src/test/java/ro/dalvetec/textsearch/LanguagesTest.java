package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * J7: language analyzers, stop words and hyphenated words, through indexing and search.
 */
class LanguagesTest {

  @TempDir
  Path tmp;

  private static final SearchOptions CONTENT =
      new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT).build();

  private IndexerEngine indexText(String lang, List<String> stopWords, String text) throws Exception {
    File docs = Files.createDirectories(tmp.resolve("docs-" + lang)).toFile();
    Files.writeString(new File(docs, "page.txt").toPath(), text);
    IndexingOptions options = new IndexingOptions(lang, true, true, null, null, true, "UTF-8", -1, false, stopWords);
    IndexerEngine engine = new IndexerEngine(tmp.resolve("index-" + lang).toFile(), new XMLOptionsForTests(), options);
    engine.index(docs);
    return engine;
  }

  private static int hits(IndexerEngine engine, String text) throws Exception {
    return engine.search(text, CONTENT).getTotalHits();
  }

  @Test
  void languageAnalyzersFindOtherFormsAndWords() throws Exception {
    IndexerEngine german = indexText("de", null, "Die alten Häuser stehen am Fluss.");
    assertEquals(1, hits(german, "Haus"));
    assertEquals(0, hits(german, "Baum"));
    IndexerEngine swedish = indexText("sv", null, "Husen står vid floden.");
    SearchOptions exact = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT).withExactSearch(true).build();
    assertEquals(1, swedish.search("hus", exact).getTotalHits());

    assertTrue(Arrays.asList(IndexerEngine.getSupportedLanguages()).contains("ja"));
    IndexerEngine japanese = indexText("ja", null, "私は毎日日本語を勉強しています。");
    assertEquals(1, hits(japanese, "勉強"));
    // Kuromoji splits the words: characters that span two of them are not a word.
    assertEquals(0, hits(japanese, "強し"));
  }

  @Test
  void givenStopWordsAreNotSearchable() throws Exception {
    assertTrue(Arrays.asList(IndexerEngine.getStopWordsForLanguage("en")).contains("the"));
    IndexerEngine engine = indexText("en", List.of("lorem", "dolor"), "Lorem ipsum dolor sit amet.");
    assertEquals(0, hits(engine, "lorem"));
    assertEquals(0, hits(engine, "dolor"));
    assertEquals(1, hits(engine, "ipsum"));
  }

  @Test
  void hyphenatedWordIsFoundWholeAndByItsParts() throws Exception {
    IndexerEngine engine = indexText(null, null, "Send an e-mail to the support team.");
    assertEquals(1, hits(engine, "e-mail"));
    assertEquals(1, hits(engine, "mail"));
    assertEquals(0, hits(engine, "post"));
  }
}
