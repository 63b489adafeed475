package ro.dalvetec.textsearch.collectors;

import org.apache.lucene.search.TopDocs;

/**
 * Contains the top documents and the number of total hits.
 */
public class TopDocsAndTotalHits {
	
	/** The top docs. */
	public final TopDocs topDocs;
	/** The number of hits. */
	public final int totalHits;
	
	/**
	 * Constructor.
	 * @param topDocs The top docs.
	 * @param totalHits The number of hits.
	 */
	public TopDocsAndTotalHits(TopDocs topDocs, int totalHits) {
	    // totalHits is held apart from topDocs because it counts all filtered hits, not just those
	    // kept.
	    this.topDocs = topDocs;
	    this.totalHits = totalHits;
	}

}
