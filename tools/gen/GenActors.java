import java.io.*;

/**
 * The actor kinds: res.bin (GameScreen.run step 7, Actor.loadFrameSet / loadFrame) and the
 * sprite files (Actor.loadSprites, loadPlayerSprites, loadEffects).
 * Units: a world unit is 1/4 pixel; the radius and y-offset bytes hold world/4, i.e. pixels;
 * speeds are world units per 80 ms tick (24 = 75 px/s).
 */
public class GenActors {
    /*
     * Per kind: type, radius/4, y offset/4, speed, hits, energy, image (-1 none; 0..2 the zone's
     * small / medium / large images drawn under actors), points/10, drop factor (0 none; chance of
     * drop k is 1 in dropChances[k] * factor / 8), colour, shape (0 oval, 1 oval ring, 2 box,
     * 3 box frame).
     * Types (Actor.update): 0 player, 1 post (spawns 32 + 33 during waves; 29 the player's death),
     * 2 enemy, 3 boss, 4 nest, 5 barrel, 6 captive (freed by standing by it), 7 guarded door,
     * 8 pickup, 9 shot, 11 passive (ring, portal, orbit centre, exit).
     */
    static final int[][] K = {
        {0, 8, 0, 28, 1, 0, 1, 0, 0, 0x2060ff, 0},     //  0 player, zone 0 (sf)
        {0, 8, 0, 24, 1, 0, 1, 0, 0, 0x20b040, 0},     //  1 player, zone 1 (bc)
        {0, 8, 0, 26, 1, 0, 1, 0, 0, 0x9040e0, 0},     //  2 player, zone 2 (hm)
        {9, 4, 0, 64, 1, 2, -1, 0, 0, 0x80e0ff, 0},    //  3 shot of 0
        {9, 10, 0, 0, 1, 4, -1, 0, 0, 0xe0f0ff, 2},    //  4 special of 0: lightning bolt
        {9, 4, 0, 60, 1, 2, -1, 0, 0, 0xa0ffa0, 0},    //  5 shot of 1
        {9, 14, 0, 0, 1, 8, -1, 0, 0, 0xe0ffc0, 2},    //  6 special of 1: blast column
        {9, 5, 0, 56, 1, 3, -1, 0, 0, 0xe0b0ff, 0},    //  7 shot of 2
        {9, 10, 0, 24, 1, 4, -1, 0, 0, 0xffd0ff, 0},   //  8 special of 2: flame arc
        {2, 10, 0, 16, 4, 1, 1, 10, 12, 0xe03020, 0},  //  9 walker
        {2, 12, 0, 14, 6, 1, 1, 15, 10, 0xc04010, 0},  // 10 big walker
        {2, 9, 0, 24, 6, 1, 0, 20, 12, 0xff6030, 0},   // 11 bouncer (keeps touching the player)
        {2, 13, 0, 20, 4, 1, 1, 15, 12, 0xd02060, 0},  // 12 bomber (bursts into 8 x 16)
        {2, 10, 0, 14, 6, 1, 1, 25, 10, 0xb03030, 0},  // 13 gunner (bursts of 17)
        {2, 9, 0, 12, 5, 1, 0, 30, 10, 0xe07020, 0},   // 14 sniper (aimed 17)
        {2, 10, 0, 18, 10, 1, 1, 40, 8, 0x902020, 0},  // 15 charger
        {9, 3, 0, 32, 1, 1, -1, 0, 0, 0xff40ff, 0},    // 16 bomber shard
        {9, 3, 0, 28, 1, 1, -1, 0, 0, 0xff70c0, 0},    // 17 enemy bullet
        {4, 10, 0, 0, 30, 0, 1, 50, 0, 0x804020, 2},   // 18 nest (counted as generatorCount)
        {11, 0, 0, 0, 1, 0, -1, 0, 0, 0x402060, 1},    // 19 nest portal (spawn point)
        {5, 8, 0, 0, 3, 10, 0, 0, 0, 0xa06010, 0},     // 20 barrel (energy = blast damage)
        {11, 0, 0, 0, 1, 0, -1, 0, 0, 0xc0ffff, 1},    // 21 shock ring of 2's special
        {8, 8, 0, 0, 1, 0, 0, 10, 0, 0xffd020, 2},     // 22 points (100)
        {8, 8, 0, 0, 1, 0, 0, 50, 0, 0xffff80, 2},     // 23 points (500)
        {8, 8, 0, 0, 1, 0, 0, 0, 0, 0xff8080, 2},      // 24 life
        {8, 8, 0, 0, 1, 0, 0, 0, 0, 0x80ff80, 2},      // 25 special charge (5 buy a special)
        {8, 8, 0, 0, 1, 0, 0, 0, 0, 0xffa040, 2},      // 26 burst (16 shots)
        {8, 8, 0, 0, 1, 0, 0, 0, 0, 0x80c0ff, 2},      // 27 triple shot
        {8, 8, 0, 0, 1, 0, 0, 0, 0, 0xff80ff, 2},      // 28 power shot
        {1, 8, 0, 0, 1, 0, 1, 0, 0, 0x909090, 0},      // 29 the player's death
        {1, 12, 0, 0, 1, 0, -1, 0, 0, 0x8a6a40, 2},    // 30 post A (sideActorA)
        {1, 12, 0, 0, 1, 0, -1, 0, 0, 0x6a8a40, 2},    // 31 post B (sideActorB)
        {7, 12, 0, 0, 12, 0, -1, 0, 0, 0xd0a060, 2},   // 32 guarded door (enemies' target; lost = game over)
        {11, 0, 0, 0, 1, 0, -1, 0, 0, 0x604020, 3},    // 33 door frame, drawn over 32
        {6, 14, 0, 0, 4, 0, 1, 0, 0, 0xf0e0c0, 0},     // 34..38 captives
        {6, 9, 0, 0, 4, 0, 1, 0, 0, 0xf0d0a0, 0},
        {6, 13, 0, 0, 4, 0, 1, 0, 0, 0xe0f0c0, 0},
        {6, 11, 0, 0, 4, 0, 1, 0, 0, 0xc0e0f0, 0},
        {6, 13, 0, 0, 4, 0, 1, 0, 0, 0xf0c0e0, 0},
        {3, 28, 0, 0, 120, 0, 2, 0, 0, 0x701010, 0},   // 39 boss A
        {3, 24, 0, 0, 110, 0, 2, 0, 0, 0x503070, 0},   // 40 boss B
        {9, 5, 0, 28, 1, 1, -1, 0, 0, 0xff3090, 0},    // 41..44 boss shots
        {9, 6, 0, 24, 1, 1, -1, 0, 0, 0xff9000, 0},
        {9, 6, 0, 24, 1, 1, -1, 0, 0, 0xffff30, 0},
        {9, 7, 0, 20, 1, 1, -1, 0, 0, 0xff3030, 0},
        {11, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0},           // 45 orbit centre (no sprite)
        {11, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0},           // 46 exit guard (no sprite)
    };

