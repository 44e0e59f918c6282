import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One page document: asks the page server for its URL, keeps the raw stream, reads it with
 * ChunkReader and lays it out into the element data and line arrays that BrowserPage paints.
 */
public final class DumpWriter implements Runnable {

	/** Scroll and focus state of a document, kept with its cache entry. */
	public static final class Session {
		public int posA, posB, posC, posD;
	}

	public static boolean forceService;
	public static String[] ftpEntries;
	public static int ftpSelection;

	private final AppCommands canvas;
	final BrowserPage page;
	private String url;
	private final String originalUrl;
	private String location;
	private String postData;

	public String baseUrl, sourceUrl, resourceName = "", label, anchorName, lastName, selectedText;
	public Object resource, cachedState;
	public Object[] args = new Object[9];
	public Link[] controls;
	public Session session = new Session();
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream(), output;
	public int state, loadKind, pageIndex, paintStart, currentSection, focusColor, focusTextColor;
	public boolean aborted, bypassCache, needsReload, serviceRequest, noSave, readOnly, showWhenReady, resetScroll;
	public boolean isPopup, isList, isBookmarks, isSavedPages, isFileList, isSettings, isOffline;
	public boolean compactImages, systemFont, transparent, linkNavigation;

	/** Element data and layout, as BrowserPage.paintLine reads them. */
	public byte[] data;
	public int[] lineOffsets, lineHeights, lineBottoms, lineIndents, sectionLines;
	public int[] linkStarts, linkEnds, linkFirstLines, linkLastLines;
	public TextStyle[] styles;
	public int lineCount, contentHeight, contentWidth;

	private boolean[] hiddenLines;
	private Hashtable images = new Hashtable(), anchors = new Hashtable();
	private HttpConnection connection;

	// layout state
	private Elements out;
	private Vector lines, linkList, controlList, styleList, sections;
	private int maxLineX, lineStart, lineX, lineHeight, indent, style, background = -1, width, formIndex = -1, breakAt, breakX, breakStyle;
	private boolean formPost, lineEmpty = true, glued;
	private String formAction;

	public DumpWriter(AppCommands canvas, BrowserPage page, String url, String baseUrl, String postData, boolean track) {
		this.canvas = canvas;
		this.page = page;
		// A GET form hands its query as "?..." in place of post data.
		if (postData != null && postData.startsWith("?")) {
			url = Browser.plainUrl(url, false) + postData;
			postData = null;
		}
		// originalUrl never changes; location follows 'N' places and setUrl.
		this.url = this.originalUrl = this.location = url;
		this.baseUrl = baseUrl;
		this.sourceUrl = baseUrl;
		this.postData = postData;
		args[0] = url;
	}

	/** Starts loading in a thread of its own; a reload asks the view to restore its scroll once shown. */
	public void start(boolean reload) {
		// The state is set before the thread starts, so a load is never seen as idle.
		state = 1;
		resetScroll = reload;
		App.startThread(this);
	}

	public void run() {
		report(1);
		try {
			// Saved pages are file URLs under the key prefix ending in .omc. The rest of the URL
			// is the store key.
			String saved = "file:///" + Assets.keyPrefix;
			CachedPage copy = null;
			if (Browser.isInternalUrl(url)) {
				focusTextColor = 0xffffff;
				buffer.write(Browser.pageStream(url, this));
			} else if (url.startsWith(saved) && url.endsWith(".omc")) {
				// a saved page, read back from the page cache's store
				Object[] row = Browser.savedPages.findEntry(url.substring(saved.length()));
				copy = Browser.savedPages.getPage((String) row[1], (String) row[2]);
			} else {
				fetch();
			}
			// An abort ends the load silently, with no further state.
			if (aborted) return;
			state = 2;
			if (copy != null) restore(copy);
			else layout(new ByteArrayInputStream(buffer.toByteArray()));
			// This applies only to the home page, and only when it has at least two sections.
			if (url.equals(Browser.homeUrl) && sectionLines.length > 1) {
				setLineVisible(sectionLines[0], !Browser.firstSectionCollapsed);
				setLineVisible(sectionLines[1], !Browser.secondSectionCollapsed);
			}
		} catch (Throwable t) {
			// Any failure, a non-200 reply included, reports state 9 unless aborted.
			if (!aborted) report(9);
			return;
		}
		// The document is shown on the UI thread, so that no paint runs while it is swapped in.
		canvas.display.callSerially(new Runnable() {
			public void run() {
				// isFinished holds from state 8 on.
				report(5);
				report(8);
				if (!aborted) page.finishLoad();
			}
		});
	}

