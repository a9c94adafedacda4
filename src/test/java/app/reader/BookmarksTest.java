package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Bookmarks, positions and book info: menu items run by keys on a book opened in the headless MIDlet. */
public class BookmarksTest {
	/**
	 * These are the canvas key codes of the down, right and fire keys.
	 */
	static final int DOWN = -2, RIGHT = -4, FIRE = -5;
	private static TextBox last;

	/** Opens the menu, the group picked by <code>key</code>, and runs its item <code>downs</code> below the first. */
	static void item(char key, int downs) {
		Phone.keys(FIRE, key);
		for (int i = 0; i < downs; i++) {
			Phone.keys(DOWN);
		}
		Phone.keys(FIRE);
	}

	/** Waits for a text box other than the last one. */
	static TextBox box() throws Exception {
		// Comparing with the last box keeps a box from an earlier step from being taken again.
		Phone.waitFor(() -> Phone.current() instanceof TextBox && Phone.current() != last);
		return last = (TextBox) Phone.current();
	}

	static void ok(TextBox box, String text) {
		box.setString(text);
		Phone.command(BookReaderMidlet.okCommand, box);
	}

	/** Starts the MIDlet afresh and opens the book written to <code>path</code> ("e/dir/name") from the browser. */
	static BookCanvas book(String path, byte[] data, String... options) throws Exception {
		Phone.file(path, data);
		Phone.start(options);
		// dir keeps its slash. For example, "e/marks/book.txt" gives "e/marks/", and the browser
		// row picked is "marks/".
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		Phone.browser("e/");
		Phone.pick(dir.substring(2));
		return LibraryTest.open(dir, path.substring(dir.length()));
	}

	static String bookmark(String id, int n) {
		return BookReaderMidlet.getProperty(id + n);
	}

	@Test
	public void addsJumpsToAndClearsBookmarksAndGoesToRememberedFurthestAndTypedPositions() throws Exception {
		String text = new String(LibraryTest.lines("Row", 300));
		BookCanvas canvas = book("e/marks/book.txt", text.getBytes());
		String id = canvas.bookId;
		Phone.keys(RIGHT);
		int first = canvas.position;
		item('2', 1); // bookmark this line
		String mark = bookmark(id, 1);
		// A bookmark holds "position:text", where the text is the book's own text from that
		// position.
		assertTrue(mark, mark.startsWith(first + ":") && text.startsWith(mark.substring(mark.indexOf(':') + 1), first));
		item('2', 3); // remember position
		Phone.keys(RIGHT);
		int second = canvas.position;
		item('2', 0); // add bookmark: the box offers the line, an empty title adds nothing
		TextBox box = box();
		assertTrue(box.getString().length() > 5 && text.startsWith(box.getString(), second));
		// An empty title must leave bookmark 2 unset.
		ok(box, "");
		assertNull(bookmark(id, 2));
		item('2', 0);
		ok(box(), "Mine");
		assertEquals(second + ":Mine", bookmark(id, 2));

		item('1', 0); // start
		item('2', 4); // back to remembered
		assertEquals(first, canvas.position);
		item('1', 5); // contents
		Phone.waitFor(() -> Phone.current() == BookReaderMidlet.list);
		Phone.pick("Mine");
		assertEquals(second, canvas.position);
		item('1', 0);
		item('1', 4); // furthest read
		assertEquals(second, canvas.position);

		item('2', 6); // delete all bookmarks
		assertNull(bookmark(id, 1));
		item('1', 5); // nothing to list: the menu stays
		// Mode 2 means the menu is still shown after the empty contents item.
		assertEquals(2, canvas.mode);
		Phone.keys(-7);
		item('1', 3); // position past the end
		// A position equal to the book size lies past the last byte and is rejected.
		ok(box(), Integer.toString(canvas.bookSize));
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals(Strings.invalidValue, ((Alert) Phone.current()).getString());
	}

	@Test
	public void deletingFromTheListShiftsTheLaterBookmarksAndKeepsTheFirstEntryTheRecordNeeds() throws Exception {
		BookCanvas canvas = book("e/unmark/book.txt", LibraryTest.lines("Row", 300));
		String id = canvas.bookId;
		for (int i = 0; i < 3; i++) {
			Phone.keys(RIGHT);
			item('2', 1);
		}
		String kept = bookmark(id, 3);
		item('2', 5); // delete bookmark
		Phone.waitFor(() -> Phone.current() == BookReaderMidlet.list);
		String[] rows = Phone.rows();
		// Row 0 is "-", so row n shows bookmark n. Deleting row 2 moves bookmark 3 down to 2.
		Phone.pick(rows[2]);
		assertEquals(kept, bookmark(id, 2));
		assertNull(bookmark(id, 3));
		Phone.pick("-");
		assertArrayEquals(new String[] {"-", rows[1], rows[3]}, Phone.rows());
		item('2', 6); // delete all
		// Bookmark 0 is the key "<id>0" that freeBookIndex looks for, so it survives and keeps the
		// book registered.
		assertEquals("0:-", bookmark(id, 0));
		assertEquals(1, BookReaderMidlet.freeBookIndex());
	}

	static String shown(BookCanvas canvas) {
		StringBuilder sb = new StringBuilder();
		// scratchBuffer holds codes of the default 8-bit table.
		for (byte b : canvas.scratchBuffer) {
			sb.append(ScreenLayout.defaultChars[b & 255]);
		}
		return sb.toString();
	}

	@Test
	public void showsTheSuiteTheLabelThePositionTheChapterAndTheFileThenSystemInfo() throws Exception {
		File jad = new File(Phone.home, "info.jad");
		Files.write(jad.toPath(), "MIDlet-Name: Book Reader\nMIDlet-Version: 1.0.0\n".getBytes());
		// The jad properties give the suite name and version on the first info line.
		BookCanvas canvas = book("e/info/book.txt", LibraryTest.lines("Row", 300), "--propertiesjad", jad.getPath());
		Phone.keys(RIGHT);
		item('2', 1);
		Phone.keys(RIGHT);
		Phone.keys(FIRE, '6', DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
		String chapter = bookmark(canvas.bookId, 1);
		assertTrue(shown(canvas).startsWith("Book Reader 1.0.0\nbook\nPosition: "
			+ BookReaderMidlet.formatNumber(canvas.position) + "/" + BookReaderMidlet.formatNumber(canvas.bookSize)
			+ "\nChapter: " + chapter.substring(chapter.indexOf(':') + 1) + "\nbook.txt\ne/info/\n"));
		Phone.keys(DOWN, FIRE, '6', DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE);
		assertTrue(shown(canvas), shown(canvas).matches("(?s)RAM:[0-9 ]+\nText Block:16384\n.*\nFile access:YES\npaints: [1-9][0-9]*, [0-9]+, [0-9]+\n.*"));
	}
}
