package app.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads an FB2 book in its own encoding. Wide output hands on Unicode chars;
 * otherwise the chars are codes (0-255) of the local 8-bit table
 * ScreenLayout.defaultChars.
 */
public final class EncodingReader extends Reader {
	private static final int BYTES = 0, UTF8 = 1, UTF16LE = 2, UTF16BE = 3;

	/** The output is Unicode (written as UTF-16), not local 8-bit codes. */
	public boolean wide;
	/** Bytes read from the stream so far. */
	public int consumed;

	private InputStream in;
	private byte[] buf = new byte[4096];
	private int pos, len;
	private int mode;
	/** For an 8-bit book: the local code of every byte. */
	private char[] byteMap;
	/** Second half of a surrogate pair still to be handed on, or 0. */
	private char pending;

	public EncodingReader(InputStream in, int options) throws IOException {
		this.in = in;
		int n;
		// The first buffer is filled as far as it can be, since read may return less. The byte
		// order mark and the XML declaration are looked for only in these bytes.
		while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
			len += n;
		}
		consumed = len;
		// The marks are tested before the bare '<' cases, and pos skips the mark.
		if (startsWith(0xFF, 0xFE)) {
			mode = UTF16LE;
			pos = 2;
		} else if (startsWith(0xFE, 0xFF)) {
			mode = UTF16BE;
			pos = 2;
		} else if (startsWith(0xEF, 0xBB) && len > 2 && (buf[2] & 0xFF) == 0xBF) {
			mode = UTF8;
			pos = 3;
		} else if (startsWith('<', 0)) { // UTF-16 without a byte order mark
			mode = UTF16LE;
		} else if (startsWith(0, '<')) {
			mode = UTF16BE;
		} else {
			String enc = declaredEncoding();
			// A declaration readable byte by byte is in an ASCII-based encoding, so any
			// "utf-..." there is taken as UTF-8.
			if (enc == null || enc.startsWith("utf")) {
				mode = UTF8;
			} else {
				mode = BYTES;
				byteMap = new char[256];
				char[] local = ScreenLayout.defaultChars;
				char[] table = FileLibrary.loadEncoding(enc);
				for (int i = 0; i < 256; i++) {
					// An unknown encoding is read as the local table itself.
					byteMap[i] = table == null || table[i] == local[i]
						? (char) i : toLocal(table[i]);
				}
			}
		}
		// Option bit 1 keeps UTF-8 books narrow and bit 2 keeps UTF-16 books narrow. 8-bit books
		// are never wide.
		wide = mode != BYTES && (options & (mode == UTF8 ? 1 : 2)) == 0;
	}

	private boolean startsWith(int b0, int b1) {
		return len > 1 && (buf[0] & 0xFF) == b0 && (buf[1] & 0xFF) == b1;
	}

	/** The lower-case encoding="..." of the XML declaration, or null. */
	private String declaredEncoding() {
		StringBuffer decl = new StringBuffer();
		char c;
		// Bytes are taken as Latin-1 chars up to the first '>'.
		for (int i = 0; i < len && (c = (char) (buf[i] & 0xFF)) != '>'; i++) {
			decl.append(c);
		}
		String s = decl.toString();
		int i = s.indexOf("encoding");
		if (!s.startsWith("<?xml") || i < 0 || (i = s.indexOf('=', i)) < 0) {
			return null;
		}
		while (++i < s.length() && s.charAt(i) <= ' ') {
		}
		if (i >= s.length()) {
			return null;
		}
		// The value ends at the same quote char that opened it. For example, encoding = 'KOI8-R'
		// gives "koi8-r".
		int end = s.indexOf(s.charAt(i), i + 1);
		return end < 0 ? null : s.substring(i + 1, end).trim().toLowerCase();
	}

	/** The code of <code>c</code> in the local 8-bit table, or '?' if it has none. */
	public static char toLocal(char c) {
		if (c < 128) {
			return c;
		}
		char[] local = ScreenLayout.defaultChars;
		for (int i = 128; i < 256; i++) {
			if (local[i] == c) {
				return (char) i;
			}
		}
		return '?';
	}

	/** The next byte, or -1 at the end of the stream. */
	private int nextByte() throws IOException {
		if (pos == len) {
			pos = 0;
			len = in.read(buf, 0, buf.length);
			if (len <= 0) {
				len = 0;
				return -1;
			}
			consumed += len;
		}
		return buf[pos++] & 0xFF;
	}

	/** The next byte without taking it, or -1 at the end of the stream. */
	private int peekByte() throws IOException {
		int b = nextByte();
		if (b >= 0) {
			// nextByte has just advanced pos, even after a refill, so stepping back is always in
			// range.
			pos--;
		}
		return b;
	}

	/** The next Unicode char of a UTF-8 or UTF-16 book, or -1 at the end. */
	private int nextChar() throws IOException {
		int c = nextByte(), c2;
		if (c < 0) {
			return -1;
		}
		if (mode == UTF16LE || mode == UTF16BE) {
			if ((c2 = nextByte()) < 0) {
				return -1;
			}
			return mode == UTF16LE ? (c2 << 8) | c : (c << 8) | c2;
		}
		if (c < 0x80) {
			return c;
		}
		int more;
		// 0x80 to 0xBF are continuation bytes, and 0xF8 and above start no sequence.
		if (c < 0xC0 || c >= 0xF8) {
			return 0xFFFD;
		} else if (c >= 0xF0) {
			more = 3;
			c &= 0x07;
		} else if (c >= 0xE0) {
			more = 2;
			c &= 0x0F;
		} else {
			more = 1;
			c &= 0x1F;
		}
		while (more-- > 0) {
			if (((c2 = peekByte()) & 0xC0) != 0x80) {
				return 0xFFFD; // a cut sequence; the byte that broke it is read anew
			}
			c = (c << 6) | (c2 & 0x3F);
			// The byte that was only peeked is now taken.
			pos++;
		}
		if (c > 0xFFFF) {
			if (!wide) {
				return '?';
			}
			// Beyond 16 bits: a surrogate pair.
			c -= 0x10000;
			pending = (char) (0xDC00 | (c & 0x3FF));
			return 0xD800 | (c >> 10);
		}
		return c;
	}

	public int read(char[] cbuf, int off, int count) throws IOException {
		int n = 0, c;
		while (n < count) {
			// The low half goes out first, even across read calls, so a pair is never split.
			if (pending != 0) {
				c = pending;
				pending = 0;
			} else if (mode == BYTES) {
				if ((c = nextByte()) < 0) {
					break;
				}
				c = byteMap[c];
			} else if ((c = nextChar()) < 0) {
				break;
			} else if (!wide) {
				c = toLocal((char) c);
			}
			cbuf[off + n++] = (char) c;
		}
		// -1 is returned only when nothing at all could be read.
		return n == 0 && count > 0 ? -1 : n;
	}

	public void close() throws IOException {
		in.close();
	}
}
