package app.remote;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the lines of an HTTP head one byte at a time, so nothing past the head is taken from the
 * stream; the content then follows on getInputStream.
 */
public class HttpStreamReader
{

    private static final int MAX_LINE = 65536;

    private InputStream input;


    public HttpStreamReader(InputStream in)
    {
        input = in;
    }


    /**
     * Reads a line ended by LF (a CR before it is dropped), as ISO-8859-1 text. Returns null when
     * the stream ends before any byte of the line.
     */
    public String readLine()
        throws IOException
    {
        StringBuilder line = new StringBuilder();

        int b = input.read();
        if (b == -1) {
            return null;
        }

        while (b != -1 && b != '\n') {
            if (line.length() == MAX_LINE) {
                throw new IOException("HTTP header line longer than " + MAX_LINE + " bytes.");
            }

            line.append((char)b);
            b = input.read();
        }

        int end = line.length();
        if (end > 0 && line.charAt(end - 1) == '\r') {
            line.setLength(end - 1);
        }

        return line.toString();
    }


    public InputStream getInputStream()
    {
        return input;
    }

}
