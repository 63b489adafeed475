package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.MultiTerms;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

import ro.dalvetec.textsearch.FieldConstants;

/**
 * Completes the last typed word with the indexed words of the text that start with it, the words
 * found in the most documents first. It needs no completion field.
 */
public class WordCompletionEngine {

  /** The fields holding the text of the documents. */
  private static final String[] TEXT_FIELDS = {
      FieldConstants.RAW_TEXT_FIELD,
      FieldConstants.WH_RAW_TEXT_FIELD
  };

  /** The index searcher. */
  private final IndexSearcher searcher;
  /** The analyzer that splits the typed text as the text fields were split. */
  private final Analyzer analyzer;

  /**
   * Constructor.
   * 
   * @param searcher The index searcher.
   * @param analyzer The analyzer that splits the typed text as the text fields were split.
   */
  public WordCompletionEngine(IndexSearcher searcher, Analyzer analyzer) {
    this.searcher = searcher;
    this.analyzer = analyzer;
  }

  /**
   * Gets the indexed words that start with the last typed word.
   * 
   * @param prefix The typed text, may be <code>null</code>.
   * @param completionOptions The completion options.
   * @return One-word completions scored by the number of documents holding the word, best first.
   * The list can be changed.
   * @throws IOException If the index cannot be read.
   */
  public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions completionOptions)
      throws IOException {
    List<ScoredCompletion> result = new ArrayList<>();
    if (prefix == null) {
      return result;
    }
    List<String> tokens = CompletionEngineUtil.tokenizeString(
        prefix, analyzer, FieldConstants.RAW_TEXT_FIELD, false, null);
    if (tokens.isEmpty()) {
      return result;
    }

    BytesRef lastWord = new BytesRef(tokens.get(tokens.size() - 1));
    // The document frequency of each word, in the order of the words.
    Map<String, Integer> docFreqs = new LinkedHashMap<>();
    for (String field : TEXT_FIELDS) {
      Terms terms = MultiTerms.getTerms(searcher.getIndexReader(), field);
      if (terms != null) {
        TermsEnum termsEnum = terms.iterator();
        if (termsEnum.seekCeil(lastWord) != TermsEnum.SeekStatus.END) {
          do {
            BytesRef term = termsEnum.term();
            if (!StringHelper.startsWith(term, lastWord)) {
              break;
            }
            docFreqs.merge(term.utf8ToString(), termsEnum.docFreq(), Integer::sum);
          } while (termsEnum.next() != null);
        }
      }
    }

    for (Map.Entry<String, Integer> entry : docFreqs.entrySet()) {
      result.add(new ScoredCompletion(new String[] {entry.getKey()}, entry.getValue()));
    }
    return ScoredCompletion.bestFirst(result, completionOptions.getMaximumNumberOfCompletions());
  }
}
