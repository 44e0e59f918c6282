/*
 * Runs the browser against NavigationTest's site and checks two stores. The page cache serves a
 * visited page when the view goes back to it. Browser.savedPages holds pages saved from the menu,
 * which page 83 lists, opens by their file: URL and deletes through a ?del= link. A null
 * Pages.lastRequest after navigating means no request reached the site. The tests share one
 * browser and one saved-pages store, so they clear the store or look up their own rows rather than
 * assume an empty start.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Visited pages come back from the page cache; saved pages are listed, opened, removed, evicted. */
public class CacheTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Pages.start(NavigationTest.SITE);
	}

	@Test
	public void aVisitedPageComesBackFromTheCache() throws Exception {
		BrowserPage view = App.canvas.mainView;
		Pages.open(Pages.site + "one.html?cached");
		Pages.open(Pages.site + "two.html");
		// Cleared after both pages have loaded, so any request made by going back would set it
		// again.
		Pages.lastRequest = null;
		Pages.show(() -> view.goBack(false), Pages.site + "one.html?cached");
		assertNull("no request for the cached page", Pages.lastRequest);
		assertEquals("Test page", view.currentPage.getTitle(true));
	}

	@Test
	public void aSavedPageOpensWithoutThePageServerAndIsRemoved() throws Exception {
		BrowserPage view = App.canvas.mainView;
		Pages.open(Pages.site + "one.html?saved-under-an-address-longer-than-a-line");
		App.canvas.menuKeyPending = true;
		// With the menu key marked pending, key action 13 leads to page 513 and adds a savedPages
		// row; the loop below finds that row by the URL in field 1.
		Pages.show(() -> view.onKeyAction(13, 0), Browser.pageUrl(513));
		Object[] row = null;
		for (int i = 0; i < Browser.savedPages.getEntries().size(); i++) {
			Object[] entry = (Object[]) Browser.savedPages.getEntries().elementAt(i);
			if (entry[1].equals(Pages.site + "one.html?saved-under-an-address-longer-than-a-line")) row = entry;
		}
		DumpWriter list = Pages.show(() -> App.canvas.openPage(83), Browser.pageUrl(83));
		assertTrue(list.isSavedPages);
		assertTrue("a row longer than the line stays on one line", java.util.Arrays.asList(Pages.lines(list)).contains(row[1]));
		String server = Browser.pageServer;
		try {
			// The page server is pointed at a free port where nothing listens, so the saved page
			// can only open from its local file.
			Browser.pageServer = "http://127.0.0.1:" + Pages.freePort() + "/";
			// Field 0 of the row is the saved file's name, opened under Assets.keyPrefix.
			String file = "file:///" + Assets.keyPrefix + row[0];
			assertEquals("Test page", Pages.show(() -> App.canvas.open(file), file).getTitle(true));
		} finally {
			Browser.pageServer = server;
		}
		String del = Browser.pageUrl(83) + "?del=" + row[0];
		Pages.show(() -> App.canvas.open(del), Browser.pageUrl(83));
		assertNull(Browser.savedPages.findEntry((String) row[0]));
	}

	@Test
	public void aDeleteActsOnceThoughTheListIsReloadedOrGoneBackTo() throws Exception {
		BrowserPage view = App.canvas.mainView;
		String list = Browser.pageUrl(83);
		Browser.savedPages.clear(true);
		DumpWriter page = Pages.open(Pages.site + "one.html?once");
		Pages.show(() -> App.canvas.openPage(83), list);
		String file = (String) ((Object[]) Browser.savedPages.getEntries().elementAt(0))[0], del = list + "?del=" + file;
		// The first pass reloads the list and the second goes away and back to it; each time the
		// ?del= URL shows again and must leave the re-saved row alone.
		for (int i = 0; i < 2; i++) {
			final boolean back = i == 1;
			Pages.show(() -> App.canvas.open(del), list);
			// saved again, under the file name the delete freed
			Browser.savedPages.cachePage(page);
			if (back) Pages.open(Pages.site + "two.html?once");
			Pages.show(() -> { if (back) view.goBack(false); else view.reload(); }, list);
			assertNotNull(Browser.savedPages.findEntry(file));
		}
	}

	@Test
	public void theSearchEngineListIsNotCached() throws Exception {
		// The list's URL as Pages.show waits for it, with the engines' names in the query.
		String engines = "se:?Google=url&Bing=url&Wikipedia=url&";
		Pages.open(Pages.site + "one.html?engines");
		DumpWriter list = Pages.show(() -> App.canvas.open("se:"), engines);
		// the choice goes back to the page before the list
		Pages.show(() -> App.canvas.open(list.getLinkUrl(list.linkStarts[1])), Pages.site + "one.html?engines");
		DumpWriter again = Pages.show(() -> App.canvas.open("se:"), engines);
		// The second link, Bing, was chosen; a fresh list marks it with "*", which a cached copy
		// of the first list would not.
		assertTrue(new String(again.buffer.toByteArray(), "UTF-8").contains("* Bing"));
	}

	@Test
	public void theOldestPageIsEvictedPastTheSizeLimit() throws Exception {
		int limit = Assets.maxSizeKb;
		try {
			// A 3 KB limit, so the four pages saved below can't all stay.
			Assets.maxSizeKb = 3;
			DumpWriter first = Pages.open(Pages.site + "one.html?old");
			Browser.savedPages.cachePage(first);
			// Makes the first page strictly older than the three saved after it.
			Thread.sleep(20);
			for (int i = 0; i < 3; i++) Browser.savedPages.cachePage(Pages.open(Pages.site + "one.html?new" + i));
			assertNull(Browser.savedPages.getPage(Pages.site + "one.html?old", null));
			assertNotNull(Browser.savedPages.getPage(Pages.site + "one.html?new2", null));
		} finally {
			Assets.maxSizeKb = limit;
		}
	}
}
