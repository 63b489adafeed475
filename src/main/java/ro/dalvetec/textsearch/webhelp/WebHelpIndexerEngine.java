package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsCollectorManager;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.taxonomy.FastTaxonomyFacetCounts;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.Compatibility;
import ro.dalvetec.textsearch.ErrorHandler;
import ro.dalvetec.textsearch.FacetsConfigurationFileNotFoundException;
import ro.dalvetec.textsearch.IndexerEngine;
import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.SearchOptions;
import ro.dalvetec.textsearch.SearchResult;
import ro.dalvetec.textsearch.TaxonomyIndexNotFoundException;
import ro.dalvetec.textsearch.collectors.TopDocsAndTotalHits;
import ro.dalvetec.textsearch.completion.CompletionEngineUtil;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.highlighter.WebHelpHighlighterAndEncoder;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;
import ro.dalvetec.textsearch.xml.XMLOptions;

/**
 * The class responsible with indexing the contents of HTML resources or valid XML resources and with
 * searching in the generated index.
 *
 */
public class WebHelpIndexerEngine extends IndexerEngine {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(WebHelpIndexerEngine.class.getName());

	/**
	 * The site map resources, mapped to their values.
	 */
	private Map<URL, Long> siteMapResources;

	/**
	 * The name of default taxonomy directory 
	 */
	private static final String TAXONOMY_DEFAULT_DIR = "taxonomy";
	
	/**
	 * The taxonomy index directory.
	 */
	private File taxonomyDirFile = new File(INDEX_DIR, TAXONOMY_DEFAULT_DIR);
	
	/**
	 * The Object that handles document embeddings calculation and storing
	 */

	private IEmbeddingProvider embeddingProvider;
	
	/**
	 * Constructor used for unit testing.
	 * 
	 * @param indexDirFile The directory to place the index into.
	 * @param siteMapResources A list of URLs involved in the indexing process.
	 * @param tagsAndClassesToIgnore A collection of tags and classes to ignore during indexing.
	 */
	protected WebHelpIndexerEngine(
        File indexDirFile,
        Map<URL, Long> siteMapResources,
        List<String> tagsAndClassesToIgnore) {
		
	    super(indexDirFile);
		this.siteMapResources = siteMapResources;
		this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
		// This replaces the default location under INDEX_DIR with one under the given directory.
		// This constructor leaves embeddingProvider null, so no embeddings are computed.
		taxonomyDirFile = new File(indexDirFile, TAXONOMY_DEFAULT_DIR);
	}

	/**
	 * Constructor.
	 * 
	 * @param indexDirFile The directory where to place the index.
	 * 
	 * @param xmlOptions Options specific for XML files processing.
	 * 
	 * @param indexingOptions The indexing options.
	 * 
	 * @param siteMapResources The URLs involved in the indexing process.
	 * 
	 * @param tagsAndClassesToIgnore A collection of tags and classes to ignore during indexing.
	 * 
	 * @param embeddingProvider Handles document embeddings calculation.
	 */
	  public WebHelpIndexerEngine(
	      File indexDirFile,
	      XMLOptions xmlOptions,
	      IndexingOptions indexingOptions,
	      Map<URL, Long> siteMapResources,
	      List<String> tagsAndClassesToIgnore,
	      IEmbeddingProvider embeddingProvider) 
	  {
	    
	    super(
	        indexDirFile,         
	        new Compatibility(indexDirFile),
	        xmlOptions,
	        indexingOptions,
	        embeddingProvider);
	    
            this.siteMapResources = siteMapResources;
	    
            this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
	    
            this.embeddingProvider = embeddingProvider;
            
            // The taxonomy location comes from the indexing options, which must not be null. A
            // null location disables facet counting in searches.
            this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
	  }
	  