	private void report(int newState) {
		// After an abort, the state stays and no more events reach the view.
		if (aborted) return;
		state = newState;
		page.onLoadEvent(this);
	}

	/** Asks the page server for the page and keeps its raw stream in buffer. */
	private void fetch() throws IOException {
		StringBuffer request = new StringBuffer(Browser.pageServer).append("?u=").append(Browser.encodeUrl(url, true, true));
		if (baseUrl != null && baseUrl.length() > 0) request.append("&b=").append(Browser.encodeUrl(baseUrl, true, true));
		connection = (HttpConnection) Connector.open(request.toString(), Connector.READ_WRITE, true);
		try {
			if (postData != null) {
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = connection.openOutputStream();
				os.write(postData.getBytes("UTF-8"));
				os.close();
			}
			// This is thrown into run's catch, which reports state 9.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException(connection.getResponseMessage());
			if (Settings.traceEnabled || Main.traceAll) output = new ByteArrayOutputStream();
			InputStream in = new InflateStream(this, connection.openInputStream(), true, true);
			byte[] chunk = new byte[1024];
			int count;
			while (!aborted && (count = in.read(chunk, 0, chunk.length)) > 0) buffer.write(chunk, 0, count);
			in.close();
		} finally {
			// Closed even on error; abort may already have closed it from another thread.
			connection.close();
		}
	}

	/** A document shown again from the page cache's copy. */
	static DumpWriter fromCache(AppCommands canvas, BrowserPage page, String url, CachedPage copy) throws IOException {
		DumpWriter doc = new DumpWriter(canvas, page, url, null, null, false);
		doc.restore(copy);
		// The state is 8 at once; no thread runs and no events are reported.
		doc.state = 8;
		return doc;
	}

	/** Lays out a cached copy's stream, with the form values it had when it was left. */
	private void restore(CachedPage copy) throws IOException {
		// The buffer is the copy's own stream, shared rather than duplicated.
		buffer = copy.buffer;
		args = copy.args;
		anchorName = copy.anchorName;
		lastName = copy.lastName;
		layout(new ByteArrayInputStream(buffer.toByteArray()));
		// Saved controls replace the fresh ones only when their count matches the new layout.
		if (copy.links != null && copy.links.length == controls.length) controls = copy.links;
	}

		public void abort() {
		// This is set before closing, so fetch's loop and run's checks stop. Errors from close are
		// ignored.
		aborted = true;
		try {
			if (connection != null) connection.close();
		} catch (Exception e) {
		}
	}

	// ---- layout

