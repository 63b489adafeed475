package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TotalHits;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.collectors.SelectedResourcesCollector;
import ro.dalvetec.textsearch.collectors.SelectedResourcesCollectorManager;
import ro.dalvetec.textsearch.collectors.TopDocsAndTotalHits;

/**
 * Collector manager for WebHelp pages. A page is indexed as one "keywords" document 
 * and several "semantic" documents, all with the same URI: the search returns one hit
 * for each page, the "keywords" document, scored with the best score of the page documents.
 */
public class WebHelpResourcesCollectorManager extends SelectedResourcesCollectorManager {

  /** The searcher. */
  private final IndexSearcher searcher;
  /** Search options. */
  private final SearchOptions searchOptions;

  /**
   * Constructor.
   * 
   * @param searcher The index searcher.
   * @param searchOptions Search options.
   * @param createFacetsCollector <code>true</code> to create the facets collector.
   */
  public WebHelpResourcesCollectorManager(
      IndexSearcher searcher, 
      SearchOptions searchOptions, 
      boolean createFacetsCollector) {
    super(searcher, searchOptions, createFacetsCollector);
    this.searcher = searcher;
    this.searchOptions = searchOptions;
  }

  /**
   * Keep one hit for each page, at the best score of its documents.
   */
  @Override
  public TopDocsAndTotalHits reduce(Collection<Collector> collectors) throws IOException {
    // The best hit of each page, by URI.
    Map<String, ScoreDoc> bestHits = new HashMap<>();
    for (Collector collector : collectors) {
      if (collector instanceof MultiCollector) {
        collector = ((MultiCollector) collector).getCollectors()[0];
      }
      if (collector instanceof SelectedResourcesCollector) {
        TopScoreDocCollector docsCollector = 
            (TopScoreDocCollector) ((SelectedResourcesCollector) collector).getInnerCollector();
        for (ScoreDoc scoreDoc : docsCollector.topDocs().scoreDocs) {
          String uri = getURI(scoreDoc.doc);
          ScoreDoc best = bestHits.get(uri);
          if (best == null || scoreDoc.score > best.score) {
            bestHits.put(uri, scoreDoc);
          }
        }
      }
    }

    List<ScoreDoc> hits = new ArrayList<>(bestHits.size());
    for (Map.Entry<String, ScoreDoc> entry : bestHits.entrySet()) {
      ScoreDoc best = entry.getValue();
      hits.add(new ScoreDoc(getKeywordsDocument(entry.getKey(), best.doc), best.score));
    }
    hits.sort(Comparator.comparingDouble((ScoreDoc hit) -> hit.score).reversed()
        .thenComparingInt(hit -> hit.doc));
    
    int count = Math.min(hits.size(), searchOptions.getMaximumHitsNumber());
    ScoreDoc[] scoreDocs = hits.subList(0, count).toArray(new ScoreDoc[0]);
    TopDocs topDocs = new TopDocs(new TotalHits(hits.size(), TotalHits.Relation.EQUAL_TO), scoreDocs);
    return new TopDocsAndTotalHits(topDocs, hits.size());
  }

  /**
   * The URI of the page of a document. The "semantic" documents hold the system ID of
   * the page before the URI added to every document, so the last value is taken.
   * 
   * @param docId The document ID.
   * @return The URI of the page.
   */
  private String getURI(int docId) throws IOException {
    Document doc = searcher.storedFields().document(docId, Set.of(FieldConstants.URI_FIELD));
    String[] uris = doc.getValues(FieldConstants.URI_FIELD);
    return uris[uris.length - 1];
  }

  /**
   * Find the "keywords" document of a page, which has its title and description.
   * 
   * @param uri The URI of the page.
   * @param docId The document of the hit.
   * @return The "keywords" document of the page, the document of the hit when the page has none.
   */
  private int getKeywordsDocument(String uri, int docId) throws IOException {
    int keywordsDoc = docId;
    Document doc = searcher.storedFields().document(docId, Set.of(FieldConstants.DOCUMENT_TYPE_FIELD));
    if (!FieldConstants.DOCUMENT_TYPE_KEYWORDS.equals(doc.get(FieldConstants.DOCUMENT_TYPE_FIELD))) {
      BooleanQuery query = new BooleanQuery.Builder()
          .add(new TermQuery(new Term(FieldConstants.URI_FIELD, uri)), BooleanClause.Occur.FILTER)
          .add(new TermQuery(
              new Term(FieldConstants.DOCUMENT_TYPE_FIELD, FieldConstants.DOCUMENT_TYPE_KEYWORDS)), 
              BooleanClause.Occur.FILTER)
          .build();
      TopDocs found = searcher.search(query, 1);
      if (found.scoreDocs.length > 0) {
        keywordsDoc = found.scoreDocs[0].doc;
      }
    }
    return keywordsDoc;
  }
}
