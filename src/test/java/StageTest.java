import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The rooms of zone 1, each started with the cheat menu's start room and endless lives: their goals,
 * waves and pickups, how they clear and their exits. World units: a room cell is 256 x 192, cell (cx, cy)
 * has its centre at (cx * 256 + 128, cy * 192 + 96); the player lands at cell (3, 4), the exit is at (3, 1).
 */
public class StageTest {
    @ClassRule public static final Emu emu = Emu.onMainMenu();

    @Before public void fromTheMainMenu() throws Exception {
        emu.backToMainMenu();
    }

    private static int cx(int cell) {
        // Column 3's centre is 3 * 256 + 128 = 896.
        return cell * 256 + 128;
    }

    private static int cy(int cell) {
        // Row 4's centre is 4 * 192 + 96 = 864.
        return cell * 192 + 96;
    }

    private static boolean cleared() throws Exception {
        // A scrollDone of 1 is taken as the room being cleared.
        return emu.num("Actor.scrollDone") == 1;
    }

    /** Stands by the station of the kind at cell (x, y) until it is switched on. */
    private static void holdStation(int kind, int x, int y) throws Exception {
        // The character stands 50 below the station's centre. The station counts as switched on
        // once no actor of its kind is left.
        emu.walkTo(cx(x), cy(y) + 50, 5000);
        emu.waitFor("station " + kind + " switched on", 8000, () -> emu.actors(kind).isEmpty());
    }

    /** The pickups lying about (kinds 22..28), each as {x, y, kind, the ticks it has left}. */
    private static java.util.List<int[]> pickups() throws Exception {
        java.util.List<int[]> all = new java.util.ArrayList<int[]>();
        Object[] list = (Object[]) emu.get("Actor.list");
        // This walks the list down from listCount - 1. Entries past listCount are not read.
        for (int i = emu.num("Actor.listCount"); --i >= 0;) {
            int kind = (Integer) emu.field(list[i], "kindId");
            // Actors flagged for removal are skipped, as already gone.
            if (kind >= 22 && kind <= 28 && !(Boolean) emu.field(list[i], "remove"))
                all.add(new int[] {(Integer) emu.field(list[i], "x"), (Integer) emu.field(list[i], "y"), kind,
                        (Integer) emu.field(list[i], "lifeTimer")});
        }
        return all;
    }

    private static boolean lyingAt(int[] pickup) throws Exception {
        // A pickup still lies there if an actor of its kind stands at exactly its spot.
        return emu.actors(pickup[2]).stream().anyMatch(a -> a[0] == pickup[0] && a[1] == pickup[1]);
    }

    /** The hits the guarded doors (kind 32, 12 hits each) have left. */
    private static int doorHits() throws Exception {
        Object[] list = (Object[]) emu.get("Actor.list");
        int hits = 0;
        for (int i = emu.num("Actor.listCount"); --i >= 0;)
            if ((Integer) emu.field(list[i], "kindId") == 32) hits += (Integer) emu.field(list[i], "hits");
        return hits;
    }

    private static boolean exitMarkerShown() throws Exception {
        BufferedImage shot = emu.shot();
        for (int y = 38; y < 272; y++)
            for (int x = 0; x < 240; x++)
                if ((shot.getRGB(x, y) & 0xffffff) == 0xffe040) return true;
        return false;
    }

    @Test public void aRoomShowsItsGoalClearsAndItsExitLeadsToTheNextRoom() throws Exception {
        emu.cheats(1, true, true, false);
        emu.startStage(0, 1); // stage 2, room 2: one beacon (station kind 34 at cell (2, 2))
        emu.waitLanded(1);
        emu.waitFor("the room's goal", 2000, () -> "Switch on the beacon!".equals(emu.get("messageText")));
        // currentIndex 1 is the room's last wave.
        emu.waitFor("the last wave", 15000, () -> emu.num("SpriteScheduler.currentIndex") == 1);
        assertFalse("not cleared while the beacon is off", cleared());
        holdStation(34, 2, 2);
        emu.fightUntilCleared(30000);
        emu.waitFor("the room cleared", 3000, () -> "Room cleared!".equals(emu.get("messageText")));
        emu.walkTo(cx(3), cy(2) - 60, 5000); // below the exit: the marker shows over it
        emu.waitFor("the exit marker", 3000, StageTest::exitMarkerShown);
        emu.press(Emu.UP);
        // The exit leads to the next room, room index 2.
        emu.waitLanded(2);
        emu.release(Emu.UP);
    }

    @Test public void aRoomDoesNotClearWhileAGeneratorStands() throws Exception {
        emu.cheats(2, false, true, false);
        emu.startStage(0, 0); // stage 1, room 3: generators (kind 18) at cells (1, 2) and (5, 2)
        emu.waitLanded(2);
        emu.waitFor("the room's goal", 2000, () -> "Destroy the towers!".equals(emu.get("messageText")));
        emu.shootDown(18, 1, 2);
        emu.waitFor("the last wave", 15000, () -> emu.num("SpriteScheduler.currentIndex") == 1);
        // the last wave keeps coming out of the standing generator's portal
        long end = System.currentTimeMillis() + 5000;
        // For 5 s, checked every 100 ms, the room must stay uncleared.
        while (System.currentTimeMillis() < end) {
            assertFalse("not cleared while a generator stands", cleared());
            Thread.sleep(100);
        }
        emu.shootDown(18, 5, 2);
        emu.fightUntilCleared(30000);
    }

