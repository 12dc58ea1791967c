/*
 * Holds an ExpandingBuffer created with size 1024 and a tag stack left null.
 */
package arc.nxml;

import app.remote.ExpandingBuffer;

import java.util.Stack;

public class XmlQBDocument
{
    private ExpandingBuffer buffer = new ExpandingBuffer( 1024 );
    private Stack tagStack = null;
}
