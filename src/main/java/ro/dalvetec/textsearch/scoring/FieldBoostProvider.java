package ro.dalvetec.textsearch.scoring;

import java.util.HashMap;
import java.util.Map;

/**
 * Provider for the boosting value (scoring) of the fields in order to imply
 * semantic value in the search process.
 *
 */
public class FieldBoostProvider {

  /**
   * Prevents instantiation; the maps are reached through the static getters.
   */
  private FieldBoostProvider() {
    // only static methods
  }

  /**
   * Default boosting map with fields' scoring.
   */
  private static final Map<String, Float> defaultFieldScoring = new HashMap<>();
  
  /**
   * HTML boosting map with fields' scoring; applies boost on some terms.
   */
  private static final Map<String, Float> fieldAdvancedScoring;

  /**
   * Embedding fields scoring.
   */
  private static final Map<String, Float> embeddingFieldsScoring;
  
  static {
    // default scoring      
    defaultFieldScoring.put("__text__", 1F);
    // Body text is the baseline at 1, so the other weights are multiples of it; for example, a
    // title match counts 9 times a body match.
    defaultFieldScoring.put("text", 1F);
    defaultFieldScoring.put("__xml_title__", 9.0F);
    defaultFieldScoring.put("title", 5.0F);
    defaultFieldScoring.put("keyword", 7.0F);
    defaultFieldScoring.put("indexterm", 7.0F);
    defaultFieldScoring.put("shortdesc", 3.0F);
    defaultFieldScoring.put("abstract", 3.0F);
    defaultFieldScoring.put("context", 3.0F);

    //add HTML elements scoring
    defaultFieldScoring.put("b", 3.0F);
    defaultFieldScoring.put("uicontrol", 3.0F);
    defaultFieldScoring.put("i", 2.0F);
    defaultFieldScoring.put("u", 2.0F);
    defaultFieldScoring.put("em", 2.0F);

    // advanced scoring
    fieldAdvancedScoring = new HashMap<>();
    
    fieldAdvancedScoring.put("__text__", 1F);
    fieldAdvancedScoring.put("text", 1F);

    // Headings
    fieldAdvancedScoring.put("h1", 5.5F);
    fieldAdvancedScoring.put("h2", 5F);
    fieldAdvancedScoring.put("h3", 4.5F);
    fieldAdvancedScoring.put("h4", 4F);
    fieldAdvancedScoring.put("h5", 3.5F);
    fieldAdvancedScoring.put("h6", 3F);
    
    //highlighted element
    fieldAdvancedScoring.put("b", 3F);
    fieldAdvancedScoring.put("strong", 3F);
    fieldAdvancedScoring.put("em", 2F);
    fieldAdvancedScoring.put("i", 2F);
    fieldAdvancedScoring.put("u", 2F);

    // Meta
    fieldAdvancedScoring.put("__xml_title__", 9F);
    // This map uses "keywords" and "__meta_indexterms__", not the default map's "keyword" and
    // "indexterm", so lookups must use the names of the map in use.
    fieldAdvancedScoring.put("keywords", 7F);
    fieldAdvancedScoring.put("__meta_indexterms__", 7F);
    fieldAdvancedScoring.put("description", 6F);
    fieldAdvancedScoring.put("__meta_wh_search_title__", 9F);
    
    //embeddings search score
    embeddingFieldsScoring = new HashMap<>();
    
    // The title embedding weight of 50 outweighs every other embedding field.
    embeddingFieldsScoring.put("__embedding_title__", 50.F);
    embeddingFieldsScoring.put("__embedding_description__", 6.F);
    // Reuses the advanced "keywords" boost (7), so this must run after that entry is put; run
    // earlier, it would store null.
    embeddingFieldsScoring.put("__embedding_keywords__", 
        fieldAdvancedScoring.get("keywords"));
    embeddingFieldsScoring.put("__embedding_breadcrumb__", 1.F);
    embeddingFieldsScoring.put("__embedding_content__", 1.F);
  }
  
  /**
   * The getters return the shared mutable maps, so a caller's change affects every later user.
   */
  public static Map<String, Float> getDefaultScoringMap() {
    return defaultFieldScoring;
  }
  
  public static Map<String, Float> getAdvancedScoringMap() {
    return fieldAdvancedScoring;
  }
  
  public static Map<String, Float> getEmbeddingFieldsScoring() {
    return embeddingFieldsScoring;
  }
}
