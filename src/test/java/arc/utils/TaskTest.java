/*
 * Checks that Task.run() executes only after start() and only once, and makes the task
 * Task.current() during execute. It also checks that a run leaves state 3, or 5 when execute calls
 * transition(4, 2).
 */
package arc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class TaskTest
{
	static class Counting extends Task
	{
		int runs;
		Task current;
		boolean cancel;

		@Override
		protected void execute()
		{
			runs++;
			current = Task.current();
			if(cancel)
				transition(4, 2);
		}
	}

	@Test
	void startedTaskRunsOnceAsTheCurrentTask()
	{
		Counting task = new Counting();
		task.start();
		task.run();
		task.run();
		assertEquals(1, task.runs);
		assertSame(task, task.current);
		assertEquals(3, task.getState());
		// Task.current() is null again on the test thread once run() returns.
		assertNull(Task.current());
	}

	@Test
	void unstartedTaskDoesNotExecuteAndCanceledTaskEndsCanceled()
	{
		Counting idle = new Counting();
		idle.run();
		assertEquals(0, idle.runs);

		Counting canceled = new Counting();
		canceled.cancel = true;
		canceled.start();
		canceled.run();
		assertEquals(1, canceled.runs);
		assertEquals(5, canceled.getState());
	}
}
