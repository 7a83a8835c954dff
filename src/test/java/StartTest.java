import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Emu emu;

    @After public void stop() throws Exception {
        if (emu != null) emu.stop();
    }

    @Test public void midletStartsFullScreenOnItsStartUpScreen() throws Exception {
        emu = Emu.start(new File(tmp.getRoot(), "rms"));
        emu.waitFor("the game screen", 5000, () -> emu.game() != null && emu.game().getClass().getName().equals("GameScreen"));
        assertEquals(240, emu.current().getWidth());
        assertEquals(400, emu.current().getHeight());
        // the start-up screen (92) loads, then a first start asks for the language (menu 13)
        emu.waitFor("the language menu", 5000, () -> emu.num("screenState") == 50 && emu.num("itemCount") == 13);
        emu.toMainMenu();
    }
}
