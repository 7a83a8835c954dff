/*
 * Renders and measures text with a proportional bitmap font. The constructor reads the font's
 * metrics, character table and packed glyph image from one binary resource. Every width query and
 * draw call finds a character's glyph through findGlyph, an open-addressed table over the
 * character codes, and uses maxGlyphWidth for characters the table lacks. setClipChars and
 * kerningMode together switch chosen characters to a fixed cell width, and charWidth, measureChars
 * and drawChars all apply it the same way.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Pixels between adjacent characters; measureChars adds it only between characters, but
     * drawChars adds it after each one.
     */
    public int spacing;
    public int spaceWidth;
    /**
     * Extra vertical distance for each line after the first, used only by measureSpacing.
     */
    public int charStride;
    /**
     * Stays fixed after loading; setClipChars restores maxGlyphWidth to it when the clip set is
     * cleared.
     */
    private int ascent;
    public int lineHeight;
    /**
     * Glyph codes laid out as an open-addressed table: a code's entry sits at or after slot code &
     * hashMask, wrapping to 0.
     */
    private char[] charCodes;
    private short hashMask;
    private int glyphCount;
    /**
     * Parallel per-glyph arrays, all indexed by the slot findGlyph returns. They hold the source
     * rectangle in the atlas and a vertical offset added to the draw y.
     */
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphOffsetY;
    private Image atlas;
    /**
     * 0 keeps proportional widths. Any other value widens characters to maxGlyphWidth, and 2 or 3
     * also move the glyph to the centre or right of that cell.
     */
    public int kerningMode = 0;
    /**
     * Width used for absent glyphs and widened cells. It is ascent until setClipChars picks the
     * widest glyph of the clip set.
     */
    private int maxGlyphWidth;
    /**
     * Characters eligible for widening; null places no restriction.
     */
    private char[] clipChars = null;

    public BitmapFont(String resourcePath) {
        DataInputStream stream;
        try {
            // Resource layout: one ignored byte, then five signed metric bytes and a UTF string of
            // codes. Next come the hash mask, then two shorts and three bytes per glyph, then a
            // short length and the encoded atlas image.
            stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
            stream.readByte();
            spacing = stream.readByte();
            spaceWidth = stream.readByte();
            charStride = stream.readByte();
            ascent = stream.readByte();
            lineHeight = stream.readByte();
            this.maxGlyphWidth = this.ascent;
            this.charCodes = stream.readUTF().toCharArray();
            this.hashMask = stream.readShort();
            this.glyphCount = this.charCodes.length;
            this.glyphX = new short[this.glyphCount];
            this.glyphY = new short[this.glyphCount];
            this.glyphWidth = new byte[this.glyphCount];
            this.glyphHeight = new byte[this.glyphCount];
            this.glyphOffsetY = new byte[this.glyphCount];
            int i = 0;
            while(i < this.glyphCount) {
                this.glyphX[i] = stream.readShort();
                this.glyphY[i] = stream.readShort();
                this.glyphWidth[i] = stream.readByte();
                this.glyphHeight[i] = stream.readByte();
                this.glyphOffsetY[i] = stream.readByte();
                ++i;
            }
            short atlasSize;
            byte[] atlasData = new byte[atlasSize = stream.readShort()];
            stream.readFully(atlasData);
            this.atlas = Image.createImage(atlasData, 0, atlasData.length);
            stream.close();
        } catch (Exception e) {
            return;
        }
    }

    public final int measureWidth(String text) {
        return measureChars(text.toCharArray(), 0, text.length());
    }

    /**
     * Sums count character widths from start plus spacing between them, with none after the last.
     * For example, widths 5, 6 and 4 with spacing 1 give 17, and a count of 0 gives 0.
     */
    private int measureChars(char[] chars, int start, int count) {
        int width = 0;
        int i = count;
        for(int ci = start; --i >= 0; ++ci) {
            width += charWidth(chars[ci]);
            if(i == 0) continue;
            width += spacing;
        }
        return width;
    }

    /**
     * A space always returns spaceWidth and is never widened.
     */
    public final int charWidth(char c) {
        int localGlyph;
        int w = spaceWidth;
        if(c != ' ') {
            w = (localGlyph = findGlyph(c)) < 0 ? maxGlyphWidth : glyphWidth[localGlyph];
            // with a clip set, only its characters are widened; without one, all are
            boolean useClip = kerningMode != 0;
            if(useClip && clipChars != null) {
                int i = clipChars.length;
                boolean found = false;
                while(--i >= 0) {
                    if(clipChars[i] != c) continue;
                    found = true;
                    break;
                }
                useClip = found;
            }
            if(useClip) {
                w = maxGlyphWidth;
            }
        }
        return w;
    }

    // open-addressed lookup starting at the masked code, wrapping to the start
    private int findGlyph(int code) {
        boolean found = false;
        int ifxHash = code & hashMask;
        int remaining = glyphCount;
        while(true) {
            if(ifxHash >= glyphCount) {
                ifxHash = 0;
            }
            if(charCodes[ifxHash] == code) {
                found = true;
                break;
            }
            if(remaining == 0) break;
            ++ifxHash;
            --remaining;
        }
        int n = found ? ifxHash : -1;
        return n;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawChars(g, text.toCharArray(), x, y, anchor);
    }

    public final void drawChars(Graphics g, char[] chars, int x, int y, int anchor) {
        // Anchor bits follow MIDP Graphics: RIGHT (8) and HCENTER (1) shift x by the measured
        // width, and BOTTOM (32) and VCENTER (2) shift y by lineHeight. 0x2B tests just these
        // four; LEFT, TOP and BASELINE need no shift.
        if((anchor & 0x2B) > 0) {
            int totalW = measureChars(chars, 0, chars.length);
            if((anchor & 8) > 0) {
                x -= totalW;
            } else if((anchor & 1) > 0) {
                x -= totalW / 2;
            }
            if((anchor & 32) > 0) {
                y -= lineHeight;
            } else if((anchor & 2) > 0) {
                y -= lineHeight / 2;
            }
        }
        int advanceX = x;
        char[] charCodeBuf = chars;
        Graphics graphicsContext = g;
        BitmapFont bitmapFont = this;
        int len = charCodeBuf.length;
        int charIdx = 0;
        while(charIdx < len) {
            char charCode = charCodeBuf[charIdx];
            Graphics pg = graphicsContext;
            BitmapFont font = bitmapFont;
            if(charCode == ' ') {
                advanceX += font.spaceWidth;
            } else {
                int glyph;
                if((glyph = font.findGlyph(charCode)) < 0) {
                    // Absent glyphs draw nothing but still advance by maxGlyphWidth, matching
                    // charWidth.
                    advanceX += font.maxGlyphWidth;
                } else {
                    byte w = font.glyphWidth[glyph];
                    boolean useClip = font.kerningMode != 0;
                    if(useClip && font.clipChars != null) {
                        int ci = font.clipChars.length;
                        boolean found = false;
                        while(--ci >= 0) {
                            if(font.clipChars[ci] != charCode) continue;
                            found = true;
                            break;
                        }
                        useClip = found;
                    }
                    byte h = font.glyphHeight[glyph];
                    int srcX = font.glyphX[glyph];
                    int srcY = font.glyphY[glyph];
                    int destX = advanceX;
                    int destY = y + font.glyphOffsetY[glyph];
                    if(useClip) {
                        int diff = font.maxGlyphWidth - w;
                        switch(font.kerningMode) {
                            case 2: {
                                // Mode 2 centres the glyph in the widened cell, rounding the gap
                                // up: cell 8 and width 5 give an offset of 2.
                                destX = advanceX + (diff + 1 >> 1);
                                break;
                            }
                            case 3: {
                                // Mode 3 right-aligns; any other nonzero mode leaves the glyph at
                                // the cell's left edge.
                                destX = advanceX + diff;
                                break;
                            }
                        }
                    }
                    // Transform 0 draws the region unrotated, and anchor 20 is TOP | LEFT, so
                    // destY is the glyph's top after its offset.
                    pg.drawRegion(font.atlas, srcX, srcY, w, h, 0, destX, destY, 20);
                    if(useClip) {
                        advanceX += font.maxGlyphWidth;
                    } else {
                        advanceX += w;
                    }
                }
            }
            // Spacing follows every character here, the last included.
            advanceX += font.spacing;
            ++charIdx;
        }
    }

    /**
     * The clip set's widest present glyph becomes the cell width. Absent characters are ignored,
     * so a set with none present gives 0, and null restores ascent.
     */
    public final void setClipChars(char[] charSet) {
        this.clipChars = charSet;
        if(clipChars == null) {
            maxGlyphWidth = ascent;
        } else {
            maxGlyphWidth = 0;
            for(int i = 0; i < clipChars.length; ++i) {
                int gi;
                byte gw;
                if((gi = findGlyph(charSet[i])) < 0 || (gw = glyphWidth[gi]) <= maxGlyphWidth) continue;
                maxGlyphWidth = gw;
            }
        }
    }

    /**
     * Height of n text lines: lineHeight for the first and charStride for each further one. n = 3
     * with lineHeight 12 and charStride 14 gives 40; n <= 0 gives 0.
     */
    public final int measureSpacing(int n) {
        int dy = 0;
        if(n > 0) {
            dy = lineHeight;
        }
        if(n > 1) {
            dy += charStride * (n - 1);
        }
        return dy;
    }
}
