package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.SearchOptions.ReviewReturnStructureMode;
import ro.dalvetec.textsearch.SearchOptions.ReviewType;
import ro.dalvetec.textsearch.SearchOptions.SearchScope;

/**
 * J3: comments, insertions, deletions and highlights in XML topics are indexed and searched as reviews.
 */
class ReviewSearchTest {

  @TempDir
  static Path tmp;

  static File docs;

  static IndexerEngine engine;

  @BeforeAll
  static void indexReviewedTopics() throws Exception {
    docs = Files.createDirectories(tmp.resolve("docs")).toFile();
    // a.xml holds one review of each kind, dated January 2024. The highlight carries no timestamp,
    // and the deleted content holds an escaped ampersand.
    write("a.xml", "<topic id='a'><title>Alpha topic</title><body>"
        + "<p><?oxy_comment_start author=\"Ann\" timestamp=\"20240105T101500+0000\" comment=\"Check this wording\"?>"
        + "first paragraph<?oxy_comment_end?></p>"
        + "<p><?oxy_insert_start author=\"bob\" timestamp=\"20240110T090000+0000\"?>added sentence<?oxy_insert_end?></p>"
        + "<p>kept <?oxy_delete author=\"Ann\" timestamp=\"20240111T090000+0000\" content=\"obsolete &amp; old\"?>text</p>"
        + "<p><?oxy_custom_start type=\"oxy_content_highlight\" color=\"255,255,0\"?>bright words<?oxy_custom_end?></p>"
        + "</body></topic>");
    // b.xml repeats the four kinds with June 2024 dates, so a date filter can tell the two files
    // apart.
    write("b.xml", "<topic id='b'><title>Beta topic</title><body>"
        + "<p><?oxy_comment_start author=\"bob\" timestamp=\"20240601T101500+0000\" comment=\"Check the numbers\"?>"
        + "second paragraph<?oxy_comment_end?></p>"
        + "<p><?oxy_insert_start author=\"Ann\" timestamp=\"20240602T090000+0000\"?>new clause<?oxy_insert_end?></p>"
        + "<p><?oxy_delete author=\"bob\" timestamp=\"20240603T090000+0000\" content=\"stale remark\"?></p>"
        + "<p><?oxy_custom_start type=\"oxy_content_highlight\" color=\"0,255,0\"?>green words<?oxy_custom_end?></p>"
        + "</body></topic>");
    // c.xml says "Check" in plain text but has no reviews, so review searches must never return
    // it.
    write("c.xml", "<topic id='c'><title>Gamma topic</title><body><p>Check nothing here</p></body></topic>");
    engine = new IndexerEngine(tmp.resolve("index").toFile());
    engine.index(docs);
  }

  private static void write(String name, String content) throws Exception {
    Files.writeString(new File(docs, name).toPath(), content);
  }

  /**
   * Canonical form, so the string compares equal to the URIs the engine returns for indexed files.
   */
  private static String uri(String name) throws Exception {
    return new File(docs, name).getCanonicalFile().toURI().toString();
  }

  private static SearchOptions.Builder reviews(ReviewReturnStructureMode mode) {
    return new SearchOptions.Builder().withSearchScope(SearchScope.IN_REVIEWS).withReviewReturnMode(mode);
  }

  /**
   * File name plus review type, for example "a.xml:comment". Topic documents report <NULL> as
   * their type.
   */
  private static List<String> describe(SearchResult result) {
    return Arrays.stream(result.getDocs())
        .map(d -> d.get("__uri__").replaceAll(".*/", "") + ":" + d.get("__review_type__"))
        .collect(Collectors.toList());
  }

