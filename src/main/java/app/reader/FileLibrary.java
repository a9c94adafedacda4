package app.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * File manager for the book reader.
 * <p>
 * Browses folders, registers text files as books, converts FB2 files to text,
 * removes book records and imports or exports the list of registered books.
 * <p>
 * Can also remap bytes while loading, based on the table in the
 * <code>/charreplace</code> resource.
 */
public final class FileLibrary implements Runnable, CommandListener {
    /** List UI for the currently browsed directory. */
    private static List fm;
    /** <code>true</code> when old-style book records exist and an extra entry for them is shown among the roots. */
    static boolean showRegistered;
    /** Path of the directory shown in <code>fm</code>; {@code null} means the roots list, "jb" means the registered books list. */
    static String currentPath;

    /** Cached icons reused across directory reloads. */
    private static Image iconFolder, iconFB2, iconOtherFile,
            iconNoPages, iconPartial, iconDone;

    /** Root directory entries; populated lazily by {@link #ensureFSRoots()}. */
    static String[] roots = null;
    /** Lazily-loaded 256-byte character-remap table from <code>/charreplace</code>. */
    static byte[] charTranslate = null;
    /** {@code true} once loading of <code>charTranslate</code> has been attempted. */
    static boolean charTranslateLoaded = false;

    /** Pending work for the single-worker {@link #run()} thread. */
    private static int action = 0;
    /** Active book parser, kept so the cancel command can stop it mid-conversion. */
    private static BookParser fb2conv;
    /** Path that the pending {@link #action} targets. */
    private static String newPath;
    /** Entry name that should stay selected after the pending refresh. */
    private static String newSelectedPath;
    /** Bit flags forwarded to {@link BookParser#parse}. */
    private static int fb2options;

    /** Shared instance used as command listener and worker. */
    static FileLibrary instance = new FileLibrary();
    /** Newline-separated list of encodings read by {@link #loadEncoding(String)}. */
    public static String encodingList;


    /**
     * Lazily resolves the file-system roots. When old-style book records are
     * present, an extra entry for them is put before the roots.
     */
    private static void ensureFSRoots() {
        if (roots == null) {
            roots = FileUtil.listRoots();
            // Show the registered-books entry when old-style book records exist.
            showRegistered = BookReaderMidlet.getProperty("0.0") != null && BookReaderMidlet.getProperty("0.file") == null;
            if (showRegistered) {
                String[] ext = new String[roots.length + 1];
                // The roots are shifted by one so index 0 holds the registered-books entry;
                // handleCommand knows that entry of the roots by its name when showRegistered is
                // set.
                System.arraycopy(roots, 0, ext, 1, roots.length);
                ext[0] = Strings.registeredBooks;
                roots = ext;
            }
        }
    }

    /** Loads the file manager icons and takes the List UI from the midlet. Idempotent. */
    public static void loadIcons() {
        if (fm == null) {
            iconFolder = BookReaderMidlet.loadImage("/fm-folder.png");
            iconOtherFile = BookReaderMidlet.loadImage("/fm-file.png");
            iconPartial = BookReaderMidlet.loadImage("/fm-file-touched.png");
            iconDone = BookReaderMidlet.loadImage("/fm-file-complete.png");
            iconFB2 = BookReaderMidlet.loadImage("/fm-fb2.png");
            iconNoPages = BookReaderMidlet.loadImage("/fm-unknown.png");
            fm = BookReaderMidlet.list;
        }
    }

    /** Returns the user's library root, defaulting to the last file-system root. */
    public static String defaultLibraryPath() {
        String ret = BookReaderMidlet.getProperty("fs_libfolder");
        if (ret == null) {
            ensureFSRoots();
            ret = roots[roots.length - 1];
        }
        return ret;
    }

    /**
     * Worker-thread body that executes the pending {@link #action}:
     * delete file, convert FB2 and register the result, or browse directory.
     */
    public final void run() {
        // Take the pending action and clear it before working, so each started thread performs it
        // once. The worker reads shared static fields (newPath, fb2options), so only one request
        // can be in flight at a time.
        int a = action;
        action = 0;

        switch (a) {
            case 3: // delete
                try {
                    FileConnection con = FileUtil.openConnection(newPath, true);
                    try {
                        con.delete();
                    } finally {
                        con.close();
                    }
                    // If the deleted row was the last one, select the new last row so the
                    // selection stays inside the list.
                    int selIndex = fm.getSelectedIndex();
                    fm.delete(selIndex);
                    if (selIndex >= fm.size()) {
                        fm.setSelectedIndex(fm.size() - 1, true);
                    }
                    BookReaderMidlet.display.setCurrent(fm);
                } catch (Exception ex) {
                    // The error alert shows lastAction, so it names the delete action.
                    FileUtil.lastAction = BookReaderMidlet.deleteCommand.getLabel();
                    showError(newPath, ex, fm);
                }
                break;

            case 2: // convert fb2
                try {
                    long time = System.currentTimeMillis();
                    String outFname = convertFb2(newPath);
                    BookReaderMidlet.display.setCurrent(fm);
                    if (outFname != null) {
                        // A book converted before is registered anew from the props just written.
                        String oldId = BookReaderMidlet.getProperty("file." + outFname);
                        if (oldId != null) {
                            BookReaderMidlet.moveProps(oldId + ".", null);
                            BookReaderMidlet.setProperty("file." + outFname, null);
                        }
                        // Book properties are keyed as "<id>.name", so the id is passed with its
                        // trailing dot.
                        // A book that cannot be opened (one with no text) gives null after openBook's
                        // own alert, which leads back to the list.
                        if (BookReaderMidlet.instance.canvas.openBook(registerFile(outFname) + ".") != null) {
                            BookReaderMidlet.display.setCurrent(BookReaderMidlet.instance.canvas);
                        }
                    }
                    fm.setTitle(System.currentTimeMillis() - time + " ms");
                } catch (IllegalStateException ex) {
                    FileUtil.lastAction = Strings.conversionError;
                    showError(Strings.fb2Title, null, fm);
                } catch (IOException ex) {
                    showError(Strings.fb2Title, ex, fm);
                }
                break;

            case 1: // fill directory view
                String fname = newPath;
                try {
                    fillDirectoryView(fname, newSelectedPath);
                    // Updated only after the view is filled, so a failed listing keeps the
                    // previous path.
                    currentPath = fname;
                    BookReaderMidlet.showList(2);
                } catch (IOException ex) {
                    showError("FM.fillDirectoryView", ex, fm);
                }
                break;

        }
    }

