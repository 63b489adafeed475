package ro.dalvetec.textsearch.analyzer;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;

/**
 * Japanese analyzer: the kuromoji analysis in search mode, with its default stop tags.
 */
public class JapaneseAnalyzer extends org.apache.lucene.analysis.ja.JapaneseAnalyzer {

  /**
   * Constructor. Uses the default Japanese stop words.
   */
  public JapaneseAnalyzer() {
    this(getDefaultStopSet());
  }

  /**
   * Constructor.
   * 
   * @param stopWords The stop words.
   */
  public JapaneseAnalyzer(CharArraySet stopWords) {
    super(null, JapaneseTokenizer.Mode.SEARCH, stopWords, getDefaultStopTags());
  }
}
