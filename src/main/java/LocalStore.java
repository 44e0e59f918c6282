import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The bookmark store: entries of [url, title, image bytes, type, folder], kept in the record store
 * "bookmarks" as one record: their count, then each entry. Type 4 is a folder, whose title ends with '/'; folder paths
 * run from the root "/" ("/a/b/"). rootPath is the folder shown.
 */
public final class LocalStore {

	public Vector entries = new Vector();
	/** The entries chosen for an export of selectedOnly. */
	public Vector selected = new Vector(), selection = new Vector();
	public String rootPath = "/";
	/** dirty: entries changed since the last save. */
	public boolean selectedOnly, dirty, modified, editing, loaded;

	/** Drops the choice of entries (selected, selectedOnly); the entries stay. */
	public void clearSelection() {
		selected.removeAllElements();
		selectedOnly = false;
	}

	/** Reads the entries from the record store. */
	public void load() {
		// Cleared first, so a missing record leaves the store empty.
		entries.removeAllElements();
		try {
			DataInputStream in = Browser.readRecord("bookmarks");
			if (in != null) {
				for (int i = in.readInt(); i > 0; i--) {
					Object[] entry = new Object[5];
					entry[0] = in.readUTF();
					entry[1] = in.readUTF();
					int imageSize = in.readInt();
					// A size of -1 means no image, and entry[2] stays null.
					if (imageSize >= 0) {
						byte[] image = new byte[imageSize];
						in.readFully(image);
						entry[2] = image;
					}
					// Wrapped as a Byte because an Object[] entry holds only objects.
					entry[3] = new Byte(in.readByte());
					entry[4] = in.readUTF();
					entries.addElement(entry);
				}
			}
		} catch (Exception e) {
		}
		loaded = true;
	}

	/** Writes the entries to the record store when they changed. */
	public void save() {
		if (!dirty) return;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(entries.size());
			for (int i = 0; i < entries.size(); i++) {
				Object[] entry = (Object[]) entries.elementAt(i);
				out.writeUTF((String) entry[0]);
				out.writeUTF((String) entry[1]);
				byte[] image = (byte[]) entry[2];
				// -1 marks a missing image, as load expects.
				out.writeInt(image == null ? -1 : image.length);
				if (image != null) out.write(image);
				out.writeByte(AppConfig.entryType(entry));
				out.writeUTF((String) entry[4]);
			}
			Browser.writeRecord("bookmarks", bytes.toByteArray());
			// Cleared only after the write succeeds. After a failure the entries stay dirty for
			// the next save.
			dirty = false;
		} catch (Exception e) {
		}
	}
}
