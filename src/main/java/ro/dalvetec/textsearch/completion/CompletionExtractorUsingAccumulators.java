package ro.dalvetec.textsearch.completion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermVectors;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.BytesRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completion extractor implementation that does not reconstruct the full content of a document.
 * Having a number of completion start indexes and an upper bound size for completions, the completions
 * are accumulated term by term while reading the term vector of the document.
 */
public class CompletionExtractorUsingAccumulators extends CompletionExtractor {
	
	private static final Logger logger = LoggerFactory.getLogger(CompletionExtractorUsingAccumulators.class);
	
  /** the search field name */
	private String searchFieldName;
	/** Inclusive. */
  private int overallAccumulatorsRangeStart;
  /** Exclusive. */
  private int overallAccumulatorsRangeEnd;
  
  /**
   * Term positions are read from searchFieldName, which must have term vectors with positions.
   */
  public CompletionExtractorUsingAccumulators(String searchFieldName, IndexSearcher fieldSearcher,
      int maximumCompletionSize) {
    super(fieldSearcher, maximumCompletionSize);
    this.searchFieldName = searchFieldName;
  }
	
  /**
   * Buffer for one completion covering positions [startOffset, endOffset). A slot holds the term
   * found at that position; slots never filled stay null.
   */
  private static final class Accumulator {
    private final int startOffset;
    private final int completionLength;
    private final String buffer[];
		// Exclusive
    private final int endOffset;

    private Accumulator(int start, int length) {
      this.startOffset = start;
      this.endOffset = start + length;
      this.completionLength = length;
      this.buffer = new String[length];
    }

    private final void set(int termOffset, String token) {
      // Slots are relative to the start: with start 40, position 42 goes to buffer[2].
      buffer[termOffset - startOffset] = token;
      filled++;
    }

    private int filled = 0;

    private final boolean isFilled() {
      // Complete once as many terms were set as the completion is long.
      return filled == completionLength;
    }

    @Override
    public String toString() {
      return startOffset + "-" + endOffset;
    }
  }

  /**
   * Constructor.
   * @param fieldSearcher The lucene index searcher.
   * @param maximumCompletionSize The maximum completion size.
   */
  public CompletionExtractorUsingAccumulators(IndexSearcher fieldSearcher, int maximumCompletionSize) {
    super(fieldSearcher, maximumCompletionSize);
  }
  
  /**
   * @See {@link CompletionExtractor#getCompletionsFromDocumentInternal(int, List)}.
   */
  @Override
  protected List<Completion> getCompletionsFromDocumentInternal(int docId, List<Integer> rootIndices) throws IOException {
    try {
	    String documentUri = getURI(docId);
	    
      List<Completion> completions = new ArrayList<>(rootIndices.size());
      TermVectors termVectors = searcher.getIndexReader().termVectors();
      Terms termVector = termVectors.get(docId, this.searchFieldName);
  
      List<Accumulator> accumulators = initializeAccumulators(rootIndices, termVector);
      List<List<Accumulator>> orderedAccumulatorsLists = getAccumulatorsListsWithoutOverlapping(accumulators);
      // Prepare result completions
      for (List<Accumulator> list : orderedAccumulatorsLists) {
        for (Accumulator accumulator : list) {
          // Completions are listed by accumulator list, not in rootIndices order, and are built
          // from the buffers before populateCompletions writes terms into those same arrays.
          completions.add(new RawCompletion(documentUri, accumulator.buffer));
	      }
      }
      
      populateCompletions(termVector, orderedAccumulatorsLists);
      
      return completions;
      
    } catch (AlreadyClosedException ex) {
      // A reader closed during the read surfaces as an unchecked AlreadyClosedException; wrapping
      // it keeps the declared IOException contract.
      throw new IOException(ex.getMessage(), ex);
    }
  }

