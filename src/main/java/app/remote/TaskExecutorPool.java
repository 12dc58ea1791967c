/*
 * Hands each submitted task to an idle TaskWorker popped from a shared stack, or to a new worker
 * on a fresh thread; release pushes workers back for reuse, always under the stack's lock.
 */
package app.remote;

import java.util.Stack;

public class TaskExecutorPool
{
  private static Stack workers = new Stack();

  public static void submit(BackgroundTask task)
  {
    TaskWorker worker = acquire();
    worker.assignTask(task);
  }

  // Reuses an idle worker, or starts a new worker thread when none is idle.
  private static TaskWorker acquire()
  {
    synchronized (workers)
    {
      while (!workers.isEmpty())
      {
        // Being a stack, the most recently released worker is reused first.
        return (TaskWorker) workers.pop();
      }

      TaskWorker worker = new TaskWorker();
      Thread thread = new Thread(worker, "DTI Task Executor");
      thread.start();
      return worker;
    }
  }

  static protected void release(TaskWorker worker)
  {
    synchronized (workers)
    {
      workers.push(worker);
    }
  }
}
