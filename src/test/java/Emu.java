import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator 2.0.4 without a window, and plays it with keys and taps.
 * The MIDlet's classes are loaded by MicroEmulator's own MIDlet class loader (as in the game
 * window: it routes the game's resource reads to the MIDlet's jar), so the test reads the
 * game's state by name through reflection.
 */
public class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The record store folder: the same folder on a second start keeps the saved progress. */
    public final File rms;
    /** The last URL the MIDlet handed to the platform (platformRequest). */
    public volatile String platformUrl;
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final J2SEInputMethod input = new J2SEInputMethod();

    private Emu(File rms) {
        this.rms = rms;
    }

    /** Starts Main with a JAD holding the game's attributes plus extra "Name: value" lines. */
    public static Emu start(File rms, String... jadLines) throws Exception {
        final Emu emu = new Emu(rms);
        rms.mkdirs();
        File jad = new File(rms.getParentFile(), rms.getName() + ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Touch Action\nMIDlet-Vendor: Touch Action Developers\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Touch Action,,Main\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        for (String line : jadLines) w.write(line + "\n");
        w.close();
        final J2SEFontManager fonts = new J2SEFontManager();
        final J2SEDeviceDisplay[] deviceDisplay = new J2SEDeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return emu.display; }
            public InputMethod getDeviceInputMethod() { return emu.input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream("/" + name); }
            public boolean platformRequest(String url) { emu.platformUrl = url; return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        common.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return emu.rms; }
        });
        common.initParams(new java.util.ArrayList<String>(Arrays.asList("--quiet", "--resizableDevice", "240", "400",
                "--propertiesjad", jad.getPath(), "Main")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        emu.waitFor("the game screen", 10000, () -> emu.current() != null && emu.current().getClass().getName().equals("GameScreen"));
        return emu;
    }

    public static DisplayAccess access() {
        org.microemu.MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        return midlet == null ? null : midlet.getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess access = access();
        return access == null ? null : access.getCurrent();
    }

    /** The game's canvas (GameScreen), once it is the current screen. */
    public Object game() {
        return current();
    }

    /** The value of a field of the game's canvas, or a static field of the named game class; "Actor.player.x" follows fields. */
    public Object get(String name) throws Exception {
        Object game = game();
        String[] path = name.split("\\.");
        boolean cls = Character.isUpperCase(path[0].charAt(0));
        Object v = field(game, cls ? game.getClass().getClassLoader().loadClass(path[0]) : game.getClass(), path[cls ? 1 : 0]);
        for (int i = cls ? 2 : 1; i < path.length && v != null; i++) v = field(v, v.getClass(), path[i]);
        return v;
    }

    /** A field of the object (or a static one) declared in c or a superclass. */
    private static Object field(Object o, Class<?> c, String field) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    public int num(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** Waits for the emulator's event thread to run what was queued, and the repaint after it. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            access().getDisplay().callSerially(latch::countDown);
            latch.await(5, TimeUnit.SECONDS);
        }
    }

    public void press(int code) throws InterruptedException {
        access().keyPressed(code);
        settle();
    }

    public void release(int code) throws InterruptedException {
        access().keyReleased(code);
        settle();
    }

    /** A key pressed and released, with a game tick between. */
    public void key(int code) throws InterruptedException {
        press(code);
        Thread.sleep(100);
        release(code);
    }

    public void tap(int x, int y) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.pointerPressed(x, y);
        settle();
        Thread.sleep(100);
        im.pointerReleased(x, y);
        settle();
    }

    /** Taps row i of the menu on screen. */
    public void tapRow(int i) throws Exception {
        tap(40, num("listY") + 8 + 18 * i);
    }

    /** Waits for menu id to be on screen. */
    public void waitMenu(int menu) throws Exception {
        Check ready = () -> num("screenState") == 50 && num("itemCount") == menu && num("scrollWait") == 0 && num("acceptingInput") == 1;
        waitFor("menu " + menu, 8000, ready);
        Thread.sleep(120); // a tick later, in case it was caught half set up
        waitFor("menu " + menu, 8000, ready);
    }

    /** From a start: English (asked on a first start only), past the title, music off, to the main menu (menu 0). */
    public void toMainMenu() throws Exception {
        waitFor("the language menu or the title", 20000, () -> num("screenState") == 91
                || (num("screenState") == 50 && num("itemCount") == 13 && num("scrollWait") == 0));
        if (num("screenState") == 50) {
            Thread.sleep(200);
            tapRow(0);
        }
        waitFor("the title", 15000, () -> num("screenState") == 91);
        tap(120, 200);
        waitMenu(10);
        tapRow(1);
        waitMenu(0);
    }

    /** A finger put down (down) or lifted at (x, y): a touch held on the screen. */
    public void touch(int x, int y, boolean down) throws InterruptedException {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        if (down) im.pointerPressed(x, y);
        else im.pointerReleased(x, y);
        settle();
    }

    /**
     * From the main menu: sets the cheat menu's start room and its toggles unlock all, endless lives, free bombs
     * (typing 1 9 7 9 first adds the menu), back to the main menu. Does nothing when they are so already.
     */
    public void cheats(int room, boolean unlock, boolean lives, boolean bombs) throws Exception {
        int[] want = {room, unlock ? 1 : 0, lives ? 1 : 0, bombs ? 1 : 0};
        int[] levels = (int[]) get("upgradeLevels");
        if (levels[2] == want[0] && levels[3] == want[1] && levels[4] == want[2] && levels[5] == want[3]) return;
        if (num("optionOn") == 0) {
            for (char c : "1979".toCharArray()) key(c);
            waitMenu(0);
        }
        int[] items = (int[]) get("itemValues");
        int row = 0;
        while (items[row] != 7) row++;
        tapRow(row);
        waitMenu(11);
        for (int r = 3; r <= 5; r++) {
            final int cheat = r;
            if (levels[r] != want[r - 2]) tapRow(r);
            waitFor("cheat row " + r, 3000, () -> ((int[]) get("upgradeLevels"))[cheat] == want[cheat - 2]);
        }
        tapRow(2);
        while (levels[2] != room) {
            int before = levels[2];
            key(before < room ? RIGHT : LEFT);
            waitFor("the start room", 3000, () -> levels[2] != before);
        }
        key(SOFT_RIGHT);
        waitMenu(0);
    }

    /** Back to the main menu from play (pause, quit the stage) or from another menu. */
    public void backToMainMenu() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (!(num("screenState") == 50 && num("itemCount") == 0 && num("hasFast") == 0)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out going back to the main menu");
            int state = num("screenState"), menu = num("itemCount");
            if (state == 0 && num("acceptingInput") == 1) key(SOFT_RIGHT);
            else if (state == 60 || state == 3) key(FIRE);
            else if (state == 52 || state == 51) key(SOFT_RIGHT);
            else if (state == 50 && num("scrollWait") == 0 && num("acceptingInput") == 1) {
                if (menu == 1) tapRow(2);          // pause: quit stage
                else if (menu == 7) tapRow(0);     // quit stage? yes
                else if (menu == 0) tapRow(0);     // continue the stage left behind, to quit it
                else key(SOFT_RIGHT);
            }
            Thread.sleep(250);
        }
        waitMenu(0);
    }

    /** From the main menu: Play, the zone, the stage, past the cutscene, to the stage intro or play. */
    public void startStage(int zone, int stage) throws Exception {
        tapRow(0);
        waitMenu(5);
        // a row is chosen by a tap, and confirmed by two more (the first release after the refresh is lost)
        for (int i = 0; i < 8 && num("itemCount") == 5; i++) {
            tapRow(zone);
            Thread.sleep(200);
        }
        waitMenu(6);
        for (int i = 0; i < 8 && num("screenState") == 50; i++) {
            tapRow(stage);
            Thread.sleep(200);
        }
        waitFor("the stage", 5000, () -> num("screenState") != 50);
        long end = System.currentTimeMillis() + 30000;
        while (num("screenState") == 60 && System.currentTimeMillis() < end) {
            key(FIRE);
            Thread.sleep(200);
        }
    }

    /** Waits for the player to have landed in room `room` of the stage being played. */
    public void waitLanded(int room) throws Exception {
        waitFor("landing in room " + room, 15000, () -> num("screenState") == 0 && num("visitCount") == room
                && num("Actor.player.mode") != 3 && num("Actor.player.mode") != -1);
    }

    /** The player's position in world units (a room cell is 256 x 192). */
    public int[] player() throws Exception {
        return new int[] {num("Actor.player.x"), num("Actor.player.y")};
    }

    /** The live actors of the kind, each as {x, y}. */
    public java.util.List<int[]> actors(int kind) throws Exception {
        java.util.List<int[]> found = new java.util.ArrayList<int[]>();
        Object[] list = (Object[]) get("Actor.list");
        for (int i = num("Actor.listCount"); --i >= 0;) {
            Object a = list[i];
            Class<?> c = a.getClass();
            if ((Integer) field(a, c, "kindId") == kind && !(Boolean) field(a, c, "dead") && !(Boolean) field(a, c, "remove"))
                found.add(new int[] {(Integer) field(a, c, "x"), (Integer) field(a, c, "y")});
        }
        return found;
    }

    /** Holds the arrow keys until the player stands within 24 units of (x, y) on both axes, or the time is up. */
    public void walkTo(int x, int y, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0; // bit k: the key with code -k (1 up, 2 down, 3 left, 4 right) is down
        while (System.currentTimeMillis() < end && num("screenState") == 0) {
            int[] p = player();
            int keys = (p[0] < x - 24 ? 1 << 4 : p[0] > x + 24 ? 1 << 3 : 0) | (p[1] < y - 24 ? 1 << 2 : p[1] > y + 24 ? 1 << 1 : 0);
            for (int k = 1; k <= 4; k++)
                if (((held ^ keys) & 1 << k) != 0) {
                    if ((keys & 1 << k) != 0) access().keyPressed(-k);
                    else access().keyReleased(-k);
                }
            held = keys;
            if (keys == 0) break;
            Thread.sleep(20);
        }
        for (int k = 1; k <= 4; k++)
            if ((held & 1 << k) != 0) access().keyReleased(-k);
        settle();
    }

    /** Polls the condition until it holds; fails the test after the time limit. */
    public void waitFor(String what, long millis, Check cond) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!cond.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** What the display shows now. */
    public BufferedImage shot() throws InterruptedException {
        settle();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** Ends the MIDlet (destroyApp) and the emulator's timer thread. */
    public void stop() throws Exception {
        Displayable game = current();
        Thread loop = game != null && game.getClass().getName().equals("GameScreen") ? (Thread) get("loopThread") : null;
        Common.dispose();
        // the game's loop saves and ends the MIDlet once destroyApp stops it: let it finish before a next start
        if (loop != null) loop.join(10000);
        Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
        f.setAccessible(true);
        ((java.util.Timer) f.get(input)).cancel();
    }

}
