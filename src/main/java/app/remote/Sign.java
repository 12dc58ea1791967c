/*
 * Returns 1, 0 or -1 according to the sign of a long.
 */
package app.remote;

public class Sign
{
	public static int signOf(long x)
	{
		if(x > 0)
			return 1;

		if(x == 0)
			return 0;

		return -1;
	}
}
