/*
 * Frames message bodies into length-prefixed parts, optionally behind a hand-built HTTP POST
 * header, and reads HTTP replies back into message readers. send takes the URL from the static
 * httpUrl set by setHttpUrl, sizes the body with messageSize, opens the channel, prints the header
 * and then writes the parts through writeParts. readHttpReply picks a DIME or plain reader from
 * the reply's content type. SSL and socket exceptions become ExIO, and every failure leaves
 * unchecked through sneakyThrow.
 */
package arc.network;

import app.remote.DataMessageReader;
import app.remote.HttpRequestParser;
import app.remote.HttpStreamReader;
import app.remote.MessageBody;
import app.remote.MessageChannel;
import app.remote.MessagePart;
import app.remote.MessageReader;
import app.remote.NumericWriter;
import app.remote.StreamCopier;
import app.remote.StreamMessageReader;
import app.remote.VarIntWriter;
import arc.http.Http;
import arc.http.HttpRequest;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketException;
import java.util.Iterator;

import javax.net.ssl.SSLException;

public class Network
{
    public static MessageReader plainMessageReader( InputStream in )
    {
        return( new StreamMessageReader( in ) );
    }

    public static MessageReader dimeMessageReader( DataInputStream in )
    {
        return( new DataMessageReader( in ) );
    }

    /**
     * Parses one HTTP message from the stream and returns a reader over its content, marked to
     * close afterwards unless the server asked to keep the connection.
     */
    public static MessageReader readHttpReply( InputStream in )
    {
        try
        {
            try
            {
                HttpRequest hr = HttpRequestParser.parse( new HttpStreamReader( in ) );

                if ( hr == null )
                {
                    throw new ExIO( "No HTTP data available." );
                }

                // A parsed reply with no body is raised as a plain exception rather than ExIO.
                if ( !hr.hasContent() )
                {
                    throw new Exception( "HTTP-SVC reply missing message content." );
                }

                MessageReader mr;

                if ( "application/dime".equalsIgnoreCase( hr.getHeader( "Content-Type" ) ) )
                {
                    mr = dimeMessageReader( new DataInputStream( hr.getContent() ) );
                }
                else
                {
                    mr = plainMessageReader( hr.getContent() );
                }

                String connection = hr.getHeader( "Connection" );

                // A missing Connection header is treated like close, so only an explicit other
                // value such as keep-alive leaves the stream open for reuse.
                if ( ( connection == null ) || connection.equalsIgnoreCase( "close" ) )
                {
                    mr.setCloseAfter( true );
                }

                return( mr );
            }
            catch( SSLException t )
            {
                // SSL and socket failures become ExIO so callers can tell a broken connection from
                // a protocol error.
                throw new ExIO( t.getMessage() );
            }
            catch( SocketException t )
            {
                throw new ExIO( t.getMessage() );
            }
        }
        catch( Throwable t )
        {
            throw sneakyThrow( t );
        }
    }

    /**
     * Sums, per part, 16 header bytes plus the UTF-8 length of its content type plus its data
     * length. For one part typed text/xml (8 bytes) with 100 data bytes and one untyped part with
     * 50, the size is 16+8+100+16+50 = 190.
     */
    public static long messageSize( MessageBody mb )
    {
        long size = 0;

        Iterator it = mb.iterator();

        while ( it.hasNext() )
        {
            MessagePart m = ( MessagePart ) it.next();

            // A part of unknown length makes the whole size unknown, so Integer.MAX_VALUE is
            // returned at once, discarding what was summed so far.
            if ( m.getLength() == -1 )
            {
                return( Integer.MAX_VALUE );
            }

            size += 16;

            if ( m.getContentType() != null )
            {
                try
                {
                    size += m.getContentType().getBytes( "UTF-8" ).length;
                }
                catch( Throwable t )
                {}
            }

            size += m.getLength();
        }

        return( size );
    }

    /**
     * Shared by every send call; it stays null until setHttpUrl is called, and send fails while it
     * is null.
     */
    private static String httpUrl = null;

    public static void setHttpUrl( String url )
    {
        httpUrl = url;
    }

    public static void send( String host, int port, int protocol, boolean useProxy, String proxyUser, String proxyPassword, MessageChannel channel, MessageBody body, NumericWriter nw )
    {
        try
        {
            try
            {
                String serverUrl;

                // Protocols 1 and 2 post to the same path; they differ only in the scheme
                // buildHeader puts in the request line.
                switch ( protocol )
                {
                    case 1:
                        serverUrl = httpUrl;
                        break;
                    case 2:
                        serverUrl = httpUrl;
                        break;
                    default:
                        throw new Exception( "Invalid HTTP protocol: " + protocol );
                }

                if ( serverUrl == null )
                {
                    throw new Exception( "Cannot send messages via HTTP. HTTP URL not initialized." );
                }

                long size = messageSize( body );

                // The 128 added to the body size leaves room for the HTTP header printed next.
                OutputStream os = channel.open( 128L + size );

                new PrintStream( os ).print( buildHeader( protocol, host, port, serverUrl, useProxy, proxyUser, proxyPassword, body, size ) );

                writeParts( channel, os, body, nw );
            }
            catch( SSLException t )
            {
                throw new ExIO( t.getMessage() );
            }
            catch( SocketException t )
            {
                throw new ExIO( t.getMessage() );
            }
        }
        catch( Throwable t )
        {
            throw sneakyThrow( t );
        }
    }

