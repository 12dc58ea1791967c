package app.remote;

/**
 * Selects the child elements with a given name that also meet the step's predicate, if any.
 */
public class XPathElementStep extends XPathStep
{
	public XPathElementStep(String name, XPathPredicate predicate)
	{
		super(name);
		this.predicate = predicate;
	}

	/**
	 * @return the predicate, or null when the step has none.
	 */
	public XPathPredicate getPredicate()
	{
		return predicate;
	}

	public boolean matches(XmlElement node, int index)
	{
		if(!getName().equals(node.getName()))
			return false;

		return predicate == null || predicate.matches(node, index);
	}

	private XPathPredicate predicate;
}
