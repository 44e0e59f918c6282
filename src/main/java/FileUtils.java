/**
 * File helpers of FileStore and the file list page.
 */
public final class FileUtils {

	public Link targetControl;
	public boolean wrapAround;
	private String path = "";

	/** True for a path that does not end with '/'. */
	public static boolean isFile(String path) {
		return !path.endsWith("/");
	}

	/** Asks what to do with a name clash; 1 replaces. */
	public static int resolveConflict(String src, long srcSize, String dst, long dstSize) {
		return 2;
	}

	public String getPath() {
		return path;
	}

	public void open(String name) {
	}

	public void goUp() {
	}

	public void refresh(boolean flag) {
	}
}
