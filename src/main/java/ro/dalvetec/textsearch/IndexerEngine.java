package ro.dalvetec.textsearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.spell.LuceneDictionary;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.BytesRefIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.basic.util.URLUtil;
import ro.dalvetec.textsearch.analyzer.HyphenAwareCompoundWordAnalyzer;
import ro.dalvetec.textsearch.collectors.SelectedResourcesCollectorManager;
import ro.dalvetec.textsearch.collectors.TopDocsAndTotalHits;
import ro.dalvetec.textsearch.completion.CompletionOptions;
import ro.dalvetec.textsearch.completion.CompletionWhitespaceAnalyzer;
import ro.dalvetec.textsearch.completion.ContentReconstructor;
import ro.dalvetec.textsearch.completion.PhraseCompletionEngine;
import ro.dalvetec.textsearch.completion.ScoredCompletion;
import ro.dalvetec.textsearch.completion.WordCompletionEngine;
import ro.dalvetec.textsearch.highlighter.HighlighterAndEncoder;
import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.props.InputSourceWithProperties;
import ro.dalvetec.textsearch.props.ResourceProperties;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.util.Pair;
import ro.dalvetec.textsearch.util.TextSearchEqualer;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;
import ro.dalvetec.textsearch.webhelp.faceting.FacetsConfigUtils;
import ro.dalvetec.textsearch.xml.XMLOptions;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Indexer engine.
 */
public class IndexerEngine {
  /**
   * The default index directory.
   */
  protected static final File INDEX_DIR = new File("index");

  /**
   * Logger
   */
  private final static Logger logger = LoggerFactory.getLogger(IndexerEngine.class.getName());

  /**
   * Synchronizes index writing/searching
   */
  protected final ReentrantReadWriteLock rwl;
  /**
   * Guards the creation of the searcher.
   */
  private final ReentrantLock createSearcherLock = new ReentrantLock();

  /**
   * The searcher
   */
  private volatile IndexSearcher searcher;
  /**
   * Factory for Lucene documents.
   */
  private DocumentFactory documentFactory;

  /**
   * Ignored files/directories/URLs.
   */
  private IgnoreHandler ignoreHandler;

  /**
   * Default constructor.
   */
  IndexerEngine() {
    this(INDEX_DIR);
  }

  /**
   * Constructor.
   * 
   * @param indexDirFile Index root folder.
   */
  public IndexerEngine(File indexDirFile) {
    this(indexDirFile, 
    new XMLOptionsForTests(),
    new IndexingOptions(null,
           true, true, null,
           null, true, "UTF-8", 
           -1,
           false,
           null)
       );
  }

  /**
   * Set when applying indexing options failed. While it is non-null every query is refused. It is
   * reset at the next change of options.
   */
  private IOException indexProblem = null;
  
  private final Compatibility compatibility;

  /**
   * Stays null until the first setIndexingOptions call.
   */
  protected IndexingOptions indexingOptions;

  private final XMLOptions xmlOptions;
  
  protected List<String> tagsAndClassesToIgnore = null;
  /**
   * The embeddings provider.
   */
  private IEmbeddingProvider embeddingProvider;
  
  /**
   * Constructor.
   * 
   * @param indexDirFile Index root folder.
   * @param xmlOptions XML options for parsing.
   * @param indexingOptions Indexing options.
   */
  public IndexerEngine(File indexDirFile, XMLOptions xmlOptions, IndexingOptions indexingOptions) {
    this(indexDirFile, new Compatibility(indexDirFile), xmlOptions, indexingOptions, null);
  }

