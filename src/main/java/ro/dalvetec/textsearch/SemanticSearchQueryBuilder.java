package ro.dalvetec.textsearch;

import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.Query;

import ro.dalvetec.textsearch.scoring.FieldBoostProvider;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/** Builder for the semantic query. */
public class SemanticSearchQueryBuilder {

	/**
	 * The number of documents to retrieve for each embedding field.
	 */
	private static final int TOP_DOCS_NUMBER = 20;
	
	/** The text for which to search */
	private String searchText;
	
	/** The embeddings provider */
	private IEmbeddingProvider embeddingsProvider;

	/**
	 * Creates a semantic query builder that can build a query.
	 * 
	 * @param searchText The text for which to search.
	 * @param embeddingsProvider The embeddings provider.
	 */
	public SemanticSearchQueryBuilder(
			String searchText,
			IEmbeddingProvider embeddingsProvider) {
		this.searchText = searchText;
		this.embeddingsProvider = embeddingsProvider;
	}
	
	/**
	 * Builds the query for semantic search.
	 * 
	 * @return The query.
	 */
	public Query build() {
		// An empty boolean query is returned when the provider is null, semantic search is
		// disabled, or no vector is produced; it matches no documents.
		BooleanQuery.Builder builder = new BooleanQuery.Builder();
		if (embeddingsProvider != null 
				&& embeddingsProvider.isSemanticSearchEnabled()) {
			IEmbedding searchQueryEmbeddings = embeddingsProvider.createEmbeddings(searchText);
			if (searchQueryEmbeddings != null) {
				float[] searchTextEmbedding = searchQueryEmbeddings.getVector();
				if (searchTextEmbedding != null) {
					Map<String, Float> boosts = FieldBoostProvider.getEmbeddingFieldsScoring();
					// One SHOULD clause per embedding field: a document matches if any field query
					// retrieves it, and its score sums the boosted field scores.
					FieldConstants.EMBEDDING_FIELDS.forEach(field -> {
						KnnFloatVectorQuery query = 
								new OxygenKnnFloatVectorQuery(
										field, 
										searchTextEmbedding,
										TOP_DOCS_NUMBER,
										embeddingsProvider.getSemanticSearchSimilarityThreshold());
						// Every field in EMBEDDING_FIELDS needs an entry in the boosts map; a
						// missing one unboxes null and throws.
						builder.add(new BoostQuery(query, boosts.get(field).floatValue()), BooleanClause.Occur.SHOULD);
					});
				}
			}
		}
		return builder.build();
	}

}
