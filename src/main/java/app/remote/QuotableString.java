/*
 * Holds a string value with a flag that makes toString wrap it in double quotes; the value itself
 * is not escaped.
 */
package app.remote;

public class QuotableString
{
	public QuotableString(String value, boolean quoted)
	{
		this.value = value;
		this.quoted = quoted;
	}

	public boolean isQuoted()
	{
		return quoted;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		if(quoted)
			return "\"" + value + "\"";
		return value;
	}

	private String value;
	private boolean quoted;
}
