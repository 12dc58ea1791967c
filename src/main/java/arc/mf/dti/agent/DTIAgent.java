/*
 * Runs the agent side of the DTI link, or hands off to AgentProcess. main parses the flags. With
 * -supervisor it binds an HTTP or HTTPS server on the loopback address, routes /__svc__ to serve
 * and starts it. Only then does it write the bound port to the rendezvous file, so whoever reads
 * the file finds a server already listening. serve parses each XML request, writes an XML reply,
 * and exits the JVM after answering agent.terminate. EngineKeyManager wraps the identity
 * repository's key manager for the HTTPS case.
 */
package arc.mf.dti.agent;

import app.remote.AgentProcess;
import app.remote.DtiConfig;
import app.remote.PooledStringWriter;
import app.remote.SecurityRepositories;
import app.remote.XmlElement;
import arc.xml.XmlDoc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * The agent program (dtiagent.jar). With -supervisor it is the agent that AgentProcess launches: it
 * serves DTIClient's requests on loopback and publishes its port in the rendezvous file. Without it, it
 * is the supervisor, which launches the agent and relaunches it on exit code 100.
 */
public class DTIAgent
{
    public static void main( String[] args ) throws Exception
    {
        boolean agent = false;
        boolean ssl = false;
        // Zero, the default, lets the system pick a free port; the port actually bound is read
        // back from the server when it is published.
        int port = 0;

        // Flags may come in any order and unknown ones are skipped. -port consumes the following
        // argument, so a trailing -port or a non-numeric value throws before anything starts.
        for ( int i = 0; i < args.length; i++ )
        {
            if ( args[i].equals( "-supervisor" ) )
            {
                agent = true;
            }
            else if ( args[i].equals( "-ssl" ) )
            {
                ssl = true;
            }
            else if ( args[i].equals( "-port" ) )
            {
                port = Integer.parseInt( args[++i] );
            }
        }

        // Without -supervisor, runAgent gets the parsed port and ssl flag, and main returns at
        // once, so none of the server setup below runs.
        if ( !agent )
        {
            AgentProcess.runAgent( port, ssl, true );
            return;
        }

        // Binding to the loopback address means only processes on the same host can reach the
        // service.
        InetSocketAddress address = new InetSocketAddress( InetAddress.getLoopbackAddress(), port );
        HttpServer server;
        if ( ssl )
        {
            SSLContext context = SSLContext.getInstance( "TLS" );
            // Null trust managers and a null random source take the defaults. Only the identity
            // key manager is supplied, wrapped so that engine-based handshakes get an alias.
            context.init( new KeyManager[] { new EngineKeyManager( SecurityRepositories.getIdentityRepository().getKeyManager() ) }, null, null );
            // A backlog of 0 leaves the connection queue length to the system default.
            HttpsServer https = HttpsServer.create( address, 0 );
            https.setHttpsConfigurator( new HttpsConfigurator( context ) );
            server = https;
        }
        else
        {
            server = HttpServer.create( address, 0 );
        }
        server.createContext( "/__svc__", DTIAgent::serve );
        server.start();

        // The rendezvous file holds the port as a 4-byte big-endian int, as PortFileReader reads it.
        DtiConfig.getRendezvousFile().getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream( new FileOutputStream( DtiConfig.getRendezvousFile() ) );
        try
        {
            // The bound port is written, not the requested one, so a request for port 0 publishes
            // the real port, e.g. 53211.
            out.writeInt( server.getAddress().getPort() );
        }
        finally
        {
            out.close();
        }
        System.out.println( "DTI agent listening on port " + server.getAddress().getPort() );
    }

    /**
     * Answers one request: agent.ping answers, agent.terminate answers and then exits with 101, and any
     * other service answers an error reply.
     */
    private static void serve( HttpExchange exchange )
    {
        // Set only when the request parses and names agent.terminate. It is read after the
        // exchange is closed, so the client receives its reply before the JVM exits.
        boolean terminate = false;
        try
        {
            PooledStringWriter w = new PooledStringWriter();
            w.push( "response" );
            // The inner try turns any parse failure or unknown service into an error reply, so
            // each request that reaches the write below gets a well-formed response with HTTP 200.
            try
            {
                XmlElement request = new XmlDoc().parse( new InputStreamReader( exchange.getRequestBody(), "UTF-8" ) );
                String service = request.value( "service/@name" );
                if ( "agent.ping".equals( service ) || "agent.terminate".equals( service ) )
                {
                    terminate = "agent.terminate".equals( service );
                    // The attributes array holds name and value pairs, here type=result; both
                    // services reply with an empty result element.
                    w.pushWithAttributes( "reply", new String[] { "type", "result" } );
                    w.push( "result" );
                }
                else
                {
                    throw new Exception( "Unknown service: " + service );
                }
            }
            catch ( Throwable t )
            {
                w.pushWithAttributes( "reply", new String[] { "type", "error" } );
                w.add( "error", t.getClass().getSimpleName() );
                w.add( "message", t.getMessage() );
            }
            // The reply is fully built before the headers go out, because sendResponseHeaders
            // takes its exact byte length as the content length.
            byte[] reply = w.getContents().getBytes( "UTF-8" );
            exchange.getResponseHeaders().add( "Content-Type", "text/xml" );
            exchange.sendResponseHeaders( HttpURLConnection.HTTP_OK, reply.length );
            OutputStream os = exchange.getResponseBody();
            os.write( reply );
            os.close();
        }
        catch ( Throwable t )
        {
            // Failures while writing the reply are only printed. terminate keeps its value, so an
            // agent.terminate request still exits even when its reply could not be sent.
            t.printStackTrace();
        }
        finally
        {
            exchange.close();
        }

        if ( terminate )
        {
            // Exit status 101 marks a requested shutdown and differs from the 100 that the class
            // comment gives as the relaunch code.
            System.exit( 101 );
        }
    }

    /**
     * The HTTPS server handshakes through an SSLEngine, and the JDK asks a plain X509KeyManager for no
     * engine alias, which fails every handshake. This one answers the engine's questions as the socket's.
     */
    private static class EngineKeyManager extends X509ExtendedKeyManager
    {
        private final X509KeyManager km;

        EngineKeyManager( X509KeyManager km )
        {
            this.km = km;
        }

        @Override
        public String[] getClientAliases( String type, Principal[] issuers )
        {
            return km.getClientAliases( type, issuers );
        }

        @Override
        public String chooseClientAlias( String[] type, Principal[] issuers, Socket s )
        {
            return km.chooseClientAlias( type, issuers, s );
        }

        @Override
        public String[] getServerAliases( String type, Principal[] issuers )
        {
            return km.getServerAliases( type, issuers );
        }

        @Override
        public String chooseServerAlias( String type, Principal[] issuers, Socket s )
        {
            return km.chooseServerAlias( type, issuers, s );
        }

        @Override
        public X509Certificate[] getCertificateChain( String alias )
        {
            return km.getCertificateChain( alias );
        }

        @Override
        public PrivateKey getPrivateKey( String alias )
        {
            return km.getPrivateKey( alias );
        }

        @Override
        public String chooseEngineServerAlias( String type, Principal[] issuers, SSLEngine engine )
        {
            // The engine offers no Socket, so the socket-based chooser is asked with null and the
            // alias depends only on key type and issuers.
            return km.chooseServerAlias( type, issuers, null );
        }
    }
}
