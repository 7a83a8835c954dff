/**
 * Holds the state of one touch target: its rectangle, a hit margin, a kind and key code, optional
 * drag travel, and the pending and released flags that onTick consumes. press and drag decide
 * through hitDistance whether the finger is on the target and keep the owning canvas's active slot
 * in step. release and the consume methods hand press and release events over, and each consume
 * call clears its flag so an event is read once. Static wrappers give MultiTouchCanvas access to
 * the private fields and methods.
 */
class TouchSlot {

    private final MultiTouchCanvas owner;

    private int slotIndex;

    private int kind;

    private int keyCode;

    private boolean inUse;

    private boolean armed;

    private boolean pressed;

    /**
     * Set by a press passed false and cleared by consumePending; for one-shot slots it triggers
     * keyPressed.
     */
    private boolean repeatPending;

    /**
     * Set when a press ends, and cleared by consumeReleased or by a new press.
     */
    private boolean released;

    private int originX;

    private int originY;

    private int width;

    private int height;

    /**
     * Where inside the rectangle the finger grabbed, so a dragged target keeps that point under
     * the finger.
     */
    private int dragOffsetX;

    private int dragOffsetY;

    /**
     * Drag limits per axis: 0 means the slot does not move, a positive value clamps travel to 0
     * through that value, and a negative value lets it move without a limit.
     */
    private int rangeX;

    private int rangeY;

    /**
     * Total travel since activation.
     */
    private int moveX;

    private int moveY;

    /**
     * Extra pixels beyond the rectangle that still count as a hit.
     */
    private int marginX;

    private int marginY;

    TouchSlot(MultiTouchCanvas owner, int slotIndex) {
        this.owner = owner;
        this.slotIndex = slotIndex;
    }

    private void reset() {
        // -1 matches no kind in onTick, so a reset slot raises no events.
        kind = -1;
        keyCode = -1;
        inUse = false;
        armed = false;
        pressed = false;
        repeatPending = false;
        released = false;
    }

    /**
     * Returns -1 on a miss or an unused slot, 0 inside the rectangle, and otherwise the larger of
     * the horizontal and vertical overshoot. Example: originX 100, width 40 and margin 16 with x
     * 150 give dx 150+1-140 = 11, a hit; x 157 gives 18, a miss.
     */
    private int hitDistance(int x, int y) {
        if (!inUse) {
            return -1;
        }

        int dx = 0;
        int dy = 0;

        if (x < originX) {
            dx = originX - x;
            if (dx > marginX) {
                dx = -1;
            }
        } else if (x >= originX + width) {
            dx = x + 1 - (originX + width);
            if (dx > marginX) {
                dx = -1;
            }
        }
        if (dx < 0) {
            return -1;
        }

        if (y < originY) {
            dy = originY - y;
            if (dy > marginY) {
                dy = -1;
            }
        } else if (y >= originY + height) {
            dy = y + 1 - (originY + height);
            if (dy > marginY) {
                dy = -1;
            }
        }
        if (dy < 0) {
            return -1;
        }
        return dx > dy ? dx : dy;
    }

    private void press(int x, int y, boolean fromDrag) {
        // Re-checks from drag pass true and leave the pending flag alone, so only presses passed
        // false queue a keyPressed.
        if (!fromDrag) {
            repeatPending = true;
        }
        released = false;
        pressed = hitDistance(x, y) >= 0;
        if (pressed) {
            dragOffsetX = x - originX;
            dragOffsetY = y - originY;
            MultiTouchCanvas.setActiveSlot(owner, slotIndex);
        } else if (MultiTouchCanvas.getActiveSlot(owner) == slotIndex) {
            MultiTouchCanvas.setActiveSlot(owner, -1);
        }
    }

    // ---- static pass-through methods for Canvas-only access ----

    static int getKind(TouchSlot slot) {
        return slot.kind;
    }

    static boolean consumeReleased(TouchSlot slot) {
        boolean value = slot.released;
        if (value) {
            slot.released = false;
        }
        return value;
    }

    static int getKeyCode(TouchSlot slot) {
        return slot.keyCode;
    }

    static boolean isPressed(TouchSlot slot) {
        return slot.pressed;
    }

    static boolean consumePending(TouchSlot slot) {
        boolean value = slot.repeatPending;
        if (value) {
            slot.repeatPending = false;
        }
        return value;
    }

