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
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real MIDlet in MicroEmulator 2.0.4 without a window, and plays it with keys and taps.
 * The MIDlet's classes are loaded by MicroEmulator's own MIDlet class loader (as in the game
 * window: it routes the game's resource reads to the MIDlet's jar), so the test reads the
 * game's state by name through reflection. As a JUnit rule (onMainMenu) it starts the game on its
 * main menu, in a record store of its own, and stops it after.
 */
public class Emu extends ExternalResource {
    /**
     * These are the negative MIDP key codes the emulator passes on, and walkTo relies on code -k
     * for k = 1..4.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The record store folder: the same folder on a second start keeps the saved progress. */
    public File rms;
    /** The last URL the MIDlet handed to the platform (platformRequest). */
    public volatile String platformUrl;
    private NoUiDisplayComponent display;
    private J2SEInputMethod input;
    /** The game's loop: it saves, then ends the MIDlet (and the emulator shows its launcher) as it ends. */
    private Thread gameThread;

    /** The temporary folder of the rule's record store. */
    private TemporaryFolder tmp;

    private Emu(File rms) {
        this.rms = rms;
    }

    /** Starts Main with a JAD holding the game's attributes plus extra "Name: value" lines. */
    public static Emu start(File rms, String... jadLines) throws Exception {
        Emu emu = new Emu(rms);
        emu.launch(jadLines);
        return emu;
    }

    /**
     * The game on its main menu, in a record store of its own: for each test as a @Rule, or shared by
     * the tests of a class as a @ClassRule.
     */
    public static Emu onMainMenu() {
        // rms stays null until before() creates the temporary folder.
        Emu emu = new Emu(null);
        emu.tmp = new TemporaryFolder();
        return emu;
    }

    protected void before() throws Throwable {
        tmp.create();
        rms = new File(tmp.getRoot(), "rms");
        // If before() throws, JUnit's ExternalResource does not call after(), so the game is
        // stopped and the folder deleted here.
        try {
            launch();
            toMainMenu();
        } catch (Throwable t) {
            after();
            throw t;
        }
    }

    protected void after() {
        try {
            // gameThread is null when launch failed before the game screen appeared, and there is
            // nothing to join then.
            if (gameThread != null) stop();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            // The folder is deleted even when stop() throws.
            tmp.delete();
        }
    }

