package arc.mf.client;

import app.remote.AbstractServerConnection;
import app.remote.CertificateHandler;
import app.remote.MessageChannel;
import app.remote.RemoteServerConnection;
import app.remote.SecurityRepositories;
import app.remote.ServerAddress;
import arc.network.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * A server reached over the network at a {@link ServerAddress}. Connections go straight to the
 * server, with no proxy.
 */
public class RemoteServer extends ServerClient {

    /**
     * The path of the service endpoint on the server.
     */
    private static final String SERVICE_PATH = "/__mflux_svc__";

    private final ServerAddress address;
    private final ChannelFactory channels = new ChannelFactory();
    /**
     * The connection whose session later pooled connections share while session reuse is on.
     */
    private AbstractServerConnection session;

    public RemoteServer(ServerAddress address) {
        this.address = address;
        Network.setHttpUrl(SERVICE_PATH);
    }

    public static ServerAddress serverAddress(RemoteServer rs) {
        return rs.address;
    }

    /**
     * The proxy to send through, or null to send straight to the server (always, here).
     */
    public static String proxy(RemoteServer rs) {
        return null;
    }

    /**
     * The proxy user; null as there is no proxy.
     */
    public static String proxyUser(RemoteServer rs) {
        return null;
    }

    /**
     * The proxy password; null as there is no proxy.
     */
    public static String proxyPassword(RemoteServer rs) {
        return null;
    }

    public static ChannelFactory channelFactory(RemoteServer rs) {
        return rs.channels;
    }

    public InetSocketAddress socketAddress() {
        return address.socketAddress();
    }

    @Override
    public String hostName() {
        return address.getHostName();
    }

    @Override
    public AbstractServerConnection newConnection() throws IOException {
        return new RemoteServerConnection(this, null);
    }

    /**
     * A new connection, or while session reuse is on and a connection has been bound, one that
     * shares that connection's session.
     */
    @Override
    public AbstractServerConnection openConnection() throws IOException {
        AbstractServerConnection shared;
        synchronized (this) {
            shared = session;
        }
        if (isSessionReuseEnabled() && shared != null) {
            try {
                return shared.fork(true);
            }
            catch (ExNotConnected e) {
                // The bound connection has no session any more: open a plain one.
            }
        }
        return newConnection();
    }

    /**
     * Record a connection that has just been bound as the one whose session is reused.
     *
     * @param connection The bound connection.
     * @param replace If false, a connection recorded earlier is kept.
     */
    public synchronized void restoreSession(AbstractServerConnection connection, boolean replace) {
        if (session == null || replace) {
            session = connection;
        }
    }

