import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the settings, stores and the main canvas, shows the main screen with the home
 * page, and holds the settings and helpers of the downloader and the page cache.
 */
public final class App extends MIDlet implements Runnable {

	/** The running MIDlet. */
	public static App app;
	public static AppCommands canvas;
	public static Command pendingCommand, clearCommand;
	public static BookmarkHost saveDialog = new BookmarkHost();

	/** Page cache: recent pages kept in memory, and whether keys are compared case-folded. */
	public static int maxEntries = 10;
	public static boolean foldKeys;

	/** Downloader settings and state. */
	public static int fsType = 1, platform;
	public static String baseDir = "", userAgent = "";
	public static boolean userAgentDefaulted, useTimeouts = true, useHead, resumeMode, streamMode;
	public static boolean background, quietFinish, downloading, stopRequested;
	public static long bytesIn, bytesOut, totalBytes;

	public Display display;
	public boolean cancelled;

	private boolean started;

	public App() {
		app = this;
	}

	protected void startApp() {
		// startApp runs again each time the MIDlet resumes after pauseApp, so the setup below is
		// guarded to run only on the first start.
		if (started) return;
		started = true;
		display = Display.getDisplay(this);
		Browser.loadSettings();
		// The application property takes precedence over the system property of the same name;
		// with neither set, pageServer keeps its built-in default.
		String server = getAppProperty("Page-Server");
		if (server == null) server = System.getProperty("Page-Server");
		if (server != null) Browser.pageServer = server;
		canvas = new AppCommands(display);
		Browser.bookmarks = new LocalStore();
		canvas.host = new BookmarkHost();
		Browser.fileBrowser = new FileUtils();
		Browser.optionsPanel = new Settings();
		clearCommand = new Command(Browser.getString(16), Command.SCREEN, 3);
		// the page cache and the saved pages it holds live in a folder of their own
		Assets.keyPrefix = "cache/";
		Assets.pendingAction = 1;
		startThread(new Assets());
	}

	/** Runs on the UI thread once the cache is ready: shows the main screen with the home page. */
	public void run() {
		display.setCurrent(canvas);
		canvas.open(Browser.homeUrl);
	}

	public void handle(Command c) {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (Browser.settingsChanged) Browser.saveSettings();
	}

	/** Ends the program. */
	public static void shutdown() {
		app.destroyApp(true);
		app.notifyDestroyed();
	}

	/** Registers the page cache with the application. */
	public static void track(Assets cache) {
		Browser.savedPages = cache;
	}

	/** A FileStore on the phone's files, or null when there is no file system. */
	public static FileStore openStore(FileStore store) {
		// Whatever path the given store had, it is pointed at the cache folder, and that folder is
		// created when it is missing.
		if (store == null) store = new FileStore();
		store.path = Assets.keyPrefix;
		if (!store.exists()) store.makeDirectory();
		// A read connection is opened once only to test access; a null connection means the files
		// cannot be reached, and null is returned.
		store.connect(Connector.READ);
		boolean ok = store.connection != null;
		store.disconnect();
		return ok ? store : null;
	}

