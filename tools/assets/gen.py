#!/usr/bin/env python3
"""Writes the game's data files into src/main/assets from the readable sources beside this script.

    python3 tools/assets/gen.py

Sources (see README.md): texts/NN.txt, images.txt, frames.txt, anims.txt, ui.txt, sprites.txt, swaps.txt,
keys.txt, tables/N.txt, maps/N.txt. Output: res.png (the index), resUI.bin, resFrame.bin, resDataSets.bin,
N.png, cover.png, resmapN.bin, in the read order of GameScreen's constructor, loadUiSet, updateRefs,
loadDataTable and loadMap.
All numbers are big-endian, as DataInputStream reads them.
"""
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', '..', 'src', 'main', 'assets'))
SCREEN = (0, 480, 320)  # map type byte, logical width and height: the screen info of bit 23
MAP_COUNT = len([n for n in os.listdir(os.path.join(HERE, 'maps')) if re.fullmatch(r'\d+\.txt', n)])  # offsets[5]
SHEET_WIDTH = 256  # frames are packed into rows this wide


def read_lines(name):
    """The lines of a source file without blank lines and # comment lines; a line that starts with a
    space continues the one before it."""
    out = []
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            if not line.strip() or line.lstrip().startswith('#'):
                continue
            if line[0] in ' \t' and out:
                out[-1] += ' ' + line.strip()
            else:
                out.append(line.strip())
    return out


def number(text):
    return int(text, 0)


def colour(text):
    return bytes.fromhex(text) + b'\xff'


class Data:
    """Bytes written the way DataInputStream and GameScreen.readArray read them."""

    def __init__(self):
        self.b = bytearray()

    def byte(self, v):
        self.b += struct.pack('>b', v)

    def short(self, v):
        self.b += struct.pack('>h', v)

    def int(self, v):
        self.b += struct.pack('>I', v & 0xffffffff)

    def utf(self, s):  # writeUTF: a length, then modified UTF-8
        data = bytearray()
        units = s.encode('utf-16-be')
        for (u,) in struct.iter_unpack('>H', units):
            if 0 < u < 0x80:
                data.append(u)
            elif u < 0x800:
                data += bytes([0xc0 | u >> 6, 0x80 | u & 0x3f])
            else:
                data += bytes([0xe0 | u >> 12, 0x80 | u >> 6 & 0x3f, 0x80 | u & 0x3f])
        self.b += struct.pack('>H', len(data)) + data

    def array(self, values, write):  # readArray(in, 0, type): a count, then the values; 0 reads as null
        self.short(len(values))
        for v in values:
            write(v)


# Shapes -------------------------------------------------------------------------------------------

def inside(kind, x, y, w, h):
    fx, fy = (x + 0.5) / w, (y + 0.5) / h
    if kind == 'rect':
        return True
    if kind == 'disc':
        return (2 * fx - 1) ** 2 + (2 * fy - 1) ** 2 <= 1
    if kind in ('left', 'right'):
        return abs(2 * fy - 1) <= (fx if kind == 'left' else 1 - fx)
    if kind in ('up', 'down'):
        return abs(2 * fx - 1) <= (fy if kind == 'up' else 1 - fy)
    raise ValueError('unknown shape ' + kind)


