/*
 * Holds a message's parts in memory and hands them out in the order they were added, using a
 * forward-only cursor. getRemaining and getPacketCount both give the number of parts nextPart has
 * not yet returned.
 */
package app.remote;

import java.util.Iterator;
import java.util.Vector;

public class MessageBody
    implements MessageReader
{

    private Vector parts = new Vector(2);

    private int position;

    private int flags = 0;

    private int mark = 0;

    private boolean closeAfter = false;


    public void add(MessagePart part)
    {
        parts.add(part);
    }


    public Iterator iterator()
    {
        return parts.iterator();
    }


    public int size()
    {
        return parts.size();
    }


    public boolean hasMore()
    {
        return position < size();
    }


    public MessagePart nextPart()
    {
        if (!hasMore()) {
            return null;
        }

        // The cursor only moves forward: with three parts added, the fourth call returns null and
        // getRemaining is 0.
        return (MessagePart)parts.elementAt(position++);
    }


    public void drain()
    {
        // Closes every part from the start of the list, including parts already handed out, and
        // carries on past a failing close.
        Iterator scan = parts.iterator();

        while (scan.hasNext()) {
            try {
                ((MessagePart)scan.next()).close();
            }
            catch (Throwable t) {
                // failures while closing a part are ignored
            }
        }
    }


    public int getRemaining()
    {
        return parts.size() - position;
    }


    /**
     * The value is not stored, so isSkipOnError always reports false.
     */
    public void setSkipOnError(boolean enabled)
    {
    }


    public boolean isSkipOnError()
    {
        return false;
    }


    public int getPacketCount()
    {
        return getRemaining();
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
