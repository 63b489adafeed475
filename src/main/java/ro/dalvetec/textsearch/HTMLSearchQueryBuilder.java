/*
 * Builds Lucene queries for HTML content on top of SearchQueryBuilder. The inherited multi-field
 * content query is kept, and for queries without operators, extra SHOULD clauses reward documents
 * where the analyzed terms appear close together or as the exact phrase. isComplexQuery picks the
 * path, tokenizeQuery splits the text with the inherited analyzer, and the helper parses each
 * generated string once per boosted field.
 */
package ro.dalvetec.textsearch;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.queryparser.charstream.FastCharStream;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserConstants;
import org.apache.lucene.queryparser.classic.QueryParserTokenManager;
import org.apache.lucene.queryparser.classic.Token;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

import ro.dalvetec.textsearch.scoring.FieldBoostProvider;

public class HTMLSearchQueryBuilder extends SearchQueryBuilder {

  public HTMLSearchQueryBuilder(Analyzer analyzer, String performedSearch, SearchOptions searchOptions, boolean activateWildcardScoring)
          throws ParseException, IndexSearcher.TooManyClauses {
    super(analyzer, performedSearch, searchOptions, activateWildcardScoring);
  }

  /**
   * Build the content query over multiple fields. For simple queries, growing
   * sequences of the terms are added as boosted proximity queries and the whole
   * text is added as a boosted phrase query.
   * @return The query for the content.
   */
  @Override
  protected Query buildInContentQueryOverMultipleFields(String original, String text, SearchOptions searchOptions) throws ParseException {
    BooleanQuery.Builder bq = new BooleanQuery.Builder();

    // A boost of 1.0 leaves the inherited score unchanged as the baseline; since every clause is
    // SHOULD, a document needs to match only one of them.
    Query defaultQuery = new BoostQuery(super.buildInContentQueryOverMultipleFields(original, text, searchOptions), 1.0f);
    bq.add(defaultQuery, BooleanClause.Occur.SHOULD);

    // Queries with operators, field prefixes, quotes or wildcards get no extra clauses, so their
    // syntax is handled by the inherited query alone.
    if (!isComplexQuery(original)) {
      List<String> terms = tokenizeQuery(original);
      // For analyzed terms [a, b, c] the loop adds "a b "~5 with boost 5 and "a b c "~5 with boost
      // 25, so each longer prefix may match with up to five positions of slop.
      if (terms.size() >= 2) { // each longer sequence of terms gets a higher boost
        StringBuilder combination = new StringBuilder(String.format("%s ", terms.get(0)));
        float boost = 5.0f;
        for (int i = 1; i < terms.size(); i++) {
          combination.append(String.format("%s ", terms.get(i)));
          Query q = new BoostQuery(buildInContentQueryOverMultipleFieldsHelper(String.format("\"%s\"~5", combination), searchOptions), boost);
          bq.add(q, BooleanClause.Occur.SHOULD);
          boost *= 5f;
        }
      }
      // The raw original text as an exact phrase outranks every prefix clause for up to five
      // terms; with six terms the last prefix boost, 3125, exceeds it.
      Query phraseQuery = new BoostQuery(buildInContentQueryOverMultipleFieldsHelper(String.format("\"%s\"", original), searchOptions), 1000.0f);
      bq.add(phraseQuery, BooleanClause.Occur.SHOULD);
    }

    return bq.build();
  }

  private Query buildInContentQueryOverMultipleFieldsHelper(String text, SearchOptions searchOptions) throws ParseException {
    // Each field in the chosen map gets its own parser with that field as default, so plain text
    // is searched in every field under that field's boost; a ParseException for any field aborts
    // the whole query.
    Map<String, Float> fieldsAndBoosts = searchOptions.isApplyAdvancedScoring() ? FieldBoostProvider.getAdvancedScoringMap() : FieldBoostProvider.getDefaultScoringMap();
    BooleanQuery.Builder bq = new BooleanQuery.Builder();

    for (Map.Entry<String, Float> fieldEntry : fieldsAndBoosts.entrySet()) {
      String field = fieldEntry.getKey();
      Float boost = fieldEntry.getValue();
      QueryParser parser = new QueryParser(field, analyzer);
      Query q = parser.parse(text);
      Query boostedQuery = new BoostQuery(q, boost);
      bq.add(boostedQuery, BooleanClause.Occur.SHOULD);
    }

    return bq.build();
  }

  /**
   * Determine if the query is a complex one.
   * <p>
   * A simple query can be fed into a parser and its tokens inspected to look for
   * special parse tokens.
   *
   * @param query The query to inspect.
   *
   * @return <code>TRUE</code> if the query is complex.
   */
  static boolean isComplexQuery(String query) throws ParseException {
    // Only the lexer runs, without parsing: "install guide" yields two plain terms and returns
    // false, while "title:install" returns true at the colon; an empty string reaches EOF at once
    // and counts as simple.
    QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(query)));
    Token nextToken = tm.getNextToken();
    while (nextToken.kind != QueryParserConstants.EOF) {
      switch (nextToken.kind) {
        case QueryParserConstants.AND:
        case QueryParserConstants.OR:
        case QueryParserConstants.NOT:
        case QueryParserConstants.MINUS:
        case QueryParserConstants.COLON:
        case QueryParserConstants.QUOTED:
        case QueryParserConstants.FUZZY_SLOP:
        case QueryParserConstants.PREFIXTERM:
        case QueryParserConstants.WILDTERM:
        case QueryParserConstants.REGEXPTERM:
          return true;
      }
      nextToken = tm.getNextToken();
    }
    return false;
  }

  List<String> tokenizeQuery(String query) {
    List<String> terms = new ArrayList<>();
    TokenStream tokenStream = analyzer.tokenStream(null, new StringReader(query));
    CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);

    try {
      // The stream must be reset before the first incrementToken, and end and close must follow so
      // the analyzer can supply a stream again; on an IOException the terms read so far are
      // returned.
      tokenStream.reset();

      while (tokenStream.incrementToken()) {
        String term = charTermAttribute.toString();
        terms.add(term);
      }

      tokenStream.end();
      tokenStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return terms;
  }
}
