package arc.xml;

import app.remote.DefinitionContext;
import app.remote.NodeMarker;
import app.remote.XmlDocNode;
import app.remote.XmlElement;
import arc.dtype.XmlDocType;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;

/**
 * Class that represents an XML document definition structure, 
 * held as a tree below a single root node.
 */
public class XmlDocDefinition {
	public static final NodeMarker NO_NODE = new NodeMarker(null, -1);

	/**
	 * 
	 * @param rootElementName
	 */
	public XmlDocDefinition(String rootElementName) {
		root = new XmlDocNode(
				rootElementName, 
			XmlDocType.ELEMENT, 
			"root node", 
			1, 
			1);
	}
	
	public XmlDocDefinition() {
		this("root");
	}
	
	/**
	 * 
	 * @param node
	 * @return the node that was added
	 */
	public XmlDocNode addChild(XmlDocNode node) {
		root.attachChild(node);
		return node;
	}
	
	/**
	 * 
	 * @param doc
	 * @throws ExInvalidXpath
	 * @throws ParseException
	 */
	public void define(XmlElement doc) 
			throws ExInvalidXpath, ParseException {
		root.apply(doc.getXPath(), doc, true);	
	}

	private XmlDocNode root = null;
	private List children = null;
	private Collection pending = null;
	private Collection collected = null;
	private int minOccurs = 1;
	
	private static DefinitionContext sharedContext = null;
}
