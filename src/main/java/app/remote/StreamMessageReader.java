/*
 * Reads a message as a series of parts from one read-ahead input. Each part starts with a 16-byte
 * header, followed by an optional UTF-8 content type and then the payload. nextPart first closes
 * the part it handed out before, then parses the header, wraps the payload in a sized or
 * open-ended source and builds a MessagePart. The part count carried in each header decides when
 * hasMore turns false, and drain closes parts until it does.
 */
package app.remote;

import arc.network.Network;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class StreamMessageReader
    implements MessageReader
{

    private InputStream input;

    private int partsLeft;

    private Vector tags;

    private int tagIndex;

    private byte[] header;

    private boolean skipOnError = false;

    private MessagePart currentPart;

    private NumericWriter listener;

    private boolean closeAfter = false;


    public StreamMessageReader(InputStream source)
    {
        input = new ReadAheadStream(source);

        // -1: number of parts not known yet
        partsLeft = -1;
        tags = null;
        header = new byte[16];
        currentPart = null;
        listener = null;
    }


    public boolean hasMore()
    {
        // Before any header has been read the count is -1, so a first part is always attempted.
        if (partsLeft == -1) {
            return true;
        }

        if (partsLeft > 0) {
            return true;
        }

        return false;
    }


    public MessagePart nextPart()
    {
        try {
            if (!hasMore()) {
                return null;
            }

            // Whatever the caller left of the previous part is skipped first.
            if (currentPart != null) {
                currentPart.close();
            }

            // header: version (1), flags (1), payload size (8), parts left (4), content type length (2)
            readHeader();
            int offset = 0;

            byte version = HeaderEncoder.readByte(header, offset++);
            if (version != 1) {
                throw new Exception("Unsupported network protocol version (" + version + ") received from server.");
            }

            byte flags = HeaderEncoder.readByte(header, offset++);

            long size = HeaderEncoder.readLong(header, offset);
            offset += 8;
            // -1 is kept as the marker for an unknown length; any other negative size is rejected.
            if (size < -1L) {
                throw new Exception("Invalid payload size (" + size + ") received from server.");
            }

            // The count from each header replaces the previous one; when a header carries 0,
            // hasMore turns false and this part is the last one returned.
            this.partsLeft = HeaderEncoder.readInt(header, offset);
            offset += 4;

            short typeLength = HeaderEncoder.readShort(header, offset);
            offset += 2;
            if (typeLength < 0) {
                throw new Exception("Invalid content type length (" + typeLength + ") received from server.");
            }

            String contentType;
            if (typeLength == 0) {
                contentType = "content/unknown";
            }
            else {
                // A type string of up to 16 bytes reuses the header buffer, whose fields have all
                // been read by now; a longer one gets its own array.
                byte[] typeBuffer = (typeLength <= header.length)
                    ? header
                    : new byte[typeLength];

                readFully(typeBuffer, typeLength);
                contentType = new String(typeBuffer, 0, typeLength, "UTF-8");
            }

            // a size of -1 marks a payload streamed without a known length
            DataSource stream;
            if (size == -1L) {
                stream = new PassThroughStream(input);
            }
            else {
                stream = new SizedDataSource(input, size);
            }

            if (listener != null) {
                stream = new ProgressDataSource(listener, stream, true);
            }

            // flag bit 0 marks a compressed payload
            int encoding = ((flags & 1) == 1) ? 3 : 1;

            // For example, flags 0x03 has bit 0 set and gives encoding 3, which MessagePart wraps
            // in an inflater; flags 0x02 gives 1, and the payload is read unchanged.
            MessagePart part = new MessagePart(1, contentType, stream, encoding);

            if (tags != null) {
                part.setTag(tags.get(tagIndex++));
                if (tagIndex == tags.size()) {
                    tags = null;
                }
            }

            // Remembered so that the next nextPart or drain can close it before reading further.
            this.currentPart = part;

            return part;
        }
        catch (Throwable t) {
            // Any failure, checked or not, leaves through rethrow unchanged, even though nextPart
            // declares no exceptions.
            throw rethrow(t);
        }
    }


    private void readHeader()
        throws IOException
    {
        readFully(header, 16);
    }


    /**
     * Loops because a single read may return fewer bytes than asked for. Reaching end of stream
     * before len bytes raises Network.ExEOS.
     */
    private void readFully(byte[] buf, int len)
        throws IOException
    {
        int offset = 0;
        int bytesRead;

        while (offset < len) {
            bytesRead = this.input.read(buf, offset, len - offset);

            if (bytesRead == -1) {
                throw new Network.ExEOS();
            }

            offset += bytesRead;
        }
    }


    public int getRemaining()
    {
        return partsLeft;
    }


    public void setSkipOnError(boolean skipOnError)
    {
        this.skipOnError = skipOnError;
    }


    public boolean isSkipOnError()
    {
        return skipOnError;
    }


    /**
     * Unknown (Integer.MAX_VALUE) until the first header has been read.
     */
    public int getPacketCount()
    {
        return (partsLeft == -1) ? Integer.MAX_VALUE : partsLeft;
    }


    public void setCloseAfter(boolean closeAfter)
    {
        this.closeAfter = closeAfter;
    }


    public boolean closesConnection()
    {
        return closeAfter;
    }


    public void drain()
        throws IOException
    {
        // Closes the part the caller holds; the loop then reads and closes each remaining part,
        // and the extra close that nextPart makes on that part finds its stream already null.
        if (currentPart != null) {
            currentPart.close();
        }

        MessagePart part = nextPart();
        while (part != null) {
            part.close();
            part = nextPart();
        }
    }


    // rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
        throws T
    {
        // The cast to a type parameter is erased, so the original throwable is thrown as it is;
        // the RuntimeException return type only lets call sites write throw.
        throw (T)thrown;
    }

}
