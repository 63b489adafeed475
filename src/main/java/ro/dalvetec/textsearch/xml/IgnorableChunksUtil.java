package ro.dalvetec.textsearch.xml;

import java.io.IOException;
import java.io.Reader;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.textsearch.util.Normalizer;

/**
 * Utility for removing the attributes, pi's and comments, and normalizing.
 */
public class IgnorableChunksUtil {
  
  private IgnorableChunksUtil() {
  }
  
  /**
   * Returns the content without the ignorable chunks, normalized.
   * 
   * @param content
   *          the content to remove the attributes from.
   * @return the filtered and normalized content.
   */
  public static String removeAttrsPIsAndCommentsAndNormalize(String content) {
    // Builds a new Normalizer on every call. The overload taking one lets callers reuse it.
    return removeAttrsPIsAndCommentsAndNormalize(new Normalizer(), content);
  }
  
  public static String normalize(Normalizer normalizer, String content) {
    // Only the first len chars of the normalizer's buffer belong to the result.
    final int len = normalizer.normalizeString(content, true, true);
    return new String(normalizer.getBuffer(), 0, len);
  }

  /**
   * Remove attributes, PIs, and comments.
   * 
   * @param content the content to filter.
   * @return the filtered content, or the original content if reading fails.
   */
  public static String removeAttrsPIsAndComments(String content) {
    try (Reader ir = new IgnorableChunksFilterStringReader(content);) {
      // If reading throws, the content comes back unfiltered.
      return IOUtil.readUnaltered(ir).toString();
    } catch (IOException fatal) {
      // reading string.
      return content;
    }
  }

  public static String removeAttrsPIsAndCommentsAndNormalize(Normalizer normalizer,
      String content) {

    // Chunks are removed first, so normalization sees only text outside \0-delimited chunks.
    content = removeAttrsPIsAndComments(content);
    content = normalize(normalizer, content);
    return content;
  }

}
