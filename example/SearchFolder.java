/*
 * Indexes the folder named by the first argument into a new temporary directory, then searches the
 * second argument in document content. It prints each hit's title, URI, description and
 * highlighted excerpt, followed by the total hit count. When a third argument is given, its
 * completions are printed too, and the engine is closed last.
 */
import java.io.File;
import java.nio.file.Files;

import org.apache.lucene.document.Document;

import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;

/**
 * Indexes a folder, prints the first page of hits of a query and, when a prefix is given, its completions.
 * Usage: java -cp target/classes:DEPENDENCIES example/SearchFolder.java FOLDER QUERY [PREFIX]
 */
public class SearchFolder {

  public static void main(String[] args) throws Exception {
    File indexDir = Files.createTempDirectory("textsearch-index").toFile();
    IndexerEngine engine = new IndexerEngine(indexDir);
    engine.index(new File(args[0]));

    // Matched words in the highlight field are wrapped in square brackets.
    SearchOptions options = new SearchOptions.Builder()
        .withSearchScope(SearchOptions.SearchScope.IN_CONTENT)
        .withHighlighting(true).withHighlightStartTag("[").withHighlightEndTag("]")
        .withPagination(true)
        .build();
    SearchResult result = engine.search(args[1], options);
    for (Document hit : result.getDocs()) {
      System.out.println(hit.get("__xml_title__") + "\n  " + hit.get("__uri__")
          + "\n  " + hit.get("__desc__") + "\n  " + hit.get("__result_highlight__"));
    }
    System.out.println("Total hits: " + result.getTotalHits());

    if (args.length > 2) {
      // Uses one to three of the last typed words and asks for at most ten completions.
      for (ScoredCompletion completion : engine.getCompletions(args[2], new CompletionOptions(1, 3, 10))) {
        System.out.println("Completion: " + String.join(" ", completion.getTokens()));
      }
    }
    engine.close();
  }
}
