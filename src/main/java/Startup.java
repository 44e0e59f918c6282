/**
 * Start state and the task runner: one worker thread that runs the tasks handed to it in turn.
 */
public final class Startup {

	/** False once the program found no file store and shuts down. */
	public static boolean ready = true;

	public Thread thread;

	public void run(Runnable task) {
		// Each call replaces thread with the thread started for this task.
		thread = App.startThread(task);
	}
}
