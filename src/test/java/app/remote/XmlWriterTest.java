/*
 * Feeds one fixed sequence of writer calls to XmlTextWriter over a FileSink and to a
 * PooledStringWriter, and checks that both give the same XML. It then parses their output back to
 * check that attribute values are escaped.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import arc.xml.XmlDoc;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlWriterTest
{
	private static final String XML = "<a x=\"1\"><soap:Body xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
		+ "<soap:Fault><t>a&lt;b&#38;c&gt;</t></soap:Fault></soap:Body><n:e xmlns:n=\"urn:n\">v</n:e></a>";

	private static void write(AbstractXmlWriter w) throws Exception
	{
		// The null value for y drops that attribute: the expected XML has only x="1".
		w.openElement("a", new String[] { "x", "1", "y", null });
		w.openElement("soap:Body");
		w.openElement("soap:Fault");
		// Text is escaped as a&lt;b&#38;c&gt;, and in the expected output the soap and n prefixes
		// gain xmlns declarations.
		w.writeTextElement("t", "a<b&c>");
		w.closeElement();
		w.closeElement();
		w.writeNode(new XmlElement("n:e", "v"));
		w.closeElement();
	}

	@Test
	void textWriterOverFileSinkAndPooledWriterWriteTheSameXml(@TempDir File dir) throws Exception
	{
		File f = new File(dir, "out.xml");
		// Filling the file with two copies first shows that the writer's output replaces what was
		// there; reset() then empties the file.
		Files.writeString(f.toPath(), XML + XML);
		FileSink sink = new FileSink(f);
		XmlTextWriter xw = new XmlTextWriter(sink);
		write(xw);
		assertEquals(XML, Files.readString(f.toPath()));
		xw.reset();
		assertEquals(0, f.length());
		sink.close();

		PooledStringWriter pw = WriterPool.acquire();
		write(pw);
		assertEquals(XML, pw.getContents());
		// The writer is released with an element still open, yet the one acquired next must start
		// empty.
		pw.push("left-open");
		WriterPool.release(pw);
		pw = WriterPool.acquire();
		assertEquals("", pw.getContents());
		WriterPool.release(pw);
	}

	@Test
	void attributeValuesAreEscaped(@TempDir File dir) throws Exception
	{
		File f = new File(dir, "out.xml");
		FileSink sink = new FileSink(f);
		PooledStringWriter pw = new PooledStringWriter();
		XmlElement e = new XmlElement("e");
		e.addAttribute(new XmlAttribute("q", "a&b<"));
		for(AbstractXmlWriter w : new AbstractXmlWriter[] { new XmlTextWriter(sink), pw })
		{
			w.openElement("a", new String[] { "x", "\"1\"" });
			w.writeNode(e);
			w.closeElement();
		}
		sink.close();
		for(String xml : new String[] { Files.readString(f.toPath()), pw.getContents() })
		{
			XmlElement a = new XmlDoc().parse(xml);
			assertEquals("\"1\"", a.value("@x"));
			assertEquals("a&b<", a.value("e/@q"));
		}
	}
}