	/** Reads the page stream's places and lays them out. */
	void layout(InputStream stream) throws IOException {
		ChunkReader reader = new ChunkReader(stream);
		out = new Elements();
		lines = new Vector();
		linkList = new Vector();
		controlList = new Vector();
		styleList = new Vector();
		sections = new Vector();
		styleList.addElement(new TextStyle(AppCommands.textFont, 0));
		width = page.contentWidth - page.marginLeft - page.marginTop;
		// The data opens with style 0, the default added above.
		element('y', 0);
		Link select = null;
		Vector options = null;
		int link = -1;
		while (reader.hasCurrentRoot) {
			ChunkReader place = reader.nextPlace();
			switch (place.placeType) {
			case 'A':
				label = place.label;
				break;
			case 'N':
				location = baseUrl = place.strData;
				break;
			case 'X':
				styleList.addElement(new TextStyle(Font.getFont(Font.FACE_SYSTEM, place.rowCount & 7,
						place.version == 0 ? Font.SIZE_SMALL : place.version == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM), Browser.toColor((short) place.cacheData)));
				break;
			case 'y':
				// The index is one more because 0 is the default style.
				style = place.keysSupported + 1;
				element('y', style);
				break;
			case 'D':
				background = place.unsignedShortValue;
				// Only at the start of a line; the following lines get it from newLine.
				if (lineX == indent) element('D', background);
				break;
			case 'T':
				text(place.stringValues, place.decoderBufferLength);
				break;
			case 'U': {
				// a list row: one element on one line, shortened when painted
				Font font = ((TextStyle) styleList.elementAt(style)).font;
				lineHeight = Math.max(lineHeight, font.getHeight() + 2);
				lineX += Math.min(put('U', place.stringValues, 0, place.decoderBufferLength, font), width - lineX);
				break;
			}
			case 'V':
				newLine();
				break;
			case 'H':
				// a section's body starts on the next line
				newLine();
				sections.addElement(new Integer(lines.size()));
				break;
			case 'k':
				// a named anchor stands on this line
				anchors.put(place.strData, new Integer(lines.size()));
				break;
			case 'z':
				indent = place.unsignedShortValue;
				if (lineEmpty) lineX = indent;
				break;
			case 'R':
				if (lineX > indent) newLine();
				content('R');
				writeShort(place.unsignedShortValue);
				lineHeight = 4;
				newLine();
				break;
			case 'L': {
				link = linkList.size();
				// The range holds start offset, end offset, first line and last line. 'E' fills in
				// the end fields. An 'E' with no open link writes nothing.
				linkList.addElement(new int[] { out.size(), 0, lines.size(), 0 });
				byte[] urlBytes = Browser.encodeString(new String(place.stringValues, 0, place.decoderBufferLength));
				content('L');
				writeShort(urlBytes.length);
				out.write(urlBytes, 0, urlBytes.length);
				break;
			}
			case 'E':
				if (link >= 0) {
					int[] range = (int[]) linkList.elementAt(link);
					range[1] = out.size();
					range[3] = lines.size();
					out.write('E');
					link = -1;
				}
				break;
			case 'I': {
				DataInputStream in = place.input;
				// A length-prefixed JPEG. If it fails to decode, a placeholder of rowCount by
				// version takes its place.
				byte[] jpeg = new byte[in.readInt()];
				in.readFully(jpeg);
				Image image = null;
				JpegDecoder decoder = new JpegDecoder();
				if (decoder.decode(jpeg, 0, jpeg.length) == 0 && decoder.rgbPixels != null)
					image = Image.createRGBImage(decoder.rgbPixels, decoder.width, decoder.height, false);
				if (image == null) {
					placeholder(place.rowCount, place.version);
					break;
				}
				images.put(new Short((short) place.cacheData), image);
				fit(image.getWidth(), image.getHeight());
				// The element is 14 bytes: type, width, height, id, a zero byte and three zero
				// shorts.
				content('I');
				writeShort(image.getWidth());
				writeShort(image.getHeight());
				writeShort(place.cacheData);
				out.write(0);
				writeShort(0);
				writeShort(0);
				writeShort(0);
				lineX += image.getWidth();
				break;
			}
			case 'J':
				placeholder(place.rowCount, place.version);
				break;
			case 'F':
				// formIndex starts at -1, so the first form is 0. Controls before any form get -1
				// and no action.
				formIndex++;
				formAction = place.name;
				formPost = place.tagIndex == 1;
				break;
			case 'x': case 'p': case 'c': case 'r': case 'u': case 'h': case 's': {
				Link field = new Link();
				field.kind = place.placeType;
				field.name = place.extCmdId;
				field.value = place.extUrl == null ? "" : place.extUrl;
				field.checked = place.isCompressed;
				field.action = formAction;
				field.form = formIndex;
				field.post = formPost;
				field.size = place.byteValue;
				if (field.kind == 'p') field.constraints = TextField.PASSWORD;
				if (field.kind == 's') {
					select = field;
					field.rows = place.shortValue;
					options = new Vector();
					// With no options to come, no 'o' would complete the select, so it is added at
					// once.
					if (place.shortValue == 0) control(field);
				} else {
					control(field);
				}
				break;
			}
			case 'o':
				// An 'o' place needs a preceding 's'. The select is added when its rows-th option
				// arrives.
				options.addElement(new String[] { place.extCmdId, place.extUrl, place.isCompressed ? "1" : null });
				if (options.size() == select.rows) {
					select.setOptions(options);
					control(select);
				}
				break;
			default:
				break;
			}
		}
		newLine();
		finishLayout();
	}

