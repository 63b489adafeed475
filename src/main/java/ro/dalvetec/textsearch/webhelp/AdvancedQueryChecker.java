package ro.dalvetec.textsearch.webhelp;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Checks advanced query strings and returns the result.
 */
public class AdvancedQueryChecker {
  
  /**
   * Default field name used when it is accessed.
   */
  private static String defaultFieldName = "__aqc__field__";

  /**
   * Checks if the query String is an advanced query or not.
   * 
   * @param userInput The query String provided by the user.
   * 
   * @param analyzer The analyzer to be used in the {@link QueryParser}.
   * 
   * @return The check result.
   * 
   * @throws ParseException If the queryString is not valid.
   */
  public static boolean isAdvancedQuery(
      final String userInput,
      final Analyzer analyzer) throws ParseException {
    // Null or blank input is reported as simple and never parsed.
    if (userInput == null
        || userInput.trim().isEmpty()) {
      return false;
    }
    
    // Plain words parse to terms on this sentinel field. A term on any other field therefore came
    // from explicit field syntax such as "title:x".
    QueryParser parser = new QueryParser(defaultFieldName,
        analyzer);
    
    // Malformed syntax raises ParseException instead of returning false.
    Query query = parser.parse(userInput);
    return isAdvancedQuery(query);
  }

  /**
   * @param query The query to check.
   * 
   * @return The check result.
   */
  private static boolean isAdvancedQuery(Query query) {
    // Simple means one term on the sentinel field, or a boolean query whose clauses are all SHOULD
    // terms on it. Every other query type (phrase, prefix, wildcard, range, ...) is advanced.
    boolean advanced = false;
    if (query instanceof TermQuery) {
      advanced = isAdvancedTermQuery((TermQuery) query);
    } else if (query instanceof BooleanQuery) {
      BooleanQuery booleanQuery = (BooleanQuery) query;
      for (BooleanClause clause: booleanQuery.clauses()) {
        Query subQuery = clause.getQuery();
        
        // MUST and MUST_NOT come from "+", "-", AND and NOT; a plain word list parses to SHOULD
        // clauses.
        if (clause.getOccur() != BooleanClause.Occur.SHOULD) {
          // MUST or MUST_NOT clauses make the query advanced.
          advanced = true;
          break;
        } else if (subQuery instanceof TermQuery) {
          advanced = isAdvancedTermQuery((TermQuery) subQuery);
          if (advanced) {
            break;
          }
        } else if (! (subQuery instanceof TermQuery)
                    || isAdvancedQuery(subQuery)) {
          advanced = true;
          break;
        }
      }
    } else {
      advanced = true;
    }
    return advanced;
  }

  /**
   * @param query The query to check.
   * 
   * @return The check result.
   */
  private static boolean isAdvancedTermQuery(TermQuery query) {
    boolean advanced = false;
    // A term query on a field other than the default one is advanced.
    if (!defaultFieldName.equals(query.getTerm().field())) {
      advanced = true;
    }
    return advanced;
  }

}
