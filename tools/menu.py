#!/usr/bin/env python3
"""Writes src/main/resources/menu.dat, the reader's menu, in the layout MenuRenderer.load reads.

Big-endian shorts: wide-chars flag (0: one ASCII byte per char), the count of group shorts and
the groups (parent item or -1, first item, item count), the count of item shorts and the items
(linked group or -1 plain / -2 on-off / -3 choice, the item's group, text offset), the text
block length and the texts, each ending in '\\n'. An item text may start with a shortcut
"1 ", "* " or "# " (the key that picks it).

Item ids, group numbers and the ids the Java code names are fixed; the settings behind the on-off,
choice and value items are in settings.txt (mi.<id>, <id>.editprop, stay.<id>).
"""
import os
import struct

PLAIN, ONOFF, CHOICE = -1, -2, -3

# (group, [(item id, text, kind or ('link', group))]) in group order.
GROUPS = [
    (0, [  # root
        (0, "0 Back to book", PLAIN),
        (1, "Exit", PLAIN),
        (2, "1 Go to", ('link', 7)),
        (3, "2 Bookmarks", ('link', 8)),
        (4, "3 Search", ('link', 9)),
        (5, "4 View", ('link', 18)),
        (6, "5 Books", ('link', 1)),
        (7, "6 Settings", ('link', 10)),
        (8, "* Lock keys", PLAIN),
    ]),
    (1, [  # books
        (9, "Library", PLAIN),
        (10, "Book's folder", PLAIN),
        (11, "Files", ('link', 2)),
        (12, "Clean up library", ('link', 3)),
        (13, "FB2 conversion", ('link', 5)),
    ]),
    (2, [  # files
        (14, "Export book list", PLAIN),
        (15, "File list", ('link', 14)),
        (16, "Open library folder", PLAIN),
        (17, "Set library folder", PLAIN),
        (18, "Book's folder as library", PLAIN),
    ]),
    (3, [  # clean up
        (19, "Forget all books", PLAIN),
        (20, "Forget finished books", PLAIN),
        (21, "Forget missing files", PLAIN),
        (22, "Forget this book", PLAIN),
        (23, "Also forget open book", ONOFF),
    ]),
    (4, [  # text
        (24, "Encoding", ('link', 6)),
        (25, "Lines & page", ('link', 13)),
        (26, "Paragraphs", ('link', 15)),
        (27, "Collapse spaces", ONOFF),
        (28, "Replace special chars", ONOFF),
        (29, "Switch newline CR/LF", PLAIN),
    ]),
    (5, [  # FB2 options, also the labels of FileLibrary.askFb2Options
        (30, "Delete FB2 file", ONOFF),
        (31, "UTF-8 to 8-bit text", ONOFF),
        (32, "UTF-16 to 8-bit text", ONOFF),
        (33, "Extract pictures", ONOFF),
        (34, "Don't ask, use these", ONOFF),
    ]),
    (6, [  # encoding
        (35, "Book encoding", PLAIN),
        (36, "Make default encoding", PLAIN),
    ]),
    (7, [  # go to
        (37, "Start", PLAIN),
        (38, "End", PLAIN),
        (39, "Percent", PLAIN),
        (40, "Position", PLAIN),
        (41, "Furthest read", PLAIN),
        (42, "Contents", PLAIN),
    ]),
    (8, [  # bookmarks
        (43, "Add bookmark", PLAIN),
        (44, "Bookmark this line", PLAIN),
        (45, "Bookmark list", PLAIN),
        (46, "Remember position", PLAIN),
        (47, "Back to remembered", PLAIN),
        (48, "Delete bookmark", PLAIN),
        (49, "Delete all bookmarks", PLAIN),
    ]),
    (9, [  # search
        (50, "Find", PLAIN),
        (51, "Find this line", PLAIN),
        (52, "Find next", PLAIN),
        (53, "Match case", ONOFF),
        (54, "Search from start", ONOFF),
        (55, "Wrap around", ONOFF),
        (56, "Search the web", PLAIN),
        (57, "Web search address", PLAIN),
    ]),
    (10, [  # settings
        (58, "Text", ('link', 4)),
        (59, "Status bar", ('link', 20)),
        (60, "Backlight", ('link', 11)),
        (61, "When idle", ('link', 12)),
        (62, "Keys & scrolling", ('link', 22)),
        (63, "Info & tools", ('link', 25)),
        (64, "Password", PLAIN),
        (65, "Reset settings, exit", PLAIN),
        (66, "Menu opens at last item", ONOFF),
    ]),
    (11, [  # backlight
        (67, "Backlight mode", PLAIN),
        (68, "Backlight off", PLAIN),
        (69, "Light off when locked", ONOFF),
    ]),
    (12, [  # idle
        (70, "Idle: do nothing", CHOICE),
        (71, "Idle: exit", CHOICE),
        (72, "Idle: backlight off", CHOICE),
        (73, "Idle time (minutes)", PLAIN),
    ]),
    (13, [  # lines & page
        (74, "Wrap anywhere", CHOICE),
        (75, "Wrap anywhere (mode 1)", CHOICE),
        (76, "Wrap at spaces", CHOICE),
        (77, "Also wrap after hyphens", ONOFF),
        (78, "Max. empty lines in row", PLAIN),
        (79, "Show cut bottom line", ONOFF),
        (80, "Repeat last line", ONOFF),
    ]),
    (14, [  # file list
        (81, "Text files only", ONOFF),
        (82, "Show reading state", ONOFF),
        (83, "Show file sizes", ONOFF),
    ]),
    (15, [  # paragraphs
        (84, "Join broken lines", ONOFF),
        (85, "Keep empty lines", CHOICE),
        (86, "Skip empty lines", CHOICE),
        (87, "Gap of one line", CHOICE),
        (88, "Custom gap", CHOICE),
        (89, "Custom gap (1/20 line)", PLAIN),
    ]),
    (16, [  # font
        (90, "Previous font", PLAIN),
        (91, "Next font", PLAIN),
        (92, "Change font size", PLAIN),
        (93, "More line spacing", PLAIN),
        (94, "Less line spacing", PLAIN),
    ]),
    (17, [  # style
        (95, "Inverse colours", ONOFF),
        (96, "UI colours", ONOFF),
        (97, "Bold", ONOFF),
        (98, "Italic", ONOFF),
        (99, "Menu in book font", PLAIN),
        (100, "Menu: next font", PLAIN),
    ]),
    (18, [  # view
        (101, "Font", ('link', 16)),
        (102, "Style & colours", ('link', 17)),
        (103, "Orientation", ('link', 19)),
        (104, "Auto-scroll", ('link', 21)),
        (105, "Show bar while key held", PLAIN),
    ]),
    (19, [  # orientation
        (106, "Portrait", CHOICE),
        (107, "Landscape, turned left", CHOICE),
        (108, "Landscape, turned right", CHOICE),
    ]),
    (20, [  # status bar
        (109, "Scroll bar at right", CHOICE),
        (110, "Progress line", CHOICE),
        (111, "Info bar", CHOICE),
        (112, "No bar", CHOICE),
        (113, "Bar only on key", ONOFF),
        (114, "Info bar format", PLAIN),
        (115, "Page timer", ONOFF),
    ]),
    (21, [  # auto-scroll
        (116, "Auto-scroll on/off", PLAIN),
        (117, "Scroll faster", PLAIN),
        (118, "Scroll slower", PLAIN),
        (119, "Time per page (ms)", PLAIN),
        (120, "Scroll by lines", CHOICE),
        (121, "Scroll by pages", CHOICE),
        (122, "Smooth scroll", CHOICE),
        (123, "Speed step (ms)", PLAIN),
    ]),
    (22, [  # keys & scrolling
        (124, "Repeat held keys", ONOFF),
        (125, "Repeat delay (ms)", PLAIN),
        (126, "Swap line/page scroll", ONOFF),
        (127, "Keys 2 4 6 8 not arrows", ONOFF),
        (128, "Keys", ('link', 23)),
    ]),
    (23, [  # keys
        (129, "Restore keys", PLAIN),
        (130, "Key for action", ('link', 24)),
        (131, "Key for menu item", PLAIN),
    ]),
    (24, [  # key actions
        (132, "Open menu", PLAIN),
        (133, "Open last menu item", PLAIN),
        (134, "Close menu", PLAIN),
        (135, "Page up", PLAIN),
        (136, "Line up", PLAIN),
        (137, "Page down", PLAIN),
        (138, "Line down", PLAIN),
    ]),
    (25, [  # info & tools
        (139, "Info not full screen", ONOFF),
        (140, "12-hour clock", ONOFF),
        (141, "Clock correction (ms)", PLAIN),
        (142, "Book info", PLAIN),
        (143, "System info", PLAIN),
        (144, "Book label", PLAIN),
        (145, "Text block size", PLAIN),
        (146, "Key table", PLAIN),
        (147, "Key test", PLAIN),
    ]),
]

