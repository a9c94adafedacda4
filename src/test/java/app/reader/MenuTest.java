/*
 * Drives the reader's menu on the emulated phone with key presses and checks the settings, canvas
 * state and screens each choice leaves behind, then calls the menu renderer and screen layout
 * directly. book() writes a windows-1251 text into its own directory under e/, starts the phone
 * with no saved settings and opens the book through the file browser, so each book test begins
 * from defaults. The settings store, the menu's selected item and the ScreenLayout statics are
 * shared by all tests. The orientation test resets orientation and screenWidth in a finally block
 * so later layouts run in the normal direction.
 */
package app.reader;

import static app.reader.BookReaderMidlet.getProperty;
import static app.reader.BookReaderMidlet.setProperty;
import static app.reader.LibraryTest.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu and settings, display, exit, and the menu and layout rules they rest on. */
public class MenuTest {
	/**
	 * Started once so that the tests calling MenuRenderer and the property helpers directly,
	 * without book(), still have a running MIDlet and settings store.
	 */
	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}

	static BookCanvas book(String dir, String text) throws Exception {
		// The file is written before the phone starts, so the browser lists its directory when it
		// first shows e/.
		Phone.file("e/" + dir + "/b.txt", text.getBytes("windows-1251"));
		// start() deletes the saved suite files first, so the book opens with default settings and
		// no remembered last text.
		Phone.start();
		Phone.browser("e/");
		Phone.pick(dir + "/");
		return LibraryTest.open("e/" + dir + "/", "b.txt");
	}

	@Test
	public void menuKeysPickOnOffChoiceAndValueItems() throws Exception {
		BookCanvas c = book("j9", "Some words\n");
		Phone.keys(FIRE, '6', DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE); // Settings, Status bar, Bar only on key
		assertEquals("t", getProperty("hidebar"));
		// Turning hidebar on goes with canvas mode 2; clearing it below brings the mode back to 0.
		assertEquals(2, c.mode);
		Phone.keys(FIRE, UP, UP, UP, FIRE); // off again, then Progress line
		assertNull(getProperty("hidebar"));
		assertEquals("1", getProperty("sbpos"));
		assertEquals(0, c.mode);
		Phone.keys(FIRE, '6', DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, UP, UP, UP, FIRE); // Info & tools, Text block size
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		TextBox box = (TextBox) Phone.current();
		// An empty value is refused: OK shows an alert with valueRequired instead of storing
		// anything.
		box.setString("");
		Phone.command(BookReaderMidlet.okCommand, box);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		assertEquals(Strings.valueRequired, ((Alert) Phone.current()).getString());
		// The alert is left by putting the canvas back directly, not by dismissing it.
		BookReaderMidlet.display.setCurrent(c);
		Phone.waitFor(() -> Phone.current() == c);
		Phone.keys(FIRE, '4', LEFT, LEFT);
		assertEquals(0, c.mode);
	}

	@Test
	public void displayItemsChangeTheBookAndChangeBack() throws Exception {
		BookCanvas c = book("j10", "one\ntwo\n\nthree  spaced\n");
		Phone.keys(FIRE, '4', DOWN, FIRE, DOWN, DOWN, FIRE); // Style, Bold
		// The same key path later with FIRE and LEFT presses turns Bold off again, so the item
		// toggles the renderer's font.
		assertTrue(c.renderer.font.isBold());
		Phone.keys(FIRE, LEFT, LEFT, LEFT);
		assertTrue(!c.renderer.font.isBold());
		Phone.keys(FIRE, '6', FIRE, DOWN, DOWN, FIRE, FIRE); // Text, Paragraphs, Join broken lines
		// Joining broken lines rewrites the loaded buffer itself, turning "one\ntwo" into "one
		// two"; the repeated sequence restores the newline.
		assertTrue(new String(c.buffer, 0, 12).startsWith("one two\n"));
		Phone.keys(FIRE, '6', FIRE, DOWN, DOWN, FIRE, FIRE);
		assertTrue(new String(c.buffer, 0, 12).startsWith("one\ntwo\n"));
		Phone.keys(FIRE, '6', FIRE, FIRE, FIRE); // Text, Encoding, Book encoding: the list of tables
		Phone.waitFor(() -> Phone.current() == BookReaderMidlet.list);
		BookReaderMidlet.list.setSelectedIndex(3, true);
		Phone.command(BookReaderMidlet.selectCommand, BookReaderMidlet.list);
		Phone.waitFor(() -> Phone.current() == c);
		Phone.keys(FIRE, '6', FIRE, FIRE, DOWN, FIRE); // Make default encoding
		// After row 3 of the table list is picked, Make default encoding stores "1251" as the
		// default.
		assertEquals("1251", getProperty("encoding"));
		assertNull(getProperty("hidebar"));
		// The display items above leave the bar setting and the spacing and wrap flags as they
		// were.
		assertTrue(!c.renderer.spacingFlag && !c.renderer.wrapFlag);
		Phone.keys(FIRE, '4', DOWN, DOWN, FIRE, DOWN, FIRE); // Orientation, turned left
		// The orientation and area width are checked only after the repaint has been serviced.
		c.serviceRepaints();
		assertEquals(1, ScreenLayout.orientation);
		// Turned left, a line runs along the screen's height, so the text area is as wide as the
		// screen is tall.
		assertEquals(ScreenLayout.screenHeight, ScreenLayout.areaWidth);
		Phone.keys(FIRE, '4', LEFT, LEFT, DOWN, FIRE); // the keys turn with the text: left moves down, down picks
		c.serviceRepaints();
		assertEquals(0, ScreenLayout.orientation);
	}

	@Test
	public void exitKeepsTheSettingsAndResetExitDropsThem() throws Exception {
		book("j16", "Text\n");
		Phone.keys(FIRE, '6', DOWN, FIRE, DOWN, DOWN, FIRE, FIRE, DOWN, FIRE); // Info bar, then Exit
		Phone.restart();
		// Exit saved the Info bar choice, so it survives the restart.
		assertEquals("2", getProperty("sbpos"));
		Phone.keys(FIRE, '6', UP, UP, FIRE); // Reset settings, exit
		Phone.restart();
		assertNull(getProperty("sbpos"));
		assertNull(getProperty("lasttext"));
		// After Reset settings the saved position bar and last text are gone, while wrap reads
		// "2".
		assertEquals("2", getProperty("wrap"));
		Phone.browser("e/");
		Phone.pick("j16/");
		LibraryTest.open("e/j16/", "b.txt");
		Phone.keys(FIRE, DOWN, FIRE); // Exit saves again after the reset
		Phone.restart();
		// Exit after the reset saved the last text again, so the MIDlet reopens straight into the
		// book canvas rather than the browser.
		assertSame(BookReaderMidlet.instance.canvas, Phone.current());
	}

	@Test
	public void theMenuDataIsReadWholeWhenItsStreamGivesItInPieces() throws Exception {
		// The text of item 147 is taken from the first load and compared after a reload through a
		// stream that returns at most 100 bytes per read, so load must keep reading until the data
		// is complete.
		String last = MenuRenderer.itemText(147);
		MenuRenderer.load(new java.io.FilterInputStream(MenuRenderer.class.getResourceAsStream("/menu.dat")) {
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 100));
			}
		});
		assertEquals(last, MenuRenderer.itemText(147));
	}

	@Test
	public void menuKeysMoveWrapPickByShortcutAndGoBack() {
		// Puts the highlight on the root's first item so the results below do not depend on
		// earlier tests.
		MenuRenderer.select(0);
		// onKey returns -1 while the menu stays open with nothing chosen, 0 when it closes, and
		// otherwise the number of the item picked, e.g. 1 for Exit and 105 for the item four steps
		// down in View.
		assertEquals(-1, MenuRenderer.onKey(16));
		assertEquals(1, MenuRenderer.onKey(12)); // down, fire: Exit
		MenuRenderer.onKey(14);
		assertEquals(-1, MenuRenderer.onKey(14));
		assertEquals(8, MenuRenderer.onKey(13)); // up from the top wraps to the last item
		assertEquals(8, MenuRenderer.onKey(10)); // '*'
		assertEquals(-1, MenuRenderer.onKey(11)); // no '#' item: nothing happens
		assertEquals(-1, MenuRenderer.onKey(4)); // '4' opens View
		for (int key : new int[] {16, 16, 16, 16}) {
			MenuRenderer.onKey(key);
		}
		assertEquals(105, MenuRenderer.onKey(12));
		for (int key : new int[] {15, 14, 14, 14, 14}) { // back: the root, at View; up to Exit
			MenuRenderer.onKey(key);
		}
		assertEquals(1, MenuRenderer.onKey(12));
		assertEquals(0, MenuRenderer.onKey(15)); // back at the root closes
	}

	/**
	 * resolveIcon is private and is reached by reflection; the results checked below are 0 for a
	 * submenu, -1 for no icon, 1 and 2 for an on or off flag, and 3 and 4 for a chosen or unchosen
	 * value.
	 */
	static int icon(int item, String bookId) throws Exception {
		Method m = MenuRenderer.class.getDeclaredMethod("resolveIcon", int.class, String.class);
		m.setAccessible(true);
		return (Integer) m.invoke(null, item, bookId);
	}

	@Test
	public void executeSetsFlagsChoicesAndPerBookKeysThatTheIconsShow() throws Exception {
		assertEquals(0, icon(5, null)); // submenu
		assertEquals(-1, icon(37, null)); // plain
		// With justify cleared the first execute turns the flag on and returns 1, with icon 1; the
		// second turns it off, returns 0 and shows icon 2.
		setProperty("justify", null);
		assertEquals(1, MenuRenderer.execute(27, null));
		assertEquals(1, icon(27, null));
		assertEquals(0, MenuRenderer.execute(27, null));
		assertEquals(2, icon(27, null));
		// Item 74 stores wrap "0" and shows the chosen icon 3, while item 76, which stores "2",
		// shows 4 until it is picked.
		MenuRenderer.execute(74, null);
		assertEquals("0", getProperty("wrap"));
		assertEquals(3, icon(74, null));
		assertEquals(4, icon(76, null));
		MenuRenderer.execute(76, null);
		assertEquals("2", getProperty("wrap"));
		setProperty("wrap", null);
		assertEquals(3, icon(76, null)); // "(null)": chosen while the key is absent
		MenuRenderer.execute(71, null);
		assertEquals("exit", getProperty("idle_action"));
		MenuRenderer.execute(70, null); // "null(null)" removes the key
		assertNull(getProperty("idle_action"));
		// Item 84 writes a key under the book prefix given, so its icon is on for book "3." and
		// off for book "4.".
		MenuRenderer.execute(84, "3.");
		assertEquals(1, icon(84, "3."));
		assertEquals(2, icon(84, "4."));
		assertEquals(-1, MenuRenderer.execute(97, null)); // ",ex": left to the code, the icon follows its key
		assertEquals(2, icon(97, null));
		// The bold key is per font, named with the current font suffix, and is cleared afterwards.
		setProperty("f_bold." + ScreenLayout.fontSuffix, "t");
		assertEquals(1, icon(97, null));
		setProperty("f_bold." + ScreenLayout.fontSuffix, null);
	}

	/** Left, top, right, bottom of the drawn pixels. */
	static int[] ink(Image img) {
		// Any pixel whose colour is not white, ignoring alpha, widens the box. It starts as {w, h,
		// -1, -1}, so a blank image comes back with left greater than right. One dark pixel at
		// index 125 of a 120-wide image gives x 5 and y 1, so the box is {5, 1, 5, 1}.
		int w = img.getWidth(), h = img.getHeight();
		int[] px = new int[w * h], box = {w, h, -1, -1};
		img.getRGB(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
				box[0] = Math.min(box[0], i % w);
				box[1] = Math.min(box[1], i / w);
				box[2] = Math.max(box[2], i % w);
				box[3] = Math.max(box[3], i / w);
			}
		}
		return box;
	}

	@Test
	public void eachOrientationWrapsToItsLineLengthAndDrawsFromItsPageTop() throws Exception {
		ScreenLayout sl = new ScreenLayout();
		sl.setFont(0);
		// The screen is fixed at 120 by 200 so each orientation's drawing can be checked against
		// known edges.
		ScreenLayout.screenWidth = 120;
		ScreenLayout.screenHeight = 200;
		byte[] text = "one two three four five six seven eight nine ten".getBytes();
		int[] lines = new int[3];
		int h = sl.fontHeight;
		// A solid 30 by 10 picture; its drawn width shows whether it turned.
		Image pic = Image.createImage(30, 10);
		pic.getGraphics().fillRect(0, 0, 30, 10);
		try {
			for (int o = 0; o < 3; o++) {
				ScreenLayout.orientation = o;
				ScreenLayout.computeLayout();
				// Each orientation wraps the same text to its own area width and keeps the number
				// of lines.
				lines[o] = RulesTest.layout(sl, text, false, 10, ScreenLayout.areaWidth).length;
				Image img = Image.createImage(120, 200);
				// "Top" at 0,0 must land at the top left when upright, on the right edge near the
				// top for orientation 1, and on the left edge near the bottom for orientation 2.
				sl.drawText(img.getGraphics(), "Top".toCharArray(), 0, 3, 0, 0);
				int[] box = ink(img);
				assertTrue(o + java.util.Arrays.toString(box), o == 0 ? box[3] < h && box[0] < 5
					: o == 1 ? box[0] >= 120 - h && box[1] < 5 : box[2] < h && box[3] > 195);
				img = Image.createImage(120, 200);
				ScreenLayout.drawImage(img.getGraphics(), pic, 0, 0);
				box = ink(img); // pictures turn with the text
				// Upright the picture is 30 pixels wide; turned, its 10-pixel height runs across
				// the screen.
				assertEquals(o == 0 ? 30 : 10, box[2] - box[0] + 1);
				img = Image.createImage(120, 200);
				MenuRenderer.select(0);
				MenuRenderer.paint(sl, img.getGraphics(), null);
				box = ink(img); // the highlight bar of the first item runs the whole line
				// The first item's bar spans x 0 to 119 upright and y 0 to 199 when turned.
				assertTrue(o + java.util.Arrays.toString(box), o == 0 ? box[2] == 119 : box[1] == 0 && box[3] == 199);
			}
		} finally {
			ScreenLayout.orientation = 0;
			// Zero is the value restart() also sets, so the next start measures the screen again.
			ScreenLayout.screenWidth = 0;
		}
		// Turned lines run along the 200-pixel side rather than the 120-pixel side, so both turned
		// orientations need the same, smaller number of lines.
		assertTrue(lines[1] == lines[2] && lines[1] < lines[0]);
	}

	@Test
	public void wrapModesAndFlagsBreakAnywhereAfterHyphensAndCollapseSpaces() throws Exception {
		ScreenLayout sl = new ScreenLayout();
		sl.setFont(0);
		// The width of "well-kno" is a limit that ends a line inside "well-known".
		int w = sl.charsWidth("well-kno".toCharArray(), 0, 8);
		byte[] text = "well-known  words".getBytes();
		sl.wrapMode = 2;
		// Mode 2 fits "well-known" whole when the width is that of "well-kno" plus "wn".
		assertEquals("well-known", RulesTest.layout(sl, text, false, 10, w + sl.charsWidth("wn".toCharArray(), 0, 2))[0]);
		sl.wrapFlag = true;
		// With wrapFlag on, the same word breaks after its hyphen.
		assertEquals("well-", RulesTest.layout(sl, text, false, 10, w)[0]);
		sl.wrapMode = 0;
		// Mode 0 breaks at any char, just where the width runs out.
		assertEquals("well-kno", RulesTest.layout(sl, text, false, 10, w)[0]);
		sl.spacingFlag = true;
		// spacingFlag collapses the double space into one.
		assertEquals("well-known words", RulesTest.layout(sl, text, false, 10, 1000)[0]);
	}
}