def png(width, height, shapes, fill):
    """An RGBA PNG of the given shapes (kind, x, y, w, h, colour) over a fill colour (or transparent)."""
    pixels = bytearray((fill or b'\0\0\0\0') * (width * height))
    for kind, sx, sy, w, h, rgba in shapes:
        for y in range(h):
            for x in range(w):
                if inside(kind, x, y, w, h):
                    at = ((sy + y) * width + sx + x) * 4
                    pixels[at:at + 4] = rgba
    raw = b''.join(b'\0' + bytes(pixels[r * width * 4:(r + 1) * width * 4]) for r in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# A 3x5 pixel font for the words on buttons and the digit glyphs: five rows of three pixels a letter,
# top row first.
FONT = dict(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789%/+', '''
    010101111101101 110101110101110 011100100100011 110101101101110 111100110100111 111100110100100
    011100101101011 101101111101101 111010010010111 001001001101010 101101110101101 100100100100111
    101111111101101 110101101101101 010101101101010 110101110100100 010101101110011 110101110101101
    011100010001110 111010010010010 101101101101111 101101101101010 101101111111101 101101010101101
    101101010010010 111001010100111 000000000000000 111101101101111 010110010010111 111001111100111
    111001111001111 101101111001001 111100111001111 111100111101111 111001001010010 111101111101111
    111101111001111 101001010100101 001001010100100 000010111010000'''.split()))


def word_shapes(frame):
    """The word of a frame as square dots centred on it: twice the font's size where that fits, dark on
    a light frame and white on a dark one, so it reads on either. A glyph frame is its word alone, in its
    colour."""
    word, (r, g, b) = frame['word'].upper(), frame['colour'][:3]
    if not word:
        return []
    if frame['kind'] == 'glyph':
        scale, ink = 1, frame['colour']
    else:
        scale = 2 if (len(word) * 4 - 1) * 2 <= frame['w'] - 6 and frame['h'] >= 16 else 1
        assert len(word) * 4 - 1 <= frame['w'] - 2, 'frames.txt: the word %r does not fit' % word
        ink = colour('212121' if r * 299 + g * 587 + b * 114 > 140000 else 'ffffff')
    left = frame['x'] + (frame['w'] - (len(word) * 4 - 1) * scale) // 2
    top = frame['y'] + (frame['h'] - 5 * scale) // 2
    return [('rect', left + (i * 4 + dot % 3) * scale, top + dot // 3 * scale, scale, scale, ink)
            for i, letter in enumerate(word) for dot, bit in enumerate(FONT[letter]) if bit == '1']


# Sources ------------------------------------------------------------------------------------------

def load_images():
    images = {}  # name -> dict(file, id, size, fill, like, colour, shapes, frames)
    for line in read_lines('images.txt'):
        fields = line.split()
        image = {'file': fields[0], 'size': (1, 1), 'fill': None, 'like': None, 'shapes': [], 'frames': []}
        for option in fields[2:]:
            key, value = option.split('=', 1)
            if key == 'size':
                image['size'] = tuple(int(v) for v in value.split('x'))
            elif key in ('fill', 'colour'):
                image[key] = colour(value)
            elif key == 'like':
                image['like'] = value
            elif key == 'shape':
                kind, place, rgb = value.split(':')
                image['shapes'].append((kind, *(int(v) for v in place.split(',')), colour(rgb)))
            else:
                raise ValueError('images.txt: unknown option ' + option)
        images[fields[1]] = image
    numbered = [n for n in images if images[n]['file'] != 'cover.png']
    for i, name in enumerate(numbered):
        assert images[name]['file'] == '%d.png' % i, 'images.txt: %s must be %d.png' % (name, i)
        images[name]['id'] = i
    return images, numbered


def load_frames(images):
    frames, ids = [], {}
    for line in read_lines('frames.txt'):
        name, image, kind, w, h, rgb, *transform = line.split()
        word = [t[5:].replace('_', ' ') for t in transform if t.startswith('word=')]
        transform = [t for t in transform if not t.startswith('word=')]
        frame = {'image': image, 'kind': kind, 'w': int(w), 'h': int(h), 'colour': colour(rgb),
                 'transform': int(transform[0]) if transform else 0, 'word': word[0] if word else ''}
        assert images[image]['like'] is None, 'frames.txt: %s is on a swap variant' % name
        images[image]['frames'].append(frame)
        ids[name] = len(frames)
        frames.append(frame)
    for image in images.values():  # shelf packing, one pixel apart
        x = y = row = 0
        for f in image['frames']:
            if x and x + f['w'] > SHEET_WIDTH:
                x, y, row = 0, y + row + 1, 0
            f['x'], f['y'] = x, y
            x, row = x + f['w'] + 1, max(row, f['h'])
            image['size'] = (max(image['size'][0], x - 1), max(image['size'][1], y + row))
    return frames, ids


def expand(token):
    m = re.search(r'\{(-?\d+)\.\.(-?\d+)\}', token)
    if not m:
        return [token]
    return [t for i in range(int(m.group(1)), int(m.group(2)) + 1)
            for t in expand(token[:m.start()] + str(i) + token[m.end():])]


def load_anims(frame_ids):
    anims, ids = [], {}
    for line in read_lines('anims.txt'):
        name, parts = (s.strip() for s in line.split('=', 1))
        ints = []
        for token in (t for p in parts.split() for t in expand(p)):
            if token.startswith('mark:'):
                ints.append(0xff000000 | number(token[5:]) & 0xffffff)
                continue
            if token.startswith('mark@'):  # a marker that holds only an offset (a point getSpritePoint returns)
                dx, dy = (int(v) for v in token[5:].split(','))
                ints.append(0xff000000 | dx + 512 << 10 | dy + 512)
                continue
            frame, _, at = token.partition('@')
            dx, dy = (int(v) for v in at.split(',')) if at else (0, 0)
            assert -512 <= dx < 512 and -512 <= dy < 512, 'anims.txt: %s offset out of range' % name
            ints.append(frame_ids[frame] << 20 | dx + 512 << 10 | dy + 512)
        ids[name] = len(anims)
        anims.append(ints)
    return anims, ids


def load_ui(anim_ids):
    records = {}
    for line in read_lines('ui.txt'):
        head, names = line.split('=', 1)
        records[int(head.split()[0])] = [anim_ids[n] for n in names.split()]
    assert sorted(records) == list(range(len(records))), 'ui.txt: records must run 0, 1, 2, ...'
    return [records[k] for k in range(len(records))]


def load_table(path):
    rows = read_lines(path)
    assert rows[0].startswith('columns:'), path + ': the first line names the columns'
    columns = [c.split(':') for c in rows[0][len('columns:'):].split()]
    cells = []
    for row in rows[1:]:
        if row.startswith('@'):  # '@N': empty rows (no text, numbers 0) up to row N
            cells += [['' if kind == 's' else '0' for _, kind in columns]] * (number(row[1:]) - len(cells))
            continue
        cells.append([c.strip() for c in row.split('|')])
    for row in cells:
        assert len(row) == len(columns), '%s: row %r has %d cells' % (path, row, len(row))
    return columns, cells


def load_texts():
    texts = {}
    for name in (n for n in os.listdir(os.path.join(HERE, 'texts')) if n.endswith('.txt')):
        with open(os.path.join(HERE, 'texts', name), encoding='utf-8') as f:
            text = f.read()
        texts[int(name.split('.')[0])] = text[:-1] if text.endswith('\n') else text
    return [texts.get(i, '') for i in range(max(max(texts) + 1, 18))]


SCRIPT_OPS = {'wait': 2, 'move': 3, 'turn': 4, 'map': 5, 'flag': 6, 'task': 7, 'page': 8, 'give': 10}
SCRIPT_NAMES = {'self': 0, 'hero': 1, 'down': 0, 'right': 1, 'up': 2, 'left': 3}
SCRIPT_KEYS = {'up': 19, 'down': 20, 'left': 21, 'right': 22, 'ok': 23}


def load_map(path, sprite_ids):
    """A map source (maps/N.txt, see README.md): its name, tiles, sprites, marks, scripts and grid."""
    m = {'tiles': [], 'actors': [], 'objects': [], 'put': {}, 'grid': [], 'scripts': {}}
    lines = read_lines(path)
    for at, line in enumerate(lines):
        word, *rest = line.split()
        if word == 'name':
            m['name'] = line[5:].strip()
        elif word == 'tile':
            options = dict(o.split('=') for o in rest[2:])
            dx, dy = (int(v) for v in options.get('slide', '0,0').split(','))
            m['tiles'].append((rest[0], rest[1], number(options.get('walls', '0')), dx, dy))
        elif word in ('actors', 'objects'):
            m[word] = [sprite_ids[n] for n in rest]
        elif word == 'put':
            char, tile, kind, *sprite, param = rest
            m['put'][char] = (tile, kind, sprite_ids[sprite[0]] if sprite else None, number(param))
        elif word == 'script':  # a script's texts (cellTexts[n]) and commands (eventTable[n], Effect)
            texts, code = m['scripts'][number(rest[0])] = ([], [])
        elif word == 'on':
            code += [0, number(rest[0]), number(rest[1]), 0]
        elif word == 'say':
            texts.append(line.split(None, 2)[2].replace('|', '\n'))
            code += [1, len(texts) - 1, number(rest[0]), 0]
        elif word == 'combo':  # the keys as characters from '0' (key + 48)
            texts.append(''.join(chr(48 + (SCRIPT_KEYS[k] if k in SCRIPT_KEYS else number(k))) for k in rest[1:]))
            code += [9, len(texts) - 1, number(rest[0]), 0]
        elif word in SCRIPT_OPS:
            args = [SCRIPT_NAMES[v] if v in SCRIPT_NAMES else number(v) for v in rest]
            code += [SCRIPT_OPS[word]] + args + [0] * (3 - len(args))
        elif word == 'grid':
            m['grid'] = lines[at + 1:]
            break
    assert m['grid'] and len({len(r) for r in m['grid']}) == 1, path + ': the grid rows must be equally long'
    return m


def write_map(m, anim_ids, anims, frames, images, sprites):
    """resmapN.bin in the read order of GameScreen.loadMap; orthogonal 16-pixel tiles, a cell packs the
    tile id (bits 0-7), the object (8-15) and actor (16-23) numbers, 1-based, and the script (24-31)."""
    tile_ids = {'x': 0}
    attributes = []
    for n, (char, anim, walls, dx, dy) in enumerate(m['tiles']):
        tile_ids[char] = n + 1
        bits = walls | dx + 31 << 4 | dy + 31 << 10
        attributes += [anim_ids[anim], bits - 0x10000 if bits > 0x7fff else bits]
    cells = []
    for row in m['grid']:
        cells.append([])
        for char in row:
            tile, kind, sprite, param = m['put'].get(char, (char, None, None, 0))
            cell = tile_ids[tile] | param << 24
            if kind == 'actor':
                cell |= m['actors'].index(sprite) + 1 << 16
            elif kind == 'object':
                cell |= m['objects'].index(sprite) + 1 << 8
            cells[-1].append(cell)
    used = sorted({anim_ids[t[1]] for t in m['tiles']} | {a for s in m['actors'] + m['objects'] for pose in sprites[s][1] for a in pose})
    pictures = sorted({images[frames[p >> 20 & 0xfff]['image']]['id'] for a in used for p in anims[a] if p >> 24 != 255})
    out = Data()
    out.utf(m['name'])
    out.array(pictures, out.short)
    out.array(used, out.short)
    out.array([], out.utf)  # script table 0: texts
    out.array([], out.int)  # and data
    for v in (0, 0, 8, 16, 24, 0, 16, 0, 16, 0, 16, 16):  # header: type, shifts, projection, tile size
        out.byte(v)
    for v in (0xff, 0xff, 0xff, 0xff, 0):
        out.int(v)
    out.short(len(m['tiles']))
    for v in attributes:
        out.short(v)
    for ids in (m['objects'], m['actors']):
        out.short(len(ids))
        for v in ids:
            out.short(v)
    count = max([1] + list(m['scripts']))  # scripts 1..count; 1, the map's own, is always there
    out.short(count)
    for k in range(1, count + 1):
        texts, code = m['scripts'].get(k, ([], []))
        out.array(texts, out.utf)
        out.array(code, out.int)
    out.byte(len(cells[0]) - 256 if len(cells[0]) > 127 else len(cells[0]))
    out.byte(len(cells) - 256 if len(cells) > 127 else len(cells))
    for row in cells:
        for v in row:
            out.int(v)
    return out


# Output -------------------------------------------------------------------------------------------

def main():
    images, numbered = load_images()
    frames, frame_ids = load_frames(images)
    anims, anim_ids = load_anims(frame_ids)
    records = load_ui(anim_ids)
    texts = load_texts()
    tables = [load_table('tables/%d.txt' % k) for k in range(9)]
    sprites, sprite_ids = [], {}
    for line in read_lines('sprites.txt'):
        head, *poses = line.split('|')
        sprite_ids[head.split()[0]] = len(sprites)
        sprites.append((number(head.split()[1]), [[anim_ids[n] for n in p.split()] for p in poses]))
    swaps = [[images[n]['id'] for n in line.split()] for line in read_lines('swaps.txt')]
    keys = [number(v) for line in read_lines('keys.txt') for v in line.split()]

    # The generator's self-check: what GameScreen needs on the way to the title menu.
    lines_of = [t.split('\n') for t in texts]
    assert all('' not in lines_of[i] for i in (0, 8, 11)), 'texts 0, 8 and 11 must have no empty line'
    assert min(len(lines_of[0]), len(lines_of[11])) >= 6 and len(lines_of[8]) >= 103
    assert len(lines_of[4]) >= 8 and len(lines_of[9]) >= 8 and len(lines_of[17]) >= 4
    assert len(records) >= 11 and all(records) and all(anims) and frames and sprites
    assert len(anims[records[4][0]]) >= 5 and len(records[2]) >= 18
    assert len(records[3]) >= 19 and all(len(anims[a]) >= 13 for a in records[3])
    assert len(swaps) >= 4 and all(len(row) >= 2 for row in swaps) and len(keys) % 2 == 0
    assert all(columns for columns, _ in tables), 'every table needs a column'

    os.makedirs(OUT, exist_ok=True)
    for name in os.listdir(OUT):  # drop images that the sources no longer have
        if re.fullmatch(r'\d+\.png', name) and int(name.split('.')[0]) >= len(numbered):
            os.remove(os.path.join(OUT, name))
    sizes = []
    for name in list(numbered) + ['cover']:
        image = images[name]
        base = images[image['like']] if image['like'] else image
        shapes = [(f['kind'], f['x'], f['y'], f['w'], f['h'], f['colour'])
                  for f in base['frames'] if f['kind'] != 'glyph']
        shapes += [s for f in base['frames'] for s in word_shapes(f)]
        shapes += base['shapes']
        fill = base['fill']
        if image['like']:
            shapes = [s[:5] + (image['colour'],) for s in shapes]
            fill = image['colour'] if fill else None
        data = png(*base['size'], shapes, fill)
        with open(os.path.join(OUT, image['file']), 'wb') as f:
            f.write(data)
        sizes.append(len(data))

    frame_file, anim_offsets = Data(), []
    for parts in anims:
        anim_offsets.append(len(frame_file.b))
        frame_file.array(parts, frame_file.int)

    ui_file, ui_offsets = Data(), []
    for anim_list in records:
        used = sorted({frames[p >> 20 & 0xfff]['image'] for a in anim_list for p in anims[a] if p >> 24 != 255},
                      key=lambda n: images[n]['id'])
        ui_offsets.append(len(ui_file.b))
        ui_file.array([images[n]['id'] for n in used], ui_file.short)
        ui_file.array(list(dict.fromkeys(anim_list)), ui_file.short)
        ui_file.array(anim_list, ui_file.short)

    table_file, table_offsets = Data(), []
    for columns, rows in tables:
        table_offsets.append(len(table_file.b))
        table_file.short(len(columns))
        table_file.short(len(rows))
        strings = [i for i, (_, kind) in enumerate(columns) if kind == 's']
        ints = [i for i, (_, kind) in enumerate(columns) if kind != 's']
        for name, _ in columns:
            table_file.utf(name)
        for i, (_, kind) in enumerate(columns):  # type (0 text), slot, shift 0, 32 bits (no mask)
            table_file.int(0 | strings.index(i) << 8 if kind == 's' else 1 | ints.index(i) << 8 | 32 << 24)
        table_file.short(len(strings))
        table_file.short(len(ints))
        for row in rows:
            for i in strings:
                table_file.utf(row[i])
            for i in ints:
                table_file.int(sprite_ids[row[i]] if columns[i][1] == 'sprite' else number(row[i]))

    index = Data()
    tables_offsets = [[], table_offsets, [], sizes[:-1], ui_offsets, [0] * MAP_COUNT, anim_offsets]
    index.int(len(tables_offsets) << 24 | 1 << 23)
    for table in tables_offsets:
        index.array(table, index.int)
    index.utf('')
    index.array(texts, index.utf)
    index.array([], index.int)  # params
    index.array([], index.int)  # values
    index.array([], index.short)  # shortParams
    index.short(len(frames))
    for f in frames:
        assert f['x'] < 1024 and f['y'] < 1024 and f['w'] < 4096 and f['h'] < 4096, 'frame out of range'
        index.int(images[f['image']]['id'] << 22 | f['x'] + 1024 << 11 | f['y'] + 1024)
        index.int(f['transform'] << 24 | f['w'] << 12 | f['h'])
    index.short(len(sprites))
    for info, poses in sprites:
        index.int(info)
        index.byte(len(poses))
        for pose in poses:
            index.array(pose, index.short)
    index.byte(SCREEN[0])
    index.short(SCREEN[1])
    index.short(SCREEN[2])
    index.byte(len(keys) // 2)
    for k in keys:
        index.byte(k)
    index.short(len(swaps))
    for row in swaps:
        index.array(row, index.short)

    for k in range(MAP_COUNT):
        with open(os.path.join(OUT, 'resmap%d.bin' % k), 'wb') as f:
            f.write(write_map(load_map('maps/%d.txt' % k, sprite_ids), anim_ids, anims, frames, images, sprites).b)
    for name, data in (('res.png', index), ('resFrame.bin', frame_file), ('resUI.bin', ui_file),
                       ('resDataSets.bin', table_file)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data.b)
    print('wrote %d texts, %d frames, %d anims, %d UI records, %d images, %d tables to %s'
          % (len(texts), len(frames), len(anims), len(records), len(numbered), len(tables), OUT))


if __name__ == '__main__':
    main()
