/*
 * Drives a menu of groups and items read by load. Each group is three shorts: parent item, first
 * item code and item count. Each item is three shorts: a link or icon field, its group, and the
 * offset of its newline-terminated label in textData. select and onKey move the shared cursor,
 * scrollTop and currentGroup. paint draws the visible window from them, and execute applies the
 * property bound to an activated item.
 */
package app.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuRenderer {
	static short[] groups;
	static short[] items;
	/**
	 * In wide mode each char takes two little-endian bytes, so a label ends with '\n' followed by
	 * a zero byte.
	 */
	static byte[] textData;
	private static int cursor;
	private static int scrollTop;
	private static Image menuIcons;
	public static boolean wideChars;
	public static boolean assignKeyMode;
	private static int currentGroup;
	private static int lastItem = 0;
	/**
	 * Assigned from outside; itemText decodes into it, so it has to be set and large enough first.
	 */
	public static char[] charBuf;
	
	public static void load(InputStream dataStream) throws IOException {
		menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
		DataInputStream main = new DataInputStream(dataStream);
		// The stream is read in order: wide flag, count-prefixed group shorts, count-prefixed item
		// shorts, then length-prefixed label bytes.
		wideChars = main.readShort() != 0;
		groups = new short[main.readShort()];
		for (int c = 0; c < groups.length; c++) {
			groups[c] = main.readShort();
		}
		items = new short[main.readShort()];
		for (int c = 0; c < items.length; c++) {
			items[c] = main.readShort();
		}
		textData = new byte[main.readShort()];
		main.readFully(textData);
		dataStream.close();
	}
	
	/**
	 * Takes an item code, not a group number; -2 reopens the last activated item. If a group's
	 * first item is 20, code 23 gives cursor 3.
	 */
	public static void select(int code) {
		assignKeyMode = false;
		if (code == -2) {
			code = lastItem;
		}
		currentGroup = groupOf(code);
		scrollTop = 0;
		cursor = code - groups[currentGroup * 3 + 1];
	}
	
	/**
	 * Returns an icon frame or -1. A link (field >= 0) gives 0; -2 gives 1 when the property is
	 * set and 2 when not; -3 with "key/value" gives 3 when the property equals value, or is unset
	 * and value ends in "(null)", and otherwise 4.
	 */
	private static int resolveIcon(int item, String bookId) {
		final int FLAG_OFF = 2, FLAG_ON = 1,
		CHOICE_SET = 3, CHOICE_UNSET = 4;
		short icon = items[item * 3];
		int result = -1;
		int slash;
		if (icon >= 0) {
			result = 0;
		} else if (icon < -1) {
			String text = BookReaderMidlet.getProperty("mi." + item);
			if (text != null) {
				if (text.endsWith(",ex")) {
					text = text.substring(0, text.length() - 3);
				}
				// Here the "{book_id}." prefix is replaced only for item 84, while execute
				// replaces it for any item.
				if (item == 84 && bookId != null && text.startsWith("{book_id}.")) {
					text = bookId + text.substring(10);
				}
				if (text.equals("_")) {
					text = styleKey(item);
				}
				if (icon == -2) { // on/off
					result = (BookReaderMidlet.getProperty(text) == null)
						? FLAG_OFF : FLAG_ON;
				} else if (icon == -3 && (slash = text.indexOf('/')) > 0) {
					String baseName = text.substring(0, slash);
					text = text.substring(slash + 1);
					boolean isDefault = text.endsWith("(null)");
					if (isDefault) {
						text = text.substring(0, text.length() - 6);
					}
					String current = BookReaderMidlet.getProperty(baseName);
					result = ((current == null && isDefault)
						|| text.equals(current))
						? CHOICE_SET : CHOICE_UNSET;
				}
			}
		}
		return result;
	}
	
	private static String styleKey(int item) {
		String key = null;
		if (item == 97) {
			key = "f_bold." + ScreenLayout.fontSuffix;
		} else if (item == 98) {
			key = "f_ital." + ScreenLayout.fontSuffix;
		} else if (item == 96) {
			key = "f_uicol." + ScreenLayout.fontSuffix;
		} else if (item == 95) {
			key = "f_invcol." + ScreenLayout.fontSuffix;
		}
		return key;
	}
	
	public static void paint(ScreenLayout sl, Graphics g, String bookId) {
		final short totalSize = groups[currentGroup * 3 + 2];
		final int iconW = (menuIcons == null) ? 0 : menuIcons.getWidth(),
			iconH = iconW;
		final int screenH = ScreenLayout.areaHeight;
		final int lineHeight = sl.lineHeight + 2;
		final int tabWidth = iconW + 2;
		final int tabHeight = lineHeight;
		final int tabTopDx = 0;
		final int tabTextDx = (lineHeight - iconH) / 2;
		final int screenVisibleLines = screenH / lineHeight;
		int reviewWidth = ScreenLayout.areaWidth;
		int visibleLines = screenVisibleLines;
		// With more items than lines, room is made for a scroll bar; with fewer, only totalSize
		// lines are drawn.
		if (visibleLines < totalSize) {
			reviewWidth -= 2; // leave room for the scroll bar
		} else if (visibleLines > totalSize) {
			visibleLines = totalSize;
		}
		int remain = visibleLines;
		// Keeps the cursor visible: with 5 lines and cursor 7 at scrollTop 0, scrollTop becomes 3.
		if (scrollTop > cursor) {
			scrollTop = cursor;
		} else if (cursor >= scrollTop + remain) {
			scrollTop = cursor - remain + 1;
		}
		final int tabY = tabTopDx + (cursor - scrollTop) * lineHeight;
		{ // mark current item
			ScreenLayout.drawRect(g, tabTopDx, tabY, reviewWidth, tabHeight, 2);
			ScreenLayout.drawRect(g, 1, tabY + 1, tabWidth - 1, tabHeight - 2, 1);
		}
		g.setFont(sl.font);
		int itemIndex = groups[currentGroup * 3 + 1] + scrollTop;
		int parPos, endPos, posChar;
		parPos = items[itemIndex * 3 + 2];
		int x0 = tabWidth,
			param, y0,
			iconX = tabTextDx,
			deltaX = lineHeight;
		boolean rtl = sl.flags[0] == 1;
		// Step for decodeText: 0 reads two bytes per char, 2 maps bytes through defaultChars
		// (right-to-left), and 1 takes raw bytes.
		int charDelta = (wideChars) ? 0 : (rtl ? 2 : 1);
		char[] charBuf = sl.lineBuf;
		for (y0 = (lineHeight - sl.lineHeight) / 2; remain-- > 0; iconX += deltaX) {
			for (endPos = parPos + 1;
				textData[endPos] != '\n';
				endPos++) {
				;
			}
			param = decodeText(textData, parPos, endPos - parPos,
					charBuf, 0, charDelta);
			ScreenLayout.resetColor(g);
			sl.drawText(g, charBuf,
				0, param, x0, y0);
			if (!rtl) {
				ScreenLayout.resetColor(g);
			}
			if (iconW > 0 && (posChar = resolveIcon(itemIndex, bookId)) >= 0) {
				ScreenLayout.drawImage(
					g, menuIcons,
					posChar,
					1,
					iconX
				);
				ScreenLayout.resetColor(g);
			}
			// Skip the terminator, which takes two bytes in wide mode.
			parPos = endPos + (wideChars ? 2 : 1);
			y0 += lineHeight;
			itemIndex++;
		}
		if (visibleLines < totalSize) {
			ScreenLayout.resetColor(g);
			// With screenH 200, 5 of 20 items visible and scrollTop 10, the bar is 50 high at y
			// 100.
			int barH = (screenH) * visibleLines / totalSize;
			int barDx = (scrollTop) * (screenH) / totalSize;
			g.setColor(255);
			ScreenLayout.drawRect(g, (ScreenLayout.areaWidth - 1), barDx, 1, barH, 8);
		}
	}
	
	public static int groupOf(int code) {
		return (int) items[code * 3 + 1];
	}
	
	/**
	 * A label runs up to the next item's text offset, or to the end of textData for codes from 147
	 * up; the final char, the terminator, is cut off.
	 */
	public static String itemText(int code) {
		int parPos = items[3 * code + 2];
		int endPos = textData.length;
		if (code < 147) {
			endPos = items[3 * (code + 1) + 2];
		}
		char[] chars;
		chars = charBuf;
		int len = decodeText(textData, parPos, endPos - parPos,
				chars, 0, wideChars ? 0 : 2);
		int itemPrecLen = 0;
		char prevChar;
		// skip a leading shortcut key such as "1 ", "* " or "# "
		if (len > 3 && chars[1] == ' '
				&& (((prevChar = chars[0]) >= '0' && prevChar <= '9')
					|| prevChar == '*'
					|| prevChar == '#')) {
			itemPrecLen += 2;
		}
		return new String(chars, itemPrecLen, len - itemPrecLen - 1);
	}
	
	/*
	 * step: 0 - two bytes per char, 2 - one byte mapped through the
	 * char map, otherwise one raw byte per char.
	 */
	private static int decodeText(byte[] data, int off, int len,
			char[] chars, int charOff, int step) {
		// In wide mode two bytes make one char, so six bytes yield three chars.
		int value, base, charLen = len >> (step == 0 ? 1 : 0);
		while (len-- > 0) {
			base = (int) data[off] & 255;
			if (step == 2) {
				base = ScreenLayout.defaultChars[base];
			} else if (step == 0) {
				base |= ((int) data[++off]) << 8;
				len--;
			}
			off++;
			value = base;
			chars[charOff++] = (char)value;
		}
		return charLen;
	}
	
	/**
	 * Returns -1 when no property is bound, when it ends in ",ex", or after a key/value set. A
	 * toggled flag returns 0 if it ends up unset and 1 if set. "key/null(null)" sets null, and
	 * "key/v(null)" sets v.
	 */
	public static int execute(int code, String bookId) {
		final int EXEC_WAIT = -1, EXEC_OK = 0, EXEC_INVAL = 1;
		int result = EXEC_WAIT;
		String s;
		if ((s = BookReaderMidlet.getProperty("mi." + code))
				!= null && !s.endsWith(",ex")) {
			if (bookId != null && s.startsWith("{book_id}.")) {
				s = bookId + s.substring(10);
			}
			int i = s.indexOf('/');
			String value;
			if (i == -1) {
				// An item without '/' is a flag: it is toggled, and EXEC_INVAL is returned if it
				// then reads back as set.
				BookReaderMidlet.toggleProperty(s);
				result = (BookReaderMidlet.getProperty(s) == null)
					? EXEC_OK : EXEC_INVAL;
			} else {
				String key = s.substring(0, i);
				if ((value = s.substring(i + 1)).equals("null(null)")) {
					value = null;
				} else if (value.endsWith("(null)")) {
					value = value.substring(0, value.length() - 6);
				}
				BookReaderMidlet.setProperty(key, value);
			}
		}
		return result;
	}
	
	/**
	 * Index 16 moves down and 14 moves up, both wrapping. 15 goes to the parent item, 0–11 pick by
	 * shortcut, and 12 or 13 activate the cursor item. The result is -1 for nothing, 0 for back at
	 * the root, or the activated item's code.
	 */
	public static int onKey(int keyIndex) {
		int code = -1;
		if (keyIndex == 16) {
			if (cursor < groups[currentGroup * 3 + 2] - 1) {
				cursor++;
			} else {
				cursor = 0;
			}
		} else if (keyIndex == 14) {
			if (cursor > 0) {
				cursor--;
			} else {
				cursor = groups[currentGroup * 3 + 2] - 1;
			}
		} else if (keyIndex == 15) { // back to the parent item
			short item;
			if ((item = groups[currentGroup * 3]) == -1) {
				code = 0;
			} else {
				short group;
				currentGroup = group = items[item * 3 + 1];
				scrollTop = 0;
				cursor = item - groups[3 * group + 1];
			}
		} else if (keyIndex <= 12 || keyIndex == 13) {
			int itemIndex = cursor;
			if (keyIndex < 12) {
				itemIndex = -1;
				// 0–9 become '0'–'9', 10 '*' and 11 '#'; a negative index matches nothing.
				int key = (keyIndex == 11) ? '#'
					: ((keyIndex == 10) ? '*'
					: ((keyIndex <= 9) ? keyIndex + '0' : -1));
				if (key >= 0) {
					for (int c = 0; c < groups[currentGroup * 3 + 2]; c++) {
						// Compares each label's first byte; in wide mode its high byte must also
						// be zero.
						short offChar = items[groups[currentGroup * 3 + 1] * 3 + 2 + c * 3];
						if (key == textData[offChar] 
								&& (!wideChars || textData[offChar + 1] == 0)) {
							itemIndex = c; // key match
							break;
						}
					}
				}
			}
			if (itemIndex >= 0) {
				cursor = itemIndex;
				int nextgroup, item = groups[currentGroup * 3 + 1] + itemIndex; 
				if ((nextgroup = linkedGroup(item)) >= 0) {
					// While a key is being assigned, item 128 does not open its group; the mode
					// survives other group changes.
					if (assignKeyMode && item == 128) {
						;
					} else {
						// select clears assignKeyMode, so it is saved and restored around the
						// call.
						final boolean assigning = assignKeyMode;
						select(nextgroup);
						assignKeyMode = assigning;
					}
				} else if (item == 131) {
					select(0);
					assignKeyMode = true;
				} else {
					// Any other item is handed back to the caller and remembered for select(-2).
					code = lastItem = item;
				}
			}
		}
		return code;
	}
	
	/**
	 * Returns the first item code of the linked group, which select maps back to that group, or -1
	 * for an item with no link.
	 */
	public static int linkedGroup(int item) {
		short itemOff = items[item * 3];
		return (itemOff >= 0) ? (int) groups[itemOff * 3 + 1] : -1;
	}
}
