package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanTermQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completes the typed words with the phrases that continue them in a completion field. The
 * typed words are searched next to each other, in order, the last one as a prefix; each match
 * gives the matched words and the words that follow, up to the end of the sentence.
 */
public class PhraseCompletionEngine {

  private static final Logger logger = LoggerFactory.getLogger(PhraseCompletionEngine.class.getName());

  /** The most words taken after the matched words. */
  private static final int MAXIMUM_WORDS_AFTER_PREFIX = 3;

  /** The most indexed words that the last typed word is expanded to. */
  private static final int MAXIMUM_PREFIX_EXPANSIONS = 512;

  /** The title completion field, short documents. */
  private static final String TITLE_COMPLETION_FIELD = "__lc_title_completion_terms__";

  /** The completion field. */
  private final String fieldName;
  /** The index searcher. */
  private final IndexSearcher searcher;
  /** The analyzer that splits the typed text as the field was split. */
  private final Analyzer analyzer;

  /**
   * Constructor.
   * 
   * @param fieldName The completion field, indexed with positions in its term vector.
   * @param searcher The index searcher.
   * @param analyzer The analyzer that splits the typed text as the field was split.
   */
  public PhraseCompletionEngine(String fieldName, IndexSearcher searcher, Analyzer analyzer) {
    this.fieldName = fieldName;
    this.searcher = searcher;
    this.analyzer = analyzer;
  }

  /**
   * Gets the phrases that continue the typed text.
   * 
   * @param prefix The typed text, may be <code>null</code>.
   * @param completionOptions The completion options.
   * @return The completions, the most frequent first. The list can be changed.
   * @throws IOException If the index cannot be read.
   */
  public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions completionOptions)
      throws IOException {
    List<ScoredCompletion> result = new ArrayList<>();
    if (prefix != null) {
      List<String> tokens = CompletionEngineUtil.tokenizeString(prefix, analyzer, fieldName, false, null);
      List<String> prefixTokens = tokens.subList(
          Math.max(0, tokens.size() - completionOptions.getMaximumPrefixSize()), tokens.size());
      if (!prefixTokens.isEmpty() && prefixTokens.size() >= completionOptions.getMinimumPrefixSize()) {
        result = getCompletions(prefixTokens, completionOptions);
      }
    }
    return result;
  }

  /**
   * Gets the phrases that continue the given words.
   * 
   * @param prefixTokens The typed words, at least one.
   * @param completionOptions The completion options.
   * @return The completions, the most frequent first.
   * @throws IOException If the index cannot be read.
   */
  private List<ScoredCompletion> getCompletions(List<String> prefixTokens, CompletionOptions completionOptions)
      throws IOException {
    SpanQuery query = createQuery(prefixTokens);
    logger.debug("Query {}", query);
    Map<Integer, List<Integer>> docIdsToSpanEnds = searcher.search(query, new SpanPositionsCollectorManager());

    int prefixSize = prefixTokens.size();
    CompletionExtractor extractor = createExtractor(prefixSize + MAXIMUM_WORDS_AFTER_PREFIX);
    // How many times each word sequence occurs, in the order they are found.
    Map<List<String>, Integer> occurrences = new LinkedHashMap<>();
    for (Map.Entry<Integer, List<Integer>> entry : docIdsToSpanEnds.entrySet()) {
      // The matched words stand next to each other, so a match starts prefixSize words before its end.
      List<Integer> matchStarts = new ArrayList<>(entry.getValue().size());
      for (Integer end : entry.getValue()) {
        matchStarts.add(end - prefixSize);
      }
      for (Completion completion : extractor.getCompletionsFromDocument(entry.getKey(), matchStarts)) {
        occurrences.merge(removeEndStopChar(completion.getTokens()), 1, Integer::sum);
      }
    }

    List<ScoredCompletion> completions = new ArrayList<>(occurrences.size());
    for (Map.Entry<List<String>, Integer> entry : occurrences.entrySet()) {
      completions.add(new ScoredCompletion(entry.getKey().toArray(new String[0]), entry.getValue()));
    }
    return ScoredCompletion.bestFirst(completions, completionOptions.getMaximumNumberOfCompletions());
  }

  /**
   * Creates the query for the typed words next to each other, in order, the last one as a prefix.
   * 
   * @param prefixTokens The typed words, at least one.
   * @return The query.
   */
  private SpanQuery createQuery(List<String> prefixTokens) {
    int last = prefixTokens.size() - 1;
    SpanMultiTermQueryWrapper<PrefixQuery> lastWordQuery =
        new SpanMultiTermQueryWrapper<>(new PrefixQuery(new Term(fieldName, prefixTokens.get(last))));
    lastWordQuery.setRewriteMethod(
        new SpanMultiTermQueryWrapper.TopTermsSpanBooleanQueryRewrite(MAXIMUM_PREFIX_EXPANSIONS));
    if (last == 0) {
      return lastWordQuery;
    }

    SpanQuery[] clauses = new SpanQuery[prefixTokens.size()];
    for (int i = 0; i < last; i++) {
      clauses[i] = new SpanTermQuery(new Term(fieldName, prefixTokens.get(i)));
    }
    clauses[last] = lastWordQuery;
    return new SpanNearQuery(clauses, 0, true);
  }

  /**
   * Creates the completion extractor for the field: the title documents are short, so they are
   * rebuilt whole; the other fields are read only around the matches.
   * 
   * @param maximumCompletionSize The most words of a completion.
   * @return The completion extractor.
   */
  private CompletionExtractor createExtractor(int maximumCompletionSize) {
    CompletionExtractor extractor;
    if (TITLE_COMPLETION_FIELD.equals(fieldName)) {
      extractor = new CompletionExtractorUsingStringArray(fieldName, searcher, maximumCompletionSize);
    } else {
      extractor = new CompletionExtractorUsingAccumulators(fieldName, searcher, maximumCompletionSize);
    }
    return extractor;
  }

  /**
   * The extractor cuts a completion after the word that ends a sentence, keeping its punctuation:
   * the punctuation is removed from that last word.
   * 
   * @param tokens The words of a completion, at least one.
   * @return The words without the sentence end.
   */
  private static List<String> removeEndStopChar(String[] tokens) {
    List<String> words = new ArrayList<>(Arrays.asList(tokens));
    int last = words.size() - 1;
    String lastWord = words.get(last);
    if (CompletionExtractor.endsWithSpecialChar(lastWord, CompletionExtractor.SPECIAL_END_STOP_TOKEN_CHARS)) {
      words.set(last, lastWord.substring(0, lastWord.length() - 1));
    }
    return words;
  }
}
