package ro.dalvetec.textsearch.html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;

import ro.dalvetec.textsearch.fields.StoredTextField;

public class LuceneDocumentBuilder {
  private List<Document> list;
  private String systemId;
  private String mdContent;

  /**
   *  Groups the content in chunks of ten lines, each new chunk starting with the last lines of the previous one.
   */
  private class TenLinesRecognizer {
    /**
     * lineBuffer holds the last three lines between calls, and four right after a tenth line is
     * added.
     */
    StringBuilder groupContent = new StringBuilder();
    Queue<String> lineBuffer = new ArrayDeque<>();
    int lineNo = 0;

    public void addLine(String line) {
      lineBuffer.add(line);
      groupContent.append(line).append("\n");
      lineNo++;
      if (lineNo % 10 == 0) {
        flush();
        // A copy, so lineBuffer keeps its lines for the next overlap.
        Queue<String> overlapBuffer = new ArrayDeque<>(lineBuffer);
        groupContent = new StringBuilder();
        // Start a new group.
        while (!overlapBuffer.isEmpty()) {
          groupContent.append(overlapBuffer.poll()).append("\n");
        }
      }
      while (lineBuffer.size() > 3) {
        lineBuffer.poll();
      }
    }

    public void flush() {
      if (groupContent.length() > 0) {
        flushDoc(groupContent, list);
      }
    }
  }

  private void flushDoc(StringBuilder content, List<Document> list) {
    String contentStr = content.toString().trim();
    // Blank or whitespace-only groups produce no document.
    if (!contentStr.isEmpty()) {
      list.add(createDocument(contentStr));
      content.setLength(0);
    }
  }

  /**
   * Constructor.
   */
  public LuceneDocumentBuilder(String systemId, String mdContent) {
    this.systemId = systemId;
    this.mdContent = mdContent;
  }

  /**
   * Build semantic-embed documents.
   * @return The documents built from the content.
   * @throws IOException If fails reading the content.
   */
  List<Document> buildDocsForFile() throws IOException {
    // Reset on each call; flushDoc appends into this list.
    list = new ArrayList<>();

    try (BufferedReader reader  = new BufferedReader(new StringReader(mdContent))) {
      TenLinesRecognizer recognizer = new TenLinesRecognizer();
      String line;
      while ((line = reader.readLine()) != null) {
        recognizer.addLine(line);
      }
      // After a multiple of ten lines the last group holds only lines already flushed.
      if (recognizer.lineNo % 10 != 0) {
        recognizer.flush();
      }
    }
    return list;
  }

  private Document createDocument(String content) {
    Document doc = new Document();
    // Every chunk carries the source URI and the "semantic" type. Its "text" field is the one
    // BufferedEmbedder splits.
    doc.add(new StringField("__uri__", systemId, Field.Store.YES));
    doc.add(new StoredTextField("text", content));
    doc.add(new StringField("__document_type__", "semantic", Field.Store.YES));
    return doc;
  }
}
