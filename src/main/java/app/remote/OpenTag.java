/*
 * Records an element being written, with its full name, namespace prefix and attributes, so the
 * XML writer can tell whether a prefix is already declared. Attributes are either a flat
 * name/value String array or a Vector of XmlAttribute.
 */
package app.remote;

import java.util.Vector;

class OpenTag
{
	public OpenTag(String fullName, Object attributes)
	{
		this.prefix = XmlTextWriter.prefixOf(fullName);
		this.name = fullName;
		this.attributes = attributes;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * An unprefixed name needs no declaration, so it counts as bound.
	 */
	public boolean isPrefixBound()
	{
		if(prefix == null)
			return true;
		return declaresPrefix(prefix);
	}

	public boolean declaresPrefix(String prefix)
	{
		if(attributes == null)
			return false;

		if(attributes instanceof String[])
		{
			String attList[] = (String[]) attributes;
			// Steps by two because even slots hold names and odd slots hold their values.
			for(int i = 0; i < attList.length; i += 2)
			{
				String xmlns = attList[i];
				// For prefix "ns" only an attribute named exactly "xmlns:ns" counts; its value is
				// not checked.
				if(xmlns.startsWith("xmlns:") && xmlns.equals("xmlns:" + prefix))
					return true;
			}
		}
		else
		{
			Vector attList = (Vector) attributes;
			for(int i = 0; i < attList.size(); i++)
			{
				String xmlns = ((XmlAttribute) attList.get(i)).getName();
				if(xmlns.startsWith("xmlns:") && xmlns.equals(
						"xmlns:" + prefix))
					return true;
			}
		}
		return false;
	}

	private String prefix;
	private String name;
	private Object attributes;
} // end class OpenTag