	/** Adds a form control at the current place of the line. */
	private void control(Link field) throws IOException {
		int index = controlList.size();
		controlList.addElement(field);
		// A hidden field takes no room, gets no link and leaves the line empty.
		if (field.kind == 'h') {
			out.write('h');
			writeShort(index);
			return;
		}
		field.measure();
		fit(field.getWidth(false), field.getHeight());
		field.linkIndex = linkList.size();
		// The link spans only the control's own element, on one line.
		linkList.addElement(new int[] { out.size(), out.size() + 2, lines.size(), lines.size() });
		content(field.kind);
		writeShort(index);
		lineX += field.getWidth(false);
	}

	private void placeholder(int w, int h) throws IOException {
		fit(w, h);
		content('J');
		writeShort(w);
		writeShort(h);
		lineX += w;
	}

	/** Starts a new line unless an element w wide fits on this one; grows the line to h. */
	private void fit(int w, int h) {
		// A wide element on an empty line stays there rather than leaving an empty line behind.
		if (lineX > indent && lineX + w > width) newLine();
		lineHeight = Math.max(lineHeight, h + 2);
	}

	/** Lays out a text run, wrapping it at spaces; a word longer than a line is broken. */
	private void text(char[] chars, int len) throws IOException {
		Font font = ((TextStyle) styleList.elementAt(style)).font;
		int start = 0;
		while (start < len) {
			// take as many words as fit
			int end = start;
			while (end < len) {
				int next = end;
				while (next < len && chars[next] != ' ') next++;
				if (next < len) next++;
				int runWidth = font.charsWidth(chars, start, next - start);
				// A run that overflows stops the taking. The exception is the first run on an
				// empty line: it is taken even when too wide, so the loop always advances.
				if (lineX + runWidth > width && (end > start || lineX > indent)) break;
				// a word longer than a whole line breaks where the line ends
				if (end == start && runWidth > width - indent) {
					// At least one character is taken, and then as many as still fit.
					for (next = start + 1; lineX + font.charsWidth(chars, start, next + 1 - start) <= width; ) next++;
					runWidth = font.charsWidth(chars, start, next - start);
				}
				end = next;
				if (lineX + runWidth > width) break;
			}
			// Nothing fit on a line that already holds content. carry moves the glued word only if
			// a break point lies on this line, so the line is never left empty.
			if (end == start) {
				// the line breaks only at a space: a run that follows text without one takes that word along
				if (glued && breakAt > lineStart) carry();
				else newLine();
				continue;
			}
			lineHeight = Math.max(lineHeight, font.getHeight() + 2);
			// the text after the last space stands in an element of its own, which carry() can move
			int cut = end;
			while (cut > start && chars[cut - 1] != ' ') cut--;
			if (cut > start) {
				lineX += put('T', chars, start, cut, font);
				// carry cuts from breakAt, which is just after the last element ending in a space.
				// breakX and breakStyle are the line's width and style at that point.
				breakAt = out.size();
				breakX = lineX;
				breakStyle = style;
			}
			if (cut < end) lineX += put('T', chars, cut, end, font);
			// A run ending mid-word leaves glued set, so the next run's first word belongs to this
			// one.
			glued = chars[end - 1] != ' ';
			start = end;
			// The last line of a run stays open for the text that follows.
			if (start < len) newLine();
		}
	}

	/** Writes a text element and returns its width; a 'U' element's width is measured when painted (255). */
	private int put(int type, char[] chars, int from, int to, Font font) {
		int textWidth = font.charsWidth(chars, from, to - from);
		byte[] bytes = Browser.encodeString(new String(chars, from, to - from));
		content(type);
		// The width is kept in one byte, so anything over 255 is stored as 255.
		out.write(type == 'U' ? 255 : Math.min(textWidth, 255));
		writeShort(bytes.length);
		out.write(bytes, 0, bytes.length);
		return textWidth;
	}

	/** The layout's element data, whose tail carry() takes back without copying the rest. */
	private static final class Elements extends ByteArrayOutputStream {
		/** Removes the bytes from offset at on and returns them. */
		byte[] cut(int at) {
			// Precondition: at is at most count. Only count is lowered, and the bytes beyond it
			// are overwritten by later writes.
			byte[] tail = new byte[count - at];
			System.arraycopy(buf, at, tail, 0, tail.length);
			count = at;
			return tail;
		}
	}

