/*
 * Callback that receives one key and its value per visit call.
 */
package app.remote;

public interface PairVisitor
{
	public void visit(Object key, Object value);
}
