import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;

/** The bosses: where they stand, how they fight, and what beating one does. */
public class BossTest {
    /** Boss kind of each zone and its colour (res.bin rows 39, 40). */
    static final int[] BOSS = {39, 40, 39}, COLOUR = {0x701010, 0x503070, 0x701010};
    /** Actor.patternSets: the patterns a boss of each zone opens with. */
    static final Integer[][] OPENING = {{0, 1}, {0, 2, 3}, {6, 7, 8}};

    @Rule public final Emu emu = Emu.onMainMenu();

    /**
     * Cheat row 2 sets the start room and row 3 unlocks all zones, so each zone's fourth stage
     * opens straight at its boss room.
     */
    @Test public void lastRoomOfEachZonesFourthStageHoldsThatZonesBossInView() throws Exception {
        emu.openCheats();
        emu.cheat(2, 1); // start room 1: the 4th stage's second and last room
        emu.cheat(3, 1); // unlock all
        emu.key(Emu.SOFT_RIGHT);
        emu.waitMenu(0);
        for (int zone = 0; zone < 3; zone++) {
            emu.play(zone, 3);
            // the stage's cutscene first: FIRE skips it once its first line is up
            emu.waitFor("the cutscene of stage " + zone + "-4", 8000,
                    () -> emu.num("screenState") == 60 && emu.get("messageText") != null && emu.num("acceptingInput") == 1);
            emu.key(Emu.FIRE);
            // Mode 3 of the player is waited out, as in Emu.bossTest, before the room is checked.
            emu.waitFor("the boss room of zone " + zone, 12000, () -> emu.num("screenState") == 0
                    && emu.get("Actor.goalActor") != null && (Integer) emu.field(emu.get("Actor.player"), "mode") != 3);
            assertEquals(Arrays.asList(zone, 3, 1), Arrays.asList(emu.num("zone"), emu.num("stage"), emu.num("room")));
            Object boss = emu.get("Actor.goalActor");
            assertEquals(BOSS[zone], emu.field(boss, "kindId"));
            // The boss's kind field selects its pattern set, and it equals the zone index.
            assertEquals("pattern set", zone, emu.field(boss, "kind"));
            final int z = zone;
            // More than 1000 pixels of the zone's colour in the play view counts as the boss drawn
            // and in view.
            emu.waitFor("the boss in view", 3000, () -> bossPixels(emu.shot(), COLOUR[z]) > 1000);
            final int[] first = {-1};
            // The read is kept in first[0] so that the assertion's message shows it; -1 means no
            // pattern yet.
            emu.waitFor("the boss's first pattern", 8000, () -> (first[0] = emu.num("Actor.bossPattern")) >= 0);
            assertTrue("first pattern " + first[0], Arrays.asList(OPENING[zone]).contains(first[0]));
            // The last zone is left running, and the rule's after() stops the game.
            if (zone < 2) emu.quitStage();
        }
    }

    @Test public void bossFightsWithItsPatternsAndBeatenEndsItsZone() throws Exception {
        emu.openCheats();
        emu.cheat(4, 1); // endless lives
        emu.bossTest(1);
        final Set<Integer> patterns = new TreeSet<Integer>(), kinds = new TreeSet<Integer>();
        emu.waitFor("the boss of zone 2 beaten", 60000, () -> {
            int p = emu.num("Actor.bossPattern");
            if (p >= 0) patterns.add(p);
            kinds.addAll(emu.kinds());
            return emu.get("Actor.goalActor") == null;
        });
        // zone 2's set {0, 2, 3}; below half its energy the boss summons a wave (12) and turns to {0, 4, 11}
        assertTrue(patterns.toString(), Arrays.asList(0, 2, 3, 4, 11, 12).containsAll(patterns));
        // At least one of zone 2's own opening patterns (2, 3) and the wave (12) must have been
        // seen.
        assertTrue(patterns.toString(), patterns.contains(12) && (patterns.contains(2) || patterns.contains(3)));
        assertTrue("summoned enemies " + kinds, kinds.contains(10) || kinds.contains(11) || kinds.contains(13));
        assertTrue(emu.num("score") >= 50000);
        // the room is cleared once the summoned enemies are gone; the player walks out by the top door
        emu.waitFor("the room cleared", 30000, () -> emu.num("Actor.scrollDone") == 1);
        emu.press(Emu.UP);
        emu.waitFor("the results", 15000, () -> emu.num("screenState") == 3);
        emu.release(Emu.UP);
        assertEquals(Arrays.asList(1, 3), Arrays.asList(emu.num("zone"), emu.num("stage")));
        emu.waitFor("the results' soft key", 15000, () -> emu.num("acceptingInput") == 1);
        emu.tapSoft(false);
        // The left soft key on the results moves on to zone index 2, stage 0, which opens with its
        // cutscene (screen 60).
        emu.waitFor("zone 3", 5000, () -> emu.num("zone") == 2 && emu.num("stage") == 0 && emu.num("screenState") == 60);
    }

    /** Pixels of the boss's colour (either shade of its standing frames) in the play view under the top bar. */
    static int bossPixels(BufferedImage shot, int colour) {
        int n = 0;
        // Rows 38 to 271 and columns 0 to 239 span the 240 wide play view below the top bar.
        for (int y = 38; y < 272; y++)
            for (int x = 0; x < 240; x++) {
                // The alpha byte is masked off, so only RGB is compared.
                int c = shot.getRGB(x, y) & 0xffffff;
                if (c == colour || c == shade(colour, 88)) n++;
            }
        return n;
    }

    static int shade(int c, int m) {
        int r = 0;
        // Each of the three 8-bit channels is scaled by m percent. For 0x701010 at 88: 0x70 = 112
        // becomes 98 (0x62), and 0x10 = 16 becomes 14 (0x0e), giving 0x620e0e.
        for (int s = 0; s < 24; s += 8) r |= ((c >> s & 255) * m / 100) << s;
        return r;
    }
}
