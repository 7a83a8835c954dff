/*
 * Runs every object of a stage (the player, enemies, spawners, gates, pickups, shots, bosses,
 * orbit carriers and short effects) from a fixed pool of 96 reusable Actor records. Each record's
 * behaviour comes from the type byte of its frameData record, and update() switches on that type.
 * Each tick, updateAll() runs the player first, then every other non-shot actor, then the shots,
 * and swaps removed actors to the free end of the pool. sortAll() then rebuilds a linked list
 * ordered by layer and depth, which drawAll() and drawImages() walk. Much state is static and
 * shared between actors: the player, the targets that enemy attacks can hit, counts of generators,
 * beacons and drops, and the timers of the player's special attack and the boss's attack patterns.
 * init() must run before anything is spawned, and setupStage() must run after a stage's actors are
 * spawned and before updateAll(), because updateAll() dereferences the player it records.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ResourceTables so that loadSprites and loadEffects can read the per-kind frame sizes,
 * pivots, direction layouts and sprite file table.
 */
public final class Actor implements ResourceTables {

    // color key handed to each sprite sheet, indexed by actor type
    private static int[] typeColorKeys = {-65536, 0, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0};

    // kinds whose sprites belong to each player kind
    private static int[][] playerKindSets = {{0, 3, 4}, {1, 5, 6}, {2, 7, 8}};

    /**
     * Frame-set ids grouped by role; a frame-set id indexes frameData and sprites and becomes an
     * actor's kindId.
     */
    public static final int[] enemyKinds       = {9, 10, 11, 12, 13, 14, 15, 16, 17};
    public static final int[] miscKinds        = {18, 19, 20, 21};
    public static final int[] pickupKinds      = {22, 23, 24, 25, 26, 27, 28};
    public static final int[] characterKinds   = {29, 30, 31, 32, 33, 34, 35, 36, 37, 38};
    public static final int[] bossKinds        = {39, 40, 41, 42, 43, 44};

    // drops of which only one may exist at a time
    private static int[] limitedDropKinds = {26, 28, 27};

    /**
     * In update case 9 these shots do not damage enemies or burst on type 7 actors. They hurt
     * whatever they touch in targets, and a running special attack cancels them.
     */
    private static int[] enemyShotKinds = {16, 17};

    // shots that can orbit a carrier
    private static int[] orbitShotKinds = {41, 42, 43, 44};

    // shots that keep hitting until their animation ends
    private static int[] piercingShotKinds = {4, 6, 8};

    // input slot to direction (0-15)
    private static int[] angleSlots = {0, 8, 12, 4, 14, 2, 10, 6};

