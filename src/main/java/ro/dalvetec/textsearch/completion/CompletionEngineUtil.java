package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Completion engine util.
 */
public class CompletionEngineUtil {

  /** Private constructor, this is a utility class. */
  private CompletionEngineUtil() {	  
  }
  
  /**
   * Tokenize string, using the completion terms field and keeping stop words.
   * 
   * @param toTokenize     The text to tokenize
   * @param analyzer       The analyzer used to tokenize
   * @return The list of tokens
   * @throws IOException If the text cannot be tokenized
   */
  public static List<String> tokenizeString(String toTokenize, Analyzer analyzer)
      throws IOException {
    // Defaults: the completion terms field, and no extra stop filtering.
    return tokenizeString(toTokenize, analyzer, "__completion_terms__", false, null);
  }

  /**
   * Tokenize string
   * 
   * @param toTokenize     The text to tokenize
   * @param analyzer       The analyzer used to tokenize
   * @param fieldName      document section that will be tokenized
   * @param removeStopWords If stop word will be removed from result
   * @param stopWords      Stop word list
   * @return The list of tokens
   * @throws IOException If the text cannot be tokenized
   */
  public static List<String> tokenizeString(String toTokenize, Analyzer analyzer, String fieldName,
      boolean removeStopWords, List<String> stopWords) throws IOException {
    // Empty or all-stop-word text yields an empty list.
    List<String> result = new ArrayList<>();
    
    // TokenStream contract: reset before incrementToken, end after the last token, then close;
    // try-with-resources closes it even on failure, which the analyzer needs before reusing the
    // stream.
    try (TokenStream tokenStream = createTokenStream(analyzer, fieldName, toTokenize, removeStopWords, stopWords)) {
      // The attribute instance is reused for every token, so its text is copied with toString on
      // each step.
      CharTermAttribute attr = tokenStream.addAttribute(CharTermAttribute.class);
      tokenStream.reset();
      while (tokenStream.incrementToken()) {
        result.add(attr.toString());
      }
      tokenStream.end();
    }
    
    return result;
  }
  
  /**
   * Creates the token stream for the given text.
   * 
   * @param analyzer Analyzer
   * @param fieldName Field name
   * @param text The text to analyze
   * @param removeStopWords Whether stopwords should be removed or not
   * @param stopWords The stopwords
   * @return Token stream used for indexing
   */
  private static TokenStream createTokenStream(
      Analyzer analyzer, 
      String fieldName, 
      String text, 
      boolean removeStopWords, 
      List<String> stopWords) {
    // Get basic stream
    TokenStream tokenStream = analyzer.tokenStream(fieldName, text);

    if (removeStopWords) {
      // A null list falls back to the English default set; a given list is matched ignoring case,
      // and an empty one removes nothing.
      CharArraySet stopWordsSet = (stopWords != null) 
          ? StopFilter.makeStopSet(stopWords, true)
          : EnglishAnalyzer.getDefaultStopSet();
      // The filter runs on the analyzer's output, so stop words are matched against already
      // analyzed tokens.
      tokenStream = new StopFilter(tokenStream, stopWordsSet);
    }
    return tokenStream;
  }

}
