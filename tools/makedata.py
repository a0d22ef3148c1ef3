#!/usr/bin/env python3
"""Writes the game's data files: everything under src/main/resources, and the block of
src/main/java/ActionTable.java between the "generated" marker lines (the map sizes, the byte
offsets into the files, the animation step counts and the credits sprite definitions).

Standard library only. Run from anywhere:  python3 tools/makedata.py

All pictures are placeholders: plain single-colour PNG fills. A sprite is a box of one colour.
Every binary file is big-endian, in the formats SpriteAssets and TileMap read:
  ShortArray = u16 n, n x i16;  ShortMatrix = i16 n, n x ShortArray;  ShortCube = i16 n, n x ShortMatrix;
  ShortTesseract = i16 n, n x ShortCube.
"""
import os
import re
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src', 'main', 'resources')
ACTION_TABLE = os.path.join(ROOT, 'src', 'main', 'java', 'ActionTable.java')

OBJECTS = 48          # object ids 0..47
ACTIONS = 30          # every object gets actions 0..29 (the HUD, object 36, uses 0..29)
STEPS = 8             # animation steps of an action, unless listed in LONGER
# {(object, action): steps}: actions whose length the code depends on (a frame number it compares
# with, a jump height, a duration)
LONGER = {
    (0, 17): 7,    # player jump: rises for steps+1 frames (72 px); not a multiple of 3 (rank-0 hop)
    (0, 19): 4,    # player hurt knock-back
    (0, 20): 6,    # player hit hard / dying: flies up for steps+1 frames
    (3, 1): 10,    # kind 5 fires at frame 7
    (4, 1): 4,     # kind 6 jump, rising part 1
    (4, 2): 4,     # kind 6 jump, rising part 2
    (14, 6): 9,    # kind 16 (rank 4) fires at frames 3, 5, 7
    (15, 1): 13,   # kind 17 fires at frames 5, 8, 11
    (16, 10): 14,  # kind 18 dying: explosions while the frame is <= 13
    (17, 5): 13,   # kind 19 throws at frames 1..11
    (17, 8): 12,   # kind 19 laser: frames <4, 3-6, 7-9, >=10
    (17, 11): 10,  # kind 19 flies off while dying: must end while still on screen
}


def steps(obj, act):
    return LONGER.get((obj, act), STEPS)


# ---------------------------------------------------------------------------------------------
# PNG writing

