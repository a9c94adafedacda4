#!/usr/bin/env python3
"""Writes src/main/resources/encodings.jdat, the 8-bit code tables read by
FileLibrary.loadEncoding: for each table a Java writeUTF string
"Label:alias,alias,..." and the chars of bytes 128..255 (big-endian, two bytes
each); an empty string ends the file. Undefined bytes become U+FFFD.
The first table is the default one (ScreenLayout.defaultChars)."""
import os
import struct

TABLES = [
    ("Windows-1251", "cp1251", "1251,cp1251,windows-1251,win-1251"),
    ("KOI8-R", "koi8_r", "koi8-r,koi8,koi8r,cskoi8r"),
    ("CP866", "cp866", "866,cp866,ibm866,dos-866"),
    ("Windows-1252", "cp1252", "1252,cp1252,windows-1252"),
    ("ISO-8859-1", "latin_1", "iso-8859-1,iso8859-1,latin1,latin-1"),
    ("Windows-1250", "cp1250", "1250,cp1250,windows-1250"),
    ("ISO-8859-5", "iso8859_5", "iso-8859-5,iso8859-5"),
    ("Windows-1255", "cp1255", "1255,cp1255,windows-1255"),
    ("Windows-1256", "cp1256", "1256,cp1256,windows-1256"),
]


def java_utf(s):
    data = s.encode("ascii")
    return struct.pack(">H", len(data)) + data


def main():
    out = bytearray()
    for label, codec, aliases in TABLES:
        out += java_utf(label + ":" + aliases)
        for b in range(128, 256):
            ch = bytes([b]).decode(codec, errors="replace")
            out += struct.pack(">H", ord(ch))
    out += java_utf("")
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                        "..", "src", "main", "resources", "encodings.jdat")
    with open(path, "wb") as f:
        f.write(out)


if __name__ == "__main__":
    main()
