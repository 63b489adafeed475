/*
 * Streams SAX events into one shared raw text buffer and records which ranges of it belong to each
 * element name, to comments and to processing instructions, while attribute values are gathered
 * per attribute name. The first element received fetches the configuration from the root's
 * attributes, namespace, DTD identifiers and system ID, and that configuration then decides each
 * element's storage type. After parsing, getLuceneDocument turns the gathered ranges and values
 * into Lucene fields. In skimming mode attributes are skipped, only title and description elements
 * are kept, and parsing stops early by throwing SkimmingEndedException once one of each has been
 * collected.
 */
package ro.dalvetec.textsearch.xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.shredder.AbstractShredderBase;

/**
 * 
 * Shredder specialized for XML formats: collects fields based on the elements the text occurs in.
 */
public class XMLShredder extends AbstractShredderBase {
  
  /**
   * When true, attributes are not collected and every element other than title and description is
   * discarded, so parsing can stop early.
   */
  private boolean isSkimmingMode;
  
  /**
   * Thrown out of endElement to abort the SAX parse once skimming has what it needs; it carries a
   * null message.
   */
  static class SkimmingEndedException extends org.xml.sax.SAXException {
    SkimmingEndedException() {
      super((String) null);
    }
  }
  
  /**
   * Create a new shredder.
   * @param configurationProvider Retrieves the configuration.
   * @param systemId              The system ID of the file to be indexed.
   * @param isSkimmingMode        When true, perform a light-weight read (that only retains description and title).
   */
  public XMLShredder(
      XMLShredderConfigurationProvider configurationProvider,
      String systemId,
      boolean isSkimmingMode) {
    
    this.shredderConfigurationProvider = configurationProvider;
    this.systemId = systemId;
    this.isSkimmingMode = isSkimmingMode;
    // Comment and processing instruction accumulators both record ranges over the same rawContent
    // buffer that element text goes into.
    commentsAccumulator = new ContentAccumulator(rawContent);
    piAccumulator = new ContentAccumulator(rawContent);
  }
  
  /**
   * Set the shredder configuration, which must be ready at this moment.
   */
  @Override
  protected void setConfiguration(XMLShredderConfiguration config) {
    // Called once, from startElement on the root element, so the filter, storage provider and
    // description settings are null or default until the root arrives.
    this.attributeFilter = config.getAttributeFilter();
    this.storageTypeProvider = config.getStorageTypeProvider();
    // A value set through setMaxDescLengthForTests overrides the configured length; -1 means no
    // override.
    if (maxDescLengthForTests != -1) {
      this.maxDescLength = maxDescLengthForTests;
    } else {
      this.maxDescLength = config.getMaxDescLength();
    }
    this.collectDescriptionFromComments = config.isCollectDescriptionFromComments();
    this.collectDescriptionFromText = config.isCollectDescriptionFromText();
  }
  
  /**
   * Keyed by attribute local name and namespace across all elements, so id="a" on one element and
   * id="b" on another give the value "a b".
   */
  private HashMap<QName, StringBuilder> attributesAccumulators = new HashMap<>();
  private ContentAccumulator piAccumulator;
  private ContentAccumulator commentsAccumulator;
  private boolean generatesCompletionFields;
  
