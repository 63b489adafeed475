/*
 * Turns one XML input into Lucene documents with a single SAX parse: an XMLShredder builds the
 * main document, a ReviewShredder collects review markers, and for reusable topics a
 * ReusableComponentShredder adds its own documents. ConfigurationProvider picks the shredder
 * configuration from the root element, namespace, DTD identifiers and system id. The reader made
 * by setXMLOptions is kept and reused across calls unless the options ask for a fresh one, while
 * reusable topics get readers that share a grammar cache. In skimming mode the parse may end early
 * and SAX errors are tolerated, and only the main document is returned.
 */
package ro.dalvetec.textsearch.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.dita.DITAShredderConfiguration;
import ro.dalvetec.textsearch.dita.ReusableComponentShredder;
import ro.dalvetec.textsearch.dita.noclass.DITANoClassShredderConfiguration;
import ro.dalvetec.textsearch.docbook4.Docbook4ShredderConfiguration;
import ro.dalvetec.textsearch.docbook5.Docbook5ShredderConfiguration;
import ro.dalvetec.textsearch.heuristic.HeuristicShredderConfiguration;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.InputSourceWithProperties;
import ro.dalvetec.textsearch.props.ResourceProperties;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.xhtml.XHTMLShredderConfiguration;
import ro.dalvetec.textsearch.xsd.XSDShredderConfiguration;
import ro.dalvetec.textsearch.xsl.XSLShredderConfiguration;

public class XMLDocumentCreator implements DocumentCreator {
  private static final Logger logger = LoggerFactory.getLogger(XMLDocumentCreator.class.getName());
  /**
   * Reader made by setXMLOptions; for non-reusable input createXMLParser replaces it on each call
   * when parser reuse is off.
   */
  private XMLReader parser;
  /**
   * Grammar cache passed from one reusable-topic reader to the next; reset to null when the
   * options change.
   */
  private Object grammarCache;
  private XMLOptions xmlOptions;
  protected XMLShredderConfigurationProvider shredderConfigurationProvider;
  /**
   * Every report is dropped, so warnings and errors never throw from the handler itself.
   */
  private final class SilencedErrorHandler implements ErrorHandler {
    public void warning(SAXParseException exception) throws SAXException {
      //ignore
    }
    public void fatalError(SAXParseException exception) throws SAXException {
      //ignore
    }
    public void error(SAXParseException exception) throws SAXException {
      //ignore
    }
  }
  /**
   * Holds one instance of each configuration and returns one of them, so the same instances serve
   * every document this creator parses.
   */
  private static final class ConfigurationProvider implements XMLShredderConfigurationProvider {
    private XMLShredderConfiguration
        docbook5Config = new Docbook5ShredderConfiguration(),
        docbook4Config = new Docbook4ShredderConfiguration(),
        xslConfig = new XSLShredderConfiguration(),
        xsdConfig = new XSDShredderConfiguration(),
        htmlConfig = new XHTMLShredderConfiguration(),
        ditaClassedConfig = new DITAShredderConfiguration(),
        ditaNotClassedConfig = new DITANoClassShredderConfiguration(),
        defaultConfig = new HeuristicShredderConfiguration();
  
    @Override
    public XMLShredderConfiguration getConfiguration(Attributes rootAtts, String rootLocalName,
        String rootNamespace, String dtdPublicId, String dtdSystemId, String systemId) {
      if (logger.isDebugEnabled()) {
          logger.debug("Detecting configuration for: \nroot=" + rootLocalName + "\nrootAtts=" + dump(rootAtts)
            + "\nrootNamespace=" + rootNamespace + "\ndtdPublicId="
            + TextSearchURIUtil.maskPasswords(dtdPublicId) + "\ndtdSystemId="
            + TextSearchURIUtil.maskPasswords(dtdSystemId) + "\nsystemId="
            + TextSearchURIUtil.maskPasswords(systemId));
    }
    // Checks run in this order, the first match wins, and the heuristic configuration is the
    // fallback. Example: a root with the qualified attribute ditaarch:DITAArchVersion takes the
    // classed DITA branch, while a file a.ditamap without that attribute and with no DITA public
    // id takes the unclassed one.
    XMLShredderConfiguration config = defaultConfig;
    // An html root is enough even without the XHTML namespace.
    if("html".equals(rootLocalName) || "http://www.w3.org/1999/xhtml".equals(rootNamespace)){
      config = htmlConfig;
    }else if("http://www.w3.org/1999/XSL/Transform".equals(rootNamespace)){
      config = xslConfig;
    }else if("http://www.w3.org/2001/XMLSchema".equals(rootNamespace)){
      config = xsdConfig;
    }else if("http://docbook.org/ns/docbook".equals(rootNamespace)){
      config = docbook5Config;
    }else if(((dtdPublicId != null && dtdPublicId.contains("DTD DocBook XML")) || (dtdSystemId != null && dtdSystemId.contains("http://www.docbook.org")))){
      config = docbook4Config;
    }else if((rootAtts != null && rootAtts.getValue("ditaarch:DITAArchVersion") != null)){
      config = ditaClassedConfig;
    }else if(((dtdPublicId != null && dtdPublicId.contains(" DITA ")) || (systemId != null && (systemId.endsWith(".dita") || systemId.endsWith(".ditamap"))))){
      config = ditaNotClassedConfig;
    }
    if(logger.isDebugEnabled()) {
        logger.debug("Using config: {}", config.getClass().getName());
    }
    return config;
    }
    /**
     * Formats attributes as qName=value pairs separated by spaces for the debug log; null gives an
     * empty string.
     */
    private String dump(Attributes atts){
   StringBuilder builder = new StringBuilder();
   if(atts != null){
     int length = atts.getLength();
     for(int c = 0; c < length; c++){
       builder.append(atts.getQName(c));
       builder.append("=");
       builder.append(atts.getValue(c));
       builder.append(" ");
     }
   }
   return builder.toString();
    }
  }
  
