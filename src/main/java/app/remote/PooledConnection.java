/*
 * Adapts a connection opened by the client so that a ConnectionPool can reuse it. Packets go out
 * and replies come back through the wrapped connection, while the session key and other request
 * state stay in this wrapper's base-class fields. bindTo passes this wrapper, not the wrapped
 * connection, as the connection being bound.
 */
package app.remote;

import arc.mf.client.ServerClient;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;

/**
 * A wrapper for an acquired connection. On disconnect without closing the session it returns itself to the pool.
 *
 */
class PooledConnection extends AbstractServerConnection {

    private ConnectionPool pool;
    private AbstractServerConnection wrapped;
    
    public PooledConnection(ConnectionPool pool, AbstractServerConnection wrapped) {
        super(pool.getClient());
        this.pool = pool;
        this.wrapped = wrapped;
    }
    
    /**
     * Return the wrapped (acquired) connection.  
     */
    public AbstractServerConnection getWrapped() {
        return this.wrapped;
    }

    @Override
    protected MessageReader getReplyReader() {
        return wrapped.getReplyReader();
    }

    @Override
    protected void sendPacket(MessageBody body, NumericWriter progressListener) {
        wrapped.sendPacket(body, progressListener);       
    }
    
    @Override
    protected void bindTo(AbstractServerConnection to, boolean reuse) throws ServerClient.ExAuthenticationFailure,
                                                              ServerClient.ExNoLicence,
                                                              ServerClient.ExNotAuthorized,
                                                              ServerClient.ExNotConnected,
                                                              ServerClient.ExServer,
                                                              ServerClient.ExSessionInvalid,
                                                              XmlDoc.ExInvalidPathSyntax,
                                                              ExSyntaxError,
                                                              IOException {
        wrapped.bindTo(this, reuse);
    }
    
    @Override
    protected void handleDisconnect(boolean closeSession) throws IOException {
        // Disconnecting without closing the session pushes this wrapper, session and all, back
        // onto the pool's idle stack for the next acquire. Closing the session instead disconnects
        // the wrapped connection, and the wrapper never goes back to the pool.
        if (closeSession) {
            wrapped.handleDisconnect(true);
        } else {
            pool.release(this);
        }
    }
    
}