  /**
   * Constructor.
   * 
   * @param indexDirFile Index root folder.
   * @param xmlOptions XML options for parsing.
   * @param indexingOptions Indexing options.
   * @param embeddingProvider The embedding provider.
   */
  public IndexerEngine(File indexDirFile, Compatibility compatibility, XMLOptions xmlOptions, IndexingOptions indexingOptions, IEmbeddingProvider embeddingProvider) {
    this.rwl = new ReentrantReadWriteLock();
    this.embeddingProvider = embeddingProvider;
    logger.debug("Building an indexer over " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)));
    this.compatibility = compatibility;
    this.indexDirFile = indexDirFile;
    this.xmlOptions = xmlOptions;
    try {
      // The IOException is not rethrown. setIndexingOptions has already stored it in indexProblem,
      // so callers see the failure through isValid() and getSearcher().
      setIndexingOptions(indexingOptions);
    } catch (IOException e) {
    }
  }

  /**
   * Constructor.
   * 
   * @param indexDirFile Index root folder.
   * @param xmlOptions XML options for parsing.
   * @param indexingOptions indexing options
   * @param indexLock the common lock used by all other classes that
   * also manipulate the index.
   */
  public IndexerEngine(File indexDirFile, XMLOptions xmlOptions, IndexingOptions indexingOptions, ReentrantReadWriteLock indexLock, IEmbeddingProvider embeddingProvider) {
    this.rwl = indexLock;
    this.embeddingProvider = embeddingProvider;
    logger.debug("Building an indexer over {}", TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)));
    this.compatibility = new Compatibility(indexDirFile);
    this.indexDirFile = indexDirFile;
    this.xmlOptions = xmlOptions;
    try {
      // As in the other constructor, the failure is kept in indexProblem rather than thrown.
      setIndexingOptions(indexingOptions);
    } catch (IOException e) {
    }
  }

  /**
   * Set the indexing options.
   * 
   * @param indexingOptions Indexing options.
   * @return true if the index has no data after applying the options.
   * @throws IOException Problems with setting the indexing options.
   */
  public boolean setIndexingOptions(IndexingOptions indexingOptions) throws IOException {
    boolean clearedIndex = false;
    rwl.writeLock().lock();
    
    try {
      if (!TextSearchEqualer.verifyEquals(this.indexingOptions, indexingOptions)) {
        // Different indexing options. Keep them and reopen the index.
        this.indexingOptions = indexingOptions;
        try {
          // A previous problem does not outlive the options that caused it.
          this.indexProblem = null;
          // The writers, searcher and directory opened under the old options are closed before the
          // directory is reopened under the new ones.
          close(false);
          // Handle a possible compatibility change.
          this.compatibility.handleCompatibility(indexingOptions);
          // Reopen the index directory.
          this.indexDir = FSDirectory.open(indexDirFile.toPath());
          // Build ignore handler
          this.ignoreHandler = new IgnoreHandler(indexingOptions.getIgnorePatterns());
          // Build the document factory
          this.documentFactory = new DocumentFactory(xmlOptions, indexingOptions);
          // Reports whether the reopened directory holds no index, for example after a
          // compatibility change.
          clearedIndex = !hasData();
        } catch (IOException ex) {
          logger.error(ex.getMessage(), ex);
          // Recording the failure makes isValid() return false and makes getSearcher() refuse
          // every query until a later, different set of options resets it.
          this.indexProblem = ex;
          throw ex;
        }
        createAnalyzers();
      }
    } finally {
      rwl.writeLock().unlock();
    }
    
    return clearedIndex;
  }
  /**
   * Check if the index is in a valid state and can be used.
   * 
   * @return <code>true</code> if the index is valid <code>false</code> otherwise
   */
  public boolean isValid() {
    return indexProblem == null;
  }

  /**
   * Search the index.
   * 
   * @param searchQuery The search query.
   * @param highLightingQuery The highlighting query. Optional.
   * @param queryTermsPattern The search terms pattern to use in highlighting.
   * @param searchOptions Search options.
   * @return Search results.
   * @throws IOException
   * @throws ParseException
   */
  protected SearchResult search(Query searchQuery, Query highLightingQuery, String queryTermsPattern, SearchOptions searchOptions) throws IOException, ParseException {
    
    /* Non existing documents */
    Set<String> toDeleteURIs = new HashSet<String>();
    
    int deleted = 0;
    
    final IndexSearcher searcher = getSearcher();
    if (searcher == null) {
      throw new IOException(
          "There is no index structure at: " + INDEX_DIR + ". Make sure you build the index first.");
    }

    CollectorManager<Collector, TopDocsAndTotalHits> collectorManager = createColector(searchOptions, searcher); 
  
    long t0 = System.currentTimeMillis();
    TopDocsAndTotalHits topDocsAndHits = searcher.search(searchQuery, collectorManager);
    long t1 = System.currentTimeMillis();
    logger.debug("Search took: {}", t1-t0);
    
    final List<Integer> docIds = Arrays.asList(topDocsAndHits.topDocs.scoreDocs).stream().map(scoredDoc -> scoredDoc.doc).collect(Collectors.toList());

    List<Document> docs = new ArrayList<>(docIds.size());
    for (int i = 0; i < docIds.size(); i++) {
      int docId = docIds.get(i);
      final Document d = searcher.storedFields().document(docId);
      
      final String uri = d.get("__uri__");
      // Ignored URIs are dropped without being counted in "deleted", so they remain in the
      // reported total. Missing local files are dropped, counted and collected for deletion.
      if(!ignoreHandler.isIgnored(uri)) {
        if (exists(uri)) {
          docs.add(d);
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("Document does not exist. Removing from index: {}", TextSearchURIUtil.maskPasswords(uri));
          }
          toDeleteURIs.add(uri);
          deleted++;
        }
      }
    }
    
    // Pagination runs after the filtering, so pages hold only existing, non-ignored documents from
    // those the collector returned.
    if(searchOptions.isApplyPagination()) {
      // Apply pagination
      docs = applyPagination(docs, searchOptions);
    }
    
    if (highLightingQuery != null) {
      docs = getHighlighter(searchOptions).process(highLightingQuery, docs);
    } else {
      docs = getHighlighter(searchOptions).process(searchQuery, docs);
    }
    
    SearchOptions.SearchScope scope = searchOptions.getSearchScope();
    if (scope == SearchOptions.SearchScope.IN_REVIEWS) {
      docs = groupReviewResults(searchOptions.getReviewReturnMode(), docs);
    }
    
    // The total is reduced only by the documents found missing on disk in this result set.
    return new SearchResult(
        docs.toArray(new Document[0]),
        topDocsAndHits.totalHits - deleted,
        queryTermsPattern,
        toDeleteURIs);
  }

  protected CollectorManager<Collector, TopDocsAndTotalHits> createColector(SearchOptions searchOptions, final IndexSearcher searcher) {
    return new SelectedResourcesCollectorManager(searcher, searchOptions, createFacetsCollector());
  }

  /**
   * Return a highlighter.
   * 
   * @param searchOptions Search options.
   */
  protected HighlighterAndEncoder getHighlighter(SearchOptions searchOptions) {
    return new HighlighterAndEncoder(this.searchingAnalyzer, searchOptions);
  }
  
  /**
   * Applies the used pagination to the returned documents.
   * @param docs The list of documents.
   * @param searchOptions The search options.
   * 
   * @return The paginated list.
   */
  private List<Document> applyPagination(List<Document> docs, SearchOptions searchOptions) {
    // Pages are 1-based. Example: page 2 with size 10 gives start 10 and end 20. The end is
    // clamped to the list size, and an empty list is returned when start is not below end.
    int startIndex = (searchOptions.getCurrentPage() - 1)*searchOptions.getPageSize();
    int endIndex = ((searchOptions.getCurrentPage())*searchOptions.getPageSize());
    endIndex = docs.size() < endIndex ? docs.size() : endIndex;
    return startIndex < endIndex ? docs.subList(startIndex, endIndex) : Collections.emptyList();
  }
  
    /**
     * Review results must be treated separately.
     * There are two main searches.
     * One search that looks in the resource themselves
     * and another search that looks in all reviews from demand.
     *  
     * @param reviewReturnMode The structure of the returned results.
     * @param docs Initial list of search objects
     *
     * @return List of search results.
     * @throws IOException
     */
  private List<Document> groupReviewResults(SearchOptions.ReviewReturnStructureMode reviewReturnMode, List<Document> docs) throws IOException {
    
    switch (reviewReturnMode) {
    case REVIEWS_ONLY:
      // Do nothing. The structure result is already the review only.
      break;
    case MAIN_RESOURCES_ONLY:
      docs = getMainResourcesDocuments(docs);
      break;
    case INTERLEAVED:
      // Returns the main resource followed
      // all its reviews
      LinkedHashSet<Document> tmp = new LinkedHashSet<>(docs);
      List<Document> resourcesDocuments = getMainResourcesDocuments(docs);
      // all resources
      for(int i = resourcesDocuments.size() - 1; i >=0;i--) {
        Document mainResource = resourcesDocuments.get(i);
        int pos = i + 1;
        Iterator<Document> reviewsIter = tmp.iterator();
        while (reviewsIter.hasNext()) {
          Document review = reviewsIter.next();
          // A review is attached to a main resource by their shared "__uri__" value.
          if (TextSearchEqualer.verifyEquals(review.get("__uri__"), mainResource.get("__uri__"))) {
            resourcesDocuments.add(pos++, review);
          }
        }
      }
      docs = resourcesDocuments;
      break;
    default:
      logger.error("Programming error.Should not get here {}", reviewReturnMode);
      break;
    }
    
    return docs;
  }

  private List<Document> getMainResourcesDocuments(List<Document> reviewDocs) throws IOException {

    /*
     * Collect the URIs of the resources
     * the review documents belong to.
     */
    List<Document> mainDocs = new ArrayList<>();
    // The LinkedHashSet drops repeated URIs while keeping the order of the search results.
    Set<String> mainDocsUris = new LinkedHashSet<>();
    for (Document d : reviewDocs) {
      String uri = d.get("__uri__");
      mainDocsUris.add(uri);
    }
    /*
     * The main content documents have a unique
     * "null" review type so actually this is the
     * only document having the requested URI.
     */
    for (String uri : mainDocsUris) {
      mainDocs.add(getDocumentForURI(uri));
    }
    return mainDocs;
  }


  static boolean exists(String uri) {
    boolean exists = false;
    
    if (uri != null) {
      // Only "file:" URIs are checked on disk. Any other scheme counts as existing, a null URI as
      // missing, and a malformed URI as missing.
      if (!uri.startsWith("file:")) {
        // Only local files are checked.
        exists = true;
      } else {
        try {
          exists = TextSearchIOUtil.fileFromURI(new URI(uri)).exists();
        } catch (URISyntaxException e) {
          exists = false;
        }
      }
    }
    
    return exists;
  }

  /**
   * Index a composite object, directory, data source name etc.
   * 
   * @param directory Directory that contains files to be indexed.
   * @throws IOException
   * @throws ParseException
   * @throws URISyntaxException
   */
  public void index(File directory) throws IOException, ParseException, URISyntaxException {

    rwl.writeLock().lock();
    
    try {
      final IndexWriter writer = createIndexWriter();
      try {
        BytesRefBuilder tBytesRef = new BytesRefBuilder();
        // The searcher is taken once, before any writes, so "already indexed" checks during this
        // run see the index as it was when the run started.
        indexDocs(writer, directory, getSearcher(), tBytesRef, new DefaultErrorHandler());
      } finally {
        // The searcher's reader predates this run's changes, so it is dropped. The next
        // getSearcher() opens a fresh one.
        closeSearcher();
        closeIndexWriter(writer);
      }
    } finally {
      
      rwl.writeLock().unlock();
    }    

  }

  /**
   * Cleans up all index writer resources.
   * 
   * @param writer The index writer that needs to be closed.
   * @throws IOException Can not close correctly the writer.
   */
  protected void closeIndexWriter(IndexWriter writer) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Now closing the writer.");
    }

    writer.close();
    if (logger.isDebugEnabled()) {
      logger.debug("Writer closed normally.");
    }
  }

  /**
   * 
   * @return The list of all root elements (unique) in the index
   * @throws IOException
   */
  public String[] getAllRootNames() throws IOException {
    rwl.readLock().lock();
    
    try {
      final ArrayList<String> names = new ArrayList<>();
      final IndexSearcher searcher = getSearcher();
      if (searcher != null) {
        LuceneDictionary dict = new LuceneDictionary(searcher.getIndexReader(), "__xml_root__");
        final BytesRefIterator wordsIterator = dict.getEntryIterator();
        for (BytesRef word = wordsIterator.next(); word != null; word = wordsIterator.next()) {
          final String wordStr = word.utf8ToString();
          names.add(wordStr);
        }
        // Root names are sorted by natural String order, while review authors use the locale
        // Collator.
        Collections.sort(names);
      }
      return names.toArray(new String[names.size()]);
    } finally {
      rwl.readLock().unlock();
    }    

  }

  protected IndexSearcher getSearcher() throws IOException {
    // A failed options change blocks all reads until new options are applied successfully.
    if (indexProblem != null) {
      throw new IOException("Cannot execute query. The index had a problem when it was created: " + indexProblem, indexProblem);
    }
    
    // Double-checked creation: the volatile field is tested once without the lock and again under
    // createSearcherLock, so only one reader is opened when several readers race.
    if (searcher == null) {
      try {
        createSearcherLock.lock();
        if (searcher == null) {
          IndexReader reader = null;
          try {
            reader = DirectoryReader.open(indexDir);
            searcher = new IndexSearcher(reader);
            // This is a static Lucene setting, so it applies to every IndexSearcher in the
            // process, not only this one.
            IndexSearcher.setMaxClauseCount(2 * 1024);
          } catch (IndexNotFoundException ex) {          
            if (logger.isDebugEnabled()) {
              logger.debug("No index found.");
            }
            // A null searcher means no index exists yet. Callers treat it as an empty index, or as
            // "not indexed" while indexing.
            searcher = null;
          } catch (IllegalArgumentException ex) {
            throw new IOException("Could not read possibly incompatible index files: " + ex.getMessage(), ex);
          }    
        }
      } finally {
        createSearcherLock.unlock();
      }
    }
    
    return searcher;
  }

  private void indexDocs(final IndexWriter writer, File file, final IndexSearcher searcher, BytesRefBuilder tBytesRef, ErrorHandler errorHandler) throws IOException, ParseException, URISyntaxException {
    // Do not index hidden files in the hidden directories
    if (file.isHidden() ) {
      return;
    }

    if (file.isDirectory()) { // A directory
      final File[] files = file.listFiles();
      // listFiles() returns null when the directory cannot be read, and such a directory is
      // skipped.
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          indexDocs(writer, files[i], searcher, tBytesRef, errorHandler);
        }
      }
    } else {  // A regular file      
      // For files use their canonical URL, i.e without "."s, "..", "x/y/../z" and so on.
      indexURL(writer, file.getCanonicalFile().toURI().toURL(), searcher, tBytesRef, null, null, errorHandler);
    }
  }

  /**
   * Indexes the given list of URLs.
   * 
   * @param resources List of URLs to index.
   * @return The statistics of indexing.
   * @throws IOException
   * @throws CannotIndexLargeFileException
   */
  public Map<IndexingResult, Integer> index(final Iterator<URL> resources)
      throws IOException, CannotIndexLargeFileException {
    return index(resources, /*props*/null, /*errorHandler*/null, null);
  }
  
  /**
   * Indexes the given list of URLs using resource properties.
   * 
   * @param resources List of URLs to index.
   * @param props Resources properties for possibly dynamic content. Optional.
   * @param errorHandler Error handler. Might be <code>null</code>.
   * @return The statistics of indexing.
   * @throws IOException
   */
  public Map<IndexingResult, Integer> index(final Iterator<URL> resources, ResourcePropertiesProvider props, final ErrorHandler errorHandler)
      throws IOException {
    return index(resources, props, errorHandler, null);
  }

  /**
   * Indexes the given list of URLs using resource properties.
   * 
   * @param resources List of URLs to index.
   * @param props Resources properties for possibly dynamic content. Optional.
   * @param errorHandler Error handler. Might be <code>null</code>.
   * @return The statistics of indexing.
   * @throws IOException
   */
  public Map<IndexingResult, Integer> index(final Iterator<URL> resources, ResourcePropertiesProvider props,
      final ErrorHandler errorHandler, final IContentConverter contentConverter) throws IOException {
    final ErrorHandler handler = errorHandler == null ? new DefaultErrorHandler() : errorHandler;

    final Map<IndexingResult, Integer> statistics = new EnumMap<IndexingResult, Integer>(IndexingResult.class);
    rwl.writeLock().lock();
    try {

      final IndexWriter writer = createIndexWriter();

      // All three counters start at zero, so every key is present even when there are no
      // resources.
      statistics.put (IndexingResult.UPDATED, 0);
      statistics.put (IndexingResult.SKIPPED, 0);
      statistics.put (IndexingResult.SKIPPED_CONTENT_ERROR, 0);      

      BytesRefBuilder tBytesRef = new BytesRefBuilder();
      try {
        final IndexSearcher searcher = getSearcher();
        // A close requested from another thread stops the loop at the next URL. The URLs already
        // added are kept when the writer closes.
        while (resources.hasNext() && !closeRequest()) {
          URL url = resources.next();
          try {
            IndexingResult ir = indexURL(writer, url, searcher, tBytesRef, props, contentConverter, handler);
            increaseStatistics(statistics, ir);
          } catch (CannotIndexLargeFileException ex) {
            throw ex;
          } catch (URISyntaxException uex) {
            handler.warning(URLUtil.clearUserInfo(url), uex);
            increaseStatistics(statistics, IndexingResult.SKIPPED);
          } catch (IOException ex) {
            handler.error(URLUtil.clearUserInfo(url), ex);
            increaseStatistics(statistics, IndexingResult.SKIPPED_CONTENT_ERROR);
          }
        }
      } finally {
        closeSearcher();
        closeIndexWriter(writer);
      }
    } finally {
      rwl.writeLock().unlock();
    }    

    return statistics;
  }

  private static void increaseStatistics(final Map<IndexingResult, Integer> statistics, IndexingResult ir) {
    // A missing key counts from zero.
    Integer cv = statistics.get(ir);
    final int currentValue = cv != null ? cv.intValue() : 0;
    statistics.put(ir, currentValue + 1);

  }

  /**
   * Checks if a previous close request was issued on this indexer.
   * 
   * @return <code>true</code> if a close was requested before.
   */
  protected boolean closeRequest() {
    return closingFlag.get() > 0;
  }

  /**
   * Return an index writer.
   * 
   * @return An index writer.
   * @throws IOException
   */
  protected IndexWriter createIndexWriter() throws IOException {
    // Ensure that the analyzers are created.
    createAnalyzers();

    // The analyzers are rebuilt for every writer, so each writer uses the current indexing
    // options.
    final IndexWriterConfig config = new IndexWriterConfig(indexingAnalyzer);
    final IndexWriter writer = new IndexWriter(indexDir, config);
    // Writers are tracked weakly. close() can shut down writers that are still alive, and
    // collected ones simply drop out.
    indexWriterList.add(new WeakReference<IndexWriter>(writer));
    return writer;
  }

  private static final LangToAnalyzer langToAnalyzer = new LangToAnalyzer();

  /**
   * Builds and analyzer for the language.
   * 
   * @param lang The language.
   * @param stopWords The stop words or <code>null</code>
   * @param breakCompoundWords <code>true</code> to break compound words, <code>false</code> otherwise.
   * @param generatesCompletionFields Used for completion.
   * @return The requested analyzer.
   */
  public static Analyzer createAnalyzer(String lang, List<String> stopWords, boolean breakCompoundWords,
      boolean generatesCompletionFields) {
    Analyzer theAnalyzer;
    // A null language or "en" always uses the hyphen-aware analyzer. Other languages use it only
    // when no dedicated analyzer exists.
    if (lang != null && !"en".equals(lang)) {
      theAnalyzer = langToAnalyzer.buildAnalyzer(lang, stopWords);
      if (theAnalyzer == null) {
        // No dedicated analyzer for this language.
        theAnalyzer = createHyphenAwareAnalyzer(stopWords, breakCompoundWords);
      }
    } else {
      theAnalyzer = createHyphenAwareAnalyzer(stopWords, breakCompoundWords);
    }

    // The four completion fields bypass the language analyzer and use
    // CompletionWhitespaceAnalyzer. Every other field keeps the base analyzer.
    if (generatesCompletionFields) {
      Map<String, Analyzer> fieldAnalyzers = new HashMap<String, Analyzer>(1);
      fieldAnalyzers.put("__completion_terms__", new CompletionWhitespaceAnalyzer());
      fieldAnalyzers.put("__lc_completion_terms__", new CompletionWhitespaceAnalyzer());
      fieldAnalyzers.put("__lc_title_completion_terms__", new CompletionWhitespaceAnalyzer());
      fieldAnalyzers.put("__lc_keywords_completion_terms__", new CompletionWhitespaceAnalyzer());
      theAnalyzer = new PerFieldAnalyzerWrapper(theAnalyzer, fieldAnalyzers);
    }

    return theAnalyzer;
  }

  private static Analyzer createHyphenAwareAnalyzer(List<String> stopWords, boolean breakCompoundWords) {
    final HyphenAwareCompoundWordAnalyzer analyzer;
    if (stopWords != null) {
      // The stop-word set is built with ignoreCase set to true, so stop words match in any case.
      analyzer = new HyphenAwareCompoundWordAnalyzer(breakCompoundWords, new CharArraySet(stopWords, true));
    } else {
      analyzer = new HyphenAwareCompoundWordAnalyzer(breakCompoundWords);
    }

    return analyzer;
  }


  private void createAnalyzers() {
    // Compound words are broken only at indexing time. The searching analyzer keeps them whole.
    indexingAnalyzer = createAnalyzer(indexingOptions.getLang(), indexingOptions.getStopWords(), /*breakCompoundWords*/true, generatesCompletionFields());
    searchingAnalyzer = createAnalyzer(indexingOptions.getLang(), indexingOptions.getStopWords(), /*breakCompoundWords*/false, generatesCompletionFields());
  }
  
  /**
   * List with open index writers.
   */
  private List<WeakReference<IndexWriter>> indexWriterList = new ArrayList<WeakReference<IndexWriter>>(2);
  
  public static enum IndexingResult {
    SKIPPED,
    UPDATED,
    SKIPPED_CONTENT_ERROR
  }

  IndexingResult indexURL(final IndexWriter writer, URL url, IndexSearcher searcher, BytesRefBuilder tBytesRef, ResourcePropertiesProvider propsProvider, IContentConverter contentConverter, ErrorHandler errorHandler)
  throws IOException, URISyntaxException {
    if (logger.isDebugEnabled()) {
      logger.debug("Indexing URL " + TextSearchURIUtil.maskPasswords(String.valueOf(url)));
    }
    IndexingResult ir = null;
    URLConnection connection = null;
    
    try {
      connection = openConnection(url);
      final ResourceProperties props = getAssociatedProperties(url, propsProvider);
      final ResourceInfo resourceInfo = getResourceInfo(connection, props);
      
      if (resourceInfo.shouldIndex()) {
        
        if (logger.isDebugEnabled()) {
          logger.debug("IndexURL - Has url {} resource properties {}", TextSearchURIUtil.maskPasswords(String.valueOf(url)), props);
          logger.debug("Does properties forces reindexing ? {}", props != null && props.forceReindex());
        }
        boolean isAlreadyInIndex = isAlreadyInIndex(searcher, tBytesRef, resourceInfo);

        boolean forceReindex = props != null && props.forceReindex();

        final ReusableMeta meta = getReusableMeta(tBytesRef, resourceInfo, props);
        // A resource is skipped only when reindexing is not forced, a document with this URI and
        // exactly this last-modified value exists, and its reusable state is unchanged.
        if (!forceReindex && isAlreadyInIndex && meta.isSameReusableState()) {
          // Already in the index and has the same 'reusable' meta.
          if (logger.isDebugEnabled()) {
            logger.debug("Skipped \t" + resourceInfo.getUriStrNoUI() + ",  is already in index.");
          }
          ir = IndexingResult.SKIPPED;
        } else {
          InputStream inputStream = null;
          try {
            // Not in index => index
            boolean addToIndex = true;
            Document[] docs = null;

            if (resourceInfo.shouldIndexContent()) {
              try {
                Pair<Document[], InputStream> p = indexContent(props, resourceInfo, connection, contentConverter);
                docs = p.getLeft();
                inputStream = p.getRight();
              } catch (IOException ex) {
                if (logger.isDebugEnabled()) {
                  logger.debug(
                      "The resource " + resourceInfo.getUriStrNoUI() + " cannot be opened due to: " + ex);
                }

                // If a local file cannot be parsed at all, do not add it to the index.
                if (resourceInfo.isLocalFile()) {
                  logger.debug("A local file with problems");
                  addToIndex = false;
                }

                if (errorHandler != null) {
                  errorHandler.error(URLUtil.clearUserInfo(url), ex);
                }
              }
            }

            // When reading the content of a non-local resource failed, docs is still null and the
            // resource is indexed with its metadata only. A failing local file is not indexed.
            if (addToIndex) {
              addDocumentsToIndex(writer, resourceInfo, meta, docs);

              ir = IndexingResult.UPDATED;
            } else {
              ir = IndexingResult.SKIPPED_CONTENT_ERROR;
            }
          } catch (OutOfMemoryError ex) { 
            if (logger.isDebugEnabled()) {
              logger.debug("File too large to index: " + resourceInfo.getUriStrNoUI());
            }
            throw new CannotIndexLargeFileException(resourceInfo.getUriStrNoUI());
          } catch (IOException e) {
            throw new IOException("Failed to index: " + TextSearchURIUtil.maskPasswords(String.valueOf(url)), e);
          } finally {
            // The stream returned by indexContent is closed only here, after its documents have
            // been added.
            if (inputStream != null) {
              inputStream.close();
            }
          }
        }
      } else {
        ir = IndexingResult.SKIPPED;
      }
    } finally {
      // The connection is closed on every path, including skipped resources and failures.
      closeConnection(connection);
    }

    return ir;
  }

  private void addDocumentsToIndex(final IndexWriter writer, ResourceInfo resourceInfo, final ReusableMeta meta, Document[] docs) throws IOException {
    // Without content documents, a single empty document is still added, so the URI and its
    // generic metadata get into the index.
    if(docs == null) {
      docs = new Document[]{new Document()};
    }
    
    /*Delete previous documents indexed with this URI
     * in case of a reindex.
    */
    writer.deleteDocuments(new Term("__uri__", resourceInfo.getUriStrNoUI()));
    
    // The flag accumulates over all documents of the resource. One review document is enough to
    // add the reviewed-topic marker.
    boolean uriContainsReview = false;
    for (Document doc : docs) {
      uriContainsReview |= (doc.get("__review_type__") != null);
      
      addGenericMeta(resourceInfo, doc);
      FacetsConfigUtils.saveFacetsConfig(this.indexingOptions.getFacetsConfig(), this.indexingOptions.getTaxonomyDirectoryFile());
      doc = addFacetsToDocumentAndTaxonomy(doc);
      
      if (logger.isDebugEnabled()) {
        logger.debug("Updated \t" + resourceInfo.getUriStrNoUI() + " " + doc);
      }
      
      writer.addDocument(doc);
    }

    // The earlier delete by "__uri__" also removes the review and reusable marker documents, since
    // they carry the same URI. That is why both markers are rebuilt here on every reindex, and a
    // resource that stopped being reusable loses its marker.
    addReviewMeta(writer, uriContainsReview, resourceInfo);
    addReusableMeta(writer, meta, resourceInfo);
  }

  /**
   * Index just the contents of the resource.
   * 
   * @param props Associated resource properties.
   * @param resourceInfo Additional resource info.
   * @param connection Connection to resource.
   * @return The result documents and the opened input stream.
   * @throws IOException
   */
  private Pair<Document[], InputStream> indexContent(ResourceProperties props, ResourceInfo resourceInfo, URLConnection connection, IContentConverter contentConverter) throws IOException {
    final InputSourceWithProperties source = new InputSourceWithProperties(props);
    
    URL url = resourceInfo.getUrl();
    InputStream inputStream = null;
    Document[] docs = null;

    try {
      inputStream = getInputStream(url, resourceInfo.getUri(), connection);
      source.setByteStream(inputStream);
      source.setSystemId(resourceInfo.getUriStr());
      
      docs = documentFactory.buildDocumentsFor(source,
          resourceInfo.getContentLength(),
          tagsAndClassesToIgnore,
          contentConverter,
          embeddingProvider,
          generatesCompletionFields());
      
    } catch (IOException e) {
      if (inputStream != null) {
        inputStream.close();
      }
      throw e;
    } catch (DocumentCreator.ParseException e) {
      // Possibly a non-parseable document, like a .doc, .xlsx, .bin
      logger.debug("Got exception when parsing " + e, e);
      // The failed parse has consumed the first stream, so the plain-text pass needs a new
      // connection and a new stream.
      try {
        // update input stream from the new connection
        inputStream.close();

        // Close previous connection and open a new one which should not parse the file
        closeConnection(connection);
        connection = openConnection(url);
        // get non-parsed stream
        inputStream = getInputStream(url, resourceInfo.getUri(), connection);

        source.setByteStream(inputStream);

        docs = new Document[] {documentFactory.buildPlainTextDocumentFor(source)};
      } catch (IOException ex) {
        // Could not build a document for this resource
        if (logger.isDebugEnabled()) {
          logger.debug("Could not parse as text " + resourceInfo.getUriStrNoUI() + " due to  " + ex, ex);
        }
      }
    }

    logger.debug("Start post processing of Lucene documents for {}", resourceInfo.getUriStrNoUI());
    // docs can still be null here when the plain-text fallback also failed.
    postProcessDocuments(docs);
    
    // The stream is returned open. The caller owns it and must close it.
    return new Pair<Document[], InputStream>(docs, inputStream);

  }
  
  /**
   * This allows derived classes to have an intervene on documents parsed resources.
   * @param docs The documents that were created for the resource.
   */
  protected void postProcessDocuments(Document[] docs) {
  }

  private boolean isAlreadyInIndex(IndexSearcher searcher, BytesRefBuilder tBytesRef, ResourceInfo resourceInfo) throws IOException {
    boolean isAlreadyInIndex = false;
    // Without a searcher there is no index yet, so every resource counts as not indexed.
    if (searcher != null) {      
      BooleanQuery.Builder bq = new BooleanQuery.Builder();

      tBytesRef.copyChars(resourceInfo.getUriStrNoUI());
      bq.add(new TermQuery( new Term("__uri__", tBytesRef.get() )), BooleanClause.Occur.MUST);
      
      // Check also the last-modified
      bq.add(LongPoint.newRangeQuery("__modified__", resourceInfo.getLastModified(), resourceInfo.getLastModified()), BooleanClause.Occur.MUST); 
      logger.debug("isAlreadyInIndex : Last modified for {} was {}", tBytesRef.get(), resourceInfo.getLastModified());

      // The range has equal lower and upper bounds, so only an identical last-modified value
      // matches. Any change of the timestamp, newer or older, causes a reindex.
      TopDocs topDocs = searcher.search(bq.build(), 1);    
     
      isAlreadyInIndex = topDocs.totalHits.value > 0;
    } else {
      logger.debug("There is no searcher yet.");
    }
    return isAlreadyInIndex;
  }

  /**
   * Create an instance of the resource info.
   * 
   * @param connection Connection to the resource.
   * @param props Resource properties.
   * @return The resource info object.
   * @throws URISyntaxException 
   */
  protected ResourceInfo getResourceInfo(URLConnection connection, ResourceProperties props) throws URISyntaxException {
    return new ResourceInfo(connection, indexingOptions, props);
  }

  /**
   * Return the resource properties.
   * 
   * @param url Resource URL.
   * @param propsProvider Resource properties provider.
   * @return The resource properties.
   */
  private ResourceProperties getAssociatedProperties(URL url, ResourcePropertiesProvider propsProvider) {
    return propsProvider != null ? propsProvider.getProperties(url) : null;
  }
  
  private ReusableMeta getReusableMeta(BytesRefBuilder tBytesRef, ResourceInfo resourceInfo, ResourceProperties props) throws IOException {

    boolean wasReusableTopic = false;
  // Reusable meta.
    final boolean isReusableTopic = props != null && props.isReusableTopic();
    
    final Document doc = getReusableMetaDocument(tBytesRef, resourceInfo);
    if (doc != null) {
      wasReusableTopic = true;
    }
    
    final ReusableMeta meta = new ReusableMeta(isReusableTopic, wasReusableTopic);

    return meta;
  }

  /** 
   * See if there is a reusable meta document for the given URI.
   * 
   * @param tBytesRef Helper.
   *  
   * @param resourceInfo Resource info.
   * @return The reusable document or <code>null</code>
   * @throws IOException
   */
  private Document getReusableMetaDocument(BytesRefBuilder tBytesRef, ResourceInfo resourceInfo) throws IOException {
    Document doc = null;
    // This reads the field directly instead of calling getSearcher(), so it never opens a reader.
    // It returns null when no searcher is open.
    if (searcher != null) {
      tBytesRef.copyChars(resourceInfo.getUriStrNoUI());
      BooleanQuery.Builder bq = new BooleanQuery.Builder();          
      bq.add(new TermQuery(new Term("__uri__", tBytesRef.get())), BooleanClause.Occur.MUST);
      bq.add(new TermQuery(new Term("__reusable_topic__", String.valueOf(Boolean.TRUE))), BooleanClause.Occur.MUST);
      TopDocs topDocs = searcher.search(bq.build(), new TopScoreDocCollectorManager(1, null, 0, false));    
      ScoreDoc[] hits = topDocs.scoreDocs;
      if (hits.length > 0) {
        int docId = hits[0].doc;
        doc = searcher.storedFields().document(docId);
      } 
    } else {
      logger.debug("There is no searcher yet.");
    }
    return doc;
  }

  private void addReviewMeta(final IndexWriter writer, boolean uriContainsReview, ResourceInfo resourceInfo) throws IOException {
    if (uriContainsReview) {
      if (logger.isDebugEnabled()) {
        logger.debug("Adding review meta: " + resourceInfo.getUriStrNoUI() + ", contains review" + uriContainsReview);
      }

      // Add the resource URI in a dedicated index in order to
      // keep track of all review resources.
      // This index is used only to decide if a resource has associated reviews or not.
      Document newDocument = new Document();          
      newDocument.add( new StringField( "__reviewed_topic__", "true", Field.Store.YES ));
      newDocument.add( new StringField( "__uri__", resourceInfo.getUriStrNoUI(), Field.Store.YES));
      
      writer.addDocument(newDocument);
    }
  }

  private void addReusableMeta(final IndexWriter writer, final ReusableMeta meta, ResourceInfo resourceInfo) throws IOException {
    if (meta.isReusableTopic()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Adding reusable meta: {}", resourceInfo.getUriStrNoUI());
      }

      // Add a document marking the resource URI as a reusable topic.
      Document newDocument = new Document();
      // The flag is indexed but not stored. It can be searched, and the URIs are read back from
      // the stored "__uri__" field.
      newDocument.add( new StringField( "__reusable_topic__", String.valueOf(meta.isReusableTopic()), Field.Store.NO ));
      newDocument.add( new StringField( "__uri__", resourceInfo.getUriStrNoUI(), Field.Store.YES));
      
      writer.addDocument(newDocument);
    }
  }

  /**
   * Get all the URIs of the indexed reusable topics.
   * @return Set containing all the reusable topics URIs.
   */
  public Set<String> getIndexedReusableTopics() throws IOException {
    rwl.readLock().lock();
    try {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();          
      bq.add(new TermQuery(new Term("__reusable_topic__", Boolean.TRUE.toString())), BooleanClause.Occur.MUST);
      
      HashSet<String> uris = new HashSet<>();
      
      final IndexSearcher searcher = getSearcher();
      if (searcher != null) {
        TopDocs hits = searcher.search(bq.build(), Integer.MAX_VALUE);
        
        for (int i = 0; i < hits.totalHits.value; i++) {
          int docID = hits.scoreDocs[i].doc;
          Document doc = searcher.storedFields().document(docID);
          IndexableField uriField = doc.getField("__uri__");
          if (uriField != null) {
            String stringValue = uriField.stringValue();
            uris.add(stringValue);
          }
        }
      } 
      
      return uris;
      
    } finally {
      rwl.readLock().unlock();
    }    
  }

  /**
   * Called if the connection should be closed.
   * 
   * @param connection URL connection.
   */
  protected void closeConnection(URLConnection connection) {
    // Only HTTP connections hold a resource that needs an explicit disconnect.
    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    }
  }

  /**
   * Open the URL connection.
   * 
   * @param url The URL to open the connection.
   * @return The URL connection. The default implementation will add headers by calling @link{IndexerEngine#addHeaders(URLConnection)}.
   * @throws IOException
   */
  protected URLConnection openConnection(URL url) throws IOException {
    URLConnection connection = url.openConnection();
    addHeaders(connection);
    return connection;
  }

  /**
   * Called to add request headers to a newly opened connection.
   * @param connection The connection.
   */
  protected void addHeaders(URLConnection connection) {
  }

  private void addGenericMeta(ResourceInfo resourceInfo, Document doc) {
    doc.add(new StringField("__uri__", resourceInfo.getUriStrNoUI(), Field.Store.YES));
    
    // For property level search the lower case equivalent is also available
    String searchURIStr = TextSearchURIUtil.uncorrect(resourceInfo.getUriNoUI(), false).toLowerCase();
    doc.add(new StringField("__lc_uri__", searchURIStr, Field.Store.YES));    
    // Anchors are stripped from the file name for every scheme except "file".
    boolean removeAnchors = !"file".equals(resourceInfo.getUri().getScheme());
    final String fileName = TextSearchIOUtil.extractFileName(resourceInfo.getUriStrNoUI(), removeAnchors);
    doc.add(new StringField("__file_name__", fileName, Field.Store.YES));    
    final String searchFileName = TextSearchIOUtil.extractFileName(searchURIStr, removeAnchors);
    doc.add(new StringField("__lc_file_name__", searchFileName, Field.Store.YES));
    
    // The value is indexed as a point for the range query in isAlreadyInIndex and stored
    // separately, because point fields cannot be retrieved.
    doc.add(new LongPoint("__modified__", resourceInfo.getLastModified()));
    doc.add(new StoredField("__modified__", resourceInfo.getLastModified()));
    
    // "<NULL>" marks main content documents. getDocumentForURI requires it, and getReviewDocuments
    // excludes it.
    if (doc.get("__review_type__") == null) {
      doc.add(new StringField("__review_type__", "<NULL>", Field.Store.YES));    
    }
  }

  private final InputStream getInputStream(URL url, URI uri, URLConnection connection) throws IOException {
    InputStream is;
    // Local files are read from disk, and the connection's own stream is not used.
    if ("file".equals(url.getProtocol())) {
      // Local files are read directly from the file system
      is = new FileInputStream(TextSearchIOUtil.fileFromURI(uri));
    } else {
      is = connection.getInputStream();
    }
    return is;
  }

  /**
   * Delete the whole index and reopen it.
   * 
   * @throws IOException
   */
  public void clearIndex() throws IOException {
    rwl.writeLock().lock();
    try {
      // close() takes the write lock again while it is already held here. That is allowed because
      // the write lock of a ReentrantReadWriteLock is reentrant.
      close();
      TextSearchIOUtil.deleteDir(indexDirFile);
      indexDir = FSDirectory.open(indexDirFile.toPath());
    } finally {
      rwl.writeLock().unlock();
    }    
  }

  /**
   * Replace the actual index Directory from the source directory.
   * The source directory is moved in place of the index directory.
   * @param sourceDirectory The source directory.
   * 
   * @throws IOException
   */
  public void replaceIndexFromSource(File sourceDirectory) throws IOException {
    rwl.writeLock().lock();
    try {
      close();
      // The old folder is deleted first, so the move does not land inside an existing directory.
      TextSearchIOUtil.deleteDir(indexDirFile);
      Files.move(sourceDirectory.toPath(), indexDirFile.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      indexDir = FSDirectory.open(indexDirFile.toPath());
    } finally {
      rwl.writeLock().unlock();
    }    
  }

  /**
   * Clears the index and writes the compatibility marker.
   * 
   * @throws IOException
   */
  public void initIndex() throws IOException {
    clearIndex();
    // The marker is written only after clearIndex has deleted the index folder and reopened it.
    compatibility.writeCompatibilityMarker(indexingOptions);
  }

  /**
   * Search the index. Use simple search options
   * configured in the indexer.
   * @param text Search string.
   * @param searchScope The search scope. 
   * @param exactSearch <code>true</code> for an exact search.
   * 
   * @return List of search results.
   * @throws ParseException
   * @throws IOException
   */
  public SearchResult search(String text, SearchOptions.SearchScope searchScope, boolean exactSearch) throws ParseException, IOException {
    return search(text, new SearchOptions.Builder().withSearchScope(searchScope).withExactSearch(exactSearch).build());
  }

  /**
   * Search the index.
   * @param text Search string.
   * @param searchOptions Search options.
   * @return Search results.
   *
   * @throws ParseException
   * @throws IOException
   */
  public SearchResult search(String text, SearchOptions searchOptions) throws ParseException, IOException {

    SearchResult result = null;
    rwl.readLock().lock();
    try {
      SearchQueryBuilder qb = new SearchQueryBuilder(searchingAnalyzer, text, searchOptions, true);
      result = search(qb.getQuery(), /*highlight query*/null, qb.getTermMatchingPattern(), searchOptions);
    } catch (IndexSearcher.TooManyClauses ex) {
      SearchQueryBuilder qb = new SearchQueryBuilder(searchingAnalyzer, text, searchOptions, false);
      result = search(qb.getQuery(), /*highlight query*/null, qb.getTermMatchingPattern(), searchOptions);
    } finally {
      // The read lock has to be released before the stale-document cleanup below.
      // cleanupStaleDocuments takes the write lock, and a ReentrantReadWriteLock cannot upgrade a
      // held read lock to a write lock, so keeping it would deadlock this thread.
      rwl.readLock().unlock();
    }
    
    // Clean up non-existing documents
    cleanupStaleDocuments(result);
    
    if (searchOptions.isHighlighting()) {
      addHighlightTokens(text, result);
    }

    return result;
  }

  protected void addHighlightTokens(String text, SearchResult result) throws IOException {
  }

  /**
   * Remove from the index the documents of the search result that no longer exist. 
   * @param result The search result.
   * 
   * @throws IOException
   */
  protected void cleanupStaleDocuments(SearchResult result) throws IOException {
    if (!result.getNonExistingURIs().isEmpty()) {
      rwl.writeLock().lock();
      try (final IndexWriter writer = createIndexWriter()) {
        Set<String> toDelete = result.getNonExistingURIs();
        // Remove from the index the URLs that do not actually exist
        for (Iterator<String> s = toDelete.iterator(); s.hasNext(); ) {
          String uri = s.next();
          // Existence is checked again under the write lock, because a file may have reappeared
          // since the search ran.
          if (!IndexerEngine.exists(uri)) {
            writer.deleteDocuments(new Term("__uri__", uri));
          }
        }
        // The searcher is dropped so the next search opens a reader that reflects these deletions.
        closeSearcher();
      } finally {
        rwl.writeLock().unlock();
      }
    }
  }

  /**
   * Get document for URI.
   * 
   * @param uri Resource URI. Can not be <code>null</code>.
   * @return The document or <code>null</code> if the document was not found.
   * @throws IOException
   * @throws URISyntaxException 
   */
  public Document getDocumentForURI(URI uri) throws IOException, URISyntaxException {
    // Stored URIs carry no user info, so it is removed before the lookup.
    if(uri.getUserInfo() != null) {
      uri = TextSearchURIUtil.removeUserAndPassword(uri);
    }
    
    rwl.readLock().lock();
    try {
        return getDocumentForURI(uri.toString());
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Return the initial document corresponding to the given uri.
   * 
   * @param uriStr Resource URI.
   * @return The document with the given URI.
   * @throws IOException
   */
  private Document getDocumentForURI(String uriStr) throws IOException {
    Document document = null;
    
    final IndexSearcher indexerSearcher = getSearcher();
    if (indexerSearcher != null) {
      
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      bq.add(new TermQuery(new Term("__uri__", uriStr )), BooleanClause.Occur.MUST);
      bq.add(new TermQuery(new Term("__review_type__", "<NULL>")), BooleanClause.Occur.MUST);
      
      TopDocs topDocs = indexerSearcher.search(bq.build(), new TopScoreDocCollectorManager(1, null, 0, false));    
      ScoreDoc[] hits = topDocs.scoreDocs;
      if (hits.length > 0) {
        int docId = hits[0].doc;
        document = indexerSearcher.storedFields().document(docId);
      }
      if (document != null && logger.isDebugEnabled()) {
        logger.debug("For \n\t" + TextSearchURIUtil.maskPasswords(uriStr) + "\n got:");
        logger.debug("URI " + TextSearchURIUtil.maskPasswords(String.valueOf(document.get("__uri__"))));
        logger.debug("REVIEWTYPE "+document.get("__review_type__"));
      }
    }
    return document;
  }


  /**
   * Verify if the index has data.
   * 
   * @return <code>true</code> if there is data in the index.
   */
  public boolean hasData() {
    boolean res = false;
    try {
      // A closed directory throws AlreadyClosedException, which is reported here as "no data".
      res = DirectoryReader.indexExists(indexDir);
    } catch(IOException | AlreadyClosedException e) {
      logger.debug("Index Directory problem : {}",e.getMessage());
    }
    return res;
  }

  /**
   * Return the total number of documents in the index, independent of 
   * any searching options.
   * @return  the total number of documents in the index, independent of 
   * any searching options.
   * @throws IOException
   */
  public int getIndexDocumentsCount() throws IOException {
    int count = 0;
    rwl.readLock().lock();
    try {
      IndexSearcher searcher = getSearcher();
      if (searcher != null) {
        // numDocs() excludes deleted documents but counts the review and reusable marker
        // documents.
        count = searcher.getIndexReader().numDocs();
      }
    } finally {
      rwl.readLock().unlock();
    }
    if (logger.isDebugEnabled()) {
      logger.debug("The total number of documents in the index "
          + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)) + " is " + count);
    }
    return count;
  }

  public void close() throws IOException {
    try {
      // The flag is raised before waiting for the write lock. A running index(Iterator) loop holds
      // that lock and polls closeRequest(), so it stops early and lets this close proceed instead
      // of blocking until every URL is processed.
      closingFlag.incrementAndGet();
      rwl.writeLock().lock();
      
      close(/*waitForMerges*/true);
    } finally {
      closingFlag.decrementAndGet();
      rwl.writeLock().unlock();
    }
  }

  /**
   * This is a counter rather than a boolean because close() and close(boolean) both increment it
   * and can nest. Any positive value means a close is in progress.
   */
  private  AtomicLong closingFlag = new AtomicLong(0);
  
  private void close(boolean waitForMerges) throws IOException {
    // Cancel any pending work
    closingFlag.incrementAndGet();

    try {
      closeIndexWriters(waitForMerges);
      
      closeSearcher();

      if (logger.isDebugEnabled()) {
        logger.debug("Closing index directory " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDir)));
      }
      if (indexDir != null) {
        indexDir.close();
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Closed index directory.");
      }
    } finally {
      closingFlag.decrementAndGet();
    }
  }

  /**
   * Close all the index writers.
   * @param waitForMerges <code>true</code> to wait finish all merges.
   * 
   * @throws IOException Problems closing the index writers.
   */
  private void closeIndexWriters(boolean waitForMerges) throws IOException {
    for (Iterator<WeakReference<IndexWriter>> i = indexWriterList.iterator(); i.hasNext(); ) {
      WeakReference<IndexWriter> wr = i.next();
      IndexWriter indexWriter = wr.get();
      // Writers that were already garbage-collected are skipped.
      if (indexWriter != null) {
        indexWriter.close();
      }
    }
    indexWriterList.clear();
  }

  /**
   * Cleans up all the indexers resources.
   * 
   * @throws IOException
   */
  protected void closeSearcher() throws IOException {
    if (searcher != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Closing searcher for " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)));
      }
      // Closing the reader frees the searcher, and the null field makes the next getSearcher()
      // open a new one.
      searcher.getIndexReader().close();
      searcher = null;
    }
  }

  /** The indexing analyzer */
  private Analyzer indexingAnalyzer;
  /** The search analyzer */
  protected Analyzer searchingAnalyzer;
  /**Index directory*/
  private Directory indexDir;
  
  /**
   * @return Get the modification time of the index. -1 is returned if the index has no files.
   */
  public long getIndexModificationTime() {
    rwl.readLock().lock();
    try {
      long itime = -1;
      File[] files = indexDirFile.listFiles();
      if (files != null) {
        for (File file : files) {
          // The compatibility file is ignored, so writing the marker alone does not count as an
          // index change. The result is -1 when the folder is missing, empty or holds only that
          // file.
          if (!file.getName().equals(compatibility.getCompatibilityFileName())) {
            final long lastModified = file.lastModified();
            if (lastModified > itime) {
              itime = lastModified;
            }
          }        
        }
      }
      
      if (logger.isDebugEnabled()) {
        logger.debug("Last modification time for index " + TextSearchURIUtil.maskPasswords(String.valueOf(indexDirFile)) + " is " + itime);
      }
      
      return itime;
    } finally {
      rwl.readLock().unlock();
    }
  }
  

  /**
   * Root folder of the index.
   */
  private File indexDirFile;

  public void remove(Iterator<URL> resources) throws IOException {
    try {
      rwl.writeLock().lock();
      
      IndexWriter writer = createIndexWriter();
      
      try {
        while (resources.hasNext()) {
          URL url = resources.next();
        
          try {
            String uriStr = TextSearchURIUtil.removeUserAndPassword(url.toURI()).toString();
            // A trailing slash deletes everything under that prefix. Otherwise the exact URI and
            // anything under URI + "/" are deleted. Example: "file:/a/b" removes "file:/a/b" and
            // "file:/a/b/x.html" but keeps "file:/a/bc".
            if (uriStr.endsWith("/")) {
              Query q = new WildcardQuery(new Term("__uri__", uriStr + "*"));
              writer.deleteDocuments(new Query[] {q});
            } else {
            
              // The URI and the one with / from the end of it.
              BooleanQuery.Builder bq = new BooleanQuery.Builder();
            
              // Using the URI without "/"
              bq.add(new TermQuery(new Term("__uri__", uriStr)), BooleanClause.Occur.SHOULD);
              // Adding the URI with "/" added at the end.
              bq.add(new WildcardQuery(new Term("__uri__", uriStr + "/*")), BooleanClause.Occur.SHOULD);
            
              bq.setMinimumNumberShouldMatch(1);
              writer.deleteDocuments(new Query[] {bq.build()});
            }

          } catch (URISyntaxException ex) {
            logger.warn("Could not remove a resource from index: " + url.getPath() + " because: " + ex, ex);
          }
        }
      } finally {
        closeIndexWriter(writer);
        closeSearcher();
      }
      
    } finally {
      rwl.writeLock().unlock();
    }    
  }

  /**
   * Get a list containing all the review authors in the database.
   * 
   * @param fieldName The desired field.
   * @return The names.
   * @throws IOException
   */
  private String[] getAllReviewAuthorNames(String fieldName) throws IOException {
    rwl.readLock().lock();
    
    try {
      ArrayList<String> names = new ArrayList<>();
      final IndexSearcher searcher = getSearcher();
      if (searcher != null) {
        LuceneDictionary dict = new LuceneDictionary(searcher.getIndexReader(), fieldName);
        final BytesRefIterator wordsIterator = dict.getEntryIterator();
        for (BytesRef word = wordsIterator.next(); word != null; word = wordsIterator.next()) {
          final String wordStr = word.utf8ToString();
          names.add(wordStr);
        }
        // Author names are sorted with the default-locale Collator, so the order follows the
        // language rather than raw character codes.
        Collections.sort(names, Collator.getInstance());
      } 
      return names.toArray(new String[0]);
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  /**
   * Get a list containing all the review authors in the database.
   * The case is not preserved.
   * 
   * @return The names.
   * @throws IOException
   * @see #getAllReviewAuthorNamesWithCasePreserved() 
   */
  public String[] getAllReviewAuthorNames() throws IOException {
    return getAllReviewAuthorNames("__review_lc_author__");
  }
  
  /**
   * Get a list containing all the review authors in the database.
   * The case is preserved.
   * 
   * @return The names.
   * @throws IOException
   * @see #getAllReviewAuthorNames() 
   */
  public String[] getAllReviewAuthorNamesWithCasePreserved() throws IOException {
    return getAllReviewAuthorNames("__review_author__");
  }
  
  /**
   * Get a list with the languages supported by language specific analyzers.
   * @return The lang codes.
   */
  public static String[] getSupportedLanguages() {
    return langToAnalyzer.getSupportedLanguages();
  }
  
  /**
   * Return the list with default stop words used by the indexer for the given language.
   * @param lang The language. Might be <code>null</code>. 
   * 
   * @return The stop words list.
   */
  public static String[] getStopWordsForLanguage(String lang) {
    final String[] stopWords;
    
    Analyzer analyzer = null;
    // A null or blank language falls back to the "en" analyzer.
    if (lang != null && !lang.trim().isEmpty()) {
      analyzer = langToAnalyzer.buildAnalyzer(lang, null);
    } else {
      analyzer = langToAnalyzer.buildAnalyzer("en", null);
    }
  
    CharArraySet defaultWords = null;
    
    if (analyzer instanceof StopwordAnalyzerBase) {
      defaultWords = ((StopwordAnalyzerBase) analyzer).getStopwordSet();
    } else if ("nl".equals(lang)) {
      try {
        // invoke(null) calls a static getDefaultStopSet. Any failure is only logged, and the
        // result is then null.
        defaultWords = (CharArraySet) analyzer.getClass().getMethod("getDefaultStopSet").invoke(null);
      } catch (Throwable e) {
        logger.error("Cannot get default stop words for Dutch ", e);
      }
    }
  
    if(defaultWords != null && !defaultWords.isEmpty()) {
      SortedSet<String> set = new TreeSet<>();
      for (Iterator<?> s = defaultWords.iterator(); s.hasNext();) {
        Object item = s.next();
        // CharArraySet iterates its entries as char arrays. The TreeSet sorts them and removes
        // duplicates.
        if (item instanceof char[]) {
          set.add(new String((char[]) item));          
        } else {
          set.add(String.valueOf(item));          
        }
      }
      stopWords = set.toArray(new String[0]);
    } else {
      // null, not an empty array, is returned when the analyzer has no stop words.
      stopWords = null;
    }    
    return stopWords;
  }
  
  /**
   * Get the URIs of the resources that have reviews.
   * @return The URIs of the reviewed resources.
   * 
   * @throws IOException
   */
  public Set<String> getIndexedURIsWithReviews() throws IOException {
    rwl.readLock().lock();
    
    try {
      BooleanQuery.Builder bq = new BooleanQuery.Builder();
      bq.add(new TermQuery(new Term("__reviewed_topic__", "true")), BooleanClause.Occur.MUST);
      
      HashSet<String> uris = new HashSet<>();
      
      final IndexSearcher indexSearcher = getSearcher();
      if (indexSearcher != null) {
        TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
        
        for (int i = 0; i < hits.totalHits.value; i++) {
          int docID = hits.scoreDocs[i].doc;
          final Document doc = indexSearcher.storedFields().document(docID);
          final IndexableField uriField = doc.getField("__uri__");
          if (uriField != null) {
            final String stringValue = uriField.stringValue();
            
            uris.add(stringValue);
          }
        }
      } 
      
      return uris;
    } finally {
      rwl.readLock().unlock();
    }    
  }

  public List<Document> getReviewDocuments(String uriStr) throws IOException {
    rwl.readLock().lock();
    
    try {
      List<Document> docs = new LinkedList<>();
      
      final IndexSearcher indexSearcher = getSearcher();
      if (indexSearcher != null) {
        BooleanQuery.Builder bq = new BooleanQuery.Builder();
        bq.add(new TermQuery(new Term("__uri__", uriStr)), BooleanClause.Occur.MUST);
        // The wildcard requires the field to be present. Together with the MUST_NOT clause, only
        // review documents of this URI match.
        bq.add(new WildcardQuery(new Term("__review_type__", "*")), BooleanClause.Occur.MUST);
        
        bq.add(new TermQuery(new Term("__review_type__", "<NULL>")), BooleanClause.Occur.MUST_NOT);

        
        TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
        
        if(hits.totalHits.value > 0) {
          ScoreDoc[] scoreDocs = hits.scoreDocs;
          for (int i = 0; i < scoreDocs.length; i++) {
            final int doc = scoreDocs[i].doc;
            final Document document = indexSearcher.storedFields().document(doc);
            docs.add(document);
          } 
        }
      }
      
      return docs;
    } finally {
      rwl.readLock().unlock();
    }
  }
  
  /** 
   * Get completions for the given prefix
   * 
   * @param prefix The prefix
   * @return The completions.
   * @throws IOException
   */
  public List<ScoredCompletion> getCompletions(String prefix, CompletionOptions completionOptions)
  throws IOException {
    rwl.readLock().lock();
    try {
      IndexSearcher indexSearcher = getSearcher();
      List<ScoredCompletion> result;
      if (indexSearcher == null) {
        result = Collections.emptyList();
      } else {
        if (prefix != null) {
          // The completion fields searched below are the lowercase ones, so the prefix is
          // lowercased to match them.
          prefix = prefix.toLowerCase();
        }
      
        // Search first into title
        PhraseCompletionEngine phraseCompletionEngine = 
            new PhraseCompletionEngine("__lc_title_completion_terms__", indexSearcher, searchingAnalyzer);
        result = phraseCompletionEngine.getCompletions(prefix, completionOptions);
      
        // Under the full text
        phraseCompletionEngine = 
            new PhraseCompletionEngine("__lc_completion_terms__", indexSearcher, searchingAnalyzer);
        result.addAll(phraseCompletionEngine.getCompletions(prefix, completionOptions));
      
        // Single-word completions are tried only when neither the title field nor the full-text
        // field gave a phrase.
        if (result.isEmpty()) {
          // We still have no completions => give single words
          WordCompletionEngine wordCompletionEngine = new WordCompletionEngine(indexSearcher, searchingAnalyzer);
          result.addAll(wordCompletionEngine.getCompletions(prefix, completionOptions));
        }
      }
      
      // Remove duplicates
      return filterCompletions(result, indexingOptions.getStopWords());
    } finally {
      rwl.readLock().unlock();
    }
  }

  /**
   * Implement specific filtering.
   * @param result The completions result.
   * @param stopWords The configured stop words.
   * @return The filtered result.
   */
  protected List<ScoredCompletion> filterCompletions(List<ScoredCompletion> result, List<String> stopWords) {
    // distinct() keeps the first occurrence in encounter order, so a title completion is kept
    // ahead of the same full-text completion.
    return result.stream().distinct().collect(Collectors.toList());
  }
  
  /**
   * Get the plain text files/metadata lists from the indexed files.
   * @return The plain text map.
   * @throws IOException
   */
  public Map<String, String> getIndexedTextContent() throws IOException {
    rwl.readLock().lock();
    Map<String, String> map = new HashMap<>();
    try {
      StringBuilder sb = new StringBuilder();
      final IndexSearcher indexSearcher = getSearcher();
      if (indexSearcher != null) {
        ContentReconstructor cr = new ContentReconstructor("__completion_terms__",
            indexSearcher);
        BooleanQuery.Builder bq = new BooleanQuery.Builder();
        bq.add(new BooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.MUST));

        TopDocs hits = indexSearcher.search(bq.build(), Integer.MAX_VALUE);
        if (hits.totalHits.value > 0) {
          ScoreDoc[] scoreDocs = hits.scoreDocs;
          for (int i = 0; i < scoreDocs.length; i++) {
            final int doc = scoreDocs[i].doc;
            String[] tokens = cr.reconstructDocument(doc);
            if (tokens != null) {
              for (String string : tokens) {
                sb.append(string).append(' ');
              }
            }
            // All documents sharing a URI, such as reviews or marker documents, write to the same
            // key. The last one processed wins.
            map.put(indexSearcher.storedFields().document(doc).get("__uri__"), sb.toString());
            // The builder is reused, so it is emptied before the next document.
            sb.setLength(0);
          }
        }
      } 
      return map;
    } finally {
      rwl.readLock().unlock();
    }

  }
  
  protected Document addFacetsToDocumentAndTaxonomy(Document doc) {
    return doc;
  }
  

  protected boolean generatesCompletionFields() {
    return false;
  }
  
  protected boolean createFacetsCollector() {
    return false;
  }
}
