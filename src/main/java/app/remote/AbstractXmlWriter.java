package app.remote;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public abstract class AbstractXmlWriter
{
	/**
	 * A null node writes nothing.
	 */
	public void writeNode(XmlElement node) throws IOException
	{
		if(node == null)
			return;

		writeNode(node, true);
	}

	public abstract void writeNode(XmlElement node, boolean complete)
		throws IOException;

	public void openElement(String name) throws IOException
	{
		openElement(name, (String[]) null);
	}

	public abstract void openElement(String name, String attributes[])
		throws IOException;

	/**
	 * Write the Node out as an element and set the value as a string.
	 * @param name the name of the element
	 * @param attributes the element's attributes as a name/value pair
	 * @param value the contents of the element, as a string.
	 */
	public void writeElementWithText(String name, String[] attributes,
		String value) throws IOException
	{
		openElement(name, attributes);
		writeText(value);
	}

	/**
	 * Write the Node out as an element and set the value as a string.
	 * @param name the name of the element
	 * @param value the contents of the element, as a string.
	 */
	public void writeTextElement(String name, String value) throws IOException
	{
		writeCompleteElement(name, (String[]) null, value);
	}

	/**
	 * A null date passes null text, so the element is written with no text at all.
	 */
	public void writeDateElement(String name, Date value) throws IOException
	{
		writeCompleteElement(name, (String[]) null, value == null ? null : XmlDateFormat.format(value));
	}

	public void writeBooleanElement(String name, boolean value) throws
		IOException
	{
		writeTextElement(name, String.valueOf(value));
	}

	public void writeIntElement(String name, int value) throws IOException
	{
		writeTextElement(name, String.valueOf(value));
	}

	public void writeLongElement(String name, long value) throws IOException
	{
		writeTextElement(name, String.valueOf(value));
	}

	/**
	 * Write the Node out as an element and set the value as a string.
	 * @param name the name of the element
	 * @param attributes the element's attributes as a name/value pair
	 * @param value the contents of the element, as a string.
	 */
	public void writeCompleteElement(String name, String[] attributes,
		String value) throws IOException
	{
		writeElementWithText(name, attributes, value);
		closeElement();
	}

	/**
	 * Write the Node out as an element and set the value as a boolean.
	 * @param name the name of the element
	 * @param attributes the element's attributes as a name/value pair
	 * @param value the contents of the element, as a boolean.
	 */
	public void writeCompleteElement(String name, String[] attributes,
		boolean value) throws IOException
	{
		writeCompleteElement(name, attributes, String.valueOf(value));
	}

	public void writeText(String text) throws IOException
	{
		writeText(text, true);
	}

	public abstract void writeText(String text, boolean escape)
		throws IOException;

	public abstract void closeElement() throws IOException;

	/**
	 * Clean up between re-uses of the writer.
	 */
	public void reset() throws IOException
	{
		prefixMap = null;
	}

	/**
	 * The per-writer map is checked first. A prefix missing from it, or a null map, falls back to
	 * NamespaceRegistry.
	 */
	protected String namespaceFor(String prefix)
	{
		String rv = null;
		if(prefixMap != null)
			rv = (String) prefixMap.get(prefix);

		if(rv == null)
			return NamespaceRegistry.lookup(prefix);
		return rv;
	}

	/**
	 * Optional prefix to namespace map, consulted before the registry.
	 */
	private Map prefixMap = null;
}
