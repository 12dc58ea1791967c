package app.remote;

import java.nio.charset.Charset;

/**
 * The bytes of a text in the given charset.
 */
public class StringDataSource
    extends ByteArraySource
{

    public StringDataSource(String text, String charset)
    {
        this(text.getBytes(Charset.forName(charset)));
    }


    private StringDataSource(byte[] bytes)
    {
        super(bytes, 0, bytes.length);
    }

}