	/** Moves what was laid out after breakAt, the last word after a space, to a new line. */
	private void carry() {
		// The tail is cut before newLine, so the new line starts at breakAt and its background and
		// style come before the tail.
		byte[] tail = out.cut(breakAt);
		int tailWidth = lineX - breakX, savedHeight = lineHeight, savedStyle = style;
		lineX = breakX;
		// newLine repeats the style that was in force at the break, because the carried word began
		// in it. The current style is put back afterwards.
		style = breakStyle;
		newLine();
		style = savedStyle;
		// newLine has written a background and style element at breakAt, 3 bytes each, so every
		// link bound at or after breakAt moves by their length. For example, shift is 3 with only
		// 'y' and 6 with 'D' as well.
		int shift = out.size() - breakAt;
		for (int i = 0; i < linkList.size(); i++) {
			int[] range = (int[]) linkList.elementAt(i);
			if (range[0] >= breakAt) range[0] += shift;
			if (range[1] >= breakAt) range[1] += shift;
		}
		out.write(tail, 0, tail.length);
		lineX += tailWidth;
		// Both lines keep the height the old line had reached.
		lineHeight = savedHeight;
		// newLine marked the line empty, but the tail is content.
		lineEmpty = false;
	}

	/** Ends the current line; the next one repeats the background and style. */
	private void newLine() {
		// Consecutive breaks give one line, but the first line is always recorded. layout's final
		// newLine therefore always leaves at least one line.
		if (lineEmpty && lines.size() > 0) return;
		// A line that set no height gets the text font height plus 2, the same as text lines.
		if (lineHeight == 0) lineHeight = AppCommands.textFont.getHeight() + 2;
		lines.addElement(new int[] { lineStart, lineHeight, indent });
		maxLineX = Math.max(maxLineX, lineX);
		// Each line's data opens with the background and style written below, so a line can be
		// painted on its own.
		lineStart = out.size();
		lineX = indent;
		lineHeight = 0;
		lineEmpty = true;
		if (background != -1) element('D', background);
		element('y', style);
	}

	/** Starts an element of content on the line. */
	private void content(int type) {
		out.write(type);
		lineEmpty = false;
	}

	private void element(int type, int value) {
		out.write(type);
		writeShort(value);
	}

	private void writeShort(int value) {
		out.write(value >> 8);
		out.write(value);
	}

	/** Turns the layout state into the arrays that BrowserPage reads. */
	public void finishLayout() {
		// Runs once per layout; lines is nulled at the end, so a second call does nothing.
		if (lines == null) return;
		data = out.toByteArray();
		lineCount = lines.size();
		lineOffsets = new int[lineCount + 2];
		lineHeights = new int[lineCount];
		lineBottoms = new int[lineCount];
		lineIndents = new int[lineCount];
		hiddenLines = new boolean[lineCount];
		int y = 0;
		for (int i = 0; i < lineCount; i++) {
			int[] line = (int[]) lines.elementAt(i);
			lineOffsets[i] = line[0];
			lineHeights[i] = line[1];
			lineIndents[i] = line[2];
			// The bottoms add up. For example, heights 14, 14, 6 give bottoms 14, 28, 34 and
			// contentHeight 34.
			lineBottoms[i] = y += line[1];
		}
		// the last line ends where the next one would have started, before its background and style
		lineOffsets[lineCount] = lineOffsets[lineCount + 1] = lineStart;
		contentHeight = y;
		contentWidth = maxLineX;
		int linkCount = linkList.size();
		linkStarts = new int[linkCount];
		linkEnds = new int[linkCount];
		linkFirstLines = new int[linkCount];
		linkLastLines = new int[linkCount];
		for (int i = 0; i < linkCount; i++) {
			int[] range = (int[]) linkList.elementAt(i);
			linkStarts[i] = range[0];
			linkEnds[i] = range[1];
			linkFirstLines[i] = lineOf(range[0]);
			linkLastLines[i] = lineOf(range[1]);
		}
		controls = new Link[controlList.size()];
		controlList.copyInto(controls);
		styles = new TextStyle[styleList.size()];
		styleList.copyInto(styles);
		sectionLines = new int[sections.size()];
		for (int i = 0; i < sectionLines.length; i++) sectionLines[i] = ((Integer) sections.elementAt(i)).intValue();
		currentSection = sectionLines.length > 0 ? sectionLines[0] : 0;
		lines = null;
		args[1] = getTitle(true);
		// Only a cacheable page that does not bypass the cache gets its location as cachedState.
		if (isCacheable() && !bypassCache) cachedState = location;
	}

