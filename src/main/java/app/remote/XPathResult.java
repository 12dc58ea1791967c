package app.remote;

/**
 * What an XPath selects: an element or an attribute.
 */
public interface XPathResult
{
	/**
	 * @return the text of the element or the value of the attribute.
	 */
	public Object getValue();
}
