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
        emu.waitFor("the game screen", 5000, () -> emu.current() instanceof GameScreen);
        GameScreen game = emu.game();
        assertEquals(240, game.getWidth());
        assertEquals(400, game.getHeight());
        assertEquals(92, game.screenState);
    }
}
