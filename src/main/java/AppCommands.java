import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main Canvas: its pages and active page, menu, key and pointer events handed to BrowserPage,
 * status line, screen size and fonts.
 */
public final class AppCommands extends Canvas implements CommandListener {

	public static Font defaultFont = Font.getDefaultFont();
	public static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static boolean singlePage, invertColors, invertColorsApplied, colorsChanged, rotationChanged;
	public static int rotation;

	public static Command keyCommand, quickTextCommand, quickDomainCommand, quickSuffixCommand, quickSymbolCommand;

	private static int width, height;

	public Display display;
	public Command selectCommand, deleteCommand, backCommand, menuCommand, exitCommand, reloadCommand;
	/** Pages by depth: the main view, and the menu or popup shown over it. */
	public BrowserPage[] pages = new BrowserPage[2];
	public BrowserPage activePage, mainView;
	public DumpWriter lastRemotePage;
	public int activePageIndex, pageNumber, toolbarHeight, viewTop, slideX;
	public long currentTime;
	public boolean menuKeyPending, leftKeyPending, rightKeyPending, menuShown, menuFromKey;
	public boolean keyRepeating, pointerDragging, pageFlipMode, sliding, backwardSlide;
	public boolean needsRelayout, saveAllowed, selectKeyUsed, scrollbarHidden;
	public boolean marqueeEnabled, marqueeDrawn, tooltipPending;
	public String mailTo, mailSubject, mailBody;
	/** The status line (the progress of file operations), or null. */
	public String statusText;
	public Link gotoLink;
	public BrowserPage overlay;
	public BookmarkHost host;
	public ProgressTask tooltipTask;
	/** The downloader, made at its first use (Menus.downloads). */
	public DownloadTask downloads;
	public Timer tooltipTimer = new Timer(), refreshTimer = new Timer();

	private TextBox urlInput;
	private LinkForm activeForm;
	private int repeats;
	private Timer repeatTimer;

