package arc.dtype;

/**
 * The kinds of node in an XML document definition.
 */
public enum XmlDocType {
	ELEMENT
}
