/*
 * Drives the game in an emulator through the cutscene after a zone and through the ending, credits
 * and return to the menu. Each test turns on cheats from the main menu and waits for a cutscene,
 * which is screenState 60. It then compares the lines collected by watchCutscene with the expected
 * dialogue and waits for the screen that should follow.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** The cutscenes between zones, the ending and the credits. */
public class StoryTest {
    @Rule public final Emu emu = Emu.onMainMenu();

    /** Steps the cutscene on screen with the right soft key until it ends; returns "portrait: line" of each line. */
    private List<String> watchCutscene() throws Exception {
        List<String> lines = new ArrayList<String>();
        // Allows up to 8 seconds for the cutscene to appear; the loop below runs until screenState
        // leaves 60.
        emu.waitFor("a cutscene", 8000, () -> emu.num("screenState") == 60);
        String seen = null; // a line is taken once two reads in a row agree: not caught half set up
        while (emu.num("screenState") == 60) {
            Object text = emu.get("messageText");
            String line = emu.num("currentCutFrame") + ": " + text;
            // A line counts only while no speed-up is running and input is accepted; otherwise the
            // pending read is dropped.
            if (text == null || emu.num("speedCut") != 0 || emu.num("acceptingInput") != 1) {
                seen = null;
            } else if (!line.equals(seen)) {
                seen = line;
            } else {
                // If the same line is still shown after a tap, it is tapped again but not recorded
                // twice.
                if (lines.isEmpty() || !lines.get(lines.size() - 1).equals(line)) lines.add(line);
                emu.tapSoft(true);
                seen = null;
            }
            Thread.sleep(50);
            // Fails once more than 8 lines are collected, so a cutscene that never ends cannot
            // hang the test.
            assertTrue("cutscene too long: " + lines, lines.size() <= 8);
        }
        return lines;
    }

    @Test public void cutsceneBetweenZonesPlaysThenTheNextZoneStarts() throws Exception {
        emu.openCheats();
        emu.cheat(3, 1); // unlock all
        emu.key(Emu.SOFT_RIGHT);
        emu.waitMenu(0);
        emu.play(1, 0);
        // the commander (portrait 1) sends the hero of zone 2 (portrait 2) to the caves
        assertEquals(Arrays.asList("1: The forest is safe, but now the caves are full of them.",
                "2: My turn. I know those caves well."), watchCutscene());
        emu.waitFor("stage 2-1", 10000, () -> emu.num("screenState") == 0 && emu.get("Actor.player") != null);
        // Expects zone 1, stage 0 and player kind 1, the hero who spoke as portrait 2.
        assertEquals(Arrays.asList(1, 0, 1), Arrays.asList(emu.num("zone"), emu.num("stage"),
                emu.field(emu.get("Actor.player"), "kindId")));
    }

    @Test public void lastBossBeatenPlaysTheEndingThenCreditsThenTheMenu() throws Exception {
        emu.openCheats();
        emu.cheat(4, 1); // endless lives
        emu.bossTest(2);
        emu.waitFor("the last boss beaten", 60000, () -> emu.get("Actor.goalActor") == null);
        emu.waitFor("the room cleared", 30000, () -> emu.num("Actor.scrollDone") == 1);
        // UP is held until the results screen (state 3) appears, then released.
        emu.press(Emu.UP);
        emu.waitFor("the results", 15000, () -> emu.num("screenState") == 3);
        emu.release(Emu.UP);
        emu.waitFor("the results' soft key", 15000, () -> emu.num("acceptingInput") == 1);
        emu.tapSoft(false);
        // cutsceneIndex 7 tells the ending apart from the cutscenes between zones.
        emu.waitFor("the ending", 5000, () -> emu.num("screenState") == 60 && emu.num("cutsceneIndex") == 7);
        assertEquals(Arrays.asList("1: The monsters are gone. Well done, all of you!", "0: We did it together.",
                "2: The caves are quiet again.", "4: Time for a long rest!"), watchCutscene());
        emu.waitFor("the credits", 5000, () -> emu.num("screenState") == 61 && "Touch Action".equals(emu.get("messageText")));
        emu.waitFor("the credits' soft key", 5000, () -> emu.num("acceptingInput") == 1);
        emu.tapSoft(true);
        emu.waitMenu(0);
    }
}
