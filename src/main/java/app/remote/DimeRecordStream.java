/*
 * Presents one DIME record as a DataSource: length and reads go straight to the record, and close
 * skips whatever of the record is still unread, so the underlying input reaches the next record.
 */
package app.remote;

import arc.message.DimeRecord;
import arc.network.Network;

import java.io.IOException;

class DimeRecordStream
    extends DataSource
{

    private DimeRecord record;


    public DimeRecordStream(DimeRecord record)
    {
        super();
        this.record = record;
    }


    @Override
    public long length()
    {
        if (record == null) {
            return 0;
        }

        return record.getLength();
    }


    @Override
    public void close()
        throws IOException
    {
        // The record is dropped after it is discarded, so a second close does nothing and length
        // then reports 0.
        try {
            if (record != null) {
                record.discard();
                record = null;
            }
        }
        catch (Throwable t) {
            throw new IOException(t.getMessage());
        }
    }


    @Override
    public int read()
        throws IOException
    {
        return record.read();
    }


    @Override
    public int read(byte[] buffer, int pos, int size)
        throws Network.ExIO
    {
        try {
            return record.read(buffer, pos, size);
        }
        catch (IOException e) {
            throw new Network.ExIO(e.getMessage());
        }
    }

}
