/*
 * Parses small documents with XmlDoc and checks the path language of XmlElement.value, element and
 * elements and of XPathSelector. It also checks the errors for bad paths and bad XML, and
 * XmlDocDefinition's structure checks.
 */
package arc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.remote.XPathSelector;
import app.remote.XmlDocNode;
import app.remote.XmlElement;
import arc.dtype.XmlDocType;
import arc.xml.xpath.ExSyntaxError;

import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlDocTest
{
	private static XmlElement parse(String xml) throws Exception
	{
		return new XmlDoc().parse(xml);
	}

	@Test
	void parseAndLookUpPaths() throws Exception
	{
		XmlElement root = parse("<r y=\"7\"><a x=\"1\"><b>one</b></a><a x=\"2\"><b>one</b></a>"
			+ "<a x=\"2\">\n  <b>two</b><c>w</c>\n</a></r>");
		assertEquals("7", root.value("@y"));
		// With several matches, value returns the first: a/b gives the first a's "one" and a/@x
		// gives "1".
		assertEquals("one", root.value("a/b"));
		assertEquals("1", root.value("a/@x"));
		// An element holding only child elements has a null value, not an empty string.
		assertNull(root.element("a").value());
		assertEquals("2", root.value("a[b='two']/@x"));
		assertEquals("w", root.value("a[@x='2' and b='two']/c"));
		assertNull(root.value("a[@x='1' and b='two']/c"));
		assertEquals(2, root.elements("a[@x='2']").size());
		// No match gives null from elements, not an empty list.
		assertNull(root.elements("z"));
		// Passing true drops the repeated "one" and keeps first-seen order; false returns every
		// match.
		assertEquals(List.of("one", "two"), List.copyOf(XPathSelector.compile("a/b").selectValues(root, true)));
		assertEquals(List.of("one", "one", "two"), List.copyOf(XPathSelector.compile("a/b").selectValues(root, false)));
	}

	@Test
	void malformedPathsAndXmlAreRefused() throws Exception
	{
		XmlElement root = parse("<r><a x=\"1\"/></r>");
		// An unclosed predicate, an unquoted number, a step after an attribute, // and an empty
		// path are all refused; the path serves as the assertion message.
		for(String path : new String[] { "a[@x='1'", "a[@x=1]", "a/@x/b", "a//b", "" })
			assertThrows(ExSyntaxError.class, () -> root.value(path), path);
		assertThrows(XmlDoc.ExParseError.class, () -> parse("<a><b></a>"));
		// the pooled loader is reusable after a failure
		assertEquals("v", parse("<a><b>v</b></a>").value("b"));
	}

	@Test
	void parsedFlagFollowsTheLastParse() throws Exception
	{
		XmlDoc doc = new XmlDoc();
		doc.parse("<a/>");
		assertTrue(doc.isParsed());
		// A failed parse clears the flag that the earlier success set.
		assertThrows(XmlDoc.ExParseError.class, () -> doc.parse("<a>"));
		assertFalse(doc.isParsed());
	}

	@Test
	void definitionRefusesDocumentsThatBreakIt() throws Exception
	{
		XmlDocDefinition def = new XmlDocDefinition("response");
		// The cases below show that reply must occur exactly once and result at most twice under
		// reply.
		XmlDocNode reply = def.addChild(new XmlDocNode("reply", XmlDocType.ELEMENT, "reply", 1, 1));
		reply.attachChild(new XmlDocNode("result", XmlDocType.ELEMENT, "result", 0, 2));
		def.define(parse("<response><reply><result/><result/></reply></response>"));

		for(String xml : new String[] { "<response/>", "<response><reply/><reply/></response>",
			"<response><reply/><other/></response>", "<response><reply><result/><result/><result/></reply></response>" })
			assertThrows(ParseException.class, () -> def.define(parse(xml)), xml);
		// A root other than response is refused with ExInvalidXpath rather than ParseException.
		assertThrows(ExInvalidXpath.class, () -> def.define(parse("<request/>")));
	}
}
