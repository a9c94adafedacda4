package app.reader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless context, with the phone's JSR-75 roots
 * c/ and e/ in a temporary home, and drives it as the emulator does.
 */
final class Phone {
	static File home, root;

	static {
		// user.home is set before the emulator first runs, so its .microemulator folder and the c/
		// and e/ roots are made in this temporary home.
		try {
			home = Files.createTempDirectory("phone").toFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("user.home", home.getPath());
		root = new File(home, ".microemulator/filesystem");
		new File(root, "c").mkdirs();
		new File(root, "e").mkdirs();
	}

	/** Starts the MIDlet as the phone does for the first time: no settings are kept. */
	static BookReaderMidlet start(String... options) throws Exception {
		// With --rms file the saved settings live in the suite- folders. Emptying them makes the
		// next start a first run. Before the first run the folder is missing and listFiles gives
		// null.
		File[] suites = new File(home, ".microemulator").listFiles((d, name) -> name.startsWith("suite-"));
		for (File suite : suites == null ? new File[0] : suites) {
			for (File f : suite.listFiles()) {
				f.delete();
			}
		}
		return restart(options);
	}

	/** Starts the MIDlet again, with the settings it saved; <code>options</code> go to the emulator. */
	static BookReaderMidlet restart(String... options) throws Exception {
		if (BookReaderMidlet.instance != null) {
			BookReaderMidlet.instance.canvas.thread = null;
		}
		// The statics are cleared so the new instance starts as the first did. FileLibrary's
		// fields are private, hence reflection.
		BookReaderMidlet.instance = null;
		BookReaderMidlet.settingsText = null;
		for (String name : new String[] {"fm", "roots", "currentPath"}) {
			Field f = FileLibrary.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		ScreenLayout.screenWidth = 0;
		// The tests read the MIDlet's statics, which are only the same ones when it is loaded by
		// the system class loader. The file store keeps settings across restarts.
		java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--usesystemclassloader",
			"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem"));
		args.addAll(java.util.Arrays.asList(options));
		args.add("app.reader.BookReaderMidlet");
		Headless.main(args.toArray(new String[0]));
		// Headless.main may return before the MIDlet shows a screen.
		waitFor(() -> BookReaderMidlet.instance != null && BookReaderMidlet.display.getCurrent() != null);
		return BookReaderMidlet.instance;
	}

	/** Writes a file under the phone's roots, e.g. "e/books/a.txt". */
	static String file(String path, byte[] data) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return path;
	}

	static boolean exists(String path) {
		return new File(root, path).exists();
	}

	static Displayable current() {
		return BookReaderMidlet.display.getCurrent();
	}

	/** Waits for the file browser to show <code>path</code> and returns its rows. */
	static String[] browser(String path) throws Exception {
		// All three must match, so a list still showing the previous folder doesn't pass.
		waitFor(() -> current() == BookReaderMidlet.list && path.equals(FileLibrary.currentPath)
			&& path.equals(BookReaderMidlet.list.getTitle()));
		return rows();
	}

	static String[] rows() {
		String[] rows = new String[BookReaderMidlet.list.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = BookReaderMidlet.list.getString(i);
		}
		return rows;
	}

	/** Selects the row that starts with <code>name</code> and picks it with the select key. */
	static void pick(String name) {
		select(name);
		command(BookReaderMidlet.selectCommand, BookReaderMidlet.list);
	}

	static void select(String name) {
		List list = BookReaderMidlet.list;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(name)) {
				list.setSelectedIndex(i, true);
				return;
			}
		}
		throw new AssertionError(name + " not in " + java.util.Arrays.toString(rows()));
	}

	static void command(javax.microedition.lcdui.Command c, Displayable d) {
		// List and TextBox commands go to the canvas, all others to FileLibrary.
		if (d == BookReaderMidlet.list || d instanceof javax.microedition.lcdui.TextBox) {
			BookReaderMidlet.instance.canvas.commandAction(c, d);
		} else {
			FileLibrary.instance.commandAction(c, d);
		}
		settle();
	}

	/** Waits until the display has done what was asked of it so far (a new screen, a repaint). */
	static void settle() {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// callSerially runs after the events already queued. After 5 seconds the wait ends without
		// failing.
		BookReaderMidlet.display.callSerially(done::countDown);
		try {
			done.await(5, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses the OK of the alert shown. */
	static void dismiss() {
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, current());
	}

	/** Presses the keys with these key codes on the canvas. */
	static void keys(int... codes) {
		for (int code : codes) {
			// Painting before each key makes the key act on the screen as last drawn.
			BookReaderMidlet.instance.canvas.repaint();
			BookReaderMidlet.instance.canvas.serviceRepaints();
			BookReaderMidlet.instance.canvas.keyPressed(code);
			BookReaderMidlet.instance.canvas.keyReleased(code);
			settle();
		}
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 200 x 25 ms, about 5 seconds. On failure the message names the alert text if one
		// is shown.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out; showing " + (current() instanceof javax.microedition.lcdui.Alert ? ((javax.microedition.lcdui.Alert) current()).getString() : current()));
		}
	}
}