	  public WebHelpIndexerEngine(
	      File indexDirFile,
	      XMLOptions xmlOptions,
	      IndexingOptions indexingOptions,
	      Map<URL, Long> siteMapResources,
	      List<String> tagsAndClassesToIgnore,
	      IEmbeddingProvider embeddingProvider,
	      ReentrantReadWriteLock lock) 
	  {
	    
	    // This is the same as the previous constructor, except that the given lock is handed to
	    // the superclass in place of a Compatibility built from the index directory.
	    super(
	        indexDirFile,
	        xmlOptions,
	        indexingOptions,
	        lock,
	        embeddingProvider);
	    
	    this.siteMapResources = siteMapResources;
	    
	    this.tagsAndClassesToIgnore = tagsAndClassesToIgnore;
            
            this.embeddingProvider = embeddingProvider;
            
            this.taxonomyDirFile = indexingOptions.getTaxonomyDirectoryFile();
	  }

	  /**
     * Index all the site map resources.
     */
	  public synchronized java.util.Map<IndexingResult, Integer> index(
	      ResourcePropertiesProvider props, 
	      ErrorHandler errorHandler, 
	      IContentConverter contentConverter) throws IOException {
	    
	    // This indexes the keys of siteMapResources, which must be set and must not be null. The
	    // values are only used when each connection is opened.
	    return index(
	        siteMapResources.keySet().iterator(),
	        props,
	        errorHandler,
	        contentConverter);
	  }

  	/**
  	 * Filter the facets of the taxonomy index according to the facets configuration.
  	 */
  	public void filterFacets() {
  		// A missing taxonomy index or facet configuration is logged and not thrown, so filtering
  		// is skipped.
  		try {
  			FacetsConfigUtils.filterFacets(taxonomyDirFile);
  		} catch (TaxonomyIndexNotFoundException e) {
  			logger.error("Taxonomy index was not found :", e);
  		} catch (FacetsConfigurationFileNotFoundException e) {
  			logger.error("JSON Facets Configuration was not found :", e);
  		}
  	}
  	
	@Override
	public SearchResult search(String text, SearchOptions searchOptions) 
	    throws ParseException, IOException {
	  
	  SearchResult result;
	  
	  rwl.readLock().lock();
	  
	  // If the wildcard-scored query expands into too many clauses, the search is repeated once
	  // with wildcard scoring off. A failure in that retry propagates.
	  try {
	    // Search with wildcard scoring activated.
	    result = executeSearch(text, searchOptions, true);
	  } catch (IndexSearcher.TooManyClauses ex) {
	    // Try again with wildcard scoring de-activated.
	    result = executeSearch(text, searchOptions, false);
	  } finally {
	    // This runs after success, retry and failure alike, so the read lock is released and the
	    // searcher closed after every search.
	    rwl.readLock().unlock();
	    closeSearcher();
	  }
	  return result;
	}

	
  /**
   * @param text
   * @param searchOptions
   * @param wildcardScoring 
   * @return the search result
   * @throws ParseException
   * @throws IOException
   */
	private SearchResult executeSearch(String text, 
	        SearchOptions searchOptions,
	        boolean wildcardScoring) throws ParseException, IOException 
	{
	    
	    WebHelpQueryBuilder qb = new WebHelpQueryBuilder(
	        text, searchingAnalyzer, searchOptions, wildcardScoring, embeddingProvider);
            Query searchQuery = qb.build();
            // Hits use the query with all selected facets. Facet counting below gets the unfaceted
            // query so it can apply a different subset of selections per dimension.
            Query facetedQuery = qb.addFacets(searchQuery);
            // Arguments are evaluated left to right, so getTermMatchingPattern reads the pattern
            // set while building the highlight query. It is null for label-scoped searches.
            SearchResult result = super.search(
                    facetedQuery, qb.buildHighlightQuery(), qb.getTermMatchingPattern(), searchOptions);
	    
	    cleanupStaleDocuments(result);
	    
	    if (searchOptions.isHighlighting()) {
	        addHighlightTokens(text, result);
	    }
	    
	    // We need to generate the facets for the matching documents.
	    // This information will be used to display only the remaining facets after faceting.
	    if (taxonomyDirFile != null) {
                // Get the facets from the index.
                Map<String, Integer> facetsCount = obtainMatchingDocumentsFacetsCount(
                        text, searchQuery, searchOptions);
                result.setFacetsToMatchingDocuments(facetsCount);
	    }
	    return result;
	}

	@Override
	protected CollectorManager<Collector, TopDocsAndTotalHits> 
	     createColector(SearchOptions searchOptions, IndexSearcher searcher) 
	{
	    // This engine always requests a facets collector, since createFacetsCollector returns
	    // true.
	    return new WebHelpResourcesCollectorManager(
	        searcher, searchOptions, createFacetsCollector());
	}

