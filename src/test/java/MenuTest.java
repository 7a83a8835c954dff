import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The menus, played from the main menu with taps and soft keys. The tests share one run of
 * the game (a start costs seconds): each begins and ends on the main menu; after a failure
 * the next test starts the game again.
 */
public class MenuTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static Emu emu;

    @Before public void onMainMenu() throws Exception {
        // The running game is reused only if it is alive and on the main menu (screen 50, menu 0).
        // Anything else gets a new game in a new folder, so it starts with no saved records.
        if (emu != null && !emu.ended() && emu.num("screenState") == 50 && emu.num("menuId") == 0) return;
        stop();
        emu = Emu.start(new File(tmp.newFolder(), "rms"));
        emu.toMainMenu();
    }

    @AfterClass public static void stop() throws Exception {
        if (emu != null) emu.stop();
        emu = null;
    }

    /** Taps the row showing menu text id item and waits for menu next. */
    private void open(int item, int next) throws Exception {
        emu.tapItem(item);
        emu.waitMenu(next);
    }

    /** The right soft key ('back'), then waits for menu next. */
    private void back(int next) throws Exception {
        emu.key(Emu.SOFT_RIGHT);
        emu.waitMenu(next);
    }

    private void waitScreen(int screen) throws Exception {
        // acceptingInput is checked as well as the screen, so the test acts only once the screen
        // takes input.
        emu.waitFor("screen " + screen, 5000, () -> emu.num("screenState") == screen && emu.num("acceptingInput") == 1);
    }

    private int row(int i) throws Exception {
        // itemValues may be longer than the rows shown: only the first menuRows entries are rows.
        return ((int[]) emu.get("itemValues"))[i];
    }

    /** Best stage, stage scores and award counters, as the game saves them. */
    private String progress() throws Exception {
        // The three parts are joined into one string, so a single assertEquals compares all the
        // saved progress.
        return emu.num("stagesCleared") + Arrays.toString((int[]) emu.get("scoreTable"))
                + Arrays.toString((int[]) emu.get("awardStats"));
    }

    /** Progress as a played game leaves it: a stage started (an award counter) and quit. */
    private String playProgress() throws Exception {
        emu.startFirstStage();
        emu.quitStage();
        // Starting a stage counts in award counter 1, so the progress is no longer all zero.
        assertTrue(((int[]) emu.get("awardStats"))[1] > 0);
        return progress();
    }

    @Test public void soundOptionSwitchesTheMusicOffAndOn() throws Exception {
        open(5, 3);
        open(16, 4);
        int volume = emu.num("volume");
        // its one row shows the music's state: 22 "Music: On", 23 "Music: Off"
        assertEquals(volume > 0 ? 22 : 23, row(0));
        for (int i = 0; i < 2; i++) {
            emu.tapRow(0);
            // The first tap flips the volume and the second restores it: 0 becomes 100 and goes
            // back to 0.
            int expected = i == 0 ? 100 - volume : volume;
            emu.waitFor("volume " + expected + " on its row", 2000, () -> emu.num("volume") == expected && row(0) == (expected > 0 ? 22 : 23));
        }
        back(3);
        back(0);
    }

    @Test public void languageOptionChangesAllTexts() throws Exception {
        String[] tables = {"menuText", "miscText", "helpText", "dialogueText", "creditsText", "awardText"};
        String[][] english = new String[tables.length][];
        // The English tables are kept so they can be compared with the Italian ones after the
        // switch.
        for (int i = 0; i < tables.length; i++) english[i] = (String[]) emu.get(tables[i]);
        open(5, 3);
        open(17, 12);
        // There are two rows, English and Italiano.
        assertEquals(2, emu.num("menuRows"));
        emu.tapRow(1);
        // The language loads, then the game returns to the options menu (3).
        emu.waitFor("Italian", 3000, () -> emu.num("GameScreen.langIndex") == 1);
        emu.waitMenu(3);
        assertEquals("it", emu.get("localePrefix"));
        for (int i = 0; i < tables.length; i++) {
            String[] italian = (String[]) emu.get(tables[i]);
            assertEquals(tables[i], english[i].length, italian.length);
            // The tables have the same length but different contents: every table is reloaded, not
            // just the menu.
            assertFalse(tables[i], Arrays.equals(english[i], italian));
        }
        assertEquals("Opzioni", emu.text("menuText", emu.num("titleIndex")));
        assertTrue(emu.text("helpText", 0).contains("Versione 1.0.0"));
        // Back to English, since the later tests in this shared game compare English texts.
        open(17, 12);
        emu.tapRow(0);
        emu.waitFor("English", 3000, () -> emu.num("GameScreen.langIndex") == 0);
        emu.waitMenu(3);
        assertEquals("Options", emu.text("menuText", emu.num("titleIndex")));
        back(0);
    }

    @Test public void resetProgressAsksThenErasesIt() throws Exception {
        playProgress();
        open(5, 3);
        open(18, 9);
        assertEquals(emu.text("menuText", 42), emu.get("messageText"));
        // Row 0 is "Yes". It erases the progress and goes straight back to the main menu.
        open(0, 0);
        // After the erase there are 0 stages cleared, and all 12 stage scores and 9 award counters
        // are 0.
        assertEquals(0 + Arrays.toString(new int[12]) + Arrays.toString(new int[9]), progress());
    }

    @Test public void resetProgressNoKeepsIt() throws Exception {
        String before = playProgress();
        open(5, 3);
        open(18, 9);
        // "No" leaves the progress as it is and returns to the options menu (3), not the main
        // menu.
        open(1, 3);
        assertEquals(before, progress());
        back(0);
    }

    @Test public void helpRowsOpenTheirPagesAndTheSliderScrollsThem() throws Exception {
        open(3, 2);
        // The four help rows open texts 2 to 5, in row order.
        for (int i = 0; i < 4; i++) {
            emu.tapRow(i);
            waitScreen(51);
            assertEquals(2 + i, emu.num("textId"));
            back(2);
        }
        // Text id 14 is the Items page, the one long enough to scroll.
        emu.tapItem(14);
        waitScreen(51);
        // This is the furthest scroll position, where the page's bottom meets the panel's.
        int end = emu.num("textHeight") - emu.num("viewHeight");
        assertTrue("the Items page is longer than its panel", end > 0);
        assertEquals(0, emu.num("scrollPos"));
        // The +4 puts the touch inside the knob. Dragging it down by sliderLen takes it to the
        // slider's end.
        int x = emu.num("sliderX") + 4, y = emu.num("sliderY") + 4, y2 = y + emu.num("sliderLen");
        emu.touch(x, y);
        emu.move(x, y2);
        emu.lift(x, y2);
        emu.waitFor("the page's end", 2000, () -> emu.num("scrollPos") == end);
        back(2);
        back(0);
    }

    @Test public void aboutShowsTheJadVersion() throws Exception {
        emu.tapItem(6);
        waitScreen(51);
        assertEquals(0, emu.num("textId"));
        assertTrue((String) emu.get("text"), ((String) emu.get("text")).contains("Version 1.0.0"));
        back(0);
    }

    @Test public void awardsBrowseAllNineWithTheLockedOnesTinted() throws Exception {
        browseAwards(true); // a new player has won none: all nine are drawn black
        for (char c : "1979".toCharArray()) emu.key(c);
        emu.waitFor("the cheats row", 3000, () -> emu.num("optionOn") == 1);
        emu.waitMenu(0);
        open(7, 11);
        emu.tapItem(29); // Unlock all: on
        // cheatValues[3] holds "Unlock all".
        emu.waitFor("all unlocked", 2000, () -> ((int[]) emu.get("cheatValues"))[3] == 1);
        back(0);
        browseAwards(false); // shown as won
        stop(); // the cheats stay on: the next test starts a new game
    }

    private void browseAwards(boolean locked) throws Exception {
        emu.tapItem(4);
        waitScreen(52);
        // The count stays 0/9 even with "Unlock all" on.
        assertEquals("Awards 0/9", emu.get("overrideText"));
        // the slider's knob picks the award: straight to its end (award 8), then up one by one;
        // the picture (142 x 142) is centred 31 px below the panel's top
        int x = emu.num("sliderX") + 4, y = emu.num("sliderY") + 4, len = emu.num("sliderLen");
        // The sample point is 50 px left of the text's centre line, 20 px into the picture.
        int px = emu.num("panelX") + 8 + (emu.num("textW") >> 1) - 50, py = emu.num("panelY") + 31 + 20;
        emu.touch(x, y);
        for (int i = 8; i >= 0; i--) {
            int award = i;
            // The slider is split into nine equal parts, and a knob at (2i + 1) / 18 of its length
            // sits mid-part i. With len 180, award 3 is at 70.
            emu.move(x, y + (i == 8 ? len : (2 * i + 1) * len / 18));
            emu.waitFor("award " + i, 2000, () -> emu.num("awardIndex") == award);
            // The game runs two ticks on the new award before "locked" is read.
            emu.ticks(2);
            assertEquals("award " + i + " locked", locked, emu.num("locked") == 1);
            // A black pixel (RGB 0) at the sample point means the picture is drawn tinted.
            emu.waitFor("award " + i + (locked ? " tinted" : " in colour"), 2000, () -> locked == ((emu.shot().getRGB(px, py) & 0xffffff) == 0));
        }
        emu.lift(x, y);
        back(0);
    }

    @Test public void levelSelectShowsZonesAndStagesWithTheirPanel() throws Exception {
        // a new player: only zone 1 stage 1 is open
        open(2, 5);
        assertEquals(3, emu.num("menuRows"));
        // a tap selects a zone and shows its panel; zone 2 is locked and does not open
        for (int i = 0; i < 2; i++) emu.fingerTapRow(1);
        assertEquals(1, emu.num("zone"));
        assertEquals(1, emu.num("locked"));
        assertEquals(5, emu.num("menuId"));
        // zone 1 is open: the next tap opens its stages
        emu.fingerTapRow(0);
        assertEquals(0, emu.num("zone"));
        assertEquals(0, emu.num("locked"));
        // A second tap on the selected, open zone opens its stages (menu 6).
        emu.fingerTapRow(0);
        emu.waitMenu(6);
        // Zone 1 has four stage rows.
        assertEquals(4, emu.num("menuRows"));
        emu.fingerTapRow(0);
        assertEquals(0, emu.num("stage"));
        assertEquals(0, emu.num("locked"));
        assertEquals(6, emu.num("menuId"));
        back(5);
        back(0);
    }

    @Test public void typing1979AddsTheCheatsWhoseLastRowPlaysTheCredits() throws Exception {
        // The cheats row (text id 7) is not there before the code is typed.
        assertFalse(Arrays.toString((int[]) emu.get("itemValues")).contains("7"));
        for (char c : "1979".toCharArray()) emu.key(c);
        emu.waitFor("the cheats row", 3000, () -> emu.num("optionOn") == 1);
        emu.waitMenu(0);
        open(7, 11);
        assertEquals(7, emu.num("menuRows"));
        emu.key(Emu.RIGHT); // no row chosen yet: the value keys change nothing
        emu.key(Emu.LEFT);
        // Row 6, the last cheat row, plays the credits on screen 61.
        emu.tapRow(6);
        waitScreen(61);
        emu.waitFor("the first credit line", 3000, () -> emu.text("creditsText", 0).equals(emu.get("messageText")));
        back(0);
    }
}
