import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The downloader's screens and commands: the download dialog of a link (page 17457), the
 * downloads screen (17458), the progress page (17456), the details page (17462), and the actions
 * their links run.
 */
public final class Menus {

	public static Command startQueueCommand = new Command(Browser.getString(484), Command.SCREEN, 4);
	public static Command loadQueueCommand = new Command(Browser.getString(488), Command.SCREEN, 5);

	/** Set when a download changed the phone's files. */
	public static boolean needsRefresh;

	/** URL prefix of the downloader's actions; the action number (App.runAction) follows. */
	public static final String actionPrefix = "dl:";

	/** The page the current download's link was on. */
	private static String referer = "";

	/** The program's download task, made at first use. */
	public static DownloadTask downloads() {
		if (App.canvas.downloads == null) App.canvas.downloads = new DownloadTask();
		return App.canvas.downloads;
	}

	/**
	 * Page 17457: the focused link of the web page in the main view (still shown while this page
	 * loads) becomes the current download, then the downloads screen follows. Come back to from
	 * another internal page, it keeps the current download.
	 */
	static void writeLinkDialog(DataOutputStream out) throws Exception {
		DownloadTask download = downloads();
		DumpWriter page = App.canvas.mainView.currentPage;
		if (page != null && !Browser.isInternalUrl(page.getUrl())) {
			String href = download.getSourceUrl();
			if (App.isBlank(href)) href = Browser.focusedUrl;
			if (!App.isBlank(href)) {
				referer = page.getLocation(true);
				download.addToQueue(href, download.getCookie(), referer, DownloadTask.resolveFileName(href), false);
			}
		}
		writeDownloads(out);
	}

	/** Page 17458: the current download with its actions, the queue and the history. */
	static void writeDownloads(DataOutputStream out) throws Exception {
		DownloadTask download = downloads();
		int queued = DownloadTask.batchQueue == null ? 0 : DownloadTask.batchQueue.size();
		int done = DownloadTask.history == null ? 0 : DownloadTask.history.size();
		if (download.getItemName().length() > 0) {
			Browser.putString(out, 'T', Browser.getString(280) + ": " + download.getItemName());
			out.writeByte('V');
			Browser.putLink(out, actionPrefix + 29, Browser.getString(483) + download.savePath);
			Browser.putLink(out, actionPrefix + 21, Browser.getString(485));
			Browser.putLink(out, actionPrefix + 22, Browser.getString(486));
			Browser.putLink(out, actionPrefix + 30, Browser.getString(490));
		}
		if (queued > 0) Browser.putLink(out, actionPrefix + 23, Browser.getString(484));
		Browser.putLink(out, actionPrefix + 26, Browser.getString(482) + " (" + queued + ")");
		Browser.putLink(out, actionPrefix + 27, Browser.getString(289) + " (" + done + ")");
		Browser.putLink(out, actionPrefix + 28, Browser.getString(489) + Browser.getString(App.resumeMode ? 11 : 12));
	}

	/**
	 * Page 17462, the text page of a view (BrowserPage.setContent): its title over a rule, then the
	 * text's parts, each ended by '\0': label and value pairs up to a part "\u0001", lines after it.
	 */
	static void writeDetails(DataOutputStream out, BrowserPage page) throws Exception {
		Browser.putString(out, 'T', page.title);
		out.writeByte('R');
		out.writeShort(0x8410);
		String text = page.statusText, label = null;
		boolean pairs = text.indexOf('\u0001') != -1;
		for (int i = 0, j; i < text.length(); i = j + 1) {
			if ((j = text.indexOf('\0', i)) == -1) j = text.length();
			String part = text.substring(i, j);
			if (part.equals("\u0001")) {
				pairs = false;
				out.writeByte('R');
				out.writeShort(0x8410);
			} else if (pairs && label == null) {
				label = part;
			} else {
				Browser.putString(out, 'T', label == null ? part : label + ": " + part);
				out.writeByte('V');
				label = null;
			}
		}
	}

	/**
	 * Pages 17456 and 61456: room for the progress that TransferProgress.paintProgress draws over
	 * the page's top, then Cancel while the download runs, or the downloads screen after it.
	 */
	static void writeProgress(DataOutputStream out) throws Exception {
		out.writeByte('J');
		out.writeShort(AppCommands.getContentWidth() - 8);
		out.writeShort(progressHeight());
		out.writeByte('V');
		if (App.downloading) Browser.putLink(out, actionPrefix + 25, Browser.getString(487));
		else Browser.putLink(out, Browser.pageUrl(17458), Browser.getString(17458));
	}

	/** Height of what paintProgress draws, at most. */
	public static int progressHeight() {
		return 7 * AppCommands.titleFont.getHeight() + AppCommands.textFont.getHeight() + 4 * (AppConfig.layoutMode == 0 ? 2 : 0) + 24;
	}

	/** Runs a downloader action: a link of its pages, or a command of its lists. */
	public static void runAction(int code) {
		DownloadTask download = downloads();
		switch (code) {
		case 21: // download the current item
			if (!App.downloading) download.startDownload(download.savePath);
			break;
		case 22: // add it to the queue
			download.addToQueue(download.getItemName(), download.getCookie(), referer, download.savePath, true);
			App.canvas.mainView.loadByCode(17458);
			break;
		case 23: // download the queue
			if (!App.downloading && DownloadTask.batchQueue != null && !DownloadTask.batchQueue.isEmpty()) {
				Browser.show(App.canvas);
				DownloadTask.batchMode = true;
				download.startDownload(download.savePath);
			}
			break;
		case 24: // load the downloads of the history that are not queued into the queue
			if (DownloadTask.history != null) {
				if (DownloadTask.batchQueue == null) DownloadTask.batchQueue = new Vector(1);
				for (int i = 0; i < DownloadTask.history.size(); i++) {
					String[] row = (String[]) DownloadTask.history.elementAt(i);
					boolean queued = false;
					for (int j = 0; j < DownloadTask.batchQueue.size() && !queued; j++)
						queued = row[1].equals(((String[]) DownloadTask.batchQueue.elementAt(j))[1]);
					if (!queued) DownloadTask.batchQueue.addElement(row);
				}
				Browser.settingsChanged = true;
			}
			download.showList(false, -1);
			break;
		case 25: // cancel the running download
			if (App.downloading) download.cancel();
			break;
		case 26:
			download.showList(false, -1);
			break;
		case 27:
			download.showList(true, -1);
			break;
		case 28: // resume partial files, or give a clashing name a new one
			App.resumeMode = !App.resumeMode;
			Browser.settingsChanged = true;
			App.canvas.mainView.loadByCode(17458);
			break;
		case 29: // Save as: the folder entered becomes the download folder, the file keeps its name
			final TextBox box = new TextBox(Browser.getString(483), App.baseDir, 200, TextField.ANY);
			box.addCommand(App.canvas.selectCommand);
			box.addCommand(App.canvas.backCommand);
			box.setCommandListener(new CommandListener() {
				public void commandAction(Command c, Displayable s) {
					if (c == App.canvas.selectCommand) {
						App.baseDir = box.getString();
						App.updatePaths();
					}
					downloads().setFileName(c == App.canvas.selectCommand ? App.baseDir : null);
				}
			});
			Browser.show(box);
			break;
		case 30: // details: the server's answer for the current item, on a page of its own
			if (!App.downloading) {
				download.primary = false;
				download.startDownload(download.savePath);
			}
			break;
		default:
			break;
		}
	}
}
