package ro.dalvetec.textsearch.xml;

import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * A shredder that also receives the lexical events of the parsed document.
 * Only {@link #startDTD(String, String, String)} must be written, the other lexical
 * events are ignored unless a shredder overrides them.
 */
public interface IShredder extends LexicalHandler {

  /**
   * Ignored by default.
   */
  @Override
  default void endDTD() throws SAXException {
    // nothing to do
  }

  /**
   * Ignored by default.
   */
  @Override
  default void startEntity(String name) throws SAXException {
    // nothing to do
  }

  /**
   * Ignored by default.
   */
  @Override
  default void endEntity(String name) throws SAXException {
    // nothing to do
  }

  /**
   * Ignored by default.
   */
  @Override
  default void startCDATA() throws SAXException {
    // nothing to do
  }

  /**
   * Ignored by default.
   */
  @Override
  default void endCDATA() throws SAXException {
    // nothing to do
  }

  /**
   * Ignored by default.
   */
  @Override
  default void comment(char[] ch, int start, int length) throws SAXException {
    // nothing to do
  }
}
