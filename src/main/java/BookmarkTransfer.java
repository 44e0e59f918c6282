/*
 * Imports and exports bookmarks as a Netscape-style bookmark HTML file on a worker thread, with
 * optional PNG icon files beside it. start records an action code and launches run. For 27, run
 * collects the entries (all of them, or the selected ones plus the contents of selected folders)
 * and hands them to exportBookmarks. For 28, run reads an .htm file, parses it into five-slot
 * entries (url, title, image bytes, type byte, folder path) and merges them into the shared
 * bookmark store. When only selected entries are wanted on import, run instead fills entries and
 * selected and shows a 25-per-page checklist whose OK command adds the chosen ones. A status form
 * shows progress, and its cancel command sets a flag that the parse, build and export loops poll
 * between steps.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class BookmarkTransfer
 implements Runnable, CommandListener {

    /**
     * Supplies the base directory that every read and write path is prefixed with, the import file
     * name, and the close and save callbacks used when a transfer ends.
     */
    private final BookmarkHost host;

    /**
     * Back and cancel share one label but are distinct objects, so commandAction tells them apart
     * by identity: back just returns to the canvas, while cancel also stops the worker.
     */
    private final Command okCommand, backCommand, nextCommand, prevCommand, cancelCommand;

    /**
     * Filled only by a selective import, with String[] {url, title} pairs; showEntries pages
     * through it and the OK command reads it.
     */
    Vector entries;

    /**
     * One flag per element of entries, indexed absolutely rather than per page, so ticks survive
     * paging.
     */
    boolean[] selected;
    /**
     * pageStart moves in steps of 25; entryCount caches entries.size() for the OK command.
     */
    int pageStart, entryCount;
    /**
     * Exclusive end of the page on screen, set by showEntries and used by storeSelection to map
     * list rows back to absolute indexes.
     */
    private int pageEnd;

    private List entryList;
    private StringItem statusItem;

    /**
     * Thread running run; when it is null or dead, start may launch another transfer.
     */
    private Thread worker;

    /**
     * Cleared by showStatusForm and set by the cancel command; the worker polls it between steps.
     */
    private boolean cancelled;
    /**
     * 27 selects export and 28 selects import in run.
     */
    private int action;
    /**
     * Counts OutOfMemoryError retries; this class never resets it, so the limit of three covers
     * every run of one instance.
     */
    private byte oomRetries;

    public BookmarkTransfer(BookmarkHost host)
    {
        super();

        this.okCommand = new Command(Browser.getString(18), Command.OK, 1);
        this.backCommand = new Command(Browser.getString(1), Command.BACK, 0);
        this.nextCommand = new Command(Browser.getString(308), Command.SCREEN, 0);
        this.prevCommand = new Command(Browser.getString(309), Command.SCREEN, 0);
        this.cancelCommand = new Command(Browser.getString(1), Command.SCREEN, 0);

        this.host = host;
    }

    /**
     * Scans the decoded file one character at a time and recognises three tags by the character
     * after '<': A gives the link and title, IMG gives an icon file, and PARAM gives the type and
     * folder that buildExport writes. An entry is committed only at a newline once both its URL
     * and title are non-empty, so a last line with no newline after it is not added. Returns null
     * on cancel or empty input, otherwise the list, which may be empty.
     */
    private Vector parseBookmarks(char[] data)
    {
        if (data != null && data.length != 0) {
            Object[] entry; // url, title, image, type, folder
            Vector r;

            StringBuffer titleBuf,
                    href,
                    imgSrc,
                    folderBuf,
                    s;

            String value;

            int i, end;

            char c;

            end = data.length;

            r = new Vector(0);

            entry = new Object[5];

            href = new StringBuffer(0);
            titleBuf = new StringBuffer(0);
            imgSrc = new StringBuffer(0);
            folderBuf = new StringBuffer(0);
            s = new StringBuffer(0);

            // The slots start as empty strings, no image and type 0, so an entry without IMG or
            // PARAM tags is committed with these defaults.
            entry[0] = href.toString();
            entry[1] = titleBuf.toString();
            entry[2] = null;
            entry[3] = new Byte((byte) 0);
            entry[4] = folderBuf.toString();
            i = 0;

            do {
                if (cancelled) {
                    return null;
                }

                // The buffers are cleared only on a commit, so a line that never yields both a URL
                // and a title leaves its text in them.
                if ((c = data[i]) == '\n'
                        && href.length() != 0 && titleBuf.length() != 0) {
                    // An entry with no PARAM folder goes to the root.
                    if (((String) entry[4]).length() == 0) {
                        entry[4] = "/";
                    }

                    r.addElement(entry);

                    href.setLength(0);
                    titleBuf.setLength(0);
                    imgSrc.setLength(0);
                    folderBuf.setLength(0);

                    // A fresh array is needed because r now holds a reference to the committed
                    // one.
                    entry = new Object[5];

                    entry[0] = href.toString();
                    entry[1] = titleBuf.toString();
                    entry[2] = null;
                    entry[3] = new Byte((byte) 0);
                    entry[4] = folderBuf.toString();

                }

                if (c == 60) {
                    switch (data[i + 1]) {
                    case 65:
                    case 97:
                        // Requires '<A ' with a space, then copies everything between the next
                        // pair of double quotes (34) as the URL, stopping early at a newline.
                        if (data[i + 2] == 32 && data[i + 3] != '\n') {
                            while (data[i] != 34 && data[i] != '\n') {
                                i++;
                            }

                            for (; data[++i] != 34 && data[i] != '\n';) {
                                href.append(data[i]);
                            }

                            value = href.toString();

                            // Folder entries are written with the placeholder URL op:bkmfolder,
                            // which is swapped back here for the localized folder label.
                            entry[0] = "op:bkmfolder"
                                    .equals(value) ? Browser.getString(26210)
                                            : value;

                            // The title is the text between the tag's closing '>' and the next
                            // '<'.
                            while (data[i] != '>') {
                                i++;
                            }

                            while (data[++i] != '<') {
                                titleBuf.append(data[i]);
                            }

                            entry[1] = titleBuf.toString();
                        }
                        break;
                    case 73:
                    case 105:
                        // matchesTag compares only two characters, so this accepts '<IMG'. The
                        // search below stops at the first 'sr' pair, or when a newline lies three
                        // characters ahead.
                        if (matchesTag(data, "mg", i + 2)) {
                            while (!matchesTag(data, "src", i)
                                    && data[i + 3] != '\n') {
                                i++;
                            }

                            while (data[i] != 34 && data[i] != '\n') {
                                i++;
                            }

                            for (; data[++i] != 34 && data[i] != '\n';) {
                                imgSrc.append(data[i]);
                            }

                            // The icon is read only for names of at least five characters that
                            // isInsideBase accepts; it is loaded as raw bytes from the base
                            // directory.
                            if ((value = imgSrc.toString()) != null && value.length() >= 5
                                    && isInsideBase(value)) {

                                statusItem.setText(s
                                        .append(Browser.getString(454))
                                        .append(value).toString());

                                s.setLength(0);

                                entry[2] = (byte[]) readFile(
                                        s.append(host.getBaseDir()).append(value).toString(),
                                        2);

                                s.setLength(0);

                                statusItem.setText(Browser.getString(311));

                            } else {
                                entry[2] = null;
                            }

                        }
                        break;
                    case 80:
                    case 112:
                        if (matchesTag(data, "ar", i + 2)) {
                            // Skipping 15 characters from '<' passes the fixed prefix <PARAM
                            // NAME="fav written by buildExport. The scan then finds the 'VA' of
                            // VALUE, skips four characters, and moves on to the opening quote.
                            i += 15;

                            while (!matchesTag(data, "val", i)
                                    && data[i + 3] != '\n') {
                                i++;
                            }

                            i += 4;

                            while (data[i] != 34 && data[i] != '\n') {
                                i++;
                            }

                            // For VALUE="4:/Work/" the single digit after the quote gives type 4,
                            // and the text after ':' up to the closing quote gives folder
                            // "/Work/". Only one digit is read, and without a ':' the folder is
                            // the root.
                            entry[3] = new Byte((byte) Browser.parseInt(
                                    String.valueOf(data[++i]), 0));

                            if (data[i + 1] == ':') {
                                i += 2;

                                while (data[i] != 34 && data[i] != '\n') {
                                    folderBuf.append(data[i++]);
                                }

                                entry[4] = folderBuf.toString();
                            } else {
                                entry[4] = "/";
                            }

                            if (((Byte) entry[3]).byteValue() == 3) {
                                entry[3] = new Byte((byte) 0);

                            }

                        }
                        break;
                    default:
                        break;
                    }
                }

            } while (++i < end);

            return r;

        } 

        return null;
    }

    /**
     * Decodes %2e/%2E to '.', %2f/%2F to '/' and backslashes to '/', wraps the name in slashes,
     * and rejects it if any segment is '..'. For "..%2Fx.png" the text becomes "/../x.png/" and
     * the result is false; "img/1.png" gives "/img/1.png/" and true. The wrapping slashes make a
     * leading or trailing '..' count as a segment too.
     */
    private static boolean isInsideBase(String name)
    {
        StringBuffer b = new StringBuffer(name.length() + 2);
        b.append('/');
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '%' && i + 2 < name.length() && name.charAt(i + 1) == '2') {
                char d = name.charAt(i + 2);
                if (d == 'e' || d == 'E') {
                    c = '.';
                    i += 2;
                } else if (d == 'f' || d == 'F') {
                    c = '/';
                    i += 2;
                }
            } else if (c == '\\') {
                c = '/';
            }
            b.append(c);
        }
        b.append('/');
        return b.toString().indexOf("/../") == -1;
    }

    /**
     * Compares the characters at index and index+1 with the first two characters of match, each in
     * either case via AppConfig.otherCase. Further characters of match are not checked, and
     * index+1 must lie inside data.
     */
    private static boolean matchesTag(char[] data, String match, int index)
    {
        if ((data[index] == match.charAt(0)
                || data[index] == AppConfig.otherCase(
                        match.charAt(0)))
                && (data[index + 1] == match
                        .charAt(1)
                        || data[index + 1] == AppConfig.otherCase(
                                match.charAt(1)))) {
            return true;
        }

        return false;

    }

    /**
     * Returns one element per entry holding its image bytes or null, followed by a StringBuffer[]
     * of HTML lines: the header, one line per entry, and the closing </DL>. It also fills
     * imageIndexes. Non-folder entries are numbered 1, 2, 3 in order, but an entry keeps its
     * number as a PNG file name only when exportImages is set and it has image bytes; all other
     * entries stay at 0. For a bookmark with an icon, a folder, a bookmark without an icon and
     * another with one, the indexes are 1, 0, 0, 3 and the files are 1.png and 3.png. A cancel or
     * any exception returns null.
     */
    private Vector buildExport(Vector v)
    {
        if (v != null && !v.isEmpty()) {

            Object[] entry; // url, title, image, type, folder
            Vector r;
            StringBuffer[] s;
            byte[] image;

            int end, i, n;
            Byte type;
            String href, title, folder;

            end = v.size();
            r = new Vector(0);

            s = new StringBuffer[end + 2];
            s[0] = new StringBuffer(
                    "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n" +

                            "<TITLE>Bookmarks</TITLE>\n" +

                            "<H1>Bookmarks</H1>\n" +

                            "<DL><p>\n");

            s[s.length - 1] = new StringBuffer("</DL>");

            n = 0;
            imageIndexes = new int[end];

            try {
                for (i = 0; i < end; i++) {
                    if (cancelled) {
                        return null;
                    }

                    entry = (Object[]) v.elementAt(i);

                    // The URL is unescaped before it goes into the HREF attribute.
                    href = AppConfig.unescape(
                            (String) entry[0], false);

                    title = (String) entry[1];

                    if ((image = (byte[]) entry[2]) == null || image.length <= 0) {
                        image = null;
                    }

                    // Type 4 marks a folder; its URL becomes the placeholder that parseBookmarks
                    // turns back into the folder label.
                    if ((type = (Byte) entry[3]).byteValue() == 4) {
                        href = "op:bkmfolder";
                    }

                    folder = (String) entry[4];

                    r.addElement(image); // list of images

                    s[i + 1] = new StringBuffer("<DT><img src=\"");

                    if (type.byteValue() != 4) {
                        n++;

                        if (exportImages && image != null) {

                            s[i + 1].append(n).append(".png");

                            imageIndexes[i] = n;
                        }
                    } else {
                        imageIndexes[i] = 0;
                    }

                    // This layout mirrors what parseBookmarks scans for: img src, then the A tag,
                    // then PARAM fav with VALUE="type:folder".
                    s[i + 1].append('"')
                            .append(" alt=\"\" width=\"12\" height=\"12\" />")
                            .append("<A HREF=\"")
                            .append(href)
                            .append("\" a>")
                            .append(title)
                            .append("</A>")

                            .append("<PARAM NAME=\"fav\" VALUE=\"")
                            .append(type)
                            .append(':')
                            .append(folder)
                            .append("\">")

                            .append('\n');

                }

                // last is for html data
                r.addElement(s);

            } catch (Exception t) {
                return null;
            }
            return r;

        } 

        return null;
    }

    /**
     * Writes bookmark.htm into the base directory and then, if exportImages is set, one n.png per
     * numbered icon, updating the status text as it goes. A failed HTML write aborts the task and
     * closes the host. A cancel during the image loop closes the host, leaving the images already
     * written. On success it finishes the task, saves through the host and sends event 26189.
     */
    private void exportBookmarks(Vector v) {
        AppConfig.clearScreen();

        Vector data;

        // element type of v:
        // url, title, image data, type, folder

        StringBuffer buf;
        int end;
        int index;

        statusItem = new StringItem(
                Browser.getString(310),
                Browser.getString(311));

        // The form must be shown before buildExport runs, since showing it clears the cancel flag
        // that buildExport polls.
        showStatusForm();

        if ((data = buildExport(v)) == null || data.isEmpty() || imageIndexes == null
                || imageIndexes.length == 0) {
            host.close();

            return;
        }

        end = data.size();

        statusItem.setText(
                Browser.getString(312));

        buf = new StringBuffer(0);

        // The HTML lines are the last element of data, so the image loop below covers indexes 0 to
        // end-2.
        if (!writeData(data.elementAt(end - 1),
                buf.append(host.getBaseDir()).append("bookmark").append(".htm").toString(),
                1)) {
            App.canvas.abortTask(false, App.canvas.host);

            host.close();

            return;
        }

        if (exportImages) {
            for (int i = 0; i < end - 1; i++) // html data is last
            {
                if (cancelled) {
                    host.close();

                    return;
                }

                // Index 0 marks a folder or an entry with no icon file.
                if ((index = imageIndexes[i]) == 0) {
                    continue;
                }

                buf.setLength(0);

                statusItem.setText(
                        buf.append(Browser.getString(313))
                                .append(Integer.toString(i + 1))
                                .append('/')
                                .append(Integer.toString(end - 1))
                                .toString());
                buf.setLength(0);

                // The result is not used; with type 2, writeData skips null or empty bytes and
                // returns true.
                writeData(data.elementAt(i),
                        buf.append(host.getBaseDir())
                                .append(index)
                                .append(".png")
                                .toString(),
                        2);
            }
        }

        App.canvas.finishTask(false, App.canvas.host);

        host.save();
        App.canvas.sendEvent(26189);
    }

    /**
     * Sets the shared fileStore path first, then writes either the HTML lines (type 1) or raw
     * bytes (any other type). Returns false only when the in-memory stream throws; for raw bytes,
     * null or empty data writes nothing and still returns true.
     */
    private boolean writeData(Object obj, String path, int type)
    {

        byte[] data;
        AppConfig.fileStore.path = path;
        StringBuffer s;

        data = null;
        s = new StringBuffer(0);

        if (type == 1) {
            // The length isn't the same as the number
            // of bytes created encoding
            // the string.

            StringBuffer[] lines = (StringBuffer[]) obj;
            char[] lineChars;

            int i, n;
            n = lines.length;
            i = 0;

            ByteArrayOutputStream buf;
            DataOutputStream out;

            buf = new ByteArrayOutputStream();
            out = new DataOutputStream(buf);

            StringBuffer temp = new StringBuffer(0);

            while (i < n) {

                s.setLength(0);
                temp.setLength(0);

                // The header and footer lines show no counter; body line i shows i over n-2, which
                // is the number of entries.
                statusItem.setText(s
                        .append(Browser.getString(312))
                        .append((i == 0 || i == n - 1 ? "" : temp.append(Integer.toString(i)).append('/')
                                .append(n - 2)
                                .toString()))

                        .toString());

                byte[] b;
                // The first encodeChars call, with a null target, returns the encoded byte count
                // that sizes b; the second call fills b.
                b = new byte[Browser.encodeChars(
                        (lineChars = lines[i].toString().toCharArray()),
                        0,
                        lineChars.length,
                        null,
                        0,
                        true)];

                Browser.encodeChars(lineChars, 0, lineChars.length, b, 0, false);

                try {
                    out.write(b);

                } catch (IOException e) {
                    return false;

                }

                i++;
            }

            // All lines are gathered in memory and then written to the file in one call.
            data = buf.toByteArray();

            AppConfig.fileStore.writeBytes(data);

        } else {
            if ((data = (byte[]) obj) != null && data.length > 0) {
                AppConfig.fileStore.writeBytes(data);
            }
        }

        return true;
    }

    /**
     * Builds a multiple-choice list for the page running from pageStart up to 25 entries on,
     * ticking rows from selected. With 60 entries and pageStart 25, pageEnd is 50 and the title
     * reads 26-50/60. Next appears only before the last page, and previous only after the first.
     */
    final void showEntries() {
        entryCount = entries.size();

        pageEnd = Browser.min(pageStart + 25, entryCount);

        entryList = new List("", List.MULTIPLE);

        int i;

        Object[] entry;

        String title, url, line;
        StringBuffer buf;

        buf = new StringBuffer();

        for (i = pageStart; i < pageEnd; i++) {

            entry = (Object[]) entries.elementAt(i);

            url = AppConfig.unescape((String) entry[0], false);

            title = (String) entry[1];

            buf.setLength(0);

            line = buf.append(title).append(' ').append(url).toString();

            entryList.append(line, null);

            // List rows are numbered from 0 within the page, so the absolute index is shifted by
            // pageStart.
            entryList.setSelectedIndex(i - pageStart, selected[i]);

        }

        buf.setLength(0);

        entryList.setTitle(buf.append(pageStart + 1)
                .append('-')
                .append(pageEnd)
                .append('/')
                .append(entryCount)
                .toString());

        entryList.addCommand(okCommand);

        entryList.addCommand(backCommand);

        if (pageEnd != entryCount) {
            entryList.addCommand(nextCommand);
        }

        if (pageStart != 0) {
            entryList.addCommand(prevCommand);
        }

        entryList.setCommandListener(this);

        Browser.show(entryList);

    }

    
    /**
     * Copies the current page's ticks back into selected. It must run before pageStart changes or
     * the list is replaced, or that page's choices are lost.
     */
    private void storeSelection() {
        for (int i = pageStart; i < pageEnd; i++) {
            selected[i] = entryList.isSelected(i - pageStart);
        }
    }

    /**
     * Paths shorter than four characters, and missing files, yield null. Type 1 decodes the bytes
     * into a char array sized by the file length, so when decoding yields fewer chars the tail
     * stays '\0'; any other type returns the bytes.
     */
    private static Object readFile(String path, int type)
    {
        if (path != null && path.length() >= 4) {
            AppConfig.fileStore.path = path;

            if (!AppConfig.fileStore.exists()) {
                return null;
            }

            int i = (int) AppConfig.fileStore
                    .getFileSize();

            byte[] b = AppConfig.fileStore.readBytes();

            if (type == 1) {
                char[] chars = new char[i];

                Browser.decodeChars(b, 0, b.length, chars, 0);

                return chars;
            }

            return b;

        }

        return null;

    }

    /**
     * Merges parsed entries into the shared bookmark store and marks it changed. With clear false
     * and flatImport off, the list replaces the store and the root becomes "/". Otherwise the
     * entries are appended, and with flatImport on and clear false each folder is moved under the
     * current rootPath. With rootPath "/Imported/", folder "/Work/" becomes "/Imported/Work/" and
     * "/" becomes "/Imported/". Missing folder entries are then created, and event 97 is sent
     * unless compactMode is on and clear is false.
     */
    private static void addEntries(Vector v, boolean clear)
    {
        if (v != null && !v.isEmpty()) {
            Browser.bookmarks.dirty = true;

            Browser.bookmarks.clearSelection();

            int i, n;
            StringBuffer buf;
            Object[] entry;

            buf = new StringBuffer(0);

            if (!clear && !flatImport) {
                Browser.bookmarks.entries = v;

                Browser.bookmarks.rootPath = "/";

            } else {
                n = v.size();

                for (i = 0; i < n; i++) {

                    if (flatImport && !clear) {
                        entry = (Object[]) v.elementAt(i);

                        buf.setLength(0);

                        entry[4] = buf.append(Browser.bookmarks.rootPath)
                                .append(
                                        (String) entry[4] != null
                                                && ((String) entry[4]).length() > 1
                                                        ? ((String) entry[4])
                                                                .substring(1)
                                                        : "")
                                .toString();
                    }

                    Browser.bookmarks.entries.addElement(v.elementAt(i));

                }
            }

            addFolderEntries();

            if (clear || !AppConfig.compactMode) {
                App.canvas.sendEvent(97);

            }
        }
    }

    // adds a folder entry for every folder on the entries' paths that has none yet
    private static void addFolderEntries()
    {
        StringBuffer buf;

        buf = new StringBuffer(0);

        // The size is read again on each pass, so folder entries appended below are visited too
        // and their own parents are checked.
        for (int i = 0; i < Browser.bookmarks.entries.size(); i++) {

            Object[] entry, createdFolder = null;

            entry = (Object[]) Browser.bookmarks.entries.elementAt(i);

            String s, folder = (String) entry[4];

            // A one-character folder, the root "/", needs no parent folders.
            if (folder.length() != 1) {

                String[] path = AppConfig.splitPath(folder, 0, '/');

                buf.setLength(0);
                buf.ensureCapacity(folder.length());

                for (int j = 0; j < path.length; j++) {
                    // buf grows by one path segment per step, so each prefix of the folder path is
                    // checked in turn.
                    buf.append(path[j]).append('/');

                    if (buf.length() != 1) {
                        s = buf.toString();
                        String[] parts = new String[2];
                        int n;

                        // When the prefix ends in '/', the search for the parent slash starts
                        // before it: for "/a/b/" the parent is "/a/" and the name is "b/",
                        // trailing slash included. If no slash is found, the name is empty and
                        // nothing is created.
                        int startIndex = s.length() - (App.endsWith(s, '/') ? 2 : 1);

                        if ((n = s.lastIndexOf(47, startIndex)) == -1) {
                            n = s.length() - 1;
                        }

                        parts[0] = s.substring(0, n + 1);
                        parts[1] = s.substring(n + 1);

                        s = parts[1];

                        if (s.length() > 0 && !folderExists(s, parts[0])) {
                            createdFolder = new Object[5];

                            // Created folders get the localized folder label as URL and type 4,
                            // which is what folderExists searches for.
                            createdFolder[0] = Browser.getString(26210);
                            createdFolder[1] = s;
                            createdFolder[2] = null;
                            createdFolder[3] = new Byte((byte) 4);
                            createdFolder[4] = parts[0];

                            Browser.bookmarks.entries.addElement(createdFolder);
                        }

                    }
                }
            }
        }
    }

    /**
     * Linear scan for a type-4 entry whose name and parent path both match exactly.
     */
    private static boolean folderExists(String folderName, String path)
    {
        int n, i;
        Object[] entry;

        for (i = 0; i < Browser.bookmarks.entries.size(); i++) {
            entry = (Object[]) Browser.bookmarks.entries.elementAt(i);

            n = ((Byte) entry[3]).byteValue();

            if (n == 4 && entry[1].equals(folderName) && entry[4].equals(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows statusItem, which must already be set, together with the cancel command. It clears
     * cancelled so a new operation does not inherit an earlier cancel.
     */
    private void showStatusForm() {
        Form f;

        f = new Form(Browser.getString(315) + "...");

        f.append(statusItem);

        f.addCommand(cancelCommand);

        f.setCommandListener(this);

        cancelled = false;

        Browser.show(f);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            storeSelection();

            int i, n;

            // Builds fresh entries from the ticked rows only: the URL and title of each String[]
            // pair, no image, type 0, and the current rootPath as folder. selected is dropped
            // afterwards.
            Vector newList = new Vector(n = entryCount);

            Object[] entry;

            for (i = 0; i < n; i++) {

                if (selected[i]) {

                    entry = new Object[5];
                    entry[0] = ((String[]) entries.elementAt(i))[0];
                    entry[1] = ((String[]) entries.elementAt(i))[1];
                    entry[2] = null; // image
                    entry[3] = new Byte((byte) 0);
                    entry[4] = Browser.bookmarks.rootPath;

                    newList.addElement(entry);

                }
            }

            selected = null;

            Browser.show(App.canvas);

            addEntries(newList, true);

            return;

        } else if (c == backCommand) {

        } else if (c == nextCommand) {
            storeSelection();

            // Pages move by 25, matching the page size in showEntries.
            pageStart += 25;

            showEntries();

            return;

        } else if (c == prevCommand) {
            storeSelection();

            pageStart -= 25;

            showEntries();

            return;

        } else if (c != cancelCommand) {
            return;
        } else {
            // The flag makes the polling loops stop. Lowering the worker's priority and dropping
            // its reference lets start launch a new transfer at once.
            cancelled = true;
            if (worker != null) {
                worker.setPriority(Thread.MIN_PRIORITY);
                worker = null;
            }

        }

        // Back reaches this line directly, and cancel after stopping the worker; both return to
        // the canvas.
        Browser.show(App.canvas);

    }

    /**
     * Runs the action chosen by start. A SecurityException shows an error, other exceptions are
     * dropped, and an OutOfMemoryError retries the whole action by calling run again. The finally
     * block finishes the task and clears flatImport, so flat mode lasts for one run only.
     */
    public final void run() {
        Object[] entry;

        try {
            if (action == 27) {
                String folder;

                Vector selected = null;
                int i, n;

                // With selectedOnly, the export list gets each selected entry once. For a selected
                // folder it also gets every entry whose folder path begins with rootPath plus the
                // folder name; with rootPath "/" and folder "Work", that covers entries in
                // "/Work/".
                if (Browser.bookmarks.selectedOnly) {
                    selected = new Vector(n = Browser.bookmarks.entries.size());

                    for (i = 0; i < n; i++) {
                        entry = (Object[]) Browser.bookmarks.entries.elementAt(i);

                        if (entry != null && Browser.bookmarks.selected.contains(entry)) {
                            if (!selected.contains(entry)) {
                                selected.addElement(entry);
                            }

                            if (AppConfig.entryType(entry) == 4) {
                                folder = new StringBuffer().append(Browser.bookmarks.rootPath)
                                        .append(entry[1])
                                        .toString();

                                for (int j = 0; j < Browser.bookmarks.entries.size(); j++) {
                                    // entry is reused here; the outer loop reassigns it on its
                                    // next pass.
                                    if (((String) (entry = (Object[]) Browser.bookmarks.entries
                                            .elementAt(
                                                    j))[4]).startsWith(folder)
                                            && !selected.contains(entry)) {
                                        selected.addElement(entry);
                                    }
                                }
                            }
                        }
                    }

                    exportBookmarks(selected);

                } else {
                    exportBookmarks(Browser.bookmarks.entries);
                }

                Browser.bookmarks.clearSelection();

            } else if (action == 28) {
                final String fileName = host.fileName;

                // Only files ending in .htm, in any case, are imported; any other file ends the
                // run with nothing done.
                if (fileName.toLowerCase().endsWith(".htm")) {
                    Browser.bookmarks.dirty = true;

                    AppConfig.clearScreen();

                    statusItem = new StringItem(
                            Browser.getString(310),
                            Browser.getString(314));
                    showStatusForm();

                    char[] data;
                    Vector list;

                    if ((data = (char[]) readFile(new StringBuffer().append(host.getBaseDir())
                            .append(fileName)
                            .toString(), 1)) == null) {
                        // An unreadable file falls through to the end of run, which returns to the
                        // canvas.
                        ;
                    } else if (cancelled) {
                        host.close();
                    } else {

                        statusItem.setText(
                                Browser.getString(311));

                        if ((list = parseBookmarks(data)) == null) {
                            host.close();
                        } else if (Browser.bookmarks.selectedOnly) {
                            // Only the entries chosen in the selection list are added, by its OK.
                            entries = new Vector(list.size());
                            // Only URL and title are kept for the checklist; the OK command
                            // rebuilds full entries from them.
                            for (int j = 0; j < list.size(); j++) {
                                entry = (Object[]) list.elementAt(j);
                                entries.addElement(new String[] { (String) entry[0], (String) entry[1] });
                            }
                            selected = new boolean[entries.size()];
                            pageStart = 0;
                            showEntries();
                            // Returning here leaves the checklist on screen. finally still runs,
                            // and start accepts the dead worker left behind.
                            return;
                        } else {
                            addEntries(list, false);

                            if (AppConfig.compactMode) {
                                App.canvas.host.setLoading(false);
                            }
                        }

                    }

                }

            }

        } catch (SecurityException se) {
            App.canvas.showError(Browser.getString(267));
        } catch (Exception ignored) {

        } catch (OutOfMemoryError error) {
            AppConfig.clearScreen();

            // A retry happens only for an export, or an import without flatImport, and only while
            // fewer than three retries have been used. Otherwise the alert level is raised and the
            // run ends.
            if (++oomRetries >= 3 ||
                    action != 27
                            && (action != 28 || BookmarkTransfer.flatImport)) {

                if (App.canvas.host != null && App.canvas.host.alertHandler != null) {
                    App.canvas.host.alertHandler.setLevel(9);
                }

                return;
            }

            // The retry's own finally runs as well, so this frame's finally calls finishTask a
            // second time.
            run();

        } finally {
            App.canvas.finishTask(true, App.canvas.host);

            flatImport = false;
        }

        worker = null;

        Browser.show(App.canvas);
    }

    /**
     * Ignored while a worker still runs, so only one transfer runs at a time; a run that ended
     * before start stored its thread leaves a dead worker behind, which does not count.
     */
    public final void start(int action) {
        if (worker == null || !worker.isAlive()) {
            // action is stored before the thread starts because run reads it to choose export (27)
            // or import (28).
            this.action = action;
            worker = App.startThread(this);

        }

    }

    /**
     * When set, export writes icon PNG files and references them from the HTML.
     */
    public boolean exportImages;

    /**
     * PNG file number per entry, set by buildExport and read by exportBookmarks; 0 means no file.
     */
    private int[] imageIndexes;

    /**
     * Static, and reset in run's finally, so it applies only to the next run.
     */
    public static boolean flatImport;

}