    /** Renders a modal "Loading" form and kicks off the worker thread for <code>fname</code>. */
    private static void showLoading(String fname) {
        Form loadingForm = new Form(Strings.loadingTitle,
                new Item[]{new ImageItem("", BookReaderMidlet.loadingImage, ImageItem.LAYOUT_CENTER, "")});
        BookReaderMidlet.display.setCurrent(loadingForm);
        // Both fields must be set before start(), because run() reads them from the new thread.
        action = 1;
        newPath = fname;
        Thread t = new Thread(instance);
        t.start();
    }

    /**
     * Splits <code>path</code> into a directory + entry pair and delegates to
     * {@link #showDirectory(String, String)}. Exposed so other modules can
     * jump directly to a known folder.
     */
    public static void showDir(String path) {
        BookReaderMidlet.showList(2);

        ensureFSRoots();
        loadIcons();

        if (path == null) {
            // A trailing "." makes the split below yield the directory itself plus the name ".".
            // For example, "/e:/books/" becomes "/e:/books/." with nextDir "/e:/books/".
            path = defaultLibraryPath() + "/.";
        } else if (path.endsWith("/")) {
            path = path + ".";
        }

        // Collapse runs of duplicate slashes in-place.
        StringBuffer sb = new StringBuffer(path);
        boolean slash = false;
        int i = 0;
        while (i < sb.length()) {
            final char c = sb.charAt(i);
            if (c == '/') {
                if (slash) {
                    // No i++ here: deleting shifts the next character into position i.
                    sb.deleteCharAt(i);
                    continue;
                }
                slash = true;
            } else {
                slash = false;
            }
            i++;
        }
        path = sb.toString();

        String nextDir, selectedName;

        int p = path.lastIndexOf('/');
        // A path with no slash is taken as a name in the registered books list.
        if (p == -1) {
            nextDir = "jb";
            selectedName = path;
        } else {
            nextDir = path.substring(0, p + 1);
            selectedName = path.substring(p + 1);
        }

        showDirectory(nextDir, selectedName);
    }

    /** Returns the parent of <code>path</code>, or {@code null} when the last separator is at index 1 or below. */
    public static String dirPath(String path) {
        if (path != null) {
            int p = path.lastIndexOf('/');
            // Paths whose last slash sits at index 0 or 1 have no parent: "/x" gives null and
            // "/e:/x" gives "/e:".
            if (p > 1) {
                path = path.substring(0, p);
            } else {
                path = null;
            }
        }
        return path;
    }

    /** Joins a directory <code>path</code> and an <code>entry</code> name, inserting a single separator when needed. */
    public static String addName(String path, String entry) {
        StringBuffer sb = new StringBuffer(path);
        if (!path.endsWith("/")) {
            sb.append('/');
        }
        sb.append(entry);
        return sb.toString();
    }

    /**
     * Asks the worker thread to display the contents of the directory at
     * <code>path</code>, optionally preselecting <code>fname</code>.
     * {@code path == null} renders the roots list; path "jb" renders the
     * registered books list.
     */
    private static void showDirectory(String path, String fname) {
        if (path == null) {
            fm.setTitle(Strings.rootsTitle);
        } else if (path == "jb") {
            currentPath = path;

            BookReaderMidlet.updateBookList(true, fname);
            // Inserting ".." at row 0 shifts every book down by one; resolveEntry undoes this with
            // selected - 1.
            fm.insert(0, "..", iconFolder); // "..", folder
            fm.setTitle(Strings.registeredBooks);

            if (fm.size() > 1) {
                fm.setSelectedIndex(1, true);
            }
            return;
        } else {
            fm.setTitle(path);
        }
        newSelectedPath = fname;
        showLoading(path);
    }