	public static Thread startThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.start();
		return thread;
	}

	public static void close(HttpConnection c) {
		try {
			c.close();
		} catch (Exception e) {
		}
	}

	// ---- strings

	/** The string, or "" for null. */
	public static String safe(String s) {
		return s == null ? "" : s;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String fold(String s, boolean lower) {
		return lower ? s.toLowerCase() : s.toUpperCase();
	}

	public static boolean startsWith(String s, char c) {
		return s.length() > 0 && s.charAt(0) == c;
	}

	public static boolean endsWith(String s, char c) {
		return s.length() > 0 && s.charAt(s.length() - 1) == c;
	}

	public static String appendSlash(String s) {
		return endsWith(s, '/') ? s : s + '/';
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}

	/**
	 * Returns def for null, empty or non-numeric text; surrounding spaces are allowed.
	 */
	public static long parseLong(String s, int def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// ---- downloader helpers

	/** Keeps the download folder a folder path. */
	public static void updatePaths() {
		if (baseDir.length() > 0) baseDir = appendSlash(baseDir);
	}

	public static void freeMemory() {
		System.gc();
	}

	public static boolean isShown(BrowserPage page, boolean flag) {
		// The flag is not used: a page counts as shown only while it is the canvas's active page.
		return canvas != null && canvas.activePage == page;
	}

	/** The path with the characters that no file name may hold turned to '_' in its last part. */
	public static String sanitizeName(String s) {
		// Only the part after the last '/' is changed, so folder separators stay: "a/b:c?.htm"
		// gives "a/b_c_.htm".
		int start = s.lastIndexOf('/') + 1;
		StringBuffer sb = new StringBuffer(s);
		for (int i = start; i < sb.length(); i++)
			if ("\\:*?\"<>|".indexOf(sb.charAt(i)) != -1) sb.setCharAt(i, '_');
		return sb.toString();
	}

	/** The host (and port) of a URL, in lower case. */
	public static String hostKey(String url) {
		// Without "://" the host is taken from the start: "Example.com/x" gives "example.com".
		int start = url.indexOf("://");
		start = start == -1 ? 0 : start + 3;
		int end = url.indexOf('/', start);
		String host = url.substring(start, end == -1 ? url.length() : end);
		return host.substring(host.indexOf('@') + 1).toLowerCase();
	}

	/** The account kept for a host; this program keeps no accounts. */
	public static String[] findAccount(String host, int kind) {
		return null;
	}

	/** "yyyy-mm-dd hh:mm:ss" (the date alone unless full), or "" for an unknown time. */
	public static String formatDate(long time, boolean full) {
		if (time <= 0) return "";
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(new java.util.Date(time));
		StringBuffer sb = new StringBuffer().append(calendar.get(java.util.Calendar.YEAR));
		// Calendar months count from 0, hence the +1.
		twoDigits(sb.append('-'), calendar.get(java.util.Calendar.MONTH) + 1);
		twoDigits(sb.append('-'), calendar.get(java.util.Calendar.DAY_OF_MONTH));
		if (full) {
			twoDigits(sb.append(' '), calendar.get(java.util.Calendar.HOUR_OF_DAY));
			twoDigits(sb.append(':'), calendar.get(java.util.Calendar.MINUTE));
			twoDigits(sb.append(':'), calendar.get(java.util.Calendar.SECOND));
		}
		return sb.toString();
	}

	private static void twoDigits(StringBuffer sb, int n) {
		if (n < 10) sb.append('0');
		sb.append(n);
	}

	/** A header value whose chars are the bytes of a UTF-8 name, decoded. */
	public static String decodeName(String s) {
		byte[] bytes = new byte[s.length()];
		// Each char supplies its low 8 bits as one byte, so the header value must hold only chars
		// up to 0xff.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) s.charAt(i);
		// At most one char comes from each byte, so the byte count is a large enough maximum.
		return Browser.decodeString(bytes, 0, bytes.length, bytes.length);
	}

	/** The URL up to its last '/', which it ends with. */
	public static String parentUrl(String url) {
		url = Browser.plainUrl(url, false);
		int slash = url.lastIndexOf('/');
		return slash < url.indexOf("://") + 3 ? appendSlash(url) : url.substring(0, slash + 1);
	}

	/** A link of the page in the main view as an absolute URL, or null for none. */
	public static String resolveLink(String link, boolean flag) {
		// With no page in the main view the link is returned as given, which may be null.
		if (link == null || canvas.mainView.currentPage == null) return link;
		// a link with a scheme is absolute
		int colon = link.indexOf(':'), slash = link.indexOf('/');
		// A colon before any slash marks a scheme ("mailto:x"). "a/b:c" and ":x" stay relative.
		if (colon > 0 && (slash == -1 || colon < slash)) return link;
		return DownloadTask.completeUrl(canvas.mainView.currentPage.getLocation(true), link);
	}

	/** A stop request ends with the task it stopped. */
	public static void onTaskEnd() {
		stopRequested = false;
	}
}
