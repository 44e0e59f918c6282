import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Helpers of BookmarkTransfer, TransferProgress, ChunkReader and JpegDecoder: the file store, the
 * progress screen's settings, the task runner, the resource tables and text helpers.
 */
public final class AppConfig {

	public static FileStore fileStore = new FileStore();
	public static Settings settings = new Settings(), altSettings = new Settings();
	public static Startup taskRunner = new Startup();
	public static int layoutMode;
	public static boolean compactMode;

	/** Opens resource table id ("/t3.bin" for table 3), or null. */
	public static DataInputStream openTable(byte id) {
		// A negative id gives a name such as "/t-1.bin". A missing resource gives null, and no
		// stream is opened.
		InputStream in = AppConfig.class.getResourceAsStream("/t" + id + ".bin");
		return in == null ? null : new DataInputStream(in);
	}

	public static void closeStream(DataInputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	public static void clearScreen() {
	}

	public static void runTask(Runnable task) {
		taskRunner.run(task);
	}

	// ---- text helpers

	/** The text with its %XX escapes decoded as UTF-8; with plus, '+' turns into a space too. */
	public static String unescape(String s, boolean plus) {
		byte[] bytes = Browser.encodeString(s);
		int count = 0;
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i];
			// An escape is decoded only when two hex digits follow it, so "%4" or "%zz" stay as
			// they are.
			if (v == '%' && i + 2 < bytes.length && Character.digit((char) bytes[i + 1], 16) >= 0
					&& Character.digit((char) bytes[i + 2], 16) >= 0) {
				v = Character.digit((char) bytes[i + 1], 16) * 16 + Character.digit((char) bytes[i + 2], 16);
				i += 2;
			} else if (v == '+' && plus) {
				v = ' ';
			}
			// Writing back into the same array is possible because count never runs ahead of i.
			bytes[count++] = (byte) v;
		}
		return Browser.decodeString(bytes, 0, count, count);
	}

	public static char otherCase(char c) {
		return Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
	}

	/** The parts of s from index from between the separators, trailing empty parts dropped: "/a/b/" gives "", "a", "b". */
	public static String[] splitPath(String s, int from, char sep) {
		Vector found = new Vector();
		int end;
		while ((end = s.indexOf(sep, from)) != -1) {
			found.addElement(s.substring(from, end));
			from = end + 1;
		}
		found.addElement(s.substring(from));
		while (!found.isEmpty() && ((String) found.lastElement()).length() == 0) found.removeElementAt(found.size() - 1);
		String[] parts = new String[found.size()];
		found.copyInto(parts);
		return parts;
	}

	public static int entryType(Object[] entry) {
		return ((Byte) entry[3]).byteValue();
	}

	/** A duration rounded to whole seconds. */
	public static long roundDuration(long ms) {
		// 1499 ms gives 1000 and 1500 ms gives 2000; this holds for durations that are not
		// negative.
		return (ms + 500) / 1000 * 1000;
	}

	/** A duration as "m:ss", or "h:mm:ss" from an hour on. */
	public static String formatDuration(long ms) {
		long seconds = ms / 1000;
		StringBuffer sb = new StringBuffer();
		// 3725000 ms gives "1:02:05" and 65000 ms gives "1:05". Minutes get a leading zero only
		// when hours come before them.
		if (seconds >= 3600) sb.append(seconds / 3600).append(':').append(seconds / 60 % 60 < 10 ? "0" : "");
		sb.append(seconds / 60 % 60).append(':');
		if (seconds % 60 < 10) sb.append('0');
		return sb.append(seconds % 60).toString();
	}

	/** The text cut to fit width, ending with "..." where it was cut. */
	public static String fitText(Font font, String s, int width, boolean a, boolean b) {
		if (s == null || font.stringWidth(s) <= width) return s;
		int end = s.length();
		while (end > 0 && font.stringWidth(s.substring(0, end)) + font.stringWidth("...") > width) end--;
		return s.substring(0, end) + "...";
	}

	/** A bar of done out of total: its frame, and the done part filled. */
	public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int total, int done, boolean flag) {
		int color = g.getColor();
		if (total > 0) {
			g.setColor(0x99bbff);
			// The product is taken as a long so that a large w * done cannot overflow int. A done
			// above total fills past the frame.
			g.fillRect(x, y, (int) ((long) w * done / total), h);
		}
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}
}
