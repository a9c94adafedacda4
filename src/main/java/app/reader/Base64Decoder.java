package app.reader;

public final class Base64Decoder {
	/** Value of a base64 digit, or -1 for '=' and any other char. */
	private static int digit(char c) {
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		if (c >= 'a' && c <= 'z') {
			return c - 'a' + 26;
		}
		if (c >= '0' && c <= '9') {
			return c - '0' + 52;
		}
		if (c == '+') {
			return 62;
		}
		if (c == '/') {
			return 63;
		}
		return -1;
	}

	/** Decodes standard base64, with or without '=' padding; other chars are skipped. */
	static byte[] decode(String s) {
		int size = s.length(), digits = 0, i;
		for (i = 0; i < size; i++) {
			if (digit(s.charAt(i)) >= 0) {
				digits++;
			}
		}
		// Every 4 digits give 3 bytes; 2 or 3 trailing digits give 1 or 2 more.
		byte[] out = new byte[digits * 3 / 4];
		int bits = 0, acc = 0, n = 0, d;
		for (i = 0; i < size; i++) {
			if ((d = digit(s.charAt(i))) < 0) {
				continue;
			}
			acc = (acc << 6) | d;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				// Only the low bits of acc matter: the cast keeps the 8 bits just above those
				// still pending. For example, 3 digits give 18 bits, 2 bytes and 2 bits left over.
				out[n++] = (byte) (acc >> bits);
			}
		}
		return out;
	}
}
