/*
 * Maps ISO-style language codes to Lucene analyzer class names and builds an analyzer by
 * reflection, optionally seeded with a stop word list. A caller passes the language and stop
 * words, typically those from the indexing options, to buildAnalyzer. It gets back either an
 * analyzer instance or null, and on null it falls back to its own default analyzer.
 * getSupportedLanguages exposes the mapped codes, so a user interface can offer only languages
 * that have a mapping.
 */
package ro.dalvetec.textsearch;

import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for language specific processing, including stop words correspondence.
 */
public class LangToAnalyzer {

  /**
   * Language code to fully qualified analyzer class name; filled once in the constructor and only
   * read afterwards.
   */
  private final HashMap<String, String> langToAnalyzer = new HashMap<String, String>();
  
  /**
   * Constructor.
   */
  public LangToAnalyzer() {
    langToAnalyzer.put("ar", "org.apache.lucene.analysis.ar.ArabicAnalyzer");
    langToAnalyzer.put("bg", "org.apache.lucene.analysis.bg.BulgarianAnalyzer");
    langToAnalyzer.put("br", "org.apache.lucene.analysis.br.BrazilianAnalyzer");
    langToAnalyzer.put("ca", "org.apache.lucene.analysis.ca.CatalanAnalyzer");
    langToAnalyzer.put("cs", "org.apache.lucene.analysis.cz.CzechAnalyzer");
    langToAnalyzer.put("da", "org.apache.lucene.analysis.da.DanishAnalyzer");
    langToAnalyzer.put("de", "org.apache.lucene.analysis.de.GermanAnalyzer");
    langToAnalyzer.put("el", "org.apache.lucene.analysis.el.GreekAnalyzer");
    langToAnalyzer.put("en", "org.apache.lucene.analysis.en.EnglishAnalyzer");
    langToAnalyzer.put("es", "org.apache.lucene.analysis.es.SpanishAnalyzer");
    langToAnalyzer.put("fa", "org.apache.lucene.analysis.fa.PersianAnalyzer");
    langToAnalyzer.put("fi", "org.apache.lucene.analysis.fi.FinnishAnalyzer");
    langToAnalyzer.put("fr", "org.apache.lucene.analysis.fr.FrenchAnalyzer");
    langToAnalyzer.put("ga", "org.apache.lucene.analysis.ga.IrishAnalyzer");
    langToAnalyzer.put("gl", "org.apache.lucene.analysis.gl.GalicianAnalyzer");
    langToAnalyzer.put("hi", "org.apache.lucene.analysis.hi.HindiAnalyzer");
    langToAnalyzer.put("hu", "org.apache.lucene.analysis.hu.HungarianAnalyzer");
    langToAnalyzer.put("hy", "org.apache.lucene.analysis.hy.ArmenianAnalyzer");
    langToAnalyzer.put("id", "org.apache.lucene.analysis.id.IndonesianAnalyzer");
    langToAnalyzer.put("it", "org.apache.lucene.analysis.it.ItalianAnalyzer");
    langToAnalyzer.put("lv", "org.apache.lucene.analysis.lv.LatvianAnalyzer");
    langToAnalyzer.put("nl", "org.apache.lucene.analysis.nl.DutchAnalyzer");
    langToAnalyzer.put("no", "org.apache.lucene.analysis.no.NorwegianAnalyzer");
    langToAnalyzer.put("pt", "org.apache.lucene.analysis.pt.PortugueseAnalyzer");
    langToAnalyzer.put("ro", "org.apache.lucene.analysis.ro.RomanianAnalyzer");
    langToAnalyzer.put("ru", "org.apache.lucene.analysis.ru.RussianAnalyzer");
    langToAnalyzer.put("sv", "org.apache.lucene.analysis.sv.SwedishAnalyzer");
    langToAnalyzer.put("th", "org.apache.lucene.analysis.th.ThaiAnalyzer");
    langToAnalyzer.put("tr", "org.apache.lucene.analysis.tr.TurkishAnalyzer");
    // Korean and Chinese share the same CJK analyzer class, so two keys map to one value.
    langToAnalyzer.put("ko", "org.apache.lucene.analysis.cjk.CJKAnalyzer");
    langToAnalyzer.put("zh", "org.apache.lucene.analysis.cjk.CJKAnalyzer");
    langToAnalyzer.put("ja", "ro.dalvetec.textsearch.analyzer.JapaneseAnalyzer");
  }

  private static final Logger logger = LoggerFactory.getLogger(LangToAnalyzer.class.getName());
  
  /**
   * Build the Analyzer if it can be found for the specified language.
   */
  public Analyzer buildAnalyzer(String lang, List<String> stopWords) {
    // Null is the result for an unknown or null language, a class that cannot be loaded, or any
    // failure to instantiate.
    Analyzer analyzer = null;
    try {
      String className = langToAnalyzer.get(lang);
      if (className != null) {
        // Loading by name keeps the language modules optional at compile time; a missing class
        // throws here and the outer catch returns null.
        Class<?> analyzerClass = Class.forName(className);
        if (stopWords != null) {
            try {
              // The set is built with ignoreCase true, so "The" and "the" in the list count as one
              // stop word.
              analyzer = (Analyzer) analyzerClass.getConstructor(CharArraySet.class).newInstance(new CharArraySet(stopWords, true));
            } catch (Throwable th) {
              logger.warn("Cannot set stopwords to the analyzer of class " + analyzerClass + ". Leaving the default.", th);
              // If the no-argument constructor also fails, the exception reaches the outer catch
              // and the method returns null.
              analyzer = (Analyzer) analyzerClass.getConstructor().newInstance();
            }
        } else {
          try {
            analyzer = (Analyzer) analyzerClass.getConstructor().newInstance();
          } catch (Throwable th) {
            logger.warn("Cannot build using the no-argument constructor of class " + analyzerClass + ". Leaving the default.", th);
            // The caller builds its default analyzer.
            analyzer = null;
          }
        }
      } else if (logger.isDebugEnabled()) {
        logger.debug("No analyzer class mapping for language: " + lang);
      }
    } catch (Throwable e){
      logger.error("Cannot load analyzer due to: " + e, e);
    } 
    return analyzer;
  }
  
  /**
   * Get the supported languages.
   * 
   * @return A sorted string array of supported languages.
   */
  public String[] getSupportedLanguages() {
    // The TreeSet sorts the keys alphabetically, so "ar" comes before "zh", and Korean and Chinese
    // still appear as separate codes.
    return new TreeSet<String>(langToAnalyzer.keySet()).toArray(new String[]{});
  }
}
