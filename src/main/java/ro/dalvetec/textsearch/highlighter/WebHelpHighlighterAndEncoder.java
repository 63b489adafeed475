package ro.dalvetec.textsearch.highlighter;

import org.apache.lucene.analysis.Analyzer;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.SearchOptions;

/**
 * Highlighter for the WebHelp pages, whose raw text is in the <code>text</code> field.
 */
public class WebHelpHighlighterAndEncoder extends HighlighterAndEncoder {

  /**
   * Constructor.
   * 
   * @param analyzer The searching analyzer.
   * @param searchOptions The search options.
   */
  public WebHelpHighlighterAndEncoder(Analyzer analyzer, SearchOptions searchOptions) {
    super(analyzer, searchOptions);
  }

  /**
   * @see ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder#getRawTextFieldName()
   */
  @Override
  protected String getRawTextFieldName() {
    return FieldConstants.WH_RAW_TEXT_FIELD;
  }
}
