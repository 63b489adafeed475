package ro.dalvetec.textsearch.collectors;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FilterCollector;
import org.apache.lucene.search.FilterLeafCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.TotalHitCountCollector;

/**
 * Collector that removes non selected resources.
 */
public class SelectedResourcesCollector extends FilterCollector {
	
	/** The searcher used to create this collector. */
	private IndexSearcher searcher;
	
	/**
	 * The set of selected resources we are interested in. If it is empty, it means
	 * no filter is applied.
	 */
	private HashSet<String> selectedResources = new HashSet<>();  
	
	/** Total hits collector. */
	private TotalHitCountCollector hitsCollector;
	
	/**
	 * Constructor
	 * @param in Inner collector.
	 * @param hitsCollector The hits collector.
	 * @param searcher The searcher.
	 * @param selectedResources The list of selected resources URIs.
	 */
	public SelectedResourcesCollector(
			Collector in, 
			TotalHitCountCollector hitsCollector,
			IndexSearcher searcher,
			List<String> selectedResources) {
		super(in);
		this.hitsCollector = hitsCollector;
		this.searcher = searcher;
		// The list is copied into a set for constant-time lookups; a null list throws.
		this.selectedResources.addAll(selectedResources);
	}
	
	/**
	 * @return The number of hits collected.
	 */
	public int getTotalHits() {
		return hitsCollector.getTotalHits();
	}

	/**
	 * @return The inner collector
	 */
	public Collector getInnerCollector() {
		return in;
	}

	@Override
	public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
		return new FilterLeafCollector(super.getLeafCollector(context)) {
			
			@Override
			public void collect(int doc) throws IOException {
				// An empty selection means no filter: every document is passed on and counted.
				if (!selectedResources.isEmpty()) {
					// The searcher expects a global document id, the collected one is relative to the segment
					String uri = searcher.storedFields().document(context.docBase + doc).get("__uri__");		
					// With a selection active, documents lacking a stored URI are dropped.
					if (uri != null) {
						// Decode the resource URI
						String decodedURI = URLDecoder.decode(uri, StandardCharsets.UTF_8.toString());
						if (selectedResources.contains(decodedURI)) {
							in.collect(doc);
							if (hitsCollector != null) {
								// Only documents passed to the inner collector are counted, so the
								// total matches the filtered results.
								hitsCollector.getLeafCollector(context).collect(doc);
							}
						}	
					}
				} else {
					in.collect(doc);
					if (hitsCollector != null) {
						hitsCollector.getLeafCollector(context).collect(doc);
					}
				}
			}
		};
	}
}
