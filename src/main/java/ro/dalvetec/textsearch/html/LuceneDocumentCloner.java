package ro.dalvetec.textsearch.html;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.StoredTextField;

/**
 * Copies Lucene documents.
 */
public class LuceneDocumentCloner {

  /**
   * Utility class.
   */
  private LuceneDocumentCloner() {
  }

  /**
   * Creates a document with the fields of the given one, but with other content.
   * 
   * @param doc The document to copy.
   * @param content The content of the <code>text</code> field of the new document.
   * @return A new document with every field of the given one except <code>text</code>, and
   * <code>text</code> set to the content.
   */
  public static Document cloneDocumentWithContent(Document doc, String content) {
    Document clone = new Document();
    for (IndexableField field : doc.getFields()) {
      if (!FieldConstants.WH_RAW_TEXT_FIELD.equals(field.name())) {
        clone.add(field);
      }
    }
    clone.add(new StoredTextField(FieldConstants.WH_RAW_TEXT_FIELD, content));
    return clone;
  }
}
