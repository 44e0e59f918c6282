import com.motorola.io.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class FileStore {
    // Standard phone directories that are added to listings under "a/mobile"
    private final String[] knownDirs = {
            "/audio/vavr/", "/certs/", "/certs/root/", "/certs/root/x509/",
            "/certs/root/x509/kjava/", "/certs/root/x509/ssl/", "/email/",
            "/kjava/", "/licenses/", "/mib/", "/mib/cache/", "/mib/cookies/",
            "/mib/gen/", "/mib/offline/", "/mib/pcf/", "/mixedmedia/",
            "/mms/", "/mms/mmstemplate/", "/partial/", "/ringtone/",
            "/settings/", "/skins/", "/system/", "/wvim/"};

    FileConnection connection;
    String path = "";
    /**
     * Independent of path and connection; the shared methods below assume openShared has already
     * succeeded.
     */
    FileConnection sharedConnection;

    /**
     * Close errors are swallowed, including the one from a null connection, so this can run
     * unconditionally before every open.
     */
    public final void disconnect() {
        try {
            connection.close();
        } catch (Throwable e) {
        }
        connection = null;
    }

    /**
     * mode goes straight to Connector.open, where 1, 2 and 3 are READ, WRITE and READ_WRITE; on
     * any failure connection stays null and callers test it instead of catching.
     */
    public final void connect(int mode) {
        disconnect();
        try {
            connection = (FileConnection) Connector.open("file:///" + path, mode);
        } catch (Throwable e) {
            connection = null;
        }
    }

    /**
     * Same as connect but without a mode, which Connector.open treats as read-write.
     */
    private void connectDefault() {
        disconnect();
        try {
            connection = (FileConnection) Connector.open("file:///" + path);
        } catch (Throwable e) {
            connection = null;
        }
    }

    /**
     * False both when the path cannot be opened and when the query throws.
     */
    public final boolean canRead() {
        boolean readable = false;
        connectDefault();
        try {
            if (connection != null) {
                readable = connection.canRead();
                disconnect();
            }
        } catch (IOException e) {
            readable = false;
        }
        return readable;
    }

    /**
     * Any error, including a failed open, yields false.
     */
    public final boolean canWrite() {
        boolean writable = false;
        connect(1);
        try {
            writable = connection.canWrite();
        } catch (Throwable e) {
            writable = false;
        }
        disconnect();
        return writable;
    }

    /**
     * Returns false only when the path cannot be opened; an IOException from create itself
     * propagates to the caller.
     */
    public final boolean create() throws IOException {
        connectDefault();
        if (connection != null) {
            connection.create();
            disconnect();
            return true;
        }
        return false;
    }

    /**
     * Directories go to deleteRecursive and files are deleted directly. With recursive set, a file
     * delete also shows progress and honours the cancel flag, so bulk callers can stop partway; a
     * single non-recursive delete ignores the flag.
     */
    public final boolean deleteFile(boolean recursive) {
        boolean result;
        try {
            if (!FileUtils.isFile(path)) {
                result = deleteRecursive(path);
            } else {
                if (recursive) {
                    App.canvas.showStatus(Browser.getString(15), path);
                }
                if (recursive && App.app.cancelled) {
                    result = false;
                } else {
                    connect(2);
                    result = connection.delete();
                }
            }
        } catch (Throwable e) {
            result = false;
        }
        // Runs on every path, including the directory branch that never opened connection.
        disconnect();
        return result;
    }

    /**
     * Depth-first delete: lists dirPath, deletes files, recurses into subdirectories, then removes
     * dirPath through deletePath. Cancellation is checked before the listing, before each entry
     * and before the final removal. A cancel or an exception returns false, and whatever was
     * already deleted stays deleted.
     */
    private boolean deleteRecursive(String dirPath) {
        try {
            App.canvas.showStatus(Browser.getString(15), dirPath);
            if (App.app.cancelled) {
                return false;
            }
            FileConnection fc = (FileConnection) Connector.open("file:///" + dirPath);
            // The whole listing is read and its connection closed before any entry is touched.
            String[] entries = fc.list();
            fc.close();
            for (int i = 0; i < entries.length; i++) {
                App.canvas.showStatus(Browser.getString(15), entries[i]);
                if (App.app.cancelled) {
                    return false;
                }
                FileConnection entry = (FileConnection) Connector.open("file:///" + entries[i]);
                if (!FileUtils.isFile("file:///" + entries[i])) {
                    entry.close();
                    // A failed or cancelled subdirectory stops the whole walk at once.
                    if (!deleteRecursive(entries[i])) {
                        return false;
                    }
                } else {
                    entry.delete();
                    entry.close();
                }
            }
            App.canvas.showStatus(Browser.getString(15), dirPath);
            if (App.app.cancelled) {
                return false;
            }
            // The result of deletePath is not checked; reaching this point returns true.
            deletePath(dirPath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * -1 means the path could not be opened or the query failed.
     */
    public final long getDirectorySize() {
        long size = -1;
        connect(1);
        try {
            size = connection.directorySize(true);
        } catch (Throwable e) {
        }
        disconnect();
        return size;
    }

    /**
     * False both when the entry is absent and when the path cannot be opened.
     */
    public final boolean exists() {
        boolean exists = false;
        connect(1);
        if (connection != null) {
            exists = connection.exists();
            disconnect();
        }
        return exists;
    }

    /**
     * -1 when the size cannot be read.
     */
    public final long getFileSize() {
        long size = -1;
        connect(1);
        try {
            size = connection.fileSize();
        } catch (Throwable e) {
        }
        disconnect();
        return size;
    }

    public final boolean isHidden() {
        boolean hidden = false;
        connect(1);
        try {
            hidden = connection.isHidden();
        } catch (Throwable e) {
        }
        disconnect();
        return hidden;
    }

    /**
     * -1 only when the path cannot be opened; an IOException from the query propagates.
     */
    public final long getLastModified() throws IOException {
        long lastModified = -1;
        connect(1);
        if (connection != null) {
            lastModified = connection.lastModified();
            disconnect();
        }
        return lastModified;
    }

    /**
     * Returns bare entry names under path, with directories keeping their trailing '/', or null
     * when the path cannot be opened. When path is the parent of a knownDirs entry and the device
     * listing lacks it, the entry is added. For example, with path "a/mobile/mib/" and no "cache/"
     * in the listing, "/mib/cache/" is appended.
     */
    public final String[] listFiles() throws IOException {
        String[] files = null;
        connect(1);
        if (connection != null) {
            files = toFileNames(connection.list());
            disconnect();
            Vector vector = new Vector(files.length);
            for (int i = 0; i < files.length; i++) {
                vector.addElement(files[i]);
            }
            for (int i = 0; i < knownDirs.length; i++) {
                // Finds the slash before the trailing one. For "/mib/cache/" (length 11) it
                // returns 4, giving parent "/mib/" and name "cache/". For "/certs/" it returns 0,
                // so the parent is "/" and it matches path "a/mobile/".
                int idx = knownDirs[i].lastIndexOf('/', knownDirs[i].length() - 2);
                if (idx != -1) {
                    String prefix = knownDirs[i].substring(0, idx + 1);
                    if (path.equals("a/mobile" + prefix)) {
                        boolean found = false;
                        for (int j = 0; j < vector.size(); j++) {
                            if (knownDirs[i].substring(idx + 1).equals(vector.elementAt(j))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            vector.addElement(knownDirs[i]);
                        }
                    }
                }
            }
            String[] allFiles = new String[vector.size()];
            vector.copyInto(allFiles);
            // Device names are already bare and pass through unchanged; this pass only shortens
            // the appended knownDirs paths.
            files = toFileNames(allFiles);
        }
        return files;
    }

    /**
     * Cuts each path in place to its last segment and keeps a trailing '/': "a/b/c.txt" becomes
     * "c.txt", "a/b/dir/" becomes "dir/", and "dir/" stays as it is because no earlier slash
     * exists. A null or empty input yields a new empty array, so callers can read length without a
     * null check.
     */
    private static String[] toFileNames(String[] paths) {
        if (paths != null && paths.length > 0) {
            for (int i = 0; i < paths.length; i++) {
                int lastSlash = paths[i].lastIndexOf('/');
                if (lastSlash == paths[i].length() - 1) {
                    int secondLastSlash = lastSlash != -1 ? paths[i].lastIndexOf('/', lastSlash - 1) : -1;
                    paths[i] = paths[i].substring(secondLastSlash + 1);
                } else {
                    paths[i] = paths[i].substring(lastSlash + 1);
                }
            }
        } else {
            paths = new String[0];
        }
        return paths;
    }

    /**
     * Succeeds when the directory already existed or mkdir returned without error; a failed open
     * makes exists throw, which yields false.
     */
    public final boolean makeDirectory() {
        boolean success = false;
        connectDefault();
        try {
            if (!connection.exists()) {
                connection.mkdir();
            }
            success = true;
        } catch (Throwable e) {
        }
        disconnect();
        return success;
    }

    public final boolean rename(String newName) throws IOException {
        boolean success = false;
        connect(2);
        if (connection != null) {
            success = connection.rename("file:///" + newName);
            disconnect();
        }
        return success;
    }

    // Reads the little-endian 24-bit value stored four bytes before the end of the file
    public final long readTrailerValue() {
        // -1 on any failure. Each read adds its byte at the next shift, so bytes 0x10, 0x20, 0x00
        // give 0x2010, which is 8208.
        long value;
        try {
            connectDefault();
            long fileSize = connection.fileSize();
            InputStream is = connection.openInputStream();
            // Skipping fileSize - 4 lands on the fourth byte from the end; only three of those
            // four bytes are read.
            is.skip(fileSize - 4);
            value = is.read() + (is.read() << 8) + (is.read() << 16);
            is.close();
            disconnect();
        } catch (Throwable e) {
            value = -1;
        }
        return value;
    }

    /**
     * Reads the whole file into an array sized from fileSize, looping because read may return
     * fewer bytes than asked. When the stream ends early the counts differ and null is returned
     * instead of a partly filled array; any error also gives null.
     */
    public final byte[] readBytes() {
        byte[] data;
        connect(1);
        try {
            long fileSize = connection.fileSize();
            InputStream is = connection.openInputStream();
            data = new byte[(int) fileSize];
            int total = 0, count;
            while (total < data.length && (count = is.read(data, total, data.length - total)) > 0) {
                total += count;
            }
            if (fileSize != total) {
                data = null;
            }
            is.close();
        } catch (Throwable e) {
            data = null;
        }
        disconnect();
        return data;
    }

    public final boolean writeBytes(byte[] data) {
        return writeBytesRange(data, 0, data.length);
    }

    /**
     * Replaces the file by deleting and recreating it, so afterwards it holds exactly data[offset,
     * offset+length) with nothing left over from older, longer contents.
     */
    public final boolean writeBytesRange(byte[] data, int offset, int length) {
        boolean success = false;
        connect(3);
        try {
            if (connection.exists()) {
                connection.delete();
            }
            connection.create();
            OutputStream os = connection.openOutputStream();
            os.write(data, offset, length);
            os.flush();
            os.close();
            success = true;
        } catch (Throwable e) {
        }
        disconnect();
        return success;
    }

    /**
     * Copies src to dst, recursing through directories, and for a move deletes each source after
     * it copies. Returns 0 on failure, 1 on success, 3 when cancelled before starting, or the
     * non-1 choice from FileUtils.resolveConflict when a file is in the way. Child paths are built
     * as src + name, so directory paths must end in '/'.
     */
    public final int copyOrMove(String src, String dst, boolean move) {
        int result = 0;
        FileConnection srcConn = null;
        FileConnection dstConn = null;

        try {
            App.canvas.showStatus(Browser.getString(move ? 184 : 173), src);
            if (App.app.cancelled) {
                return 3;
            }
            srcConn = (FileConnection) Connector.open("file:///" + src);
            if (!srcConn.exists()) {
                throw new Exception();
            }

            if (!FileUtils.isFile(src)) {
                dstConn = (FileConnection) Connector.open("file:///" + dst);
                // Only an existing file triggers the conflict prompt, and an existing directory is
                // merged into. Choice 1 deletes that file so a directory can take its place.
                if (dstConn.exists() && FileUtils.isFile(dst)) {
                    int choice = FileUtils.resolveConflict(src, srcConn.fileSize(), dst, dstConn.fileSize());
                    if (choice != 1) {
                        closeQuietly(dstConn);
                        closeQuietly(srcConn);
                        return choice;
                    }
                    dstConn.delete();
                }
                // mkdir errors are ignored here; the children's own opens then decide the result.
                if (!dstConn.exists()) {
                    try {
                        dstConn.mkdir();
                    } catch (IOException e) {
                    }
                }
                // Both connections are closed before recursing, so a deep tree does not hold one
                // open pair per level.
                closeQuietly(dstConn);
                closeQuietly(srcConn);
                try {
                    FileConnection dirConn = (FileConnection) Connector.open("file:///" + src);
                    String[] entries = toFileNames(dirConn.list());
                    dirConn.close();
                    result = 1;
                    // The loop continues while children return 1 or 2 and nobody cancels. The
                    // directory returns its last child's result, or 1 when it is empty.
                    for (int i = 0; i < entries.length && (result == 1 || result == 2) && !App.app.cancelled; i++) {
                        result = copyOrMove(src + entries[i], dst + entries[i], move);
                        if (move && result == 1) {
                            // For a move, a child is removed only after a result of 1; a child
                            // that returned 2 is kept.
                            deletePath(src + entries[i]);
                        }
                    }
                } catch (Exception e) {
                }
                return result;
            }
        } catch (Exception e) {
            closeQuietly(dstConn);
            closeQuietly(srcConn);
            return 0;
        }

        try {
            // Reached only for a plain file, with srcConn still open from the first block.
            dstConn = (FileConnection) Connector.open("file:///" + dst);
            if (dstConn.exists() && FileUtils.isFile(dst)) {
                int choice = FileUtils.resolveConflict(src, srcConn.fileSize(), dst, dstConn.fileSize());
                if (choice != 1) {
                    return choice;
                }
                dstConn.delete();
            }
            dstConn.create();
            InputStream is = srcConn.openInputStream();
            OutputStream os = dstConn.openOutputStream();
            Main.copyStream(is, os, (int) srcConn.fileSize());
            os.close();
            is.close();
            result = 1;
        } catch (Exception e) {
            return 0;
        } finally {
            // Runs on every exit, including the early return of a conflict choice.
            closeQuietly(dstConn);
            closeQuietly(srcConn);
        }
        // Failures have already returned, so the source is deleted only after a complete copy.
        if (move) {
            deletePath(src);
        }
        return result;
    }

    /**
     * The parameter shadows the field. Returns the connection's delete result, or false when the
     * open or delete throws.
     */
    public final boolean deletePath(String path) {
        boolean deleted = false;
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open("file:///" + path);
            deleted = fc.delete();
            return deleted;
        } catch (Exception e) {
            return deleted;
        } finally {
            closeQuietly(fc);
        }
    }

    /**
     * The stream comes from the field connection, which stays open; the next connect or disconnect
     * on this instance closes that connection.
     */
    public final InputStream openInputStream() {
        connect(1);
        try {
            return connection.openInputStream();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Opened write-only; null on any failure, with the same connection lifetime as
     * openInputStream.
     */
    public final OutputStream openOutputStream() {
        OutputStream os;
        try {
            connect(2);
            os = connection.openOutputStream();
        } catch (Exception e) {
            os = null;
        }
        return os;
    }

    public final InputStream openSizedInputStream() {
        try {
            // The trailer must be read first because readTrailerValue reconnects, which would
            // close a connection opened earlier. The file is then reopened from its start, and the
            // value, -1 if the trailer read failed, is passed as the size.
            long size = readTrailerValue();
            connectDefault();
            return new SizedInputStream(connection.openInputStream(), (int) size);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Close errors are swallowed, including the one from a null connection.
     */
    private static void closeQuietly(FileConnection fc) {
        try {
            fc.close();
        } catch (Exception e) {
        }
    }

    public final boolean openShared(String url) throws IOException {
        // url must be a complete URL and is opened read-write; an open failure propagates to the
        // caller.
        sharedConnection = (FileConnection) Connector.open(url, 3);
        if (sharedConnection != null) {
            return true;
        }
        return false;
    }

    public final boolean sharedExists() throws IOException {
        return sharedConnection.exists();
    }

    public final long sharedFileSize() throws IOException {
        return sharedConnection.fileSize();
    }

    public final long sharedAvailableSize() throws IOException {
        return sharedConnection.availableSize();
    }

    public final OutputStream openSharedOutputStream() throws IOException {
        return sharedConnection.openOutputStream();
    }

    public final void closeShared() throws IOException {
        sharedConnection.close();
    }
}
