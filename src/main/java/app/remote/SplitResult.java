/*
 * Mutable pair filled by PathUtil.splitOn; either field may be null.
 */
package app.remote;

public class SplitResult
{
	public String head;
	public String tail;
}
