package ro.dalvetec.textsearch.webhelp.embeddings;

import java.util.List;

/**
 * Computes the embeddings of texts, for semantic search. Implemented by the caller 
 * of the library. The vectors must be of unit length, they are compared by their dot product.
 */
public interface IEmbeddingProvider {

  /**
   * @return <code>true</code> if the semantic search is enabled.
   */
  boolean isSemanticSearchEnabled();

  /**
   * Compute the embedding of a text.
   * 
   * @param text The text.
   * @return The embedding of the text.
   */
  IEmbedding createEmbeddings(String text);

  /**
   * Compute the embeddings of several texts.
   * 
   * @param texts The texts.
   * @return One embedding for each text, in the order of the texts.
   */
  List<? extends IEmbedding> createEmbeddings(List<String> texts);

  /**
   * @return The similarity above which a document is considered to match a query.
   */
  float getSemanticSearchSimilarityThreshold();
}
