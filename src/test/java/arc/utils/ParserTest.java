/*
 * Checks Parser's tokens, quoting, backslash escapes, readUntil and quote errors on small inputs.
 */
package arc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.remote.QuotableString;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class ParserTest
{
	@Test
	void tokensQuotesEscapesAndReadUntil() throws Exception
	{
		char[] delimiters = { ' ', ',' };
		Parser p = new Parser(new StringReader("  one \"two, \\\"2\\\"\" th\\\\r\\ee,four  rest|x"));
		QuotableString t = p.parseToken(delimiters);
		assertEquals("one", t.toString());
		t = p.parseToken(delimiters);
		// toString keeps the surrounding quotes with inner escapes resolved, while getValue strips
		// them.
		assertEquals("\"two, \"2\"\"", t.toString());
		assertEquals("two, \"2\"", t.getValue());
		// The doubled backslash in th\\r\ee collapses to one, while the backslash before the
		// second e is kept.
		assertEquals("th\\r\\ee", p.parseToken(delimiters).toString());
		assertEquals("four  rest", p.readUntil(new char[] { '|' }));
		// readUntil stopped before '|' without consuming it, so this read begins with it.
		assertEquals("|x", p.readUntil());
		assertNull(p.parseToken());
		assertEquals("ab\\", new Parser(new StringReader("ab\\")).parseToken().getValue());
	}

	@Test
	void quoteErrors()
	{
		assertThrows(Parser.ExMissingLeadingQuote.class, () -> new Parser(new StringReader("ab\"c")).parseToken());
		assertThrows(Parser.ExMissingClosingQuote.class, () -> new Parser(new StringReader("\"ab c")).parseToken());
	}
}
