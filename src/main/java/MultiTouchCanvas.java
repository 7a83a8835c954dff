/*
 * Turns pointer presses, drags and releases into key, selection and cursor events for a canvas by
 * routing them through a fixed pool of 32 touch slots. Callers claim a slot with allocSlot, then
 * give it a kind and code with setSlotKey, and may add a drag range and the armed flag. Pointer
 * callbacks only change slot state; onTick later reads and clears those flags to call keyPressed
 * or keyReleased, set pendingKey or cursor, and fire onEvent. The activeSlot field, written back
 * by TouchSlot, records which slot holds the current press, with -1 for none.
 */
import javax.microedition.lcdui.Display;

public abstract class MultiTouchCanvas extends GameScreen2 {
    private static final int SLOT_COUNT = 32;

    /**
     * Slot kinds matched in onTick; a slot whose kind is still -1 after activation matches none of
     * them and is skipped.
     */
    static final int UNIT_PIXEL = 0;

    static final int UNIT_ITEM = 1;

    static final int UNIT_ONESHOT = 2;

    private TouchSlot[] slots = new TouchSlot[SLOT_COUNT];

    /**
     * Index of the slot that holds the current press, or -1 for none; TouchSlot.press and release
     * update it, and resetAll and onShow clear it.
     */
    private int activeSlot;

    public MultiTouchCanvas(Display display) {
        super(display);
        for (int i = SLOT_COUNT; --i >= 0;) {
            slots[i] = new TouchSlot(this, i);
        }
    }

    public final void onTick() {
        // Snapshot of the cursor so that a change made by any item slot during this pass is
        // reported once at the end.
        int prevItem = super.cursor;
        // Slots are scanned from index 31 down to 0, so when several slots fire in one tick the
        // higher index is handled first.
        for (int i = SLOT_COUNT; --i >= 0;) {
            TouchSlot slot = slots[i];
            switch (TouchSlot.getKind(slot)) {
                case UNIT_ONESHOT:
                    // A new press is reported before a release; if both flags are set, the release
                    // waits for the next tick.
                    if (TouchSlot.consumePending(slot)) {
                        super.keyPressed(TouchSlot.getKeyCode(slot));
                    } else if (TouchSlot.consumeReleased(slot)) {
                        super.keyReleased(TouchSlot.getKeyCode(slot));
                    }
                    break;

                case UNIT_PIXEL:
                    if (TouchSlot.consumeReleased(slot)) {
                        super.pendingKey = TouchSlot.getKeyCode(slot);
                    }
                    break;

                case UNIT_ITEM:
                    if (TouchSlot.consumeReleased(slot)) {
                        super.cursor = TouchSlot.getKeyCode(slot);
                        // Because of the early return, the change notification at the end is not
                        // sent on this path, and lower-index slots wait for the next tick.
                        onEvent(5, super.cursor);
                        // 確定時は残りのスロットを処理せずに戻る。
                        return;
                    } else if (TouchSlot.isPressed(slot)) {
                        // While a finger rests on an item slot, the cursor follows it without
                        // confirming.
                        super.cursor = TouchSlot.getKeyCode(slot);
                    } else {
                        if (prevItem == TouchSlot.getKeyCode(slot)) {
                        }
                    }
                    break;
            }
        }
        // 選択が変わっていれば通知する。
        if (super.cursor != prevItem) {
            onEvent(4, super.cursor);
        }
    }

    public void pointerPressed(int x, int y) {
        if (super.ready) {
            System.out.println("aza hidden");
            super.resume();
            return;
        }
        if (!super.acceptingInput) {
            return;
        }
        if (super.showingOverlay) {
            super.resume();
            return;
        }
        // Searches every in-use slot, armed or not, for the nearest hit; pressAt with false also
        // sets the pending flag, so onTick sends keyPressed for a one-shot slot.
        int slot = findSlotAt(x, y, false);
        if (slot >= 0) {
            TouchSlot.pressAt(slots[slot], x, y, false);
        }
    }

