package ro.dalvetec.textsearch.webhelp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.facet.FacetQuery;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

import ro.dalvetec.textsearch.HTMLSearchQueryBuilder;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SemanticSearchQueryBuilder;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Create search queries for performing searches
 * in the WebHelp index.
 *
 */
public class WebHelpQueryBuilder {
  
    /**
     * Keywords query boost impact on the scoring of the HTML and PDF documents.
     */
    private static final float KEYWORDS_QUERY_BOOST = 0.55f;
    
    /**
     * Semantic query boost impact on the scoring of the HTML and PDF documents.
     */
    private static final float SEMANTIC_QUERY_BOOST = 0.45f;
    
    /**
     * The user's search text.
     */
    private String searchText;
    
    /**
     * Analyzer associated with the index we are searching in.
     */
    private Analyzer analyzer;
    
    /**
     * Search scope, diacritics sensitivity, in-document search.
     */
    private SearchOptions searchOptions;
    
    /**
     * Switch on "wildcard" scoring ?
     */
    private boolean activateWildcardScoring;
    
    /**
     * Token matching pattern used for token resolution.
     */
    private String termMatchingPattern;
    
    /**
     * Object that interfaces with the models.
     */
    private IEmbeddingProvider embeddingsProvider;
    
    /**
     * Constructor.

     * @param searchText Text to search.
     * @param analyzer Analyzer associated with the index we are searching in.
     * @param searchOptions Options like search scope, accent or case sensitivity.
     * @param activateWildcardScoring Whether wildcard scoring should be activated.
     * @param embeddingsProvider Object that interfaces with the models.
     */
    public WebHelpQueryBuilder(
            String searchText, 
            Analyzer analyzer,
            SearchOptions searchOptions, 
            boolean activateWildcardScoring,
            IEmbeddingProvider embeddingsProvider) 
    {
        
        this.searchText = searchText;
        this.analyzer = analyzer;
        this.searchOptions = searchOptions;
        this.activateWildcardScoring = activateWildcardScoring;
        this.embeddingsProvider = embeddingsProvider;
    }
    
    /**
     * Build the query to be used for searching the index.
     * @return The build query.
     * @throws ParseException
     */
    public Query build() throws IndexSearcher.TooManyClauses, ParseException {
        
        Query q = null;
        
        SearchOptions.SearchScope searchScope = searchOptions.getSearchScope();
        
        if (searchScope == SearchOptions.SearchScope.IN_LABEL) {
            
            q = buildInLabelQuery(searchText);
            
        } else {  
            
            // Query for the main content of the document.
            q = buildSemanticAndKeywordQuery(true);
        }
        
        return q;
    }
    
    /**
     * Query used for building highlight tokens. It does not
     * include the semantic query.
     *  
     * @return The build highlight query.
     * @throws ParseException
     */
    public Query buildHighlightQuery() throws IndexSearcher.TooManyClauses, ParseException {    
        
        Query q = null;
        
        SearchOptions.SearchScope searchScope = searchOptions.getSearchScope();
        
        if (searchScope == SearchOptions.SearchScope.IN_LABEL) {           
            
            q = buildInLabelQuery(searchText);
            
        // Query for the main content of the document.
        } else {
            
                // Highlighting never includes the semantic clause, so passages are marked only for
                // keyword matches.
                q = buildSemanticAndKeywordQuery(false);
        }
        
        return q;
    }
    
    /**
     * Append the selected facets to the supplied query
     * @param query
     *            the query to which we want to add the facets
     * @return the query with the facets
     */
    public Query addFacets(Query query) {
        
    	List<String> facets = getFacetsFrom(searchOptions);
    	
		return addFacets(query, facets);
    }
    
    /**
     * Append the selected facets to the supplied query
     * @param query
     *            the query to which we want to add the facets
     *            
     * @param facets
     *            The facets to add to the query.
     * @return the query with the facets
     */
    public Query addFacets(Query query, List<String> facets) {
        	
        // Add the facets to the query.
        BooleanQuery.Builder compoundBuilder = new BooleanQuery.Builder();
	        
	    // The result is always a new BooleanQuery, and without facets it wraps the query alone.
	    // createFacetsQuery is reached only with a non-empty list.
	    if (!facets.isEmpty()) {
	        Query facetsQuery = createFacetsQuery(facets);
	        compoundBuilder.add(facetsQuery, BooleanClause.Occur.MUST);
	        compoundBuilder.add(query, BooleanClause.Occur.MUST);
	    } else {
	        compoundBuilder.add(query, BooleanClause.Occur.MUST);
	    }
	        
	    return compoundBuilder.build();
    }
    
