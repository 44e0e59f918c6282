import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The file list page (26221): lists a folder of the phone's files, enters folders, and runs copy,
 * move, delete and new folder through FileStore in a thread of its own, with the progress line on
 * the canvas and a Cancel command. Also the helpers FileStore calls (isFile, resolveConflict).
 *
 * The page lists the folder's entries as links (a folder's name ends with '/'). Selecting a folder
 * enters it; selecting a file, or "This folder", shows that entry's actions: copy, move, delete.
 * Copy and move mark the entry; "Paste here" in another folder copies or moves it there. Action
 * links start with '?', which names no entry.
 */
public final class FileUtils implements Runnable, CommandListener {

	/** Shown on the canvas while an operation runs; it sets App.app.cancelled. */
	public static final Command cancelCommand = new Command(Browser.getString(2222), Command.STOP, 0);
	/** The answers of the name clash question; the order gives resolveConflict's values 1, 2, 3. */
	static final Command[] answers = {
		new Command(Browser.getString(2219), Command.OK, 1),
		new Command(Browser.getString(2220), Command.SCREEN, 2),
		new Command(Browser.getString(2221), Command.CANCEL, 3) };
	/** The name clash question while it is shown, and its answer (0 until one is chosen). */
	static Form question;
	/**
	 * Read and written only under the monitor of answers. Its value is the answer's index plus 1.
	 */
	private static int answer;

	public Link targetControl;
	public boolean wrapAround;
	/** The folder listed, from the phone root ("" is file:///), ending with '/'. */
	private String path = "";
	/** The entry whose actions are shown, or null for the listing. */
	private String selected;
	/** The entry marked by copy or move, and whether it moves. */
	private String marked;
	private boolean markMove;
	/** The operation of the worker: 'c' copy, 'm' move, 'd' delete, 'n' new folder; from and to. */
	private char op;
	private String opFrom, opTo;
	/** The thread running an operation (until its end is shown), or null; its result, and whether it ended. */
	Thread worker;
	private int result;
	private boolean ended;
	private TextBox nameInput;
	private final FileStore lister = new FileStore(), store = new FileStore();

	/** True for a file's path: not empty and not ending with '/'. */
	public static boolean isFile(String path) {
		return TextUtil.isFilePath(path);
	}

	/**
	 * Asks what to do when dst exists: 1 replaces it, 2 skips this entry, 3 stops. Called off the
	 * UI thread, it waits for the answer.
	 */
	public static int resolveConflict(String src, long srcSize, String dst, long dstSize) {
		Form form = new Form(Browser.getString(2215));
		form.append(Browser.getString(2216) + "file:///" + dst + " (" + dstSize + Browser.getString(2218) + ")\n");
		form.append(Browser.getString(2217) + "file:///" + src + " (" + srcSize + Browser.getString(2218) + ")");
		for (int i = 0; i < answers.length; i++) form.addCommand(answers[i]);
		form.setCommandListener(Browser.fileBrowser);
		// Locked on answers, the monitor commandAction notifies on. answer goes back to 0 before
		// the form shows, so an earlier answer cannot end this wait.
		synchronized (answers) {
			answer = 0;
			question = form;
			App.app.display.setCurrent(form);
			try {
				while (answer == 0) answers.wait();
			} catch (InterruptedException e) {
				// An interrupted wait counts as 3, stop.
				answer = 3;
			}
			// Cleared before the lock is released. A command that comes later for this form then
			// fails the d == question check and is not taken as an answer.
			question = null;
		}
		App.app.display.setCurrent(App.canvas);
		return answer;
	}

	public String getPath() {
		return path;
	}

	/** Writes the page: the folder's listing, or the actions of the selected entry. */
	public void write(DataOutputStream out) throws Exception {
		if (selected != null) {
			long size;
			// The lister is shared with the listing below, so its path and its query stay
			// together.
			synchronized (lister) {
				lister.path = selected;
				size = isFile(selected) ? lister.getFileSize() : lister.getDirectorySize();
			}
			Browser.putString(out, 'T', "file:///" + selected);
			out.writeByte('V');
			Browser.putString(out, 'T', Browser.getString(291) + size + Browser.getString(2218));
			out.writeByte('V');
			Browser.putLink(out, "?copy", Browser.getString(2210));
			Browser.putLink(out, "?move", Browser.getString(2211));
			Browser.putLink(out, "?delete", Browser.getString(15));
			Browser.putLink(out, "?back", Browser.getString(1));
			return;
		}
		Browser.putString(out, 'T', "file:///" + path);
		out.writeByte('V');
		if (marked != null) Browser.putLink(out, "?paste", Browser.getString(2212) + name(marked));
		Browser.putLink(out, "?mkdir", Browser.getString(2213));
		// Only below the root can the folder listed be selected as an entry.
		if (path.length() > 0) Browser.putLink(out, "?this", Browser.getString(2214));
		String[] names;
		// two pages may be written at once (one of them dropped); each lists with the store alone
		synchronized (lister) {
			lister.path = path;
			names = lister.listFiles();
		}
		// A null listing writes no entries.
		for (int i = 0; names != null && i < names.length; i++) Browser.putLink(out, names[i], names[i]);
	}

