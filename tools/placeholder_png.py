#!/usr/bin/env python3
# Writes a plain placeholder image: one solid shape (a disc, or a rectangle with "rect")
# in one colour on a transparent ground, as src/main/res/drawable/<name>.png.
# Usage: tools/placeholder_png.py NAME RRGGBB [SIZE] [rect]
import struct, sys, zlib

name, colour = sys.argv[1], sys.argv[2]
size = int(sys.argv[3]) if len(sys.argv) > 3 else 32
rect = 'rect' in sys.argv[4:]
r, g, b = (int(colour[i:i + 2], 16) for i in (0, 2, 4))
rows = b''
c = (size - 1) / 2.0
for y in range(size):
	row = b'\x00'
	for x in range(size):
		inside = rect or (x - c) ** 2 + (y - c) ** 2 <= (size / 2.0) ** 2
		row += struct.pack('BBBB', r, g, b, 255 if inside else 0)
	rows += row

def chunk(kind, data):
	return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

png = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
png += chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
open('src/main/res/drawable/%s.png' % name, 'wb').write(png)
