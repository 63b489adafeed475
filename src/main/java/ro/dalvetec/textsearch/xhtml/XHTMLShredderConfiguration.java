/*
 * Gives (X)HTML documents the XML shredder settings with XHTML element storage types; the other
 * settings keep their base defaults.
 */
package ro.dalvetec.textsearch.xhtml;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for (X)HTML documents.
 */
public class XHTMLShredderConfiguration extends XMLShredderConfiguration {

  /**
   * Constructor.
   */
  public XHTMLShredderConfiguration() {
    setStorageTypeProvider(new XHTMLElementStorageTypeProvider());
  }
}
