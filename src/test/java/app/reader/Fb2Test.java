/*
 * Drives the reader headless through the Phone harness to check FB2 conversion end to end and the
 * pieces it rests on. fb2 and TWO build a two-chapter book with one embedded picture. The UI tests
 * pick a file, set the conversion form and wait for the canvas or an alert. The other tests call
 * EncodingReader, BookParser and Base64Decoder directly. red paints the canvas offscreen so a test
 * can tell whether the picture was drawn.
 */
package app.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** FB2 conversion as the MIDlet runs it, and the rules it rests on. */
public class Fb2Test {
	/** A 24x16 red PNG, base64. */
	static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAQCAIAAACDRijCAAAAGklEQVR42mP4z8BAFcQwatCoQaMGjRpEGQIASkZ+kKj/BkkAAAAASUVORK5CYII=";

	/**
	 * The description paragraph must not reach the output, and the binary is split by a newline
	 * and indentation, so the decoder has to skip whitespace; callers encode the result with the
	 * same charset they name in enc.
	 */
	static String fb2(String enc, String sections) {
		return "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n<FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\">"
			+ "<description><p>not text</p></description><body>" + sections + "</body>\n<binary id=\"p.png\">"
			+ PNG.substring(0, 60) + "\n  " + PNG.substring(60) + "</binary></FictionBook>";
	}

	/**
	 * The doubled space in the title and the spaces and line break in the paragraph are there to
	 * check collapsing: the parser test expects single spaces in both places.
	 */
	static final String TWO = "<section><title><p>Глава  первая</p></title><image l:href=\"#p.png\"/><p>Съешь   ещё\n булок.</p></section>"
		+ "<section><title><p>Вторая</p></title><p>Конец.</p></section>";

	/**
	 * Picking a convertible file shows an options Form rather than opening it, so this waits for
	 * that form and hands it back for the test to adjust or accept.
	 */
	static Form options(String name) throws Exception {
		Phone.pick(name);
		Phone.waitFor(() -> Phone.current() instanceof Form);
		return (Form) Phone.current();
	}

	/** Counts the red pixels the canvas paints. */
	static int red(BookCanvas canvas) {
		// The image matches the canvas size, so every painted pixel is counted once.
		Image img = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(img.getGraphics());
		int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
		img.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		// Alpha is masked off before the compare, so only pure red counts; a fully drawn 24x16
		// picture gives 384.
		return (int) java.util.Arrays.stream(rgb).filter(c -> (c & 0xFFFFFF) == 0xFF0000).count();
	}

	@Test
	public void convertsOpensWithTitlesAsBookmarksAndDrawsThePictureAfterConvertingAgain() throws Exception {
		Phone.file("e/fb2/book.fb2", fb2("UTF-8", TWO).getBytes("UTF-8"));
		Phone.start();
		Phone.browser("e/");
		Phone.pick("fb2/");
		Phone.browser("e/fb2/");
		// Accepting the default options converts and opens the book, and the two asserts after the
		// wait show that the defaults write no .bin file and draw no picture.
		Phone.command(BookReaderMidlet.okCommand, options("book.fb2"));
		BookCanvas canvas = BookReaderMidlet.instance.canvas;
		Phone.waitFor(() -> Phone.current() == canvas);
		assertFalse(Phone.exists("e/fb2/book.bin"));
		assertEquals(0, red(canvas));
		// Kept so the second conversion can be checked against the same registration.
		String first = canvas.bookId;

		// Fire, then '5', Down and Fire (DOWN is -2 and FIRE is -5 in KeysTest) return to the file
		// browser, as the next call expects.
		Phone.keys(-5, '5', -2, -5);
		Phone.browser("e/fb2/");
		Form form = options("book.fb2");
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
		// With entries 0 and 3 ticked, the asserts below show the source removed, the output wide
		// and the picture drawn.
		Phone.command(BookReaderMidlet.okCommand, form);
		// Conversion runs in the background, so the test waits for both the canvas and the deleted
		// source before it checks anything.
		Phone.waitFor(() -> Phone.current() == canvas && !Phone.exists("e/fb2/book.fb2"));
		// Converting again reuses the book id, whose file entry now points to the .txt result.
		assertEquals(first, canvas.bookId);
		assertEquals("e/fb2/book.txt", BookReaderMidlet.getProperty(first + "file"));
		// The label is taken from the first title, with its doubled space collapsed.
		assertEquals("Глава первая", BookReaderMidlet.getProperty(first + "label"));
		assertTrue(canvas.unicodeText);
		assertEquals(0, canvas.position);
		// 24 * 16 = 384 red pixels means the whole picture is painted at position 0.
		assertEquals(24 * 16, red(canvas));

		Phone.keys(-5, '1', -2, -2, -2, -2, -2, -5);
		Phone.waitFor(BookReaderMidlet.list::isShown);
		assertArrayEquals(new String[] {"Глава первая", "Вторая"}, Phone.rows());
		Phone.pick("Вторая");
		// A title entry has the form "offset:title", so the digits before the colon are where
		// picking "Вторая" must move the canvas.
		String second = BookReaderMidlet.getProperty(first + "1");
		assertEquals(Integer.parseInt(second.substring(0, second.indexOf(':'))), canvas.position);
		Phone.waitFor(() -> Phone.current() == canvas);
	}

