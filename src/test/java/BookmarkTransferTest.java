/*
 * Drives the bookmarks host against a temporary phone root. Export writes bookmark.htm and one
 * numbered image file per entry that has an image into folder a, and import reads such a file back
 * into Browser.bookmarks, either in place or under the folder shown. setUp points phone.root at
 * the temporary folder before any test runs, and tearDown puts the earlier value back, so all
 * tests share one store and one folder. Each test sets the store's entries and rootPath itself
 * before it runs an action, because earlier tests leave them changed.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bookmarks export to bookmark.htm with N.png images and import back; the parse rules. */
public class BookmarkTransferTest {

	/**
	 * Folder a inside the temporary root, where exported files are written and files to import are
	 * read from.
	 */
	static File base;
	/**
	 * phone.root as it was before this class ran, or null; tearDown restores it.
	 */
	static String oldRoot;

	@BeforeClass
	public static void setUp() throws Exception {
		Emulator.start("App");
		File root = Files.createTempDirectory("phone").toFile();
		base = new File(root, "a");
		base.mkdir();
		oldRoot = System.getProperty("phone.root");
		System.setProperty("phone.root", root.getPath());
		// Waits up to five seconds (100 × 50 ms) for the app's canvas, which every host call
		// needs.
		for (int i = 0; i < 100 && App.canvas == null; i++) Thread.sleep(50);
	}

	@AfterClass
	public static void tearDown() {
		// System.setProperty rejects a null value, so a property that was unset is cleared
		// instead.
		if (oldRoot == null) System.clearProperty("phone.root");
		else System.setProperty("phone.root", oldRoot);
	}

	/** Runs a bookmarks page action, or an import of name when kind is not -1, and waits for its end. */
	static void run(String action, String name, int kind) throws Exception {
		BookmarkHost host = App.canvas.host;
		// kind -1 runs a page action through a BookmarkHost.ACTION URL; the tests below pass kind
		// 0 to import in place and kind 1 to import under the folder shown.
		if (kind == -1) host.open(BookmarkHost.ACTION + action);
		else host.importFile(name, kind);
		// Polls for up to four seconds for loading to clear and fails if it hasn't, then waits a
		// further 200 ms before the caller reads results.
		for (int i = 0; i < 200 && host.loading; i++) Thread.sleep(20);
		assertFalse(host.loading);
		Thread.sleep(200);
	}

	static Object[] entry(String url, String title, byte[] image, int type, String folder) {
		// A store row holds the URL, title, image bytes or null, type as a Byte, and folder path;
		// in these tests type 4 rows are the folders.
		return new Object[] { url, title, image, new Byte((byte) type), folder };
	}

