/**
 * Runs a scripted sequence of spawn units one at a time, from a byte script that load reads into a
 * fixed pool of 16 records created by init. advance runs once per tick. It waits out an initial
 * countdown, lets the current unit plan its map slots, pick a cost by weighted round robin and
 * spawn sprites at unblocked targets, then moves on once that unit finishes. All scheduling state
 * is static and shared: pendingSpent counts the current unit's sprites still out, pendingCredit
 * those of earlier units, and release debits one or the other. init must run before load, and
 * pause, resume and stopScheduling change how units finish and advance.
 */
public final class SpriteScheduler {
    /**
     * Pool size; it also bounds target values, since targets index blocked.
     */
    private static final int LIMIT = 16;

    private static TileMap mapSource;

    private static boolean running;
    private static boolean paused;
    /**
     * Set by resume and cleared only by load; while set, each unit drops its budget and wait and
     * finishes.
     */
    private static boolean forceReset;
    /**
     * Initial countdown, set to 8 by load; nothing is scheduled until it runs out, and isIdle
     * reports when it has.
     */
    private static int turnsLeft;
    /**
     * Indexed by target value; markBlocked sets entries and only load clears them.
     */
    private static boolean[] blocked;
    private static int unitCount;
    /**
     * -1 before the first unit starts, and unitCount once all have run.
     */
    private static int currentIndex;
    private static int pendingCredit;
    private static int pendingSpent;
    /**
     * Set to 6 when a unit spends its whole budget; while it is positive, canAct grants urgent
     * requests.
     */
    private static int cooldown;
    private static SpriteScheduler[] units;

    /**
     * unitType seeds budget in reset, maxBudget caps pendingSpent, and delay is stored tripled.
     */
    private int unitType;
    private int maxBudget;
    private int mode;
    private int delay;
    private int priority;
    /**
     * The four range values go to planSlots, and their sum seeds reserves.
     */
    private int rangeX1;
    private int rangeY1;
    private int rangeX2;
    private int rangeY2;
    private int[] costs;
    private int[] weights;
    private int[] targets;
    /**
     * Running scores for the weighted round robin, one per cost slot.
     */
    private int[] scores;
    private int totalWeight;
    private int budget;
    private int reserves;
    private int waitTicks;
    /**
     * Next target for mode 2. A cost is picked only while it is 0, so mode 2 keeps one cost for a
     * full pass over its targets.
     */
    private int cursor;
    private int bestSlot;
    /**
     * Set once the unit has planned its slots; canAct refuses until then, and it stays set until
     * reset.
     */
    private boolean done;
    /**
     * Set when the unit has nothing left to do; advance then moves on.
     */
    private boolean finished;

    /**
     * Readies a unit to run again: fresh random scores, budget from unitType, reserves from the
     * range sum and, with a positive priority, an initial wait of delay ticks.
     */
    private void reset() {
        int index = costs.length;
        scores = new int[index];
        totalWeight = 0;
        index = costs.length;
        while(--index >= 0) {
            scores[index] = GameScreen2.randomInt(weights[index]);
            totalWeight += weights[index];
        }
        reserves = rangeX1 + rangeY1 + rangeX2 + rangeY2;
        budget = unitType;
        waitTicks = priority > 0 ? delay : 0;
        cursor = 0;
        bestSlot = -1;
        done = false;
        finished = false;
    }

    /**
     * Spawns one sprite and tags it with the current unit index, so release later knows whether to
     * debit pendingSpent or pendingCredit.
     */
    private void assign(int cost, int target) {
        Actor sprite = mapSource.spawnSprite(cost, target);
        sprite.setTargetIndex(currentIndex);
        --budget;
        ++pendingSpent;
    }

    /**
     * Must run before load, which fills these records in place.
     */
    public static void init(TileMap map) {
        mapSource = map;
        units = new SpriteScheduler[LIMIT];
        int index = LIMIT;
        while(--index >= 0) {
            units[index] = new SpriteScheduler();
        }
    }

