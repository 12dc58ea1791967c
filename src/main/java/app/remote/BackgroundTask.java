package app.remote;

public abstract class BackgroundTask {
	
	private boolean submitted;
	private boolean completed;
	
	private Throwable failure;
	private String result;
	
	/**
	 * Constructs a task
	 */
	
	public BackgroundTask() {
		
		this.submitted=false;
		this.completed=false;
		this.failure=null;
		this.result=null;
	}
	
	/**
	 * Returns <code>true</code> if the task has been completed
	 */
	
	public synchronized boolean isCompleted() {
	
		return completed;
	}
	
	/**
	 * Submits the task for execution, once only
	 */
	
	public synchronized void submit() {
		
		// submitted is never reset, so each task is dispatched at most once.
		if (!submitted) {
			submitted=true;
			TaskDispatcher.submit(this);
		}
	}
	
	private synchronized void setResult(String result) {
		
		this.result=result;
		this.completed=true;
		
		// Wakes a thread waiting on this task's monitor for the outcome.
		notify();
	}
	
	private synchronized void setFailure(Throwable failure) {
		
		// completed stays false on failure, so isCompleted alone cannot tell a failed task from a
		// running one.
		this.failure=failure;

		// Leave 'completed' flag as is.
		
		notify();
	}
	
	public final void run() {

		String message=null;
		
		// Everything thrown by execute is caught here, so a failing task does not end the worker
		// thread.
		try {
			System.out.println("RUNNING TASK: "+getName());
			message=execute();

			System.out.println("COMPLETED: "+message);
			setResult(message);
			
		} catch (Throwable t) {

			System.out.println("ERROR: "+t.getMessage());
			setFailure(t);
		}
	}
	
	public abstract String getName();
	
	/**
	 * Executes the task returning the status message, if any
	 */
	
	protected abstract String execute()
		throws InterruptedException;
}