	static String describe(Vector entries) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.size(); i++) {
			Object[] row = (Object[]) entries.elementAt(i);
			sb.append(row[3]).append(' ').append(row[4]).append(row[1]).append(row[2] == null ? "" : " img" + ((byte[]) row[2]).length);
			if (((Byte) row[3]) != 4) sb.append(' ').append(row[0]);
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void exportAndImportBackFlatAndNot() throws Exception {
		LocalStore store = Browser.bookmarks;
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		store.entries = new Vector();
		store.entries.addElement(entry("http://x/two", "Two", png, 0, "/"));
		store.entries.addElement(entry("", "f/", null, 4, "/"));
		store.entries.addElement(entry("http://x/one", "One", null, 0, "/f/"));
		store.rootPath = "/";
		// Snapshot of the rows taken before the export, so the import can be compared against
		// them.
		String before = describe(store.entries);
		run("export", null, -1);

		String html = new String(Files.readAllBytes(new File(base, "bookmark.htm").toPath()), StandardCharsets.UTF_8);
		// Only the first row has an image, so it becomes 1.png, and each row keeps its type and
		// folder in a fav PARAM.
		assertTrue(html, html.contains("<img src=\"1.png\""));
		assertTrue(html, html.contains("<A HREF=\"op:bkmfolder\" a>f/</A><PARAM NAME=\"fav\" VALUE=\"4:/\">"));
		assertTrue(html, html.contains("<A HREF=\"http://x/one\" a>One</A><PARAM NAME=\"fav\" VALUE=\"0:/f/\">"));
		assertArrayEquals(png, Files.readAllBytes(new File(base, "1.png").toPath()));

		// Emptied so that only the in-place import rebuilds the three rows.
		store.entries = new Vector();
		run(null, "bookmark.htm", 0);
		assertEquals(before, describe(store.entries));

		// flat: the file's entries go under the folder shown, with their folders
		store.rootPath = "/f/";
		run(null, "bookmark.htm", 1);
		// The flat import adds the three rows under /f/ to the three already there, giving six.
		assertEquals(6, store.entries.size());
		assertEquals(before + "0 /f/Two img7 http://x/two\n4 /f/f/\n0 /f/f/One http://x/one\n", describe(store.entries));

		// the store was kept: it reads back the same
		LocalStore kept = new LocalStore();
		// A fresh LocalStore loads what the import saved, showing the rows were written to
		// storage.
		kept.load();
		assertEquals(describe(store.entries), describe(kept.entries));
	}

	static Vector importText(String text) throws Exception {
		// Writes text as rules.htm, then imports it in place under the root folder; the live
		// entries vector is returned.
		Files.write(new File(base, "rules.htm").toPath(), text.getBytes(StandardCharsets.UTF_8));
		Browser.bookmarks.rootPath = "/";
		run(null, "rules.htm", 0);
		return Browser.bookmarks.entries;
	}

	@Test
	public void folderPathsGetTheirFolderEntries() throws Exception {
		Vector entries = importText("<DL><p>\n"
				+ "<DT><A HREF=\"http://a/\">A</A><PARAM NAME=\"fav\" VALUE=\"0:/p/q/\">\n"
				+ "<DT><A HREF=\"http://b/\">B</A>\n"
				+ "<DT><A HREF=\"http://c/\">C</A><PARAM NAME=\"fav\" VALUE=\"3\">\n</DL>");
		// String 26210 is what an imported folder row holds in its URL field.
		String folder = Browser.getString(26210);
		// A goes to its fav folder /p/q/, while B with no PARAM and C with no folder part both
		// land in /; the folders /p/ and /p/q/ are then added as rows of their own, parent first.
		assertEquals("0 /p/q/A http://a/\n0 /B http://b/\n0 /C http://c/\n4 /p/\n4 /p/q/\n", describe(entries));
		assertEquals(folder, ((Object[]) entries.elementAt(3))[0]);
	}

	@Test
	public void imagePathsOutOfTheBaseFolderAreNotRead() throws Exception {
		byte[] png = { 1, 2, 3, 4, 5 };
		new File(base, "ok").mkdir();
		Files.write(new File(base, "ok/x.png").toPath(), png);
		// a phone's file API reads "%2e%2e" as ".." and '\\' as '/': this folder and file only stand
		// for what they would reach
		new File(base, "%2e%2e").mkdir();
		Files.write(new File(base, "%2e%2e/up.png").toPath(), png);
		Files.write(new File(base, "ok\\..\\..\\up.png").toPath(), png);
		Vector entries = importText("<DT><img src=\"ok/x.png\" /><A HREF=\"http://a/\">A</A>\n"
				+ "<DT><img src=\"%2e%2e/up.png\" /><A HREF=\"http://b/\">B</A>\n"
				+ "<DT><img src=\"ok\\..\\..\\up.png\" /><A HREF=\"http://c/\">C</A>\n");
		// Only the image inside the base folder is attached (five bytes, img5); B and C get no
		// image even though their files exist.
		assertEquals("0 /A img5 http://a/\n0 /B http://b/\n0 /C http://c/\n", describe(entries));
	}
}
