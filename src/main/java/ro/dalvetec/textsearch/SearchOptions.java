package ro.dalvetec.textsearch;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable set of search parameters, created only through Builder.build(). The getters return the
 * values the builder held at build time.
 */
public class SearchOptions {
  /**
   * Maximum hits to search for in the index.
   */
  private static final int DEFAULT_MAXIMUM_HITS_NUMBER = 200;
  
  /**
   * Maximum hits to search in one result for highlighting.
   */
  public final static int DEFAULT_HIGHLIGHT_MAXIMUM_HITS_NUMBER = 10;
  
  /**
   * Maximum document's characters to analyze for highlighting.
   */
  public final static int DEFAULT_HIGHLIGHT_MAXIMUM_DOC_CHARS_TO_ANALYZE = 50 * 1024;
  
  /**
   * Private, so callers can only change the page size through withPageSize. The page size defaults
   * to 10.
   */
  private static final int DEFAULT_PAGE_SIZE = 10;
  
  /**
   * Collects search settings with chained setters. None of the setters validate their argument, so
   * negative numbers and null enum values are kept as given.
   */
  public static class Builder {
    /**
     * The scope in which the search action will be performed (In paths, in content, in reviews)
     */
    private SearchScope searchScope = SearchScope.IN_PATHS;
    
    /**
     * AND/OR
     */
    private DefaultJoinOperator defaultJoinOperator = DefaultJoinOperator.AND;
    
    /**
     * Exact search.
     */
    private boolean exactSearch;
    
    /**
     * The type of review to search for
     */
    private ReviewType reviewType;
    
    /**
     * The author of the review
     */
    private String reviewAuthorName;
    
    /**
     * Search for reviews that are more recent than the specified value
     */
    private long reviewRecentThan = -1;
    
    /**
     * The structure of the returned search result.
     */
    private ReviewReturnStructureMode reviewReturnMode = ReviewReturnStructureMode.MAIN_RESOURCES_ONLY;
    
    /**
     * The maximum hits to search for in the index. IMPORTANT: it's important to provide a big enough maxHits parameter
     * otherwise the author/date/type search filter won't work properly.
     */
    private int maximumHitsNumber = DEFAULT_MAXIMUM_HITS_NUMBER;
    
    /**
     * Filter on the DITA elements to ensure that only the specified DITA (@class) elements are returned. Dejavu
     * additional search tags (like @dejavu-diff-is-different, @dejavu-diff-line-inserted etc) are also allowed
     */
    private List<String> elementTypeFilter;

    /**
     * Filter on the resource URL
     */
    private String resourceURLFilter;
    
    /**
     * The start tag for highlighted search terms.
     */
    private String highlightStartTag = "";
    
    /**
     * The end tag for highlighted search terms.
     */
    private String highlightEndTag = "";
    
    /**
     * Highlighting status.
     */
    private boolean isHighlighting = true;
    
    /**
     * Maximum hits for highlighting.
     */
    private int highlightMaximumHitsNumber = DEFAULT_HIGHLIGHT_MAXIMUM_HITS_NUMBER;

    /**
     * Maximum document's characters to analyze for highlights.
     */
    private int highlightMaximumDocCharsToAnalyze = DEFAULT_HIGHLIGHT_MAXIMUM_DOC_CHARS_TO_ANALYZE;
    
    /**
     * Current page for search.
     */
    private int currentPage = 1;
    
    /**
     * Page size for search.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;
    
    /**
     * Apply pagination
     */
    private boolean applyPagination = false;
    
    /**
     * With advanced scoring
     */
    private boolean applyAdvancedScoring = false;
    
    /**
     * Multiple facet criteria in following format separated by semicolon: <facet name>:[<value 1>...<value n>; <facet
     * name>:[<value 1>...<value n>; ...]
     */
    private String facets = "";
    
    /**
     * List containing selected resources
     */
    private List<String> selectedResources = new ArrayList<String>();
    
    /**
     * Default constructor.
     */
    public Builder() {}

