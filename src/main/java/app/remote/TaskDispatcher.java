package app.remote;

import java.util.LinkedList;

/**
 * Dispatches tasks to the a pool of task executors. 
 */

public class TaskDispatcher
	implements Runnable {

	private boolean running;
	private LinkedList queue;
	/**
	 * The single dispatcher, created when the class loads. It does not run until startThread is
	 * called.
	 */
	private static TaskDispatcher instance=new TaskDispatcher();
	
	/**
	 * Constructs a task dispatcher
	 */
	
	{
		this.queue=new LinkedList();
	}
	
	public TaskDispatcher() {
		
		this.running=true;
	}
	
	public static void startThread() {
		
		Thread thread=new Thread(instance,"DTI Dispatcher");
		thread.start();
	}
	
	/**
	 * Marks the dispatcher as no longer required, letting the dispatching thread finish.
	 */
	
	public synchronized static void shutdown() {
		
		// Takes the class lock and then the instance lock.
		instance.stop();
	}
	
	/**
	 * Marks the dispatching thread for early termination
	 */
	
	private synchronized void stop() {
		
		this.running=false;
		notify();
	}
	
	/**
	 * Submits a task to the queue for subsequent processing
	 * 
	 * @param task Task for submission.
	 */
	
	public static void submit(BackgroundTask task) {
		
		instance.enqueue(task);
	}
	
	/**
	 * Enqueues a task ready for dispatch
	 */
	
	private synchronized void enqueue(BackgroundTask task) {
		
		queue.add(task);
		notify();
	}
	
	/**
	 * Run the dispatcher
	 */
	
	public synchronized void run() {
		
		// run holds this monitor except while waiting. enqueue and stop proceed only during a
		// wait, so the queue drains before new tasks are added.
		while(running) {
			
			// If nothing to process, wait
			
			if (queue.isEmpty()) {
				
				try {

					wait();
					
				} catch (Throwable t) {
					
					// Ignored
					
					System.out.println("Wait failed: "+t.getMessage());
				}
				
				// Loop and try again
				
				continue;
			}
			
			// Submit the next item to the pool
			
			BackgroundTask task=(BackgroundTask)queue.remove();
			// The handoff to TaskExecutorPool happens while the dispatcher lock is held.
			TaskExecutorPool.submit(task);			
		}
		
		this.running=true;
	}
}
