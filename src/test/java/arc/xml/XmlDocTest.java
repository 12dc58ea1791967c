package arc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.remote.XmlElement;

import org.junit.jupiter.api.Test;

class XmlDocTest
{
	@Test
	void parseAndLookUpPaths() throws Exception
	{
		XmlElement root = new XmlDoc().parse(
			"<response><reply type=\"result\"><result><a x=\"1\">v</a></result></reply></response>");
		assertEquals("result", root.value("reply/@type"));
		assertEquals("v", root.value("reply/result/a"));
		assertEquals("1", root.value("reply/result/a/@x"));
	}
}
