/*
 * Opens books through BookmarksTest's helpers and drives the search submenu on '3' by item index,
 * checking where the canvas position lands and what the search box shows. text() puts the mark in
 * rows 20 and 40 only, so the first and last match sit at different, known offsets. The tests
 * cover the default case-blind search, the case-sensitive, wrap-around and start-from-zero
 * settings, UTF-16 books, and the web search handed to the emulator, which the Message listener
 * records.
 */
package app.reader;

import static app.reader.BookmarksTest.box;
import static app.reader.BookmarksTest.item;
import static app.reader.BookmarksTest.ok;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Search: find, find next, find this line, web search, and the case, wrap and UTF-16 branches of searchText. */
public class SearchTest {
	/** 60 rows; rows 20 and 40 end with <code>mark</code>. */
	static String text(String mark) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			// Each row starts with "Row" and its number, so indexOf and lastIndexOf of the mark
			// give the two match positions.
			sb.append("Row ").append(i).append(i == 20 || i == 40 ? " " + mark : " with plain words").append('\n');
		}
		return sb.toString();
	}

	@Test
	public void findsFindsNextOffersTheLineAndHandsTheWebSearchOver() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<>();
		// Every emulator message text is recorded, so the web search hand-over can be waited for
		// below.
		Message.addListener((level, title, text, error) -> messages.add(text));
		String text = text("Needle");
		BookCanvas canvas = BookmarksTest.book("e/find/book.txt", text.getBytes());
		item('3', 0); // find
		ok(box(), "needle");
		// "needle" finds "Needle", so the default search ignores case.
		assertEquals(text.indexOf("Needle"), canvas.position);
		item('3', 2); // find next
		assertEquals(text.lastIndexOf("Needle"), canvas.position);
		item('3', 2);
		// With no wrap setting, find next at the last match stays there.
		assertEquals(text.lastIndexOf("Needle"), canvas.position);

		item('3', 0); // an empty text finds nothing; Back returns to the search menu
		TextBox box = box();
		assertEquals("needle", box.getString());
		ok(box, "");
		// The box title changes to notFound and the position does not move.
		assertEquals(Strings.notFound, box.getTitle());
		assertEquals(text.lastIndexOf("Needle"), canvas.position);
		Phone.command(BookReaderMidlet.backCommand, box);
		assertEquals(2, canvas.mode);
		Phone.waitFor(() -> Phone.current() == canvas);
		Phone.keys(-7);

		item('3', 1); // find this line
		TextBox line = box();
		// The box opens already holding "Needle".
		assertEquals("Needle", line.getString());
		Phone.command(BookReaderMidlet.backCommand, line);
		item('3', 6); // search the web
		ok(box(), "two words");
		// The message ends with the search address and the query as typed.
		Phone.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith(" http://www.google.com/search?q=two words")));
	}

	static void find(String what, int expected, BookCanvas canvas) throws Exception {
		item('3', 0);
		ok(box(), what);
		assertEquals(expected, canvas.position);
	}

	@Test
	public void eightBitSearchMatchesCaseOnlyWhenAskedStartsAtZeroAndWrapsOnlyWhenAsked() throws Exception {
		String text = text("\u0418\u0433\u043b\u0430");
		BookCanvas canvas = BookmarksTest.book("e/case/book.txt", text.getBytes("windows-1251"));
		BookReaderMidlet.setProperty("search_casesens", "t");
		// Case-sensitive, the lowercase word misses the capitalised mark and the position stays 0.
		find("\u0438\u0433\u043b\u0430", 0, canvas);
		assertEquals(Strings.notFound, Phone.current().getTitle());
		BookReaderMidlet.setProperty("search_casesens", null);
		// A char with no place in the 8-bit table makes the search find nothing.
		find("\u0438\u0433\u043b\u0430\u4e2d", 0, canvas); // a char outside the table
		assertEquals(Strings.notFound, Phone.current().getTitle());
		find("\u0438\u0433\u043b\u0430", text.indexOf('\u0418'), canvas);
		item('3', 2);
		item('3', 2);
		assertEquals(text.lastIndexOf('\u0418'), canvas.position);
		Phone.keys(BookmarksTest.FIRE, '3', -2, -2, -2, -2, -2, BookmarksTest.FIRE, -7); // wrap around on
		assertEquals("t", BookReaderMidlet.getProperty("search_wrap"));
		item('3', 2);
		assertEquals(text.indexOf('\u0418'), canvas.position);
		item('3', 2);
		BookReaderMidlet.setProperty("search_wrap", null);
		// With wrap off and start-from-zero on, the search begins at the top again and finds the
		// first match.
		BookReaderMidlet.setProperty("search_from0", "t");
		find("\u0438\u0433\u043b\u0430", text.indexOf('\u0418'), canvas);
	}

	@Test
	public void utf16SearchFindsWideCharsAtEvenOffsetsAndAlwaysMatchesCase() throws Exception {
		// The byte order mark makes the book read as UTF-16, so positions are byte offsets, twice
		// the char index.
		String text = "\ufeff" + text("\u0418\u0433\u043b\u0430 Needle");
		BookCanvas canvas = BookmarksTest.book("e/wide/book.txt", text.getBytes("UTF-16LE"));
		// In a UTF-16 book case always counts: "needle" misses "Needle".
		find("needle", 0, canvas);
		assertEquals(Strings.notFound, Phone.current().getTitle());
		find("\u0418\u0433\u043b\u0430", 2 * text.indexOf('\u0418'), canvas);
		item('3', 2);
		assertEquals(2 * text.lastIndexOf('\u0418'), canvas.position);
	}
}
