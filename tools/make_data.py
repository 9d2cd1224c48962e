#!/usr/bin/env python3
"""Writes the game's data files: src/main/resources (info.dat, pak0..8.dat, the MIDI sounds) and
the level packs the stand-in level server serves (stubs/packs). Formats: see BaseCanvas (loadIndex,
loadImage, loadSection, readShorts, readStrings) and GameCanvas (loadLevelFile, loadReplayData).
Art is a flat-colour placeholder. Every level is played through a model of GameCanvas's board rules
(canMove, checkPath, checkStuck) before it is written: it must end on the goal with all its fruit
eaten, and the stuck check must not fire on the way. Run: python3 tools/make_data.py"""
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src', 'main', 'resources')
PACKS = os.path.join(ROOT, 'stubs', 'packs')

SECTION_SIZES = [4698, 5947, 3636, 2478, 4608, 9100, 6565, 3804, 4333]
TARGETS = [14, 10, 22, 15, 12, 11, 13, 14, 14, 8, 18, 17,
           18, 11, 12, 17, 10, 16, 14, 16, 11, 13, 25, 21,
           14, 7, 20, 15, 18, 14, 11, 22, 17, 19, 17, 12]
DIRS = [(0, -1), (1, 0), (0, 1), (-1, 0)]
GROUND, RAISED, BLOCK, WALL = 0, 3, 5, 11
GOAL = 19

# ---------------------------------------------------------------- board rules (GameCanvas model)


class Board:
    def __init__(self, tiles, items, group):
        self.t = [row[:] for row in tiles]      # [col][row]
        self.i = [row[:] for row in items]
        self.group = group
        self.col = self.row = 0
        self.colour = 0
        for r in range(8):
            for c in range(8):
                if 20 <= self.i[c][r] <= 23:
                    self.col, self.row, self.colour = c, r, self.i[c][r] - 20
                    self.i[c][r] = 0
        self.score = 0

    def cell(self, c, r):
        return self.t[c][r] if 0 <= c < 8 and 0 <= r < 8 else 0

    def item(self, c, r):
        return self.i[c][r] if 0 <= c < 8 and 0 <= r < 8 else 0

    @staticmethod
    def layer(cell):
        return 1 if cell in (3, 4) else 0

    def hittable(self, tile):
        if tile in (0, GOAL):
            return False
        group = 4 if tile == 17 else (tile - 1) // 4
        return group == self.colour or group == 4 or self.colour == 4

    def can_move(self, tc, tr, fc, fr):
        fcell, tcell = self.cell(fc, fr), self.cell(tc, tr)
        fk, tk = self.layer(fcell), self.layer(tcell)
        d = 1 if fc < tc else 3 if fc > tc else 2 if fr < tr else 0
        if (tc, tr) == (fc, fr) or not (0 <= tc < 8 and 0 <= tr < 8):
            return False
        if tcell in (5, 6, 11):
            return False
        if fk == 1 and 7 <= tcell <= 10:
            return (tcell - 7 + 2) % 4 == d
        if tk == 1 and 7 <= fcell <= 10:
            return fcell - 7 == d
        return fk == tk

    def check_path(self, c, r, d):
        """(cells, found, probe) as GameCanvas.checkPath leaves pathStep, pathFound, probe."""
        cell = self.cell(c, r)
        kind = (1 if cell - 7 == d else 0) if 7 <= cell <= 10 else self.layer(cell)
        for step in range(self.group):
            pc, pr = c + (step + 1) * DIRS[d][0], r + (step + 1) * DIRS[d][1]
            if not (0 <= pc < 8 and 0 <= pr < 8):
                return step, False, (pc, pr)
            nxt = self.cell(pc, pr)
            turned = 0
            if 7 <= nxt <= 10:
                if kind == 0 and d == nxt - 7:
                    kind, turned = 1, 1
                elif kind == 1 and d == (nxt - 7 + 2) % 4:
                    kind = 0
            elif kind == 0 and (self.layer(nxt) == 1 or nxt == 11):
                return step, False, (pc, pr)
            tile = self.item(pc, pr)
            if tile in (0, GOAL) or not (kind == self.layer(nxt) or turned):
                continue
            if self.hittable(tile):
                return step + 1, True, (pc, pr)
            return step, False, (pc, pr)
        return self.group, False, None

    def stuck(self):
        reached, todo = set(), [(self.col, self.row)]
        while todo:
            c, r = todo.pop()
            if (c, r) in reached:
                continue
            reached.add((c, r))
            tile = self.item(c, r)
            if self.hittable(tile) or tile == GOAL:
                return False
            for dc, dr in DIRS:
                n = (c + dc, r + dr)
                if 0 <= n[0] < 8 and 0 <= n[1] < 8 and n not in reached:
                    t = self.item(*n)
                    if (self.hittable(t) or t in (0, GOAL)) and self.can_move(n[0], n[1], c, r):
                        todo.append(n)
        return not any(self.check_path(c, r, d)[1] for (c, r) in reached for d in range(4))

    def walk(self, d):
        c, r = self.col + DIRS[d][0], self.row + DIRS[d][1]
        assert self.can_move(c, r, self.col, self.row) and self.item(c, r) in (0, GOAL), \
            'cannot walk %d from %s' % (d, (self.col, self.row))
        self.col, self.row = c, r

    def fire(self, d):
        steps, found, probe = self.check_path(self.col, self.row, d)
        assert found, 'tongue finds nothing %d from %s' % (d, (self.col, self.row))
        self.col, self.row = probe
        tile = self.i[probe[0]][probe[1]]
        self.colour = 4 if tile == 17 else (tile - 1) % 4
        self.i[probe[0]][probe[1]] = 0
        self.score += 1
        return self.stuck()


