package arc.xml;

import app.remote.XmlElement;

import java.util.Stack;

/**
 * Holds the state for building an XML document: a stack of nodes and the
 * current element.
 *  
 */
public class XmlDocMaker {
	public XmlDocMaker() {
		nodes = new Stack();
		current = null;
	}

	private Stack nodes = null;
	private XmlElement current = null;
}
