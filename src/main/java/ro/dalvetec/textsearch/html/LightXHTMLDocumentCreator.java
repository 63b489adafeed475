/*
 * Builds Lucene documents from XHTML pages. One SAX parse fills a keyword document from several
 * shredders. When semantic search is on, the same page is also converted to Markdown and split
 * into semantic documents. The cleaned page is wrapped in a rewindable stream so the content
 * converter can read it again after parsing. Facet names found in the metadata are registered on
 * the shared FacetsConfig, which changes it across calls. Semantic documents come before the
 * keyword document in the returned array.
 */
package ro.dalvetec.textsearch.html;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.facet.FacetsConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ro.dalvetec.basic.io.RewindableInputStream;
import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.fields.StoredTextField;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xhtml.LightXHTMLMetaShredder;
import ro.dalvetec.textsearch.xhtml.LightXHTMLShredder;
import ro.dalvetec.textsearch.xhtml.XHTMLBreadcrumbShredder;
import ro.dalvetec.textsearch.xhtml.XHTMLLabelShredder;
import ro.dalvetec.textsearch.xml.CompoundDefaultHandler;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * Creates lucene documents from HTML5 files (XHTML).
 */
public class LightXHTMLDocumentCreator extends HTMLDocumentCreator {
  
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(LightXHTMLDocumentCreator.class);
  
  /**
   * Optional; when null, no facets are registered.
   */
  private FacetsConfig facetsConfig;
  
  /**
   * Passed to each BufferedEmbedder created below.
   */
  protected static final String CHATBOT_INDEXING_UUID = "5046f1ce-3db7-458e-b6bc-e49e8dc675bb";

  /**
   * Signals that the HTML document content was not recognized.
   */
  protected static class ContentNotRecognizedException extends Exception {
    
    /**
     * Carries only a message.
     */
    public ContentNotRecognizedException(String message) {
      super(message);
    }
    
  }

  public LightXHTMLDocumentCreator(XMLOptions xmlOptions, FacetsConfig facetsConfig) {
    // Skimming off, all-element field binding off, size limit -1.
    super(xmlOptions, false, false, -1);
    this.facetsConfig = facetsConfig;
  }

  @Override
  public Document[] createDocuments(InputSource source, long contentLength,
      List<String> tagsAndClassesToIgnore, IContentConverter contentConverter, IEmbeddingProvider embeddingsProvider, boolean generateCompletionFields)
      throws IOException, DocumentCreator.ParseException {
    // The completion-fields flag is dropped here; the five-argument overload does the work.
    return createDocuments(source, contentLength, tagsAndClassesToIgnore, contentConverter, embeddingsProvider);
  }
  
  /**
   * Creates a lucene documents for an XHTML file.
   * 
   * @param source The source.
   * @param contentLength The content length, if known, otherwise -1.
   * @param tagsAndClassesToIgnore The tags we need to ignore.
   * @return Created (Lucene) documents.
   * @throws IOException
   * @throws DocumentCreator.ParseException
   */
  public Document[] createDocuments(
      InputSource source, long contentLength, List<String> tagsAndClassesToIgnore, IContentConverter contentConverter, IEmbeddingProvider embeddingsProvider)
      throws IOException, DocumentCreator.ParseException {
    
    // makeWellFormed returns a source with only a byte stream set, which is why getByteStream is
    // used next.
    source = makeWellFormed(source);
    
    // Sized for the single keyword document; semantic documents are appended through the
    // embedder's consumer.
    List<Document> result = new ArrayList<Document>(1);
    
    try {
      // The stream is read twice (parsing, then conversion), so make it rewindable.
      RewindableInputStream ris = new RewindableInputStream(source.getByteStream());
      InputSource wfInputSource = new InputSource(source.getSystemId());
      wfInputSource.setByteStream(ris);

      // Parse it
      LightXHTMLShredder shredder = new LightXHTMLShredder(source.getSystemId());
      LightXHTMLMetaShredder metaShredder = new LightXHTMLMetaShredder();
      // The four shredders are grouped into two compound handlers that are given to the parser
      // together with the main shredder.
      CompoundDefaultHandler compoundHandler = new CompoundDefaultHandler(shredder, metaShredder);
      XHTMLBreadcrumbShredder breadcrumbShredder = new XHTMLBreadcrumbShredder(); 
      XHTMLLabelShredder labelShredder = new XHTMLLabelShredder();
      CompoundDefaultHandler compoundAdditionalHandler = new CompoundDefaultHandler(breadcrumbShredder, labelShredder);
      
      XMLReader parser2use =
          createXMLParser(tagsAndClassesToIgnore, false, shredder, compoundHandler, compoundAdditionalHandler);
      // Parsing consumes the rewindable stream; it must be rewound before any second read.
      parser2use.parse(wfInputSource);

      // Gather data from shredders.
      List<Field> docFields = shredder.getDocumentFields();
      // The main shredder's list is extended in place, in this order: main, meta, breadcrumb, then
      // label fields.
      docFields.addAll(metaShredder.getDocumentFields());
      docFields.add(breadcrumbShredder.getDocumentField());
      docFields.addAll(labelShredder.getDocumentFields());
      if (facetsConfig != null) {
        Set<String> facets = metaShredder.getFacetsCollection();
        // Each facet is marked hierarchical and multi-valued before documents using it are
        // indexed.
        for (String facet: facets) {
          facetsConfig.setHierarchical(facet, true);
          facetsConfig.setMultiValued(facet, true);
        }
      }

      Document doc = new Document();
      docFields.forEach(doc::add);
      // Marks this as the keyword document; the chunked documents carry the "semantic" type
      // instead.
      doc.add(new StringField("__document_type__", "keywords", Field.Store.YES));
      
      // Compute embed fields if needed
      if (contentConverter != null && embeddingsProvider != null && embeddingsProvider.isSemanticSearchEnabled()) {
        // Without the rewind the converter would start at the end of the stream that parsing
        // already read.
        ris.rewind();
        String markdownContent = contentConverter.getConvertedContent(wfInputSource);
        logger.info("Markdown content was computed {}", markdownContent != null);
        Field markdownField = new StoredTextField("markdown_content", markdownContent);
        doc.add(markdownField);
        
        // Splits the Markdown into ten-line groups that overlap by three lines, each becoming one
        // document.
        List<Document> semanticDocuments = new LuceneDocumentBuilder(source.getSystemId(), markdownContent).buildDocsForFile();
        // The consumer appends straight into result, so flushed semantic documents land before the
        // keyword document added below.
        BufferedEmbedder buffer = new BufferedEmbedder(document -> result.add(document), CHATBOT_INDEXING_UUID);
        buffer.addDocuments(semanticDocuments);
        // addDocuments flushes only when the token budget fills, so this final flush hands over
        // whatever is still buffered.
        buffer.flush();
      }
      result.add(doc);
    } catch (SAXException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Stopped by sax exception.");
      }
     // SAX failures become ParseException, while token-limit and URI failures are wrapped in
     // IOException below.
     throw new DocumentCreator.ParseException(e);
    } catch (BufferedEmbedder.EmbeddingsTokensMaxLimitExceededException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Embeddings Tokens Max Limit Exceeded: {}", e.getMessage());
      }
      throw new IOException(e);
    } catch (URISyntaxException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Markdown content could not be computed: {}", e.getMessage());
      }
      throw new IOException(e);
    }
    // Example with two semantic chunks: the array holds chunk 1, chunk 2, then the keyword
    // document.
    return result.toArray(new Document[0]);
  }
  
 }
