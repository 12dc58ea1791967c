package app.remote;

/**
 * Selects an attribute of the current node.
 */
public class AttributeStep extends XPathStep
{
	public AttributeStep(String name)
	{
		super(name);
	}
}
