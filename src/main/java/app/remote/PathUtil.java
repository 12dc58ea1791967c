/*
 * String helpers that join two path pieces with exactly one separator between them, or split a
 * path at its first or last separator into head and tail.
 */
package app.remote;

public class PathUtil
{
  public static String joinPath(String p1, String p2, String sep)
  {
    if(p2 == null || p2.length() == 0)
      return p1;

    if(p1 == null || p1.length() == 0)
      return p2;

    String rv;
    // Avoids doubling or dropping the separator: with "/" both "a/" plus "/b" and "a" plus "b"
    // give "a/b".
    if(p1.endsWith(sep))
    {
      if(p2.startsWith(sep))
        rv = p1 + p2.substring(sep.length());
      else
        rv = p1 + p2;
    }
    else
    {
      if(p2.startsWith(sep))
        rv = p1 + p2;
      else
        rv = p1 + sep + p2;
    }
    return rv;
  }

	public static SplitResult splitOn(String path, char separator, boolean reversed)
	{
		SplitResult rv = new SplitResult();
		if(path == null || path.length() == 0
			|| (path.length() == 1 && path.charAt(0) == separator))
		{
			rv.head = null;
			rv.tail = null;
			return rv;
		}

		// trim leading separators unless reversed, and trailing separators
		// always.
		if(!reversed)
		{
			while(path.length() > 0 && path.charAt(0) == separator)
				path = path.substring(1);
		}

		while(path.length() > 0 && path.charAt(path.length() - 1) == separator)
			path = path.substring(0, path.length() - 1);

		// nothing but separators
		if(path.length() == 0)
		{
			rv.head = null;
			rv.tail = null;
			return rv;
		}

		// Reversed splits at the last separator, so "a/b/c" gives head "a/b" and tail "c"; forward
		// gives head "a" and tail "b/c".
		int index = reversed ? path.lastIndexOf(separator) : path.indexOf(separator);
		if(index == -1)
		{
			rv.head = null;
			rv.tail = path;
		}
		else
		{
			// Only reachable when reversed keeps a leading separator, as in "/a", which yields a
			// null head and tail "a".
			if(index == 0)
			{
				rv.head = null;
			}
			else
			{
				rv.head = path.substring(0, index);
			}
			rv.tail = path.substring(index + 1);
		}
		return rv;
	}
}
