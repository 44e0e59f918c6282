/*
 * Drives the menu overlay, the settings and list pages, and the Go to box through App.canvas,
 * against the local test site that NavigationTest defines. Actions that a key or command would
 * start are queued with callSerially or run through Pages.show. The tests then poll for overlays
 * and text boxes that appear later. They change shared state: the search engine list, the file
 * page's folder and the bookmark store.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menu and its commands, the internal list pages, the search engine choice. */
public class MenuTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Pages.start(NavigationTest.SITE);
	}

	@Test
	public void theMenuOpensItsPagesAndGoToSearchesWithTheChosenEngine() throws Exception {
		AppCommands canvas = App.canvas;
		Pages.open(Pages.site + "one.html");
		App.app.display.callSerially(() -> canvas.commandAction(canvas.menuCommand, canvas));
		// Polls for up to two seconds, 40 × 50 ms, for the overlay and its page.
		for (int i = 0; i < 40 && (canvas.overlay == null || canvas.overlay.currentPage == null); i++) Thread.sleep(50);
		DumpWriter menu = canvas.overlay.currentPage;
		assertTrue(menu.isPopup);
		// The menu's first link is command 1, the same command that later opens the Go to box.
		assertEquals(Browser.commandPrefix + 1, menu.getLinkUrl(menu.linkStarts[0]));
		// the menu's Settings entry opens the settings list; its search engine entry the engines' list
		String settings = Browser.pageUrl(61440);
		DumpWriter page = Pages.show(() -> canvas.navigate(Browser.commandPrefix + 45, null, null), settings);
		// Choosing from the menu closes the overlay.
		assertNull(canvas.overlay);
		assertTrue(page.isSettings);
		// The search engine entry is the last link on the settings page.
		String engines = page.getLinkUrl(page.linkStarts[page.linkStarts.length - 1]);
		// The list page's address carries the engines as name=url& pairs, and each pair gives one
		// link.
		DumpWriter list = Pages.show(() -> Browser.optionsPanel.open(engines), engines + "?Google=url&Bing=url&Wikipedia=url&");
		assertEquals(3, list.linkStarts.length);
		// Picking the third engine returns to the settings page.
		Pages.show(() -> canvas.open(list.getLinkUrl(list.linkStarts[2])), settings);
		// Go to: typed words open the chosen engine's search (its address here the local site)
		((Object[]) Browser.searchEngines.elementAt(2))[1] = Pages.site + "find?q=";
		App.app.display.callSerially(() -> canvas.navigate(Browser.commandPrefix + 1, null, null));
		for (int i = 0; i < 40 && !(App.app.display.getCurrent() instanceof TextBox); i++) Thread.sleep(50);
		TextBox input = (TextBox) App.app.display.getCurrent();
		input.setString("two words");
		// The typed words are form-encoded, with the space becoming "+".
		Pages.show(() -> canvas.commandAction(canvas.selectCommand, input), Pages.site + "find?q=two+words");
	}

	@Test
	public void theStarKeyOpensTheMenu() throws Exception {
		Pages.open(Pages.site + "one.html");
		App.app.display.callSerially(() -> App.canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_STAR));
		for (int i = 0; i < 40 && (App.canvas.overlay == null || App.canvas.overlay.currentPage == null); i++) Thread.sleep(50);
		assertEquals(Browser.pageUrl(21325), App.canvas.overlay.currentPage.getUrl());
		// Closes the menu so the next test starts without an overlay.
		App.canvas.closeMenu();
	}

	@Test
	public void theListPagesShowTheirEntries() throws Exception {
		// Two pages are opened first so the saved pages list has entries.
		Pages.open(Pages.site + "two.html?list");
		Pages.open(Pages.site + "one.html");
		DumpWriter saved = Pages.show(() -> App.canvas.runCommand(46), Browser.pageUrl(83));
		assertTrue("pages were cached", Browser.savedPages.getEntries().size() > 0);
		// Each saved entry gives two links.
		assertEquals(2 * Browser.savedPages.getEntries().size(), saved.linkStarts.length);
		while (Browser.fileBrowser.getPath().length() > 0) Browser.fileBrowser.goUp();
		// The file page is sent to the root first, where the phone's cache/ folder is listed.
		DumpWriter files = Pages.show(() -> App.canvas.runCommand(22), Browser.pageUrl(26221));
		assertTrue(files.isFileList);
		boolean cache = false;
		for (int i = 0; i < files.linkStarts.length; i++) cache |= "cache/".equals(files.getLinkUrl(files.linkStarts[i]));
		assertTrue("the phone's folders are listed", cache);
	}

	@Test
	public void homeShowsTheKeptBookmarksAfterAStart() throws Exception {
		String url = Pages.site + "two.html?kept";
		// The entry holds the address, the title, an empty slot, a zero byte and the folder "/".
		Browser.bookmarks.entries.addElement(new Object[] { url, "Kept", null, new Byte((byte) 0), "/" });
		Browser.bookmarks.dirty = true;
		Browser.bookmarks.save();
		// a start makes a new store, as App.startApp does
		Browser.bookmarks = new LocalStore();
		Pages.open(Pages.site + "one.html");
		DumpWriter home = Pages.show(() -> App.canvas.open(Browser.homeUrl), Browser.homeUrl);
		boolean shown = false;
		for (int i = 0; i < home.linkStarts.length; i++) shown |= url.equals(home.getLinkUrl(home.linkStarts[i]));
		assertTrue("the kept bookmark is on Home", shown);
	}
}
