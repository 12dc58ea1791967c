package app.remote;

/**
 * A condition in square brackets that a node must meet to be selected by its step.
 */
public interface XPathPredicate
{
	/**
	 * @param index position of node within its parent's children.
	 */
	public boolean matches(XmlElement node, int index);
}
