/*
 * String constants for element local names, attribute names and attribute values that the
 * shredders compare against names reported by the SAX parser. All are lowercase, and the
 * comparisons use equals, so matching is case-sensitive.
 */
package ro.dalvetec.textsearch.xhtml;

/**
 * Constant keywords for XHTML elements
 * 
 */
public interface XHTMLElementKeywords {
	// HTML block elements
	String TITLE = "title";
	String PARAGRAPH = "p";
	String DIV = "div";
	String HYPERLINK = "a";
	String ORDERED_LIST = "ol";
	String SECTION = "section";
	String HTML = "html";
	String BODY = "body";
	
	// Table
	String COL = "col";
	String COLGROUP = "colgroup";
	String TBODY = "tbody";
	String TFOOD = "tfood";
	String THEAD = "thead";
	
	// Emphasized elements, that give higher score hits
	String H1 = "h1";
	String H2 = "h2";
	String H3 = "h3";
	String H4 = "h4";
	String H5 = "h5";
	String H6 = "h6";
	String BOLD = "b";
	String STRONG = "strong";
	String EMPHASIS = "em";
	String ITALIC = "i";
	String UNDELINE = "u";

	// HTML elements
	String META = "meta";
	String META_KEYWORDS = "keywords";
	String META_INDEX_TERMS = "indexterms";
	String META_DESCRIPTION = "description";
	String META_TOPIC_FACET = "topic-facet";
	String META_SEARCH_TITLE = "wh-search-title";
	String SHORT_DESC = "p.shortdesc";

	String NAME_ATTRIBUTE = "name";
	String CONTENT_ATTRIBUTE = "content";
	String CLASS_ATTRIBUTE = "class";
	/**
	 * Value of a meta name attribute whose content is the relative path from the page to the root
	 * of its output.
	 */
	String WH_PATH2ROOT_VALUE = "wh-path2root";
	/**
	 * Class value that marks the div holding the breadcrumb links.
	 */
	String WH_BREADCRUMB_VALUE = "wh_breadcrumb";
	String TITLE_CLASS = "title";
	String HYPERLINK_ATTRIBUTE = "href";
	/**
	 * Class value that marks a link whose text is indexed as a label.
	 */
	String WH_LAEBL_CLASS = "wh-label";
}
