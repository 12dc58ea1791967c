/*
 * Reads an HTTP head from an HttpStreamReader and checks its start line, headers and
 * Content-Length. It then returns the headers with the reader's stream in an HttpRequest, and the
 * body is read from that stream.
 */
package app.remote;

import arc.http.HttpRequest;
import arc.network.Network;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class HttpRequestParser
{

    /**
     * Parses a status line ("HTTP/1.1 200 OK") or a request line ("POST /path HTTP/1.1"), then the
     * headers up to the blank line. Repeated headers are joined with ", ". Returns null when the
     * stream is already at its end.
     */
    public static HttpRequest parse(HttpStreamReader reader)
        throws IOException
    {
        String line = reader.readLine();
        if (line == null) {
            return null;
        }

        // A limit of 3 keeps a reason phrase that has spaces, as in "404 Not Found", together in
        // the last part.
        String[] parts = line.split(" ", 3);
        boolean valid;
        if (parts[0].startsWith("HTTP/")) {
            valid = parts.length >= 2 && parts[1].matches("[0-9]{3}");
        }
        else {
            valid = parts.length == 3 && parts[2].startsWith("HTTP/");
        }

        if (!valid) {
            throw new IOException("Invalid HTTP start line: " + line);
        }

        // Case-insensitive keys put "content-length" and "Content-Length" in one entry, so their
        // values are joined.
        Map<String,String> headers = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);

        line = reader.readLine();
        while (line != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new IOException("Invalid HTTP header: " + line);
            }

            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            String previous = headers.get(name);
            headers.put(name, (previous == null) ? value : previous + ", " + value);

            line = reader.readLine();
        }

        // The stream ended before the blank line that closes the head.
        if (line == null) {
            throw new Network.ExEOS();
        }

        String length = headers.get("Content-Length");
        // At most 18 digits keeps the number below the long range, since 999999999999999999 fits
        // in a long.
        if (length != null && !length.matches("[0-9]{1,18}")) {
            throw new IOException("Invalid HTTP Content-Length: " + length);
        }

        return new HttpRequest(headers, reader.getInputStream());
    }

}
