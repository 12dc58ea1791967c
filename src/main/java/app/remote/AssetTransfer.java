package app.remote;

import arc.file.matching.FileSystemCompiler;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * Sends the files a FileSystemCompiler accepts to the server, each as an asset of its own: an
 * asset that does not exist yet is created, an existing one gets the file as its new content.
 * <p>
 * Each entry's request is handed to a RequestWorker thread when the entry is created; the worker
 * sends it once the compiler has consumed (completed) the entry, or drops it when the entry is
 * aborted. At most the spec's thread count of requests are in flight, so creating an entry waits
 * while that many are. Workers are shared by all transfers: one whose request has run waits in the
 * pool for the next.
 */
public class AssetTransfer implements ArchiveTarget {
	public static final int DEFAULT_BUFFER_SIZE=64*1024;

	/**
	 * Workers waiting for a request.
	 */
	private static Vector pool=new Vector();

	private FileSystemCompiler compiler;
	private AssetSpec spec;
	private AbstractServerConnection connection;
	/**
	 * Requests handed to workers that have not yet run.
	 */
	private int busy;
	/**
	 * The first request failure. Once set, no further entries are created.
	 */
	private Throwable failure;

	public AssetTransfer(FileSystemCompiler compiler,AssetSpec spec) {

		this.compiler=compiler;
		this.spec=spec;
		this.connection=null;
		this.busy=0;
		this.failure=null;
	}

	/**
	 * Compiles the compiler's root into assets over connection and returns once every request has
	 * run. Rethrows the first request failure, else what stopped the walk.
	 */
	public void transfer(AbstractServerConnection connection)
		throws Throwable {

		this.connection=connection;

		Throwable error=null;
		boolean complete=false;

		try {
			// Errors are raised (not just stopping the walk), and source files are kept.
			complete=compiler.compileRoot(this,true,false);
		} catch (Throwable t) {
			error=t;
		}

		synchronized (this) {
			// Every entry has been consumed or aborted by now, so each busy worker finishes.
			while (busy>0)
				wait();

			this.connection=null;

			if (failure!=null)
				throw failure;
		}

		if (error!=null)
			throw error;

		if (!complete)
			throw new IOException("The transfer stopped before every file was sent (a file did not settle or could not be completed).");
	}

	public ArchiveEntryWriter createEntry(FileMatcher matcher,String relPath,FileAttributes attributes)
		throws ServerClient.ExAuthenticationFailure,ServerClient.ExNoLicence,ServerClient.ExNotAuthorized,
		ServerClient.ExNotConnected,ServerClient.ExServer,ServerClient.ExSessionInvalid,ExSyntaxError,IOException {

		synchronized (this) {
			if (failure!=null)
				throw new IOException("The transfer stopped after a request failed: "+failure.getMessage());
		}

		// The asset is addressed by path: the namespace, then the relative path with '/'.
		String path=PathUtil.joinPath(spec.getNamespace(),relPath.replace(File.separatorChar,'/'),"/");

		PooledStringWriter query=new PooledStringWriter();
		query.writeTextElement("id","path="+path);

		boolean exists="true".equals(connection.execute("asset.exists",query.getContents()).value("exists"));

		if (exists && !spec.isOverwrite())
			return null;

		// An archive entry is sent as an archive; what it holds keeps the matcher's type.
		AssetTypeInfo typeInfo=new AssetTypeInfo(attributes.getMimeType(),matcher.isArchive()?matcher.getMimeType():null);

		ServiceAssetOutputStream stream=new ServiceAssetOutputStream(this,connection,!exists,relPath,spec,typeInfo);

		RequestWorker worker;
		try {
			worker=acquireWorker();
		} catch (InterruptedException e) {
			stream.abort();
			throw new InterruptedIOException("Interrupted while waiting for a transfer thread");
		}

		worker.assign(this,stream.request);

		return stream;
	}

	/**
	 * Waits while the spec's thread count of requests are in flight, then counts one more and
	 * returns a worker from the pool, or a new one when the pool is empty.
	 */
	private RequestWorker acquireWorker()
		throws InterruptedException {

		synchronized (this) {
			while (busy>=Math.max(1,spec.getThreadCount()))
				wait();

			busy++;
		}

		synchronized (pool) {
			if (!pool.isEmpty())
				return (RequestWorker)pool.remove(pool.size()-1);
		}

		RequestWorker worker=new RequestWorker();

		Thread thread=new Thread(worker,"asset-transfer");
		thread.setDaemon(true);
		thread.start();

		return worker;
	}

	/**
	 * Aborts an entry's request for the compiler: the worker it was handed to sends nothing, even
	 * when the entry's stream was finished.
	 */
	static void abortRequest(AssetTransfer owner,ServiceRequest request) {

		request.abort();
	}

	/**
	 * Returns a worker whose request has run to the pool.
	 */
	static void recycleWorker(AssetTransfer owner,RequestWorker worker) {

		synchronized (pool) {
			pool.add(worker);
		}

		synchronized (owner) {
			owner.busy--;
			owner.notifyAll();
		}
	}

	/**
	 * Records a request failure (the first one is kept) and returns the worker to the pool.
	 */
	synchronized void reportFailure(RequestWorker worker,Throwable t) {

		if (failure==null)
			failure=t;

		recycleWorker(this,worker);
	}
}
