/*
 * Describes an open element by full name, namespace prefix and attributes, so a writer can decide
 * whether the prefix is already declared. Attributes are either a flat name/value String array or
 * a Vector of XmlAttribute.
 */
package app.remote;

import java.util.Vector;

class TagInfo
{

	public TagInfo(String fullName, Object attributes) 
	{
		this.prefix = BaseWriter.prefixOf(fullName);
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
			String[] attList = (String[]) attributes;
			for(int i = 0; i < attList.length; i += 2)
			{
				String xmlns = attList[i];
				// Matches only an exact xmlns:prefix name; a default xmlns declaration does not
				// count.
				if(xmlns.startsWith("xmlns:") && xmlns.equals("xmlns:" + prefix))
					return true;
			}
		}
		else
		{
			Vector attList = (Vector) attributes;
			for(int i = 0; i < attList.size(); i++)
			{
				String xmlns = ((XmlAttribute)attList.get(i)).getName();
				if(xmlns.startsWith("xmlns:") && xmlns.equals("xmlns:" + prefix))
					return true;
			}
		}
		return false;
	}

	private String prefix;
	private String name;
	private Object attributes;
}
