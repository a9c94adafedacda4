package app.reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Screen geometry, the current font and the line layout of the reader.
 * Drawing helpers take text-space coordinates: x along the line, y the depth from the page
 * top, relative to the current translation (prepare() puts it at textX, textY). In
 * orientation 1 the text is turned 90 degrees clockwise (page top at the right edge), in
 * orientation 2 counter-clockwise (page top at the left edge).
 */
final class ScreenLayout {
	private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;
	private static final int[] FACES = {
		Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL
	};

	static int screenWidth;
	static int screenHeight;
	static int orientation;
	// text area: areaWidth is the line length, areaHeight the page depth
	static int areaWidth;
	static int areaHeight;
	static int textX;
	static int textY;
	static int clipWidth;
	static int clipHeight;
	static int sideInset;
	static int rightInset;
	/** Pictures are turned with the text; otherwise they are drawn as stored. */
	static boolean uprightImages = true;
	/** Set by nextLine: the line ended a paragraph, so paragraph spacing may follow it. */
	static boolean paraSpacing;

	static char[] defaultChars;
	static char[] customChars;
	static int fontId;
	static String fontSuffix = "0";
	static int foreground;
	static int background = 0xFFFFFF;

	Font font;
	int fontHeight;
	int lineHeight;
	/** [0] 1: the font draws Unicode chars; [1] the font size. */
	int[] fontInfo = { 1, Font.SIZE_MEDIUM };
	/** [0] 1: the default char table (menu texts) is a right-to-left script. */
	int[] flags = new int[1];
	char[] chars = new char[512];
	char[] lineBuf = chars;

	/** Byte position of the next line to lay out. */
	int offset;
	/** 2 breaks lines at spaces, any other value at any char. */
	int wrapMode = 2;
	/** At most this many empty lines in a row are laid out. */
	int breakCount = 2;
	/** Word wrap may also break after '-'. */
	boolean wrapFlag;
	/** Runs of spaces are laid out as one space, leading spaces are dropped. */
	boolean spacingFlag;

	private byte[] text;
	private int end;
	private int limit;
	private boolean unicode;
	private char[] table;
	private int newlineChar;

	private static Image textImage;
	private static int[] rgb;
	// screen rectangle computed by toScreen
	private static int rx, ry, rw, rh;

	ScreenLayout() {
		char c = defaultChars[200];
		// A Hebrew or Arabic char at code 200 marks the default table as right-to-left.
		flags[0] = c == '\u05b8' || c == '\u0628' ? 1 : 0;
	}

	static void measure(Canvas canvas) {
		// The size is taken once, and later calls keep it.
		if (screenWidth == 0) {
			screenWidth = canvas.getWidth();
			screenHeight = canvas.getHeight();
			orientation = BookReaderMidlet.getIntProperty("orient", 0);
		}
	}

	static void computeLayout() {
		// The text fills the screen, with no margins.
		boolean turned = orientation != 0;
		areaWidth = turned ? screenHeight : screenWidth;
		areaHeight = turned ? screenWidth : screenHeight;
		textX = 0;
		textY = 0;
		clipWidth = screenWidth;
		clipHeight = screenHeight;
		// With the text filling the screen, this is 0 in every orientation.
		sideInset = screenWidth - textX - (turned ? areaHeight : areaWidth);
		rightInset = sideInset;
	}

	public void setFont(int id) {
		fontId = id;
		fontSuffix = String.valueOf(id);
		fontInfo[1] = BookReaderMidlet.getIntProperty("f_size." + id, Font.SIZE_MEDIUM);
		int style = Font.STYLE_PLAIN;
		if (BookReaderMidlet.getProperty("f_bold." + id) != null) {
			style |= Font.STYLE_BOLD;
		}
		if (BookReaderMidlet.getProperty("f_ital." + id) != null) {
			style |= Font.STYLE_ITALIC;
		}
		font = Font.getFont(FACES[id], style, fontInfo[1]);
		fontHeight = font.getHeight();
		// The added spacing may be negative, but a line is kept at least 1 pixel high.
		lineHeight = fontHeight + BookReaderMidlet.getIntProperty("f_intlin." + id, 0);
		if (lineHeight < 1) {
			lineHeight = 1;
		}
		if (BookReaderMidlet.getProperty("f_uicol." + id) != null) {
			foreground = BookReaderMidlet.display.getColor(Display.COLOR_FOREGROUND);
			background = BookReaderMidlet.display.getColor(Display.COLOR_BACKGROUND);
		} else {
			foreground = 0;
			background = 0xFFFFFF;
		}
		// The inversion runs after the colours are chosen, so it swaps either pair.
		if (BookReaderMidlet.getProperty("f_invcol." + id) != null) {
			int c = foreground;
			foreground = background;
			background = c;
		}
	}