	/** The last part of a path, with its '/' for a folder. */
	private static String name(String entryPath) {
		// Searching from length - 2 skips a folder's own trailing '/': "a/b/" gives "b/",
		// "a/f.txt" gives "f.txt", and "x/" gives "x/".
		return entryPath.substring(entryPath.lastIndexOf('/', entryPath.length() - 2) + 1);
	}

	/** The folder that holds a path ("" for the root and its entries). */
	private static String parent(String entryPath) {
		// "a/b/" gives "a/", "x/" gives "". For "" the search finds nothing, so the root stays the
		// root.
		return entryPath.substring(0, entryPath.lastIndexOf('/', entryPath.length() - 2) + 1);
	}

	/** Runs a link of the page: enters a folder, shows a file's actions, or runs an action. */
	public void open(String name) {
		if (!name.startsWith("?")) {
			// A file shows its actions. A folder's name ends with '/', so appending it keeps the
			// path ending with '/'.
			if (isFile(name)) selected = path + name;
			else path += name;
		} else if (name.equals("?this")) {
			selected = path;
		} else if (name.equals("?copy") || name.equals("?move")) {
			marked = selected;
			markMove = name.equals("?move");
			selected = null;
		} else if (name.equals("?delete")) {
			// a folder deleted while shown leaves the listing at its parent
			if (selected.equals(path)) path = parent(path);
			start('d', selected, null);
			selected = null;
		} else if (name.equals("?paste")) {
			// not into itself, nor where it is
			if (path.startsWith(marked) || parent(marked).equals(path)) {
				App.canvas.showError(Browser.getString(2225));
				return;
			}
			start(markMove ? 'm' : 'c', marked, path + name(marked));
			marked = null;
		} else if (name.equals("?mkdir")) {
			nameInput = new TextBox(Browser.getString(2213), "", 100, TextField.ANY);
			nameInput.addCommand(App.canvas.selectCommand);
			nameInput.addCommand(App.canvas.backCommand);
			nameInput.setCommandListener(this);
			App.app.display.setCurrent(nameInput);
			return;
		} else {
			// Any other action link, such as "?back", returns to the listing.
			selected = null;
		}
		App.canvas.openPage(26221);
	}

	/** Leaves the actions for the listing, or goes to the parent folder. */
	public void goUp() {
		if (selected != null) selected = null;
		else path = parent(path);
		App.canvas.openPage(26221);
	}

	/** Shows the page again, from any thread. */
	public void refresh(boolean flag) {
		// callSerially runs run() on the UI thread, which is never the worker, so the page is
		// shown again there.
		App.app.display.callSerially(this);
	}

	/** Starts operation kind on from (and to) in the worker thread, unless one runs. */
	private void start(char kind, String from, String to) {
		// Only one operation runs at a time. A start while one runs is dropped.
		if (worker != null) return;
		op = kind;
		opFrom = from;
		opTo = to;
		// Reset before the thread starts, so a Cancel of an earlier operation does not stop this
		// one.
		App.app.cancelled = false;
		App.canvas.addCommand(cancelCommand);
		// worker is set before start(), so the new thread finds itself equal to worker in run().
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * In the worker: the operation, then its end on the UI thread (after the screens it showed):
	 * the Cancel command and the progress line go, a stop or a failure is told, the page shows again.
	 */
	public void run() {
		// The worker and the callSerially pass from refresh both run this method. The current
		// thread tells them apart.
		if (Thread.currentThread() == worker) {
			if (op == 'd') {
				store.path = opFrom;
				result = store.deleteFile(true) ? 1 : 0;
			} else if (op == 'n') {
				store.path = opTo;
				result = store.makeDirectory() ? 1 : 0;
			} else {
				// Besides 1 and 0, this result can be 3, a stop, which the end shown on the UI
				// thread treats like Cancel.
				result = store.copyOrMove(opFrom, opTo, op == 'm');
				// copyOrMove moves a folder's entries; the emptied folder goes here
				if (result == 1 && op == 'm' && !isFile(opFrom)) store.deletePath(opFrom);
			}
			// Set before refresh, so the UI pass that follows shows the end. Without it, a UI pass
			// only shows the page again.
			ended = true;
			refresh(false);
			return;
		}
		if (ended) {
			ended = false;
			App.canvas.removeCommand(cancelCommand);
			App.canvas.showStatus(null, null);
			if (App.app.cancelled || result == 3) App.canvas.showAlert("info", Browser.getString(2223), Browser.getString(2223), 1500);
			else if (result == 0) App.canvas.showError(Browser.getString(2224) + "file:///" + opFrom);
			// Cleared only here on the UI thread. No new operation can start until the end of this
			// one has been shown.
			worker = null;
		}
		App.canvas.openPage(26221);
	}

	public void commandAction(Command c, Displayable d) {
		if (d == nameInput) {
			// A name that is empty after trimming, or Back, makes no folder.
			String name = nameInput.getString().trim();
			nameInput = null;
			App.app.display.setCurrent(App.canvas);
			// A folder's path ends with '/'.
			if (c == App.canvas.selectCommand && name.length() > 0) start('n', null, path + name + "/");
			return;
		}
		synchronized (answers) {
			for (int i = 0; i < answers.length; i++)
				if (c == answers[i] && d == question) answer = i + 1;
			answers.notifyAll();
		}
	}
}
