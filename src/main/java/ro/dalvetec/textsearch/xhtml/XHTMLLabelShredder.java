/*
 * Collects the text of each link with class "wh-label", including text in its descendants, and
 * turns every non-empty trimmed text into an unstored "label" field. elementStateStack holds one
 * state per open element, and descendants inherit IN_WH_LABEL. The buffer is flushed only when the
 * outermost label link closes.
 */
package ro.dalvetec.textsearch.xhtml;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.xml.IShredder;

public class XHTMLLabelShredder extends DefaultHandler implements IShredder {
	/** Logger for this class */
	private static final Logger logger = LoggerFactory.getLogger(XHTMLLabelShredder.class);

	private enum State {
		IN_WH_LABEL, NOT_WH_LABEL
	}

	private Deque<State> elementStateStack = new ArrayDeque<>();
	/**
	 * Label texts in document order; duplicates are kept, and each one becomes its own field.
	 */
	private List<String> labelsCollected = new ArrayList<>();
	private StringBuilder label = new StringBuilder();


	/*
	 * =============================================================
	 * XML event callbacks
	 * -------------------------------------------------------------
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		if (logger.isDebugEnabled()) {
			logger.debug("Starting element {} # {} {}", localName, TextSearchURIUtil.maskPasswords(uri), qName);
		}

		State elementState = State.NOT_WH_LABEL;
		// Once inside a label link, every descendant stays in label state whatever its name or
		// class.
		if (State.IN_WH_LABEL == elementStateStack.peekLast()) {
			elementState = State.IN_WH_LABEL;
		} else {
			String classAttributeValue = atts.getValue(XHTMLElementKeywords.CLASS_ATTRIBUTE);
			// The class attribute must equal "wh-label" exactly, so a link with several classes is
			// not matched.
			if (XHTMLElementKeywords.HYPERLINK.equals(localName) && XHTMLElementKeywords.WH_LAEBL_CLASS.equals(classAttributeValue)) {
				elementState = State.IN_WH_LABEL;
			}
		}

		elementStateStack.add(elementState);

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {

		if (elementStateStack.peekLast() == State.IN_WH_LABEL) {
			label.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Pops this element's state and finishes the label only when this element was in a label
		// and its parent is not. For example, for a wh-label link containing " Foo " followed by b
		// with "Bar", the result is "Foo Bar".
		if (elementStateStack.removeLast() == State.IN_WH_LABEL && elementStateStack.peekLast() != State.IN_WH_LABEL) {
			String text = label.toString().trim();
			if (!text.isEmpty()) {
				labelsCollected.add(text);
			}
			// Cleared even when the text was blank, so leftovers never leak into the next label.
			label.setLength(0);
		}
	}

	public List<Field> getDocumentFields() {
		List<Field> documentFields = new ArrayList<>();
		for (String label : labelsCollected) {
			// StringField indexes each label as one untokenized term and does not store it.
			documentFields.add(new StringField("label", label, Field.Store.NO));
		}
		return documentFields;
	}

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		/* We don't care */
	}
}
