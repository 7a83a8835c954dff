import java.io.*;

/**
 * Placeholder art (preload.bin, ui.bin, touch.bin, splash, cutscene and award PNGs) and the
 * music (s.bin). Sizes are the ones GameCanvas draws; see the notes by each image.
 */
public class GenArt {
    static final int BG = 0x1a2436, BORDER = 0x5eb684, INNER = 0x8adc17;

    interface P { int at(int f, int x, int y); }

    /** n frames of w x h stacked, pixel colour from p (ARGB, alpha 0 = transparent). */
    static byte[] img(int w, int h, int n, P p) throws IOException {
        int[] a = new int[w * h * n];
        for (int f = 0; f < n; f++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) a[(f * h + y) * w + x] = p.at(f, x, y);
        return Gen.png(w, h * n, a);
    }

    /** Inside a w x h rectangle with corners rounded by r. */
    static boolean in(int x, int y, int w, int h, int r) {
        if (x < 0 || y < 0 || x >= w || y >= h) return false;
        double cx = x + .5, cy = y + .5, qx = Math.max(r, Math.min(w - r, cx)), qy = Math.max(r, Math.min(h - r, cy));
        return (cx - qx) * (cx - qx) + (cy - qy) * (cy - qy) <= r * r + .01;
    }

    /** Rounded shape of colour c with a darker 1-pixel rim, transparent outside. */
    static int round(int c, int x, int y, int w, int h, int r) {
        if (!in(x, y, w, h, r)) return 0;
        boolean rim = !in(x - 1, y, w, h, r) || !in(x + 1, y, w, h, r) || !in(x, y - 1, w, h, r) || !in(x, y + 1, w, h, r);
        return 0xff000000 | (rim ? (c >> 1) & 0x7f7f7f : c);
    }

    static byte[] shapes(int w, int h, int r, int[] c) throws IOException {
        return img(w, h, c.length, (f, x, y) -> round(c[f], x, y, w, h, r));
    }

    /** Corner frames 4x4: 0 top left, 1 top right, 2 bottom left, 3 bottom right; p gets (dx, dy) from the corner. */
    static byte[] corners(P p) throws IOException {
        return img(4, 4, 4, (f, x, y) -> p.at(f, (f & 1) == 0 ? x : 3 - x, f < 2 ? y : 3 - y));
    }