	/**
	 * Open a connection to the actual resource that will be read by its URL.
	 * <br/>
	 * Users can override this, for example, if the resources is behind a 
	 * session-based authentication schema.
	 * 
	 * @param url The URL of the resource.
	 * @return Opened connection
	 * 
	 * @throws IOException Problems opening this connection.
	 */
	@Override
	protected URLConnection openConnection(URL url) throws IOException {
	    // The long mapped to the URL is passed along with it, or null when the URL is not a key of
	    // the map.
	    return new SiteMapURLConnection(url, siteMapResources.get(url));
	}
	
	/**
	 * Close the specified connection.
	 * <br/>
	 * Users can override this, for example to log the status of last request.
	 * 
	 * @param connection Connection to be closed.
	 */
    @Override
    protected void closeConnection(URLConnection connection) {
        // Only site map connections are disconnected here; any other kind goes to the superclass.
        if (connection instanceof SiteMapURLConnection) {
            ((SiteMapURLConnection) connection).disconnect();
        } else {
            super.closeConnection(connection);
        }
    }
	
    public List<SearchSuggestion> getSearchSuggestions(
            String prefix, CompletionOptions completionOptions) throws IOException
    {
        rwl.readLock().lock();
        try {
            
        	
            IndexSearcher indexSearcher = getSearcher();
            
            List<SearchSuggestion> suggestions;
            
            // With no searcher there is nothing to suggest, and an empty list is returned.
            if (indexSearcher == null) {
                suggestions = Collections.emptyList();
            } else  {
                // A null prefix is passed to both engines unchanged.
                if (prefix != null) {
                    // Convert the search phrase in lower case.
                    prefix = prefix.toLowerCase();                
                }
                
                TitleSuggestionEngine titleEngine = new TitleSuggestionEngine(
                        "__lc_title_completion_terms__",
                        indexSearcher,
                        searchingAnalyzer,
                        indexingOptions.getStopWords());
                // The returned list must be modifiable, because keyword completions are appended
                // to it.
                suggestions = titleEngine.getSuggestions(prefix, completionOptions);
                
                KeywordsSuggestionsEngine keywordsEngine = new KeywordsSuggestionsEngine(
                indexSearcher, searchingAnalyzer);
                suggestions.addAll(keywordsEngine.getCompletions(prefix, completionOptions));
            }
            // distinct keeps the first occurrence, so a title suggestion wins over an equal
            // keyword suggestion.
            return suggestions.stream().distinct().collect(Collectors.toList());
        } finally {
            rwl.readLock().unlock();
            // The searcher is closed after every call, including when none was available or an
            // engine failed.
            closeSearcher();
        }
    }
    
    /**
     * Filter completions implementation for webhelp indexer.
     * <br/>
     * 1. Check if there are candidates with stopwords at the end and clear them.
     * 2. Check for duplicates and eliminate them. 
     * 3. Remove candidates that are empty or contain digits or brackets.
     * 
     * @param completions
     *            Sorted candidates of completions.
     * 
     * @param stopWords
     *            The stop words, or null to use the English ones.
     */
    @Override
    protected List<ScoredCompletion> filterCompletions(List<ScoredCompletion> completions, List<String> stopWords) {
        
        // English stop words are used only when none are given. An empty list disables trimming.
        List<String> finalStopWords = stopWords != null? stopWords : 
            Arrays.asList(IndexerEngine.getStopWordsForLanguage("en"));
        
        return completions.stream()
            
                // First, remove stopwords at the end.
                .map(completion -> {
                
                    // Trimming changes the completion in place and must come before distinct:
                    // "install the" and "install" only become equal once "the" is removed.
                    removeStopWordsFromEnd(completion, finalStopWords);
                    return completion; 
                })
                
                // Second, remove duplicates. The collections could contain duplicates after removing stopwords
                .distinct()
                
                // Third, remove entire candidates that have digits or brackets in their compositions
                .filter(completion -> {
                    
                    boolean toReturn = true;
                    
                    // A completion made only of stop words has no tokens left and is dropped here.
                    if (completion.getTokens().length == 0) {
                        
                        toReturn =  false;
                        
                    } else {
                        for (String token : completion.getTokens()) {
                            
                            // A single token with a digit or any of ( ) { } [ ] drops the whole
                            // completion, for example "version 2".
                            if (token.matches(".*?[0-9\\(\\)\\{\\}\\[\\]].*")) {
                                
                                toReturn =  false;
                                
                                break;
                            }
                        }
                    }

                    return toReturn;
                })
                
                .collect(Collectors.toList());
    }
    