    @Test public void twoGuardedDoorsStandUntilTheWavesEnd() throws Exception {
        emu.cheats(1, true, true, false);
        emu.startStage(0, 2); // stage 3, room 2: bases (kinds 30, 31) at cells (1, 2) and (5, 2), whose doors (32) the enemies go for
        emu.waitLanded(1);
        emu.waitFor("the room's goal", 2000, () -> "Guard both doors!".equals(emu.get("messageText")));
        emu.waitFor("their doors", 5000, () -> emu.actors(32).size() == 2);
        emu.key(Emu.DOWN); // the enemies make for the doors, or for the character
        // Any total below 24 means an enemy has struck a door.
        emu.waitFor("an enemy at a door", 30000, () -> doorHits() < 2 * 12);
        emu.fightUntilCleared(40000);
        emu.waitFor("the doors to close", 3000, () -> emu.actors(32).isEmpty());
        // the closed doors leave the enemies' targets, which then hold only the character
        emu.waitFor("the closed doors out of the targets", 1000, () -> {
            // Empty (null) target slots are skipped.
            for (Object target : (Object[]) emu.get("Actor.targets"))
                if (target != null && target != emu.get("Actor.player")) return false;
            return true;
        });
    }

    @Test public void shotDownEnemiesDropPickupsThatWork() throws Exception {
        emu.cheats(1, false, true, false);
        emu.startStage(0, 0); // stage 1, room 2: barrels, and a pickup grid at cell (3, 3)
        emu.waitLanded(1);
        // the first wave comes in from the side doors, at cells (1, 3) and (5, 3)
        java.util.List<int[]> first = new java.util.ArrayList<int[]>(); // where they are first seen
        // addAll returns true once any enemy is seen, so the list holds their first positions.
        emu.waitFor("the first enemies", 5000, () -> first.addAll(emu.enemies()));
        for (int[] e : first)
            assertTrue("entering at a side door: " + e[0] + "," + e[1], Math.abs(e[1] - cy(3)) < 100 && Math.abs(e[0] - cx(3)) > 400);
        // the pickup grid lays points (kind 22) and a life (24) with the first wave, points (23) and a bomb
        // part (25) with the second; shot-down enemies may drop lives, bomb parts, burst (26), power (28) or triple shot (27)
        java.util.Set<Integer> taken = new java.util.TreeSet<Integer>();
        long end = System.currentTimeMillis() + 60000;
        // The loop ends only when the room is cleared and no pickup lies about. The 60 s limit is
        // asserted at each turn.
        while (!cleared() || !pickups().isEmpty()) {
            assertTrue("pickups taken: " + taken, System.currentTimeMillis() < end);
            if (pickups().isEmpty()) {
                Thread.sleep(50);
                continue;
            }
            Thread.sleep(300); // the grid lays its pickups one a tick
            int points = emu.num("score"), lives = emu.num("lives"), bombs = emu.num("bombParts");
            java.util.List<int[]> lying = pickups();
            // No pickup may be within reach, so the loop tries again.
            int[] p = emu.nearest(lying);
            if (p == null) continue;
            // The ticks spent walking tell a taken pickup from one that ran out.
            int tick = emu.num("Actor.tickCounter");
            emu.walkTo(p[0], p[1], 4000);
            // the shots and the shot's strength as the pickup is seen gone: a burst flies off, a stronger shot ends with the room
            int[] shots = new int[2];
            emu.waitFor("pickup " + p[2] + " gone", 2000, () -> {
                if (lyingAt(p)) return false;
                shots[0] = emu.actors(3).size();
                shots[1] = emu.num("Actor.chargeType");
                return true;
            });
            // These are the ticks that passed between the look and the pickup being seen gone.
            int ticks = emu.num("Actor.tickCounter") - tick, gained = 0, hearts = 0, parts = 0;
            for (int[] q : lying) {
                // gone with ticks left: taken, on the way too (once the room is cleared, burst, power and triple shot have 8 left)
                if (lyingAt(q) || ticks >= (cleared() && q[2] >= 26 ? Math.min(8, q[3]) : q[3]) - 2) continue;
                taken.add(q[2]);
                switch (q[2]) {
                case 22: gained += 100; break;
                case 23: gained += 500; break;
                case 24: hearts++; break;
                case 25: parts++; break;
                // Only the pickup walked to is checked for its effect: 8 or more shots for a
                // burst.
                case 26: assertTrue("a burst of shots", q != p || shots[0] >= 8); break;
                // This covers kinds 27 and 28: the shot's strength is 27 or more.
                default: assertTrue("a stronger shot", q != p || shots[1] >= 27); break;
                }
            }
            // The score may only be higher than expected, since shots and other pickups also add
            // points.
            assertTrue("points", emu.num("score") >= points + gained);
            // Lives are capped at 8 and bomb parts at 5: 7 lives plus 2 hearts is 8.
            assertTrue("lives", emu.num("lives") >= Math.min(8, lives + hearts));
            assertTrue("bomb parts", emu.num("bombParts") >= Math.min(5, bombs + parts));
            if (pickups().isEmpty()) {
                emu.walkTo(cx(3), cy(3), 3000); // by the grid, facing up: no barrel in the line of fire
                emu.key(Emu.UP);
            }
        }
        assertTrue("points taken: " + taken, taken.contains(22) || taken.contains(23));
        // The stage started with 3 lives.
        assertTrue("a life taken", emu.num("lives") > 3);
        assertTrue("a bomb part taken", emu.num("bombParts") > 0);
    }
}