    public static boolean isIdle() {
        return turnsLeft <= 0;
    }

    public static boolean isFinished() {
        // True only past the last unit and once every spawned sprite has been released.
        return currentIndex >= unitCount && pendingSpent + pendingCredit == 0;
    }

    /**
     * Urgent requests pass during cooldown; after all units only target 1 passes, and before the
     * first none do. Otherwise the target must be listed for the current unit and the unit must
     * have planned. The last unit always allows target 1; other cases need budget left and either
     * urgency or under 20 ticks of wait.
     */
    public static boolean canAct(int target, boolean urgent) {
        if(urgent && cooldown > 0) {
            return true;
        }
        if(currentIndex >= unitCount) {
            return target == 1;
        }
        if(currentIndex < 0) {
            return false;
        }
        SpriteScheduler unit = units[currentIndex];
        boolean isLast = currentIndex + 1 == unitCount;
        boolean listed = false;
        int index = unit.targets.length;
        while(--index >= 0) {
            if(unit.targets[index] != target) continue;
            listed = true;
            break;
        }
        if(!listed) {
            return false;
        }
        if(!unit.done) {
            return false;
        }
        if(isLast && target == 1) {
            return true;
        }
        if(unit.budget > 0 && (urgent || unit.waitTicks < 20)) {
            return true;
        }
        return false;
    }

    /**
     * Each record holds nine bytes for type, cap, mode, delay, priority and four ranges, then a
     * byte holding twice the pair count, the cost/weight pairs, a target count byte and the
     * targets. Records are read until the data ends, and currentIndex is left at -1 so the next
     * advance starts unit 0.
     */
    public static void load(byte[] data) {
        int pos = 0;
        unitCount = 0;
        currentIndex = -1;
        pendingCredit = 0;
        pendingSpent = 0;
        turnsLeft = 8;
        while(pos < data.length) {
            SpriteScheduler unit = units[unitCount++];
            unit.unitType = data[pos++];
            unit.maxBudget = data[pos++];
            unit.mode = data[pos++];
            unit.delay = data[pos++] * 3;
            unit.priority = data[pos++];
            unit.rangeX1 = data[pos++];
            unit.rangeY1 = data[pos++];
            unit.rangeX2 = data[pos++];
            unit.rangeY2 = data[pos++];
            // cost/weight pairs follow a byte holding twice their count
            int[] costList = new int[data[pos++] >> 1];
            int[] weightList = new int[costList.length];
            int slot = 0;
            while(slot < costList.length) {
                costList[slot] = data[pos++];
                weightList[slot] = data[pos++];
                ++slot;
            }
            unit.costs = costList;
            unit.weights = weightList;
            int[] targetList = new int[data[pos++]];
            for(int t = 0; t < targetList.length; ++t) {
                targetList[t] = data[pos++];
            }
            unit.targets = targetList;
        }
        running = true;
        paused = false;
        forceReset = false;
        int index = LIMIT;
        while(--index >= 0) {
            blocked[index] = false;
        }
    }

