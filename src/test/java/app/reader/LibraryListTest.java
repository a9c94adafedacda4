/*
 * Checks the library of registered books: the book list with labels and reading percentages,
 * clean-up items 19 to 22, the library folder items, and exporting and importing the book list.
 * Some tests work the menus by keys through item. Others write registrations straight into the
 * settings with register and read them back with registered. Resetting settingsText between runs
 * gives each run the same starting records.
 */
package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The library: registered books, clean-ups 19-22, folders, the exported book list, labels. */
public class LibraryListTest {
	static final int DOWN = -2, FIRE = -5;

	static BookCanvas canvas() {
		return BookReaderMidlet.instance.canvas;
	}

	/** Runs a menu item of the Books group, its Files and Clean-up groups, or 144, by keys. */
	static void item(int id) {
		// Worked ids: 10 gives {'5', 1}, so Fire, '5', one Down, Fire; 16 gives {'5', 2, 2}; 20
		// gives {'5', 3, 1}; 144 gives {'6', 5, 5}; an id below 9 would mean no Down moves at all.
		int[] path = id == 144 ? new int[] {'6', 5, 5} : id < 14 ? new int[] {'5', id - 9}
			: new int[] {'5', id < 19 ? 2 : 3, id < 19 ? id - 14 : id - 19};
		Phone.keys(FIRE, path[0]);
		for (int i = 1; i < path.length; i++) {
			for (int n = 0; n < path[i]; n++) {
				Phone.keys(DOWN);
			}
			Phone.keys(FIRE);
		}
	}

	/**
	 * Returns the text the box offered before it was overwritten; a null text accepts that offer
	 * as it stands.
	 */
	static String box(String text) throws Exception {
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		TextBox box = (TextBox) Phone.current();
		String offered = box.getString();
		if (text != null) {
			box.setString(text);
		}
		Phone.command(BookReaderMidlet.okCommand, box);
		return offered;
	}

	static String[] books() throws Exception {
		// listMode 0 is the book list, so this waits for that list and not the file browser.
		Phone.waitFor(() -> Phone.current() == BookReaderMidlet.list && BookReaderMidlet.listMode == 0);
		return Phone.rows();
	}

	static void back() throws Exception {
		BookReaderMidlet.display.setCurrent(canvas());
		Phone.waitFor(() -> Phone.current() == canvas());
	}

	@Test
	public void listsCleansUpExportsAndImportsTheBooks() throws Exception {
		for (String name : new String[] {"c", "a", "b"}) {
			// b is short enough to read to the end, while a and c are long.
			Phone.file("e/lib/" + name + ".txt", LibraryTest.lines(name, name.equals("b") ? 30 : 300));
		}
		Phone.start();
		Phone.browser("e/");
		Phone.pick("lib/");
		LibraryTest.open("e/lib/", "c.txt");
		item(10);
		LibraryTest.open("e/lib/", "a.txt");
		Phone.keys(DOWN, DOWN);
		int position = canvas().position;
		item(10);
		LibraryTest.open("e/lib/", "b.txt");
		Phone.keys(FIRE, '1', DOWN, FIRE);
		// Down is pressed inside the wait, so the test keeps reading until book 2 reports reading
		// state 2.
		Phone.waitFor(() -> {
			Phone.keys(DOWN);
			return BookReaderMidlet.readingState("2") == 2;
		});
		item(144);
		// Item 144 first offers the file name as the label, and the second run renames the book to
		// "Bee".
		assertEquals("b", box(""));
		item(144);
		box("Bee");
		// c.txt is deleted behind the reader's back, yet its entry stays registered and listed.
		new java.io.File(Phone.root, "e/lib/c.txt").delete();
		item(9);
		assertArrayEquals(new String[] {"c 0%", "a 0%", "Bee 100%"}, books());
		Phone.pick("c");
		// Picking c, whose file is gone, does not open it, so the canvas keeps book 2.
		assertEquals("2.", canvas().bookId);
		Phone.pick("a");
		Phone.waitFor(() -> Phone.current() == canvas());
		assertEquals(position, canvas().position);

		item(14);
		// Export offers filelist.props in the book's folder.
		assertEquals("e/lib/filelist.props", box(null));
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		back();
		item(19);
		// Clean-up 19 drops c, and the remaining ids renumber so the open book becomes 0.
		assertEquals("0.", canvas().bookId);
		assertNull(BookReaderMidlet.getProperty("1.0"));
		item(10);
		// After item 10 the browser selects the current book's file.
		assertEquals("a.txt", Phone.browser("e/lib/")[BookReaderMidlet.list.getSelectedIndex()]);
		Phone.pick("filelist.props");
		assertArrayEquals(new String[] {"a 0%", "Bee 100%"}, books());

		back();
		item(16);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals(Strings.noLibraryFolder, ((Alert) Phone.current()).getString());
		back();
		item(18);
		assertEquals("e/lib", box(null));
		String folder = "e/a-library-folder-whose-path-is-longer-than-fifty-chars";
		BookReaderMidlet.setProperty("fs_libfolder", folder);
		item(17);
		// Item 17 offers the long folder path set above, and the test replaces it with e/lib.
		assertEquals(folder, box("e/lib"));
		item(16);
		Phone.browser("e/lib/");
		back();
		item(22);
		Phone.browser("e/lib/");
		// Clean-up 22 forgets the last opened book but keeps book 0's label.
		assertNull(BookReaderMidlet.getProperty("lasttext"));
		assertEquals("Bee 100%", BookReaderMidlet.bookLabel("0", "", false));
	}

