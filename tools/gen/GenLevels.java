import java.io.*;

/**
 * Zone art (/zone0..2.bin) and the rooms of the 12 stages (/z<zone>s<stage>.bin), as TileMap.loadLevel reads them.
 * A room is 5 blocks: map (byte w, byte h, w*h cells), decorations (frame, x/4px, y/4px), actors
 * (tileKinds index, x, y, tag), spawn points (kind, x, y, index), waves (SpriteScheduler.load).
 * Units: actor x = b*16+128, y = b*16+256; spawn point x,y = b*16+48; a cell is 256 x 192 (64 x 48 px).
 * Cells: 0 wall drawn over actors, 1..4 solid drawn under actors (the top wall, with the doors), 5.. floor.
 */
class GenLevels {
    // TileMap.tileKinds indices: 0 player (floor where it lands), 4 generator (kind 18, tag = spawn index of its
    // marker), 5 generator's spawn marker (19, tag = spawn index), 6 / 10 boss (39 / 40, tag = pattern set),
    // 7 barrel (20), 9 / 11 base to guard (30 / 31), 8, 12..15 stations to hold (38, 34..37)
    static final int PLAYER = 0, GEN = 4, MARK = 5, BARREL = 7, BASE = 9, BASE2 = 11, STATION = 12;
    /**
     * tileKinds index of each zone's boss: 6 is kind 39 and 10 is kind 40. Zone 2 reuses 6, and
     * its tag picks other patterns.
     */
    static final int[] BOSS = {6, 10, 6};
    /**
     * Enemy kinds per zone; wave weights them 3, 2, 1 in this order.
     */
    static final int[][] FOES = {{9, 10, 12}, {10, 11, 13}, {12, 14, 15}};
    // rooms of each stage (GameCanvas.roomsPerStage: 3,3,3,2): P kill all, B barrels + pickups, G generators,
    // S one station, T two stations, D one base, E two bases, X boss
    static final String[] PLAN = {"PBG", "PSD", "BET", "GX"};
    static final int[] COLOUR = {0x7080a8, 0x789860, 0xa86860};

    /**
     * Filled for the room being built; room replaces all four at its start.
     */
    static ByteArrayOutputStream dec, act, spw, wav;

    static void run() throws Exception {
        for (int z = 0; z < 3; z++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            int c = COLOUR[z];
            // Block order: 8 tiles of 64x48, zone 0's edges, 4 frames of 32x32, 4 of 37x39, then 3
            // shadows.
            Gen.block(o, Gen.frames(64, 48, new int[] {sh(c, 3), sh(c, 6), sh(c, 7), sh(c, 5), sh(c, 6),
                    sh(c, 10), sh(c, 9), sh(c, 12)}));
            // Only zone0.bin has this block, so every later block sits one index further on there
            // than in the other zones.
            if (z == 0) Gen.block(o, edges());
            Gen.block(o, Gen.frames(32, 32, new int[] {sh(c, 8), sh(c, 13), 0x806040, 0x404040}));
            Gen.block(o, Gen.frames(37, 39, new int[] {sh(c, 7), sh(c, 5), sh(c, 3), 0x101010}));
            // Shadows of 24x10, 40x16 and 56x22: the small, medium and large images that K's image
            // field names.
            for (int i = 0; i < 3; i++) Gen.block(o, shadow(24 + i * 16, 10 + i * 6));
            Gen.write("zone" + z + ".bin", b.toByteArray());
            for (int s = 0; s < 4; s++) {
                b = new ByteArrayOutputStream();
                o = new DataOutputStream(b);
                // Rooms are numbered s * 3 + r across the zone; the last stage has only two.
                for (int r = 0; r < PLAN[s].length(); r++) room(o, z, PLAN[s].charAt(r), s * 3 + r);
                Gen.write("z" + z + "s" + s + ".bin", b.toByteArray());
            }
        }
    }

