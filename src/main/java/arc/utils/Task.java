/*
 * Drives a task through int states: start puts it in the static running list and sets state 1. run
 * executes it only if it is still in state 1, stores any throwable, and then ends in 5 if the
 * state was 4, otherwise in 3. Ending unregisters the task and notifies waiters. The per-thread
 * ThreadContext holds the current task under "task", and the previous task is restored afterwards
 * so tasks can nest.
 */
package arc.utils;

import app.remote.ThreadContext;

import java.util.LinkedList;
import java.util.List;

public abstract class Task implements Runnable {
	public int getState() {
		return state;
	}
	
	public String getName() {
		return name;
	}
	
	protected abstract void execute();
	
	public String toString() {
		return getName();
	}
	
	/**
	 * Acts as compare-and-set: a non-positive expectedState skips the check. Each target state has
	 * a side effect: 1 stamps the start time, 2 flags the thread as executing, and 3 or 5 clears
	 * that flag, unregisters the task and wakes one thread waiting on it.
	 */
	public synchronized boolean transition(int newState, int expectedState) {
		if (expectedState > 0) {
			if (state != expectedState) {
				return false;
			}
		}
		state = newState;
		switch (state) {
			case 1:
				startTime = System.currentTimeMillis();
				break; 
			case 2:
				ThreadContext.getInstance().put("task:executing", new Boolean(true));
				executingSince = System.currentTimeMillis();
				break;
			case 3:
			case 5:
				ThreadContext.getInstance().remove("task:executing");
				unregister(this);
				notify();
				break;
			default:
				break;
		}
		return true;
	}

	public static class ExAborted extends Throwable {
		public ExAborted() {
			super("Task was aborted");
		}
	}

	public static Task current() {
		ThreadContext context = ThreadContext.getInstance();
		if (context == null) {
			return null;
		}
		return (Task) context.get("task");
	}
	
	public final void run() {
		ThreadContext context = ThreadContext.getInstance();
		// The task already current on this thread, if any, is restored in the finally block.
		Task prev = current();
		try {
			context.put("task", this);
			// If the state moved to 4 before run, the check fails, execute is skipped, and the
			// finally block sets 5.
			if (transition(2, 1)) {
				execute();
			}
		} catch (Throwable t) {
			// The throwable is kept and not rethrown, so the finally block still ends the task.
			setError(t);
		} finally {
			// a task in state 4 ends as 5, any other as 3
			if (getState() == 4) {
				transition(5, 0);
			} else {
				transition(3, 0);
			}
			if (prev == null) {
				context.remove("task");
			} else {
				context.put("task", prev);
			}
		}
	}
	
	private String name;

	// 1 running, 2 executing, 3 finished, 4 canceling, 5 canceled
	private volatile int state;
	private long startTime;
	private long executingSince;
	private Throwable error;

	private static long idCounter = 1L;
	/**
	 * Guarded by the Task.class lock, which both start and unregister take.
	 */
	private static List runningTasks = new LinkedList();

	public void setError(Throwable t) {
		error = t;
	}

	/**
	 * Starts the task: registers it as running and moves it to state 1, from which run executes it.
	 */
	public void start() {
		synchronized (Task.class) {
			runningTasks.add(this);
		}
		transition(1, 0);
	}

	public static synchronized void unregister(Task task) {
		runningTasks.remove(task);
	}
}
