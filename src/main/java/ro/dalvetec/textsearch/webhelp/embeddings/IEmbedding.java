package ro.dalvetec.textsearch.webhelp.embeddings;

/**
 * The embedding of a text: a vector of unit length.
 */
public interface IEmbedding {

  /**
   * @return The vector of the text, or <code>null</code> if it could not be computed.
   */
  float[] getVector();
}
