import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * State of FileStore and InflateStream: the inflate tables and the byte counters.
 */
public final class Main {

	public static int[] lengthBase, distanceBase;
	public static int totalBytesRead;
	public static long totalBytesReadLong;
	public static boolean traceAll;

	/** Copies size bytes from in to out. */
	public static void copyStream(InputStream in, OutputStream out, int size) throws IOException {
		byte[] buf = new byte[4096];
		int count;
		// Each read asks for no more than the bytes left. Copying stops early without an error
		// when a read returns 0 or -1, so fewer than size bytes may be copied.
		while (size > 0 && (count = in.read(buf, 0, Browser.min(buf.length, size))) > 0) {
			out.write(buf, 0, count);
			size -= count;
		}
	}
}
