package ro.dalvetec.textsearch.webhelp.faceting;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.FacetLabel;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;

/**
 * Keeps the facets configuration as JSON in the taxonomy directory, and writes there
 * the facets of the taxonomy index.
 */
public class FacetsConfigUtils {

  private static final Logger logger = LoggerFactory.getLogger(FacetsConfigUtils.class.getName());

  /**
   * The file of the facets configuration, in the taxonomy directory.
   */
  private static final String FACETS_CONFIG_FILE = "facets-config.json";

  /**
   * The file with the facets of the taxonomy index, in the taxonomy directory.
   */
  private static final String FACETS_FILE = "facets.json";

  /**
   * The name of the "hierarchical" flag of a dimension.
   */
  private static final String HIERARCHICAL = "hierarchical";

  /**
   * The name of the "multiValued" flag of a dimension.
   */
  private static final String MULTI_VALUED = "multiValued";

  /**
   * Reads and writes the JSON files.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  private FacetsConfigUtils() {
  }

  /**
   * Save the dimensions of the facets configuration, with their "hierarchical" and 
   * "multiValued" flags, in the taxonomy directory.
   * 
   * @param config The facets configuration, may be <code>null</code>.
   * @param taxonomyDir The taxonomy directory, may be <code>null</code>.
   */
  public static void saveFacetsConfig(FacetsConfig config, File taxonomyDir) {
    if (config != null && taxonomyDir != null) {
      Map<String, Map<String, Boolean>> dims = new LinkedHashMap<>();
      for (Map.Entry<String, FacetsConfig.DimConfig> dim : config.getDimConfigs().entrySet()) {
        Map<String, Boolean> flags = new LinkedHashMap<>();
        flags.put(HIERARCHICAL, dim.getValue().hierarchical);
        flags.put(MULTI_VALUED, dim.getValue().multiValued);
        dims.put(dim.getKey(), flags);
      }
      try {
        taxonomyDir.mkdirs();
        mapper.writeValue(new File(taxonomyDir, FACETS_CONFIG_FILE), dims);
      } catch (IOException e) {
        logger.error("The facets configuration couldn't be saved: ", e);
      }
    }
  }

  /**
   * Read the facets configuration saved in the taxonomy directory.
   * 
   * @param taxonomyDir The taxonomy directory, may be <code>null</code>.
   * @return The facets configuration, empty when the directory is <code>null</code> or 
   * holds no configuration.
   */
  public static FacetsConfig getFacetsConfig(File taxonomyDir) {
    FacetsConfig config = new FacetsConfig();
    if (taxonomyDir != null) {
      File configFile = new File(taxonomyDir, FACETS_CONFIG_FILE);
      if (configFile.exists()) {
        try {
          config = readFacetsConfig(configFile);
        } catch (IOException e) {
          logger.error("The facets configuration couldn't be read: ", e);
        }
      }
    }
    return config;
  }

  /**
   * Write in the taxonomy directory the facets of the taxonomy index whose dimensions are
   * in the facets configuration, each dimension with its labels as a tree.
   * 
   * @param taxonomyDir The taxonomy directory.
   * @throws TaxonomyIndexNotFoundException When the directory holds no taxonomy index.
   * @throws FacetsConfigurationFileNotFoundException When the directory holds no facets configuration.
   */
  public static void filterFacets(File taxonomyDir) 
      throws TaxonomyIndexNotFoundException, FacetsConfigurationFileNotFoundException {
    if (!hasTaxonomyIndex(taxonomyDir)) {
      throw new TaxonomyIndexNotFoundException();
    }
    File configFile = new File(taxonomyDir, FACETS_CONFIG_FILE);
    if (!configFile.exists()) {
      throw new FacetsConfigurationFileNotFoundException();
    }
    try (Directory dir = FSDirectory.open(taxonomyDir.toPath());
        TaxonomyReader taxonomyReader = new DirectoryTaxonomyReader(dir)) {
      Set<String> dims = readFacetsConfig(configFile).getDimConfigs().keySet();
      ObjectNode facets = mapper.createObjectNode();
      // A parent category always has a smaller ordinal than its children.
      for (int ord = TaxonomyReader.ROOT_ORDINAL + 1; ord < taxonomyReader.getSize(); ord++) {
        FacetLabel label = taxonomyReader.getPath(ord);
        if (dims.contains(label.components[0])) {
          ObjectNode node = facets;
          for (int i = 0; i < label.length; i++) {
            ObjectNode child = (ObjectNode) node.get(label.components[i]);
            node = child != null ? child : node.putObject(label.components[i]);
          }
        }
      }
      mapper.writeValue(new File(taxonomyDir, FACETS_FILE), facets);
    } catch (IOException e) {
      logger.error("The facets couldn't be filtered: ", e);
    }
  }

  /**
   * @param taxonomyDir The taxonomy directory.
   * @return <code>true</code> if the directory holds a taxonomy index.
   */
  private static boolean hasTaxonomyIndex(File taxonomyDir) {
    boolean exists = false;
    if (taxonomyDir != null && taxonomyDir.isDirectory()) {
      try (Directory dir = FSDirectory.open(taxonomyDir.toPath())) {
        exists = DirectoryReader.indexExists(dir);
      } catch (IOException e) {
        logger.error("The taxonomy index couldn't be read: ", e);
      }
    }
    return exists;
  }

  /**
   * Read a facets configuration file.
   * 
   * @param configFile The file.
   * @return The facets configuration.
   * @throws IOException If the file cannot be read.
   */
  private static FacetsConfig readFacetsConfig(File configFile) throws IOException {
    Map<String, Map<String, Boolean>> dims = 
        mapper.readValue(configFile, new TypeReference<Map<String, Map<String, Boolean>>>() {});
    FacetsConfig config = new FacetsConfig();
    for (Map.Entry<String, Map<String, Boolean>> dim : dims.entrySet()) {
      config.setHierarchical(dim.getKey(), Boolean.TRUE.equals(dim.getValue().get(HIERARCHICAL)));
      config.setMultiValued(dim.getKey(), Boolean.TRUE.equals(dim.getValue().get(MULTI_VALUED)));
    }
    return config;
  }
}
