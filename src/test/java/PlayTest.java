import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The player's own jobs in a room of zone 1 (character 0): landing, moving, firing, the special, pause, game over. */
public class PlayTest {
    /**
     * One game serves the whole class. It is started once and put on the main menu.
     */
    @ClassRule public static final Emu emu = Emu.onMainMenu();

    @Before public void fromTheMainMenu() throws Exception {
        emu.backToMainMenu();
        // The cheats are reset before each test: start room 0, all switches off.
        emu.cheats(0, false, false, false);
    }

    @Test public void aStageStartsWithItsIntroAndTheCharacterLands() throws Exception {
        emu.startStage(0, 0);
        emu.waitFor("the stage intro", 5000, () -> emu.num("screenState") == 2 && "Zone 1 - Stage 1".equals(emu.get("messageText")));
        // the character stands below the floor until the wipe has opened
        emu.waitFor("the character coming up from below", 8000, () -> emu.num("screenState") == 0 && emu.player()[1] > emu.num("Actor.floorY"));
        int floor = emu.num("Actor.floorY");
        emu.waitLanded(0);
        // Landing means the character's y equals the floor.
        assertEquals(floor, emu.player()[1]);
        assertEquals("character 0", 0, emu.num("Actor.player.kindId"));
        // A stage starts with three lives.
        assertEquals("lives", 3, emu.num("lives"));
    }

    @Test public void theCharacterMovesWithTheArrowsAndTheTouchPad() throws Exception {
        emu.startStage(0, 0);
        emu.waitLanded(0);
        int x = emu.player()[0];
        emu.press(Emu.RIGHT);
        // A step counts once the character has moved more than 100 world units.
        emu.waitFor("a step right", 3000, () -> emu.player()[0] > x + 100);
        emu.release(Emu.RIGHT);
        emu.ticks(4);
        int[] p = emu.player();
        emu.ticks(4);
        // Equal positions four ticks apart mean the character has stopped.
        assertArrayEquals("it stops when the key is let go", p, emu.player());
        // the pad's up-left button (slot 4): up and left at once
        int bx = 76 + 9, by = 25 + emu.num("footerY") + 9;
        emu.touch(bx, by);
        emu.waitFor("a step up-left", 3000, () -> emu.player()[0] < p[0] - 60 && emu.player()[1] < p[1] - 60);
        emu.lift(bx, by);
        // Direction 14 is up-left. It stays set after the finger lifts.
        assertEquals("facing up-left", 14, emu.num("Actor.player.direction"));
    }

    @Test public void theCharacterFiresByItselfAtEnemiesInLine() throws Exception {
        emu.startStage(0, 0);
        emu.waitLanded(0);
        // below the left door in the top wall (cell (2, 1)), facing up: the first enemies come out of it, in line
        emu.walkTo(640, 720, 3000);
        emu.key(Emu.UP);
        java.util.List<int[]> shots = new java.util.ArrayList<int[]>(); // as first seen: it may hit an enemy soon after
        // addAll returns true once any shot (kind 3) is seen, which ends the wait.
        emu.waitFor("a shot", 8000, () -> shots.addAll(emu.actors(3)));
        int[] shot = shots.get(0);
        assertEquals("shots fly the way the character faces", 0, emu.num("Actor.player.direction"));
        // An empty list passes too, since the shot may already have hit something.
        emu.waitFor("the shot flying up", 2000, () -> emu.actors(3).isEmpty() || emu.actors(3).get(0)[1] < shot[1]);
        // A score above 0 is taken as an enemy shot down.
        emu.waitFor("an enemy shot down", 20000, () -> emu.num("score") > 0);
    }

    @Test public void fireWithFiveBombsPlaysTheSpecial() throws Exception {
        emu.cheats(0, false, true, true); // free bombs: the stage starts with 5; endless lives: no enemy takes one
        emu.startStage(0, 0);
        emu.waitLanded(0);
        assertEquals(5, emu.num("bombParts"));
        emu.key(Emu.FIRE);
        // mode 50 is the special's mode.
        emu.waitFor("the special", 2000, () -> emu.num("Actor.bonusActive") == 1 && emu.num("Actor.player.mode") == 50);
        emu.waitFor("its lightning", 3000, () -> !emu.actors(4).isEmpty());
        emu.waitFor("the special's end", 8000, () -> emu.num("Actor.bonusActive") == 0);
        // The character had 3 lives, so 3 + 2 = 5.
        assertEquals("character 0's special ends with two more lives", 5, emu.num("lives"));
    }

    @Test public void thePauseSoftKeyOpensThePauseMenuWhichResumesOrQuits() throws Exception {
        emu.startStage(0, 0);
        emu.waitLanded(0);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitMenu(1);
        int tick = emu.num("Actor.tickCounter");
        Thread.sleep(400);
        // The tick counter does not move for 400 ms while the pause menu is up.
        assertEquals("the game stands still", tick, emu.num("Actor.tickCounter"));
        emu.tapRow(0); // Continue
        // Waiting for tick + 2 shows the counter is really running again, not just one stray tick.
        emu.waitFor("play again", 8000, () -> emu.num("screenState") == 0 && emu.num("Actor.tickCounter") > tick + 2);
        emu.key(Emu.SOFT_RIGHT);
        emu.waitMenu(1);
        emu.tapRow(2); // Quit stage
        emu.waitMenu(7);
        emu.tapRow(0); // Yes
        emu.waitMenu(0);
        // The main menu's first row becomes text id 2.
        assertEquals("the main menu offers Play again", 2, ((int[]) emu.get("itemValues"))[0]);
    }

    @Test public void losingEveryLifeShowsGameOverThenTheMenu() throws Exception {
        emu.cheats(2, false, false, false); // start in room 3, whose generators send enemies until they fall
        emu.startStage(0, 0);
        emu.waitLanded(2);
        emu.walkTo(384, 790, 5000); // below the left generator's portal (cell (1, 3)),
        emu.key(Emu.DOWN); // facing away from it: the enemies reach the character
        // The wait is up to 60 s, since losing all three lives takes several enemy hits.
        emu.waitFor("game over", 60000, () -> emu.num("screenState") == 4 && "Game over".equals(emu.get("messageText")));
        // At game over the lives count has gone below 0.
        assertTrue(emu.num("lives") < 0);
        emu.waitMenu(0);
    }
}