	public AppCommands(Display display) {
		this.display = display;
		// The screen size is read once here and kept in statics for screenWidth, screenHeight and
		// the pages.
		width = getWidth();
		height = getHeight();
		selectCommand = new Command(Browser.getString(18), Command.OK, 1);
		backCommand = new Command(Browser.getString(1), Command.BACK, 1);
		deleteCommand = new Command(Browser.getString(15), Command.SCREEN, 2);
		menuCommand = new Command(Browser.getString(3), Command.SCREEN, 1);
		reloadCommand = new Command(Browser.getString(4), Command.SCREEN, 3);
		exitCommand = new Command(Browser.getString(2), Command.EXIT, 9);
		Browser.doneCommand = new Command(Browser.getString(18), Command.OK, 1);
		// the forms of fields named "K" and "a" take their text with the same command
		keyCommand = Browser.appendCommand = Browser.doneCommand;
		addCommand(menuCommand);
		addCommand(backCommand);
		addCommand(reloadCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		// toolbarHeight is still 0 at this point, so the main view gets the full screen height.
		mainView = activePage = pages[0] = new BrowserPage(this, width, height - toolbarHeight, 0, 0, 2, 2, false, 0);
	}

	public static int screenWidth() {
		return width;
	}

	public static int screenHeight() {
		return height;
	}

	public static int getContentWidth() {
		return width - Browser.scrollbarWidth;
	}

	protected void paint(Graphics g) {
		// a popup's lines draw no background of their own, so it is filled whole each time
		if (overlay != null) overlay.repaintAll = true;
		// Pages paint in index order, so the menu or popup at index 1 is drawn over the main view.
		for (int i = 0; i < pages.length; i++)
			if (pages[i] != null) pages[i].paint(g);
		// a download's progress page: its state is drawn over the room the page keeps for it
		int code = mainView.currentPage == null ? -1 : Browser.pageCode(mainView.currentPage.getUrl());
		if ((code == 17456 || code == 61456) && downloads != null && downloads.transfer != null)
			downloads.transfer.paintProgress(g, Menus.progressHeight());
		// The status line is painted last so that it stays on top of the pages and the progress
		// drawing.
		if (statusText != null) paintStatus(g);
	}

	/** Back from another screen: the pages paint again in full. */
	protected void showNotify() {
		for (int i = 0; i < pages.length; i++)
			if (pages[i] != null) pages[i].repaintAll = pages[i].needsRepaint = true;
	}

	// ---- keys and pointer

	protected void keyPressed(int keyCode) {
		// repeats counts the repeats since the last press, and each new press starts it again from
		// 0.
		repeats = 0;
		keyAction(keyCode);
	}

	protected void keyRepeated(int keyCode) {
		repeats++;
		keyAction(keyCode);
	}

	/** Hands a key to the active page as its game action, or '*' as 42. */
	private void keyAction(int keyCode) {
		// Keys with no game action give 0 and are ignored. '*' is passed as 42, its character
		// code.
		int action = keyCode == KEY_STAR ? 42 : getGameAction(keyCode);
		if (action != 0) {
			activePage.onKeyAction(action, repeats);
			repaint();
		}
	}

	protected void pointerPressed(int x, int y) {
		// A tap outside the active page only closes the menu and is not passed to any page.
		if (!activePage.containsPoint(x, y)) {
			closeMenu();
			return;
		}
		activePage.onPointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		pointerDragging = false;
		if (activePage.containsPoint(x, y)) activePage.onPointerReleased(x, y);
	}

	protected void pointerDragged(int x, int y) {
		pointerDragging = true;
		activePage.onPointerDragged(x, y);
	}

	public void trackDrag(int x, int y) {
	}

	/** Repeats a key action on the active page every 100 ms until stopKeyRepeat. */
	public void startKeyRepeat(final int action) {
		// Any earlier repeat is stopped first, so that only one repeat timer ever runs.
		stopKeyRepeat();
		keyRepeating = true;
		// A new Timer is made each time, because a cancelled java.util.Timer cannot schedule
		// again.
		repeatTimer = new Timer();
		repeatTimer.schedule(new TimerTask() {
			public void run() {
				// The action runs on the UI thread through callSerially. keyRepeating is checked
				// there because a tick queued just before stopKeyRepeat can still arrive
				// afterwards.
				display.callSerially(new Runnable() {
					public void run() {
						if (keyRepeating) activePage.onKeyAction(action, ++repeats);
					}
				});
			}
		}, 300, 100);
	}

	public void stopKeyRepeat() {
		keyRepeating = false;
		if (repeatTimer != null) repeatTimer.cancel();
		repeatTimer = null;
	}

	public void releaseFeedback() {
	}

	// ---- commands

	public void commandAction(Command c, Displayable d) {
		// The answer to ask(): it is set under the canvas's lock, and notifyAll wakes the worker
		// thread waiting there.
		if (c == yesCommand || c == noCommand) {
			display.setCurrent(this);
			synchronized (this) {
				answer = c == yesCommand ? 1 : 0;
				notifyAll();
			}
		} else if (c == exitCommand) {
			App.shutdown();
		} else if (c == FileUtils.cancelCommand) {
			// Only sets the flag; the running file operation is expected to check cancelled
			// itself.
			App.app.cancelled = true;
		} else if (d == urlInput) {
			display.setCurrent(this);
			// Back leaves everything as it was. With a gotoLink, the typed text becomes that
			// link's value rather than being opened.
			if (c != backCommand) {
				if (gotoLink != null) gotoLink.value = urlInput.getString();
				else open(urlInput.getString());
			}
			gotoLink = null;
			urlInput = null;
		} else if (d == activeForm) {
			// Only the done command copies the text. The link command runs either way, with the
			// old value after Back.
			if (c == Browser.doneCommand) activeForm.link.value = activeForm.field.getString();
			display.setCurrent(this);
			mainView.needsRepaint = true;
			mainView.onLinkCommand(activeForm.link);
			activeForm = null;
		} else if (c == menuCommand) {
			// Command 8 is the menu, the same as the '*' key through openQuickMenu.
			runCommand(8);
		} else if (c == backCommand) {
			if (overlay != null) closeMenu();
			else mainView.goBack(false);
		} else if (c == reloadCommand) {
			mainView.reload();
		}
	}

	/** Runs the menu command of that number on the main view, as BrowserPage.onKeyAction's menu switch does. */
	public void runCommand(int command) {
		closeMenu();
		menuKeyPending = true;
		mainView.onKeyAction(command, 0);
	}

	public void openUrlInput(String text) {
		urlInput = new TextBox(Browser.getString(5), text == null ? "http://" : text, 1000, TextField.URL);
		urlInput.addCommand(selectCommand);
		urlInput.addCommand(backCommand);
		urlInput.setCommandListener(this);
		display.setCurrent(urlInput);
	}

	public void setActiveForm(LinkForm form) {
		activeForm = form;
	}

	/** A field's edit screen gets Back, which leaves the field as it was, when withBack (false on pages 53266-53268). */
	public void attachForm(LinkForm form, boolean withBack) {
		if (withBack) form.addCommand(backCommand);
	}

	public boolean isTextEntryOpen() {
		return false;
	}

	// ---- pages

	/** Opens internal page code: the menu and popups over the main view, others in it. */
	public void openPage(int code) {
		// 21325 is the menu page. It goes into its own page at index 1, which becomes the active
		// page so that keys and taps reach it.
		if (code == 21325) {
			overlay = pages[1] = new BrowserPage(this, width, height, 2, 2, 2, 2, false, 1);
			overlay.parentPage = mainView;
			menuShown = true;
			overlay.loadByCode(code);
			activePage = overlay;
		} else {
			closeMenu();
			mainView.loadByCode(code);
		}
	}

	/** Closes the menu or popup shown over the main view. */
	public void closeMenu() {
		// Does nothing when no overlay is shown, so it can be called before any navigation.
		if (overlay == null) return;
		overlay.stopLoading(false);
		overlay = pages[1] = null;
		activePage = mainView;
		menuShown = menuFromKey = false;
		// The overlay covered the main view, which is therefore marked for a full repaint.
		mainView.repaintAll = mainView.needsRepaint = true;
		repaint();
	}

	public void open(String url) {
		navigate(url, null, null);
	}

	/** Loads url in the main view; a command URL of the menu runs its command. */
	public void navigate(String url, String base, String post) {
		// The prefixes are tried in order. A command, bookmark action or menu action never loads a
		// page and leaves any open menu to its own handling.
		if (url.startsWith(Browser.commandPrefix)) {
			// A command number that does not parse arrives as -1.
			runCommand(Browser.parseInt(url.substring(Browser.commandPrefix.length()), -1));
			return;
		}
		if (url.startsWith(BookmarkHost.ACTION)) {
			host.open(url);
			return;
		}
		if (url.startsWith(Menus.actionPrefix)) {
			Menus.runAction(Browser.parseInt(url.substring(Menus.actionPrefix.length()), -1));
			return;
		}
		closeMenu();
		mainView.loadUrl(url, false, false, base, post);
	}

	public void showPopup(BrowserPage page) {
		repaint();
	}

	/** Another document comes into the active page: its focus is found anew there, drawn and real alike. */
	public void beginSwitch() {
		// Both the drawn focus and the link focus are reset to -1 together, so they cannot point
		// into the old document.
		activePage.focusIndex = activePage.focusedLinkIndex = -1;
	}

	public void endSwitch() {
		repaint();
	}

	public void updateStatus() {
		DumpWriter doc = mainView.currentPage;
		// The title reads the loading string while a load runs, otherwise the document's title, or
		// none without a document.
		setTitle(mainView.isLoading() ? Browser.getString(21) : doc == null ? null : doc.getTitle(true));
	}

	public void repaintPage() {
		repaint();
	}

	/** Repaints an area; a popup is repainted whole, as its lines have no background. */
	public void repaintArea(int x, int y, int w, int h) {
		if (overlay != null) repaint();
		else repaint(x, y, w, h);
	}

	public void onTimeoutTick() {
		currentTime = System.currentTimeMillis();
	}

	public void recover(int level, BrowserPage page) {
		System.gc();
	}

	public void prepareBack(boolean flag, BrowserPage page) {
	}

	public boolean isPagedView() {
		return false;
	}

	public void flipPage(boolean back) {
	}

	public void showPage(int index) {
	}

	public void resetView() {
	}

	public void refreshLayout() {
	}

	public void relayout(boolean flag) {
	}

	public void applyRotation() {
	}

	/** The '*' key: the menu, as the menu command opens it. */
	public void openQuickMenu() {
		runCommand(8);
	}

	/** The page cache's copy of url, laid out for page, or null. */
	public DumpWriter findCached(BrowserPage page, String url, String key, boolean flag) {
		// The cache is asked only for pages that use it. A copy that fails to build is treated
		// like a miss and gives null.
		CachedPage copy = page.useCache ? Browser.savedPages.getPage(url, key) : null;
		try {
			return copy == null ? null : DumpWriter.fromCache(this, page, url, copy);
		} catch (Exception e) {
			return null;
		}
	}

	/** Keeps a document that is being left in the page cache. */
	public void cacheData(Object state, DumpWriter page) {
		if (page.page.useCache) Browser.savedPages.cachePage(page);
	}

	/** Opens a saved page file in this view. */
	public void openEntry(String file, int mode) {
	}

	// ---- screens of the downloader and the bookmark transfer

	/** Shows the canvas with internal page code in the main view. */
	public void showScreen(int code) {
		display.setCurrent(this);
		openPage(code);
	}

	public void updateScreen(boolean flag, BrowserPage page) {
		repaint();
	}

	public void addScreen(boolean flag, BrowserPage page) {
	}

	/** Shows "heading: message" as a line at the bottom of the screen; a null heading takes it away. */
	public void showStatus(String heading, String message) {
		statusText = heading == null ? null : heading + ": " + message;
		// Clearing the line marks the main view for a full repaint, so the bar's area is drawn
		// over.
		if (statusText == null) mainView.repaintAll = mainView.needsRepaint = true;
		repaint();
	}

	/** Draws the status line, cut at its start to fit. */
	private void paintStatus(Graphics g) {
		String text = statusText;
		// The bar is the small font's height plus 2 px, and the text keeps a 2 px margin on each
		// side.
		int barHeight = smallFont.getHeight() + 2;
		while (text.length() > 1 && smallFont.stringWidth(text) > width - 4) text = text.substring(1);
		// The clip is widened to the whole screen, so the bar is drawn no matter what clip a
		// page's paint left behind.
		g.setClip(0, 0, width, height);
		g.setColor(0xffffcc);
		g.fillRect(0, height - barHeight, width, barHeight);
		g.setColor(0);
		g.drawLine(0, height - barHeight, width, height - barHeight);
		g.setFont(smallFont);
		g.drawString(text, 2, height - barHeight + 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * An event of the bookmark transfer: 97 the bookmarks changed, so they are kept and the main
	 * view shows the bookmarks page of the folder again; 26189 an export ended, which changes nothing.
	 */
	public void sendEvent(int code) {
		if (code != 97) return;
		host.save();
		// The reload is queued to run on the UI thread after this call returns.
		display.callSerially(new Runnable() {
			public void run() {
				mainView.loadUrl(BookmarkHost.folderUrl(Browser.bookmarks.rootPath), false, false, null, null);
			}
		});
	}

	/** A transfer of host ended, with or without its result. */
	public void abortTask(boolean flag, BookmarkHost host) {
		host.setLoading(false);
	}

	public void finishTask(boolean flag, BookmarkHost host) {
		host.setLoading(false);
	}

	// ---- messages

	public void showError(String text) {
		showAlert(null, text, Browser.getString(64), 0);
	}

	/** Shows an alert over the canvas; a timeout of 0 waits for the user. */
	public void showAlert(String type, String text, String title, int timeout) {
		// Only the type "info" gives an INFO alert; any other type, null included, gives ERROR.
		Alert alert = new Alert(title, text, null, "info".equals(type) ? AlertType.INFO : AlertType.ERROR);
		alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
		display.setCurrent(alert, this);
	}

	/**
	 * Shows an alert that goes back to next. It is shown serially: a list command chosen from the
	 * emulator's command menu runs before that menu's queued return to the list, which would hide
	 * an alert shown at once (MicroEmulator applies setCurrent(Alert, next) at once).
	 */
	public void showInfo(String title, String text, final Displayable next) {
		final Alert alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, next);
			}
		});
	}

	private Command yesCommand, noCommand;
	private int answer;

	/**
	 * Asks a yes/no question and waits for the answer; returns 1 for yes, 0 for no. Called from
	 * a worker thread (the downloader's), never from the UI thread.
	 */
	public int ask(String text, boolean flag) {
		// The yes and no commands are made at the first question and reused after that;
		// commandAction matches on these same objects.
		if (yesCommand == null) {
			yesCommand = new Command(Browser.getString(11), Command.OK, 1);
			noCommand = new Command(Browser.getString(12), Command.CANCEL, 1);
		}
		Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(yesCommand);
		alert.addCommand(noCommand);
		synchronized (this) {
			// -1 means not yet answered. The loop waits again after any wake-up until
			// commandAction sets 0 or 1.
			answer = -1;
			// The listener is set before the alert is shown, so that no answer can be missed.
			alert.setCommandListener(this);
			display.setCurrent(alert, this);
			while (answer == -1) {
				try {
					// On the UI thread this wait would block commandAction, the only code that
					// sets the answer, and the call would never return.
					wait();
				} catch (InterruptedException e) {
					// An interrupted wait counts as no.
					return 0;
				}
			}
			return answer;
		}
	}
}
