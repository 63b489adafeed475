/*
 * Builds one Lucene document from a PDF byte stream using PDFBox. The subject, the extracted text
 * of every page, the title and the keywords are written in that order into one buffer, which
 * becomes the stored "__text__" field and, if requested, a completion-terms field. The description
 * comes from the subject when there is one, otherwise from the start of the combined text. A
 * source without a byte stream raises an IOException instead of producing a document.
 */
package ro.dalvetec.textsearch.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.xml.sax.InputSource;

import ro.dalvetec.textsearch.DocumentCreator;
import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.StoredTextField;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;
import ro.dalvetec.textsearch.util.Normalizer;
import ro.dalvetec.textsearch.util.TrimUtil;
import ro.dalvetec.textsearch.webhelp.converter.IContentConverter;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

public class PDFDocumentCreator implements DocumentCreator {

  // === instance variables ====================================================

  private final int descLen;
  /**
   * Created once per creator and reused by every description extraction in createDocuments.
   */
  private Normalizer normalizer;

  // === constructor(s) ========================================================

  public PDFDocumentCreator(int descLen) {
    this.descLen = descLen;
    this.normalizer = new Normalizer(descLen);
  }

  // === interface methods =====================================================

  @Override
  public Document[] createDocuments(InputSource source, long contentLength, List<String> tagsAndClassesToIgnore, IContentConverter contentConverter, IEmbeddingProvider embeddingsProvider, boolean generateCompletionFields) throws IOException {
    final InputStream stream = source.getByteStream();
    if (stream != null) {
      // Try-with-resources closes the loaded PDF even when text extraction throws.
      try (final PDDocument pdDoc = PDDocument.load(stream)) {
        final PDDocumentInformation documentInformation = pdDoc.getDocumentInformation();
        Document doc = new Document();
        StringWriter writer = new StringWriter();
        
        String subject = documentInformation.getSubject();
        if (subject != null) {
          writer.write(subject);
          // The trailing space keeps the last word of the subject from joining the first word of
          // the page text.
          writer.write(' ');
          doc.add(new StringField("__desc__", TrimUtil.extractDescription(normalizer, subject, descLen), Field.Store.YES));
        }
        
        PDFTextStripper pdfStripper = new PDFTextStripper();
        pdfStripper.setLineSeparator("\n");
        pdfStripper.setStartPage(1);
        // Pages are 1-based, so 1 through getNumberOfPages() covers the whole document.
        pdfStripper.setEndPage(pdDoc.getNumberOfPages());
        pdfStripper.writeText(pdDoc, writer);
        
        // The title is appended after the page text, so it is searchable but never starts the
        // fallback description.
        String title = documentInformation.getTitle();
        if (title != null) {
          writer.write(title);
          writer.write(' ');
          doc.add(new StoredTextField("__xml_title__", TrimUtil.extractDescription(normalizer, title, FieldConstants.TITLE_FIELD_LENGTH)));
        }
        
        if (documentInformation.getKeywords() != null) {
          writer.write(documentInformation.getKeywords());
          writer.write(' ');
        }
        
        String content = writer.toString();
        doc.add(new StoredTextField("__text__", content));
        if(generateCompletionFields) {
            doc.add(new TextWithTermVectorsAndPositionsField("__completion_terms__", content));
        }
        
        // use beginning characters from text as description
        if (subject == null) {
          doc.add(new StringField("__desc__", TrimUtil.extractDescription(normalizer, content, descLen), Field.Store.YES));
        }
        
        return new Document[] {doc};
      }
    } else {
      throw new IOException("The PDF source has no binary data");
    }
  }

}
