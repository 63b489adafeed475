/*
 * Tests the facets file that a WebHelp engine writes from its taxonomy and its facets
 * configuration. Pages name slash-separated facet paths in "topic-facet" metas; after indexing,
 * filterFacets writes facets.json into the taxonomy folder as a JSON tree. The first test then
 * edits facets-config.json in that folder and calls filterFacets again to show that only
 * dimensions still configured stay. The second test checks that a missing taxonomy or a missing
 * configuration leaves no facets file.
 */
package ro.dalvetec.textsearch.webhelp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.FacetsConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * J13: the facets file that the WebHelp engine writes from its taxonomy and facets configuration.
 */
class FacetsFileTest {

  @TempDir
  Path tmp;

  /**
   * JSON is compared as trees, so key order and whitespace in the written files do not matter.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Maps "html" to "text/xhtml", sets a default FacetsConfig and passes the taxonomy folder; the
   * index always goes to "index" under this test's temporary folder.
   */
  private WebHelpIndexerEngine engine(File taxonomy, Map<URL, Long> siteMap) {
    HashMap<String, String> extToCT = new HashMap<>();
    extToCT.put("html", "text/xhtml");
    IndexingOptions options = new IndexingOptions(true, true, null, extToCT);
    options.setFacetsConfig(new FacetsConfig());
    options.setTaxonomyDirectoryFile(taxonomy);
    return new WebHelpIndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(), options,
        siteMap, List.of(), null);
  }

  /**
   * Writes one "topic-facet" meta per facet path and records the file's real modification time in
   * the site map.
   */
  private void page(Map<URL, Long> siteMap, String name, String title, String... facets) throws Exception {
    StringBuilder metas = new StringBuilder();
    for (String facet : facets) {
      metas.append("<meta name='topic-facet' content='").append(facet).append("'/>");
    }
    File file = tmp.resolve(name).toFile();
    // The XHTML namespace on the root element matches the "text/xhtml" content type set in the
    // options.
    Files.writeString(file.toPath(), "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>" + title
        + "</title>" + metas + "</head><body><p>" + title + " text</p></body></html>");
    siteMap.put(file.toURI().toURL(), file.lastModified());
  }

  @Test
  void facetsFileHoldsTheConfiguredDimensionsAsTrees() throws Exception {
    Map<URL, Long> siteMap = new LinkedHashMap<>();
    page(siteMap, "desktop.html", "Desktop editor", "Product/Editor/Desktop", "Platform/Linux");
    page(siteMap, "author.html", "Author mode", "Product/Author", "Platform/Windows");
    // A page without facets adds nothing to the expected tree.
    page(siteMap, "plain.html", "Plain page");
    File taxonomy = tmp.resolve("taxonomy").toFile();
    WebHelpIndexerEngine engine = engine(taxonomy, siteMap);
    engine.index((ResourcePropertiesProvider) null, null, null);

    engine.filterFacets();
    File facets = new File(taxonomy, "facets.json");
    // "Product/Editor/Desktop" and "Product/Author" merge under one "Product" key, and every leaf
    // is an empty object.
    assertEquals(mapper.readTree("{\"Product\": {\"Editor\": {\"Desktop\": {}}, \"Author\": {}},"
        + " \"Platform\": {\"Linux\": {}, \"Windows\": {}}}"), mapper.readTree(facets));

    File config = new File(taxonomy, "facets-config.json");
    ObjectNode dims = (ObjectNode) mapper.readTree(config);
    assertEquals(true, dims.get("Product").get("hierarchical").asBoolean());
    // Dropping "Platform" from the configuration and writing it back means the next filterFacets
    // call must rebuild facets.json without that dimension.
    dims.remove("Platform");
    mapper.writeValue(config, dims);
    engine.filterFacets();
    assertEquals(mapper.readTree("{\"Product\": {\"Editor\": {\"Desktop\": {}}, \"Author\": {}}}"),
        mapper.readTree(facets));
  }

  @Test
  void missingTaxonomyOrConfigurationIsOnlyLogged() throws Exception {
    File taxonomy = tmp.resolve("none").toFile();
    // No index was built here, so there is no taxonomy; filterFacets must not create the folder.
    engine(taxonomy, new LinkedHashMap<>()).filterFacets();
    assertFalse(taxonomy.exists());

    Map<URL, Long> siteMap = new LinkedHashMap<>();
    page(siteMap, "desktop.html", "Desktop editor", "Product/Editor");
    File indexed = tmp.resolve("taxonomy").toFile();
    WebHelpIndexerEngine engine = engine(indexed, siteMap);
    engine.index((ResourcePropertiesProvider) null, null, null);
    // The configuration written during indexing is deleted, so filterFacets has no dimensions to
    // write and no facets.json appears.
    Files.delete(new File(indexed, "facets-config.json").toPath());
    engine.filterFacets();
    assertFalse(new File(indexed, "facets.json").exists());
  }
}