    static void room(DataOutputStream o, int z, char t, int n) throws IOException {
        // mid is the centre row: 3 in a 7-high room, 4 in the 9-high boss room.
        int w = 7, h = t == 'X' ? 9 : 7, mid = (h - 1) / 2;
        dec = new ByteArrayOutputStream(); act = new ByteArrayOutputStream();
        spw = new ByteArrayOutputStream(); wav = new ByteArrayOutputStream();
        byte[] map = new byte[2 + w * h];
        map[0] = (byte) w; map[1] = (byte) h;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                map[2 + y * w + x] = (byte) (x == 0 || x == w - 1 || y == h - 1 ? 0 : y == 0 ? 1 : 5 + ((x + y) & 1));
        if (t == 'P') map[2 + (h - 2) * w + 1] = map[2 + (h - 2) * w + 5] = 2; // pillars
        for (int i = 0; i < 3; i++) put(dec, (n + i) & 3, 20 + 32 * i, 12 * (h - 3) + 2); // cells 1, 3, 5
        // Actor bytes cx * 16 and cy * 12 - 10 read back as cx * 256 + 128 and cy * 192 + 96, the
        // cell centre. cy must be at least 1, or the byte wraps.
        actor(PLAYER, 3, h - 3, 0);
        // Spawn bytes read back to the same centre: (3 * 16 + 5) * 16 + 48 = 896 = 3 * 256 + 128.
        spawn(0, 3, h - 2, 0);  // player walks up from here to where the player actor stands
        spawn(2, 3, 1, 1);      // exit: door in the top wall
        spawn(2, 2, 1, 2);      // enemy doors in the top wall
        spawn(2, 4, 1, 3);
        // G rooms get no side points; their waves use indices 6 and 7, which the generators'
        // markers carry as tags.
        if (t != 'G') { spawn(1, 1, mid, 4); spawn(3, 5, mid, 5); } // enemies walk in from the left / right wall
        int[] f = FOES[z];
        switch (t) {
        case 'P':
            wave(2, 0, 1, 3, 0, 0, f, 2, 3);
            wave(4, 0, 0, 3, 1, 0, f, 2, 3, 4, 5);
            break;
        case 'B': // barrels by the side doors, out of the line of fire from where the player lands
            actor(BARREL, 1, 2, 0); actor(BARREL, 5, 2, 0);
            spawn(5, 3, 3, 0);  // pickup grid centre: points and a life, then more points and a bomb part
            // 0x1010 is one each of kinds 22 and 24; 0x0101 below is one each of 23 and 25.
            wave(2, 0, 1, 3, 0, 0x1010, f, 4, 5);
            wave(4, 0, 2, 3, 1, 0x0101, f, 2, 3, 4, 5);
            break;
        case 'G':
            actor(GEN, 1, 2, 6); actor(MARK, 1, 3, 6);
            actor(GEN, 5, 2, 7); actor(MARK, 5, 3, 7);
            wave(2, 0, 1, 4, 0, 0, f, 6, 7);
            wave(2, 2, 0, 6, 1, 0, f, 6, 7); // the last wave repeats while a generator stands
            break;
        case 'S': case 'T':
            if (t == 'S') actor(STATION + z, 2, 2, 0); // off the exit column (3)
            else { actor(STATION + z, 1, 2, 0); actor(15, 5, 2, 0); }
            wave(2, 0, 1, 3, 0, 0, f, 2, 3);
            wave(2, 2, 0, 8, 1, 0, f, 2, 3, 4, 5); // repeats until every station is held
            break;
        case 'D': case 'E':
            if (t == 'D') actor(BASE, 4, 2, 0);
            else { actor(BASE, 1, 2, 0); actor(BASE2, 5, 2, 0); }
            wave(2, 0, 1, 4, 0, 0, f, 4, 5);
            wave(4, 0, 2, 4, 1, 0, f, 2, 3, 4, 5);
            break;
        case 'X':
            actor(BOSS[z], 3, 4, z); // tag = pattern set; row 4: in view above the player (the camera shows 189 px over him)
            wave(2, 0, 1, 2, 0, 0, f, 4, 5); // waves 0 and 1: summoned by the boss (patterns 11, 12)
            wave(2, 0, 1, 2, 0, 0, f, 2, 3);
            break;
        }
        Gen.block(o, map);
        Gen.block(o, dec.toByteArray());
        Gen.block(o, act.toByteArray());
        Gen.block(o, spw.toByteArray());
        Gen.block(o, wav.toByteArray());
    }

