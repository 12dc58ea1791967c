package app.remote;

import lombok.SneakyThrows;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A socket to the server. Messages are written to the stream that open gives; a reservation
 * reports the bytes of one part to a NumericWriter as they are written.
 */
public class MessageChannel
{

    private Socket socket;

    private InputStream input;

    private OutputStream socketOutput;

    private BufferedOutputStream output = null;

    /**
     * Where writes go: the buffered output, or a progress stream over it while reserved.
     */
    private OutputStream target = null;

    private OutputStream message = new OutputStream()
    {
        public void write(int b)
            throws IOException
        {
            target().write(b);
        }


        public void write(byte[] buf, int off, int len)
            throws IOException
        {
            target().write(buf, off, len);
        }


        public void flush()
            throws IOException
        {
            target().flush();
        }


        /**
         * Flushes only: the socket stays open for the next message.
         */
        public void close()
            throws IOException
        {
            flush();
        }
    };


    @SneakyThrows
    public MessageChannel(Socket socket)
    {
        this.socket = socket;
        this.input = new ReadAheadStream(socket.getInputStream());
        this.socketOutput = socket.getOutputStream();
    }


    private OutputStream target()
        throws IOException
    {
        if (target == null) {
            throw new IOException("No message opened on the channel.");
        }

        return target;
    }


    /**
     * Starts a message of about size bytes and returns the stream to write it to. The size sets
     * the output buffer (512 bytes to 64 KB), so a small message leaves in one write.
     */
    public OutputStream open(long size)
        throws IOException
    {
        if (output != null) {
            output.flush();
        }

        output = new BufferedOutputStream(socketOutput, (int)Math.max(512, Math.min(size, 65536)));
        target = output;
        return message;
    }


    /**
     * Until release, the bytes written (at most len, or any number when len is -1) are reported
     * to nw; with flush, each write is flushed to the socket first.
     */
    public void reserve(NumericWriter nw, long len, boolean flush)
    {
        if (output == null) {
            throw new IllegalStateException("No message opened on the channel.");
        }

        target = new ProgressOutputStream(nw, output, len, flush);
    }


    public void release()
    {
        target = output;
    }


    public InputStream input()
    {
        return input;
    }


    public InetAddress address()
    {
        return socket.getInetAddress();
    }


    public void close()
        throws IOException
    {
        socket.close();
    }

}
