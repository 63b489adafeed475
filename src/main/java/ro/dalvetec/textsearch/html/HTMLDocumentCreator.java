/*
 * Turns possibly malformed HTML into well-formed XML with HtmlCleaner, then hands it to the XML
 * document creator. createDocuments swaps the source for the result of makeWellFormed. That method
 * parses the byte or character stream, writes the cleaned tree into memory as UTF-8 bytes and
 * wraps those bytes in a new InputSource. The cleaner settings are set once in the constructor and
 * shared by all later calls.
 */
package ro.dalvetec.textsearch.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.lucene.document.Document;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xml.XMLDocumentCreator;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * HTML document creator. On HTML files makes sure the text inside tags is escaped. If the document
 * is not well-formed tries to make it well-formed.
 *
 */
public class HTMLDocumentCreator extends XMLDocumentCreator {
  
  /**
   * Used both to parse and to serialize, so the cleaned tree and its output follow the same
   * escaping and doctype rules.
   */
  private CleanerProperties cleanerProps = new CleanerProperties();

  public HTMLDocumentCreator(XMLOptions xmlOptions) {
    // Skimming off, all-element field binding off, size limit -1.
    this(xmlOptions, false, false, -1);
  }

  /**
   * Constructor
   * 
   * @param xmlOptions
   * @param isSkimmingMode
   * @param bindAllElementsToFields If true, will compute fields for all elements names.
   * @param xmlAwareContentSizeLimit
   */
  public HTMLDocumentCreator(
      XMLOptions xmlOptions,
      boolean isSkimmingMode,
      boolean bindAllElementsToFields,
      int xmlAwareContentSizeLimit) {
    super(xmlOptions, isSkimmingMode, bindAllElementsToFields, xmlAwareContentSizeLimit);
    
    // Reserved characters become numeric references, entities are not turned into Unicode
    // characters, and the doctype plus the <? and <! constructs are kept.
    cleanerProps.setTransResCharsToNCR(true);
    cleanerProps.setKeepWhitespaceAndCommentsInHead(true);
    cleanerProps.setAdvancedXmlEscape(true);
    cleanerProps.setRecognizeUnicodeChars(false);
    cleanerProps.setOmitDoctypeDeclaration(false);
    cleanerProps.setIgnoreQuestAndExclam(false);
  }

  @Override
  public Document[] createDocuments(InputSource source, long contentLength,
      List<String> tagsAndClassesToIgnore, IContentConverter contentConverter, IEmbeddingProvider embeddingsProvider, boolean generateCompletionFields)
      throws IOException, DocumentCreator.ParseException {
    
    // The XML parser in the superclass needs well-formed input, so the source is replaced before
    // delegating.
    source = makeWellFormed(source);
    
    return super.createDocuments(source, contentLength, tagsAndClassesToIgnore, contentConverter, embeddingsProvider, generateCompletionFields);
  }

  protected InputSource makeWellFormed(InputSource source) throws IOException {
    HtmlCleaner htmlCleaner = new HtmlCleaner(cleanerProps);
    TagNode tagNode;
    // The byte stream wins when both streams are set; a source with neither fails with an
    // IOException.
    if (source.getByteStream() != null) {
      tagNode = htmlCleaner.clean(source.getByteStream());
    } else if (source.getCharacterStream() != null) {
      tagNode = htmlCleaner.clean(source.getCharacterStream());
    } else {
      throw new IOException("Incomplete source, no reader or input stream for " + source.getSystemId());
    }
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The whole cleaned document is buffered in memory as UTF-8 before being re-read.
    new SimpleXmlSerializer(cleanerProps).writeToStream(tagNode, baos, StandardCharsets.UTF_8.name());
    baos.flush();
    // The system id is carried over so the rest of the pipeline still sees the original document
    // id.
    InputSource wfInputSource = new InputSource(source.getSystemId());
    wfInputSource.setByteStream(new ByteArrayInputStream(baos.toByteArray()));
    
    return wfInputSource;
  }

}