    /** Starts Main, as start does, or again after stop on the same record store. */
    public void launch(String... jadLines) throws Exception {
        final Emu emu = this;
        display = new NoUiDisplayComponent();
        input = new J2SEInputMethod();
        // This is cleared first, so a launch that fails never leaves a previous run's thread for
        // after() to join.
        gameThread = null;
        rms.mkdirs();
        // The JAD sits beside the record store folder and is named after it, for example rms and
        // rms.jad.
        File jad = new File(rms.getParentFile(), rms.getName() + ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Touch Action\nMIDlet-Vendor: Touch Action Developers\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-1: Touch Action,,Main\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        for (String line : jadLines) w.write(line + "\n");
        w.close();
        final J2SEFontManager fonts = new J2SEFontManager();
        // A one-element array is used because the display is built from the context, and the
        // context must return that display.
        final J2SEDeviceDisplay[] deviceDisplay = new J2SEDeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return emu.display; }
            public InputMethod getDeviceInputMethod() { return emu.input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are read from the root of the test class path.
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream("/" + name); }
            // The URL is kept for tests to read. Returning false means, under MIDP, that the
            // MIDlet is not asked to exit before the request.
            public boolean platformRequest(String url) { emu.platformUrl = url; return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        common.setRecordStoreManager(new FileRecordStoreManager() {
            // Record stores go to this emulator's own folder, so runs with different folders never
            // share saved progress.
            protected File getSuiteFolder() { return emu.rms; }
        });
        // The device is 240 x 400, and every tap coordinate in the tests assumes this size.
        common.initParams(new java.util.ArrayList<String>(Arrays.asList("--quiet", "--resizableDevice", "240", "400",
                "--propertiesjad", jad.getPath(), "Main")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        // Until GameScreen is current, the check throws and counts as not holding. The loop thread
        // is captured inside the check.
        emu.waitFor("the game screen", 10000, () -> emu.current().getClass().getName().equals("GameScreen")
                && (emu.gameThread = (Thread) emu.get("loopThread")) != null);
    }

    public static DisplayAccess access() {
        org.microemu.MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // This is null before a MIDlet runs or after it has ended.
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
        // A capitalised first segment names a game class, loaded through the game's class loader
        // because the test's own loader does not hold the MIDlet's classes. For example,
        // "Actor.player.x" reads static Actor.player, then its x, while "zone" reads a field of
        // the canvas.
        boolean cls = Character.isUpperCase(path[0].charAt(0));
        Object v = field(game, cls ? game.getClass().getClassLoader().loadClass(path[0]) : game.getClass(), path[cls ? 1 : 0]);
        // A null along the path stops the walk and is returned as is.
        for (int i = cls ? 2 : 1; i < path.length && v != null; i++) v = field(v, v.getClass(), path[i]);
        return v;
    }

    /** A field of the object (or a static one) declared in c or a superclass. */
    private static Object field(Object o, Class<?> c, String field) throws Exception {
        // The most derived declaration wins, so a field declared in a subclass hides one of the
        // same name higher up.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                // For a static field, Field.get ignores o.
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    public int num(String name) throws Exception {
        Object v = get(name);
        // Booleans read as 1 or 0. A null or any other type throws, which waitFor treats as not
        // holding yet.
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    /** Waits for the emulator's event thread to run what was queued, and the repaint after it. */
    public void settle() throws InterruptedException {
        // Two round trips are made: the first runs the queued events, the second the repaint they
        // queued. A wait that times out after 5 s goes on without failing.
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

    /**
     * A key pressed and released, with a game tick between; then waits (up to 1 s) for the game to
     * take the press, so that two keys never reach the same tick (a tick reads them in mask order).
     */
    public void key(int code) throws InterruptedException {
        press(code);
        Thread.sleep(100);
        release(code);
        // This waits at most 50 x 20 ms = 1 s. When pressedKeys cannot be read it counts as 0, and
        // the wait ends at once.
        for (int i = 0; i < 50 && pressed() != 0; i++) Thread.sleep(20);
    }

    private int pressed() {
        try {
            return num("pressedKeys");
        } catch (Exception e) {
            return 0;
        }
    }

    /** Puts a finger down at (x, y) and holds it a tick. */
    public void touch(int x, int y) throws InterruptedException {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).pointerPressed(x, y);
        settle();
        Thread.sleep(100);
    }

    /** Moves the finger that is down to (x, y) and holds it there a tick. */
    public void move(int x, int y) throws InterruptedException {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).pointerDragged(x, y);
        settle();
        Thread.sleep(100);
    }

    /** Lifts the finger at (x, y). */
    public void lift(int x, int y) throws InterruptedException {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).pointerReleased(x, y);
        settle();
    }

    public void tap(int x, int y) throws InterruptedException {
        touch(x, y);
        lift(x, y);
        // a tap right after would clear the release before a game tick reads it
        for (int i = 0; i < 50 && releasePending(); i++) Thread.sleep(20);
    }

    private boolean releasePending() {
        try {
            for (Object slot : (Object[]) get("slots")) if ((Boolean) field(slot, "released")) return true;
        } catch (Exception e) {
            // not on the game screen
        }
        return false;
    }

    /** Taps row i of the menu on screen. */
    public void tapRow(int i) throws Exception {
        // Row i is tapped at listY + 8 + 18 * i, for example row 2 with listY 100 at y = 144.
        tap(40, num("listY") + 8 + 18 * i);
    }

    /** Taps row i as a finger does: down until the game has selected the row, a slight move, the
     * lift (a mouse click does not move). The level select draws a selected row anew under the
     * finger: only the move presses the new row, so that its lift counts. */
    public void fingerTapRow(int i) throws Exception {
        int y = num("listY") + 8 + 18 * i;
        touch(40, y);
        waitFor("row " + i + " selected", 2000, () -> num("cursor") == i);
        settle();
        // A 1 pixel drag is enough to count as a move, unlike a mouse click.
        move(41, y);
        lift(41, y);
        ticks(2);
    }

    /** Waits for the game's loop to start n more ticks (2: one whole tick ran since the call). */
    public void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // timestamp changes once per tick, so n = 2 guarantees a whole tick between the call
            // and the return.
            long t = (Long) get("timestamp");
            waitFor("a game tick", 5000, () -> (Long) get("timestamp") != t);
        }
    }

    /** Taps the row of the menu on screen that shows menu text id item. */
    public void tapItem(int item) throws Exception {
        int row = rowOf(item);
        if (row < 0) throw new AssertionError("menu " + num("menuId") + " has no row " + item);
        tapRow(row);
    }

    /** Text id of one of the game's text tables (menuText, miscText, helpText, ...). */
    public String text(String table, int id) throws Exception {
        return ((String[]) get(table))[id];
    }

    /** True once the MIDlet has ended (notifyDestroyed): the game canvas is no longer shown. */
    public boolean ended() {
        Displayable d = MIDletBridge.getMIDletAccess() == null ? null : current();
        return d == null || !d.getClass().getName().equals("GameScreen");
    }

    /** From the main menu: zone 1 stage 1 through the level select, its cutscene skipped with the
     * left soft key, until the player can play (screen 0). */
    public void startFirstStage() throws Exception {
        tapItem(2);
        waitMenu(5);
        // Each row takes two finger taps: the first selects it, the second opens it.
        for (int i = 0; i < 2; i++) fingerTapRow(0); // zone 1: select, open
        waitMenu(6);
        for (int i = 0; i < 2; i++) fingerTapRow(0); // stage 1: select, start
        waitFor("the cutscene", 5000, () -> num("screenState") == 60 && num("acceptingInput") == 1);
        key(SOFT_LEFT);
        waitFor("the stage", 10000, () -> num("screenState") == 0 && num("acceptingInput") == 1);
    }

    /** The pause soft key, the pause menu's Quit stage and its Yes: back on the main menu. */
    public void quitStage() throws Exception {
        waitFor("play to take input", 5000, () -> num("acceptingInput") == 1);
        key(SOFT_RIGHT);
        waitMenu(1);
        tapItem(10);
        waitMenu(7);
        tapItem(0);
        waitMenu(0);
    }

    /** Waits for menu id to be on screen and taking taps (its rows are laid out as touch areas). */
    public void waitMenu(int menu) throws Exception {
        Check ready = () -> num("screenState") == 50 && num("menuId") == menu && num("scrollWait") == 0 && num("acceptingInput") == 1;
        waitFor("menu " + menu, 8000, ready);
        // Both waits must hold 120 ms apart, so a menu caught half set up is not taken as ready.
        Thread.sleep(120); // a tick later, in case it was caught half set up
        waitFor("menu " + menu, 8000, ready);
    }

    /** From a start: English (asked on a first start only), past the title, music off, to the main menu (menu 0). */
    public void toMainMenu() throws Exception {
        // The language menu (13) comes only on a first start; otherwise the title (91) comes
        // first.
        waitFor("the language menu or the title", 20000, () -> num("screenState") == 91
                || (num("screenState") == 50 && num("menuId") == 13 && num("scrollWait") == 0));
        if (num("screenState") == 50) {
            waitMenu(13);
            tapRow(0);
        }
        waitFor("the title", 15000, () -> num("screenState") == 91 && num("acceptingInput") == 1);
        // Two ticks pass after the title starts taking input, so that the tap lands on a tick that
        // reads it.
        ticks(2);
        tap(120, 200);
        waitMenu(10);
        tapRow(1);
        waitMenu(0);
    }

    /** The value of a field of one of the game's objects (e.g. an Actor read with get). */
    public Object field(Object obj, String name) throws Exception {
        return field(obj, obj.getClass(), name);
    }

    /** The kinds (kindId) of the actors in play now; effects are -1. */
    public java.util.List<Integer> kinds() throws Exception {
        Object[] list = (Object[]) get("Actor.list");
        java.util.List<Integer> kinds = new java.util.ArrayList<Integer>();
        // Only the first listCount entries of the array are live. The list comes out in reverse
        // order.
        for (int i = num("Actor.listCount"); --i >= 0;) kinds.add((Integer) field(list[i], "kindId"));
        return kinds;
    }

    /** The row of the menu on screen that shows menu text id, or -1. */
    public int rowOf(int id) throws Exception {
        int[] items = (int[]) get("itemValues");
        // Only the first menuRows entries count. When an id repeats, the highest row is returned.
        for (int i = num("menuRows"); --i >= 0;) if (items[i] == id) return i;
        return -1;
    }

    /** From the main menu: types the cheat code 1979 and opens the Cheats menu (11). */
    public void openCheats() throws Exception {
        // The digits are sent as their character codes, and only when the Cheats row is not on the
        // menu yet.
        if (rowOf(7) < 0) for (char c : "1979".toCharArray()) key(c);
        waitFor("the Cheats row", 5000, () -> rowOf(7) >= 0);
        waitMenu(0);
        tapRow(rowOf(7));
        waitMenu(11);
    }

    /** In the Cheats menu: moves the cursor to the row and steps its value with LEFT / RIGHT to n. */
    public void cheat(int row, int n) throws Exception {
        while (num("cursor") != row) key(num("cursor") < row ? DOWN : UP);
        // Each pass steps the chosen row's value by one key, with no time limit, until it equals
        // n.
        int v;
        while ((v = ((int[]) get("cheatValues"))[row]) != n) key(v < n ? RIGHT : LEFT);
    }

    /** Taps the soft key drawn at the bottom left or right (15x15 at the top of the 19 high footer, + 4). */
    public void tapSoft(boolean right) throws Exception {
        // These are fixed points on the 240 x 400 display, just above its bottom edge.
        tap(right ? 224 : 15, 392);
    }

    /** In play: the pause menu (right soft key), then its Main menu row. */
    public void quitToMainMenu() throws Exception {
        waitFor("play to take input", 5000, () -> num("acceptingInput") == 1);
        key(SOFT_RIGHT);
        waitMenu(1);
        tapRow(rowOf(11));
        waitMenu(0);
    }

    /** From the main menu: Play, then the zone and stage rows (0-based), tapped until each is taken: the stage starts. */
    public void play(int zone, int stage) throws Exception {
        tapItem(2);
        waitMenu(5);
        // a row is chosen by a tap, and confirmed by two more (the first release after the refresh is lost)
        for (int i = 0; i < 8 && num("menuId") == 5; i++) {
            tapRow(zone);
            Thread.sleep(200);
        }
        waitMenu(6);
        for (int i = 0; i < 8 && num("screenState") == 50; i++) {
            tapRow(stage);
            Thread.sleep(200);
        }
        waitFor("the stage to start", 5000, () -> num("screenState") != 50);
    }

    /** From the main menu or the Cheats menu: the cheat menu's boss test of zone (0..2), until the player stands. */
    public void bossTest(int zone) throws Exception {
        if (num("menuId") != 11) openCheats();
        // Cheat row 1 holds the boss zone, and tapping that row starts the boss test.
        cheat(1, zone);
        tapRow(1);
        waitFor("the boss room", 10000, () -> num("screenState") == 0 && get("Actor.goalActor") != null
                && (Integer) field(get("Actor.player"), "mode") != 3);
    }

    /**
     * From the main menu: sets the cheat menu's start room and its toggles unlock all, endless lives, free bombs
     * (typing 1 9 7 9 first adds the menu), back to the main menu. Does nothing when they are so already.
     */
    public void cheats(int room, boolean unlock, boolean lives, boolean bombs) throws Exception {
        int[] want = {room, unlock ? 1 : 0, lives ? 1 : 0, bombs ? 1 : 0};
        int[] levels = (int[]) get("cheatValues");
        // cheatValues[2..5] hold the start room, unlock all, endless lives and free bombs, and
        // want[r - 2] pairs with row r.
        if (levels[2] == want[0] && levels[3] == want[1] && levels[4] == want[2] && levels[5] == want[3]) return;
        openCheats();
        for (int r = 3; r <= 5; r++) {
            final int cheat = r;
            // A toggle flips on a tap, and the wait fails the test if the row does not reach the
            // wanted value.
            if (levels[r] != want[r - 2]) tapRow(r);
            waitFor("cheat row " + r, 3000, () -> ((int[]) get("cheatValues"))[cheat] == want[cheat - 2]);
        }
        // Row 2 is selected by tapping it before LEFT / RIGHT step the start room.
        tapRow(2);
        // The loop ends only when the array read at the start changes, so it relies on the game
        // stepping that same array in place.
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
        // gameUnderWay must be 0 too: a main menu with a stage left behind still needs that stage
        // quit.
        while (!(num("screenState") == 50 && num("menuId") == 0 && num("gameUnderWay") == 0)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out going back to the main menu");
            int state = num("screenState"), menu = num("menuId");
            if (state == 0 && num("acceptingInput") == 1) key(SOFT_RIGHT);
            else if (state == 60 || state == 3) key(FIRE);
            else if (state == 52 || state == 51) key(SOFT_RIGHT);
            else if (state == 50 && num("scrollWait") == 0 && num("acceptingInput") == 1) {
                if (menu == 1) tapRow(2);          // pause: quit stage
                else if (menu == 7) tapRow(0);     // quit stage? yes
                else if (menu == 0) tapRow(0);     // continue the stage left behind, to quit it
                else key(SOFT_RIGHT);
            }
            // Each step leaves 250 ms for the screen to change before the state is read again.
            Thread.sleep(250);
        }
        waitMenu(0);
    }

    /** From the main menu: play the stage, past the cutscene, to the stage intro or play. */
    public void startStage(int zone, int stage) throws Exception {
        play(zone, stage);
        long end = System.currentTimeMillis() + 30000;
        // FIRE is repeated while the cutscene shows, for up to 30 s, without failing when the time
        // runs out.
        while (num("screenState") == 60 && System.currentTimeMillis() < end) {
            key(FIRE);
            Thread.sleep(200);
        }
    }

    /** Waits for the player to have landed in room `room` of the stage being played. */
    public void waitLanded(int room) throws Exception {
        waitFor("landing in room " + room, 15000, () -> num("screenState") == 0 && num("room") == room
                && num("Actor.player.mode") != 3 && num("Actor.player.mode") != -1);
    }

    /** The player's position in world units (a room cell is 256 x 192). */
    public int[] player() throws Exception {
        return new int[] {num("Actor.player.x"), num("Actor.player.y")};
    }

    /** The live actors of the kind, each as {x, y}. */
    public java.util.List<int[]> actors(int kind) throws Exception {
        return live("kindId", kind);
    }

    /** The live enemies (actors of type 2), each as {x, y}. */
    public java.util.List<int[]> enemies() throws Exception {
        return live("type", 2);
    }

    /** The live actors whose field (kindId or type) holds the value, each as {x, y}. */
    private java.util.List<int[]> live(String name, int value) throws Exception {
        java.util.List<int[]> found = new java.util.ArrayList<int[]>();
        Object[] list = (Object[]) get("Actor.list");
        for (int i = num("Actor.listCount"); --i >= 0;) {
            Object a = list[i];
            Class<?> c = a.getClass();
            if ((Integer) field(a, c, name) == value && !(Boolean) field(a, c, "dead") && !(Boolean) field(a, c, "remove"))
                found.add(new int[] {(Integer) field(a, c, "x"), (Integer) field(a, c, "y")});
        }
        return found;
    }

    /** Of the places ({x, y, ...}), the one nearest the player (the shorter way round), or null. */
    public int[] nearest(java.util.List<int[]> places) throws Exception {
        int[] p = player(), near = null;
        for (int[] q : places)
            if (near == null || Math.abs(q[0] - p[0]) + Math.abs(q[1] - p[1]) < Math.abs(near[0] - p[0]) + Math.abs(near[1] - p[1])) near = q;
        return near;
    }

    /** Stands below the actor of the kind at cell (cx, cy), facing up, until the character's shots bring it down. */
    public void shootDown(int kind, int cx, int cy) throws Exception {
        // This is the cell's centre: for cx = 2, x = 640. The target y is 300 units below the
        // centre of row cy.
        int x = cx * 256 + 128;
        walkTo(x, cy * 192 + 96 + 300, 5000);
        key(UP);
        // The actor counts as down once no actor of the kind stands at exactly that x.
        waitFor("kind " + kind + " shot down", 20000, () -> actors(kind).stream().noneMatch(a -> a[0] == x));
    }

    /** Plays until the room is cleared: lines up with the nearest enemy across the shorter way and faces it, so the character shoots it. */
    public void fightUntilCleared(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num("Actor.scrollDone") == 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out fighting for the room");
            int[] p = player(), e = nearest(enemies());
            if (e == null) {
                Thread.sleep(100);
            } else if (Math.abs(e[0] - p[0]) > Math.abs(e[1] - p[1])) {
                // Each step is capped at 800 ms, so a new nearest enemy is chosen often.
                walkTo(p[0], e[1], 800);
                key(e[0] < p[0] ? LEFT : RIGHT);
            } else {
                walkTo(e[0], p[1], 800);
                key(e[1] < p[1] ? UP : DOWN);
            }
        }
    }

