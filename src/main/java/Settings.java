/**
 * A settings panel: its title and footer flag, and the options list page.
 */
public final class Settings {

	public static boolean traceEnabled;

	public String title = "";
	public boolean footerOn;

	public void reset() {
	}

	public void refresh(boolean a, boolean b) {
	}

	public void showOptions() {
	}

	public void open(String url) {
	}
}