    /**
     * One scheduling tick. Any early return keeps the current unit; only a finished unit, or an
     * index of -1, reaches the bottom, which moves on and folds pendingSpent into pendingCredit.
     */
    public static void advance() {
        boolean holdLast;
        if(cooldown > 0) {
            --cooldown;
        }
        if(currentIndex >= unitCount) {
            return;
        }
        if(currentIndex >= 0) {
            SpriteScheduler sprite = units[currentIndex];
            step: {
                if(sprite.finished || !Actor.isPlayerReady()) {
                    break step;
                }
                // The countdown uses up ticks only while a unit is current and unfinished and the
                // player is ready.
                if(turnsLeft > 0) {
                    --turnsLeft;
                } else {
                    // A unit with positive priority waits to start while pendingCredit is at or
                    // above that priority: priority 3 waits at 3 outstanding earlier sprites and
                    // starts at 2.
                    if(!(sprite.done || sprite.priority <= 0 || pendingCredit < sprite.priority)) {
                        return;
                    }
                    if(!sprite.done) {
                        mapSource.planSlots(sprite.rangeX1, sprite.rangeY1, sprite.rangeX2, sprite.rangeY2);
                    }
                    sprite.done = true;
                    int open = 0;
                    int index = sprite.targets.length;
                    while(--index >= 0) {
                        if(blocked[sprite.targets[index]]) continue;
                        ++open;
                    }
                    // Cap check at the start of a cycle: mode 0 would add one sprite, and other
                    // modes up to one per open target. With maxBudget 4, pendingSpent 3 and two
                    // open targets, a nonzero mode waits.
                    if(sprite.maxBudget > 0 && sprite.budget > 0 && sprite.cursor == 0 && pendingSpent + (sprite.mode == 0 ? 1 : open) > sprite.maxBudget) break step;
                    if(forceReset) {
                        sprite.budget = 0;
                        sprite.waitTicks = 0;
                    }
                    if(sprite.waitTicks > 0) {
                        --sprite.waitTicks;
                    }
                    if(sprite.waitTicks <= 0) {
                        if(sprite.budget > 0) {
                            if(open == 0) {
                                // With every target blocked, the budget is dropped and the unit
                                // goes to its finishing branch.
                                sprite.budget = 0;
                            } else {
                                if(sprite.cursor == 0) {
                                    // weighted round robin: raise every score by its weight, take the highest
                                    sprite.bestSlot = -1;
                                    int bestScore = 0;
                                    int slot = sprite.costs.length;
                                    while(--slot >= 0) {
                                        int score = sprite.scores[slot] = sprite.scores[slot] + sprite.weights[slot];
                                        // The loop runs downward and equal scores replace, so ties
                                        // go to the lower slot.
                                        if(sprite.bestSlot >= 0 && score < bestScore) continue;
                                        sprite.bestSlot = slot;
                                        bestScore = score;
                                    }
                                    // Taking totalWeight from the winner keeps the score sum
                                    // fixed, so picks follow the weights. Weights 2 and 1 from
                                    // scores 0, 0 pick slots 0, 1, 0 and return to 0, 0.
                                    sprite.scores[sprite.bestSlot] = sprite.scores[sprite.bestSlot] - sprite.totalWeight;
                                }
                                int targetCount = sprite.targets.length;
                                int cost = sprite.costs[sprite.bestSlot];
                                switch(sprite.mode) {
                                    case 0: {
                                        // Mode 0 skips a random count of unblocked targets,
                                        // walking past blocked ones without counting them, and
                                        // sends one sprite to the target reached.
                                        int skip = GameScreen2.randomInt(open);
                                        int pick = 0;
                                        while(blocked[sprite.targets[pick]] || --skip >= 0) {
                                            ++pick;
                                        }
                                        sprite.assign(cost, sprite.targets[pick]);
                                        break;
                                    }
                                    case 1: {
                                        // Mode 1 sends one sprite to each unblocked target, from
                                        // the last, until the budget runs out.
                                        int pick = targetCount;
                                        while(--pick >= 0) {
                                            int target = sprite.targets[pick];
                                            if(blocked[target]) continue;
                                            sprite.assign(cost, target);
                                            if(sprite.budget <= 0) break;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Mode 2 takes targets in turn. The cursor moves even past
                                        // a blocked target, and a blocked turn ends the tick
                                        // without spawning or restarting the wait.
                                        int target = sprite.targets[sprite.cursor];
                                        if(++sprite.cursor >= targetCount) {
                                            sprite.cursor = 0;
                                        }
                                        if(blocked[target]) break step;
                                        sprite.assign(cost, target);
                                        break;
                                    }
                                    case 3: {
                                        // Mode 3 picks the unblocked target with the lowest
                                        // getSpriteKind value, and on ties the one nearest the
                                        // list's end. open is positive here, so best is always
                                        // set.
                                        int best = -1;
                                        int bestKind = 0;
                                        int pick = sprite.targets.length;
                                        while(--pick >= 0) {
                                            int target = sprite.targets[pick];
                                            if(blocked[target]) continue;
                                            int kind = mapSource.getSpriteKind(target);
                                            if(best >= 0 && kind >= bestKind) continue;
                                            best = target;
                                            bestKind = kind;
                                        }
                                        sprite.assign(cost, best);
                                    }
                                }
                                if(sprite.budget == 0) {
                                    // A spent budget opens the urgent window that canAct checks.
                                    cooldown = 6;
                                } else {
                                    sprite.waitTicks = sprite.delay;
                                    boolean spread = sprite.mode == 0 || sprite.mode == 3;
                                    if(spread && open < targetCount) {
                                        // Modes 0 and 3 wait longer when targets are blocked:
                                        // delay 9 with 1 of 4 targets open adds 3 * 9 / 4 = 6, for
                                        // 15 ticks.
                                        sprite.waitTicks += (targetCount - open) * sprite.delay / targetCount;
                                    }
                                }
                            }
                        } else {
                            holdLast = currentIndex + 1 == unitCount && paused;
                            // The unit ends when paused on the last unit, when forced, or when out
                            // of reserves. Otherwise it steps its slots once all sprites are
                            // released and either Actor.countShots(9) reports none or scheduling
                            // is stopped.
                            if(holdLast || forceReset || sprite.reserves <= 0) {
                                sprite.finished = true;
                            } else {
                                int active = Actor.countShots(9);
                                if(pendingCredit + pendingSpent == 0 && (active == 0 || !running)) {
                                    mapSource.stepSlots();
                                    --sprite.reserves;
                                    if(sprite.reserves <= 0) {
                                        // After its last step the unit lingers 32 ticks before
                                        // this branch marks it finished.
                                        sprite.waitTicks = 32;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if(!sprite.finished) {
                return;
            }
        }
        if(running) {
            // When paused on the last unit, the index stays put and that unit is reset so it runs
            // again, and pendingSpent is not folded.
            holdLast = currentIndex + 1 == unitCount && paused;
            if(!holdLast) {
                ++currentIndex;
            }
            if(currentIndex < unitCount) {
                SpriteScheduler spriteAlias = units[currentIndex];
                spriteAlias.reset();
            }
            if(holdLast) {
                return;
            }
        } else {
            // When stopped, the index returns to -1 and stays there each tick until running is set
            // again.
            currentIndex = -1;
        }
        // The finished unit's outstanding sprites become credit, so release debits them from
        // pendingCredit from now on.
        pendingCredit += pendingSpent;
        pendingSpent = 0;
    }

    /**
     * Jumps straight to a unit and restarts it; idx must be below 16.
     */
    public static void setCurrent(int idx) {
        currentIndex = idx;
        units[idx].reset();
    }

    public static void markBlocked(int idx) {
        blocked[idx] = true;
    }

    public static void release(int index) {
        // Uses the index assign stored on the sprite: the current unit's sprites debit
        // pendingSpent, and older ones pendingCredit.
        if(index == currentIndex) {
            --pendingSpent;
        } else {
            --pendingCredit;
        }
    }

    public static int pendingTotal() {
        return pendingSpent + pendingCredit;
    }

    public static void resume() {
        running = true;
        paused = false;
        // Makes each unit finish at once until the next load.
        forceReset = true;
    }

    public static void pause() {
        // Makes the last unit repeat instead of ending, as handled in advance.
        paused = true;
    }

    public static void stopScheduling() {
        // The next unit change then sends the index to -1.
        running = false;
    }

    static {
        // Allocated once; load only clears it and markBlocked only sets entries.
        blocked = new boolean[LIMIT];
    }
}
