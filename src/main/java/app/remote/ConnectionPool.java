package app.remote;

import arc.mf.client.ServerClient;

import java.io.IOException;
import java.util.Stack;

/**
 * Connection pool that minimizes connection open/close stuff. 
 * 
 *
 */
public class ConnectionPool {
    
    
    private ServerClient client;
    /**
     * Stack of released connections; the most recently released one is reused first.
     */
    private Stack idle;
    
    public ConnectionPool(ServerClient client) {
        this.client = client;
        this.idle = new Stack();
    }
    
    /**
     * Return the backing server client.
     */
    public ServerClient getClient() {
        return this.client;
    }
    
    /**
     * Acquire an idle connection from the pool or create a new pooled one and return it ready for use.
     * 
     * @return Connection
     */
    public synchronized AbstractServerConnection acquire() throws IOException {      
        
        if (this.idle.isEmpty()) {
            // A new wrapper starts without a session key of its own, around a freshly opened
            // connection.
            return new PooledConnection(this, this.client.openConnection());
        } else {        
            return (AbstractServerConnection)this.idle.pop();
        }
    }

    /**
     * Disconnect all idle connections, closing their sessions.
     */
    public synchronized void closeAll() throws IOException {
        // Only idle connections are closed; connections currently acquired are untouched.
        while (!this.idle.isEmpty()) {
            PooledConnection conn = (PooledConnection)this.idle.pop();            
            conn.getWrapped().handleDisconnect(true);
        }
    }
    
    /**
     * A simple release method for a pooled connection. Call when done, in place of 'disconnect'.
     * 
     * @param conn The pooled connection to release. Must have already been 'acquire'd by this pool.
     */
    final synchronized void release(AbstractServerConnection conn) {
        // A later acquire may hand the same object to another caller, so conn must not be used
        // after release.
        this.idle.push(conn);
    } 
}
