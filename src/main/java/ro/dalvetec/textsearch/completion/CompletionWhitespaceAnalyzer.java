package ro.dalvetec.textsearch.completion;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;

/**
 * Analyzer for the completion fields: splits the text on whitespace only. The words are kept as
 * they are, with their case and their punctuation, and stop words are kept.
 */
public class CompletionWhitespaceAnalyzer extends Analyzer {

  /**
   * @see Analyzer#createComponents(String)
   */
  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    Tokenizer tokenizer = new WhitespaceTokenizer();
    return new TokenStreamComponents(tokenizer);
  }
}
