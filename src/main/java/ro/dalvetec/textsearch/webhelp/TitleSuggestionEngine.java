/*
 * Suggests stored document titles for typed text. The public getSuggestions tokenizes the text,
 * keeps its last tokens, and searches; if nothing matches, it drops the leading token and retries
 * until too few tokens remain. Each search expands partial tokens into full indexed terms through
 * a temporary infix suggester, then combines them as equally boosted optional term clauses. A more
 * heavily boosted ordered proximity clause is built over the unexpanded tokens. Titles are read
 * from the hits' stored "__xml_title__" field. The searcher, analyzer, field name and stop words
 * are fixed at construction and shared by every step.
 */
package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.spans.SpanNearQuery;
import org.apache.lucene.queries.spans.SpanQuery;
import org.apache.lucene.queries.spans.SpanTermQuery;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.search.spell.Dictionary;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.search.suggest.Lookup;
import org.apache.lucene.search.suggest.analyzing.AnalyzingInfixSuggester;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.CompletionWhitespaceAnalyzer;

/**
 * This class provides title suggestions based on the indexed content. At query time, the engine
 * analyzes the query into tokens and performs a boolean sum query with the following individual terms:
 *   SHOULD (token1 OR token2 ... OR tokenN)
 *   
 * Each individual term clause has the same boost. An additional SHOULD clause, boosted more,
 * matches the tokens in order and close to each other.
 */
public class TitleSuggestionEngine {
  
  private static final Logger logger = LoggerFactory.getLogger(TitleSuggestionEngine.class);

  private IndexSearcher searcher;
  private Analyzer searchingAnalyzer;
  private String searchFieldName;
  private List<String> stopWords;
  
  public TitleSuggestionEngine(String searchFieldName, IndexSearcher searcher, Analyzer searchingAnalyzer, List<String> stopWords) {
    this.searchFieldName = searchFieldName;
    this.searcher = searcher;
    this.searchingAnalyzer = searchingAnalyzer;
    this.stopWords = stopWords;
  }
  
  public List<SearchSuggestion> getSuggestions(String text, CompletionOptions completionOptions) throws IOException { 
    List<SearchSuggestion> completions = new ArrayList<>();
    List<String> prefixTokens = getTokens(text, completionOptions);
    
    // Example with minimum 2 and tokens [b, c, d]: it searches [b, c, d], then [c, d]. It stops
    // when the list shrinks to [d] or as soon as one pass yields hits, so the result holds at most
    // one pass's suggestions.
    while(prefixTokens.size() >= completionOptions.getMinimumPrefixSize()) {
      
      logger.debug("Tokens {} - size in words: {}", prefixTokens, prefixTokens.size());
      completions.addAll(getSuggestions(prefixTokens, completionOptions));
      if (!completions.isEmpty()) {
        break;
      } 
      // Drops the oldest token so the retry favours the most recently typed words.
      prefixTokens.remove(0);
    }
    
    return completions;
  }
  
  /**
   * Slop for the ordered span clause: matched tokens may have up to this many positions between
   * them.
   */
  private static final int MAXIMUM_DISTANCE_BETWEEN_TOKENS_IN_QUERY = 12;
  
  /**
   * Search the index for the documents whose titles best match the tokens.
   * @param tokens String tokens to get suggestions for
   * @param completionOptions Options controlling the prefix sizes and the number of completions
   * @return List of search suggestions
   * @throws IOException If the index cannot be read
   */
  private List<SearchSuggestion> getSuggestions(List<String> tokens, CompletionOptions completionOptions) throws IOException {
    List<SearchSuggestion> completions = new ArrayList<>();
    if(null != tokens) {
      // Only the term clauses use the expanded tokens. The span clause below uses the typed
      // tokens, so the in-order boost helps only when the typed words are already whole indexed
      // terms.
      List<String> tokensToSearch = computeBestMatchesForPartialTokens(tokens, completionOptions);
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      addIndividualQueries(bq, tokensToSearch, completionOptions);
      SpanQuery spanQuery = getSpanNearQuery(tokens, completionOptions);
      if (spanQuery != null) {
        logger.debug("Query {}", spanQuery);
        // A boost of 5 against 1 for each term clause, so titles holding the tokens in order and
        // close together rank first.
        bq.add(new BoostQuery(spanQuery, 5), BooleanClause.Occur.SHOULD);
      }
      // Caps the hits at the configured number of completions, starting from the top result with
      // no paging.
      TopDocs topDocs = searcher.search(bq.build(), new TopScoreDocCollectorManager(completionOptions.getMaximumNumberOfCompletions(), null, 0, false));
      ScoreDoc[] hits = topDocs.scoreDocs;
      
      logger.debug("Found {} documents.", hits.length);
      for (int i = 0; i < hits.length; i++) {
        ScoreDoc scoreDoc = hits[i];
        int docId = scoreDoc.doc;
        
        Document document = searcher.storedFields().document(docId);
        // The title comes from a fixed stored field, not from searchFieldName, which is only
        // searched.
        String title = document.get("__xml_title__");
        completions.add(new SearchSuggestion(title, scoreDoc.score));
      }
    } 
    
    return completions;
  }
  
