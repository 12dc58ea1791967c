package arc.xml.xpath;

/**
 * An XPath that cannot be compiled.
 */
public class ExSyntaxError extends Exception {
	public ExSyntaxError(String xpath, String reason) {
		super("Syntax error in XPath '" + xpath + "': " + reason);
	}
}
