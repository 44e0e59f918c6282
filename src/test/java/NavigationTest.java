/*
 * Serves a small site from the SITE table and drives the main view, App.canvas.mainView, as a user
 * would: key codes through Pages.key, pointer presses, and the canvas's commands. The tests check
 * where the view ends up: its scrollY, its focus fields and its history. They also check the
 * requests the forms send, as recorded in Pages.lastRequest. All tests share one view and its
 * history, so each test first opens the page it needs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Links and forms, history, scrolling, through the main view's key actions. */
public class NavigationTest {

	/**
	 * Even entries are paths and odd entries are the pages at those paths. one.html's controls
	 * come in this order: text q, checkbox c, select s with b chosen, the unnamed Go button, text
	 * p, and submit b. So controls[3] and controls[5] are the two submit buttons.
	 */
	static final String[] SITE = {
		"/one.html", "<html><head><title>Test page</title></head><body><p>Some text and "
				+ "<font color=\"#ff0000\">red</font>.</p><a href=\"two.html\">Page two</a>"
				+ "<img src=\"p.jpg\"><form action=\"/get\"><input name=\"q\" value=\"v\">"
				+ "<input type=\"checkbox\" name=\"c\" value=\"on\"><select name=\"s\"><option>a</option><option selected>b</option></select>"
				+ "<input type=\"submit\" value=\"Go\"></form>"
				+ "<form action=\"/post\" method=\"post\"><input name=\"p\" value=\"x y\"><input type=\"submit\" name=\"b\" value=\"Send\"></form></body></html>",
		"/two.html", "<html><body><a href=\"one.html\">back</a></body></html>",
		"/long.html", longPage(),
		"/home.html", "<html><body><p>Home</p><a href=\"away.html\">away</a> <a href=\"x.html\">x</a></body></html>",
		"/away.html", "<html><body><a href=\"home.html\">home again</a></body></html>",
		"/anchors.html", "<html><body><h1>Top</h1><p><a href=\"#part2\">two</a></p>" + filler() + "<h2 id=\"part2\">Part 2</h2>"
				+ "<p><a href=\"anchors.html#part3\">three</a></p>" + filler() + "<p><a name=\"part3\">Part 3</a></p>" + filler() + "</body></html>",
		"/short.html", "<html><body><p><a href=\"#end\">end</a></p><p id=\"end\">The end.</p></body></html>",
		"/bg.html", "<html><body bgcolor=\"#ffffee\"><p>First line.</p><p>End of home page.</p></body></html>",
		"/wrap.html", wrapPage() };

	private static String filler() {
		StringBuffer sb = new StringBuffer();
		// Thirty paragraphs put the anchors of anchors.html far enough apart that jumping to one
		// moves the view.
		for (int i = 0; i < 30; i++) sb.append("<p>Filler</p>");
		return sb.toString();
	}

	/** Runs that follow one another with no space, at every place of a line; and a word longer than a line. */
	private static String wrapPage() {
		StringBuffer sb = new StringBuffer("<html><body>"), word = new StringBuffer(), longWord = new StringBuffer();
		// StringBuffer.append returns the same buffer, so word grows by one 'i' per paragraph.
		// Paragraph k holds k+1 i's, then "italic" in italics with a period right after it.
		for (int k = 0; k < 80; k++) sb.append("<p>").append(word.append('i')).append(" <i>italic</i>.</p>");
		// word now holds 80 i's. Paragraph k takes the first k+1 of them, then text whose bold
		// "Bold" is followed by "sfx,tail" with no space between.
		for (int k = 0; k < 80; k++) sb.append("<p>").append(word, 0, k + 1).append(" Text then a b <b>Bold</b>sfx,tail</p>");
		// 150 x's form one word longer than a line.
		for (int k = 0; k < 150; k++) longWord.append('x');
		return sb.append("<p>").append(longWord).append("</p></body></html>").toString();
	}

