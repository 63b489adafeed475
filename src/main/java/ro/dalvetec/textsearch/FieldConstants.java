package ro.dalvetec.textsearch;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Information for fields present in a Lucene Document. Documents present in the
 * index are produced for every resource indexed; this results in several fields 
 * present in the Document: plain text corresponding to the document text, 
 * meta information about elements and so on.
 *
 */
public interface FieldConstants {

  /**
   * URI of the resource. This is a "hidden" field, which is essential
   * for identifying resources as we have to tell which resources required to
   * update and which one to delete. It is present in every Document indexed.
   */
  public static final String URI_FIELD = "__uri__";
  
  /**
   * Unmasked lower case URI of the resource. This is an untokenized  "hidden"
   * field that does not exactly match the URI of the resource which can be used 
   * as a resource identifier.
   */
  public static final String UNCORRECTED_LOWER_CASE_URI_FIELD = "__lc_uri__";
  
  /**
   * File name of the resource. This is a "hidden" field for the untokenized 
   * file part of the Uri field to be used by the search engine when highlighting.
   */
  public static final String FILE_NAME_FIELD = "__file_name__";
  
  /**
   * Lower case file name of the resource. This is a "hidden" field for the untokenized lower case 
   * file part of the Uri field to be used by the search engine when highlighting.
   */
  public static final String UNCORRECTED_LOWER_CASE_FILE_NAME_FIELD = "__lc_file_name__";

  /**
   * The "modified" field of the last modified moment by day. The value is a date in the format YYYYMMDD.
   */
  public static final String MODIFIED_FIELD = "__modified__";
  
  /**
   * The "modified" point from DocValues of the last modified moment by day. The value is an integer in the format YYYYMMDD.
   */
  public static final String MODIFIED_POINT = "__modified_point__";

  /**
   * Raw text field.
   */
  public static final String RAW_TEXT_FIELD = "__text__";
    
  /**
   * Webhelp raw text field.
   */
  public static final String WH_RAW_TEXT_FIELD = "text";

  /**
   * The raw completion terms field.
   */
  public static final String RAW_COMPLETION_TERMS_FIELD = "__completion_terms__";
  
  /**
   * The lower case raw completion terms field.
   */
  public static final String RAW_LC_COMPLETION_TERMS_FIELD = "__lc_completion_terms__";

  /**
   * The raw description field.
   */
  public static final String RAW_DESCRIPTION_FIELD = "__desc__";

  /**
   * The result highlight field.
   */
  public static final String RESULT_HIGHLIGHT_FIELD = "__result_highlight__";

  /**
   * The review description content highlight field.
   */
  public static final String REVIEW_DESCRIPTION_CONTENT_HIGHLIGHT_FIELD = "__review_description_content_highlight__";

  /**
   * The review description comment highlight field.
   */
  public static final String REVIEW_DESCRIPTION_COMMENT_HIGHLIGHT_FIELD = "__review_description_comment_highlight__";

  /**
   * The label field.
   */
  public static final String LABEL_FIELD = "label";

  /**
   * Max size of the text contained by {@link #RAW_DESCRIPTION_FIELD}.
   */
  public static final int DESCRIPTION_FIELD_LENGTH = 256;
  
  /**
   * Max size of the text contained by the field which stores the title. Should be less than
   * the description.
   */
  public static final int TITLE_FIELD_LENGTH = 128;

  /**
   * The {@link #XML_TITLE_FIELD} title field.
   */
  public static final String XML_TITLE_FIELD = "__xml_title__";
  
  /**
   * The {@link #RAW_LC_COMPLETION_TITLE_TERMS_FIELD} title completion terms field.
   */
  public static final String RAW_LC_COMPLETION_TITLE_TERMS_FIELD = "__lc_title_completion_terms__";

  /**
   * The xml processing instruction field.
   */
  public static final String XML_PROCESSING_INSTRUCTION_FIELD = "__xml_processing_instruction__";

  /**
   * XML comment field.
   */
  public static final String XML_COMMENT_FIELD = "__xml_comment__";

  /**
   * XML root local name field.
   */
  public static final String XML_ROOT_LOCAL_NAME_FIELD = "__xml_root__";

  /**
   * The review field name for the review author.
   */
  public static final String REVIEW_AUTHOR_FIELD = "__review_author__";
  
  /**
   * The review lower case field name for the review author.
   */
  public static final String REVIEW_LOWER_CASE_AUTHOR_FIELD = "__review_lc_author__";
  
  /**
   * The review field name for the review highlight color field.
   */
  public static final String REVIEW_HIGHLIGHT_COLOR_FIELD = "__review_highlight_color__";
  