    /**
     * write keeps only the low byte of each value.
     */
    static void put(ByteArrayOutputStream b, int... v) { for (int i : v) b.write(i); }

    /** An actor standing at the centre of cell (cx, cy). */
    static void actor(int k, int cx, int cy, int tag) { put(act, k, cx * 16, cy * 12 - 10, tag); }

    /** A spawn point at the centre of cell (cx, cy); kind 0 up from below, 1 from the left, 2 top door, 3 from the right, 4 in place, 5 pickup grid. */
    static void spawn(int kind, int cx, int cy, int i) { put(spw, kind, cx * 16 + 5, cy * 12 + 3, i); }

    /**
     * A wave: enemy count, most alive at once (0 any), mode (0 random point, 1 all points at once, 2 in turn,
     * 3 nearest the player), delay (x3 ticks), start when fewer than prio earlier enemies live (0 at once),
     * pickups of kinds 22..25 (a nibble each, 0xABCD), enemy kinds (weights 3,2,1), spawn point indices.
     * An enemy shot down drops triple shot, power shot or burst only while 4 or more enemies are about
     * (GameScreen.mayDrop): a room needs a wave that can reach 4 alive for them to appear.
     * With mode 1..3 SpriteScheduler weighs max against every open point: keep max 0 there, or the wave never spawns.
     */
    static void wave(int n, int max, int mode, int delay, int prio, int pick, int[] kinds, int... to) {
        // Bytes: n, max, mode, delay, prio, the counts of kinds 22 to 25, then 2 bytes per enemy
        // kind.
        put(wav, n, max, mode, delay, prio, pick >> 12 & 15, pick >> 8 & 15, pick >> 4 & 15, pick & 15, kinds.length * 2);
        // Weights go 3, 2, 1 by position, so only the first 3 kinds get a positive weight.
        for (int i = 0; i < kinds.length; i++) put(wav, kinds[i], 3 - i);
        wav.write(to.length);
        put(wav, to);
    }

    static int sh(int c, int k) {
        int r = 0;
        // Scales each channel by k / 8, capped at 255: 0x7080a8 with k = 12 gives 0xa8c0fc.
        for (int s = 0; s < 24; s += 8) r |= Math.min(255, (c >> s & 255) * k / 8) << s;
        return r;
    }

    /** Zone 0 edge shading, 32x24 x 16: frame q*4+v-1, quadrant q (TL TR BL BR), v 1 across, 2 along the side, 3 both, 4 corner. */
    static byte[] edges() throws IOException {
        int[] px = new int[32 * 24 * 16];
        for (int f = 0; f < 16; f++)
            for (int y = 0; y < 24; y++)
                for (int x = 0; x < 32; x++) {
                    // Frame 5, for example, is quadrant 1 (top right) with v 2, which gives only
                    // the right band.
                    int q = f >> 2, v = (f & 3) + 1;
                    boolean ey = q < 2 ? y < 4 : y >= 20, ex = (q & 1) == 0 ? x < 4 : x >= 28;
                    // v 1 and 2 are single bands, 3 is both (an L), and 4 is only the square where
                    // they cross.
                    boolean on = v == 4 ? ex && ey : ((v & 1) != 0 && ey) || ((v & 2) != 0 && ex);
                    px[(f * 24 + y) * 32 + x] = on ? 0x80000000 : 0;
                }
        return Gen.png(32, 24 * 16, px);
    }

    /** A shadow drawn under actors: a half-dark ellipse. */
    static byte[] shadow(int w, int h) throws IOException {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Pixel centres map to -1..1, so the ellipse touches all four sides.
                double dx = (x + .5) / w * 2 - 1, dy = (y + .5) / h * 2 - 1;
                px[y * w + x] = dx * dx + dy * dy <= 1 ? 0x60000000 : 0;
            }
        return Gen.png(w, h, px);
    }
}