	private static String longPage() {
		StringBuffer sb = new StringBuffer("<html><body>");
		// Eighty lines, each with a link, make the page several screens tall.
		for (int i = 0; i < 80; i++) sb.append("<p>Line ").append(i).append(" <a href=\"two.html\">link</a></p>");
		return sb.append("</body></html>").toString();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		Pages.start(SITE);
	}

	/** Menu -> Next section (command 3), as the menu hands it to the main view. */
	private static void nextSection() throws Exception {
		App.canvas.menuKeyPending = true;
		Pages.key(3);
	}

	/** Moves focus to the focusable element at index (from 0) of the shown page. */
	private static void focus(int index) throws Exception {
		// Presses key 6 while the focus is before index and key 1 while it is after, until the two
		// match.
		BrowserPage view = App.canvas.mainView;
		while (view.focusedLinkIndex != index) Pages.key(view.focusedLinkIndex < index ? 6 : 1);
	}

	@Test
	public void followsALinkAndGoesBackAndForward() throws Exception {
		BrowserPage view = App.canvas.mainView;
		Pages.open(Pages.site + "one.html");
		Pages.open(Pages.site + "long.html");
		// Keys 5, 5 and 6 leave the view scrolled down, with scrollY below 0 and some link
		// focused. Both values are recorded to check that going back restores them.
		Pages.key(5);
		Pages.key(5);
		Pages.key(6);
		int scroll = view.scrollY, link = view.focusedLinkIndex;
		assertTrue(scroll < 0);
		// onKeyAction(8, 0) follows the focused link.
		Pages.show(() -> view.onKeyAction(8, 0), Pages.site + "two.html");
		Pages.show(() -> view.goBack(false), Pages.site + "long.html");
		assertEquals(scroll, view.scrollY);
		assertEquals(link, view.focusedLinkIndex);
		Pages.show(() -> view.goForward(), Pages.site + "two.html");
		Pages.show(() -> view.goBack(false), Pages.site + "long.html");
		// the canvas paints while the reload runs (as when the soft-key list closes): the place is kept
		Pages.show(() -> { view.reload(); App.canvas.paint(Image.createImage(App.canvas.getWidth(), App.canvas.getHeight()).getGraphics()); }, Pages.site + "long.html");
		paint();
		assertEquals(scroll, view.scrollY);
		// a tap on a link follows it
		focus(0);
		// After key 2, with the first link focused, the view is at the top, so a paint puts that
		// link's hit area on screen.
		Pages.key(2);
		assertEquals(0, view.scrollY);
		paint();
		// hitAreas is private and is filled by painting. Its first area belongs to the first link.
		java.lang.reflect.Field hitAreas = BrowserPage.class.getDeclaredField("hitAreas");
		hitAreas.setAccessible(true);
		HitArea area = (HitArea) ((java.util.Vector) hitAreas.get(view)).elementAt(0);
		// A point one pixel inside the area's corner lands on the link.
		final int x = area.x + 1, y = area.y + 1;
		Pages.show(() -> { view.onPointerPressed(x, y); view.onPointerReleased(x, y); }, Pages.site + "two.html");
	}

	/** The canvas paints what it shows. */
	private static void paint() throws Exception {
		App.canvas.repaint();
		App.canvas.serviceRepaints();
		Thread.sleep(100);
	}

	/** The focus drawn (focusedLinkIndex) is the one keys and commands use (focusIndex), on a new page and one from the cache. */
	@Test
	public void theDrawnFocusIsTheRealOne() throws Exception {
		BrowserPage view = App.canvas.mainView;
		DumpWriter home = Pages.open(Pages.site + "home.html");
		paint();
		// focusIndex is a position in the page's link data and focusedLinkIndex is an index into
		// linkStarts. They agree when linkStarts at the drawn index equals focusIndex.
		assertEquals(home.linkStarts[view.focusedLinkIndex], view.focusIndex);
		Pages.show(() -> view.onKeyAction(8, 0), Pages.site + "away.html");
		// The second visit to home.html goes through away.html's link, after the page has been
		// shown once.
		home = Pages.show(() -> view.onKeyAction(8, 0), Pages.site + "home.html");
		paint();
		assertEquals(home.linkStarts[view.focusedLinkIndex], view.focusIndex);
		Pages.key(6);
		assertEquals("the first Down moves on", home.linkStarts[1], view.focusIndex);
	}

