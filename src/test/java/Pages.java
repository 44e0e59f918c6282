import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Test helper: the program started, a local web site, and the page server stand-in before it. */
final class Pages {

	static String site;
	/** The last request the web site got: method, then query or body. */
	static volatile String lastRequest;
	private static HttpServer web;

	/** Starts the program, the site (pages given as path, html pairs) and the page server once. */
	static synchronized void start(final String[] pages) throws Exception {
		Emulator.start("App");
		// Only the first call starts the site and the page server. The handler keeps that call's
		// pages, so pages given to later calls are ignored.
		if (web != null) return;
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", (HttpExchange ex) -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream post = new ByteArrayOutputStream();
			for (int nextByte; (nextByte = in.read()) != -1;) post.write(nextByte);
			String path = ex.getRequestURI().getPath();
			// Holds the body if there is one, else the raw query. With neither it reads "GET
			// null".
			lastRequest = ex.getRequestMethod() + " " + (post.size() > 0 ? post.toString("UTF-8") : ex.getRequestURI().getRawQuery());
			byte[] body = null;
			// There is no break, so if a path is listed twice the last pair wins.
			for (int i = 0; i < pages.length; i += 2)
				if (path.equals(pages[i])) body = pages[i + 1].getBytes("UTF-8");
			// Unlisted paths ending in .jpg get a 40x30 black JPEG; all other unlisted paths get a
			// short page.
			if (body == null) body = path.endsWith(".jpg") ? jpeg() : "<p>done</p>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		site = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
		int port = freePort();
		pageserver.PageServer.main(new String[] { "--port", "" + port, "--log", "target/pageserver.log" });
		Browser.pageServer = "http://127.0.0.1:" + port + "/";
	}

	private static byte[] jpeg() throws java.io.IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		return jpeg.toByteArray();
	}

	static int freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	/** Runs action on the UI thread and waits until the main view shows url, or its load failed. */
	static DumpWriter show(Runnable action, String url) throws Exception {
		BrowserPage view = App.canvas.mainView;
		App.app.display.callSerially(action);
		// Polls up to 100 times, 50 ms apart (about 5 s), before the test fails.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			if (view.pendingPage != null && view.pendingPage.getUrl().equals(url) && view.pendingPage.state == 9) return view.pendingPage;
			if (view.currentPage != null && view.currentPage.getUrl().equals(url) && view.currentPage.state == 8 && !view.isLoading()) {
				Thread.sleep(100);
				return view.currentPage;
			}
		}
		fail("no answer for " + url);
		return null;
	}

	static DumpWriter open(final String url) throws Exception {
		return show(() -> App.canvas.open(url), url);
	}

	/** The text of each line of a laid out page (pages of text and links). */
	static String[] lines(DumpWriter page) throws Exception {
		String[] lines = new String[page.lineCount];
		for (int i = 0; i < lines.length; i++) {
			StringBuffer sb = new StringBuffer();
			// lineOffsets needs lineCount + 1 entries, because line i ends where line i + 1
			// starts.
			for (int offset = page.lineOffsets[i]; offset < page.lineOffsets[i + 1];) {
				int type = page.data[offset++];
				if (type == 'T' || type == 'U') {
					// Layout: type, one skipped byte, two length bytes, then the text. So 5 text
					// bytes take 1 + 1 + 2 + 5 = 9 bytes.
					int textLength = Browser.readShort(page.data, offset + 1);
					sb.append(new String(page.data, offset + 3, textLength, "UTF-8"));
					offset += textLength + 3;
				} else if (type == 'L') offset += Browser.readShort(page.data, offset) + 2;
				else if (type != 'E') offset += 2;
			}
			lines[i] = sb.toString();
		}
		return lines;
	}

	/** Hands a key action to the main view on the UI thread. */
	static void key(final int action) throws Exception {
		App.app.display.callSerially(() -> App.canvas.mainView.onKeyAction(action, 0));
		// Returns after a fixed 100 ms and does not wait for the action to finish.
		Thread.sleep(100);
	}
}
