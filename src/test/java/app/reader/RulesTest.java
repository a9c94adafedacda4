/*
 * Checks the file-name helpers of FileLibrary, the dropping of a book's saved position when its
 * file size changes, FileUtil's reading with its connection bookkeeping, and ScreenLayout's line
 * breaking. layout() feeds bytes to a ScreenLayout and collects each line nextLine gives until it
 * returns a negative count. The tests share the settings store and the file roots started once in
 * phone().
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The file rules that the library and reading rest on. */
public class RulesTest {
	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}

	@Test
	public void replacesOrAddsAnExtension() {
		// A null old extension replaces whatever extension there is, and a name without one gets
		// it appended.
		assertEquals("e/b.txt", FileLibrary.replaceExtension("e/b.fb2", null, "txt"));
		assertEquals("e/b.txt", FileLibrary.replaceExtension("e/b", null, "txt"));
		// A named old extension is matched regardless of case, so "FB2" is replaced, while a
		// different extension such as "TXT" is left alone.
		assertEquals("e/b.TXT", FileLibrary.replaceExtension("e/b.TXT", "fb2", "props"));
		assertEquals("e/b.props", FileLibrary.replaceExtension("e/b.FB2", "fb2", "props"));
	}

	@Test
	public void dirPathIsTheParentUnlessTheSlashIsAtTheRoot() {
		assertEquals("e/books", FileLibrary.dirPath("e/books/a.txt"));
		// A file directly under a root has no parent directory, so the result is null.
		assertNull(FileLibrary.dirPath("e/a.txt"));
		assertNull(FileLibrary.dirPath(null));
	}

	@Test
	public void aChangedFileSizeResetsTheReadingPosition() throws Exception {
		Phone.file("e/rules/size.txt", new byte[10]);
		BookReaderMidlet.setIntProperty("7.total", 10);
		BookReaderMidlet.setIntProperty("7.pos", 4);
		FileLibrary.refreshBookSize("7.", "e/rules/size.txt");
		// With the size unchanged at 10, the saved position of 4 stays.
		assertEquals("4", BookReaderMidlet.getProperty("7.pos"));
		Phone.file("e/rules/size.txt", new byte[12]);
		BookReaderMidlet.setProperty("7.complete", "1");
		FileLibrary.refreshBookSize("7.", "e/rules/size.txt");
		// Growing the file to 12 bytes drops the position and the complete mark and records 12 as
		// both "to" and "total".
		assertNull(BookReaderMidlet.getProperty("7.pos"));
		assertNull(BookReaderMidlet.getProperty("7.complete"));
		assertEquals("12", BookReaderMidlet.getProperty("7.to"));
		assertEquals("12", BookReaderMidlet.getProperty("7.total"));
	}

	static int openFiles() throws Exception {
		// The emulator's file system keeps a list of open connections; its size is read by
		// reflection so the test can see whether a read left one open.
		Object fs = org.microemu.microedition.ImplFactory.getCGFImplementation("file:///e/");
		java.lang.reflect.Field f = fs.getClass().getDeclaredField("openConnection");
		f.setAccessible(true);
		return ((java.util.List<?>) f.get(fs)).size();
	}

	@Test(timeout = 20000)
	public void filesAreReadWholeAndPastTheirEndAndLeaveNoConnectionOpen() throws Exception {
		byte[] data = new byte[5000]; // the size of readBytes' first buffer
		java.util.Arrays.fill(data, (byte) 'a');
		assertEquals(5000, FileUtil.readText(Phone.file("e/rules/5000.txt", data)).length());
		// The bytes -1 and -2 form a UTF-16LE byte order mark, 'A' and 0 make "A", and the
		// trailing odd byte is dropped.
		assertEquals("A", FileUtil.readText(Phone.file("e/rules/odd.txt", new byte[] {-1, -2, 'A', 0, 'B'})));
		int open = openFiles();
		// Reading past the end of the 5-byte file returns -1.
		assertEquals(-1, FileUtil.readInto("e/rules/odd.txt", new byte[10], 8, 0, 10));
		assertEquals(-1, FileUtil.getFileSize("e/rules/none.txt"));
		// An unchanged count shows that neither the failed read nor the size query of a missing
		// file left a connection open.
		assertEquals(open, openFiles());
	}

	static String[] layout(ScreenLayout sl, byte[] text, boolean unicode, int newline, int width) {
		sl.setText(text, 0, text.length, true, unicode, newline);
		java.util.List<String> lines = new java.util.ArrayList<>();
		// nextLine puts each line's chars into sl.chars and returns their count, or a negative
		// value when the text ends.
		for (int n; (n = sl.nextLine(width)) >= 0;) {
			lines.add(new String(sl.chars, 0, n));
		}
		return lines.toArray(new String[0]);
	}

	@Test
	public void wrapsAtSpacesAndBreaksAtTheNewlineChar() throws Exception {
		ScreenLayout sl = new ScreenLayout();
		sl.setFont(0);
		// The width fits "one two" exactly, so "three" starts the next line.
		int width = sl.charsWidth("one two".toCharArray(), 0, 7);
		// The empty line from "\n\n" is kept, lines are trimmed of any trailing space, and only
		// the first four are compared.
		assertEquals(java.util.Arrays.asList("one two", "three", "", "four"),
			java.util.Arrays.asList(layout(sl, "one two three\n\nfour".getBytes(), false, 10, width)).subList(0, 4)
				.stream().map(String::trim).collect(java.util.stream.Collectors.toList()));
		// With newline 10 a "\r\n" pair ends one line; passing 13 makes a bare "\r" the break
		// instead.
		assertEquals(java.util.Arrays.asList("a", "b"), java.util.Arrays.asList(layout(sl, "a\r\nb".getBytes(), false, 10, width)));
		assertEquals(java.util.Arrays.asList("a", "b"), java.util.Arrays.asList(layout(sl, "a\rb".getBytes(), false, 13, width)));
		// With unicode true the bytes are read as UTF-16LE pairs.
		assertEquals(java.util.Arrays.asList("\u0434\u0430", "\u043d\u0435\u0442"),
			java.util.Arrays.asList(layout(sl, "\u0434\u0430\n\u043d\u0435\u0442".getBytes("UTF-16LE"), true, 10, width)));
		// Two single bytes are mapped through the 8-bit table to the two chars asserted.
		assertEquals(java.util.Arrays.asList("\u0434\u0430"),
			java.util.Arrays.asList(layout(sl, new byte[] {(byte) 0xE4, (byte) 0xE0}, false, 10, width)));
	}
}
