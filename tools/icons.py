#!/usr/bin/env python3
"""Writes blank (fully transparent) placeholder PNG icons into
src/main/resources, standing in for the missing artwork."""
import os
import struct
import zlib

ICONS = [
    ("menuicons.png", 12, 60),  # strip of 5 frames, 12x12 each, one above the other
    ("fm-folder.png", 16, 16),
    ("fm-file.png", 16, 16),
    ("fm-file-touched.png", 16, 16),
    ("fm-file-complete.png", 16, 16),
    ("fm-fb2.png", 16, 16),
    ("fm-unknown.png", 16, 16),
    ("loading.png", 32, 32),
    ("busy.png", 32, 32),
]


def chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))


def png(width, height):
    # 8-bit RGBA; every row starts with filter byte 0, all pixels (0,0,0,0)
    raw = b"".join(b"\0" + b"\0" * (4 * width) for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def main():
    folder = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                          "..", "src", "main", "resources")
    for name, width, height in ICONS:
        with open(os.path.join(folder, name), "wb") as f:
            f.write(png(width, height))


if __name__ == "__main__":
    main()
