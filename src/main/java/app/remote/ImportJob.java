package app.remote;

import arc.exception.ThrowableUtil;
import arc.file.matching.FileSystemCompiler;
import arc.mf.applet.dti.job.Job;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

/**
 * Implementation of an import job run by the agent.
 */

public class ImportJob extends BaseJob
	implements FileListener, Job
{
	/**
	 * Shared by all jobs and built lazily by getDefaultProfiles under the class lock.
	 */
	private static Vector profiles=null;
		
	private String sessionName;
	private Vector requests;
	private FileSystemCompiler compiler;
	/**
	 * Read and written only through synchronized methods, because terminate() is called from a
	 * different thread from execute().
	 */
	private JobState state;
	private Date startTime;
	private Throwable error;
	/**
	 * Once set it is never cleared; scanFile checks it before each path it visits.
	 */
	private boolean terminateRequested;

	// Progress information
	private long fileCount;
	/**
	 * These totals are filled in by scanRequests before any transfer starts, so processed and
	 * consumed progress can be reported against them.
	 */
	private long totalSize;
	
	private long processedCount;
	private long processedSize;
	
	private long consumedCount;
	private long consumedSize;
	
	private String currentPath;
	private FileStage phase;
	
	/**
	 * Constructs an import job
	 */
	
	public ImportJob(String sessionName,Vector requests) {
		
		this.sessionName=sessionName;
		this.requests=requests;
		this.compiler=null;
		
		this.state=JobState.WAITING;
		this.startTime=new Date();
		this.error=null;
		this.terminateRequested=false;
		
		this.fileCount=0L;
		this.totalSize=0L;
		
		this.processedCount=0L;
		this.processedSize=0L;
		
		this.consumedCount=0L;
		this.consumedSize=0L;
		
		this.currentPath=null;
	}

	public String getTypeName() {
		return "import";
	}
	
	public Date getStartTime() {
		return startTime;
	}
	
	@Override
	public String getDescription() {
		return getTypeName()+": "+requests.size()+" file request(s)";
	}
	
	public synchronized JobState getState() {
		return state;
	}
	
	public void writeState(AbstractXmlWriter xml) throws IOException {
		
		// Write the progress information
		
		xml.openElement("progress");
		xml.openElement("total");
		xml.writeLongElement("count",fileCount);
		xml.writeLongElement("size",totalSize);
		xml.closeElement();
		xml.openElement("processed");
		xml.writeLongElement("count",processedCount);
		xml.writeLongElement("size",processedSize);
		xml.closeElement();
		xml.openElement("consumed");
		xml.writeLongElement("count",consumedCount);
		xml.writeLongElement("size",consumedSize);
		xml.closeElement();
		xml.closeElement();
		
		// One element is written per request, in submission order, after the progress block.
		for(int i=0;i<requests.size();i++)
			((ImportRequest)requests.get(i)).write(xml);
		
		// The error block appears only when execute() failed with something other than a compiler
		// termination.
		if (error!=null) {
			xml.openElement("error");
			xml.writeTextElement("type",error.getClass().getName());
			xml.writeTextElement("message",error.getMessage());
			xml.writeTextElement("stack",ThrowableUtil.stackTraceToString(error));
			xml.closeElement();
		}
	}
	
	private synchronized void setState(JobState state) {
		
		this.state=state;
	}
	
	private synchronized void setError(Throwable error) {
		
		state=JobState.ERROR;
		this.error=error;
	}
	
	/**
	 * The running compiler is stopped; setCompiler checks terminateRequested, so no later
	 * request starts.
	 */
	public synchronized void terminate() {
		
		terminateRequested=true;
		
		// Without a compiler, mark termination as in progress; otherwise stop the compiler
		
		if (compiler==null)
			setState(JobState.TERMINATING);
		else
			compiler.terminate();
	}
	
	public synchronized boolean isTerminateRequested() {
		
		return terminateRequested;
	}
	
	/**
	 * The compiler is stored and the request checked under one lock. A terminate() that races with
	 * setup either sees the compiler or leaves terminateRequested for this check to find.
	 */
	private synchronized void setCompiler(FileSystemCompiler compiler)
		throws FileSystemCompiler.ExTerminated{
		
		this.compiler=compiler;
		
		if (terminateRequested)
			throw new FileSystemCompiler.ExTerminated();
	}
	
	/**
	 * Counts a file and its size so that transfer progress can be reported.
	 */
	
	private synchronized void countFile(long size) {
		
		fileCount++;
		totalSize+=size;
	}
	
	/**
	 * Counts the files below file and their sizes
	 */
	
	private void scanFile(File file)
		throws Job.ExTerminated{
		
		// Has the job been terminated?
		
		if (isTerminateRequested())
			throw new Job.ExTerminated();
		
		// Count files, and recurse into anything that can be listed.
		
		if (file.isFile())
			countFile(file.length());
		
		// listFiles returns null for plain files and unreadable paths, which ends the recursion.
		// Directories are walked, and only regular files are counted.
		File[] files=file.listFiles();
		
		if (files!=null) {
			for(int i=0;i<files.length;i++)
				scanFile(files[i]);
		}
	}
	
	private void scanRequests()
		throws Job.ExTerminated{
		
		for(int i=0;i<requests.size();i++) {

			ImportRequest request=(ImportRequest)requests.get(i);
			scanFile(new File(request.getPath()));
		}
	}
	
	@Override
	protected String execute()
		throws Throwable {
		
		try {
			// Prepare
			
			setState(JobState.PREPARING);
			
			scanRequests();
			
			// Do the transfer
			
			setState(JobState.EXECUTING);
			
			for(int i=0;i<requests.size();i++) {
				
				ImportRequest request=(ImportRequest)requests.get(i);
				
				// A fresh spec is built per request. The fixed thread count of 4 replaces
				// AssetSpec's default of 2.
				AssetSpec spec=new AssetSpec();
		
				spec.setNamespace(request.getNamespace());
					
				// Fixed number of transfer threads
					
				spec.setThreadCount(4);
				spec.setStoreArgs(request.getStoreArgs());
				spec.setContentArgs(request.getContentArgs());
				spec.setTypeArgs(request.getTypeArgs());
						
				// Allocate a compiler
						
				File file=new File(request.getPath());
				
				ImportProfile profile=findProfile(request.getProfileName());
				
				// Each request gets its own compiler. setCompiler replaces the previous one, so
				// terminate() reaches only the compiler currently in use.
				FileSystemCompiler compiler=new FileSystemCompiler(file,profile);
						
				// Prepare for status reporting
						
				compiler.addListener(this);
						
				// Make it available for termination
						
				setCompiler(compiler);
						
				// Allocate a transfer object linked to the compiler
						
				AssetTransfer transfer=new AssetTransfer(this.compiler,spec);
						
				// Obtain connection
						
				AbstractServerConnection connection=SessionFactory.connect(sessionName);
						
				// Execute transfer
						
				try {
					// The connection is opened per request and closed even when the transfer
					// throws.
					transfer.transfer(connection);
				} finally {
					connection.close();
				}
			}
			
			// Successful conclusion
					
			setState(JobState.COMPLETED);
			
		} catch (FileSystemCompiler.ExTerminated|Job.ExTerminated e) {

			// Was the job terminated (by the compiler, or while scanning)? Set state
			
			setState(JobState.TERMINATED);
			
		} catch (Throwable t) {
			
			// Set error information.
			
			setError(t);
			// The state is already ERROR at this point; the exception still propagates to the
			// caller.
			t.printStackTrace();
			
			// Rethrow the exception
			
			throw t;
		}
		
		// We return a result as if there were no errors
		
		PooledStringWriter response=new PooledStringWriter();

		// The result is the same empty element whether the job completed or was terminated.
		response.openElement("result");
		response.closeElement();
		
		return response.getContents();
	}
	
	/**
	 * Returns the list of default import profiles
	 */
	
	private synchronized static Vector getDefaultProfiles() {
		
		// Check if profiles are already set
		
		if (profiles!=null)
			return profiles;
		
		// The default list holds a single "Separate" profile, which is what a null profile name
		// resolves to.
		profiles=new Vector();
		
		ImportProfile profile=new ImportProfile("Separate",
				"Each file is imported as a separate asset.");
		
		profiles.add(profile);
		
		return profiles;
	}
	
	/**
	 * Returns a list of all available profiles
	 */
	
	public static Vector getProfiles() {
		
		return getDefaultProfiles();
	}
	
	/**
	 * Returns the profile associated with the specified name
	 */
	
	@SneakyThrows
	private ImportProfile findProfile(String profileName) {
		
		// A null name selects the first default profile. An unknown name raises a checked
		// Exception that @SneakyThrows lets escape undeclared; execute() records it as the job
		// error.
		if (profileName==null) {
			
			return (ImportProfile)getDefaultProfiles().get(0);
		}
		
		Vector profiles=getProfiles();
		
		for(int i=0;i<profiles.size();i++) {
			
			ImportProfile profile=(ImportProfile)profiles.get(i);
			
			if (profile.getName().equals(profileName))
				return profile;
		}
		
		// Profile not found.
		
		throw new Exception("Unknown profile: "+profileName);
	}

	// Implementation of FileListener
	
	public synchronized void fileVisited(FileMatcher matcher,String path,long size){
		
		// Counts each file the compiler analyses and its size, measured against the totals from
		// scanning.
		processedCount++;
		processedSize+=size;
		
		currentPath=path;
		phase=FileStage.ANALYZING;
	}
	
	public void fileEnd(FileMatcher matcher,String path,long size) {
		
		// Counts compiled files only; consumedSize is advanced separately by bytesProcessed.
		consumedCount++;
	}
	
	public void bytesProcessed(long count) {
		
		consumedSize+=count;
	}
	
	public void fileBegin(FileMatcher matcher,String path,long size) {
		
		currentPath=path;
		phase=FileStage.CONSUMING;
	}
	
	public void fileAccepted(FileMatcher matcher,String path) {
		
		currentPath=path;
		phase=FileStage.WAITING;
	}
}
