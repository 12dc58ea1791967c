package app.remote;

import arc.message.DimeRecord;
import arc.network.Network;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class DataMessageReader
    implements MessageReader
{

    private DataInputStream source;

    private boolean first = true;

    private DimeRecord record = null;

    private Vector tags = null;

    private int tagIndex = 0;

    private int recordCount = -1;

    private boolean skipOnError = false;

    private NumericWriter listener = null;

    private boolean closeAfter = false;


    public DataMessageReader(DataInputStream input)
    {
        source = input;
    }


    /**
     * Before the first record is read there is always more to read. After that, the message-end
     * flag of the last record decides.
     */
    public boolean hasMore()
    {
        if (source == null) {
            return false;
        }

        if (first) {
            return true;
        }

        if (record == null) {
            return false;
        }

        return record.isMessageEnd() ? false : true;
    }


    public MessagePart nextPart()
        throws DimeRecord.ExInvalidDIMEFormat, Network.ExIO
    {
        // Whatever the caller left of the previous record is skipped first, so the source sits
        // at the next record and the end flag is final.
        if (record != null) {
            try {
                record.discard();
            }
            catch (IOException e) {
                throw new Network.ExIO(e.getMessage());
            }
        }

        if (!hasMore()) {
            return null;
        }

        try {
            record = new DimeRecord(source);
        }
        catch (IOException e) {
            // Clearing first means a failed first read ends hasMore, because record is still null
            // at that point.
            first = false;
            throw new Network.ExIO(e.getMessage());
        }

        // Only the first record has to carry the message-begin flag.
        if (first) {
            if (!record.isMessageBegin()) {
                throw new DimeRecord.ExInvalidDIMEFormat("Expected beginning of DIME record.");
            }

            first = false;
        }

        int payloadType = record.getTypeFormat();
        String contentType = record.getType();

        // DIME type formats: 0 unchanged, 1 media type, 2 URI, 3 unknown, 4 none
        switch (payloadType) {
        case 0:
            throw new DimeRecord.ExInvalidDIMEFormat("The first chunk of a record cannot be of type UNCHANGED.");

        case 1:
            payloadType = 1;
            break;

        case 2:
            payloadType = 2;
            break;

        case 3:
            throw new DimeRecord.ExInvalidDIMEFormat("Payloads of unknown type not supported.");

        // Type format 4 (none) is passed on as a media type of application/octet-stream.
        case 4:
            payloadType = 1;
            contentType = "application/octet-stream";
            break;

        // Any other type format value passes through unchanged.
        default:
            break;
        }

        DataSource payload = new DimeRecordStream(record);
        if (listener != null) {
            payload = new ProgressDataSource(listener, payload, true);
        }
        MessagePart part = new MessagePart(payloadType, contentType, payload);

        // Tags are handed out in order, one per part. The list is dropped once every tag has been
        // used.
        if (tags != null) {
            part.setTag(tags.get(tagIndex++));
            if (tagIndex == tags.size()) {
                tags = null;
            }
        }

        --recordCount;

        return part;
    }


    public void drain()
        throws DimeRecord.ExInvalidDIMEFormat, IOException
    {
        // The current record is discarded first so that the source sits at the next record before
        // the loop reads on. It is kept, as its end flag tells whether more records follow.
        if (record != null) {
            record.discard();
        }

        while (hasMore()) {
            nextPart().close();
        }
    }


    public int getRemaining()
    {
        return recordCount;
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
     * A DIME message does not announce how many records it holds.
     */
    public int getPacketCount()
    {
        return Integer.MAX_VALUE;
    }


    public void setCloseAfter(boolean closeAfter)
    {
        this.closeAfter = closeAfter;
    }


    public boolean closesConnection()
    {
        return closeAfter;
    }

}
