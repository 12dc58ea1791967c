package app.remote;

import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.Reader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads XML text into a tree of XmlElement with the JDK's SAX parser. Names are kept as written,
 * prefixes and xmlns attributes included. Text that is only white space is dropped. A loader is
 * re-usable but not thread-safe: XmlDoc pools them.
 */
public class XmlSaxLoader extends DefaultHandler
{
	public XmlSaxLoader() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// external entities and DTDs are never fetched.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser = factory.newSAXParser();
	}

	/**
	 * @param doc the document being loaded; element text is gathered in buffers borrowed from XmlDoc.
	 * @return the root element.
	 * @throws SAXException for malformed XML (a SAXParseException) or a failing reader.
	 */
	public XmlElement parse(Reader reader, XmlDoc doc) throws SAXException
	{
		root = null;
		try
		{
			parser.parse(new InputSource(reader), this);
		}
		catch(IOException e)
		{
			throw new SAXException(e);
		}
		finally
		{
			while(!texts.isEmpty())
				XmlDoc.returnBuffer((PooledStringBuffer) texts.pop());
			elements.clear();
			parser.reset();
		}
		return root;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		XmlElement element = new XmlElement(qName);
		for(int i = 0; i < atts.getLength(); i++)
			element.addAttribute(new XmlAttribute(atts.getQName(i), atts.getValue(i)));

		if(elements.isEmpty())
			root = element;
		else
			((XmlElement) elements.peek()).addChild(element);

		elements.push(element);
		texts.push(XmlDoc.borrowBuffer());
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if(!texts.isEmpty())
			((PooledStringBuffer) texts.peek()).append(new String(ch, start, length), 256);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		XmlElement element = (XmlElement) elements.pop();
		PooledStringBuffer text = (PooledStringBuffer) texts.pop();
		String s = text.toString();
		XmlDoc.returnBuffer(text);

		if(s.trim().length() > 0)
			element.setText(s);
	}

	private SAXParser parser;
	private XmlElement root = null;
	private Stack elements = new Stack();
	private Stack texts = new Stack();
}