  /**
   * Creates in memory accumulators (internal completion buffers) that will get their values populated.
   * @param rootIndices A list of indexes starting from which we should make completions.
   * @param termVector The term vector for the current document.
   * @return a list of accumulators.
   * @throws IOException If the term vector cannot be read
   */
  private List<Accumulator> initializeAccumulators(List<Integer> rootIndices, Terms termVector)
      throws IOException {
    List<Accumulator> accumulators = new ArrayList<Accumulator>();
    int docSize = ContentReconstructor.getDocSize(termVector);
    
    // The overall range lives in instance fields and is reset on each call, so one extractor must
    // not serve concurrent calls. With no root indices the range stays empty and no position
    // matches.
    overallAccumulatorsRangeStart = Integer.MAX_VALUE;
    overallAccumulatorsRangeEnd = Integer.MIN_VALUE;
    for (Integer endIndex : rootIndices) {
      int accumulatorStart = endIndex;
      int accumulatorEnd = getCompletionEndIndex(docSize, accumulatorStart);
      updateOverallAccumulatorsRange(accumulatorStart, accumulatorEnd);
      
      int accumulatorSize = accumulatorEnd - accumulatorStart;
      // Roots at or past the document end give no accumulator, so fewer completions than roots may
      // be returned; duplicate roots give duplicate accumulators.
      if (accumulatorSize > 0) {
        Accumulator a = new Accumulator(accumulatorStart, accumulatorSize);
        accumulators.add(a);
      }
    }
    
    accumulators.sort((o1, o2) -> {
      // Sort accumulators by startOffset in decreasing order. In case of duplicate startOffset values, sort by 
      // completionLength in ascending order.
      if (o1.startOffset != o2.startOffset) {
        return Integer.compare(o2.startOffset, o1.startOffset);
      } else { 
        return Integer.compare(o1.completionLength, o2.completionLength);
      }
    });
    
    return accumulators;
  }
  
  /**
   * Updates the overall range of indices accumulated by current @Accumulator instances. 
   * @param accumulatorStart inclusive
   * @param accumulatorEnd exclusive
   */
  private void updateOverallAccumulatorsRange(int accumulatorStart, int accumulatorEnd) {
    if (accumulatorStart < overallAccumulatorsRangeStart) {
      overallAccumulatorsRangeStart = accumulatorStart;
    }
    if (accumulatorEnd > overallAccumulatorsRangeEnd) {
      overallAccumulatorsRangeEnd = accumulatorEnd;
    }
  }

  /**
   * Creates a list of accumulator lists. Accumulators in each resulting list will have the property that different 
   * accumulators in the same list won't overlap, i.e. offsets from one accumulator will not be part of some other 
   * accumulator within the same list. Also each list is ordered by startOffset / endOffset properties.
   * @param accumulators a list of accumulators
   * @return a list of accumulator lists 
   */
  private List<List<Accumulator>> getAccumulatorsListsWithoutOverlapping(List<Accumulator> accumulators) {
    List<List<Accumulator>> result = new ArrayList<>();
    
    if (accumulators != null) {
      // First fit: each accumulator joins the first list whose last member ends strictly before it
      // starts; adjacent ranges such as [3,5) and [5,8) therefore land in different lists.
      for (Accumulator accumulator : accumulators) {
        boolean addedInExistingList = false; 
        // Look for any list where we can find room for current accumulator
        for (List<Accumulator> list : result) {
          // No overlap if the accumulator starts after the last accumulator of the list ends
          if (accumulator.startOffset > list.get(list.size() - 1).endOffset) {
            list.add(accumulator);
            addedInExistingList = true;
            break;
          }
        }
        if (!addedInExistingList) {
          List<Accumulator> newList = new ArrayList<>();
          newList.add(accumulator);
          result.add(newList);
        }
      }
    }
    
    return result;
  }

