package app.remote;

/**
 * A name and value pair held by an XmlElement.
 */
public class XmlAttribute implements XPathResult
{
	public XmlAttribute(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	private String name;
	private String value;
}
