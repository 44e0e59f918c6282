import java.io.DataOutputStream;

/**
 * A settings panel: its title and footer flag, and the options list page (61440) whose entries
 * switch the browser's options on and off.
 */
public final class Settings {

	public static boolean traceEnabled;

	/** URL prefix of an option's entry; the option's number follows. */
	private static final String OPTION = "option:";

	public String title = "";
	public boolean footerOn;

	/** The options' values, by number; labels are strings 2200 + option. */
	private static boolean value(int option) {
		switch (option) {
		case 0: return Browser.pageCacheEnabled;
		case 1: return Browser.smoothScrolling;
		case 2: return Browser.timeoutEnabled;
		default: return Browser.showTitle;
		}
	}

	/** Writes the options page: each option with its value, then the search engine. */
	public void write(DataOutputStream out) throws Exception {
		// Options are numbered 0 to 3, and value() and open() must map the same numbers to the
		// same fields.
		for (int n = 0; n < 4; n++)
			Browser.putLink(out, OPTION + n, Browser.getString(2200 + n) + ": " + Browser.getString(value(n) ? 381 : 382));
		// searchEngineIndex must be a valid index into searchEngines; element [0] of an engine's
		// array is the name shown.
		Browser.putLink(out, "se:", Browser.getString(2204) + ": " + ((Object[]) Browser.searchEngines.elementAt(Browser.searchEngineIndex))[0]);
	}

	/** Selects an entry: an option switches and is saved, other entries open. */
	public void open(String url) {
		if (!url.startsWith(OPTION)) {
			App.canvas.open(url);
			return;
		}
		// Any number other than 0, 1 or 2 falls to the default case here and in value(), so it
		// switches showTitle.
		int option = Browser.parseInt(url.substring(OPTION.length()), 0);
		// Read before the switch writes it, so on is always the opposite of the present value.
		boolean on = !value(option);
		switch (option) {
		case 0: Browser.pageCacheEnabled = on; break;
		case 1: Browser.smoothScrolling = on; break;
		case 2: Browser.timeoutEnabled = on; break;
		default: Browser.showTitle = on; break;
		}
		// Saved before the page reloads, so the reloaded entry shows the value that was stored.
		Browser.saveSettings();
		refresh(false, false);
	}

	public void reset() {
	}

	/** Shows the options page again with the present values. */
	public void refresh(boolean a, boolean b) {
		App.canvas.mainView.loadByCode(61440);
	}

	public void showOptions() {
		refresh(false, false);
	}
}
