package arc.xml;

import app.remote.PooledStringBuffer;
import app.remote.XmlElement;
import app.remote.XmlSaxLoader;

import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A generic XML document that can parse and hold one root node.
 * 
 * @see XmlElement
 *  
 */

public class XmlDoc {
	public XmlDoc() {
		doc = null;
		parsed = false;
	}

	public boolean isParsed() {
		return parsed;
	}

	/**
	 * open this document - read from a string
	 * 
	 * @param data
	 * @return the root node
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws ExParseError
	 */
	public XmlElement parse(String data) 
			throws ExParseError, ParserConfigurationException, SAXException {
		return parse(new StringReader(data));
	}

	/**
	 * parse this document from data in an arbitrary reader
	 * 
	 * @param reader
	 * @return the root node
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws ExParseError
	 */
	public XmlElement parse(Reader reader) 
			throws ExParseError, ParserConfigurationException, SAXException {
		doc = null;
		parsed = false;

		XmlSaxLoader loader = acquireParser();
		try {
			doc = loader.parse(reader, this);
			parsed = true;
		} catch (SAXParseException e) {
			throw new ExParseError(e.getMessage());
		} finally {
			releaseParser(loader);
		}
		return doc;
	}

	/**
	 * Get the root node for this document 
	 */
	public XmlElement getDoc() {
		return doc;
	}

	/**
	 * Get the string of this document
	 */
	public String toString() {
		if (doc == null) 
			return "";
		
		return doc.toString();
	}
	
	/**
	 * XML markup parse exception 
	 */
	public static class ExParseError extends Exception {
		public ExParseError(String reason) {
			super(formatMessage(null, null, null, reason));
			this.reason = reason;
		}

		public String getMessage() {
			return formatMessage(context, input, location, reason);
		}

		private static String formatMessage(
				String context, 
				String input, 
				String location, 
				String reason) {
			String message = "Error while parsing XML";
			if (context != null) 
				message += ": " + context;
			if (input != null) 
				message +=	" parsing '" + input + "'";
			if (location != null) 
				message += "" + location;
			message += ": " + reason;	
			return message;
		}

		private String context = null;
		private String input = null;
		private String location = null;
		private String reason;
	}

	/**
	 * A path that is not valid for this document
	 */
	public static class ExInvalidPathSyntax extends Exception {
		public ExInvalidPathSyntax(String path) {
			super("Invalid path syntax: " + path);
		}
	}
	
	private synchronized static XmlSaxLoader acquireParser()
    		throws ParserConfigurationException, SAXException {
    	XmlSaxLoader loader;
    	if (parserPool.isEmpty()) {
    		loader = new XmlSaxLoader();
    	} else {
    		loader = (XmlSaxLoader) parserPool.pop();
    	}
    	return loader;
    }
    
	private synchronized static void releaseParser(XmlSaxLoader loader) {
    	parserPool.push(loader);
    }

	/**
	 * private method to obtain a string buffer to construct the XML 
	 * @return a resusable string buffer
	 */
	private static synchronized PooledStringBuffer obtainBuffer() {
		PooledStringBuffer buf;
		if (builderPool.isEmpty()) {
			buf = new PooledStringBuffer();
		} else {
			buf = (PooledStringBuffer) builderPool.pop();
		}
		return buf;
	}
	
	/**
	 * Return a string buffer to the reusable pool
	 * @param buf
	 */
	private static synchronized void recycleBuffer(PooledStringBuffer buf) {
		buf.clear();
		builderPool.push(buf);
	}
	
	public static PooledStringBuffer borrowBuffer() {
		return obtainBuffer();
	}
	
	public static void returnBuffer(PooledStringBuffer buffer) {
		recycleBuffer(buffer);
	}
	
    private XmlElement doc = null;
    private boolean parsed = false;

    private static Stack parserPool = new Stack();
    private static Stack builderPool = new Stack();
}
