import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Helpers of BookmarkTransfer, TransferProgress, ChunkReader and JpegDecoder: strings, the bookmark
 * store, the main screen, the file store and the resource tables.
 */
public final class AppConfig {

	public static AppCommands mainScreen, display;
	public static LocalStore store;
	public static FileStore fileStore = new FileStore();
	public static Settings settings = new Settings(), altSettings = new Settings();
	public static Startup taskRunner = new Startup();
	public static int layoutMode;
	public static boolean compactMode;

	public static String getString(int id) {
		return Browser.getString(id);
	}

	public static String getText(int id) {
		return Browser.getString(id);
	}

	public static String getLoadUrl(int code) {
		return Browser.pageUrl(code);
	}

	public static int min(int a, int b) {
		return Browser.min(a, b);
	}

	public static int encodeUtf8(char[] src, int off, int len, byte[] dst, int dstOff, boolean countOnly) {
		return Browser.encodeChars(src, off, len, dst, dstOff, countOnly);
	}

	public static int decodeUtf8(byte[] src, int off, int len, char[] dst, int dstOff) {
		return Browser.decodeChars(src, off, len, dst, dstOff);
	}

	public static int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff) {
		return Browser.decodeChars(src, off, len, dst, dstOff);
	}

	/** Opens resource table id ("/t3.bin" for table 3), or null. */
	public static DataInputStream openTable(byte id) {
		InputStream in = AppConfig.class.getResourceAsStream("/t" + id + ".bin");
		return in == null ? null : new DataInputStream(in);
	}

	public static void closeStream(DataInputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	public static void showScreen(Displayable d) {
		Browser.show(d);
	}

	public static void clearScreen() {
	}

	public static void runTask(Runnable task) {
		taskRunner.run(task);
	}

	public static Thread startWorker(Runnable task) {
		return App.startThread(task);
	}

	// ---- text helpers, filled by the bookmark and download jobs

	public static String unescape(String s, boolean flag) {
		return s;
	}

	public static char otherCase(char c) {
		return Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
	}

	public static int parseDigit(String s, int def) {
		return Browser.parseInt(s, def);
	}

	public static boolean endsWithChar(String s, char c) {
		return App.endsWith(s, c);
	}

	public static String[] splitPath(String s, int from, char sep) {
		return new String[0];
	}

	public static int entryType(Object[] entry) {
		return ((Byte) entry[3]).byteValue();
	}

	public static long roundDuration(long ms) {
		return ms;
	}

	public static String formatDuration(long ms) {
		return String.valueOf(ms / 1000);
	}

	public static String wrapText(Font font, String s, int width, boolean a, boolean b) {
		return s;
	}

	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int total, int done, boolean flag) {
		g.drawRect(x, y, w, h);
		if (total > 0) g.fillRect(x, y, (int) ((long) w * done / total), h);
	}
}
