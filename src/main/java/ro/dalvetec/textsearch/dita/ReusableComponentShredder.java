package ro.dalvetec.textsearch.dita;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.StoredTextField;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;

/**
 * Collects the reusable components of a DITA topic: every element with an <code>id</code>,
 * the target of a content reference. Each one becomes a Lucene document.
 */
public class ReusableComponentShredder extends DefaultHandler {

  /**
   * An element being read.
   */
  private static final class OpenElement {
    /** The id of the topic (or root) this element is or is inside of. */
    private final String topicId;
    /** The component started by this element, <code>null</code> when it has no id. */
    private final Component component;

    private OpenElement(String topicId, Component component) {
      this.topicId = topicId;
      this.component = component;
    }
  }

  /**
   * A reusable component being collected.
   */
  private static final class Component {
    private final String path;
    private final String qName;
    private final String cls;
    private final StringBuilder text = new StringBuilder();

    private Component(String path, String qName, String cls) {
      this.path = path;
      this.qName = qName;
      this.cls = cls;
    }
  }

  private final Deque<OpenElement> elementsStack = new ArrayDeque<>();
  private final List<Component> openComponents = new ArrayList<>();
  private final List<Document> documents = new ArrayList<>();
  private final Normalizer normalizer = new Normalizer();
  private Locator locator;

  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    addSpaceBreaks();
    String id = atts.getValue("id");
    String cls = atts.getValue("class");
    OpenElement parent = elementsStack.peekLast();
    // The root and the topics are the elements whose ids the other ids are relative to.
    boolean isTopic = parent == null || (cls != null && cls.contains(" topic/topic "));
    String topicId = isTopic ? id : parent.topicId;

    Component component = null;
    if (id != null) {
      String systemId = locator != null ? locator.getSystemId() : null;
      String path = (systemId != null ? systemId : "") + "#"
          + (isTopic || topicId == null ? id : topicId + "/" + id);
      component = new Component(path, qName, cls != null ? cls : "");
      openComponents.add(component);
    }
    elementsStack.addLast(new OpenElement(topicId, component));
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    addSpaceBreaks();
    Component component = elementsStack.removeLast().component;
    if (component != null) {
      openComponents.remove(component);
      documents.add(createDocument(component));
    }
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    for (Component component : openComponents) {
      component.text.append(ch, start, length);
    }
  }

  /**
   * Separates the text of adjacent elements.
   */
  private void addSpaceBreaks() {
    for (Component component : openComponents) {
      int len = component.text.length();
      if (len > 0 && !Character.isWhitespace(component.text.charAt(len - 1))) {
        component.text.append(' ');
      }
    }
  }

  private Document createDocument(Component component) {
    String text = component.text.toString();
    Document doc = new Document();
    doc.add(new StringField(FieldConstants.REUSABLE_COMPONENT_TYPE_FIELD, "true", Field.Store.NO));
    doc.add(new TextField(FieldConstants.REUSABLE_COMPONENT_PATH_FIELD, component.path, Field.Store.YES));
    doc.add(new StringField(FieldConstants.REUSABLE_COMPONENT_QNAME_FIELD, component.qName, Field.Store.YES));
    doc.add(new StringField(FieldConstants.REUSABLE_COMPONENT_CLASS_FIELD, component.cls, Field.Store.YES));
    doc.add(new StringField(FieldConstants.REUSABLE_COMPONENT_DESCRIPTION_FIELD,
        TrimUtil.extractDescription(normalizer, text, FieldConstants.DESCRIPTION_FIELD_LENGTH), Field.Store.YES));
    doc.add(new StoredTextField(FieldConstants.RAW_TEXT_FIELD, text));
    return doc;
  }

  /**
   * @return The documents of the reusable components, in the order their elements end.
   */
  public List<Document> getLuceneDocuments() {
    return documents;
  }
}