	@Test
	public void aBrokenBookShowsTheErrorAndBackStopsALargeOneKeepingItsSource() throws Exception {
		// Cutting the book to 150 characters ends the XML mid-document, and the alert must name an
		// IOException.
		Phone.file("e/bad/cut.fb2", fb2("UTF-8", TWO).substring(0, 150).getBytes("UTF-8"));
		Phone.file("e/bad/empty.fb2", fb2("windows-1251", "").getBytes("windows-1251"));
		StringBuilder big = new StringBuilder();
		// One hundred thousand sections make the conversion long enough to see progress and press
		// Back in the middle of it.
		for (int i = 0; i < 100000; i++) {
			big.append("<section><p>Paragraph ").append(i).append(" of a long book.</p></section>\n");
		}
		Phone.file("e/bad/large.fb2", fb2("UTF-8", big.toString()).getBytes("UTF-8"));
		Phone.start();
		Phone.browser("e/");
		Phone.pick("bad/");
		Phone.browser("e/bad/");
		Phone.command(BookReaderMidlet.okCommand, options("cut.fb2"));
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertTrue(((Alert) Phone.current()).getString().contains("IOException"));
		Phone.dismiss();
		Phone.waitFor(BookReaderMidlet.list::isShown);
		Phone.command(BookReaderMidlet.okCommand, options("empty.fb2")); // no text: converted, not opened
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		// The props file is written even though an empty book is not opened.
		assertTrue(Phone.exists("e/bad/empty.props"));
		Phone.dismiss();
		Phone.waitFor(BookReaderMidlet.list::isShown);
		Form form = options("large.fb2");
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		Phone.command(BookReaderMidlet.okCommand, form);
		// After OK, the form's first item is a Gauge, so the same form shows progress.
		Gauge gauge = (Gauge) form.get(0);
		// Waiting for a non-zero gauge makes sure Back cancels a conversion that is already
		// running.
		Phone.waitFor(() -> gauge.getValue() > 0);
		Phone.command(BookReaderMidlet.backCommand, form);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals(Strings.conversionError, ((Alert) Phone.current()).getString());
		// A stopped conversion keeps its source and leaves no props file behind.
		assertTrue(Phone.exists("e/bad/large.fb2"));
		assertFalse(Phone.exists("e/bad/large.props"));
		Phone.dismiss();
		Phone.waitFor(BookReaderMidlet.list::isShown);
		Phone.pick("..");
		Phone.browser("e/");
	}

