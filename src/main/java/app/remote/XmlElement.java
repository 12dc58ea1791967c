package app.remote;

import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * An XML element: a name, optional text, attributes and child elements. Paths such as
 * <code>a/b</code>, <code>@x</code>, <code>a/@x</code> and <code>a[@x='v']/b</code> are resolved
 * from this element through XPathSelector.
 */
public class XmlElement implements XPathResult
{
	public XmlElement(String name)
	{
		this(name, null);
	}

	public XmlElement(String name, String text)
	{
		this.name = name;
		this.text = text;
	}

	/**
	 * @return the name as written, including any prefix, e.g. "soap:Body".
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The name qualified by its namespace URI as <code>{uri}local</code> when this element or an
	 * ancestor declares the namespace of its prefix (or a default namespace); otherwise the name as
	 * written.
	 */
	public String qualifiedName()
	{
		int at = name.indexOf(':');
		String declaration = at == -1 ? "xmlns" : "xmlns:" + name.substring(0, at);
		for(XmlElement e = this; e != null; e = e.parent)
		{
			XmlAttribute namespace = e.getAttribute(declaration);
			if(namespace != null)
				return "{" + namespace.getValue() + "}" + name.substring(at + 1);
		}
		return name;
	}

	/**
	 * @return the text, or null if there is none.
	 */
	public String value()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * As an XPath result, an element's value is its text.
	 */
	public Object getValue()
	{
		return text;
	}

	/**
	 * @return the attributes (XmlAttribute), or null if there are none.
	 */
	public Vector getAttributes()
	{
		return attributes;
	}

	/**
	 * @return the attribute with this name, or null if there is none.
	 */
	public XmlAttribute getAttribute(String name)
	{
		if(attributes == null)
			return null;

		for(int i = 0; i < attributes.size(); i++)
		{
			XmlAttribute att = (XmlAttribute) attributes.get(i);
			if(att.getName().equals(name))
				return att;
		}
		return null;
	}

	/**
	 * The attribute that must be present.
	 * @throws NoSuchElementException when the element has no attribute with this name.
	 */
	public XmlAttribute attribute(String name)
	{
		XmlAttribute att = getAttribute(name);
		if(att == null)
			throw new NoSuchElementException("Element '" + getXPath() + "' has no attribute '" + name + "'");
		return att;
	}

	@SuppressWarnings("unchecked")
	public void addAttribute(XmlAttribute attribute)
	{
		if(attributes == null)
			attributes = new Vector();
		attributes.add(attribute);
	}

	/**
	 * @return the child elements, or null if there are none.
	 */
	public List getChildren()
	{
		return children;
	}

	@SuppressWarnings("unchecked")
	public void addChild(XmlElement child)
	{
		if(children == null)
			children = new Vector();
		children.add(child);
		child.parent = this;
	}

	/**
	 * @return the first element the path selects, or null if there is none.
	 */
	public XmlElement element(String path) throws ExSyntaxError
	{
		XPathResult res = XPathSelector.compile(path).selectNode(this);
		return res instanceof XmlElement ? (XmlElement) res : null;
	}

	/**
	 * @return every element the path selects, or null if there are none.
	 */
	public Vector elements(String path) throws ExSyntaxError
	{
		return XPathSelector.compile(path).selectNodes(this);
	}

	/**
	 * @return the element the path selects; never null.
	 * @throws NoSuchElementException when the path selects no element.
	 */
	public XmlElement requiredElement(String path) throws ExSyntaxError
	{
		XmlElement e = element(path);
		if(e == null)
			throw new NoSuchElementException("Missing element '" + path + "' in '" + getXPath() + "'");
		return e;
	}

	/**
	 * @return the text of the element or the value of the attribute the path selects, or null when
	 * the path selects nothing or a node without a value.
	 */
	public String value(String path) throws ExSyntaxError
	{
		XPathResult res = XPathSelector.compile(path).selectNode(this);
		return res == null ? null : (String) res.getValue();
	}

	public String value(String path, String dflt) throws ExSyntaxError
	{
		String v = value(path);
		return v == null ? dflt : v;
	}

	/**
	 * Like value(path), but an empty value is also returned as null.
	 */
	public String optionalValue(String path) throws ExSyntaxError
	{
		String v = value(path);
		return v == null || v.length() == 0 ? null : v;
	}

	/**
	 * @throws NumberFormatException when the value is not an integer.
	 */
	public int intValue(String path, int dflt) throws ExSyntaxError
	{
		String v = value(path);
		return v == null ? dflt : Integer.parseInt(v.trim());
	}

	/**
	 * @throws NoSuchElementException when the path selects no value.
	 * @throws NumberFormatException when the value is not an integer.
	 */
	public long longValue(String path) throws ExSyntaxError
	{
		String v = value(path);
		if(v == null)
			throw new NoSuchElementException("Missing value '" + path + "' in '" + getXPath() + "'");
		return Long.parseLong(v.trim());
	}

	/**
	 * @throws NumberFormatException when the value is not an integer.
	 */
	public long longValue(String path, long dflt) throws ExSyntaxError
	{
		String v = value(path);
		return v == null ? dflt : Long.parseLong(v.trim());
	}

	/**
	 * @return the path of names from the root element down to this one, e.g. "/response/reply".
	 */
	public String getXPath()
	{
		return parent == null ? "/" + name : parent.getXPath() + "/" + name;
	}

	/**
	 * @return this element and its descendants as XML text.
	 */
	@Override
	public String toString()
	{
		PooledStringWriter w = WriterPool.acquire();
		try
		{
			w.writeNode(this);
			return w.getContents();
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
		finally
		{
			WriterPool.release(w);
		}
	}

	private String name;
	private String text;
	private Vector attributes = null;
	private Vector children = null;
	private XmlElement parent = null;
}
