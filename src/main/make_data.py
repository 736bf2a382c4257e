#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources: run it from anywhere.

Layouts are those the code reads: ItemData (items), GameScreen.loadMap (map info), TileMap (map
arrays, tile flags, the maps.bin tilesets), Skill and EventScript (events), Actor (sprite
sequences). Every image is a blank placeholder of one flat colour; in the tileset the wall tile
has its own.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources")


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(w, h, rgba, cells=None):
    """One flat colour; cells (column: colour) gives 16 px columns of the first row their own."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    cells = cells or {}
    rows = b"".join(b"\0" + b"".join(bytes(cells.get(x // 16, rgba) if y < 16 else rgba) for x in range(w))
                    for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


GREY, DARK, WHITE = (90, 90, 90, 255), (20, 30, 60, 255), (230, 230, 230, 255)
RED, GREEN, BLUE = (200, 30, 30, 255), (40, 160, 60, 255), (40, 80, 200, 255)
BROWN, YELLOW = (120, 80, 40, 255), (210, 180, 40, 255)
IMAGES = {  # name: (width, height, colour)
    "logo": (120, 60, BLUE), "logo2": (120, 60, GREEN), "bg2": (240, 320, DARK), "bg": (220, 70, BLUE), "bgChoose": (120, 20, GREY), "about": (200, 200, BLUE),
    "menuFont": (80, 140, WHITE), "exit": (180, 100, GREY), "sure": (120, 20, WHITE), "last": (80, 20, GREEN),
    "yes": (40, 20, GREEN), "no": (40, 20, RED), "dchoose": (18, 8, GREEN), "cursor": (10, 10, RED),
    "selectArrow2": (20, 10, WHITE), "smallItems": (192, 96, GREEN), "menu": (200, 140, GREY),
    "dailog2": (200, 80, GREY), "ui1": (240, 14, GREY), "ui2": (8, 50, RED), "ui3": (14, 56, (90, 90, 90, 64)),
    "gunShoot": (16, 16, RED), "selectArrow": (10, 8, WHITE), "E": (8, 8, RED), "number": (30, 5, WHITE),
    "bullet": (3, 8, WHITE), "bulletL": (5, 8, WHITE), "tip": (240, 70, DARK), "five": (10, 12, GREEN),
    "danger": (240, 320, (255, 0, 0, 64)), "showDom": (340, 450, (0, 0, 0, 96)),
    "showDom2": (340, 450, (0, 0, 0, 48)), "bagMenu": (200, 220, DARK), "blood": (100, 20, RED),
    "role": (210, 54, BLUE), "bossHPBar": (126, 16, GREY), "bossHP": (100, 10, RED),
    "gameOver": (160, 60, RED), "end": (240, 140, DARK), "equit_0": (20, 20, GREY), "equit_1": (20, 20, GREY),
    "oneShoot": (4, 4, WHITE), "map_2": (120, 150, GREY), "map_3": (96, 132, GREY),
    "actor_1": (16, 32, WHITE), "actor_2": (16, 16, YELLOW), "actor_3": (16, 32, GREEN),
    "actor_4": (32, 32, BROWN), "actor_5": (32, 48, RED), "actor_6": (16, 24, BLUE),
}

# Items: name, use_limit (1: used only where an event takes it), use_type (1 equip, 2 use, 3 refill),
# magazine_size, quantity, gun_type (0 or 1), heal_amount (hp healed), icon (icon cell + 1),
# description.
ITEMS = {
    1: ("手枪", 0, 1, 12, 1, 0, 0, 1, "部队专用手枪"),
    2: ("手枪子弹", 0, 3, 0, 24, 0, 0, 2, "手枪用的子弹"),
    3: ("伤药", 0, 2, 0, 2, 0, 30, 13, "止血用的伤药"),
    5: ("大厅钥匙", 1, 2, 0, 1, 0, 0, 9, "医院大厅钥匙"),
    6: ("电池", 1, 2, 0, 1, 0, 0, 8, "电梯专用电池"),
    8: ("莱菔枪", 0, 1, 6, 1, 1, 0, 3, "威力强大的莱菔枪"),
    9: ("莱菔枪弹药", 0, 3, 0, 12, 1, 0, 4, "莱菔枪弹药"),
    10: ("硫酸", 1, 2, 0, 1, 0, 0, 7, "可溶解任何有机物"),
    11: ("绷带", 0, 2, 0, 3, 0, 10, 14, "包扎伤口的绷带"),
    12: ("急救包", 0, 2, 0, 1, 0, 50, 15, "回复大量生命"),
    13: ("病历", 1, 2, 0, 1, 0, 0, 10, "一份奇怪的病历"),
    14: ("磁卡", 1, 2, 0, 1, 0, 0, 11, "打开机房的磁卡"),
    15: ("手电筒", 1, 2, 0, 1, 0, 0, 12, "照亮黑暗的角落"),
    16: ("血清", 0, 2, 0, 1, 0, 100, 16, "回复全部生命"),
}


def item(name, use_limit, use_type, magazine_size, quantity, gun_type, heal_amount, icon, description):
    name, description = name.encode(), description.encode()
    return (bytes([len(name)]) + name + struct.pack("<hh", use_limit, 0) + bytes([use_type])
            + struct.pack("<hh", magazine_size, quantity) + bytes([gun_type])
            + struct.pack("<hh", heal_amount, magazine_size) + bytes([icon, len(description)]) + description)


# Events: slot (-1 free, else the item that opens it), lock flag (-1 its own), required flag (-1
# none), scripts as (kind, shorts, text, sprite data, user data).
TEXT, CREATE, UPDATE, MAP, DONE, AUTO_ATTACK, FLASHING, BOSS_BAR, FOG, STATE = range(10)


def script(kind, args=(), text="", sprite=b"", user=b""):
    t = text.encode()
    return (bytes([kind, len(args)]) + struct.pack(">%dh" % len(args), *args) + struct.pack(">H", len(t)) + t
            + bytes([len(sprite)]) + sprite + bytes([len(user)]) + user)


def event(scripts, slot=-1, lock=-1, required=-1):
    return struct.pack(">hhhb", slot, lock, required, len(scripts)) + b"".join(scripts)


# createSprite(type 100 = the player, id 999, x, y, mirror, state, placement, visible, activate, hp,
# control, mode, entrance, item)
PLAYER_ENTERS = script(CREATE, (100, 999, 160, 320, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0))
EVENTS = {
    1: event([script(TEXT, text="深夜，圣丽母医院。吉恩接到了莫妮卡的求救电话……"),
              script(MAP, (2, 160, 320, 40, 80)), PLAYER_ENTERS,
              script(TEXT, text="大厅里一片死寂。先四处看看吧。")]),
    3: event([script(FOG, (1,)), script(BOSS_BAR, (1,)), script(FLASHING, (1,)),
              script(TEXT, text="警报响起，毒气开始泄漏！快找到出口！"), script(DONE, (3,)), script(AUTO_ATTACK, (1, 30))]),
    10: event([script(TEXT, text="护士：这里发生了可怕的事情，医生们一个接一个地不见了，病人也都躲了起来。听说大厅的门需要钥匙才能打开，钥匙也许在地下室。")]),
    # updateSprite(type 12, id 4, state 1 open, visible, activate, hp, control, mode)
    11: event([script(UPDATE, (12, 4, 1, 1, 0, 0, 0, 0)), script(TEXT, text="门打开了。"), script(DONE, (11,))],
              slot=5),
    12: event([script(STATE, (76,))]),
    13: event([script(FLASHING, (0,)), script(AUTO_ATTACK, (0, 0)), script(BOSS_BAR, (0,)), script(FOG, (0,)),
               script(STATE, (69,))], required=3),
    14: event([script(TEXT, text="地上有一串血迹，一直延伸到走廊深处。"), script(DONE, (14,))]),
    23: event([script(TEXT, text="按5键举枪瞄准，用2/4/6/8移动准星。")]),
    24: event([script(TEXT, text="瞄准时按5键射击，按1键取消瞄准，按*键换弹。")]),
    25: event([script(TEXT, text="你受伤了！按#键打开道具栏使用伤药。")]),
    26: event([script(TEXT, text="一个巨大的身影挡住了去路！"), script(DONE, (26,))]),
}

# Sprite sequences: first state, last state, once, then the frames of role.png (14 frames).
ROLE = [(4, 7, 0, [7, 8]), (76, 79, 0, [7, 8]), (12, 15, 1, [3, 3, 3, 3]), (16, 19, 1, [4, 4, 4, 4, 1]),
        (20, 55, 1, [2, 5]), (68, 75, 1, [2, 5]), (56, 59, 0, [10]), (60, 63, 1, [6] * 6),
        (80, 95, 1, [9] * 8)]

# Maps: '#' wall (tile 2, flag 1, dark), '.' floor (tile 1, grey). Tileset 1 is 8 x 2 tiles of 16 px.
TILE_FLAGS = [0, 0, 1] + [0] * 13
MAP2 = ["#" * 20] + ["#" + "." * 18 + "#"] * 7 + ["#" + "#" * 6 + "." * 12 + "#"] \
    + ["#" + "." * 18 + "#"] * 15 + ["#" * 20]
MAP3 = ["#" * 16] + ["#" + "." * 14 + "#"] * 20 + ["#" * 16]


def tiles(rows):
    cells = b"".join(bytes([2 if c == "#" else 1, 0]) for row in rows for c in row)
    return bytes([len(rows[0]), len(rows)]) + cells + b"\x01"


def sprite(spawn, kind, actor, x, y, facing, hp=0, events=(), entrance=0, item_state=0, state=0):
    return (struct.pack("<hbb", spawn, kind, actor) + struct.pack("<hh", x, y) + bytes([facing, state, 1])
            + struct.pack("<hh", hp, 0) + b"\x00\x00" + struct.pack("<h", entrance) + bytes([len(events)])
            + b"".join(struct.pack("<h", e) for e in events) + struct.pack("<h", item_state))


def map_info(name, portals, triggers, sprites):
    name = name.encode()
    return (bytes([1, 0, 0, len(name)]) + name
            + bytes([len(portals)]) + b"".join(struct.pack("<hbb", *p) for p in portals)
            + bytes([len(triggers)]) + b"".join(bytes(t) for t in triggers)
            + bytes([len(sprites)]) + b"".join(sprites))


MAP_INFO = {
    # portal (event, tile x, y); trigger (x, y, type 1..4 for facings up, down, left, right, map,
    # target x, y, unused)
    2: map_info("医院大厅", [(14, 12, 20)], [(10, 1, 1, 3, 8, 19, 0)], [
        sprite(1, 3, 1, 64, 176, 1, events=[10]),          # nurse to talk to
        sprite(2, 1, 2, 224, 208, 0),                      # a cart to push
        sprite(3, 0, 3, 96, 272, 1, hp=40),                # one to shoot
        sprite(4, 12, 4, 256, 80, 1, events=[11], item_state=1),  # the door the key opens
        sprite(5, 3, 6, 32, 368, 1, events=[12]),          # save terminal
    ]),
    3: map_info("地下室", [(3, 8, 15), (13, 8, 2)], [(8, 20, 2, 2, 10, 4, 0)], [
        sprite(6, 9, 5, 32, 96, 1, hp=100, entrance=26),   # the boss
    ]),
}


def main():
    for name, (w, h, colour) in IMAGES.items():
        write("Image/%s.png" % name, png(w, h, colour))
    tileset = png(128, 32, GREY, {2: DARK})
    ihdr, rest = tileset[16:33], tileset[33:]
    write("Image/maps.bin", struct.pack(">i", len(rest)) + struct.pack(">hh", 128, 32) + ihdr[8:9] + ihdr[9:13]
          + tileset[29:33] + rest)
    write("mapImageInfo/mapImageInfo_1.txt", bytes([16] + TILE_FLAGS))
    write("mapArray/map_2.map", tiles(MAP2))
    write("mapArray/map_3.map", tiles(MAP3))
    for map_id, info in MAP_INFO.items():
        write("mapInfo/mapInfo_%d.dat" % map_id, info)
    for item_id, fields in ITEMS.items():
        write("item/item_%d.dat" % item_id, item(*fields))
    for event_id, data in EVENTS.items():
        write("event/event_%d.dat" % event_id, data)
    write("sprite/role.dat", b"".join(bytes([a, b, once, len(f)] + f) for a, b, once, f in ROLE))


main()
