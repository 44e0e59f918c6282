import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Job 2: a URL opens through the page server and is laid out; failed and stalled loads report. */
public class PageLoadTest {

	static String site;
	static HttpServer web;

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start("App");
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", (HttpExchange ex) -> {
			byte[] body;
			if (ex.getRequestURI().getPath().endsWith(".jpg")) {
				BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				body = jpeg.toByteArray();
			} else {
				body = ("<html><head><title>Test page</title></head><body><p>Some text and "
						+ "<font color=\"#ff0000\">red</font>.</p><a href=\"two.html\">Page two</a>"
						+ "<img src=\"p.jpg\"><form action=\"/f\"><input name=\"q\" value=\"v\">"
						+ "<input type=\"checkbox\" name=\"c\"><select name=\"s\"><option>a</option></select>"
						+ "<input type=\"submit\" value=\"Go\"></form></body></html>").getBytes("UTF-8");
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		web.start();
		site = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		pageserver.PageServer.main(new String[] { "--port", "" + port, "--log", "target/pageserver.log" });
		Browser.pageServer = "http://127.0.0.1:" + port + "/";
	}

	/** Opens url in the main view and waits until it is shown or its load ends otherwise. */
	static DumpWriter open(String url) throws Exception {
		BrowserPage view = App.canvas.mainView;
		App.app.display.callSerially(() -> App.canvas.open(url));
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			if (view.pendingPage != null && view.pendingPage.getUrl().equals(url) && view.pendingPage.state == 9) return view.pendingPage;
			if (view.currentPage != null && view.currentPage.getUrl().equals(url) && view.currentPage.state == 8) return view.currentPage;
		}
		fail("no answer for " + url);
		return null;
	}

	private static void checkPage(DumpWriter page) {
		assertEquals(8, page.state);
		assertEquals("Test page", page.getTitle(true));
		assertEquals(site + "two.html", page.getLinkUrl(page.linkStarts[0]));
		boolean red = false;
		for (int i = 0; i < page.styles.length; i++) red |= page.styles[i].color == 0xf80000;
		assertTrue("a red text style", red);
		assertEquals(40, page.getImage((short) 0).getWidth());
		StringBuffer kinds = new StringBuffer();
		for (int i = 0; i < page.controls.length; i++) kinds.append(page.controls[i].kind);
		assertEquals("xcsu", kinds.toString());
	}

	@Test
	public void opensAPageWithAndWithoutCompression() throws Exception {
		java.lang.reflect.Field deflate = pageserver.PageServer.class.getDeclaredField("deflate");
		deflate.setAccessible(true);
		deflate.setBoolean(null, false);
		checkPage(open(site + "one.html"));
		deflate.setBoolean(null, true);
		checkPage(open(site + "one.html?z"));
		deflate.setBoolean(null, false);
	}

	@Test
	public void aSiteThatIsDownShowsTheLoadError() throws Exception {
		ServerSocket free = new ServerSocket(0);
		String down = "http://127.0.0.1:" + free.getLocalPort() + "/";
		free.close();
		assertEquals(9, open(down).state);
		Thread.sleep(200);
		assertTrue(App.app.display.getCurrent() instanceof Alert);
		App.app.display.setCurrent(App.canvas);
	}

	@Test
	public void aStalledLoadTimesOut() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		String server = Browser.pageServer;
		int delay = Browser.timeoutDelay;
		try {
			Browser.pageServer = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			Browser.timeoutDelay = 300;
			App.app.display.callSerially(() -> App.canvas.open(site + "slow.html"));
			Socket s = silent.accept();
			BrowserPage view = App.canvas.mainView;
			for (int i = 0; i < 40 && view.pendingPage != null; i++) Thread.sleep(50);
			assertNull("the load was stopped", view.pendingPage);
			Thread.sleep(200);
			assertTrue(App.app.display.getCurrent() instanceof Alert);
			s.close();
		} finally {
			Browser.pageServer = server;
			Browser.timeoutDelay = delay;
			silent.close();
			App.app.display.setCurrent(App.canvas);
		}
	}
}
