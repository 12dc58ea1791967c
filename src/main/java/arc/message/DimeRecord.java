package arc.message;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One record of a DIME message. Each chunk starts with a 12-byte big-endian header: version (5
 * bits) and the MB, ME and CF flags; type format (4 bits) and 4 reserved bits; options, id and
 * type lengths (16 bits each); data length (32 bits). The options, id, type and data follow,
 * each padded to a multiple of 4 bytes. A record whose CF flag is set goes on in the next chunk
 * (type format 0, unchanged), and reads run on through its chunks.
 */
public class DimeRecord
{
    private static final int VERSION = 1;

    private static final int FLAG_MB = 0x04;
    private static final int FLAG_ME = 0x02;
    private static final int FLAG_CF = 0x01;

    private DataInputStream in;

    // Flags of the chunk being read.
    private int flags;

    // Type format of the record (its first chunk) and of the chunk being read.
    private int typeFormat;
    private int chunkFormat;

    private String type;

    private long length;

    // Data bytes left in the chunk being read, and the padding after them.
    private long remaining;
    private int padding;

    private boolean done = false;

    public DimeRecord( DataInputStream in ) throws IOException, ExInvalidDIMEFormat
    {
        this.in = in;

        byte[] typeBytes = readChunkHeader();

        typeFormat = chunkFormat;
        type = ( typeBytes.length == 0 ) ? null : new String( typeBytes, "UTF-8" );

        // The total of a chunked record is known only once its last chunk is reached.
        length = ( ( flags & FLAG_CF ) != 0 ) ? -1 : remaining;
    }

    /**
     * Reads a chunk header with its options, id and type, and returns the type bytes. Afterwards
     * the stream sits at the chunk's data.
     */
    private byte[] readChunkHeader() throws IOException, ExInvalidDIMEFormat
    {
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();

        int version = b0 >>> 3;

        if ( version != VERSION )
        {
            throw new ExInvalidDIMEFormat( "Unsupported DIME version (" + version + ")." );
        }

        flags = b0 & 0x07;
        chunkFormat = b1 >>> 4;

        int optionsLength = in.readUnsignedShort();
        int idLength = in.readUnsignedShort();
        int typeLength = in.readUnsignedShort();
        remaining = in.readInt() & 0xffffffffL;
        padding = pad( remaining );

        skipFully( optionsLength + pad( optionsLength ) );
        skipFully( idLength + pad( idLength ) );

        byte[] typeBytes = new byte[typeLength];
        in.readFully( typeBytes );
        skipFully( pad( typeLength ) );

        return( typeBytes );
    }

    private static int pad( long length )
    {
        return( ( 4 - ( int ) ( length & 3 ) ) & 3 );
    }

    private void skipFully( long n ) throws IOException
    {
        while ( n > 0 )
        {
            long k = in.skip( n );

            if ( k <= 0 )
            {
                if ( in.read() == -1 )
                {
                    throw new EOFException( "DIME record truncated." );
                }

                k = 1;
            }

            n -= k;
        }
    }

    /**
     * True while data is left in the record. At the end of a chunk its padding is skipped and,
     * when the CF flag is set, the next chunk's header is read.
     */
    private boolean more() throws IOException, ExInvalidDIMEFormat
    {
        while ( remaining == 0 )
        {
            if ( done )
            {
                return( false );
            }

            skipFully( padding );
            padding = 0;

            if ( ( flags & FLAG_CF ) == 0 )
            {
                done = true;
            }
            else
            {
                readChunkHeader();

                if ( chunkFormat != 0 )
                {
                    throw new ExInvalidDIMEFormat( "A continuation chunk must be of type UNCHANGED." );
                }
            }
        }

        return( true );
    }

    private boolean moreData() throws IOException
    {
        try
        {
            return( more() );
        }
        catch( ExInvalidDIMEFormat e )
        {
            throw new IOException( e.getMessage(), e );
        }
    }

    public boolean isMessageBegin()
    {
        return( ( flags & FLAG_MB ) != 0 );
    }

    /**
     * The ME flag of the chunk read last; for a chunked record it is set on its last chunk.
     */
    public boolean isMessageEnd()
    {
        return( ( flags & FLAG_ME ) != 0 );
    }

    /**
     * The type format of the record's first chunk: 0 unchanged, 1 media type, 2 absolute URI,
     * 3 unknown, 4 none.
     */
    public int getTypeFormat()
    {
        return( typeFormat );
    }

    /**
     * The type text, or null when the record has none.
     */
    public String getType()
    {
        return( type );
    }

    /**
     * The data length, or -1 for a chunked record.
     */
    public long getLength()
    {
        return( length );
    }

    public int read() throws IOException
    {
        if ( !moreData() )
        {
            return( -1 );
        }

        int b = in.read();

        if ( b == -1 )
        {
            throw new EOFException( "DIME record truncated." );
        }

        remaining--;

        return( b );
    }

    public int read( byte[] buf, int off, int len ) throws IOException
    {
        if ( len == 0 )
        {
            return( 0 );
        }

        if ( !moreData() )
        {
            return( -1 );
        }

        int n = in.read( buf, off, ( int ) Math.min( len, remaining ) );

        if ( n == -1 )
        {
            throw new EOFException( "DIME record truncated." );
        }

        remaining -= n;

        return( n );
    }

    /**
     * Skips the rest of the record, so the stream sits at the next record. Calling it again does
     * nothing.
     */
    public void discard() throws IOException, ExInvalidDIMEFormat
    {
        while ( more() )
        {
            skipFully( remaining );
            remaining = 0;
        }
    }

    public static class ExInvalidDIMEFormat extends Exception
    {
        public ExInvalidDIMEFormat( String message )
        {
            super( message );
        }
    }
}
