/*
 * Splits characters from a reader into tokens. skipSpaces runs before each read: it drops leading
 * ' ' characters and leaves the next character unread. parseToken reads either a quoted token or
 * an unquoted one, with backslash escapes, and consumes the delimiter or closing quote that ends
 * it. readUntil reads raw text up to a delimiter and leaves that delimiter unread for the next
 * call. The fields position and current are shared by all the readers: position counts consumed
 * characters and current holds the last character read.
 */
package arc.utils;

import app.remote.PooledStringBuffer;
import app.remote.QuotableString;
import app.remote.StringBufferPool;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

/**
 * A class that allows access to "tokens" of a reader.
 *
 * Used as a lightweight tokenizer.
 *
 */
public class Parser {
	private LineNumberReader reader = null;
	private int position;
	private int current;
	private int quoteChar;

	public Parser(Reader r) {
		reader = new LineNumberReader(r);
		position = 0;
		quoteChar = '"';
	}

	public int getPosition() {
		return position;
	}

	public QuotableString parseToken()
			throws ExMissingClosingQuote, ExMissingLeadingQuote, IOException {
		return parseToken(new char[] {});
	}

	public QuotableString parseToken(char[] delimiters)
			throws ExMissingClosingQuote, ExMissingLeadingQuote, IOException {
		// A result of -1 means the input is used up, so null signals that there are no more
		// tokens.
		if (skipSpaces() == -1)
			return null;

		boolean isFirstChar = true;
		boolean quoted = false;
		boolean escaped = false;
		PooledStringBuffer token = StringBufferPool.acquire();

		try {
			try {
				while (true) {
					current = reader.read();
					if (current == -1) {
						// a dangling backslash is kept as is
						if (escaped)
							token.append('\\');
						// The input ended after an opening quote and before a closing one.
						if (quoted)
							throw new ExMissingClosingQuote();
						break;
					}
					// Counts every character read, including quotes, backslashes and the delimiter
					// that ends the token.
					position++;
					// Only the first character can open a quote, and it is never tested as a
					// delimiter.
					if (isFirstChar) { // first char
						if (current == quoteChar)
							quoted = true;
						else if (current == '\\')
							escaped = true;
						else
							token.append((char) current);

						isFirstChar = false;
					} else { // rest of the string
						if (current == '\\') {
							if (escaped) {
								token.append('\\');
								escaped = false;
							} else {
								escaped = true;
							}
						} else {
							// An unescaped quote ends a quoted token; the quote is consumed and
							// not kept. Inside an unquoted token it is an error, so with no
							// delimiters `ab"c` throws with "ab" plus the quote.
							if (current == quoteChar) {
								if (!escaped) {
									if (!quoted)
										throw new ExMissingLeadingQuote(token.toString() + (char) quoteChar);
									break;
								}
							} else if (escaped) {
								token.append('\\');
							}
							// Delimiters end only unquoted tokens, and the delimiter is consumed
							// here rather than pushed back.
							if (!quoted && isDelimiter((char) current, delimiters))
								break;
							token.append((char) current);
							escaped = false;
						}
					}
				}
			} catch (ExMissingLeadingQuote e) {
				throw e;
			} catch (ExMissingClosingQuote e) {
				throw e;
			} catch (Exception e) {
				throw e;
			}

			return new QuotableString(token.toString(), quoted);
		} finally {
			// The buffer goes back to the pool even when an exception is thrown; the token text
			// was already copied out.
			StringBufferPool.release(token);
		}
	}

	public String readUntil(char[] delimiters) throws IOException {
		if (skipSpaces() == -1)
			return null;

		PooledStringBuffer text = StringBufferPool.acquire();

		try {
			try {
				while (true) {
					// mark(1) lets reset push back a delimiter, so the next call starts at it.
					reader.mark(1);
					current = reader.read();
					if (current == -1)
						break;
					if (isDelimiter((char) current, delimiters)) {
						reader.reset();
						break;
					}
					text.append((char) current);
					position++;
				}
			} catch (Exception e) {
				throw e;
			}

			// Empty text means a delimiter came right after the spaces, which yields null just
			// like end of input.
			if (text.length() == 0)
				return null;

			return text.toString();
		} finally {
			StringBufferPool.release(text);
		}
	}

	public String readUntil() throws IOException {
		return readUntil(new char[] {});
	}

	/**
	 * Skips only ' ', not tabs or line breaks, and returns the peeked character or -1.
	 */
	private int skipSpaces() throws IOException {
		while (true) {
			reader.mark(1);
			if ((current = reader.read()) == -1)
				break;
			if (current != ' ') {
				reader.reset();
				break;
			}
			position++;
		}

		return current;
	}

	private boolean isDelimiter(char c, char[] list) {
		for (int i = 0; i < list.length; i++)
			if (list[i] == c)
				return true;
		return false;
	}

	/**
	 * The input ended inside a quoted token.
	 */
	public static class ExMissingClosingQuote extends Exception {
		public ExMissingClosingQuote() {
			super("Missing closing quote");
		}
	}

	/**
	 * A quote closes a token that did not start with one.
	 */
	public static class ExMissingLeadingQuote extends Exception {
		public ExMissingLeadingQuote(String token) {
			super("Missing leading quote: " + token);
		}
	}
}
