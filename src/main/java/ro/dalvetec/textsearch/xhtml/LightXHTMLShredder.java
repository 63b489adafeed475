/*
 * Builds a raw text buffer from an XHTML parse and records, per element name, the character ranges
 * that headings, emphasis and the meta description cover, then turns them into Lucene fields.
 * startElement pushes three values onto parallel stacks: the current length of rawContent, the
 * element's QName and its storage type. characters appends non-blank text. endElement pops all
 * three stacks, appends separators and the ETX fence, and adds the closed range to a
 * ContentAccumulator keyed by QName. The storage configuration is installed on the first
 * startElement if none was set. getDocumentFields reads the accumulators and must run after the
 * whole document has been parsed.
 */
package ro.dalvetec.textsearch.xhtml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.shredder.AbstractShredderBase;
import ro.dalvetec.textsearch.xml.ContentAccumulator;
import ro.dalvetec.textsearch.xml.IgnorableChunksUtil;
import ro.dalvetec.textsearch.xml.QName;
import ro.dalvetec.textsearch.xml.XMLElementStorageProvider;
import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * A light XHTML shredder which stores field information for a few set of elements: H1-H6, B, STRONG, EM, I and U. 
 * 
 *
 */
public class LightXHTMLShredder extends AbstractShredderBase {

	/**
	 * Logger instance
	 */
	private static final Logger logger = LoggerFactory.getLogger(LightXHTMLShredder.class);
	
	/** Specifies when the end marker ETX should be appended (together with a token separator). */
	private boolean hadContent = false;
	
	/** These elements should be separated from the next elements by the ETX character. */
	private static final List<String> fencedElements; static {
		// Local names after which an ETX marker and a space break are appended, but only when text
		// arrived since the previous marker.
		List<String> aList = Arrays.asList(
				"h1", "h2", "h3", "h4", "h5", "h6",	"div", "description", "title", "a"
		);
		fencedElements = Collections.unmodifiableList(aList);
	}
	
	/**
	 * XHTML storage type provider which boosts headings and emphasized elements and discards everything else.
	 * 
	 *
	 */
	private class LightXHTMLStorageTypeProvider extends XHTMLElementStorageTypeProvider
	{
		/**
		 * Registers the six headings plus b, strong, em, i and u as BOOST_RELEVANT, so their text
		 * goes into per-element boosted fields.
		 */
		public LightXHTMLStorageTypeProvider() {
			super();
			map.put(XHTMLElementKeywords.H1, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.H2, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.H3, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.H4, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.H5, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.H6, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.BOLD, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.STRONG, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.EMPHASIS, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.ITALIC, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
			map.put(XHTMLElementKeywords.UNDELINE, XMLElementStorageProvider.StorageType.BOOST_RELEVANT);
		}
		
		/**
		 * Looks up by local name only, ignoring namespace, prefixed name and attributes. Any name
		 * not in the map, such as "p", becomes DISCARD and is never recorded in an accumulator.
		 */
		@Override
		public XMLElementStorageProvider.StorageType getStorageType(String uri, String localName,
				String qName, Attributes atts) {
			XMLElementStorageProvider.StorageType st = map.get(localName);
			if (st == null) {
				st = XMLElementStorageProvider.StorageType.DISCARD;
			}
			return st;
		}
	}
	
	/**
	 * Configuration for the {@link LightXHTMLShredder}
	 * 
	 *
	 */
	private class LightXHTMLShredderConfiguration extends XMLShredderConfiguration
	{
		/**
		 * Only the storage type provider is customised; description length and description
		 * collection come from the base configuration.
		 */
		public LightXHTMLShredderConfiguration() {
			setStorageTypeProvider(new LightXHTMLStorageTypeProvider());
		}
	}
	
