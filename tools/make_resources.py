#!/usr/bin/env python3
"""Writes the blank binary placeholders under src/main/resources (run from the repo root).

Every PNG is in the one form PngTransformer can edit: 8-bit palette, PLTE right after
IHDR, tRNS, one IDAT with a single stored zlib block (filter 0 rows), IEND last.
Palette: 0 = grey, fully transparent (fill); 1 = opaque dark grey (1-px outline of each frame).
The two tables /1560.txt and /1561.txt are hand-written and not touched here.
"""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')

# Images: "group: id[-id]:WxH[xFRAMES] ..."; a strip of FRAMES equal frames is H*FRAMES tall.
# A leading '!' on an entry means no outline (fully transparent).
IMAGES = """
0: 2:240x24 3:48x30x8 4:150x100 5:40x16 6:18x18x2 7:150x24 8:120x60 14:30x16x8 15:40x25x10
   17:60x20x10 18:12x12x2 19:20x9x3 27-29:10x10 30-43:24x24 44:120x20 48:18x25x12 53:18x25x29
   54:18x25x23 55:18x25x28 56-57:8x290 58-59:232x12 60:40x20 61:120x24 62-63:116x24 64:120x24
   65:50x40 66:160x30
1: 0:60x40x4 7:40x40 11:30x35x5 14:11x11 19:16x16 20:30x25x8 21:30x24x2 46-49:80x80
   50:60x54x2 51:160x40 52:160x40 53:160x120 54:14x14x2 55:180x140 56:120x24 57:18x18x2 58:30x25x8
2: 3:24x19x4 11:24x25x2 12:32x30x5 13:20x20x10 14:20x20x10 15:26x26x2 16:120x24 17:16x12
   18:15x15x6 19:40x30 20:20x20x10 21:20x15x5 23:100x20
3: 0:30x31x7 1:100x40 2:13x13x3 3:12x17x11 4:10x13x11 5:12x18x10 7:12x16x11 8:36x16 9:36x16
   10:60x20 11:30x31x8 13:80x20 14:40x40 15:8x8x11 16:120x60 17:40x50x5 18:40x33x2 20-21:200x20
   27:20x20x10 28:24x24 29:50x20 30:50x20x7 31:24x24 32:30x40x5 33:30x50x5 34:30x18x3 35:40x8
   36:8x40 37:15x15x4 38-39:60x20 40:120x30 41-42:120x40 43-44:30x16 45:30x20x3 46-47:30x30
   48-50:20x20
4: 0:176x80 1:176x60 2:120x40 3-4:60x30 10:40x28x3 11:30x40 12:12x12 13:13x13x6 14:15x15x6
5: 0-1:80x60 2:40x30 3:40x40 5:40x42x2 6:40x40x3 7:40x35x2 8:10x8x2 9:12x12
6: 0:30x30 2:50x50x2 3:35x35x2 4:7x7x2 5:24x32x6 6-7:60x30 8-9:40x20 10:24x24 11:24x24x8
7: 0:7x7x4 1:120x60 2:60x64 5-6:48x12 7:48x26x4 9:5x5x2 10-11:176x40 12-13:30x30
8: 0:176x80 3:53x30 4:176x60 5:20x15x3 6:74x24x2 7:40x30
9: 0:30x30 1:28x30 2:30x12 3:30x18 5:24x17x3 6:40x50x4 7:40x20 8:40x30x3 10:9x9x2
   20:30x30 21:28x30 22:30x12 23:30x18
10: 1:40x20 3:40x25x2 5:60x60x3 6:7x7x2 9-10:85x20
11: 1-3:40x20 4:60x50 6:60x40 9:50x45x2 10:50x40x2 24-27:44x52 31:30x20 32:60x20 33-35:60x60
   36:13x13x2 37:24x24 38:25x25x3 39-40:120x40 41-42:20x20 43:10x10x4 44:30x20 45:40x30
12: 2:16x8 !14:80x80 !15:60x60 17:20x24x6 24:30x30x3 25:30x50x3 26:20x23x3 27:30x20
   28-29:35x140 30-31:30x139 32-39:20x20
16: 0-1:2x17 2-3:8x17 4:8x8 5-6:60x20 7:8x8 8:10x10 9-10:30x24 11:40x24 12:15x14 13:16x10
   14:10x10 15-16:8x17
"""
# Fisherman frames 11/13..23: drawn at (x - dx, y - dy) with these (dx, dy) (GameScreen).
FISHER = [(49, 59), (49, 62), (2, 71), (2, 39), (2, 39), (2, 43), (2, 37), (2, 35), (2, 48),
          (2, 57), (2, 47)]
