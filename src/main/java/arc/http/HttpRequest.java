package arc.http;

import app.remote.SizedDataSource;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The headers of an HTTP request or reply and the stream its content follows on.
 */
public class HttpRequest
{
    private Map<String,String> headers = new TreeMap<String,String>( String.CASE_INSENSITIVE_ORDER );

    private InputStream in;

    private InputStream content = null;

    /**
     * @param in the stream, positioned just after the blank line that ends the headers
     */
    public HttpRequest( Map<String,String> headers, InputStream in )
    {
        this.headers.putAll( headers );
        this.in = in;
    }

    /**
     * The value of a header, whatever the case of its name, or null when it is absent.
     */
    public String getHeader( String name )
    {
        return( headers.get( name ) );
    }

    /**
     * The Content-Length, or 0 when there is none.
     */
    private long contentLength()
    {
        String length = getHeader( "Content-Length" );

        return( ( length == null ) ? 0 : Long.parseLong( length.trim() ) );
    }

    public boolean hasContent()
    {
        return( contentLength() > 0 );
    }

    /**
     * The content: Content-Length bytes of the stream. Closing it skips what is left of them, so
     * the stream then sits at the next message.
     */
    public InputStream getContent()
    {
        if ( content == null )
        {
            content = new SizedDataSource( in, contentLength() );
        }

        return( content );
    }
}
