/**
 * Text helpers of the downloader: file names and Base64.
 */
public final class TextUtil {

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	/** The part after the last '/'. */
	public static String fileName(String path) {
		// With no '/', lastIndexOf gives -1 and the whole path comes back.
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	/** The extension of the path's file name with its dot, or "". */
	public static String extension(String path) {
		int dot = path.lastIndexOf('.');
		// A dot before the last '/' belongs to a folder: "a.b/c" gives "", and "d/x.tar.gz" gives
		// ".gz".
		return dot == -1 || dot < path.lastIndexOf('/') ? "" : path.substring(dot);
	}

	public static boolean isFilePath(String path) {
		return path != null && path.length() > 0 && !path.endsWith("/");
	}

	/** Only the letters, digits and spaces of s. */
	public static String stripSymbols(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Letters are found by their case, so a character with no case is dropped.
			if (c == ' ' || Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c)) sb.append(c);
		}
		return sb.toString();
	}

	/** A file name from a raw one: characters outside printable ASCII, and those no file name may hold, become '_'. */
	public static String fixName(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Control characters below 0x20, DEL and all non-ASCII become '_', as do the
			// characters Windows forbids in names.
			sb.append(c < 0x20 || c > 0x7e || "\\/:*?\"<>|".indexOf(c) != -1 ? '_' : c);
		}
		return sb.toString();
	}

	/** len bytes of b from off, Base64 encoded. */
	public static char[] base64(byte[] b, int off, int len) {
		// Each started group of 3 bytes makes 4 characters: len 4 gives (4 + 2) / 3 * 4 = 8.
		char[] out = new char[(len + 2) / 3 * 4];
		int pos = 0;
		for (int i = off; i < off + len; i += 3) {
			int bits = (b[i] & 0xff) << 16;
			// Bytes past the end stay zero bits, and the characters they alone fill become '='.
			if (i + 1 < off + len) bits |= (b[i + 1] & 0xff) << 8;
			if (i + 2 < off + len) bits |= b[i + 2] & 0xff;
			out[pos++] = BASE64.charAt(bits >> 18 & 63);
			out[pos++] = BASE64.charAt(bits >> 12 & 63);
			// One byte left makes "xx==", and two bytes left make "xxx=".
			out[pos++] = i + 1 < off + len ? BASE64.charAt(bits >> 6 & 63) : '=';
			out[pos++] = i + 2 < off + len ? BASE64.charAt(bits & 63) : '=';
		}
		return out;
	}
}
