package app.remote;

import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.mf.client.ServiceRequest;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of an asset target stream using a direct connection to
 * the server.
 */

class ServiceAssetOutputStream extends OutputStream 
	implements ArchiveEntryWriter {
	
	private AssetTransfer owner;
	/**
	 * Package access, so that AssetTransfer can hand it to a worker.
	 */
	ServiceRequest request;
	private OutputStream stream;
	
	/**
	 * Constructs a stream
	 */
	
	public ServiceAssetOutputStream(AssetTransfer owner,AbstractServerConnection connection,boolean create,String path,
			AssetSpec spec,AssetTypeInfo typeInfo)
		throws ExAuthenticationFailure,ExNoLicence,
		ExNotAuthorized,ExNotConnected,ExServer,
		ExSessionInvalid,ExSyntaxError,IOException {
		
		// Used only by abort, which hands the request back to AssetTransfer.
		this.owner=owner;
		
		String namespace=spec.getNamespace();
		String name=spec.getName();
		
		// Convert the path to use the (Unix style) path separator
		
		if (File.separator.equals("\\"))
			path=path.replace("\\","/");
		
		// Every later lookup uses this namespace-qualified path with '/' separators.
		String absolutePath=PathUtil.joinPath(namespace,path,"/");

		// Construct the appropriate service
		
		if (create) {

			// Split the path into its head (namespace) and tail (name)
			
			SplitResult split=PathUtil.splitOn(absolutePath,'/',true);
			// When creating, the head of the path becomes a namespace that is created if missing.
			// The tail becomes the asset name unless the spec names one.
			PooledStringWriter query=new PooledStringWriter();

			if (split.head!=null)
				query.writeCompleteElement("namespace",new String[]{"create","true"},split.head);
			
			// A name in the spec takes precedence over the file name taken from the path.
			if (name==null)
				name=split.tail;

			query.writeTextElement("name",name);
			
			// Add specification arguments
			
			if (spec!=null) {
				if (spec.getStoreArgs()!=null)
					query.writeNode(spec.getStoreArgs());
				
				if (spec.getContentArgs()!=null)
					query.writeNode(spec.getContentArgs());
				
				if (spec.getTypeArgs()!=null)
					query.writeNode(spec.getTypeArgs());
			}

			// Add types
			
			if (typeInfo.getLocalContentType()!=null)
				query.writeTextElement("lctype",typeInfo.getLocalContentType());
			
			if (typeInfo.getContentType()!=null)
				query.writeTextElement("ctype",typeInfo.getContentType());
			
			// Construct the asset
			
			request=new ServiceRequest(connection,"asset.create",query.getContents(),1);
		} else {
			
			PooledStringWriter query=new PooledStringWriter();

			// An update addresses the existing asset by path. Only content arguments are sent;
			// store and type arguments apply on creation only.
			query.writeTextElement("id","path="+absolutePath);
			
			if (spec!=null && spec.getContentArgs()!=null)
				query.writeNode(spec.getContentArgs());
			
			if (typeInfo.getLocalContentType()!=null)
				query.writeTextElement("lctype",typeInfo.getLocalContentType());
			
			if (typeInfo.getContentType()!=null)
				query.writeTextElement("ctype",typeInfo.getContentType());
			
			request=new ServiceRequest(connection,"asset.set",query.getContents(),1);
		}
		
		// Establish the number of threads
		
		request.setThreadCount(spec.getThreadCount());
		
		// Set up the stream.
		
		stream=request.openOutput(typeInfo.getContentType(),null,buildAssetId(connection,spec),Long.MAX_VALUE);
	}
	
	/**
	 * Writes pass straight to the request stream; nothing is buffered here.
	 */
	@Override
	public void write(int b)
		throws IOException {
		
		stream.write(b);
	}

	@Override
	public void write(byte[] bytes,int offset,int length) 
		throws IOException {
		
		stream.write(bytes,offset,length);
	}
	
	@Override
	public void close()
		throws IOException {
		
		// If already closed, return
		
		if (stream==null)
			return;
		
		// Close the internal stream
		
		stream.close();
		// Clearing the stream makes a second close a no-op. The request itself still needs
		// consume().
		stream=null;
	}
	
	/**
	 * Build the asset identifier for the asset to be set.
	 * 
	 * @param spec Asset specification object.
	 * 
	 * @return Asset identifier associated with the asset
	 * 
	 * @throws ExAuthenticationFailure
	 * @throws ExNoLicence
	 * @throws ExNotAuthorized
	 * @throws ExNotConnected
	 * @throws ExServer
	 * @throws ExSessionInvalid
	 * @throws ExSyntaxError
	 * @throws IOException
	 */
	
	private String buildAssetId(AbstractServerConnection connection,AssetSpec spec)
		throws ExAuthenticationFailure,ExNoLicence,
		ExNotAuthorized,ExNotConnected,ExServer,
		ExSessionInvalid,ExSyntaxError,IOException {
		
		// Falls back to "/" when the spec has no namespace. Each call costs one server round trip
		// for the store lookup.
		String namespace=(spec!=null && spec.getNamespace()!=null)?spec.getNamespace():"/";
		PooledStringWriter q=new PooledStringWriter();
		
		q.writeTextElement("namespace",namespace);

		String store=connection.execute("asset.namespace.store.name",q.getContents()).value("store");

		// The identifier is "asset:" followed by the store name returned by the server.
		return "asset:"+store;
	}

	/**
	 * Completes the request.
	 */
	
	public void consume()
		throws IOException {
		
		request.close();
	}
	
	/**
	 * Aborts the current transfer
	 */
	
	public void abort() {
		
		AssetTransfer.abortRequest(owner,request);
	}

	public OutputStream getOutputStream() {
		
		return this;
	}
}
