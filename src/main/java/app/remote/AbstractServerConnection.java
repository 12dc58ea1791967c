package app.remote;

import arc.mf.client.ServerClient;
import arc.network.Network;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Base server connection. Contains the non transport specific code to send requests and receive responses
 * to the server.
 *
 */
public abstract class AbstractServerConnection {

    private ServerClient client;
    private String sessionKey;
    private long sessionId;
    /**
     * -1 until a logon reply sets it; pingIfIdle does nothing while it is -1.
     */
    private int sessionTimeout = -1;
    /**
     * -1 means no request has been timed yet, so the first execute only records the time.
     */
    private long lastPingTime = -1;
    /**
     * Null means no listeners; request and response XML are only reported when it is non-null.
     */
    private Vector listeners = null;
    /**
     * Shared by every request on this connection and reset at the start of buildRequestXml, so its
     * contents are only valid until the next build.
     */
    private PooledStringWriter requestWriter = new PooledStringWriter();
    private NumericWriter progressListener;
    /**
     * Guards sessionKey and credentials so that fork reads a matching pair while logon writes
     * them.
     */
    private Object lock = new Object();
    private Credentials credentials;
    private boolean connected;
    private int pendingCount;
    
    /**
     * Constructor ..
     */
    public AbstractServerConnection(ServerClient client) {
        super();
        
        this.client = client;
        this.sessionKey = null;
        this.progressListener = null;
        this.pendingCount = 0;
    }
    
