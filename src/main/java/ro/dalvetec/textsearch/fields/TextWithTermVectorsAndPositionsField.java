package ro.dalvetec.textsearch.fields;

import java.io.Reader;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

/**
 * A text field that is tokenized and not stored, with term vectors holding the positions and
 * the offsets of the terms.
 */
public class TextWithTermVectorsAndPositionsField extends Field {

  /**
   * The field type.
   */
  public static final FieldType TYPE = new FieldType();

  static {
    TYPE.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
    TYPE.setTokenized(true);
    TYPE.setStored(false);
    TYPE.setStoreTermVectors(true);
    TYPE.setStoreTermVectorPositions(true);
    TYPE.setStoreTermVectorOffsets(true);
    TYPE.freeze();
  }

  /**
   * Constructor.
   * 
   * @param name The field name.
   * @param value The text.
   */
  public TextWithTermVectorsAndPositionsField(String name, String value) {
    super(name, value, TYPE);
  }

  /**
   * Constructor.
   * 
   * @param name The field name.
   * @param value The reader of the text.
   */
  public TextWithTermVectorsAndPositionsField(String name, Reader value) {
    super(name, value, TYPE);
  }
}
