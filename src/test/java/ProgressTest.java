import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/** The end of a stage: the results, the next stage, and the progress kept (scores, unlocked stages, awards). */
public class ProgressTest {
    /**
     * One game serves the whole class. It is started once and put on the main menu.
     */
    @ClassRule public static final Emu emu = Emu.onMainMenu();

    @Before public void fromTheMainMenu() throws Exception {
        emu.backToMainMenu();
    }

    /** Walks out of the cleared room through the exit in the top wall (cell (3, 1)). */
    private static void leaveRoom() throws Exception {
        emu.fightUntilCleared(40000);
        // This walks to x = 3 * 256 + 128 = 896 (column 3's centre) and y = 2 * 192 + 36 = 420,
        // just below the exit's row.
        emu.walkTo(3 * 256 + 128, 2 * 192 + 36, 5000);
        emu.press(Emu.UP);
        // titleIndex >= 0 means the results have set their title.
        emu.waitFor("the results", 8000, () -> emu.num("screenState") == 3 && emu.num("titleIndex") >= 0);
        assertEquals("Stage clear!", ((String[]) emu.get("menuText"))[emu.num("titleIndex")]);
        emu.release(Emu.UP);
    }

    /** Shoots down the two generators (kind 18) of a first stage's last room, at cells (1, 2) and (5, 2): each is worth points. */
    private static void shootGenerators() throws Exception {
        emu.shootDown(18, 1, 2);
        emu.shootDown(18, 5, 2);
    }

    @Test public void theLastRoomLeadsToTheResultsThenTheNextStage() throws Exception {
        emu.cheats(2, true, true, false);
        emu.startStage(1, 0); // zone 2 stage 1's last room: it clears only once its generators, each worth points, are shot down
        emu.waitLanded(2);
        shootGenerators();
        leaveRoom();
        // Zone and stage count from 0, so zone 1, stage 0 is zone 2, stage 1.
        assertEquals(1, emu.num("zone"));
        assertEquals(0, emu.num("stage"));
        assertTrue(emu.num("score") > 0);
        java.util.Set<Object> news = new java.util.HashSet<Object>();
        long end = System.currentTimeMillis() + 15000;
        // The news lines change while input is off. Polling every 50 ms catches each one, for at
        // most 15 s.
        while (emu.num("acceptingInput") == 0 && System.currentTimeMillis() < end) { // the news lines, one after another
            news.add(emu.get("messageText"));
            Thread.sleep(50);
        }
        assertTrue("news: " + news, news.containsAll(java.util.Arrays.asList("New best score!", "New stage unlocked!", "Award unlocked!")));
        emu.key(Emu.FIRE);
        // FIRE goes on to the next stage: stage index 1 in the same zone.
        emu.waitFor("the next stage", 10000, () -> emu.num("stage") == 1 && emu.num("screenState") == 0);
        emu.waitLanded(2);
    }

    @Test public void bestScoresUnlockedStagesAndAwardsAreSaved() throws Exception {
        emu.cheats(2, false, true, false);
        emu.startStage(0, 0); // stage 1's last room: two generators
        emu.waitLanded(2);
        shootGenerators();
        leaveRoom();
        int score = emu.num("score"), cleared = emu.num("stagesCleared");
        // The first clear of stage 1 becomes its best score.
        assertEquals("stage 1's best score", score, ((int[]) emu.get("scoreTable"))[0]);
        assertTrue("award 1 (clear a stage) won", ((int[]) emu.get("awardStats"))[0] >= 1);
        emu.waitFor("the news lines", 15000, () -> emu.num("acceptingInput") == 1);
        emu.backToMainMenu(); // on to stage 2, then quit it: the progress is saved
        // This copy is compared with the counters read back after the restart.
        int[] stats = ((int[]) emu.get("awardStats")).clone();
        emu.stop();
        emu.launch();
        emu.toMainMenu();
        assertEquals("best score of stage 1", score, ((int[]) emu.get("scoreTable"))[0]);
        assertEquals("stages cleared", cleared, emu.num("stagesCleared"));
        assertArrayEquals("award counts", stats, (int[]) emu.get("awardStats"));
        int awards = 0;
        // An award is won once its counter reaches its goal.
        for (int i = 0; i < 9; i++) if (stats[i] >= ((int[]) emu.get("awardGoals"))[i]) awards++;
        assertTrue(awards >= 1);
        emu.tapItem(4); // Awards
        emu.waitFor("the awards", 5000, () -> emu.num("screenState") == 52 && emu.num("acceptingInput") == 1);
        assertEquals("Awards " + awards + "/9", emu.get("overrideText"));
        emu.key(Emu.SOFT_RIGHT);
        emu.waitMenu(0);
        emu.tapItem(2); // Play
        emu.waitMenu(5);
        // The first tap selects zone 1 and a later one opens its stages. This tries up to 8 times,
        // 200 ms apart.
        for (int i = 0; i < 8 && emu.num("menuId") == 5; i++) {
            emu.tapRow(0);
            Thread.sleep(200);
        }
        emu.waitMenu(6);
        // Rows count from 0, so row "cleared" is the first stage not yet cleared. With 1 cleared,
        // row 1 is open and row 2 is locked.
        emu.tapRow(cleared);
        emu.waitFor("the stage after those cleared chosen, open", 3000, () -> emu.num("stage") == cleared && emu.num("locked") == 0);
        emu.tapRow(cleared + 1);
        emu.waitFor("the one after chosen, locked", 3000, () -> emu.num("stage") == cleared + 1 && emu.num("locked") == 1);
    }

    @Test public void anOpenZoneStaysOpenAfterPlayingALaterStage() throws Exception {
        emu.cheats(0, true, false, false);
        // Stage index 2 is only reachable here because of the unlock cheat.
        emu.startStage(0, 2);
        emu.waitLanded(0);
        emu.backToMainMenu();
        emu.cheats(0, false, false, false);
        emu.startStage(0, 0); // zone 1 stage 1 is always open, whatever stage was played last
        emu.waitLanded(0);
    }
}
