package ro.dalvetec.textsearch.html;

/**
 * Yaml header fields.
 */
public interface YamlHeaderFields {
  /**
   * Yaml Header Field URL
   */
  String URL = "url";
  /**
   * Yaml Header Field TITLE
   */
  String TITLE = "title";
  /**
   * Yaml Header Field BREADCRUMB
   */
  String BREADCRUMB = "breadcrumb";
  /**
   * Yaml Header Field DATE
   */
  String DATE = "date";
  /**
   * Yaml Header Field SOURCE
   */
  String SOURCE = "source";
  /**
   * Yaml breadcrumb separator.
   */
  String BREADCRUMB_SEPARATOR = " / ";
  /**
   * keywords
   */
  String KEYWORDS = "keywords";
  /**
   * description
   */
  String DESCRIPTION = "description";
}
