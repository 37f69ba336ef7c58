import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameState extends FullCanvas implements GameListener, Runnable {
    private static boolean isActive;
    private static boolean paused;
    private static boolean gameOver;
    private static int tickCount;
    private static int selectedIndex;
    private static int currentScreen;
    private static boolean dirty2;
    private static int[] tileIndexes;
    private static int[][] grid;
    private static int countdown;
    private static byte[] mapData;
    private static int difficulty;
    private static int turnCounter;
    private static int[] scoreTable;
    private static int cursorX2;
    private static int clipX;
    public static short[] spriteFrames;
    public static short[] spriteOffsets;
    private static int[] unitMoves;
    public static byte[] animData;
    private static UnitQueue unitList;
    private static UnitQueue enemyList;
    public static Terrain[] spriteSheets;
    public static Animator[] effects;
    public static int[] clipRect;
    public static int mapWidth2;
    public static int mapHeight;
    private static int activeNation;
    private static int roundCount;
    public static int cellCount;
    private static int gold;
    private static int initPhase;
    private static int bonusBase;
    private static int cursorMode;
    private static int[] actorSteps;
    private static byte[][] dialogText;
    private static int lastMove;
    private static int pendingTimer;
    private static byte[][] dataB;
    private static boolean[] cooldownEnabled;
    private static byte[] buildMap;
    private static byte[] eventParam;
    private static byte[] eventTimer;
    private static boolean[] eventFlag;
    private static boolean[] tileVisited;
    private static Animator[] buttons;
    private static StringBuffer logBuffer;
    private static final byte[] keyMask;
    private static String[] labels;
    private static int[][] menuChoices;
    private static boolean[] blockedFlags;
    private static String[] fileNames;
    private static byte[] menuBytes;
    private static byte[] menuCounts;
    private static byte[] menuCosts;
    private static short[] menuValues;
    private static byte[] menuStates;
    public static int elapsed;
    private static int currentId;
    private static int cursorPosX;
    private static int cursorPosY;
    private static short[] cityFlags;
    private static boolean inPhaseTwo;
    private static boolean clearBackground;
    private static int panelY;
    private static int dragStartY;
    private static boolean[] activeFlags;
    private static UnitQueue actorGroup;
    public static UnitQueue candidateUnits;
    public static short[][] cellAnim;
    private static Terrain[] fontSet;
    public static Graphics graphics = null;
    private static Display display;
    static GameState instance;
    private static Random random;

    private static void spawnEffect(int slot, int type) {
        int animId = -1;
        int variant = -1;
        switch (type) {
            case 1:
                animId = 23;
                // Variant 1 when the effect's cell is visible, else 0.
                if (isCellVisible(buildMap[slot], eventParam[slot])) {
                    variant = 1;
                    break;
                } else {
                    variant = 0;
                }
                break;
        }

        int loopCount = 1;
        int startFrame = 0;
        int frameSet = variant;
        int animIndex = animId;
        int index = slot;
        // Puts this slot in the visited pass of drawEffects.
        tileVisited[index] = true;

        // One Animator per slot, created on first use and reused afterwards.
        if (buttons[index] == null) {
            buttons[index] = new Animator();
        }

        // eventFlag chooses the direction, 1 or -1, passed to configure.
        int direction = eventFlag[index] ? 1 : -1;

        buttons[index].setAnimation(spriteSheets[animIndex]);
        buttons[index].configure(frameSet, direction);
        buttons[index].setFrame(0);
    }

    private static void updateEffects(int delta) {
        for (int slot = 0; slot < eventTimer.length; slot++) {
            if (eventTimer[slot] != 0) {
                buttons[slot].update(delta);
                // Finished effects are freed inside the loop; removal only resets per-slot arrays,
                // so the index walk is unaffected.
                if (buttons[slot].isFinished()) {
                    removeEffect(slot);
                }
            }
        }
    }

    /**
     * Draws only slots whose tileVisited matches the argument, so calls with false and true draw
     * the two groups in separate passes.
     */
    private static void drawEffects(boolean visited) {
        for (int slot = 0; slot < eventTimer.length; slot++) {
            if (eventTimer[slot] != 0
                    && ((visited && tileVisited[slot]) || (!visited && !tileVisited[slot]))) {
                // cellToScreen writes into the shared clipRect, overwriting what it held.
                cellToScreen(buildMap[slot], eventParam[slot], clipRect);
                int screenX = clipRect[0];
                int screenY = clipRect[1];
                buttons[slot].setPosition(screenX, screenY);
                buttons[slot].draw();
            }
        }
    }

    private static void clearEffects() {
        for (int slot = 0; slot < eventTimer.length; slot++) {
            removeEffect(slot);
        }
    }

    /**
     * Slot -1 means no slot. eventTimer 0 marks the slot free so update and draw skip it, while
     * the Animator in buttons stays for reuse.
     */
    private static void removeEffect(int slot) {
        if (slot == -1) {
            return;
        }
        buildMap[slot] = -1;
        eventParam[slot] = -1;
        eventTimer[slot] = 0;
    }

    private static String formatString(int textId, String arg) {
        String[] args;
        (args = new String[1])[0] = arg;
        return format(getString(textId), args);
    }

    // Replaces each %d or %s in the pattern with the next argument.
    private static String format(String pattern, Object[] args) {
        int argIndex = -1;
        // The shared static logBuffer is reused by every call, so take the returned String before
        // format runs again. Surplus arguments are ignored without error.
        logBuffer.setLength(0);
        for (int pos = 0; pos < pattern.length(); pos++) {
            char current;
            if ((current = pattern.charAt(pos)) != '%') {
                logBuffer.append(current);
            } else {
                // A '%' at the very end has no type letter after it, so charAt throws; '%%' is not
                // an escape and falls into the unsupported-type branch.
                pos++;
                argIndex++;
                if (argIndex >= args.length) {
                    throw new RuntimeException(
                            "In format string more pointer to arguments than elements in arguments array");
                }
                char typeChar;
                switch (typeChar = pattern.charAt(pos)) {
                    case 'd': {
                        logBuffer.append(args[argIndex]);
                        break;
                    }
                    case 's': {
                        logBuffer.append(args[argIndex]);
                        break;
                    }
                    default: {
                        throw new RuntimeException(new StringBuffer().append("Unsupported type %").append(typeChar).toString());
                    }
                }
            }
        }
        return logBuffer.toString();
    }

    /**
     * -1 marks an empty slot, which countChoices and addChoice rely on.
     */
    private static void clearChoices(int menu) {
        for (int index = 0; index < menuChoices[menu].length; index++) {
            menuChoices[menu][index] = -1;
        }
    }

    private static int countChoices(int menu) {
        int count = 0;
        for (int index = 0; index < menuChoices[menu].length; index++) {
            if (menuChoices[menu][index] != -1) {
                count++;
            }
        }
        return count;
    }

    private static void addChoice(int choice, int menu) {
        int key = choice;
        int pairIndex = 0;
        byte owner;
        // keyMask holds (owner, key) pairs
        while (true) {
            // Stops at the first pair whose key matches. A choice with no pair gets owner -1 and
            // is never blocked.
            if (pairIndex >= keyMask.length) {
                owner = -1;
                break;
            }
            if (keyMask[pairIndex + 1] == key) {
                owner = keyMask[pairIndex];
                break;
            }
            pairIndex += 2;
        }

        byte ownerIndex = owner;
        // Blocking by owner applies only to menu 0; other menus accept any choice.
        if (menu == 0 && ownerIndex != -1 && blockedFlags[ownerIndex]) {
            return;
        }
        // Slots fill front to back, so a duplicate is met before the first -1. When every slot is
        // taken, the choice is dropped silently.
        for (int index = 0; index < menuChoices[menu].length; index++) {
            if (menuChoices[menu][index] == choice) {
                break;
            }
            if (menuChoices[menu][index] == -1) {
                menuChoices[menu][index] = choice;
                break;
            }
        }
    }

    private static void advanceTurn() {
        Unit.turnPhase = 1;
        // Clamps the panel: with dragStartY 0, any panelY up to 102 becomes 101 (128 - 0 - 26 -
        // 1).
        if (panelY <= 102 + dragStartY) {
            panelY = 128 - dragStartY - 26 - 1;
        }
        repaintScreen(graphics);
        setStateBusy(36);
        // The outgoing nation is kept so its units get endTurn while the incoming nation's units
        // get startTurn in the same pass.
        int previousNation = activeNation;
        activeNation = nextNation();
        for (int index = 0; index < unitList.size; index++) {
            Unit unit;
            if ((unit = (Unit) unitList.items[index]).getStat(0) == activeNation) {
                unit.startTurn();
            } else if (unit.getStat(0) == previousNation) {
                unit.endTurn();
            }
        }
        // Nation 0 coming round again starts a new round, so this block runs once per round.
        if (activeNation == 0) {
            setHoldFlag(34, 0, true);
            roundCount++;
            inPhaseTwo = false;
            refreshMap();
            updateStatus(true);
            updateEconomy();
            // mark enemy units within range of a player unit
            for (int index = 0; index < unitList.size; index++) {
                Unit unit;
                if ((unit = (Unit) unitList.items[index]).state == 0 && isPlayerUnit(unit)) {
                    // Only state-0 player units spot. spotted is set here and never cleared in
                    // this method.
                    int range = unit.getStat(21);
                    for (int other = 0; other < unitList.size; other++) {
                        Unit target;
                        if (!isPlayerUnit(target = (Unit) unitList.items[other])
                                && areEnemies(unit.getStat(0), target.getStat(0))
                                && distance(unit, target) <= range && !target.spotted) {
                            target.spotted = true;
                        }
                    }
                }
            }
            // first contact of the player with another nation
            for (int index = 0; index < unitList.size; index++) {
                Unit unit;
                if (isPlayerUnit(unit = (Unit) unitList.items[index])) {
                    int range = unit.getStat(21);
                    for (int other = 0; other < unitList.size; other++) {
                        Unit target;
                        int nation;
                        // Nation 4 is excluded from first contact. The 0x400 flag set by
                        // markMetPlayer makes each nation's notice post only once.
                        if ((nation = (target = (Unit) unitList.items[other]).getStat(0)) != 4
                                && !isPlayerUnit(target) && !hasMetPlayer(nation)
                                && distance(unit, target) <= range) {
                            int metNation = nation;
                            markMetPlayer(nation);
                            postNotice(20, metNation, randomInt(0, 3) + 1512, 0);
                        }
                    }
                }
            }
            // pendingTimer only counts down while an event is pending (lastMove > -1). It drops by
            // cursorMode each round, and the event fires once it reaches zero, after which
            // lastMove goes back to -1.
            if (lastMove > -1 && (pendingTimer -= cursorMode) <= 0) {
                int eventId = lastMove;
                boolean immediate = true;
                int firedId = eventId;
                fireEvent(eventId, immediate, true);
                lastMove = -1;
            }
            refreshUnits(false, true);
            setStateDone(36);
            int panelId = 22;
            showPanel(22, false);
            // When no living state-1 unit of nation 4 exists, a roll below 20 removes the first
            // idle, able nation-0 unit and spawns a random nation-4 type on its square.
            if (cellCount == 4) {
                int targetNation = 4;
                int nationCount = 0;
                for (int index = 0; index < unitList.size; index++) {
                    Unit unit;
                    if ((unit = (Unit) unitList.items[index]).isAlive() && unit.state == 1 && unit.getStat(0) == 4) {
                        nationCount++;
                    }
                }
                int roll;
                if (nationCount == 0 && (roll = randomInt(0, 100)) < 20) {
                    int ownerNation = 0;
                    int index = 0;
                    Unit found;
                    while (true) {
                        if (index >= unitList.size) {
                            found = null;
                            break;
                        }
                        Unit candidate;
                        if ((candidate = (Unit) unitList.items[index]).isIdle() && candidate.canAct()
                                && candidate.getStat(0) == ownerNation) {
                            found = candidate;
                            break;
                        }
                        index++;
                    }
                    Unit source = found;
                    if (found != null) {
                        // The position is read before removeUnit so the spawn lands where the
                        // removed unit stood.
                        int spawnX = source.posX;
                        int spawnY = source.posY;
                        Unit removed = source;
                        playEffect(6);
                        removeUnit(removed, false);
                        for (int slot = 0; slot < removed.slots.length; slot++) {
                            // One candidate is created per slot whose value is not 1, and the
                            // spawned type is picked at random from them.
                            if (removed.slots[slot] != 1) {
                                Unit created = createUnit(1, 4, slot, false);
                                candidateUnits.put(created);
                            }
                        }
                        int pick = randomInt(0, candidateUnits.size);
                        int unitType;
                        spawnUnit(unitType = ((Unit) candidateUnits.items[pick]).getStat(4), 4, spawnX, spawnY, 3, true);
                    }
                }
            }
            int deficit;
            int roll;
            // Triggers when spending exceeds income by more than the gold held. For example,
            // initPhase 25, bonusBase 10 and gold 12 give deficit 15 > 12. A roll below 30 then
            // focuses on a random living state-1 player unit.
            if ((deficit = initPhase - bonusBase) > gold && (roll = randomInt(0, 100)) < 30) {
                candidateUnits.clear();
                for (int index = 0; index < unitList.size; index++) {
                    Unit unit;
                    if ((unit = (Unit) unitList.items[index]).state == 1 && isPlayerUnit(unit) && unit.isAlive()) {
                        candidateUnits.add(unit);
                    }
                }
                if (candidateUnits.size != 0) {
                    int pick = randomInt(0, candidateUnits.size);
                    Unit unit;
                    focusOn((unit = (Unit) candidateUnits.items[pick]).posX, unit.posY, 5, true);
                    selectUnit(unit, true);
                    refreshMap();
                    updateStatus(true);
                }
            }
        }
    }

    /**
     * Scans row by row and stops after the first player unit that can auto-move, trying mode true
     * before false.
     */
    private static void autoMoveFirst() {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth2; col++) {
                if (isPlayerUnit(getTile(row, col).getUnit())
                        && (tryAutoMove(row, col, true) || tryAutoMove(row, col, false))) {
                    return;
                }
            }
        }
    }

    static void refreshStatus() {
        updateStatus(true);
    }

    private static void updateStatus(boolean markDirty) {
        // balance is income minus spending; a negative balance uses colour 3, any other colour 2.
        int balance = bonusBase - initPhase;
        int colour = 2;
        if (balance < 0) {
            colour = 3;
        }
        // For example, gold 120, bonusBase 10 and initPhase 25 build 120\3(-15)\2. The sign is
        // written separately, the amount as an absolute value, and colour 2 is set again after the
        // bracket.
        StringBuffer buffer = new StringBuffer().append(gold).append("\\").append(colour)
                .append("(").append(balance < 0 ? "-" : "+");
        int shownBalance = balance;
        setLabel(33, 3, buffer.append(Math.abs(balance)).append(")\\2").toString());
        // The round is shown as one less than roundCount.
        setLabel(33, 4, formatString(1591, String.valueOf(roundCount - 1)));
        setLabel(33, 2, String.valueOf(cursorMode));
        if (markDirty) {
            clearBackground = true;
        }
    }

    /**
     * Queues text line by line in the parallel menu* and fileNames arrays. elapsed is the index of
     * the last entry, and -1 means the queue is empty.
     */
    private static void addMessage(String text, int value, int kind, int extra) {
        if (text == null) {
            return;
        }
        int panel = 26;
        int style = 2;
        switch (kind) {
            case 1:
                panel = 25;
                style = 1;
                break;
            case 4:
                panel = 5;
                style = 2;
                break;
        }
        // first entry is the line count, followed by line break positions
        short[] lines = fontSet[0].wrapText(text, 180, false);
        short start = 0;
        for (int line = 0; line < lines[0]; line++) {
            // Break positions sit at odd indices: line 0 ends at lines[1], line 1 at lines[3].
            // Each line starts where the previous one ended.
            short end = lines[(line << 1) + 1];
            String part = text.substring(start, end);
            int msgExtra = extra;
            int msgStyle = style;
            int msgPanel = panel;
            String msgText = part;
            int msgValue = value;
            int msgKind = kind;
            // Capacity is fileNames.length; once the queue is full, further lines are discarded
            // without notice.
            if (elapsed < fileNames.length - 1) {
                elapsed++;
                menuCosts[elapsed] = (byte) msgKind;
                menuValues[elapsed] = (short) msgValue;
                fileNames[elapsed] = msgText;
                menuBytes[elapsed] = (byte) msgPanel;
                menuCounts[elapsed] = (byte) msgExtra;
                menuStates[elapsed] = (byte) msgStyle;
                // Only the first entry into an empty queue is shown at once, with an 8000 ms
                // timer; later entries wait for nextMessage.
                if (elapsed == 0) {
                    setTimer(2, 8000L, currentScreen);
                    queueMessage(msgKind, msgText, menuBytes[0], menuStates[0],
                            menuCounts[0]);
                    setAllVisible(false);
                    activeFlags[32] = true;
                    byte firstPanel;
                    updateUnits(firstPanel = menuBytes[0], 2);
                    int cooldownSlot = 1;
                    cooldownEnabled[1] = false;
                    resetItem(41, true);
                    resetItem(36, true);
                }
            }
            start = end;
        }
    }

    /**
     * Dismisses the head message. Its value goes to currentId, the rest shift down one place, and
     * the new head is shown with a fresh 8000 ms timer.
     */
    private static void nextMessage() {
        currentId = menuValues[0];
        // When this takes elapsed to -1 the queue is empty, so the panel is reset and cooldown
        // slot 1, turned off by addMessage, is turned back on.
        if (--elapsed >= 0) {
            byte oldPanel = menuBytes[0];
            byte previousPanel = menuBytes[0];
            // The last slot is not cleared after the shift; it keeps a copy that lies beyond
            // elapsed.
            for (int index = 0; index < fileNames.length - 1; index++) {
                fileNames[index] = fileNames[index + 1];
                menuBytes[index] = menuBytes[index + 1];
                menuCounts[index] = menuCounts[index + 1];
                menuCosts[index] = menuCosts[index + 1];
                menuValues[index] = menuValues[index + 1];
                menuStates[index] = menuStates[index + 1];
            }
            queueMessage(menuCosts[0], fileNames[0], menuBytes[0],
                    menuStates[0], menuCounts[0]);
            if (oldPanel != menuCosts[0]) {
                byte closedPanel = previousPanel;
                resetItem(previousPanel, false);
                setAllVisible(false);
                activeFlags[32] = true;
                byte nextPanel;
                updateUnits(nextPanel = menuBytes[0], 2);
            }
            setTimer(2, 8000L, currentScreen);
            return;
        }
        byte lastPanel;
        resetItem(lastPanel = menuBytes[0], false);
        setAllVisible(true);
        setStateDone(36);
        int cooldownSlot = 1;
        cooldownEnabled[1] = true;
        setStateDone(41);
        setStateDone(36);
    }

    private static void queueMessage(int kind, String text, int panel, int style, int extra) {
        // Panel 25 takes label 94 when extra is 0, else extra + 68, the same +68 offset
        // markMetPlayer passes to getString for a nation.
        if (panel == 25) {
            resetLabel(25, 1, extra == 0 ? 94 : extra + 68);
        } else if (panel == 26) {
            resetLabel(26, 2, 1691);
        }
        // Hold flags 0 and 1 of panel 26 are always opposite: kind 3 sets flag 1, every other kind
        // sets flag 0.
        boolean alternate = kind == 3;
        setHoldFlag(26, 0, !alternate);
        setHoldFlag(26, 1, alternate);
        setLabel(panel, style, text);
    }

    private static boolean hasMessages() {
        return elapsed >= 0;
    }

    private static void setCursor(int x, int y) {
        cursorPosX = x;
        cursorPosY = y;
    }

    public static void clearHighlights(int x, int y) {
        // actorGroup serves as scratch storage for the collected tiles.
        collectTiles(x, y, actorGroup, 3);
        for (int index = 0; index < actorGroup.size; index++) {
            Tile tile;
            if ((tile = (Tile) actorGroup.items[index]).highlighted) {
                tile.highlighted = false;
            }
        }
    }

    private static void markMetPlayer(int nation) {
        new StringBuffer().append(getString(nation + 68)).append(" meet player!");
        // Bit 0x400 of cityFlags[nation] records contact with the player; other bits are kept.
        cityFlags[nation] |= 0x400;
    }

    private static boolean hasMetPlayer(int nation) {
        return (cityFlags[nation] & 0x400) != 0;
    }

    /**
     * Needs at least two bytes; the result is the signed byte, -128 to 127.
     */
    static final int readSecondByte(byte[] data) {
        return data[1];
    }
}
