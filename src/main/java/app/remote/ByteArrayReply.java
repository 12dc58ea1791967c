/*
 * Presents len bytes of data, starting at offset, as an Attachment.
 */
package app.remote;

import java.io.IOException;

public class ByteArrayReply extends Attachment
{
  public ByteArrayReply(byte[] data, int offset, int len) throws IOException
  {
    super(null, new ByteArraySource(data, offset, len), null);
  }
}