    /* Sheets: "WxH/d*n" = frames W x H, direction layout d (directionLayouts; none = 1), n frames. */
    static final String P = "|0 2 1 2|1 1 2 1 0|1 2 0 1 2|";
    /**
     * Animations shared by several kinds: E by enemies 9 to 15, SHOT by shots 3, 5 and 7, B by
     * bosses 39 and 40.
     */
    static final String E = "0 4 0 1|0 2 2 3|0 1 1 3", SHOT = "0 1 0 1|0 1 0 1", B = "0 4 0 1|1 2 2 3|0 2 4 5|0 2 6 7|0 2 5 7";
    /**
     * Row k belongs to kind k of K, so both tables keep the same length and order. [0] holds the
     * sheet specs and [1] the animations.
     */
    static final String[][] S = {
        {"25x39/8*3 31x39/8*3 54x62*3 78x54*2 42x41*3", "0 6 0 1" + P + "0 2 3 4|1 2 5 6 7"},
        {"31x43/8*3 34x43/8*3 54x58*3 68x43*2 52x46*3", "0 6 0 1" + P + "1 2 3 4|1 2 5 6 7"},
        {"53x45/8*3 64x68/8*3 48x49*3 75x78*2 53x46*3", "0 6 0 1" + P + "0 2 3 4|1 2 5 6 7"},
        {"18x18/16*2 16x16*2", SHOT}, {"32x65*4", "1 1 0 1 2 3"},
        {"18x18/16*2 16x16*2", SHOT}, {"48x73*5", "1 1 0 1 2|1 2 3 4"},
        {"16x16*2 16x16*2", SHOT}, {"43x36*4", "1 1 0 1 2 3 2 1 0"},
        {"30x24*4", E}, {"38x30*4", E}, {"28x22*4", E}, {"54x32*4", E},
        {"28x38/4*4 36x38/8*4", E}, {"24x24/8*4", E}, {"26x24*4", E},
        {"10x10*2", "0 1 0 1"}, {"10x10*2", "0 1 0 1"},
        {"24x64*4", "0 4 0 1|0 2 2 3"}, {"64x28*4", "0 4 0 1|1 2 2 3 2 3"},
        {"20x30*2", "0 8 0 1"}, {"140x70*5", "0 1 0 1 2|1 2 3 4"},
        {"16x16*4", "0 2 0 1 2 3"}, {"16x16*4", "0 2 0 1 2 3"}, {"16x16*4", "0 2 0 1 2 3"},
        {"16x16*4", "0 2 0 1 2 3"}, {"16x16*4", "0 2 0 1 2 3"}, {"16x16*4", "0 2 0 1 2 3"},
        {"16x16*4", "0 2 0 1 2 3"},
        {"20x35*4 20x32*2", "1 3 0 1 2 3 4 5"},
        {"23x31*3 16x43*2", "0 6 0 1|1 1 2|0 3 3 4"}, {"16x34*3 30x40*2", "0 6 0 1|1 1 2|0 3 3 4"},
        {"41x41*3", "0 6 0 1|1 1 2 1 2"}, {"41x41*1", "0 1 0"},
        {"47x40*2", "0 6 0 1"}, {"24x35*2", "0 6 0 1"}, {"42x35*2", "0 6 0 1"},
        {"31x35*2", "0 6 0 1"}, {"40x37*2", "0 6 0 1"},
        {"68x76*4 88x87*4", B}, {"55x74*8", B},
        {"16x16*2", "0 1 0 1"}, {"20x20*2", "0 1 0 1"}, {"20x20*2", "0 1 0 1"}, {"24x30*2", "0 1 0 1"},
        {"", ""}, {"", ""},
    };
    /*
     * Animations: "loops rate frames..." separated by '|', index = animation number. Type 1 and 3
     * kinds number frames across all their sheets; a player in its special numbers them across
     * sheets 2, 3, 4. Players: 0 idle, 1 walk, 2 attack (2 fires once it passes its first frame),
     * 3 / 4 / 5 the special's start / middle / end (1's middle runs once: its length spaces the
     * blasts). Shots: 0 flying, 1 power shot (sheet 1). 4 / 8 vanish when 0 ends (8's y offset
     * follows its 7 frames); 6 holds its last frame until 1's special ends, then plays 1.
     * Enemies: 0 stand / aim, 1 walk, 2 windup (12 before bursting, 15 before charging).
     * 18: 0, 1 when down to a quarter. 19: 0, 1 once as an enemy comes out (its length delays it).
     * 21: 0, 1 once, then removed. 29: once. 30 / 31: 0 closed, 1 fallen, 2 open (door out).
     * 32: 0, 1 when hit. Bosses: 0 idle, 1 windup then 2 firing, 3 and 4 other attacks.
     * Boss shots loop forever (an ended one would be removed) and have no 1, so they burst.
     */