    /**
     * Constructor.
     * 
     * @param builder Builder to inherit settings from.
     */
    private Builder(Builder builder) {
      // Every Builder field has to be listed here. A field left out is not carried into the built
      // options and silently falls back to its declared default.
      this.defaultJoinOperator = builder.defaultJoinOperator;
      this.elementTypeFilter = builder.elementTypeFilter;
      this.exactSearch = builder.exactSearch;
      this.maximumHitsNumber = builder.maximumHitsNumber;
      this.resourceURLFilter = builder.resourceURLFilter;
      this.reviewAuthorName = builder.reviewAuthorName;
      // Stays -1 unless withReviewRecentThan is called, so a caller can tell an unset value from
      // any value it passed.
      this.reviewRecentThan = builder.reviewRecentThan;
      this.reviewReturnMode = builder.reviewReturnMode;
      this.reviewType = builder.reviewType;
      this.searchScope = builder.searchScope;
      this.isHighlighting = builder.isHighlighting;
      this.highlightEndTag = builder.highlightEndTag;
      this.highlightStartTag = builder.highlightStartTag;
      this.highlightMaximumDocCharsToAnalyze = builder.highlightMaximumDocCharsToAnalyze;
      this.highlightMaximumHitsNumber = builder.highlightMaximumHitsNumber;
      this.currentPage = builder.currentPage;
      this.pageSize = builder.pageSize;
      this.applyPagination = builder.applyPagination;
      this.applyAdvancedScoring = builder.applyAdvancedScoring;
      // This copies only the list reference, so the builder and every SearchOptions built from it
      // share one list instance.
      this.selectedResources = builder.selectedResources;
      this.facets = builder.facets;
    }
    
    /**
     * The joining operator that will be used if the query string is written in "raw mode". 
     * 
     * @param defaultJoinOperator AND/OR operator.
     * @return This builder.
     */
    public Builder withDefaultJoinOperator(DefaultJoinOperator defaultJoinOperator) {
      // Passing null replaces the AND default, and getDefaultJoinOperator then returns null.
      this.defaultJoinOperator = defaultJoinOperator;
      return this;
    }
    
    /**
     * Filter on the DITA elements to ensure that only the specified DITA (@class) elements are returned. Dejavu
     * additional search tags (like @dejavu-diff-is-different, @dejavu-diff-line-inserted etc) are also allowed
     * 
     * @param elementTypeFilter DITA element types to search for.
     * @return This builder.
     */
    public Builder withElementTypeFilter(List<String> elementTypeFilter) {
      // Stored as given, null included. The field has no default, so getElementTypeFilter returns
      // null unless this is called.
      this.elementTypeFilter = elementTypeFilter;
      return this;
    }

    /**
     * Exact search - make more words fluent (useful for keyword search).
     * 
     * @param exactSearch <code>true</code> to perform an exact search (like fluent chains of characters).
     * @return This builder.
     */
    public Builder withExactSearch(boolean exactSearch) {
      this.exactSearch = exactSearch;
      return this;
    }
    
    /**
     * End tag for highlighted search terms.
     * 
     * @param highlightEndTag End tag for highlighted search terms.
     * @return This builder.
     */
    public Builder withHighlightEndTag(String highlightEndTag) {
      this.highlightEndTag = highlightEndTag;
      return this;
    }
    
    /**
     * Start tag for highlighted search terms.
     * 
     * @param highlightStartTag Start tag for highlighted search terms.
     * @return This builder.
     */
    public Builder withHighlightStartTag(String highlightStartTag) {
      // The start and end tags are independent fields with separate setters. Setting only one
      // leaves the other at its empty default.
      this.highlightStartTag = highlightStartTag;
      return this;
    }
    
    /**
     * Maximum document's characters to analyze for highlights.
     * 
     * @param highlightAnalyzeCharsNumber Document's characters to analyze for highlights.
     * @return This builder.
     */
    public Builder withHighlightMaximumDocCharsToAnanlyze(int highlightAnalyzeCharsNumber) {
      // The method name is misspelled, but it is public API. Renaming it breaks callers.
      this.highlightMaximumDocCharsToAnalyze = highlightAnalyzeCharsNumber;
      return this;
    }
    
    /**
     * Maximum hits to search in one result for highlighting.
     * 
     * @param highlightMaximumHitsNumber Maximum hits to search in one result for highlighting.
     * @return This builder.
     */
    public Builder withHighlightMaximumHitsNumber(int highlightMaximumHitsNumber) {
      // Stored as given. It limits hits within one result for highlighting, separately from
      // maximumHitsNumber.
      this.highlightMaximumHitsNumber = highlightMaximumHitsNumber;
      return this;
    }
    
    /**
     * Maximum hits to search for in the index. IMPORTANT: it's important to provide a big enough maximum hits parameter
     * otherwise the author/date/type search filter won't work properly.
     * 
     * @param maximumHitsNumber Maximum hits to search for in the index.
     * @return This builder.
     */
    public Builder withMaximumHitsNumber(int maximumHitsNumber) {
      // No lower or upper bound is applied. Per the field comment, too small a value makes the
      // author, date and type filters miss results.
      this.maximumHitsNumber = maximumHitsNumber;
      return this;
    }
    
    /**
     * Filter on the resource URL. Used only if the search is targeted to reviews.
     * 
     * @param value Resource URL (fragment) to filter
     * @return This builder.
     */
    public Builder withResourceURLFilter(String value) {
      this.resourceURLFilter = value;
      return this;
    }
    
