/*
 * Holds a reply's reader from sending, then its parsed result and attachment descriptors.
 */
package app.remote;

import java.util.Collection;

/**
 * Invocation reply state. 
 * 
 *
 */
public class ServiceReply {
    public MessageReader reader;
    public XmlElement result;
    public Collection attachments;

    protected ServiceReply() {
        // Empty
    }
}
