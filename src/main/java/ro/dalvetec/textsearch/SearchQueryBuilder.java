package ro.dalvetec.textsearch;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.charstream.FastCharStream;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.QueryParserConstants;
import org.apache.lucene.queryparser.classic.QueryParserTokenManager;
import org.apache.lucene.queryparser.classic.Token;
import org.apache.lucene.queryparser.classic.TokenMgrError;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RegexpQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.scoring.FieldBoostProvider;
import ro.dalvetec.textsearch.util.RegExpUtil;

/**
 * Class responsible for transforming the input query into the corresponding
 * Lucene Query.
 * 
 *
 */
public class SearchQueryBuilder {

	/** The analyzer used to tokenize fields at index time. */
	protected final Analyzer analyzer;
	/** The Lucene query generated. */
	protected Query query;
	/**
	 * The regular expression used to check for matches of the initial query in
	 * returned terms.
	 */
	private String termMatchingPattern;
	/** <code>true</code> if scoring for wildcard queries is enabled. */
	protected boolean activateWildcardScoring;

	/** Generic field name to be used when a query must be executed on a field. */
	private static String GENERIC_FIELD_NAME = "x2";
	/**
	 * Creates the Query object for a given search location (review in the list,
	 * resource in the base URI, included content in the content)
	 * 
	 * @param analyzer
	 *            The analyzer used to tokenize fields at index time.
	 * @param text
	 *            The search query.
	 * @param searchOptions
	 *            Options affecting the search.
	 * @param activateWildcardScoring
	 *            <code>true</code> to enable scoring for wildcard queries.
	 * 
	 * @throws ParseException
	 *             If the search text is malformed.
	 * @throws IndexSearcher.TooManyClauses
	 *             If there are too many wildcard matches.
	 */
	public SearchQueryBuilder(Analyzer analyzer, String text, SearchOptions searchOptions,
			boolean activateWildcardScoring) throws ParseException, IndexSearcher.TooManyClauses {
		this.analyzer = analyzer;
		this.activateWildcardScoring = activateWildcardScoring;
		
		SearchOptions.SearchScope searchScope = searchOptions.getSearchScope();
		if (searchScope == SearchOptions.SearchScope.IN_PATHS) {
			query = buildInPathsQuery(text);
		} else {
			// Keep the untouched text. rewrite adds wildcards and operators, but the content and
			// reusable builders still need the text as typed.
			String original = text;

			text = rewrite(text, searchOptions, analyzer);

			/* Search the content of the documents. */
			if (searchScope == SearchOptions.SearchScope.IN_CONTENT)
				query = buildInContentQuery(original, text, searchOptions);
			else if (searchScope == SearchOptions.SearchScope.IN_REUSABLE_COMPONENTS)
				query = buildInReusablesQuery(text, original, searchOptions);
			/* Search in the reviews of the documents. */
			else
				query = buildInReviewsQuery(text, searchOptions);
			// The pattern is built from the rewritten text. For IN_PATHS it is never set and stays
			// null.
			termMatchingPattern = createTermMatchingPattern(text, analyzer);
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param analyzer
	 *            The analyzer used to tokenize fields at index time.
	 * @param activateWildcardScoring
	 *            <code>true</code> to enable scoring for wildcard queries.
	 */
	public SearchQueryBuilder(Analyzer analyzer, boolean activateWildcardScoring) {
		// Leaves query and termMatchingPattern null. getQuery returns null unless something
		// assigns query later.
		this.analyzer = analyzer;
		this.activateWildcardScoring = activateWildcardScoring;
	}

	/**
	 * Passes the given token text through the given analyzer (at query time).
	 * 
	 * @param token          The token's text.
	 * @param analyzer       The analyzer to tokenize the text.
	 * 
	 * @return a string with the processed text.
	 */
	private static String passQueryTokenThroughAnalyzer(String token, Analyzer analyzer) {
		StringBuilder toReturn = new StringBuilder();
		boolean isStopWord = false;

		if (token.startsWith("@")) {
			/* Do not analyze the annotations, as they start with @. */
			toReturn.append(token);
		} else {
			List <String> result = new ArrayList<>();
			try (TokenStream tokenStream = analyzer.tokenStream(GENERIC_FIELD_NAME, token)) {
				CharTermAttribute attr = tokenStream.addAttribute(CharTermAttribute.class);
				tokenStream.reset();
	
				// If the analyzer emits no token (for example, a stop word), the original token is
				// kept so the query still contains a term.
				isStopWord = !tokenStream.incrementToken();
				if (!isStopWord) {
					do {
						String toAdd = attr.toString();
						// Tokens are re-joined with single spaces. If the analyzer splits a token
						// into "foo" and "bar", the result is "foo bar". Tokens starting with an
						// ideographic or whitespace character are joined with no space.
						if (!result.isEmpty() && !toAdd.isEmpty()) {
							int startCp = toAdd.codePointAt(0);
							/* Add a white space between tokens that will be joined,
							 * since the tokens are extracted without the white spaces
							 * between them.
							 */
							if (!Character.isIdeographic(startCp) && !Character.isWhitespace(startCp)) {
								result.add(" ");
							}
						}
						result.add(toAdd);
					} while (tokenStream.incrementToken());
				}
				// end() must come before the close() done by try-with-resources, following the
				// reset/increment/end/close order of TokenStream.
				tokenStream.end();
			} catch (IOException e) {
				// On analysis failure, the unanalyzed token is used rather than failing the whole
				// query.
				if (logger.isDebugEnabled()) {
					logger.debug(e.getMessage(), e);
				}
				// Just return the simple text as-is.
				return token;
			}
			if (isStopWord) {
				toReturn.append(token);
			} else {
				// Compose!
				for (String tokenResult : result) {
					toReturn.append(tokenResult);
				}
			}
		}

		return toReturn.toString();
	}

	/**
	 * Create the query by processing the input text with the current SearchScope
	 * set to reusables.
	 * 
	 * @param text The query text.
	 * @param original The original query.
	 * @param searchOptions The search options
	 * 
	 * @return the generated query.
	 * 
	 * @throws ParseException If the Lucene query cannot be built.
	 */
	private Query buildInReusablesQuery(String text, String original, SearchOptions searchOptions)
			throws ParseException {
		QueryParser parser = new QueryParser("__text__", analyzer);
		if (activateWildcardScoring) {
			parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
		}
		Query q = null;
		// Blank text adds no text clause, so every reusable that passes the filters matches.
		if (text.trim().length() > 0) {
			q = parser.parse(text);
		}

		BooleanQuery.Builder bq = new BooleanQuery.Builder();
		bq.add(new TermQuery(new Term("__reusable__", "true")), BooleanClause.Occur.MUST);
		if (q != null) {
			BooleanQuery.Builder pathOrTextQuery = new BooleanQuery.Builder();
			QueryParser pathParser = new QueryParser("__reusable_path__", analyzer);
			if (activateWildcardScoring) {
				pathParser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
			}
			// The same rewritten text is also parsed against the reusable path field.
			pathOrTextQuery.add(pathParser.parse(text), BooleanClause.Occur.SHOULD);
			pathOrTextQuery.add(q, BooleanClause.Occur.SHOULD);
			
			try {
				// The description query uses the original text, since it accepts only a single
				// term or phrase. Otherwise the ParseException is logged and the search continues
				// without it.
				Query descrQuery = buildQueryForDescriptionField(original);
				pathOrTextQuery.add(descrQuery, BooleanClause.Occur.SHOULD);
			} catch (ParseException ex) {
				if (logger.isDebugEnabled()) {
					logger.debug(ex.getMessage(), ex);
				}
			}
			// At least one of path, text or description must match.
			pathOrTextQuery.setMinimumNumberShouldMatch(1);
			bq.add(pathOrTextQuery.build(), BooleanClause.Occur.MUST);
		}
		List<String> elementTypeFilters = searchOptions.getElementTypeFilter();
		if (elementTypeFilters != null && !elementTypeFilters.isEmpty()) {
			BooleanQuery.Builder elementTypeQuery = new BooleanQuery.Builder();
			elementTypeQuery.setMinimumNumberShouldMatch(1);
			boolean isValid = false;
			for (String elementTypeFilter : elementTypeFilters) {
				if (elementTypeFilter.length() > 0) {
					// Wrapped in * for a substring match. Empty filters are skipped, and if all
					// are empty, no type clause is added.
					elementTypeFilter = "*" + elementTypeFilter + "*";
					elementTypeQuery.add(new WildcardQuery(new Term("__reusable_class__", elementTypeFilter)),
							BooleanClause.Occur.SHOULD);
					isValid = true;
				}
			}
			if (isValid) {
				bq.add(elementTypeQuery.build(), BooleanClause.Occur.MUST);
			}
		}

		/* Set the resource URL filter if such a filter exists. */
		String resourceFilter = searchOptions.getResourceURLFilter();
		if (resourceFilter != null && resourceFilter.trim().length() > 0) {
			// Lowercased to match __lc_uri__ and wrapped in *, so "Docs/a" becomes "*docs/a*" and
			// matches anywhere in the URI.
			resourceFilter = resourceFilter.toLowerCase();
			if (!resourceFilter.startsWith("*"))
				resourceFilter = "*" + resourceFilter;
			if (!resourceFilter.endsWith("*"))
				resourceFilter = resourceFilter + "*";
			WildcardQuery uriFilterQuery = new WildcardQuery(new Term("__lc_uri__", resourceFilter));
			bq.add(uriFilterQuery, BooleanClause.Occur.MUST);
		}

		return bq.build();
	}
	
	/**
	 * Builds the query for searching the description. Only a single quoted
	 * expression or a single term is accepted.
	 * 
	 * @param queryText Search text.
	 * 
	 * @return the Query.
	 * @throws ParseException if the request is invalid.
	 */
	static Query buildQueryForDescriptionField(String queryText) throws ParseException {
		Query toReturn = null;
		try {
			// The classic query grammar is used only to check the shape of the text: exactly one
			// phrase or one term.
			QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(queryText)));
			Token nt = tm.getNextToken();
			// An exact description match weighs 1000, and the prefix match below weighs 500.
			int boost = 1000;
			if (nt.kind == QueryParserConstants.QUOTED) {
				QueryParser parserDesc = new QueryParser("__reusable_description__", 
						new KeywordAnalyzer());
				// The image still holds its quotes. With KeywordAnalyzer, the whole phrase is a
				// single term, so it matches a description equal to the phrase.
				toReturn = parserDesc.parse(nt.image);
				toReturn = new BoostQuery(toReturn, boost);
			} else if (nt.kind == QueryParserConstants.TERM) {
				BooleanQuery.Builder b = new BooleanQuery.Builder();
				b.setMinimumNumberShouldMatch(1);
				QueryParser parserDesc = new QueryParser("__reusable_description__", 
						new KeywordAnalyzer());
				Query q = parserDesc.parse(nt.image);
				b.add(new BoostQuery(q, boost), BooleanClause.Occur.SHOULD);
				/* Also match descriptions starting with the term. */
				Query rq = new RegexpQuery(new Term("__reusable_description__", RegExpUtil.convertWildcardToRegexp(nt.image, true) + "[^\\s]*"));
				b.add(new BoostQuery(rq, boost / 2f), BooleanClause.Occur.SHOULD);
				toReturn = b.build();
			} else {
				throw new ParseException("Expression not suited for searching into the description.");
			}
			// A second token of any kind (for example, "a b") rejects the text.
			Token nextToken = tm.getNextToken();
			if (nextToken == null || nextToken.kind == QueryParserConstants.EOF) {
				return toReturn;
			}
			throw new ParseException("Expression not suited for searching into the description.");
		} catch (TokenMgrError error) {
			// Callers only handle ParseException, so tokenizer errors are converted.
			throw new ParseException(error.getMessage());
		}
	}

	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(SearchQueryBuilder.class.getName());

