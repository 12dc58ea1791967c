/*
 * Checks that joinPath writes one separator between its parts whether zero, one or both sides hold
 * it, and drops a null head or an empty tail. It also checks that splitOn ignores outer separators
 * and splits at the first separator, or at the last when reversed.
 */
package app.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathUtilTest
{
	private static String split(String path, boolean reversed)
	{
		SplitResult r = PathUtil.splitOn(path, '/', reversed);
		// String concatenation prints a null part as "null", so "null|a" means the head is null.
		return r.head + "|" + r.tail;
	}

	@Test
	void joinAndSplitAsTheirCommentsGive()
	{
		assertEquals("a/b", PathUtil.joinPath("a/", "/b", "/"));
		assertEquals("a/b", PathUtil.joinPath("a", "b", "/"));
		assertEquals("a/b", PathUtil.joinPath("a/", "b", "/"));
		assertEquals("a/b", PathUtil.joinPath("a", "/b", "/"));
		assertEquals("b", PathUtil.joinPath(null, "b", "/"));
		assertEquals("a", PathUtil.joinPath("a", "", "/"));

		assertEquals("a|b/c", split("/a/b/c/", false));
		assertEquals("/a/b|c", split("/a/b/c/", true));
		assertEquals("null|a", split("/a", true));
		assertEquals("null|a", split("a", false));
		// A path holding only separators leaves both parts null.
		assertEquals("null|null", split("//", false));
	}
}
