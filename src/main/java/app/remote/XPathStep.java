package app.remote;

/**
 * One step of a compiled XPath, naming the element or attribute it selects.
 */
public abstract class XPathStep
{
	protected XPathStep(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	private String name;
}
