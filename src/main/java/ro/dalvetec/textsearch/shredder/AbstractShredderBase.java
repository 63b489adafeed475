package ro.dalvetec.textsearch.shredder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.StoredTextField;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;
import ro.dalvetec.textsearch.xml.ContentAccumulator;
import ro.dalvetec.textsearch.xml.IShredder;
import ro.dalvetec.textsearch.xml.IgnorableChunksFilterStringBuilderReader;
import ro.dalvetec.textsearch.xml.QName;
import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;
import ro.dalvetec.textsearch.xml.XMLShredderConfigurationProvider;

/**
 * The base of a shredder class for special type contexts besides SimpleHTML
 */
public abstract class AbstractShredderBase 
  extends DefaultHandler
  implements IShredder 
{
  
  public static final String EMPTY_STRING = "";
  public static final char IGNORABLE_MARKER = 0x0;
  public static final char END_OF_TEXT = 0x03;

  /**
   * Buffer to store the raw content of the element
   */
  protected StringBuilder rawContent = new StringBuilder();
  /**
   * Buffer used for description building.
   */
  protected StringBuilder longDesc = new StringBuilder();
  
  /**
   * Text normalizer.
   */
  protected Normalizer normalizer = new Normalizer();
  /**
   * The collect text for description flag.
   * <p>
   * This property is {@code true} by default.
   */
  protected boolean collectDescriptionFromText = true;
  /**
   * Flag injected to the description based document creator stating if the description 
   * was collected or not. 
   */
  protected boolean collectedDescription;
  /**
   * This flag is initialized to <code>false</code> and set to <code>true</code> when 
   * content is found after the description was already collected.
   */
  protected boolean isContentAfterDescription = false;
  /**
   * Maximum length of description.
   */
  protected int maxDescLength;
  /**
   * System ID of the XML document.
   */
  protected String systemId;
  /**
   * XML shredder configurations provider.
   */
  protected XMLShredderConfigurationProvider shredderConfigurationProvider;
  /**
   * XML storage type provider.
   */
  protected XMLElementStorageProvider storageTypeProvider;
  /**
   * Stack of q-names.
   */
  protected ArrayDeque<QName> qNameStack = new ArrayDeque<>();
  /**
   * Stack of storage types.
   */
  protected ArrayDeque<XMLElementStorageProvider.StorageType> storageStack = new ArrayDeque<>();
  /**
   * Stack of the indices in the raw content where the open elements start.
   */
  protected ArrayDeque<Integer> stIndexStack = new ArrayDeque<>();
  /**
   * Prolog section. Detected namespace of document.
   */
  protected String detectedRootNamespace;
  /**
   * Detected root local name.
   */
  protected String detectedRootLocalName;
  /**
   * Detected DTD public ID
   */
  protected String detectedDTDPublicId;
  /**
   * Detected DTD system ID.
   */
  protected String detectedDTDSystemId;
  /**
   * The content accumulators. Map Key it's an qualified name, Value is the content accumulator.
   */
  protected HashMap<QName, ContentAccumulator> elementsAccumulators = new HashMap<>();

  /**
   * Subclasses apply the shredder configuration here.
   */
  protected abstract void setConfiguration(XMLShredderConfiguration configuration);
   
  /**
   * Appends a space to the content if it is not empty and does not already end with one.
   * 
   * @param content The content buffer.
   */
  protected void addSpaceBreak(StringBuilder content) {
    // Nothing is added to an empty buffer, and only a trailing ' ' counts; a trailing newline
    // still gets a space.
    int len = content.length();
    if (len > 0 && content.charAt(len - 1) != ' ') {
      content.append(' ');
    }
  }

  /**
   * Trims a string to a word boundary, optionally appending dots when it was cut.
   * 
   * @param in The input text.
   * @param limit The max length.
   * @param addDots <code>true</code> to append "..." when the text was trimmed.
   * @return The trimmed text.
   */
  public String trimToWordBoundary(String in, int limit, boolean addDots) {
    String ret;
    // Empty input is returned unchanged.
    if(in.length() != 0) {
      char [] buff = in.toCharArray();
      // This call sets collectedDescription whenever the input is longer than the limit, even for
      // non-description text.
      int wbSize = trimToWordBoundary(buff, limit, buff.length);
      if(addDots) {
        int delta = buff.length - wbSize;
        if(delta == 0) {
          buff = Arrays.copyOf(buff, wbSize);
        } else {
          // If fewer than 3 characters were cut, the array grows so the dots fit. A 10-character
          // text trimmed to 9 becomes 12 characters, so the result can exceed the limit.
          if(delta < 3) {
            buff = Arrays.copyOf(buff, wbSize + 3);
          }
          buff[wbSize++] = '.';
          buff[wbSize++] = '.';
          buff[wbSize++] = '.';
        }
      }

      ret = new String(buff, 0, wbSize);
    } else {
      ret = in;
    }
    
    return ret;
  }

  /**
   * Trim a chunk of characters to a specified length.</br>
   * This method also sets the flag <b>collectedDescription</b> to <code>true</code> if 
   * this action was performed.
   * 
   * @param buffer The buffer containing the input text.
   * @param maxLen The max length
   * @param bufferLen The effective length of the buffer
   * @return The length of the trimmed buffer.
   */
  public int trimToWordBoundary(char [] buffer, int maxLen, int bufferLen) {
    // Any overflow marks the description as collected, including when a title is trimmed.
    if(bufferLen > maxLen) setCollectedDescription(true);
    bufferLen = TrimUtil.trimToWordBoundary(buffer, maxLen, bufferLen);
    return bufferLen;
  }

  /**
   * Appends normalized text until maxDescLength is reached; text arriving after that only records
   * that more content exists.
   */
  protected void appendDescription(char[] ch, int start, int length) {
    int cLen = longDesc.length();
    if (!isCollectedDescription()) {
      if (cLen < maxDescLength) {
        // Tells the normalizer whether the description currently ends at whitespace; this is true
        // while it is empty.
        boolean rws = cLen == 0 || Character.isWhitespace(longDesc.charAt(cLen - 1));
        int l = normalizer.normalizeArray(ch, start, length, rws);
        char[] buff = normalizer.getBuffer();
        // Only the remaining room is allowed. With a maximum of 150 and 140 characters held, at
        // most 10 more are kept, and an overflow marks the description collected.
        l = trimToWordBoundary(buff, maxDescLength - cLen, l);
        if(l > 0) {
          longDesc.append(buff, 0, l);
        }
      } else {
        // A description that filled exactly to the maximum is marked collected on the next call.
        setCollectedDescription(true);
      }
    } else {
      // Drives the "..." suffix in computeDescriptionField.
      isContentAfterDescription = true;
    }
  }
  
  /** Computes the description field */
  protected Field computeDescriptionField(String title) {
    Field field = null;
    // Whitespace runs collapse to single spaces before the title comparison, so the title must
    // match that collapsed form.
    String longDescStr = longDesc.toString().replaceAll("\\s+", " ").trim();
  // remove title from description if exists
    if(title != null && longDescStr.startsWith(title)) {
      longDescStr = longDescStr.substring(title.length());
    }
    // No dots are added here; the ellipsis depends only on isContentAfterDescription.
    StringBuilder desc = new StringBuilder(trimToWordBoundary(longDescStr, FieldConstants.DESCRIPTION_FIELD_LENGTH, false));
    if(desc.length() > 0) {
      desc.append(isContentAfterDescription ? "..." : "");
      // use description from collected text
      field = new StringField("__desc__", desc.toString(), Field.Store.YES);
    } 
    // Null when no description text was collected; callers must handle this.
    return field;
  }
  
  /**
   * The title field
   * @param title The title.
   * @param trimTitle <code>true</code> to trim the title to a word boundary.
   * @return a list of fields for the title
   */
  protected List<Field> getTextAndTermsFieldsForTitle(String title, boolean trimTitle) {
    List<Field> fields = new ArrayList<>();
    // Trimming the title can set collectedDescription as a side effect.
    if(trimTitle) title = trimToWordBoundary(title, FieldConstants.TITLE_FIELD_LENGTH, true);
    fields.add(new StoredTextField("__xml_title__", title));

    if (generatesCompletionFields()) {
        // Lowercased copy for case-insensitive title completion.
        fields.add(new TextWithTermVectorsAndPositionsField("__lc_title_completion_terms__",
                new IgnorableChunksFilterStringBuilderReader(new StringBuilder(title.toLowerCase()))));
      }

    return fields;
  }
  /**
   * @param rawTextFieldName The name of the field storing the raw text.
   * @return the fields for the raw text and, if enabled, the completion terms.
   */
  protected List<Field> getTextAndTermsFields(String rawTextFieldName) {
    List<Field> fields = new ArrayList<>();

    // Only the stored text passes through processRawContentBeforeStore; the completion fields read
    // rawContent unprocessed.
    fields.add(new StoredTextField(rawTextFieldName, processRawContentBeforeStore(rawContent.toString())));
    if (generatesCompletionFields()) {
      // Passes the rawContent builder itself, unlike the lowercase variant, which gets a copy.
      fields.add(new TextWithTermVectorsAndPositionsField("__completion_terms__",
          new IgnorableChunksFilterStringBuilderReader(rawContent)));
      fields.add(new TextWithTermVectorsAndPositionsField("__lc_completion_terms__",
          new IgnorableChunksFilterStringBuilderReader(new StringBuilder(rawContent.toString().toLowerCase()))));
    }

    return fields;
  }

  /**
   * Post-processing of the text field before is stored. 
   * 
   * @param rawContent The raw content of the text field
   * 
   * @return The filtered raw content
   */
  protected String processRawContentBeforeStore(String rawContent) {
    // Nothing done here but subclasses can override to 
    // bring modifications on the "text" field contents
    return rawContent;
  }
  
  /**
   * Flag injected to the description based document creator stating if the description 
   * was collected or not. 
   */
  public boolean isCollectedDescription() {
    return collectedDescription;
  }

  public void setCollectedDescription(boolean collectedDescription) {
    this.collectedDescription = collectedDescription;
  }
  
  /**
   * @return <code>true</code> if the shredder should generate the completion fields.
   */
  protected boolean generatesCompletionFields() {
      // Completion fields are off unless a subclass overrides this.
      return false;
  }
}
