import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Emu emu;

    @After public void stop() throws Exception {
        // emu stays null when Emu.start throws, so only a started game is stopped.
        if (emu != null) emu.stop();
    }

    @Test public void midletStartsFullScreenOnItsStartUpScreen() throws Exception {
        emu = Emu.start(new File(tmp.getRoot(), "rms"));
        // This waits until the displayable shown is the GameScreen.
        emu.waitFor("the game screen", 5000, () -> emu.game() != null && emu.game().getClass().getName().equals("GameScreen"));
        // Full screen is 240 x 400.
        assertEquals(240, emu.current().getWidth());
        assertEquals(400, emu.current().getHeight());
        // the start-up screen (92) loads, then a first start asks for the language (menu 13)
        emu.waitFor("the language menu", 20000, () -> emu.num("screenState") == 50 && emu.num("menuId") == 13);
        emu.toMainMenu();
    }

    private static int rgb(BufferedImage shot, int x, int y) {
        return shot.getRGB(x, y) & 0xffffff;
    }

    @Test public void splashPicturesThenTheTitleAskForAKey() throws Exception {
        emu = Emu.start(new File(tmp.getRoot(), "rms"), "default-lang: 0"); // the JAD's language: none asked
        // splash 0 and 1 (90): a picture centred on its background, each for 3 s
        int[][] splash = {{0xcbde34, 0x2a3a10}, {0xffffff, 0x802020}};
        for (int i = 0; i < 2; i++) {
            int index = i;
            emu.waitFor("splash " + i + " painted", 8000, () -> {
                // splashIndex is checked too, so splash 0 is not taken for splash 1.
                if (emu.num("screenState") != 90 || emu.num("splashIndex") != index) return false;
                BufferedImage shot = emu.shot();
                return rgb(shot, 5, 5) == splash[index][0] && rgb(shot, 120, 200) == splash[index][1];
            });
        }
        // the title (91) blinks "Press any key" at its centre
        emu.waitFor("the title", 8000, () -> emu.num("screenState") == 91 && "Press any key".equals(emu.get("messageText")));
        emu.waitFor("the blinking text", 3000, () -> {
            BufferedImage shot = emu.shot();
            // A white pixel along row 200 means the text is in its shown phase. The title
            // background is checked at (5, 5).
            for (int x = 70; x < 170; x++) if (rgb(shot, x, 200) == 0xffffff) return rgb(shot, 5, 5) == 0x203060;
            return false;
        });
        // A tap anywhere on the screen counts as the key.
        emu.tap(120, 300);
        emu.waitMenu(10);
        // the cheat code typed here adds the cheats, and the main menu still waits for the loading
        for (char c : "1979".toCharArray()) emu.key(c);
        // The menu is still 10 after the code is typed.
        emu.waitMenu(10);
        emu.tapRow(1);
        emu.waitMenu(0);
        // optionOn 1 means the cheats row has been added.
        assertEquals(1, emu.num("optionOn"));
    }

    @Test public void firstStartAsksTheLanguageThenSound() throws Exception {
        emu = Emu.start(new File(tmp.getRoot(), "rms"));
        emu.waitMenu(13);
        // The first start lists the languages, each in its own language.
        assertEquals("[English, Italiano]", Arrays.toString((String[]) emu.get("strings")));
        emu.tapRow(1);
        // the splashes, then the Italian title picture and text
        emu.waitFor("the Italian title", 15000, () -> emu.num("screenState") == 91
                && "Premi un tasto".equals(emu.get("messageText")) && rgb(emu.shot(), 5, 5) == 0x206040);
        assertEquals(1, emu.num("GameScreen.langIndex"));
        emu.tap(120, 300);
        emu.waitMenu(10);
        assertEquals("Vuoi la musica?", emu.text("menuText", emu.num("titleIndex")));
        // Row 1 is "No": the music is off (volume 0).
        emu.tapRow(1);
        emu.waitMenu(0);
        assertEquals(0, emu.num("volume"));
        assertEquals("Gioca", emu.text("menuText", 2));
    }

    @Test public void progressAndSettingsSurviveARestart() throws Exception {
        File rms = new File(tmp.getRoot(), "rms");
        emu = Emu.start(rms);
        emu.toMainMenu(); // English, music off
        emu.tapItem(5);
        emu.waitMenu(3);
        emu.tapItem(17);
        emu.waitMenu(12);
        emu.tapRow(1); // Italiano
        emu.waitMenu(3);
        // progress as play leaves it: a stage started (an award counter), then quit
        emu.key(Emu.SOFT_RIGHT);
        emu.waitMenu(0);
        emu.startFirstStage();
        emu.quitStage();
        emu.stop(); // the game saves as it ends

        emu = Emu.start(rms);
        emu.waitFor("the first splash", 8000, () -> {
            // This fails at once if the language menu (screen 50) shows before the first splash.
            assertFalse("asks the language again", emu.num("screenState") == 50);
            return emu.num("screenState") == 90;
        });
        assertEquals("it", emu.get("localePrefix"));
        assertEquals(0, emu.num("volume"));
        // One stage start was counted and saved.
        assertEquals(1, ((int[]) emu.get("awardStats"))[1]);
        // the music question comes at every start
        emu.waitFor("the title", 15000, () -> emu.num("screenState") == 91);
        emu.tap(120, 300);
        emu.waitMenu(10);
        assertEquals("Vuoi la musica?", emu.text("menuText", emu.num("titleIndex")));
    }
}
