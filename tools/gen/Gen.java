import java.io.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's resource files (src/main/resources). Java SE, run from the repository root:
 *   javac -d target/gen tools/gen/*.java && java -cp target/gen Gen src/main/resources
 * Formats: see the loaders (GameScreen2.readBytes / readStrings / readImage / readSprite).
 * Art is flat-colour placeholders of the size the game draws.
 */
public class Gen {
    static File out;

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        GenTexts.run();
        GenArt.run();
        GenActors.run();
        GenLevels.run();
    }

    /** Writes a whole file under the output folder. */
    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    /** A block: int length, then the bytes (GameScreen2.readBytes). */
    static void block(DataOutputStream o, byte[] b) throws IOException {
        o.writeInt(b.length);
        o.write(b);
    }

    /** A string table: int count, then writeUTF each (GameScreen2.readStrings). */
    static byte[] strings(String... s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(s.length);
        for (String t : s) o.writeUTF(t);
        return b.toByteArray();
    }

    /** A flat-colour indexed PNG of w x h. */
    static byte[] flat(int w, int h, int rgb) throws IOException {
        return frames(w, h, new int[] {rgb});
    }

    /**
     * An indexed PNG of frames w x h stacked top to bottom, one flat colour each,
     * each frame with a 1-pixel darker border so frames can be told apart.
     */
    static byte[] frames(int w, int h, int[] rgb) throws IOException {
        int[] px = new int[w * h * rgb.length];
        for (int f = 0; f < rgb.length; f++)
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    int c = rgb[f];
                    if (edge && w > 2 && h > 2) c = (c >> 1) & 0x7f7f7f;
                    px[(f * h + y) * w + x] = 0xff000000 | c;
                }
        return png(w, h * rgb.length, px);
    }

    /** An indexed PNG (PLTE, and tRNS for alpha 0 pixels) from ARGB pixels (at most 256 colours). */
    static byte[] png(int w, int h, int[] argb) throws IOException {
        int[] pal = new int[256];
        int n = 0;
        byte[] raw = new byte[(w + 1) * h];
        boolean alpha = false;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                if ((c >>> 24) == 0) { c = 0; alpha = true; }
                int i = 0;
                while (i < n && pal[i] != c) i++;
                if (i == n) pal[n++] = c;
                raw[y * (w + 1) + 1 + x] = (byte) i;
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream ho = new DataOutputStream(hdr);
        ho.writeInt(w); ho.writeInt(h); ho.write(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", hdr.toByteArray());
        byte[] plte = new byte[n * 3];
        byte[] trns = new byte[n];
        for (int i = 0; i < n; i++) {
            plte[i * 3] = (byte) (pal[i] >> 16); plte[i * 3 + 1] = (byte) (pal[i] >> 8); plte[i * 3 + 2] = (byte) pal[i];
            trns[i] = (byte) (pal[i] >>> 24);
        }
        chunk(o, "PLTE", plte);
        if (alpha) chunk(o, "tRNS", trns);
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        o.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 c = new CRC32();
        c.update(t);
        c.update(data);
        o.writeInt((int) c.getValue());
    }
}