	/** A field's edit screen: Back leaves the value as it was, OK takes the new one. */
	@Test
	public void aFieldsEditScreenIsCancelledOrTaken() throws Exception {
		DumpWriter page = Pages.open(Pages.site + "one.html?edit");
		Link field = page.controls[0];
		focus(field.linkIndex);
		// Two passes are made on the same field, both after typing "new": with ok 0 the Back
		// command is picked, with ok 1 the OK command.
		for (int ok = 0; ok < 2; ok++) {
			Pages.key(8);
			LinkForm form = (LinkForm) App.app.display.getCurrent();
			// getCommands is not public on Displayable, so it is called by reflection to find the
			// form's command of the wanted type.
			java.lang.reflect.Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			Command done = null;
			for (Object command : (java.util.Vector) getCommands.invoke(form))
				if (((Command) command).getCommandType() == (ok == 0 ? Command.BACK : Command.OK)) done = (Command) command;
			assertNotNull(done);
			form.field.setString("new");
			// done is reassigned in the loop, so the lambda takes this final copy.
			final Command chosen = done;
			App.app.display.callSerially(() -> App.canvas.commandAction(chosen, form));
			Thread.sleep(100);
			// Back leaves the page's value at "v" and OK stores "new". Either way the canvas is
			// shown again.
			assertEquals(ok == 0 ? "v" : "new", field.value);
			assertSame(App.canvas, App.app.display.getCurrent());
		}
	}

	@Test
	public void sendsFormsByGetAndPost() throws Exception {
		BrowserPage view = App.canvas.mainView;
		DumpWriter page = Pages.open(Pages.site + "one.html");
		// The value is set straight on the control, and its space is sent as '+'.
		page.controls[0].value = "a b";
		focus(page.controls[1].linkIndex);
		// Key 8 on the checkbox ticks it.
		Pages.key(8);
		assertTrue(page.controls[1].checked);
		focus(page.controls[3].linkIndex);
		// The unnamed Go button adds nothing to the query, which holds q=a+b, c=on and s=b.
		Pages.show(() -> view.onKeyAction(8, 0), Pages.site + "get?q=a+b&c=on&s=b");
		assertEquals("GET q=a+b&c=on&s=b", Pages.lastRequest);
		page = Pages.open(Pages.site + "one.html");
		focus(page.controls[5].linkIndex);
		Pages.show(() -> view.onKeyAction(8, 0), Pages.site + "post");
		// The POST body holds p with its space as '+', followed by the submit's own name and
		// value, b=Send.
		assertEquals("POST p=x+y&b=Send", Pages.lastRequest);
	}

	@Test
	public void scrollsByPageToTheEndsAndByTheScrollbar() throws Exception {
		BrowserPage view = App.canvas.mainView;
		DumpWriter page = Pages.open(Pages.site + "long.html");
		Pages.key(5);
		// One key 5 moves the view by its height less one line of the default font and 4 more
		// pixels. For example, a height of 300 with a 16-pixel font gives scrollY -280.
		assertEquals(-(view.height - AppCommands.defaultFont.getHeight() - 4), view.scrollY);
		nextSection();
		// long.html has no headings, so the first next-section step goes to the bottom, where
		// scrollY is height - contentHeight, and the second goes back to the top.
		assertEquals(view.height - page.contentHeight, view.scrollY);
		nextSection();
		assertEquals(0, view.scrollY);
		// drag the scrollbar's thumb down by 20 pixels
		int x = view.originX + view.width - 2;
		// The paint sets thumbHeight, which the expected scroll uses.
		App.canvas.repaint();
		App.canvas.serviceRepaints();
		java.lang.reflect.Field thumb = BrowserPage.class.getDeclaredField("thumbHeight");
		thumb.setAccessible(true);
		// The press lands two pixels in from the view's top right corner, where the thumb sits
		// while the view is at the top.
		int y = view.originY + 2;
		view.onPointerPressed(x, y);
		view.onPointerDragged(x, y + 20);
		view.onPointerReleased(x, y + 20);
		// The thumb travels height - thumbHeight pixels over the whole scroll range, contentHeight
		// - height, so a 20-pixel drag scrolls in proportion. For example, with contentHeight
		// 1600, height 300 and a 56-pixel thumb, 20 × 1300 / 244 gives 106 after integer division.
		int expected = 20 * (page.contentHeight - view.height) / (view.height - thumb.getInt(view));
		assertEquals(-expected, view.scrollY);
	}

