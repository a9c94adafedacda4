/*
 * Opens a generated text book and steers the reader by key codes through its menus. It checks
 * auto-scroll, the key lock, the backlight modes, the password and custom key bindings. Results
 * are read from the canvas's fields, the stored properties and, through reflection, private state.
 * book sets up and opens the book, AUTO and KEYS are key prefixes the tests extend with further
 * moves, and box fills and confirms whichever TextBox comes up.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Auto-scroll, key lock and backlight, key bindings; the unlock, password and rebinding rules. */
public class KeysTest {
	/**
	 * Navigation keys use the harness's negative codes, while digit and symbol keys are sent as
	 * their chars.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;
	static final int[] AUTO = {FIRE, '4', DOWN, DOWN, DOWN, FIRE}, KEYS = {FIRE, '6', DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE};

	/**
	 * Each test uses its own folder, so the stored per-file state of one test does not meet
	 * another's book.
	 */
	static BookCanvas book(String dir, int lines) throws Exception {
		Phone.file("e/" + dir + "/b.txt", LibraryTest.lines("Line", lines));
		Phone.start();
		Phone.browser("e/");
		Phone.pick(dir + "/");
		return LibraryTest.open("e/" + dir + "/", "b.txt");
	}

	static java.lang.reflect.Field field(Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Reads the static onTime of the LCDLight class; the tests expect 60000 while the light is
	 * held on and 0 once it is released.
	 */
	static Object light() throws Exception {
		return field(com.samsung.util.LCDLight.class, "onTime").get(null);
	}

	/**
	 * Returns the box itself, so a caller can check whether the same box stays on screen after OK.
	 */
	static TextBox box(String text) throws Exception {
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		TextBox box = (TextBox) Phone.current();
		box.setString(text);
		Phone.command(BookReaderMidlet.okCommand, box);
		return box;
	}

	static void keys(int[] path, int... more) {
		Phone.keys(path);
		Phone.keys(more);
	}

	@Test
	public void autoScrollsByPageWithItsTickerTakesItsKeysAndStopsAtTheEnd() throws Exception {
		BookCanvas canvas = book("auto", 40);
		keys(AUTO, DOWN, DOWN, DOWN, FIRE);
		// The TextBox opened by that path takes 300.
		box("300");
		Phone.keys(FIRE, '6', DOWN, FIRE, UP, FIRE, LEFT, LEFT, LEFT);
		BookReaderMidlet.setProperty("as_verb.14", "item.116");
		keys(AUTO, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		Phone.waitFor(() -> canvas.position > 0);
		int page = canvas.position;
		// The first step moves the position more than three times the span from the new position
		// to lineEnd, so it went a page and not a single line.
		assertTrue(page > 3 * (canvas.lineEnd - page));
		// Up stops auto-scroll, and the position holding still for 700 ms proves it.
		Phone.keys(UP);
		int stopped = canvas.position;
		Thread.sleep(700);
		assertEquals(stopped, canvas.position);

		keys(AUTO, FIRE);
		// Scrolling runs on its own until the book's complete flag is set, and then it must stop
		// by itself, with autoRunning cleared.
		Phone.waitFor(() -> "1".equals(BookReaderMidlet.getProperty(canvas.bookId + "complete")));
		int last = canvas.position;
		Thread.sleep(700);
		assertEquals(last, canvas.position);
		assertEquals(false, field(BookCanvas.class, "autoRunning").get(canvas));

		// Dropping the thread and waiting keeps background work from changing the fields set below
		// while paint runs.
		canvas.thread = null;
		Thread.sleep(400);
		field(BookCanvas.class, "autoRunning").set(canvas, true);
		field(BookCanvas.class, "tickerPending").set(canvas, true);
		// Start one second ago with the next step two seconds after start puts the canvas between
		// steps, where paint draws the ticker from these fields alone.
		canvas.autoStartTime = System.currentTimeMillis() - 1000;
		canvas.autoNextTime = canvas.autoStartTime + 2000;
		Image screen = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.screenHeight);
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, ScreenLayout.screenWidth - 1, 1, 1, 1);
		// The pixel at the right edge, in row 1, must be pure red.
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}

	@Test
	public void locksTheKeysAndSwitchesTheBacklightByModeAndWhenIdle() throws Exception {
		BookCanvas canvas = book("lock", 30);
		// Fire then '*' locks the keys (mode 3); a stray '5' leaves the lock on, and only 1, 2, 3
		// releases it.
		Phone.keys(FIRE, '*');
		assertEquals(3, canvas.mode);
		Phone.keys(DOWN, '5');
		assertEquals(3, canvas.mode);
		Phone.keys('1', '2', '3');
		assertEquals(0, canvas.mode);

		keys(new int[] {FIRE, '6', DOWN, DOWN, FIRE}, FIRE, FIRE, '6', DOWN, DOWN, FIRE, FIRE);
		// Light setting "2" holds the backlight on for 60000, and setting "1" releases it to 0.
		assertEquals("2", BookReaderMidlet.getProperty("light"));
		assertEquals(60000, light());
		assertNull(BookReaderMidlet.getProperty(""));
		keys(new int[] {FIRE, '6', DOWN, DOWN, FIRE}, DOWN, FIRE);
		assertEquals("1", BookReaderMidlet.getProperty("light"));
		assertEquals(0, light());
		Phone.keys(FIRE, '6', DOWN, DOWN, FIRE, FIRE);
		assertEquals(60000, light());

		keys(new int[] {FIRE, '6', DOWN, DOWN, DOWN, FIRE}, DOWN, DOWN, FIRE, LEFT, LEFT, LEFT);
		// With idle action "lightoff", clearing lastActivity makes the canvas idle at once, so
		// lightMode drops to 1 and onTime to 0.
		assertEquals("lightoff", BookReaderMidlet.getProperty("idle_action"));
		canvas.lastActivity = 0;
		Phone.waitFor(() -> BookCanvas.lightMode == 1);
		assertEquals(0, light());
	}

