/*
 * Indexes one folder of eleven files in mixed formats once for the whole class, then checks
 * content search for each format with title, description and highlight, the join operator, paging,
 * selected resources, exact search and path search. The folder, the engine and the index are
 * shared static state built in the BeforeAll method; the tests only search it.
 */
package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.SearchOptions.DefaultJoinOperator;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;

/**
 * J1 and J2: index a folder of mixed documents, search their content and their paths.
 */
class IndexFolderSearchTest {

  /**
   * Static, so the folder lasts for the whole class, matching the single indexing run in the
   * BeforeAll method.
   */
  @TempDir
  static Path tmp;

  static File docs;

  static IndexerEngine engine;

  @BeforeAll
  static void indexFolder() throws Exception {
    docs = Files.createDirectories(tmp.resolve("docs")).toFile();
    // Carries the DITA architecture namespace and class attributes, unlike plain.dita, so both
    // kinds of topic are covered.
    write("classed.dita", "<?xml version='1.0'?>\n"
        + "<topic xmlns:ditaarch='http://dita.oasis-open.org/architecture/2005/' ditaarch:DITAArchVersion='1.3'"
        + " class='- topic/topic ' id='c'><title class='- topic/title '>Classed topic</title>"
        + "<shortdesc class='- topic/shortdesc '>Classed summary</shortdesc>"
        + "<body class='- topic/body '><p class='- topic/p '>alphaclassed common shared</p></body></topic>");
    write("plain.dita", "<topic id='p'><title>Plain topic</title><shortdesc>Plain summary</shortdesc>"
        + "<body><p>betaplain common</p></body></topic>");
    write("book5.xml", "<article xmlns='http://docbook.org/ns/docbook' version='5.0'><info><title>Book five</title>"
        + "<abstract><para>Five abstract</para></abstract></info><para>gammafive shared</para></article>");
    // DocBook 4 is recognized by its DOCTYPE public ID, having no namespace, whereas book5.xml
    // uses the DocBook 5 namespace.
    write("book4.xml", "<!DOCTYPE article PUBLIC '-//OASIS//DTD DocBook XML V4.5//EN'"
        + " 'http://www.oasis-open.org/docbook/xml/4.5/docbookx.dtd'>\n"
        + "<article><title>Book four</title><abstract><para>Four abstract</para></abstract>"
        + "<para>deltafour</para></article>");
    // The description is expected from xs:documentation, and the stylesheet's from its comment.
    write("schema.xml", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:annotation>"
        + "<xs:documentation>Schema documentation</xs:documentation></xs:annotation>"
        + "<xs:element name='epsilonschema'/></xs:schema>");
    write("style.xml", "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'>"
        + "<!-- Stylesheet comment --><xsl:template match='/'>zetastyle</xsl:template></xsl:stylesheet>");
    write("other.xml", "<notes><title>Other notes</title><summary>Other summary</summary>"
        + "<item>etaother</item></notes>");
    write("page.html", "<html><head><title>Html page</title></head><body><p>thetahtml shared words</p></body></html>");
    write("notes.txt", "Iotatext begins this plain text file.");
    write("readme.md", "# Kappamark heading\n\nSome markdown text.");
    try (PDDocument pdf = new PDDocument()) {
      PDPage page = new PDPage();
      pdf.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
        content.beginText();
        content.setFont(PDType1Font.HELVETICA, 12);
        content.newLineAtOffset(50, 700);
        content.showText("lambdapdf inside the document");
        content.endText();
      }
      pdf.getDocumentInformation().setTitle("Pdf title");
      pdf.getDocumentInformation().setSubject("Pdf subject");
      pdf.save(new File(docs, "file one.pdf"));
    }
    engine = new IndexerEngine(tmp.resolve("index").toFile());
    engine.index(docs);
  }

  private static void write(String name, String content) throws Exception {
    Files.writeString(new File(docs, name).toPath(), content);
  }

  private static String uri(String name) throws Exception {
    return new File(docs, name).getCanonicalFile().toURI().toString();
  }

  private static Set<String> uris(SearchResult result) {
    return Arrays.stream(result.getDocs()).map(d -> d.get("__uri__")).collect(Collectors.toSet());
  }

  @Test
  void contentOfEachFormatIsFoundWithTitleDescriptionAndHighlight() throws Exception {
    // Each row: search word, file, expected title or null when not checked, expected start of the
    // description or null when not checked.
    String[][] expected = {
        {"alphaclassed", "classed.dita", "Classed topic", "Classed summary"},
        {"betaplain", "plain.dita", "Plain topic", "Plain summary"},
        {"gammafive", "book5.xml", "Book five", "Five abstract"},
        {"deltafour", "book4.xml", "Book four", "Four abstract"},
        {"epsilonschema", "schema.xml", null, "Schema documentation"},
        {"zetastyle", "style.xml", null, "Stylesheet comment"},
        {"etaother", "other.xml", "Other notes", "Other summary"},
        {"thetahtml", "page.html", "Html page", null},
        {"iotatext", "notes.txt", null, "Iotatext begins this plain text file."},
        {"kappamark", "readme.md", null, "# Kappamark heading"},
        {"lambdapdf", "file one.pdf", "Pdf title", "Pdf subject"},
    };
    SearchOptions options = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT)
        .withHighlighting(true).withHighlightStartTag("[").withHighlightEndTag("]").build();
    for (String[] e : expected) {
      SearchResult result = engine.search(e[0], options);
      // Each search word appears in exactly one file.
      assertEquals(1, result.getTotalHits(), e[0]);
      Document doc = result.getDocs()[0];
      assertEquals(uri(e[1]), doc.get("__uri__"), e[0]);
      if (e[2] != null) {
        assertEquals(e[2], doc.get("__xml_title__"), e[0]);
      }
      if (e[3] != null) {
        assertTrue(doc.get("__desc__").startsWith(e[3]), e[0] + ": " + doc.get("__desc__"));
      }
      String highlight = doc.get("__result_highlight__");
      assertTrue(highlight != null && highlight.toLowerCase().contains("[" + e[0] + "]"), e[0] + ": " + highlight);
    }
  }

  @Test
  void joinOperatorPaginationAndSelectedResourcesChangeTheHits() throws Exception {
    SearchOptions.Builder and = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT);
    // By default all words must match, and only classed.dita holds both common and shared.
    assertEquals(Set.of(uri("classed.dita")), uris(engine.search("common shared", and.build())));
    SearchOptions or = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT)
        .withDefaultJoinOperator(DefaultJoinOperator.OR).build();
    // With OR, common adds plain.dita, and shared adds book5.xml and page.html.
    Set<String> either = Set.of(uri("classed.dita"), uri("plain.dita"), uri("book5.xml"), uri("page.html"));
    assertEquals(either, uris(engine.search("common shared", or)));

    SearchResult all = engine.search("shared", and.build());
    assertEquals(3, all.getTotalHits());
    SearchOptions second = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT)
        .withPagination(true).withPageSize(1).withCurrentPage(2).build();
    SearchResult page = engine.search("shared", second);
    assertEquals(1, page.getDocs().length);
    assertEquals(all.getDocs()[1].get("__uri__"), page.getDocs()[0].get("__uri__"));

    SearchOptions selected = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT)
        .withSelectedResources(List.of(uri("page.html"))).build();
    assertEquals(Set.of(uri("page.html")), uris(engine.search("shared", selected)));

    SearchOptions exact = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT)
        .withExactSearch(true).build();
    // Without exact search the partial word thetaht finds thetahtml; with it only the whole word
    // matches.
    assertEquals(Set.of(uri("page.html")), uris(engine.search("thetaht", and.build())));
    assertEquals(Set.of(), uris(engine.search("thetaht", exact)));
    assertEquals(Set.of(uri("page.html")), uris(engine.search("thetahtml", exact)));
  }

  @Test
  void pathsAreFoundByNameStartWildcardsAndFullPath() throws Exception {
    // A word at the start of the file name finds it.
    assertEquals(Set.of(uri("classed.dita")), uris(engine.search("class", SearchScope.IN_PATHS, false)));
    // Star stands for any run of characters and each question mark for one character.
    assertEquals(Set.of(uri("book4.xml"), uri("book5.xml")), uris(engine.search("book*.xml", SearchScope.IN_PATHS, false)));
    assertEquals(Set.of(uri("book4.xml")), uris(engine.search("b??k4", SearchScope.IN_PATHS, false)));
    String fullPath = new File(docs, "notes.txt").getCanonicalPath();
    // The full canonical path also finds the file.
    assertEquals(Set.of(uri("notes.txt")), uris(engine.search(fullPath, SearchScope.IN_PATHS, false)));
    assertEquals(Set.of(uri("file one.pdf")), uris(engine.search("file one", SearchScope.IN_PATHS, false)));
  }
}
