/*
 * Uploads local files to a server as the content of a new asset (when the id is -1) or of an
 * existing one. It tracks state and progress, which other threads read through the synchronized
 * getters and writeStatus. execute first walks the paths to total the file count and size, then
 * builds the service arguments and looks up the store for the destination. It then streams either
 * a single file or an archive of every path into the request's output. Progress listeners feed
 * consumed bytes back into this job, and terminate makes the next termination check abort the
 * upload.
 */
package app.remote;

import arc.archive.ArchiveXmlOutput;
import arc.exception.ThrowableUtil;
import arc.mf.applet.dti.job.Job;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class UploadJob
    extends BaseJob
    implements Job
{

    private String serverId;
    /**
     * -1 selects creation under namespace; any other value names the asset to modify.
     */
    private long assetId;
    private String namespace;
    private String name;
    private String processingId;

    private XmlElement metadata;
    private XmlElement replaceMetadata;
    /**
     * Applies only when replaceMetadata is set; it adds a replace-all-meta element that carries
     * storeTime as its only-if-stime attribute.
     */
    private boolean replaceAll;
    private long storeTime;

    private XmlElement extraMeta;

    /**
     * Local path strings; execute reads entry 0 in several places, so it needs at least one path.
     */
    private Vector paths;

    private JobState state;

    private Date createdAt;

    private Throwable error;

    /**
     * Totals are filled during preparation and consumed values during the upload; after
     * construction all four are changed and read only in synchronized methods.
     */
    private long fileCount;

    private long consumedCount;

    private long totalSize;

    private long consumedSize;

    /**
     * Set by terminate and polled by checkTerminated before each archived file and before the
     * request is completed.
     */
    private boolean terminating;

    /**
     * Left null except by the longest constructor; its elements are added to the arguments as
     * XmlElement, ahead of metadata.
     */
    private Collection extraMetaList;


    public UploadJob(String serverId, long assetId, String namespace, String name,
        XmlElement metadata, XmlElement replaceMetadata, boolean replaceAll,
        long storeTime, XmlElement extraMeta, Vector paths)
    {
        this.serverId = serverId;
        this.assetId = assetId;
        this.namespace = namespace;
        this.name = name;

        this.metadata = metadata;
        this.replaceMetadata = replaceMetadata;
        this.replaceAll = replaceAll;
        this.storeTime = storeTime;

        this.extraMeta = extraMeta;
        this.paths = paths;

        this.state = JobState.WAITING;
        this.createdAt = new Date();
        this.error = null;
        this.terminating = false;

        this.fileCount = 0;
        this.consumedCount = 0;
        this.totalSize = 0;
        this.consumedSize = 0;
    }


    public UploadJob(String serverId, long assetId, String namespace, String name,
        String processingId, XmlElement metadata, XmlElement replaceMetadata,
        boolean replaceAll, long storeTime, XmlElement extraMeta, Vector paths)
    {
        this(serverId, assetId, namespace, name, metadata, replaceMetadata, replaceAll, storeTime, extraMeta, paths);

        this.processingId = processingId;
        this.extraMetaList = null;
    }


    public UploadJob(String serverId, long assetId, String namespace, String name,
        String processingId, XmlElement metadata, Collection extraMetaList, XmlElement replaceMetadata,
        boolean replaceAll, long storeTime, XmlElement extraMeta, Vector paths)
    {
        this(serverId, assetId, namespace, name, processingId, metadata, replaceMetadata, replaceAll, storeTime, extraMeta, paths);

        this.extraMetaList = extraMetaList;
    }


    public String getOperation()
    {
        return (this.assetId == -1) ? "create" : "modify";
    }


    public Date getCreatedAt()
    {
        return createdAt;
    }


    @Override
    public String getDescription()
    {
        return (getOperation() + ": [id=" + assetId + ", namespace=" + namespace + ", name=" + name + "]");
    }


    public synchronized JobState getState()
    {
        return state;
    }


    public synchronized void terminate()
    {
        terminating = true;
        // The worker notices only at its next checkTerminated, where it stops and sets TERMINATED;
        // a file already being copied finishes first.
        setState(JobState.TERMINATING);
    }


    public synchronized boolean isTerminating()
    {
        return terminating;
    }


    private void checkTerminated() throws Job.ExTerminated
    {
        if (isTerminating()) {
            throw new Job.ExTerminated();
        }
    }


    public synchronized void writeStatus(AbstractXmlWriter xml)
        throws IOException
    {
        // Writes totals, then consumed values: midway through, for example, total count 3 and size
        // 4096 against consumed count 1 and size 1024. An error block follows only once execute
        // has failed.
        xml.openElement("progress");

        xml.openElement("total");
        xml.writeLongElement("count", fileCount);
        xml.writeLongElement("size", totalSize);
        xml.closeElement();

        xml.openElement("consumed");
        xml.writeLongElement("count", consumedCount);
        xml.writeLongElement("size", consumedSize);
        xml.closeElement();

        xml.closeElement();

        if (error != null) {
            xml.openElement("error");
            xml.writeTextElement("type", error.getClass().getName());
            xml.writeTextElement("message", error.getMessage());
            xml.writeTextElement("stack", ThrowableUtil.stackTraceToString(error));
            xml.closeElement();
        }
    }


    private synchronized void setState(JobState state)
    {
        this.state = state;
    }


    private synchronized void setError(Throwable t)
    {
        // Recording the error also forces the state to ERROR, whatever it was before.
        this.state = JobState.ERROR;
        this.error = t;
    }


    private synchronized void countConsumedFile()
    {
        ++consumedCount;
    }


    private synchronized void countFile(long size)
    {
        ++fileCount;
        totalSize += size;
    }


    synchronized void addConsumedBytes(long delta)
    {
        consumedSize += delta;
    }


    private void scanPaths()
    {
        if (isMultiFile()) {
            for (int scan = 0; scan < paths.size(); ++scan) {
                scanFile(new File((String)paths.get(scan)));
            }
        }
        else {
            scanFile(new File((String)paths.get(0)));
        }
    }


    private void scanFile(File file)
    {
        // Directories are walked recursively, so totalSize counts only the lengths of plain files;
        // a directory itself adds nothing.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int scan = 0; scan < files.length; ++scan) {
                scanFile(files[scan]);
            }
        }
        else {
            countFile(file.length());
        }
    }


    private ProgressDataSource wrapProgressInput(DataSource source)
    {
        // Used for archive entries, so bytes are counted as they are read into the archive; the
        // single-file path instead counts bytes written to the destination.
        return new ProgressDataSource(new UploadReadListener(this), source, false);
    }


    private ProgressOutputStream wrapProgressOutput(OutputStream destination)
    {
        return new ProgressOutputStream(new UploadWriteListener(this), destination, -1, false);
    }


    @Override
    protected String execute()
        throws ArchiveXmlOutput.ExInvalidType, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence,
        ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, ExSyntaxError,
        IOException
    {
        try {
            // States run PREPARING, then EXECUTING, then COMPLETED, TERMINATED or ERROR; the
            // totals are complete before any byte is sent, so progress is measured against final
            // figures.
            setState(JobState.PREPARING);

            scanPaths();

            setState(JobState.EXECUTING);

            PooledStringWriter args = new PooledStringWriter();

            // Creation addresses the namespace and modification the asset id; buildAssetUrl makes
            // the same choice to find the store.
            if (assetId == -1) {
                args.writeTextElement("namespace", namespace);
            }
            else {
                args.writeLongElement("id", assetId);
            }

            String name = resolveName();
            if (name != null) {
                args.writeTextElement("name", name);
            }

            if (processingId != null) {
                args.writeTextElement("pcid", processingId);
            }

            if (extraMetaList != null && extraMetaList.size() > 0) {
                Iterator scan = null;

                scan = extraMetaList.iterator();
                while (scan.hasNext()) {
                    args.add((XmlElement)scan.next());
                }
            }

            if (metadata != null) {
                args.add(metadata);
            }

            if (replaceMetadata != null) {

                if (replaceAll) {
                    // For example, storeTime 1500 gives replace-all-meta with
                    // only-if-stime="1500"; the element is written only when replaceMetadata is
                    // present.
                    String[] attr = new String[] {"only-if-stime", String.valueOf(storeTime)};
                    args.writeElement("replace-all-meta", attr, true);
                }

                args.add(replaceMetadata);
            }

            if (extraMeta != null) {
                args.add(extraMeta);
            }

            AbstractServerConnection connection = SessionFactory.connect(serverId);
            try {
                // The service matches the argument choice above: asset.create with a namespace,
                // asset.set with an id.
                String serviceName = (assetId == -1) ? "asset.create" : "asset.set";

                ServiceRequest request = new ServiceRequest(connection, serviceName, args.getContents(), 1);
                try {
                    // The MIME type and extension depend on isMultiFile: an archive gets
                    // application/arc-archive and no extension, a single file no type and the
                    // extension of its name.
                    OutputStream destination = request.openOutput(getMimeType(),
                        getFileExtension(), buildAssetUrl(connection),
                        Long.MAX_VALUE );
                    try {

                        if (isMultiFile()) {
                            ArchiveOutput archive = new ArchiveOutput(destination, 0, false);

                            try {
                                for (int scan = 0; scan < paths.size(); ++scan) {
                                    uploadFile(archive, null, new File((String)paths.get(scan)), null);
                                }
                            }
                            finally {
                                // finish runs even when a file fails, so the archive is finished
                                // before destination is closed.
                                archive.finish();
                            }
                        }
                        else {
                            FileDataSource fh = new FileDataSource(new File((String)paths.get(0)));
                            try {
                                // The single file is copied whole without termination checks; only
                                // after the copy can checkTerminated stop the job.
                                StreamCopier.copy(fh, wrapProgressOutput(destination));
                            }
                            finally {
                                fh.close();
                            }

                            countConsumedFile();
                        }
                    }
                    finally {
                        destination.close();
                    }

                    // Runs after the output is closed but before complete, so a job terminated
                    // during the upload never completes the request; release still runs.
                    checkTerminated();

                    request.complete();
                }
                finally {
                    request.release();
                }
            }
            finally {
                connection.close();
            }

            setState(JobState.COMPLETED);
        }
        catch (Job.ExTerminated e) {
            // Termination is not an error: the method falls through and returns the same empty
            // result as a completed job.
            setState(JobState.TERMINATED);
        }
        catch (Throwable x) {
            // Any other failure is recorded for writeStatus, then rethrown to the caller.
            setError(x);

            x.printStackTrace();

            throw x;
        }
        // The result is an empty result element in every case that does not throw.
        PooledStringWriter response = new PooledStringWriter();
        response.openElement("result");
        response.closeElement();

        return response.getContents();
    }


    private String resolveName()
    {
        if (name != null) {
            return name;
        }
        else if (isMultiFile() && paths.size() == 1) {
            return new File((String)paths.get(0)).getName();
        }

        return null;
    }


    private boolean isMultiFile()
    {
        // A single path still counts as multi-file when it is a directory, so it is sent as an
        // archive.
        if (paths.size() > 1) {
            return true;
        }

        for (int scan = 0; scan < paths.size(); ++scan) {
            if (new File((String)paths.get(scan)).isDirectory()) {
                return true;
            }
        }

        return false;
    }


    private String getMimeType()
    {
        return isMultiFile() ? "application/arc-archive" : null;
    }


    private String getFileExtension()
    {
        if (isMultiFile()) {
            return null;
        }

        if (paths != null && !paths.isEmpty()) {
            String fileName = new File((String)paths.get(0)).getName();
            // The extension follows the last dot, so report.tar.gz gives gz; a name ending in a
            // dot gives an empty string, which is returned as null.
            int dotAt = fileName.lastIndexOf('.');

            if (dotAt != -1) {
                String extension = fileName.substring(dotAt + 1).trim();
                return (extension.length() == 0) ? null : extension;
            }
        }

        return null;
    }


    private void uploadFile(ArchiveWriter archive, String prefix, File file, String mime)
        throws ArchiveXmlOutput.ExInvalidType, Job.ExTerminated, IOException
    {
        // Checked for each file and each directory, so terminate stops a multi-file upload between
        // files.
        checkTerminated();

        if (file.isDirectory()) {
            // Each directory level extends the prefix: b.jpg inside raw inside photos becomes
            // photos/raw/b.jpg. Top-level paths start with no prefix.
            String archivePath = (prefix == null) ? file.getName() : (prefix + "/" + file.getName());

            File[] items = file.listFiles();
            for (int scan = 0; scan < items.length; ++scan) {
                uploadFile(archive, archivePath, items[scan], null);
            }
        }
        else {
            String archivePath = (prefix == null) ? file.getName() : (prefix + "/" + file.getName());

            FileDataSource fh = new FileDataSource(file);
            try {
                // mime is null on every call here, since execute and the recursion both pass null.
                archive.add(mime, archivePath, wrapProgressInput(fh));
            }
            finally {
                fh.close();
            }

            countConsumedFile();
        }
    }


    private String buildAssetUrl(AbstractServerConnection connection)
        throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized,
        ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, ExSyntaxError, IOException
    {
        PooledStringWriter args = new PooledStringWriter();
        if (assetId == -1) {
            args.writeTextElement("namespace", namespace);
        }
        else {
            args.writeLongElement("id", assetId);
        }

        // Asks the server which store holds the namespace or asset and prefixes its name with
        // asset:, so a store named db1 gives asset:db1.
        String storeName = connection.execute("asset.namespace.store.name", args.getContents()).value("store");

        return "asset:" + storeName;
    }

}
