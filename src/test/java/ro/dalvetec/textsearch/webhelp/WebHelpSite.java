/*
 * Writes three WebHelp pages and builds the indexing options shared by the WebHelp engine tests.
 * Each page gets keywords, description, index-term and search-title metas, one topic-facet meta
 * per facet path, a breadcrumb, a label link, a heading, a body and a hidden div. Several values
 * come from the page name, and other tests expect them exactly ("installkey, tool",
 * "secretserver"), so a change here must be matched there. indexLocalSite writes and indexes the
 * pages in one call; the HTTP test calls writePages and options on its own.
 */
package ro.dalvetec.textsearch.webhelp;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.FacetsConfig;

import ro.dalvetec.textsearch.IndexingOptions;
import ro.dalvetec.textsearch.props.ResourcePropertiesProvider;
import ro.dalvetec.textsearch.xml.XMLOptionsForTests;

/**
 * Writes three WebHelp pages and the indexing options of the WebHelp engine tests.
 */
final class WebHelpSite {

  /** The page names, in the "topics" folder. */
  static final String[] PAGES = {"install.html", "configure.html", "server.html"};

  /** The tags and classes not to index. */
  static final List<String> IGNORED = List.of("div.hidden-part");

  /**
   * Only static members; no instances.
   */
  private WebHelpSite() {
  }

  /**
   * Write the pages in the "topics" folder of the site folder.
   */
  static void writePages(File site) throws Exception {
    File topics = new File(site, "topics");
    topics.mkdirs();
    // install.html: Desktop and Admin facets, label "beginner", and no "widget" in its body.
    write(new File(topics, PAGES[0]), "Widget installation", "How to install the tool.",
        new String[] {"Product/Editor/Desktop", "Audience/Admin"}, "beginner",
        "<p>Run the installer once. <b>Important</b> step.</p>");
    // configure.html says "widget" five times, once right before "color".
    write(new File(topics, PAGES[1]), "Configuration", "Settings of the tool.",
        new String[] {"Product/Editor/Web"}, "advanced",
        "<p>The widget settings: widget color, widget size and widget name of the widget.</p>");
    // server.html pairs "hosts" with "widget", which the search and query tests rely on.
    write(new File(topics, PAGES[2]), "Server", "The server side.",
        new String[] {"Product/Server", "Audience/User"}, "beginner",
        "<p>The server hosts each widget.</p>");
  }

  private static void write(File page, String title, String desc, String[] facets, String label, String body)
      throws Exception {
    StringBuilder metas = new StringBuilder();
    for (String facet : facets) {
      metas.append("<meta name='topic-facet' content='").append(facet).append("'/>");
    }
    // The name without ".html" builds per-page values: "install" gives "installkey", "installterm"
    // and "secretinstall".
    String name = page.getName().replace(".html", "");
    // The breadcrumb always holds Home, Guide and the page itself, with links starting "../", and
    // the label links to "../labels/" plus its name.
    Files.writeString(page.toPath(), "<!DOCTYPE html><html><head><title>" + title + "</title>"
        + "<meta name='keywords' content='" + name + "key, tool'/>"
        + "<meta name='description' content='" + desc + "'/>"
        + "<meta name='indexterms' content='" + name + "term'/>"
        + "<meta name='wh-search-title' content='" + title + " search'/>"
        + "<meta name='wh-path2root' content='../'/>" + metas + "</head><body>"
        + "<div class='wh_breadcrumb'><ol><li><a href='../index.html'>Home</a></li>"
        + "<li><a href='../topics/guide.html'>Guide</a></li><li><a href='../topics/" + page.getName() + "'>"
        + title + "</a></li></ol></div>"
        + "<a class='wh-label' href='../labels/" + label + ".html'>" + label + "</a>"
        + "<h1>" + title + "</h1>" + body
        + "<div class='hidden-part'>secret" + name + " words</div></body></html>");
  }

  /**
   * @return Options mapping "html" to XHTML, with a facets configuration and the taxonomy folder.
   */
  static IndexingOptions options(File taxonomy) {
    HashMap<String, String> extToCT = new HashMap<>();
    extToCT.put("html", "text/xhtml");
    IndexingOptions options = new IndexingOptions(true, true, null, extToCT);
    options.setFacetsConfig(new FacetsConfig());
    // The taxonomy folder is where the engine writes facets, which the facets tests then read.
    options.setTaxonomyDirectoryFile(taxonomy);
    return options;
  }

  /**
   * Write the pages in the "site/topics" folder of the temporary folder and index them as local files.
   */
  static WebHelpIndexerEngine indexLocalSite(Path tmp) throws Exception {
    File site = tmp.resolve("site").toFile();
    writePages(site);
    // All pages get date 0.
    Map<URL, Long> siteMap = new HashMap<>();
    for (String page : PAGES) {
      // Canonical file URLs, so the URIs the tests build with getCanonicalFile match the stored
      // ones.
      siteMap.put(new File(site, "topics/" + page).getCanonicalFile().toURI().toURL(), 0L);
    }
    WebHelpIndexerEngine engine = new WebHelpIndexerEngine(tmp.resolve("index").toFile(), new XMLOptionsForTests(),
        options(tmp.resolve("taxonomy").toFile()), siteMap, IGNORED, null);
    // The pages are indexed before returning, so callers receive an engine ready to search.
    engine.index((ResourcePropertiesProvider) null, null, null);
    return engine;
  }
}
