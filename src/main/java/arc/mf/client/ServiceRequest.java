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
 * input. execute() sends the request once every output has been closed; close() frees it.
 * <p>
 * execute() may run on another thread than the writer: it waits until the outputs are complete. A
 * request closed before it is sent is dropped, so closing it aborts a pending execute, and closing
 * it during the send only frees it once the send has ended.
 */
public class ServiceRequest {

    private final AbstractServerConnection connection;
    private final String service;
    private final String args;
    private final int nbInputs;
    private int threadCount;
    private final Vector outputs = new Vector();
    private boolean closed;
    private boolean executed;
    private boolean sending;

    /**
     * @param nbInputs The number of inputs the request is sent with, each one opened with
     *                 openOutput.
     */
    public ServiceRequest(AbstractServerConnection connection, String service, String args, int nbInputs) {
        this.connection = connection;
        this.service = service;
        this.args = args;
        this.nbInputs = nbInputs;
        this.threadCount = 1;
    }

    /**
     * Sets how many threads send requests on the connection at the same time. Above one, execute
     * sends on a fork of the connection that shares its session, so concurrent requests are not
     * serialised on the one connection.
     */
    public synchronized void setThreadCount(int threadCount) {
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
    public synchronized OutputStream openOutput(String mimeType, String ext, String source, long max)
        throws IOException {
        if (closed || executed) {
            throw new IOException("The request for " + service + " can no longer take inputs.");
        }
        if (outputs.size() >= nbInputs) {
            throw new IOException("The request for " + service + " takes " + nbInputs + " input(s).");
        }
        Output output = new Output(mimeType, ext, source, max);
        outputs.add(output);
        return output;
    }

    /**
     * Waits until every input has been written and closed, then sends the request and returns the
     * reply. Returns null without sending when the request is closed first.
     */
    public XmlElement execute()
        throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
        ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, IOException {
        int threads;
        synchronized (this) {
            try {
                while (!closed && !isComplete()) {
                    wait();
                }
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted while waiting for the input of " + service);
            }
            if (closed) {
                return null;
            }
            if (executed) {
                throw new IOException("The request for " + service + " has already been sent.");
            }
            executed = true;
            sending = true;
            threads = threadCount;
        }
        try {
            Vector inputs = null;
            for (int i = 0; i < outputs.size(); i++) {
                Output output = (Output) outputs.get(i);
                if (output.failure != null) {
                    throw output.failure;
                }
                output.data = new FileDataSource(output.file);
                output.data.setMimeType(output.mimeType);
                if (inputs == null) {
                    inputs = new Vector(outputs.size());
                }
                inputs.add(new Attachment(output.mimeType, output.data, output.source));
            }

            AbstractServerConnection c = (threads > 1) ? connection.fork(true) : connection;
            try {
                return c.execute(service, args, inputs, (OutputHandler) null);
            }
            finally {
                if (c != connection) {
                    // The fork shares the session, so only its own channel is closed.
                    c.disconnect(false);
                }
            }
        }
        finally {
            synchronized (this) {
                sending = false;
                if (closed) {
                    free();
                }
            }
        }
    }

    /**
     * Frees the request's inputs. Before the request is sent this drops it; during the send the
     * inputs are freed when it ends. Closing again does nothing.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        notifyAll();
        if (!sending) {
            free();
        }
    }

    private boolean isComplete() {
        if (outputs.size() < nbInputs) {
            return false;
        }
        for (int i = 0; i < outputs.size(); i++) {
            if (!((Output) outputs.get(i)).complete) {
                return false;
            }
        }
        return true;
    }

    private void free() {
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
        private IOException failure;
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
            check(1);
            stream.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            check(len);
            stream.write(b, off, len);
            count += len;
        }

        private void check(int len) throws IOException {
            if (complete) {
                throw new IOException("The input of " + service + " is closed.");
            }
            if (count + len > max) {
                throw new IOException("The input of " + service + " exceeds its maximum of " + max + " bytes.");
            }
        }

        /**
         * Completes the input, even when closing the file fails: execute then raises that failure
         * rather than waiting for ever.
         */
        @Override
        public void close() throws IOException {
            synchronized (ServiceRequest.this) {
                if (complete) {
                    return;
                }
                try {
                    stream.close();
                }
                catch (IOException e) {
                    failure = e;
                    throw e;
                }
                finally {
                    complete = true;
                    ServiceRequest.this.notifyAll();
                }
            }
        }
    }
}