  /**
   * Meant to run after parsing: it reads every accumulator and sets title and description from the
   * first range of their elements only.
   */
  public Document getLuceneDocument() {
    final Document luceneDocument = new Document();
    if (!commentsAccumulator.isEmpty()) {
      luceneDocument.add(new TextField("__xml_comment__", commentsAccumulator.createReader()));
    }
    if (!piAccumulator.isEmpty()) {
      luceneDocument.add(new TextField("__xml_processing_instruction__", piAccumulator.createReader()));
    }
    String titleStr = null;
    String descStr = null;
    final Set<QName> elems = elementsAccumulators.keySet();
    for (QName qName : elems) {
      if (logger.isDebugEnabled()) {
        logger.debug("Creating field for " + qName);
      }
      final ContentAccumulator acc = elementsAccumulators.get(qName);
      if (!acc.isEmpty()) {
        switch (acc.getStorageType()) {
        case INDEX:
        case BOOST_RELEVANT:
          // Indexed but not stored, read lazily from the accumulated ranges.
          luceneDocument.add(new TextField(qName.getLocalName(), acc.createReader()));
          break;
        case STORE_AS_TITLE:
          // the title element content is also indexed in its own field, unless skimming
          if (!isSkimmingMode) {
            luceneDocument.add(new TextField(qName.getLocalName(), acc.createReader()));
          }
          final String title = acc.getFirstRangeContent();
          if (title != null) {
            // Attribute, processing instruction and comment chunks are removed from the title
            // before it is normalized and turned into title fields.
            titleStr = IgnorableChunksUtil.removeAttrsPIsAndCommentsAndNormalize(title);
            final List<Field> titleFields = getTextAndTermsFieldsForTitle(titleStr, true);
            titleFields.forEach(luceneDocument::add);
          }
          break;
        case STORE_AS_DESCRIPTION:
          // the description element content is also indexed in its own field, unless skimming
          if (!isSkimmingMode) {
            luceneDocument.add(new TextField(qName.getLocalName(), acc.createReader()));
          }
          final String description = acc.getFirstRangeContent();
          if (description != null) {
            descStr = IgnorableChunksUtil.removeAttrsPIsAndCommentsAndNormalize(description);
            // shorten the stored description
            luceneDocument.add(new StringField("__desc__", 
                trimToWordBoundary(descStr, FieldConstants.DESCRIPTION_FIELD_LENGTH, true), Field.Store.YES));
          }
          break;
        default:
          logger.error("Should not get here. This is a programming error.");
        }
      }
    }
    
    // Attribute fields are named "@" plus the local name, so attributes with the same local name
    // in different namespaces produce separate fields with the same name.
    final Set<QName> attrs = attributesAccumulators.keySet();
    for (QName qName : attrs) {
      final StringBuilder value = attributesAccumulators.get(qName);
      luceneDocument.add(new TextField("@" + qName.getLocalName(), value.toString(), Field.Store.NO));
    }
    
    // Without a description element, a fallback description is computed from the title, and added
    // only if that result is not null.
    if (descStr == null) {
      Optional.ofNullable(computeDescriptionField(titleStr)).ifPresent(luceneDocument::add);
    }
    
    if (detectedRootLocalName != null) {
      luceneDocument.add(new StringField("__xml_root__", detectedRootLocalName, Field.Store.NO));
    }
    
    // The combined text field and its terms fields are added last, after all element and attribute
    // fields.
    getTextAndTermsFields("__text__").forEach(luceneDocument::add);
    
    return luceneDocument;
  }
  
  @Override
  protected boolean generatesCompletionFields() {
    return generatesCompletionFields;
  }

  private static final Logger logger = LoggerFactory.getLogger(XMLShredder.class.getName());
  
  private XMLAttributeFilter attributeFilter;
  private boolean collectDescriptionFromComments = false;
  private int maxDescLengthForTests = -1;
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    
    // The first element seen is the root; its local name and namespace are kept for configuration
    // and for the __xml_root__ field.
    boolean isRoot = false;
    if (detectedRootLocalName == null) {
      detectedRootLocalName = localName;
      isRoot = true;
    }
    if (detectedRootNamespace == null) {
      detectedRootNamespace = uri;
    }
    
    // Configuration must be in place before the attribute filter and storage type provider are
    // used further down in this method.
    if (isRoot) {
      setConfiguration(shredderConfigurationProvider.getConfiguration(atts, detectedRootLocalName, detectedRootNamespace,
          detectedDTDPublicId, detectedDTDSystemId, systemId));
    }
    
    // we add a space break no matter if it will be added onto to a past item's text, 
    // or to a new item; the latter occurs if no text in the past element.
    addSpaceBreak();
    
    if (logger.isDebugEnabled()) {
      logger.debug("Starting element " + localName 
          + " # " + TextSearchURIUtil.maskPasswords(uri) + " " + qName);
    }
    
    // The name and the current buffer length are pushed as a pair; endElement pops both to find
    // the text range this element spans.
    qNameStack.push(new QName(localName, uri));
    stIndexStack.push(rawContent.length());
    