	static void register(int id, String file) {
		// The minimal entries that make an id count as registered; with a file, the path-to-id
		// entry is written too.
		BookReaderMidlet.setProperty(id + ".0", "0:-");
		BookReaderMidlet.setProperty(id + ".total", "10");
		if (file != null) {
			BookReaderMidlet.setProperty(id + ".file", "e/cc/" + file);
			BookReaderMidlet.setIntProperty("file.e/cc/" + file, id);
		}
	}

	/** The files of the registered books by id, each checked against its path-to-id entry. */
	static String registered() {
		StringBuffer sb = new StringBuffer();
		// Ids are dense: the loop stops at the first id with no ".0" entry.
		for (int i = 0; BookReaderMidlet.getProperty(i + ".0") != null; i++) {
			String file = BookReaderMidlet.getProperty(i + ".file");
			assertEquals(file == null ? null : "" + i, BookReaderMidlet.getProperty("file." + file));
			// substring(5) strips "e/cc/", and "-" stands for a book without a file.
			sb.append(file == null ? "-" : file.substring(5)).append(' ');
		}
		return sb + "@" + BookReaderMidlet.getProperty("lasttext");
	}

	@Test
	public void clearCachedForgetsByModeAndRenumbersWhatStays() throws Exception {
		Phone.file("e/cc/done.txt", new byte[10]);
		Phone.file("e/cc/last.txt", new byte[10]);
		Phone.file("e/cc/kept.txt", new byte[10]);
		Phone.start();
		String settings = BookReaderMidlet.settingsText;
		// Each run gives a clean-up number, with "p" to set fs_purgecurrent, and the registry
		// expected after it; for example, "20" drops gone.txt and renumbers lasttext from 3. to 2.
		String[][] runs = {{"19", "- last.txt @1."}, {"19p", "- @null"}, {"20", "- gone.txt last.txt kept.txt @2."},
			{"21", "- done.txt last.txt kept.txt @2."}, {"22", "- done.txt gone.txt kept.txt @null"}};
		for (String[] run : runs) {
			BookReaderMidlet.settingsText = settings;
			register(0, null);
			register(1, "done.txt");
			register(2, "gone.txt");
			register(3, "last.txt");
			register(4, "kept.txt");
			BookReaderMidlet.setProperty("1.complete", "1");
			BookReaderMidlet.setProperty("lasttext", "3.");
			BookReaderMidlet.setProperty("fs_purgecurrent", run[0].endsWith("p") ? "t" : null);
			assertTrue(FileLibrary.clearCached(Integer.parseInt(run[0].substring(0, 2))));
			assertEquals(run[0], run[1], registered());
		}
	}

	@Test
	public void anExportedListBringsBackTheBooksWhoseFilesExistUnderFreeIds() throws Exception {
		Phone.file("e/cc/done.txt", new byte[10]);
		Phone.file("e/cc/kept.txt", new byte[10]);
		Phone.start();
		String settings = BookReaderMidlet.settingsText;
		// With nothing registered, export reports NO_BOOKS, and a successful export returns null.
		assertEquals("NO_BOOKS", FileLibrary.buildFileList("e/cc/filelist.props"));
		register(0, null);
		register(1, "done.txt");
		register(2, "gone.txt");
		register(3, "kept.txt");
		BookReaderMidlet.setProperty("1.label", "Done");
		BookReaderMidlet.setProperty("1.1", "5:Mark");
		assertNull(FileLibrary.buildFileList("e/cc/filelist.props"));
		BookReaderMidlet.settingsText = settings;
		// kept.txt now holds id 0, so the import must give the other books free ids: done.txt gets
		// 1, and gone.txt is skipped because its file is missing.
		register(0, "kept.txt");
		Phone.browser("e/");
		Phone.pick("cc/");
		Phone.browser("e/cc/");
		Phone.pick("filelist.props");
		assertArrayEquals(new String[] {"kept.txt 0%", "Done 0%"}, books());
		assertEquals("kept.txt done.txt @null", registered());
		// Bookmarks come back with the imported book.
		assertEquals("5:Mark", BookReaderMidlet.getProperty("1.1"));
	}

	@Test
	public void theRootsOfferTheBooksOfOldRecordsAndOpenThem() throws Exception {
		Phone.file("e/cc/kept.txt", LibraryTest.lines("K", 30));
		Phone.start();
		Phone.browser("e/");
		register(0, null);
		register(1, "kept.txt");
		// Exit and restart make the roots list come from the stored records.
		BookReaderMidlet.exitApp();
		Phone.restart();
		Phone.browser("e/");
		Phone.pick("..");
		Phone.waitFor(() -> Phone.current() == BookReaderMidlet.list && FileLibrary.currentPath == null);
		Phone.pick(Strings.registeredBooks);
		Phone.waitFor(() -> "jb".equals(FileLibrary.currentPath));
		// Book 0 has no file, so its row shows the id in place of a name.
		assertArrayEquals(new String[] {"..", "0 0%", "kept.txt 0%"}, Phone.rows());
		Phone.pick("kept");
		Phone.waitFor(() -> Phone.current() == canvas());
		assertEquals("1.", canvas().bookId);
	}
}