    /**
     * Specify the author of the review. Used only if the search is targeted to reviews.
     * 
     * @param value The author of the review.
     * @return This builder.
     */
    public Builder withReviewAuthorName(String value) {
      this.reviewAuthorName = value;
      return this;
    }
    
    /**
     * Search for reviews that are more recent than the specified value. Used only if the search is targeted to reviews.
     * 
     * @param value Search for reviews that are more recent than the specified value
     * @return This builder.
     */
    public Builder withReviewRecentThan(long value) {
      this.reviewRecentThan = value;
      return this;
    }
    
    /**
     * The structure of the returned search result regarding to the reviews.
     * 
     * @param value Structure of the returned search result regarding to the reviews.
     * @return This builder.
     */
    public Builder withReviewReturnMode(ReviewReturnStructureMode value) {
      // Passing null replaces the MAIN_RESOURCES_ONLY default.
      this.reviewReturnMode = value;
      return this;
    }
    
    /**
     * The type of review to search for. Used only if the search is targeted to reviews.
     * 
     * @param value The type of review to search for.
     * @return This builder.
     */
    public Builder withReviewType(ReviewType value) {
      this.reviewType = value;
      return this;
    }
    
    /**
     * The scope in which the search action will be performed.
     * 
     * @param value The scope in which the search action will be performed (In paths, in content, in reviews).
     * @return This builder.
     */
    public Builder withSearchScope(SearchScope value) {
      // Passing null replaces the IN_PATHS default, and getSearchScope then returns null.
      this.searchScope = value;
      return this;
    }
    
    /**
     * Do highlighting or not.
     * 
     * @param value <code>true</code> if highlighting should be performed.
     * @return This builder.
     */
    public Builder withHighlighting(boolean value) {
      this.isHighlighting = value;
      return this;
    }
    
    /**
     * Current page for search.
     * 
     * @param value Current page for search.
     * @return This builder.
     */
    public Builder withCurrentPage(int value) {
      // No range check. The default is 1, and zero or negative values are stored unchanged.
      this.currentPage = value;
      return this;
    }
    
    /**
     * Selected resources.
     * 
     * @param value Selected resources.
     * @return This builder.
     */
    public Builder withSelectedResources(List<String> value) {
      // A null argument keeps the current list, which is an empty ArrayList unless set before.
      // This means getSelectedResources does not return null.
      if (value != null) {
        this.selectedResources = value;  
      }
      return this;
    }
    
    /**
     * Page size for search.
     * 
     * @param value Page size for search.
     * @return This builder.
     */
    public Builder withPageSize(int value) {
      // No range check. Zero or negative values are stored unchanged and returned by getPageSize.
      pageSize = value;
      return this;
    }
    
    /**
     * Apply pagination or not.
     * 
     * @param value <code>true</code> if the search result should be paginated.
     * @return This builder.
     */
    public Builder withPagination(boolean value) {
      this.applyPagination = value;
      return this;
    }
    
    /**
     * Apply advanced scoring or not.
     * 
     * @param value <code>true</code> if the search result should be score advanced.
     * @return This builder.
     */
    public Builder withAdvancedScoring(boolean value) {
      this.applyAdvancedScoring = value;
      return this;
    }
    
    /**
     * Multiple facet criteria in following format separated by semicolon: 
     * <facet name>:[<value 1>...<value n>; <facet name>:
     * [<value 1>...<value n>; ...]
     * 
     * @param value Multiple facet criteria
     * @return This builder.
     */
    public Builder withFacets(String value) {
      // Unlike withSelectedResources, null is stored as is. In that case getFacets returns null
      // instead of the empty default.
      this.facets = value;
      return this;
    }
    
    /**
     * @return Search options
     */
    public SearchOptions build() {
      // Each call makes an independent copy, so one builder can produce several option sets with
      // settings changed between calls.
      return new SearchOptions(this);
    }
  }
  
  /**
   * The only state of this class. There are no setters, so the values stay fixed after build(),
   * except through the shared lists.
   */
  private Builder builder;
  
  /**
   * Constructor.
   * 
   * @param builder Builder containing options.
   */
  private SearchOptions(Builder builder) {
    // The builder is copied so that calling setters on the caller's builder after build() does not
    // change these options. The copy is shallow: elementTypeFilter and selectedResources still
    // refer to the caller's lists, so changes to those lists show through the getters.
    this.builder = new Builder(builder);
  }
  
  /**
   * @return Get search scope
   */
  public SearchScope getSearchScope() {
    return builder.searchScope;
  }
  
  /**
   * @return Get default join operator
   */
  public DefaultJoinOperator getDefaultJoinOperator() {
    return builder.defaultJoinOperator;
  }
  
