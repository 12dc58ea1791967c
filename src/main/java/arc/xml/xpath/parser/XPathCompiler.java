/*
 * Parses a relative XPath string in one left-to-right pass over a shared cursor, and builds an
 * XPathSelector of element steps, each with an optional equality predicate, plus at most one
 * attribute step at the end. compile rejects null and then calls path(), which calls predicate(),
 * test(), literal() and name() as the grammar requires. Each of these moves pos past what it
 * consumed and leaves it on the next unread character. Every failure is an ExSyntaxError made by
 * error(), which reports the cursor position and the character found there.
 */
package arc.xml.xpath.parser;

import app.remote.AndPredicate;
import app.remote.AttributeEquals;
import app.remote.AttributeStep;
import app.remote.ElementEquals;
import app.remote.XPathElementStep;
import app.remote.XPathPredicate;
import app.remote.XPathSelector;
import arc.xml.xpath.ExSyntaxError;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles the relative XPaths used on XmlElement into an XPathSelector:
 *
 *   path      := step ('/' step)*        an attribute step must be the last
 *   step      := '@' name | name [ '[' predicate ']' ]
 *   predicate := test ('and' test)*
 *   test      := ('@' name | name) '=' ('\'' text '\'' | '"' text '"')
 *
 * Names may hold letters, digits and '-', '_', '.', ':'. Spaces are allowed inside predicates.
 */
public class XPathCompiler {
  /** The value kind of a quoted constant. */
  private static final int CONSTANT = 1;

  public static XPathSelector compile(String xpath) throws ExSyntaxError {
    if (xpath == null)
      throw new ExSyntaxError(xpath, "no path");
    return new XPathCompiler(xpath).path();
  }

  private XPathCompiler(String xpath) {
    this.xpath = xpath;
    this.pos = 0;
  }

  private XPathSelector path() throws ExSyntaxError {
    XPathSelector selector = new XPathSelector();
    while (true) {
      if (peek() == '@') {
        pos++;
        selector.addStep(new AttributeStep(name()));
        // Anything after the attribute name is rejected, so "@n/b" fails at position 2, found '/'.
        if (pos < xpath.length())
          throw error("an attribute step must end the path");
        return selector;
      }
      String name = name();
      XPathPredicate predicate = null;
      if (peek() == '[') {
        pos++;
        predicate = predicate();
        expect(']');
      }
      selector.addStep(new XPathElementStep(name, predicate));
      if (pos == xpath.length())
        return selector;
      expect('/');
    }
  }

  private XPathPredicate predicate() throws ExSyntaxError {
    List tests = new ArrayList();
    tests.add(test());
    skipSpaces();
    // The check on the character after "and" stops a name such as "android" from being read as the
    // keyword. An "and" followed by a space, '@' or the end of the path is taken as the keyword.
    while (xpath.startsWith("and", pos) && !isNameChar(peekAt(pos + 3))) {
      pos += 3;
      tests.add(test());
      skipSpaces();
    }
    // A single test is returned as it is; only two or more tests are wrapped in an AndPredicate.
    return tests.size() == 1 ? (XPathPredicate) tests.get(0) : new AndPredicate(tests);
  }

  private XPathPredicate test() throws ExSyntaxError {
    skipSpaces();
    boolean attribute = peek() == '@';
    if (attribute)
      pos++;
    String name = name();
    skipSpaces();
    expect('=');
    skipSpaces();
    String value = literal();
    if (attribute)
      return new AttributeEquals(name, CONSTANT, value);
    return new ElementEquals(name, CONSTANT, value);
  }

  private String literal() throws ExSyntaxError {
    char quote = peek();
    if (quote != '\'' && quote != '"')
      throw error("expected a quoted value");
    // There is no escaping, so the value runs to the next copy of the opening quote. A
    // single-quoted value may hold double quotes but no single quote, and '' gives an empty
    // string.
    int end = xpath.indexOf(quote, pos + 1);
    if (end == -1)
      throw error("missing closing quote");
    String value = xpath.substring(pos + 1, end);
    pos = end + 1;
    return value;
  }

  private String name() throws ExSyntaxError {
    int start = pos;
    while (pos < xpath.length() && isNameChar(xpath.charAt(pos)))
      pos++;
    // An empty path fails here: compile("") reports "expected a name at position 0, found end of
    // path".
    if (pos == start)
      throw error("expected a name");
    return xpath.substring(start, pos);
  }

  private void expect(char c) throws ExSyntaxError {
    if (peek() != c)
      throw error("expected '" + c + "'");
    pos++;
  }

  private void skipSpaces() {
    while (pos < xpath.length() && Character.isWhitespace(xpath.charAt(pos)))
      pos++;
  }

  private char peek() {
    return peekAt(pos);
  }

  /** @return the character at i, or 0 past the end. */
  private char peekAt(int i) {
    // Returning 0 past the end lets callers compare without bounds checks, because 0 matches no
    // expected character and is not a name character.
    return i < xpath.length() ? xpath.charAt(i) : 0;
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == ':';
  }

  private ExSyntaxError error(String reason) {
    // For "a[b]", expect('=') fails with pos at 3, which gives "expected '=' at position 3, found
    // ']'".
    String found = pos < xpath.length() ? "'" + xpath.charAt(pos) + "'" : "end of path";
    return new ExSyntaxError(xpath, reason + " at position " + pos + ", found " + found);
  }

  private final String xpath;
  /**
   * Index of the next unread character, shared and advanced by every parsing method.
   */
  private int pos;
}
