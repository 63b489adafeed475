package ro.dalvetec.textsearch.xml;

import org.xml.sax.XMLReader;

/**
 * Creates the XML parsers used for indexing.
 */
public interface XMLParserFactory {

  /**
   * @return A new namespace aware XML reader.
   */
  XMLReader newXMLReader();

  /**
   * Creates a reader that shares a grammar cache.
   * 
   * @param grammarCache The grammar cache returned by a previous call, or <code>null</code>
   * to create a new one.
   * @return The reader and the grammar cache it uses.
   */
  XMLReaderBundle newXMLReaderWithGrammarCache(Object grammarCache);
}