  @Test
  void reviewsAreFoundAndNarrowedByAuthorTypeAndDate() throws Exception {
    // This builder is reused below, and settings added to it stay for later build() calls.
    SearchOptions.Builder only = reviews(ReviewReturnStructureMode.REVIEWS_ONLY)
        .withHighlighting(true).withHighlightStartTag("[").withHighlightEndTag("]");
    SearchResult check = engine.search("check", only.build());
    assertEquals(Set.of("a.xml:comment", "b.xml:comment"), Set.copyOf(describe(check)));
    for (Document d : check.getDocs()) {
      assertTrue(d.get("__review_description_comment__").startsWith("Check "), d.toString());
      // The highlighted copy wraps each matched word in the start and end tags set above.
      assertTrue(d.get("__review_description_comment_highlight__").contains("[Check]"), d.toString());
    }
    Document deleted = engine.search("obsolete", only.build()).getDocs()[0];
    assertEquals("obsolete & old", deleted.get("__review_description_content__"));
    // The plain description holds the decoded text, while the highlighted copy is escaped again as
    // markup.
    assertEquals("[obsolete] &amp; old", deleted.get("__review_description_content_highlight__"));
    Document inserted = engine.search("added", only.build()).getDocs()[0];
    assertEquals("added sentence", inserted.get("__review_description_content__"));
    // The author filter ignores case, yet the stored author keeps the spelling from the file.
    assertEquals("Ann", engine.search("check", only.withReviewAuthorName("ANN").build())
        .getDocs()[0].get("__review_author__"));
    // The author filter set on the shared builder is still in effect, so only Ann's comment
    // remains.
    assertEquals(List.of("a.xml:comment"), describe(engine.search("check", only.build())));

    // March 1 falls between the January reviews of a.xml and the June reviews of b.xml.
    long march = Instant.parse("2024-03-01T00:00:00Z").toEpochMilli();
    SearchOptions recent = reviews(ReviewReturnStructureMode.REVIEWS_ONLY).withReviewRecentThan(march).build();
    assertEquals(List.of("b.xml:comment"), describe(engine.search("check", recent)));
    // An empty query lists every review that passes the filters. The b.xml highlight has no
    // timestamp, so the date filter drops it.
    assertEquals(Set.of("b.xml:comment", "b.xml:insert", "b.xml:delete"), Set.copyOf(describe(engine.search("", recent))));

    // INSERT_OR_DELETE must give the union of the insert and delete results.
    Object[][] types = {
        {ReviewType.COMMENT, Set.of("a.xml:comment", "b.xml:comment")},
        {ReviewType.INSERT, Set.of("a.xml:insert", "b.xml:insert")},
        {ReviewType.DELETE, Set.of("a.xml:delete", "b.xml:delete")},
        {ReviewType.HIGHLIGHT, Set.of("a.xml:highlight", "b.xml:highlight")},
        {ReviewType.INSERT_OR_DELETE, Set.of("a.xml:insert", "b.xml:insert", "a.xml:delete", "b.xml:delete")},
    };
    for (Object[] t : types) {
      SearchOptions typed = reviews(ReviewReturnStructureMode.REVIEWS_ONLY).withReviewType((ReviewType) t[0]).build();
      SearchResult all = engine.search("", typed);
      assertEquals(t[1], Set.copyOf(describe(all)), t[0].toString());
      // Total hits must equal the listed documents, so no other review of that type exists.
      assertEquals(((Set<?>) t[1]).size(), all.getTotalHits(), t[0].toString());
    }
    SearchOptions deletes = reviews(ReviewReturnStructureMode.REVIEWS_ONLY).withReviewType(ReviewType.DELETE).build();
    assertEquals(List.of("b.xml:delete"), describe(engine.search("stale", deletes)));
    // "check" only occurs in comments, so the delete filter leaves nothing.
    assertEquals(List.of(), describe(engine.search("check", deletes)));
    SearchOptions highlights = reviews(ReviewReturnStructureMode.REVIEWS_ONLY).withReviewType(ReviewType.HIGHLIGHT).build();
    Document green = engine.search("green", highlights).getDocs()[0];
    // The color attribute is stored exactly as written in the processing instruction.
    assertEquals("0,255,0", green.get("__review_highlight_color__"));
    assertEquals("green words", green.get("__review_description_content__"));
  }

  @Test
  void returnModesGiveTopicsReviewsOrBothInterleaved() throws Exception {
    // c.xml is absent though its body says "Check": only review text is searched, and the topics
    // holding matching reviews are returned.
    SearchResult topics = engine.search("check", reviews(ReviewReturnStructureMode.MAIN_RESOURCES_ONLY).build());
    assertEquals(Set.of("a.xml:<NULL>", "b.xml:<NULL>"), Set.copyOf(describe(topics)));
    assertTrue(Arrays.stream(topics.getDocs()).allMatch(d -> d.get("__xml_title__").endsWith(" topic")));

    List<String> interleaved = describe(engine.search("check", reviews(ReviewReturnStructureMode.INTERLEAVED).build()));
    assertEquals(4, interleaved.size(), interleaved.toString());
    // Interleaved results come in pairs, each topic directly followed by the review that matched
    // in it.
    for (int i = 0; i < 4; i += 2) {
      String topic = interleaved.get(i);
      assertTrue(topic.endsWith(":<NULL>"), interleaved.toString());
      assertEquals(topic.replace("<NULL>", "comment"), interleaved.get(i + 1), interleaved.toString());
    }
  }

  @Test
  void authorsReviewedTopicsAndTheirReviewsAreListed() throws Exception {
    // Author names are gathered from both files without duplicates: lower-cased here, as written
    // in the next list.
    assertArrayEquals(new String[] {"ann", "bob"}, engine.getAllReviewAuthorNames());
    assertArrayEquals(new String[] {"Ann", "bob"}, engine.getAllReviewAuthorNamesWithCasePreserved());
    // c.xml has no reviews, so it is not listed.
    assertEquals(Set.of(uri("a.xml"), uri("b.xml")), engine.getIndexedURIsWithReviews());
    List<Document> reviewsOfA = engine.getReviewDocuments(uri("a.xml"));
    Set<String> types = reviewsOfA.stream().map(d -> d.get("__review_type__")).collect(Collectors.toSet());
    assertEquals(Set.of("comment", "insert", "delete", "highlight"), types);
    assertEquals(4, reviewsOfA.size());
    // A topic without reviews yields an empty list.
    assertEquals(List.of(), engine.getReviewDocuments(uri("c.xml")));
  }
}
