import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The host of a bookmark transfer or a file save: its folder and file name. The canvas's host
 * also writes the bookmarks page (98) and runs the actions of its links (URLs "bkm:...").
 */
public final class BookmarkHost implements CommandListener {

	/** URL prefix of the bookmarks page's actions; the action follows. */
	public static final String ACTION = "bkm:";

	public String fileName = "";
	/**
	 * Alerts of a transfer go to this host unless another host is set here.
	 */
	public BookmarkHost alertHandler = this;
	/** True while a transfer runs. */
	public boolean loading;
	public BookmarkTransfer transfer;

	private TextBox nameInput;
	private int importKind;

	public static String formatName(String name) {
		return name;
	}

	/** The phone folder of bookmark.htm and its N.png images. */
	public String getBaseDir() {
		// With no download folder set, the relative folder "a/" is used.
		return App.baseDir.length() == 0 ? "a/" : App.baseDir;
	}

	/** A transfer ended without a result: the main screen comes back. */
	public void close() {
		Browser.show(App.canvas);
	}

	/** Keeps the bookmark store. */
	public void save() {
		Browser.bookmarks.save();
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/** A transfer ran out of memory: memory is freed at this level and the user told. */
	public void setLevel(int level) {
		App.canvas.recover(level, null);
		App.canvas.showError(Browser.getString(267));
	}

	/** The bookmarks page URL of a folder path ("/" is the page itself). */
	public static String folderUrl(String path) {
		// "/" and "" give the bookmarks page itself; "/news/" gives that page's URL with
		// "?/news/".
		return path.length() > 1 ? Browser.pageUrl(98) + "?" + path : Browser.pageUrl(98);
	}

	/**
	 * Writes the bookmarks page: the folders and bookmarks of the folder named by the URL's query
	 * (the root without one), which becomes the store's rootPath, then the page's actions.
	 */
	public void writePage(DataOutputStream out, String url) throws Exception {
		LocalStore store = Browser.bookmarks;
		int queryStart = url.indexOf('?');
		// rootPath is changed as the page is written. The "add" action and the reload after it use
		// this folder.
		store.rootPath = queryStart == -1 ? "/" : url.substring(queryStart + 1);
		// Only a folder below the root gets its path as a heading.
		if (store.rootPath.length() > 1) {
			Browser.putString(out, 'T', store.rootPath);
			out.writeByte('V');
		}
		for (int i = 0; i < store.entries.size(); i++) {
			Object[] entry = (Object[]) store.entries.elementAt(i);
			// Only the entries whose folder (entry[4]) is the folder shown are listed.
			if (!store.rootPath.equals(entry[4])) continue;
			// a folder's title ends with '/', so the folder's path is rootPath and its title
			String link = AppConfig.entryType(entry) == 4 ? folderUrl(store.rootPath + entry[1]) : (String) entry[0];
			Browser.putLink(out, link, (String) entry[1]);
		}
		// The add link is written only after a web page has been shown, which is what open("add")
		// reads.
		if (App.canvas.lastRemotePage != null) Browser.putLink(out, ACTION + "add", Browser.getString(9801));
		Browser.putLink(out, ACTION + "export", Browser.getString(9802));
		Browser.putLink(out, ACTION + "import", Browser.getString(314));
		Browser.putLink(out, ACTION + "importflat", Browser.getString(9803));
		Browser.putLink(out, ACTION + "importsel", Browser.getString(9804));
	}

	/**
	 * Runs an action of the bookmarks page: "add" adds the last web page shown to the folder shown,
	 * "export" writes bookmark.htm, the imports ask for the file's name first. None runs while a
	 * transfer does.
	 */
	public void open(String url) {
		// While a transfer runs, every action is ignored, add included.
		if (loading) return;
		String action = url.substring(ACTION.length());
		if (action.equals("add")) {
			DumpWriter page = App.canvas.lastRemotePage;
			// Entry layout: URL, title, an unused slot, type 0 (a bookmark), and the folder it
			// belongs to.
			Object[] entry = { page.getUrl(), page.getTitle(true), null, new Byte((byte) 0), Browser.bookmarks.rootPath };
			Browser.bookmarks.entries.addElement(entry);
			Browser.bookmarks.dirty = true;
			App.canvas.sendEvent(97);
		} else if (action.equals("export")) {
			Browser.bookmarks.selectedOnly = false;
			start(27);
		} else {
			importKind = action.equals("importflat") ? 1 : action.equals("importsel") ? 2 : 0;
			// The file name entered last is offered again; the first time, the offer is
			// "bookmark.htm".
			if (fileName.length() == 0) fileName = "bookmark.htm";
			nameInput = new TextBox(Browser.getString(9805), fileName, 200, TextField.ANY);
			nameInput.addCommand(App.canvas.selectCommand);
			nameInput.addCommand(App.canvas.backCommand);
			nameInput.setCommandListener(this);
			Browser.show(nameInput);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// The canvas comes back for any command; only select starts the import.
		Browser.show(App.canvas);
		if (c == App.canvas.selectCommand) importFile(nameInput.getString(), importKind);
		nameInput = null;
	}

	/**
	 * Imports file name of the base folder: kind 0 replaces the bookmarks, 1 (flat) adds them under
	 * the folder shown, 2 shows its entries to choose from.
	 */
	public void importFile(String name, int kind) {
		fileName = name;
		// flatImport is static, so it must be set before the transfer is started with action 28.
		BookmarkTransfer.flatImport = kind == 1;
		Browser.bookmarks.selectedOnly = kind == 2;
		start(28);
	}

	private void start(int action) {
		// One transfer is made at the first use and reused for every export and import.
		if (transfer == null) {
			transfer = new BookmarkTransfer(this);
			transfer.exportImages = true;
		}
		// loading is set before the start, so that open() ignores actions until
		// AppCommands.abortTask or finishTask clears it.
		setLoading(true);
		transfer.start(action);
	}
}
