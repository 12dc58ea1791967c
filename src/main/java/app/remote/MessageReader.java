package app.remote;

import arc.message.DimeRecord;
import arc.network.Network;

import java.io.IOException;

/**
 * Reads a message one part at a time. drain closes the parts that remain.
 */
public interface MessageReader
{

    int getRemaining();


    boolean hasMore();


    MessagePart nextPart()
        throws DimeRecord.ExInvalidDIMEFormat, Network.ExIO;


    void drain()
        throws DimeRecord.ExInvalidDIMEFormat, IOException;


    boolean isSkipOnError();


    void setSkipOnError(boolean enabled);


    /**
     * The number of parts still to come, or Integer.MAX_VALUE where the reader cannot know it.
     */
    int getPacketCount();


    /**
     * Marks that the connection closes once this message has been read.
     */
    void setCloseAfter(boolean closeAfter);


    boolean closesConnection();

}
