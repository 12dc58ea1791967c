package app.remote;

import java.util.List;

/**
 * Predicate <code>[name='value']</code>: the node has a child element with that name whose text is
 * the value. A child without text counts as the empty string.
 */
public class ElementEquals implements XPathPredicate
{
	/**
	 * @param valueKind how the value was given; 1 is a constant.
	 */
	public ElementEquals(String name, int valueKind, Object value)
	{
		this.name = name;
		this.valueKind = valueKind;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public int getValueKind()
	{
		return valueKind;
	}

	public Object getValue()
	{
		return value;
	}

	public boolean matches(XmlElement node, int index)
	{
		List children = node.getChildren();
		if(children == null)
			return false;

		for(int i = 0; i < children.size(); i++)
		{
			XmlElement child = (XmlElement) children.get(i);
			if(name.equals(child.getName()))
			{
				String v = child.value();
				if(value.toString().equals(v == null ? "" : v))
					return true;
			}
		}
		return false;
	}

	private String name;
	private int valueKind;
	private Object value;
}
