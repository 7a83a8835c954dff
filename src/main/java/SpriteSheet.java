/*
 * Draws frames from one image whose frames are stacked vertically, each frameWidth by frameHeight,
 * shifted by an anchor. A sheet may own a recoloured copy in paletteVariant, and setAnchor and
 * setDirectionLayout also update that copy. drawTransformed maps a direction code onto extra frame
 * rows and a drawRegion transform. The static clip set from a Camera lets frame drawing skip
 * frames wholly outside the view until resetClip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int frameCount;
    private int directionLayout;
    private int anchorX;
    private int anchorY;

    public SpriteSheet paletteVariant;

    public SpriteSheet(Image image, int frameWidth, int frameHeight){
        init(image, frameWidth, frameHeight);
    }

    public SpriteSheet(byte[] pngData, int frameWidth, int frameHeight, int type){
        // The plain image must be decoded first, because createTintedImage rewrites pngData in
        // place.
        init(Image.createImage(pngData, 0, pngData.length), frameWidth, frameHeight);
        if(type != 0){
            Image variantImage = Main.createTintedImage(pngData, type);
            paletteVariant = new SpriteSheet(variantImage, frameWidth, frameHeight);
        }
    }

    private void init(Image image, int frameWidth, int frameHeight){
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // The frame count is the image height divided by frameHeight; the image width is not used.
        this.frameCount = image.getHeight() / frameHeight;
        directionLayout = 1;
    }

    public final void setDirectionLayout(int layout){
        directionLayout = layout;
        if(paletteVariant != null){
            paletteVariant.directionLayout = layout;
        }
    }

    public final int getFrameCount(){
        return frameCount;
    }

    public final void setAnchor(int x, int y){
        for(SpriteSheet ss = this; ss != null; ss = ss.paletteVariant) {
            ss.anchorX = x;
            ss.anchorY = y;
        }
    }

    /**
     * The option bits follow the MIDP Graphics anchor constants. RIGHT (8) and HCENTER (1) shift
     * left by a full or half frame, and BOTTOM (32) and VCENTER (2) shift up the same way.
     */
    public final void drawAligned(Graphics g, int positionX, int positionY, int sprite, int options){
        if((options&8) > 0){
            positionX -= frameWidth;
        }
        else if((options&1) > 0){
            positionX -= frameWidth >> 1;
        }
        if((options&32) > 0){
            positionY -= frameHeight;
        }
        else if((options&2) > 0) {
            positionY -= frameHeight >> 1;
        }
        drawFrame(g, positionX, positionY, sprite);
    }
    public final void drawFrame(Graphics graphics, int x, int y, int frame){
        if(frame<0){
            return;
        }
        x -= anchorX;
        y -= anchorY;
        // Culling runs only while setClip is in effect, and drawnCount counts the frames drawn
        // during that time.
        if(clipWidth > 0 && clipHeight > 0){
            if(x >= clipWidth || y >= clipHeight || x+frameWidth < 0 || y+frameHeight < 0){
                return;
            }
            drawnCount++;
        }
        int flipIndex = 0;
        graphics.drawRegion(image, 0, frame*frameHeight, frameWidth, frameHeight, flipIndex, x, y, Graphics.TOP|Graphics.LEFT);
    }
    public final void drawTransformed(Graphics graphics, int x,  int y, int frame, int transform){
        if(frame<0){
            return;
        }
        x -= anchorX;
        y -= anchorY;
        if(clipWidth > 0 && clipHeight > 0){
            if(x >= clipWidth || y >= clipHeight || x+frameWidth < 0 || y+frameHeight < 0){
                return;
            }
            drawnCount++;
        }
        int flipIndex = 0;
        // Layout 16 holds three rows per frame. Bits 2-3 pick a drawRegion transform: flipMap2
        // gives none, rot90, rot180 or rot270, and flipMap2Alt gives the mirrored forms. Rot 3
        // reuses row 1 with the mirrored form; e.g. transform 7 gives flip 1, rot 3, drawRegion
        // transform 1 and row frame*3+1.
        if(directionLayout == 16){
            int flip = transform>>2;
            int rot = transform&3;
            flipIndex = flipMap2[flip];
            if(rot == 3){
                flipIndex = flipMap2Alt[flip];
                rot = 1;
            }
            frame = frame*3 + rot;
        }
        else if(directionLayout == 8){
            // Sixteen codes fold onto five rows. Results above 4 reuse row 8-t mirrored, and x
            // shifts by 2*anchorX-frameWidth so the mirrored image keeps its anchor; e.g.
            // transform 13 gives 7, so row 1 mirrored.
            int trajectory = flipMap8[transform];
            if(trajectory > 4){
                trajectory = 8-trajectory;
                flipIndex = 2;
                x += (anchorX<<1)-frameWidth;
            }
            frame = (frame*5) + trajectory;
        }
        else if(directionLayout == 4){
            int trajectory = flipMap4[transform];
            if(trajectory == 3) {
                trajectory = 1;
                flipIndex = 2;
                x += (anchorX<<1)-frameWidth;
            }
            frame = (frame*3) + trajectory;
        }
        graphics.drawRegion(image, 0, frame*frameHeight, frameWidth, frameHeight, flipIndex, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * tileCount is added to x as a pixel span. Frames 0 and 2 cap the ends and row 1 fills between
     * them, with the last piece cropped. E.g. frameWidth 8, x 0, span 30: caps at 0 and 22, then
     * fill pieces of 8 px at 8 and 6 px at 16. The fill skips the anchor and culling.
     */
    public final void drawTiledRow(Graphics graphics, int x, int y, int tileCount){

        //endcaps + tiles
        int endX = x+tileCount - frameWidth;
        drawFrame(graphics, x, y, 0);
        drawFrame(graphics, endX, y, 2);
        endX -= (x=x+frameWidth);
        while(endX > 0){
            if(endX < frameWidth){
                graphics.drawRegion(image, 0, frameHeight, endX, frameHeight, 0, x, y, Graphics.TOP|Graphics.LEFT);
            }else{
                graphics.drawRegion(image, 0, frameHeight, frameWidth, frameHeight, 0, x, y, Graphics.TOP|Graphics.LEFT);
            }
            x += frameWidth;
            endX -= frameWidth;
        }
    }

    private static int[] flipMap2 = new int[]{0, 5, 3, 6};
    private static int[] flipMap2Alt = new int[]{7, 1, 4, 2};
    private static int[] flipMap8 = new int[]{0, 1, 1, 1, 2, 3, 3, 3, 4, 5, 5, 5, 6, 7, 7, 7};
    private static int[] flipMap4 = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 0, 0};

    private static int clipWidth;
    private static int clipHeight;
    private static int drawnCount;

    public static void setClip(Camera camera) {
        clipWidth = camera.width;
        clipHeight = camera.getViewHeight();
        drawnCount = 0;
    }

    public static void resetClip() {
        clipWidth = clipHeight = 0;
    }

}
