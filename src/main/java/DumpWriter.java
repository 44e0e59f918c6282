import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * One page document: asks the page server for its URL, keeps the raw stream, reads it with
 * ChunkReader and lays it out into the element data and line arrays that BrowserPage paints.
 */
public final class DumpWriter {

	/** Scroll and focus state of a document, kept with its cache entry. */
	public static final class Session {
		public int posA, posB, posC, posD;
	}

	public static boolean forceService;
	public static String[] ftpEntries;
	public static int ftpSelection;

	private final AppCommands canvas;
	private final BrowserPage page;
	private String url;
	private final String postData;

	public String baseUrl, sourceUrl, resourceName = "", label, anchorName, lastName, selectedText;
	public Object resource, cachedState;
	public Object[] args = new Object[9];
	public Link[] entries2, controls;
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

	public DumpWriter(AppCommands canvas, BrowserPage page, String url, String baseUrl, String postData, boolean track) {
		this.canvas = canvas;
		this.page = page;
		this.url = url;
		this.baseUrl = baseUrl;
		this.sourceUrl = baseUrl;
		this.postData = postData;
	}

	public void start(boolean reload) {
	}

	public void abort() {
		aborted = true;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRequestUrl() {
		return url;
	}

	public String getLocation(boolean full) {
		return url;
	}

	public String getFullUrl(boolean full) {
		return url;
	}

	public String getOriginalUrl() {
		return url;
	}

	public String getPostData() {
		return postData;
	}

	public String getTitle(boolean full) {
		return label == null ? url : label;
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

	public int elementType(int offset) {
		return data == null || offset < 0 || offset >= data.length ? -1 : data[offset];
	}

	public int linkIndexOf(int offset) {
		return -1;
	}

	public String getLinkUrl(int offset) {
		return null;
	}

	public int lineAt(int y) {
		return -1;
	}

	public int lineOf(int offset) {
		return -1;
	}

	public boolean isLineVisible(int line) {
		return true;
	}

	public void setLineVisible(int line, boolean visible) {
	}

	public int findLinkForward(int offset, boolean linkNavigation, boolean inclusive) {
		return -1;
	}

	public int findLinkBackward(int offset, boolean linkNavigation) {
		return -1;
	}

	public int findAnchor(String name) {
		return -1;
	}

	public int linkTopLine(int link) {
		return -1;
	}

	public int linkBottomLine(int link) {
		return -1;
	}

	public void growBy(int height) {
		contentHeight += height;
	}

	public void finishLayout() {
	}

	public Image getImage(short id) {
		return null;
	}
}
