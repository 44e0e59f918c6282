import java.util.TimerTask;
import java.util.Vector;

/**
 * A TimerTask whose number says what it does: 11 load timeout, 13 tooltip, 16 auto scroll,
 * 17 progress repaint, 19 display refresh, 20 and 26 download watchdog.
 */
public final class ProgressTask extends TimerTask {

	public final int kind;
	public long startTime;
	public BrowserPage page;
	public int focusIndex;
	public Vector resources = new Vector();

	public ProgressTask(int kind) {
		this.kind = kind;
	}

	public void run() {
		switch (kind) {
		case 11:
			// The page's load went on past the timeout: stop it and show the timeout error. A
			// newer load, or one that finished, ends this task.
			if (page.timeoutStart == startTime && page.isLoading()) page.stopLoading(true);
			// Runs at most once: the task cancels itself whether or not it stopped the load.
			cancel();
			break;
		case 17:
			// Repaints the progress screen until TransferProgress.stopTimer sets startTime to -1.
			if (startTime == -1) cancel();
			else App.canvas.repaint();
			break;
		case 20: {
			// Download watchdog: DownloadTask restarts it at each read, so lastActivity still equal
			// to startTime means no data came since. Stalled past the load timeout, or for a second
			// after a cancel, the download's streams are closed, which ends a read that blocks.
			DownloadTask download = App.canvas.downloads;
			long idle = System.currentTimeMillis() - startTime;
			// A read since this task started has restarted the watchdog with a new startTime, so
			// this task is stale and only ends itself.
			if (download == null || download.lastActivity != startTime) cancel();
			else if (idle > Browser.timeoutDelay || (download.cancelled && idle > 1000)) {
				cancel();
				download.abort(false);
			}
			break;
		}
		case 26:
			// Closes a download's input stream, output stream and connection, apart from its thread.
			for (int i = 0; i < resources.size(); i++) {
				Object resource = resources.elementAt(i);
				try {
					if (resource instanceof java.io.InputStream) ((java.io.InputStream) resource).close();
					else if (resource instanceof java.io.OutputStream) ((java.io.OutputStream) resource).close();
					else if (resource instanceof javax.microedition.io.Connection) ((javax.microedition.io.Connection) resource).close();
				} catch (Exception e) {
				}
			}
			// Emptied after closing, so a second run of this task closes nothing twice.
			resources.removeAllElements();
			break;
		default:
			break;
		}
	}
}
