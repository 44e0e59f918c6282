import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The browser's settings, kept in a RecordStore, and the helpers that BrowserPage uses: the string
 * table, UTF-8 and short/int coding, internal page URLs, painting helpers.
 */
public final class Browser {

	/** Prefix of internal page URLs; the page code follows. */
	private static final String PAGE_PREFIX = "page:";

	public static Assets savedPages;
	public static LocalStore bookmarks;
	public static FileUtils fileBrowser;
	public static Settings optionsPanel;
	public static TextEntry textEntry;

	/** URL prefix of the menu's commands; the command number follows. */
	public static final String commandPrefix = "cmd:";

	/** Commands on the menu page, in order; their labels are strings 1000 + n. */
	private static final int[] MENU = { 1, 4, 35, 3, 2, 46, 22, 11, 13, 31, 45 };

	/** Address of the page server (the MIDlet property Page-Server). */
	public static String pageServer = "http://127.0.0.1:8081/";
	/**
	 * Code 26189 is the home page that writeHome writes.
	 */
	public static String homeUrl = PAGE_PREFIX + 26189;
	public static String fileSelectUrl = "file:select";
	public static String sectionTogglePrefix = "toggle:///sec";
	public static String serviceUrlBase = "";
	public static String currentSkin = "";
	public static String focusedUrl = "";
	public static String lastBookmarkUrl, lastSavedPageUrl, lastFileUrl, lastSettingsUrl;
	public static String loginName, loginKey;
	public static String timeoutInfo = "";
	public static long lastUpdateCheck;

	/** Search engines: [name, URL that the words are appended to]. */
	public static Vector searchEngines = new Vector();
	static {
		searchEngines.addElement(new Object[] { "Google", "http://www.google.com/search?q=" });
		searchEngines.addElement(new Object[] { "Bing", "http://www.bing.com/search?q=" });
		searchEngines.addElement(new Object[] { "Wikipedia", "http://en.wikipedia.org/w/index.php?search=" });
	}
	public static int searchEngineIndex;
	public static int faceIndex;
	public static int layoutMode = 1;
	public static int historySize = 20;
	public static int timeoutDelay = 30000;
	public static int autoScrollInterval = 3;
	public static int repeatThreshold = 3;
	public static int inputMaxSize = 2000;
	public static int inputMaxRows = 10;
	public static int scrollbarWidth = 8;
	public static int textBaselineOffset;
	public static int openMode;
	public static short focusedImageId;

	public static boolean timeoutEnabled = true, pageCacheEnabled = true, useCacheDefault = true;
	public static boolean smoothScrolling, showTitle = true, anchorScrollEnabled = true;
	public static boolean faceSelectionOpen, ftpEnabled, displayWorkaround, messagingEnabled;
	public static boolean altMenuEnabled, capitalizeSentences, predictiveInput = true, quickTextCommands;
	public static boolean selectKeyInput, fullScreen, keepEntryText, entryConfirmed, extraMode;
	public static boolean errorDialogMode, extraBackStep, returnToSpecial, customFont, customHome;
	public static boolean drawStringMode, noPaintCache, noRepaintOnPress, notifyOnRelease;
	public static boolean paintSuspended, forceRepaint, scrollUnclamped, largeScrollThumb;
	public static boolean toolbarAlwaysShown, firstSectionCollapsed, secondSectionCollapsed;
	public static boolean settingsChanged;

	public static Command doneCommand, appendCommand;

	/** Colours by index: page, focus, scrollbar and tooltip colours. */
	public static int[] colors = {
		0xffffff, 0, 0x0000cc, 0x551a8b, 0xcc0000, 0xffffff, 0, 0x3366cc, 0xffffff, 0,
		0xccddff, 0xffee99, 0, 0, 0, 0, 0x666666, 0xffffff, 0x888888, 0xbbbbbb,
		0x999999, 0xdddddd, 0xeeeeee, 0xeeeeee, 0xdddddd, 0x999999, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0xffffcc, 0 };

	private static Hashtable strings;

	// ---- string table

	/** Returns string id from the string table resource, or "" for an unknown id. */
	public static String getString(int id) {
		// The table is loaded at the first use. After a failed load it stays empty, every id gives
		// "", and no new load is tried.
		if (strings == null) strings = loadStrings();
		String text = (String) strings.get(new Integer(id));
		return text == null ? "" : text;
	}

