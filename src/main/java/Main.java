/*
 * Runs the game as a MIDlet, giving the display to a GameScreen and passing start and destroy on
 * to it. It also recolours PNG images in memory. createTintedImage pulls the PLTE chunk out with
 * patchChunk, rewrites it and puts it back with a second patchChunk call, which recomputes chunk
 * CRC-32s through crc32 before the bytes are decoded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    private GameScreen gameScreen;
    private Display display;
    static {
        System.gc();
    }
    public Main(){
        super();
        this.display = Display.getDisplay(this);
        this.gameScreen = new GameScreen(this, display);
    }

    public final void startApp() {
        display.setCurrent(gameScreen);
        gameScreen.start();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        gameScreen.quit();
    }

    private static void writeInt(byte[] data, int offset, int value){
        data[offset] = (byte)(0xFF & (value >> 24));
        data[offset+1] = (byte)(0xFF & (value >> 16));
        data[offset+2] = (byte)(0xFF & (value >> 8));
        data[offset+3] = (byte)(0xFF & value);
    }
    /**
     * Walks the chunks after the 8-byte PNG signature; each has a 4-byte big-endian length, a
     * 4-byte type, the data and a 4-byte CRC, which the loop's i += 4 steps over. With newData
     * null it returns a copy of the matching chunk's data; otherwise it copies newData over that
     * data in place and returns null.
     */
    private static byte[] patchChunk(String chunkType, byte[] source, byte[] newData){
        byte[] extractedData = null;
        for(int i = 0x8; i < source.length; i += 4) {//skip the header bytes
            int length = ((source[i] & 0xFF) << 24 | (source[i+1]&0xFF) << 16 |(source[i+2] & 0xFF) << 8
                    | (source[i + 3] & 0xFF));
            int patchDataOffset = i;
            i += 4;
            int typeOffset = i;
            char[] typeChars = new char[4];
            for(int j = 0; j < typeChars.length; j++,i++){
                typeChars[j] = (char)source[i];
            }
            String type = new String(typeChars);
            int offset = i;
            if(type.equals(chunkType)){
                if(newData == null) {
                    extractedData = new byte[length];
                    System.arraycopy(source, offset, extractedData, 0, length);
                }else{
                    System.arraycopy(newData, 0, source, offset, newData.length);
                }
            }
            i+=length;
            writeInt(source, patchDataOffset, length);//data length
            // Recomputes every chunk's CRC over type then data, chaining the two calls and
            // inverting the result, so a patched chunk stays valid.
            writeInt(source, i, ~crc32(crc32(0xffffffff, source, typeOffset, 4), source, offset, length));
        }

        return extractedData;
    }



    private static int[] crcTable = null;
    private static int crc32(int crc, byte[] buffer, int off, int len) {
        // The table is built lazily on first use; 0xedb88320 is the reflected CRC-32 polynomial
        // that PNG uses.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 256; --n >= 0; ) {
                int c = n;
                for (int k = 8; --k >= 0;) {
                    boolean c0 = (c & 1) > 0;
                    c = c >>> 1;
                    if (c0) c = c ^ 0xedb88320;
                }
                crcTable[n] = c;
            }
        }
        while (--len >= 0) {
            crc = crcTable[(crc ^ buffer[off++]) & 0xff] ^ (crc >>> 0x8);
        }
        return crc;
    }

    public static Image createTintedImage(byte[] data, int type){
        byte[] paletteData = patchChunk("PLTE", data, null);
        // Every palette byte is overwritten, cycling red, green and blue from type, so all entries
        // become one colour; e.g. type 0xFF8000 gives FF 80 00 per entry. The top byte is ignored
        // and data itself is modified.
        byte[] newPalette = new byte[]{(byte)(type >> 16), (byte)(type >> 8), (byte)type};
        int i = 0;
        for(int j = 0; j < paletteData.length; j++){
            paletteData[j] = newPalette[i];
            i++;
            if(i >= newPalette.length) {
                i = 0;
            }
        }
        patchChunk("PLTE", data, paletteData);
        return Image.createImage(data, 0, data.length);
    }
}