    /** Holds the arrow keys until the player stands within 24 units of (x, y) on both axes, or the time is up. */
    public void walkTo(int x, int y, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0; // bit k: the key with code -k (1 up, 2 down, 3 left, 4 right) is down
        while (System.currentTimeMillis() < end && num("screenState") == 0) {
            int[] p = player();
            // For example, a player more than 24 units left of x sets bit 4 (RIGHT, code -4); one
            // more than 24 above y sets bit 2 (DOWN).
            int keys = (p[0] < x - 24 ? 1 << 4 : p[0] > x + 24 ? 1 << 3 : 0) | (p[1] < y - 24 ? 1 << 2 : p[1] > y + 24 ? 1 << 1 : 0);
            for (int k = 1; k <= 4; k++)
                if (((held ^ keys) & 1 << k) != 0) {
                    if ((keys & 1 << k) != 0) access().keyPressed(-k);
                    else access().keyReleased(-k);
                }
            held = keys;
            // The walk ends once the player is within 24 units of the target on both axes.
            if (keys == 0) break;
            Thread.sleep(20);
        }
        // Any key still held when time runs out or play stops is released, so no key stays down.
        for (int k = 1; k <= 4; k++)
            if ((held & 1 << k) != 0) access().keyReleased(-k);
        settle();
    }

