#!/usr/bin/env python3
"""Writes the PNG icons into src/main/resources: blank (fully transparent) placeholders
standing in for the missing artwork, except the menu's state icons (MenuRenderer.resolveIcon
frames: 0 submenu, 1 on, 2 off, 3 chosen, 4 not chosen), drawn as plain black marks."""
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


# 12x12 frames, '#' black, '.' transparent
MENU_FRAMES = [
    ["....#.......", ".....#......", "......#.....", ".......#....", "........#...", ".........#..",
     "........#...", ".......#....", "......#.....", ".....#......", "....#.......", "............"],
    ["############", "#..........#", "#.........##", "#........#.#", "##......#..#", "#.#....#...#",
     "#..#..#....#", "#...##.....#", "#....#.....#", "#..........#", "#..........#", "############"],
    ["############", "#..........#", "#..........#", "#..........#", "#..........#", "#..........#",
     "#..........#", "#..........#", "#..........#", "#..........#", "#..........#", "############"],
    ["....####....", "..##....##..", ".#........#.", ".#..####..#.", "#..######..#", "#..######..#",
     "#..######..#", "#..######..#", ".#..####..#.", ".#........#.", "..##....##..", "....####...."],
    ["....####....", "..##....##..", ".#........#.", ".#........#.", "#..........#", "#..........#",
     "#..........#", "#..........#", ".#........#.", ".#........#.", "..##....##..", "....####...."],
]


def png(width, height, rows=None):
    # 8-bit RGBA; every row starts with filter byte 0; blank pixels are (0,0,0,0)
    rows = rows or ["." * width] * height
    raw = b"".join(b"\0" + b"".join(b"\0\0\0\xff" if c == "#" else b"\0" * 4 for c in row)
                   for row in rows)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def main():
    folder = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                          "..", "src", "main", "resources")
    for name, width, height in ICONS:
        with open(os.path.join(folder, name), "wb") as f:
            f.write(png(width, height,
                        sum(MENU_FRAMES, []) if name == "menuicons.png" else None))


if __name__ == "__main__":
    main()
