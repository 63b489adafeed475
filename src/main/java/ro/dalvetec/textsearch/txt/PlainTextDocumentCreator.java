/*
 * Turns one plain-text input into a single Lucene document. The document gets a stored full-text
 * field, a short whitespace-normalized description taken from the first descLen characters, and an
 * optional completion field. createDocuments gets a Reader from the InputSource, reads the opening
 * characters for the description, then rewinds to the mark and reads everything for the text. The
 * Normalizer is built once per instance with a descLen-sized buffer and reused by every call, so
 * its buffer contents hold only until the next normalization.
 */
package ro.dalvetec.textsearch.txt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.fields.StoredTextField;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Create documents from plain text.
 */
public class PlainTextDocumentCreator implements DocumentCreator {
  
  /**
   * Description length.
   */
  private final int descLen;
  /**
   * Encoding.
   */
  private final String encoding;
  /**
   * Token normalizer. 
   */
  Normalizer normalizer;

  /**
   * Constructor.
   */
  public PlainTextDocumentCreator(
      final String encoding, final int descLen) {
    this.encoding = encoding;
    this.descLen = descLen;
    normalizer = new Normalizer(descLen);
  }

  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(PlainTextDocumentCreator.class.getName());
  
  @Override
  public Document[] createDocuments(final InputSource source,
      final long contentLength, 
      final List<String> tagsAndClassesToIgnore,
      final IContentConverter contentConverter,
      final IEmbeddingProvider embeddingsProvider,
      final boolean generateCompletionFields) throws IOException {
    if (logger.isDebugEnabled()) {
      logger.debug("Creating document using encoding {}", encoding);
    }
    
    Reader reader = source.getCharacterStream();
    InputStream stream = source.getByteStream();

    Document doc = new Document();
    // The stream that this method opens itself, and so closes.
    InputStream ownStream = null;

    // Reader precedence: a character stream in the source wins. Next comes a byte stream, decoded
    // with the configured encoding or with the platform default when encoding is null. Only if
    // neither is given is a stream opened from the system id URL.
    if (reader == null) {
      // No Reader specified
      if (stream != null) {
        // Specified a byte string, use the given encoding if there was one
        if (encoding == null) {
          // Default encoding
          reader = new InputStreamReader(stream);
        } else {
          reader = new InputStreamReader(stream, encoding);
        }
      } else {
        // No byte string specified, have to open our own Reader
        stream = new URL(source.getSystemId()).openStream();
        // Only this URL stream is remembered for closing; streams and readers supplied by the
        // caller are left open.
        ownStream = stream;
        if (encoding == null) {
          // No specific encoding
          reader = new InputStreamReader(stream);
        } else {
          reader = new InputStreamReader(stream, encoding);
        }
      }
    }

    String content;
    try {
      // descLen must be positive, because BufferedReader rejects a buffer size of zero or less
      // with IllegalArgumentException. A single read may return fewer than descLen characters, and
      // the description is built from whatever it returns; -1 at end of stream adds no
      // description.
      char[] cbuf = new char[descLen];
      BufferedReader br = new BufferedReader(reader, cbuf.length);
      // The mark limit equals the buffer size, and at most that many characters are read before
      // reset, so reset always finds the mark and the full text is read from the first character.
      br.mark(cbuf.length);
      int r = br.read(cbuf);
      if (r > 0) {
        // Got some text to index
        int l = normalizer.normalizeArray(cbuf, 0, r, true);
        doc.add(new StringField("__desc__", new String(normalizer.getBuffer(), 0, l), Field.Store.YES));
      }
      br.reset();
    
      content = IOUtil.read(br).toString();
    } finally {
      if (ownStream != null) {
        ownStream.close();
      }
    }
    doc.add(new StoredTextField("__text__", content));
    
    if (generateCompletionFields) {
      doc.add(new TextWithTermVectorsAndPositionsField("__completion_terms__", content));
    }

    return new Document[] {doc};
  }
}
