import java.io.ByteArrayOutputStream;

/**
 * A page read back from the page cache: its file key, label, names, raw stream and view state.
 */
public final class CachedPage {

	public String key, label, anchorName, lastName;
	/**
	 * The raw page stream; restore lays it out again from here.
	 */
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public Object[] args;
	public Link[] links;
	public int offsetX, offsetY, offsetZ;
}