  /**
   * Builds a fresh in-memory infix suggester on each call from every term of the search field.
   * That cost is paid per query. If nothing resolves, it returns the input tokens unchanged.
   */
  private List<String> computeBestMatchesForPartialTokens(List<String> searchTokens, CompletionOptions completionOptions) throws IOException { 
    List<String> finalSearchTokens = new ArrayList<String>();
    
    try (AnalyzingInfixSuggester infixSuggester = new AnalyzingInfixSuggester(new ByteBuffersDirectory(), new CompletionWhitespaceAnalyzer());) {
      // build an auxiliary suggester based on the data we index
      Dictionary dictionary = new LuceneDictionary(searcher.getIndexReader(), searchFieldName);
      infixSuggester.build(dictionary);
      for (String searchToken : searchTokens) {
        // Each token can contribute up to the maximum number of completions, so the result may
        // reach tokens times that maximum and may hold duplicates.
        List<Lookup.LookupResult> lookup = infixSuggester.lookup(searchToken, true, completionOptions.getMaximumNumberOfCompletions());
        for (Lookup.LookupResult lookupResult : lookup) {
          String result = lookupResult.key.toString();
          // A lookup equal to the token itself is kept verbatim; any other match is re-analyzed
          // below.
          if(!result.equals(searchToken.trim())) {
            // Runs the match through the searching analyzer and stop words so the added terms have
            // the indexed form. A match made only of stop words adds nothing.
            List<String> tokens = CompletionEngineUtil.tokenizeString(result, searchingAnalyzer, searchFieldName, true, stopWords);
            if(! tokens.isEmpty()) {
              finalSearchTokens.addAll(tokens);
            }
          }
          else {
            finalSearchTokens.add(searchToken);
          }
        }
      }
    }
    // if after the resolution of partial tokens to full tokens we get nothing useful, just go with the original search
    // terms
    return finalSearchTokens.isEmpty() ? searchTokens : finalSearchTokens;
  }
  
  /**
   * Adds nothing below the minimum prefix size, which can leave the query with only the span
   * clause or with no clauses.
   */
  private void addIndividualQueries(BooleanQuery.Builder builder, List<String> tokens, CompletionOptions completionOptions) {
    int size = tokens.size();
    if (size >= completionOptions.getMinimumPrefixSize()) {
      for (int i = 0; i < size; i++) {
        TermQuery termQuery = new TermQuery(new Term(searchFieldName, tokens.get(i)));
        builder.add(new BoostQuery(termQuery, 1f), BooleanClause.Occur.SHOULD);
      }
    } 
  }
  
  /**
   * Returns null below the minimum prefix size. A single token becomes a plain span term, because
   * a near query is built only for two or more.
   */
  private SpanQuery getSpanNearQuery(List<String> prefixTokens, CompletionOptions completionOptions) {
    SpanQuery query = null;
    int size = prefixTokens.size();
    if (size >= completionOptions.getMinimumPrefixSize()) {
      List<SpanQuery> sqs = new ArrayList<>();
      
      for (int i = 0; i < size; i++) {
        sqs.add(new SpanTermQuery(new Term(searchFieldName, prefixTokens.get(i))));
      }
      
      if (sqs.size() == 1) {
        query = sqs.get(0);
      } else {
        query = new SpanNearQuery(sqs.toArray(new SpanQuery[sqs.size()]), MAXIMUM_DISTANCE_BETWEEN_TOKENS_IN_QUERY, true);
      }
    } 
    
    return query;
  }
  
  /**
   * Walks the analyzed tokens backwards and prepends each one, keeping the last maximumPrefixSize
   * in their original order. For example, [a, b, c, d] with a maximum of 2 gives [c, d]. Null text
   * gives an empty list. The caller shrinks the returned list in place.
   */
  public List<String> getTokens(String text, CompletionOptions completionOptions) throws IOException {
    LinkedList<String> result = new LinkedList<String>();
    if (text != null) {
      List<String> tokens = CompletionEngineUtil.tokenizeString(text, searchingAnalyzer, searchFieldName, true, stopWords);
      int count = 0;
      for (int i = tokens.size() - 1; i >= 0; i--) { 
        String token = tokens.get(i);
        result.addFirst(token);
        count++;
        if (count >= completionOptions.getMaximumPrefixSize()) { 
          break;
        }
      }
    }     
    
    return result;
  } 
}
