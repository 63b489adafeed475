package ro.dalvetec.textsearch;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Turns one input source into Lucene documents for a single kind of content. DocumentFactory
 * chooses the implementation from the content type of the resource.
 */
public interface DocumentCreator {
  
  /**
   * Exception thrown on parsing errors.
   */
  class ParseException extends Exception {

    /**
     * Wraps the parser's own exception as the cause. DocumentFactory lets it reach the caller,
     * unlike IOException, which it turns into an empty document.
     */
    public ParseException(Exception ex) {
      super(ex);
    }
  }
  
  /**
   * Create the documents.
   * 
   * All classes that extend this interface should pay attention. There are 2 invocation styles:
   * 1. Search engine and TocLinkSearchEngine - provide content converter objects.
   * 2. Online search - provide embedding provider objects
   * 
   * These solutions are incompatible because they use different indexation strategies,
   * so if a provider is not null, the other must be null. 
   * 1. Search engine and TocLinkSearchEngine - IContentConverter not null, IEmbeddingProvider null
   * 2. Online search - IContentConverter null, IEmbeddingProvider not null
   * These implementation expect to receive only one provider not null.
   * 
   * @param is The input source.
   * @param contentLength The content length.
   * @param tagsAndClassesToIgnore Tags and classes to ignore. Can be null.
   * @param contentConverter Content converter object for search engine and TocLinkSearchEngine
   * @param embeddingProvider Embedding provider for semantic search
   * @param generatesCompletionFields - true if completion fields are required
   * 
   * @return The created documents. Should return always at least 1 document.
   */
  Document [] createDocuments(InputSource is, long contentLength, List<String> tagsAndClassesToIgnore, 
          IContentConverter contentConverter, IEmbeddingProvider embeddingProvider, boolean generatesCompletionFields) throws IOException, ParseException;  
}
