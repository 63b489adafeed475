package ro.dalvetec.textsearch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;

/**
 * Contains the results of a search query.
 * 
 */
public class SearchResult {

	/** The total number of hits for the search query. */
	private final int totalHits;

	/** Contains the returned documents, if any. */
	private final Document[] docs;

	/**
	 * The set of matched URIs that do not exist on disk. This may happen
	 * if a file is indexed and then deleted, but the index was not updated.
	 */
	private Set<String> nonExistingURIs = new HashSet<String>();

	/**
	 * The clean query as a list of individual tokens. This is to be used for
	 * highlighting.
	 */
	private List<String> cleanSearchQueryTokens;

	/**
	 * Maps the given facet (database) to the number of matching documents given by
	 * the search query.
	 */
	private Map<String, Integer> facetsToMatchingDocuments = new HashMap<>();

	/**
	 * The regular expression that is used to determine if there are term matching
	 * in the returned documents. Its value is <code>null</code> if the search query is complex.
	 */
	private String termMatchingPattern;

	/**
	 * Constructor.
	 * 
	 * @param docs
	 *          document list.
	 * @param totalHits
	 *          the total number of hits in the whole result set.
	 * @param termMatchingPattern
	 *          the term matching regular expression.
	 * @param nonExistingURIs
	 *          the list of URIs that should be removed from the index.
	 */
	public SearchResult(Document[] docs, int totalHits, String termMatchingPattern, 
			Set<String> nonExistingURIs) {
		this.termMatchingPattern = termMatchingPattern;
		// The array is stored as given, and getDocs returns this same array.
		this.docs = docs;
		this.totalHits = totalHits;
		// Copied into this result's own set, so later changes to the caller's set are not seen. A
		// null argument leaves the set empty.
		if (nonExistingURIs != null) {
			this.nonExistingURIs.addAll(nonExistingURIs);
		}
	}

	/**
	 * Returns the total number of hits for the search.
	 * 
	 * @return The total number of hits for the search.
	 */
	public int getTotalHits() {
		return totalHits;
	}

	/**
	 * Returns the hits in the requested range.
	 * 
	 * @return The hits in the requested range.
	 */
	public Document[] getDocs() {
		return docs;
	}

	/**
	 * Returns the regular expression used to check if there are term matching when
	 * processing the search results. Its value is <code>null</code> if the search
	 * query is not simple.
	 * 
	 * @return The term matching regular expression.
	 */
	public String getTermMatchingPattern() {
		return termMatchingPattern;
	}

	/**
	 * Gets the set of matched URIs that does not exists on disk.
	 * <p>
	 * Gets the set of matched URIs that does not exists on disk. This may happen
	 * if a file is indexed and then deleted, but the index was not updated. A
	 * subsequent search will match such document or folder. Those files/folders
	 * should be removed by an indexing cycle.
	 * </p>
	 * 
	 * @return the set of URI objects.
	 */
	public Set<String> getNonExistingURIs() {
		// Returns the live set, so changes made by callers are visible through this result.
		return nonExistingURIs;
	}

	/**
	 * Returns the clean query as a list of individual tokens. This is to be used
	 * for highlighting.
	 * 
	 * @return the cleanSearchQueryTokens the clean query as a list of individual
	 *         tokens.
	 */
	public List<String> getCleanSearchQueryTokens() {
		// Null until setCleanSearchQueryTokens is called.
		return cleanSearchQueryTokens;
	}

	/**
	 * Set the clean query as a list of individual tokens. This is to be used for
	 * highlighting.
	 * 
	 * @param cleanSearchQueryTokens
	 *          clean query as a list of individual tokens.
	 */
	public void setCleanSearchQueryTokens(List<String> cleanSearchQueryTokens) {
		this.cleanSearchQueryTokens = cleanSearchQueryTokens;
	}

	/**
	 * Gets the map for the given search query with the database facet in the key
	 * map and number of matching documents in the value map.
	 * 
	 * @return the facetsToMatchingDocuments the map for the given search query with
	 *         the database facet in the key map and number of matching documents in
	 *         the value map.
	 */
	public Map<String, Integer> getFacetsToMatchingDocuments() {
		return facetsToMatchingDocuments;
	}

	/**
	 * Set the map for the given search query with the database facet in the key map
	 * and number of matching documents in the value map.
	 * 
	 * @param facetsToMatchingDocuments
	 *          the facetsToMatchingDocuments to set
	 */
	public void setFacetsToMatchingDocuments(Map<String, Integer> facetsToMatchingDocuments) {
		// Replaces the whole map. Passing null makes the getter return null.
		this.facetsToMatchingDocuments = facetsToMatchingDocuments;
	}

}
