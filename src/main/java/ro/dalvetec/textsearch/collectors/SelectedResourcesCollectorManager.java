package ro.dalvetec.textsearch.collectors;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiCollector;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.search.TotalHitCountCollector;

import ro.dalvetec.textsearch.SearchOptions;

/**
 * Collector manager that collects only the selected resources from search results.
 */
public class SelectedResourcesCollectorManager implements CollectorManager<Collector, TopDocsAndTotalHits> {

	/** If we should create the facets collector. */
	private final boolean createFacetsCollector;
	/** Search options */
	private SearchOptions searchOptions;
	/** The searcher. */
	private IndexSearcher searcher;
	
	/**
	 * Constructor.
	 * 
	 * @param searcher The index searcher.
	 * @param searchOptions Search options.
	 * @param createFacetsCollector <code>true</code> to create the facets
	 * collector.
	 */
	public SelectedResourcesCollectorManager(
			IndexSearcher searcher, 
			SearchOptions searchOptions, 
			boolean createFacetsCollector) {
		this.searcher = searcher;
		this.searchOptions = searchOptions;
		this.createFacetsCollector = createFacetsCollector;
	}

	@Override
	public Collector newCollector() throws IOException {
		// Each collector keeps at most getMaximumHitsNumber hits; the overall cut is applied again
		// in reduce.
		TopScoreDocCollector docsCollector = new TopScoreDocCollectorManager(
				searchOptions.getMaximumHitsNumber(),
				null, 
				// Count every hit: a lower threshold lets the scorer skip documents that the hits collector must see.
				Integer.MAX_VALUE, 
				false).newCollector();
		// Each collector gets its own counter; reduce sums them.
		TotalHitCountCollector hitsCollector = new TotalHitCountCollector();
		SelectedResourcesCollector selectedFilesCollector = 
				new SelectedResourcesCollector(
						docsCollector, 
						hitsCollector,
						searcher, 
						searchOptions.getSelectedResources());
		// The selected-resources collector must stay first in the wrap, because reduce reads index
		// 0 of the MultiCollector.
		if (createFacetsCollector) {
			return MultiCollector.wrap(selectedFilesCollector, new FacetsCollector());
		}
		return selectedFilesCollector;
	}

	@Override
	public TopDocsAndTotalHits reduce(Collection<Collector> collectors) throws IOException {
		TopDocs [] topDocs = new TopDocs[collectors.size()];
        int i = 0;
        int totalHits = 0;
        for (Collector collector: collectors) {
        	if (collector instanceof MultiCollector) {
        		collector = ((MultiCollector) collector).getCollectors()[0];
        	}
                
        	if (collector instanceof SelectedResourcesCollector) {
        		SelectedResourcesCollector resCollector = (SelectedResourcesCollector) collector;
        		// The cast relies on newCollector always wrapping a TopScoreDocCollector.
        		TopScoreDocCollector docsCollector = (TopScoreDocCollector) resCollector.getInnerCollector();
        		topDocs[i++] = docsCollector.topDocs();
        		totalHits += resCollector.getTotalHits();
            }
        }

        // Merging keeps the best getMaximumHitsNumber hits across all collectors, while totalHits
        // sums every filtered count. Example: counts 15 and 7 give 22 even with a maximum of 10
        // hits.
        return new TopDocsAndTotalHits(TopDocs.merge(0, searchOptions.getMaximumHitsNumber(), topDocs), totalHits);
	}

}
