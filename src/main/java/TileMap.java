/*
 * Holds one room's cell grid and draws it as 64 by 48 pixel tiles, while positions passed to
 * collision use 256 by 192 units per cell. loadLevel reloads the shared zone sheets only when the
 * zone changes, then reads the room's cells, decorations, actor spawns, icons and scheduler data,
 * and precomputes per-cell edge masks. render draws non-zero cells, decorations, icons and actors,
 * then zero cells and an edge-detail overlay. planSlots and stepSlots scatter queued actors over a
 * grid centred on the room's start point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements ResourceTables {

    /**
     * Maps a spawn record's type byte to an actor kind; indices 0 to 3 give values below 3, which
     * place the player instead of spawning.
     */
    private static final int[] tileKinds = new int[]{
            0, 0,
            1,
            2, 18, 19,
            39, 20,
            38, 30,
            40, 31,
            34, 35,
            36, 37
    };

    private static final int[] layerIds = new int[]{
            0, 1, 2
    };
    /**
     * Indexed by icon kind 0 to 4 and stored as the icon's st value; render draws only icons whose
     * st is 8, which is kind 2.
     */
    private static final int[] cornerMasks = new int[]{
            0, 0x4, 0x8, 0xC, -1
    };


    public TileMap(GameScreen screen, Camera camera){
        this.camera = camera;
    }

    private Camera camera;
    private int width;
    private int height;
    private int cellCount;
    private byte[] cells;
    private int[] edgeMasks;
    private int decorCount;
    /**
     * Room decorations, each holding a sprite row, x and y in pixels.
     */
    private int[][] decors = new int[48][3];
    /**
     * This field is static, so the zone sheets persist across TileMap instances; -1 forces the
     * first load.
     */
    private static int zone = -1;

    private static Image tileSheet;
    private static Image detailSheet;
    private static Image decorSheet;
    private static SpriteSheet spriteSheet;

    /**
     * Per icon slot: st, x, y; null when the room puts no icon in that slot.
     */
    private int[][] sprites = new int[16][];
    private boolean[] spriteActive = new boolean[16];
    private int[] spriteFrames = new int[16];

    /**
     * Slot-grid state shared by planSlots and stepSlots: the count still to spawn, the grid
     * centre, its side and a kind per cell or -1.
     */
    private int pendingSlots;
    private int startX;
    private int startY;
    private int gridSide;
    private int[] slots;

    public final void loadLevel(GameScreen screen, int zoneIndex, int stage, int room){

        Actor.resetAll();
        Actor player = Actor.allocate();

        if(zone != zoneIndex) {

            // The old references are dropped and collected before reading the new zone, so old and
            // new sheets are not held at the same time.
            tileSheet = null;
            detailSheet = null;
            decorSheet = null;
            spriteSheet = null;
            GameScreen2.collectGarbage();

            screen.openResource("/zone"+zoneIndex+".bin");
            {
                tileSheet = screen.readImage();

                if(zoneIndex == 0){
                    detailSheet = screen.readImage();
                }

                decorSheet = screen.readImage();

                spriteSheet = screen.readSprite(37, 39);

                Actor.loadImages(screen);

            }
            screen.closeResource();

            zone = zoneIndex;
        }
        int layer = layerIds[zoneIndex];

        screen.openResource("/z" + zoneIndex + "s" + stage + ".bin");
        {

            // Skips five blocks per earlier room, then this room's length word.
            screen.skipBlocks(room*5);
            screen.readInt();//skip length
            width = screen.readByte();
            height = screen.readByte();

            cellCount = width * height;
            cells = new byte[cellCount];
            screen.readInto(cells, 0, cellCount);

            //cast some decorations
            decorCount = 0;
            // The count is in bytes, three per decoration record; coordinates are scaled by 4.
            for(int i = screen.readInt(); i > 0; i-=3){
                int sprite = screen.readByte();
                int readX = screen.readByte()&255;
                int readY = screen.readByte()&255;
                readX <<= 2;
                readY <<= 2;

                int[] decor = decors[decorCount++];
                decor[0] = sprite;
                decor[1] = readX;
                decor[2] = readY;
            }

            //find spawn spots
            for(int i = screen.readInt(); i > 0; i-=4){
                // Spawn records take four bytes each, and coordinates are scaled by 16 and offset
                // by 128 and 256. When several records place the player, the last one wins.
                int type = screen.readByte();
                int readX = screen.readByte()&255;
                int readY = screen.readByte()&255;
                int param = screen.readByte();

                readX <<= 4;
                readY <<= 4;
                readX += 128;
                readY += 256;

                type = tileKinds[type];
                if(type < 3){
                    player.setPosition(readX, readY);
                }else{
                    Actor actor = Actor.spawn(type, param);
                    actor.setPosition(readX, readY);
                }
            }

            //position icons
            int i = 16;
            // All 16 icon slots are cleared so that no icon from the previous room remains.
            while (--i >= 0) {
                sprites[i] = null;
            }
            for(int read = screen.readInt(); read > 0; read-=4){
                int kind = screen.readByte();
                int readX = screen.readByte()&255;
                int readY = screen.readByte()&255;
                int param = screen.readByte();

                readX <<= 4;
                readY <<= 4;

                readX += 32 + 16;
                readY += 32 + 16;

                // Kind 5 only sets the centre of the stepSlots grid. For other kinds, param picks
                // the icon slot, and slot 1 also sets the exit.
                if(kind == 5){
                    startX = readX;
                    startY = readY;
                    continue;
                }
                addSprite(param, readX, readY, cornerMasks[kind]);
            }

            //spawns
            byte[] raw = screen.readBytes();
            SpriteScheduler.load(raw);

        }
        screen.closeResource();

        // Each non-zero cell gets four 3-bit groups, one per quadrant: bits 3-5 top-left, 0-2
        // top-right, 9-11 bottom-left and 6-8 bottom-right. Value 1 marks an empty cell above or
        // below, 2 beside, 3 both, and 4 an empty diagonal, which is checked only when no side is
        // open. Map borders count as empty sides. E.g. empty above and left gives top-left 3,
        // top-right 1, bottom-left 2 and bottom-right 0.
        edgeMasks = new int[cellCount];
        for(int y = 0, i=0; y<height; y++){
            for(int x = 0; x<width; x++,i++){

                byte c = cells[i];
                if(c == 0)
                    continue;
                int flag = 0;
                if(y == 0 || cells[i-width] == 0){
                    flag |= (1<<0) | (1<<3);
                }
                if(y+1 == height || cells[i+width] == 0){
                    flag |= (1<<6) | (1<<9);
                }
                if(x == 0 || cells[i-1] == 0){
                    flag |= (1<<4) | (1<<10);
                }
                if(x+1 == width || cells[i+1] == 0){
                    flag |= (1<<1) | (1<<7);
                }
                if(flag == 0){
                    if(x>0&&y>0 && cells[i-(width+1)] == 0){
                        flag |= (1<<5);
                    }
                    if(x+1<width&&y>0 && cells[i+1-width] == 0){
                        flag |= (1<<2);
                    }
                    if(x>0&&y+1<height && cells[i+width-1] == 0){
                        flag |= (1<<11);
                    }
                    if(x+1<width&&y+1<height && cells[i+1+width] == 0){
                        flag |= (1<<8);
                    }
                }
                edgeMasks[i] = flag;
            }
        }

        Actor.loadPlayerSprites(screen, layer);
        player.loadFrameSet(layer);
        // World size in pixels: 64 per column and 48 per row.
        camera.setBounds(width<<6, height*48);

        Actor.setupStage();
    }

    /**
     * Each icon's frame steps toward the last frame while SpriteScheduler lets it act, and back
     * toward 0 otherwise, clamped at both ends.
     */
    public final void tickSprites(){
        int frameCount = spriteSheet.getFrameCount();
        int i = 16;
        while(--i>=0){
            if(sprites[i] == null){
                continue;
            }
            boolean active = SpriteScheduler.canAct(i, spriteActive[i]);
            if(active){
                if(++spriteFrames[i] >= frameCount){
                    spriteFrames[i] = frameCount-1;
                }
            }else{
                if(--spriteFrames[i]<0){
                    spriteFrames[i] = 0;
                }
            }
            spriteActive[i] = active;
        }

        // Clearing the flag here means a flashWhite lasts until the next tick.
        whiteout = false;
    }

    private boolean whiteout;
    public final void flashWhite(){
        whiteout = true;
    }

    /**
     * extraTop and extraBottom widen the drawn area above y 0 and below the shaken view height.
     */
    public final void render(Graphics g, int extraTop, int extraBottom) {
        int w = camera.width;
        int h = camera.getViewHeight() + extraTop + extraBottom;

        g.setClip(0,-extraTop,w,h);

        if(whiteout){
            g.setColor(0xFFFFFFFF);
            g.fillRect(0,-extraTop,w,h);
            return;
        }

        int x = camera.x;
        int y = camera.getY();

        int tx = x / 64;
        int ty = y / 48;

        // Java division truncates toward zero, so a negative position needs one more column or
        // row; e.g. x=-10 turns tx 0 into -1, giving startX -54.
        if(x < 0){
            tx--;
        }
        if(y < 0){
            ty--;
        }

        int startX = (tx << 6) - x;
        int startY = ty * 48 - y;

        // Adds rows above until the first row starts at or above -extraTop; e.g. extraTop 30 and
        // startY -20 add one row, giving startY -68.
        if(extraTop > 0){
            extraTop += startY;
            while (extraTop > 0) {
                startY -= 48;
                ty--;
                extraTop -= 48;
            }
        }

        // This first pass draws non-zero cells. Zero and off-map cells are drawn after the actors,
        // so tile frame 0 covers anything drawn in those cells.
        drawLayer(g, tx, ty, startX, startY, w, h, false);

        //Display decorations
        for(int i = decorCount; --i >= 0 && decorSheet != null;){
            int[] decor = decors[i];
            int sprite = decor[0];
            sprite <<= 5;
            int posX = decor[1] - x;
            int posY = decor[2] - y;
            g.drawRegion(decorSheet, 0, sprite, 32, 32, 0, posX, posY, Graphics.TOP|Graphics.LEFT);
        }
        //Display icons
        for(int i = 16; --i >= 0;){
            if(sprites[i] == null){
                continue;
            }
            int st = sprites[i][0];
            if(st != 8){
                continue;
            }
            int posX = sprites[i][1];
            int posY = sprites[i][2];

            // Converts x to pixels as x/4 and snaps y to its row top; e.g. y 400 gives row 2,
            // which is 96 px.
            posX <<= 6;

            posX /= 256;
            posY /= 192;

            posY *= 48;
            posX -= x;
            posY -= y;

            int frame = spriteFrames[i];
            spriteSheet.drawAligned(g, posX, posY, frame, Graphics.BOTTOM|Graphics.HCENTER);
        }

        // Actors are culled against the camera view only between setClip and resetClip.
        SpriteSheet.setClip(camera);
        Actor.sortAll();

        Actor.drawImages(g);
        Actor.drawAll(g);

        SpriteSheet.resetClip();
        drawLayer(g, tx, ty, startX, startY, w, h, true);

        int posX = startX;
        int posY = startY;
        int dataOffset = tx + width * ty;
        tx = 0;
        // The overlay runs only when detailSheet is loaded, which happens only in zone 0. Each
        // quadrant with a mask value v draws a 32 by 24 piece from frame v-1 plus 4 per quadrant,
        // in the order top-left, top-right, bottom-left, bottom-right.
        while(detailSheet != null){

            if(posX >= w){
                posY+=48;
                if(posY >= h){
                    break;
                }
                posX = startX;
                tx = 0;
                dataOffset += width;
            }
            int i = dataOffset + tx;
            // The world-x test stops a column off the map's left or right edge from reading a cell
            // of the next or previous row.
            if(i>=0 && i<cellCount && posX + x >= 0 && posX + x < (width << 6)){

                int m = edgeMasks[i];
                int m1 = (m>>3)&7;
                int m2 = (m&7);
                int m3 = (m>>9)&7;
                int m4 = (m>>6)&7;

                //4sprites
                if(m1 > 0){
                    int frame = m1-1;
                    frame*=24;
                    g.drawRegion(detailSheet, 0, frame, 32, 24, 0, posX, posY, Graphics.TOP|Graphics.LEFT);
                }
                if(m2 > 0){
                    int frame = m2-1 + 4;
                    frame*=24;
                    g.drawRegion(detailSheet, 0, frame, 32, 24, 0, posX+32, posY, Graphics.TOP|Graphics.LEFT);
                }
                if(m3 > 0){
                    int frame = m3-1 + 8;
                    frame*=24;
                    g.drawRegion(detailSheet, 0, frame, 32, 24, 0, posX, posY+24, Graphics.TOP|Graphics.LEFT);
                }
                if(m4 > 0){
                    int frame = m4-1 + 12;
                    frame*=24;
                    g.drawRegion(detailSheet, 0, frame, 32, 24, 0, posX+32, posY+24, Graphics.TOP|Graphics.LEFT);
                }
            }

            tx++;
            posX += 64;
        }
    }

    private void drawLayer(Graphics g, int tx, int ty, int startX, int startY, int w, int h, boolean empty){

        int dataOffset = tx + width * ty;
        int posX = startX;
        int posY = startY;
        int col = 0;
        int row = 0;
        while(true){

            if(posX >= w){
                posY+=48;
                if(posY >= h){
                    break;
                }
                posX = startX;
                col = 0;
                row++;
                dataOffset += width;
            }
            byte cell = 0;
            if(tx+col>=0 && ty+row>=0 && tx+col<width && ty+row<height){
                cell = cells[dataOffset + col];
            }

            // empty selects the pass: false draws non-zero cells and true draws zero ones, with
            // the cell value as the tile frame row.
            if((cell == 0) == empty){
                int frame = cell;
                frame *= 48;
                g.drawRegion(tileSheet, 0, frame, 64, 48, 0, posX, posY, Graphics.TOP|Graphics.LEFT);
            }

            col++;
            posX += 64;
        }
    }

    /**
     * Uses icon slot 1, which must be set, converts it as render does, and draws the image
     * bottom-centred 40 pixels above that point.
     */
    public final void drawMarker(Graphics g, Image image) {

        int px = camera.x;
        int py = camera.getY();

        int posX = sprites[1][1];
        int posY = sprites[1][2];
        posX <<= 6;

        posX /= 256;
        posY /= 192;

        posY *= 48;

        posX -= px;
        posY -= py + 1 + 39;
        g.drawImage(image, posX, posY, Graphics.BOTTOM|Graphics.HCENTER);
    }

    private int getCell(int x, int y) {
        byte cell = 0;
        if(x >= 0 && x < width && y >= 0 && y < height){
            cell = cells[x + (y*width)];
        }
        return cell;
    }

    /**
     * Positions are in units of 256 by 192 per cell. Returns null when the current cell is 5 or
     * more and {0,0} when not moving. Otherwise it returns how far the position has passed into
     * its cell on each resolved axis: offset+1 when moving positive, offset-256 or offset-192 when
     * negative. E.g. px 600 with vx>0 gives cell 2, offset 88 and x 89.
     */
    public final int[] findNeighborOffset(int px, int py, int vx, int vy) {

        int startX = px<0?-1: px / 256;
        int startY = py<0?-1: py / 192;

        int cell = getCell(startX, startY);
        if(cell >= 5){
            return null;
        }

        //Instant stop when not moving
        if(vx == 0 && vy == 0){
            return new int[]{0, 0};
        }
        int cellX = -1;
        int cellY = -1;

        // Looks at the neighbour behind the motion on each axis; an axis with no velocity keeps -1
        // and fails the test below.
        if(vx < 0){
            cellX = getCell(startX+1, startY);
        }else if(vx > 0){
            cellX = getCell(startX-1, startY);
        }
        if(vy < 0){
            cellY = getCell(startX, startY+1);
        }else if(vy > 0){
            cellY = getCell(startX, startY-1);
        }
        boolean testX = cellX >= 0 && cellX < 5;
        boolean testY = cellY >= 0 && cellY < 5;
        px = px<0?px + 256: px%256;
        py = py<0?py + 192: py%192;
        int x = 0;
        int y = 0;

        if(vx < 0){
            px -= 256;
        }else{
            px++;
        }
        if(vy < 0){
            py -= 192;
        }else{
            py++;
        }

        // Both neighbours in 0 to 4 resolve both axes; only the horizontal one resolves y, and
        // only the vertical one resolves x.
        if(testX && testY){
            x = px;
            y  = py;
        }else if(testX){
            y = py;
        }else if(!testY){
            //Corner
            if(vx == 0){
                y = py;
            }else if(vy == 0){
                x = px;
            }else{
                // When neither neighbour passes, the sign of the cross product of velocity and
                // in-cell offset picks one axis. The comparison flips when the velocity components
                // differ in sign.
                int c = vx*py - vy*px;//Side relative to vector of wall
                if((vx > 0 && vy > 0) || (vx < 0 && vy < 0)){
                    if(c <= 0){
                        y = py;
                    }else{
                        x = px;
                    }
                }else{
                    if(c > 0){
                        y = py;
                    }else{
                        x = px;
                    }
                }
            }
        }else{
            x = px;
        }
        return new int[]{x, y};
    }

    /**
     * st goes in element 0, and slot 1 also registers the exit with Actor. The animation restarts
     * at frame 0, inactive.
     */
    public final void addSprite(int i, int x, int y, int st) {
        int[] sprite = new int[3];
        sprite[1] = x;
        sprite[2] = y;
        sprite[0] = st;

        if(i == 1){
            Actor.placeExit(x, y);
        }
        sprites[i] = sprite;
        spriteFrames[i] = 0;
        spriteActive[i] = false;
    }

    public static void blockSpawnPoint(int index){
        SpriteScheduler.markBlocked(index);
    }

    public final int placeSprite(Actor actor, int i){
        int[] s = sprites[i];
        int st = s[0];
        actor.setPosition(s[1], s[2]);
        return st;
    }

    /**
     * The animation argument is 0 if the slot was already active and 3 otherwise; the slot stays
     * marked active.
     */
    public final Actor spawnSprite(int st, int posIndex){
        boolean wasActive = spriteActive[posIndex];
        spriteActive[posIndex] = true;
        int anm = wasActive?0:3;
        Actor actor = Actor.create(st);
        actor.activate(posIndex, placeSprite(actor, posIndex), anm);
        return actor;
    }

    /**
     * The grid side grows until half the square's cells can hold every pending actor; e.g. 5
     * pending gives side 4 and 16 cells, since 9>>1 is 4. Random picks are retried until they hit
     * an empty cell. All kinds 22 are placed first, then 23, 24 and 25.
     */
    public final void planSlots(int firstCount, int secondCount, int thirdCount, int fourthCount){

        pendingSlots = firstCount+secondCount+thirdCount+fourthCount;

        gridSide = 0;
        int cellCount = 0;
        while(cellCount>>1 < pendingSlots){
            cellCount = ++gridSide*gridSide;
        }
        slots = new int[cellCount];
        int i = cellCount;
        while(--i>=0){
            slots[i] = -1;
        }

        while(firstCount>0 || secondCount>0 || thirdCount>0 || fourthCount>0){
            int slotIndex = GameScreen2.randomInt(cellCount);
            if(slots[slotIndex] < 0){
                int kind = -1;
                if(firstCount > 0){
                    kind = 22;
                    firstCount--;
                }else if(secondCount > 0){
                    kind = 23;
                    secondCount--;
                }else if(thirdCount > 0){
                    kind = 24;
                    thirdCount--;
                }else if(fourthCount > 0){
                    kind = 25;
                    fourthCount--;
                }
                slots[slotIndex] = kind;
            }
        }
    }

    /**
     * Must be called only while pendingSlots is above 0, because the loop ends only on a filled
     * cell. It takes a random ordinal among filled cells in row-major order, spawns that kind and
     * clears the cell.
     */
    public final void stepSlots(){
        int slotOffset = GameScreen2.randomInt(pendingSlots);
        int posX = 0;
        int posY = 0;
        int i = 0;
        while(true){
            if(posX >= gridSide){
                posX = 0;
                posY++;
            }
            int kind = slots[i];
            if(kind >= 0){
                if(slotOffset <= 0){
                    slots[i] = -1;

                    Actor actor = Actor.create(kind);

                    // Cells sit 96 apart around startX and startY, with odd rows shifted 48 left
                    // and odd columns 24 down; e.g. side 4 and cell (1,1) give startX-120 and
                    // startY-72.
                    int nudge = 24;
                    int x = startX;
                    int y = startY;
                    x += posX*96 + 24;
                    y += posY*96;
                    x -= 48*(gridSide+(posY&1));
                    y += nudge*(posX&1) - 48*gridSide;

                    actor.setPosition(x, y);
                    actor.resetLifeTimer();

                    pendingSlots--;
                    break;
                }
                slotOffset--;
            }

            posX++;
            i++;
        }
    }

    /**
     * Returns Actor.distanceToPlayer for the icon's stored position; the slot must be set.
     */
    public final int getSpriteKind(int slotIndex) {
        int[] s = sprites[slotIndex];
        int dist = Actor.distanceToPlayer(s[1], s[2]);
        return dist;
    }
}
