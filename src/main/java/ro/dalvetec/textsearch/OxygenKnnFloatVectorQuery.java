/*
 * Runs Lucene's approximate k-nearest-neighbour vector search and then drops hits whose score is
 * not above a threshold. The search happens per index segment. For example, with threshold 0.8 a
 * hit scoring 0.85 is kept and one scoring exactly 0.8 is dropped.
 */
package ro.dalvetec.textsearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.FloatVectorValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TotalHits;
import org.apache.lucene.search.knn.KnnCollectorManager;
import org.apache.lucene.util.Bits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OxygenKnnFloatVectorQuery extends KnnFloatVectorQuery {

  private static final Logger logger = LoggerFactory.getLogger(OxygenKnnFloatVectorQuery.class);

  /**
   * Exclusive lower bound on the hit score; it is compared with the score Lucene reports, not
   * recomputed from the vectors.
   */
  private float cosineSimilarityThreshold;

  public OxygenKnnFloatVectorQuery(String field, float[] target, int k, float cosineSimilarityThreshold) {
    super(field, target, k);
    this.cosineSimilarityThreshold = cosineSimilarityThreshold;
  }

  @Override
  protected TopDocs approximateSearch(LeafReaderContext context, Bits acceptDocs, int visitedLimit,
      KnnCollectorManager knnCollectorManager) throws IOException {
    TopDocs initialResults = super.approximateSearch(context, acceptDocs, visitedLimit, knnCollectorManager);
    List<ScoreDoc> filteredResults = new ArrayList<>();
    // Filter the results so we don't return anything that is less than or equal to our desired threshold
    LeafReader reader = context.reader();
    for (ScoreDoc scoreDoc : initialResults.scoreDocs) {
      // A fresh FloatVectorValues is fetched for each hit because advance only moves forward, and
      // scoreDocs are ordered by score, not by document id.
      FloatVectorValues floatVectorValues = reader.getFloatVectorValues(this.field);
      // Hits whose document has no vector in the field are skipped as well as low-scoring ones.
      if (floatVectorValues != null && floatVectorValues.advance(scoreDoc.doc) == scoreDoc.doc) {
        float[] embedding = floatVectorValues.vectorValue();
        if (logger.isDebugEnabled()) {
          logger.debug("Field: {} Doc: {} Score: {} Embedding: {}", field, scoreDoc.doc, scoreDoc.score,
              Arrays.toString(embedding));
        }
        if (scoreDoc.score > cosineSimilarityThreshold) {
          filteredResults.add(scoreDoc);
        }
      }
    }
    if (filteredResults.isEmpty()) {
      // An empty result skips building an empty array.
      return TopDocsCollector.EMPTY_TOPDOCS;
    }
    ScoreDoc[] resultingDocs = new ScoreDoc[filteredResults.size()];
    for (int i = 0; i < filteredResults.size(); i++) {
      resultingDocs[i] = filteredResults.get(i);
    }
    // The hit count becomes the filtered size, but the relation is copied from the unfiltered
    // search.
    return new TopDocs(new TotalHits(resultingDocs.length, initialResults.totalHits.relation), resultingDocs);
  }
}
