/*
 * Builds a fixed skeleton: an element with an empty name holding a "version" child valued "0" and
 * an empty "docs" child.
 */
package arc.xml;

import app.remote.XmlElement;

/**
 * A class to encode an XMLMV node.
 */
public class XmlMvDoc {
	public XmlMvDoc() {
		root = new XmlElement("");
		versionNode = new XmlElement("version", "0");
		root.addChild(versionNode);
		docsNode = new XmlElement("docs");
		root.addChild(docsNode);
	}
	
	private XmlElement root;
	private XmlElement versionNode;
	private XmlElement docsNode;
}
