package app.remote;

import arc.dtype.XmlDocType;
import arc.xml.ExInvalidXpath;

import java.text.ParseException;
import java.util.List;
import java.util.Vector;

/**
 * One node of an XML document definition: the name of an element, how often it may occur within
 * its parent and the definitions of its children.
 */
public class XmlDocNode
{
	public XmlDocNode(String name, XmlDocType type, String description, int minOccurs,
		int maxOccurs)
	{
		this.name = name;
		this.type = type;
		this.description = description;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
	}

	@SuppressWarnings("unchecked")
	public void attachChild(XmlDocNode child)
	{
		if(children == null)
			children = new Vector();
		children.add(child);
	}

	/**
	 * Checks an element against the definition its XPath leads to, and its children against their
	 * definitions, all the way down. The XPath is the element's path of names from the root, e.g.
	 * "/response/reply"; its first name is this node's.
	 *
	 * @param strict when set, a child element that has no definition is a mismatch too.
	 * @throws ExInvalidXpath when the XPath does not lead to a definition.
	 * @throws ParseException when the element does not match; the offset is the index of the
	 * child at fault, or 0.
	 */
	public void apply(String xpath, XmlElement element, boolean strict)
		throws ExInvalidXpath, ParseException
	{
		String[] names = (xpath.startsWith("/") ? xpath.substring(1) : xpath).split("/");
		if(!names[0].equals(name))
			throw new ExInvalidXpath(xpath);

		XmlDocNode node = this;
		for(int i = 1; i < names.length; i++)
		{
			node = node.child(names[i]);
			if(node == null)
				throw new ExInvalidXpath(xpath);
		}
		node.check(xpath, element, strict);
	}

	private void check(String xpath, XmlElement element, boolean strict) throws ParseException
	{
		if(!name.equals(element.getName()))
			throw new ParseException(xpath + ": expected element '" + name + "' (" + description +
				"), found '" + element.getName() + "'", 0);

		List found = element.getChildren();
		if(strict && found != null)
		{
			for(int i = 0; i < found.size(); i++)
			{
				String childName = ((XmlElement) found.get(i)).getName();
				if(child(childName) == null)
					throw new ParseException(xpath + ": element '" + childName + "' is not defined", i);
			}
		}

		if(children == null)
			return;

		for(int d = 0; d < children.size(); d++)
		{
			XmlDocNode def = (XmlDocNode) children.get(d);
			int count = 0;
			for(int i = 0; found != null && i < found.size(); i++)
			{
				XmlElement child = (XmlElement) found.get(i);
				if(def.name.equals(child.getName()))
				{
					count++;
					if(count > def.maxOccurs)
						throw new ParseException(xpath + ": more than " + def.maxOccurs + " '" +
							def.name + "' (" + def.description + ")", i);
					def.check(xpath + "/" + def.name, child, strict);
				}
			}
			if(count < def.minOccurs)
				throw new ParseException(xpath + ": expected at least " + def.minOccurs + " '" +
					def.name + "' (" + def.description + "), found " + count, 0);
		}
	}

	private XmlDocNode child(String childName)
	{
		for(int i = 0; children != null && i < children.size(); i++)
		{
			XmlDocNode def = (XmlDocNode) children.get(i);
			if(def.name.equals(childName))
				return def;
		}
		return null;
	}

	private String name;
	private XmlDocType type;
	private String description;
	private int minOccurs;
	private int maxOccurs;
	private Vector children = null;
}