    /** Polls the condition until it holds; fails the test after the time limit. A check that
     * throws (e.g. before the game canvas is on screen) counts as not holding yet. */
    public void waitFor(String what, long millis, Check cond) throws Exception {
        long end = System.currentTimeMillis() + millis;
        for (;;) {
            Exception last;
            try {
                if (cond.holds()) return;
                last = null;
            } catch (Exception e) {
                // The last exception is kept as the cause of the timeout error.
                last = e;
            }
            // The deadline is checked after a try, so the condition is always tried at least once.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what, last);
            Thread.sleep(20);
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** What the display shows now: a copy taken on the event thread, between two paints. */
    public BufferedImage shot() throws InterruptedException {
        settle();
        BufferedImage[] copy = new BufferedImage[1];
        CountDownLatch latch = new CountDownLatch(1);
        access().getDisplay().callSerially(() -> {
            BufferedImage i = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
            // The pixels are copied, so later paints leave the returned image unchanged.
            copy[0] = new BufferedImage(i.getColorModel(), i.copyData(null), i.isAlphaPremultiplied(), null);
            latch.countDown();
        });
        // If the event thread does not run the copy within 5 s, null is returned.
        latch.await(5, TimeUnit.SECONDS);
        return copy[0];
    }

    /**
     * Ends the MIDlet (destroyApp) and the emulator's timer thread. Waits for the game's thread:
     * it saves the progress as it ends, and must not write into the next test's record store.
     */
    public void stop() throws Exception {
        // Common.dispose() runs first, so the game's loop is stopped before it is joined.
        Common.dispose();
        // the game's loop saves and ends the MIDlet once destroyApp stops it, or as the MIDlet ended by itself:
        // the emulator then starts its launcher, which must not land on a next start
        gameThread.join(20000);
        // The field is private, so it is reached by reflection. The timer is cancelled so its
        // thread does not outlive the test.
        Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
        f.setAccessible(true);
        ((java.util.Timer) f.get(input)).cancel();
    }

}