	/** Steps the font id by delta, wrapping. Every system font draws Unicode, so any id fits. */
	public void changeFont(int delta, boolean unicode) {
		// Adding FACES.length keeps the sum non-negative for a delta down to -3. For example, id 0
		// and delta -1 give 2.
		setFont((fontId + delta + FACES.length) % FACES.length);
	}

	/** Sets the text: bytes from offset to end, 8-bit codes or UTF-16LE pairs. */
	public void setText(byte[] buf, int offset, int end, boolean useCustom, boolean unicode,
			int newlineChar) {
		text = buf;
		this.offset = offset;
		this.end = end;
		this.newlineChar = newlineChar;
		setCharMode(useCustom, unicode);
	}

	/** useCustom maps 8-bit codes through the book's table (customChars) when there is one. */
	public void setCharMode(boolean useCustom, boolean unicode) {
		this.unicode = unicode;
		table = useCustom && customChars != null ? customChars : defaultChars;
		if (text != null) {
			// The limit is clamped to the array and, for UTF-16, made even so charAt(pos + 1)
			// stays inside. For example, end 7 gives 6.
			limit = (end < text.length ? end : text.length) & (unicode ? ~1 : ~0);
		}
	}

	private int charAt(int pos) {
		return unicode ? (text[pos] & 255) | (text[pos + 1] & 255) << 8
			: table[text[pos] & 255];
	}

	/**
	 * Lays out the line at offset that fits width pixels into chars and moves offset past it.
	 * Returns the char count, 0 for an empty line, -1 at the end of the text.
	 */
	public int nextLine(int width) {
		int step = unicode ? 2 : 1;
		int pos = offset;
		if (pos >= limit) {
			return -1;
		}
		int ch, run = 0;
		// skip the empty lines beyond breakCount in a row
		for (int p = pos; p < limit && ((ch = charAt(p)) == newlineChar || ch < 32 && ch != 9);
				p += step) {
			if (ch == newlineChar) {
				run++;
			}
		}
		// Only the surplus newlines are passed over. For example, with breakCount 2 and 5 newlines
		// in a row, pos ends just past the third.
		for (run -= breakCount; run > 0; pos += step) {
			if (charAt(pos) == newlineChar) {
				run--;
			}
		}
		int len = 0, w = 0, breakLen = 0, breakPos = 0;
		paraSpacing = false;
		while (pos < limit) {
			ch = charAt(pos);
			if (ch == newlineChar) {
				pos += step;
				paraSpacing = true;
				break;
			}
			if (ch < 32) {
				// a CR of a CR/LF pair and other control chars are skipped, a tab is a space
				if (ch != 9) {
					pos += step;
					continue;
				}
				ch = ' ';
			}
			if (ch == ' ' && spacingFlag && (len == 0 || chars[len - 1] == ' ')) {
				pos += step;
				continue;
			}
			// A first char wider than the line is still taken, so each call advances. The buffer
			// limit also ends the line.
			if ((w += font.charWidth((char) ch)) > width && len > 0 || len == chars.length) {
				// Going back is needed only when a non-space overflows and an earlier break point
				// exists.
				if (ch != ' ' && wrapMode == 2 && breakLen > 0) {
					len = breakLen;
					pos = breakPos;
				}
				// the spaces at the break, and a newline right after them, end this line
				while (pos < limit && ((ch = charAt(pos)) == ' ' || ch < 32)) {
					pos += step;
					if (ch == newlineChar) {
						paraSpacing = true;
						break;
					}
				}
				break;
			}
			chars[len++] = (char) ch;
			pos += step;
			if (ch == ' ') {
				// the break drops the whole run of spaces
				if (len == 1 || chars[len - 2] != ' ') {
					// breakLen is the length before the first space of a run, and breakPos lies
					// after its last space.
					breakLen = len - 1;
				}
				breakPos = pos;
			} else if (ch == '-' && wrapFlag) {
				breakLen = len;
				breakPos = pos;
			}
		}
		// The end of the text also ends a paragraph.
		if (pos >= limit) {
			paraSpacing = true;
		}
		offset = pos;
		return len;
	}

