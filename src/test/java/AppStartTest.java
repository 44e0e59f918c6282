import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class AppStartTest {

	@Test
	public void startsToTheMainScreenWithTheHomePage() throws Exception {
		Emulator.start("App");
		Display display = null;
		for (int i = 0; i < 100 && (display == null || !(display.getCurrent() instanceof AppCommands)); i++) {
			Thread.sleep(100);
			if (App.app != null) display = App.app.display;
		}
		assertTrue(display.getCurrent() instanceof AppCommands);
		// the cache's init thread registered it, then the home page was shown first
		assertNotNull(Browser.savedPages);
		for (int i = 0; i < 50 && App.canvas.mainView.getHistoryUrl(0) == null; i++) Thread.sleep(100);
		assertEquals(Browser.homeUrl, App.canvas.mainView.getHistoryUrl(0));
	}

	@Test
	public void settingsAreKeptInTheRecordStore() {
		Emulator.start("App");
		Browser.searchEngineIndex = 2;
		Browser.saveSettings();
		Browser.searchEngineIndex = 0;
		Browser.loadSettings();
		assertEquals(2, Browser.searchEngineIndex);
	}
}
