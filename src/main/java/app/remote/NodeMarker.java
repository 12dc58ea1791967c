package app.remote;

/**
 * Marks a node and its position; a null node with index -1 marks no node.
 */
public class NodeMarker
{
	public NodeMarker(Object node, int index)
	{
		this.node = node;
		this.index = index;
	}

	private final Object node;
	private final int index;
}
