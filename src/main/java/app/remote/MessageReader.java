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

}
