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
		default:
			break;
		}
	}
}
