package ro.dalvetec.textsearch.io;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import ro.dalvetec.basic.util.URLUtil;

/**
 * Utility methods for files.
 */
public class TextSearchIOUtil {

  private TextSearchIOUtil() {
  }

  /**
   * Converts a <code>file:</code> URI to a file. The query and the fragment are not used.
   * 
   * @param uri The URI.
   * @return The file.
   */
  public static File fileFromURI(URI uri) {
    String path = uri.getRawPath();
    if (uri.getRawAuthority() != null) {
      // A UNC path: file://server/share/...
      path = "////" + uri.getRawAuthority() + path;
    }
    return new File(URI.create("file:" + path));
  }

  /**
   * Deletes a directory with all its content. Nothing happens when it does not exist.
   * 
   * @param dir The directory.
   * @throws IOException If something cannot be deleted.
   */
  public static void deleteDir(File dir) throws IOException {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
          deleteDir(child);
        } else {
          Files.delete(child.toPath());
        }
      }
    }
    Files.deleteIfExists(dir.toPath());
  }

  /**
   * Extracts the file name, the last path segment, from a URI.
   * 
   * @param uri The URI.
   * @param removeAnchors <code>true</code> to remove the anchor (<code>#...</code>) and the
   * query (<code>?...</code>).
   * @return The file name.
   */
  public static String extractFileName(String uri, boolean removeAnchors) {
    String name = removeAnchors ? URLUtil.removeQueryOrAnchorFromName(uri) : uri;
    return name.substring(name.lastIndexOf('/') + 1);
  }
}
