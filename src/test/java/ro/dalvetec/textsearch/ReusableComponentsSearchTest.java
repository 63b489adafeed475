package ro.dalvetec.textsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.dalvetec.textsearch.SearchOptions.SearchScope;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;

/**
 * J4: the components of a topic marked reusable are indexed and searched on their own.
 */
class ReusableComponentsSearchTest {

  @TempDir
  Path tmp;

  private File docs;

  private File write(String name, String content) throws Exception {
    File file = new File(docs, name).getCanonicalFile();
    Files.writeString(file.toPath(), content);
    return file;
  }

  private static Set<String> field(SearchResult result, String name) {
    return Arrays.stream(result.getDocs()).map(d -> d.get(name)).collect(Collectors.toSet());
  }

  private static SearchOptions.Builder reusables() {
    return new SearchOptions.Builder().withSearchScope(SearchScope.IN_REUSABLE_COMPONENTS);
  }

  @Test
  void componentsOfReusableTopicAreSearchedApartAndDroppedWhenNoLongerReusable() throws Exception {
    docs = Files.createDirectories(tmp.resolve("docs")).toFile();
    File reusable = write("library.xml", "<?xml version='1.0'?>\n"
        + "<topic class='- topic/topic ' id='lib'><title class='- topic/title '>Library</title>"
        + "<body class='- topic/body '><p class='- topic/p ' id='warn'>Unplug cables before opening</p>"
        + "<note class='- topic/note ' id='tip'>Unplug gently and wait</note></body></topic>");
    File ordinary = write("ordinary.dita", "<topic class='- topic/topic ' id='ord'><title class='- topic/title '>"
        + "Ordinary</title><body class='- topic/body '><p class='- topic/p ' id='x'>Ordinaryword here</p></body></topic>");
    String reusableUri = reusable.toURI().toString();
    List<URL> urls = List.of(reusable.toURI().toURL(), ordinary.toURI().toURL());
    ResourcePropertiesProvider marksReusable = url -> () -> url.getPath().endsWith("library.xml");

    IndexerEngine engine = new IndexerEngine(tmp.resolve("index").toFile());
    engine.index(urls.iterator(), marksReusable, null);

    // The topic has an id too: it is a component that holds the note's words.
    SearchResult gently = engine.search("gently", reusables().build());
    assertEquals(Set.of(reusableUri + "#lib", reusableUri + "#lib/tip"), field(gently, "__reusable_path__"));
    assertEquals(Set.of(reusableUri), field(gently, "__uri__"));

    SearchOptions notes = reusables().withElementTypeFilter(List.of("topic/note")).build();
    SearchResult unplugNotes = engine.search("unplug", notes);
    assertEquals(Set.of(reusableUri + "#lib/tip"), field(unplugNotes, "__reusable_path__"));
    assertEquals(Set.of("note"), field(unplugNotes, "__reusable_name__"));
    SearchOptions inLibrary = reusables().withResourceURLFilter("library").build();
    assertEquals(Set.of(reusableUri + "#lib", reusableUri + "#lib/warn", reusableUri + "#lib/tip"),
        field(engine.search("unplug", inLibrary), "__reusable_path__"));
    SearchOptions elsewhere = reusables().withResourceURLFilter("ordinary").build();
    assertEquals(0, engine.search("unplug", elsewhere).getTotalHits());
    assertEquals(0, engine.search("ordinaryword", reusables().build()).getTotalHits());

    SearchOptions content = new SearchOptions.Builder().withSearchScope(SearchScope.IN_CONTENT).build();
    SearchResult inContent = engine.search("gently", content);
    assertEquals(Set.of(reusableUri), field(inContent, "__uri__"));
    assertEquals(1, inContent.getTotalHits());
    assertNull(inContent.getDocs()[0].get("__reusable_path__"));
    SearchResult inPaths = engine.search("library", SearchScope.IN_PATHS, false);
    assertEquals(1, inPaths.getTotalHits());
    assertNull(inPaths.getDocs()[0].get("__reusable_path__"));
    assertEquals(Set.of(ordinary.toURI().toString()), field(engine.search("ordinaryword", content), "__uri__"));

    assertEquals(Set.of(reusableUri), engine.getIndexedReusableTopics());
    engine.index(List.of(reusable.toURI().toURL()).iterator(), url -> () -> false, null);
    assertEquals(Set.of(), engine.getIndexedReusableTopics());
    assertEquals(0, engine.search("gently", reusables().build()).getTotalHits());
    assertEquals(Set.of(reusableUri), field(engine.search("gently", content), "__uri__"));
  }
}