    /**
     * Populates the list UI for the directory at <code>fname</code>: adds a
     * ".." entry, lists sub-folders followed by files (FB2, TXT, other), and
     * optionally annotates each entry with its size or reading state as configured
     * via the <code>listexinfo</code> / <code>fs_showsizes</code> preferences.
     */
    private static void fillDirectoryView(String fname, String curPath) throws IOException {
        boolean curPathFound = false;
        String[] l = listEntries(fname);

        int pos = 0;
        if (fname != null) {
            BookReaderMidlet.setListItem(pos++, "..", iconFolder); // "..", folder
        }

        // do not display non-text files when the "Show textfiles only" option is set
        boolean textOnly = BookReaderMidlet.getProperty("fs_txtonly") != null;

        final boolean page_counter = BookReaderMidlet.getProperty("listexinfo") != null,
                show_size = BookReaderMidlet.getProperty("fs_showsizes") != null;

        final String prefix = "file.";

        // 0 means no extra info; 1 means reading labels for started books; 2 means labels, or file
        // sizes for the rest. fs_showsizes has no effect unless listexinfo is also set.
        int append_info = 0;
        if (page_counter) {
            if (show_size) {
                append_info = 2;
            } else {
                append_info = 1;
            }
        }

        // Two passes over the same entries: c == 0 takes folders (names ending in "/"), c == 1
        // takes files, so folders are listed first.
        for (int c = 0; c < 2; c++) {
            for (int i = 0; i < l.length; i++) {
                String s = l[i];
                if ((c == 0) == s.endsWith("/")) {
                    Image staticIcon = iconFolder;
                    if (c != 0) { // файл а не папка
                        if (s.toLowerCase().endsWith(".fb2")) {
                            staticIcon = iconFB2;
                            if (append_info == 2) {
                                s = s + "\n " + BookReaderMidlet.formatSize(FileUtil.getFileSize(fname + s));
                            }
                        } else {
                            boolean isText = s.toLowerCase().endsWith(".txt");
                            if (isText || !textOnly) {
                                String fileId = BookReaderMidlet.getProperty(prefix + fname + s);
                                int pg = fileId == null ? 0 : BookReaderMidlet.readingState(fileId);
                                if (append_info == 1) {
                                    if (pg != 0) {
                                        s = BookReaderMidlet.bookLabel(fileId, s, true);
                                    }
                                } else if (append_info == 2) {
                                    if (pg != 0) {
                                        s = BookReaderMidlet.bookLabel(fileId, s, true);
                                    } else {
                                        s = s + "\n " + BookReaderMidlet.formatSize(FileUtil.getFileSize(fname + s));
                                    }
                                }

                                // A file that is not .txt and has no reading state gets the
                                // no-pages icon. Such files are listed only when the text-only
                                // option is off.
                                if (isText || pg != 0) {
                                    staticIcon = iconFor(pg);
                                } else {
                                    staticIcon = iconNoPages;
                                }
                            } else { // пропускаем файл, если стоит галка "показывать только текстовые"
                                continue;
                            }
                        }
                    }
                    // Rows are overwritten in place rather than cleared first; rows left over from
                    // a longer previous listing are removed after the loops.
                    BookReaderMidlet.setListItem(pos, s, staticIcon);

                    // Compare the raw entry name, because s may already carry an appended size or
                    // reading label.
                    if (!curPathFound && l[i].equals(curPath)) {
                        curPathFound = true;
                        fm.setSelectedIndex(pos, true);
                    }

                    pos++;
                }
            } // for
        }
        if (!curPathFound) {
            // Default selection is the first real entry after "..", or row 0 when there is none.
            fm.setSelectedIndex((pos > 1 && fm.getString(0).equals("..")) ? 1 : 0, true);
        }
        while (pos < fm.size()) {
            fm.delete(pos);
        }
    }

    /** Returns the icon matching an "untouched / touched / complete" reading state. */
    public static Image iconFor(int pageCount) {
        Image ico;
        if (pageCount == 0) {
            ico = iconOtherFile;
        } else {
            if (pageCount == 1) {
                ico = iconPartial;
            } else {
                ico = iconDone;
            }
        }
        return ico;
    }

    /**
     * Returns the book id for the selected entry: the list position in the
     * registered books list, {@code null} after showing the FB2 options for
     * .fb2 files, otherwise the id of the registered text file.
     */
    private static String resolveEntry(String fname) throws IOException {
        int selected = fm.getSelectedIndex();
        String ret;
        if ("jb".equals(currentPath)) {
            // Row 0 of the registered books list is "..", so row k holds book id k - 1.
            ret = Integer.toString(selected - 1);
        } else if (fname.toLowerCase().endsWith(".fb2")) {
            ret = null;
            // The FB2 dialog continues through commandAction; null tells the caller there is
            // nothing to open yet.
            askFb2Options(fname);
        } else {
            ret = registerFile(fname);
        }
        return ret;
    }

