/*
 * Extracts the breadcrumb trail of an XHTML page as a JSON array. statesStack holds one state per
 * open element, and descendants of a div with class "wh_breadcrumb" inherit the BREADCRUMB state.
 * Inside that div, each link's href and non-blank text are collected. When the link closes, the
 * pair is saved with the page's path-to-root prefix (from a wh-path2root meta) removed.
 * getDocumentField serializes the pairs, skipping "Home", into the stored field "__breadcrumb__".
 */
package ro.dalvetec.textsearch.xhtml;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.MessageFormat;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.xml.IShredder;

public class XHTMLBreadcrumbShredder extends DefaultHandler implements IShredder {

	private static final Logger logger = LoggerFactory.getLogger(XHTMLBreadcrumbShredder.class);

	/**
	 * A crumb whose title is exactly this text is left out of the JSON.
	 */
	private static final String HOME = "Home";

	/**
	 * In MessageFormat, the quoted braces are literal, so the output looks like {"title":
	 * "Guide","relativePath": "guide/a.html"}. Both arguments arrive already JSON-quoted from
	 * toJSON.
	 */
	private static final String JSON_OBJECT_TEMPLATE = "\'{\'\"title\": {0},\"relativePath\": {1}\'}\'";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Title to relative path, in document order. A repeated title overwrites the path but keeps
	 * its first position.
	 */
	private Map<String, String> breadcrumbAccumulator = new LinkedHashMap<>();
	private String currentDocumentTitle = "";
	private String currentDocumentPath = "";
	/**
	 * Taken from the wh-path2root meta; it only affects links that close after that meta has been
	 * seen.
	 */
	private String currentDocumentPathToRoot = "";
	/**
	 * True only between the start and end of a breadcrumb link that has an href.
	 */
	private boolean shouldCollectCharacters = false;

	/*
	 * =============================================================
	 * States stuff
	 * -------------------------------------------------------------
	 */
	private static enum State {

		BREADCRUMB, NOT_BREADCRUMB
	}

	protected final Deque<State> statesStack = new LinkedList<>();

	/*
	 * =============================================================
	 * XML event callbacks
	 * -------------------------------------------------------------
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		if (logger.isDebugEnabled()) {
			logger.debug("Starting element localName {} # {} {}", localName, TextSearchURIUtil.maskPasswords(uri),
					qName);
		}

		if (XHTMLElementKeywords.META.equals(localName)) {
			String nameAttributeValue = atts.getValue(XHTMLElementKeywords.NAME_ATTRIBUTE);
			if (XHTMLElementKeywords.WH_PATH2ROOT_VALUE.equals(nameAttributeValue)) {
				currentDocumentPathToRoot = atts.getValue(XHTMLElementKeywords.CONTENT_ATTRIBUTE);
			}
		}

		State state = State.NOT_BREADCRUMB;
		// Children of a breadcrumb element inherit its state; only a link inside it starts text
		// collection.
		if (statesStack.peekLast() == State.BREADCRUMB) {
			state = State.BREADCRUMB;
			if (XHTMLElementKeywords.HYPERLINK.equals(localName)) {
				shouldCollectCharacters = true;
				currentDocumentPath = atts.getValue(XHTMLElementKeywords.HYPERLINK_ATTRIBUTE);
				// A link without href collects no text, and endElement then just pops its state.
				if (currentDocumentPath == null) {
					shouldCollectCharacters = false;
				}
			}
		} else if (XHTMLElementKeywords.DIV.equals(localName)) {
			String classAttributeValue = atts.getValue(XHTMLElementKeywords.CLASS_ATTRIBUTE);
			if (XHTMLElementKeywords.WH_BREADCRUMB_VALUE.equals(classAttributeValue)) {
				state = State.BREADCRUMB;
			}
		}
		statesStack.add(state);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text in elements nested inside the link is also collected, because they inherit
		// BREADCRUMB. Blank chunks are skipped.
		if (shouldCollectCharacters && statesStack.peekLast() == State.BREADCRUMB) {
			StringBuilder sb = new StringBuilder();
			sb.append(ch, start, length);
			if (!sb.toString().trim().isEmpty()) {
				currentDocumentTitle += sb.toString();
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (XHTMLElementKeywords.HYPERLINK.equals(localName) && statesStack.peekLast() == State.BREADCRUMB) {
			if (currentDocumentPath == null) {
				statesStack.removeLast();
				return;
			}
			// Removes every occurrence of the path-to-root prefix. For example, href
			// "../../guide/a.html" with prefix "../../" is stored as "guide/a.html".
			currentDocumentPath = currentDocumentPath.replace(currentDocumentPathToRoot, "");
			breadcrumbAccumulator.put(currentDocumentTitle, currentDocumentPath);
			// Reset so that the next link starts with an empty title and path.
			currentDocumentTitle = "";
			currentDocumentPath = "";
			shouldCollectCharacters = false;
		}
		statesStack.removeLast();
	}

	public Field getDocumentField() {
		// An empty trail is stored as an empty JSON array rather than omitted.
		if (breadcrumbAccumulator.isEmpty()) {
			return new StoredField("__breadcrumb__", "[]");
		}
		String breadcrumbJSON = buildBreadcrumbJSON(breadcrumbAccumulator);
		return new StoredField("__breadcrumb__", breadcrumbJSON);
	}

	private String buildBreadcrumbJSON(Map<String, String> breadcrumbAccumulator) {
		// When every entry is "Home", this also yields "[]".
		String json = breadcrumbAccumulator.entrySet().stream().filter(entry -> !HOME.equals(entry.getKey()))
				.map(entry -> {
					String breadCrumbTitle = toJSON(entry.getKey());
					return MessageFormat.format(JSON_OBJECT_TEMPLATE, breadCrumbTitle, toJSON(entry.getValue()));
				}).collect(Collectors.joining(",", "[", "]"));

		return json;
	}

	/**
	 * Uses Jackson to produce a quoted, escaped JSON string; on failure it logs and returns an
	 * empty string.
	 */
	private String toJSON(String value) {
		try {
			return MAPPER.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			logger.error("Could not write breadcrumb title to JSON: {}", value, e);
			return "";
		}
	}

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		/* We don't care */
	}
}
