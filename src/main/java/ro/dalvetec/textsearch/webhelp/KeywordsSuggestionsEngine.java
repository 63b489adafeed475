package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanOrQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanTermQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.analyzing.AnalyzingInfixSuggester;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.completion.Completion;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionExtractor;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.CompletionWhitespaceAnalyzer;
import ro.dalvetec.textsearch.completion.SpanPositionsCollectorManager;

/**
 * Suggests whole keyword phrases from the keyword completion field, starting from the last tokens
 * typed by the user.
 */
public class KeywordsSuggestionsEngine {
  /**
   * The upper limit for the number of completions.
   */
  private static final int MAXIMUM_COMPLETION_SIZE = 20;

  /**
   * Special chars that indicate an token end.
   */
  protected static final char[] SPECIAL_END_STOP_TOKEN_CHARS = { '.', '?', '!', ';', ':', ',' };

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(KeywordsSuggestionsEngine.class);

  /**
   * The index searcher.
   */
  private IndexSearcher searcher;

  /**
   * The analyzer used for the documents to search.
   */
  private Analyzer searchingAnalyzer;

  private String searchFieldName = "__lc_keywords_completion_terms__";

  /**
   * Constructor
   * 
   * @param searcher            The index searcher.
   * @param searchingAnalyzer   The searching analyzer.
   */
  public KeywordsSuggestionsEngine(IndexSearcher searcher, Analyzer searchingAnalyzer) {
    this.searcher = searcher;
    this.searchingAnalyzer = searchingAnalyzer;
  }

  /**
   * Input that yields fewer tokens than the minimum prefix size returns an empty list without
   * searching.
   */
  public List<SearchSuggestion> getCompletions(
      String text,
      CompletionOptions completionOptions) throws IOException {

    List<SearchSuggestion> completions = new ArrayList<>();

    List<String> searchTokens = getTokens(text, completionOptions);

    // If we found a positive match we search in the docs
    if (searchTokens.size() >= completionOptions.getMinimumPrefixSize()) {
      logger.debug("Search {} ", searchTokens);
      completions.addAll(getCompletions(searchTokens, completionOptions));
    }

    return completions;
  }

  private List<SearchSuggestion> getCompletions(
      List<String> tokens,
      CompletionOptions completionOptions) throws IOException {
    List<SearchSuggestion> completions = new ArrayList<>();

    if (tokens != null) {
      // Partial tokens are replaced by the indexed terms they match, so the span query uses terms
      // that exist in the field.
      List<String> tokensToSearch = computeBestMatchesForPartialTokens(tokens, completionOptions);

      CompletionExtractor completionExtractor = getCompletionExtractor();
      List<Completion> keywordsCompletions = new ArrayList<>();

      SpanQuery query = getQuery(tokensToSearch, completionOptions);

      if (query != null) {
        logger.debug("Query {}", query);
        // The cast requires SpanPositionsCollectorManager to produce a LinkedHashMap. It maps doc
        // id to span end positions, and its key order sets the document order of the results.
        LinkedHashMap<Integer, List<Integer>> docIdsToSpans = (LinkedHashMap<Integer, List<Integer>>) searcher.search(query, new SpanPositionsCollectorManager());
        logger.debug("Found {} documents.", docIdsToSpans.size());

        Set<Map.Entry<Integer, List<Integer>>> entries = docIdsToSpans.entrySet();
        Iterator<Map.Entry<Integer, List<Integer>>> iterator = entries.iterator();
        while (iterator.hasNext()) {

          Map.Entry<Integer, List<Integer>> docIdToSpan = iterator.next();
          keywordsCompletions.addAll(completionExtractor.getCompletionsFromDocument(
              docIdToSpan.getKey(), docIdToSpan.getValue()));

        }

        // All suggestions share score 1.0, so the order is document order, then span order.
        // Duplicates are removed only within one document, not across documents.
        keywordsCompletions.forEach(keywordsComp -> completions.add(
            new SearchSuggestion(String.join(" ", keywordsComp.getTokens()), 1.0f)));
      }
    }
    return completions;
  }

  private CompletionExtractor getCompletionExtractor() {
    // MAXIMUM_COMPLETION_SIZE is passed as the per-document limit.
    return new KeywordsSuggestionsExtractor(searchFieldName, searcher, MAXIMUM_COMPLETION_SIZE);
  }