ITEM_COUNT = 148


def build():
    items = {}
    group_rows = []
    parents = {}
    for g, (gid, entries) in enumerate(GROUPS):
        assert gid == g, "groups must be listed in order"
        ids = [e[0] for e in entries]
        assert ids == list(range(ids[0], ids[0] + len(ids))), "group %d not contiguous" % g
        group_rows.append([None, ids[0], len(ids)])
        for item, text, kind in entries:
            assert item not in items, item
            text.encode('ascii')
            if isinstance(kind, tuple):
                assert kind[1] not in parents, "group %d linked twice" % kind[1]
                parents[kind[1]] = item
                kind = kind[1]
            items[item] = (kind, g, text)
    assert sorted(items) == list(range(ITEM_COUNT))
    for g, row in enumerate(group_rows):
        row[0] = -1 if g == 0 else parents[g]
    assert set(parents) == set(range(1, len(GROUPS)))

    text_block = bytearray()
    item_shorts = []
    for i in range(ITEM_COUNT):
        kind, g, text = items[i]
        item_shorts += [kind, g, len(text_block)]
        text_block += text.encode('ascii') + b'\n'
    group_shorts = [v for row in group_rows for v in row]

    out = bytearray()
    out += struct.pack('>h', 0)
    out += struct.pack('>h', len(group_shorts))
    out += struct.pack('>%dh' % len(group_shorts), *group_shorts)
    out += struct.pack('>h', len(item_shorts))
    out += struct.pack('>%dh' % len(item_shorts), *item_shorts)
    out += struct.pack('>h', len(text_block))
    out += text_block
    return bytes(out)


if __name__ == '__main__':
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                        '..', 'src', 'main', 'resources', 'menu.dat')
    data = build()
    with open(path, 'wb') as f:
        f.write(data)
    print('%s: %d bytes' % (os.path.normpath(path), len(data)))