    static final String[] FILES = {"spr-sf.bin", "0 3 4", "spr-bc.bin", "1 5 6", "spr-hm.bin", "2 7 8",
        "spr-enemies.bin", "9 10 11 12 13 14 15 16 17", "spr-boss.bin", "39 40 41 42 43 44",
        "spr-characters.bin", "29 30 31 32 33 34 35 36 37 38", "spr-pickups.bin", "22 23 24 25 26 27 28",
        "spr-misc.bin", "18 19 20 21"};
    /* Effects (Actor.initEffect plays every frame once): 0 death blast, 1 shard fizzle, 2 shot hit, 3 pickup, 4 captive freed. */
    static final String[] FX = {"28x40*6", "14x20*4", "16x16*3", "20x20*4", "27x38*8"};
    /**
     * Colour of each FX sheet, by the same index; drawn as ovals (shape 0).
     */
    static final int[] FXC = {0xff8000, 0xff60ff, 0xffffa0, 0xa0ffff, 0xc0ffc0};

    static void run() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // res.bin holds the kind count, then for each kind a length byte and its entry, then the
        // cos and sin tables.
        o.writeInt(K.length);
        for (int k = 0; k < K.length; k++) {
            ByteArrayOutputStream e = new ByteArrayOutputStream();
            // Only the first 9 fields go to res.bin; colour and shape only feed the sprite art.
            // write keeps the low byte, so image -1 is stored as 255.
            for (int i = 0; i < 9; i++) e.write(K[k][i]);
            // Kinds 45 and 46 have no animations, and splitting an empty string would hand
            // parseInt an empty token.
            if (S[k][1].length() > 0)
                for (String a : S[k][1].split("\\|")) {
                    String[] n = a.trim().split(" ");
                    // Each animation is its byte count (this byte included), then loops, rate and
                    // frames: "0 4 0 1" writes 5, 0, 4, 0, 1.
                    e.write(n.length + 1);
                    for (String v : n) e.write(Integer.parseInt(v));
                }
            // The entry size is a single byte, so an entry must stay under 256 bytes.
            o.write(e.size());
            e.writeTo(o);
        }
        byte[] cos = new byte[256], sin = new byte[256];
        for (int i = 0; i < 256; i++) {   // angle 0 points up, 64 right: vx = sin * v, vy = -cos * v
            // 256 steps per turn, scaled by 64: i = 32 (45 degrees) gives round(45.25) = 45. The
            // 64 at i = 0 still fits a signed byte.
            cos[i] = (byte) Math.round(64 * Math.cos(Math.PI * i / 128));
            sin[i] = (byte) Math.round(64 * Math.sin(Math.PI * i / 128));
        }
        Gen.block(o, cos);
        Gen.block(o, sin);
        Gen.write("res.bin", b.toByteArray());

