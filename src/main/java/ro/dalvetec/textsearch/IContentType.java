package ro.dalvetec.textsearch;

/**
 * Content type keys shared by the extension map and the creator map of DocumentFactory.
 * XHTML_CONTENT_TYPE has the same string as the literal key there for the light XHTML creator.
 */
public interface IContentType {

  /** The plain text content type. */
  public static final String PLAINT_TEXT_CONTENT_TYPE = "text/plain";

  /** The XML content type. */
  public static final String XML_CONTENT_TYPE = "text/xml";
  
  /** The HTML content type. */
  public static final String HTML_CONTENT_TYPE = "text/html";
  
  /** The XHTML content type. */
  public static final String XHTML_CONTENT_TYPE = "text/xhtml";
    
  /** The DITA content type. */
  public static final String DITA_CONTENT_TYPE = "text/dita";
  
  /**
   * The PDF content type.
   */
  public static final String PDF_CONTENT_TYPE = "application/pdf";

  /**
   * Markdown content type
   */
  public static final String MARKDOWN_CONTENT_TYPE = "text/markdown";

}
