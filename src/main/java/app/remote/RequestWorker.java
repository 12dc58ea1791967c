package app.remote;

import arc.mf.client.ServiceRequest;

class RequestWorker 
	implements Runnable {
		
	private AssetTransfer owner;
	private boolean running;
	private ServiceRequest request;
		
	/**
	 * Constructs a thread that waits for another request to
	 * handle.
	 */
	
	public RequestWorker() {
			
		this.owner=null;
		this.running=true;
		this.request=null;
	}

	/**
	 * Supplies the work for the thread to execute.
	 */

	public synchronized void assign(AssetTransfer owner,ServiceRequest request) {

		this.owner=owner;
		this.request=request;
		// run() holds this monitor while a request executes, so assign blocks until the worker is
		// idle and waiting.
		notify();
	}
		
	/**
	 * Waits for work
	 */
	
	public synchronized void run() {
			
		while(running) {
				
			if (request==null) {
						
				try {
					wait();
					
				} catch (Throwable t) {
				}
				continue;
			}
				
			try {
					
				// Execute the request
				
				request.execute();
				
				// Release back to the pool once the request has run successfully.
					
				AssetTransfer.recycleWorker(owner,this);
				
			} catch (Throwable t) {
					
				// Notify the owner
					
				owner.reportFailure(this,t);
					
			} finally {

				// Close the request
					
				try {
					request.close();
				} catch (Throwable t2) {
				}
			}
			
			// Clearing the request sends the loop back to waiting. running is never cleared in
			// this class.
			this.request=null;
		}
	}
}