	@Test
	public void unlocksOnlyByOneTwoThreeInARowThenAsksForThePassword() throws Exception {
		BookCanvas canvas = book("pass", 30);
		Phone.keys(FIRE, '6', DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
		box("42");
		Phone.waitFor(() -> Phone.current() == canvas);
		assertEquals("42", BookReaderMidlet.getProperty("password"));
		// The digits 1 2 1 3 2 3 contain no 1, 2, 3 in a row, so the keys stay locked.
		Phone.keys(FIRE, '*', '1', '2', '1', '3', '2', '3');
		assertEquals(3, canvas.mode);
		Phone.keys('1', '2', '3');
		// A wrong password keeps the same box, retitles it and clears it for another try.
		TextBox first = box("7");
		assertSame(first, Phone.current());
		assertEquals(Strings.wrongPassword, first.getTitle());
		assertEquals("", first.getString());
		box("42");
		Phone.waitFor(() -> Phone.current() == canvas);

		// A second wrong answer in one prompt leaves the app: the record store is closed, yet the
		// saved password is still in settingsText.
		Phone.keys(FIRE, '*', '1', '2', '3');
		box("1");
		box("2");
		assertTrue(BookReaderMidlet.settingsText.contains("\npassword=42\n"));
		try {
			BookReaderMidlet.recordStore.getNumRecords();
			throw new AssertionError("a second wrong password must leave");
		} catch (javax.microedition.rms.RecordStoreNotOpenException left) {
		}
	}

	@Test
	public void bindsVerbsAndMenuItemsToKeysShowsThemAndTestsKeys() throws Exception {
		BookCanvas canvas = book("bind", 100);
		// This binds key '1' to the page-down verb, and pressing '1' then moves a full page.
		keys(KEYS, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, '1');
		assertEquals("pgdn", BookReaderMidlet.getProperty("keyverb.1"));
		Phone.keys('1');
		int page = canvas.position;
		assertTrue(page > 3 * (canvas.lineEnd - page));
		// Key '3' bound to item.37 takes the book back to position 0.
		keys(KEYS, DOWN, DOWN, FIRE, '1', FIRE, '3');
		assertEquals("item.37", BookReaderMidlet.getProperty("keyverb.3"));
		Phone.keys('3');
		assertEquals(0, canvas.position);

		Phone.keys(FIRE, '6', DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, UP, UP, FIRE);
		Phone.waitFor(() -> Phone.current() instanceof Alert);
		String table = ((Alert) Phone.current()).getString();
		// The key table shows the default arrow bindings next to the two just added.
		for (String key : new String[] {"'Right'=Page down", "'Left'=Page up", "'1'=Page down", "'3'=Start"}) {
			assertTrue(table, table.contains(key));
		}
		BookReaderMidlet.display.setCurrent(canvas);
		Phone.keys(DOWN, FIRE, '5');
		assertEquals(3, canvas.mode);
		Phone.keys('#');
		assertEquals(0, canvas.mode);
	}

	@Test
	public void restoresTheFirstSavedKeysAndOpensASubmenuBoundToAKey() throws Exception {
		BookCanvas canvas = book("restore", 30);
		// The first two runs rebind '2' twice and the third binds '9'; origkey keeps only the
		// first saved value, with "none" for a key that had no binding.
		keys(KEYS, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, '2');
		keys(KEYS, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, '2');
		keys(KEYS, DOWN, FIRE, FIRE, '9');
		assertEquals("down", BookReaderMidlet.getProperty("keyverb.2"));
		assertEquals("pgup", BookReaderMidlet.getProperty("origkey.keyverb.2"));
		assertEquals("none", BookReaderMidlet.getProperty("origkey.keyverb.9"));
		// Restoring puts the saved values back, drops keys that were unbound, and clears every
		// origkey entry.
		keys(KEYS, FIRE);
		assertEquals("pgup", BookReaderMidlet.getProperty("keyverb.2"));
		assertNull(BookReaderMidlet.getProperty("keyverb.9"));
		assertNull(BookReaderMidlet.findKey("origkey."));

		// A key bound to a menu item with a submenu opens that submenu (mode 2) rather than
		// running it.
		BookReaderMidlet.setProperty("keyverb.7", "item.4");
		Phone.keys('7');
		assertEquals(2, canvas.mode);
		Phone.keys(FIRE);
		Phone.waitFor(() -> Phone.current() instanceof TextBox);
		assertEquals(MenuRenderer.itemText(50), Phone.current().getTitle());
	}
}
