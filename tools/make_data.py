#!/usr/bin/env python3
"""Makes the placeholder data in src/main/resources: p.dat (blank one-colour images, packed the way
MainCanvas.getResource and unscramble read them), m.dat (the 19 campaign maps in the format
TileMap.loadMap reads) and the silent music /0.mid to /4.mid. Run: python3 tools/make_data.py"""
import os, random, struct, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def png(width, height, rgb, palette=None):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    if palette:  # indexed: every pixel is entry 0
        head, rows = struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0), b'\0' * (width + 1) * height
        extra = chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    else:
        head, rows = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0), (b'\0' + bytes(rgb) * width) * height
        extra = b''
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + extra + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


def scramble(d):
    """The inverse of MainCanvas.unscramble."""
    d = bytearray(d)
    h, n = d[:8], len(d) - 8
    d[:8] = bytes([h[1], h[3], h[5], h[7], h[0], h[2], h[4], h[6]])
    t = d[n:n + 4]
    d[n:n + 4] = bytes([t[1], t[3], t[0], t[2]])
    return bytes(d)


sizes = {0: (240, 300, (40, 30, 20)), 12: (128, 128, (90, 60, 30)), 13: (120, 90, (60, 40, 20)),
         36: (160, 140, (70, 120, 50)), 37: (160, 140, (120, 130, 60)), 38: (160, 140, (40, 80, 40)),
         40: (268, 16, (100, 70, 40))}
for i in list(range(6, 11)) + [48]:
    sizes[i] = (176, 115, (30, 30, 50))
pack = b''
for i in range(49):
    if 16 <= i <= 21:  # unit sprites: palette entry 0 is MainCanvas.sourceColors[0]
        data = png(20, 20, None, [4182, 0xFFFFFF])
    else:
        w, h, rgb = sizes.get(i, (1, 1, (0, 0, 0)))
        data = png(w, h, rgb)
    pack += b'%05d' % len(data) + scramble(data)
open(os.path.join(OUT, 'p.dat'), 'wb').write(pack)

# Ground tiles of surface 0 and 1 (plains, road, mountain, hills) and overlay tiles (none, forest,
# water, granary, castle), chosen by their types in TileMap.typeSurfaces.
GROUND = [(0, 6, 13, 16), (0, 8, 29, 24)]
NONE, FOREST, WATER, GRANARY, CASTLE = 63, 6, 32, 20, 28
levels = []
for level in range(19):
    rnd = random.Random(level)
    cols, rows, surface = 16 + level % 3 * 4, 20 + level % 2 * 4, level % 2
    ground, overlay = [[GROUND[surface][0]] * cols for _ in range(rows)], [[NONE] * cols for _ in range(rows)]
    for kind, layer, count in ((2, ground, 6), (3, ground, 4), (FOREST, overlay, 8), (WATER, overlay, 3)):
        for _ in range(count):
            x0, y0 = rnd.randrange(cols), rnd.randrange(rows)
            for _ in range(rnd.randrange(3, 8)):
                x, y = min(cols - 1, max(0, x0 + rnd.randrange(-1, 2))), min(rows - 1, max(0, y0 + rnd.randrange(-1, 2)))
                layer[y][x] = GROUND[surface][kind] if layer is ground else kind
    for y in range(rows):  # a road across the middle, and the two camps kept clear
        ground[y][cols // 2] = GROUND[surface][1]
        overlay[y][cols // 2] = NONE
    for cx, cy in ((1, rows - 2), (cols - 2, 1)):
        for y in range(cy - 2, cy + 3):
            for x in range(cx - 2, cx + 3):
                if 0 <= x < cols and 0 <= y < rows:
                    ground[y][x], overlay[y][x] = GROUND[surface][0], NONE
    overlay[rows // 2][2], overlay[rows // 2][cols - 3], overlay[1][1] = GRANARY, GRANARY, CASTLE
    cells = bytes(b for y in range(rows) for x in range(cols) for b in (ground[y][x], overlay[y][x]))
    name = ('/surface1.png', '/surface2.png')[surface].encode()
    levels.append(struct.pack('>H', len(name)) + name + struct.pack('>H', 13) + b'/surface3.png'
                  + struct.pack('>HHBB', cols, rows, 20, 20) + cells)
offsets, at = [], 0
for data in levels:
    offsets.append(at)
    at += len(data)
offsets.append(at)
open(os.path.join(OUT, 'm.dat'), 'wb').write(bytes([len(levels)]) + b''.join(struct.pack('>H', o) for o in offsets) + b''.join(levels))

# A MIDI file with one track that holds only its end.
track = b'\x00\xff\x2f\x00'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
for n in range(5):
    open(os.path.join(OUT, '%d.mid' % n), 'wb').write(midi)
