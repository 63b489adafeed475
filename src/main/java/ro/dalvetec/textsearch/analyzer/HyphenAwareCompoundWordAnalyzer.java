package ro.dalvetec.textsearch.analyzer;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.pattern.PatternReplaceCharFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Analyzer that splits the text into words as the {@link StandardTokenizer} does, except that the
 * words joined by hyphens (<code>e-mail</code>, <code>drag-and-drop</code>) stay one token. The tokens
 * are lowercased and the stop words removed. When compound words are broken, a hyphenated word is
 * also emitted as its parts, at the position of the whole word.
 */
public class HyphenAwareCompoundWordAnalyzer extends Analyzer {

  /**
   * A hyphen between letters or digits.
   */
  private static final Pattern INNER_HYPHEN = Pattern.compile("(?<=[\\p{L}\\p{N}])-(?=[\\p{L}\\p{N}])");

  /**
   * Word joining character (Unicode word break class ExtendNumLet, DASHED LOW LINE) that stands for an
   * inner hyphen while tokenizing, so that the tokenizer keeps the hyphenated word whole.
   */
  private static final char HYPHEN_PLACEHOLDER = '\uFE4D';

  /**
   * <code>true</code> to emit the parts of the hyphenated words too.
   */
  private final boolean breakCompoundWords;

  /**
   * The stop words.
   */
  private final CharArraySet stopWords;

  /**
   * Constructor. Uses the English stop words.
   * 
   * @param breakCompoundWords <code>true</code> to emit the parts of the hyphenated words too.
   */
  public HyphenAwareCompoundWordAnalyzer(boolean breakCompoundWords) {
    this(breakCompoundWords, EnglishAnalyzer.ENGLISH_STOP_WORDS_SET);
  }

  /**
   * Constructor.
   * 
   * @param breakCompoundWords <code>true</code> to emit the parts of the hyphenated words too.
   * @param stopWords The stop words.
   */
  public HyphenAwareCompoundWordAnalyzer(boolean breakCompoundWords, CharArraySet stopWords) {
    this.breakCompoundWords = breakCompoundWords;
    this.stopWords = stopWords;
  }

  /**
   * Replaces the inner hyphens by a character that joins words.
   */
  @Override
  protected Reader initReader(String fieldName, Reader reader) {
    return new PatternReplaceCharFilter(INNER_HYPHEN, String.valueOf(HYPHEN_PLACEHOLDER), reader);
  }

  /**
   * @see org.apache.lucene.analysis.Analyzer#createComponents(java.lang.String)
   */
  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    Tokenizer source = new StandardTokenizer();
    TokenStream result = new HyphenatedWordFilter(source, breakCompoundWords);
    result = new LowerCaseFilter(result);
    result = new StopFilter(result, stopWords);
    return new TokenStreamComponents(source, result);
  }

  /**
   * @see org.apache.lucene.analysis.Analyzer#normalize(java.lang.String, org.apache.lucene.analysis.TokenStream)
   */
  @Override
  protected TokenStream normalize(String fieldName, TokenStream in) {
    return new LowerCaseFilter(in);
  }

  /**
   * Puts the hyphens back into the hyphenated words and, if asked, emits after each such word its parts,
   * with position increment 0.
   */
  private static final class HyphenatedWordFilter extends TokenFilter {
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);

    /**
     * <code>true</code> to emit the parts of the hyphenated words.
     */
    private final boolean breakCompoundWords;

    /**
     * The hyphenated word whose parts are being emitted, or <code>null</code>.
     */
    private String word;

    /**
     * The start offset of the hyphenated word.
     */
    private int wordStartOffset;

    /**
     * The index in the word where the next part starts.
     */
    private int partStart;

    /**
     * The attributes of the hyphenated word.
     */
    private State wordState;

    HyphenatedWordFilter(TokenStream input, boolean breakCompoundWords) {
      super(input);
      this.breakCompoundWords = breakCompoundWords;
    }

    @Override
    public boolean incrementToken() throws IOException {
      while (word != null) {
        String currentWord = word;
        int start = partStart;
        int end = currentWord.indexOf('-', start);
        if (end == -1) {
          end = currentWord.length();
        }
        partStart = end + 1;
        if (partStart >= currentWord.length()) {
          word = null;
        }
        if (end > start) {
          restoreState(wordState);
          termAtt.setEmpty().append(currentWord, start, end);
          offsetAtt.setOffset(wordStartOffset + start, wordStartOffset + end);
          posIncAtt.setPositionIncrement(0);
          return true;
        }
      }

      if (!input.incrementToken()) {
        return false;
      }
      char[] buffer = termAtt.buffer();
      boolean hyphenated = false;
      for (int i = 0; i < termAtt.length(); i++) {
        if (buffer[i] == HYPHEN_PLACEHOLDER) {
          buffer[i] = '-';
          hyphenated = true;
        }
      }
      if (hyphenated && breakCompoundWords) {
        word = termAtt.toString();
        wordStartOffset = offsetAtt.startOffset();
        partStart = 0;
        wordState = captureState();
      }
      return true;
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      word = null;
      wordState = null;
    }
  }
}
