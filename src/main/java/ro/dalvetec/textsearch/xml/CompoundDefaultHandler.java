/*
 * Lets one SAX parse feed two content handlers. Each content event is forwarded with the same
 * arguments, first to one handler and then to the other. If the first handler throws, the second
 * never sees that event, and the exception goes on to the parser. Error, DTD and entity-resolution
 * callbacks are not overridden, so they get DefaultHandler's own behavior and reach neither
 * handler.
 */
package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sends every content event to two handlers: first to the first one, then to the second one.
 */
public class CompoundDefaultHandler extends DefaultHandler {

  /**
   * Swapping the two handlers changes which one sees each event first.
   */
  private final DefaultHandler first;
  private final DefaultHandler second;

  /**
   * Constructor.
   * 
   * @param first The handler that receives the events first.
   * @param second The handler that receives the events after the first one.
   */
  public CompoundDefaultHandler(DefaultHandler first, DefaultHandler second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Both handlers get the same locator, so each one reads the same parse position.
   */
  @Override
  public void setDocumentLocator(Locator locator) {
    first.setDocumentLocator(locator);
    second.setDocumentLocator(locator);
  }

  @Override
  public void startDocument() throws SAXException {
    first.startDocument();
    second.startDocument();
  }

  @Override
  public void endDocument() throws SAXException {
    first.endDocument();
    second.endDocument();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    first.startPrefixMapping(prefix, uri);
    second.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    first.endPrefixMapping(prefix);
    second.endPrefixMapping(prefix);
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
    first.startElement(uri, localName, qName, atts);
    second.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    first.endElement(uri, localName, qName);
    second.endElement(uri, localName, qName);
  }

  /**
   * Both handlers get the same buffer and range, and a SAX parser may reuse that buffer after the
   * call, so each handler must copy any text it keeps.
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    first.characters(ch, start, length);
    second.characters(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    first.ignorableWhitespace(ch, start, length);
    second.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    first.processingInstruction(target, data);
    second.processingInstruction(target, data);
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    first.skippedEntity(name);
    second.skippedEntity(name);
  }
}