	/**
	 * Constructor.
	 * @param systemId - the system id of the document.
	 */
	public LightXHTMLShredder(String systemId)
	{
		this.systemId = systemId;
	}
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes atts) throws SAXException {
		
		// Installs the light configuration lazily on the first element if setConfiguration was not
		// called before parsing.
		if (storageTypeProvider == null) {
			setConfiguration(new LightXHTMLShredderConfiguration());
		}
		
		logger.debug("Starting element {} # {} {}", localName, TextSearchURIUtil.maskPasswords(uri), qName);
		
		// Start offset of this element's text; endElement pairs it with the length at close to
		// form the element's range.
		stIndexStack.push(rawContent.length());
		qNameStack.push(new QName(localName, uri));
		XMLElementStorageProvider.StorageType storageType = XMLElementStorageProvider.StorageType.DISCARD;
		if (storageTypeProvider != null) {
			storageType = storageTypeProvider.getStorageType(uri, localName, qName, atts);			
		}
		boolean isMetaDescription = false;
		// For a meta element with name="description", the content attribute is appended to the raw
		// text. This gives the otherwise empty meta element a non-empty range, and the
		// STORE_AS_DESCRIPTION entry then makes that range the description.
		if (XHTMLElementKeywords.META.equals(localName)) {
			// This may be meta description
			String nameAttributeValue = atts.getValue(XHTMLElementKeywords.NAME_ATTRIBUTE);
			if (XHTMLElementKeywords.META_DESCRIPTION.equals(nameAttributeValue)) {
				rawContent.append(atts.getValue(XHTMLElementKeywords.CONTENT_ATTRIBUTE));
				isMetaDescription = true;
			}
		}
		if (isMetaDescription) {
			storageStack.push(XMLElementStorageProvider.StorageType.STORE_AS_DESCRIPTION);
		} else {
			storageStack.push(storageType);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		StringBuilder sb = new StringBuilder();
		sb.append(ch, start, length);
		// Whitespace-only chunks, such as indentation between tags, are dropped entirely;
		// non-blank chunks are kept with their surrounding whitespace.
		if (!sb.toString().trim().isEmpty()) {
			rawContent.append(sb.toString());
			hadContent |= true;
			if (collectDescriptionFromText) {
				appendDescription(ch, start, length);
			}
		}
	}

	/**
	 * Mirrors every separator into longDesc while a description is still being gathered from text,
	 * so that words from adjacent elements are not glued together there either.
	 */
	@Override
	protected void addSpaceBreak(StringBuilder rawContent) {
		super.addSpaceBreak(rawContent);
		if (collectDescriptionFromText && ! isCollectedDescription()) {
			super.addSpaceBreak(longDesc);
		}
	}

	@Override
	public void endElement(String uri, String localName,
			String qName) throws SAXException {
		// The break is appended before enIndex is taken, so the recorded range includes the
		// trailing separator. The ETX marker is appended afterwards and falls outside the range.
		addSpaceBreak(rawContent);
		final int stIndex = stIndexStack.pop();
		final int enIndex = rawContent.length();
		addEndOfTextMarker(localName);
		logger.debug("Ending element {}", qName);
		QName q = qNameStack.pop();
		XMLElementStorageProvider.StorageType storageType = storageStack.pop();
		// Records the range only when it is non-empty, no equal QName is still open (for nested b
		// inside b, only the outer one counts, which avoids duplicated text) and the type is not
		// DISCARD.
		if (stIndex < enIndex && !qNameStack.contains(q) && storageType != XMLElementStorageProvider.StorageType.DISCARD) {
			// One accumulator per QName; its storage type is fixed by the first recorded
			// occurrence, and later occurrences only add ranges.
			ContentAccumulator acc = elementsAccumulators.computeIfAbsent(q, k->{
				ContentAccumulator a = new ContentAccumulator(rawContent);
				a.setStorageType(storageType);
				return a;
			});
			
			acc.add(stIndex, enIndex);
		}
	}

	/**
	 * An empty fenced element, or two consecutive fenced elements with no text between them, yield
	 * a single marker at most, because hadContent is reset here.
	 */
	private void addEndOfTextMarker(String localName) {
		if (fencedElements.contains(localName) && hadContent) {
			rawContent.append(END_OF_TEXT);
			addSpaceBreak(rawContent);
			hadContent = false;
		}
	}

	/**
	 * Replaces only these three settings and keeps the rest of the inherited state untouched.
	 */
	@Override
	protected void setConfiguration(XMLShredderConfiguration config) {
		this.storageTypeProvider = config.getStorageTypeProvider();
		this.maxDescLength = config.getMaxDescLength();
		this.collectDescriptionFromText = config.isCollectDescriptionFromText();
	}

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		// Keeps the DTD public and system identifiers for later use.
		detectedDTDPublicId = publicId;
		detectedDTDSystemId = systemId;
	}

	/**
	 * Boosted elements become tokenized fields named after the element. For a title, the first
	 * range is normalized and also yields title text and term fields. For a description, the first
	 * range is normalized and stored untokenized as "__desc__".
	 */
	public List<Field> getDocumentFields() {
		List<Field> documentFields = new ArrayList<>();
		String titleStr = null;
		String descStr = null;
		Set<QName> elems = elementsAccumulators.keySet();
		for ( QName qName : elems) {
			ContentAccumulator acc = elementsAccumulators.get(qName);
			if (!acc.isEmpty()) {
				switch (acc.getStorageType()) {
				case BOOST_RELEVANT:
					documentFields.add(new TextField(qName.getLocalName(), acc.createReader()));
					break;
				case STORE_AS_TITLE:
					documentFields.add(new TextField(qName.getLocalName(), acc.createReader()));
					String title = acc.getFirstRangeContent();
					if (title != null) {
						titleStr = IgnorableChunksUtil.normalize(normalizer, title);
						documentFields.addAll(getTextAndTermsFieldsForTitle(titleStr, false));
					}
					break;
				case STORE_AS_DESCRIPTION:
					String description = acc.getFirstRangeContent();
					if (description != null) {
						descStr = IgnorableChunksUtil.normalize(normalizer, description);
						documentFields.add(new StringField("__desc__", descStr, Field.Store.YES));
					}
					break;
				default:
					logger.error("Should not get here. This is a programming error.");
				}
			}
		}
		
		// Falls back to a computed description only when no meta description produced one; a null
		// result adds nothing.
		if (descStr == null) {
			// Check if other description should be computed.
			Optional.ofNullable(computeDescriptionField(titleStr)).ifPresent(documentFields::add);
		}
		
		// The full-text fields come last, after all element-specific ones.
		documentFields.addAll(getTextAndTermsFields("text"));
		return documentFields;
	}
	
	/**
	 * Removes every ETX fence from the stored form of the raw content.
	 */
	@Override
	protected String processRawContentBeforeStore(String rawContent) {
		return rawContent.replace(String.valueOf(END_OF_TEXT), "");
	}

	@Override
	protected boolean generatesCompletionFields()
	{
		return true;
	}

}
