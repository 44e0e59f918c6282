/*
 * Stand-in for the phone maker's file API (com.motorola.io.FileConnection), backed by a
 * folder on this machine.
 *
 * MicroEmulator opens a URL with scheme "file" by loading this class
 * (org.microemu.cldc.<scheme>.Connection) and calling openConnection. The phone's root
 * "file:///" is the folder given by the system property "phone.root"
 * (default: ${user.home}/phone), so "file:///a/mobile/x.jpg" is <phone.root>/a/mobile/x.jpg.
 * Folder URLs end with '/'. list() returns paths from the phone root without a leading '/'
 * ("a/mobile/audio/", "a/mobile/x.jpg"), i.e. exactly what goes after "file:///".
 *
 * The cast (com.motorola.io.FileConnection) Connector.open(...) in MIDlet code only works
 * when the emulator is started with --usesystemclassloader.
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    /** System property naming the folder that stands for the phone's "file:///". */
    public static final String ROOT_PROPERTY = "phone.root";

    // javax.microedition.io.Connector.READ, WRITE, READ_WRITE
    static final int READ = 1;
    static final int WRITE = 2;
    static final int READ_WRITE = 3;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (mode != READ && mode != WRITE && mode != READ_WRITE) {
            throw new IllegalArgumentException("Bad mode " + mode);
        }
        return new FileConnectionImpl(rootFolder(), toPath(name), mode);
    }

    static File rootFolder() {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.length() == 0) {
            root = System.getProperty("user.home") + File.separator + "phone";
        }
        return new File(root).getAbsoluteFile();
    }

    /**
     * "file:///a/b/" -> "a/b/" (path from the phone root, no leading '/', folders keep their
     * trailing '/'). Accepts "file://localhost/..." too, and tolerates extra slashes.
     */
    static String toPath(String url) throws IOException {
        if (url == null || !url.regionMatches(true, 0, "file:", 0, 5)) {
            throw new IllegalArgumentException("Not a file URL: " + url);
        }
        String rest = url.substring(5);
        if (rest.startsWith("//")) {
            rest = rest.substring(2);
            int slash = rest.indexOf('/');
            String host = slash == -1 ? rest : rest.substring(0, slash);
            if (host.length() != 0 && !host.equalsIgnoreCase("localhost")) {
                throw new IllegalArgumentException("Bad host in file URL: " + url);
            }
            rest = slash == -1 ? "" : rest.substring(slash);
        }
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        // Collapse doubled slashes; refuse "." and ".." so nothing leaves the root folder.
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (start < rest.length()) {
            int end = rest.indexOf('/', start);
            String seg = end == -1 ? rest.substring(start) : rest.substring(start, end);
            if (seg.equals(".") || seg.equals("..")) {
                throw new IllegalArgumentException("'.' or '..' in file URL: " + url);
            }
            if (seg.length() != 0) {
                sb.append(seg);
                if (end != -1) {
                    sb.append('/');
                }
            }
            if (end == -1) {
                break;
            }
            start = end + 1;
        }
        return sb.toString();
    }

    /** The java.io.File-backed connection handed to the MIDlet. */
    static final class FileConnectionImpl implements com.motorola.io.FileConnection {
        private final File root;
        private final int mode;
        private String path;   // from the phone root, no leading '/', folders end with '/'
        private File file;
        private boolean closed;

        FileConnectionImpl(File root, String path, int mode) {
            this.root = root;
            this.mode = mode;
            setPath(path);
        }

        private void setPath(String newPath) {
            path = newPath;
            String rel = newPath.endsWith("/") ? newPath.substring(0, newPath.length() - 1) : newPath;
            file = rel.length() == 0 ? root : new File(root, rel.replace('/', File.separatorChar));
        }

        private boolean isFolderUrl() {
            return path.length() == 0 || path.endsWith("/");
        }

        private void checkOpen() throws IOException {
            if (closed) {
                throw new IOException("Connection is closed");
            }
        }

        private void checkRead() throws IOException {
            checkOpen();
            if ((mode & READ) == 0) {
                throw new IOException("Connection not opened for reading: file:///" + path);
            }
        }

        private void checkWrite() throws IOException {
            checkOpen();
            if ((mode & WRITE) == 0) {
                throw new IOException("Connection not opened for writing: file:///" + path);
            }
        }

        public boolean canRead() throws IOException {
            checkOpen();
            return exists() && file.canRead();
        }

        public boolean canWrite() throws IOException {
            checkOpen();
            return exists() && file.canWrite();
        }

        public void create() throws IOException {
            checkWrite();
            if (isFolderUrl()) {
                throw new IOException("URL names a folder: file:///" + path);
            }
            if (file.exists()) {
                throw new IOException("Already exists: file:///" + path);
            }
            if (!file.createNewFile()) {
                throw new IOException("Cannot create file:///" + path);
            }
        }

        public boolean delete() throws IOException {
            checkWrite();
            if (file.equals(root) || !exists()) {
                return false;
            }
            return file.delete();
        }

        public long directorySize(boolean includeSubDirs) throws IOException {
            checkOpen();
            if (!file.exists()) {
                return -1;
            }
            if (!file.isDirectory()) {
                throw new IOException("Not a folder: file:///" + path);
            }
            return sizeOf(file, includeSubDirs);
        }

        private static long sizeOf(File dir, boolean includeSubDirs) {
            long total = 0;
            File[] entries = dir.listFiles();
            if (entries == null) {
                return 0;
            }
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].isDirectory()) {
                    if (includeSubDirs) {
                        total += sizeOf(entries[i], true);
                    }
                } else {
                    total += entries[i].length();
                }
            }
            return total;
        }

        public boolean exists() {
            if (closed) {
                throw new IllegalStateException("Connection is closed");
            }
            return isFolderUrl() ? file.isDirectory() : file.exists();
        }

        public long fileSize() throws IOException {
            checkOpen();
            if (file.isDirectory()) {
                throw new IOException("Is a folder: file:///" + path);
            }
            return file.exists() ? file.length() : -1;
        }

        public boolean isHidden() throws IOException {
            checkOpen();
            return !file.equals(root) && (file.getName().startsWith(".") || file.isHidden());
        }

        public long lastModified() throws IOException {
            checkOpen();
            return file.lastModified();
        }

        public String[] list() throws IOException {
            checkOpen();
            if (!file.isDirectory()) {
                throw new IOException("Not an existing folder: file:///" + path);
            }
            String[] names = file.list();
            if (names == null) {
                throw new IOException("Cannot list file:///" + path);
            }
            Arrays.sort(names);
            String prefix = path.length() == 0 || path.endsWith("/") ? path : path + "/";
            String[] result = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                boolean dir = new File(file, names[i]).isDirectory();
                result[i] = prefix + names[i] + (dir ? "/" : "");
            }
            return result;
        }

        public void mkdir() throws IOException {
            checkWrite();
            if (file.exists()) {
                throw new IOException("Already exists: file:///" + path);
            }
            if (!file.mkdir()) {
                throw new IOException("Cannot make folder file:///" + path);
            }
        }

        public boolean rename(String newUrl) throws IOException {
            checkWrite();
            if (file.equals(root) || !file.exists()) {
                return false;
            }
            String newPath;
            if (newUrl.regionMatches(true, 0, "file:", 0, 5)) {
                newPath = toPath(newUrl);
            } else {
                // a bare new name in the same folder
                if (newUrl.length() == 0 || newUrl.indexOf('/') != -1 && newUrl.indexOf('/') != newUrl.length() - 1) {
                    throw new IllegalArgumentException("Bad new name: " + newUrl);
                }
                String oldPath = isFolderUrl() ? path.substring(0, path.length() - 1) : path;
                newPath = oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + newUrl;
            }
            if (file.isDirectory() && !newPath.endsWith("/")) {
                newPath = newPath + "/";
            }
            String rel = newPath.endsWith("/") ? newPath.substring(0, newPath.length() - 1) : newPath;
            if (rel.length() == 0) {
                return false;
            }
            File target = new File(root, rel.replace('/', File.separatorChar));
            if (target.exists() || !file.renameTo(target)) {
                return false;
            }
            setPath(newPath);
            return true;
        }

        public InputStream openInputStream() throws IOException {
            checkRead();
            if (file.isDirectory()) {
                throw new IOException("Is a folder: file:///" + path);
            }
            return new FileInputStream(file);   // FileNotFoundException if missing
        }

        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            checkWrite();
            if (isFolderUrl() || file.isDirectory()) {
                throw new IOException("Is a folder: file:///" + path);
            }
            if (!file.exists()) {
                throw new IOException("Does not exist (create() it first): file:///" + path);
            }
            // appends, as the downloader's resume and its zero fill rely on
            return new FileOutputStream(file, true);
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        public long availableSize() throws IOException {
            checkOpen();
            File existing = file;
            while (existing != null && !existing.exists()) {
                existing = existing.getParentFile();
            }
            return existing == null ? 0 : existing.getUsableSpace();
        }

        public void close() throws IOException {
            closed = true;
        }

        public String toString() {
            return "file:///" + path;
        }
    }
}