# GameUtil.charWidths: x anchor of each character frame; image width = 2 * anchor.
CHAR_W = [[10, 9, 9, 9, 8, 11, 11, 9, 9, 9, 9], [15, 15, 15, 12, 13, 14, 14, 13, 13, 13, 20],
          [14, 13, 13, 13, 15, 7, 7, 10, 10, 10, 13], [12, 12, 10, 12, 11, 8, 8, 11, 11, 11, 18],
          [16] * 8 + [15] * 3, [6, 7, 8, 11, 11, 8, 7, 14, 15, 20, 13],
          [11, 9, 9, 8, 11, 12, 12, 11, 11, 11, 11], [17, 15, 16, 16, 17, 14, 14, 16, 15, 17, 15],
          [14, 14, 14, 16, 14, 12, 14, 23, 22, 16, 26], [12, 14, 17, 20, 21, 14, 14, 12, 12, 12, 11]]
# Files at the root: name -> (w, h). Packs: name -> list of (w, h).
ROOT = {'title.png': (200, 80), 'sndFlag.png': (240, 30), '0.png': (120, 30),
        '1.png': (120, 30), 'jilu.png': (160, 40)}
PACKS = {'G_Plus_Logo0': [(120, 30), (160, 80)] + [(30, 30)] * 8,
         'G_Plus_netWork0': [(120, 60)] + [(40, 20)] * 4}


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, frames=1, outline=True):
    """Blank palette PNG, w x (h*frames), each frame outlined when outline is set."""
    height = h * frames
    assert (w + 1) * height <= 65535, (w, height)
    rows = []
    for y in range(height):
        fy = y % h
        edge = outline and (fy in (0, h - 1))
        row = [1 if edge or (outline and x in (0, w - 1)) else 0 for x in range(w)]
        rows.append(b'\0' + bytes(row))
    raw = b''.join(rows)
    stored = b'\x78\x01' + b'\x01' + struct.pack('<HH', len(raw), len(raw) ^ 0xFFFF) + raw
    stored += struct.pack('>I', zlib.adler32(raw))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes([128, 128, 128, 96, 96, 96]))
            + chunk(b'tRNS', bytes([0, 255]))
            + chunk(b'IDAT', stored) + chunk(b'IEND', b''))


# Format 0, one track, 96 ticks per beat: tempo 120 bpm, end of track after 96 ticks.
MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 11)
        + b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00')


def write(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def image_specs():
    group = None
    for tok in IMAGES.split():
        if tok.endswith(':'):
            group = int(tok[:-1])
            continue
        outline = not tok.startswith('!')
        ids, size = tok.lstrip('!').split(':')
        lo, _, hi = ids.partition('-')
        dims = [int(v) for v in size.split('x')]
        for i in range(int(lo), int(hi or lo) + 1):
            yield group, i, dims, outline
    for f, (dx, dy) in enumerate(FISHER):
        yield 11, 13 + f, [dx + 12 if dx > 10 else 50, dy + 4], True
    for c in range(10):
        for f in range(20):
            yield 13, c * 20 + f, [max(20, 2 * CHAR_W[c][min(f, 10)]), 36], True


def main():
    counts = {}
    for g, i, dims, outline in image_specs():
        write('q%d/%d.png' % (g, g * 100 + i), png(*dims, outline=outline))
        counts[g] = counts.get(g, 0) + 1
    for name, (w, h) in ROOT.items():
        write(name, png(w, h))
    for name, sizes in PACKS.items():
        data = struct.pack('>H', len(sizes))
        for w, h in sizes:
            p = png(w, h)
            data += struct.pack('>H', len(p)) + p
        write(name, data)
    write('G+.mid', MIDI)
    for track in range(42):
        write('q15/%d.mid' % (1500 + track), MIDI)
    print('images per group:', dict(sorted(counts.items())), 'total', sum(counts.values()))


if __name__ == '__main__':
    main()
