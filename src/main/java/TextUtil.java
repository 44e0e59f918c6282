/**
 * Text helpers of the downloader: file names and Base64.
 */
public final class TextUtil {

	/** The part after the last '/'. */
	public static String fileName(String path) {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	public static String extension(String path) {
		int i = path.lastIndexOf('.');
		return i == -1 ? "" : path.substring(i);
	}

	public static boolean isFilePath(String path) {
		return path != null && path.length() > 0 && !path.endsWith("/");
	}

	public static String stripSymbols(String s) {
		return s;
	}

	public static String fixName(String s) {
		return s;
	}

	public static char[] base64(byte[] b, int off, int len) {
		return new char[0];
	}
}