    @Override
    protected HighlighterAndEncoder getHighlighter(SearchOptions searchOptions) {
        return new WebHelpHighlighterAndEncoder(searchingAnalyzer, searchOptions);
    }
    
    @Override
    protected void addHighlightTokens(String text, SearchResult result) throws IOException {
        
        // Highlight tokens use the stop words of the index language, while filterCompletions
        // defaults to English.
        result.setCleanSearchQueryTokens(
            CompletionEngineUtil.tokenizeString(
                text,
                searchingAnalyzer,
                "text",
                true,
                Arrays.asList(IndexerEngine.getStopWordsForLanguage(indexingOptions.getLang()))));
    }
    
    /**
     * @see ro.dalvetec.textsearch.IndexerEngine#addFacetsToDocumentAndTaxonomy(org.apache.lucene.document.Document)
     */
    @Override
    protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
    	FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(taxonomyDirFile);
        if (taxonomyDirFile != null) {
            List<IndexableField> fields = doc.getFields();
            for (IndexableField field : fields) {
                // FacetsConfig.build handles all facet fields of the document at once, so a writer
                // is opened only at the first FacetField and the loop stops after a successful
                // build. The writer is opened and closed for each document that has facets.
                // Documents without facet fields are returned unchanged.
                if (field instanceof FacetField) {
                    try (
                    		DirectoryTaxonomyWriter taxonomyWriter =
        						new DirectoryTaxonomyWriter(FSDirectory.open(taxonomyDirFile.toPath()))) {

                        doc = facetsConfig.build(taxonomyWriter, doc);
                        break;
                    } catch (IOException e) {
                        // The error is logged and the next FacetField retries with a new writer.
                        // If every attempt fails, the original document is returned.
                        logger.error("The taxonomy index couldn't be read: ", e);
                    }
                }
            }
        }
        return doc;
    }
    
    /**
     * Count, for every facet, the documents matching the search query.
     */
	private Map<String, Integer> obtainMatchingDocumentsFacetsCount(String text, Query searchQuery,
			SearchOptions searchOptions) throws IOException, ParseException {

		Map<String, Integer> facetsToMatchingDocuments = new HashMap<String, Integer>();
		// The read lock is taken again while search already holds it, so this nesting relies on
		// the lock allowing reentrant read holds. The finally block releases only this hold.
		rwl.readLock().lock();

		try {
			FacetsConfig facetsConfig = FacetsConfigUtils.getFacetsConfig(taxonomyDirFile);
			List<String> facetsToDisplay = new ArrayList<>();
			Map<String, FacetsConfig.DimConfig> dimConfigs = facetsConfig.getDimConfigs();
			for (Map.Entry<String, FacetsConfig.DimConfig> dimConfig : dimConfigs.entrySet()) {
				facetsToDisplay.add(dimConfig.getKey());
			}

			String selectedFacets = searchOptions.getFacets();
			List<String> selectedFacetsList;
			// An empty facets string means no selection, because splitting it would yield one
			// empty entry instead of none. The string must not be null.
			if (selectedFacets.isEmpty()) {
				selectedFacetsList = new ArrayList<String>();
			} else {
				selectedFacetsList = Arrays.asList(selectedFacets.split(";"));
			}

			Map<String, List<String>> categoryToSelectedFacets = new HashMap<>();
			for (String facet : selectedFacetsList) {
				// The dimension is the text before the first slash, so "os/linux/ubuntu" is
				// grouped under "os". An entry with no slash is its own dimension.
				String category = facet.split("/")[0];
				List<String> categoryFacets = categoryToSelectedFacets.get(category);
				if (categoryFacets == null) {
					categoryFacets = new ArrayList<String>();
					categoryFacets.add(facet);
					categoryToSelectedFacets.put(category, categoryFacets);
				} else {
					categoryFacets.add(facet);
				}
			}

			IndexSearcher searcher = getSearcher();
			// Only addFacets is used from this builder, so the wildcard scoring flag does not
			// affect the counts, even when the main search fell back to false.
			WebHelpQueryBuilder queryBuilder = new WebHelpQueryBuilder(text, searchingAnalyzer, searchOptions, true,
					embeddingProvider);
			// Each dimension is counted under the selections of every other dimension but not its
			// own, so picking one value does not hide its siblings. With "os/linux;lang/en",
			// counting "os" applies only "lang/en", and counting "lang" applies only "os/linux".
			for (String f : facetsToDisplay) {
				List<String> facetsToCalculate;
				if (selectedFacetsList.isEmpty()) {
					facetsToCalculate = new ArrayList<String>();
				} else {
					// A fresh copy per dimension is required because removeAll below mutates it.
					// The list from Arrays.asList is fixed-size and is reused for every dimension.
					facetsToCalculate = new ArrayList<String>(selectedFacetsList);
				}

				List<String> categoryFacets = categoryToSelectedFacets.get(f);
				// Remove the facets from the current facet that we will calculate.
				if (categoryFacets != null) {
					facetsToCalculate.removeAll(categoryFacets);
				}

				Query q = queryBuilder.addFacets(searchQuery, facetsToCalculate);

				FacetsCollector fc = searcher.search(q, new FacetsCollectorManager());

				// list() returns null when the directory does not exist and an empty array when
				// nothing has been written. Either way this dimension gets no counts.
				String[] taxonomyFiles = taxonomyDirFile.list();
				if ((taxonomyFiles != null) && (taxonomyFiles.length > 0)) {
					Directory taxonomyDir = FSDirectory.open(taxonomyDirFile.toPath());

					try (TaxonomyReader taxoReader = new DirectoryTaxonomyReader(taxonomyDir)) {
						FastTaxonomyFacetCounts taxonomyFacetCounts = new FastTaxonomyFacetCounts(taxoReader,
								facetsConfig, fc);
						FacetResult facetResult = taxonomyFacetCounts.getAllChildren(f, new String[0]);
						if (facetResult != null) {
							for (LabelAndValue facetLabelValue : facetResult.labelValues) {
								// Keys are the dimension and the label joined by a slash, for
								// example "os/linux". Deeper levels are added by getChildFacets.
								facetsToMatchingDocuments.put(facetResult.dim + "/" + facetLabelValue.label,
										facetLabelValue.value.intValue());

								Map<String, Integer> childsFacets = getChildFacets(taxonomyFacetCounts, facetResult,
										facetLabelValue);
								facetsToMatchingDocuments.putAll(childsFacets);
							}
						}
					}
				}
			}
		} finally {
			rwl.readLock().unlock();
		}
		return facetsToMatchingDocuments;
	}

	private static Map<String, Integer> getChildFacets(FastTaxonomyFacetCounts taxonomyFacetCounts,
			FacetResult parentFacetResult, LabelAndValue parentFacetLabelValue) throws IOException {
		// Populate the paths with the parent facets.
		List<String> parentPathsList = new ArrayList<String>(parentFacetResult.path.length + 1);
		Collections.addAll(parentPathsList, parentFacetResult.path);
		// The child path is the parent's path plus its label. A top-level "linux" under "os" gives
		// ["linux"], and its child "ubuntu" then gives ["linux", "ubuntu"].
		parentPathsList.add(parentFacetLabelValue.label);
		String[] parentPathsArray = parentPathsList.toArray(new String[0]);

		Map<String, Integer> facetsToMatchingDocuments = new HashMap<String, Integer>();
		FacetResult childFacet = taxonomyFacetCounts.getAllChildren(parentFacetResult.dim, parentPathsArray);

		// A null result ends the recursion at a leaf, so the recursion depth equals the depth of
		// the facet hierarchy.
		if (childFacet != null) {
			for (LabelAndValue childLabelValue : childFacet.labelValues) {
				String key = String.join("/", parentPathsArray);
				// For dimension "os", path ["linux"] and child "ubuntu", the key is
				// "os/linux/ubuntu".
				facetsToMatchingDocuments.put(parentFacetResult.dim + "/" + key + "/" + childLabelValue.label,
						childLabelValue.value.intValue());
				// Search further in the hierarchy.
				Map<String, Integer> childsFacets = getChildFacets(taxonomyFacetCounts, childFacet, childLabelValue);
				facetsToMatchingDocuments.putAll(childsFacets);
			}
		}

		return facetsToMatchingDocuments;
	}
    
    /**
     * Remove stopwords from the search tokens that
     * are located at the end of the completion.
     * <br/>
     * 
     * For example: "Purchasing correct version stopwords" will be converted to:
     * "Purchasing correct version"
     * 
     * @param completion the completion whose tokens to process.
     * @param stopWords the stop words.
     */

    private void removeStopWordsFromEnd(ScoredCompletion completion, List<String> stopWords) {
    
        int finalLength = completion.getTokens().length;
        
        // The scan runs backwards and stops at the first token that is not a stop word, so only a
        // trailing run is removed. ["install", "of", "the"] keeps length 1, while ["use", "of",
        // "tables"] is unchanged. Matching is exact and case-sensitive.
        for (int i = completion.getTokens().length-1; i >= 0 ; i--) {
            
            if (stopWords.contains(completion.getTokens()[i])) {
                
                finalLength = i;
                
            } else {
                
                break;
            }
        }
        
        completion.setTokens(Arrays.copyOf(completion.getTokens(), finalLength));
    }
    
    /**
     * @param siteMapResources the siteMapResources to set
     */
    public void setSiteMapResources(Map<URL, Long> siteMapResources) {
        this.siteMapResources = siteMapResources;
    }

    /*
     * @see ro.dalvetec.textsearch.IndexerEngine#postProcessDocuments(org.apache.lucene.document.Document[])
     */
    @Override
    protected void postProcessDocuments(Document[] docs) {    
        // Embeddings are computed only with a provider that has semantic search enabled. The test
        // constructor leaves the provider null.
        if (embeddingProvider != null && embeddingProvider.isSemanticSearchEnabled()) {
            DocumentEmbeddingProcessor embeddingsExtractor
            = new DocumentEmbeddingProcessor(embeddingProvider);
            embeddingsExtractor.computeEmbeddings(docs);
        }
    }
    
    /**
     * Extract the xml title from the specified document.
     * 
     * @param doc Document to extract the xml title from.
     * @return the extracted xml title.
     */
    private static String extractTitle(Document doc) {      
        String title = doc.get("__xml_title__");
        return title;
    }

    /**
     * Extract and shorten filename.
     * 
     * @param doc Document to extract the filename from.
     * @return The extracted filename.
     */
    private static String extractFileNameForDisplay(Document doc) {
        String filename = new File(doc.get("__uri__")).getName();
        // Names longer than 25 characters become their first 22 characters plus "...", 25 in all,
        // which fits the 28-wide column.
        if (filename.length() > 25) {
            filename = filename.substring(0, 22) + "...";
        }
        return filename;
    }

    /**
     * Display a list of documents.
     * 
     * @param docs The documents to be displayed.
     * 
     * @throws IOException Re-thrown.
     */
    static void display(Map<Integer, Document> docs) throws IOException {
        logger.debug("");
        for (Document doc : docs.values()) {
            String filename = extractFileNameForDisplay(doc);
            String title = extractTitle(doc);
            logger.debug("+------------------------------+------------------------------------------+");
            logger.debug(String.format("| %-28s | %-40s |", filename, title.split("\n")[0]));
            // Further title lines are printed with an empty file name column.
            for (int i = 1; i < title.split("\n").length; i++) {
                logger.debug(String.format("| %-28s | %-40s |", "", title.split("\n")[i]));
            }
        }
        logger.debug("+------------------------------+------------------------------------------+");
        logger.debug("");
    }
    
    /**
     * @return True, if the engine can generate completion fields that will be 
     * used when performing dictionary based completion generation, rather 
     * to use index terms.
     */
    @Override
    protected boolean generatesCompletionFields() {
        return true;
    }

    @Override
    protected boolean createFacetsCollector() {
        return true;
    }   
}
