package arc.xml;

/**
 * An XPath that does not lead to a node of an XML document definition.
 */
public class ExInvalidXpath extends Exception {
	public ExInvalidXpath(String xpath) {
		super("No definition for XPath '" + xpath + "'");
	}
}
