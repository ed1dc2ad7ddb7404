// Stand-in for the Persona.ly SDK's TaskExecutor: runs each task at once on the calling thread (its backend is local).
package ly.persona.sdk.util;

public class TaskExecutor {
    /** A tagged task; subclasses override run(), perform() or execute(). */
    public abstract static class Task implements Runnable {
        final String tag;

        public Task(String tag, int priority, String id) { this.tag = tag; }

        @Override public void run() { perform(); }
        public void perform() { execute(); }
        public void execute() { }
    }

    public static void execute(Runnable task) { task.run(); }

    public static void submit(Runnable task) { task.run(); }

    public static void cancel(String tag, boolean interrupt) { }
}