	// ---- queries of BrowserPage

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = location = url;
	}

	public String getRequestUrl() {
		return url;
	}

	public String getLocation(boolean full) {
		return location;
	}

	public String getFullUrl(boolean full) {
		return location;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public String getPostData() {
		return postData;
	}

	public String getTitle(boolean full) {
		return label == null || label.length() == 0 ? location : label;
	}

	public boolean isLocal() {
		return Browser.isInternalUrl(url);
	}

	public boolean isCacheable() {
		return !isLocal() && postData == null;
	}

	public boolean isFinished() {
		return state == 8;
	}

	public Image getImage(short id) {
		return (Image) images.get(new Short(id));
	}

	/** The element type at offset, or -1. */
	public int elementType(int offset) {
		return data == null || offset < 0 || offset >= data.length ? -1 : data[offset];
	}

	/** The link whose element starts at offset, or -1. */
	public int linkIndexOf(int offset) {
		for (int i = 0; linkStarts != null && i < linkStarts.length; i++)
			if (linkStarts[i] == offset) return i;
		return -1;
	}

	/** The URL of the link element at offset, or null. */
	public String getLinkUrl(int offset) {
		int type = elementType(offset);
		if (type != 'L' && type != 'W' && type != 'Z' && type != '^' && type != 'P' && type != 'm') return null;
		// A URL element is its type, a 2-byte length, then the encoded bytes.
		int len = Browser.readShort(data, offset + 1);
		return Browser.decodeString(data, offset + 3, len, len);
	}

	/** The line at distance y (either sign) from the top of the content, or -1 past its end. */
	public int lineAt(int y) {
		y = Browser.abs(y);
		for (int i = 0; i < lineCount; i++)
			if (y < lineBottoms[i]) return i;
		return -1;
	}

	/** The line that holds the element at offset. */
	public int lineOf(int offset) {
		int line = -1;
		for (int i = 0; i < lineCount && lineOffsets[i] <= offset; i++) line = i;
		return line;
	}

	public boolean isLineVisible(int line) {
		return line >= 0 && line < lineCount && !hiddenLines[line];
	}

	/** Shows or hides a line; the first line of a section stands for the section's body. */
	public void setLineVisible(int line, boolean visible) {
		if (line < 0 || line >= lineCount) return;
		int end = line + 1;
		for (int i = 0; i < sectionLines.length; i++)
			if (sectionLines[i] == line) end = i + 1 < sectionLines.length ? sectionLines[i + 1] - 1 : lineCount;
		for (int i = line; i < end; i++) hiddenLines[i] = !visible;
		// hidden lines take no room
		int y = 0;
		for (int i = 0; i < lineCount; i++) lineBottoms[i] = y += hiddenLines[i] ? 0 : lineHeights[i];
		contentHeight = y;
	}

	/** The first link that starts after offset (at it when inclusive), or -1. */
	public int findLinkForward(int offset, boolean linkNavigation, boolean inclusive) {
		for (int i = 0; linkStarts != null && i < linkStarts.length; i++)
			if (linkStarts[i] > offset || inclusive && linkStarts[i] == offset) return linkStarts[i];
		return -1;
	}

	/** The last link that starts before offset, or -1. */
	public int findLinkBackward(int offset, boolean linkNavigation) {
		for (int i = linkStarts == null ? -1 : linkStarts.length - 1; i >= 0; i--)
			if (linkStarts[i] < offset) return linkStarts[i];
		return -1;
	}

	public int findAnchor(String name) {
		Integer line = (Integer) anchors.get(name);
		return line == null ? -1 : line.intValue();
	}

	public int linkTopLine(int link) {
		return link < 0 || link >= linkFirstLines.length ? -1 : linkFirstLines[link];
	}

	public int linkBottomLine(int link) {
		return link < 0 || link >= linkLastLines.length ? -1 : linkLastLines[link];
	}

	public void growBy(int height) {
		contentHeight += height;
	}
}
