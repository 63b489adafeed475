package ro.dalvetec.textsearch.fields;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;

/**
 * A text field that is tokenized, indexed with positions and stored.
 */
public class StoredTextField extends Field {

  /**
   * Constructor.
   * 
   * @param name The field name.
   * @param value The text.
   */
  public StoredTextField(String name, String value) {
    super(name, value, TextField.TYPE_STORED);
  }
}
