package ro.dalvetec.textsearch.docbook4;

import java.util.Set;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for DocBook 4 documents (no namespace).
 */
public class Docbook4ShredderConfiguration extends XMLShredderConfiguration {

  /**
   * Constructor.
   */
  public Docbook4ShredderConfiguration() {
    setTitleAndDescriptionNames(null, Set.of("abstract"));
  }
}
