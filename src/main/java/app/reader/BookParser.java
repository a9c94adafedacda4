/*
 * Converts an XML book, fed through the callbacks startElement, characters and endElement by the
 * XML parser that parseDocument hands this object, into three results. The first is body text
 * written to textOut, as one byte per char or as two little-endian bytes when input.wide is set.
 * The second is decoded image bytes appended to binOut. The third is index lines collected in
 * output. Block tags set pendingBreak, which appendText turns into newlines before the next
 * visible char. Text is staged in charBuf and flushed by flushChars in chunks. After stop(), the
 * next start tag throws and ends the parse.
 */
package app.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class BookParser {
	StringBuffer titleBuf = new StringBuffer(), output = new StringBuffer();
	int sectionCount = 0;
	Vector tagStack = new Vector();
	boolean inTitle, inBinary, pendingBreak, spacePending, inBody;
	String binaryId;
	boolean paragraphStart;
	EncodingReader input;
	private Hashtable imageIds;
	private int totalChars, binaryOffset;
	/**
	 * charCount counts every char produced, flushed or not, so title offsets stay correct across
	 * flushes; bufLen is how many sit unflushed in charBuf.
	 */
	int charCount, bufLen, titleOffset;
	/**
	 * appendText flushes once 10000 chars are staged, and one input char can add four (newline,
	 * newline, space, char), so the most ever staged is 10003, within the 10020 slots.
	 */
	char[] charBuf = new char[10020];
	byte[] byteBuf = null;
	int progressMax;
	Gauge progressGauge;
	private boolean running = true;
	OutputStream textOut, binOut;
	
	public final void parse(InputStream inStream, OutputStream textStream,
		OutputStream binStream, int fileSize, int options) throws IOException {
		progressMax = fileSize;
		textOut = textStream;
		binOut = binStream;
		if (binOut != null) {
			// Image handling in startElement and characters runs only when imageIds exists, that
			// is, only when a binary stream was given.
			imageIds = new Hashtable();
		}
		input = new EncodingReader(inStream, options);
		parseDocument();
	}
	
	private void parseDocument() throws IOException {
		totalChars = binaryOffset = charCount = bufLen = 0;
		pendingBreak = paragraphStart 
			= inTitle = inBinary = spacePending = false;
		// flushChars converts at most half this length per pass, so two bytes per char always fit.
		byteBuf = new byte[charBuf.length];
		if (input.wide) { // byte order mark first
			charBuf[0] = '\uFEFF';
			charCount++;
			bufLen++;
		}
		com.alsutton.xmlparser.XMLParser parser = new com.alsutton.xmlparser.XMLParser(this);
		parser.parse(input);
		if (bufLen > 0) {
			flushChars(bufLen);
		}
		if (input.wide) {
			// In wide mode the total is reported in bytes, two per char.
			totalChars *= 2;
		}
		output.append(".total=").append(totalChars).append('\n');
		if (imageIds != null && imageIds.size() > 0) {
			output.append(".hasimgs=t\n");
		}
	}
	
	public final void stop() {
		running = false;
	}
	
	/**
	 * Matches any attribute whose name ends with the suffix, whatever its prefix; if several
	 * match, the Hashtable's enumeration order decides which value is returned.
	 */
	private static String valueEndingWith(
			Hashtable table, String endsWith) {
		String key;
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			key = (String)e.nextElement();
			if (key.endsWith(endsWith)) {
				return (String)table.get(key);
			}
		}
		return null;
	}
	
	public final void startElement(String name, Hashtable table) {
		if (!running) {
			throw new IllegalStateException();
		}
		if (!inBody && name.equals("body")) {
			inBody = true;
		}
		if (name.equals("title")) {
			titleBuf.setLength(0);
			inTitle = true;
			titleOffset = charCount;
		}
		tagStack.addElement(name);
		String value;
		// Local references starting with '#' get ids in first-seen order: "#a" gives 0, "#b" gives
		// 1, and "#a" again reuses 0, each time inserting a "fb2img#<id>" line into the text.
		if (imageIds != null && name.equals("image")
				&& (value = valueEndingWith(table, ":href")) != null
				&& value.startsWith("#")) {
			value = value.substring(1);
			Integer id = (Integer)imageIds.get(value);
			if (id == null) {
				imageIds.put(value, id = new Integer(imageIds.size()));
			}
			appendText(new StringBuffer()
				.append("fb2img#").append(id.toString()).append("\n").toString());
		}
		inBinary = name.equals("binary");
		if (inBinary) {
			binaryId = (String) table.get("id");
		}
		// Wrapping the name in '|' keeps partial names from matching: "em" becomes "|em|", which
		// is not found even though "|empty-line|" begins with "|em".
		pendingBreak = pendingBreak || ("|p"
			+ "|title|epigraph|section|annotation|empty-line|poem|v"
			+ "|subtitle|text-author|").indexOf("|" + name + "|") >= 0;
		// A break raised at a start tag also marks a paragraph start (blank line plus indent);
		// endElement clears this, so a break raised only by a closing tag yields a single newline.
		paragraphStart = pendingBreak;
		spacePending = false;
	}
	
	public final void endElement(String name) {
		if (name.equals("title")) {
			finishTitle();
			inTitle = false;
		}
		if (inBody && name.equals("body")) {
			inBody = false;
		}
		tagStack.removeElementAt(tagStack.size() - 1);
		pendingBreak = pendingBreak || ("|p"
			+ "|title|epigraph|section|annotation|empty-line|poem|v"
			+ "|subtitle|text-author|").indexOf("|" + name + "|") >= 0;
		paragraphStart = false;
		inBinary = false;
		spacePending = false;
	}
	
	/**
	 * Looks up the first Gauge on the current Form once and caches it, using the file size as its
	 * maximum and the bytes consumed by input as its value.
	 */
	private void updateProgress() {
		int index;
		Form form;
		if (progressGauge == null
				&& BookReaderMidlet.display.getCurrent() instanceof Form
				&& (index = BookReaderMidlet.findItem(
					(form = (Form)BookReaderMidlet.display.getCurrent()),
					"javax.microedition.lcdui.Gauge")) != -1) {
			progressGauge = (Gauge) form.get(index);
			progressGauge.setMaxValue(progressMax);
		}
		if (progressGauge != null) {
			progressGauge.setValue(input.consumed);
		}
	}
	
	public final void characters(String str) {
		// Binary content is decoded only for ids already referenced by an image tag; other binary
		// content is dropped.
		if (inBinary && imageIds != null) {
			Integer id = (Integer)imageIds.get(binaryId);
			if (id != null) {
				byte[] data;
				StringBuffer base64 = new StringBuffer(str);
				char c;
				for (int i = 0, size = base64.length(); i < size; ) {
					if ((c = base64.charAt(i)) > 32) {
						i++;
					} else {
						base64.delete(i, i + 1);
						size--;
					}
				}
				data = Base64Decoder.decode(base64.toString());
				// Adds ".img.<id>=<offset>:<length>"; with a 300-byte first image this gives
				// ".img.0=0:300", and the next image starts at offset 300.
				output.append('.').append("img").append('.').append(id)
					.append('=').append(binaryOffset)
					.append(':').append(data.length).append('\n');
				binaryOffset += data.length;
				FileUtil.writeBytes(binOut, data, 0, data.length);
			}
			return;
		}
		if (!(inBody)) {
			return;
		}
		appendText(str);
	}	
	
	private void appendText(String str) {
		final char CHAR_SUBST = 0x0020;
		String text;
		char c;
		if (inTitle) {
			titleBuf.append(str);
		}
		char[] buf = charBuf;
		int n = bufLen;
		// Flags are worked on in locals and written back after the loop, so state carries over
		// between calls.
		boolean nextPar = pendingBreak;
		boolean prevSpaces = spacePending;
		int i, size;
		for (i = 0, text = str, size = text.length(); i < size; i++) {
			c = text.charAt(i);
			if (nextPar) {
				if (c > ' ') {
					// With paragraphStart set, "  Hi" becomes "\n\n Hi": the whitespace before the
					// first visible char is dropped.
					buf[n++] = '\n';
					if (paragraphStart) {
						buf[n++] = '\n';
						buf[n++] = ' ';
					}
					buf[n++] = c;
					nextPar = false;
				}
			} else if (c <= ' ') {
				if (prevSpaces) {
					continue;
				} else {
					buf[n++] = CHAR_SUBST;
					prevSpaces = true;
				}
			} else {
				buf[n++] = c;
				prevSpaces = false;
			}
			if (n >= 10000) {
				flushChars(n);
				// Sync charCount before resetting the buffer, or the flushed chars would be lost
				// from it.
				charCount += n - bufLen;
				n = bufLen = 0;
			}
		}
		pendingBreak = nextPar;
		spacePending = prevSpaces;
		charCount += n - bufLen;
		bufLen = n;
	}
	
	private void flushChars(final int end) {
		int count, fill;
	    int c;
	    char[] src = charBuf;
	    byte[] dest = byteBuf;
	    boolean fullEncoding = input.wide;
	    int pos = 0;
	    do {
	      fill = 0;
	      if ((count = end - pos) > dest.length / 2) {
		count = dest.length / 2;
	      }
	      if (fullEncoding) {
		while (count-- > 0) {
		  c = src[pos++];
		  // Low byte first, then high byte.
		  dest[fill++] = (byte)(c & 0x00FF);
		  dest[fill++] = (byte)((c >> 8) & 0x00FF);
		}
	      } else {
		while (count-- > 0) {
		  dest[fill++] = (byte)src[pos++];
		}
	      }
	      if (fill == 0) {
		throw new IllegalArgumentException("NULL to write");
	      }
	      FileUtil.writeBytes(textOut, dest, 0, fill);
	    } while (pos < end);
	    totalChars += end;
	    updateProgress();
	}
	
	/**
	 * Turns control chars into spaces, maps narrow chars through ScreenLayout.defaultChars, drops
	 * leading blanks and collapses runs to one space; "\n  Part  One " becomes "Part One ".
	 */
	private void finishTitle() {
		int ignore;
		ignore = 1;
		char[] table = input.wide ? null : ScreenLayout.defaultChars;
		char c;
		for (int pos = 0; pos < titleBuf.length();) {
			if ((c = titleBuf.charAt(pos)) < ' ') {
				c = ' ';
			} else if (table != null) {
				c = table[c];
			}
			titleBuf.setCharAt(pos, c);
			if (c > ' ') {
				ignore = 0;
				pos++;
				continue;
			}
			if (ignore != 0) {
				titleBuf.deleteCharAt(pos);
				continue;
			}
			ignore = 1;
			pos++;
		}
		int offset = titleOffset;
		// The first title also becomes the label, and its section offset is forced to 0.
		if (sectionCount == 0) {
			offset = 0;
			output.append(".label=").append(
				titleBuf).append('\n');
		}
		if (input.wide) {
			offset *= 2;
		}
		output.append('.').append(sectionCount).append('=')
			.append(offset).append(':').append(titleBuf).append('\n');
		sectionCount++;
	}
}
