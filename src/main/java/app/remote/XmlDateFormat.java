package app.remote;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Formats dates for XML content as an xs:dateTime in the local time zone, e.g.
 * 2024-03-01T14:05:09.250+01:00.
 */
public class XmlDateFormat
{
	public static String format(Date date)
	{
		return FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
	}

	private static final DateTimeFormatter FORMAT =
		DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
}