    public void pointerReleased(int x, int y) {
        // Passing false marks every pressed slot as released, whatever its kind, for onTick to
        // consume.
        for (int i = SLOT_COUNT; --i >= 0;) {
            TouchSlot.release(slots[i], false);
        }
    }

    public void pointerDragged(int x, int y) {
        // All slots are updated first, so range slots move with the finger and fixed slots refresh
        // their pressed state.
        for (int i = SLOT_COUNT; --i >= 0;) {
            TouchSlot.drag(slots[i], x, y);
        }
        // A press held by an unarmed slot keeps the gesture; only armed slots let the finger slide
        // to another target.
        boolean captured = activeSlot >= 0 && !TouchSlot.isArmed(slots[activeSlot]);
        if (captured) {
            return;
        }
        int slot = findSlotAt(x, y, true);
        if (slot < 0) {
            return;
        }
        if (activeSlot >= 0) {
            if (slot == activeSlot) {
            } else {
                // 押下中のスロットから別のスロットへドラッグした場合は押下を解除する
                TouchSlot.release(slots[activeSlot], true);
            }
        } else {
            // With no current press, dragging onto an armed slot presses it as if newly touched.
            TouchSlot.pressAt(slots[slot], x, y, false);
        }
    }

    private int findSlotAt(int x, int y, boolean armedOnly) {
        int bestSlot = -1;
        int bestDist = 0;

        for (int i = SLOT_COUNT; --i >= 0;) {
            TouchSlot slot = slots[i];
            if (!armedOnly || TouchSlot.isArmed(slot)) {
                int dist = TouchSlot.measureHit(slot, x, y);
                // Distance 0 means inside the rectangle; with the strict comparison and the
                // downward scan, a tie goes to the higher index, and -1 is returned when nothing
                // is hit.
                if (dist >= 0 &&
                        (bestSlot < 0 || dist < bestDist)) {
                    bestSlot = i;
                    bestDist = dist;
                }
            }
        }
        return bestSlot;
    }

    /**
     * Frees every slot so allocSlot starts again from index 0, with kinds and codes back at -1.
     */
    public final void resetAll() {
        for (int i = SLOT_COUNT; --i >= 0;) {
            TouchSlot.resetSlot(slots[i]);
        }
        activeSlot = -1;
    }

    /**
     * Drops any held press without freeing slots; with the true flag only one-shot slots still
     * produce a release event.
     */
    public final void onShow() {
        for (int i = SLOT_COUNT; --i >= 0;) {
            TouchSlot.release(slots[i], true);
        }
        activeSlot = -1;
    }

    /**
     * Takes the lowest free index, or returns -1 when all 32 are in use; the slot comes back
     * unarmed with kind -1, so setSlotKey must follow before onTick acts on it.
     */
    public final int allocSlot(int x, int y, int w, int h) {
        int slot = -1;

        for (int i = 0; i < SLOT_COUNT; ++i) {
            if (!TouchSlot.isInUse(slots[i])) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            TouchSlot.activate(slots[slot], x, y, w, h);
        }
        return slot;
    }

    /**
     * idx must come from allocSlot; an index outside 0 to 31 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void setSlotKey(int idx, int kind, int code) {
        TouchSlot.setKindAndCode(slots[idx], kind, code);
    }

    public final void setSlotRange(int idx, int min, int max) {
        TouchSlot.setRange(slots[idx], min, max);
    }

    public final void armSlot(int idx) {
        TouchSlot.arm(slots[idx]);
    }

    /**
     * Vertical travel of a dragged slot, kept between 0 and the range when the range is positive.
     */
    public final int getSlotOffset(int idx) {
        return TouchSlot.getMoveY(slots[idx]);
    }

    public final boolean isSlotActive(int idx) {
        return TouchSlot.isPressed(slots[idx]);
    }

    /**
     * These static accessors let TouchSlot update which slot holds the press.
     */
    static int setActiveSlot(MultiTouchCanvas canvas, int slot) {
        canvas.activeSlot = slot;
        return slot;
    }

    static int getActiveSlot(MultiTouchCanvas canvas) {
        return canvas.activeSlot;
    }
}
