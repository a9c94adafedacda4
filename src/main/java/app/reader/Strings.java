/*
 * Holds the fixed English texts of the interface as constants: command labels, titles, messages,
 * info-line prefixes, encoding names, and key names and actions. The MIDlet builds its commands
 * from the first group and titles the book list with registeredBooks.
 */
package app.reader;

/** The texts of the user interface. */
final class Strings {
	// commands
	static final String ok = "OK";
	/**
	 * startApp gives these labels their command types and priorities: back is BACK 2, delete
	 * SCREEN 3, refresh SCREEN 4, select ITEM 1, open SCREEN 1, exit EXIT 5.
	 */
	static final String back = "Back";
	static final String delete = "Delete";
	static final String refresh = "Refresh";
	static final String select = "Select";
	static final String open = "Open";
	static final String exit = "Exit";

	// titles
	static final String registeredBooks = "Library";
	static final String rootsTitle = "Roots";
	static final String fb2Title = "FB2 conversion";
	static final String deleteTitle = "Delete file?";
	static final String errorTitle = "Error";
	static final String loadingTitle = "Loading...";
	static final String passwordTitle = "Password";
	static final String notFound = "Not found";
	static final String keyTestTitle = "Key test";

	// messages
	static final String conversionError = "Conversion stopped";
	static final String wrongPassword = "Wrong password";
	static final String positionSaved = "Position saved";
	static final String saved = "Saved";
	static final String valueRequired = "A value is required";
	/**
	 * An Alert shows this when a typed position is not inside the book; the bookmark test types
	 * the book size and expects it.
	 */
	static final String invalidValue = "Invalid value";
	static final String noLibraryFolder = "No library folder set";
	static final String started = "On";
	static final String stopped = "Off";
	static final String disabled = "Disabled";
	static final String keysLocked = "Keys locked: press 1 2 3";
	static final String pressKey = "Press a key";
	static final String pressKeyHint = "(not an arrow; fire cancels)";
	static final String pressHashToClose = "Press # to close";

	// info lines
	static final String positionLabel = "Position: ";
	/**
	 * The info screen puts this after the "Position: " line, followed by the bookmark text after
	 * its colon.
	 */
	static final String bookmarkLabel = "Chapter: ";
	static final String filePositionLabel = "In file: ";
	static final String keyCodeLabel = "Key code: ";
	static final String keyCodePrefix = "Code ";

	// encodings list
	static final String encodingDefault = "Default";
	/**
	 * ScreenLayout reads Unicode text as little-endian byte pairs.
	 */
	static final String encodingUnicode = "Unicode (UTF-16LE)";
	static final String encodingUnicodeBE = "Unicode (UTF-16BE)";

	// key names
	static final String fireKey = "Fire";
	static final String upKey = "Up";
	static final String downKey = "Down";
	static final String leftKey = "Left";
	static final String rightKey = "Right";

	// key actions
	static final String verbUp = "Line up";
	static final String verbDown = "Line down";
	static final String verbPageUp = "Page up";
	static final String verbPageDown = "Page down";
	static final String verbSelect = "Open menu";
	static final String verbSelectLast = "Open last menu item";
	static final String verbCloseMenu = "Close menu";
}