    /**
     * This is null until a keyword query has been built, and it stays null for label-scoped
     * queries.
     */
    public String getTermMatchingPattern() {
        return termMatchingPattern;
    }
    
    private Query buildInLabelQuery(String text) {
        
        // The whole search text is one unanalyzed term, so "foo bar" matches only a label indexed
        // exactly as "foo bar".
        TermQuery termQuery = new TermQuery(new Term("label", text));
        
        final BooleanQuery.Builder bqBuilder = new BooleanQuery.Builder();
        bqBuilder.add(termQuery, BooleanClause.Occur.MUST);
        return bqBuilder.build();          
    }
    
    private Query buildSemanticAndKeywordQuery(boolean includeSemanticQuery) throws ParseException {
        
        BooleanQuery.Builder compoundBuilder = new BooleanQuery.Builder();
        
        // Advanced queries never get the semantic clause, even when the caller asked for it.
        if (AdvancedQueryChecker.isAdvancedQuery(searchText, analyzer)) {
            includeSemanticQuery = false;
        }
        
        // Query for keywords like search
        HTMLSearchQueryBuilder htmlSearchQueryBuilder  = new HTMLSearchQueryBuilder(analyzer, searchText, searchOptions, activateWildcardScoring);
        // Each call overwrites the pattern, so it reflects the last query built.
        this.termMatchingPattern = htmlSearchQueryBuilder.getTermMatchingPattern();
        Query keywordsQuery = htmlSearchQueryBuilder.getQuery();
        // Both clauses are optional, so a document matching either one is a hit, and the scores
        // add up with weights 0.55 and 0.45. When the keyword clause is the only one, it must
        // match.
        compoundBuilder.add(new BoostQuery(keywordsQuery, KEYWORDS_QUERY_BOOST), BooleanClause.Occur.SHOULD);
        
        // Query for semantic search (embeddings)
        if (includeSemanticQuery) {
            Query semanticQuery = new SemanticSearchQueryBuilder(searchText, embeddingsProvider).build();
            compoundBuilder.add(new BoostQuery(semanticQuery, SEMANTIC_QUERY_BOOST), BooleanClause.Occur.SHOULD);
        }
        return compoundBuilder.build();
    }
    
    /**
     * Get the facets from the search options object.
     * @param searchOptions
     *            the search options object
     * @return the facets as a list of strings
     */
    private List<String> getFacetsFrom(SearchOptions searchOptions) {
        List<String> facetsList = null;
        String facets = searchOptions.getFacets();
        // An empty string means no facets. The string must not be null.
        if (facets.isEmpty()) {
            facetsList = Collections.emptyList();
        } else {
            facetsList = Arrays.asList(facets.split(";"));
        }
        return facetsList;
    }
    
    /**
     * Create the Lucene query from a selected list of facets. 
     * Facets from the same dimension are combined with an OR condition,
     * while the groups of different dimensions are all required.
     * 
     * @param facetsCollection
     *            the selected facets used to create the final query
     * @return the facets query
     */
    protected Query createFacetsQuery(List<String> facetsCollection) {
        BooleanQuery.Builder bq = new BooleanQuery.Builder();
        // Check which facets were used
        boolean[] isFacetCollectionUsed = new boolean[facetsCollection.size()]; // If i-th facet was used or not

        for (int i = 0; i < facetsCollection.size(); i++) {
            // Every entry of a dimension is marked when its group is built, so each dimension
            // yields exactly one group, at the position of its first entry.
            if (!isFacetCollectionUsed[i]) {
                BooleanQuery.Builder tempBq = new BooleanQuery.Builder();
                String facetName = facetsCollection.get(i).split("/")[0];
                for (int j = 0; j < facetsCollection.size(); j++) {
                    if (facetsCollection.get(j).split("/")[0].equals(facetName)) {
                        isFacetCollectionUsed[j] = true;
                        String facet = facetsCollection.get(j);
                        String[] parsedFacet = facet.split("/");
                        String currentFacetName = parsedFacet[0];
                        // "os/linux/ubuntu" gives dimension "os" and path ["linux", "ubuntu"]. An
                        // entry with no slash gives an empty path.
                        String[] facetPath = Arrays.copyOfRange(parsedFacet, 1,
                                    parsedFacet.length);
                        Query q = new FacetQuery(currentFacetName, facetPath);
                        tempBq.add(q, BooleanClause.Occur.SHOULD);
                    }
                }
                // Values of one dimension are ORed and dimensions are ANDed:
                // "os/linux;os/mac;lang/en" gives (os linux OR os mac) AND lang en.
                bq.add(tempBq.build(), BooleanClause.Occur.MUST);
            }
        }
        
        return bq.build();
    }
}