    final int length = atts.getLength();
    if (length > 0 && !isSkimmingMode) {
      StringBuilder attrsContent = null;
      for (int i = 0; i < length; i++) {
        boolean accepted;
        if (attributeFilter != null) {
          accepted = attributeFilter.accepts(uri, localName, qName, atts, i);
        } else {
          accepted = true;
        }
        if (accepted) {
          // Each accepted attribute adds its qualified name and value, for example lang="en" adds
          // "lang en ", and the whole group goes between two ignorable markers.
          if (attrsContent == null) {
            attrsContent = new StringBuilder();
          }
          final String av = atts.getValue(i);
          attrsContent.append(atts.getQName(i));
          attrsContent.append(' ');
          attrsContent.append(av);
          attrsContent.append(' ');
          final QName aqn = new QName(atts.getLocalName(i), atts.getURI(i));
          StringBuilder attrBuilder = attributesAccumulators.get(aqn);
          if (attrBuilder == null) {
            attrBuilder = new StringBuilder();
            attributesAccumulators.put(aqn, attrBuilder);
          } else {
            attrBuilder.append(' ');
          }
          attrBuilder.append(av);
        }
      }
      if (attrsContent != null) {
        rawContent.append(IGNORABLE_MARKER);
        rawContent.append(attrsContent);
        rawContent.append(IGNORABLE_MARKER);
      }
    }
    
