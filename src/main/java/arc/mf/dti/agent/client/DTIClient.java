/*
 * Sends a single service request to a local HTTP endpoint on a given port and returns the result
 * element of the XML reply. sendMessage wraps the service name in a small XML request via
 * buildRequest, posts it, parses the reply, and turns an error reply into an ExServiceError via
 * throwServiceError. Any failure is printed, then rethrown unchecked through sneakyThrow, so
 * callers get checked exceptions without a throws clause.
 */
package arc.mf.dti.agent.client;

import app.remote.PooledStringWriter;
import app.remote.XmlElement;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DTIClient
{
    /**
     * Port of the local endpoint; it is only used to form the URL on each call.
     */
    private int port;
    
    
    public DTIClient( int port )
    {
        this.port = port;
    }
    
    /**
     * The message is used as the service name attribute of the request, not sent as a raw body.
     */
    public XmlElement sendMessage( String message )
    {
        System.out.println( "Sending message: " + message );
        
        URL url = null;
        
        try
        {
            // A new connection is opened per call; the path is fixed and only the port varies.
            url = new URL( "http://localhost:" + port + "/__svc__" );
            
            System.out.println( "URL: " + url );
            
            try
            {
                HttpURLConnection connection = ( HttpURLConnection ) url.openConnection();
                
                connection.setDoOutput( true );
                connection.setDoInput( true );
                connection.setRequestMethod( "POST" );
                connection.addRequestProperty( "Content-Type", "text/xml" );
                
                connection.connect();
                
                try
                {
                    OutputStream os = connection.getOutputStream();    
                
                    // The request is encoded as UTF-8 to match the charset the reply is decoded
                    // with below.
                    os.write( buildRequest( message ).getBytes( "UTF-8" ) );
                    
                    XmlDoc doc = new XmlDoc();                
                    doc.parse( new InputStreamReader( connection.getInputStream(), "UTF-8" ) );
                    
                    XmlElement response = doc.getDoc().element( "reply" );
                    
                    // A reply without a top-level reply element is a protocol error, distinct from
                    // a service error reported inside it.
                    if ( response == null )
                    {
                        throw new Exception( "Protocol error: missing 'reply' element" );
                    }
                    
                    // An error-typed reply never returns normally, because throwServiceError
                    // always throws.
                    if ( response.value( "@type" ).equals( "error" ) )
                    {
                        throwServiceError( response );
                    }
                    
                    return( response.element( "result" ) );
                }
                
                finally
                {
                    // Disconnect runs whether parsing succeeds or throws, so each call releases
                    // its connection.
                    connection.disconnect();
                }
            }
            catch( Throwable t )
            {
                // Logs here, then rethrows to the outer handler so the failure is both printed and
                // propagated.
                System.out.println( "Error: " + t.getMessage() );
                t.printStackTrace();
                
                throw t;
            }
        }
        catch( Throwable t )
        {
            // Converts the checked throwable to an undeclared one, since this method has no throws
            // clause.
            throw sneakyThrow( t );
        }
    }

    /**
     * Nests a service element, with a name attribute set to the given string, inside a request
     * element; the two pops close them in reverse order.
     */
    private String buildRequest( String service ) throws IOException
    {
        PooledStringWriter args = new PooledStringWriter();
        
        args.push( "request" );
        args.pushWithAttributes( "service", new String[] { "name", service } );
        args.pop();
        args.pop();
        
        return( args.getContents() );
    }
    
    private void throwServiceError( XmlElement res ) throws ExServiceError, ExSyntaxError
    {
        // Any of these values may be missing; ExServiceError checks code and message for null when
        // it builds its text.
        String version  = res.value( "server/version" );
        String code = res.value( "error" );
        String msg = res.value( "message" );
        
        throw new ExServiceError( version, code, msg );
    }
    
    // Rethrows any throwable without declaring it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast is unchecked and erased, so the original throwable is thrown as is; callers
        // write throw sneakyThrow(t) so the compiler sees that path end.
        throw ( T ) thrown;
    }
    
    /**
     * Inner (non-static) class, so each instance is tied to the DTIClient that created it.
     */
    public class ExServiceError extends Exception
    {
        private String code;
        private String version;
        
        ExServiceError( String version, String code, String msg )
        {
            // The message is "(code) msg"; for example code E1 and msg bad name give "(E1) bad
            // name", and a null msg gives "<no details>".
            super( ( ( code != null ) ? "(" + code + ") " : "" ) + ( ( msg != null ) ? msg : "<no details>" ) );

            this.version = version;
            this.code = code;
        }
        
        public String getCode()
        {
            return( code );
        }

        public String getVersion()
        {
            return( version );
        }
    }
}
