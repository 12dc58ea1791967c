package arc.mf.client;

import app.remote.AbstractServerConnection;
import app.remote.AbstractXmlWriter;
import app.remote.MessagePart;
import app.remote.MessageReader;
import arc.exception.ThrowableUtil;
import arc.network.Network;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A server that connections are made to, with the settings and exceptions shared by all of its
 * connections.
 */
public abstract class ServerClient {

    /**
     * Off: nothing in this client turns request tracing on.
     */
    private static final boolean tracing = false;
    /**
     * Off: logon does not look up or store session keys unless this is on.
     */
    private static final boolean sessionCacheEnabled = false;
    /**
     * Off: connections do not share the session of an earlier bound connection.
     */
    private static final boolean sessionReuseEnabled = false;
    /**
     * None: logon writes only the standard fields.
     */
    private static final LogonExtension logonExtension = null;
    /**
     * Session keys by client id (domain, user and connection id).
     */
    private static final Map<String, String> sessions = new HashMap<String, String>();

    /**
     * Extra content written at the start of every logon request.
     */
    public interface LogonExtension {
        void write(AbstractXmlWriter w) throws IOException;
    }

    /**
     * Create a new connection to the server; the caller logs it on.
     */
    public abstract AbstractServerConnection newConnection() throws IOException;

    /**
     * Open a connection for a connection pool.
     */
    public abstract AbstractServerConnection openConnection() throws IOException;

    /**
     * The host name of the server, sent with each logon.
     */
    public abstract String hostName();

    public static boolean isTracing() {
        return tracing;
    }

    public static boolean isSessionCacheEnabled() {
        return sessionCacheEnabled;
    }

    public static boolean isSessionReuseEnabled() {
        return sessionReuseEnabled;
    }

    /**
     * Return the session key cached for the client id, or null.
     */
    public static String cachedSession(String clientId) {
        synchronized (sessions) {
            return sessions.get(clientId);
        }
    }

    /**
     * Cache the session key for the client id, replacing any earlier one.
     */
    public static void cacheSession(String clientId, String sessionKey) {
        synchronized (sessions) {
            sessions.put(clientId, sessionKey);
        }
    }

    /**
     * Return the logon extension, or null if there is none.
     */
    public static LogonExtension logonExtension() {
        return logonExtension;
    }

    /**
     * Read and close up to n parts that are left in the reader, so the reply is consumed. A reader
     * that fails while doing so is left as it is.
     */
    public static void discardOutputs(int n, MessageReader reader) {
        try {
            for (int i = 0; i < n && reader.hasMore(); i++) {
                MessagePart part = reader.nextPart();
                if (part == null) {
                    break;
                }
                part.close();
            }
        }
        catch (Throwable t) {
            ThrowableUtil.rethrowIfError(t);
        }
    }

    /**
     * Close the source, ignoring any failure.
     */
    public static void closeQuietly(Closeable source) {
        if (source == null) {
            return;
        }
        try {
            source.close();
        }
        catch (Throwable t) {
            ThrowableUtil.rethrowIfError(t);
        }
    }

    /**
     * The connection has no session.
     */
    public static class ExNotConnected extends Exception {
        public ExNotConnected() {
            super("Not connected: there is no session. Log on first.");
        }
    }

    /**
     * The server refused the credentials.
     */
    public static class ExAuthenticationFailure extends Exception {
        public ExAuthenticationFailure() {
            super("Authentication failure: the domain, user or password is not valid.");
        }
    }

    /**
     * The server has no licence for the request.
     */
    public static class ExNoLicence extends Exception {
        public ExNoLicence(String message) {
            super(message);
        }
    }

    /**
     * The user is not allowed to run the service.
     */
    public static class ExNotAuthorized extends Exception {
        public ExNotAuthorized(String error) {
            super(error);
        }
    }

    /**
     * The session has ended or is not known to the server.
     */
    public static class ExSessionInvalid extends Exception {
        public ExSessionInvalid() {
            super("Session invalid: the session has expired or is not known to the server.");
        }
    }

    /**
     * An error reply from the server, with the server's exception class and its cause chain.
     */
    public static class ExServer extends Exception {
        private final String service;
        private final String error;
        private final String serverClass;
        private final String stack;

        public ExServer(String service, String error, String serverClass, String message, String stack, Throwable cause) {
            super(message == null ? error : message, cause);
            this.service = service;
            this.error = error;
            this.serverClass = serverClass;
            this.stack = stack;
        }

        /**
         * The server's exception class name, or an empty string if the reply did not give one.
         */
        public String getServerClass() {
            return serverClass == null ? "" : serverClass;
        }

        public String getError() {
            return error;
        }

        @Override
        public String toString() {
            return "call to service '" + service + "' failed: " + getMessage()
                    + (stack == null ? "" : "\n" + stack);
        }
    }

    /**
     * The transport failed in a way that sending the request again, on a new channel, may mend.
     */
    public static class ExRetry extends Network.ExIO {
        public ExRetry(Throwable cause) {
            super(cause.getMessage());
            initCause(cause);
        }
    }

    /**
     * The reply had a number of outputs that the request did not allow.
     */
    public static class ExOutputMismatch extends Exception {
        public ExOutputMismatch(String service, int n, int expected) {
            super("Service '" + service + "' returned " + n + " output(s), expected " + expected + ".");
        }

        public ExOutputMismatch(String service, int min, int max, int n) {
            super("Service '" + service + "' returned " + n + " output(s), expected between " + min + " and " + max + ".");
        }
    }
}
