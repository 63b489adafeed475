/*
 * Sets up XML shredding for DocBook 5 documents by passing the DocBook namespace and the abstract
 * element name to the inherited title and description setup.
 */
package ro.dalvetec.textsearch.docbook5;

import java.util.Set;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for DocBook 5 documents.
 */
public class Docbook5ShredderConfiguration extends XMLShredderConfiguration {

  /**
   * The DocBook 5 namespace.
   */
  private static final String DOCBOOK_NS = "http://docbook.org/ns/docbook";

  /**
   * Constructor.
   */
  public Docbook5ShredderConfiguration() {
    // The DocBook 4 configuration passes null here; this one passes the DocBook 5 namespace
    // together with the same abstract name.
    setTitleAndDescriptionNames(DOCBOOK_NS, Set.of("abstract"));
  }
}
