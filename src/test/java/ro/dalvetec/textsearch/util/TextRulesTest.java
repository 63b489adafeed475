package ro.dalvetec.textsearch.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.basic.io.RewindableInputStream;
import ro.dalvetec.textsearch.xml.IgnorableChunksFilterStringBuilderReader;
import ro.dalvetec.textsearch.xml.IgnorableChunksUtil;

/**
 * Rules of text handling: wildcards to Java patterns, descriptions, ignorable chunks, line ends, rewinding.
 */
class TextRulesTest {

  @Test
  void javaWildcardPatternsMatchSpecialCharactersLiterally() {
    // Only * and ? act as wildcards. Every other regular-expression character must match itself,
    // so "." must not match "x".
    String[][] cases = {
        // wildcard, a text it matches, a text it must not match
        {"c++ (1).*", "c++ (1).txt", "cc (1)xtxt"},
        {"[a]?.txt", "[a]1.txt", "a1.txt"},
        {"$x^{2}|y", "$x^{2}|y", "x^22y"},
        {"back\\slash*", "back\\slash.txt", "backslash.txt"},
        {"a?c", "abc", "abbc"},
    };
    for (String[] c : cases) {
      Pattern p = Pattern.compile(RegExpUtil.convertWildcardToRegexp(c[0], false));
      assertTrue(p.matcher(c[1]).matches(), c[0] + " / " + c[1]);
      assertTrue(!p.matcher(c[2]).matches(), c[0] + " / " + c[2]);
    }
  }

  @Test
  void descriptionsAreNormalizedAndCutAtWordBoundaries() {
    Normalizer normalizer = new Normalizer(4);
    // Runs of spaces, tabs and line ends collapse to one space, and the ends are trimmed.
    assertEquals("hello world", TrimUtil.extractDescription(normalizer, " \t hello\n\n world \r\n", 50));
    // An em space counts as whitespace; "hello world" is exactly 11 characters, so the limit keeps
    // it whole.
    assertEquals("hello world", TrimUtil.extractDescription(normalizer, "hello\u2003world again", 11));
    // A limit of 8 falls inside "world", so the cut goes back to the end of "hello".
    assertEquals("hello", TrimUtil.extractDescription(normalizer, "hello world again", 8));
    // A single word longer than the limit is cut at the limit itself.
    assertEquals("abcd", TrimUtil.extractDescription(normalizer, "abcdefghij", 4));
    char[] text = "one two three".toCharArray();
    assertEquals(13, TrimUtil.trimToWordBoundary(text, 13, 13));
    // Offset 12 is inside "three", so the boundary moves back to 7, the space after "two". At the
    // text length nothing is cut.
    assertEquals(7, TrimUtil.trimToWordBoundary(text, 12, 13));
  }

  @Test
  void ignorableChunksAreDroppedAcrossReads() throws Exception {
    // Text between a pair of \0 marks is dropped, then whitespace is normalized.
    assertEquals("Title of the book", IgnorableChunksUtil.removeAttrsPIsAndCommentsAndNormalize(
        "  Title\0 id='x' \0 of\0<?pi?>\0\n  the \0\0  book \0<!--c-->\0"));
    StringBuilder chunked = new StringBuilder("ab\0skip me\0cd\0x\0ef");
    IgnorableChunksFilterStringBuilderReader reader = new IgnorableChunksFilterStringBuilderReader(chunked);
    StringBuilder out = new StringBuilder();
    // A three-character buffer makes the skipped chunks straddle reads, so the reader must carry
    // an open chunk into the next call.
    char[] buf = new char[3];
    int r;
    while ((r = reader.read(buf, 0, buf.length)) != -1) {
      out.append(buf, 0, r);
    }
    assertEquals("abcdef", out.toString());
  }

  @Test
  void lineEndsAreUnifiedEvenAcrossTheReadBuffer() throws Exception {
    // Each \r\n, lone \r and lone \n becomes one \n, so "\n\r" counts as two line ends.
    assertEquals("a\nb\nc\n\nd\n", IOUtil.read(new StringReader("a\r\nb\rc\n\rd\r")).toString());
    // 8191 characters make the \r the 8192nd character, so the \r\n pair straddles an
    // 8192-character boundary.
    String head = "x".repeat(8191);
    StringBuilder read = IOUtil.read(new StringReader(head + "\r\n" + "y\r\r\nz"));
    assertEquals(head + "\ny\n\nz", read.toString());
    // readUnaltered keeps the line ends as they are.
    assertEquals("a\r\nb", IOUtil.readUnaltered(new StringReader("a\r\nb")).toString());
  }

  @Test
  void streamClosedByTheParserCanBeRewoundAndReadAgain() throws Exception {
    byte[] xml = ("<root>" + "<p>caf\u00e9</p>".repeat(2000) + "</root>").getBytes(StandardCharsets.UTF_8);
    boolean[] closed = new boolean[1];
    // Records the close, so the test can show the parser closed the stream before it is rewound.
    RewindableInputStream ris = new RewindableInputStream(new ByteArrayInputStream(xml) {
      @Override
      public void close() {
        closed[0] = true;
      }
    });
    SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(ris), new DefaultHandler());
    assertTrue(closed[0]);
    // Rewinding after close must give back every byte, and rewinding again starts over from the
    // first byte.
    ris.rewind();
    assertArrayEquals(xml, ris.readAllBytes());
    ris.rewind();
    assertEquals('<', ris.read());
    assertEquals('r', ris.read());
  }
}
