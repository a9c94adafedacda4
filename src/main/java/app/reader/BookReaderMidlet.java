package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts: loads the settings and the menu, creates the list and the reading
 * canvas, then reopens the last book or shows the library.
 * <p>
 * All settings and book records live in one text of <code>\nkey=value</code> lines, kept in a
 * RecordStore; the first start takes it from the <code>/settings.txt</code> resource.
 */
public final class BookReaderMidlet extends MIDlet {
	static BookReaderMidlet instance;
	static Display display;
	static List list;
	static RecordStore recordStore;
	static String settingsText;
	/** Lower-case map of the default 8-bit table. */
	static byte[] lowerCase;
	/** 0 registered books, 1 bookmarks, 2 file browser, 3 bookmarks to edit, 4 encodings; -1 before the first. */
	static int listMode;
	/** 1 when the select key deletes the chosen bookmark. */
	static int listAction;
	static Image loadingImage, busyImage;
	static Command okCommand, backCommand, deleteCommand, refreshCommand, selectCommand,
		openCommand, exitCommand;
	BookCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause, but the setup must run only once.
		if (instance != null) {
			return;
		}
		instance = this;
		display = Display.getDisplay(this);
		// If the store cannot be opened or read, settingsText stays null and the bundled defaults
		// are used.
		try {
			recordStore = RecordStore.openRecordStore("settings", true);
			if (recordStore.getNumRecords() > 0) {
				settingsText = new String(recordStore.getRecord(1), "UTF-8");
			}
		} catch (Exception e) {
		}
		try {
			if (settingsText == null) {
				// The leading newline lets every key, the first one included, be found as "\n" +
				// key + "=".
				settingsText = "\n" + new String(readResource("/settings.txt"), "UTF-8");
			}
			ScreenLayout.defaultChars = FileLibrary.loadEncoding("1251");
			lowerCase = new byte[256];
			String table = new String(ScreenLayout.defaultChars);
			// Each code maps to the first code in the table whose char is its lower case, or to
			// itself.
			for (int c = 0; c < 256; c++) {
				int lower = table.indexOf(Character.toLowerCase(ScreenLayout.defaultChars[c]));
				lowerCase[c] = (byte) (lower < 0 ? c : lower);
			}
			MenuRenderer.load(getClass().getResourceAsStream("/menu.dat"));
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		loadingImage = loadImage("/loading.png");
		busyImage = loadImage("/busy.png");
		okCommand = new Command(Strings.ok, Command.OK, 1);
		backCommand = new Command(Strings.back, Command.BACK, 2);
		deleteCommand = new Command(Strings.delete, Command.SCREEN, 3);
		refreshCommand = new Command(Strings.refresh, Command.SCREEN, 4);
		selectCommand = new Command(Strings.select, Command.ITEM, 1);
		openCommand = new Command(Strings.open, Command.SCREEN, 1);
		exitCommand = new Command(Strings.exit, Command.EXIT, 5);
		list = new List("", List.IMPLICIT);
		listMode = -1; // no commands yet
		list.setSelectCommand(selectCommand);
		canvas = new BookCanvas();
		list.setCommandListener(canvas);
		String last = getProperty("lasttext");
		// A null from openBook means the last book could not be reopened.
		if (last != null && canvas.openBook(last) != null) {
			display.setCurrent(canvas);
		} else {
			showLibrary();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The store is closed here, so no settings can be written after this call.
		saveSettings(true);
	}

	private static byte[] readResource(String name) throws Exception {
		InputStream in = instance.getClass().getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The loop stops at 0 as well as at -1.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	public void showLibrary() {
		FileLibrary.showDir(null);
	}

	/** Writes the settings to the record store; a null text (reset) removes them. */
	static void saveSettings(boolean close) {
		try {
			if (settingsText == null) {
				// The whole store goes, so the next start is a first start and adds record 1 again.
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore("settings");
				return;
			}
			byte[] data = settingsText.getBytes("UTF-8");
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			if (close) {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	static void exitApp() {
		// A null text means a reset, so the canvas state is not written back into it.
		if (settingsText != null) {
			instance.canvas.saveState();
		}
		saveSettings(true);
		instance.notifyDestroyed();
	}

	/**
	 * Every line, the last one too, ends in '\n', and no value may contain one. For example, in
	 * "\na=1\nb=2\n" the key b starts at 4, its value at 7, and it ends at the '\n' at 8, giving
	 * "2".
	 */
	static String getProperty(String key) {
		int start = settingsText.indexOf("\n" + key + "=");
		if (start < 0) {
			return null;
		}
		start += key.length() + 2;
		return settingsText.substring(start, settingsText.indexOf('\n', start));
	}

	static void setProperty(String key, String value) {
		int start = settingsText.indexOf("\n" + key + "=");
		StringBuffer sb = new StringBuffer(settingsText);
		if (start >= 0) {
			// The newline before the key is kept, and the line's own '\n' goes with it. The new
			// line is appended, so a key that is set again moves to the end of the text.
			sb.delete(start + 1, settingsText.indexOf('\n', start + 1) + 1);
		}
		if (value != null) {
			sb.append(key).append('=').append(value).append('\n');
		}
		settingsText = sb.toString();
	}

	/** Sets an on/off key to "t", or clears it when it is set. */
	static void toggleProperty(String key) {
		setProperty(key, getProperty(key) == null ? "t" : null);
	}

	static int getIntProperty(String key, int defaultValue) {
		return toInt(getProperty(key), defaultValue);
	}

	static void setIntProperty(String key, int value) {
		setProperty(key, Integer.toString(value));
	}

	static int toInt(String s, int defaultValue) {
		try {
			// A null or unparsable value throws here and yields the default.
			return Integer.parseInt(s);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Returns the first key that starts with <code>prefix</code>, or null. */
	static String findKey(String prefix) {
		// The key ends at the first '=' after it.
		int start = settingsText.indexOf("\n" + prefix);
		return start < 0 ? null
			: settingsText.substring(start + 1, settingsText.indexOf('=', start));
	}

	/** Renames every key under <code>from</code> to <code>to</code>; a null <code>to</code> removes them. */
	static void moveProps(String from, String to) {
		String key;
		// Each pass removes the key it found, which ends the loop. to must not begin with from, or
		// the renamed key is found again.
		while ((key = findKey(from)) != null) {
			String value = getProperty(key);
			setProperty(key, null);
			if (to != null) {
				setProperty(to + key.substring(from.length()), value);
			}
		}
	}

	static int freeBookIndex() {
		int i = 0;
		// Book i is registered when "i.0" exists, and the first gap in the numbers is the free
		// index.
		while (getProperty(i + ".0") != null) {
			i++;
		}
		return i;
	}

	/** 0 not opened, 1 started, 2 read to the end. */
	static int readingState(String id) {
		return getProperty(id + ".complete") != null ? 2 : (getProperty(id + ".pos") != null ? 1 : 0);
	}

	/** The book's label and the share read; with <code>withName</code>, under the file name. */
	static String bookLabel(String id, String name, boolean withName) {
		String label = getProperty(id + ".label");
		int to = getIntProperty(id + ".to", 0);
		String text = (label == null ? name : label) + " "
			+ (to > 0 ? (int) ((long) getIntProperty(id + ".maxpos", 0) * 100 / to) : 0) + "%";
		return withName ? name + "\n " + text : text;
	}

	static String formatNumber(int n) {
		StringBuffer sb = new StringBuffer(Integer.toString(n));
		// Spaces go every 3 digits from the right, never before the first digit. For example,
		// 1234567 gives "1 234 567" and -123456 gives "-123 456".
		for (int i = sb.length() - 3; i > (n < 0 ? 1 : 0); i -= 3) {
			sb.insert(i, ' ');
		}
		return sb.toString();
	}

	static String formatSize(int size) {
		if (size < 1024) {
			return size + " B";
		} else if (size < 1024 * 1024) {
			return (size >> 10) + " KB";
		}
		// These are tenths of a megabyte. For example, 1572864 gives 1 + (524288 * 10 >> 20) =
		// "1.5 MB".
		return (size >> 20) + "." + ((size & 0xFFFFF) * 10 >> 20) + " MB";
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** Index of the first item of <code>form</code> of the class named, or -1. */
	static int findItem(Form form, String className) {
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i).getClass().getName().equals(className)) {
				return i;
			}
		}
		return -1;
	}

	static void showList(int mode) {
		// The commands change only with the mode: the file browser's worker shows the list again while
		// the event thread may still be showing it.
		if (mode != listMode) {
			list.removeCommand(openCommand);
			list.removeCommand(refreshCommand);
			list.removeCommand(deleteCommand);
			list.addCommand(backCommand);
			list.addCommand(exitCommand);
			if (mode == 2) {
				list.addCommand(refreshCommand);
				list.addCommand(deleteCommand);
			} else {
				list.addCommand(openCommand);
			}
		}
		listMode = mode;
		listAction = 0;
		display.setCurrent(list);
	}

	static void setListItem(int index, String text, Image image) {
		// Existing rows are overwritten and new ones appended; the callers trim the rest
		// afterwards.
		if (index < list.size()) {
			list.set(index, text, image);
		} else {
			list.append(text, image);
		}
	}

	static void clearList() {
		list.deleteAll();
	}

	private static void trimList(int size) {
		while (list.size() > size) {
			// Each delete shifts the later rows down, so the same index is deleted until the size
			// fits.
			list.delete(size);
		}
	}

	/** Lists the registered books, row i for book i, and selects <code>selected</code> (an id such as "3."). */
	static void updateBookList(boolean browser, String selected) {
		list.setTitle(Strings.registeredBooks);
		int i;
		// Like freeBookIndex, the rows stop at the first gap in the book numbers.
		for (i = 0; getProperty(i + ".0") != null; i++) {
			String id = Integer.toString(i);
			String file = getProperty(id + ".file");
			setListItem(i, bookLabel(id, file == null ? id : file.substring(file.lastIndexOf('/') + 1), false),
				browser ? FileLibrary.iconFor(readingState(id)) : null);
			if ((id + ".").equals(selected)) {
				list.setSelectedIndex(i, true);
			}
		}
		trimList(i);
	}

	static void loadBookmarks(String bookId) {
		list.setTitle(MenuRenderer.itemText(42));
		int i;
		String bookmark;
		// Bookmark n of a book is the key bookId + n, with the value "position:text". The list
		// stops at the first missing number.
		for (i = 0; (bookmark = getProperty(bookId + i)) != null; i++) {
			setListItem(i, bookmark.substring(bookmark.indexOf(':') + 1), null);
		}
		trimList(i);
		list.setSelectedIndex(0, true);
	}
}