    // With no storage provider, every element is indexed, even in skimming mode.
    XMLElementStorageProvider.StorageType storageType = XMLElementStorageProvider.StorageType.INDEX;
    if (storageTypeProvider != null) {
      storageType = storageTypeProvider.getStorageType(uri, localName, qName, atts);
      // Skimming keeps only title and description elements; all other types become DISCARD.
      if (isSkimmingMode && 
          storageType != XMLElementStorageProvider.StorageType.STORE_AS_DESCRIPTION && 
          storageType != XMLElementStorageProvider.StorageType.STORE_AS_TITLE) {
        // do not index content, except for description and title elements
        storageType = XMLElementStorageProvider.StorageType.DISCARD;
      }
      // Outside skimming, allElementsToFields turns DISCARD back into INDEX so that every element
      // with text gets its own field.
      if (!isSkimmingMode && 
          allElementsToFields && 
          storageType == XMLElementStorageProvider.StorageType.DISCARD) {
        storageType = XMLElementStorageProvider.StorageType.INDEX;
      }
    }
    storageStack.push(storageType);
  }
  
  private void addSpaceBreak() {
    addSpaceBreak(rawContent);
    if ((collectDescriptionFromComments || collectDescriptionFromText) && !isCollectedDescription()) {
      addSpaceBreak(longDesc);
    }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // we get a space break at the end of element, to make the 2 texts separated
    addSpaceBreak();
    // The range runs from the element's start to now, so it includes the text of nested elements
    // and the ignorable chunks inside them.
    final int stIndex = stIndexStack.pop();
    final int enIndex = rawContent.length();
    final QName q = qNameStack.pop();
    if (logger.isDebugEnabled()) {
      logger.debug("Ending element " + qName);
    }
    if (stIndex < enIndex) {
      if (logger.isDebugEnabled()) {
        logger.debug("There is text content.");
      }
      XMLElementStorageProvider.StorageType storageType = storageStack.pop();
      // A nested element with the same name as an outer open element is skipped because the outer
      // range already contains it; for p inside p, only the outer p records a range.
      if (!qNameStack.contains(q) && 
          storageType != XMLElementStorageProvider.StorageType.DISCARD) {
        // first time the qname has passed the stack
        ContentAccumulator acc = elementsAccumulators.computeIfAbsent(q, 
            k -> {
              // The storage type is fixed by the first element of a given name that creates the
              // accumulator; later elements with that name only add ranges.
              ContentAccumulator a = new ContentAccumulator(rawContent); 
              a.setStorageType(storageType);
              return a;
            }
        );
        acc.add(stIndex, enIndex);
      }
      // Checked after each element that has content, so parsing stops as soon as the title and
      // description elements have both closed.
      if (isSkimmingMode && hasCollectedTitleAndDescription()) {
        throw new SkimmingEndedException();
      }
    }
  }
  
  /**
   * Gives description 1 and title 2, so a total of 3 with exactly two accumulators means one of
   * each; two titles give 4 and two descriptions give 2.
   */
  private boolean hasCollectedTitleAndDescription() {
    boolean collected = false;
    if (elementsAccumulators.size() == 2) {
      final Collection<ContentAccumulator> accs = elementsAccumulators.values();
      int s = 0;
      for (ContentAccumulator acc : accs) {
        if (acc.getStorageType() == XMLElementStorageProvider.StorageType.STORE_AS_DESCRIPTION) {
          s ++;
        } else if (acc.getStorageType() == XMLElementStorageProvider.StorageType.STORE_AS_TITLE) {
          s += 2;
        }
      }
      // One title and one description.
      collected = s == 3;
    }
    return collected;
  }
  
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // All character data goes into the shared buffer, whatever the enclosing element's storage
    // type; discarding only means no range is recorded.
    this.rawContent.append(ch, start, length);
    if (collectDescriptionFromText) {
      appendDescription(ch, start, length);
    }
  }
  
  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    boolean isReviewPI = false;
    // Targets starting with "oxy_" are skipped, except "oxy_custom_start" whose data lacks the
    // oxy_content_highlight type, which is indexed like any other instruction.
    if (target.startsWith("oxy_")) {
      if (target.startsWith("oxy_custom_start")) {
        if (data.indexOf("type=\"oxy_content_highlight\"") != -1) {
          isReviewPI = true;
        }
      } else {
        isReviewPI = true;
      }
    }
    if (!isReviewPI) {
      // Target and data are wrapped in spaces and ignorable markers, so they stay apart from
      // nearby text and can later be removed from titles and descriptions.
      int stIndex = rawContent.length();
      rawContent.append(IGNORABLE_MARKER);
      rawContent.append(' ');
      rawContent.append(target);
      rawContent.append(' ');
      rawContent.append(data);
      rawContent.append(' ');
      rawContent.append(IGNORABLE_MARKER);
      int enIndex = rawContent.length();
      piAccumulator.add(stIndex, enIndex);
    }
  }
  
  @Override
  public void startDTD(String name, String publicId, String systemId) throws org.xml.sax.SAXException {
    // DTD identifiers arrive before the root element, so they are ready when startElement asks for
    // the configuration.
    detectedDTDPublicId = publicId;
    detectedDTDSystemId = systemId;
    inDtd = true;
  }
  
  private boolean inDtd = false;
  
  @Override
  public void endDTD() throws org.xml.sax.SAXException {
    inDtd = false;
  }
  
  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    // ignore comments in DTD
    if (!inDtd) {
      int stIndex = rawContent.length();
      rawContent.append(IGNORABLE_MARKER); // need to add some space break, in case it's adjacent to text
      rawContent.append(' ');
      rawContent.append(ch, start, length);
      rawContent.append(' ');
      rawContent.append(IGNORABLE_MARKER); // need to add some space break, in case it's adjacent to text
      int enIndex = rawContent.length();
      commentsAccumulator.add(stIndex, enIndex);
      // Comment text feeds the description only when configured to do so, using the same
      // appendDescription path as character data.
      if (collectDescriptionFromComments) {
        appendDescription(ch, start, length);
      }
    }
  }
  
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // The namespace URI goes into the buffer as an ignorable chunk, followed by a space break, so
    // it does not run into following text.
    rawContent.append(IGNORABLE_MARKER); // need to add a delimiter, in case it's adjacent to text
    rawContent.append(uri);
    rawContent.append(IGNORABLE_MARKER); // need to add a delimiter, in case it's adjacent to text
    addSpaceBreak(rawContent);  // need to add a space break, in case it's adjacent to text
  }
  
  public void setMaxDescLengthForTests(int maxDescLengthForTests) {
    this.maxDescLengthForTests = maxDescLengthForTests;
  }
  
  private String encoding = null;
  
  private boolean allElementsToFields;
  
  public String getEncoding() {
    return encoding;
  }
  
  @Override
  public void setDocumentLocator(Locator locator) {
    // Only the first locator's encoding is kept; a plain Locator leaves it null.
    if (encoding == null) {
      if (locator instanceof Locator2) {
        encoding = ((Locator2) locator).getEncoding();
      }
    }
  }
  
  /**
   * Sets whether all the elements having text in certain storage mode should be 
   * indexed in their own fields.
   * @param allElementsToFields true to use a field for each element which has certain storage mode
   */
  public void setAllElementsToFields(boolean allElementsToFields) {
    // Only takes effect outside skimming and when a storage type provider is set, since only then
    // is DISCARD turned back into INDEX.
    this.allElementsToFields = allElementsToFields;
  }
  
  
  /**
   * Read by the base class through generatesCompletionFields().
   */
  public void setGeneratesCompletionFields(boolean generatesCompletionFields) {
    this.generatesCompletionFields = generatesCompletionFields;
  }
}
