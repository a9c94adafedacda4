/*
 * Replacement written for this project: the small XML parser library the
 * converter was built against is served by no registry, so this class keeps
 * its two calls and hands the document on to kXML2, calling the handler back
 * for every element and piece of text.
 */
package com.alsutton.xmlparser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.reader.BookParser;
import app.reader.EncodingReader;

public class XMLParser {
	private final BookParser handler;

	public XMLParser(BookParser handler) {
		this.handler = handler;
	}

	/**
	 * Parses the whole document. A broken or cut-off document ends in an
	 * IOException; exceptions thrown by the handler pass through unchanged.
	 */
	public void parse(Reader in) throws IOException {
		// 8-bit output: the reader hands on local codes, but the text of an
		// entity (&#1097; and the like) is Unicode and needs mapping too.
		boolean local = in instanceof EncodingReader && !((EncodingReader) in).wide;
		KXmlParser parser = new KXmlParser();
		int depth = 0;
		boolean rootSeen = false;
		try {
			// Without namespace processing attribute names keep their prefix ("l:href").
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			parser.defineEntityReplacementText("nbsp", "\u00A0");
			String text;
			// nextToken reports entities apart from the text around them, and an
			// undeclared one (as some books use) without failing.
			for (int type; (type = parser.nextToken()) != XmlPullParser.END_DOCUMENT;) {
				switch (type) {
				case XmlPullParser.START_TAG:
					Hashtable attributes = new Hashtable();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					depth++;
					rootSeen = true;
					handler.startElement(parser.getName(), attributes);
					break;
				case XmlPullParser.END_TAG:
					depth--;
					handler.endElement(parser.getName());
					break;
				case XmlPullParser.TEXT:
				case XmlPullParser.CDSECT:
					handler.characters(parser.getText());
					break;
				case XmlPullParser.ENTITY_REF:
					text = parser.getText();
					if (text == null) {
						// Undeclared: the text is kept as written.
						text = "&" + parser.getName() + ";";
					} else if (local) {
						StringBuffer mapped = new StringBuffer(text);
						for (int i = 0; i < mapped.length(); i++) {
							mapped.setCharAt(i, EncodingReader.toLocal(mapped.charAt(i)));
						}
						text = mapped.toString();
					}
					handler.characters(text);
					break;
				}
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
		// kXML ends a cut-off document, or one with no element, without complaint.
		if (!rootSeen || depth != 0) {
			throw new IOException("unexpected end of document");
		}
	}
}