    /**
     * Create a TLS context with the identity and trust of the {@link SecurityRepositories}. The
     * server's certificates are handed to the handler: stored when trusted, ignored when refused.
     *
     * @param verifyHost Also require the server certificate to name the host connected to.
     * @param handler Receives the server's certificates.
     */
    public static SSLContext createSSLContext(boolean verifyHost, CertificateHandler handler) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyManager[] keys = { SecurityRepositories.getIdentityRepository().getKeyManager() };
            TrustManager[] trust = { new HandlerTrustManager(SecurityRepositories.getTrustRepository().getTrustManager(), verifyHost, handler) };
            context.init(keys, trust, null);
            return context;
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Cannot create the TLS context: " + e.getMessage(), e);
        }
    }

    /**
     * Opens message channels over plain or TLS sockets.
     */
    public static class ChannelFactory {

        /**
         * Connect to the address and port. An encrypted channel completes its TLS handshake here.
         */
        public MessageChannel open(InetAddress address, int port, boolean encrypted, SSLContext context) throws IOException {
            InetSocketAddress target = new InetSocketAddress(address, port);
            Socket socket = new Socket();
            try {
                socket.setTcpNoDelay(true);
                socket.connect(target);
                if (encrypted) {
                    if (context == null) {
                        throw new IOException("An encrypted channel needs a TLS context.");
                    }
                    SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, target.getHostString(), port, true);
                    socket = ssl;
                    ssl.setUseClientMode(true);
                    ssl.startHandshake();
                }
                return new MessageChannel(socket);
            }
            catch (IOException | RuntimeException e) {
                try {
                    socket.close();
                }
                catch (IOException e1) {}
                throw e;
            }
        }
    }

    /**
     * Checks the server's certificates with the trust repository and, if asked, against the host,
     * then hands them to the certificate handler.
     */
    private static class HandlerTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager trust;
        private final boolean verifyHost;
        private final CertificateHandler handler;

        HandlerTrustManager(X509TrustManager trust, boolean verifyHost, CertificateHandler handler) {
            this.trust = trust;
            this.verifyHost = verifyHost;
            this.handler = handler;
        }

        private void checkServer(X509Certificate[] chain, String authType, SSLSession session) throws CertificateException {
            String host = session == null ? null : session.getPeerHost();
            try {
                trust.checkServerTrusted(chain, authType);
                if (verifyHost) {
                    checkHost(chain[0], host);
                }
            }
            catch (CertificateException | RuntimeException e) {
                if (handler != null) {
                    handler.ignoreCertificates(chain, host);
                }
                throw e;
            }
            if (handler != null) {
                handler.storeCertificates(chain, host);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkServer(chain, authType, socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkServer(chain, authType, engine == null ? null : engine.getHandshakeSession());
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkServer(chain, authType, null);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            trust.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return trust.getAcceptedIssuers();
        }

        /**
         * The certificate must name the host: an IP address among its IP alternative names, a host
         * name among its DNS alternative names (a leading "*." matches one label), or, when it has
         * no DNS names, in its common name.
         */
        private static void checkHost(X509Certificate cert, String host) throws CertificateException {
            if (host == null) {
                throw new CertificateException("Cannot verify the server certificate: the host is not known.");
            }
            String h = host.toLowerCase(Locale.ROOT);
            if (h.endsWith(".")) {
                h = h.substring(0, h.length() - 1);
            }
            boolean ip = isIpAddress(h);
            boolean hasDns = false;
            Collection<List<?>> names;
            try {
                names = cert.getSubjectAlternativeNames();
            }
            catch (CertificateParsingException e) {
                throw new CertificateException("Cannot read the server certificate names: " + e.getMessage(), e);
            }
            if (names != null) {
                for (List<?> name : names) {
                    int type = (Integer) name.get(0);
                    String value = String.valueOf(name.get(1));
                    if (type == 2) {
                        hasDns = true;
                        if (!ip && matchesDns(value, h)) {
                            return;
                        }
                    }
                    else if (type == 7 && ip && sameAddress(value, h)) {
                        return;
                    }
                }
            }
            if (!ip && !hasDns) {
                String cn = commonName(cert.getSubjectX500Principal());
                if (cn != null && matchesDns(cn, h)) {
                    return;
                }
            }
            throw new CertificateException("The server certificate does not match the host " + host + ".");
        }

        private static boolean isIpAddress(String host) {
            return host.indexOf(':') >= 0 || host.matches("[0-9]+(\\.[0-9]+){3}");
        }

        private static boolean sameAddress(String a, String b) {
            try {
                return InetAddress.getByName(a).equals(InetAddress.getByName(b));
            }
            catch (IOException e) {
                return false;
            }
        }

        private static boolean matchesDns(String pattern, String host) {
            String p = pattern.toLowerCase(Locale.ROOT);
            if (p.endsWith(".")) {
                p = p.substring(0, p.length() - 1);
            }
            if (p.startsWith("*.")) {
                int dot = host.indexOf('.');
                return dot > 0 && host.substring(dot).equals(p.substring(1));
            }
            return p.equals(host);
        }

        private static String commonName(X500Principal principal) {
            for (String part : principal.getName(X500Principal.RFC2253).split(",")) {
                String t = part.trim();
                if (t.regionMatches(true, 0, "CN=", 0, 3)) {
                    return t.substring(3);
                }
            }
            return null;
        }
    }
}
