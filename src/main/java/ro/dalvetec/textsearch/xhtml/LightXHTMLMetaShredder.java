/*
 * Turns the meta elements of a WebHelp page into Lucene fields while the page is parsed with SAX.
 * Each meta that has both a name and a content is sorted by its name. Index terms, description and
 * search title become stored fields at once, in the order they appear. Topic facets become facet
 * fields, and their dimension names are recorded. Keywords are held back and joined only when
 * getDocumentFields is called. Nothing collected here is ever cleared, so reusing one handler for
 * a second page would mix the metas of both pages.
 */
package ro.dalvetec.textsearch.xhtml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Field;
import org.apache.lucene.facet.FacetField;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.textsearch.FieldConstants;
import ro.dalvetec.textsearch.fields.StoredTextField;
import ro.dalvetec.textsearch.fields.TextWithTermVectorsAndPositionsField;

/**
 * Reads the <code>&lt;meta name="..." content="..."&gt;</code> elements of a WebHelp page:
 * keywords, index terms, description, search title and topic facets.
 */
public class LightXHTMLMetaShredder extends DefaultHandler {

  /**
   * Separator between the keywords of different metas.
   */
  private static final String KEYWORDS_SEPARATOR = ", ";

  /**
   * The keyword contents in document order, kept apart until getDocumentFields joins them.
   */
  private final List<String> keywords = new ArrayList<>();
  private final List<Field> fields = new ArrayList<>();
  /**
   * Insertion-ordered, so each dimension is kept once, in the order it was first seen.
   */
  private final Set<String> facetsCollection = new LinkedHashSet<>();

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // Only the local name is compared, so a meta element in any namespace matches.
    if (XHTMLElementKeywords.META.equals(localName)) {
      String name = atts.getValue(XHTMLElementKeywords.NAME_ATTRIBUTE);
      String content = atts.getValue(XHTMLElementKeywords.CONTENT_ATTRIBUTE);
      // A meta that lacks either attribute is ignored.
      if (name != null && content != null) {
        switch (name) {
        case XHTMLElementKeywords.META_KEYWORDS:
          keywords.add(content);
          break;
        case XHTMLElementKeywords.META_INDEX_TERMS:
          fields.add(new StoredTextField(FieldConstants.XHTML_META_INDEXTERMS_FIELD, content));
          break;
        case XHTMLElementKeywords.META_DESCRIPTION:
          fields.add(new StoredTextField(FieldConstants.XHTML_META_DESCRIPTION_FIELD, content));
          break;
        case XHTMLElementKeywords.META_SEARCH_TITLE:
          fields.add(new StoredTextField(FieldConstants.XHTML_META_WH_SEARCH_TITLE_FIELD, content));
          break;
        case XHTMLElementKeywords.META_TOPIC_FACET:
          addFacet(content);
          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * Adds a facet field from a "Dimension/Value[/Sub...]" path.
   */
  private void addFacet(String content) {
    // For example, " Product / Editor / /XML " splits and trims to ["Product", "Editor", "XML"],
    // and the empty piece is dropped.
    String[] path = Arrays.stream(content.split("/"))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .toArray(String[]::new);
    // A path with a dimension but no value, such as "Product/", adds nothing.
    if (path.length > 1) {
      // The first piece is the dimension and the rest is the path under it; for the example this
      // is dimension "Product" with path Editor, XML.
      fields.add(new FacetField(path[0], Arrays.copyOfRange(path, 1, path.length)));
      facetsCollection.add(path[0]);
    }
  }

  /**
   * @return The fields for the metas of the page.
   */
  public List<Field> getDocumentFields() {
    List<Field> documentFields = new ArrayList<>();
    if (!keywords.isEmpty()) {
      // Metas "xml, editor" and "schema" give "xml, editor, schema".
      String allKeywords = String.join(KEYWORDS_SEPARATOR, keywords);
      documentFields.add(new StoredTextField(FieldConstants.XHTML_META_KEYWORDS_FIELD, allKeywords));
      // A lower-cased copy of the same text, for keyword completion.
      documentFields.add(new TextWithTermVectorsAndPositionsField(
          FieldConstants.RAW_LC_COMPLETION_KEYWORDS_TERMS_FIELD, allKeywords.toLowerCase()));
    }
    // Keyword fields come first, then the other meta fields in the order their metas appeared.
    documentFields.addAll(fields);
    return documentFields;
  }

  /**
   * @return The facet dimensions found in the page.
   */
  public Set<String> getFacetsCollection() {
    // Returns the live set, so the caller sees later additions and can change it.
    return facetsCollection;
  }
}
