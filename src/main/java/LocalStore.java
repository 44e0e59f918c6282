import java.util.Vector;

/**
 * The bookmark store: entries of [url, title, image bytes, type, folder].
 */
public final class LocalStore {

	/** Folder of the offline pages. */
	public static String root = "";

	public Vector entries = new Vector();
	public Vector selected = new Vector(), selection = new Vector();
	public String rootPath = "/";
	public boolean selectedOnly, dirty, modified, editing, loaded;

	public void clear() {
		entries.removeAllElements();
	}

	public void load() {
		loaded = true;
	}
}