	/** Reads the plain string table: one "id=text" line per string, UTF-8. */
	private static Hashtable loadStrings() {
		Hashtable table = new Hashtable();
		try {
			InputStream in = Browser.class.getResourceAsStream("/strings.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Read byte by byte, because the resource length is not known in advance.
			int b;
			while ((b = in.read()) != -1) out.write(b);
			in.close();
			byte[] bytes = out.toByteArray();
			String text = decodeString(bytes, 0, bytes.length, bytes.length);
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) end = text.length();
				String line = text.substring(start, end);
				int eq = line.indexOf('=');
				// Lines with no '=' or an empty id are skipped. The id is trimmed but the text is
				// not; an id that is not a number ends the reading, and the strings before it are
				// kept.
				if (eq > 0) table.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
				start = end + 1;
			}
		} catch (Exception e) {
		}
		return table;
	}

	/** String id with "%s" replaced by arg. */
	public static String formatString(int id, String arg) {
		String text = getString(id);
		int mark = text.indexOf("%s");
		// Only the first "%s" is replaced.
		return mark == -1 ? text : text.substring(0, mark) + arg + text.substring(mark + 2);
	}

	// ---- numbers

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	// ---- byte coding

	public static short readShort(byte[] b, int off) {
		// The high byte keeps its sign: bytes 0xff 0xfe give -2.
		return (short) ((b[off] << 8) | (b[off + 1] & 0xff));
	}

	public static void writeShort(short v, byte[] b, int off) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static int readInt(byte[] b, int off) {
		// Bytes 00 01 00 02 give 65538. The low half is masked so that its sign does not spread
		// into the high half.
		return (readShort(b, off) << 16) | (readShort(b, off + 2) & 0xffff);
	}

	/** Reads a string stored as a char count (short) followed by its UTF-8 bytes. */
	public static String readString(byte[] b, int off) {
		// The char count is read first; the decoding stops at that count or at the end of the
		// array.
		return decodeString(b, off + 2, b.length - off - 2, readShort(b, off));
	}

	/** The UTF-8 bytes of s. */
	public static byte[] encodeString(String s) {
		char[] chars = s.toCharArray();
		// The first pass only counts, so the array can be made at its exact size before the second
		// pass writes it.
		byte[] bytes = new byte[encodeChars(chars, 0, chars.length, null, 0, true)];
		encodeChars(chars, 0, chars.length, bytes, 0, false);
		return bytes;
	}

	/** len UTF-8 bytes of b from off as a string of at most max chars. */
	public static String decodeString(byte[] b, int off, int len, int max) {
		char[] chars = new char[max];
		return new String(chars, 0, decodeChars(b, off, len, chars, 0));
	}

	/**
	 * UTF-8 encodes len chars of src into dst at dstOff. With countOnly nothing is written (dst may
	 * be null) and the returned size is the number of bytes needed.
	 */
	public static int encodeChars(char[] src, int off, int len, byte[] dst, int dstOff, boolean countOnly) {
		int count = 0;
		for (int i = off; i < off + len; i++) {
			char c = src[i];
			// Char 0 takes the two-byte form (c0 80), so the output never holds a zero byte, as in
			// DataOutputStream's UTF strings.
			if (c > 0 && c < 0x80) {
				if (!countOnly) dst[dstOff + count] = (byte) c;
				count++;
			} else if (c < 0x800) {
				if (!countOnly) {
					dst[dstOff + count] = (byte) (0xc0 | (c >> 6));
					dst[dstOff + count + 1] = (byte) (0x80 | (c & 0x3f));
				}
				count += 2;
			} else {
				if (!countOnly) {
					dst[dstOff + count] = (byte) (0xe0 | (c >> 12));
					dst[dstOff + count + 1] = (byte) (0x80 | ((c >> 6) & 0x3f));
					dst[dstOff + count + 2] = (byte) (0x80 | (c & 0x3f));
				}
				count += 3;
			}
		}
		return count;
	}

	/** UTF-8 decodes len bytes of src into dst at dstOff; returns the number of chars. */
	public static int decodeChars(byte[] src, int off, int len, char[] dst, int dstOff) {
		int pos = dstOff;
		int end = off + len;
		// Decoding stops when dst is full. A multibyte sequence cut off at the end of the input
		// gives no char.
		for (int i = off; i < end && pos < dst.length; i++) {
			int b = src[i] & 0xff;
			if (b < 0x80) {
				dst[pos++] = (char) b;
			} else if (b < 0xe0 && i + 1 < end) {
				dst[pos++] = (char) (((b & 0x1f) << 6) | (src[++i] & 0x3f));
			} else if (i + 2 < end) {
				dst[pos++] = (char) (((b & 0x0f) << 12) | ((src[i + 1] & 0x3f) << 6) | (src[i + 2] & 0x3f));
				i += 2;
			}
		}
		return pos - dstOff;
	}

	// ---- internal pages

	public static String pageUrl(int code) {
		return PAGE_PREFIX + code;
	}

	/** The code of an internal page URL, or -1. */
	public static int pageCode(String url) {
		if (url == null || !url.startsWith(PAGE_PREFIX)) return -1;
		// The query is ignored: "page:98?/a/" gives 98, and a code that is not a number gives -1.
		int end = url.indexOf('?');
		return parseInt(url.substring(PAGE_PREFIX.length(), end == -1 ? url.length() : end), -1);
	}

	/** A page the program writes itself (pageStream): a "page:" URL or the search-engine list ("se:"). */
	public static boolean isInternalUrl(String url) {
		// A null URL is not internal.
		return pageCode(url) != -1 || url != null && url.startsWith("se:");
	}

	/**
	 * A typed address made whole: words that are no address search with the chosen engine, and an
	 * address without a scheme gets "http://".
	 */
	public static String normalizeUrl(String url) {
		url = url == null ? "" : url.trim();
		// Anything with a colon is used as typed, "localhost:8080" included; an empty address
		// stays empty.
		if (url.indexOf(':') != -1 || url.length() == 0) return url;
		if (url.indexOf(' ') != -1 || url.indexOf('.') == -1)
			return ((Object[]) searchEngines.elementAt(searchEngineIndex))[1] + encodeUrl(url, true, false);
		return "http://" + url;
	}

	/** The URL without its query, or with it when keepQuery. */
	public static String plainUrl(String url, boolean keepQuery) {
		if (url == null) return "";
		int query = url.indexOf('?');
		return keepQuery || query == -1 ? url : url.substring(0, query);
	}

	/** The number after the last '/' of a URL such as "setsrh:///2". */
	public static int parseParam(String url) {
		return parseInt(url.substring(url.lastIndexOf('/') + 1), 0);
	}

	public static String encodeUrl(String s, boolean encodeSlash, boolean encodeSpace) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes = encodeString(s);
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xff;
			// ':' is kept only when '/' is kept too.
			if ((v >= 'a' && v <= 'z') || (v >= 'A' && v <= 'Z') || (v >= '0' && v <= '9') || v == '.' || v == '-'
					|| v == '_' || (v == '/' && !encodeSlash) || v == ':' && !encodeSlash) {
				sb.append((char) v);
			} else if (v == ' ' && !encodeSpace) {
				// A space becomes '+', or "%20" when encodeSpace is set.
				sb.append('+');
			} else {
				// Setting bit 8 gives three hex digits, so cutting the first keeps two with any
				// leading zero: 0x0a gives "%0A".
				sb.append('%').append(Integer.toHexString(0x100 | v).substring(1).toUpperCase());
			}
		}
		return sb.toString();
	}

	public static String serviceUrl(String base, int a, int b, boolean flag) {
		return base;
	}

	public static String[] parseFtpUrl(String url, int port) {
		return null;
	}

	/**
	 * The data a form sends: name=value pairs of the submit's form (the first form without one),
	 * as the post body of a POST form, or as "?query" for a GET form.
	 */
	public static String formData(Link[] controls, Link submit) {
		if (controls == null) return null;
		// With no submit control, the fields of form 0 are sent.
		int form = submit == null ? 0 : submit.form;
		StringBuffer sb = new StringBuffer();
		boolean post = false;
		for (int i = 0; i < controls.length; i++) {
			Link control = controls[i];
			if (control.form != form) continue;
			// The method is that of the form's last control, so all controls of one form are
			// expected to agree.
			post = control.post;
			if (control.kind == 's') {
				// a single choice with nothing chosen sends its first option
				boolean chosen = false;
				// Every chosen option is sent: options[j][2] marks an option as chosen, and
				// options[j][0] is its value.
				for (int j = 0; j < control.options.length; j++)
					if (control.options[j][2] != null) {
						addField(sb, control.name, control.options[j][0]);
						chosen = true;
					}
				if (!chosen && !control.checked && control.options.length > 0) addField(sb, control.name, control.options[0][0]);
			} else if ((control.kind == 'c' || control.kind == 'r') ? control.checked : control.kind != 'u' || control == submit) {
				addField(sb, control.name, control.value);
			}
		}
		// A GET form always gets the "?", even when it has no fields.
		return post ? sb.toString() : "?" + sb;
	}

	private static void addField(StringBuffer sb, String name, String value) {
		// Fields without a name are left out.
		if (name == null || name.length() == 0) return;
		if (sb.length() > 0) sb.append('&');
		sb.append(encodeUrl(name, true, false)).append('=').append(encodeUrl(value, true, false));
	}

	// ---- internal pages, written as the page stream the page server sends

	/** The page stream of internal page url; sets the kind of page on doc. */
	public static byte[] pageStream(String url, DumpWriter doc) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeByte(24);
			out.writeByte('A');
			// The title is the string of the page code. A "se:" URL has code -1 and so gets an
			// empty title.
			out.writeUTF(getString(pageCode(url)));
			if (url.startsWith("se:")) writeSearchEngines(out, url);
			// the bookmarks page (98) and Home read the bookmark store
			if (!bookmarks.loaded) bookmarks.load();
			// Unknown codes write no body, only the head and the end mark.
			switch (pageCode(url)) {
			case 83:
				doc.isList = doc.isSavedPages = doc.isOffline = true;
				writeSavedPages(out, url);
				// a delete acts once: the list after it is the plain list, for Back and Reload
				doc.setUrl(pageUrl(83));
				break;
			case 513:
				// saves the page the command was given on
				if (App.canvas.saveAllowed && savedPages.cachePage(App.canvas.lastRemotePage))
					putString(out, 'T', getString(2100) + App.canvas.lastRemotePage.getTitle(true));
				out.writeByte('V');
				putLink(out, pageUrl(83), getString(83));
				break;
			case 26189:
				writeHome(out);
				break;
			case 61440:
				doc.isList = doc.isSettings = true;
				optionsPanel.write(out);
				break;
			case 21325:
				doc.isList = doc.isPopup = true;
				for (int i = 0; i < MENU.length; i++) putLink(out, commandPrefix + MENU[i], getString(1000 + MENU[i]));
				break;
			case 26221:
				doc.isList = doc.isFileList = true;
				fileBrowser.write(out);
				break;
			case 17456:
			case 61456:
				Menus.writeProgress(out);
				break;
			case 17457:
				Menus.writeLinkDialog(out);
				break;
			case 17458:
				Menus.writeDownloads(out);
				break;
			case 17462:
				Menus.writeDetails(out, doc.page);
				break;
			case 98:
				doc.isList = doc.isBookmarks = true;
				App.canvas.host.writePage(out, url);
				break;
			default:
				break;
			}
			out.writeByte('Q');
		} catch (Exception e) {
		}
		return bytes.toByteArray();
	}

	/**
	 * The saved pages: each entry of the page cache as a link to its file, and a link that removes
	 * it ("?del=" and the file name, which this page acts on first).
	 */
	private static void writeSavedPages(DataOutputStream out, String url) throws Exception {
		int del = url.indexOf("?del=");
		if (del != -1) {
			// A delete is carried out before the list is written, so the removed page is not in
			// it.
			Object[] row = savedPages.findEntry(url.substring(del + 5));
			if (row != null) savedPages.removePage((String) row[1], (String) row[2], true);
		}
		Vector entries = savedPages.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			Object[] row = (Object[]) entries.elementAt(i);
			putLink(out, (String) row[0], (String) row[1]);
			putLink(out, pageUrl(83) + "?del=" + row[0], "  " + getString(15));
		}
	}

	/** The home page: two sections, bookmarks and saved pages, each opened or closed by its title. */
	private static void writeHome(DataOutputStream out) throws Exception {
		putLink(out, commandPrefix + 1, getString(1001));
		for (int section = 0; section < 2; section++) {
			// Sections 0 and 1 get toggle URLs ending in "sec0" and "sec1", which are their
			// indexes.
			putLink(out, sectionTogglePrefix + section, getString(section == 0 ? 98 : 83));
			out.writeByte('H');
			out.writeByte('z');
			out.writeShort(10);
			Vector entries = section == 0 ? bookmarks.entries : savedPages.getEntries();
			int shown = 0;
			for (int i = 0; entries != null && i < entries.size(); i++) {
				Object[] entry = (Object[]) entries.elementAt(i);
				// Saved pages link to their files in the cache folder. On the bookmarks side,
				// folders (type 4) are skipped.
				if (section == 1) putLink(out, "file:///" + Assets.keyPrefix + entry[0], (String) entry[1]);
				else if (AppConfig.entryType(entry) != 4) putLink(out, (String) entry[0], (String) entry[1]);
				else continue;
				shown++;
			}
			// An empty section shows "-", so it still has a row.
			if (shown == 0) putString(out, 'T', "-");
			out.writeByte('V');
			out.writeByte('z');
			out.writeShort(0);
		}
	}

	/** The search engines of an "se:?name=url&..." page, each a link that chooses it. */
	private static void writeSearchEngines(DataOutputStream out, String url) throws Exception {
		for (int i = 0; i < searchEngines.size(); i++)
			putLink(out, "setsrh:///" + i, (i == searchEngineIndex ? "* " : "  ") + ((Object[]) searchEngines.elementAt(i))[0]);
	}

	/** Writes a link on a line of its own, as a list row that is not wrapped. */
	static void putLink(DataOutputStream out, String url, String text) throws Exception {
		putString(out, 'L', url);
		putString(out, 'U', text);
		out.writeByte('E');
		out.writeByte('V');
	}

	/** Writes a place whose payload is a string: unsigned short length, then UTF-8 bytes. */
	static void putString(DataOutputStream out, char type, String s) throws Exception {
		byte[] bytes = encodeString(s);
		out.writeByte(type);
		// The length is a UTF-8 byte count, and writeShort keeps only its low 16 bits.
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	// ---- actions

	public static void show(Displayable d) {
		App.app.display.setCurrent(d);
	}

	public static void showScreen(int id) {
	}

	public static void openExternal(String url) {
		try {
			App.app.platformRequest(url);
		} catch (Exception e) {
		}
	}

	public static void storePage(DumpWriter page) {
		if (savedPages != null) savedPages.storePage(page);
	}

	public static void closeResource(Object resource) {
	}

	public static void closeDialogs(boolean a, boolean b) {
	}

	/** Leaving changed bookmarks: they are kept. */
	public static void closeBookmarks() {
		bookmarks.save();
		bookmarks.modified = false;
	}

	/** Leaving a changed saved-pages list: its table is written. */
	public static void closeSavedPages() {
		savedPages.save();
		savedPages.modified = false;
	}

	public static void applyFace() {
	}

	public static void applyDisplaySettings() {
	}

	public static void openToolsMenu() {
	}

	public static void prepareForm(LinkForm form) {
	}

	public static boolean isHiddenControl(String name) {
		return false;
	}

	// ---- painting

	public static short fontHeight(Font font, boolean systemFont) {
		return (short) font.getHeight();
	}

	public static int stringWidth(Font font, String s, boolean systemFont) {
		return font.stringWidth(s);
	}

	public static int charsWidth(Font font, char[] c, int off, int len, boolean systemFont) {
		return font.charsWidth(c, off, len);
	}

	public static void drawText(Graphics g, Font font, String s, int x, int y, int anchor, int color, boolean systemFont) {
		g.setFont(font);
		g.drawString(s, x, y, anchor);
	}

	public static GlyphRenderer glyphRenderer(Font font) {
		return new GlyphRenderer(font);
	}

	/** A page colour (RGB565) as 0xRRGGBB. */
	public static int toColor(short c) {
		// 0xf800 gives 0xf80000 and 0xffff gives 0xf8fcf8: each field is moved to the top bits of
		// its 8-bit channel.
		return (c & 0xf800) << 8 | (c & 0x7e0) << 5 | (c & 0x1f) << 3;
	}

	public static void drawFocusRect(Graphics g, int x, int y, int w, int h, int selectionFlag) {
		g.setColor(colors[2]);
		g.drawRect(x, y, w, h);
	}

	public static void drawLinkText(Graphics g, int x, int y, int w, int line, String text, int top, boolean underline) {
	}

	public static void drawBar(Graphics g, int x, int y, int w, int h, int color, int textColor) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(textColor);
	}

	// ---- settings

	/**
	 * Reads the settings record, with the downloads' resume setting, history and queue; missing or
	 * short records keep the defaults.
	 */
	public static void loadSettings() {
		try {
			// The reads must follow the exact order of saveSettings. Values read before a failure
			// keep their new values, and the rest keep their defaults.
			DataInputStream in = readRecord("settings");
			if (in != null) {
				searchEngineIndex = in.readInt();
				faceIndex = in.readInt();
				layoutMode = in.readInt();
				homeUrl = in.readUTF();
				firstSectionCollapsed = in.readBoolean();
				secondSectionCollapsed = in.readBoolean();
				pageCacheEnabled = in.readBoolean();
				smoothScrolling = in.readBoolean();
				timeoutEnabled = in.readBoolean();
				showTitle = in.readBoolean();
				App.resumeMode = in.readBoolean();
				DownloadTask.history = readRows(in);
				DownloadTask.batchQueue = readRows(in);
			}
		} catch (Exception e) {
		}
	}

	public static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Any new field is added at the same place here and in loadSettings.
			out.writeInt(searchEngineIndex);
			out.writeInt(faceIndex);
			out.writeInt(layoutMode);
			out.writeUTF(homeUrl);
			out.writeBoolean(firstSectionCollapsed);
			out.writeBoolean(secondSectionCollapsed);
			out.writeBoolean(pageCacheEnabled);
			out.writeBoolean(smoothScrolling);
			out.writeBoolean(timeoutEnabled);
			out.writeBoolean(showTitle);
			out.writeBoolean(App.resumeMode);
			writeRows(out, DownloadTask.history);
			writeRows(out, DownloadTask.batchQueue);
			writeRecord("settings", bytes.toByteArray());
			// settingsChanged is cleared only after the record is written, so a failed save is
			// tried again at exit.
			settingsChanged = false;
		} catch (Exception e) {
		}
	}

	/** Writes the downloads' rows (String[4]: name, URL, referer, path): their count, then their strings. */
	private static void writeRows(DataOutputStream out, Vector rows) throws Exception {
		// A null list is written as count 0 and read back as an empty Vector, not as null.
		out.writeInt(rows == null ? 0 : rows.size());
		for (int n = 0; rows != null && n < rows.size(); n++)
			for (int i = 0; i < 4; i++) out.writeUTF(((String[]) rows.elementAt(n))[i]);
	}

	/** The rows that writeRows wrote. */
	private static Vector readRows(DataInputStream in) throws Exception {
		Vector rows = new Vector(1);
		for (int n = in.readInt(); n > 0; n--) {
			String[] row = new String[4];
			for (int i = 0; i < 4; i++) row[i] = in.readUTF();
			rows.addElement(row);
		}
		return rows;
	}

	/** The one record of a record store, or null while it has none. */
	static DataInputStream readRecord(String name) throws Exception {
		// The store is created when it is missing. The one record is id 1, the first record a
		// store gets.
		RecordStore rs = RecordStore.openRecordStore(name, true);
		byte[] record = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
		rs.closeRecordStore();
		return record == null ? null : new DataInputStream(new ByteArrayInputStream(record));
	}

	/** Writes record as the one record of a record store. */
	static void writeRecord(String name, byte[] record) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		// The first write adds record 1; later writes replace it.
		if (rs.getNumRecords() == 0) rs.addRecord(record, 0, record.length);
		else rs.setRecord(1, record, 0, record.length);
		rs.closeRecordStore();
	}
}