  /**
   * The review field name for the review modified.
   */
  public static final String REVIEW_TIMESTAMP_FIELD = "__review_timestamp__";
  
  /**
   * The review field name for the review modified int point.
   */
  public static final String REVIEW_TIMESTAMP_POINT = "__review_timestamp_point__";
  
  /**
   * The review field name for the review content field.
   */
  public static final String REVIEW_CONTENT_FIELD = "__review_content__";
  
  /**
   * The review field name for the review type.
   */
  public static final String REVIEW_TYPE_FIELD = "__review_type__";
  /**
   * The value for review type - delete
   */
  public static final String REVIEW_TYPE_DELETE = "delete";
  /**
   * The value for review type - insert
   */
  public static final String REVIEW_TYPE_INSERT = "insert";
  /**
   * The value for review type - comment
   */
  public static final String REVIEW_TYPE_COMMENT = "comment";
  /**
   * The value for review type - highlight
   */
  public static final String REVIEW_TYPE_HIGHLIGHT = "highlight";
  
  /**
   * The field name for the topic where the review is placed
   */
  public static final String REVIEWED_TOPIC_FIELD = "__reviewed_topic__";
  
  /**
   * The value used instead of an empty or null string
   */
  public static final String NULL = "<NULL>";
  
  /**
   * The review field name for the review description comment field.
   */
  public static final String REVIEW_DESCRIPTION_COMMENT_FIELD = "__review_description_comment__";
  
  /**
   * The review field name for the review description content field.
   */
  public static final String REVIEW_DESCRIPTION_CONTENT_FIELD = "__review_description_content__";
  
  /**
   * The review field name for the relative position of the review to the position of the search query result
   */
  public static final String REVIEW_RELATIVE_POSITION_FIELD = "__review_relative_position__";
  
   /**
   * Flag used to indicate the only Reusable components(conrefs and keyrefs) should be searched 
   */
  public static final String REUSABLE_COMPONENT_TYPE_FIELD = "__reusable__";
  
  /**
   * The field used to indicate the url to the source definition of the reusable component
   */
  public static final String REUSABLE_COMPONENT_PATH_FIELD = "__reusable_path__";
  
  /**
   * The field used to indicate the qualified name of the reusable component
   */
  public static final String REUSABLE_COMPONENT_QNAME_FIELD = "__reusable_name__";
  
  /**
   * The field used to indicate the class of the reusable component
   */
  public static final String REUSABLE_COMPONENT_CLASS_FIELD = "__reusable_class__";
  
  /**
   * The field used to indicate the description of the reusable component
   */
  public static final String REUSABLE_COMPONENT_DESCRIPTION_FIELD = "__reusable_description__";
  
  /**
   * The field used to indicate if the component is reusable topic
   */
  public static final String REUSABLE_TOPIC_FIELD = "__reusable_topic__";

  /**
   * The field used to identify the xhtml metas content of a "keywords" name attribute
   */
  public String XHTML_META_KEYWORDS_FIELD = "keywords";

  /**
   * The field used to identify the xhtml metas content of a "indexterms" name attribute
   */
  public String XHTML_META_INDEXTERMS_FIELD = "__meta_indexterms__";

  /**
   * The field used to identify the xhtml metas content of a "description" name attribute
   */
  public String XHTML_META_DESCRIPTION_FIELD = "description";

  /**
   * The field used to identify the xhtml metas content of a "wh-search-title" name attribute
   */
  public String XHTML_META_WH_SEARCH_TITLE_FIELD = "__meta_wh_search_title__";
 
  /**
   * Name of the raw lower case completion keywords field.
   */
  public static final String RAW_LC_COMPLETION_KEYWORDS_TERMS_FIELD = "__lc_keywords_completion_terms__";

  /**
   * Breadcrumb content
   */
  public static final String BREADCRUMB_FIELD = "__breadcrumb__";

  /**
   * The embeddings title of the document
   */
  public static final String EMBEDDING_TITLE = "__embedding_title__";

  /**
   * The embeddings keywords of the document
   */
  public static final String EMBEDDING_KEYWORDS = "__embedding_keywords__";

  /**
   * The embeddings description of the document
   */
  public static final String EMBEDDING_DESCRIPTION = "__embedding_description__";

  /**
   * The embeddings breadcrumb of the document
   */
  public static final String EMBEDDING_BREADCRUMB = "__embedding_breadcrumb__";

  /**
   * The embeddings content of the document
   */
  public static final String EMBEDDING_CONTENT = "__embedding_content__";

  /**
   * Type of document containing a specific query type
   */
  public static final String DOCUMENT_TYPE_FIELD = "__document_type__";

