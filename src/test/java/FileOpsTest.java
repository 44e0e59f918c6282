/*
 * Exercises the phone's file page, Browser.fileBrowser, against a temporary folder made the phone
 * root, and checks on disk what copy, move, delete and the make-folder box leave behind. Each step
 * that a key press would make runs on the UI thread through ui, which waits for it. The operations
 * themselves run on files.worker, so tests wait for that field to clear with waitDone and poll
 * FileUtils.question to answer name clashes. All tests share one file page, so go first climbs to
 * the root before opening a folder.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Copy, move and delete on the file page through FileStore; name clashes, cancel, standard folders. */
public class FileOpsTest {

	static File root;
	static String oldRoot;
	static FileUtils files;

	@BeforeClass
	public static void setUp() throws Exception {
		root = Files.createTempDirectory("phone").toFile();
		Emulator.start("App");
		// Set after Emulator.start, which leaves an already set phone.root alone, so the tests'
		// files land in the temporary folder. The old value returned here is put back in tearDown.
		oldRoot = System.setProperty("phone.root", root.getPath());
		// the start shows the home page once the cache is read; the tests' pages come after it
		for (int n = 0; n < 200 && (App.canvas == null || App.canvas.mainView.currentPage == null); n++) Thread.sleep(20);
		files = Browser.fileBrowser;
	}

	@AfterClass
	public static void tearDown() {
		System.setProperty("phone.root", oldRoot);
	}

