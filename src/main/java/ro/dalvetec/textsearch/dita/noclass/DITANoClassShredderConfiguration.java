package ro.dalvetec.textsearch.dita.noclass;

import java.util.Set;

import ro.dalvetec.textsearch.dita.DITAShredderConfiguration;

/**
 * Shredder configuration for DITA documents without the <code>@class</code> attribute: the title
 * and the short description are found by their names. Uses the attribute filter of
 * {@link DITAShredderConfiguration}.
 */
public class DITANoClassShredderConfiguration extends DITAShredderConfiguration {

  /**
   * Constructor.
   */
  public DITANoClassShredderConfiguration() {
    setTitleAndDescriptionNames(null, Set.of("shortdesc"));
  }
}
