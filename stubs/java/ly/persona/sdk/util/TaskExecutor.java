// Stand-in for the Persona.ly SDK's TaskExecutor: runs each task on a worker thread (the tasks call its ad service);
// a task already handed on runs to its end.
package ly.persona.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "persona-task");
        t.setDaemon(true);
        return t;
    });

    /** A tagged task; subclasses override run(), perform() or execute(). */
    public abstract static class Task implements Runnable {
        final String tag;

        public Task(String tag, int priority, String id) { this.tag = tag; }

        @Override public void run() { perform(); }
        public void perform() { execute(); }
        public void execute() { }
    }

    public static void execute(Runnable task) { WORKERS.execute(task); }

    public static void submit(Runnable task) { WORKERS.execute(task); }

    public static void cancel(String tag, boolean interrupt) { }
}