def png(width, height, rows):
    """rows: height byte strings of RGB pixels."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(width, height, rgb):
    return png(width, height, [bytes(rgb) * width] * height)


def bands(width, band_list):
    """Colour bands stacked top to bottom: band_list = [(height, rgb), ...]."""
    rows = []
    for h, rgb in band_list:
        rows += [bytes(rgb) * width] * h
    return png(width, len(rows), rows)


# ---------------------------------------------------------------------------------------------
# Colours

GREEN, DARK_GREEN, SHIP = (40, 220, 60), (20, 110, 30), (60, 255, 160)
DEAD = (110, 110, 110)
ENEMY = [(220, 40, 40), (230, 100, 30), (200, 30, 100), (240, 70, 140), (190, 60, 40), (250, 130, 90)]
BOSS = [(200, 40, 220), (150, 40, 230), (230, 40, 170), (110, 60, 240), (255, 90, 255)]
PLAYER_SHOT, ENEMY_SHOT, BOTH_SHOT = (255, 255, 80), (255, 140, 0), (255, 200, 0)
WEAPON = [(0, 200, 255), (0, 120, 200), (0, 255, 255), (90, 160, 255), (170, 220, 255)]
WHITE, RED, YELLOW = (255, 255, 255), (255, 0, 0), (255, 255, 0)

# ---------------------------------------------------------------------------------------------
# Sprite definitions {image, srcX, srcY, w, h}. Image 0 of mapedit.spg is a strip of colour bands,
# one band per colour; a definition is the top-left w x h corner of its colour's band.

DEFS = []          # (image, colour, w, h) in id order; image 0 defs get their band y later
ATLAS_WIDTH = 176  # the widest sprite (intro scenery, object 47)


def define(colour, w, h, image=0):
    key = (image, colour, w, h)
    if key not in DEFS:
        DEFS.append(key)
    return DEFS.index(key)


BLANK = define((0, 0, 0), 0, 0)   # draws nothing (a 0 x 0 clip)

# ---- tiles: mapedit.spg image 1 + rank holds the tiles of that rank, 16 x 16 each
TILE_FLOOR, TILE_FILL, TILE_LEDGE, TILE_WALL = 0, 1, 2, 3   # tile type = map byte - 1
TILE_COLOURS = [   # per rank: floor, fill below, one-way ledge, wall
    [(150, 100, 50), (90, 60, 30), (200, 150, 80), (120, 70, 40)],
    [(60, 150, 60), (30, 80, 30), (110, 200, 90), (40, 110, 40)],
    [(140, 140, 140), (80, 80, 80), (190, 190, 190), (110, 110, 110)],
    [(70, 110, 160), (40, 60, 90), (120, 160, 210), (60, 90, 130)],
    [(130, 70, 140), (70, 35, 80), (180, 110, 190), (100, 50, 110)],
]
TILE_DEFS = [[define(c, 16, 16, image=1 + rank) for c in cols] for rank, cols in enumerate(TILE_COLOURS)]

# ---- objects: (size w x h, colour, anchor). The hit rectangle of every action is
# {-w/2, 0, w, h}: centred on x, from y-h up to y. 'foot' draws the box there too; 'mid' centres
# it on (x, y) (bullets, items, effects); 'top' puts its top-left corner at (x, y) (intro scenery).
OBJ = {
    0: ((20, 40), GREEN, 'foot'),             # player
    1: ((20, 36), ENEMY[0], 'foot'),          # kind 3
    2: ((24, 16), ENEMY[1], 'foot'),          # kind 31 flyer, ranks 1 and 3
    3: ((20, 36), ENEMY[2], 'foot'),          # kind 5
    4: ((24, 24), ENEMY[3], 'foot'),          # kind 6 jumper
    5: ((24, 30), ENEMY[4], 'foot'),          # kind 7
    6: ((24, 16), ENEMY[5], 'foot'),          # kind 31 flyer, rank 2
    7: ((24, 36), ENEMY[0], 'foot'),          # kind 9
    8: ((30, 36), ENEMY[1], 'foot'),          # kind 10
    9: ((48, 50), ENEMY[2], 'foot'),          # kind 11 turret
    10: ((24, 24), ENEMY[3], 'foot'),         # kind 12
    11: ((20, 36), ENEMY[4], 'foot'),         # kind 13
    12: ((24, 16), ENEMY[5], 'foot'),         # kind 31 flyer, rank 4
    13: ((32, 32), ENEMY[0], 'foot'),         # kind 15 floating turret
    14: ((40, 36), ENEMY[1], 'foot'),         # kind 16 cannon
    15: ((60, 80), BOSS[0], 'foot'),          # kind 17, boss of rank 0
    16: ((80, 90), BOSS[1], 'foot'),          # kind 18, boss of rank 1
    17: ((60, 90), BOSS[2], 'foot'),          # kind 19, boss of rank 2
    18: ((48, 48), BOSS[3], 'foot'),          # kind 20, boss of rank 3
    19: ((64, 96), BOSS[4], 'foot'),          # kind 21, boss of rank 4
    20: ((62, 24), (250, 200, 60), 'foot'),   # rank-3 moving platform
    21: ((15, 15), ENEMY_SHOT, 'mid'),        # hazard bullet
    22: ((16, 24), (255, 60, 0), 'foot'),     # harmful effect (waves, volley)
    23: ((24, 24), (255, 230, 180), 'mid'),   # explosion
    24: ((8, 8), ENEMY_SHOT, 'mid'),          # kind-31 bullets
    25: ((8, 8), ENEMY_SHOT, 'mid'),
    26: ((6, 4), PLAYER_SHOT, 'mid'),         # player shot, default gun
    27: ((6, 6), PLAYER_SHOT, 'mid'),         # player spread shot
    28: ((4, 4), ENEMY_SHOT, 'mid'),          # enemy bullets
    29: ((4, 4), ENEMY_SHOT, 'mid'),
    30: ((14, 3), PLAYER_SHOT, 'mid'),        # player laser (actions 1-3 below)
    31: ((8, 4), ENEMY_SHOT, 'mid'),
    32: ((10, 10), ENEMY_SHOT, 'mid'),
    33: ((10, 14), BOTH_SHOT, 'mid'),         # player shot of weapon 4 and boss-4 bullets
    34: ((16, 16), WEAPON[0], 'mid'),         # flying item (colour per item below)
    35: ((16, 16), WEAPON[0], 'mid'),         # dropped item
    36: ((0, 0), WHITE, 'foot'),              # HUD (actions below)
    37: ((6, 4), ENEMY_SHOT, 'mid'),
    38: ((10, 10), WHITE, 'mid'),             # impact on an enemy
    39: ((10, 10), ENEMY_SHOT, 'mid'),
    40: ((16, 32), ENEMY_SHOT, 'mid'),
    41: ((8, 8), (255, 255, 200), 'mid'),     # muzzle flash
    42: ((60, 24), SHIP, 'ship'),             # rank-0 landing ship (player states 32-34), intro
    43: ((12, 12), ENEMY[2], 'foot'),         # kind 32 mine
    44: ((16, 16), (180, 180, 200), 'mid'),   # rank-4 spike
    45: ((40, 20), SHIP, 'top'),              # intro ship
    46: ((100, 40), (90, 90, 160), 'top'),    # intro scenery
    47: ((176, 100), (40, 40, 90), 'top'),    # intro scenery, tiled every 176 px
}
# Actions drawn as a grey wreck: dying and dead actions of enemies that stay drawn
DEAD_ACTIONS = {1: [4], 3: [3, 4], 5: [2, 3], 7: [7, 8], 8: [4, 5], 9: [16, 17], 10: [2, 3], 14: [3, 7],
                15: [5, 6], 16: [10], 17: [11, 12], 18: [8, 9, 10, 11, 16, 17, 18, 19], 19: [9]}
PLAYER_HURT_ACTIONS = [19, 20, 21, 22]
SIZES = {(0, 11): (24, 20),                       # player crouching
         (30, 1): (3, 14), (30, 2): (10, 10), (30, 3): (10, 10)}   # laser up/down, diagonals


def box_part(w, h, anchor, d):
    dy = {'foot': -h, 'mid': -h // 2, 'top': 0, 'ship': 15 - h}[anchor]
    dx = 0 if anchor == 'top' else -(w // 2)
    return [d, dx, dy]


def hud_frames(act, n):
    """HUD (object 36), drawn at (cameraX + 120, cameraY + 216): the panel is the bottom 32 rows."""
    def at(colour, w, h, x, y):     # x, y on screen
        return [define(colour, w, h), x - 120, y - 216]
    weapon = lambda k: at(WEAPON[(0, 2, 3, 4)[k]], 16, 16, 124, 296)
    if act == 1:                                   # weapon-change flash, frames 0..6
        return [at(WHITE, 16, 16, 124, 296) if f % 2 == 0 else [BLANK, 0, 0] for f in range(n)]
    if 2 <= act <= 9:                              # weapon icons 2+w and 6+w (w = 0..3)
        return [weapon((act - 2) % 4)] * n
    if act in (10, 11, 12):                        # extra-weapon mark, hint, warning
        return [at(YELLOW, 6, 6, 144 + 8 * (act - 10), 300)] * n
    if 13 <= act <= 22:                            # digit d: a bar 2d+2 high at x 20 / 25
        d = act - 13
        return [at(WHITE, 4, 2 * d + 2, 20, 312 - 2 * d - 2)] * n
    if 23 <= act <= 29:                            # health 3..0 (odd) and hurt flashes (even)
        health = (29 - act) // 2 if act % 2 else (28 - act) // 2
        bar = at((0, 255, 0) if act % 2 else RED, max(2, 10 * health), 8, 40, 300)
        return [bar] * n if act % 2 else [bar if f % 2 == 0 else [BLANK, 0, 0] for f in range(n)]
    return [[BLANK, 0, 0]] * n


def frames_of(obj, act):
    """The frame list of spriteGroups[obj][act]: steps+1 frames (one spare, so a step counter
    drawn in place of the frame number still finds a frame)."""
    n = steps(obj, act) + 1
    if obj == 36:
        return hud_frames(act, n)
    (w, h), colour, anchor = OBJ[obj]
    w, h = SIZES.get((obj, act), (w, h))
    if act in DEAD_ACTIONS.get(obj, []):
        colour = DEAD
    elif obj == 0 and act in PLAYER_HURT_ACTIONS:
        colour = DARK_GREEN
    elif obj in (34, 35):
        colour = WEAPON[act % 5]
    return [box_part(w, h, anchor, define(colour, w, h))] * n


def rect_of(obj, act):
    if (obj, act) == (17, 12):   # kind 19 hit while dying (action type 41): no hit box, out of reach, so
        return [0, 999, 0, 0]    # further hits cannot restart its dying animation for ever
    (w, h), _, _ = OBJ[obj]
    w, h = SIZES.get((obj, act), (w, h))
    return [-(w // 2), 0, w, h]


SPRITE_GROUPS = [[frames_of(o, a) for a in range(ACTIONS)] for o in range(OBJECTS)]
FRAME_DATA = [[rect_of(o, a) for a in range(ACTIONS)] for o in range(OBJECTS)]

# ---------------------------------------------------------------------------------------------
# Maps: 3 layers (tile, unused, collision), each column-major (index = col * h + row).
# Tile byte = tile type + 1 (0 = empty). Collision: 1 solid, 2 floor only (one-way), 3 wall only.
# The rows match ActionTable: a floor whose top row is R holds the player at y = 16R + 4.

SOLID, ONE_WAY = 1, 2
# per rank: (width, height, [(row, first col, last col, tile type, collision), ...])
MAPS = [
    # rank 0: floor row 16 one-way over solid row 17 (the landing hop may end one row deep);
    # the ship slides along row 15 into the wall at column 21 and crashes at x 308, y 244
    (115, 18, [(16, 0, 114, TILE_LEDGE, ONE_WAY), (17, 0, 114, TILE_FLOOR, SOLID), (15, 21, 21, TILE_WALL, SOLID)]),
    # ranks 1, 2 and 4: a flat floor on row 13, the ground below it is only drawn; rank 1 has a
    # pit at columns 40-41 to jump over (or fall into)
    (125, 18, [(r, c0, c1, TILE_FILL if r > 13 else TILE_FLOOR, 0 if r > 13 else SOLID)
               for r in (13, 14, 15, 16, 17) for c0, c1 in ((0, 39), (42, 124))]),
    (125, 18, [(13, 0, 124, TILE_FLOOR, SOLID)] + [(r, 0, 124, TILE_FILL, 0) for r in (14, 15, 16, 17)]),
    # rank 3 (played leftwards): corridor on row 13, the boss ledge on row 9 (columns 0-15) and a
    # step on row 11 (columns 5-7) to climb it
    (44, 18, [(13, 0, 43, TILE_FLOOR, SOLID), (9, 0, 15, TILE_LEDGE, ONE_WAY), (11, 5, 7, TILE_LEDGE, ONE_WAY)]
             + [(r, 0, 43, TILE_FILL, 0) for r in (14, 15, 16, 17)]),
    (125, 18, [(13, 0, 124, TILE_FLOOR, SOLID)] + [(r, 0, 124, TILE_FILL, 0) for r in (14, 15, 16, 17)]),
]


def map_bytes(w, h, cells):
    tile, coll = bytearray(w * h), bytearray(w * h)
    for row, c0, c1, t, c in cells:
        for col in range(c0, c1 + 1):
            tile[col * h + row] = t + 1
            coll[col * h + row] = c
    for col in range(0, w, 5):          # every fifth column of the bottom row: a marker to see scrolling
        tile[col * h + h - 1] = TILE_WALL + 1
    return bytes(tile) + bytes(w * h) + bytes(coll)


# ---------------------------------------------------------------------------------------------
# Binary helpers

def short_array(values):
    return struct.pack('>H', len(values)) + struct.pack('>%dh' % len(values), *values)


def nested(value, depth):
    """depth 1 = ShortArray, 2 = ShortMatrix, 3 = ShortCube, 4 = ShortTesseract."""
    if depth == 1:
        return short_array(value)
    return struct.pack('>h', len(value)) + b''.join(nested(v, depth - 1) for v in value)


def write(path, data):
    full = os.path.join(RES, path)
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def main():
    # mapedit.spg: image 0 = the sprite atlas (every map loads it), image 1 + rank = that rank's tiles
    colours = []
    for image, colour, w, h in DEFS:
        if image == 0 and colour not in colours:
            colours.append(colour)
    band_h = {c: max([h for i, cc, w, h in DEFS if i == 0 and cc == c] + [1]) for c in colours}
    band_y, y = {}, 0
    for c in colours:
        band_y[c], y = y, y + band_h[c]
    spg_images = [bands(ATLAS_WIDTH, [(band_h[c], c) for c in colours])]
    spg_images += [bands(16, [(16, c) for c in cols]) for cols in TILE_COLOURS]
    sprite_defs = []
    for image, colour, w, h in DEFS:
        sy = band_y[colour] if image == 0 else 16 * TILE_COLOURS[image - 1].index(colour)
        sprite_defs.append([image, 0, sy, w, h])
    map_offsets = [0]
    for data in spg_images:
        map_offsets.append(map_offsets[-1] + len(data))
    write('res/mapedit.spg', b''.join(spg_images))

    # mapedit.init.bin: sprite definitions, hit rectangles, frame compositions
    write('res/mapedit.init.bin', nested(sprite_defs, 2) + nested(FRAME_DATA, 3) + nested(SPRITE_GROUPS, 4))

    # picFile.bin: the shared image list, then one list per map; each followed by an empty matrix
    pic_blocks = [short_array([0]) + nested([], 2)] + [short_array([1 + r]) + nested([], 2) for r in range(5)]
    write('res/picFile.bin', b''.join(pic_blocks))
    pic_offsets, pos = [], 0
    for block in pic_blocks:
        pic_offsets += [pos, pos + len(block)]
        pos += len(block)

    # mapedit.level.bin: per rank, tile type t -> sprite definition at index 2t; then an empty matrix
    level_blocks = [short_array(sum([[d, 0] for d in defs], [])) + nested([], 2) for defs in TILE_DEFS]
    write('res/mapedit.level.bin', b''.join(level_blocks))
    offset_table, pos = [], 0
    for block in level_blocks:
        offset_table += [pos, pos + len(block)]
        pos += len(block)

    # mapedit.map: header (count, then width and height of each map), then the maps in order
    map_dims = sum([[w, h] for w, h, _ in MAPS], [])
    write('res/mapedit.map', bytes([len(MAPS)] + map_dims) + b''.join(map_bytes(*m) for m in MAPS))

    # /images: the screens' pictures (SpriteAssets.imagePaths), plain fills at their drawn sizes
    images = {
        'logo': (160, 80, (200, 200, 220)), 'menu': (240, 320, (20, 30, 70)),
        'title1': (226, 50, (200, 120, 40)), 'title2': (200, 30, (240, 200, 60)),
        'title3': (220, 30, (160, 60, 40)), 'up': (240, 140, (60, 70, 110)), 'down': (240, 170, (50, 60, 100)),
        'bg00': (240, 288, (20, 20, 60)), 'bg01': (240, 288, (10, 40, 20)), 'bg02': (240, 288, (40, 30, 20)),
        'bg03_1': (240, 288, (20, 30, 40)), 'bg03_2': (240, 288, (20, 30, 40)),
        'bg04_1': (240, 288, (30, 10, 30)), 'bg04_2': (240, 288, (30, 10, 30)),
        'z_airship': (67, 30, SHIP), 'z_fire1': (20, 12, (255, 160, 0)), 'z_fire2': (20, 12, (255, 90, 0)),
        'z_earth': (32, 32, (40, 90, 200)), 'z_earth2': (32, 32, (40, 90, 200)),
        'words': (299, 22, (0, 200, 230)),
        'c1': (176, 208, (30, 60, 120)), 'c2': (176, 80, (200, 200, 210)), 'c3': (176, 64, (170, 170, 190)),
        'c4': (176, 32, (140, 140, 170)),
        'leftUI': (120, 32, (40, 40, 60)), 'rightUI': (120, 32, (50, 50, 70)),
        'arm': (16, 16, (200, 200, 200)), 'yes': (16, 16, (0, 200, 0)), 'no': (16, 16, (200, 0, 0)),
    }
    for name, (w, h, colour) in images.items():
        write('images/%s.png' % name, solid(w, h, colour))
    # z_others.png: the credits screen's five sprites, 32 x 32 boxes side by side
    credit_colours = [GREEN, ENEMY[0], ENEMY[1], (255, 255, 120), (120, 200, 255)]
    write('images/z_others.png', png(160, 32, [b''.join(bytes(c) * 32 for c in credit_colours)] * 32))
    credit_defs = [[0, 32 * i, 0, 32, 32] for i in range(5)]

    # l1: header (left empty), labels, label codes, help titles, about texts (one, replaced by the
    # code), extra strings, a boolean
    utf = lambda s: struct.pack('>H', len(s.encode('utf-8'))) + s.encode('utf-8')
    write('res/l1', utf('') + struct.pack('>iii', 0, 0, 0) + struct.pack('>i', 1) + utf('')
          + struct.pack('>i', 0) + b'\0')

    # music: blank MIDI files (format 0, one track holding only its end-of-track event). The event
    # comes after 115200 ticks (delta 87 84 00), ten minutes at 96 ticks a beat and 120 beats a
    # minute, so a track played once outlasts its screen, as real music would.
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 6) + b'\x87\x84\x00\xff\x2f\x00'
    for name in ['menu', 'briefing', 'M1', 'M2', 'M3', 'M4', 'M5', 'over', 'clear']:
        write('res/%s.mid' % name, midi)

    # ActionTable.java: the values above that the Java code needs
    java = lambda v: '{' + ', '.join(str(x) for x in v) + '}'
    longer = sum([[o, a, n] for (o, a), n in sorted(LONGER.items())], [])
    block = '\n'.join([
        '    // Map size {width, height} in tiles per level',
        '    static short[] mapDims = %s;' % java(map_dims),
        '    // Byte boundaries of the images in /res/mapedit.spg',
        '    static int[] mapOffsets = %s;' % java(map_offsets),
        '    // {start, end} byte pairs of the blocks in /res/picFile.bin',
        '    static int[] picOffsets = %s;' % java(pic_offsets),
        '    // {start, end} byte pairs of the level blocks in /res/mapedit.level.bin',
        '    static int[] offsetTable = %s;' % java(offset_table),
        '    // Animation steps: each object has %d actions of %d steps, except {object, action, steps} in longerActions'
        % (ACTIONS, STEPS),
        '    private static final int actionCount = %d, stepCount = %d;' % (ACTIONS, STEPS),
        '    private static final byte[] longerActions = {\n%s};' % ',\n'.join(
            '        ' + ', '.join(str(x) for x in longer[i:i + 12]) for i in range(0, len(longer), 12)),
        '    // Credits screen sprite definitions {image 0 = z_others.png, x, y, w, h}',
        '    static short[][] mapSpriteDefs = {%s};' % ', '.join(java(d) for d in credit_defs),
    ])
    with open(ACTION_TABLE, encoding='utf-8') as f:
        text = f.read()
    begin, end = '    // ---- generated by tools/makedata.py: begin ----\n', '    // ---- generated by tools/makedata.py: end ----\n'
    text = re.sub(re.escape(begin) + '.*?' + re.escape(end), lambda m: begin + block + '\n' + end, text, flags=re.S)
    with open(ACTION_TABLE, 'w', encoding='utf-8') as f:
        f.write(text)
    print('wrote %s and the generated block of %s' % (RES, ACTION_TABLE))


if __name__ == '__main__':
    main()
