import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

/** Each zone's character: played in its zone, walks, fires, and plays its own special. */
public class CharacterTest {
    /** The kinds of each character's shot and of its special's shots (res.bin rows 3..8). */
    static final int[] SHOT = {3, 5, 7}, SPECIAL = {4, 6, 8};

    @Rule public final Emu emu = Emu.onMainMenu();

    @Test public void eachZoneIsPlayedWithItsOwnCharacterThatWalksAndFires() throws Exception {
        emu.openCheats();
        emu.cheat(4, 1); // endless lives: the boss fires back
        for (int zone = 0; zone < 3; zone++) {
            final int z = zone;
            emu.bossTest(zone);
            final Object player = emu.get("Actor.player");
            // The player's kindId equals the zone index, as rows 0..2 come before the shot rows.
            assertEquals("character of zone " + zone, zone, emu.field(player, "kindId"));
            // facing the boss, it fires its own shots by itself
            emu.waitFor("a shot of character " + zone, 8000, () -> emu.kinds().contains(SHOT[z]));
            final int x = (Integer) emu.field(player, "x");
            emu.press(Emu.LEFT);
            // x is read before LEFT is held, so the player must move more than 64 world units left
            // of where it stood.
            emu.waitFor("character " + zone + " walking left", 3000, () -> (Integer) emu.field(player, "x") < x - 64);
            emu.release(Emu.LEFT);
            // The last zone is left running, and the rule's after() stops the game.
            if (zone < 2) emu.quitToMainMenu();
        }
    }

    @Test public void actionButtonWithFiveBombsPlaysTheCharactersSpecial() throws Exception {
        emu.openCheats();
        emu.cheat(5, 1); // free bombs: a stage starts with 5
        for (int zone = 0; zone < 3; zone++) {
            final int z = zone;
            emu.bossTest(zone);
            assertEquals(5, emu.num("bombParts"));
            // These are coordinates on the 240 x 400 emulated display.
            emu.tap(119, 339); // the action button of the touch pad
            emu.waitFor("the special of character " + zone, 3000, () -> emu.num("Actor.bonusActive") == 1);
            emu.waitFor("the shots of special " + zone, 5000, () -> emu.kinds().contains(SPECIAL[z]));
            emu.waitFor("the end of special " + zone, 8000, () -> emu.num("Actor.bonusActive") == 0);
            if (zone < 2) emu.quitToMainMenu();
        }
    }
}