    static void pressAt(TouchSlot slot, int x, int y, boolean drag) {
        slot.press(x, y, drag);
    }

    static void release(TouchSlot slot, boolean onShow) {
        // Only an in-use, pressed slot can be released, so repeated calls do nothing.
        if (!slot.inUse || !slot.pressed) {
            return;
        }
        if (MultiTouchCanvas.getActiveSlot(slot.owner) == slot.slotIndex) {
            MultiTouchCanvas.setActiveSlot(slot.owner, -1);
        }
        // With the flag false every kind reports a release; with it true only one-shot slots do,
        // so they still get their keyReleased.
        slot.released = slot.kind == MultiTouchCanvas.UNIT_ONESHOT || !onShow;
        slot.pressed = false;
    }

    static void drag(TouchSlot slot, int x, int y) {
        if (!slot.inUse) {
            return;
        }
        if (!slot.pressed) {
            return;
        }
        if (slot.rangeX != 0) {
            // Movement is measured from where the grabbed point should be. Example: rangeX 50,
            // originX 100, offset 10, moveX 45 and x 120 give delta 10 and moveX 55, which is
            // trimmed by 5 to 50, so the origin moves only 5.
            int delta = x - (slot.originX + slot.dragOffsetX);
            slot.moveX += delta;
            if (slot.rangeX > 0) {
                if (slot.moveX < 0) {
                    delta -= slot.moveX;
                    slot.moveX = 0;
                } else if (slot.moveX > slot.rangeX) {
                    delta -= slot.moveX - slot.rangeX;
                    slot.moveX = slot.rangeX;
                }
            }
            slot.originX += delta;
        }
        if (slot.rangeY != 0) {
            // Works like the horizontal case; moveY is what getSlotOffset returns.
            int delta = y - (slot.originY + slot.dragOffsetY);
            slot.moveY += delta;
            if (slot.rangeY > 0) {
                if (slot.moveY < 0) {
                    delta -= slot.moveY;
                    slot.moveY = 0;
                } else if (slot.moveY > slot.rangeY) {
                    delta -= slot.moveY - slot.rangeY;
                    slot.moveY = slot.rangeY;
                }
            }
            slot.originY += delta;
        }
        // Fixed slots re-test the hit instead, so sliding off clears pressed and sliding back sets
        // it again.
        if (slot.rangeX == 0 && slot.rangeY == 0) {
            slot.press(x, y, true);
        }
        // A one-shot slot reports a release while the finger is off it and takes it back when the
        // finger returns.
        if (slot.kind == MultiTouchCanvas.UNIT_ONESHOT) {
            slot.released = !slot.pressed;
        }
    }

    static boolean isArmed(TouchSlot slot) {
        return slot.armed;
    }

    static int measureHit(TouchSlot slot, int x, int y) {
        return slot.hitDistance(x, y);
    }

    static void resetSlot(TouchSlot slot) {
        slot.reset();
    }

    static boolean isInUse(TouchSlot slot) {
        return slot.inUse;
    }

    static void activate(TouchSlot slot, int x, int y, int w, int h) {
        // Resetting first leaves kind and code at -1 and armed false until they are set again.
        slot.reset();
        slot.originX = x;
        slot.originY = y;
        slot.width = w;
        slot.height = h;
        slot.marginX = 16;
        slot.marginY = 16;
        // Targets smaller than 32 px get a wider hit margin
        if (w < 32) {
            // Subtraction binds tighter than the shift, so w 20 gives 16 + (12 >> 1) = 22.
            slot.marginX += 32 - w >> 1;
        }
        if (h < 32) {
            slot.marginY += 32 - h >> 1;
        }
        // New slots start fixed, with no travel.
        slot.rangeX = 0;
        slot.rangeY = 0;
        slot.moveX = 0;
        slot.moveY = 0;
        slot.inUse = true;
    }

    static void setKindAndCode(TouchSlot slot, int kind, int keyCode) {
        slot.kind = kind;
        slot.keyCode = keyCode;
    }

    static void setRange(TouchSlot slot, int min, int max) {
        // The first argument limits horizontal travel and the second vertical, under the sign
        // rules of rangeX and rangeY.
        slot.rangeX = min;
        slot.rangeY = max;
    }

    static void arm(TouchSlot slot) {
        slot.armed = true;
    }

    static int getMoveY(TouchSlot slot) {
        return slot.moveY;
    }
}
