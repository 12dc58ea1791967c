/*
 * Pairs a payload stream with its payload type, tag and encoding. The constructor wraps the stream
 * according to the encoding, and the content type is kept on the stream itself, so getContentType
 * and getLength both read through the stream.
 */
package app.remote;

import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class MessagePart
{

    private String contentType;

    private int payloadType;

    private DataSource stream;

    private Object tag;

    private int encoding;

    private String label;



	public MessagePart(int payloadType, String contentType, DataSource payload) {
		// Encoding 1 falls to the default branch, so the payload is used unchanged.
		this(payloadType, contentType, payload, 1);
	}
  public MessagePart(int payloadType, String contentType, DataSource payload, int encoding)
  {
      // encoding 2: decoded by ContentDecoder, 3: zlib-compressed, anything else: used as is
      switch (encoding) {
          case 2 :
              payload = ContentDecoder.decode(payload);
              break;
          case 3 :
              payload = new PassThroughStream(new InflaterInputStream(payload));
              break;
          default :
              break;
      }

      stream = payload;
      // The MIME type is set after wrapping, so it is recorded on the stream that callers actually
      // read.
      stream.setMimeType(contentType);

      this.payloadType = payloadType;
      this.tag = null;
      this.contentType = null;
      this.label = null;

      this.encoding = encoding;
  }

  public String getContentType() { return this.stream.getMimeType(); }

  public int getPayloadType()
  {
    return this.payloadType;
  }

  public long getLength()
  {
    return this.stream.length();
  }

  public DataSource getStream()
  {
    return this.stream;
  }


    public void setTag(Object tag)
    {
        this.tag = tag;
    }


    public int getEncoding()
    {
        return encoding;
    }


    public void close()
        throws IOException
    {
        // Nulling the stream makes a repeated close do nothing.
        if (stream != null) {
            stream.close();
            stream = null;
        }
    }


    public void detachStream()
    {
        // Drops the reference without closing it, so the stream stays open and a later close no
        // longer touches it.
        this.stream = null;
    }

}
