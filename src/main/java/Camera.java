/**
 * Keeps a view rectangle inside a world of given pixel size. setBounds sets the scroll range, or
 * centres and locks an axis when the world is smaller than the view. follow, once per update,
 * centres the view on a target within that range and advances the shake offset that shake and
 * settle control. Drawing code should read getY and getViewHeight, which include the shake.
 */
public final class Camera implements ResourceTables {

    public int x;
    private int y;
    public int width;
    private int height;
    private int minX;
    private int minY;
    private int maxX;
    private int maxY;
    private int shakeOffset;
    private int shakeIndex;
    private int shakeTime;

    public Camera(int width, int height){
        this.width = width;
        this.height = height;
    }

    public final void setBounds(int w, int h){
        minX = 0;
        minY = -16;
        maxX = w - width;
        maxY = h - height;

        // A world narrower than the view makes maxX negative; x takes half of it, centring the
        // world, and the locked range makes follow leave x alone.
        if(maxX < 0){
            x = maxX >> 1;
            minX = maxX = x;
        }
        if(maxY < minY){
            // Moves minY to the midpoint, e.g. h=100, height=160: maxY=-60, minY=-16+(-44>>1)=-38.
            minY += (maxY - minY)>>1;
            y = maxY = minY;
        }

        shakeOffset = 0;
        shakeTime = 0;
    }

    public final void follow(int targetX, int targetY, int painterOrder){
        if(minX != maxX){
            targetX -= width>>1;
            if(targetX < minX){
                targetX = minX;
            }
            else if(targetX > maxX){
                targetX = maxX;
            }
            x = targetX;
        }
        if(minY != maxY){
            targetY -= (height>>1) - painterOrder * 72;
            if(targetY < minY){
                targetY = minY;
            } else if(targetY > maxY){
                targetY = maxY;
            }
            y = targetY;
        }
        // The decrement must come before the table read at the end, because shake sets the index
        // to the table length, one past the last entry.
        if(shakeIndex > 0){
            shakeIndex--;
        }
        if(shakeTime > 0){
            shakeTime--;
            if(shakeIndex < 6){
                shakeIndex = easeTable.length-1;
            }
        }
        shakeOffset = easeTable[shakeIndex];
    }

    private static final int[] easeTable = new int[]{0, 1, 0, 1, -1, 2, -1, 3, -2, 2, -1, 4};

    public final void shake(int duration){
        if(shakeTime == 0){
            shakeIndex = easeTable.length;
        }
        if(shakeTime < duration){
            shakeTime = duration;
        }
    }

    public final void settle(){
        shakeIndex = 6;//reset, keep shaking till index is 0 and time is over.
    }

    public final int getY(){
        return y + shakeOffset;
    }

    public final int getViewHeight(){
        return height-shakeOffset;
    }
}
