package app.remote;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.parser.XPathCompiler;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * This class allows us to select nodes by matching some features of the node
 * against a path.
 * A node can be selected from the root of a parsed message.
 *
 * Terminology:
 * XmlElement: an xml element.
 * XmlAttribute: This is an attribute.
 * Predicate: is an expression that can only be true or false
 */
public class XPathSelector
{
	public static XPathSelector compile(String xpath) throws ExSyntaxError
	{
		return XPathCompiler.compile(xpath);
	}

	/**
	 * Steps are added while an xpath is compiled.
	 */
	public void addStep(XPathStep step)
	{
		if(steps == null)
			steps = new Vector();

		steps.add(step);
	}

	/**
	 * This returns the first match in depth-first document order, or null when there are no steps
	 * or no match. It never creates nodes.
	 */
	public XPathResult selectNode(XmlElement root)
	{
		if(steps == null)
			return null;

		return resolveStep(root, 0, false, null);
	}

	/**
	 * This returns null rather than an empty Vector when nothing matches.
	 */
	public Vector /*<XPathResult>*/ selectNodes(XmlElement root)
	{
		if(steps == null)
			return null;

		return collectNodes(root, 0, 0);
	}

	public Collection /*<Object>*/ selectValues(XmlElement root, boolean unique)
	{
		if(steps == null)
			return null;

		List nodes = collectNodes(root, 0, 0);
		if(nodes == null)
			return null;

		Collection /*<Object>*/ rv;
		// A TreeSet drops duplicates and sorts, so the values must be mutually Comparable. Null
		// values are skipped in both cases.
		if(unique) // eg xpath: //item[@href]/@href
			rv = new TreeSet /*<Object>*/();
		else
			rv = new Vector /*<Object>*/(nodes.size());

		for(int i = 0; i < nodes.size(); i++)
		{
			XPathResult res = (XPathResult) nodes.get(i);
			if(res.getValue() != null)
				rv.add(res.getValue());
		}
		return rv;
	}

	/**
	 * @return the first match of the steps from step onwards; missing nodes
	 * are created when forceCreation is set.
	 */
	private XPathResult resolveStep(XmlElement current, int step, boolean forceCreation,
		String defaultValue)
	{
		if(step == steps.size())
			return null;

		XPathStep selector = (XPathStep) steps.get(step);
		List children;
		if(selector instanceof XPathElementStep)
		{
			XPathElementStep elementSelector = (XPathElementStep) selector;
			children = current.getChildren();
			if(children != null)
			{
				for(int ci = 0; ci < children.size(); ci++)
				{
					XmlElement child = (XmlElement) children.get(ci);
					if(elementSelector.matches(child, ci))
					{
						if(step == steps.size() - 1)
						{
							return child;
						}
						else
						{
							XPathResult res = resolveStep(child, step + 1,
								forceCreation, defaultValue);
							if(res != null)
								return res;
						}
					}
				}
			}

			// The new child is appended after any existing children. The predicate contents are
			// added so the child would match this step on a later search.
			if(forceCreation)
			{
				// create the child element and perhaps predicates
				XmlElement child = new XmlElement(elementSelector.getName());
				current.addChild(child);

				// now set any initial values based on the <predicate> system.
				XPathPredicate predicate = elementSelector.getPredicate();
				if(predicate != null)
				{
					createPath(child, predicate);
				}

				// Only the final node created receives defaultValue.
				if(step == steps.size() - 1)
				{
					child.setText(defaultValue);
					return child;
				}

				return resolveStep(child, step + 1, forceCreation, defaultValue);
			}
			return null;
		}

		// An attribute step always ends the path, because resolveStep does not recurse past it.
		AttributeStep attributeSelector = (AttributeStep) selector;
		XmlAttribute att = current.getAttribute(attributeSelector.getName());
		if(att == null && forceCreation)
		{
			att = new XmlAttribute(attributeSelector.getName(), defaultValue);
			current.addAttribute(att);
		}
		return att;
	}

	/**
	 * Populate the node with attributes and elements, so that <code>predicate
	 * .matches(node, 0)</code> will now be true. Throws if the predicate is
	 * of another kind or compares against a non-constant value.
	 * Only <AndPredicate> <AttributeEquals> and <ElementEquals> will work.
	 * Used by resolveStep.
	 */
	@SuppressWarnings("unchecked")
	private void createPath(XmlElement node, XPathPredicate predicate)
	{
		try
		{
			// an AND of predicates: create each part in turn.
			if(predicate instanceof AndPredicate)
			{
				// Parts are created in list order, so attributes and child elements appear in the
				// order the predicates list them.
				for(XPathPredicate part : (Collection<XPathPredicate>) ((AndPredicate) predicate)
					.getPredicates())
				{
					createPath(node, part);
				}
			}
			// where the value is an attribute on the current step.
			else if(predicate instanceof AttributeEquals)
			{
				AttributeEquals eq = (AttributeEquals) predicate;
				String name = eq.getName();

				// Any value kind other than 1 is rejected.
				if(eq.getValueKind() != 1)
					throw new Exception(
						"Can only create XPath elements with attributes that have constant " +
						"values.");

				String value = eq.getValue().toString();
				node.addAttribute(new XmlAttribute(name, value));
			}
			// where the value is an element on the current step
			else if(predicate instanceof ElementEquals)
			{
				ElementEquals eq = (ElementEquals) predicate;
				String name = eq.getName();

				if(eq.getValueKind() != 1)
					throw new Exception(
						"Can only create XPath elements with element that have constant values.");

				String value = eq.getValue().toString();
				XmlElement element = new XmlElement(name, value);
				node.addChild(element);
			}
			else
				throw new Exception(
					"Cannot auto create XPaths with expressions other than " +
					"'attr=value' or 'attr1=value and attr2=value'.");
		}
		catch(Throwable t)
		{
			// The original Throwable, including the checked Exception built above, reaches the
			// caller unwrapped and undeclared.
			throw rethrow(t);
		}
	}

	/**
	 * Returns null for no match
	 * @param current Current node to match children against
	 * @param index position of current within its parent (not used)
	 * @param step The step within xpath that we are comparing against
	 */
	private Vector /*<XmlElement>*/ collectNodes(XmlElement current, int index,
		int step)
	{
		if(step == steps.size())
			return null;

		XPathStep selector = (XPathStep) steps.get(step);
		List children;
		Vector /*<XmlElement>*/ nodeList = null;

		if(selector instanceof XPathElementStep)
		{
			XPathElementStep elementSelector = (XPathElementStep) selector;
			children = current.getChildren();
			if(children != null)
			{
				for(int ci = 0; ci < children.size(); ci++)
				{
					XmlElement child = (XmlElement) children.get(ci);
					if(elementSelector.matches(child, ci))
					{
						if(step == steps.size() - 1)
						{
							if(nodeList == null)
								nodeList = new Vector();
							nodeList.add(child);
						}
						else
						{
							Vector /*<XmlElement>*/ matches = collectNodes(
								child, ci, step + 1);
							if(matches != null)
							{
								// The first list of matches is reused as the accumulator, so no
								// copy is made.
								if(nodeList == null)
									nodeList = matches;
								else
									nodeList.addAll(matches);
							}
						}
					}
				}
			}

			return nodeList;
		}

		// An attribute step yields at most one node per element.
		AttributeStep attributeSelector = (AttributeStep) selector;
		XmlAttribute att = current.getAttribute(attributeSelector.getName());
		if(att == null)
			return null;

		nodeList = new Vector /*<XmlAttribute>*/(1);
		nodeList.add(att);
		return nodeList;
	}

	// rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	private Vector steps = null;
}
