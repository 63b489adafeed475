package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

/**
 * Chooses the shredder configuration of a document from what is known when its root element starts.
 */
public interface XMLShredderConfigurationProvider {

  /**
   * Gets the configuration for a document.
   * 
   * @param rootAtts The attributes of the root element.
   * @param rootLocalName The local name of the root element.
   * @param rootNamespace The namespace of the root element.
   * @param dtdPublicId The public ID of the DTD, may be <code>null</code>.
   * @param dtdSystemId The system ID of the DTD, may be <code>null</code>.
   * @param systemId The system ID of the document.
   * @return The configuration.
   */
  XMLShredderConfiguration getConfiguration(Attributes rootAtts, String rootLocalName,
      String rootNamespace, String dtdPublicId, String dtdSystemId, String systemId);
}
