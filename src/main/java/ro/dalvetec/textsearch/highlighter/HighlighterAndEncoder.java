package ro.dalvetec.textsearch.highlighter;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.SearchOptions;

/**
 * Adds to the found documents the best fragments of their text that match the query, HTML-escaped,
 * with the matches between the highlight tags of the search options.
 */
public class HighlighterAndEncoder {

  private static final Logger logger = LoggerFactory.getLogger(HighlighterAndEncoder.class.getName());

  /**
   * The maximum number of fragments kept from a text.
   */
  private static final int MAX_FRAGMENTS = 3;

  /**
   * Joins the fragments kept from a text.
   */
  private static final String FRAGMENTS_SEPARATOR = "...";

  /**
   * The analyzer that splits the text as the search does.
   */
  private final Analyzer analyzer;

  /**
   * The search options.
   */
  private final SearchOptions searchOptions;

  /**
   * Constructor.
   * 
   * @param analyzer The searching analyzer.
   * @param searchOptions The search options.
   */
  public HighlighterAndEncoder(Analyzer analyzer, SearchOptions searchOptions) {
    this.analyzer = analyzer;
    this.searchOptions = searchOptions;
  }

  /**
   * Adds the highlight fields to the first documents, when highlighting is enabled.
   * 
   * @param query The query whose matches are highlighted.
   * @param docs The found documents.
   * @return The documents.
   * @throws IOException When the text cannot be analyzed.
   */
  public List<Document> process(Query query, List<Document> docs) throws IOException {
    if (searchOptions.isHighlighting()) {
      QueryScorer scorer = new QueryScorer(query);
      Highlighter highlighter = new Highlighter(
          new SimpleHTMLFormatter(searchOptions.getHighlightStartTag(), searchOptions.getHighlightEndTag()),
          new SimpleHTMLEncoder(),
          scorer);
      highlighter.setMaxDocCharsToAnalyze(searchOptions.getHighlightMaximumDocCharsToAnalyze());

      int count = Math.min(docs.size(), searchOptions.getHighlightMaximumHitsNumber());
      for (int i = 0; i < count; i++) {
        Document doc = docs.get(i);
        String reviewType = doc.get(FieldConstants.REVIEW_TYPE_FIELD);
        if (reviewType != null && !FieldConstants.NULL.equals(reviewType)) {
          highlight(highlighter, doc, FieldConstants.REVIEW_DESCRIPTION_CONTENT_FIELD,
              FieldConstants.REVIEW_DESCRIPTION_CONTENT_HIGHLIGHT_FIELD);
          highlight(highlighter, doc, FieldConstants.REVIEW_DESCRIPTION_COMMENT_FIELD,
              FieldConstants.REVIEW_DESCRIPTION_COMMENT_HIGHLIGHT_FIELD);
        } else {
          String textField = getRawTextFieldName();
          if (doc.get(textField) == null) {
            textField = FieldConstants.RAW_DESCRIPTION_FIELD;
          }
          highlight(highlighter, doc, textField, FieldConstants.RESULT_HIGHLIGHT_FIELD);
        }
      }
    }
    return docs;
  }

  /**
   * @return The name of the field that stores the raw text of a document.
   */
  protected String getRawTextFieldName() {
    return FieldConstants.RAW_TEXT_FIELD;
  }

  /**
   * Stores in the target field the best fragments of the source field, if any matches the query.
   * 
   * @param highlighter The highlighter.
   * @param doc The document.
   * @param sourceField The field holding the text.
   * @param targetField The field receiving the fragments.
   * @throws IOException When the text cannot be analyzed.
   */
  private void highlight(Highlighter highlighter, Document doc, String sourceField, String targetField)
      throws IOException {
    String text = doc.get(sourceField);
    if (text != null) {
      try {
        String fragments = highlighter.getBestFragments(
            analyzer.tokenStream(sourceField, text), text, MAX_FRAGMENTS, FRAGMENTS_SEPARATOR);
        if (!fragments.isEmpty()) {
          doc.add(new StoredField(targetField, fragments));
        }
      } catch (InvalidTokenOffsetsException e) {
        logger.warn("Cannot highlight the field " + sourceField + ": " + e, e);
      }
    }
  }
}