	static void write(String path, String text) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), "UTF-8");
	}

	/** Runs action on the UI thread, as a key press would, and waits for it. */
	static void ui(Runnable action) throws Exception {
		// The action runs on the display's serial queue. The latch lets the test thread block
		// until it has run, and the assert fails the test if that takes over five seconds.
		CountDownLatch done = new CountDownLatch(1);
		App.app.display.callSerially(() -> {
			try {
				action.run();
			} finally {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Goes to folder (from the phone root) on the file page, selecting its entries as a user would. */
	static void go(String folder) throws Exception {
		ui(() -> {
			while (files.getPath().length() > 0) files.goUp();
			// Each segment is opened in turn with its slash: "m/t/" opens "m/" and then "t/". An
			// empty folder opens nothing, and a last segment without a slash is not opened.
			int start = 0;
			for (int end; (end = folder.indexOf('/', start)) != -1; start = end + 1) files.open(folder.substring(start, end + 1));
		});
	}

	/** Marks entry of folder with "Copy" or "Move", then chooses "Paste here" in target. */
	static void paste(String folder, String entry, boolean move, String target) throws Exception {
		go(folder);
		ui(() -> {
			// A folder entry is entered and then "?this" is opened, so the mark falls on the
			// folder itself. A file entry is opened directly.
			if (entry.endsWith("/")) {
				files.open(entry);
				files.open("?this");
			} else {
				files.open(entry);
			}
			files.open(move ? "?move" : "?copy");
		});
		go(target);
		ui(() -> files.open("?paste"));
	}

	/** Answers the name clash question with answer 0 (replace), 1 (skip) or 2 (stop). */
	static void answer(int choice) throws Exception {
		// Polls for up to two seconds, since the question is asked by the worker, not by this
		// thread.
		for (int n = 0; n < 200 && FileUtils.question == null; n++) Thread.sleep(10);
		assertNotNull("the name clash is asked", FileUtils.question);
		files.commandAction(FileUtils.answers[choice], FileUtils.question);
		// Waits for the question to be cleared, so the next answer call cannot find this same
		// question and answer it twice.
		for (int n = 0; n < 200 && FileUtils.question != null; n++) Thread.sleep(10);
	}

	static void waitDone() throws Exception {
		// Allows up to 500 × 10 ms, five seconds, for the worker to finish.
		for (int n = 0; n < 500 && files.worker != null; n++) Thread.sleep(10);
		assertNull("the operation ended", files.worker);
		// A question or name box may still be on screen, and the next step expects the canvas.
		App.app.display.setCurrent(App.canvas);
	}

	@Test
	public void copiesMovesAndDeletesAFolderTree() throws Exception {
		write("t/a.txt", "A");
		write("t/sub/b.txt", "BB");
		write("t/sub/deep/c.txt", "CCC");
		new File(root, "dest").mkdir();
		paste("", "t/", false, "dest/");
		waitDone();
		assertEquals("A", read("dest/t/a.txt"));
		assertEquals("CCC", read("dest/t/sub/deep/c.txt"));
		assertEquals("A", read("t/a.txt"));

		go("");
		ui(() -> files.open("?mkdir"));
		// The name box appears only after the queued open has run, so this polls for up to one
		// second.
		for (int n = 0; n < 100 && !(App.app.display.getCurrent() instanceof TextBox); n++) Thread.sleep(10);
		TextBox name = (TextBox) App.app.display.getCurrent();
		name.setString("m");
		ui(() -> files.commandAction(App.canvas.selectCommand, name));
		waitDone();
		// The move's source is the copy made above, so the original t/ is left untouched.
		paste("dest/", "t/", true, "m/");
		waitDone();
		assertEquals("BB", read("m/t/sub/b.txt"));
		assertFalse(new File(root, "dest/t").exists());

		go("m/t/");
		ui(() -> {
			files.open("?this");
			files.open("?delete");
		});
		waitDone();
		assertFalse(new File(root, "m/t").exists());
		// Deleting the folder being shown leaves the page on its parent.
		assertEquals("m/", files.getPath());
		assertNull("the progress line is gone", App.canvas.statusText);
	}

	@Test
	public void aClashIsReplacedOrSkipped() throws Exception {
		write("r/src/a.txt", "new a");
		write("r/src/b.txt", "new b");
		write("r/src/c.txt", "new c");
		write("r/dst/src/a.txt", "old a");
		write("r/dst/src/b.txt", "old b");
		// Only a.txt and b.txt exist on both sides, so exactly two questions come. The
		// expectations hold when a.txt's clash is asked before b.txt's. c.txt is copied without a
		// question.
		paste("r/", "src/", false, "r/dst/");
		answer(0);
		answer(1);
		waitDone();
		assertEquals("new a", read("r/dst/src/a.txt"));
		assertEquals("old b", read("r/dst/src/b.txt"));
		assertEquals("new c", read("r/dst/src/c.txt"));
	}

	@Test
	public void stopAtAClashEndsTheMove() throws Exception {
		write("s/src/a.txt", "new a");
		write("s/src/b.txt", "new b");
		write("s/dst/src/a.txt", "old a");
		paste("s/", "src/", true, "s/dst/");
		answer(2);
		waitDone();
		assertEquals("old a", read("s/dst/src/a.txt"));
		assertFalse(new File(root, "s/dst/src/b.txt").exists());
		assertEquals("new b", read("s/src/b.txt"));
		// Stopping at the first clash leaves b.txt in the source folder, so deletePath on that
		// folder reports false.
		assertFalse("a folder that holds files is not deleted", new FileStore().deletePath("s/src/"));
		assertTrue(new File(root, "s/src").exists());
	}

	@Test
	public void cancelStopsACopy() throws Exception {
		// 300 files make the copy last long enough for the cancel to land while it runs.
		for (int i = 0; i < 300; i++) write("big/f" + i + ".txt", "some text " + i);
		new File(root, "cp").mkdir();
		paste("", "big/", false, "cp/");
		// Polls for about half a second for the progress line, which shows that the worker has
		// started.
		for (int n = 0; n < 500 && App.canvas.statusText == null; n++) Thread.sleep(1);
		assertNotNull("the progress line shows", App.canvas.statusText);
		App.canvas.commandAction(FileUtils.cancelCommand, App.canvas);
		waitDone();
		// Some files may already be copied. Only a copy that was not stopped would reach 300.
		assertTrue(new File(root, "cp/big").list().length < 300);
	}

	@Test
	public void aMobileListsTheStandardFoldersOnce() throws Exception {
		new File(root, "a/mobile/certs").mkdirs();
		write("a/mobile/own.txt", "x");
		go("a/mobile/");
		List<String> links = new ArrayList<>();
		// The page is built after go returns, so the links are read again every 10 ms until
		// own.txt is among them or two seconds pass.
		for (int n = 0; n < 200 && !links.contains("own.txt"); n++) {
			Thread.sleep(10);
			DumpWriter page = App.canvas.mainView.currentPage;
			links.clear();
			for (int i = 0; page.linkStarts != null && i < page.linkStarts.length; i++) links.add(page.getLinkUrl(page.linkStarts[i]));
		}
		assertTrue("the page lists a/mobile/", links.contains("own.txt"));
		assertTrue(links.contains("email/"));
		assertTrue(links.contains("wvim/"));
		// certs/ exists on disk as well as among the standard folders, yet it must appear only
		// once.
		assertEquals(links.indexOf("certs/"), links.lastIndexOf("certs/"));
		assertFalse("only the folders of a/mobile/ itself", links.contains("root/"));
	}
}
