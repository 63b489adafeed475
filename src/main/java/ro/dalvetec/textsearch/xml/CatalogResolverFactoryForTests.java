package ro.dalvetec.textsearch.xml;

import java.io.StringReader;

import org.apache.xml.resolver.CatalogManager;
import org.apache.xml.resolver.helpers.BootstrapResolver;
import org.apache.xml.resolver.tools.CatalogResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Abstract class used to provide a CatalogResolver. Test code can change this instance.
 * 
 */
public abstract class CatalogResolverFactoryForTests {

  /**
   * Get the initialized resolver.
   * @return the resolver.
   */
  public abstract EntityResolver getResolver();

  /**
   * Set instance;
   * @param instance the new instance.
   */
  public static void setInstance(CatalogResolverFactoryForTests instance)
  {
    // Replaces the factory for every later getInstance call, since the field is static. Tests set
    // it before the resolver is fetched.
    CatalogResolverFactoryForTests.instance = instance;
  }

  /**
   * Each getResolver call on the default builds a new CatalogManager from
   * CatalogManager.properties, so resolvers are not shared.
   */
  private static CatalogResolverFactoryForTests instance =
      new CatalogResolverFactoryForTests() {
        @Override
        public EntityResolver getResolver() {
          CatalogManager cm = new CatalogManager("CatalogManager.properties");
          // Any entity requested while the catalog files are loaded resolves to empty content, so
          // nothing is fetched for it.
          cm.setBootstrapResolver(new BootstrapResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
              return new InputSource(new StringReader(""));
            }
          });
          return new CatalogResolver(cm);
        }
      };

  /**
   * Get the resolver instance.
   * @return the instance.
   */
  public static CatalogResolverFactoryForTests getInstance() {
    return instance;
  }

}
