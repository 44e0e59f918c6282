/**
 * The host of a bookmark transfer or a file save: its folder and file name.
 */
public final class BookmarkHost {

	public String fileName = "";
	public BookmarkHost alertHandler;

	public static String formatName(String name) {
		return name;
	}

	public String getBaseDir() {
		return App.baseDir;
	}

	public void close() {
	}

	public void save() {
	}

	public void setLoading(boolean loading) {
	}

	public void setLevel(int level) {
	}
}
