package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.spans.SpanWeight;
import org.apache.lucene.queries.spans.Spans;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.Weight;

/**
 * Collector manager for span queries: for every matching document, the end positions of the
 * spans matched in it.
 */
public class SpanPositionsCollectorManager
    implements CollectorManager<SpanPositionsCollectorManager.SpanPositionsCollector, Map<Integer, List<Integer>>> {

  /**
   * @see CollectorManager#newCollector()
   */
  @Override
  public SpanPositionsCollector newCollector() {
    return new SpanPositionsCollector();
  }

  /**
   * @return A {@link LinkedHashMap} from the global document id to the end positions of the spans
   * matched in that document, the documents in the order they were collected.
   */
  @Override
  public Map<Integer, List<Integer>> reduce(Collection<SpanPositionsCollector> collectors) {
    Map<Integer, List<Integer>> result = new LinkedHashMap<>();
    for (SpanPositionsCollector collector : collectors) {
      result.putAll(collector.docIdsToSpanEnds);
    }
    return result;
  }

  /**
   * Collects the span end positions of the matching documents of one search slice.
   */
  static final class SpanPositionsCollector extends SimpleCollector {

    /** Global document id to the span end positions. */
    private final Map<Integer, List<Integer>> docIdsToSpanEnds = new LinkedHashMap<>();
    /** The weight of the span query. */
    private SpanWeight weight;
    /** The spans of the current segment. */
    private Spans spans;
    /** The document base of the current segment. */
    private int docBase;

    /**
     * Scores are asked for so that the searcher does not wrap the span weight in a caching weight.
     */
    @Override
    public ScoreMode scoreMode() {
      return ScoreMode.COMPLETE;
    }

    /**
     * Keeps the span weight of the query.
     */
    @Override
    public void setWeight(Weight weight) {
      this.weight = (SpanWeight) weight;
    }

    /**
     * Gets the spans of the segment.
     */
    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException {
      docBase = context.docBase;
      spans = weight.getSpans(context, SpanWeight.Postings.POSITIONS);
    }

    /**
     * Records the end positions of the spans of the document.
     */
    @Override
    public void collect(int doc) throws IOException {
      if (spans.docID() < doc) {
        spans.advance(doc);
      }
      if (spans.docID() == doc) {
        List<Integer> ends = new ArrayList<>();
        while (spans.nextStartPosition() != Spans.NO_MORE_POSITIONS) {
          ends.add(spans.endPosition());
        }
        docIdsToSpanEnds.put(docBase + doc, ends);
      }
    }
  }
}
