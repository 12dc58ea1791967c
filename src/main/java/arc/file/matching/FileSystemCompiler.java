/*
 * Walks entries from an iterator, asks the current visitor for a matcher for each one, and writes
 * what matches into an archive target, either as one entry per file or bundled into a nested
 * archive entry. A file is written only after it has gone unmodified for a quiet period, and
 * polling for that gives up after a fixed cap. Listeners hear visit, accept, begin and end events
 * for each file, and byte counts through reportSize. Processing methods return true to continue
 * and false to stop the whole walk; the quiet and delete flags decide whether a failure throws or
 * returns false. A terminate() call from another thread takes effect at the next processEntry.
 */
package arc.file.matching;

import app.remote.ArchiveEntryWriter;
import app.remote.ArchiveOutput;
import app.remote.ArchiveTarget;
import app.remote.ArchiveWriter;
import app.remote.DataSource;
import app.remote.FileAttributes;
import app.remote.FileDataSource;
import app.remote.FileIterator;
import app.remote.FileListener;
import app.remote.FileMatcher;
import app.remote.FileVisitor;
import app.remote.ProgressDataSource;
import app.remote.ProgressOutputStream;
import app.remote.RootIterator;
import app.remote.StreamCopier;
import app.remote.WriteCountListener;
import arc.archive.ArchiveXmlOutput;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class FileSystemCompiler {
    /**
     * Platform separator, used to build child paths and to trim basePath.
     */
    public final static String separator = File.separator;

    /**
     * minAge is how long, in milliseconds, a file must stay unmodified; maxWait caps how long
     * waitUntilQuiet polls for that.
     */
    private long minAge;
    private long maxWait;
    /**
     * basePath is the absolute parent of root without a trailing separator, so entry names start
     * with root's own name: with root /data/in, /data/in/a.txt becomes in/a.txt.
     */
    private File root;
    private String basePath;
    /**
     * Visitors in scope; currentVisitor always mirrors the top, and pushVisitor is the only place
     * either changes.
     */
    private Stack scopeStack = new Stack();
    private FileVisitor currentVisitor = null;
    /**
     * Counts every iterator entry, including those skipped for lack of a matcher.
     */
    private long visitedCount;
    private long processedCount;
    private long bytes;
    /**
     * Read and written only under the instance monitor, so a terminate() from another thread is
     * seen by the walking thread.
     */
    private boolean terminated;
    /**
     * Created on first addListener; while null every fire method returns at once.
     */
    private Vector listeners;

    public void addListener(FileListener listener) {
        if(listeners == null) {
            listeners = new Vector();
        }
        listeners.add(listener);
    }

    /**
     * Sent for every plain file reached, before the matcher decides whether to accept it.
     */
    private void fireVisit(FileMatcher matcher, String absolutePath, long size) {
        if(listeners == null) {
            return;
        }
        for(int _i = 0; _i < listeners.size(); _i++) {
            FileListener fl = (FileListener) listeners.get(_i);
            fl.fileVisited(matcher, absolutePath, size);
        }
    }

    /**
     * Sent after the matcher accepts a file and before the quiet-period wait.
     */
    private void fireAccept(FileMatcher matcher, String absolutePath) {
        if(listeners == null) {
            return;
        }
        for(int _i = 0; _i < listeners.size(); _i++) {
            FileListener fl = (FileListener) listeners.get(_i);
            fl.fileAccepted(matcher, absolutePath);
        }
    }

    /**
     * Sent once the archive has given a writer for the entry, just before data is copied.
     */
    private void fireBegin(FileMatcher matcher, String absolutePath, long size) {
        if(listeners == null) {
            return;
        }
        for(int _i = 0; _i < listeners.size(); _i++) {
            FileListener fl = (FileListener) listeners.get(_i);
            fl.fileBegin(matcher, absolutePath, size);
        }
    }

    /**
     * Reached only through reportSize.
     */
    private void fireSize(long size) {
        if(listeners == null) {
            return;
        }
        for(int _i = 0; _i < listeners.size(); _i++) {
            FileListener fl = (FileListener) listeners.get(_i);
            fl.bytesProcessed(size);
        }
    }

    /**
     * Sent only after the entry has been written and consumed.
     */
    private void fireEnd(FileMatcher matcher, String absolutePath, long size) {
        if(listeners == null) {
            return;
        }
        for(int _i = 0; _i < listeners.size(); _i++) {
            FileListener fl = (FileListener) listeners.get(_i);
            fl.fileEnd(matcher, absolutePath, size);
        }
    }

    /**
     * Starts with the visitor's root visitor as current; the quiet period is 30000 ms and the cap
     * is 12 times that, 360000 ms or six minutes.
     */
    public FileSystemCompiler(File root, FileVisitor visitor) {
        pushVisitor(visitor.getRootVisitor());
        minAge  = 1000 * 30;				// quiet time in milliseconds
        maxWait = minAge * 12;
        this.root = root;
        // basePath stays null when root has no parent, and relativize then returns paths
        // unchanged.
        this.basePath = root.getAbsoluteFile().getParentFile() == null ? null : root.getAbsoluteFile().getParentFile().getAbsolutePath();
        // Trimming makes relativize skip exactly one separator: with root /in the parent "/"
        // becomes "", and /in/f relativizes to in/f.
        if(this.basePath != null && this.basePath.endsWith(separator)) {
            this.basePath = basePath.substring(0, this.basePath.length() - separator.length());
        }
        visitedCount = 0;				// visited count
        processedCount = 0;					// processed count
        bytes = 0;
        terminated = false;
        listeners = null;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    /**
     * Checked only at the start of processEntry, so a copy already in progress finishes first.
     */
    public synchronized void terminate() {
        terminated = true;
    }

    public synchronized boolean isTerminated() {
        return terminated;
    }

    private void pushVisitor(FileVisitor visitor) {
        scopeStack.push(visitor);
        currentVisitor = visitor;
    }

    public boolean compileRoot(ArchiveTarget archive, boolean quiet, boolean delete)
    throws ExTerminated {
        return compile(new RootIterator(root), archive, quiet, delete);
    }

    /**
     * Returns false as soon as any matcher's process returns false, and true once the iterator is
     * exhausted.
     */
    public boolean compile(FileIterator iterator, ArchiveTarget archive, boolean quiet, boolean delete)
    throws ExTerminated {
        // compile files as they match, skip entries without a matcher
        while(iterator.next()) {
            visitedCount++;
            FileMatcher matcher = currentVisitor.match(this, iterator);
            if(matcher == null) {
                iterator.skip();
            } else if(!matcher.process(this, iterator, archive, quiet, delete)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expects path to begin with basePath followed by one separator; a path equal to basePath is
     * reduced to its last name component instead.
     */
    private String relativize(String path) {
        if(basePath == null) {
            return path;
        }
        if(path.equals(basePath)) {
            int _slash = path.lastIndexOf(File.separator);
            return _slash == -1 ? path : path.substring(_slash + 1);
        } else {
            return path.substring(basePath.length() + 1);
        }
    }

    /**
     * Each entry gets fresh attributes carrying the matcher's metadata; archive matchers bundle
     * the file or tree into one nested entry at the matcher's compression level, others write each
     * file as its own entry with the matcher's mime type.
     */
    public boolean processEntry(FileMatcher matcher, String absolutePath, File file,
    ArchiveTarget archive, boolean quiet, boolean delete)
    throws ExTerminated {
        // ExTerminated propagates out through the matcher and compile to the caller.
        if(isTerminated()) {
            throw new ExTerminated();
        }
        FileAttributes attributes = new FileAttributes();
        attributes.setMetadata(matcher.getMetadata());
        if(matcher.isArchive()) {
            return processSingleArchive(matcher, absolutePath, file, matcher.getCompressionLevel(),
                                        attributes, archive, quiet, delete);
        } else {
            attributes.setMimeType(matcher.getMimeType());
            return processFile(matcher, absolutePath, file, attributes,
                               archive, quiet, delete);
        }
    }

    private ProgressOutputStream createOutput(OutputStream out) {
        return new ProgressOutputStream(new WriteCountListener(this), out,
                                        -1, false);
    }

    private ProgressDataSource createInput(DataSource input) {
        return new ProgressDataSource(new WriteCountListener(this), input, false);
    }

    /**
     * Recurses depth-first through directories, sharing one attributes object, so last-modified
     * and size are overwritten for each file; lombok's SneakyThrows lets the checked exceptions
     * thrown below escape undeclared.
     */
    @SneakyThrows
    private boolean processFile(FileMatcher matcher, String absolutePath, File file, FileAttributes attributes,
    ArchiveTarget archive, boolean quiet, boolean delete) {
        // recurses directories and compiles files into arc, returns true for
        // success/continue, false for break
        String relPath = relativize(absolutePath);
        if(file.isDirectory()) {
            File[] _files = file.listFiles();
            for(int _j = 0; _files != null && _j < _files.length; _j++) {
                File _file = _files[_j];
                // Child paths are built by appending separator and name, keeping them under
                // basePath for relativize.
                if(!processFile(matcher, absolutePath + separator + _file.getName(), _file, attributes, archive, quiet, delete)) {
                    return false;
                }
            }
        } else {
            // compile the file into the archive
            String fullPath = file.getAbsolutePath();
            final long estimatedSize = file.length();
            fireVisit(matcher, fullPath, estimatedSize);
            // A rejected file counts as success so the walk goes on.
            if(!matcher.accepts(this, file)) {
                return true;
            }
            fireAccept(matcher, fullPath);
            // A file that never goes quiet within maxWait stops the whole walk.
            if(!waitUntilQuiet(file)) {
                return false;
            }
            attributes.setLastModified(file.lastModified());
            // Size is taken before copying; the copy asks file.length() again, so a file still
            // growing may copy a different amount.
            attributes.setSize(estimatedSize);
            ArchiveEntryWriter writer = archive.createEntry(matcher, relPath, attributes);
            if(writer == null) {
                return true;	// target archive rejected entry, skip.
            }
            fireBegin(matcher, fullPath, estimatedSize);
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
            }
            catch(Throwable error) {
                // The entry is aborted first; without quiet the walk stops, with quiet the open
                // failure propagates.
                writer.abort();
                if(!quiet) {
                    return false;
                }
                throw error;
            }
            try {
                OutputStream output = writer.getOutputStream();
                try {
                    StreamCopier.copy(input, createOutput(output), file.length());
                }
                finally {
                    // The output is closed here even when copying fails, so close runs before the
                    // abort in the catch below.
                    output.close();
                }
            } catch(Throwable error) {
                writer.abort();
                error.printStackTrace();
                // With quiet or delete the failure becomes an exception naming the path and
                // construct; otherwise the walk simply stops.
                if(quiet || delete) {
                    throw new Exception("Error processing file: " + absolutePath + " [construct: " + matcher.getConstructName() + "]: " +
                                                error.getClass() + ": " + error.getMessage(), error);
                }
                return false;
            } finally {
                input.close();
            }
            try {
                // Consumed only after both streams are closed; a failure throws when delete is set
                // and otherwise stops the walk.
                writer.consume();
            }
            catch(Throwable t) {
                if(delete) {
                    throw new Exception("Could not consume file: " + file.getAbsolutePath() + ": " + t.getMessage());
                }
                return false;
            }
            // Counts only files fully written and consumed.
            processedCount++;
            fireEnd(matcher, fullPath, estimatedSize);
        }
        return true;
    }

    private boolean processSingleArchive(FileMatcher matcher, String absolutePath, File file, int level,
    FileAttributes attributes,
    ArchiveTarget target, boolean quiet, boolean delete) {
        //make it an array of length 1, and call processArchive, which will
        //handle the targetFile handle stuff for you
        Vector files = new Vector(1);
        files.add(file);
        return processArchive(matcher, absolutePath, files, level, attributes, target, quiet, delete);
    }

    /**
     * Writes all files into a single nested archive entry; the incoming mime type is saved before
     * attributes are relabelled as an archive and is applied only to top-level files.
     */
    @SneakyThrows
    private boolean processArchive(FileMatcher matcher, String absolutePath, List files, int level, FileAttributes
    attributes,
    ArchiveTarget archive, boolean quiet, boolean delete) {
        // create archive output stream and write the files to it
        String relPath = relativize(absolutePath);
        if(attributes == null) {
            attributes = new FileAttributes();
        }
        // Left null so top-level names sit at the root of the nested archive.
        String targetFile = null;
        String type = attributes.getMimeType();

        // Stays -1 when the list is empty; otherwise the newest time across all trees.
        long lastModified = -1;
        for(int f = 0; f < files.size(); f++) {
            File file = (File) files.get(f);
            lastModified = latestModified(file, lastModified);
        }
        attributes.setMimeType("application/arc-archive");
        attributes.setLastModified(lastModified);
        ArchiveEntryWriter writer = archive.createEntry(matcher, relPath, attributes);
        if(writer == null) {
            return true;	// target archive rejected entry, skip.
        }
        OutputStream out = writer.getOutputStream();
        try {
            ArchiveOutput archiveOutput = new ArchiveOutput(out, level, false);
            try {
                for(int f = 0; f < files.size(); f++) {
                    File file = (File) files.get(f);
                    String fullPath = file.getAbsolutePath();
                    final long estimatedSize = file.length();
                    fireVisit(matcher, fullPath, estimatedSize);
                    // A rejected file is left out, but the enclosing entry is still created and
                    // written.
                    if(!matcher.accepts(this, file)) {
                        continue;
                    }
                    fireAccept(matcher, fullPath);
                    // Every file and directory in the tree must go quiet; if any does not, the
                    // whole entry is aborted and the walk stops.
                    if(!awaitStableTree(file)) {
                        writer.abort();
                        return false;
                    }
                    fireBegin(matcher, fullPath, estimatedSize);
                    writeEntries(archiveOutput, targetFile, file, type);
                    fireEnd(matcher, fullPath, estimatedSize);
                    // Counts top-level files, not each file inside a directory.
                    processedCount++;
                }
            }
            finally {
                // finish runs before the catch below, so the nested archive is closed off even on
                // failure before abort is called.
                archiveOutput.finish();
            }
        }
        catch(Throwable error) {
            writer.abort();
            if(!quiet) {
                return false;
            } else {
                throw error;
            }
        }
        finally {
            // Runs after the catch, so on failure abort comes before close, the opposite order
            // from processFile.
            out.close();
        }
        try {
            writer.consume();
        }
        catch(Throwable t) {
            if(delete) {
                throw new Exception("Could not consume archive encapsulated files: " + t.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Recursive maximum of lastModified over a tree: a directory at 100 with children at 250 and
     * 180 yields 250; passing latest down keeps results from ever dropping below it.
     */
    private static long latestModified(File file, long latest) {
        long lastModified = file.lastModified();
        if(lastModified > latest) {
            latest = lastModified;
        }
        if(file.isDirectory()) {
            File files[] = file.listFiles();
            for(int f = 0; files != null && f < files.length; f++) {
                long subtreeLatest = latestModified(files[f], latest);
                if(subtreeLatest > latest) {
                    latest = subtreeLatest;
                }
            }
        }
        return latest;
    }

    /**
     * Names inside the nested archive are joined with "/" on any platform: directory logs holding
     * a.txt gives logs/a.txt. Directories add no entries themselves, so empty ones disappear, and
     * children always get a null type.
     */
    private void writeEntries(ArchiveWriter writer, String targetFile, File file, String type)
    throws ArchiveXmlOutput.ExInvalidType, IOException {
        if(file.isDirectory()) {
            String _nextTargetFile = targetFile == null ? file.getName() : targetFile + "/" + file.getName();
            File[] _files = file.listFiles();
            for(int _j = 0; _files != null && _j < _files.length; _j++) {
                File _file = _files[_j];
                writeEntries(writer, _nextTargetFile, _file, null);
            }
        } else {
            String _targetFile = targetFile == null ? file.getName() : targetFile + "/" + file.getName();
            FileDataSource source = new FileDataSource(file);
            try {
                writer.add(type, _targetFile, createInput(source));
            }
            finally {
                // Closed after add returns, whether or not add succeeded.
                source.close();
            }
        }
    }

    /**
     * Checks the node itself and then each child depth-first; every node gets its own maxWait
     * budget, so a large tree can wait far longer than maxWait in total.
     */
    public boolean awaitStableTree(File file)
    throws InterruptedException {
        if(!waitUntilQuiet(file)) {
            return false;
        }
        if(file.isDirectory()) {
            File[] _files = file.listFiles();
            if(_files != null) {
                for(int i = 0; i < _files.length; i++) {
                    if(!awaitStableTree(_files[i])) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Polls once a second and succeeds once the file is at least minAge old: modified 10 s ago, it
     * sleeps about 20 times. The waited counter advances by sleep steps, so the cap allows 360
     * polls.
     */
    public boolean waitUntilQuiet(File file) throws InterruptedException {
        for(long waited = 0; waited < maxWait; waited += 1000) {
            if(System.currentTimeMillis() - file.lastModified() >= minAge) {
                return true;
            }
            Thread.sleep(1000);
        }
        return false;
    }

    // forwards a size notification to the registered listeners
    public static void reportSize(FileSystemCompiler compiler, long size) {
        compiler.fireSize(size);
    }

    /**
     * Extends Throwable rather than Exception, so a catch of Exception does not intercept it and
     * callers must declare it.
     */
    public static class ExTerminated extends Throwable {

    }
}
