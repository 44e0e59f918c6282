/*
 * Loads pages of the shared test site through the page server and checks the laid-out result:
 * title, links, styles, image and controls, how the last line paints, and how text wraps. Two more
 * tests point loads at a port with no server and at a server that never answers. Both expect the
 * load to end with an Alert on screen.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A URL opens through the page server and is laid out; failed and stalled loads report. */
public class PageLoadTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Pages.start(NavigationTest.SITE);
	}

	private static void checkPage(DumpWriter page) {
		assertEquals(8, page.state);
		assertEquals("Test page", page.getTitle(true));
		// The relative href is resolved against the page's address.
		assertEquals(Pages.site + "two.html", page.getLinkUrl(page.linkStarts[0]));
		boolean red = false;
		// one.html asks for #ff0000, but the style's colour is expected as 0xf80000: the red byte
		// with its low three bits cleared.
		for (int i = 0; i < page.styles.length; i++) red |= page.styles[i].color == 0xf80000;
		assertTrue("a red text style", red);
		assertEquals(40, page.getImage((short) 0).getWidth());
		StringBuffer kinds = new StringBuffer();
		for (int i = 0; i < page.controls.length; i++) kinds.append(page.controls[i].kind);
		// One letter per control of one.html, in order: x for the two text fields, c for the
		// checkbox, s for the select, and u for the two submit buttons.
		assertEquals("xcsuxu", kinds.toString());
	}

	@Test
	public void opensAPageWithAndWithoutCompression() throws Exception {
		// deflate is a private static field of PageServer, so it is set by reflection, with null
		// as the target.
		java.lang.reflect.Field deflate = pageserver.PageServer.class.getDeclaredField("deflate");
		deflate.setAccessible(true);
		deflate.setBoolean(null, false);
		checkPage(Pages.open(Pages.site + "one.html"));
		deflate.setBoolean(null, true);
		// The "?z" query makes the second load a different address from the first.
		checkPage(Pages.open(Pages.site + "one.html?z"));
		// Reset so later tests get uncompressed pages.
		deflate.setBoolean(null, false);
	}

	@Test
	public void theLastLineOfAPageWithABackgroundShowsItsText() throws Exception {
		DumpWriter page = Pages.open(Pages.site + "bg.html");
		BrowserPage view = App.canvas.mainView;
		Image shot = Image.createImage(AppCommands.screenWidth(), AppCommands.screenHeight());
		App.app.display.callSerially(() -> {
			view.repaintAll = view.needsRepaint = true;
			view.paint(shot.getGraphics());
		});
		// The paint runs on the UI thread, so the sleep gives it time to finish before the image
		// is read.
		Thread.sleep(300);
		int line = page.lineCount - 1, dark = 0;
		int[] row = new int[view.width];
		// Scans each pixel row of the last line, from its top (its bottom less its height) down to
		// its bottom, offset by the view's origin in the screen image.
		for (int y = page.lineBottoms[line] - page.lineHeights[line]; y < page.lineBottoms[line]; y++) {
			shot.getRGB(row, 0, row.length, view.originX, view.originY + y, row.length, 1);
			// Counts pixels whose blue byte is below 0x80. The background #ffffee has 0xee there,
			// so only drawn text counts.
			for (int i = 0; i < row.length; i++) if ((row[i] & 0xff) < 0x80) dark++;
		}
		assertTrue("the last line's text is drawn", dark > 0);
	}

	@Test
	public void textWrapsOnlyAtSpacesAndBreaksAWordLongerThanALine() throws Exception {
		DumpWriter page = Pages.open(Pages.site + "wrap.html");
		BrowserPage view = App.canvas.mainView;
		assertTrue("no line is wider than the page", page.contentWidth <= view.contentWidth - view.marginLeft - view.marginTop);
		String[] lines = Pages.lines(page);
		// The lines are joined with nothing between them. Because text follows the last match,
		// split gives one piece more than the number of matches, so a count of 80 means every such
		// paragraph kept the phrase whole.
		assertEquals(80, String.join("", lines).split(" Text then a b Boldsfx,tail").length - 1);
		StringBuffer word = new StringBuffer();
		int wordLines = 0;
		for (int i = 0; i < lines.length; i++) {
			// "." follows the italic run and "sfx" follows the bold one with no space, so a line
			// starting with either means a break fell inside a word.
			assertFalse("no space before line " + i, lines[i].startsWith(".") || lines[i].startsWith("sfx"));
			if (lines[i].startsWith("x")) {
				wordLines++;
				word.append(lines[i]);
			}
		}
		assertTrue("the long word takes more than one line", wordLines > 1);
		// The x lines joined together must give back all 150 characters.
		assertEquals(150, word.length());
	}

	@Test
	public void aSiteThatIsDownShowsTheLoadError() throws Exception {
		String down = "http://127.0.0.1:" + Pages.freePort() + "/";
		assertEquals(9, Pages.open(down).state);
		Thread.sleep(200);
		// The Alert is shown after the load ends, hence the short wait. The canvas is put back
		// afterwards.
		assertTrue(App.app.display.getCurrent() instanceof Alert);
		App.app.display.setCurrent(App.canvas);
	}

	@Test
	public void aStalledLoadTimesOut() throws Exception {
		// Port 0 binds any free port. The socket accepts the connection but never answers.
		ServerSocket silent = new ServerSocket(0);
		String server = Browser.pageServer;
		int delay = Browser.timeoutDelay;
		try {
			Browser.pageServer = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			Browser.timeoutDelay = 300;
			App.app.display.callSerially(() -> App.canvas.open(Pages.site + "slow.html"));
			// accept blocks until the browser connects, so the timeout runs against a request that
			// was actually made.
			Socket client = silent.accept();
			BrowserPage view = App.canvas.mainView;
			// Waits up to two seconds for the 300 ms timeout to stop the load.
			for (int i = 0; i < 40 && view.pendingPage != null; i++) Thread.sleep(50);
			assertNull("the load was stopped", view.pendingPage);
			Thread.sleep(200);
			assertTrue(App.app.display.getCurrent() instanceof Alert);
			client.close();
		} finally {
			// finally restores the server, the delay and the screen even if an assertion fails.
			Browser.pageServer = server;
			Browser.timeoutDelay = delay;
			silent.close();
			App.app.display.setCurrent(App.canvas);
		}
	}
}