    /**
     * Set the progress listener for large uploads/downloads.
     * 
     * @param progressListener the progress listener to set. If null then no progress listening is
     *            performed.
     */
    public void setProgressListener(NumericWriter progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Run disconnect - implicitly also closing session.
     */
    public void close() throws IOException {
        disconnect(true);
    }

    /**
     * Run disconnect.
     * 
     * @param closeSession
     *            Also close the session.
     */
    public void disconnect(boolean closeSession) throws IOException {
        handleDisconnect(closeSession);
    }

    /**
     * Test and return connection state.
     */
    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Get the current session's timeout in milliseconds.
     * @return -1 if not set, else session timeout
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Force a session key.
     */
    public synchronized void setSessionKey(String s) {
        // A non-null key takes the session-key branch of logon: no logon request is sent,
        // credentials are cleared to null, and bindTo runs with reuse true.
        logon(s, (Credentials)null);
    }

    /**
     * Log on with a domain, user and password, starting a new session on this connection.
     */
    public void logon(String domain, String user, String password) {
        logon(null, new Credentials(domain, user, password));
    }

    /**
     * Create a fork, with same credentials and session.
     * 
     * @param shareSession
     *            if true then fork will preserve and share the same session. If false then a new session will be
     *            created for the fork that will have the same credentials.
     */
    public AbstractServerConnection fork(boolean shareSession) throws ServerClient.ExNotConnected, IOException {
        String s;
        Credentials credentials;
        // Key and credentials are read together under the lock, so the fork never gets one from
        // before a logon and the other from after it.
        synchronized (lock) {
            // A new session needs credentials, which a key set directly does not bring.
            if (sessionKey == null || (!shareSession && this.credentials == null)) {
                throw new ServerClient.ExNotConnected();
            }
            // A null key makes the fork log on again with the copied credentials instead of
            // sharing the session.
            s = shareSession ? sessionKey : null;
            credentials = this.credentials == null ? null : new Credentials(this.credentials);
        }
        AbstractServerConnection f = client.newConnection();
        try {
            f.logon(s, credentials);
        }   
        catch (Throwable e) {
            // A failed logon closes the new connection and its session before rethrowing, so no
            // unusable fork is returned.
            f.close();
            throw e;
        }
        // The listener is only shared once logon has succeeded.
        f.setProgressListener(progressListener);
        return f;
    }  

    /**
     * A simple service execution method.
     */
    public XmlElement execute( String service, String args )
        throws ServerClient.ExAuthenticationFailure,
               ServerClient.ExNoLicence,
               ServerClient.ExNotAuthorized,
               ServerClient.ExNotConnected,
               ServerClient.ExServer,
               ServerClient.ExSessionInvalid,
               IOException {
        return execute( service, args, (Attachment) null, (OutputHandler) null );
    }

    /**
     * Execute a single-target. No outputs expected.
     * @param target Target server or null for default behaviour
     */
    public XmlElement execute( ServiceTarget target, String service, String args )
        throws ServerClient.ExAuthenticationFailure,
               ServerClient.ExNoLicence,
               ServerClient.ExNotAuthorized,
               ServerClient.ExNotConnected,
               ServerClient.ExServer,
               ServerClient.ExSessionInvalid,
               IOException {
        return execute( target, service, args, (Attachment) null, (OutputHandler) null );
    }

    /**
     * A simple service execute method with just one optional input.
     */
    public XmlElement execute( String service, String args, Attachment input, OutputHandler outputHandler )
        throws ServerClient.ExAuthenticationFailure,
               ServerClient.ExNoLicence,
               ServerClient.ExNotAuthorized,
               ServerClient.ExNotConnected,
               ServerClient.ExServer,
               ServerClient.ExSessionInvalid,
               IOException {
        Vector v = null;
        if ( input != null ) {
            v = new Vector(1);
            v.add( input );
        }
        return execute( service, args, v, outputHandler );
    }

    /**
     * Execute a single-target. Single optional input.
     * @param target Target server or null for default behaviour
     */
    public XmlElement execute( ServiceTarget target, String service, String args, Attachment input, OutputHandler outputHandler )
            throws ServerClient.ExAuthenticationFailure,
                   ServerClient.ExNoLicence,
                   ServerClient.ExNotAuthorized,
                   ServerClient.ExNotConnected,
                   ServerClient.ExServer,
                   ServerClient.ExSessionInvalid,
                   IOException {
        Vector v = null;
        if ( input != null ) {
            v = new Vector(1);
            v.add( input );
        }
        return execute( target, service, args, v, outputHandler );
    }

    /**
     * Execute a service.
     *
     * @param service      The service to invoke including prefix.
     * @param args         The XML arguments, or null if no args. The arguments must have
     *                     an enclosing &lt;args&gt; ... &lt;/args&gt; pair.
     * @param inputs       A collection of one or more attachment objects to send to the
     *                     server with the arguments, or null if no attachments are to be sent.
     * @param outputHandler Object to receive result attachments, including optional back-reference
     *                     output. If the service is not expecting any outputs then this may be null.
     */
    public XmlElement execute(String service,
                              String args,
                              Vector inputs,
                              OutputHandler outputHandler)
            throws ServerClient.ExAuthenticationFailure,
                   ServerClient.ExNoLicence,
                   ServerClient.ExNotAuthorized,
                   ServerClient.ExNotConnected,
                   ServerClient.ExServer,
                   ServerClient.ExSessionInvalid,
                   IOException {
        return execute(null, service, args, inputs, outputHandler);
    }

    /**
     * Execute a simple service to 1 or more targets. You can choose what to do when multiple targets are selected.
     *
     * @param target     Target server(s) or null for default behaviour
     * @param service    The service to invoke including prefix.
     * @param args       The XML arguments, or null if no args. The arguments must have
     *                   an enclosing &lt;args&gt; ... &lt;/args&gt; pair.
     * @param inputs     A collection of one or more attachment objects to send to the
     *                   server with the arguments, or null if no attachments are to be sent.
     * @param outputHandler Object to receive result attachments, including optional back-reference
     *                   output. If the service is not expecting any outputs then this may be null.
     */
    public synchronized XmlElement execute( ServiceTarget target,
                                            String service,
                                            String args,
                                            List inputs,
                                            OutputHandler outputHandler )
                throws ServerClient.ExAuthenticationFailure,
                       ServerClient.ExNoLicence,
                       ServerClient.ExNotAuthorized,
                       ServerClient.ExNotConnected,
                       ServerClient.ExServer,
                       ServerClient.ExSessionInvalid,
                       IOException {
        // Only system.logon may run without a session key, since logon is how the key is obtained.
        if ( sessionKey == null && !service.equals("system.logon") ) {
            throw new ServerClient.ExNotConnected();
        }

        // Pooled writer for the args; it is released in the finally on every path.
        PooledStringWriter sw = WriterPool.acquire();
        try {
            // The ping runs before this request is sent. Its own nested execute finds lastPingTime
            // just updated and does not ping again.
            pingIfIdle();

            // The given args are placed inside an args element.
            sw.push( "args" );
            sw.addXml( args );
            sw.pop();
    
            int minOutputs, maxOutputs;
            // With no handler both limits are 0, so any attachment in the reply is an output
            // mismatch.
            if ( outputHandler == null ) {
                minOutputs = maxOutputs = 0;
            }
            else {
                minOutputs = outputHandler.getMinOutputs();
                maxOutputs = outputHandler.getMaxOutputs();
            }

            // onSend only runs when tracing is on.
            if (ServerClient.isTracing()) {
                onSend(service, sw.getContents(), inputs == null ? 0 : inputs.size(), minOutputs, maxOutputs);
            }

            // Attachment sources are closed by the time this returns, whatever the outcome.
            ServiceReply reply = sendWithRetries(target, service, sw.getContents(), inputs, minOutputs, maxOutputs);

            // On failure the reader is closed and close errors are dropped, so the original error
            // is the one rethrown. On success the reader stays open.
            try {
                receiveAttachments(service, reply.reader, reply.attachments, outputHandler, minOutputs, maxOutputs);
            }
            catch (Throwable e) {
                // Close the reader on failure.
                try {
                    reply.reader.drain();
                }
                catch (Throwable e1) {}
                throw e;
            }
            return reply.result;
        }
        catch (ServerClient.ExServer ex) {
            // Known server exception classes, matched by name ignoring case, become the matching
            // client exception types. Any other server error is rethrown unchanged.
            String s = ex.getServerClass();
            if ( s.equalsIgnoreCase( "arc.mf.server.Session$ExSessionInvalid" ) ) {
                throw new ServerClient.ExSessionInvalid();
            }
            else if ( s.equalsIgnoreCase( "arc.mf.authentication.Authentication$ExFailure" ) ) {
                 throw new ServerClient.ExAuthenticationFailure();
            }
            else if ( s.equalsIgnoreCase( "arc.mf.server.Actor$ExNotAuthorized" ) ) {
                throw new ServerClient.ExNotAuthorized(ex.getError());
            }
            else if ( s.equalsIgnoreCase( "arc.mf.licence.Licence$ExNoLicence" ) ) {
                throw new ServerClient.ExNoLicence(ex.getMessage());
            }
            else {
                throw ex;
            }
        }
        finally {
            WriterPool.release(sw);
        }
    }   

    /**
     * Keeps the session alive by pinging when the gap since the previous request reaches the
     * session timeout less 60 s. Example: a timeout of 600000 ms gives a ping after 540000 ms
     * idle; a timeout under 60000 ms gives a 1000 ms threshold.
     */
    private void pingIfIdle() throws ServerClient.ExAuthenticationFailure,
                                     ServerClient.ExNoLicence,
                                     ServerClient.ExNotAuthorized,
                                     ServerClient.ExNotConnected,
                                     ServerClient.ExServer,
                                     ServerClient.ExSessionInvalid,
                                     IOException {
        int timeout = getSessionTimeout();
        if (timeout != -1) {
            // Ping if idle for more than timeout - 60 seconds
            int pingTO = timeout - 60 * 1000;
            pingTO = pingTO < 0 ? 1000 : pingTO;  // Unless stupid small
            long t = System.currentTimeMillis();
            // Every call resets the time, so idleness is measured from the previous request, ping
            // or not.
            if (lastPingTime == -1) {
                lastPingTime = t; // First one              
            } else {
                if (t - lastPingTime >= pingTO) {
                    // Set before the ping so that the nested execute, which calls this again, sees
                    // no idle gap and does not recurse.
                    lastPingTime = t;
                    execute("server.ping", null, (Attachment)null, (OutputHandler)null);
                } else {
                    lastPingTime = t;
                }
            }
        }
    }

    /**
     * Server ping with optional size of attachment to test streaming/performance.
     * 
     * @param size Size of attachment, 0 if none
     * 
     * @return result node of ping
     */
    public XmlElement ping(long size) throws ServerClient.ExAuthenticationFailure,
                                     ServerClient.ExNoLicence,
                                     ServerClient.ExNotAuthorized,
                                     ServerClient.ExNotConnected,
                                     ServerClient.ExServer,
                                     ServerClient.ExSessionInvalid,
                                     IOException {
        // A size of 0 or below sends no attachment.
        Attachment att = null;
        if (size > 0) {
            att = new Attachment("data", new LongData(size), (String)null);
        }
        return execute("server.ping", null, att, (OutputHandler)null);
    }
    
    /**
     * Return an extra identifier for the session cache key (if any). 
     */
    protected String getClientId() {
        return null;
    }
    
    /**
     * Called after logon. The default implementation does nothing. 
     * 
     * @param to The connection being bound.
     * @param reuse True if an existing session key was supplied.
     */
    protected void bindTo(AbstractServerConnection to, boolean reuse) throws ServerClient.ExAuthenticationFailure,
                                                              ServerClient.ExNoLicence,
                                                              ServerClient.ExNotAuthorized,
                                                              ServerClient.ExNotConnected,
                                                              ServerClient.ExServer,
                                                              ServerClient.ExSessionInvalid,
                                                              XmlDoc.ExInvalidPathSyntax,
                                                              ExSyntaxError,
                                                              IOException {
    }
    
    /**
     * Send the message packet to the server
     * 
     * @param body The message body
     * 
     * @param progressListener Progress listener, may be null
     */
    protected abstract void sendPacket(MessageBody body, NumericWriter progressListener);
    
    /**
     * Return the message reader for the reply
     * 
     * @return MessageReader
     */
    protected abstract MessageReader getReplyReader();

    /**
     * Handle disconnect. The default implementation does nothing.
     * 
     * @param closeSession Also close session.
     */
    protected void handleDisconnect(boolean closeSession) throws IOException {
    }
    
    /**
     * Intercept requests, before they are sent. The default implementation does nothing.
     * @param service Service name
     * @param xml The request XML
     * @param nAttachments Number of input attachments
     * @param minOutputs Minimum number of outputs
     * @param maxOutputs Maximum number of outputs
     */
    protected void onSend(String service, String xml, int nAttachments, int minOutputs, int maxOutputs) {
    }
   
    /**
     * Logon via credentials.  
     * 
     * @param s The session key, or null to log on with the credentials.
     * @param c The credentials. Used for the logon when the session key is null.
     */
    @SneakyThrows
    private synchronized String logon( String s, Credentials c ) {
        // reuse ends up true only when a session key was supplied; it becomes the reuse flag of
        // bindTo.
        boolean reuse;
        // On this branch c must be non-null, because its domain, user and password are read.
        if (s == null) {
            reuse = false;
            String clientId = null;
            if (ServerClient.isSessionCacheEnabled()) {
                // Look up a cached session for the domain, user and client id.
                clientId = c.getDomain() + c.getUser();
                if (getClientId() != null) {
                    clientId += getClientId();
                }
                // A cached key, if found, is sent as sid below, and the credentials are still sent
                // with it.
                s = ServerClient.cachedSession(clientId);
            }
           
            PooledStringWriter w = WriterPool.acquire();
            try {
                // Any logon extension is written before the standard fields.
                if (ServerClient.logonExtension() != null) {
                    ServerClient.logonExtension().write(w);
                }
                w.add("host", client.hostName());
                w.add("domain", c.getDomain());
                w.add("user", c.getUser());
                w.add("password", c.getPassword());
                if (s != null) {
                    w.add("sid", s);
                }
                
                // Runs while sessionKey may still be null; execute lets system.logon through.
                XmlElement xe = execute( "system.logon", w.getContents(), (Attachment) null, (OutputHandler) null );
                // A missing or malformed session field is rethrown as a protocol error.
                synchronized (lock) {
                    try {
                        sessionKey = xe.value( "session" );
                        sessionId = xe.longValue("session/@id");
                        // The timeout attribute is multiplied by 1000 to get milliseconds, e.g.
                        // 600 becomes 600000.
                        sessionTimeout = xe.intValue("session/@timeout", 10 * 60) * 1000;
                        credentials = c;
                    }
                    catch (Throwable e) {
                        throw new Exception("Protocol error: The server is not sending the right type of reply XML: Error: " + e.getMessage());
                    }
                }
                // Logon counts as activity, so the next request does not ping straight away.
                lastPingTime = System.currentTimeMillis();         
                if (clientId != null) {
                    // The returned key is cached under the same id that was used for the lookup.
                    ServerClient.cacheSession(clientId, sessionKey);
                }
            }
            finally {
                WriterPool.release (w);
            }
        }
        else {
            // Session key logon.
            reuse = true;
            synchronized (lock) {
                // No request is sent here; the key is only used by later requests.
                sessionKey = s;
                credentials = c;
            }
        }
         
        // Runs on both branches; reuse is true only when the caller supplied the key.
        bindTo(this, reuse);

        return sessionKey;
    }

    /**
     * Build request XML from invocation parameters.
     * 
     * @param target Server target
     * @param service Service name
     * @param args Arguments XML
     * @param inputs Input attachments
     * @param minOutputs Min expected outputs
     * @param maxOutputs Max expected outputs
     * 
     * @return The request XML
     */
    @SneakyThrows
    protected String buildRequestXml(ServiceTarget target, 
                                     String service,
                                     String args,
                                     List inputs,
                                     int minOutputs,
                                     int maxOutputs) {
        // The shared writer is reset here, so two builds on one connection must not overlap;
        // execute is synchronized for that.
        requestWriter.reset();
        requestWriter.push("request");
        // A null target, or no named server with distribution mode 1, sends a plain request. A named
        // target ignores the distribution mode.
        if (target == null || (target.getTarget() == null && target.getDistributionMode() == 1)) {
            // Attribute arrays hold alternating name and value entries.
            requestWriter.pushWithAttributes("service", new String[] { "name", service, "session", sessionKey,
                    "data-out-min", String.valueOf(minOutputs), "data-out-max", String.valueOf(maxOutputs) });
        } else {
            if (target.getTarget() == null) {
                // Server distribution
                String d = (target.getDistributionMode() == 2) ? "distributed-first" : "distributed-all";
                requestWriter.pushWithAttributes("service", new String[] { "emode", d, "name", service, "session", sessionKey,
                     "data-out-min", String.valueOf(minOutputs), "data-out-max", String.valueOf(maxOutputs) });                
            } else {
                // Located server
                requestWriter.pushWithAttributes("service", new String[] { "target",  target.getTarget(),  "name", service, "session", sessionKey,
                        "data-out-min", String.valueOf(minOutputs), "data-out-max", String.valueOf(maxOutputs) });
            }
        }               
        requestWriter.insertXml(args, false);
        if (inputs != null) {
            for (int i = 0; i < inputs.size(); i++) {
                Attachment att = (Attachment) inputs.get(i);
                // A null source means an earlier send already closed it. sendWithRetries closes
                // all sources after each send, so an Attachment cannot be reused in a second
                // execute.
                if (att.getSource() == null) {
                    throw new Exception("Input closed before send/resend to server - try again.");
                }
                requestWriter.push("attachment");
                // The size is the source length at build time. Entries follow the order of inputs,
                // matching the parts added in sendWithRetries.
                requestWriter.addLong("size", att.getSource().length());
                if (att.getPath() != null) {
                    requestWriter.add("source", att.getPath());
                }
                requestWriter.pop();
            }
        }
        requestWriter.pop();

        String xml = requestWriter.getContents();
        // Listeners receive the full request XML, session key included.
        if (listeners != null) {
            for (ResponseListener l : (Vector<ResponseListener>)listeners) {
                l.onRequest(xml);
            }
        }
        return xml;
    }

    /**
     * Sends the request, retrying once when the transport throws ServerClient.ExRetry. Attachment
     * sources are closed afterwards in every case.
     */
    @SneakyThrows
    private ServiceReply sendWithRetries(ServiceTarget target,
                                         String service,
                                         String args,
                                         List inputs,
                                         int minOutputs,
                                         int maxOutputs) {
        ServiceReply reply = null;
        // Built once and resent unchanged on retry, so the sizes in it come from the first
        // attempt. A retry is refused if any size has changed.
        String xml = buildRequestXml(target, service, args, inputs, minOutputs, maxOutputs);
        try {
            int tries = 2; // Up to 2 attempts
            while (tries > 0) {
                try {                    
                    MessageBody body = new MessageBody();
                    
                    int encoding = isConnected() ? 2 : 1;
                    body.add(new MessagePart(1, "text/xml", new StringDataSource(xml, "UTF-8"), encoding));
                    if (inputs != null) {
                        long tSize = 0;
                        for (int i = 0; i < inputs.size(); i++) {
                            Attachment att = (Attachment) inputs.get(i);
                            // Parts are added in the same order as the attachment entries in the
                            // XML.
                            body.add(new MessagePart(1, att.getName(), att.getSource(), 1));
                            tSize += att.getSource().length();
                        }
                    }
                    // A send failure is held back while a reply reader is still requested.
                    Throwable sendError = null;
                    try {
                        sendPacket(body, progressListener);
                    }
                    catch (Throwable t) {
                        sendError = t;
                    }
                    // A retry request goes straight to the retry handler.
                    if (sendError instanceof ServerClient.ExRetry) {
                        throw sendError;
                    }
                    try {
                        reply = new ServiceReply();
                        reply.reader = getReplyReader();
                    }
                    catch (Throwable t) {
                        // ExRetry from the reader always leads to a retry. Otherwise a send error,
                        // if there is one, takes precedence over the reader error.
                        if (t instanceof ServerClient.ExRetry || sendError == null) {
                            throw t;
                        }
                        throw sendError;
                    }
                    // The send failed but a reader was obtained; the send error still wins.
                    if (sendError != null) {
                        throw sendError;
                    }
                    tries = 0;
                } catch (ServerClient.ExRetry e) {
                    // Can we actually retry? Not if any of the attachment streams have changed size.
                    if (inputs != null) {
                        for (int i = 0; i < inputs.size(); i++) {
                            Attachment att = (Attachment) inputs.get(i);
                            // Sources are rewound before the size check; non-seekable sources keep
                            // their position.
                            att.rewind();
                            if (att.isSizeChanged()) {
                                throw e;
                            }
                        }
                    }
                    // After a second ExRetry the loop ends with no reader, and parseReply reports
                    // that no data came back.
                    tries--;
                }
            }
        } finally {
            // Close attachment sources
            if (inputs != null) {
                // Closed after the last attempt, success or failure; the caller's Attachment
                // objects cannot be sent again afterwards.
                for (int i = 0; i < inputs.size(); i++) {
                    Attachment att = (Attachment) inputs.get(i);
                    att.closeSource();
                }
            }
        }
        return parseReply(service, reply);
    }
    
    /**
     * Parse the reply and return the extracted stuff.
     * 
     * @param service Service name
     * @param reply The reply so far
     */
    @SneakyThrows
    protected ServiceReply parseReply(String service, ServiceReply reply) {
        // Covers a send that never produced a reader, including retries that ran out.
        if (reply == null || reply.reader == null) {
            throw new Network.ExIO("Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
        }
        try {
            XmlDoc doc = new XmlDoc();
            // The first part must be the reply XML, plain or gzip, decoded as UTF-8. Any later
            // parts are the output attachments.
            MessagePart part = reply.reader.nextPart();
            if (part == null) {
                throw new Network.ExIO("Request failed to return any data. The server may have a problem and/or the connection may have been closed unexpectedly.");
            }
            try {
                String type = part.getContentType();
                InputStream is;
                if (type.equalsIgnoreCase("text/xml")) {
                    is = part.getStream();
                } else if (type.equalsIgnoreCase("application/x-gzip")) {
                    is = new GZIPInputStream(part.getStream());
                } else {
                    throw new Exception("Protocol error: expected XML reply packet to be first packet of type text/xml or application/x-gzip. Found " + type);
                }
                doc.parse(new InputStreamReader(is, "UTF-8"));
            } finally {
                // The XML part is released once parsed, even on failure.
                part.close();
            }       
            if (listeners != null) {
                for (ResponseListener l : (Vector<ResponseListener>)listeners) {
                    // Listeners get the parsed document turned back into a string, not the raw
                    // bytes.
                    l.onResponse(doc.toString());
                }
            }             
            XmlElement xe = doc.getDoc();
            if (!xe.getName().equalsIgnoreCase("response")) {
                throw new Exception("Protocol error: expected 'response' node in response, found " + xe.qualifiedName());
            }

            // Check for reply child of response.  
            xe = xe.element("reply");
            if (xe == null || !xe.getName().equalsIgnoreCase("reply")) {
                throw new Exception("Protocol error: expected 'reply' node in message response, found "
                        + (xe == null ? null : xe.qualifiedName()));
            }
            // An error reply becomes a server exception, which execute may map to a more specific
            // type.
            if (xe.attribute("type").getValue().equals("error")) {
                throw parseServerException(service, xe);
            }
            
            reply.result = xe.element("result");
            // Attachment descriptor elements; receiveAttachments uses them for the packet count
            // and sizes when the reader cannot supply them.
            reply.attachments = xe.elements("attachment");
            if (reply.result == null) {
                throw new Exception("Protocol error: reply is missing result node");
            }
        }
        catch (Throwable e) {
            // On any failure here the reader is closed before rethrowing.
            reply.reader.drain();
            throw e;
        }
        return reply;
    }

    /**
     * Builds the cause chain recursively, innermost cause first. sclass is optional; error,
     * message and stack are read with value.
     */
    private static ServerClient.ExServer parseServerException(String service, XmlElement xe)
            throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError {
        XmlElement cause = xe.element("cause");
        ServerClient.ExServer parentException = null;
        if (cause != null) {
            parentException = parseServerException(service, cause);
        }
        return new ServerClient.ExServer(service, xe.value("error"), xe.optionalValue("sclass"),
                xe.value("message"), xe.value("stack"), parentException);
    }

    /**
     * Checks the output count against the handler's limits and hands each part to the handler. On
     * any failure the remaining outputs are drained.
     */
    @SneakyThrows
    private void receiveAttachments(String service, MessageReader reader, Collection attSpecs, OutputHandler outputHandler,
                                    int minOutputs, int maxOutputs) {
        // When an exception is thrown all dodgy attachments have to be closed.
        int nPackets = reader.getPacketCount();
        // MAX_VALUE means the reader does not know the count, so the number of descriptors is used
        // instead, or 0 if there are none.
        if (nPackets == Integer.MAX_VALUE) {
            nPackets = attSpecs == null ? 0 : attSpecs.size();
        }
        if (outputHandler == null) {
            // Unrequested outputs are drained before the mismatch is thrown.
            if (nPackets > 0) {
                ServerClient.discardOutputs(nPackets, reader);
                throw new ServerClient.ExOutputMismatch( service, nPackets, 0 );
            }
        }
        else {
            // Example: ReferenceOutputHandler has min and max of 1, so 0 or 2 outputs fail here.
            if (nPackets < minOutputs || nPackets > maxOutputs) {
                ServerClient.discardOutputs(nPackets, reader);
                throw new ServerClient.ExOutputMismatch( service, minOutputs, maxOutputs, nPackets );
            }
            outputHandler.setOutputCount(nPackets);
            if (nPackets > 0) {
                // The descriptor iterator only advances for parts of unknown length, so the nth
                // such part takes the nth descriptor's size.
                Iterator i = (attSpecs == null) ? null : attSpecs.iterator();
                while (reader.hasMore()) {
                    MessagePart part = reader.nextPart();
                    try {
                        DataSource content = part.getStream();
                        if (content.length() == -1) {
                            // Attachments whose size is not known.
                            // Use attachment descriptors to get length.
                            if (i == null) {
                                throw new Exception("Protocol error: cannot determine length of attachment (packet) and there is no attachment information.");
                            }
                            if (!i.hasNext()) {
                                throw new Exception("Protocol error: result missing any/enough attachment descriptor nodes.");
                            }
                            XmlElement descriptor = (XmlElement)i.next();

                            long sz = descriptor.longValue("size");
                            content = new SizedDataSource(part.getStream(), sz);
                            content.setMimeType(part.getContentType());
                        }
                        // Becomes true once writeLong has succeeded; the writeInt on failure is
                        // only sent after that.
                        boolean progressStarted = false;
                        try {
                            if (progressListener != null) {
                                progressListener.writeLong(2, content.length());
                            }
                            progressStarted = true;
                            if (progressListener != null) {
                                // Reads by the handler go through the progress wrapper.
                                content = new ProgressDataSource(progressListener, content, false);
                            }
                            // A false return means the handler kept the stream to read later, so the
                            // part lets go of it and the close below leaves it open.
                            if (!outputHandler.acceptAttachment(content, part.getContentType())) {
                                part.detachStream();
                            }
                        } catch (Throwable t) {
                            // The content is closed before rethrowing.
                            ServerClient.closeQuietly(content);
                            if (progressStarted && progressListener != null) {
                                progressListener.writeInt(2);
                            }
                            throw t;
                        }
                    } catch (Throwable t) {
                        // Discard the remaining outputs on failure.
                        ServerClient.discardOutputs(nPackets, reader);
                        throw t;
                    } finally {
                        // Each part is released whether or not the handler consumed it.
                        part.close();
                    }
                }
            }
        }
    }

    public NumericWriter getProgressListener() {
        return progressListener;
    }
}
