/*
 * Runs the game's main loop on its own thread: each pass times the frame, ticks the shared timers,
 * and advances a state machine keyed on screenState. That machine covers the step-by-step start-up
 * load, room play, stage clear, game over and cutscenes. Menu choices and key presses come in
 * through onTransition and onKeyMask and change the same fields the loop reads (zone, stage, room,
 * lives, cheatValues, menuId). Progress is kept in one record that loadProgress and saveProgress
 * read and write in a fixed field order. cos and sin read tables that only exist after load step
 * 7.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

public final class GameScreen extends GameCanvas
        implements Runnable, ResourceTables {

    /**
     * Starts from cleared progress, then overlays the saved record; if no record loads and a first
     * save also fails, freshStart stops all later saves for this run. Either way the loop begins
     * on the loading screen, state 92.
     */
    public GameScreen(Main midlet, Display display) {
        super(midlet, display);

        resetState();

        if (!loadProgress() && !saveProgress()) {
            freshStart = true;
        }
        setScreen(92, false);
    }

    /**
     * Read from the UNITYGAMECATALOGURL app property in load step 0; stays null when the property
     * is absent.
     */
    private String catalogUrl = null;

    private boolean freshStart = false;

    /**
     * Starts at -1 so the first pre-increment in load step 2 asks showSplash for splash 0.
     */
    private int splashStep = -1;

    /**
     * Filled from /res.bin in load step 7; cos indexes it from 0 to 255, so it needs at least 256
     * entries.
     */
    private byte[] cosTable;

    private byte[] sinTable;

    /**
     * One level per option of the options menu (menu 11); cheatLimits bounds each entry, and
     * startLevel, loseLife and useBomb read entries 2, 4 and 5.
     */
    private int[] cheatValues = new int[CHEAT_COUNT];

    private Thread loopThread;

    private volatile boolean running;

    /**
     * Creates the loop thread only while none is stored, so repeated calls start a single loop.
     */
    public final void start() {
        if (loopThread == null) {
            loopThread = new Thread(this);
            running = true;
            loopThread.start();
        }
    }

    /**
     * Clearing running lets run leave its loop at the next check, after which run saves progress
     * and destroys the MIDlet, so this ends the application.
     */
    public final void quit() {
        releasePlayer();

        running = false;
        loopThread = null;
    }

    /**
     * A loop pass can end early: an overlay skips game logic, and load step 2 uses continue, so
     * nothing below the inner switch runs on that pass.
     */
    public final void run() {
        try {
            while (running) {
                flush();

                // timestamp is where the previous pass ended, so now minus timestamp covers this
                // pass's flush plus the previous pass's update work.
                long prev = timestamp;
                long now = System.currentTimeMillis();

                // On the first pass there is no earlier timestamp; assuming a full tick makes
                // sleep 0, so frameTime is tickMillis.
                if (timestamp == 0) {
                    workTime = tickMillis;
                } else {
                    workTime = (int) (now - timestamp);
                }
                // Worked example: tickMillis 50 and 20 ms of work sleep 30 ms, giving frameTime
                // near 50; 70 ms of work skips the sleep and frameTime is 70.
                int sleep = tickMillis - workTime;

                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (Exception e) {
                    }
                    now = System.currentTimeMillis();

                    if (prev > 0) {
                        frameTime = (int) (now - timestamp);
                    }
                } else {
                    frameTime = workTime;
                }
                timestamp = now;

                // stateTimer is a countdown in milliseconds shared by the states below; it can go
                // below zero, and states test for <= 0.
                if (stateTimer > 0) {
                    stateTimer -= frameTime;
                }
                update();

                // update() still runs while an overlay shows, but input, slider dragging and the
                // state machine pause.
                if (showingOverlay) continue;

                if (screenState == 0)
                    Actor.setInput(0, getPressedButton());

                onSliderDrag();
                update(frameTime);

                // Screen states handled here: 92 loads, 0 plays a room, 2 loads a room and waits,
                // 4 waits after game over, 60 runs a cutscene.
                switch (screenState) {
                    case 92:
                        // Each pass runs one load step and then increments loadStep. An exception
                        // skips the increment, so the same step is tried again on the next pass.
                        try {
                            switch (loadStep) {
                                case 0:
                                    // A present catalog URL turns on hasExtraItem, which adds one
                                    // menu entry; selecting item 46 in menu 0 opens that URL.
                                    String catalogUrlProp = midlet.getAppProperty("UNITYGAMECATALOGURL");
                                    if (catalogUrlProp != null) {
                                        catalogUrl = catalogUrlProp.trim();
                                    }
                                    if (catalogUrl != null) { hasExtraItem = true; }

                                    localeCodes = readStrings("/locales.bin");
                                    languageNames = readStrings("/langs.bin");

                                    if (languageNames == null) System.out.println("textLanguages \u00e8 null");

                                    loadMusic();

                                    loadCommon();

                                    // Language choice order: a language already chosen wins;
                                    // otherwise the default-lang property gives an index into
                                    // localeCodes; otherwise the first locale is used, and the
                                    // language menu opens when there is more than one.
                                    if (localePrefix == null && langIndex == -1) {
                                        String dl = midlet.getAppProperty("default-lang");
                                        if (dl != null) {
                                            localePrefix = localeCodes[langIndex = Integer.parseInt(dl)];
                                        }
                                    }
                                    if (langIndex != -1 && languageNames != null) {
                                        localePrefix = localeCodes[langIndex];
                                    }

                                    if (localePrefix == null && languageNames != null) {
                                        localePrefix = localeCodes[0];

                                        loadTexts();

                                        if (languageNames.length > 1) {
                                            openMenu(13);
                                        }
                                    }
                                    break;

                                case 1:
                                    loadTexts();
                                    break;

                                case 2:
                                    // Stays on this step while showSplash returns true; continue
                                    // skips the shared loadStep++ below, so the step moves on only
                                    // through the increment here.
                                    if (!showSplash(++splashStep)) {
                                        loadStep++;
                                    }
                                    continue;

                                case 3:
                                    openMenu(10);
                                    break;

                                case 4:
                                case 5:
                                case 6:
                                    // Steps 4, 5 and 6 share one loader and pass their own step
                                    // number.
                                    loadResources(loadStep);
                                    break;

                                case 7:
                                    openResource("/res.bin");
                                    // Frame data and then the cos and sin tables are read one
                                    // after another from the same open stream, so this order has
                                    // to match the layout of /res.bin.
                                    Actor.frameData = readFrames(47);

                                    cosTable = readBytes();
                                    sinTable = readBytes();

                                    closeResource();
                                    break;

                                case 8:
                                    loadResource("/spr-enemies.bin", Actor.enemyKinds);
                                    break;

                                case 9:
                                    loadResource("/spr-boss.bin", Actor.bossKinds);
                                    break;

                                case 10:
                                    loadResource("/spr-characters.bin", Actor.characterKinds);
                                    break;

                                case 11:
                                    loadResource("/spr-pickups.bin", Actor.pickupKinds);
                                    break;

                                case 12:
                                    loadResource("/spr-misc.bin", Actor.miscKinds);
                                    break;

                                case 13:
                                    openResource("/spr-fx.bin");
                                    Actor.loadEffects(this);
                                    closeResource();
                                    break;

                                case 14:
                                    // Last step: the camera and map are built before
                                    // SpriteScheduler and Actor, which take them as arguments, and
                                    // loaded then sends the loop to the main menu.
                                    camera = new Camera(screenWidth, messageBaseY);
                                    map = new TileMap(this, camera);

                                    SpriteScheduler.init(map);
                                    Actor.init(this, map, camera);

                                    loaded = true;
                                    break;
                            }
                            loadStep++;

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Runs after every step that does not continue, which frees memory from
                        // one resource file before the next is read.
                        collectGarbage();

                        if (loaded) {
                            needsReset = true;
                            openMenu(0);
                        }
                        break;

                    case 0:
                        if (isWipeClosed()) {
                            if (gameOver) {
                                stateTimer = 2000;

                                setScreen(4, false);
                            } else {
                                // Stages are stored four per zone, so index is zone * 4 + stage;
                                // for example zone 1, stage 2 gives index 6 of 12.
                                int index = (zone << 2) + stage;
                                // More rooms left in the stage start the next turn; otherwise the
                                // stage is complete.
                                if (++room < roomsPerStage[index]) {
                                    beginTurn();
                                } else {
                                    // rank is the 1-based stage number (1 to 12), compared with
                                    // stagesCleared, which counts unlocked stages.
                                    int rank = index + 1;

                                    addProgress(0, 1);
                                    addProgress(8, score);

                                    if (rank == 12)
                                        addProgress(6, 1);

                                    if (noLifeLost)
                                        addProgress(7, 1);

                                    // Assigns newStageBest and stores the new best only when this
                                    // score beats the stage's saved one.
                                    if (newStageBest = score > scoreTable[index])
                                        scoreTable[index] = score;

                                    // Only a stage beyond those already cleared opens the next
                                    // one. Example: zone 0, stage 3 gives rank 4; with
                                    // stagesCleared 3 both flags become true and stagesCleared
                                    // becomes 4. Rank 12 opens no further stage.
                                    if (rank > stagesCleared) {
                                        nextStageOpened = rank < 12;
                                        nextZoneOpened = nextStageOpened && stage + 1 >= 4;
                                        stagesCleared++;
                                    }
                                    gameUnderWay = playing = false;

                                    enterScreen(3);
                                }
                            }
                        } else if (isWipeOpen()) {
                            Actor.updateAll();

                            // Both a finished room and game over end by starting a wipe; once the
                            // wipe is closed, the branch above picks the next state.
                            if (exiting) {
                                startWipe(1, 0, 0);
                            } else if (gameOver && stateTimer <= 0) {
                                // The game-over counter is added when the countdown ends, before
                                // the wipe starts.
                                addProgress(2, 1);
                                startWipe(1, 1, 16);
                            }
                        }
                        break;

                    case 2:
                        // roomLoaded makes the room load once per turn rather than every pass; it
                        // is set even when loading throws.
                        if (!roomLoaded) {
                            try {
                                map.loadLevel(this, zone, stage, room);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            roomLoaded = true;
                        }
                        // Only room 0 sets a 2000 ms wait in beginTurn; later rooms find the timer
                        // already run out and start on the next pass.
                        if (stateTimer <= 0) {
                            Actor.startLanding();
                            setScreen(0, false);

                            startWipe(-1, 0, 0);
                        }
                        break;

                    case 4:
                        if (stateTimer <= 0) {
                            endStage();
                        }
                        break;

                    case 60:
                        if (isWipeClosed()) {
                            // Once the cutscene's wipe has closed, its image is released. Cutscene
                            // 7 leads to the credits, and any other cutscene starts the stage's
                            // level.
                            releaseCutsceneImage();

                            if (cutsceneIndex == 7) {
                                startCredits();
                            } else {
                                startLevel(cheatValues[2]);
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached on quit or on any exception from the loop, so progress is saved whichever way
        // the loop ends.
        saveProgress();

        midlet.notifyDestroyed();
    }

    /**
     * Number of levels for each cheatValues slot; slot 0 takes 0 to 10, slot 2 takes 0 to 3, slots
     * 3 to 5 take 0 or 1.
     */
    private static final int[] cheatLimits = {
            10 + 1,
            2 + 1,
            3 + 1,
            1 + 1,
            1 + 1,
            1 + 1,
            0 << 1
    };

    // the menu text ids of the off and on words (1 = No, 0 = Yes)
    private static final int[] toggleLabelIds = {1, 0};

    /**
     * Indexed by zone, so the boss of zone 2 gives 100000 points.
     */
    private static final int[] bossPoints = {
            25000, 50000, 100000
    };

    /**
     * Clears saved progress for the reset-progress menu and the constructor; the countdown loops
     * clear indexes 11 to 0 and 8 to 0.
     */
    private void resetState() {
        stagesCleared = 0;

        int i = 12;
        while (--i >= 0) {
            scoreTable[i] = 0;
        }
        i = 9;
        while (--i >= 0) {
            awardStats[i] = 0;
        }
        zone = stage = 0;
    }

    /**
     * start is the first room. Callers pass cheatValues[2], or 1 from the options menu. With
     * cheatValues[5] set, play begins with a full bomb charge of 5 parts.
     */
    private void startLevel(int start) {
        addProgress(1, 1);

        gameUnderWay = playing = true;
        noLifeLost = true;
        awardWon = false;
        lives = startLives[zone];
        bombParts = cheatValues[5] == 0
                ? 0 : 5;
        room = start;
        score = 0;

        beginTurn();
    }

    /**
     * Resets the per-room flags and pointsLeft, then enters state 2, where the run loop loads the
     * room.
     */
    private void beginTurn() {
        pointsLeft = 0;
        exiting = roomClear = gameOver = roomLoaded = false;

        setScreen(2, false);

        if (room == 0) {
            stateTimer = 2000;
        }
    }

    /**
     * Leaves play for the main menu without saving; callers that need it save after this.
     */
    private void endStage() {
        gameUnderWay = playing = false;

        openMenu(0);
    }

    /**
     * Plays the stage's cutscene first when stageCutscenes gives one (>= 0) and it starts. The
     * level then begins when state 60 ends, otherwise right away.
     */
    private void enterNextStage() {
        int index = (zone << 2) + stage;
        int cut = stageCutscenes[index];

        if (cut >= 0 && startCutscene(cut)) return;

        startLevel(cheatValues[2]);
    }

    public final boolean allUnlocked() {
        return cheatValues[3] > 0;
    }

    /**
     * goal indexes the 9 award counters; an award counts as won once its counter reaches its goal
     * in awardGoals.
     */
    public final boolean isUnlocked(int goal) {
        return awardStats[goal] >= awardGoals[goal];
    }

    public final int awardCount() {
        int count = 0;
        int i = 9;
        while (--i >= 0) {
            if (isUnlocked(i))
                count++;
        }
        return count;
    }

    public final void showRoomGoal(int textId) {
        if (textId >= 0)
            showMessage(textId);
    }

    /**
     * The jingle depends on whether this was the stage's last room (6) or not (7).
     */
    public final void clearRoom() {
        roomClear = true;

        int index = (zone << 2) + stage;

        playTrack((room + 1 >= roomsPerStage[index]
                ? 6 : 7));
        showMessage(25);
    }

    public final void markFinished() {
        exiting = true;
    }

    public final void startGameOver() {
        gameOver = true;
        stateTimer = 3000;

        playTrack(8);
    }

    /**
     * Drops other than kinds 24 and 25 are allowed only while SpriteScheduler has at least 4
     * pending. Lives and bomb pickups are refused at their caps of 8 and 5.
     */
    public final boolean mayDrop(int kind) {
        switch (kind) {
            default:
                return SpriteScheduler.pendingTotal() >= 4;

            case 24:
                return lives < 8;

            case 25:
                return bombParts < 5;
        }
    }

    /**
     * tens is in tens of points, so tens 15 adds 150 points; lives and bomb parts are clamped to
     * the same caps that mayDrop checks.
     */
    public final void takePickup(int kind, int tens) {
        if (kind == 24) {
            if (++lives > 8)
                lives = 8;
        } else if (kind == 25) {
            if (++bombParts > 5)
                bombParts = 5;
        }
        if (tens > 0) addPoints(tens * 10);
    }

    public final void addBossPoints() {
        addPoints(bossPoints[zone]);
    }

    public final void addKillPoints(int tens) {
        addPoints(tens * 10);
    }

    /**
     * With cheatValues[4] set no life is taken, but noLifeLost still clears. The result is true
     * only when lives drops below zero; with 0 lives left, one hit gives -1 and true.
     */
    public final boolean loseLife() {
        if (cheatValues[4] == 0)
            lives--;
        noLifeLost = false;

        return lives < 0;
    }

    /**
     * A bomb needs and uses all 5 parts, unless cheatValues[5] is set. Character 0, 1 or 2 adds to
     * award counter 3, 4 or 5.
     */
    public final boolean useBomb(int character) {
        if (cheatValues[5] == 0) {
            if (bombParts < 5)
                return false;
            bombParts -= 5;
        }
        if (character == 0)
            addProgress(3, 1);
        else if (character == 1)
            addProgress(4, 1);
        else if (character == 2)
            addProgress(5, 1);

        return true;
    }

    /**
     * Adds two lives, still capped at 8, so 7 lives become 8.
     */
    public final void gainLife() {
        lives += 2;

        if (lives > 8)
            lives = 8;
    }

    /**
     * pointsLeft collects the points of the current turn and is reset to 0 in beginTurn.
     */
    private void addPoints(int pts) {
        score += pts;
        pointsLeft += pts;
    }

    /**
     * awardWon is set only when this addition moves the counter from below its goal to at or above
     * it; adding to a counter that already met its goal changes nothing.
     */
    private void addProgress(int x, int v) {
        boolean was = isUnlocked(x);
        awardStats[x] += v;

        if (!was && isUnlocked(x)) {
            awardWon = true;
        }
    }

    /**
     * Takes the text from strings when set, else from menuText through itemValues. Menus 5 and 6
     * show the 1-based position for %n%, so entry 0 reads 1. Menu 11 shows the option's current
     * level.
     */
    public final String labelFor(int index) {
        String text;
        if (strings != null) {
            text = strings[index];
        } else {
            text = menuText[itemValues[index]];
        }
        if (menuId != 5 && menuId != 6) {
            if (menuId == 11) {
                int level = cheatValues[index];
                text = replaceWithInt(text, "%n%", level);
                // levels 0 and 1 also show an on/off label
                if (level <= 1) {
                    text = replaceLiteral(text, "%b%", menuText[toggleLabelIds[level]]);
                }
            }
        } else {
            text = replaceWithInt(text, "%n%", index + 1);
        }
        return text;
    }

    /**
     * Sprite files share one pattern: open, let Actor read the kinds in list, close.
     */
    private void loadResource(String res, int[] list) {
        openResource(res);

        Actor.loadSprites(this, list);

        closeResource();
    }

    /**
     * button says what happened: 0, 1 and 4 move the cursor, 2 and 3 lower or raise an option
     * value, and 5 selects item opt; 7, 12, 20 and 30 handle other transitions, where opt or which
     * picks the action.
     */
    public final void onTransition(int which, int button, int opt) {
        switch (button) {
            case 0:
            case 1:
                // In the zone and stage menus, moving the cursor changes zone or stage at once so
                // the screen can redraw its preview; choosing a zone resets stage to 0.
                if (menuId == 5) {
                    zone = cursor;
                    stage = 0;

                    refreshScreen();
                } else if (menuId == 6) {
                    stage = cursor;

                    refreshScreen();
                } else if (menuId == 11) {
                    releasePlayer();
                }
                break;

            case 2:
                if (menuId == 11 && opt >= 0) {
                    // Lowers the value and clamps it at 0; a change to slot 0 stops the player,
                    // whose track is chosen by that slot.
                    int v = cheatValues[opt] - 1;
                    cheatValues[opt] = v;

                    if (v < 0) {
                        cheatValues[opt] = 0;
                    } else {
                        if (opt == 0) {
                            releasePlayer();
                        }
                    }
                }
                break;

            case 3:
                if (menuId == 11 && opt >= 0) {
                    // Raises the value up to its largest level, cheatLimits minus one; for example
                    // slot 2 stops at 3.
                    int lim = cheatLimits[opt] - 1;
                    int v = cheatValues[opt] + 1;
                    cheatValues[opt] = v;

                    if (v > lim) {
                        cheatValues[opt] = lim;
                    } else {
                        if (opt == 0) {
                            releasePlayer();
                        }
                    }
                }
                break;

            case 4:
                if (menuId == 5) {
                    zone = cursor;
                    stage = 0;

                    refreshScreen();
                } else if (menuId == 6) {
                    stage = cursor;

                    refreshScreen();
                }
                break;

            case 5: {
                // clearMode and itemValues[opt] turn the chosen row into an item id; the nested
                // switches then dispatch on menuId and that id.
                clearMode();

                int item = itemValues[opt];

                switch (menuId) {
                    case 0:
                        switch (item) {
                            case 2:
                                openMenu(5);
                                break;

                            case 3:
                                openMenu(2);
                                break;

                            case 4:
                                enterScreen(52);
                                break;

                            case 5:
                                openMenu(3);
                                break;

                            case 6:
                                openHelp(0);
                                break;

                            case 7:
                                releasePlayer();
                                openMenu(11);
                                break;

                            case 8:
                                releasePlayer();
                                openMenu(8);
                                break;

                            // Resumes the paused game straight from the main menu.
                            case 9:
                                playing = true;
                                setScreen(0, true);
                                Actor.hitStop();
                                break;

                            case 46:
                                try {
                                    // quit only runs if platformRequest returns without throwing;
                                    // a throwing request leaves the game running.
                                    midlet.platformRequest(catalogUrl);
                                    quit();
                                } catch (Exception ex) {
                                }
                                break;
                        }
                        break;

                    case 1:
                        switch (item) {
                            case 9:
                                setScreen(0, true);
                                Actor.hitStop();
                                break;

                            case 10:
                                openMenu(7);
                                break;

                            case 11:
                                // Leaving a paused game saves progress and returns to the main
                                // menu.
                                playing = false;
                                openMenu(0);

                                saveProgress();
                                break;

                            case 16:
                                openMenu(4);
                                break;
                        }
                        // falls through to the help entries

                    case 2:
                        switch (item) {
                            case 12:
                                openHelp(2);
                                break;
                            case 13:
                                openHelp(3);
                                break;
                            case 14:
                                openHelp(4);
                                break;
                            case 15:
                                openHelp(5);
                                break;
                            default:
                                break;
                        }
                        break;

                    case 3:
                        switch (item) {
                            case 16:
                                openMenu(4);
                                break;

                            case 17:
                                openMenu(12);
                                break;

                            case 18:
                                openMenu(9);
                                break;

                            case 19:
                                openHelp(1);
                                break;
                        }
                        break;

                    case 4:
                        switch (item) {
                            // Each toggle swaps its row for the opposite item with setItem, so the
                            // same row flips between the on and off item ids.
                            case 22:
                                volume = 0;

                                if (!playing) {
                                    stopMusic();
                                }
                                setItem(opt, 23);
                                break;

                            case 23:
                                volume = 100;

                                if (!playing) {
                                    startPlayer();
                                } else {
                                    playTrack(10);
                                }
                                setItem(opt, 22);
                                break;

                            case 24:
                                soundEnabled = false;
                                setItem(opt, 25);
                                break;

                            case 25:
                                soundEnabled = true;
                                setItem(opt, 24);
                                break;
                        }
                        break;

                    case 5:
                        openMenu(6);
                        break;

                    case 6:
                        // Picking a stage starts it; music track 9 plays when the level's first
                        // room is room 0.
                        enterNextStage();

                        if (room == 0)
                            playTrack(9);
                        break;

                    case 7:
                        switch (item) {
                            case 0:
                                endStage();

                                saveProgress();
                                break;

                            case 1:
                                openMenu(1);
                                break;
                        }
                        break;

                    case 8:
                        switch (item) {
                            case 0:
                                quit();
                                break;

                            case 1:
                                openMenu(0);
                                break;
                        }
                        break;

                    case 9:
                        switch (item) {
                            case 0:
                                resetState();
                                openMenu(0);
                                break;

                            case 1:
                                openMenu(3);
                                break;
                        }
                        break;

                    case 10:
                        switch (item) {
                            case 22:
                                volume = 100;
                                break;

                            case 23:
                                volume = 0;
                                break;
                        }
                        setScreen(92, false);
                        break;

                    case 11: {
                        // v is the option's level before the change; item 26 plays track v and
                        // then moves on to the next level, wrapping to 0 at the limit, so from
                        // level 10 of slot 0 the next level is 0.
                        int v = cheatValues[opt];
                        switch (item) {
                            case 26:
                                startTrack(v, 1);

                                int lim = cheatLimits[opt];
                                if (++v >= lim) {
                                    v = 0;
                                }
                                cheatValues[opt] = v;
                                break;

                            case 27:
                                // Starts stage 3 of the zone given by the option's level, from
                                // room 1; return skips setting mode below.
                                zone = v;
                                stage = 3;

                                startLevel(1);
                                return;

                            case 29:
                            case 30:
                            case 31:
                                cheatValues[opt] = 1 - v;
                                break;

                            case 32:
                                startCredits();
                                return;
                        }
                        mode = 1;
                        break;
                    }

                    case 12:
                    case 13:
                        // Menus 12 and 13 list the languages in localeCodes order, so opt is both
                        // the locale index and the saved langIndex.
                        localePrefix = localeCodes[opt];
                        langIndex = opt;

                        saveProgress();
                        // After loading, the texts reload in place; during start-up the loading
                        // screen is entered again.
                        if (loaded) {
                            try {
                                loadTexts();
                            } catch (Exception ex) {
                            }
                            openMenu(3);
                        } else {
                            setScreen(92, false);
                        }
                        break;
                }
                break;
            }

            case 7:
                // opt gives the menu that was left; this picks the menu to return to. From the
                // stage menu, stage resets to 0.
                if (opt == 6) {
                    stage = 0;

                    openMenu(5);
                } else if (opt == 4) {
                    if (playing) {
                        openMenu(1);
                    } else {
                        openMenu(3);
                    }
                } else {
                    openMenu(0);
                }
                break;

            case 12:
                if (opt == 0) {
                    openMenu(0);
                } else if (opt == 1) {
                    openMenu(3);
                } else {
                    openMenu(2);
                }
                break;

            case 20:
                optionOn = true;

                // typed before the start-up screen has loaded all (its last step is 14), the menu waits for it
                if (loadStep > 14)
                    openMenu(0);
                break;

            case 30:
                switch (opt) {
                    case 1:
                        if (which == 50 && menuId == 8) {
                            quit();
                        }
                        break;

                    case 2:
                        // After a stage-clear screen this steps to the next stage. Stage 3 wraps
                        // to stage 0 of the next zone. After zone 2 it wraps to zone 0 and plays
                        // cutscene 7, or shows the main menu if that cutscene does not start.
                        if (which == 3) {
                            if (++stage >= 4) {
                                stage = 0;

                                if (++zone >= 3) {
                                    zone = 0;
                                    if (!startCutscene(7)) {
                                        openMenu(0);
                                    }
                                    break;
                                }
                            }
                            enterNextStage();
                        }
                        break;

                    case 4:
                        if (which == 52) {
                            releaseAwardImage();

                            openMenu(0);
                        }
                        break;

                    case 5:
                        releasePlayer();

                        openMenu(1);
                        break;

                    case 6:
                        // From screen 61 this returns to the main menu; elsewhere it skips the
                        // dialogue.
                        if (which == 61) {
                            openMenu(0);
                        } else {
                            skipDialogue();
                        }
                        break;

                    case 7:
                        endDialogue();
                        break;
                }
                break;
        }
    }

    /**
     * k is a key bit; each screen handles its own keys, and other screens ignore them.
     */
    public final void onKeyMask(int k) {
        switch (screenState) {
            case 0:
                if (k == 16384) {
                    Actor.setInput(1, 1);
                }
                break;

            case 52:
                if (k == 1024) {
                    // Steps the award shown by one, back or forward, over the 9 awards.
                    changeAward(-1, 9);
                } else if (k == 2048) {
                    changeAward(1, 9);
                }
                return;

            case 60:
                if (k == 16384) {
                    endDialogue();
                }
                return;

            case 91:
                if (k == 16384) {
                    markLoaded();
                }
                return;
        }
    }

    /**
     * Opens the pause menu when called during play, then reports true for screen states below 90,
     * so false for the load screens.
     */
    public final boolean isReady() {
        if (screenState == 0) {
            releasePlayer();

            openMenu(1);
        }
        return screenState < 90;
    }

    /**
     * Reads the record in the order saveProgress writes it. A short or bad record leaves the
     * fields read so far in place and returns false.
     */
    private boolean loadProgress() {
        boolean ok = false;
        byte[] data;
        if ((data = loadRecord(0)) != null) {
            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteInput);
            try {
                stagesCleared = input.readInt();

                int i = 12;
                while (--i >= 0) {
                    scoreTable[i] = input.readInt();
                }
                i = 9;
                while (--i >= 0) {
                    awardStats[i] = input.readInt();
                }
                volume = input.readInt();
                soundEnabled = input.readBoolean();
                langIndex = input.readInt();

                ok = true;
            } catch (Exception ex) {
            }
        }
        return ok;
    }

    /**
     * Record layout: stagesCleared, 12 scores from index 11 down to 0, 9 award counters from 8
     * down to 0, volume, soundEnabled, langIndex. Once freshStart is set, nothing is written.
     */
    private boolean saveProgress() {
        if (freshStart) return false;

        byte[] data = null;
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);
        try {

            output.writeInt(stagesCleared);

            int i = 12;
            while (--i >= 0) {
                output.writeInt(scoreTable[i]);
            }
            i = 9;
            while (--i >= 0) {
                output.writeInt(awardStats[i]);
            }
            output.writeInt(volume);
            output.writeBoolean(soundEnabled);
            output.writeInt(langIndex);

            data = byteOutput.toByteArray();
            output.close();
        } catch (Exception ex) {
        }
        return saveRecord(0, data);
    }

    /**
     * Wraps angle into 0 to 255 by whole turns of 256 (-10 becomes 246, 300 becomes 44). The table
     * entry is a signed byte scaled by 64, so an entry of 64 returns value unchanged; the shift
     * rounds down.
     */
    public final int cos(int angle, int value) {
        while (angle < 0)
            angle += 256;

        while (angle >= 256)
            angle -= 256;

        return (cosTable[angle] * value) >> 6;
    }

    /**
     * Same wrapping and scale as cos, on the sine table.
     */
    public final int sin(int angle, int value) {
        while (angle < 0)
            angle += 256;

        while (angle >= 256)
            angle -= 256;

        return (sinTable[angle] * value) >> 6;
    }

    public static int computeStep(int idx, int angle, int speed) {

        // The phase depends only on idx; speed is not used. idx 1 gives (1 * 804 * 2) >> 8 = 6,
        // and 40960 / 6 = 6826.
        int phase = (160 << 8) / (idx * 804 << 1 >> 8);

        int result = angle + phase;

        if (result >= 256)
            result -= 256;
        return result;
    }

    /**
     * -1 means no language chosen yet; it is saved with progress and read during load step 0.
     */
    public static int langIndex = -1;

    /**
     * Sizes cheatValues and matches the seven entries of cheatLimits.
     */
    private static final int CHEAT_COUNT = 7;
}