        // FILES alternates a file name and a kind list. Blocks go in kind order, then in each
        // kind's spec order, one block per sheet; kinds 45 and 46 are in no file.
        for (int f = 0; f < FILES.length; f += 2) {
            // o writes through to b, so resetting b starts the next file.
            b.reset();
            for (String k : FILES[f + 1].split(" "))
                for (String s : S[Integer.parseInt(k)][0].split(" "))
                    Gen.block(o, sheet(s, K[Integer.parseInt(k)][9], K[Integer.parseInt(k)][10]));
            Gen.write(FILES[f], b.toByteArray());
        }
        b.reset();
        for (int i = 0; i < FX.length; i++) Gen.block(o, sheet(FX[i], FXC[i], 0));
        Gen.write("spr-fx.bin", b.toByteArray());
    }

    /**
     * One sheet: n frames of w x h, each in as many rows as its direction layout draws
     * (SpriteSheet.drawTransformed: 8 -> 5 rows up .. down, 16 -> 3 rows 0 / 22.5 / 45 degrees,
     * 4 -> 3 rows up, right, down). Frames differ in shade; a dark dot marks the facing.
     */
    static byte[] sheet(String spec, int c, int shape) throws IOException {
        // "25x39/8*3" splits into 25, 39, 8, 3; "16x16*2", with no layout, splits into 16, 16, 2.
        String[] p = spec.split("[x/*]");
        int w = Integer.parseInt(p[0]), h = Integer.parseInt(p[1]), n = Integer.parseInt(p[p.length - 1]);
        int d = p.length > 3 ? Integer.parseInt(p[2]) : 1;
        // Layout 8 draws 5 rows from up to down in 45-degree steps. 16 and 4 draw 3 rows, 22.5 or
        // 90 degrees apart; any other layout but 1 or 8 also steps by 90.
        int rows = d == 8 ? 5 : d == 1 ? 1 : 3;
        double step = d == 8 ? 45 : d == 16 ? 22.5 : 90;
        int[] px = new int[w * h * n * rows];
        // The dot radius is a seventh of the smaller side, at least 1.5 px: 25x39 gives 3.57.
        double rx = w / 2.0, ry = h / 2.0, dot = Math.max(1.5, Math.min(w, h) / 7.0);
        for (int f = 0; f < n; f++) {
            // The shade repeats every 4 frames at 100, 88, 76 and 64 percent: channel 0x80 at
            // frame 1 becomes 128 * 88 / 100 = 112.
            int m = 100 - 12 * (f % 4), fill = 0xff000000;
            for (int s = 0; s < 24; s += 8) fill |= ((c >> s & 255) * m / 100) << s;
            // Halves each channel; the mask drops bits shifted in from the next channel and from
            // alpha.
            int rim = 0xff000000 | (fill >> 1 & 0x7f7f7f);
            for (int r = 0; r < rows; r++) {
                // The dot centre lies on the ellipse shrunk by dot + 1, at r * step degrees
                // clockwise from up.
                double a = Math.toRadians(r * step), nx = rx + Math.sin(a) * (rx - dot - 1), ny = ry - Math.cos(a) * (ry - dot - 1);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int v = in(x, y, w, h, shape);
                        int col = v == 0 ? 0 : v == 1 ? rim : fill;
                        // The dot goes only on inside pixels; single-row sheets have no facing to
                        // mark.
                        if (v == 2 && rows > 1 && Math.hypot(x + .5 - nx, y + .5 - ny) <= dot) col = rim;
                        // Frames stack vertically with all rows of a frame together: row r of
                        // frame f is band f * rows + r.
                        px[((f * rows + r) * h + y) * w + x] = col;
                    }
            }
        }
        // Sheet height is h * n * rows: 25x39/8*3 comes out 25 x 585.
        return Gen.png(w, h * n * rows, px);
    }

    /** 0 outside, 1 rim, 2 inside. */
    static int in(int x, int y, int w, int h, int shape) {
        if (!body(x, y, w, h, shape)) return 0;
        // A body pixel is rim when any 4-neighbour is outside the body; the sheet edge counts as
        // outside.
        return body(x - 1, y, w, h, shape) && body(x + 1, y, w, h, shape)
            && body(x, y - 1, w, h, shape) && body(x, y + 1, w, h, shape) ? 2 : 1;
    }

    static boolean body(int x, int y, int w, int h, int shape) {
        if (x < 0 || y < 0 || x >= w || y >= h) return false;
        double rx = w / 2.0, ry = h / 2.0, dx = x + .5 - rx, dy = y + .5 - ry;
        boolean oval = dx * dx / (rx * rx) + dy * dy / (ry * ry) <= 1;
        // Ring: the oval minus a copy inset by 3 px on each axis.
        if (shape == 1) return oval && dx * dx / ((rx - 3) * (rx - 3)) + dy * dy / ((ry - 3) * (ry - 3)) > 1;
        // Frame: the outer 3 px of the box; the oval is not tested.
        if (shape == 3) return x < 3 || y < 3 || x >= w - 3 || y >= h - 3;
        return shape == 2 || oval;
    }
}