  private void populateCompletions(Terms termVector, List<List<Accumulator>> orderedAccumulatorLists) throws IOException {
    BytesRef bytesRef;
    PostingsEnum postingsEnum = null;
    
    // Terms come in sorted term order, not by position, so buffers fill out of order and each is
    // complete only once every slot is set.
    TermsEnum iterator = termVector.iterator();
    while ((bytesRef = iterator.next()) != null) {
      String termString = bytesRef.utf8ToString();

      logger.debug("Current term {}", termString);
      
      // The postings enum is reused across terms; positions must be stored in the term vector for
      // nextPosition to be meaningful.
      postingsEnum = iterator.postings(postingsEnum, PostingsEnum.ALL);
      populateCompletionsByTerm(postingsEnum, termString, orderedAccumulatorLists);
      
      /*
			 * If all accumulators have been filled, we break the loop and we thus don't go
			 * until the end of the term vector, once it clear that there are no more
			 * completions to be retrieved.
			 */
      if (orderedAccumulatorLists.isEmpty()) {
     	  break;
      }
    }
  }

  private void populateCompletionsByTerm(PostingsEnum postingsEnum, String termString,
      List<List<Accumulator>> orderedAccumulatorLists) throws IOException {
    // Move to the only document of the term vector
    // and determine the frequency or number of occurrences of the term in that document.
    postingsEnum.nextDoc();
    // A term vector holds one document, so the single nextDoc above reaches it and freq is the
    // term's count there.
    int frequency = postingsEnum.freq();
    for (int j = 0; j < frequency; j++) {
      int position = postingsEnum.nextPosition();
      // Positions outside every accumulator skip the per-list scan.
      if (isInOverallAccumulatorsRange(position)) {
        
        for (Iterator<List<Accumulator>> iteratorListOfAccumulators = orderedAccumulatorLists.iterator(); iteratorListOfAccumulators.hasNext();) {
          List<Accumulator> accumulatorsList = iteratorListOfAccumulators.next();
          
          fillAllAccumulatorsCoveringPosition(termString, position, accumulatorsList);
          // If all accumulators of the list are filled, remove the list
          if (accumulatorsList.isEmpty()) {
            // Removal goes through the iterator to avoid a ConcurrentModificationException.
            iteratorListOfAccumulators.remove();
          }
        }
        /*
         * If all accumulators have been filled, we break the loop and we thus don't go until the end of the 
         * term vector, once it clear that there are no more completions to be retrieved.
         */
        if (orderedAccumulatorLists.isEmpty()) {
          // This only ends the position loop; populateCompletions checks again to stop reading
          // terms.
          break;
        }
      }
    }
  }

  /**
   * Checks if a position is within the parent range of accumulators.
   * @param offset The offset to be tested.
   * @return true if the offset is within the range.
   */
  private boolean isInOverallAccumulatorsRange(int offset) {
    return offset >= overallAccumulatorsRangeStart && offset < overallAccumulatorsRangeEnd;
  }

  private void fillAllAccumulatorsCoveringPosition(String termString, int position,
      List<Accumulator> accumulators) {
    // Get the position in the buffers (any accumulator)
    int firstAccumulator = getFirstAccumulator(position, accumulators);
    if (firstAccumulator != -1) {
      Accumulator accumulator = accumulators.get(firstAccumulator);

      // That accumulator may end before the position, in which case nothing is set.
      if (position >= accumulator.startOffset && position < accumulator.endOffset) {
        // Fill
        accumulator.set(position, termString);
      }

      if (accumulator.isFilled()) {
        // remove(Object) matches by identity, since Accumulator does not override equals.
        accumulators.remove(accumulator);
      }
    }
  }
  
  /**
   * Returns the index of the first accumulator in the given list of accumulators that 
   * starts immediately before or at the same position as the current position.
   * 
   * @param position            Start position of searched accumulator.
   * @param orderedAccumulators Accumulators
   * @return The index of the accumulator, or -1 if not found.
   */
  private int getFirstAccumulator(int position, List<Accumulator> orderedAccumulators) {
    // Binary search for the last accumulator with startOffset at or before the position; the list
    // must be sorted by ascending startOffset. Example: starts [2, 10, 25] and position 12 give
    // index 1; position 1 gives -1.
    int first = 0;
    int high = orderedAccumulators.size() - 1;

    while (first <= high) {
      int mid = (first + high) / 2;
      Accumulator currentAccumulator = orderedAccumulators.get(mid);
      if (currentAccumulator.startOffset <= position) {
        first = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    
    int idx = high >= 0 ? high : -1;
    return idx;
  }
}