    /** Resets the stored position of a book when the size of its file has changed. */
    public static void refreshBookSize(String prefix, String fname) {
        try {
            int size = FileUtil.getFileSize(fname);
            // The default of -1 forces a reset when no total is stored. After a reset, "to" is the
            // new size and the reading positions and completion flag are cleared. An IOException
            // leaves the record untouched.
            if (BookReaderMidlet.getIntProperty(prefix + "total", -1) != size) {
                BookReaderMidlet.setIntProperty(prefix + "total", size);
                BookReaderMidlet.setIntProperty(prefix + "to", size);
                BookReaderMidlet.setProperty(prefix + "pos", null);
                BookReaderMidlet.setProperty(prefix + "maxpos", null);
                BookReaderMidlet.setProperty(prefix + "complete", null);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Returns the book id of <code>fname</code>, registering the file as a new
     * book first when needed. A sibling <code>.props</code> file supplies the
     * book properties; a <code>.props</code> file itself is imported as a book list.
     */
    private static String registerFile(String fname) throws IOException {
        String id = BookReaderMidlet.getProperty("file." + fname);
        if (id == null) {
            int dot = fname.lastIndexOf('.');
            // The label is the file name without directory or extension: "/e:/b/War.txt" gives
            // "War", and a name with no dot after its last slash keeps its whole tail.
            String label = fname.substring(fname.lastIndexOf('/') + 1, dot <= fname.lastIndexOf('/') ? fname.length() : dot);
            id = Integer.toString(BookReaderMidlet.freeBookIndex());
            String propsName = replaceExtension(fname, null, "props");
            // The name comes back unchanged only when it already ends in ".props" exactly. Such a
            // file is imported as a book list and not registered as a book.
            if (propsName.equals(fname)) {
                return importListFile(propsName);
            }
            if (propsName != null && fileExists(propsName)) {
                // Each line of the sibling file gets the new id as prefix, so "total=5" is stored
                // as "7.total=5" for id 7.
                loadProps(updateProps(FileUtil.readText(propsName), id));
            } else {
                int size = FileUtil.getFileSize(fname);
                BookReaderMidlet.setIntProperty(id + ".total", size);
                BookReaderMidlet.setProperty(id + ".label", label);
                // Every record needs an "<id>.0" key: clearCached and buildFileList walk ids from
                // 0 and stop at the first id missing it.
                BookReaderMidlet.setProperty(id + ".0", "0:-");
            }
            BookReaderMidlet.setIntProperty(id + ".from", 0);
            BookReaderMidlet.setProperty(id + ".to", BookReaderMidlet.getProperty(id + ".total"));
            BookReaderMidlet.setProperty(id + ".file", fname);
            // Reverse map from full path to id, read by findFileIndex and fillDirectoryView.
            BookReaderMidlet.setProperty("file." + fname, id);
        }
        return id;
    }

    /** Imports <code>fname</code> when it is a book list file; returns "ACTION_UPDATEBOOKLIST" on success, else {@code null}. */
    private static String importListFile(String fname) {
        String ret = null;
        try {
            String text = FileUtil.readText(fname);
            int eol;
            // The first line must be "TCBRFormat=" followed by a value starting with "filelist",
            // which is the form buildFileList writes. Any read error leaves the result null.
            if (text.startsWith("TCBRFormat=") && (eol = text.indexOf('\n')) > -1
                    && text.substring("TCBRFormat=".length(), eol).startsWith("filelist")) {
                importBooks(text, false);
                ret = "ACTION_UPDATEBOOKLIST";
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Handles a command on the file list: refreshes the view, navigates up/down
     * with ".." rows and folders, or returns the id of a text file (or registered
     * book) to open. Pops up the FB2-option dialog for .fb2 picks.
     */
    public static String handleCommand(Command c) {
        String retValue = null;
        if (c == BookReaderMidlet.refreshCommand) {
            if (currentPath == null) {
                roots = null;
                ensureFSRoots();
                showDirectory(null, null);
            } else {
                // firstLine drops the size or label line appended to the row, so the name matches
                // the raw entry.
                String selection = firstLine(fm.getString(fm.getSelectedIndex()));
                showDirectory(currentPath, selection);
            }
        } else {
            try {
                int selected = fm.getSelectedIndex();
                String nextDir = null, selectedPath = null, fname = firstLine(fm.getString(selected));

                if (fname.equals("..")) {
                    if (currentPath == null) {
                        // ".." on the roots list returns "" to the caller.
                        retValue = "";
                    } else {
                        // Search from before any trailing slash, so the parent is found. For
                        // example, "/e:/books/sci/" gives i = 9: nextDir is "/e:/books/" and
                        // "sci/" stays selected. If the slash is at index 0 or missing, the roots
                        // list is shown instead.
                        int i = currentPath.lastIndexOf('/', currentPath.length() - (currentPath.endsWith("/") ? 2 : 1));
                        if (currentPath == "jb" || i <= 0 || i == currentPath.length() - 1) {
                            nextDir = null;
                            selectedPath = (currentPath == "jb" ? Strings.registeredBooks : currentPath);
                        } else {
                            selectedPath = currentPath.substring(i + 1);
                            nextDir = currentPath.substring(0, i + 1);
                        }
                        showDirectory(nextDir, selectedPath);
                    }
                } else if (showRegistered && currentPath == null && fname.equals(Strings.registeredBooks)) {
                    showDirectory("jb", null);
                } else {
                    // Root entries are already full paths, so nothing is prefixed at the roots
                    // level.
                    fname = (currentPath == null ? "" : currentPath) + fname;
                    if (fname.endsWith("/")) {
                        showDirectory(fname, null);
                    } else {
                        retValue = resolveEntry(fname);
                    }
                }
            } catch (Exception e) {
                showError("FM.processItem", e, fm);
                retValue = null;
            }
        }
        return retValue;
    }

    /** Shows an error alert titled <code>title</code> with the last file action and, if given, <code>e</code>. */
    private static void showError(String title, Exception e, Displayable backTo) {
        Alert alert = new Alert(title,
                e == null ? FileUtil.lastAction : FileUtil.lastAction + "\n" + e.toString(), null,
                AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // Both are shown in turn, after any screen the worker's caller asked for (the loading form).
        BookReaderMidlet.display.setCurrent(backTo);
        BookReaderMidlet.display.setCurrent(alert);
    }

    /** Returns the list of entries in <code>dirPath</code>, or the browser roots when {@code dirPath == null}. */
    private static String[] listEntries(String dirPath) throws IOException {
        String[] l;
        if (dirPath == null) {
            l = roots;
        } else {
            l = FileUtil.listDir(dirPath);
        }
        return l;
    }

    /**
     * Replaces bytes in-place through the <code>/charreplace</code> lookup
     * table when that resource is present.
     */
    public static void translateChars(byte buffer[], int off, int len) {
        if (!charTranslateLoaded) {
            charTranslate = null;
            charTranslateLoaded = true;
            try {
                // Loaded at most once; if the resource is missing, charTranslate stays null and
                // translation does nothing, with no retry.
                InputStream _c = BookReaderMidlet.instance.getClass().getResourceAsStream("/charreplace");
                if (_c != null) {
                    charTranslate = new byte[256];
                    _c.read(charTranslate);
                    _c.close();
                }
            } catch (IOException e) {
            }
        }
        if (charTranslate != null) {
            for (int i = off; len > 0; len--, i++) {
                // The mask turns the signed byte into an index from 0 to 255.
                buffer[i] = charTranslate[0xff & buffer[i]];
            }
        }
    }

    /** Returns {@code true} when a file exists at <code>path</code>. */
    private static boolean fileExists(String path) throws IOException {
        return FileUtil.exists(path);
    }

    /** Unregisters books according to <code>mode</code> and renumbers the remaining records; returns {@code false} on failure. */
    public static boolean clearCached(int mode) {
        boolean ok = true;
        try {
            final String lasttext = BookReaderMidlet.getProperty("lasttext");
            // lasttext holds an id with its trailing dot, such as "3.", so this reads the "3.file"
            // key.
            final String lastFile = (lasttext == null ? null : BookReaderMidlet.getProperty(lasttext + "file"));
            // Mode 22 needs a last-read book; without one nothing is changed.
            if (lastFile == null && mode == 22) {
                return false;
            }

            // Unless this is set, the last-read book is protected from deletion below.
            final boolean purgeLastRead = (mode == 21 || mode == 22 || BookReaderMidlet.getProperty("fs_purgecurrent") != null);
            int movePos = 0;
            int i = 0;
            // Surviving records are shifted down to movePos so ids stay contiguous from 0. Every
            // loop over records stops at the first id without a ".0" key, so a gap would hide all
            // later books.
            for (; BookReaderMidlet.getProperty(i + ".0") != null; i++) {
                String fref = Integer.toString(i);
                String fn = BookReaderMidlet.getProperty(fref + ".file");
                if (fn == null) {
                    if (movePos != i) {
                        BookReaderMidlet.moveProps(fref + ".", Integer.toString(movePos) + ".");
                        BookReaderMidlet.setIntProperty("file." + fn, movePos);
                    }
                    movePos++;
                } else {
                    // A record is kept only when all of these hold: the mode is not 19 and the
                    // stored total is above zero; in mode 22 it is not the last-read book; in mode
                    // 21 its file still exists; in mode 20 it has no "complete" flag.
                    boolean delete = !((mode != 19 && BookReaderMidlet.getIntProperty(fref + ".total", -1) > 0)
                            && (mode != 22 || !fn.equals(lastFile))
                            && (mode != 21 || fileExists(fn)
                    ) && (mode != 20 || BookReaderMidlet.getProperty(fref + ".complete") == null));

                    if (delete && !purgeLastRead && fn.equals(lastFile)) {
                        delete = false;
                    }

                    if (delete) {
                        // unregister the book
                        BookReaderMidlet.setProperty("file." + fn, null);
                        BookReaderMidlet.moveProps(fref + ".", null); // strip record
                    } else {
                        if (movePos != i) { // there was a deleted item before
                            BookReaderMidlet.moveProps(fref + ".", Integer.toString(movePos) + ".");
                            // The path-to-id map must follow the record to its new id.
                            BookReaderMidlet.setIntProperty("file." + fn, movePos);
                        }
                        movePos++;
                    }

                }
            }

            if (lastFile != null) {
                // The last-read pointer is rebuilt from the path-to-id map after renumbering and
                // stored as "<id>." to match the lasttext + "file" lookup above. If the book is
                // gone, the value -1 clears it.
                final int lastId = findFileIndex(lastFile);
                BookReaderMidlet.setProperty("lasttext", lastId == -1 ? null : lastId + ".");
            } // else -- there's no "lasttext" anyway

        } catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /** Presents the FB2-conversion options form. */
    private static void askFb2Options(String fname) {
        ChoiceGroup cg = new ChoiceGroup("FB2 options", Choice.MULTIPLE,
                new String[]{
                        MenuRenderer.itemText(30),
                        MenuRenderer.itemText(31),
                        MenuRenderer.itemText(32),
                        MenuRenderer.itemText(33),
                }, null);
        // Box order matches the bits set in commandAction: 0 gives 4, 1 gives 1, 2 gives 2 and 3
        // gives 8.
        cg.setSelectedIndex(0, BookReaderMidlet.getProperty("fb2_delsrc") != null);
        cg.setSelectedIndex(1, BookReaderMidlet.getProperty("fb2_u8local") != null);
        cg.setSelectedIndex(2, BookReaderMidlet.getProperty("fb2_u16local") != null);
        cg.setSelectedIndex(3, BookReaderMidlet.getProperty("fb2_extrpict") != null);

        Form form = new Form(Strings.fb2Title, new Item[]{cg});
        form.addCommand(BookReaderMidlet.okCommand);
        form.addCommand(BookReaderMidlet.backCommand);
        form.setCommandListener(instance);
        BookReaderMidlet.display.setCurrent(form);
        // run() case 2 converts the file named here.
        newPath = fname;

        // With fb2_noask set, the stored options are used at once, as if OK had been pressed.
        if (BookReaderMidlet.getProperty("fb2_noask") != null) {
            instance.commandAction(BookReaderMidlet.okCommand, form);
        }
    }


    /**
     * File-manager command dispatcher: deletes a file once the confirmation
     * form is accepted, shows that form for the selected file, starts the FB2
     * conversion with the selected options, or cancels.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == BookReaderMidlet.deleteCommand) {
            if (d instanceof Form) {
                // The commands are removed so the confirmation cannot start a second delete while
                // the worker runs.
                d.removeCommand(BookReaderMidlet.deleteCommand);
                d.removeCommand(BookReaderMidlet.backCommand);
                // delete file
                newPath = ((StringItem) ((Form) d).get(0)).getText();

                action = 3; // delete
                Thread t = new Thread(instance);
                t.start();
            } else if (!"jb".equals(currentPath)) { // not registered books list mode
                String fname = firstLine(fm.getString(fm.getSelectedIndex()));
                // Row 0 of a directory view is ".."; names ending in "/" are folders.
                if (fm.getSelectedIndex() > 0 && !fname.endsWith("/")) { // не обрабатываем папки
                    Form f = new Form(Strings.deleteTitle);
                    f.append(currentPath + fname);
                    f.addCommand(BookReaderMidlet.deleteCommand);
                    f.addCommand(BookReaderMidlet.backCommand);
                    f.setCommandListener(instance);
                    BookReaderMidlet.display.setCurrent(f);
                }
            }
        } else if (c == BookReaderMidlet.okCommand) {
            fb2options = 0;
            Form f = (Form) d;

            // The group is removed once read, and a non-interactive Gauge takes its place while
            // converting.
            final int gIndex = BookReaderMidlet.findItem(f, "javax.microedition.lcdui.ChoiceGroup");
            if (gIndex != -1) {
                ChoiceGroup cg = (ChoiceGroup) f.get(gIndex);
                if (cg.isSelected(0)) {
                    fb2options |= 4;  // remove src
                }
                if (cg.isSelected(1)) {
                    fb2options |= 1;  // u8local
                }
                if (cg.isSelected(2)) {
                    fb2options |= 2;  // u16local
                }
                if (cg.isSelected(3)) {
                    fb2options |= 8;  // bin
                }
                f.delete(gIndex);
            }

            f.append(new Gauge(null, false, 1, 0));
            f.removeCommand(BookReaderMidlet.okCommand);

            action = 2; // convert fb2
            Thread t = new Thread(instance);
            t.start();
        } else if (c == BookReaderMidlet.backCommand) {
            // fb2conv is non-null only while convertFb2 runs, so Back cancels a running conversion
            // and otherwise returns to the list.
            if (fb2conv != null) {
                fb2conv.stop();
            } else {
                BookReaderMidlet.display.setCurrent(fm);
            }
        }
    }

    /** Prepends <code>prefix</code> to every non-empty line of <code>s</code> (("1.page=10\n", "42.") -> "42.1.page=10\n"). */
    private static String updateProps(String s, String prefix) {
        StringBuffer newProps = new StringBuffer();
        int start = -1, end;
        do {
            // Starting at -1 lets the first line be handled like the rest. Empty lines are
            // skipped, and a final line without a newline still gets one.
            end = s.indexOf('\n', start + 1);
            if (end == -1) {
                end = s.length();
            }
            if (end != start + 1) {
                newProps.append(prefix).append(s.substring(start + 1, end)).append('\n');
            }
            start = end;
        } while (start < s.length());
        return newProps.toString();
    }

    /** Stores each <code>key=value</code> line of <code>props</code> as a property. */
    private static void loadProps(String props) throws IOException {
        int start = 0, end, i;
        // Only lines ending in '\n' are stored, so a final unterminated line is ignored. Lines
        // shorter than three characters are skipped, and both key and value must be non-empty.
        while ((end = props.indexOf('\n', start)) != -1) {
            if (end - start > 2) {
                i = props.indexOf('=', start);
                // Also rejects an '=' found only on a later line, since then i is at or beyond
                // end.
                if (i > start && i < end - 1) {
                    String key = props.substring(start, i);
                    String value = props.substring(i + 1, end);
                    BookReaderMidlet.setProperty(key, value);
                }
            }
            start = end + 1;
        }
    }

    /** Swaps the extension of <code>fname</code> (optionally gated by <code>ext2</code>) with <code>ext1</code>, or appends the new one. */
    public static String replaceExtension(String fname, String ext2, String ext1) {
        int i = fname.lastIndexOf('.');
        int s = fname.lastIndexOf('/');
        // ("a/b.fb2", null, "txt") gives "a/b.txt" and ("a/b", null, "txt") gives "a/b.txt". A
        // name with no slash and no dot, or with an extension that does not match ext2, is
        // returned unchanged.
        if (i > s && (ext2 == null || fname.substring(i + 1).toLowerCase().equals(ext2.toLowerCase()))) {
            fname = fname.substring(0, i + 1) + ext1;
        } else if (i < s) {
            fname += '.' + ext1;
        }
        return fname;
    }

    /** Converts an FB2 book to a text file (plus props and optionally bin files) and returns the text file name. */
    private static String convertFb2(String fname) throws IOException, IllegalStateException {
        final String origFname = fname;
        fname = replaceExtension(fname, null, "txt");
        OutputStream os = null, os1 = null;
        InputStream is = null;
        FileConnection src = null, dst = null, conn1 = null;

        boolean delsrc = (fb2options & 4) != 0;
        try {
            fb2conv = new BookParser();

            FileUtil.lastAction = "convertFb2: <" + origFname;
            // The second argument is true only when the source is to be deleted afterwards; the
            // delete action in run() also passes true.
            src = FileUtil.openConnection(origFname, delsrc);
            is = src.openInputStream();

            FileUtil.lastAction = "convertFb2: >" + fname;
            dst = FileUtil.openForWrite(fname);
            os = dst.openOutputStream();

            if ((fb2options & 8) != 0) {
                FileUtil.lastAction = "convertFb2: open bin for " + fname;

                conn1 = FileUtil.openForWrite(replaceExtension(fname, null, "bin"));
                os1 = conn1.openOutputStream();
            }

            FileUtil.lastAction = "convertFb2: " + origFname + "->" + fname;

            fb2conv.parse(is, os, os1, FileUtil.getFileSize(origFname), fb2options);

            // The props file is named from the source, but it shares its stem with the .txt
            // output, so registerFile finds it as the sibling .props of the text file.
            FileUtil.writeFile(replaceExtension(origFname, null, "props"), fb2conv.output.toString(), null);

        } catch (IllegalStateException e) {
            // IllegalStateException is passed through unchanged, and every other non-IO exception
            // is wrapped, so callers only handle these two types.
            delsrc = false; // a stopped or failed conversion keeps its source
            throw e;
        } catch (Exception e) {
            delsrc = false;
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException(e.getMessage());
        } finally {
            // Cleared before closing, so a Back press from now on returns to the list instead of
            // calling stop on a finished converter.
            fb2conv = null;

            if (delsrc) {
                // clear source file
                src.delete();
            } else {
                try {
                    is.close();
                } catch (Exception e2) {
                }
            }

            try {
                os.close();
            } catch (Exception e2) {
            }
            try {
                src.close();
            } catch (Exception e2) {
            }
            try {
                dst.close();
            } catch (Exception e2) {
            }

            if (conn1 != null) {
                try {
                    os1.close();
                } catch (Exception e2) {
                }
                try {
                    conn1.close();
                } catch (Exception e2) {
                }
            }

        }

        return fname;
    }

    /** Returns the text after the first ':' up to the next ',' (or the end). */
    public static String paramValue(String paramLine) {
        int s = paramLine.indexOf(':');
        // "a:b,c" gives "b"; with no ':' the text starts at index 0, so "abc" stays "abc".
        int e = paramLine.indexOf(',', s + 1);
        paramLine = paramLine.substring(s + 1, e > -1 ? e : paramLine.length());
        return paramLine;
    }

    /** Loads the 256-char map matching charset <code>enc</code>; a {@code null} argument only fills {@link #encodingList}. */
    public static char[] loadEncoding(String enc) {
        if (enc == null && encodingList != null) {
            return null; // already loaded
        }
        // Null when the list was built on an earlier call, so the list is only built once.
        StringBuffer _encodings = (encodingList == null ? new StringBuffer("\n") : null);
        InputStream _enc = null;
        char[] _d = null;
        try {
            _enc = BookReaderMidlet.instance.getClass().getResourceAsStream("/encodings.jdat");
            DataInputStream _edata = new DataInputStream(_enc);
            if (enc != null) {
                // Commas on both sides make the alias match whole items only, so "12" does not
                // match "125".
                enc = ("," + enc + ",");
            }
            // Each entry is a UTF name of the form "label:alias,alias" followed by 128 two-byte
            // chars; an empty name ends the data. Read errors are swallowed, and whatever was
            // found is kept.
            for (String _ecname = _edata.readUTF(); _ecname.length() != 0; _ecname = _edata.readUTF()) {
                if (_encodings != null) {
                    _encodings.append(_ecname).append('\n');
                }

                final int i = _ecname.indexOf(':');
                if (_d == null && enc != null
                && ("," + _ecname.substring(i + 1) + ",").indexOf(enc) != -1) {
                    _d = new char[256];
                    System.arraycopy(CharTables.lowerHalf, 0, _d, 0, 128);

                    for (int j = 0; j < 128; j++) {
                        _d[j + 128] = _edata.readChar(); // read two bytes;
                    }
                    if (_encodings == null) {
                        // When the list is already known, reading can stop at the first match.
                        break; // already know encodings
                    }
                    // keep reading
                } else {
                    _edata.skipBytes(256);
                }
            }
        } catch (Exception e) {
        } finally {
            if (_enc != null) {
                try {
                    _enc.close();
                } catch (Exception e2) {
                }
            }
        }
        if (_encodings != null) {
            // The list starts with '\n' and ends each name with '\n'; fillEncodingList relies on
            // this by starting at index 1.
            encodingList = _encodings.toString();
        }
        return _d;
    }

    /** Appends the known encodings to the main list and selects the one matching <code>encCurrent</code>. */
    public static void fillEncodingList(String encCurrent) {
        loadEncoding(null);
        int s = 1, e;
        while ((e = encodingList.indexOf('\n', s)) != -1) {
            String ecname = encodingList.substring(s, e);
            BookReaderMidlet.list.append(ecname, null);
            if (encCurrent != null && ("," + ecname.substring(ecname.indexOf(':') + 1) + ",").indexOf("," + encCurrent + ",") != -1) {
                BookReaderMidlet.list.setSelectedIndex(BookReaderMidlet.list.size() - 1, true);
                // Cleared so only the first matching entry is selected.
                encCurrent = null;
            }
            s = e + 1;
        }
    }



    /** Returns the book id registered for <code>fname</code>, or -1 when there is none. */
    private static int findFileIndex(String fname) {
        return BookReaderMidlet.getIntProperty("file." + fname, -1);
    }

    /** Collects the rest of every line of <code>f</code> that starts with <code>fname</code>. Returns {@code null} if there is none. */
    private static String extractSection(String fname, String f) {
        // A match needs a preceding '\n', so a line at the very start of f is never found. For
        // "\n0.file=/a.txt\n0.total=5\n" with "0.", the result is "\nfile=/a.txt\ntotal=5\n".
        final String find = "\n" + fname;
        int p, p1 = 0;
        StringBuffer q = null;
        while ((p = f.indexOf(find, p1)) != -1) {
            if (q == null) {
                q = new StringBuffer();
                q.append('\n');
            }
            // find entry (end of string)
            p1 = f.indexOf('\n', p + 1);
            q.append(f.substring(p + find.length(), p1 >= 0 ? p1 : f.length())).append('\n');
            if (p1 < 0) {
                break;
            }
        }
        if (q == null) {
            return null;
        } else {
            return q.toString();
        }
    }

    /** Registers the books of a book list (given as text, or as a file name when <code>isFile</code>); returns the number of newly registered books. */
    private static int importBooks(String f, boolean isFile) {
        int imported = 0;
        try {
            if (isFile) {
                f = FileUtil.readText(f);
            }
            // List sections are read as 0, 1, 2, … until the first missing one. New ids start at
            // the first free index, and books already registered or whose file is missing are
            // skipped.
            for (int i = BookReaderMidlet.freeBookIndex(), n = 0; ; n++) {
                String section = extractSection(n + ".", f);
                if (section == null) {
                    break;
                }
                int p;
                if ((p = section.indexOf("\nfile=")) > -1) {
                    int p1 = section.indexOf('\n', p + 6);
                    String fname = section.substring(p + /*\nfile=*/6, p1 >= 0 ? p1 : section.length());
                    if (findFileIndex(fname) == -1 && fileExists(fname)) {
                        loadProps(updateProps(section, i + "."));
                        BookReaderMidlet.setIntProperty("file." + fname, i);
                        i++;
                        imported++;
                    }
                }
            }
        } catch (Exception e) {
        }
        return imported;
    }

    /** Writes every registered book into a book list file at <code>fname</code>; returns "NO_BOOKS" when there are none, or an error text. */
    public static String buildFileList(String fname) {
        String retStatus = null;
        try {
            int n = 0;
            StringBuffer sb = new StringBuffer();
            String f = BookReaderMidlet.settingsText;
            for (int i = 0; BookReaderMidlet.getProperty(i + ".0") != null; i++) {
                final String s = i + ".";
                if (BookReaderMidlet.getProperty(s + "file") != null) {
                    final String find = "\n" + s;

                    int p = 0, p1, l = find.length();
                    while ((p = f.indexOf(find, p)) != -1) {
                        p1 = f.indexOf('\n', p + 1);
                        // Record ids are renumbered in order: "\n3.file=x\n" becomes "0.file=x\n"
                        // when it is the first book with a file.
                        sb.append(n + "").append(f.substring(p + l - 1, p1 + 1));
                        p = p1;
                    }
                    n++;
                }
            }
            if (sb.length() > 0) {
                sb.insert(0, "TCBRFormat=filelistv1\n");
                FileUtil.writeFile(fname, sb.toString(), null);
            } else {
                retStatus = "NO_BOOKS";
            }

        } catch (Exception e) {
            retStatus = e.toString() + " (" + fname + ")";
        }
        return retStatus;
    }

    private static String firstLine(String str) {
        int del = str.indexOf('\n');

        // A string starting with '\n' is returned whole.
        return (del > 0) ? str.substring(0, del) : str;
    }

}