  /**
   * @return <code>true</code> if an exact search should be performed
   */
  public boolean isExactSearch() {
    return builder.exactSearch;
  }
  
  /**
   * @return Get the author name for review filtering
   */
  public String getReviewAuthorName() {
    // Null unless withReviewAuthorName was called.
    return builder.reviewAuthorName;
  }
  
  /**
   * @return Get the review type to search for
   */
  public ReviewType getReviewType() {
    // Null unless withReviewType was called.
    return builder.reviewType;
  }
  
  /**
   * @return Get the value that searched reviews should be more recent than
   */
  public long getReviewsRecentThan() {
    // Returns -1 when no value was set on the builder.
    return builder.reviewRecentThan;
  }
  
  /**
   * @return How should be structured returned reviews.
   */
  public ReviewReturnStructureMode getReviewReturnMode() {
    return builder.reviewReturnMode;
  }
  
  /**
   * @return Get the maximum hits number.
   */
  public int getMaximumHitsNumber() {
    return builder.maximumHitsNumber;
  }
  
  /**
   * @return Get the element type filter
   */
  public List<String> getElementTypeFilter() {
    // May return null, since the filter has no default.
    return builder.elementTypeFilter;
  }
  
  /**
   * @return Get resource URL filter
   */
  public String getResourceURLFilter() {
    // Null unless withResourceURLFilter was called.
    return builder.resourceURLFilter;
  }
  
  /**
   * @return Get the start tag for highlighting.
   */
  public String getHighlightStartTag() {
    return builder.highlightStartTag;
  }
  
  /**
   * @return Get the end tag for highlighting.
   */
  public String getHighlightEndTag() {
    return builder.highlightEndTag;
  }
  
  /**
   * @return <code>true</code> if highlighting is enabled.
   */
  public boolean isHighlighting() {
    return builder.isHighlighting;
  }
  
  /**
   * @return Maximum hits for highlighting.
   */
  public int getHighlightMaximumHitsNumber() {
    return builder.highlightMaximumHitsNumber;
  }
  
  /**
   * @return Maximum document's characters to analyze for highlights.
   */
  public int getHighlightMaximumDocCharsToAnalyze() {
    return builder.highlightMaximumDocCharsToAnalyze;
  }
  
  /**
   * @return Current page for search.
   */
  public int getCurrentPage() {
    return builder.currentPage;
  }
  
  /**
   * @return Page size for search.
   */
  public int getPageSize() {
    return builder.pageSize;
  }
  
  /**
   * @return <code>true</code> if paginated search should be applied.
   */
  public boolean isApplyPagination() {
    return builder.applyPagination;
  }
  
  /**
   * @return <code>true</code> if advanced scoring should be applied.
   */
  public boolean isApplyAdvancedScoring() {
    return builder.applyAdvancedScoring;
  }
  
  /**
   * @return List of resource paths
   */
  public List<String> getSelectedResources() {
    return builder.selectedResources;
  }
  
  /**
   * @return Facet search criteria
   */
  public String getFacets() {
    return builder.facets;
  }
  
  /**
   * Search scope options
   */
  public static enum SearchScope {
    /**
     * Search in resource paths 
     */
    IN_PATHS,
    /**
     * Search in resource content, including reusable components
     */
    IN_CONTENT,
    /**
     * Search in reviews
     */
    IN_REVIEWS,
    /**
     * Search in reusable components
     */
    IN_REUSABLE_COMPONENTS,
    /**
     * Search in label
     */
    IN_LABEL
  }
  
  /**
   * If the queried string is in fact a raw query string, the search can automatically keep a desired join operator
   * specified in the request
   */
  public static enum DefaultJoinOperator {
    /**
     * And search
     */
    AND,
    /**
     * Or search.
     */
    OR
  }
  
  /**
   * Available types of review.
   */
  public static enum ReviewType {
    /**
     * Review type highlight
     */
    HIGHLIGHT,
    /**
     * Review type insert
     */
    INSERT,
    /**
     * Review type delete
     */
    DELETE,
    /**
     * Review type insert or delete.
     */
    INSERT_OR_DELETE,
    /**
     * Review type comment.
     */
    COMMENT
  }
  
  /**
   * The content of the search result regarding to the reviews.
   */
  public static enum ReviewReturnStructureMode {
    /**
     * All hits in the main resources as well as in the reviews interleaved
     */
    INTERLEAVED,
    /**
     * Hits only in the reviews (hits in the main resources are not considered)
     */
    REVIEWS_ONLY,
    /**
     * Hits only in the main resources (hits in the reviews are not considered)
     */
    MAIN_RESOURCES_ONLY
  }

}