    static void bin(String name, byte[]... imgs) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (byte[] i : imgs) Gen.block(o, i);
        Gen.write(name, b.toByteArray());
    }

    static void run() throws Exception {
        // preload.bin (GameCanvas.loadCommon)
        bin("preload.bin",
            Gen.flat(240, 400, BG),                       // background: drawBackground at 0,0
            Gen.flat(240, 400, 0x143822),                 // panel fill: drawn at 0,0 clipped to the panel's inner box
            Gen.flat(160, 18, 0x2f4f7f),                  // header: at (-w*fadeIn/6, 16), title text at 30,19; logo from x 160
            Gen.flat(224, 18, 0x3c3366),                  // tab: bottom-left at (8, list bottom + 38)
            img(24, 16, 3, (f, x, y) -> round(f == 1 ? 0xf0e8b0 : 0xe0d890, x + 12 * f, y, 48, 16, 8)), // cursor caps + middle
            Gen.flat(240, 19, 0x303c50),                  // footer: soft keys 15 high drawn at its top + 4
            shapes(15, 15, 3, new int[] {0x3f8f3f, 0x3f8f3f, 0x8f3f3f, 0x3f5f9f, 0x8f7f2f, 0x6f3f8f}),
            shapes(15, 15, 3, new int[] {0x7fdf7f, 0x7fdf7f, 0xdf7f7f, 0x7f9fef, 0xdfcf6f, 0xaf7fdf}),
            corners((f, x, y) -> Math.min(x, y) < 2 && x + y >= 2 ? 0xff000000 | BORDER : 0),
            corners((f, x, y) -> x + y < 2 ? 0xff000000 | BG : x + y == 2 ? 0xff000000 | INNER : 0));

        // ui.bin (GameCanvas.loadResources(4))
        bin("ui.bin",
            Gen.flat(240, 120, 0x22304a),                 // menu decoration: bottom-left at (0, screenHeight)
            Gen.frames(72, 100, new int[] {0xb05a20, 0xb8642a, 0xc06e34, 0xc8783e, 0xd08248, 0xc8783e, 0xc06e34, 0xb8642a}),
            Gen.flat(240, 38, 0x202428),                  // HUD top bar at (0, 0), map view from y 38
            Gen.frames(37, 35, new int[] {0xc04040, 0x4080c0, 0x40a060, 0xc0a030}), // character icons at (5, 0)
            shapes(12, 8, 2, new int[] {0xe04060}),       // life icon at (41 + 13n, 5), clipped 8 high
            shapes(16, 16, 4, new int[] {0xe0c040}),      // pickup icon at (53 + 18n, 19)
            shapes(18, 19, 6, new int[] {0x707070, 0xa0a0a0}), // bomb icon at (145, 10)
            img(9, 5, 2, (f, x, y) -> Math.abs(2 * x - 8) <= 2 * (f == 0 ? y : 4 - y) + 1 ? 0xffaaee88 : 0), // slider caps (up, down)
            shapes(9, 9, 2, new int[] {0xd0f0b0}),        // slider knob: 9 wide in the 13-wide track
            img(15, 12, 1, (f, x, y) -> y < 5 ? (x >= 5 && x < 10 ? 0xffffe040 : 0)
                : Math.abs(2 * x - 14) <= 2 * (11 - y) + 1 ? 0xffffe040 : 0)); // exit hint arrow, bottom-centred

        // touch.bin (GameCanvas.loadResources(5))
        int[] dir = new int[8], dirP = new int[8];
        for (int i = 0; i < 8; i++) { dir[i] = 0x5a6a7a + i * 0x040404; dirP[i] = 0xa0b0c0 + i * 0x040404; }
        bin("touch.bin",
            Gen.flat(240, 128, 0x181c24),                 // touch panel at (0, screenHeight - its height)
            shapes(19, 19, 4, dir), shapes(19, 19, 4, dirP),
            shapes(51, 51, 25, new int[] {0xb04030, 0xf07060}));

        // splash pictures (GameCanvas.showSplash), centred on screen
        Gen.write("LOGC.png", Gen.flat(200, 100, 0x2a3a10));
        Gen.write("LOGP.png", Gen.flat(200, 100, 0x3a2a10));
        Gen.write("rsg.png", Gen.flat(200, 100, 0x802020));
        Gen.write("title.png", Gen.flat(240, 400, 0x203060)); // full height: "press a key" is drawn over it
        Gen.write("title1.png", Gen.flat(240, 400, 0x206040));
        int[] cut = {0x304060, 0x603040, 0x306040, 0x504020};
        for (int i = 0; i < 4; i++) Gen.write("cutscene" + i + ".png", Gen.flat(240, 200, cut[i]));
        for (int i = 0; i < 9; i++) {
            int c = 0x808080 + ((i * 0x5b) & 0x7f) * 0x10000 + ((i * 0x2f + 0x40) & 0x7f) * 0x100 + ((i * 0x71 + 0x20) & 0x7f);
            Gen.write("award" + i + ".png", shapes(142, 142, 20, new int[] {c}));
        }

        // s.bin (GameScreen2.loadMusic): 11 MIDI files
        String[][] t = {
            {"11", "112", "C5 E5 G5 E5 F5 A5 C6 A5 G5 E5 C5 E5 D5:2 G4:2"},             // 0 menu
            {"80", "140", "E5 E5 G5 E5 A5 G5 E5 D5 C5 D5 E5 G5 D5:2 -:2"},              // 1 zone 1
            {"73", "120", "A4 C5 E5 A5 G5 E5 C5 E5 F5 A5 G5 E5 D5:2 E5:2"},             // 2 zone 2
            {"19", "100", "D5 F5 A5 F5 C#5 E5 A5 E5 D5 F5 A#5 A5 G5:2 F5:2"},           // 3 zone 3
            {"30", "168", "E4 E4 G4 E4 A#4 A4 G4 E4 E4 E4 G4 B4 A#4:2 A4:2"},           // 4 boss
            {"48", "84", "C5:2 G5:2 F5 E5 D5:2 C5:2 A4:2 B4:2 C5:4"},                   // 5 credits
            {"56", "150", "C5 E5 G5 C6:3 G5 C6:4"},                                     // 6 stage clear
            {"9", "160", "G5 C6 E6:3"},                                                 // 7 room clear
            {"0", "90", "G4 F#4 F4 E4:4"},                                              // 8 game over
            {"56", "140", "C5 C5 G5:2 E5 G5 C6:3"},                                     // 9 level start
            {"0", "120", "C5 D5 E5 F5 G5 A5 B5 C6:2"}};                                 // 10 sound test
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (String[] s : t) Gen.block(o, midi(Integer.parseInt(s[0]), Integer.parseInt(s[1]), s[2]));
        Gen.write("s.bin", b.toByteArray());
    }

    /** A type 0 MIDI file, 96 ticks a quarter: tempo, program, notes ("C#5:2" = two eighths, "-" rest). */
    static byte[] midi(int program, int bpm, String notes) throws IOException {
        ByteArrayOutputStream tr = new ByteArrayOutputStream();
        int us = 60000000 / bpm;
        tr.write(new byte[] {0, (byte) 0xff, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us, 0, (byte) 0xc0, (byte) program});
        int rest = 0;
        for (String n : notes.split(" ")) {
            String[] p = n.split(":");
            int len = 48 * (p.length > 1 ? Integer.parseInt(p[1]) : 1);
            if (p[0].equals("-")) { rest += len; continue; }
            int k = "C D EF G A B".indexOf(p[0].charAt(0)) + (p[0].charAt(1) == '#' ? 1 : 0);
            k += 12 * (p[0].charAt(p[0].length() - 1) - '0' + 1);
            vlq(tr, rest); tr.write(new byte[] {(byte) 0x90, (byte) k, 100});
            vlq(tr, len - 4); tr.write(new byte[] {(byte) 0x80, (byte) k, 0});
            rest = 4;
        }
        vlq(tr, rest); tr.write(new byte[] {(byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
        o.writeBytes("MTrk"); o.writeInt(tr.size()); tr.writeTo(o);
        return b.toByteArray();
    }

    static void vlq(ByteArrayOutputStream o, int v) {
        if (v >= 1 << 21) o.write(0x80 | v >> 21 & 0x7f);
        if (v >= 1 << 14) o.write(0x80 | v >> 14 & 0x7f);
        if (v >= 1 << 7) o.write(0x80 | v >> 7 & 0x7f);
        o.write(v & 0x7f);
    }
}
