package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Rules of path search and ignore patterns: special characters in file names, URI decoding, user info.
 */
class PathRulesTest {

  @TempDir
  Path tmp;

  private Set<String> names(IndexerEngine engine, String text) throws Exception {
    SearchResult result = engine.search(text, SearchScope.IN_PATHS, false);
    return Arrays.stream(result.getDocs())
        .map(d -> TextSearchIOUtil.fileFromURI(URI.create(d.get("__uri__"))).getName())
        .collect(Collectors.toSet());
  }

  @Test
  void specialFileNamesAreFoundLiterallyAndIgnorePatternsApplyToNameOrWholeUri() throws Exception {
    File docs = tmp.resolve("docs").toFile();
    String[] names = {"c++ (1).txt", "cc (1).txt", "[a].txt", "a.txt", "$cost.txt", "cost.txt",
        "a#b@c~d&e.txt", "100%.txt", "x{2}^y|z.txt", "say \"hi\" <1-2>.txt", "say hi 1.txt",
        "old copy.txt", "temp1.txt", "temp12.txt", "drafts/d.txt", "keep.bak.txt", "keep.bak"};
    for (String name : names) {
      Files.createDirectories(new File(docs, name).getParentFile().toPath());
      Files.writeString(new File(docs, name).toPath(), "some text");
    }
    HashMap<String, String> extToCT = new HashMap<>();
    extToCT.put("txt", IContentType.PLAINT_TEXT_CONTENT_TYPE);
    extToCT.put("bak", IContentType.PLAINT_TEXT_CONTENT_TYPE);
    IndexingOptions options = new IndexingOptions(null, true, true,
        " *.bak , old copy*,,temp?.txt, */drafts/*", extToCT, true, "UTF-8", -1, false, null);
    IndexerEngine engine = new IndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(), options);
    engine.index(docs);

    assertEquals(Set.of("c++ (1).txt"), names(engine, "c++ (1)"));
    assertEquals(Set.of("[a].txt"), names(engine, "[a]"));
    assertEquals(Set.of("$cost.txt"), names(engine, "$cost"));
    assertEquals(Set.of("a#b@c~d&e.txt"), names(engine, "a#b@c~d&e"));
    assertEquals(Set.of("100%.txt"), names(engine, "100%"));
    assertEquals(Set.of("say \"hi\" <1-2>.txt"), names(engine, "say \"hi\" <1-2>"));
    assertEquals(Set.of("x{2}^y|z.txt"), names(engine, "X{2}^Y|z.txt"));
    assertEquals(Set.of("c++ (1).txt"),
        names(engine, new File(docs, "c++ (1).txt").getCanonicalPath()));
    // Ignored: "keep.bak" by name, "old copy.txt" (a space, %20 in the URI), "temp1.txt" (one
    // character for "?") and "drafts/d.txt" by the whole URI; "keep.bak.txt" and "temp12.txt" stay.
    assertEquals(Set.of("c++ (1).txt", "cc (1).txt", "[a].txt", "a.txt", "$cost.txt", "cost.txt",
        "a#b@c~d&e.txt", "100%.txt", "x{2}^y|z.txt", "say \"hi\" <1-2>.txt", "say hi 1.txt", "temp12.txt",
        "keep.bak.txt"), names(engine, "*"));
    engine.close();
  }

  @Test
  void userInfoIsMaskedOrRemovedAndEscapesDecoded() throws Exception {
    assertEquals("see http://john:***@host:8080/p and ftp://u:***@h/x, http://host:8080/a@b",
        TextSearchURIUtil.maskPasswords("see http://john:s3:cr@host:8080/p and ftp://u:p@h/x, http://host:8080/a@b"));
    assertNull(TextSearchURIUtil.maskPasswords(null));

    URI withUser = new URI("http://u:p%40w@host:8080/d/c%2B%2B%20(1)%C3%A9.html?q=%25#s");
    assertEquals("http://host:8080/d/c%2B%2B%20(1)%C3%A9.html?q=%25#s",
        TextSearchURIUtil.removeUserAndPassword(withUser).toString());
    assertEquals("http://host:8080/d/c++ (1)é.html?q=%#s", TextSearchURIUtil.uncorrect(withUser, false));
    assertEquals("http://u:p@w@host:8080/d/c++ (1)é.html?q=%#s", TextSearchURIUtil.uncorrect(withUser, true));

    assertEquals("page.html", TextSearchIOUtil.extractFileName("http://h/d/page.html?x=a/b#s/t", true));
    assertEquals(new File("/tmp/c++ (1).txt"),
        TextSearchIOUtil.fileFromURI(new URI("file:///tmp/c%2B%2B%20(1).txt?q#f")));
  }
}