	public int charsWidth(char[] c, int off, int len) {
		return font.charsWidth(c, off, len);
	}

	/**
	 * Draws chars[0..lineLen) of the last laid-out line. yOffset is the line top in
	 * orientations 0 and 2, the left edge of its clipHeight wide strip in orientation 1.
	 */
	public void drawLine(Graphics g, int lineLen, int yOffset, int width, int clipHeight,
			boolean rtl) {
		int y = orientation == 1 ? areaHeight - yOffset - clipHeight : yOffset;
		toScreen(0, y, width, clipHeight);
		g.setClip(rx, ry, rw, rh);
		int w = font.charsWidth(chars, 0, lineLen);
		drawString(g, chars, 0, lineLen, rtl ? width - w : 0, y, w, clipHeight);
	}

	public void drawText(Graphics g, char[] c, int off, int len, int x, int y) {
		drawString(g, c, off, len, x, y, font.charsWidth(c, off, len), fontHeight);
	}

	public void drawChars(Graphics g, char[] c, int off, int len, int x, int y) {
		drawText(g, c, off, len, x, y);
	}

	/** A box in drawRect style (style & 7) with the text; style 8 centres the text. */
	public void drawTextBox(Graphics g, char[] c, int off, int len, int x, int y, int w, int h,
			int style) {
		prepare(g);
		drawRect(g, x, y, w, h, style & 7);
		g.setColor(foreground);
		int tx = (style & 8) != 0 ? x + (w - font.charsWidth(c, off, len)) / 2 : x + 2;
		drawText(g, c, off, len, tx, y + (h - fontHeight) / 2);
	}

	/** Draws the top h pixel rows of the chars at text-space x, y in the graphics colour. */
	private void drawString(Graphics g, char[] c, int off, int len, int x, int y, int w, int h) {
		if (orientation == 0) {
			g.setFont(font);
			g.drawChars(c, off, len, x, y, ANCHOR);
			return;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		// white on black upright, then made a transparent image in the colour and turned
		if (textImage == null || textImage.getWidth() < w || textImage.getHeight() < fontHeight) {
			textImage = Image.createImage(
				Math.max(w, textImage == null ? 0 : textImage.getWidth()),
				Math.max(fontHeight, textImage == null ? 0 : textImage.getHeight()));
		}
		Graphics ig = textImage.getGraphics();
		ig.setColor(0);
		ig.fillRect(0, 0, w, h);
		ig.setColor(0xFFFFFF);
		ig.setFont(font);
		ig.drawChars(c, off, len, 0, 0, ANCHOR);
		int n = w * h;
		if (rgb == null || rgb.length < n) {
			rgb = new int[n];
		}
		textImage.getRGB(rgb, 0, w, 0, 0, w, h);
		int color = 0xFF000000 | g.getColor();
		for (int i = 0; i < n; i++) {
			// Bit 15 is the top bit of green, set only on the white glyph pixels. Every other
			// pixel becomes transparent.
			rgb[i] = (rgb[i] & 0x8000) != 0 ? color : 0;
		}
		Image turned = Image.createRGBImage(rgb, w, h, true);
		toScreen(x, y, w, h);
		g.drawRegion(turned, 0, 0, w, h, turn(), rx, ry, ANCHOR);
	}

	private static int turn() {
		return orientation == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270;
	}

	/** Converts a text-space rectangle to the translated screen rectangle rx, ry, rw, rh. */
	private static void toScreen(int x, int y, int w, int h) {
		if (orientation == 0) {
			rx = x;
			ry = y;
			rw = w;
			rh = h;
		} else {
			// In orientation 1 the page top is at the right edge. For example, areaHeight 240, y 0
			// and h 20 give rx 220.
			rx = orientation == 1 ? areaHeight - y - h : y;
			ry = orientation == 1 ? x : areaWidth - x - w;
			rw = h;
			rh = w;
		}
	}

	/** Puts the origin at the text area and clips to it. */
	static void prepare(Graphics g) {
		// translate adds to the current translation, so that is subtracted first to set the origin
		// absolutely.
		g.translate(textX - g.getTranslateX(), textY - g.getTranslateY());
		g.setClip(0, 0, clipWidth, clipHeight);
	}

	static void resetColor(Graphics g) {
		g.setColor(foreground);
	}

	/**
	 * Style bits, painted in this order: 8 fill in the graphics colour, 4 fill in the
	 * background, 2 fill in the highlight colour, 1 frame in the foreground. The graphics
	 * colour is kept.
	 */
	static void drawRect(Graphics g, int x, int y, int w, int h, int style) {
		int color = g.getColor();
		toScreen(x, y, w, h);
		if ((style & 8) != 0) {
			g.fillRect(rx, ry, rw, rh);
		}
		if ((style & 4) != 0) {
			g.setColor(background);
			g.fillRect(rx, ry, rw, rh);
		}
		if ((style & 2) != 0) {
			// a quarter of the foreground over the background
			int c = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				// Each channel is (fg + 3 * bg) / 4. For example, black on white gives 0xBFBFBF.
				c |= (((foreground >> shift & 255) + 3 * (background >> shift & 255)) >> 2) << shift;
			}
			g.setColor(c);
			g.fillRect(rx, ry, rw, rh);
		}
		if ((style & 1) != 0) {
			g.setColor(foreground);
			g.drawRect(rx, ry, rw - 1, rh - 1);
		}
		g.setColor(color);
	}

