/*
 * Starts the game under Emu with a fresh record store in a temporary folder, then checks the two
 * main menu rows that end it: exit asks first, and the catalog row passes the JAD's catalog URL to
 * the platform. The After method stops whatever a test started, even after a failure.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The main menu rows that end the game. */
public class ExitTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Emu emu;

    @After public void stop() throws Exception {
        if (emu != null) emu.stop();
    }

    @Test public void exitAsksThenQuits() throws Exception {
        emu = Emu.start(new File(tmp.getRoot(), "rms"));
        emu.toMainMenu();
        // no "More games" without the JAD's catalog URL, no "Cheats" before the code is typed
        assertEquals("[2, 3, 4, 5, 6, 8]", Arrays.toString(Arrays.copyOf((int[]) emu.get("itemValues"), emu.num("menuRows"))));
        emu.tapItem(8);
        emu.waitMenu(8);
        assertEquals(emu.text("menuText", 41), emu.get("messageText"));
        emu.tapItem(1); // No
        // No brings back the main menu (menu 0) without ending the game.
        emu.waitMenu(0);
        emu.tapItem(8);
        emu.waitMenu(8);
        emu.tapItem(0); // Yes
        emu.waitFor("the MIDlet's end", 5000, emu::ended);
    }

    @Test public void moreGamesHandsTheCatalogUrlToThePlatformAndEnds() throws Exception {
        // The extra JAD attribute is what makes the row with text 46 appear.
        emu = Emu.start(new File(tmp.getRoot(), "rms"), "UNITYGAMECATALOGURL: http://localhost/games");
        emu.toMainMenu();
        emu.tapItem(46);
        emu.waitFor("the MIDlet's end", 5000, emu::ended);
        assertEquals("http://localhost/games", emu.platformUrl);
    }
}
