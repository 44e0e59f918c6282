import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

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
	public Command selectCommand, deleteCommand, backCommand, menuCommand, exitCommand;
	public BrowserPage[] pages;
	public BrowserPage activePage, mainView;
	public DumpWriter lastRemotePage;
	public int activePageIndex, pageNumber, toolbarHeight, viewTop, slideX;
	public long currentTime;
	public boolean menuKeyPending, leftKeyPending, rightKeyPending, menuShown, menuFromKey;
	public boolean keyRepeating, pointerDragging, pageFlipMode, sliding, backwardSlide;
	public boolean needsRelayout, saveAllowed, selectKeyUsed, scrollbarHidden;
	public boolean marqueeEnabled, marqueeDrawn, tooltipPending;
	public String mailTo, mailSubject, mailBody;
	public Link gotoLink;
	public Object overlay;
	public BookmarkHost host;
	public ProgressTask tooltipTask;
	public Timer tooltipTimer = new Timer(), refreshTimer = new Timer();

	private String status = "";

	public AppCommands(Display display) {
		this.display = display;
		width = getWidth();
		height = getHeight();
		selectCommand = new Command(Browser.getString(18), Command.OK, 1);
		backCommand = new Command(Browser.getString(1), Command.BACK, 1);
		deleteCommand = new Command(Browser.getString(15), Command.SCREEN, 2);
		menuCommand = new Command(Browser.getString(3), Command.SCREEN, 1);
		exitCommand = new Command(Browser.getString(2), Command.EXIT, 9);
		addCommand(menuCommand);
		addCommand(exitCommand);
		setCommandListener(this);
		mainView = activePage = new BrowserPage(this, width, height - toolbarHeight, 0, 0, 2, 2, false, 0);
		pages = new BrowserPage[] { mainView };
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

	protected void sizeChanged(int w, int h) {
		width = w;
		height = h;
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] != null) {
				pages[i].repaintAll = true;
				pages[i].paint(g);
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			App.shutdown();
		}
	}

	// ---- page switching and painting

	public void updateStatus() {
		if (activePage != null && activePage.currentPage != null) status = activePage.currentPage.getTitle(true);
	}

	public void repaintPage() {
		repaint();
	}

	public void repaintArea(int x, int y, int w, int h) {
		repaint(x, y, w, h);
	}

	public void beginSwitch() {
	}

	public void endSwitch() {
		repaint();
	}

	public void closeMenu() {
		menuShown = false;
	}

	public void closeOverlay() {
		overlay = null;
	}

	public void showPopup(BrowserPage page) {
		repaint();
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

	public void startKeyRepeat(int action) {
	}

	public void stopKeyRepeat() {
		keyRepeating = false;
	}

	public void trackDrag(int x, int y) {
	}

	public void releaseFeedback() {
	}

	public boolean isTextEntryOpen() {
		return false;
	}

	public void resetView() {
	}

	public void refreshLayout() {
	}

	public void relayout(boolean flag) {
	}

	public void applyRotation() {
	}

	public void openQuickMenu() {
	}

	public void openPage(int code) {
		activePage.loadByCode(code);
	}

	public void open(String url) {
		activePage.loadUrl(url, false, false, null, null);
	}

	public void navigate(String url, String base, String post) {
		activePage.loadUrl(url, false, false, base, post);
	}

	public void openUrlInput(String text) {
	}

	public void setActiveForm(LinkForm form) {
	}

	public void attachForm(LinkForm form, boolean flag) {
	}

	public DumpWriter findCached(BrowserPage page, String url, String key, boolean flag) {
		return null;
	}

	public void cacheData(Object state, DumpWriter page) {
	}

	/** Opens a saved page file in this view. */
	public void openEntry(String file, int mode) {
	}

	// ---- screens of the downloader and the bookmark transfer

	public void showScreen(int code) {
		display.setCurrent(this);
	}

	public void updateScreen(boolean flag, BrowserPage page) {
		repaint();
	}

	public void addScreen(boolean flag, BrowserPage page) {
	}

	public void showStatus(String heading, String message) {
		status = message;
		repaint();
	}

	public void sendEvent(int code) {
	}

	public void abortTask(boolean flag, BookmarkHost host) {
	}

	public void finishTask(boolean flag, BookmarkHost host) {
	}

	// ---- messages

	public void showError(String text) {
		showAlert(Browser.getString(64), text, null, 0);
	}

	/** Shows an alert; a timeout of 0 waits for the user. */
	public void showAlert(String type, String text, String title, int timeout) {
		Alert a = new Alert(title, text, null, "info".equals(type) ? AlertType.INFO : AlertType.ERROR);
		a.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
		display.setCurrent(a, this);
	}

	public void showMessage(String type, String text, String title, int timeout) {
		showAlert(type, text, title, timeout);
	}

	public void showInfo(String title, String text, Displayable next) {
		Alert a = new Alert(title, text, null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a, next);
	}

	/** Asks a yes/no question; returns 1 for yes. */
	public int ask(String text, boolean flag) {
		return 0;
	}
}