	static String read(EncodingReader r) throws Exception {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[7];
		// A seven-char buffer makes the prolog and the multi-byte letters cross read boundaries,
		// and the loop ends when read returns zero or less.
		for (int n; (n = r.read(buf, 0, buf.length)) > 0;) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	@Test
	public void theReaderGivesWideOutputForUnicodeBooksUnlessTheOptionAsksForTheLocalTable() throws Exception {
		Phone.start();
		// Each row holds the encoding, the reader option and whether wide output is expected:
		// UTF-8 is wide with 2 but not 1, UTF-16 with 1 but not 2, and windows-1251 with 0 stays
		// narrow.
		Object[][] cases = {{"UTF-8", 2, true}, {"UTF-8", 1, false}, {"UTF-16", 1, true}, {"UTF-16", 2, false}, {"windows-1251", 0, false}};
		for (Object[] c : cases) {
			byte[] book = ("<?xml version='1.0' encoding='" + c[0] + "'?><p>Щи</p>").getBytes((String) c[0]);
			EncodingReader r = new EncodingReader(new ByteArrayInputStream(book), (Integer) c[1]);
			assertEquals(c[0] + " " + c[1], c[2], r.wide);
			assertTrue(read(r).endsWith(r.wide ? "<p>Щи</p>" : "<p>\u00d9\u00e8</p>"));
		}
	}

	static String parse(BookParser parser, String book, int options, ByteArrayOutputStream bin) throws Exception {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] data = book.getBytes("UTF-8");
		parser.parse(new ByteArrayInputStream(data), text, bin, data.length, options);
		// Option 0 writes UTF-16LE text and option 1 writes windows-1251, so the text is decoded
		// accordingly; data.length is passed as the input size.
		return new String(text.toByteArray(), options == 0 ? "UTF-16LE" : "windows-1251");
	}

	@Test
	public void theParserWritesParagraphsTitlesLabelAndImageRecords() throws Exception {
		Phone.start();
		BookParser parser = new BookParser();
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		String text = parse(parser, fb2("UTF-8", TWO), 0, bin);
		// Wide output starts with a BOM, marks the picture with an "fb2img#0 " line, puts a blank
		// line before each paragraph and title, and collapses the whitespace.
		assertEquals("\uFEFF\n\n Глава первая\nfb2img#0 \n\n Съешь ещё булок.\n\n Вторая\n\n Конец.", text);
		// The picture bytes reach bin whole, with the newline and indent of the binary removed.
		assertArrayEquals(java.util.Base64.getDecoder().decode(PNG), bin.toByteArray());
		// Offsets count bytes, two per UTF-16 char and including the BOM, so the char index is
		// doubled.
		int second = 2 * text.indexOf("\n\n Вторая");
		assertEquals(".label=Глава первая\n.0=0:Глава первая\n.1=" + second + ":Вторая\n.img.0=0:83\n.total=" + 2 * text.length()
			+ "\n.hasimgs=t\n", parser.output.toString());
		parser = new BookParser();
		// Option 1 with no bin stream: no BOM and no image line.
		text = parse(parser, fb2("UTF-8", TWO), 1, null);
		assertEquals("\n\n Глава первая\n\n Съешь ещё булок.\n\n Вторая\n\n Конец.", text);
		// At one byte per char the offsets equal char indexes, and there are no .img or .hasimgs
		// entries.
		assertEquals(".label=Глава первая\n.0=0:Глава первая\n.1=" + text.indexOf("\n\n Вторая") + ":Вторая\n.total=" + text.length() + "\n",
			parser.output.toString());
	}

	@Test
	public void base64DecodesPaddedUnpaddedAndWrappedInput() {
		// This covers padded input (one byte), unpadded input (two bytes) and a full group (three
		// bytes).
		assertEquals("M", new String(Base64Decoder.decode("TQ==")));
		assertEquals("Ma", new String(Base64Decoder.decode("TWE")));
		assertEquals("Man", new String(Base64Decoder.decode("TWFu")));
		byte[] data = new byte[200];
		new java.util.Random(5).nextBytes(data);
		// The MIME encoder breaks 200 bytes into CRLF-separated lines, so this checks that line
		// breaks are skipped; the fixed seed keeps the data repeatable.
		assertArrayEquals(data, Base64Decoder.decode(java.util.Base64.getMimeEncoder().encodeToString(data)));
	}
}