  /**
   * Type of document containing the embeddings of the document
   */
  public static final String DOCUMENT_TYPE_SEMANTIC = "semantic";

  /**
   * Type of document containing keywords, description, title of the document
   */
  public static final String DOCUMENT_TYPE_KEYWORDS = "keywords";

  /**
   * Short content field with limited size, it contains the markdown content.
   */
  public static final String WH_MARKDOWN_TEXT_FIELD = "markdown_content";

  /**
   * Collection of fields that should not be tokenized
   */
  static final Set<String> NON_TOKENIZABLE_FIELDS_LIST = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(new String[] {
    URI_FIELD,
    UNCORRECTED_LOWER_CASE_URI_FIELD,
    FILE_NAME_FIELD, 
    UNCORRECTED_LOWER_CASE_FILE_NAME_FIELD, 
    MODIFIED_FIELD,
    RESULT_HIGHLIGHT_FIELD, 
    XML_TITLE_FIELD, 
    XML_PROCESSING_INSTRUCTION_FIELD, 
    XML_COMMENT_FIELD, 
    XML_ROOT_LOCAL_NAME_FIELD, 
    REVIEW_AUTHOR_FIELD, 
    REVIEW_LOWER_CASE_AUTHOR_FIELD, 
    REVIEW_HIGHLIGHT_COLOR_FIELD, 
    REVIEW_TIMESTAMP_FIELD, 
    REVIEW_TYPE_FIELD, 
    REVIEWED_TOPIC_FIELD, 
    REVIEW_DESCRIPTION_COMMENT_FIELD, 
    REVIEW_DESCRIPTION_CONTENT_FIELD, 
    REVIEW_RELATIVE_POSITION_FIELD,
    REUSABLE_COMPONENT_TYPE_FIELD,
    REUSABLE_COMPONENT_PATH_FIELD,
    REUSABLE_COMPONENT_QNAME_FIELD,
    REUSABLE_COMPONENT_CLASS_FIELD,
    REUSABLE_COMPONENT_DESCRIPTION_FIELD,
    REUSABLE_TOPIC_FIELD,
    EMBEDDING_TITLE,
    EMBEDDING_DESCRIPTION,
    EMBEDDING_KEYWORDS,
    EMBEDDING_BREADCRUMB,
    EMBEDDING_CONTENT
  })));

  /**
   * Source fields whose text is used for embeddings. They line up by position with
   * EMBEDDING_FIELDS: xml title to EMBEDDING_TITLE, description to EMBEDDING_DESCRIPTION,
   * "keywords" to EMBEDDING_KEYWORDS, breadcrumb to EMBEDDING_BREADCRUMB, and the webhelp "text"
   * field to EMBEDDING_CONTENT. Changing the order of one list without the other breaks this
   * pairing. The content source is WH_RAW_TEXT_FIELD ("text"), not RAW_TEXT_FIELD ("__text__").
   * XHTML_META_KEYWORDS_FIELD has the same string value, "keywords", as DOCUMENT_TYPE_KEYWORDS,
   * although one is a field name and the other a field value. Of these sources, only
   * XML_TITLE_FIELD is in NON_TOKENIZABLE_FIELDS_LIST. As for every interface field, the missing
   * modifier still leaves the list public, static and final. List.of makes it unmodifiable and
   * rejects null entries, so each constant used here must be non-null when the interface is
   * initialized.
   */
  final static List<String> EMBEDDABLE_FIELDS =
    List.of(
      FieldConstants.XML_TITLE_FIELD,
      FieldConstants.RAW_DESCRIPTION_FIELD,
      FieldConstants.XHTML_META_KEYWORDS_FIELD,
      FieldConstants.BREADCRUMB_FIELD,
      FieldConstants.WH_RAW_TEXT_FIELD
    );

  /**
   * Target field names for the embeddings, in the same order as EMBEDDABLE_FIELDS. All five are
   * also listed in NON_TOKENIZABLE_FIELDS_LIST. A new embedding field should be added at the same
   * position here, in EMBEDDABLE_FIELDS and in that set. This list is also implicitly public and
   * cannot be modified, so add and set throw UnsupportedOperationException. Its entries all start
   * with "__embedding_". Other fields in this interface do not use that prefix, so each name stays
   * distinct from its source field.
   */
  final static List<String> EMBEDDING_FIELDS =
    List.of(
      FieldConstants.EMBEDDING_TITLE,
      FieldConstants.EMBEDDING_DESCRIPTION,
      FieldConstants.EMBEDDING_KEYWORDS,
      FieldConstants.EMBEDDING_BREADCRUMB,
      FieldConstants.EMBEDDING_CONTENT
    );
}