  /**
   * -1 means unset; any other value sets both the shredder's limit and the review description
   * length.
   */
  private int maxDescLengthForTests = -1;
  /**
   * Resolves any external entity to empty content while keeping its system id, so the referenced
   * resource is not fetched.
   */
  private EntityResolver fakeEntityResolver;
  
  private final boolean isSkimmingMode;
  /**
   * Content length above which input is skimmed; -1 turns the limit off.
   */
  private final int xmlAwareContentSizeLimit;
  private final boolean allElementsToFields;
  
  public XMLDocumentCreator(XMLOptions xmlOptions){
    // No skimming, no per-element fields and no size limit.
    this(xmlOptions, false, false, -1);
  }
  public XMLDocumentCreator(XMLOptions xmlOptions, boolean isSkimmingMode, boolean allElementsToFields, int xmlAwareContentSizeLimit){
    this.isSkimmingMode = isSkimmingMode;
    this.allElementsToFields = allElementsToFields;
    this.xmlAwareContentSizeLimit = xmlAwareContentSizeLimit;
    shredderConfigurationProvider = new ConfigurationProvider();
    fakeEntityResolver = new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        InputSource is = new InputSource(new StringReader(""));
        is.setSystemId(systemId);
        return is;
      }
    };
    setXMLOptions(xmlOptions);
  }
  protected void setXMLOptions(XMLOptions xmlOptions){
    parser = xmlOptions.getXmlParserFactory().newXMLReader();
    grammarCache = null;
    this.xmlOptions = xmlOptions;
  }
  /**
   * Passes an unknown length of -1, so the size limit never triggers, and no ignore list,
   * converter, embeddings or completion fields.
   */
  public final Document[] createDocuments(InputSource source) throws IOException, ParseException{
    return createDocuments(source, -1, null, null, null, false);
  }
  @Override
  public Document[] createDocuments(InputSource source, long contentLength, List<String> tagsAndClassesToIgnore, IContentConverter contentConverter, IEmbeddingProvider embeddingsProvider, boolean generateCompletionFields) throws IOException, ParseException {
    // Reusable topics are parsed in full whatever the skimming mode or size.
    boolean isReusableTopic = isReusableTopic(source);
    boolean shouldSkim = false;
    if(isReusableTopic == false){
        shouldSkim = isSkimmingMode || isOutsideXMLSizeLimit(contentLength);//reusable topics are never skimmed
    }
    logger.debug("Should Skim: {} {} xlimit {}", shouldSkim, contentLength, xmlAwareContentSizeLimit);
    List<Document> ret = new ArrayList<Document>(2);
    try {

      XMLShredder shredder = new XMLShredder(shredderConfigurationProvider, source.getSystemId(), shouldSkim);
      shredder.setGeneratesCompletionFields(generateCompletionFields);
      shredder.setAllElementsToFields(allElementsToFields);
      if(maxDescLengthForTests != -1){
        shredder.setMaxDescLengthForTests(maxDescLengthForTests);
      }
      ReviewShredder reviewShredder = new ReviewShredder(getDescriptionMaxLength());
      // The review shredder runs in the same parse as the main shredder.
      CompoundDefaultHandler compoundHandler = new CompoundDefaultHandler(shredder, reviewShredder);
      
      // Created on every call but joined to the handler chain only for reusable topics.
      ReusableComponentShredder reusableShredder = new ReusableComponentShredder();
      if(isReusableTopic){
        compoundHandler = new CompoundDefaultHandler(compoundHandler, reusableShredder);
      }
      
      // Null: no extra handler next to the filtered chain.
      XMLReader parser2use = createXMLParser(tagsAndClassesToIgnore, isReusableTopic, shredder, compoundHandler, null);
      try {
        parser2use.parse(source);
      } catch(XMLShredder.SkimmingEndedException exk) {
        if(logger.isDebugEnabled()) {
          logger.debug("Stopped by skimming exception.");
        }
        if(!shouldSkim) {
          // if we weren't skimming rethrow, because exception is not expected
          throw exk;
        }
      } catch(SAXException exk) {
        if(logger.isDebugEnabled()) {
          logger.debug("Stopped by sax exception.");
        }
        if(!shouldSkim) {
          throw exk;
        }
      }
      // The main document always comes first in the result.
      Document doc = shredder.getLuceneDocument();
      ret.add(doc);
      // Skimmed input yields only the main document.
      if(!shouldSkim) {
        ret.addAll(reviewShredder.getLuceneDocuments());
        ret.addAll(reusableShredder.getLuceneDocuments());
      }
    } catch (SAXException e) {
      // SAX failures, including those rethrown above, leave this method as ParseException.
      throw new ParseException(e);
    }
    return ret.toArray(EMPTY_ARRAY);
  }

  /**
   * Returns a reader with error handler, security manager, content handler and lexical handler set
   * for this call. When compoundAdditionalHandler is given, it is paired with the filtered chain
   * and not placed behind ElementsFilter.
   */
  protected XMLReader createXMLParser(List<String> tagsAndClassesToIgnore,
      boolean isReusableTopic, IShredder shredder,
      ContentHandler compoundHandler,
      CompoundDefaultHandler compoundAdditionalHandler)
      throws SAXNotRecognizedException, SAXNotSupportedException {
    XMLReader parser2use;
    
    if(isReusableTopic){
      // The returned cache is kept and handed to the next reusable-topic reader.
      XMLReaderBundle readerBundle = xmlOptions.getXmlParserFactory().newXMLReaderWithGrammarCache(grammarCache);
      grammarCache = readerBundle.getGrammarCache();
      parser2use = readerBundle.getXmlReader();
    } else {
      // With reuse on, the same reader serves every call and only its handlers are replaced each
      // time.
      if(!xmlOptions.getReuseParser()){
         parser = xmlOptions.getXmlParserFactory().newXMLReader();
      }
      // The empty-content resolver is installed only on this branch; once set on a reused reader
      // it stays set.
      if(xmlOptions.isDisableEntityResolver()){
          parser.setEntityResolver(fakeEntityResolver);
      }
      parser2use = parser;
    }

    // Xerces security manager property; one is installed only when the reader has none, so a
    // manager already set is kept.
    String securityManager = "http://apache.org/xml/properties/security-manager";
    if (parser2use.getProperty(securityManager) == null) {
      parser2use.setProperty(securityManager, new org.apache.xerces.util.SecurityManager());
    }
    parser2use.setErrorHandler(new SilencedErrorHandler());

    // ElementsFilter sits between the parser and the shredders and receives the ignore list.
    DefaultHandler contentHandler = new ElementsFilter(compoundHandler, shredder, tagsAndClassesToIgnore);
    if (compoundAdditionalHandler != null) {
      contentHandler = new CompoundDefaultHandler(contentHandler, compoundAdditionalHandler);
    }
    parser2use.setContentHandler(contentHandler);
    // The shredder also gets lexical events, such as comments and CDATA boundaries, through the
    // SAX lexical-handler property.
    parser2use.setProperty("http://xml.org/sax/properties/lexical-handler", shredder);
    return parser2use;
  }
  private boolean isReusableTopic(InputSource source) {
    boolean isReusableTopic = false;
    if(source instanceof InputSourceWithProperties){
        ResourceProperties properties = ((InputSourceWithProperties) source).getProperties();
        if(properties != null){
            isReusableTopic = properties.isReusableTopic();
        }
    }
    return isReusableTopic;
  }
  
  private int getDescriptionMaxLength(){
  return maxDescLengthForTests != -1 ? maxDescLengthForTests : FieldConstants.DESCRIPTION_FIELD_LENGTH;
}

  public void setMaxDescLengthForTests(int maxDescLengthForTests) {
    this.maxDescLengthForTests = maxDescLengthForTests;
  }
  private static final Document[] EMPTY_ARRAY = new Document[0];
  
  private boolean isOutsideXMLSizeLimit(long contentLength) {
      // True only when a limit is set and the length exceeds it. Example: limit 1000 and length
      // 1500 give true; length -1 or limit -1 give false.
      return contentLength > xmlAwareContentSizeLimit && xmlAwareContentSizeLimit > -1;
  }
}
