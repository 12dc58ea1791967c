package app.remote;

import java.io.IOException;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

/**
 * An XML writer that hands its text to append. It writes the same text as XmlTextWriter for the
 * same calls: text and attribute values are escaped, attributes with a null value
 * are left out and a prefix that no open tag declares gets an xmlns declaration. TagInfo records
 * each open tag.
 */
public abstract class BaseWriter extends AbstractXmlWriter
{
	/**
	 * @param encoding the character encoding the text is meant for.
	 */
	protected BaseWriter(String encoding)
	{
		this.encoding = encoding;
	}

	/**
	 * Receives each piece of XML text in order.
	 */
	protected abstract void append(String str);

	/**
	 * For example, "soap:Body" gives "soap" and "Body" gives null.
	 */
	static String prefixOf(String s)
	{
		int at = s.indexOf(':');
		return at == -1 ? null : s.substring(0, at);
	}

	public void push(String name) throws IOException
	{
		openElement(name);
	}

	/**
	 * @param nameValuePairs alternating attribute names and values.
	 */
	public void pushWithAttributes(String name, String[] nameValuePairs) throws IOException
	{
		openElement(name, nameValuePairs);
	}

	public void pop() throws IOException
	{
		closeElement();
	}

	public void add(String name, String value) throws IOException
	{
		writeTextElement(name, value);
	}

	public void addLong(String name, long value) throws IOException
	{
		writeLongElement(name, value);
	}

	public void add(XmlElement element) throws IOException
	{
		writeNode(element);
	}

	/**
	 * Adds XML text as it is, without escaping. A null text adds nothing.
	 */
	public void addXml(String xml)
	{
		insertXml(xml, false);
	}

	/**
	 * Inserts the text at the current position: as it is when escape is false, so it must already
	 * be XML, or escaped as element text when escape is true. A null text inserts nothing.
	 */
	public void insertXml(String xml, boolean escape)
	{
		if(xml != null)
			append(escape ? XmlTextWriter.escapeText(xml, 1024) : xml);
	}

	/**
	 * Writes a start tag with the attributes that have a value. With close set the element is
	 * complete and empty ("<name/>"); otherwise it stays open until pop.
	 */
	public void writeElement(String name, String[] attributes, boolean close)
	{
		TagInfo tag = new TagInfo(name, attributes);
		append("<");
		append(name);
		writeNamespace(tag);
		writeAttributes(attributes);
		if(close)
		{
			append("/>");
		}
		else
		{
			openTags.push(tag);
			append(">");
		}
	}

	/**
	 * The attributes are name/value pairs, so the array length must be even.
	 */
	@Override
	public void openElement(String name, String[] attributes) throws IOException
	{
		writeElement(name, attributes, false);
	}

	/**
	 * With complete false, only the children are written and the node's own tags are not. A
	 * non-null child list counts as content even when empty, giving "<a></a>" instead of "<a/>".
	 */
	@Override
	public void writeNode(XmlElement node, boolean complete) throws IOException
	{
		boolean hasContent = (node.getChildren() != null) || (node.value() != null);
		TagInfo tag = null;

		if(complete)
		{
			append("<");
			append(node.getName());
			tag = new TagInfo(node.getName(), node.getAttributes());
			writeNamespace(tag);

			Vector attributes = node.getAttributes();
			if(attributes != null)
			{
				for(int i = 0; i < attributes.size(); i++)
				{
					XmlAttribute att = (XmlAttribute) attributes.get(i);
					append(" ");
					append(att.getName());
					append("=\"");
					append(XmlTextWriter.escapeAttribute(att.getValue()));
					append("\"");
				}
			}
			if(hasContent)
			{
				append(">");
				writeText(node.value());
			}
			else
				append("/>");
		}

		// The node's tag is open while its children are written, so prefixes it declares are in
		// scope for them.
		if(node.getChildren() != null)
		{
			if(tag != null)
				openTags.push(tag);
			for(Iterator i = node.getChildren().iterator(); i.hasNext(); )
				writeNode((XmlElement) i.next());
			if(tag != null)
				openTags.pop();
		}

		if(complete && hasContent)
		{
			append("</");
			append(node.getName());
			append(">");
		}
	}

	@Override
	public void writeText(String text, boolean escape) throws IOException
	{
		if(text != null)
			append(escape ? XmlTextWriter.escapeText(text, 1024) : text);
	}

	/**
	 * Closes the most recently opened element. With nothing open, Stack.pop throws
	 * EmptyStackException.
	 */
	@Override
	public void closeElement() throws IOException
	{
		TagInfo tag = (TagInfo) openTags.pop();
		append("</");
		append(tag.getName());
		append(">");
	}

	/**
	 * Closes every element that is still open.
	 */
	public void flush()
	{
		while(!openTags.isEmpty())
		{
			TagInfo tag = (TagInfo) openTags.pop();
			append("</");
			append(tag.getName());
			append(">");
		}
	}

	/**
	 * Forgets the open elements; the subclass empties its text.
	 */
	@Override
	public void reset() throws IOException
	{
		super.reset();
		openTags.clear();
	}

	private void writeAttributes(String[] attributes)
	{
		if(attributes == null)
			return;

		for(int i = 0; i < attributes.length; i += 2)
		{
			if(attributes[i + 1] != null)
			{
				append(" ");
				append(attributes[i]);
				append("=\"");
				append(XmlTextWriter.escapeAttribute(attributes[i + 1]));
				append("\"");
			}
		}
	}

	/**
	 * @return true if an open tag has or declares the prefix.
	 */
	private boolean isPrefixInScope(String prefix)
	{
		for(int i = 0; i < openTags.size(); i++)
		{
			TagInfo open = (TagInfo) openTags.get(i);
			if(prefix.equals(open.getPrefix()) || open.declaresPrefix(prefix))
				return true;
		}
		return false;
	}

	/**
	 * Declares the tag's prefix unless the tag itself or an open tag binds it.
	 */
	private void writeNamespace(TagInfo tag)
	{
		if(tag.isPrefixBound() || isPrefixInScope(tag.getPrefix()))
			return;

		append(" xmlns:");
		append(tag.getPrefix());
		append("=\"");
		append(namespaceFor(tag.getPrefix()));
		append("\"");
	}

	private final String encoding;
	private Stack openTags = new Stack();
}
