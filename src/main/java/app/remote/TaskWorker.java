package app.remote;

/**
 * Executes a task.
 */

public class TaskWorker
	implements Runnable {

	private boolean running;
	private BackgroundTask task;
	
	/**
	 * Construct a task worker
	 */
	
	public TaskWorker() {
		
		this.running=true;
		this.task=null;
	}
	
	/**
	 * Assigns a task to be executed
	 */
	
	public synchronized void assignTask(BackgroundTask task) {
		
		this.task=task;
		notify();
	}
	
	/**
	 * Run task execution cycle
	 */
	
	public final synchronized void run() {
		
		while(running) {
			
			if (task==null) {
				
				try {
					wait();
				} catch (Throwable t) {
				}
				continue;
			}
			
			// Execute the task
			
			task.run();
			
			// The task runs under this worker's lock, so assignTask blocks until it finishes. It
			// is cleared before release so the pool always receives an idle worker.
			task=null;
			
			// At this point, release the task worker to the pool
			
			TaskExecutorPool.release(this);
		}
	}
}
