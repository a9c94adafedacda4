/*
 * Runs the MIDlet headless on files written under the harness root. It covers the start screen,
 * folder browsing and refresh, opening 8-bit and UTF-16 text, moving by line, page and percent,
 * and deleting with a confirmation. lines builds sized text books, and open picks a file and waits
 * for the canvas. KeysTest and LibraryListTest reuse both.
 */
package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Start, browse, open a text book, read, delete: the MIDlet run headless on files made here. */
public class LibraryTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static byte[] lines(String prefix, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			// Every line has the same words, so lines("K", 2) is 2 × 47 = 94 bytes.
			sb.append(prefix).append(' ').append(i).append(" has a few words to wrap across the screen.\n");
		}
		return sb.toString().getBytes();
	}

	@Test
	public void startsInTheLibraryThenReopensTheLastBookWhereItWasLeft() throws Exception {
		Phone.file("e/start/book.txt", lines("Line", 300));
		Phone.start();
		assertEquals("..", Phone.browser("e/")[0]);
		Phone.pick("start/");
		Phone.browser("e/start/");
		Phone.pick("book.txt");
		BookCanvas canvas = BookReaderMidlet.instance.canvas;
		Phone.waitFor(() -> Phone.current() == canvas);
		Phone.keys(RIGHT, RIGHT, DOWN);
		int position = canvas.position;
		assertTrue(position > 0);
		// exitApp saves the reading state, and the restart must open the same book at the same
		// position without showing the library.
		BookReaderMidlet.exitApp();

		Phone.restart();
		BookCanvas again = BookReaderMidlet.instance.canvas;
		assertSame(again, Phone.current());
		assertEquals("e/start/book.txt", BookReaderMidlet.getProperty(again.bookId + "file"));
		assertEquals(position, again.position);
	}

	@Test
	public void browsesFoldersFirstGoesUpAndRefreshesKeepingTheSelection() throws Exception {
		Phone.file("e/browse/b.txt", lines("B", 3));
		Phone.file("e/browse/a.fb2", "<x/>".getBytes());
		Phone.file("e/browse/zsub/empty/x.jpg", new byte[1]);
		// Writing a file and then deleting it leaves an empty folder behind.
		new java.io.File(Phone.root, "e/browse/zsub/empty/x.jpg").delete();
		Phone.start();
		Phone.browser("e/");
		Phone.pick("browse/");
		String[] rows = Phone.browser("e/browse/");
		// Folders come before files, right after "..".
		assertEquals("zsub/", rows[1]);
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("..", "zsub/", "a.fb2", "b.txt")),
			new java.util.HashSet<>(java.util.Arrays.asList(rows)));
		Phone.pick("zsub/");
		Phone.browser("e/browse/zsub/");
		Phone.pick("empty/");
		assertArrayEquals(new String[] {".."}, Phone.browser("e/browse/zsub/empty/"));
		Phone.pick("..");
		// Going up selects the folder just left.
		assertEquals("empty/", Phone.browser("e/browse/zsub/")[BookReaderMidlet.list.getSelectedIndex()]);
		Phone.pick("..");
		Phone.browser("e/browse/");
		Phone.file("e/browse/c.txt", lines("C", 3));
		Phone.select("b.txt");
		// A new file appears before the refresh, so the selection must follow the name b.txt
		// rather than its old index.
		Phone.command(BookReaderMidlet.refreshCommand, BookReaderMidlet.list);
		Phone.waitFor(() -> BookReaderMidlet.list.size() == 5);
		assertEquals("b.txt", BookReaderMidlet.list.getString(BookReaderMidlet.list.getSelectedIndex()));
	}

	static BookCanvas open(String dir, String name) throws Exception {
		Phone.browser(dir);
		Phone.pick(name);
		BookCanvas canvas = BookReaderMidlet.instance.canvas;
		Phone.waitFor(() -> Phone.current() == canvas);
		return canvas;
	}

	@Test
	public void opensAnEightBitAndAUtf16BookWrappedAndRegistersThem() throws Exception {
		Phone.file("e/open/plain.txt", "Plain words in the default table that wrap\nEnd\n".getBytes("windows-1251"));
		byte[] text = "\u0413\u043b\u0430\u0432\u0430 one two three four five six seven\n".getBytes("UTF-16LE");
		byte[] bom = new byte[text.length + 2];
		bom[0] = (byte) 0xFF;
		bom[1] = (byte) 0xFE;
		System.arraycopy(text, 0, bom, 2, text.length);
		Phone.file("e/open/wide.txt", bom);
		Phone.start();
		Phone.browser("e/");
		Phone.pick("open/");
		BookCanvas canvas = open("e/open/", "plain.txt");
		String id = BookReaderMidlet.getProperty("file.e/open/plain.txt");
		assertEquals("e/open/plain.txt", BookReaderMidlet.getProperty(id + ".file"));
		assertEquals("plain", BookReaderMidlet.getProperty(id + ".label"));
		// 47 is the byte length of plain.txt.
		assertEquals("47", BookReaderMidlet.getProperty(id + ".to"));
		assertFalse(canvas.unicodeText);
		Phone.keys(FIRE, '5', DOWN, FIRE);
		canvas = open("e/open/", "wide.txt");
		assertTrue(canvas.unicodeText);
		assertEquals("", BookReaderMidlet.getProperty(canvas.bookId + "enc"));
		ScreenLayout sl = new ScreenLayout(); // the canvas's own is busy painting
		sl.setFont(ScreenLayout.fontId);
		sl.setText(canvas.buffer, 0, canvas.bookSize, true, true, 10);
		int width = sl.charsWidth("\u0413\u043b\u0430\u0432\u0430 one two".toCharArray(), 0, 13);
		// The width of the first 13 chars plus one pixel must break the UTF-16 line just after
		// "two".
		assertEquals("\u0413\u043b\u0430\u0432\u0430 one two", new String(sl.chars, 0, sl.nextLine(width + 1)).trim());
	}

	@Test
	public void readsByLineAndPageAndGoesToStartEndAndPercent() throws Exception {
		Phone.file("e/read/long.txt", lines("Row", 400));
		Phone.start();
		Phone.browser("e/");
		Phone.pick("read/");
		BookCanvas canvas = open("e/read/", "long.txt");
		Phone.keys(DOWN);
		int line = canvas.position;
		Phone.keys(RIGHT);
		int page = canvas.position;
		assertTrue(line > 0 && page > line);
		Phone.keys(LEFT);
		assertEquals(line, canvas.position);
		Phone.keys(UP);
		assertEquals(0, canvas.position);
		Phone.keys(FIRE, '1', DOWN, FIRE);
		// Fire, '1', Down, Fire jumps near the end; Fire, '1', Fire goes back to the start; and
		// the third entry asks for a percent.
		assertTrue(canvas.position > canvas.bookSize - 1000);
		Phone.keys(FIRE, '1', FIRE);
		assertEquals(0, canvas.position);
		Phone.keys(FIRE, '1', DOWN, DOWN, FIRE);
		Phone.waitFor(() -> Phone.current() instanceof javax.microedition.lcdui.TextBox);
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Phone.current();
		box.setString("50");
		Phone.command(BookReaderMidlet.okCommand, box);
		// 50 percent lands on exactly half the book size.
		assertEquals(canvas.bookSize / 2, canvas.position);
	}

	@Test
	public void deletesAFileAfterTheConfirmation() throws Exception {
		Phone.file("e/del/gone.txt", lines("G", 2));
		Phone.file("e/del/kept.txt", lines("K", 2));
		Phone.start();
		BookReaderMidlet.setProperty("listexinfo", "t"); // rows carry a size line, which the path leaves out
		BookReaderMidlet.setProperty("fs_showsizes", "t");
		Phone.browser("e/");
		Phone.pick("del/");
		Phone.browser("e/del/");
		Phone.select("gone.txt");
		Phone.command(BookReaderMidlet.deleteCommand, BookReaderMidlet.list);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		// The first delete only shows the confirmation form, and the file goes away only after
		// delete is chosen on that form.
		assertTrue(Phone.exists("e/del/gone.txt"));
		Phone.command(BookReaderMidlet.deleteCommand, form);
		Phone.waitFor(() -> Phone.current() == BookReaderMidlet.list && BookReaderMidlet.list.size() == 2);
		assertFalse(Phone.exists("e/del/gone.txt"));
		// The size line shows 94 B, the two lines of kept.txt.
		assertEquals("kept.txt\n 94 B", BookReaderMidlet.list.getString(1));
	}
}