    /**
     * Unit steps for the eight octants, indexed by direction >> 1: index 0 points up (dy -1) and
     * the entries run clockwise, so direction 4 gives index 2, a step of (1, 0) to the right.
     */
    private static int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};

    /**
     * Shared screen used for sin/cos, scoring, lives, bombs and messages.
     */
    private static GameScreen renderer;

    /**
     * Tile map used for wall pushes, spawn markers and the white flash of the special attack.
     */
    private static TileMap background;

    /**
     * Camera that is shaken, settled and made to follow the player.
     */
    private static Camera film;

    /**
     * Pool of every actor record: indices below listCount are live, and removed ones are swapped
     * past listCount and handed out again by allocate(), so at most 96 can be live at once.
     */
    private static Actor[] list = new Actor[96];

    // head of the draw list sorted by layer and depth
    private static Actor head;

    /**
     * Actors that enemies, enemy shots and orbiting shots can hit: the player, registered in
     * setupStage, and the gates that type 1 actors open. register() fills the highest free slot.
     */
    private static Actor[] targets = new Actor[4];

    /**
     * Number of live records at the front of list.
     */
    private static int listCount;

    /**
     * Limited drops (kinds 26, 27, 28) currently on the field; the death code in update case 2
     * only spawns one while this is 0, and case 8 decrements it when one is removed.
     */
    private static int dropCount;

    /**
     * Counted from kind 18 actors in setupStage and decremented when a type 4 actor finishes
     * dying; while it is non-zero, limited drops are withheld and the scheduler stays paused.
     */
    private static int generatorCount;

    /**
     * Counted from kinds 34 to 38 in setupStage and decremented when a type 6 actor runs out of
     * hits.
     */
    private static int beaconCount;

    /**
     * Set in setupStage to the actor of kind 0, 1 or 2; updateAll, activate and most aiming code
     * dereference it.
     */
    private static Actor player;

    /**
     * y at which the landing started by startLanding ends.
     */
    private static int floorY;

    /**
     * True while the player is inside the exit opening; wall collision is skipped then.
     */
    public  static boolean inExit;

    /**
     * Set when any registered target dies through onHit, the player or a gate. It blocks player
     * movement input and all enemy and boss actions.
     */
    private static boolean stageOver;

    /**
     * Ticks of invulnerability after the player loses a life (3). While it is above 0, onHit
     * ignores the player and damageArea hurts nothing.
     */
    private static int cooldown;

    /**
     * Raised on the tick the third special attack fires and reset at the end of every updateAll.
     * Orbit carriers and orbiting shots only work while it is 0, so that blast removes them.
     */
    private static int spawnCount;

    /**
     * Damage that types 2, 3 and 4 take this tick from a special attack. The player sets it during
     * its own update, the others read it later in the same tick, and updateAll zeroes it, so each
     * value lands exactly once.
     */
    private static int pauseTimer;

    /**
     * Set to 48 by the second special attack. While it is non-zero, type 2 actors neither animate
     * nor move and the scheduler does not advance; updateAll clears it early once the scheduler
     * has nothing pending.
     */
    private static int freezeTimer;

    /**
     * Set by an enemy, boss, generator or explosive that sits in the player's line of fire. The
     * player's fire logic reads it on its next update and clears it, so it must be found again
     * every tick.
     */
    private static boolean wantsAttack;

    /**
     * Set while a beacon overlaps the player. Because it is cleared right after player.update(), a
     * value set by beacons in one tick blocks firing on the next.
     */
    private static boolean hitFlag;

    /**
     * True while the player's special attack runs. Normal firing and most enemy and boss behaviour
     * stop, and enemy and orbit shots that still carry energy are cancelled.
     */
    public  static boolean bonusActive;

    /**
     * Ticks until the player may fire again.
     */
    private static int fireDelay;

    /**
     * Cycles through the lateral offsets of the player's shots, one step per shot.
     */
    private static int patternIndex;

    /**
     * -1 for normal shots, or the pickup kind (27 or 28) whose power shot is active.
     */
    private static int chargeType;

    /**
     * Powered shots left before chargeType falls back to -1.
     */
    private static int chargeTimer;

    /**
     * Step of the special attack's sequence.
     */
    private static int phase;

    /**
     * Distance from the player at which the first special attack places its bursts: it starts at
     * 128 and grows by 20 each firing tick.
     */
    private static int angle;

    /**
     * Rotation added to the burst angles of the first special attack.
     */
    private static int spinOffset;

    /**
     * Ticks the second and third special attacks wait before their next step.
     */
    private static int pauseCounter;

    /**
     * Set when a kind 39 or 40 actor is present. It changes how the camera follows, and it stops
     * scheduling in setupStage.
     */
    public  static boolean bossRoom;

    /**
     * True while the scheduler is paused until every generator and beacon is gone.
     */
    private static boolean awaitingClear;

    /**
     * The boss actor (kind 39 or 40). While it is set, the player is kept at least three quarters
     * of their summed radii below it, and orbit carriers and orbiting shots may work. Boss death
     * clears it.
     */
    private static Actor goalActor;

    /**
     * Becomes true on the boss's first action; only after that does the boss trigger the player's
     * fire.
     */
    private static boolean bossStarted;

    /**
     * Set once the boss's hits fall below half. It forces pattern 12 and then draws from
     * patternSetsEnraged with the shorter guard waits.
     */
    private static boolean bossEnraged;

    /**
     * Ticks until the boss's next step; resetAll starts it at 4.
     */
    private static int waitTimer;

    // current boss attack pattern, -1 while choosing
    private static int bossPattern;

    /**
     * Pattern last completed, excluded from the next pick when the pattern set has three or more
     * entries.
     */
    private static int lastAction;

    /**
     * Heading of the next pattern 5 shot in 256ths of a turn; 128 means aimed straight at the
     * player.
     */
    private static int aimAngle;

    /**
     * Kind 30 actor; with sideActorB it decides the room goal message, and a dying type 7 actor
     * marks both dead.
     */
    private static Actor sideActorA;

    private static Actor sideActorB;

    /**
     * Kind 46 actor created by placeExit; its y and horizontal opening define where the player can
     * leave.
     */
    private static Actor exitActor;

    /**
     * Set once the scheduler first reports finished. It enables exit handling and shortens the
     * life of limited drops.
     */
    private static boolean scrollDone;

    /**
     * Per-kind records: [0] type, [1] radius / 4, [2] lift / 4, [3] speed, [4] hits, [5] energy,
     * [6] image index, [7] points, [8] drop factor. From index 9 come animations, each starting
     * with its total length, loop count and frame rate.
     */
    public static byte[][] frameData;

    /**
     * Ticks since resetAll; it drives the health bar flash and the spacing of kind 15 attacks.
     */
    private static int tickCounter;
    /**
     * Tick at which the last kind 15 enemy's first attack timer ends, so that the next one can be
     * pushed at least 36 ticks later.
     */
    private static int lastTick;

    /**
     * Ticks during which updateAll does nothing at all.
     */
    private static int hitStopTimer;

    /**
     * [0] movement direction 0-15 and [1] bomb request; -1 means none, and both are reset at the
     * end of every updateAll.
     */
    private static int[] inputs = new int[2];

    /**
     * Sprite sheets per frame-set id; null until loaded, and loadPlayerSprites frees those of the
     * unused player kinds.
     */
    private static SpriteSheet[][] sprites = new SpriteSheet[47][];
    /**
     * Sheets used by effects: 0 explosion, 1 shard burst, 2 shot burst, 3 pickup sparkle, 4 rising
     * beacon effect.
     */
    private static SpriteSheet[] effects = new SpriteSheet[5];
    /**
     * Images that drawImages draws over actors whose imageIndex is 0 to 2.
     */
    private static Image[] images;

    /**
     * Tag passed to spawn. For kind 19 markers and generators it links a marker to its spawn
     * point; for bosses it indexes the pattern and guard tables (0 to 2).
     */
    private int kind;

    /**
     * Scheduler slot released by die(); -1 when none.
     */
    private int targetIndex;

    /**
     * This actor's frameData record; null for effects.
     */
    private byte[] frameBytes;

    /**
     * Behaviour selector read by update, drawAll and the collision masks (bit 1 << type); effects
     * use 10.
     */
    private int type;

    /**
     * Frame-set id that indexes frameData and sprites; -1 for effects.
     */
    private int kindId;

    /**
     * Remaining health; energy is the damage a shot carries.
     */
    private int hits;
    private int energy;

    /**
     * Index into images, or -1 for no overlay.
     */
    private int imageIndex;

    /**
     * Sheet currently drawn; null draws nothing.
     */
    private SpriteSheet sprite;

    /**
     * Screen position, a quarter of x and y, refreshed by updateScreenPos.
     */
    private int screenX;
    private int screenY;

    /**
     * State-machine state and the ticks left before the next decision; mode -1 means no state
     * machine.
     */
    private int mode;
    private int modeTimer;

    /**
     * While positive, random veers are suppressed so an enemy steering around an obstacle keeps
     * its course.
     */
    private int evadeTimer;

    /**
     * Index of the loaded animation, -1 when none.
     */
    private int animId;

    /**
     * Collision radius. The vertical reach is three quarters of it in inRange, findNearestOfMask
     * and moveWithCollision.
     */
    private int radius;
    /**
     * Height above the ground at which the sprite is drawn, in world units.
     */
    private int offsetY;
    /**
     * Draw layer: larger values come earlier in the draw list. Normal actors use 1, kind 19
     * markers use 2 and effects use 0, so markers end up under everything and effects on top.
     */
    private int facing;

    /**
     * Depth bias for sorting. An actor's sorting depth is y - yOffset, so at equal y a positive
     * value is drawn earlier.
     */
    private int yOffset;

    /**
     * On an orbit carrier, the angle added to timer each tick. On an orbiter, its orbit radius,
     * where 0 means the carrier's radius.
     */
    private int speedBonus;

    /**
     * World position; y grows downward on screen.
     */
    private int x;
    private int y;

    private int vx;
    private int vy;

    /**
     * One of 16 headings, 0 up and clockwise; the velocity angle is direction × 16.
     */
    private int direction;

    private int speed;

    /**
     * General counter whose meaning depends on kind and mode; on orbit pieces it is the orbit
     * phase.
     */
    private int timer;

    /**
     * While positive, update only counts it down, and sortAll leaves the actor out of the draw
     * list.
     */
    private int delayTimer;

    /**
     * While positive, a type 2 actor ignores walls and takes no damage; it is used to let enemies
     * walk in from off screen.
     */
    private int stunTimer;

    /**
     * Ticks of remaining life for pickups, shots and carriers; 0 means unlimited.
     */
    private int lifeTimer;

    /**
     * Ticks drawn with the palette variant. When it reaches 0 while dead is set, update runs the
     * death handling.
     */
    private int flashTimer;

    /**
     * Ticks the health bar stays visible.
     */
    private int hitTimer;

    /**
     * False stops the player's logic and keeps the actor out of the draw list.
     */
    private boolean alive;

    private boolean dead;

    private boolean remove;

    /**
     * Target touched on the previous tick; staying in contact only flashes it instead of hitting
     * it again.
     */
    private Actor lastTarget;

    private Actor target;

    /**
     * Link in the draw list built by insertSorted.
     */
    private Actor nextActor;

    /**
     * Per player kind: shot kind, delay between shots, delay after a triple shot, lateral angle
     * offsets for the first two kinds and for kind 2, and the start timer of the special attack.
     */
    private static final int[] playerShotKinds = { 3, 5, 7 };
    private static final int[] chargeDelays  = { 3, 3, 4 };
    private static final int[] chargeTimes   = { 4, 4, 6 };
    private static final int[] offsetsA      = { 0, -2, 2 };
    private static final int[] offsetsB      = { 0, -4, 4 };
    private static final int[] startTimers   = { 12, 6, 0 };

    /**
     * Angles in 256ths of a turn: two opposite burst directions for the first special attack, and
     * six shot positions for the second, used from the last entry down as timer counts 5 to 0.
     */
    private static final int[] burstAngles = { 64, 192 };
    private static final int[] pulseAngles = { 246, 202, 158, 118, 74, 30 };

    /**
     * Directions of the six shards of the third special attack.
     */
    private static final int[] dropAngles = { 40, 80, 112, 144, 176, 216 };

    /**
     * Lift of a kind 8 shot, indexed by its animation position, so its animation must have at most
     * 8 frames.
     */
    private static final int[] flameOffsets = { 0, 96, 128, 144, 128, 96, 0, 0 };

    // per boss pattern: animation, delay between repeats, repeats, extra wait
    private static final int[] patternAnims = {
         1, 1, 1, 3, 3, 4, 1, 1, 1, 1, 1, 4, 4,
    };

    /**
     * Per boss pattern, ticks between repeats.
     */
    private static final int[] patternRepeatWaits = {
         0, 4, 6, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
    };

    /**
     * Per boss pattern, number of times the pattern fires.
     */
    private static final int[] patternRepeats = {
         1, 5, 3, 1, 1, 24, 1, 1, 1, 1, 1, 1, 1,
    };

    /**
     * Per boss pattern, extra ticks added to the base 6 after the last repeat.
     */
    private static final int[] patternEndWaits = {
         0, 0, 4, 0, 0, 0, 8, 8, 0, 20, 0, 40, 24,
    };

    /**
     * Idle ticks after a boss pattern ends, per boss kind; the wide table is used once enraged.
     */
    private static final int[] guardTimers = { 16, 16, 20 };
    private static final int[] guardTimersWide = { 8, 8, 16 };

    /**
     * Pattern 0 rotates the aimed velocity by -14, 0 and +14 256ths of a turn, giving three shots.
     */
    private static final int[] spreadAngles = { -14, 0, 14 };
    /**
     * Headings for patterns 3 and 4, spread on both sides of 128, which points straight down.
     */
    private static final int[] fanAnglesA = { 93, 107, 121, 135, 149, 163 };
    private static final int[] fanAnglesB = { 86, 100, 114, 128, 142, 156, 170 };

    /**
     * Evenly spaced start phases in 256ths of a turn for one to nine orbiting shots.
     */
    private static final int[] orbitSingle = { 0 };
    private static final int[] orbitPair = { 0, 128 };
    private static final int[] orbitTriple = { 0, 85, 171 };
    private static final int[] orbitQuad = { 0, 64, 128, 192 };
    private static final int[] orbitSeven = { 0, 36, 73, 109, 146, 182, 219 };
    private static final int[] orbitNine = { 0, 28, 57, 85, 114, 142, 171, 199, 228 };

    /**
     * Shot kinds for pattern 5; boss kind k picks among the first k + 1.
     */
    private static final int[] bossShotKinds = { 41, 42, 43 };

    /**
     * Patterns each boss kind chooses from, before and after it is enraged.
     */
    private static final int[][] patternSets = { { 0, 1 }, { 0, 2, 3 }, { 6, 7, 8 } };
    private static final int[][] patternSetsEnraged = { { 0, 3, 5 }, { 0, 4, 11 }, { 6, 9, 10, 5 } };

    /**
     * Six evenly spread angles and distances (×4 when used) of the explosions around a dying type
     * 5 actor.
     */
    private static final int[] scatterAngles = { 0, 42, 86, 128, 170, 214 };
    private static final int[] scatterDistances = { 36, 36, 36, 36, 36, 36 };

    /**
     * Rolled in order when an enemy dies: kind dropKinds[k] has a one in (dropChances[k] ×
     * frameBytes[8] / 8) chance. With a factor of 8 the first kind drops one time in eight; a
     * factor of 0 gives no drops.
     */
    private static final int[] dropChances = { 8, 6, 16, 16, 16 };
    private static final int[] dropKinds = { 24, 25, 26, 28, 27 };

    // animation sequence
    private byte[] frameStream;

    /**
     * Position in the frame stream.
     */
    private int readPos;

    /**
     * Number of frames in the stream; with no stream it is the sheet's frame count.
     */
    private int streamLength;

    // frame currently shown
    private int currentByte;
    /**
     * Ticks each frame stays on screen.
     */
    private int frameRate;

    /**
     * Ticks left on the current frame; loopCount counts completed passes.
     */
    private int frameTimer;
    private int loopCount;

    /**
     * Passes before the animation stops; 0 loops forever.
     */
    private int loopLimit;

    /**
     * True once the last loop ends, or at once for an empty stream.
     */
    private boolean finished;

    /**
     * Returns a pooled record to a blank state before reuse. type, kindId, position and speed are
     * left for the caller to set, and the cleared stream leaves the actor finished with no frame.
     */
    private void reset() {
        kind = -1;
        targetIndex = -1;
        frameBytes = null;
        mode = -1;
        modeTimer = 0;
        evadeTimer = 0;
        animId = -1;
        sprite = null;
        imageIndex = -1;
        radius = 0;
        offsetY = 0;
        facing = 1;
        yOffset = 0;
        speedBonus = 0;
        vx = 0;
        vy = 0;
        direction = 8;
        timer = 0;
        delayTimer = 0;
        stunTimer = 0;
        lifeTimer = 0;
        flashTimer = 0;
        hitTimer = 0;

        alive = true;

        dead = false;

        remove = false;

        lastTarget = null;

        target = null;

        setStream((byte[]) null, 1);
    }

    /**
     * Turns this record into an actor of the given frame set, taking size, speed, health, energy
     * and overlay from the record's header. Type 2 actors run at 7/8 speed, for example 24 becomes
     * 21. When the kind has sprites, sheet 0 and animation 0 are selected. Kind 19 goes to the
     * bottom layer, and kinds 21, 33 and 32 get depth biases so that at one spot the cover (33) is
     * drawn under the gate (32).
     */
    public final void loadFrameSet(int frameSet) {
        reset();

        frameBytes = frameData[frameSet];

        type = frameBytes[0];
        kindId = frameSet;
        radius = frameBytes[1] << 2;
        offsetY = frameBytes[2] << 2;
        speed = frameBytes[3];

        if (type == 2) {
            speed = speed * 7 >> 3;
        }

        hits = frameBytes[4];
        energy = frameBytes[5];
        imageIndex = frameBytes[6];

        selectSprite(0);
        if (sprite != null) {
            loadFrame(0);
        }

        switch (frameSet) {
        case 19:
            facing = 2;
            return;
        case 21:
        case 33:
            yOffset = 1;
            break;
        case 32:
            yOffset = -1;
            return;
        default:
            break;
        }
    }

    /**
     * Linear search; true if value occurs in values.
     */
    private static boolean contains(int[] values, int value) {
        for (int i = values.length; --i >= 0;) {
            if (value == values[i]) {
                return true;
            }
        }
        return false;
    }

    public final void setTargetIndex(int index) {
        targetIndex = index;
    }

    /**
     * Reuses this record, in place, as a one-shot effect from the effects sheets. With no frame
     * stream every sheet frame plays for one tick, once, and layer 0 puts the effect on top of
     * everything.
     */
    private void initEffect(int effectIndex) {
        reset();

        type = 10;
        kindId = -1;
        sprite = effects[effectIndex];

        // effects play every frame of the sheet once
        frameStream = null;
        streamLength = sprite.getFrameCount();
        frameRate = 1;
        restartStream();
        setLoopCount(1);
        facing = 0;
    }

    /**
     * Puts this actor in the highest empty slot of slots; if every slot is taken nothing happens.
     */
    private void register(Actor[] slots) {
        for (int i = slots.length; --i >= 0;) {
            if (slots[i] == null) {
                slots[i] = this;
                break;
            }
        }
    }

    /**
     * Both axes are scaled to a quarter: x × 64 / 256 and y × 48 / 192, so x = 400, y = 800 gives
     * (100, 200).
     */
    private void updateScreenPos() {
        screenX = (x << 6) / 256;
        screenY = y * 48 / 192;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        updateScreenPos();
    }

    private void applyVelocity() {
        x += vx;
        y += vy;
    }

    private void clearVelocity() {
        vy = 0;
        vx = 0;
    }

    /**
     * Heading, one of 16, from this actor to other; the two must not be at the same spot, since
     * angleOfOctant divides by the longer side.
     */
    private int angleTo(Actor other) {
        return angleOfOctant(other.x - x, other.y - y);
    }

    /**
     * Larger of the horizontal and vertical distances.
     */
    private int chebyshevDistance(Actor other) {
        int dx = other.x > x ? other.x - x : x - other.x;
        int dy = other.y > y ? other.y - y : y - other.y;

        return dx < dy ? dy : dx;
    }

    /**
     * Folds a heading back into 0-15 by one turn, which covers the -1 and 16 produced by
     * single-step turns.
     */
    private void setDirection(int dir) {
        if (dir < 0) {
            dir += 16;
        } else if (dir >= 16) {
            dir -= 16;
        }
        direction = dir;
    }

    /**
     * Sets the heading and a velocity at speed; the velocity angle is dir × 16 256ths of a turn,
     * plus offset to nudge it sideways.
     */
    private void setAimDirection(int dir, int offset) {
        setDirection(dir);
        setVelocityAt(dir * 16 + offset);
    }

    private void setVelocityAt(int angle) {
        setVelocityPolar(angle, speed);
    }

    /**
     * Angle 0 points up, since vy is the negated cosine, and angle 64 points right; magnitude is
     * the resulting speed.
     */
    private void setVelocityPolar(int angle, int magnitude) {
        vx = renderer.sin(angle, magnitude);
        vy = -renderer.cos(angle, magnitude);
    }

    /**
     * Scales (dx, dy) to length speed using approxDistance, and needs a non-zero vector. Example:
     * (300, 400) gives dist 400 + 93 = 493, so with speed 24 the velocity is (14, 19).
     */
    private void setVelocityNormalized(int dx, int dy) {
        int dist = approxDistance(dx, dy);
        vx = dx * speed / dist;
        vy = dy * speed / dist;
    }

    // shortest signed difference between two of the 16 directions
    private static int wrapAngleDelta(int a, int b) {
        // Differences beyond half a turn are wrapped: a = 1, b = 15 gives -14, which becomes 2. A
        // difference of exactly 8 keeps its sign.
        int delta = a - b;
        if (delta > 8) {
            delta -= 16;
        } else if (-delta > 8) {
            delta += 16;
        }
        return delta;
    }

    /**
     * Turns one step of 16 toward target and rebuilds the velocity; it returns true once the
     * heading equals target.
     */
    private boolean turnToward(int target) {
        int delta = wrapAngleDelta(target, direction);

        if (delta < 0) {
            direction--;
        } else if (delta > 0) {
            direction++;
        }
        setAimDirection(direction, 0);
        return direction == target;
    }

    private void aimAt(Actor other) {
        turnToward(angleTo(other));
    }

    /**
     * Randomizes the heading by -(offset / 2) to +(offset - offset / 2) steps: offset 6 gives -3
     * to +3, offset 12 gives -6 to +6.
     */
    private void randomizeDirection(int offset) {
        int newDir = direction + GameScreen2.randomInt(offset + 1) - (offset >> 1);
        setAimDirection(newDir, 0);
    }

    /**
     * Starts a spawned enemy. It waits delay ticks, picks a target, and then either turns up in
     * place or walks in from off screen along dir. The player is the target when it is the only
     * registered target, and also one time in four; otherwise a random non-player target is
     * chosen, and the enemy moves at 3/4 speed.
     */
    public final void activate(int kindValue, int dir, int delay) {
        delayTimer = delay;

        int count = 0;

        for (int i = targets.length; --i >= 0;) {
            if (targets[i] != null) {
                count++;
            }
        }

        // pick counts the non-player targets to skip, so the loop stops on the (pick + 1)-th one;
        // pick lies in 0 to count - 2, which covers every non-player target.
        if (count != 1 && !chance(4)) {
            int pick = GameScreen2.randomInt(count - 1);

            for (int i = 0; pick >= 0; i++) {
                target = targets[i];
                if (target != null && target != player) {
                    pick--;
                }
            }
        } else {
            target = player;
        }

        speed = frameBytes[3];
        if (target != player) {
            // 3/4 speed: 24 becomes 12 + 6 = 18, and type 2 then takes 7/8 of that.
            speed = (speed >> 1) + (speed >> 2);
        }
        if (type == 2) {
            speed = speed * 7 >> 3;
        }

        // Appearing in place: face the target give or take three steps and decide again after 4
        // ticks.
        if (dir == -1) {
            direction = angleTo(target);
            randomizeDirection(6);
            mode = 0;
            modeTimer = 4;

        } else {
            // enter from outside the screen edge
            direction = dir;
            // Moved back against its heading by the radius plus 48 (or 48 when coming from above)
            // so that it walks in. stunTimer lets it cross walls for about as long as that takes.
            int dx = dirX[dir >> 1];
            int dy = dirY[dir >> 1];

            if (dx != 0) {
                x -= (radius + 48) * dx;
                stunTimer = (radius << 1) / 24;

            } else if (dy > 0) {
                y -= 48;
                stunTimer = radius / 24;

            } else if (dy < 0) {
                y += radius + 48;
                stunTimer = (radius << 1) / 24;
            }
            updateScreenPos();
            mode = 0;
            modeTimer = 1;
        }

        setDirection(direction);
        // Entry always moves at magnitude 24 along the heading, whatever the kind's speed; the
        // first decision replaces it.
        setVelocityPolar(16 * direction, 24);
        loadFrame(1);

        Actor fx;
        // If the spawn point's kind 19 marker is on the field, it plays its opening animation and
        // the enemy waits for that animation's full length.
        if ((fx = findActorByKind(19, kindValue)) != null) {
            fx.loadFrame(1);
            delayTimer = fx.streamSize();
        }

        // Kind 15's first attack comes after 48 to 95 ticks and is pushed back to at least 36
        // ticks after the previous one's. Example: lastTick 100, tickCounter 80, timer 50 gives
        // over = -6, so timer becomes 56 and ends at tick 136.
        if (kindId == 15) {
            timer = 48 + GameScreen2.randomInt(48);
            int over;
            if (lastTick > 0 && (over = tickCounter + timer - (lastTick + 36)) < 0) {
                timer -= over;
            }
            lastTick = tickCounter + timer;
        }
    }

    /**
     * True when other lies in the cone this actor faces. Any target behind on either axis of the
     * facing octant is rejected. A straight facing also requires the forward distance to exceed
     * the sideways one (within 45°); a diagonal facing accepts the whole quadrant. Facing right,
     * (100, 30) is true and (100, 120) is false.
     */
    private boolean inLineOfFire(Actor other) {
        int dx = other.x - x;

        int fx;
        if (((fx = dirX[direction >> 1]) > 0 && dx <= 0) || (fx < 0 && dx >= 0)) {
            return false;
        }

        int dy = other.y - y;

        int fy;
        if (((fy = dirY[direction >> 1]) > 0 && dy <= 0) || (fy < 0 && dy >= 0)) {
            return false;
        }

        if (fx == 0) {
            int absDx = dx < 0 ? -dx : dx;
            if ((fy < 0 && -dy <= absDx) || (fy > 0 && dy <= absDx)) {
                return false;
            }
        }
        if (fy == 0) {
            int absDy = dy < 0 ? -dy : dy;
            if ((fx < 0 && -dx <= absDy) || (fx > 0 && dx <= absDy)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Spawns an untagged actor at this position with the heading wrapped into 0-15 and the
     * velocity angle nudged by offset.
     */
    private Actor spawnChild(int kindValue, int dir, int offset) {

        if (dir < 0) {
            dir += 16;
        } else if (dir >= 16) {
            dir -= 16;
        }
        Actor child = spawn(kindValue, -1);
        child.setPosition(x, y);

        child.setAimDirection(dir, offset);
        child.direction = dir;

        return child;
    }

    /**
     * Keeps the current sheet when the kind has no sheets or index is past the last one.
     */
    private void selectSprite(int index) {
        SpriteSheet[] sheets;
        if ((sheets = sprites[kindId]) != null && index < sheets.length) {
            sprite = sheets[index];
        }
    }

    // picks the sheet holding the frame and returns the frame index within it
    private int advanceSpriteIndex(int index, int start) {
        // Walks the sheets from start, subtracting each frame count: with sheets of 4 and 6
        // frames, index 7 lands on frame 3 of the second. The index must be smaller than the total
        // frame count.
        for (int i = start;; i++) {
            sprite = sprites[kindId][i];
            int frames = sprite.getFrameCount();
            if (index < frames) {
                return index;
            }
            index -= frames;
        }
    }

    /**
     * Finds animation frame by skipping frame length-prefixed blocks after the 9-byte header, then
     * copies its bytes as the new stream with its loop count and rate. It returns false when the
     * data has no such animation, which expire() uses to choose a fallback. A negative frame
     * clears the animation.
     */
    private boolean loadFrame(int frame) {
        byte[] newBytes = null;

        byte loops = 0;

        byte rate = 1;

        if (frame >= 0) {

            // already the same frame

            if (frame == animId && loopLimit == 0) {
                // A looping animation that is already playing is not restarted, so callers may
                // request it every tick.
                return true;
            }

            int pos = 9;

            for (int i = frame; --i >= 0;) {
                pos += frameBytes[pos];
            }

            if (pos >= frameBytes.length) {
                return false;
            }

            int len = frameBytes[pos++] - 3;

            loops = frameBytes[pos++];
            rate = frameBytes[pos++];

            newBytes = new byte[len];

            for (int j = 0; j < len; j++) {
                newBytes[j] = frameBytes[pos++];
            }

        }

        setStream(newBytes, rate);
        setLoopCount(loops);
        animId = frame;
        return true;
    }

    /**
     * How a registered target reacts to an enemy attack. A kind 32 gate loses one hit and shows
     * its bar. The player, unless still in cooldown, loses a life and gets 3 ticks of cooldown;
     * renderer.loseLife() reports whether that was the last one. Either death ends the stage.
     */
    private void onHit() {
        if (kindId == 32) {
            dead = --hits <= 0;
            hitTimer = 10;
            loadFrame(1);

        } else {
            if (cooldown > 0) {
                return;
            }

            cooldown = 3;

            dead = renderer.loseLife();
            flashTimer = 2;
        }
        if (dead) {
            stageOver = true;
            renderer.startGameOver();
        }
    }

    /**
     * Returns the damage actually absorbed, capped at the hits left: 3 hits hit for 5 leaves -2
     * and returns 3. A stunned actor absorbs nothing and returns 0, which makes a player shot
     * burst. The flash starts even then, so death handling can run once it runs out. Types 3 and 4
     * show their bar; type 4 switches to animation 1 at a quarter of its maximum hits or less.
     */
    private int takeDamage(int amount) {

        flashTimer = 2;
        if (stunTimer > 0) {
            return 0;
        }
        int used = amount;
        hits -= amount;
        dead = hits <= 0;
        if (dead) {
            used = amount + hits;
        }

        if (type != 3) {
            if (type != 4) {
                return used;
            }
            if (hits <= frameBytes[4] >> 2) {
                loadFrame(1);
            }
        }
        hitTimer = 10;
        return used;
    }

    /**
     * Frees the scheduler slot and turns this very record into explosion effect 0 at the same
     * spot.
     */
    private void die() {
        if (targetIndex >= 0) {
            SpriteScheduler.release(targetIndex);
        }
        initEffect(0);
    }

    /**
     * Inserts into the draw list before the first actor on a lower layer, or on the same layer
     * with a sorting depth (y - yOffset) at or below this one's. So higher layers and smaller y
     * come first and are drawn underneath.
     */
    private void insertSorted() {
        Actor prev = null;
        Actor cur = head;
        while (true) {
            int dy = 0;
            int dk = 0;
            if (cur != null) {
                dy = cur.y + yOffset - (y + cur.yOffset);
                dk = cur.facing - facing;
            }
            if (dk < 0 || (dk == 0 && dy >= 0)) {
                break;
            }
            prev = cur;
            cur = cur.nextActor;
        }
        nextActor = cur;
        if (prev == null) {
            head = this;
            return;
        }
        prev.nextActor = this;
    }

    /**
     * Returns the kind 19 marker whose tag equals kindValue, searching the live range from the
     * top, or null.
     */
    private static Actor findActorByKind(int unusedKind, int kindValue) {
        Actor found = null;
        for (int i = listCount; --i >= 0;) {
            Actor candidate;
            if ((candidate = list[i]).kindId == 19 && candidate.kind == kindValue) {
                found = candidate;
                break;
            }
        }
        return found;
    }

    /**
     * Returns a live actor of the given kind at exactly this actor's position, or null.
     */
    private Actor findActorAtPos(int kindValue) {
        Actor found = null;
        for (int i = listCount; --i >= 0;) {
            Actor candidate;
            if ((candidate = list[i]).kindId == kindValue
                    && candidate.x == x && candidate.y == y) {
                found = candidate;
                break;
            }
        }
        return found;
    }

    /**
     * Overlap test on an ellipse: the vertical distance counts 4/3, so with radii summing to 40
     * actors touch at 40 units apart sideways but only at 30 vertically.
     */
    private boolean inRange(Actor other) {
        int d = approxDistance(other.x - x, (other.y - y << 2) / 3);
        return d <= radius + other.radius;
    }

    /**
     * Pushes this actor out of the first overlapping actor whose type bit is set in typeMask (242
     * covers types 1 and 4 to 7, 114 covers types 1 and 4 to 6). The push moves it back along the
     * line between the two until they just touch: dx = 30, sum = 40 moves it 10 away. Kind 11, and
     * enemies charging in mode 8, bounce. Other type 2 actors turn one step and evade for 2 ticks.
     * It returns whether a push happened.
     */
    private boolean steerAround(int typeMask) {
        int[] push = null;

        for (int i = listCount; --i >= 0;) {
            Actor other = list[i];

            if (((1 << other.type) & typeMask) == 0 || !inRange(other)) {
                continue;
            }

            int dx = other.x - x;
            int dy = (other.y - y << 2) / 3;
            int d = approxDistance(dx, dy);
            int sum = radius + other.radius;
            int px = dx * sum / d - dx;
            int py = (dy * sum / d - dy) * 3 >> 2;
            push = new int[] { px, py };
            break;
        }

        if (push != null) {
            shiftBy(push);
            if (kindId == 11 || mode == 8) {
                bounceOff(push);

            } else if (type == 2) {
                int ox = vx - push[0];
                int oy = vy - push[1];

                // turn to the side the push came from
                if (vx * oy - ox * vy < 0) {
                    // The sign of the cross product of the old and pushed velocities gives the
                    // side, and the actor turns one step that way.
                    setAimDirection(--direction, 0);
                } else {
                    setAimDirection(++direction, 0);
                }
                mode = 3;
                modeTimer = 2;
                evadeTimer = 2;
            }
        }
        return push != null;
    }

    // first actor of the given types that this actor's next step sweeps over
    private Actor findNearestOfMask(int typeMask) {
        // The test sweeps a box of the summed radii horizontally and 3/4 of that vertically along
        // this tick's velocity; without velocity on an axis it is a plain overlap test. Removed
        // and dead actors are skipped; mask 60 selects types 2 to 5 and mask 128 type 7.
        Actor found = null;
        for (int i = listCount; --i >= 0;) {
            Actor candidate;
            if ((candidate = list[i]).remove || candidate.dead || (typeMask & (1 << candidate.type)) == 0) {
                continue;
            }

            int dx = candidate.x - x;

            int reach = radius + candidate.radius;
            boolean hit = false;
            search: {
                if (vx > 0) {
                    if (dx - reach > 0 || dx + vx + reach < 0) {
                        break search;
                    }
                } else if (vx < 0) {
                    if (dx + reach < 0 || dx + vx - reach > 0) {
                        break search;
                    }
                } else if (reach + dx < 0 || reach - dx < 0) {
                    break search;
                }
                int dy = candidate.y - y;

                int halfReach = reach * 3 >> 2;

                if (vy > 0) {
                    if (dy - halfReach > 0 || dy + vy + halfReach < 0) {
                        break search;
                    }
                } else if (vy < 0) {
                    if (dy + halfReach < 0 || dy + vy - halfReach > 0) {
                        break search;
                    }
                } else if (halfReach + dy < 0 || halfReach - dy < 0) {
                    break search;
                }
                hit = true;
            }
            if (hit) {
                found = candidate;
                break;
            }
        }
        return found;
    }

    // Find actor in the list that is in range.
    private Actor findInRangeIn(Actor[] group) {
        // Skips empty slots and dead actors; the first match from the top of the array wins.
        Actor found = null;
        for (int i = group.length; --i >= 0;) {
            Actor candidate;
            if ((candidate = group[i]) != null && !candidate.dead && inRange(candidate)) {
                found = candidate;
                break;
            }
        }
        return found;
    }

    /**
     * Moves against offset, the convention of every push in this class.
     */
    private void shiftBy(int[] offset) {
        x -= offset[0];
        y -= offset[1];
    }

    /**
     * Asks the tile map for a push at the corners of the actor's box that lead its motion (x ±
     * radius, y ± 3/4 radius) and applies the first push found. A diagonal move probes its leading
     * corner first, then the others; a standing actor probes its centre. Type 2 actors bounce off.
     * Returns whether a wall pushed it.
     */
    private boolean moveWithCollision() {

        int r = radius;

        int halfH = radius * 3 >> 2;

        int[] push = null;

        if (vx == 0 && vy == 0) {
            push = background.findNeighborOffset(x, y, 0, 0);
        }

        if (push == null && vx > 0 && vy > 0) {
            push = background.findNeighborOffset(x + r, y + halfH, vx, vy);
        }
        if (push == null && vx > 0 && vy < 0) {
            push = background.findNeighborOffset(x + r, y - halfH, vx, vy);
        }

        if (push == null && vx < 0 && vy > 0) {
            push = background.findNeighborOffset(x - r, y + halfH, vx, vy);
        }
        if (push == null && vx < 0 && vy < 0) {
            push = background.findNeighborOffset(x - r, y - halfH, vx, vy);
        }

        if (push == null && (vx > 0 || vy > 0)) {
            push = background.findNeighborOffset(x + r, y + halfH, vx, vy);
        }

        if (push == null && (vx < 0 || vy > 0)) {
            push = background.findNeighborOffset(x - r, y + halfH, vx, vy);
        }
        if (push == null && (vx > 0 || vy < 0)) {
            push = background.findNeighborOffset(x + r, y - halfH, vx, vy);
        }

        if (push == null && (vx < 0 || vy < 0)) {
            push = background.findNeighborOffset(x - r, y - halfH, vx, vy);
        }

        if (push != null) {
            shiftBy(push);

            if (type == 2) {
                bounceOff(push);
            }
        }

        return push != null;
    }

    /**
     * Reverses the velocity across the wall: a push on one axis flips that axis, a corner push
     * points the velocity away from it. It then snaps to the matching heading at full speed and
     * turns one step toward the player. Mode 4 (wander) follows, except for a charging kind 15.
     * Kind 11 gets modeTimer 0, which keeps it out of the decision step, so it just keeps
     * bouncing.
     */
    private void bounceOff(int[] push) {
        int px = push[0];
        int py = push[1];
        if (px == 0) {
            vy = -vy;
        } else if (py == 0) {
            vx = -vx;
        } else {
            vx = -px;
            vy = -py;
        }
        setAimDirection(angleOfOctant(vx, vy), 0);
        aimAt(player);
        if (kindId != 15 || mode != 8) {
            mode = 4;
        }
        modeTimer = kindId == 11 ? 0 : 2;
    }

    /**
     * Called on the exit actor: the horizontal distance from its opening to target, measured from
     * 56 units either side of its x and 0 inside. With exit x = 1000, target 1080 gives 24 and
     * target 1030 gives 0.
     */
    private int wallClearance(int target) {
        int d;
        if ((d = target - x) > 0) {
            d -= 56;
            if (d < 0) {
                d = 0;
            }
        } else if (d < 0) {
            d += 56;
            if (d > 0) {
                d = 0;
            }
        }
        return d;
    }

    /**
     * One tick of behaviour, chosen by type. Every branch that does not return early ends by
     * refreshing the screen position.
     */
    private void update() {
        // Removed actors wait to be swapped out by updateAll and do nothing.
        if (remove) {
            return;
        }

        // A delayed actor neither moves nor animates, and sortAll leaves it out of the draw list.
        if (delayTimer > 0) {
            --delayTimer;
            return;
        }

        switch (type) {

        case 0: {
            advanceStream();
            if (flashTimer > 0) {
                flashTimer--;
            }
            // Once the player has left through the exit it only keeps animating.
            if (!alive) {
                break;
            }

            // The dead player becomes frame set 29. The reset inside loadFrameSet clears dead, so
            // it is set again.
            if (dead) {
                loadFrameSet(29);
                dead = true;
                break;
            }

            if (cooldown > 0) {
                cooldown--;
            }
            // A bomb needs a request in input slot 1, no special attack already running, and
            // renderer.useBomb to agree. It starts mode 50 with the kind's start timer.
            if (inputs[1] > 0 && !bonusActive && renderer.useBomb(kindId)) {
                fireDelay = 0;
                chargeType = -1;
                loadFrame(3);
                mode = 50;
                phase = 0;
                pauseCounter = 0;
                angle = 128;
                spinOffset = 0;
                timer = startTimers[kindId];

                bonusActive = true;
            }

            int input = inputs[0];

            if (stageOver) {
                input = -1;
            }

            boolean fire = false;

            // Kind 2 fires through an animation: shooting starts animation 2 in mode 1, and the
            // shot leaves once that animation has advanced.
            boolean isSecond = kindId == 2;

            switch (mode) {

            case 1:
                // Fires once the shot animation has moved past its first frame, then continues as
                // idle.
                if (readPos > 0) {
                    fire = true;
                    mode = 0;
                }
                // fall through
            case 0:
                if (finished) {
                    selectSprite(0);
                    loadFrame(0);
                }

                // Any direction input turns the player and starts walking.
                if (input >= 0) {
                    direction = input;

                    if (isSecond) {
                        selectSprite(0);
                    }

                    loadFrame(1);
                    mode = 2;
                }
                break;

            case 2: {
                // Without input the player stops and goes idle; the velocity is applied before any
                // wall or exit correction.
                if (input >= 0) {
                    direction = input;
                    setAimDirection(direction, 0);
                } else {
                    clearVelocity();
                    loadFrame(0);
                    mode = 0;
                }

                applyVelocity();

                // Exit handling, only after scrolling is done. gap is how far the player's top
                // edge lies beyond 36 units on either side of exit.y, and 0 inside that band.
                // Example: exit.y = 500, y = 560, radius 40 gives 560 - 30 - 500 = 30, which is
                // inside the band, so 0.
                if (scrollDone) {
                    boolean wasInExit = inExit;
                    int wr = radius;
                    int wh = radius * 3 >> 2;
                    int[] slide = null;

                    inExit = false;

                    Actor exit = exitActor;
                    int gap;

                    if ((gap = y - wh - exit.y) > 0) {
                        if ((gap -= 36) < 0) {
                            gap = 0;
                        }
                    } else if (gap < 0 && (gap += 36) > 0) {
                        gap = 0;
                    }
                    // Near the exit, or still inside and beyond it: with both side edges inside
                    // the opening, the player is in. With one edge inside, a move toward the
                    // opening that covers the remaining distance snaps the player in; otherwise
                    // the player is nudged 8 units toward it.
                    if (gap == 0 || (wasInExit && gap < 0)) {
                        int leftClear = exit.wallClearance(x - wr);
                        int rightClear = exit.wallClearance(x + wr);
                        if (leftClear == 0 && rightClear == 0) {
                            slide = new int[] { 0, gap };
                            inExit = true;
                        } else if (leftClear == 0) {
                            if (vx > 0 && vx >= rightClear) {
                                slide = new int[] { rightClear, gap - 4 };
                                inExit = true;
                            } else {
                                slide = new int[] { 8, 0 };
                            }
                        } else if (rightClear == 0) {
                            if (vx < 0 && vx <= leftClear) {
                                slide = new int[] { leftClear, gap - 4 };
                                inExit = true;
                            } else {
                                slide = new int[] { -8, 0 };
                            }
                        }
                    }

                    // Reaching the exit's y while inside ends the player's part of the stage.
                    if (inExit && y <= exit.y) {
                        alive = false;
                        renderer.markFinished();
                    }
                    if (slide != null) {
                        shiftBy(slide);
                    }
                }

                // Keeps the player at least 3/4 of the summed radii below the boss.
                if (goalActor != null) {
                    int gh = (radius + goalActor.radius) * 3 >> 2;
                    int drop;
                    if ((drop = y - (goalActor.y + gh)) < 0) {
                        shiftBy(new int[] { 0, drop });
                    }
                }

                // Inside the exit, walls are ignored. Otherwise actor overlap is resolved only
                // when no wall pushed this tick.
                if (!inExit && !moveWithCollision()) {
                    steerAround(242);
                }
                break;
            }
            case 3: {
                // Landing: the player keeps flying until y passes floorY, then stands idle. The
                // room goal message is picked by priority: generators, several beacons, one
                // beacon, both side actors, one side actor, boss, otherwise -1.
                applyVelocity();

                wantsAttack = false;
                if (y < floorY) {
                    y = floorY;
                    clearVelocity();
                    loadFrame(0);
                    mode = 0;

                    int nextScreen = -1;
                    if (generatorCount > 0) {
                        nextScreen = 19;
                    } else if (beaconCount > 1) {
                        nextScreen = 21;
                    } else if (beaconCount > 0) {
                        nextScreen = 20;
                    } else if (sideActorA != null && sideActorB != null) {
                        nextScreen = 23;
                    } else if (sideActorA != null) {
                        nextScreen = 22;
                    } else if (goalActor != null) {
                        nextScreen = 24;
                    }
                    renderer.showRoomGoal(nextScreen);
                }

                updateScreenPos();
                // Returns before the fire logic, so the player cannot shoot while landing.
                return;
            }
            case 50: {
                // special attack, one sequence per player kind
                if (kindId == 0) {
                    // Kind 0: after the opening animation the screen shakes. For timer - 1 ticks
                    // (11 with the start value 12) two bursts appear on opposite sides at a
                    // growing distance, followed by one white flash tick, and renderer.gainLife()
                    // runs when the closing animation ends.
                    boolean fired = false;

                    switch (phase) {
                    case 0:
                        if (finished) {
                            loadFrame(4);
                            film.shake(timer);
                            phase++;
                        }
                        break;

                    case 1:
                        if (--timer > 0) {
                            fired = true;
                            break;
                        }
                        timer = 2;
                        phase++;
                        break;

                    case 2:
                        if (--timer > 0) {
                            background.flashWhite();
                            break;
                        }
                        loadFrame(5);
                        pauseTimer = 1;
                        phase++;
                        break;

                    case 3:
                        if (finished) {
                            renderer.gainLife();
                            endBonus();
                        }
                        break;

                    default:
                        break;
                    }

                    if (fired) {
                        for (int i = burstAngles.length; --i >= 0;) {
                            int a = spinOffset + burstAngles[i];
                            int bx = x + renderer.sin(a, angle);
                            int by = y - renderer.cos(a, angle);
                            Actor burst = spawn(4, -1);
                            burst.setPosition(bx, by);
                        }
                        // angle grows by 20 per firing tick, widening the ring; the new rotation
                        // comes from GameScreen.computeStep.
                        spinOffset = GameScreen.computeStep(angle += 20, spinOffset, 160);
                    }
                    break;
                }

                if (kindId == 1) {
                    // Kind 1 waits pauseCounter ticks between steps so that each shot's animation
                    // can play out.
                    if (pauseCounter > 0) {
                        pauseCounter--;
                        break;
                    }

                    boolean fired = false;

                    switch (phase) {
                    case 0:
                        if (finished) {
                            loadFrame(4);
                            phase++;
                        }
                        break;

                    case 1:
                        // Timer runs 5 down to 0, giving six shots at pulseAngles[5] to
                        // pulseAngles[0], each placed 220 units out from a point offset by (16,
                        // 20) from the player.
                        if (--timer >= 0) {
                            pauseCounter = streamSize();
                            fired = true;
                            break;
                        }
                        pauseCounter = 12;
                        phase++;
                        timer = 2;
                        break;

                    case 2:
                        // Starting from timer 2 this gives two white flash ticks; the final
                        // animation then deals 1 damage to every enemy and boss through
                        // pauseTimer.
                        if (--timer >= 0) {
                            background.flashWhite();
                            break;
                        }
                        loadFrame(5);
                        pauseTimer = 1;
                        phase++;
                        break;

                    case 3:
                        if (finished) {
                            // Ending kind 1's attack freezes type 2 enemies for up to 48 ticks.
                            freezeTimer = 48;
                            endBonus();
                        }
                        break;

                    default:
                        break;
                    }

                    if (fired) {
                        int a = pulseAngles[timer];
                        int px = x + 16 + renderer.sin(a, 220);
                        int py = y + 20 - renderer.cos(a, 220);

                        Actor shot = spawn(6, -1);
                        shot.setPosition(px, py);

                        film.shake(4);
                    }
                    break;
                }

                if (pauseCounter > 0) {
                    pauseCounter--;
                    break;
                }

                boolean fired = false;

                switch (phase) {
                case 0:
                    // Kind 2 (and any other kind): once the opening animation ends, everything
                    // damageable within 180 takes 9. A ring and six shards appear, the counter
                    // that removes orbit pieces is raised, and a 6-tick pause follows.
                    if (finished) {
                        fired = true;
                        damageArea(180, 9);
                        loadFrame(4);

                        Actor ring = spawn(21, -1);
                        ring.setPosition(x, y);

                        film.shake(6);

                        timer = 2;

                        spawnCount++;
                        pauseCounter = 6;
                        phase++;
                    }
                    break;

                case 1:
                    // Two flash ticks; then the ring closes and every enemy and boss takes 16
                    // once, through pauseTimer.
                    if (--timer >= 0) {
                        background.flashWhite();
                        break;
                    }
                    loadFrame(5);
                    findActorAtPos(21).loadFrame(1);
                    pauseTimer = 16;
                    phase++;
                    break;

                case 2:
                    if (finished) {
                        endBonus();
                    }
                    break;

                default:
                    break;
                }

                if (fired) {
                    for (int i = dropAngles.length; --i >= 0;) {
                        int a = dropAngles[i];
                        int bx = x + renderer.sin(a, 120);
                        int by = y - renderer.cos(a, 120);
                        Actor shard = spawn(8, -1);
                        shard.setPosition(bx, by);
                        shard.setVelocityAt(a);
                    }
                }
                break;
            }
            default:
                break;
            }

            // No normal fire while a beacon touched the player last tick or during a special
            // attack; kind 2 fires only from idle.
            if (hitFlag || bonusActive) {
                wantsAttack = false;
            }
            if (isSecond && mode >= 1) {
                wantsAttack = false;
            }
            if (!bonusActive) {
                boolean shoot = false;
                // Shooting needs a target in line of fire and a finished delay. With nothing in
                // line, kinds 0 and 1 also reset their offset cycle and sheet.
                if (fireDelay > 0) {
                    fireDelay--;
                }
                if (wantsAttack) {
                    if (fireDelay == 0) {
                        shoot = true;
                    }
                } else if (!isSecond) {
                    fireDelay = 0;
                    patternIndex = 0;
                    selectSprite(0);
                }
                if (shoot) {
                    // Kind 2 only starts its shot animation here; the shot itself is fired from
                    // mode 1 on a later tick.
                    if (isSecond) {
                        fireDelay = 4;
                        selectSprite(1);
                        loadFrame(2);
                        mode = 1;
                    } else {
                        fire = true;
                    }
                }
                if (fire) {
                    // A normal shot uses the next lateral offset. A kind 28 power shot carries
                    // double energy on its second sheet. A kind 27 power shot fires three shots
                    // one heading apart and waits the longer delay. Each powered volley uses up
                    // one of the 24 charged shots.
                    fireDelay = chargeDelays[kindId];
                    int shotKind = playerShotKinds[kindId];
                    int[] offsets = isSecond ? offsetsB : offsetsA;
                    if (chargeType < 0) {
                        spawnChild(shotKind, direction, offsets[patternIndex]);
                    } else if (chargeType == 28) {
                        Actor shot = spawnChild(shotKind, direction, offsets[patternIndex]);
                        shot.energy <<= 1;
                        shot.selectSprite(1);
                        shot.loadFrame(1);
                    } else if (chargeType == 27) {
                        spawnChild(shotKind, direction - 1, 6);
                        spawnChild(shotKind, direction, 0);
                        spawnChild(shotKind, direction + 1, -6);
                        fireDelay = chargeTimes[kindId];
                    }
                    if (chargeType >= 0 && --chargeTimer <= 0) {
                        chargeType = -1;
                    }
                    if (++patternIndex >= offsets.length) {
                        patternIndex = 0;
                    }
                    // Kinds 0 and 1 show their firing sheet after a shot.
                    if (!isSecond) {
                        selectSprite(1);
                    }
                }
                wantsAttack = false;
            }
            break;
        }

        case 1: {
            advanceStream();
            // Type 1 spawner, except kind 29: it opens a gate (kind 32, registered as a target)
            // over a cover (kind 33) at its spot. When it dies or the scheduler finishes, it
            // removes both and unregisters the gate.
            if (kindId != 29) {
                Actor gate = findActorAtPos(32);
                boolean close = false;
                if (gate != null) {
                    if (dead) {
                        close = true;
                        loadFrame(1);
                    } else if (SpriteScheduler.isFinished()) {
                        close = true;
                        loadFrame(0);
                    }
                }
                if (close) {
                    findActorAtPos(33).remove = true;
                    gate.remove = true;
                    for (int i = targets.length; --i >= 0;) {
                        if (targets[i] == gate) {
                            targets[i] = null;
                        }
                    }
                }
                // A new gate opens only while the spawner is alive, the scheduler is still running
                // and idle, and no gate stands here.
                if (!dead && !SpriteScheduler.isFinished() && gate == null && SpriteScheduler.isIdle()) {
                    Actor cover = spawn(33, -1);
                    cover.setPosition(x, y);
                    Actor newGate = spawn(32, -1);
                    newGate.setPosition(x, y);
                    newGate.register(targets);
                    loadFrame(2);
                }
            }
            break;
        }

        case 2: {
            // Type 2 enemy. While frozen it does not animate; a special attack's damage replaces
            // the whole tick.
            if (freezeTimer == 0) {
                advanceStream();
            }

            if (pauseTimer > 0) {
                takeDamage(pauseTimer);
                break;
            }

            // Death runs when the hit flash ends on a dead enemy: one possible drop, points, then
            // the explosion.
            if (flashTimer > 0 && --flashTimer <= 0 && dead) {

                // The first kind that wins its roll and that renderer.mayDrop allows is spawned,
                // so an enemy drops at most one item.
                for (int k = 0; k < dropChances.length; k++) {
                    if (!chance(dropChances[k] * frameBytes[8] >> 3)) {
                        continue;
                    }

                    int kindSel = dropKinds[k];
                    if (renderer.mayDrop(kindSel)) {
                        if (contains(limitedDropKinds, kindSel)) {
                            // Limited drops are withheld while a generator remains, while another
                            // is out, or while a power shot is active.
                            if (pauseTimer > 0 || generatorCount > 0
                                    || dropCount > 0 || chargeType >= 0) {
                                continue;
                            }
                            dropCount++;
                        }
                        Actor drop = spawn(kindSel, -1);
                        drop.setPosition(x, y);
                        // The drop appears after 4 ticks and lasts 80.
                        drop.lifeTimer = 80;
                        drop.delayTimer = 4;
                        break;
                    }
                }

                renderer.addKillPoints(frameBytes[7]);
                die();
                break;
            }

            if (!bonusActive && !stageOver && !dead) {

                if (!wantsAttack) {
                    // Any enemy in the line of fire makes the player shoot on its next update.
                    wantsAttack = player.inLineOfFire(this);
                }

                think: {
                    if (freezeTimer != 0) {
                        break think;
                    }
                    applyVelocity();

                    // Walls and actor overlap are ignored while walking in from off screen, and no
                    // decisions are made then.
                    if (stunTimer <= 0 && !moveWithCollision()) {
                        steerAround(114);
                    }

                    if (stunTimer > 0) {
                        break think;
                    }

                    if (evadeTimer > 0) {
                        evadeTimer--;
                    }

                    // In modes 3 and 6, timer is a second countdown; when it runs out, modeTimer 1
                    // makes the check below decide this very tick.
                    if ((mode == 3 || mode == 6) && timer > 0 && --timer <= 0) {
                        modeTimer = 1;
                    }

                    // modeTimer 0 means no decision is pending; otherwise the enemy decides when
                    // it counts down to 0.
                    if (modeTimer == 0 || --modeTimer > 0) {
                        break think;
                    }

                    int aimDir = angleTo(target);
                    switch (mode) {
                    // After the entry: kind 11 starts wandering. Others veer randomly, biased
                    // toward the target (-3 to +1 or -1 to +3 steps), and chase for 8 ticks.
                    case 0:
                        if (kindId == 11) {
                            mode = 4;
                        } else {
                            if (wrapAngleDelta(aimDir, direction) < 0) {
                                direction += 1 - GameScreen2.randomInt(5);
                            } else {
                                direction += GameScreen2.randomInt(5) - 1;
                            }
                            mode = 3;
                            modeTimer = 8;
                        }
                        setAimDirection(direction, 0);
                        break think;

                    case 1:
                        // End of a wind-up. Kind 13 starts a volley half the time (two shots at
                        // the player, one at other targets); kind 14 starts tracking fire for 36
                        // ticks; kind 15 plays animation 2 and then charges. Every other case
                        // falls through to a new approach.
                        if (kindId == 13) {
                            if (chance(2)) {
                                modeTimer = 12;
                                timer = target == player ? 2 : 1;
                                direction = aimDir;
                                mode = 5;
                                break think;
                            }
                            break;
                        }
                        if (kindId == 14) {
                            timer = 36;
                            modeTimer = 4;
                            mode = 6;
                            break think;
                        }
                        if (kindId == 15) {
                            mode = 2;
                            modeTimer = 8;
                            loadFrame(2);
                            break think;
                        }
                        break;

                    case 2:
                        break;

                    case 3: {
                        // Chasing: each kind sets its chances of veering and when to attack. Kinds
                        // 9 and 10 never attack from here. Kind 12 blows itself up within 320 and
                        // otherwise attacks like 13. Kind 14 attacks within 320. Kind 15 attacks
                        // when its timer, counted down only on these decision ticks, runs out.
                        int dist = approxDistance(target.x - x, target.y - y);
                        int wideChance = 0;
                        int narrowChance = 0;
                        boolean fireNow = false;

                        switch (kindId) {
                        case 9:
                        case 10:
                            wideChance = 6;
                            narrowChance = 4;
                            break;
                        case 12:
                            if (dist < 320) {
                                clearVelocity();
                                loadFrame(2);
                                mode = 7;
                                modeTimer = 8;
                                break think;
                            }
                            // fall through
                        case 13:
                            fireNow = true;
                            break;
                        case 14:
                            narrowChance = 2;
                            fireNow = dist < 320;
                            break;
                        case 15:
                            wideChance = 2;
                            narrowChance = 2;
                            if (--timer <= 0) {
                                fireNow = true;
                            }
                            break;
                        default:
                            break;
                        }
                        // Attacking: the enemy stops facing the target and winds up for 10, 4, 24
                        // or 8 ticks, by kind.
                        if (fireNow) {
                            direction = aimDir;
                            clearVelocity();
                            loadFrame(0);

                            if (kindId == 13) {
                                selectSprite(1);
                            }

                            mode = 1;

                            if (kindId == 12) {
                                modeTimer = 10;
                            } else if (kindId == 13) {
                                modeTimer = 4;
                            } else if (kindId == 15) {
                                modeTimer = 24;
                            } else if (kindId == 14) {
                                modeTimer = 8;
                            }
                            break think;
                        }

                        // Close to the target it heads straight at it and decides again after 3
                        // ticks.
                        if (dist < 200) {
                            setAimDirection(aimDir, 0);
                            modeTimer = 3;
                            break think;
                        }

                        // Veers are off while evading, and half as likely (the odds go from 1 in n
                        // to 1 in 2n) when chasing a target other than the player.
                        if (evadeTimer > 0) {
                            narrowChance = 0;
                            wideChance = 0;
                        } else if (target != player) {
                            wideChance <<= 1;
                            narrowChance <<= 1;
                        }

                        // A wide veer is ±6 steps for 16 ticks with 32 ticks of evading; a narrow
                        // veer is ±3 for 24 ticks.
                        if (chance(wideChance)) {
                            direction = aimDir;
                            randomizeDirection(12);
                            modeTimer = 16;
                            evadeTimer = 32;
                            break think;
                        }

                        if (chance(narrowChance)) {
                            direction = aimDir;
                            randomizeDirection(6);
                            modeTimer = 24;
                            evadeTimer = 36;
                            break think;
                        }

                        // Otherwise it turns one step toward the target and rechecks in 3 ticks.
                        turnToward(aimDir);
                        modeTimer = 3;
                        break think;
                    }
                    case 4:
                        // Wandering: one time in three a new ±3 veer for 8 ticks, otherwise back
                        // to chasing.
                        if (chance(3)) {
                            randomizeDirection(6);
                            modeTimer = 8;
                            break think;
                        }
                        mode = 3;
                        modeTimer = 1;
                        break think;

                    case 5:
                        // Volley: one shot of kind 17 every 6 ticks, while the target is within
                        // 800, until timer runs out; then 10 ticks of waiting.
                        if (chebyshevDistance(target) < 800) {
                            spawnChild(17, direction, 0);
                        }
                        if (--timer <= 0) {
                            mode = 2;
                            modeTimer = 10;
                            break think;
                        }
                        modeTimer = 6;
                        break think;

                    case 6: {
                        // Tracking fire: the enemy faces the target every 4 ticks and fires one
                        // shot of kind 17 aimed exactly at it when timer reaches 0, then restarts
                        // the 36-tick timer.
                        int dist = chebyshevDistance(target);
                        direction = aimDir;
                        if (timer == 0) {
                            if (dist < 800) {
                                Actor shot = spawnChild(17, direction, 0);
                                shot.setVelocityNormalized(target.x - x, target.y - y);
                            }
                            timer = 36;
                        }
                        modeTimer = 4;
                        break think;
                    }
                    case 7:
                        // Kind 12 bursts into eight kind 16 shards along the eight even headings,
                        // each lasting 15 ticks, then explodes.
                        if (kindId == 12) {
                            for (int i = angleSlots.length; --i >= 0;) {
                                Actor shard = spawnChild(16, angleSlots[i], 0);
                                shard.lifeTimer = 15;
                            }
                        }
                        die();
                        break think;

                    case 8:
                        // End of kind 15's charge: stop and wind up again.
                        clearVelocity();
                        mode = 1;
                        modeTimer = 10;
                        loadFrame(0);
                        break think;

                    default:
                        break think;
                    }

                    // start a new approach
                    if (kindId == 15) {
                        // Kind 15 charges straight at the target at speed 36 for 16 ticks. Others
                        // pick a random heading one time in five, otherwise the target's, and
                        // chase for 20 ticks.
                        speed = 36;
                        setVelocityNormalized(target.x - x, target.y - y);
                        mode = 8;
                        modeTimer = 16;

                    } else {
                        if (chance(5)) {
                            direction = GameScreen2.randomInt(16);
                        } else {
                            direction = aimDir;
                        }
                        mode = 3;
                        modeTimer = 20;

                        setAimDirection(direction, 0);
                        selectSprite(0);
                        loadFrame(1);
                    }
                }

                Actor hitActor;
                // Touching a registered target hits it once on first contact; continued contact
                // only flashes it. The enemy dies on contact, except kind 11 touching the player.
                if ((hitActor = findInRangeIn(targets)) != null) {

                    if (hitActor == lastTarget) {
                        hitActor.flashTimer = 2;
                    } else {
                        hitActor.onHit();
                    }
                    if (kindId != 11 || hitActor != player) {
                        die();
                    }
                }
                lastTarget = hitActor;

                // stunTimer is counted down only here, so it does not run during special attacks
                // or freezes.
                if (stunTimer > 0) {
                    stunTimer--;
                }
            }
            break;
        }

        case 3: {
            advanceStream();
            // Boss. It waits for the landing and any message to end; special attack damage
            // replaces the whole tick.
            if (hitTimer > 0) {
                hitTimer--;
            }
            if (!isPlayerReady() || renderer.hasMessage()) {
                break;
            }
            if (pauseTimer > 0) {
                takeDamage(pauseTimer);
                break;
            }
            if (flashTimer > 0 && --flashTimer <= 0 && dead) {
                // Boss death clears goalActor, which also ends the player's clamp and makes every
                // orbit piece expire, and resumes the scheduler.
                renderer.addBossPoints();
                die();
                goalActor = null;
                SpriteScheduler.resume();
                break;
            }
            if (bonusActive || stageOver || dead) {
                break;
            }
            if (bossStarted && !wantsAttack) {
                wantsAttack = player.inLineOfFire(this);
            }
            if (waitTimer > 0) {
                waitTimer--;
                break;
            }
            bossStarted = true;

            // Choosing a pattern. Dropping below half health enrages the boss once and forces
            // pattern 12. Two-pattern sets may repeat, since lastAction is cleared.
            if (bossPattern < 0) {
                if (!bossEnraged && hits < frameBytes[4] >> 1) {
                    bossEnraged = true;
                    bossPattern = 12;
                }
                int[] patterns = bossEnraged ? patternSetsEnraged[kind] : patternSets[kind];
                if (patterns.length < 3) {
                    lastAction = -1;
                }
                // never repeat the previous pattern when there is a choice
                while (bossPattern < 0) {
                    // Redraws until the pick differs from the last pattern; sets of three or more
                    // entries always offer another.
                    int pick = patterns[GameScreen2.randomInt(patterns.length)];
                    if (pick != lastAction) {
                        bossPattern = pick;
                    }
                }
                // Wind-up: the pattern's animation plays for 6 ticks before the first repeat.
                aimAngle = 128;
                loadFrame(patternAnims[bossPattern]);
                waitTimer = 6;
                timer = patternRepeats[bossPattern];
                break;
            }

            if (timer > 0) {
                // The pattern fires; wind-up animations 1 and 2 switch to the firing animation 2.
                if (animId == 1 || animId == 2) {
                    loadFrame(2);
                }
                switch (bossPattern) {
                case 0:
                    for (int i = spreadAngles.length; --i >= 0;) {
                        Actor shot = spawnAimedShot(41);
                        int rot = spreadAngles[i];
                        int ox = shot.vx;
                        int oy = shot.vy;
                        // Rotates the aimed velocity by rot: x' = x cos - y sin, y' = x sin + y
                        // cos.
                        shot.vx = renderer.cos(rot, ox) - renderer.sin(rot, oy);
                        shot.vy = renderer.sin(rot, ox) + renderer.cos(rot, oy);
                    }
                    break;
                case 1:
                    spawnAimedShot(41);
                    break;
                case 2: {
                    Actor shot = spawnAimedShot(41);
                    // sendToward sets a heading toward the player at speed 24 and mode 3, which
                    // makes case 9 turn the shot one step toward the player every 5 ticks for its
                    // 36-tick life.
                    shot.speed = 24;
                    sendToward(shot);
                    break;
                }
                case 3:
                case 4: {
                    int[] angles = bossPattern == 3 ? fanAnglesA : fanAnglesB;
                    for (int i = angles.length; --i >= 0;) {
                        spawnAimedShot(41).setVelocityAt(angles[i]);
                    }
                    break;
                }
                case 5: {
                    int pick = GameScreen2.randomInt(1 + kind);
                    // A sweep: the first shot is aimed; each later one moves 32 to 63 further, and
                    // angles of 176 or more fold back from 80. Example: 168 + 40 = 208 becomes 80
                    // + 32 = 112.
                    Actor shot = spawnAimedShot(bossShotKinds[pick]);
                    if (aimAngle != 128) {
                        shot.setVelocityAt(aimAngle);
                    }
                    if ((aimAngle += 32 + GameScreen2.randomInt(32)) >= 176) {
                        aimAngle = 80 + aimAngle - 176;
                    }
                    break;
                }
                case 6: {
                    // Three kind 44 shots circle a carrier at radius 72, and the carrier homes
                    // toward the player.
                    Actor center = spawnOrbitCenter(20, 20, 72);
                    center.spawnOrbiters(44, orbitTriple, 72);
                    sendToward(center);
                    break;
                }
                case 7: {
                    // Nine shots at radius 120 circle a carrier moving straight down. After 12
                    // ticks it stops, 8 ticks later the shots fly off outward, and the carrier
                    // disappears.
                    Actor center = spawnOrbitCenter(20, 6, 120);
                    center.spawnOrbiters(42, orbitNine, 120);
                    center.setAimDirection(8, 0);
                    center.mode = 0;
                    center.modeTimer = 12;
                    break;
                }
                case 8: {
                    // Shots at radius 0, 48 and 96 on a carrier sent straight at the player. After
                    // 36 ticks the carrier ends, and its shots expire one tick before.
                    Actor center = spawnOrbitCenter(32, 20, 96);
                    center.spawnOrbiters(41, orbitSingle, 0);
                    center.spawnOrbiters(41, orbitPair, 48);
                    center.spawnOrbiters(41, orbitPair, 96);
                    center.setVelocityNormalized(player.x - x, player.y - y);
                    center.lifeTimer = 36;
                    break;
                }
                case 9: {
                    // A ring of seven kind 43 shots at radius 280 is centred on the player. After
                    // 28 ticks it stops spinning and closes in by 20 per tick until its 12-tick
                    // life ends, when the shots expire.
                    Actor center = spawnOrbitCenter(0, 3, 280);
                    center.setPosition(player.x, player.y);
                    center.radius = 280;
                    center.spawnOrbiters(43, orbitSeven, 0);
                    center.mode = 10;
                    center.modeTimer = 28;
                    break;
                }
                case 10: {
                    Actor center = spawnOrbitCenter(28, 20, 120);
                    center.spawnOrbiters(41, orbitSingle, 0);
                    center.spawnOrbiters(41, orbitQuad, 60);
                    center.spawnOrbiters(41, orbitQuad, 120);
                    center.setVelocityNormalized(player.x - x, player.y - y);
                    center.lifeTimer = 36;
                    break;
                }
                case 11:
                    // Patterns 11 and 12 only switch the scheduler's current set.
                    SpriteScheduler.setCurrent(0);
                    break;
                case 12:
                    SpriteScheduler.setCurrent(1);
                    break;
                default:
                    break;
                }
                // Between repeats the pattern's repeat wait applies; after the last, 6 plus its
                // end wait.
                if (--timer > 0) {
                    waitTimer = patternRepeatWaits[bossPattern];
                    break;
                }
                waitTimer = 6 + patternEndWaits[bossPattern];
                break;
            }

            // Pattern done: idle animation, then a guard wait before the next choice.
            loadFrame(0);
            if (bossEnraged) {
                waitTimer = guardTimersWide[kind];
            } else {
                waitTimer = guardTimers[kind];
            }
            lastAction = bossPattern;
            bossPattern = -1;
            break;
        }

        case 4: {
            // Generator. On death its spawn point is blocked, its marker explodes, points are
            // added and generatorCount drops; reaching 0 with no beacons lets updateAll resume the
            // scheduler.
            advanceStream();
            if (hitTimer > 0) {
                hitTimer--;
            }
            if (pauseTimer > 0) {
                takeDamage(pauseTimer);
                break;
            }
            if (flashTimer > 0 && --flashTimer <= 0 && dead) {
                TileMap.blockSpawnPoint(kind);
                Actor marker;
                if ((marker = findActorByKind(19, kind)) != null) {
                    marker.die();
                }
                renderer.addKillPoints(frameBytes[7]);
                die();
                generatorCount--;
            }
            if (!wantsAttack && !dead) {
                wantsAttack = player.inLineOfFire(this);
            }
            break;
        }

        case 5: {
            // Explosive. On death everything damageable within 176 takes its energy. Six
            // explosions appear 144 units away at a random rotation, and the camera settles.
            advanceStream();
            if (hitTimer > 0) {
                hitTimer--;
            }
            if (flashTimer > 0 && --flashTimer <= 0 && dead) {
                damageArea(176, energy);
                int base = GameScreen2.randomInt(256);
                for (int i = 6; --i >= 0;) {
                    int a = scatterAngles[i] + base;
                    int d = scatterDistances[i] << 2;
                    createEffect(0, x + renderer.sin(a, d), y - renderer.cos(a, d));
                }
                die();
                film.settle();
                break;
            }
            if (!wantsAttack && !dead) {
                wantsAttack = player.inLineOfFire(this);
            }
            break;
        }

        case 6: {
            advanceStream();
            if (hitTimer > 0) {
                hitTimer--;
            }
            // Beacon. While the player is within its radius + 24 (using the same 4/3 vertical
            // scaling), it shows its bar and blocks the player's fire. It loses one hit at once
            // and then every 8 ticks of contact. At 0 hits it becomes the rising effect 4 and the
            // beacon count drops.
            int reach = radius + 24;
            if (approxDistance(x - player.x, (y - player.y << 2) / 3) <= player.radius + reach) {
                hitTimer = 10;
                if (--timer <= 0) {
                    if (--hits <= 0) {
                        beaconCount--;
                        initEffect(4);
                        offsetY = 48;
                    }
                    timer = 8;
                }
                hitFlag = true;
            }
            break;
        }

        case 7: {
            advanceStream();
            if (hitTimer > 0) {
                hitTimer--;
            }
            // Type 7 replays animation 0 until dead. Once its animation has finished while dead,
            // both side actors are marked dead.
            if (finished) {
                if (dead) {
                    if (sideActorA != null) {
                        sideActorA.dead = true;
                    }
                    if (sideActorB != null) {
                        sideActorB.dead = true;
                    }
                    break;
                }
                loadFrame(0);
            }
            break;
        }

        case 8: {
            advanceStream();
            // Pickup. Once scrolling is done, a limited drop has at most 8 ticks left.
            boolean limited = contains(limitedDropKinds, kindId);
            if (limited && scrollDone && lifeTimer > 8) {
                lifeTimer = 8;
            }

            if (inRange(player)) {

                // Kind 26 fires 16 shots of the player's kind in every heading, each with energy
                // 3. Kinds 27 and 28 grant 24 powered shots. Any other pickup goes to
                // renderer.takePickup with its points value.
                if (kindId == 26) {
                    int shotKind = playerShotKinds[player.kindId];
                    for (int i = 16; --i >= 0;) {
                        Actor shot = spawnChild(shotKind, i, 0);
                        shot.energy = 3;
                    }
                } else if (kindId != 27 && kindId != 28) {
                    renderer.takePickup(kindId, frameBytes[7]);
                } else {
                    chargeType = kindId;
                    chargeTimer = 24;
                }

                spawnEffectHere(3);
                remove = true;
            }

            if (--lifeTimer <= 0) {
                remove = true;
            }
            // A limited drop is removed either by pickup or by expiry, and both paths pass here,
            // so dropCount drops exactly once.
            if (remove && limited) {
                dropCount--;
            }
            break;
        }

        case 9: {
            advanceStream();

            // Shot. Orbiting shots with a carrier only follow it.
            boolean orbitShot = contains(orbitShotKinds, kindId);

            boolean enemyShot = contains(enemyShotKinds, kindId);

            if (orbitShot && target != null) {
                updateOrbit();
                break;
            }

            if (bonusActive && (orbitShot || enemyShot) && energy > 0) {
                expire();
                break;
            }

            boolean piercingShot = contains(piercingShotKinds, kindId);

            // Piercing and orbit shots end with their animation. The second special attack's kind
            // 6 shot instead holds animation 0 until the tick its damage lands, then plays
            // animation 1.
            if ((piercingShot || orbitShot) && finished) {
                if (kindId == 6 && animId == 0) {
                    if (pauseTimer > 0) {
                        loadFrame(1);
                    }
                } else {
                    remove = true;
                }
            }

            if (kindId == 8) {
                offsetY = flameOffsets[readPos];
            }

            // Shots with a mode (sendToward uses 3) turn one step toward the player every 5 ticks.
            if (mode >= 0 && --modeTimer <= 0) {
                turnToward(angleTo(player));
                modeTimer = 5;
            }

            applyVelocity();

            // Player shots sweep over enemies of types 2 to 5. A normal shot loses what each
            // victim absorbs and bursts once empty, or at once if a stunned victim absorbs
            // nothing. It carries on to the next victim only if this one died.
            if (!enemyShot && !orbitShot && energy > 0) {
                Actor hitter;

                while ((hitter = findNearestOfMask(60)) != null) {
                    int taken = hitter.takeDamage(energy);
                    if (!piercingShot) {
                        energy -= taken;
                    }
                    if (taken == 0) {
                        initEffect(2);
                        updateScreenPos();
                        return;
                    }
                    if (energy <= 0) {
                        if (!piercingShot) {
                            initEffect(2);
                            updateScreenPos();
                            return;
                        }
                        break;
                    }
                    spawnEffectHere(2);

                    if (!hitter.dead) {
                        break;
                    }
                }

                // Piercing shots keep their energy through the loop but give it up afterwards, so
                // they deal damage only on this first tick.
                if (piercingShot) {
                    energy = 0;
                }
            }

            // Shots other than enemy shots burst on type 7 actors; every shot bursts on walls.
            if (!enemyShot && findNearestOfMask(128) != null) {
                initEffect(2);
                break;
            }

            if (moveWithCollision()) {
                initEffect(2);
                break;
            }

            Actor ally;
            // Enemy and orbit shots that still carry energy hit the first registered target they
            // touch and expire; otherwise their life counts down.
            if ((!enemyShot && !orbitShot) || energy <= 0 || (ally = findInRangeIn(targets)) == null) {
                if (lifeTimer > 0 && --lifeTimer <= 0) {
                    expire();
                }
                break;
            }
            ally.onHit();
            expire();
            break;
        }

        case 10:
            advanceStream();
            // The beacon's effect rises 48 units per tick.
            if (sprite == effects[4]) {
                offsetY += 48;
            }
            if (finished) {
                remove = true;
            }
            break;

        case 11:
            advanceStream();

            // The ring of the third special attack is removed once its closing animation ends.
            if (kindId == 21) {
                if (animId == 1 && finished) {
                    remove = true;
                }
                break;
            }

            // Orbit carrier (kind 45). It acts only while the boss is alive and the third special
            // attack has not gone off this tick, and is removed otherwise. During a special attack
            // it just waits.
            if (kindId == 45 && !bonusActive) {
                if (spawnCount <= 0 && goalActor != null) {
                    applyVelocity();
                    if (mode != 11) {
                        // Spin: timer advances by speedBonus in 256ths of a turn, wrapping at 256;
                        // a shrinking ring (mode 11) stops spinning.
                        timer += speedBonus;
                        if (timer >= 256) {
                            timer -= 256;
                        }
                    }
                    if (lifeTimer > 0 && --lifeTimer <= 0) {
                        remove = true;
                        break;
                    }
                    // Carrier modes: 0 stop, then after 8 ticks 7, which lets the shots fly off
                    // before removal. 3 homes on the player every 4 ticks. 10 starts the 12-tick
                    // shrinking ring (11), which takes 20 off the radius each tick.
                    if (mode >= 0 && --modeTimer <= 0) {
                        switch (mode) {
                        case 0:
                            clearVelocity();
                            mode = 1;
                            modeTimer = 8;
                            break;
                        case 1:
                            mode = 7;
                            modeTimer = 1;
                            break;
                        case 3:
                            aimAt(player);
                            modeTimer = 4;
                            break;
                        case 7:
                            remove = true;
                            break;
                        case 10:
                            lifeTimer = 12;
                            mode = 11;
                            modeTimer = 1;
                            break;
                        case 11:
                            radius -= 20;
                            modeTimer = 1;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                }
                remove = true;
            }
            break;

        default:
            break;
        }

        updateScreenPos();
    }

    /**
     * Ends the special attack and returns the player to the idle, upward-facing state.
     */
    private void endBonus() {
        bonusActive = false;
        selectSprite(0);
        loadFrame(0);
        direction = 8;
        mode = 0;
    }

    /**
     * Spawns a shot here aimed straight at the player at the shot kind's speed.
     */
    private Actor spawnAimedShot(int kindValue) {
        Actor shot = spawn(kindValue, -1);
        shot.setPosition(x, y);
        shot.setVelocityNormalized(player.x - x, player.y - y);
        return shot;
    }

    /**
     * Spawns a kind 45 carrier distance + 16 below this actor, with the given speed and spin and a
     * random starting phase.
     */
    private Actor spawnOrbitCenter(int centerSpeed, int spin, int distance) {
        int drop = distance + 16;
        Actor center = spawn(45, -1);
        center.setPosition(x, y + drop);
        center.speed = centerSpeed;
        center.speedBonus = spin;
        center.timer = GameScreen2.randomInt(256);
        return center;
    }

    /**
     * Spawns one orbiting shot per angle, each linked to this carrier and placed at once, so it
     * never shows at its spawn position.
     */
    private void spawnOrbiters(int kindValue, int[] angles, int orbit) {
        for (int i = angles.length; --i >= 0;) {
            Actor orbiter = spawn(kindValue, -1);
            orbiter.target = this;
            orbiter.timer = angles[i];
            orbiter.speedBonus = orbit;
            orbiter.updateOrbit();
        }
    }

    /**
     * Sends other along the heading toward the player as a homing piece with a 36-tick life.
     */
    private void sendToward(Actor other) {
        int aimDir = angleTo(player);
        other.setAimDirection(aimDir, 0);
        other.mode = 3;
        other.lifeTimer = 36;
    }

    // keeps an orbiting shot on its carrier
    private void updateOrbit() {
        // Each piece sits at its phase plus the carrier's phase on a circle around the carrier.
        // Example: phase 64, carrier phase 0, radius 72 puts it 72 units to the right. When the
        // carrier enters mode 7, the piece flies off along its radius. When the carrier's life
        // reaches 1, the piece expires. Hitting a target ends the carrier on its next tick.
        if (spawnCount <= 0 && goalActor != null) {
            int a = timer + target.timer;
            int r = speedBonus == 0 ? target.radius : speedBonus;
            int ox = renderer.sin(a, r);
            int oy = -renderer.cos(a, r);
            x = target.x + ox;
            y = target.y + oy;
            if (target.mode == 7) {
                setVelocityNormalized(ox, oy);
                target = null;
                return;
            }
            if (target.lifeTimer == 1) {
                target = null;
                expire();
                return;
            }
            Actor hit;
            if ((hit = findInRangeIn(targets)) != null) {
                hit.onHit();
                target.lifeTimer = 2;
            }
            return;
        }
        target = null;
        expire();
    }

    /**
     * Damages every live actor of types 2 to 5 within range plus its radius (with 4/3 vertical
     * scaling); nothing is hit while the player's cooldown runs.
     */
    private void damageArea(int range, int damage) {
        for (int i = listCount; --i >= 0;) {
            Actor other;
            if (!(other = list[i]).remove && cooldown <= 0 && ((1 << other.type) & 0x3c) != 0) {
                if (approxDistance(other.x - x, (other.y - y << 2) / 3) <= range + other.radius) {
                    other.takeDamage(damage);
                }
            }
        }
    }

    /**
     * Restores the standard 80-tick life.
     */
    public final void resetLifeTimer() {
        lifeTimer = 80;
    }

    /**
     * Ends a shot. Kind 16 turns into shard burst 1. Shots with an animation 1 play it in place
     * with no energy left. Others become burst effect 2.
     */
    private void expire() {
        if (kindId == 16) {
            initEffect(1);
            return;
        }
        if (loadFrame(1)) {
            clearVelocity();
            energy = 0;
            return;
        }
        initEffect(2);
    }

    /**
     * Builds one sheet per frame size, reading the sheet bytes in order from the screen's open
     * resource, so the calls must follow the order in which the resource stores them. options null
     * means no direction layout.
     */
    private static SpriteSheet[] buildSheets(GameScreen screen, int[] frameWidths, int[] frameHeights,
            int[] pivotX, int[] pivotY, int[] options, int colorKey) {
        int count = frameWidths.length;
        SpriteSheet[] sheets = new SpriteSheet[count];
        for (int i = 0; i < count; i++) {
            byte[] data = screen.readBytes();
            SpriteSheet sheet = new SpriteSheet(data, frameWidths[i], frameHeights[i], colorKey);
            sheet.setAnchor(pivotX[i], pivotY[i]);
            if (options != null) {
                sheet.setDirectionLayout(options[i]);
            }
            sheets[i] = sheet;
        }
        return sheets;
    }

    public static void loadSprites(GameScreen screen, int[] kinds) {
        // The colour key handed to each sheet depends on the kind's type byte.
        for (int i = 0; i < kinds.length; i++) {
            int kindValue = kinds[i];
            byte typeValue = frameData[kindValue][0];
            int colorKey = typeColorKeys[typeValue];
            sprites[kindValue] = buildSheets(screen, ResourceTables.frameWidths[kindValue],
                    ResourceTables.frameHeights[kindValue], ResourceTables.pivotX[kindValue],
                    ResourceTables.pivotY[kindValue], ResourceTables.directionLayouts[kindValue], colorKey);
        }
    }

    public static void loadEffects(GameScreen screen) {
        // Effect sheets use colour key 0 and no direction layouts.
        effects = buildSheets(screen, ResourceTables.effectFrameWidths, ResourceTables.effectFrameHeights,
                ResourceTables.effectPivotX, ResourceTables.effectPivotY, null, 0);
    }

    // frees the sprites of the other player kinds and loads the chosen one
    public static void loadPlayerSprites(GameScreen screen, int playerKind) {
        // playerKind doubles as a kind id: 0, 1 and 2 head their own sets. The chosen set is read
        // only when it is not already loaded.
        for (int p = 0; p < 3; p++) {
            if (p != playerKind) {
                int[] set = playerKindSets[p];
                for (int i = set.length; --i >= 0;) {
                    sprites[set[i]] = null;
                }
            }
        }
        GameScreen2.collectGarbage();
        if (sprites[playerKind] == null) {
            screen.openResource(ResourceTables.spriteFiles[playerKind]);
            loadSprites(screen, playerKindSets[playerKind]);
            screen.closeResource();
        }
    }

    public static void loadImages(GameScreen screen) {
        // Reads the three overlay images, in order, from the screen's stream.
        images = new Image[3];
        for (int i = 0; i < 3; i++) {
            images[i] = screen.readImage();
        }
    }

    /**
     * Must run once before anything is spawned: it fills the pool with the 96 records that every
     * later spawn reuses.
     */
    public static void init(GameScreen screen, TileMap map, Camera camera) {
        renderer = screen;
        background = map;
        film = camera;
        for (int i = 96; --i >= 0;) {
            list[i] = new Actor();
        }
    }

    public static void updateAll() {
        // During a hit stop nothing at all runs, not even input clearing.
        if (hitStopTimer > 0) {
            hitStopTimer--;
            return;
        }
        if (freezeTimer > 0) {
            if (SpriteScheduler.pendingTotal() == 0) {
                freezeTimer = 0;
            } else {
                freezeTimer--;
            }
        }
        // The scheduler advances only outside special attacks and freezes. Its first finish ends
        // any power shot, clears the room and enables the exit.
        if (!bonusActive && freezeTimer == 0) {
            SpriteScheduler.advance();
            if (!scrollDone && SpriteScheduler.isFinished()) {
                chargeType = -1;
                renderer.clearRoom();
                scrollDone = true;
            }
        }
        background.tickSprites();
        // The player runs first, so what it sets this tick (pauseTimer, spawnCount, freezeTimer,
        // chargeType) already affects every other actor this tick.
        player.update();
        hitFlag = false;

        // shots are updated after everything else; removed actors swap to the free end
        for (int i = listCount; --i >= 0;) {
            // Actors spawned during this pass lie past the starting listCount and wait for the
            // next tick. Shots spawned here are still updated in the second pass, which reads
            // listCount again.
            Actor actor;
            if ((actor = list[i]) != player && actor.type != 9) {
                actor.update();
                if (actor.remove) {
                    // Since the loop walks down, the actor swapped into slot i has already been
                    // visited.
                    list[i] = list[--listCount];
                    list[listCount] = actor;
                }
            }
        }
        for (int i = listCount; --i >= 0;) {
            Actor actor;
            if ((actor = list[i]) != player && actor.type == 9) {
                actor.update();
                if (actor.remove) {
                    list[i] = list[--listCount];
                    list[listCount] = actor;
                }
            }
        }
        // With the last generator and beacon gone, the paused scheduler resumes.
        if (awaitingClear && generatorCount == 0 && beaconCount == 0) {
            SpriteScheduler.resume();
            awaitingClear = false;
        }
        film.follow(player.screenX, player.screenY, bossRoom ? -1 : 0);
        // Inputs and per-tick flags are reset for the next tick.
        for (int i = 2; --i >= 0;) {
            inputs[i] = -1;
        }
        pauseTimer = 0;
        spawnCount = 0;
        tickCounter++;
    }

    /**
     * Rebuilds the draw list from scratch; actors that are not alive, still delayed or removed are
     * left out.
     */
    public static void sortAll() {
        head = null;
        for (int i = listCount; --i >= 0;) {
            Actor actor;
            if ((actor = list[i]).alive && actor.delayTimer == 0 && !actor.remove) {
                actor.insertSorted();
            }
        }
    }

    public static void drawAll(Graphics graphics) {
        for (Actor actor = head; actor != null; actor = actor.nextActor) {
            // The lift is scaled to a quarter like y and raises the sprite. Effects draw their raw
            // frame; types 1 and 3, and the player during a special attack (from sheet 2 on),
            // count frames across several sheets.
            int lift = actor.offsetY <= 0 ? 0 : actor.offsetY * 48 / 192;
            int sx = actor.screenX - film.x;
            int sy = actor.screenY - (film.getY() + lift);
            int frame = actor.currentByte;
            if (actor.sprite == null) {
                continue;
            }
            if (actor.type == 10) {
                actor.sprite.drawFrame(graphics, sx, sy, frame);
                continue;
            }
            if (actor.type != 1 && actor.type != 3) {
                if (actor.type == 0 && bonusActive) {
                    frame = actor.advanceSpriteIndex(frame, 2);
                }
            } else {
                frame = actor.advanceSpriteIndex(frame, 0);
            }
            boolean blink = false;
            // Pickups blink on even ticks during their last 20. Kind 14 shakes one pixel while its
            // tracking timer is between 1 and 7.
            if (actor.type == 8) {
                if (actor.lifeTimer < 20) {
                    blink = (actor.lifeTimer & 1) == 0;
                }
            } else if (actor.kindId == 14 && actor.timer > 0 && actor.timer < 8) {
                sy -= actor.timer & 1;
            }
            if (!blink) {
                // A hit flash draws the palette variant, and the health bar sits above bosses,
                // beacons and type 7 actors. On the tick of a hit the bar also flashes, on even
                // ticks only.
                SpriteSheet sheet = actor.flashTimer > 0 ? actor.sprite.paletteVariant : actor.sprite;
                sheet.drawTransformed(graphics, sx, sy, frame, actor.direction);
                if (actor.hitTimer > 0) {
                    byte max = actor.frameBytes[4];
                    int gaugeY = sy;
                    int style = 0;
                    if (actor.type == 3) {
                        gaugeY -= 48;
                    } else if (actor.type == 6) {
                        gaugeY -= 36;
                        style = 1;
                    } else if (actor.type == 7) {
                        gaugeY -= 36;
                        style = 2;
                    }
                    boolean flash = actor.hitTimer == 10 && (tickCounter & 1) == 0;
                    GameCanvas.drawBar(graphics, sx, gaugeY, actor.hits, max, style, flash);
                }
            }
        }
    }

    public static void drawImages(Graphics graphics) {
        for (Actor actor = head; actor != null; actor = actor.nextActor) {
            if (actor.imageIndex >= 0) {
                int sx = actor.screenX - film.x;
                int sy = actor.screenY - film.getY();
                // Anchor 3 is the MIDP HCENTER | VCENTER, so the image is centred on the actor;
                // the lift is not applied here.
                graphics.drawImage(images[actor.imageIndex], sx, sy, 3);
            }
        }
    }

    /**
     * Hands out the next free record without clearing it, so callers must run loadFrameSet or
     * initEffect on it.
     */
    public static Actor allocate() {
        return list[listCount++];
    }

    public static Actor create(int kindValue) {
        return spawn(kindValue, -1);
    }

    /**
     * The tag is set after loadFrameSet because its reset clears it.
     */
    public static Actor spawn(int kindValue, int tag) {
        Actor actor = allocate();
        actor.loadFrameSet(kindValue);
        actor.kind = tag;
        return actor;
    }

    private Actor spawnEffectHere(int effectIndex) {
        // The effect inherits this actor's lift so that it shows at the same height.
        Actor effect = createEffect(effectIndex, x, y);
        effect.offsetY = offsetY;
        return effect;
    }

    private static Actor createEffect(int effectIndex, int x, int y) {
        Actor effect = list[listCount++];
        effect.initEffect(effectIndex);
        effect.setPosition(x, y);
        return effect;
    }

    /**
     * Creates the exit actor (kind 46) 36 units above the start of the 192-unit row that holds y:
     * y = 500 gives 500 - (116 + 36) = 348.
     */
    public static void placeExit(int x, int y) {
        Actor guard = list[listCount++];
        guard.loadFrameSet(46);
        guard.setPosition(x, y - (y % 192 + 36));
    }

    public static void setupStage() {
        // Sorts every actor once so they are classified in draw order. The walk records the player
        // (registered as a target), counts generators and beacons, adds kind 19 markers to the
        // map, and records side actors, the boss and the exit. It empties the draw list as it
        // goes; sortAll rebuilds it.
        head = null;
        for (int i = listCount; --i >= 0;) {
            list[i].insertSorted();
        }
        while (head != null) {
            Actor actor = head;
            switch (actor.kindId) {
            case 0:
            case 1:
            case 2:
                player = actor;
                actor.register(targets);
                break;
            case 18:
                generatorCount++;
                break;
            case 19:
                background.addSprite(actor.kind, actor.x, actor.y, -1);
                break;
            case 30:
                sideActorA = actor;
                break;
            case 31:
                sideActorB = actor;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                beaconCount++;
                break;
            case 39:
            case 40:
                bossRoom = true;
                goalActor = actor;
                break;
            case 46:
                exitActor = actor;
                break;
            default:
                break;
            }
            actor.updateScreenPos();
            head = head.nextActor;
        }
        // The scheduler pauses while generators or beacons must be cleared; a boss room stops
        // scheduling altogether.
        if (awaitingClear = generatorCount > 0 || beaconCount > 0) {
            SpriteScheduler.pause();
        }
        if (bossRoom) {
            SpriteScheduler.stopScheduling();
        }
    }

    /**
     * Clears every shared counter, flag and target for a new stage; the boss's first wait is 4
     * ticks.
     */
    public static void resetAll() {
        listCount = 0;
        generatorCount = 0;
        beaconCount = 0;
        dropCount = 0;
        player = null;
        inExit = false;
        stageOver = false;
        cooldown = 0;
        spawnCount = 0;
        pauseTimer = 0;
        freezeTimer = 0;
        wantsAttack = false;
        hitFlag = false;
        bonusActive = false;
        fireDelay = 0;
        chargeType = -1;
        bossRoom = false;
        awaitingClear = false;
        goalActor = null;
        bossEnraged = false;
        bossStarted = false;
        waitTimer = 4;
        lastAction = -1;
        bossPattern = -1;
        sideActorA = null;
        sideActorB = null;
        exitActor = null;
        scrollDone = false;
        hitStopTimer = 0;
        tickCounter = 0;
        lastTick = 0;
        for (int i = targets.length; --i >= 0;) {
            targets[i] = null;
        }
        for (int i = 2; --i >= 0;) {
            inputs[i] = -1;
        }
    }

    /**
     * Counts the live actors of type 9.
     */
    public static int countShots(int kindValue) {
        int count = 0;
        for (int i = listCount; --i >= 0;) {
            if (list[i].type == 9) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts the player's landing. The current y becomes floorY, the player is moved radius + 48
     * further down, and after 10 ticks it flies along the heading that the map returns until
     * update mode 3 sees it pass floorY. The camera jumps to the player at once.
     */
    public static void startLanding() {
        Actor p = player;
        floorY = p.y;
        p.direction = background.placeSprite(p, 0);
        p.y += p.radius + 48;
        p.updateScreenPos();
        p.setAimDirection(p.direction, 0);
        p.loadFrame(1);
        p.mode = 3;
        p.delayTimer = 10;
        film.follow(player.screenX, player.screenY, bossRoom ? -1 : 0);
    }

    public static void setInput(int slot, int value) {
        // Values 0 to 7 map to headings through angleSlots: 1 gives 8 (down), 3 gives 4 (right).
        // In slot 1, a value of 0 maps to 0, which the bomb test (> 0) ignores.
        if (value >= 0) {
            value = angleSlots[value];
        }
        inputs[slot] = value;
    }

    public static void hitStop() {
        // Extends a hit stop to at least 12 ticks without shortening a longer one.
        if (12 > hitStopTimer) {
            hitStopTimer = 12;
        }
    }

    public static boolean isPlayerReady() {
        // False while the player is landing.
        return player.mode != 3;
    }

    public static int getPlayerKind() {
        return player.kindId;
    }

    public static int distanceToPlayer(int x, int y) {
        // Unscaled approximate distance from the player to (x, y).
        return approxDistance(x - player.x, y - player.y);
    }

    // one of 16 directions for the vector, 0 pointing up, clockwise
    private static int angleOfOctant(int dx, int dy) {
        // ratio is the shorter side over the longer in 256ths. Up to 51 (about 11°) counts as the
        // main axis, up to 171 (about 34°) as the next heading, beyond that as the diagonal.
        // Example: (100, -50) gives ratio 128, heading 3. A zero vector divides by zero.
        int ax = dx > 0 ? dx : -dx;
        int ay = dy > 0 ? dy : -dy;
        int ratio;
        if (ax < ay) {
            ratio = (ax << 8) / ay;
        } else {
            ratio = (ay << 8) / ax;
        }
        int dir;
        if (dx > 0) {
            if (dy < 0) {
                if (ax < ay) {
                    dir = ratio <= 51 ? 0 : ratio <= 171 ? 1 : 2;
                } else {
                    dir = ratio <= 51 ? 4 : ratio <= 171 ? 3 : 2;
                }
            } else if (ax < ay) {
                dir = ratio <= 51 ? 8 : ratio <= 171 ? 7 : 6;
            } else {
                dir = ratio <= 51 ? 4 : ratio <= 171 ? 5 : 6;
            }
        } else if (dy > 0) {
            if (ax < ay) {
                dir = ratio <= 51 ? 8 : ratio <= 171 ? 9 : 10;
            } else {
                dir = ratio <= 51 ? 12 : ratio <= 171 ? 11 : 10;
            }
        } else if (ax < ay) {
            dir = ratio <= 51 ? 0 : ratio <= 171 ? 15 : 14;
        } else {
            dir = ratio <= 51 ? 12 : ratio <= 171 ? 13 : 14;
        }
        return dir;
    }

    // longer side plus 5/16 of the shorter one
    private static int approxDistance(int dx, int dy) {
        // Example: (30, 40) gives 40 + 150 / 16 = 49, against a true 50.
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < dx) {
            int swap = dx;
            dx = dy;
            dy = swap;
        }
        return dy + (dx * 5 >> 4);
    }

    // true with a chance of one in n, never for n <= 0
    private static boolean chance(int n) {
        // chance(1) is always true.
        if (n > 0) {
            if (n != 1 && GameScreen2.randomInt(n) != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * With no stream, frames are the sheet's own indices in order.
     */
    private void setStream(byte[] frameStream, int frameRate) {
        this.frameStream = frameStream;
        streamLength = frameStream == null ? 0 : frameStream.length;
        this.frameRate = frameRate;
        restartStream();
    }

    /**
     * Restarts at the first frame with a full frame time and clears the loop limit; loadFrame and
     * initEffect set it again afterwards.
     */
    private void restartStream() {
        readPos = 0;
        if (frameStream != null) {
            currentByte = frameStream[readPos];
        } else {
            currentByte = 0;
        }
        frameTimer = frameRate;
        setLoopCount(0);
    }

    /**
     * Total ticks the animation plays: 2 loops of 4 frames at rate 3 is 24; 0 for an endless one.
     */
    private int streamSize() {
        return loopLimit * streamLength * frameRate;
    }

    /**
     * An empty stream counts as finished at once.
     */
    private void setLoopCount(int loopLimit) {
        loopCount = 0;
        this.loopLimit = loopLimit;
        finished = streamLength == 0;
    }

    // steps the animation; returns the new frame when it changed, else -1
    private int advanceStream() {
        // The last loop stops on its final frame. Example: 3 frames, rate 2, one loop: the frame
        // changes on ticks 2 and 4, and tick 6 ends it still on frame 2.
        if (finished) {
            return -1;
        }
        int changed = -1;
        int previous = currentByte;
        if (frameTimer > 0) {
            frameTimer--;
        }
        if (frameTimer <= 0) {
            readPos++;
            if (readPos == streamLength) {
                loopCount++;
                if (loopCount >= loopLimit && loopLimit != 0) {
                    readPos--;
                    finished = true;
                } else {
                    readPos = 0;
                }
            }
            frameTimer += frameRate;
            if (frameStream == null) {
                currentByte = readPos;
            } else {
                currentByte = frameStream[readPos];
            }
            if (currentByte != previous) {
                changed = currentByte;
            }
        }
        return changed;
    }
}