    private static String buildHeader( int protocol, String host, int port, String serverUrl, boolean useProxy, String proxyUser, String proxyPassword, MessageBody body, long messageSize )
    {
        String hdr = "POST ";

        if ( protocol == 1 )
        {
            hdr = hdr + "http://";
        }
        else
        {
            hdr = hdr + "https://";
        }

        hdr = hdr + host + ":" + port + serverUrl + " HTTP/1.1\r\n";
        hdr = hdr + "Host: " + host + ":" + port + "\r\n";
        hdr = hdr + "User-Agent: Mediaflux/3.0\r\n";
        hdr = hdr + "Connection: keep-alive\r\n";
        hdr = hdr + "Keep-Alive: 300\r\n";

        if ( useProxy )
        {
            hdr = hdr + "Proxy-Connection: keep-alive\r\n";

            if ( proxyUser != null )
            {
                hdr = hdr + "Proxy-Authorization: Basic " + Http.basicCredentials( null, proxyUser, proxyPassword ) + "\r\n";
            }
        }

        hdr = hdr + "Content-Type: application/mflux\r\n";

        hdr = hdr + "Content-Length: " + messageSize + "\r\n";

        return( hdr + "\r\n" );
    }

    /**
     * Writes the parts with no HTTP header, so the channel is opened for exactly the framed body
     * size, and with no NumericWriter every part is copied directly.
     */
    public static void writeMessage( MessageChannel channel, MessageBody body ) throws IOException
    {
        OutputStream os = channel.open( messageSize( body ) );

        writeParts( channel, os, body, null );
    }

    /**
     * Writes each part as a 16-byte header, its UTF-8 content type, then its data; the body is
     * drained in the finally block even when writing fails.
     */
    public static void writeParts( MessageChannel channel, OutputStream os, MessageBody body, NumericWriter nw ) throws IOException
    {
        try
        {
            byte[] header = new byte[16];

            // The remaining-part count starts at size minus one and counts down, so for three
            // parts the headers carry 2, 1 and 0.
            int partsLeft = body.size() - 1;
            int partIndex = 0;

            Iterator it = body.iterator();

            while ( it.hasNext() )
            {
                MessagePart m = ( MessagePart ) it.next();

                int offset = 0;

                int flags = 0;

                // Payload type 2 (content already zlib-compressed) is marked by flag bit 0x1,
                // so the reader inflates it.
                if ( m.getPayloadType() == 2 )
                {
                    flags |= 0x1;
                }

                long len = m.getLength();

                byte[] typeBytes;
                if ( m.getContentType() == null )
                {
                    typeBytes = null;
                }
                else
                {
                    typeBytes = m.getContentType().getBytes( "UTF-8" );
                }

                // 16-byte part header: marker, flags, length, remaining part count, text length.
                offset = VarIntWriter.writeByte( header, offset, (byte) 1 );
                offset = VarIntWriter.writeByte( header, offset, (byte) flags );
                offset = VarIntWriter.writeLong( header, offset, len );
                offset = VarIntWriter.writeInt( header, offset, partsLeft--);

                if ( typeBytes == null )
                {
                    VarIntWriter.writeShort( header, offset, (short) 0 );
                }
                else
                {
                    VarIntWriter.writeShort( header, offset, (short) typeBytes.length );
                }

                os.write( header, 0, 16 );

                if ( typeBytes != null )
                {
                    os.write( typeBytes, 0, typeBytes.length );
                }

                // The first part, and every part when no NumericWriter or channel is given, is
                // copied straight through; later parts are copied under a reservation on the
                // channel.
                if ( ( partIndex < 1 ) || ( nw == null ) || ( channel == null ) )
                {
                    StreamCopier.copy( m.getStream(), os, len );
                }
                else
                {
                    // Flushing before reserving sends earlier bytes ahead of the reserved copy,
                    // and the second flush completes it before release.
                    os.flush();

                    channel.reserve( nw, len, true );
                    try
                    {
                        StreamCopier.copy( m.getStream(), os, len );

                        os.flush();
                    }
                    finally
                    {
                        // Release runs even if the copy throws, so the reservation ends with this
                        // part.
                        channel.release();
                    }

                }

                // On failure this close is skipped and only the drain below runs.
                m.close();

                partIndex++;
            }

            os.flush();
        }
        finally
        {
            body.drain();
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        throw ( T ) thrown;
    }

    /**
     * A failure of the connection to the server; the request may be retried on a new one.
     */
    public static class ExIO extends IOException
    {
        public ExIO( String message )
        {
            super( message );
        }
    }

    /**
     * The stream ended before the bytes a header announced.
     */
    public static class ExEOS extends ExIO
    {
        public ExEOS()
        {
            super( "Unexpected end of stream." );
        }
    }
}
