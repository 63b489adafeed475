package ro.dalvetec.textsearch.heuristic;

import java.util.Set;

import ro.dalvetec.textsearch.xml.XMLShredderConfiguration;

/**
 * Shredder configuration for XML documents of no known kind: the title and the description
 * are guessed from the element names.
 */
public class HeuristicShredderConfiguration extends XMLShredderConfiguration {

  /**
   * Local names of the elements that usually hold a description.
   */
  private static final Set<String> DESCRIPTION_NAMES =
      Set.of("shortdesc", "abstract", "desc", "description", "summary");

  /**
   * Constructor.
   */
  public HeuristicShredderConfiguration() {
    setTitleAndDescriptionNames(null, DESCRIPTION_NAMES);
  }
}
