package arc.mf.client;

import app.remote.AbstractServerConnection;
import app.remote.Attachment;
import app.remote.FileDataSource;
import app.remote.OutputHandler;
import app.remote.XmlElement;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A service request whose inputs are written through output streams before it is sent. The bytes
 * of each output are kept in a temporary file, since a request is framed with the length of each
 * input. complete() sends the request; release() frees its inputs.
 * <p>
 * execute() sends it from another thread than the writer's: it waits until the writer closes or
 * aborts the request, sends it unless it was aborted or an input was left unfinished (the writer
 * dropped it), and frees it.
 */
public class ServiceRequest {

    private final AbstractServerConnection connection;
    private final String service;
    private final String args;
    private final int nbInputs;
    private final Vector outputs = new Vector();
    private boolean closed;
    private boolean aborted;
    private int threadCount = 1;

    /**
     * @param nbInputs The number of inputs the request is sent with, each one opened with
     *                 openOutput.
     */
    public ServiceRequest(AbstractServerConnection connection, String service, String args, int nbInputs) {
        this.connection = connection;
        this.service = service;
        this.args = args;
        this.nbInputs = nbInputs;
    }

    /**
     * A connection sends one request at a time, so with more than one thread the request is sent
     * on a fork of the connection that shares its session.
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Opens the next input of the request.
     *
     * @param mimeType The MIME type of the input, or null.
     * @param ext      The file extension of the input, or null.
     * @param source   The source path sent to the server with the input, or null.
     * @param max      The most bytes the input may hold.
     */
    public OutputStream openOutput(String mimeType, String ext, String source, long max) throws IOException {
        if (outputs.size() >= nbInputs) {
            throw new IOException("The request for " + service + " takes " + nbInputs + " input(s).");
        }
        Output output = new Output(mimeType, ext, source, max);
        outputs.add(output);
        return output;
    }

    /**
     * Sends the request with the inputs written so far and returns the reply.
     */
    public XmlElement complete()
        throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
        ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, IOException {
        Vector inputs = new Vector(outputs.size());
        for (int i = 0; i < outputs.size(); i++) {
            Output output = (Output) outputs.get(i);
            output.data = new FileDataSource(output.file);
            output.data.setMimeType(output.mimeType);
            inputs.add(new Attachment(output.mimeType, output.data, output.source));
        }
        AbstractServerConnection c = (threadCount > 1) ? connection.fork(true) : connection;
        try {
            return c.execute(service, args, inputs, (OutputHandler) null);
        }
        finally {
            if (c != connection) {
                c.disconnect(false);
            }
        }
    }

    /**
     * Waits until the request is closed, then sends it and frees it. Returns null without sending
     * when it was aborted or an input was not closed, i.e. the writer dropped the request.
     */
    public XmlElement execute()
        throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
        ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, IOException {
        try {
            synchronized (this) {
                while (!closed) {
                    wait();
                }
                if (aborted) {
                    return null;
                }
            }
            for (int i = 0; i < outputs.size(); i++) {
                if (!((Output) outputs.get(i)).complete) {
                    return null;
                }
            }
            return complete();
        }
        catch (InterruptedException e) {
            throw new InterruptedIOException("Interrupted while waiting for the input of " + service);
        }
        finally {
            release();
        }
    }

    /**
     * The writer is done with the request: a pending execute() goes on.
     */
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    /**
     * The writer drops the request: a pending execute() goes on without sending it, even when its
     * inputs were finished.
     */
    public synchronized void abort() {
        aborted = true;
        close();
    }

    /**
     * Frees the request's inputs.
     */
    public void release() {
        for (int i = 0; i < outputs.size(); i++) {
            Output output = (Output) outputs.get(i);
            ServerClient.closeQuietly(output.stream);
            ServerClient.closeQuietly(output.data);
            output.file.delete();
        }
    }

    /**
     * One input, buffered in a temporary file. Closing it completes the input.
     */
    private class Output extends OutputStream {
        private final String mimeType;
        private final String source;
        private final long max;
        private final File file;
        private final OutputStream stream;
        private long count;
        private boolean complete;
        private FileDataSource data;

        private Output(String mimeType, String ext, String source, long max) throws IOException {
            this.mimeType = mimeType;
            this.source = source;
            this.max = max;
            // The extension is kept on the file name, where the file source reports it.
            this.file = File.createTempFile("request", (ext == null) ? null : "." + ext);
            this.stream = new BufferedOutputStream(new FileOutputStream(file));
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (count + len > max) {
                throw new IOException("The input of " + service + " exceeds its maximum of " + max + " bytes.");
            }
            stream.write(b, off, len);
            count += len;
        }

        @Override
        public void close() throws IOException {
            stream.close();
            complete = true;
        }
    }
}
