/*
 * Combines predicates with logical AND and exposes them read-only, so callers can inspect the
 * parts without changing the list.
 */
package app.remote;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AndPredicate implements XPathPredicate
{
	public AndPredicate(List predicates)
	{
		this.predicates = predicates;
	}

	public Collection getPredicates()
	{
		return Collections.unmodifiableCollection(predicates);
	}

	public boolean matches(XmlElement node, int index)
	{
		for(int i = 0; i < predicates.size(); i++)
		{
			XPathPredicate pred = (XPathPredicate) predicates.get(i);
			// Returns at the first predicate that fails, so later ones are not evaluated; an empty
			// list matches every node.
			if(!pred.matches(node, index))
				return false;
		}

		return true;
	}

	private List predicates;
}
