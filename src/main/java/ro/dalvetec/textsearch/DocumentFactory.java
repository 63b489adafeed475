package ro.dalvetec.textsearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.html.HTMLDocumentCreator;
import ro.dalvetec.textsearch.html.LightXHTMLDocumentCreator;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.pdf.PDFDocumentCreator;
import ro.dalvetec.textsearch.props.InputSourceWithProperties;
import ro.dalvetec.textsearch.props.ResourceProperties;
import ro.dalvetec.textsearch.txt.PlainTextDocumentCreator;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * The factory returns Lucene documents, given an URL to a resource.
 *
 */
public class DocumentFactory
implements IContentType {
  
  /**
   * Association between URI extension and content type.
   */
  private Map<String, String> ext2ct;
  
  /**
   * Association between content type and document creator.
   */
  private Map<String, DocumentCreator> ct2dc = new HashMap<String, DocumentCreator>();
  
  /**
   * Create a document factory that generates Lucene document using different
   * strategies according to the resource content.
   * @param xmlOptions 
   * @param indexingOptions 
   */
  public DocumentFactory(XMLOptions xmlOptions, IndexingOptions indexingOptions) {
    // Ignore patterns are checked before any content type lookup, so an ignored resource is never
    // opened by a creator.
    ignoreHandler = new IgnoreHandler(indexingOptions.getIgnorePatterns());
    HashMap<String, String> map = indexingOptions.getExtToCT();
    if (map != null) {
      // Cloned so that adding the pdf entry does not change the map held by the indexing options.
      // "pdf" is always mapped, even over a custom entry for it.
      ext2ct = (Map<String, String>) map.clone();
      ext2ct.put("pdf", PDF_CONTENT_TYPE);
    } else {
      // Default mapping. "xhtml" goes to the XML creator here, not to the light XHTML creator.
      ext2ct = new HashMap<String, String>(0);
      
      ext2ct.put("txt", PLAINT_TEXT_CONTENT_TYPE);
      ext2ct.put("xml", XML_CONTENT_TYPE);
      ext2ct.put("ditamap", XML_CONTENT_TYPE);
      ext2ct.put("xhtml", XML_CONTENT_TYPE);
      ext2ct.put("dita", DITA_CONTENT_TYPE);
      ext2ct.put("html", HTML_CONTENT_TYPE);
      ext2ct.put("htm", HTML_CONTENT_TYPE);
      ext2ct.put("pdf", PDF_CONTENT_TYPE);
      ext2ct.put("md", MARKDOWN_CONTENT_TYPE);
    }
    boolean bindAllElementsToFields = indexingOptions.bindAllElementsToFields();
    DocumentCreator ptdc = new PlainTextDocumentCreator(indexingOptions.getEncodingForNonXMLFiles(), FieldConstants.DESCRIPTION_FIELD_LENGTH);
    DocumentCreator pdfdc = new PDFDocumentCreator(FieldConstants.DESCRIPTION_FIELD_LENGTH);
    // Skimming mode is passed to the XML and HTML creators as the negation of isXmlAware.
    if (!indexingOptions.isXmlAware()) {
      logger.debug("Not XML Aware, using skimming mode.");
    }
    DocumentCreator xdc = new XMLDocumentCreator(
        xmlOptions, !indexingOptions.isXmlAware(), bindAllElementsToFields, 
        indexingOptions.getXmlAwareContentSizeLimit());

    DocumentCreator hdc = new HTMLDocumentCreator(
        xmlOptions, !indexingOptions.isXmlAware(), bindAllElementsToFields, 
        indexingOptions.getXmlAwareContentSizeLimit());

    DocumentCreator lightXhtmlDocumentCreator = new LightXHTMLDocumentCreator(xmlOptions,
        indexingOptions.getFacetsConfig());
    
    // One creator instance serves every content type mapped to it below. With the default
    // extension map, only the types of IContentType are ever looked up. The other keys, including
    // "text/xhtml", are reached only through a custom extension map.
    ct2dc.put(XML_CONTENT_TYPE, xdc);
    ct2dc.put("text/wsdl", xdc);
    ct2dc.put("text/xproc", xdc);
    ct2dc.put("text/rng", xdc);
    ct2dc.put("text/sch", xdc);
    ct2dc.put("text/nvdl", xdc);
    ct2dc.put("text/batch", ptdc);
    ct2dc.put("text/c", ptdc);
    ct2dc.put("text/cc", ptdc);
    ct2dc.put("text/css", ptdc);
    ct2dc.put("text/dtd", ptdc);
    ct2dc.put(HTML_CONTENT_TYPE, hdc);
    ct2dc.put("text/java", ptdc);
    ct2dc.put("text/javascript", ptdc);
    ct2dc.put("text/json", ptdc);
    ct2dc.put("text/php", ptdc);
    ct2dc.put("text/perl", ptdc);
    ct2dc.put("text/properties", ptdc);
    ct2dc.put("text/python", ptdc);
    ct2dc.put("text/rnc", ptdc);
    ct2dc.put("text/shell", ptdc);
    ct2dc.put("text/sql", ptdc);
    ct2dc.put("text/xquery", ptdc);
    ct2dc.put(MARKDOWN_CONTENT_TYPE, ptdc);
    ct2dc.put("text/xsd", xdc);
    ct2dc.put("text/xsl", xdc);
    ct2dc.put(DITA_CONTENT_TYPE, xdc);
    ct2dc.put(PLAINT_TEXT_CONTENT_TYPE, ptdc);
    ct2dc.put(PDF_CONTENT_TYPE, pdfdc);
    ct2dc.put("text/xhtml", lightXhtmlDocumentCreator);
  }

  /**
   * The logger.
   */
  private static final Logger logger = 
      LoggerFactory.getLogger(DocumentFactory.class.getName());
  
  /**
   * The ignore handler is used to quickly ignore resources that do not 
   * match some patterns.
   */
  private IgnoreHandler ignoreHandler;
  
  /**
   * Build document for the content at the given URL. The content type is 
   * determined depending on the extension used in the URLs path.
   * 
   * @param is The encapsulation of the URL to load the content from.
   * @param contentLength The length of the content or MAX_VALUE if could not be determined.
   * @param tagsAndClassesToIgnore For HTML/XHTML content skim the content and ignore elements from this list.
   * @param contentConverter Transform content to searchable text.
   * @param embeddingProvider Embedding provider for semantic search.
   * @param generatesCompletionFields - enable/disable completion fields
   * @return The created documents. Never null. At least one document must exist.
   * @throws DocumentCreator.ParseException 
   */
  public Document [] buildDocumentsFor(
    InputSource is, 
    long contentLength,  
    List<String> tagsAndClassesToIgnore,
    IContentConverter contentConverter,
    IEmbeddingProvider embeddingProvider,
    boolean generatesCompletionFields
  ) throws DocumentCreator.ParseException {
    Document [] docs = null;
    
    String systemId = is.getSystemId();
    // Ignored, unknown and unreadable resources all yield one empty Document. This keeps the
    // promise of at least one document.
    if (ignoreHandler.isIgnored(systemId)) {
      logger.debug("Resource is ignored: {}", systemId);
      docs = new Document [] {new Document()};
    } else {
      ResourceProperties properties = null;
      if (is instanceof InputSourceWithProperties) {
        properties = ((InputSourceWithProperties) is).getProperties();
      }
      DocumentCreator documentCreator = getDocumentCreator(systemId, properties);
      if (documentCreator == null) {
        docs = new Document [] {new Document()};
      } else {
        try {
          logger.debug(
              "Using creator {} for {} ", 
              documentCreator, TextSearchURIUtil.maskPasswords(systemId)
          );
          
          docs = documentCreator.createDocuments(
            is, contentLength, tagsAndClassesToIgnore , contentConverter, embeddingProvider, generatesCompletionFields
          );

          logger.debug("Parsing complete.");
        } catch (IOException e) {
          logger.debug("Parsing failed for {} due to {}", TextSearchURIUtil.maskPasswords(systemId), e.getMessage());
          docs = new Document [] {new Document()};
        }
      }
    }
    
    return docs;
  }

  /**
   * Get the document creator given the system ID 
   * @param systemId
   * @param properties 
   */
  DocumentCreator getDocumentCreator(String systemId, ResourceProperties properties) {
    DocumentCreator documentCreator = null;
    
    String contentType = getContentType(properties, systemId);

    if (contentType != null) {
      documentCreator = ct2dc.get(contentType);
    }

    return documentCreator;
  }

  private String getContentType(ResourceProperties properties, String name) {
    String contentType = null;
    // Reusable topics are treated as DITA whatever their extension is.
    if (properties != null && properties.isReusableTopic()) {
      // reusable topics are always DITA
      contentType = DITA_CONTENT_TYPE;
    } else {
      String extension = null;
      // The extension is the text after the last dot, matched case-sensitively. For example,
      // "a/b.dita" gives "dita" and "a/b.HTML" finds no entry. In "dir.v2/file" the text after the
      // dot contains '/', so there is no extension. In "p.html?x=1" the extension is "html?x=1",
      // so nothing matches.
      int idx = name.lastIndexOf('.');
      if (idx != -1) {
        extension = name.substring(idx + 1);
        if (extension.indexOf('/') != -1) {
          // Not a valid URL extension
          extension = null;
        }
      }
      logger.debug("Detected extension {}", extension);
      contentType = ext2ct.get(extension);
    }
    logger.debug("Detected content type:  {}", contentType);
    
    // Used only as a fallback when the extension gave no content type. It does not override a
    // known extension.
    if (contentType == null && properties != null && properties.isProbableDITAContentType()) {
      // DITA resources refered from topicref or map reference must be understood even if
      // their extension is something else. Note that properties should be specified
      // only when the TOC references are processed.
      contentType = DITA_CONTENT_TYPE;
    }
    return contentType;
  }
  
  /**
   * Build a simple document with the plain text content of the resource
   * @param is the InputSource of the resource
   * @return A Lucene Document that contains information about the given resource.
   */
  public Document buildPlainTextDocumentFor(InputSource is) throws IOException {
    // Always reads as UTF-8 with an unknown length (-1). It takes only the first document, so it
    // relies on the creator returning at least one.
    return new PlainTextDocumentCreator("UTF-8", FieldConstants.DESCRIPTION_FIELD_LENGTH).createDocuments(
      is, -1L, /* no tags to ignore */null, /* no content converter available */null, null, false  
    )[0];
  }
}