	/**
	 * Return the built query.
	 * 
	 * @return The built query.
	 */
	public Query getQuery() {
		return query;
	}

	/**
	 * Return the regular expression used to check if there are term matching when
	 * processing the search results. Its value is <code>null</code> if the search
	 * query is not simple.
	 */
	public String getTermMatchingPattern() {
		return termMatchingPattern;
	}

	/**
	 * Create the query by processing the input text with the current SearchScope
	 * set to included content.
	 * 
	 * @param original The original query text.
	 * @param text The query text, rewritten for Lucene.
	 * @param searchOptions The search options.
	 * 
	 * @return The generated query.
	 * 
	 * @throws ParseException If the Lucene query cannot be built.
	 */
	private Query buildInContentQuery(String original, String text, SearchOptions searchOptions)
			throws ParseException {
		
		Query q = buildInContentQueryOverMultipleFields(original, text, searchOptions);
		
		BooleanQuery.Builder bq = new BooleanQuery.Builder();
		bq.add(q, BooleanClause.Occur.MUST);
		// Excludes every document that has any __reusable__ value.
		bq.add(new WildcardQuery(new Term("__reusable__", "*")), BooleanClause.Occur.MUST_NOT);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Searching in contents: {}", q.getClass());
		}

		return bq.build();
	}

	/**
	 * Extension point for subclasses. Provides the queries for the case in which the 
	 * search in content is made over more fields.
	 * 
	 * @param original The original query text.
	 * @param text The query text, rewritten for Lucene.
	 * @param searchOptions The search options.
	 * @return A non-null but possibly empty query
	 * @throws ParseException If the query cannot be built.
	 */
	protected Query buildInContentQueryOverMultipleFields(String original, String text, SearchOptions searchOptions) throws ParseException {

		// Each field is parsed and boosted separately and joined with SHOULD, so a match in any
		// field counts. An empty map yields an empty BooleanQuery.
		Map<String, Float> fieldsAndBoosts = searchOptions.isApplyAdvancedScoring()? 
				FieldBoostProvider.getAdvancedScoringMap() 
				: FieldBoostProvider.getDefaultScoringMap();
		
		BooleanQuery.Builder bq = new BooleanQuery.Builder();
		for (Map.Entry<String, Float> fieldEntry : fieldsAndBoosts.entrySet()) {
			String field = fieldEntry.getKey();
			Float boost = fieldEntry.getValue();
			
			QueryParser parser = new QueryParser(field, analyzer);
			if (activateWildcardScoring) {
				parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
			}
			Query boosted = new BoostQuery(parser.parse(text), boost);
			bq.add(boosted, BooleanClause.Occur.SHOULD);
		}
		return bq.build();
	}
	
	/**
	 * Create the query by processing the input text with the current SearchScope
	 * set to document name or path.
	 * 
	 * @param text
	 *            The query text.
	 * @return The generated query.
	 * @throws ParseException
	 *             If the Lucene query cannot be built.
	 */
	private Query buildInPathsQuery(String text) throws ParseException {
		String fieldName = "__lc_file_name__";
		// "/home/x" becomes "file:/home/x", so it is searched against full URIs.
		if (text.startsWith("/")) {
			/* UNIX absolute path on Linux/Mac */
			text = "file:" + text;
		}
		// "C:\dir" becomes "file:/C:\dir". Backslashes are turned into slashes below only when the
		// platform separator is '\'.
		if (Pattern.matches("[A-Z]:\\\\(.*?)", text)) {
			/* Absolute path on Windows. */
			text = "file:/" + text;
		}
		if (File.separatorChar == '\\') {
			if (text.indexOf('\\') != -1) {
				/* For Windows, convert the backslashes to URL format. */
				text = text.replace('\\', '/');
			}
		}
		/*
		 * Build a query from the regular expression matching the path prefix.
		 */
		text = text + "*";
		String regex = RegExpUtil.convertWildcardToRegexp(text, true);
		// Any slash, including the one added by the "file:" prefix, switches the search from the
		// file name to the full URI.
		if (text.indexOf('/') != -1) {
			/*
			 * Search the full path only if some directories were given in the search
			 * pattern.
			 */
			fieldName = "__lc_uri__";
			regex = regex.replace("/", "\\/");
		}

		// Lowercased to match the lowercase file name and URI fields.
		regex = regex.toLowerCase();
		BooleanQuery.Builder q = new BooleanQuery.Builder();
		try {
			RegexpQuery reQuery = new RegexpQuery(new Term(fieldName, regex));
			q.add(reQuery, BooleanClause.Occur.MUST);
		} catch (IllegalArgumentException e) {
			// An invalid regular expression is reported as a malformed query.
			throw new ParseException(e.getLocalizedMessage());
		}
		// Only documents whose __review_type__ term is "<NULL>" match.
		q.add(new TermQuery(new Term("__review_type__", "<NULL>")), BooleanClause.Occur.MUST);
		q.add(new WildcardQuery(new Term("__reusable__", "*")), BooleanClause.Occur.MUST_NOT);
	
		logger.debug("Built the query for in-paths search");
		return q.build();
	}

	/**
	 * Create the query by processing the input text with the current SearchScope
	 * set to reviews.
	 * 
	 * @param text The query text.
	 * @param searchOptions The search options.
	 * 
	 * @return the generated query.
	 * 
	 * @throws ParseException If the Lucene query cannot be built.
	 */
	private Query buildInReviewsQuery(String text, SearchOptions searchOptions)
			throws ParseException {
		SearchOptions.ReviewType reviewType = searchOptions.getReviewType();
		QueryParser parser = new QueryParser("__review_content__", analyzer);
		if (activateWildcardScoring) {
			parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
		}

		Query q = null;
		if (text.trim().length() == 0)
			q = parser.parse("/.*/");
		else
			q = parser.parse(text);
		BooleanQuery.Builder bq = new BooleanQuery.Builder();
		if (q != null)
			bq.add(q, BooleanClause.Occur.MUST);

		String authorName = searchOptions.getReviewAuthorName();
		if (authorName != null)
			bq.add(new TermQuery(new Term("__review_lc_author__", authorName.toLowerCase())), BooleanClause.Occur.MUST);

		/* Set the date of the reviews. */
		long reviewTime = searchOptions.getReviewsRecentThan();
		// -1 means no time filter. Otherwise the range is inclusive from reviewTime up to
		// Long.MAX_VALUE.
		if (reviewTime != -1)
			bq.add(LongPoint.newRangeQuery("__review_timestamp__", reviewTime, Long.MAX_VALUE), BooleanClause.Occur.MUST);

		/* Set the review's type if necessary. */
		if (reviewType != null) {
			switch (reviewType) {
			case INSERT:
				bq.add(new TermQuery(new Term("__review_type__", "insert")), BooleanClause.Occur.MUST);
				break;
			case DELETE:
				bq.add(new TermQuery(new Term("__review_type__", "delete")), BooleanClause.Occur.MUST);
				break;
			case INSERT_OR_DELETE:
				BooleanQuery.Builder idq = new BooleanQuery.Builder();
				idq.add(new TermQuery(new Term("__review_type__", "insert")), BooleanClause.Occur.SHOULD);
				idq.add(new TermQuery(new Term("__review_type__", "delete")), BooleanClause.Occur.SHOULD);
				idq.setMinimumNumberShouldMatch(1);
				bq.add(idq.build(), BooleanClause.Occur.MUST);
				break;
			case COMMENT:
				bq.add(new TermQuery(new Term("__review_type__", "comment")), BooleanClause.Occur.MUST);
				break;
			case HIGHLIGHT:
				bq.add(new TermQuery(new Term("__review_type__", "highlight")), BooleanClause.Occur.MUST);
				break;
			default:
				break;
			}
		}

		return bq.build();
	}

	/**
	 * Builds the regular expression for matching terms in the query.
	 * The expression is useful for simple search queries.
	 * 
	 * @param text The simple query text.
	 * 
	 * @param analyzer The analyzer that is used for tokenizing the query expression. This analyzer 
	 * is also used when generating the actual index document tokens. 
	 * 
	 * @return the regular expression, or <code>null</code> if the query is not simple
	 * or has no terms.
	 * 
	 * @throws ParseException If the query has invalid parts.
	 */
	static String createTermMatchingPattern(String text, Analyzer analyzer) throws ParseException {
		StringBuilder regexp = new StringBuilder();
		
		boolean isSimple = true;
		List<String> proximityPhrases = null;
		try {
			List<String> subRegexps = new ArrayList<>();
			// Match boundaries also accept '_', so a term matches inside "x_foo_y".
			String startWord = "(?<=\\b|_)";
			String endWord = "(?=\\b|_)";
	
			QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(text)));
			Token token = tm.getNextToken();
			while (token.kind != QueryParserConstants.EOF) {
				String tokenImage = token.image;
				
				Token nextToken = tm.getNextToken();
				switch (token.kind) {
				case QueryParserConstants.QUOTED:
	                // A phrase followed by ~N is a proximity phrase handled after the loop. Any
	                // other slop falls through and is treated as a plain phrase.
	                if (nextToken.kind == QueryParserConstants.FUZZY_SLOP) {
	                    if (Pattern.compile("~\\d+").matcher(nextToken.image).matches()) {
							if (proximityPhrases == null) {
								proximityPhrases = new ArrayList<>();
							}
							proximityPhrases.add(tokenImage);
							break;
						}
	                }
	                // Fall through.
				case QueryParserConstants.REGEXPTERM:
					/* strip the first and last characters (quotes or slashes) */
					String inner = tokenImage.substring(1, tokenImage.length() - 1);
					/* a phrase matches itself, a regular expression is kept as it is */
					subRegexps.add(token.kind == QueryParserConstants.QUOTED ? Pattern.quote(inner) : inner);
					break;
				case QueryParserConstants.TERM:
				case QueryParserConstants.PREFIXTERM:
				case QueryParserConstants.WILDTERM:
					// Field names (followed by a colon) and stop words add no alternative. An "@"
					// name makes the whole pattern null.
					if (nextToken.kind == QueryParserConstants.COLON 
							|| isStopWord(tokenImage, analyzer)) {
						/* Do not necessarily treat the field as a non-simple query. */
						if (tokenImage.startsWith("@")) {
							isSimple = false;
						}
					} else {
						subRegexps.add(RegExpUtil.convertWildcardToRegexp(tokenImage, false));
					}
					break;
				default:
					break;
				}
				// The peeked token becomes current, so the slop or colon token is then processed
				// itself (the switch ignores it).
				token = nextToken;
			}
			Iterator<String> iterator = subRegexps.iterator();
			while (iterator.hasNext()) {
				String re = iterator.next();
				regexp.append(re);
				if (iterator.hasNext()) {
					regexp.append("|");
				}
			}
			if (!subRegexps.isEmpty()) {
				// Alternatives a and b become (?<=\b|_)(a|b)(?=\b|_).
				regexp.insert(0, startWord + "(");
				regexp.append(")").append(endWord);
			}
			if (proximityPhrases != null) {
				// For "\"a b\"~3", each non-stop word is bounded and joined by .*?, so the words
				// must appear in order.
				for (String phrase : proximityPhrases) {
					String unquoted = phrase.substring(1, phrase.length() - 1);
					StringTokenizer t = new StringTokenizer(unquoted, " ");
					if (regexp.length() > 0) {
						regexp.append("|");
					}
					regexp.append("(");
					while (t.hasMoreTokens()) {
						/* Just a single term for the proximity. */
						String nt = t.nextToken().trim();
						if (nt.length() > 0 && !isStopWord(nt, analyzer)) {
							regexp.append(startWord).append(RegExpUtil.convertWildcardToRegexp(nt, false)).append(endWord);
							if (t.hasMoreTokens()) {
								regexp.append(".*?");
							}
						}
					}
					regexp.append(")");
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			// A one-character quoted or regexp image makes substring fail. That is reported as a
			// parse error.
			throw new ParseException(ex.getMessage());
		} catch (TokenMgrError error) {
			throw new ParseException(error.getMessage());
		}
		
		String ret = null;
		if (isSimple) {
			ret = regexp.toString();
			// A query with no usable terms yields null.
			if (ret.trim().length() == 0) {
				ret = null;
			}
		}
		
		return ret;
	}

	/**
	 * Pre-process the queries before we actually rewrite them for Lucene.
	 * 
	 * @param text The query text.
	 * @param searchOptions The search configuration, containing the search scope.
	 * @param analyzer The analyzer to use for the given query text.
	 * 
	 * @return The rewritten text of the query.
	 * 
	 * @throws ParseException If query text is invalid.
	 */
	static String rewrite(String text, SearchOptions searchOptions, Analyzer analyzer) throws ParseException {
		String ret = text;
		
		try {
			StringBuilder buf = new StringBuilder();

			boolean isSimple = true;
			String fieldName = null;
			QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(text)));
			Token nt = tm.getNextToken();
			
			while (nt.kind != QueryParserConstants.EOF) {
				String token = nt.image;
				// Keep track of the field name a term is bound to (as in "field:term").
				if (nt.kind != QueryParserConstants.COLON && 
						nt.kind != QueryParserConstants.TERM) {
					fieldName = null;
				}

				switch (nt.kind) {
					case QueryParserConstants.WILDTERM:
						/*
						 * Tokens with leading wildcards are converted to java regular expressions.
						 */
						if (token.startsWith("*") || token.startsWith("?")) {
							buf.append('/');
							buf.append(RegExpUtil.convertWildcardToRegexp(token, false));
							buf.append('/');
						} else {
							buf.append(token);
						}
						break;
					case QueryParserConstants.TERM:
						// Values of fields in NON_TOKENIZABLE_FIELDS_LIST are kept verbatim. Every
						// other term is normalized the same way as at index time.
						boolean passTermThroughAnalyzer = fieldName == null || 
								!FieldConstants.NON_TOKENIZABLE_FIELDS_LIST.contains(fieldName);
						if (passTermThroughAnalyzer) {
							buf.append(passQueryTokenThroughAnalyzer(token, analyzer));
						} else {
							buf.append(token);
						}
						if (fieldName != null) {
							// Another term without any AND/OR operator, end the binding.
							fieldName = null;
						} else {
							// This term can be bound.
							fieldName = token;
						}
						break;
					case QueryParserConstants.QUOTED:
					case QueryParserConstants.COLON:
					case QueryParserConstants.PREFIXTERM:
					case QueryParserConstants.REGEXPTERM:
						buf.append(token);
						break;
					default:
						/*
						 * If token is not one of the above, then the expression is not a simple text
						 * query. For example, operators, groups, boosts and fuzzy terms are in this
						 * category.
						 */
						isSimple = false;
						buf.append(nt.image);
						break;
				}
				boolean addSpace = true;
				boolean addStar = false;
				// We may be at the end of a token
				if (nt.kind == QueryParserConstants.CARAT || nt.kind == QueryParserConstants.MINUS || nt.kind == QueryParserConstants.PLUS) {
					addSpace = false;
				}

				// In non-exact mode, plain terms become prefix searches ("contract" becomes
				// "contract*"). Stop words and ideographic terms are left as typed.
				if (!searchOptions.isExactSearch() 
						&& (nt.kind == QueryParserConstants.TERM)
						&& !isStopWord(nt.image, analyzer) 
						&& !containsIdeographicChars(nt.image)) {
					addStar = true;
				}
				nt = tm.getNextToken();
				// Peek at the next token. A following colon means the current term is a field
				// name, so it gets no star and no space, which keeps "title:" intact.
				if (nt.kind == QueryParserConstants.COLON) {
					addStar = false;
					addSpace = false;
				}
				// No space before a boost or slop, so it stays bound to the preceding token, as in
				// "foo^2" or "\"a b\"~3".
				if (nt.kind == QueryParserConstants.CARAT || nt.kind == QueryParserConstants.FUZZY_SLOP) {
					addSpace = false;
				}
				if (addStar) {
					buf.append('*');
				}
				if (addSpace) {
					buf.append(' ');
				}
			}
			// The first pass has already turned each plain term into "term*", which the grammar
			// reads as PREFIXTERM, so the second pass mainly inserts the join operator between
			// operands.
			if (isSimple) {
				/*
				 * If input query is simple, append the star wildcard ('*') to the terms
				 * and join them with the default join operator.
				 */
				ret = rewriteWithAndAndWildcard(buf.toString(), searchOptions, analyzer);
			} else {
				ret = buf.toString();
			}
		} catch (TokenMgrError error) {
			throw new ParseException(error.getMessage());
		}
		
		return ret;
	}

	/**
	 * Given a text query it appends a '*' wildcard after each term and joins the
	 * query terms with the default join operator.
	 * 
	 * For example given the text: contract agree john the default join operator is
	 * AND, it returns: contract* AND agree* AND john*.
	 * 
	 * @param text
	 *            The text query.
	 * @param analyzer The analyzer to use for the given query text.
	 * @param searchOptions The search configuration, containing the join operator.
	 * 
	 * @return The text with the appended '*' and with the joining using the
	 *         searchOptions.
	 * 
	 * @throws ParseException If query text is invalid.
	 */
	static String rewriteWithAndAndWildcard(String text, SearchOptions searchOptions, Analyzer analyzer) throws ParseException {
		SearchOptions.DefaultJoinOperator joinOperator = searchOptions.getDefaultJoinOperator();
		boolean exactSearch = searchOptions.isExactSearch();

		StringBuilder builder = new StringBuilder();
		try {
			QueryParserTokenManager tm = new QueryParserTokenManager(new FastCharStream(new StringReader(text)));
			Token token = tm.getNextToken();
			
			while (token.kind != QueryParserConstants.EOF) {
				boolean beforeColon = false;
				
				Token nextToken = tm.getNextToken();
				// Guards the join check below against a null token.
				if (nextToken != null) {
					beforeColon = nextToken.kind == QueryParserConstants.COLON; 
				}
				
				String tokenImage = token.image;
				switch (token.kind) {
				case QueryParserConstants.TERM:
					builder.append(tokenImage);
					if (!exactSearch && !beforeColon && 
							!isStopWord(tokenImage, analyzer) &&
							!containsIdeographicChars(tokenImage)) {
						builder.append('*');
					}
					break;
				case QueryParserConstants.COLON:
				case QueryParserConstants.QUOTED:
				case QueryParserConstants.PREFIXTERM:
				case QueryParserConstants.WILDTERM:
				case QueryParserConstants.REGEXPTERM:
					builder.append(tokenImage);
					break;
				default:
					// Unexpected tokens are logged and dropped from the output.
					logger.error("Unexpected token {} kind {} in simple expression", tokenImage, token.kind);
					break;
				}

				// The join operator goes between consecutive operands, but never right after a
				// colon: "contract* agree*" becomes "contract* AND agree*".
				if (token.kind != QueryParserConstants.COLON && 
						(nextToken != null) &&
						(nextToken.kind == QueryParserConstants.TERM ||
						nextToken.kind == QueryParserConstants.WILDTERM || 
						nextToken.kind == QueryParserConstants.PREFIXTERM || 
						nextToken.kind == QueryParserConstants.REGEXPTERM ||
						nextToken.kind == QueryParserConstants.QUOTED)) {
					if (joinOperator == SearchOptions.DefaultJoinOperator.AND) {
						builder.append(" AND ");
					} else {
						builder.append(" OR ");
					}
				}
				
				token = nextToken;
			}
		} catch (TokenMgrError error) {
			throw new ParseException(error.getMessage());
		}

		return builder.toString();
	}

	/**
	 * Checks the characters of the token image.
	 * 
	 * @param tokenImage
	 * @return <code>true</code> if at least one character within the token image is ideographic
	 */
	private static boolean containsIdeographicChars(String tokenImage) {
		boolean ret = false;
		int len = tokenImage.length();
        // Steps by code point so that supplementary characters are tested whole.
        for (int i = 0; i < len; i += Character.charCount(tokenImage.codePointAt(i))) {
            if (Character.isIdeographic(tokenImage.codePointAt(i))) {
                ret = true;
                break;
            }
        }
        return ret;
	}

	/**
	 * Checks if the token text is a stop word.
	 * 
	 * @param tokenText
	 *            The token text.
	 * @param analyzer The analyzer that would tokenize the text.
	 * 
	 * @return <code>true</code> if the token is a stop word.
	 * 
	 * @throws ParseException If the analysis fails.
	 */
	static boolean isStopWord(String tokenText, Analyzer analyzer) throws ParseException {
		boolean isStopWord = false;
		try {
			TokenStream tokenStream = analyzer.tokenStream(GENERIC_FIELD_NAME, new StringReader(tokenText));
			tokenStream.reset();

			// Any text for which the analyzer emits no token counts as a stop word.
			isStopWord = !tokenStream.incrementToken();
			tokenStream.close();
		} catch (IOException e) {
			logger.warn(e.getMessage(), e);
			// Analysis failure is reported as a parse error rather than guessed.
			throw new ParseException("Could not determine if token is a stop word");
		}
		return isStopWord;
	}

}
