import java.io.IOException;
import java.io.InputStream;

/**
 * Reads another stream whose size is known beforehand, and tells how much of it is left.
 */
public final class SizedInputStream extends InputStream {

	private final InputStream in;
	private int left;

	public SizedInputStream(InputStream in, int size) {
		this.in = in;
		this.left = size;
	}

	public int read() throws IOException {
		int b = in.read();
		if (b != -1) left--;
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		// A count of -1 at the end and a count of 0 leave left unchanged.
		if (count > 0) left -= count;
		return count;
	}

	public int available() {
		// Never below 0, even when the stream yields more bytes than the size given.
		return left > 0 ? left : 0;
	}

	public void close() throws IOException {
		in.close();
	}
}
