/*
 * Sits between a SAX parser and a pair of delegate handlers, and drops every event that falls
 * inside an element chosen by FilterRules. Each start tag pushes a state onto statesStack and each
 * end tag pops it. An event is forwarded only when the top state is NORMAL. An element is marked
 * IGNORING when it matches a rule or when its parent is already IGNORING, so a matched element's
 * whole subtree is removed. Start and end calls must be balanced, as a parser delivers them.
 * Document-level events meet an empty stack and are forwarded.
 */
package ro.dalvetec.textsearch.xml;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Filters chars, but only when this can be done elementwise.
 * 
 */
public class ElementsFilter extends DefaultHandler implements LexicalHandler{

  /**
   * Receives the forwarded lexical events (DTD, entities, CDATA, comments), while
   * delegateContentHandler receives the content events.
   */
  private LexicalHandler delegateLexicalHandler;
  private ContentHandler delegateContentHandler;
  
  /**
   * The filtering state of an element.
   */
  private enum State { NORMAL, IGNORING };
  
  /**
   * Stack for keeping the states. The top of the stack contains the state of
   * last element.
   */
  protected final Deque<State> statesStack = new LinkedList<State>();

  private FilterRules filterRules;

  public ElementsFilter(ContentHandler delegateContentHandler, LexicalHandler delegateLexicalHandler,
      List<String> tagsAndClassesToIgnore) {
    this.delegateLexicalHandler = delegateLexicalHandler;
    this.delegateContentHandler = delegateContentHandler;
    filterRules = new FilterRules(tagsAndClassesToIgnore);
  }

  /**
   * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    
    if (!isInIgnorableContext())
    {
      delegateContentHandler.endElement(namespaceURI, localName, qName);
    }
    // The check runs before the pop, so it sees the element's own state. An ignored element's end
    // tag is therefore suppressed just as its start tag was.
    statesStack.removeLast();
  }

  /**
   * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
   */
  @Override
  public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException {

    // Looked up by the unqualified name "class"; null when the element has none.
    String classNameValue = atts.getValue("class");
    State state = State.NORMAL;

    // Example: with rule "div.nav", <div class="nav main"> is pushed as IGNORING, and so is its
    // <p> child, because the top of the stack is IGNORING.
    if (!filterRules.shouldIgnore(localName, classNameValue) && !isInIgnorableContext())
    {
      delegateContentHandler.startElement(namespaceURI, localName, qName, atts);
    }
    else
    {
      state = State.IGNORING;
    }
    
    statesStack.addLast(state);
  }
  
  /**
   * peekLast returns null on an empty stack, so outside any element this is false and events pass
   * through.
   */
  private boolean isInIgnorableContext()
  {
    return State.IGNORING == statesStack.peekLast();
  }
  
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // SAX delivers startPrefixMapping before its element's start tag and endPrefixMapping after
    // its end tag. Both are therefore checked against the enclosing element's state, and they stay
    // paired.
    if (!isInIgnorableContext())
    {
      delegateContentHandler.startPrefixMapping(prefix, uri);
    }
  }
  
  @Override
  public void characters(char[] ch, int start, int length)
      throws SAXException {
    // Text is dropped whole, per call. Filtering happens only at element boundaries, never inside
    // a chunk of characters.
    if (!isInIgnorableContext())
    {
      delegateContentHandler.characters(ch, start, length);
    }
  }
  
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateContentHandler.ignorableWhitespace(ch, start, length);
    }
  }
  
  @Override
  public void skippedEntity(String name) throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateContentHandler.skippedEntity(name);
    }
  }
  /******  LexicalHandler methods *******************************/
  
  /**
   * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void startDTD(String name, String publicId, String systemId)
      throws SAXException {
    // DTD events are forwarded with no state check; unlike the other lexical events, they are not
    // filtered.
    delegateLexicalHandler.startDTD(name, publicId, systemId);
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#endDTD()
   */
  @Override
  public void endDTD() throws SAXException {
    delegateLexicalHandler.endDTD();
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
   */
  @Override
  public void startEntity(String name) throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateLexicalHandler.startEntity(name);
    }
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
   */
  @Override
  public void endEntity(String name) throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateLexicalHandler.endEntity(name);
    }
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#startCDATA()
   */
  @Override
  public void startCDATA() throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateLexicalHandler.startCDATA();
    }  
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#endCDATA()
   */
  @Override
  public void endCDATA() throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateLexicalHandler.endCDATA();
    }  
  }

  /**
   * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
   */
  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateLexicalHandler.comment(ch, start, length);
    } 
  }
  
  
  @Override
  public void setDocumentLocator(Locator locator) {
    // Called before startDocument while the stack is still empty, so the locator always reaches
    // the delegate.
    if (!isInIgnorableContext())
    {
      delegateContentHandler.setDocumentLocator(locator);
    }
  }
  
  @Override
  public void startDocument() throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateContentHandler.startDocument();
    }
  }
  
  @Override
  public void endDocument() throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateContentHandler.endDocument();
    }
  }
  
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateContentHandler.endPrefixMapping(prefix);
    }
  }
  
  @Override
  public void processingInstruction(String target, String data)
      throws SAXException {
    if (!isInIgnorableContext())
    {
      delegateContentHandler.processingInstruction(target, data);
    }
  }
  
  
  
  
}
