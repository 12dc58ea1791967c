package app.remote;

/**
 * Defines the target to which an asset is sent or received from.
 */

public class AssetSpec {
	private String namespace;
	/**
	 * Null by default, in which case the asset name is derived from the file path. This class has
	 * no setter for it.
	 */
	private String name;
	private XmlElement storeArgs;
	private XmlElement contentArgs;
	private XmlElement typeArgs;
	/**
	 * Defaults to 2; ImportJob overrides it to 4.
	 */
	private int threadCount;
	/**
	 * Taken from AssetTransfer.DEFAULT_BUFFER_SIZE. No setter exists, so it keeps that value.
	 */
	private int bufferSize;
	private boolean overwrite;
	private boolean autoCreate;
	
	/**
	 * Construct a default asset location specifier
	 */
	 
	public AssetSpec() {
		
		this.namespace=null;
		this.name=null;
		this.storeArgs=null;
		this.contentArgs=null;
		this.typeArgs=null;

		// Default values
		
		this.threadCount=2;
		this.bufferSize=AssetTransfer.DEFAULT_BUFFER_SIZE;
		
		// Neither flag has a setter here, so both stay true.
		this.overwrite=true;
		this.autoCreate=true;
	}

	/**
	 * Returns the namespace associated with the asset
	 */
	
	public String getNamespace() {
		
		return namespace;
	}
	
	public void setNamespace(String namespace) {
		
		this.namespace=namespace;
	}
	
	/**
	 * Returns the name of the asset
	 */
	
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the arguments for the data store
	 */
	
	public void setStoreArgs(XmlElement storeArgs) {
		
		this.storeArgs=storeArgs;
	}
	
	/**
	 * Returns the arguments to the data store
	 */
	
	public XmlElement getStoreArgs() {
		
		return storeArgs;
	}
	
	/**
	 * Sets the content arguments
	 */
	
	public void setContentArgs(XmlElement contentArgs) {
		this.contentArgs=contentArgs;
	}
	
	/**
	 * Returns the content arguments
	 */
	
	public XmlElement getContentArgs() {
		return contentArgs;
	}
	
	/**
	 * Returns the type arguments object
	 */
	
	public XmlElement getTypeArgs() {
		return typeArgs;
	}
	
	/**
	 * Sets the type arguments
	 */

	public void setTypeArgs(XmlElement typeArgs) {
		this.typeArgs=typeArgs;
	}

	/**
	 * Sets the number of threads.
	 */
	
	public void setThreadCount(int threadCount) {
		
		this.threadCount=threadCount;
	}

	/**
	 * Returns the number of threads used in the transport of the data
	 */
	
	public int getThreadCount() {
		
		return this.threadCount;
	}
		
	/**
	 * Returns the buffer size (bytes).
	 */
	
	public int getBufferSize() {
		
		return bufferSize;
	}
	
	/**
	 * Is overwrite enabled
	 */
	
	public boolean isOverwrite() {
		return overwrite;
	}
	
	/**
	 * Is autocreate namespace enabled
	 */
	
	public boolean isAutoCreate() {
		return autoCreate;
	}
}
