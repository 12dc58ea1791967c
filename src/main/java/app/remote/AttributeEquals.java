package app.remote;

/**
 * Predicate <code>[@name='value']</code>: the node has the attribute with that value. A missing
 * value counts as the empty string.
 */
public class AttributeEquals implements XPathPredicate
{
	/**
	 * @param valueKind how the value was given; 1 is a constant.
	 */
	public AttributeEquals(String name, int valueKind, Object value)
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
		XmlAttribute att = node.getAttribute(name);
		if(att == null)
			return false;

		String v = att.getValue();
		return value.toString().equals(v == null ? "" : v);
	}

	private String name;
	private int valueKind;
	private Object value;
}
