package ro.dalvetec.textsearch.completion;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * Rebuilds the words of a document field, in order, from the term vector of the field.
 */
public class ContentReconstructor {

  /** The field whose term vector is read. */
  private final String fieldName;
  /** The index searcher. */
  private final IndexSearcher searcher;

  /**
   * Constructor.
   * 
   * @param fieldName The field whose term vector is read. It must be indexed with positions in
   * its term vector.
   * @param searcher The index searcher.
   */
  public ContentReconstructor(String fieldName, IndexSearcher searcher) {
    this.fieldName = fieldName;
    this.searcher = searcher;
  }

  /**
   * Rebuilds the words of the field of a document.
   * 
   * @param docId The document id.
   * @return An array indexed by position, holding the word at each position (<code>null</code>
   * where there is none), or <code>null</code> when the document has no term vector for the field.
   * @throws IOException If the term vector cannot be read.
   */
  public String[] reconstructDocument(int docId) throws IOException {
    Terms termVector = searcher.getIndexReader().termVectors().get(docId, fieldName);
    if (termVector == null) {
      return null;
    }

    String[] tokens = new String[getDocSize(termVector)];
    TermsEnum termsEnum = termVector.iterator();
    PostingsEnum postings = null;
    BytesRef term;
    while ((term = termsEnum.next()) != null) {
      String token = term.utf8ToString();
      postings = termsEnum.postings(postings, PostingsEnum.POSITIONS);
      postings.nextDoc();
      int freq = postings.freq();
      for (int i = 0; i < freq; i++) {
        tokens[postings.nextPosition()] = token;
      }
    }
    return tokens;
  }

  /**
   * The size of a document field, in positions.
   * 
   * @param termVector The term vector of the field of one document.
   * @return The highest position in the term vector plus one, 0 when it has no term.
   * @throws IOException If the term vector cannot be read.
   */
  public static int getDocSize(Terms termVector) throws IOException {
    int size = 0;
    TermsEnum termsEnum = termVector.iterator();
    PostingsEnum postings = null;
    while (termsEnum.next() != null) {
      postings = termsEnum.postings(postings, PostingsEnum.POSITIONS);
      postings.nextDoc();
      int freq = postings.freq();
      int lastPosition = -1;
      for (int i = 0; i < freq; i++) {
        lastPosition = postings.nextPosition();
      }
      // Positions come in increasing order, the last one is the highest of the term.
      size = Math.max(size, lastPosition + 1);
    }
    return size;
  }
}