	/** A status bar in drawRect style; a cleared bar (4) gets a line along its top edge. */
	static void drawBar(Graphics g, int x, int y, int w, int h, int style) {
		drawRect(g, x, y, w, h, style);
		if ((style & 4) != 0) {
			int color = g.getColor();
			g.setColor(foreground);
			drawRect(g, x, y, w, 1, 8);
			g.setColor(color);
		}
	}

	/** A frame with its left value/max part filled, in the graphics colour. */
	static void drawProgress(Graphics g, int x, int y, int w, int h, int value, int max) {
		if (w > 0) {
			toScreen(x, y, w, h);
			g.drawRect(rx, ry, rw - 1, rh - 1);
			// max must not be 0. The long keeps w * value from overflowing. For example, w 100,
			// value 30 and max 120 fill 25 pixels.
			drawRect(g, x, y, (int) ((long) w * value / max), h, 8);
		}
	}

	/**
	 * Draws a picture at text-space x, y, turned with the text when uprightImages. In a
	 * turned orientation the clip height the caller set is taken as the page depth limit.
	 */
	static void drawImage(Graphics g, Image img, int x, int y) {
		int w = img.getWidth(), h = img.getHeight();
		if (orientation == 0) {
			g.drawImage(img, x, y, ANCHOR);
			return;
		}
		// The clip is limited to the text area and the caller's depth, turned to screen space.
		toScreen(0, 0, areaWidth, g.getClipHeight());
		g.setClip(rx, ry, rw, rh);
		if (uprightImages) {
			toScreen(x, y, w, h);
			g.drawRegion(img, 0, 0, w, h, turn(), rx, ry, ANCHOR);
		} else {
			// An unturned picture takes a box with w and h swapped, so its screen rectangle is w
			// by h.
			toScreen(x, y, h, w);
			g.drawImage(img, rx, ry, ANCHOR);
		}
	}

	/** Draws frame number frame of a vertical strip of square frames at text-space x, y. */
	static void drawImage(Graphics g, Image strip, int frame, int x, int y) {
		int s = strip.getWidth();
		toScreen(x, y, s, s);
		// Frame k is the s-by-s square starting at y = k * s.
		g.drawRegion(strip, 0, frame * s, s, s, orientation == 0 ? Sprite.TRANS_NONE : turn(),
			rx, ry, ANCHOR);
	}
}