  /**
   * For one or more partial tokens received in the search query, this call
   * builds a suggester
   * in the background using the tokens from the searched field. Using the
   * suggester, it will
   * compute a set of best matches for each partial word.
   * 
   * @param searchTokens         The tokens sent in the query which are partial,
   *                             not complete.
   * 
   * @param completionOptions    {@link CompletionOptions} used by the current
   *                             query.
   * 
   * @return A list with all the pieces which are the best match for the current
   *         partial tokens.
   */
  private List<String> computeBestMatchesForPartialTokens(List<String> searchTokens,
      CompletionOptions completionOptions) throws IOException {
    Set<String> finalSearchTokens = new LinkedHashSet<>();

    // The suggester is rebuilt from every term of the field, in a heap directory, on each call.
    // Its cost grows with the number of distinct terms, and try-with-resources closes it.
    try (AnalyzingInfixSuggester infixSuggester = new AnalyzingInfixSuggester(new ByteBuffersDirectory(),
        new CompletionWhitespaceAnalyzer());) {
      Dictionary dictionary = new LuceneDictionary(searcher.getIndexReader(), searchFieldName);
      infixSuggester.build(dictionary);

      for (String searchToken : searchTokens) {
        // At most getMaximumNumberOfCompletions terms come back per partial token.
        List<Lookup.LookupResult> lookup = infixSuggester.lookup(searchToken, true, completionOptions.getMaximumNumberOfCompletions());
        for (Lookup.LookupResult lookupResult : lookup) {
          String result = lookupResult.key.toString().trim();

          // An exact match keeps the user's token. Other matches are re-tokenized with the
          // searching analyzer so the added tokens are in indexed form. The LinkedHashSet drops
          // repeats and keeps first-seen order.
          if (result.equals(searchToken.trim())) {
            finalSearchTokens.add(searchToken);
          } else {
            List<String> tokens = CompletionEngineUtil.tokenizeString(result, searchingAnalyzer, searchFieldName, false, null);
            if (!tokens.isEmpty()) {
              finalSearchTokens.addAll(tokens);
            }
          }
        }
      }
    }
    return new ArrayList<>(finalSearchTokens);
  }

  /**
   * Builds the query from the received search tokens.
   * 
   * @param tokens The search tokens.
   * @param completionOptions The completion options.
   * @return The span query.
   */
  private SpanQuery getQuery(List<String> tokens, CompletionOptions completionOptions) {
    int size = tokens.size();

    List<SpanTermQuery> list = new ArrayList<>();

    // If the number of tokens is smaller than the minimum prefix size the query is
    // ignore.
    if (size >= completionOptions.getMinimumPrefixSize()) {
      for (int i = 0; i < size; i++) {
        // The clauses are OR-ed, so a document matches when any one of the expanded tokens occurs
        // in it.
        SpanTermQuery termQuery = new SpanTermQuery(new Term(searchFieldName, tokens.get(i)));
        list.add(termQuery);
      }
    }

    // A single term is returned unwrapped.
    if (list.size() == 1) {
      return list.get(0);
    }

    return new SpanOrQuery(list.toArray(new SpanQuery[list.size()]));
  }

  /**
   * This function walks the strings from the end to the beginning as long as the
   * the max token threshold has not been reached. At each step, the function adds
   * another word to the list of tokens.
   * 
   * @param text The field to parse.
   * @param completionOptions The completion options.
   * @return The collected tokens.
   * @throws IOException
   */
  public List<String> getTokens(String text, CompletionOptions completionOptions) throws IOException {
    // Keeps only the last getMaximumPrefixSize tokens, e.g. tokens [a, b, c, d] with a maximum of
    // 2 give [c, d]. The count is checked after adding, so at least one token is kept even when
    // the maximum is 0 or less.
    LinkedList<String> result = new LinkedList<>();
    if (text != null) {
      List<String> tokens = CompletionEngineUtil.tokenizeString(text, searchingAnalyzer, searchFieldName, false, null);

      String tk;
      int count = 0;
      for (int i = tokens.size() - 1; i >= 0; i--) {
        tk = tokens.get(i);
        // Walking backwards while adding at the front keeps the original token order.
        result.addFirst(tk);
        count++;
        if (count >= completionOptions.getMaximumPrefixSize()) {
          break;
        }
      }
    }

    return result;
  }

}
