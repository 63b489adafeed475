package ro.dalvetec.textsearch.xml;

import java.io.StringReader;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * XML options that parse with Apache Xerces and resolve entities through the catalog of
 * {@link CatalogResolverFactoryForTests}. The parser is reused.
 */
public class XMLOptionsForTests extends XMLOptions {

  /**
   * Creates Xerces SAX parsers, namespace aware and not validating (the Xerces defaults).
   */
  private static final class XercesParserFactory implements XMLParserFactory {

    @Override
    public XMLReader newXMLReader() {
      return withCatalogResolver(new SAXParser());
    }

    @Override
    public XMLReaderBundle newXMLReaderWithGrammarCache(Object grammarCache) {
      // A cache passed in must be a Xerces XMLGrammarPool, or the cast throws ClassCastException.
      // A null starts a new pool, which is returned in the bundle so later readers can share it.
      XMLGrammarPool grammarPool =
          grammarCache != null ? (XMLGrammarPool) grammarCache : new XMLGrammarPoolImpl();
      return new XMLReaderBundle(withCatalogResolver(new SAXParser(null, grammarPool)), grammarPool);
    }

    /**
     * Sets an entity resolver that asks the catalog and reads what it does not resolve as empty.
     */
    private static XMLReader withCatalogResolver(XMLReader reader) {
      EntityResolver catalogResolver = CatalogResolverFactoryForTests.getInstance().getResolver();
      reader.setEntityResolver((publicId, systemId) -> {
        InputSource is = catalogResolver.resolveEntity(publicId, systemId);
        // Entities the catalog does not resolve are read as empty text instead of being fetched.
        // The system ID is kept so that relative references inside still resolve.
        if (is == null) {
          is = new InputSource(new StringReader(""));
          is.setSystemId(systemId);
        }
        return is;
      });
      return reader;
    }
  }

  /**
   * Constructor.
   */
  public XMLOptionsForTests() {
    super(new XercesParserFactory(), true, false);
  }
}
