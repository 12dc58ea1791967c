/*
 * Holds one Utf8Codec shared by every instance as a static decoder.
 */
package arc.nxml;

import app.remote.Utf8Codec;

public class XmlUTF8Reader
{
    private static final Utf8Codec decoder = new Utf8Codec();
}
