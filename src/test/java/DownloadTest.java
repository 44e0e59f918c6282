/*
 * Tests the downloader end to end against two local servers. A JDK HttpServer serves one page, two
 * redirects, a 300 answer, 404 for unknown paths, and a 40000-byte fixed random file under any
 * other .bin name, while a page server on a free port serves the browser's own pages. phone.root
 * points at a temporary folder, so files saved under App.baseDir "a/" land in folder. Each test
 * starts from reset's state, queues a URL through Menus.downloads(), starts it with an action URL,
 * and waits for the ending Alert or the page it expects.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A link's file downloads into the phone's folder with its progress page; resume, naming, errors. */
public class DownloadTest {

	/**
	 * Folder a in the temporary phone root, where downloads saved under base dir a/ are written.
	 */
	static File folder;
	static String site;
	/**
	 * The bytes every .bin path serves; they come from Random(1), so each run gets the same
	 * content.
	 */
	static byte[] file = new byte[40000];
	/**
	 * range holds the Range header of the latest request, or null; oldRoot is phone.root from
	 * before this class.
	 */
	static String range, oldRoot;

	@AfterClass
	public static void tearDown() {
		System.setProperty("phone.root", oldRoot);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		File root = Files.createTempDirectory("phone").toFile();
		folder = new File(root, "a");
		folder.mkdir();
		Emulator.start("App");
		// setProperty returns the previous value, which tearDown restores.
		oldRoot = System.setProperty("phone.root", root.getPath());
		new Random(1).nextBytes(file);
		// Port 0 lets the system pick a free port, which is read back below to build site.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			range = ex.getRequestHeaders().getFirst("Range");
			if (path.equals("/page.html")) {
				byte[] page = "<html><body><a href=\"f.bin\">file</a></body></html>".getBytes("UTF-8");
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
			} else if (path.equals("/go") || path.equals("/tls")) {
				ex.getResponseHeaders().set("Location", path.equals("/go") ? "/n.bin" : "https" + site.substring(4) + "t.bin");
				ex.sendResponseHeaders(302, -1);
			} else if (path.equals("/choice.bin")) {
				ex.sendResponseHeaders(300, 12);
				ex.getResponseBody().write("pick another".getBytes());
			} else if (path.endsWith(".bin") && !path.equals("/missing.bin")) {
				// Range arrives as "bytes=N-", and dropping the first six characters and the final
				// dash leaves N: "bytes=10000-" gives 10000.
				int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
				// A resumed request gets 206, a Content-Range from the start point to the last
				// byte such as bytes 10000-39999/40000, and only the remaining length.
				if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
				ex.sendResponseHeaders(from > 0 ? 206 : 200, file.length - from);
				// The first 10000 bytes from the start point are flushed before the rest, so the
				// file arrives in two parts.
				ex.getResponseBody().write(file, from, 10000);
				ex.getResponseBody().flush();
				// the slow file stalls after its first bytes, long enough for a cancel
				if (path.equals("/slow.bin")) sleep(1500);
				ex.getResponseBody().write(file, from + 10000, file.length - from - 10000);
			} else {
				ex.sendResponseHeaders(404, -1);
			}
			ex.close();
		});
		web.start();
		site = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
		// Binds port 0 to learn a free port, then frees it for the page server.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		pageserver.PageServer.main(new String[] { "--port", "" + port });
		Browser.pageServer = "http://127.0.0.1:" + port + "/";
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	@Before
	public void reset() {
		// Each test starts without resume mode or a quiet finish, saves under a/, and has the
		// canvas shown.
		App.resumeMode = App.quietFinish = false;
		App.baseDir = "a/";
		App.app.display.setCurrent(App.canvas);
	}

	/** Makes url the current download, as page 17457 does for a link, and starts it as its link does. */
	static Alert download(String url) throws Exception {
		// Whatever screen is current before the start, so that ended skips an Alert left by an
		// earlier test.
		Displayable stale = App.app.display.getCurrent();
		// The last argument is false here, while the batch test passes true and starts with action
		// 23; action 21 starts this download.
		Menus.downloads().addToQueue(url, null, "", DownloadTask.resolveFileName(url), false);
		App.canvas.open(Menus.actionPrefix + 21);
		return ended(stale);
	}

	/** Waits for the alert that ends a download, not the stale one that an earlier download left, and returns it. */
	static Alert ended(Displayable stale) throws Exception {
		// Polls for up to five seconds and returns once App.downloading is false and a new Alert
		// is current.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			Displayable shown = App.app.display.getCurrent();
			if (!App.downloading && shown instanceof Alert && shown != stale) return (Alert) shown;
		}
		fail("the download did not end");
		return null;
	}

	@Test
	public void theFocusedLinkDownloadsWithItsProgressPage() throws Exception {
		BrowserPage view = App.canvas.mainView;
		App.canvas.open(site + "page.html");
		for (int i = 0; i < 100 && (view.currentPage == null || view.currentPage.state != 8 || !view.currentPage.getUrl().endsWith("page.html")); i++) Thread.sleep(50);
		// Focuses the page's first link, the one to f.bin, which command 11 then takes.
		view.focusIndex = view.currentPage.linkStarts[0];
		// menu command 11, "Download link"
		App.app.display.callSerially(() -> App.canvas.runCommand(11));
		// Command 11 leads to page 17457, which makes the link the current download and sets its
		// save path under a/.
		for (int i = 0; i < 100 && !(view.currentPage.getUrl().equals(Browser.pageUrl(17457)) && view.currentPage.state == 8); i++) Thread.sleep(50);
		assertEquals(site + "f.bin", Menus.downloads().getItemName());
		assertEquals("a/f.bin", Menus.downloads().savePath);
		App.canvas.open(Menus.actionPrefix + 21);
		// String 274 is the text of the Alert shown when a download finishes.
		assertEquals(Browser.getString(274), ended(null).getString());
		assertArrayEquals(file, Files.readAllBytes(new File(folder, "f.bin").toPath()));
		// After the download, page 17456 is either shown or still pending.
		assertEquals(Browser.pageUrl(17456), view.pendingPage != null ? view.pendingPage.getUrl() : view.currentPage.getUrl());
		// Field 3 of the newest history row holds the path the file was saved to.
		assertEquals("a/f.bin", ((String[]) DownloadTask.history.lastElement())[3]);
	}

	@Test
	public void aPartialFileResumesWithARangeRequest() throws Exception {
		// With the first 10000 bytes already on disk and resume mode on, the downloader must ask
		// for the rest and append it.
		FileOutputStream part = new FileOutputStream(new File(folder, "r.bin"));
		part.write(file, 0, 10000);
		part.close();
		App.resumeMode = true;
		download(site + "r.bin");
		assertEquals("bytes=10000-", range);
		assertArrayEquals(file, Files.readAllBytes(new File(folder, "r.bin").toPath()));
	}

	@Test
	public void aRedirectIsFollowedAndAClashingNameGetsANewOne() throws Exception {
		// A one-byte n.bin already exists, so the redirected download must leave it as it is and
		// save as n[1].bin.
		Files.write(new File(folder, "n.bin").toPath(), new byte[] { 1 });
		download(site + "go");
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(new File(folder, "n.bin").toPath()));
		assertArrayEquals(file, Files.readAllBytes(new File(folder, "n[1].bin").toPath()));
		// a secure Location is a whole URL, not a path on this site: here it fails, as TLS is not served
		assertEquals(Browser.getString(64), download(site + "tls").getTitle());
	}

	@Test
	public void aMissingFileOrAnErrorAnswerShowsItsError() throws Exception {
		Alert alert = download(site + "missing.bin");
		// String 64 is the title of the error Alert, and its text names the file.
		assertEquals(Browser.getString(64), alert.getTitle());
		assertTrue(alert.getString(), alert.getString().indexOf("missing.bin") != -1);
		// an answer that is not the file fails too, and its body is not saved as the file
		alert = download(site + "choice.bin");
		assertEquals(Browser.getString(64), alert.getTitle());
		assertTrue(alert.getString(), alert.getString().indexOf("HTTP 300") != -1);
		// The 12-byte body of the 300 answer was not written; File.length returns 0 both for an
		// empty file and for a missing one.
		assertEquals(0, new File(folder, "choice.bin").length());
	}

	@Test
	public void aQueuedFileCancelledWhileItArrivesStaysQueued() throws Exception {
		// A fresh batch queue, so the size check below counts only slow.bin.
		DownloadTask.batchQueue = new Vector();
		Menus.downloads().addToQueue(site + "slow.bin", null, "", DownloadTask.resolveFileName(site + "slow.bin"), true);
		App.canvas.open(Menus.actionPrefix + 23);
		// Waits until slow.bin has bytes on disk, which falls inside the server's 1.5 s stall
		// after the first 10000.
		for (int i = 0; i < 100 && new File(folder, "slow.bin").length() == 0; i++) Thread.sleep(20);
		// Action 25 cancels while the read blocks in that stall; ProgressTask's watchdog closes
		// the streams after a second with no data following a cancel, and App.downloading then
		// clears.
		App.canvas.open(Menus.actionPrefix + 25);
		for (int i = 0; i < 100 && App.downloading; i++) Thread.sleep(50);
		// The cancelled file is still the only entry in the queue.
		assertEquals(1, DownloadTask.batchQueue.size());
	}

	/** What the downloads page lists and its resume setting outlive an exit. */
	@Test
	public void theHistoryTheQueueAndTheResumeSettingAreKeptAtExit() throws Exception {
		download(site + "h.bin");
		App.canvas.open(Menus.actionPrefix + 22);
		// destroyApp stores the lists, and nulling the static vectors before loadSettings makes
		// sure the compared lists come from storage.
		App.app.destroyApp(true);
		Vector history = DownloadTask.history, queue = DownloadTask.batchQueue;
		DownloadTask.history = DownloadTask.batchQueue = null;
		Browser.loadSettings();
		// Each pair holds a list from before the exit and the list read back, compared row by row
		// as String arrays.
		for (Vector[] kept : new Vector[][] { { history, DownloadTask.history }, { queue, DownloadTask.batchQueue } }) {
			assertFalse(kept[0].isEmpty());
			assertEquals(kept[0].size(), kept[1].size());
			for (int i = 0; i < kept[0].size(); i++) assertArrayEquals((String[]) kept[0].elementAt(i), (String[]) kept[1].elementAt(i));
		}
		// Action 28 switches resume mode on from reset's false, and the field is cleared after the
		// exit, so only loading the settings can set it again.
		App.canvas.open(Menus.actionPrefix + 28);
		App.app.destroyApp(true);
		App.resumeMode = false;
		Browser.loadSettings();
		assertTrue(App.resumeMode);
	}

	/** Waits until the main view shows page code and its page stream holds text (read as bytes). */
	static String shown(int code, String text) throws Exception {
		BrowserPage view = App.canvas.mainView;
		for (int i = 0; i < 100; i++) {
			DumpWriter page = view.currentPage;
			// ISO-8859-1 maps each byte to one char, so the stream can be searched for ASCII text
			// whatever its encoding.
			String stream = new String(page.buffer.toByteArray(), "ISO-8859-1");
			if (page.getUrl().equals(Browser.pageUrl(code)) && page.state == 8 && stream.indexOf(text) != -1) return stream;
			Thread.sleep(50);
		}
		fail("page " + code + " did not show " + text);
		return null;
	}

	/** The downloads page's Details link shows the server's answer on a page of its own. */
	@Test
	public void detailsShowOnAPageOfTheirOwnThatAClosedTransferGoesBackTo() throws Exception {
		Menus.downloads().addToQueue(site + "d.bin", null, "", DownloadTask.resolveFileName(site + "d.bin"), false);
		DumpWriter downloads = Pages.open(Browser.pageUrl(17458));
		// The fourth link of the downloads page opens the details page, 17462.
		App.canvas.open(downloads.getLinkUrl(downloads.linkStarts[3]));
		String page = shown(17462, "Size: 40000");
		// Each line is matched without regard to case.
		for (String line : new String[] { "URL: " + site + "d.bin", "Status: 200", "Resumable: Yes", "Accept-ranges:bytes" })
			assertTrue(line, page.toLowerCase().indexOf(line.toLowerCase()) != -1);
		// a download that ends quietly closes its progress page: back to the details
		App.quietFinish = true;
		App.canvas.open(Menus.actionPrefix + 21);
		// The progress page has to show before the view returns to the details.
		shown(17456, "");
		shown(17462, "Size: 40000");
		assertArrayEquals(file, Files.readAllBytes(new File(folder, "d.bin").toPath()));
	}

	/** Save as takes the folder entered; the file downloads there under its own name. */
	@Test
	public void saveAsTakesTheFolderEntered() throws Exception {
		new File(folder.getParentFile(), "b").mkdir();
		Menus.downloads().addToQueue(site + "s.bin", null, "", DownloadTask.resolveFileName(site + "s.bin"), false);
		DumpWriter downloads = Pages.open(Browser.pageUrl(17458));
		// The first link of the downloads page opens a TextBox for the folder, filled in with the
		// base dir a/.
		App.canvas.open(downloads.getLinkUrl(downloads.linkStarts[0]));
		for (int i = 0; i < 40 && !(App.app.display.getCurrent() instanceof TextBox); i++) Thread.sleep(50);
		TextBox box = (TextBox) App.app.display.getCurrent();
		assertEquals("a/", box.getString());
		box.setString("b");
		// Sends the canvas's select command for the box through the emulator's display access, on
		// the display's event thread.
		App.app.display.callSerially(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(App.canvas.selectCommand, box));
		// Entering b gives b/s.bin: the folder entered plus the file's own name.
		shown(17458, "Save as: b/s.bin");
		App.canvas.open(Menus.actionPrefix + 21);
		ended(null);
		assertArrayEquals(file, Files.readAllBytes(new File(folder.getParentFile(), "b/s.bin").toPath()));
	}
}