	@Test
	public void inPageLinksScrollToTheirAnchors() throws Exception {
		BrowserPage view = App.canvas.mainView;
		DumpWriter page = Pages.open(Pages.site + "anchors.html");
		// lines holds each laid-out line's text, and lineAt maps a scroll position to the index of
		// a line.
		String[] lines = Pages.lines(page);
		focus(0);
		Pages.key(8);
		assertSame("no reload", page, view.currentPage);
		// "#part2" names an id on the same page.
		assertEquals("the id's line on top", "Part 2", lines[page.lineAt(view.scrollY)]);
		focus(1);
		// The second link gives its own page's name with a fragment, and the fragment reaches the
		// name anchor.
		Pages.key(8);
		assertEquals("the name's line on top", "Part 3", lines[page.lineAt(view.scrollY)]);
		// a page that fits on the screen stays where it is
		Pages.open(Pages.site + "short.html");
		focus(0);
		Pages.key(8);
		assertEquals(0, view.scrollY);
	}

	@Test
	public void nextSectionGoesToTheSectionThenTheBottomThenTheTop() throws Exception {
		BrowserPage view = App.canvas.mainView;
		DumpWriter page = Pages.open(Pages.site + "anchors.html");
		// The view starts at the h1 "Top", so the first step goes to the h2 "Part 2".
		nextSection();
		assertEquals("Part 2", Pages.lines(page)[page.lineAt(view.scrollY)]);
		nextSection();
		assertEquals(view.height - page.contentHeight, view.scrollY);
		nextSection();
		assertEquals(0, view.scrollY);
	}

	@Test
	public void historyDropsForwardEntriesAndTheOldest() throws Exception {
		BrowserPage view = App.canvas.mainView;
		int size = Browser.historySize;
		try {
			// With a history size of three, dropping the oldest entry shows up once four pages
			// have been opened.
			Browser.historySize = 3;
			// Clearing the history and setting both indices to -1 starts the count from an empty
			// history.
			view.history = null;
			view.historyIndex = view.lastHistoryIndex = -1;
			Pages.open(Pages.site + "one.html");
			Pages.open(Pages.site + "two.html");
			Pages.open(Pages.site + "long.html");
			Pages.show(() -> view.goBack(false), Pages.site + "two.html");
			assertTrue(view.canGoForward());
			// The history is now one, two and long, with two current. Opening a new page drops
			// long and appends one.html?new after two.
			Pages.open(Pages.site + "one.html?new");
			assertFalse("a new page cuts the forward entries", view.canGoForward());
			assertEquals(Pages.site + "two.html", view.getHistoryUrl(view.historyIndex - 1));
			// A fourth entry exceeds the size of three, so the oldest, one.html, is dropped and
			// two.html becomes entry 0.
			Pages.open(Pages.site + "long.html?more");
			assertEquals(3, view.history.size());
			assertEquals(Pages.site + "two.html", view.getHistoryUrl(0));
		} finally {
			// Restored so later tests run with the normal history size.
			Browser.historySize = size;
		}
	}
}