def play(level, moves):
    """Plays moves ('U','R','D','L' walk, 'u','r','d','l' tongue); returns (score, on goal)."""
    tiles, items, group = level
    b = Board(tiles, items, group)
    for m in moves:
        if m in 'URDL':
            b.walk('URDL'.index(m))
        else:
            assert not b.fire('urdl'.index(m)), 'stuck after a planned move'
    return b.score, b.item(b.col, b.row) == GOAL


# ---------------------------------------------------------------- levels

def snake():
    cells = []
    for r in range(8):
        cols = range(8) if r % 2 == 0 else range(7, -1, -1)
        cells += [(c, r) for c in cols]
    return cells


def step_dir(a, b):
    return DIRS.index((b[0] - a[0], b[1] - a[1]))


def build(n, group, colours=False, multi=0, gaps=0, raised=(), walls=False):
    """A snake of n fruit from the top left. colours: each fruit changes the player's colour;
    multi: every multi-th fruit is 17; gaps: every gaps-th fruit has an empty or blocking cell
    before it that the tongue crosses; raised: rows of raised ground with ramps at both ends;
    walls: cells off the path become walls. Returns ((tiles, items, group), moves)."""
    tiles = [[GROUND] * 8 for _ in range(8)]
    items = [[0] * 8 for _ in range(8)]
    path = snake()
    for r in raised:
        right = r % 2 == 0
        first, last = (0, r) if right else (7, r), (7, r) if right else (0, r)
        d = 1 if right else 3
        for c in range(8):
            tiles[c][r] = RAISED
        tiles[first[0]][first[1]] = 7 + d
        tiles[last[0]][last[1]] = 7 + (d + 2) % 4
    pos = path[0]
    items[pos[0]][pos[1]] = 20
    colour, moves, k, eaten = 0, '', 1, 0
    while eaten < n:
        nxt = path[k]
        ramp = ramp_at(tiles, nxt)
        straight = k + 1 < len(path) and step_dir(pos, nxt) == step_dir(nxt, path[k + 1])
        if ramp:
            moves += 'URDL'[step_dir(pos, nxt)]
            pos, k = nxt, k + 1
            continue
        if gaps and eaten % gaps == gaps - 1 and straight and not ramp_at(tiles, path[k + 1]):
            if tiles[nxt[0]][nxt[1]] == GROUND:
                tiles[nxt[0]][nxt[1]] = BLOCK + (eaten // gaps) % 2
            target = path[k + 1]
            k += 1
        else:
            target = nxt
        if multi and eaten % multi == multi - 1:
            t = 17
            colour = 4
        elif colours or colour == 4:
            new = (colour + 1) % 4 if colours else 0
            t = 4 * (colour if colour < 4 else eaten % 4) + new + 1
            colour = new
        else:
            t = 4 * colour + colour + 1
        items[target[0]][target[1]] = t
        moves += 'urdl'[step_dir(pos, target) if target == nxt else step_dir(pos, nxt)]
        pos, k, eaten = target, k + 1, eaten + 1
    while ramp_at(tiles, path[k]):
        moves += 'URDL'[step_dir(pos, path[k])]
        pos, k = path[k], k + 1
    goal = path[k]
    items[goal[0]][goal[1]] = GOAL
    moves += 'URDL'[step_dir(pos, goal)]
    used = set(path[:k + 1])
    if walls:
        for c in range(8):
            for r in range(8):
                if (c, r) not in used and not ramp_at(tiles, (c, r)):
                    tiles[c][r] = WALL
    return (tiles, items, group), moves


def ramp_at(tiles, cell):
    return 7 <= tiles[cell[0]][cell[1]] <= 10


def stuck_level(n):
    """Row 3 is a corridor: fruit c at the left, the player, then a and e at the right. Eating
    the left fruit first turns the player blue, who then can reach nothing: the stuck check fires.
    Right first (a, e), then back for c, then the rest as blue fruit down column 7 and row 5."""
    tiles = [[WALL] * 8 for _ in range(8)]
    items = [[0] * 8 for _ in range(8)]
    for c in range(2, 8):
        tiles[c][3] = GROUND
    tiles[7][4] = GROUND
    for c in range(8):
        tiles[c][5] = GROUND
    items[2][3], items[3][3], items[4][3], items[5][3] = 3, 20, 2, 5
    moves = 'rr' + 'LLl' + 'RRRR'
    pos = (6, 3)
    cells = [(7, 3), (7, 4), (7, 5)] + [(c, 5) for c in range(6, -1, -1)]
    for cell in cells[:n - 3]:
        items[cell[0]][cell[1]] = 11
        moves += 'urdl'[step_dir(pos, cell)]
        pos = cell
    goal = cells[n - 3]
    items[goal[0]][goal[1]] = GOAL
    moves += 'URDL'[step_dir(pos, goal)]
    return (tiles, items, 2), moves


def builtin_levels():
    plans = [
        dict(), 'stuck', dict(colours=True), dict(walls=True), dict(gaps=3),
        dict(multi=4, colours=True), dict(raised=(1,)), dict(colours=True, walls=True),
        dict(multi=5, raised=(1,)),
        dict(gaps=2), dict(colours=True, gaps=3), dict(raised=(1,), walls=True),
        dict(multi=3), dict(gaps=2, colours=True), dict(raised=(1, 3)),
        dict(multi=4, gaps=3), dict(walls=True, colours=True), dict(raised=(1,), gaps=3),
        dict(gaps=2, walls=True), dict(colours=True, raised=(1,)), dict(multi=3, walls=True),
        dict(gaps=3, colours=True), dict(raised=(1, 3), colours=True), dict(multi=4),
        dict(gaps=2, raised=(1,)), dict(colours=True), dict(gaps=2, multi=5),
        dict(raised=(1, 3), walls=True), dict(colours=True, gaps=2), dict(multi=3, raised=(1,)),
        dict(walls=True), dict(gaps=3, raised=(1, 3)), dict(colours=True, multi=4),
        dict(gaps=2, walls=True, colours=True), dict(raised=(1,), multi=5), dict(colours=True),
    ]
    levels = []
    for i, plan in enumerate(plans):
        group = 2 + i // 9
        if plan == 'stuck':
            level, moves = stuck_level(TARGETS[i])
        else:
            level, moves = build(TARGETS[i], group, **plan)
        score, on_goal = play(level, moves)
        assert score == TARGETS[i] and on_goal, 'level %d: %d %s' % (i, score, on_goal)
        levels.append((level, moves))
    return levels


def board_bytes(level):
    tiles, items, _ = level
    return bytes(tiles[i % 8][i // 8] for i in range(64)) + bytes(items[i % 8][i // 8] for i in range(64))


def demo_bytes(moves):
    """Replay input for GameCanvas.advanceReplay: one entry per idle tick. A new direction only
    turns the player; a wait (5 0) lets the next input of that direction walk at once."""
    out, facing = [], 1
    for m in moves:
        d = 'urdl'.index(m.lower())
        if d != facing:
            out += [d, 5, 0]
            facing = d
        out.append(4 if m.islower() else d)
    return bytes(out + [5, 100])


def pack(levels, group):
    data = bytes([len(levels), group]) + bytes(play(level, moves)[0] for level, moves in levels)
    for level, _ in levels:
        data += board_bytes(level)
    return data + b'EOF'


def pack_levels(group, plans):
    out = []
    for n, plan in plans:
        level, moves = build(n, group, **plan)
        assert play(level, moves) == (n, True)
        out.append((level, moves))
    return out

# ---------------------------------------------------------------- images


def png(w, h, pixel):
    raw = b''
    for y in range(h):
        raw += b'\0' + b''.join(struct.pack('>I', pixel(x, y)) for x in range(w))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


CLEAR = 0
PLAYER = [0xE04040FF, 0x40C040FF, 0x4060E0FF, 0xE0D020FF]   # colours 0..3, RGBA


def flat(w, h, rgba):
    return png(w, h, lambda x, y: rgba)


def frames(w, h, count, colour_of):
    """count frames of w x h stacked vertically, frame f filled by colour_of(f, x, y)."""
    return png(w, h * count, lambda x, y: colour_of(y // h, x, y % h))


def terrain(group):
    shade = [0x000000, 0x101000, 0x001010, 0x100010][group - 2]
    colours = [0x5A9A3C, 0x62A444, 0x6AAE4C, 0xA07850, 0xA88058, 0x707070, 0x787878,
               0xC09060, 0xC09060, 0xC09060, 0xC09060, 0x303030]

    def colour(f, x, y):
        c = colours[f] + shade
        if 7 <= f <= 10:   # ramp: the high side is lighter
            d = f - 7
            high = [y < 4, x > 10, y > 9, x < 5][d]
            c = 0xD8B080 if high else c
        return (c << 8) | 0xFF
    # 16 x 14 cells: eight rows and the 16-pixel bottom bar fill the 128-pixel screen
    return frames(16, 14, 12, colour)


def items():
    def colour(x, y):
        col, row, fx, fy = x // 12, y // 12, x % 12, y % 12
        if not (2 <= fx <= 9 and 2 <= fy <= 9):
            return CLEAR
        return PLAYER[row] if 4 <= fx <= 7 and 4 <= fy <= 7 else PLAYER[col]
    return png(48, 48, colour)


def tongue():
    def colour(f, x, y):
        pink = 0xF070A0FF
        if f == 0:
            return pink if 6 <= x <= 9 else CLEAR
        if f == 1:
            return pink if 6 <= y <= 9 else CLEAR
        return pink if 4 <= x <= 11 and 4 <= y <= 11 else CLEAR
    return frames(16, 16, 6, colour)


def dialog():
    def colour(f, x, y):
        edge = (f in (0, 3, 6) and x < 2) or (f in (2, 5, 8) and x > 13) \
            or (f in (0, 1, 2) and y < 2) or (f in (6, 7, 8) and y > 13)
        return 0xFFFFFFFF if edge else 0x203060FF
    return frames(16, 16, 9, colour)


def goal():
    return frames(12, 12, 5, lambda f, x, y: (0xFFFFFFFF if (x + y + f) % 5 else 0xFFD700FF)
                  if 1 <= x <= 10 and 1 <= y <= 10 else CLEAR)


def select_icons():
    def colour(f, x, y):
        if f == 0:
            return 0xFFFF00FF if x < 2 or x > 27 or y < 2 or y > 15 else CLEAR
        if f in (1, 2, 3):
            inner = 3 <= x <= 26 and 3 <= y <= 14
            return [0, 0x808080FF, 0xE09030FF, 0xFFD700FF][f] if inner else CLEAR
        if f == 4:
            return 0xFFFFFFFF if x <= 9 and abs(y - 9) <= x // 2 else CLEAR
        if f == 5:
            return 0xFFFFFFFF if x <= 9 and abs(y - 9) <= (9 - x) // 2 else CLEAR
        return CLEAR
    return frames(30, 18, 9, colour)


def player(colour):
    def pixel(x, y):
        col, fx, fy = x // 16, x % 16, y % 16
        if not (2 <= fx <= 13 and 2 <= fy <= 13):
            return CLEAR
        eye = [(7, 3), (11, 7), (7, 11), (3, 7)][col]
        if eye[0] <= fx <= eye[0] + 1 and eye[1] <= fy <= eye[1] + 1:
            return 0x000000FF
        return PLAYER[colour]
    return png(64, 64, pixel)


def actor(rgba, count):
    return frames(16, 16, count, lambda f, x, y: rgba if abs(x - 8) + abs(y - 8 + f % 2) < 7 else CLEAR)

# ---------------------------------------------------------------- strings, scripts, sounds


def string_table(strings):
    out = struct.pack('>i', len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


LEVEL_NAMES = ['First bite', 'Stuck?', 'Rainbow', 'Hedges', 'Jumps', 'Sparkle', 'Hill', 'Maze',
               'Top fruit', 'Wide gaps', 'Colours', 'Ridge', 'Stars', 'Hop hop', 'Two hills',
               'Mix', 'Paths', 'Climb', 'Sand walls', 'Dune', 'Oasis', 'Far lick', 'Mesa',
               'Shine', 'Cave in', 'Dark', 'Bats', 'Tunnels', 'Crystal', 'Deep hill', 'Rocks',
               'Echo', 'Glitter', 'Last maze', 'Summit', 'The end']

STRINGS = {
    0: 'Garden', 1: 'Forest', 2: 'Desert', 3: 'Cave', 4: 'Back', 5: 'Select', 6: 'Menu',
    7: 'Tongue', 9: 'All levels perfect!', 10: 'Every fruit', 11: 'has been eaten.',
    14: 'Still', 15: 'fruit to find.', 18: 'Next page:', 19: 'fruit', 21: 'Missing:',
    23: 'Loading', 24: 'You are stuck.', 25: 'Restart level?', 26: 'Yes', 27: 'No',
    28: 'Main menu', 29: 'Play', 30: 'Demo', 31: 'Help', 32: 'Reset progress', 33: 'About',
    34: 'Sound', 35: 'Exit', 36: 'Reset progress?', 37: 'Delete', 38: 'Keep', 39: 'Options',
    41: 'Restart', 42: 'Level select', 43: 'You ate', 45: 'fruits', 46: 'of', 47: 'the',
    48: 'to eat', 49: 'Best:', 54: 'Sound: on', 55: 'Sound: off', 56: 'Volume',
    57: 'Next page open!', 60: 'Nothing missing!', 61: 'Continue', 63: 'Quit game?',
    64: 'Download', 65: 'Download done. Select to play the pack.', 66: 'Download done.',
    68: 'Download a new level pack?', 69: 'Stored pack', 70: 'Network error. Select to go back.',
    71: 'Please wait.', 72: 'Could not connect', 73: 'Network not allowed', 74: 'Network error',
    75: 'Waiting', 76: 'Asking for packs', 77: 'Choose a pack', 78: 'Pack', 79: 'Downloading',
    80: 'Cancelled.', 81: 'Play stored pack', 82: 'Download', 83: 'a new pack',
}
for n, name in enumerate(LEVEL_NAMES):
    STRINGS[85 + n] = name

HELP = [
    'Eat the fruit, then walk onto the goal.',
    'Arrows or 2, 4, 6, 8 turn you; hold a direction to walk. Fire, 5 or the left soft key '
    'shoots your tongue, which eats the first fruit of your colour in reach and pulls you to it.',
    'The fruit\'s border shows who can eat it, its centre the colour you turn into. '
    'A sparkling fruit can be eaten by anyone and lets you eat any colour next.',
    'Grey blocks stop walking but not the tongue; dark walls stop both. Climb raised ground '
    'by its ramps.',
    'Stuck? The game offers a restart. The right soft key opens the options.',
    'Eat enough fruit on a page to open the next one.',
]
ABOUT = ['A fruit puzzle for MIDP 2.0 phones.', 'Placeholder art.']

# Cutscene entries: opcode, time, actor, arg1, arg2 (CutscenePlayer.executeCommand); actors load
# image slots 8, 9, 10 and 16 (resources 61, 76, 77 and 60).


def script(slot, frames_, path, end, palette=0, extra=()):
    out = [(24, 0, 0, palette, 0), (0, 0, 0, slot, 0), (12, 0, 0, slot, frames_),
           (1, 0, 0, path[0][0], path[0][1]), (4, 0, 0, 30, 0), (7, 0, 0, 0, frames_ - 1)]
    for t, (x, y) in enumerate(path[1:]):
        out.append((2, (t + 1) * end // len(path), 0, x, y))
    out += list(extra)
    out.sort(key=lambda e: e[1])
    out.append((99, end, 0, 0, 0))
    return b''.join(struct.pack('>5h', *e) for e in out)


SCRIPTS = [
    script(8, 4, [(0, 300), (900, 300)], 36),                          # start(0), three variants
    script(8, 4, [(900, 300), (0, 300)], 36, palette=1),
    script(9, 2, [(450, 0), (450, 400), (450, 200)], 36),
    script(10, 2, [(450, 0), (450, 450)], 40, palette=1),              # start(3), three variants
    script(10, 2, [(0, 450), (900, 450)], 40),
    script(16, 2, [(900, 200), (450, 450)], 40, palette=1),
    script(9, 2, [(0, 300), (900, 300), (450, 300)], 48),              # start(6)
    script(16, 2, [(450, 450), (450, 100)], 48, palette=1,             # start(7), with a tongue
           extra=[(21, 10, 0, 600, 0), (22, 10, 0, 60, 0), (21, 30, 0, 0, 0)]),
]
SCRIPT_BASE = 81


def midi(notes, tempo_ticks=96):
    track = b'\x00\xC0\x0B'
    for n in notes:
        track += b'\x00\x90' + bytes([n, 100]) + bytes([0x81, 0x00]) + b'\x80' + bytes([n, 0])
    track += b'\x00\xFF\x2F\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, tempo_ticks)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


SOUNDS = {'happy': [60, 64, 67, 72, 67, 64], 'sad4': [67, 63, 60], 'exit': [72, 79],
          'stuck': [55, 50], 'uhoh': [64, 59], 'swallow_last': [72, 76, 79, 84]}
for k in range(1, 9):
    SOUNDS['eat%02d' % k] = [64 + k]

# ---------------------------------------------------------------- index and sections


def main():
    levels = builtin_levels()
    res = {
        0: flat(128, 64, 0x2E7D32FF), 1: flat(128, 48, 0xF9A825FF),
        6: items(), 7: tongue(), 8: dialog(),
        9: flat(96, 24, 0xFF8A65FF), 10: flat(96, 24, 0x4DD0E1FF), 11: goal(), 14: select_icons(),
        54: demo_bytes(levels[0][1]),
        60: actor(0xFFFFFFFF, 2), 61: actor(0xFF80C0FF, 4), 76: actor(0x80FF80FF, 2),
        77: actor(0x8080FFFF, 2),
        66: flat(128, 128, 0x1A237EFF),
        78: string_table(ABOUT), 79: string_table([STRINGS.get(i, '') for i in range(121)]),
        80: string_table(HELP),
    }
    for g in range(2, 6):
        res[g] = terrain(g)
    for i, (level, _) in enumerate(levels):
        res[18 + i] = board_bytes(level)
    for c in range(4):
        res[67 + c] = player(c)
    for n, s in enumerate(SCRIPTS):
        res[SCRIPT_BASE + n] = s

    count = max(res) + 1
    index = [(0, 0, 0)] * count
    sections = [b''] * len(SECTION_SIZES)
    s = 0
    for rid in sorted(res, key=lambda r: 0 if 18 <= r <= 53 else 1):
        data = res[rid]
        if 18 <= rid <= 53:
            target = 4
        else:
            while s == 4 or len(sections[s]) + len(data) >= SECTION_SIZES[s]:
                s += 1
            target = s
        index[rid] = (target, len(sections[target]), len(data))
        sections[target] += data
    os.makedirs(RES, exist_ok=True)
    with open(os.path.join(RES, 'info.dat'), 'wb') as f:
        f.write(struct.pack('>i', count) + b''.join(struct.pack('>3h', *e) for e in index))
    for n, data in enumerate(sections):
        assert len(data) <= SECTION_SIZES[n]
        with open(os.path.join(RES, 'pak%d.dat' % n), 'wb') as f:
            f.write(data + bytes(SECTION_SIZES[n] - len(data)))
    for name, notes in SOUNDS.items():
        with open(os.path.join(RES, name + '.mid'), 'wb') as f:
            f.write(midi(notes))

    os.makedirs(PACKS, exist_ok=True)
    packs = [
        pack(pack_levels(3, [(6, dict()), (8, dict(colours=True)), (7, dict(gaps=2)),
                             (9, dict(raised=(1,))), (10, dict(multi=3)), (8, dict(walls=True)),
                             (12, dict(colours=True, gaps=3)), (9, dict(raised=(1,), multi=4)),
                             (14, dict(colours=True, walls=True))]), 3),
        pack(pack_levels(4, [(5, dict(gaps=2)), (9, dict(colours=True)), (11, dict(raised=(1,))),
                             (7, dict(multi=2)), (10, dict(gaps=3, walls=True)),
                             (12, dict(raised=(1, 3))), (13, dict(colours=True, multi=5)),
                             (9, dict(gaps=2, colours=True)), (15, dict())]), 4),
    ]
    for n, data in enumerate(packs):
        assert len(data) == 1166
        with open(os.path.join(PACKS, 'pack%d.dat' % n), 'wb') as f:
            f.write(data)
    for n, (level, moves) in enumerate(levels):
        print('level %2d target %2d moves %s' % (n, TARGETS[n], moves))
    print('sections', [len(x) for x in sections])


if __name__ == '__main__':
    main()
