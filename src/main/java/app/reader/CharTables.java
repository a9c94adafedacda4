package app.reader;

public final class CharTables {
	/** The 128 ASCII chars; the lower half of every 8-bit code table. */
	static final char[] lowerHalf = new char[128];

	static {
		// Code i is char i for every i below 128.
		for (int i = 0; i < 128; i++) {
			lowerHalf[i] = (char) i;
		}
	}
}
