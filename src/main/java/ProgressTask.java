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
	public int linkIndex;
	public Vector objects = new Vector();

	public ProgressTask(int kind) {
		this.kind = kind;
	}

	public void run() {
		switch (kind) {
		case 11:
			// The page's load went on past the timeout: stop it and show the timeout error. A
			// newer load, or one that finished, ends this task.
			if (page.timeoutStart == startTime && page.isLoading()) page.stopLoading(true);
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
			DownloadTask d = App.canvas.downloads;
			long idle = System.currentTimeMillis() - startTime;
			if (d == null || d.lastActivity != startTime) cancel();
			else if (idle > Browser.timeoutDelay || (d.cancelled && idle > 1000)) {
				cancel();
				d.abort(false);
			}
			break;
		}
		case 26:
			// Closes a download's input stream, output stream and connection, apart from its thread.
			for (int i = 0; i < objects.size(); i++) {
				Object o = objects.elementAt(i);
				try {
					if (o instanceof java.io.InputStream) ((java.io.InputStream) o).close();
					else if (o instanceof java.io.OutputStream) ((java.io.OutputStream) o).close();
					else if (o instanceof javax.microedition.io.Connection) ((javax.microedition.io.Connection) o).close();
				} catch (Exception e) {
				}
			}
			objects.removeAllElements();
			break;
		default:
			break;
		}
	}
}
