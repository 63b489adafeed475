package ro.dalvetec.textsearch.webhelp.converter;

import java.io.IOException;
import java.net.URISyntaxException;

import org.xml.sax.InputSource;

/**
 * Converts the content of a WebHelp page to Markdown, for semantic search.
 * Implemented by the caller of the library.
 */
public interface IContentConverter {

  /**
   * Convert the content of a page.
   * 
   * @param source The page to convert.
   * @return The content of the page, as Markdown.
   * @throws IOException If the page cannot be read or converted.
   * @throws URISyntaxException If the system ID of the page is not a valid URI.
   */
  String getConvertedContent(InputSource source) throws IOException, URISyntaxException;
}
