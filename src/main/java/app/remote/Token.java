package app.remote;

/**
 * One token read by a parser: its kind, its text and where it began. Tokens are chained through
 * next, so a ParseException can echo what followed the last good token.
 */
public class Token
{
	public int kind;
	public String image;
	public Token next;
	public int beginLine;
	public int beginColumn;
}
