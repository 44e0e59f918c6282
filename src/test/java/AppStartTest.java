import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class AppStartTest {

	@Test
	public void startsToTheMainScreenWithTheHomePage() throws Exception {
		Emulator.start("App");
		Display display = null;
		// Waits up to 10 s for App.app to exist and for the main screen to be shown.
		for (int i = 0; i < 100 && (display == null || !(display.getCurrent() instanceof AppCommands)); i++) {
			Thread.sleep(100);
			if (App.app != null) display = App.app.display;
		}
		// If App.app never appeared, display is still null and this line throws, which fails the
		// test.
		assertTrue(display.getCurrent() instanceof AppCommands);
		// the cache's init thread registered it, then the home page was shown first
		assertNotNull(Browser.savedPages);
		for (int i = 0; i < 50 && App.canvas.mainView.getHistoryUrl(0) == null; i++) Thread.sleep(100);
		assertEquals(Browser.homeUrl, App.canvas.mainView.getHistoryUrl(0));
	}

	@Test
	public void aSettingSwitchedOnTheSettingsPageIsKeptOverAnExitAndANewStart() throws Exception {
		Emulator.start("App");
		for (int i = 0; i < 100 && (App.canvas == null || App.canvas.mainView.getHistoryUrl(0) == null); i++) Thread.sleep(100);
		boolean cache = Browser.pageCacheEnabled;
		// the settings page's first entry, the page cache, selected with the keys
		Pages.show(() -> App.canvas.runCommand(45), Browser.pageUrl(61440));
		while (App.canvas.mainView.focusedLinkIndex != 0) Pages.key(6);
		Pages.key(8);
		assertEquals(!cache, Browser.pageCacheEnabled);
		AppCommands old = App.canvas;
		// The exit command runs on the display's event thread, as a key press would.
		App.app.display.callSerially(() -> App.canvas.commandAction(App.canvas.exitCommand, App.canvas));
		Thread.sleep(300);
		// a new start: the JVM stays, so the setting first goes back to what a new run begins with
		Browser.pageCacheEnabled = cache;
		Emulator.start("App").initMIDlet(true);
		// The new start is done once App.canvas is a new object.
		for (int i = 0; i < 100 && App.canvas == old; i++) Thread.sleep(100);
		assertNotSame(old, App.canvas);
		assertEquals(!cache, Browser.pageCacheEnabled);
	}
}
