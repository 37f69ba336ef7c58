import com.nokia.mid.ui.FullCanvas;

/**
 * 全屏 Canvas。
 */
public final class GameState extends FullCanvas implements GameListener, Runnable {
    public static Terrain[] spriteSheets;
    private static UnitQueue activeSprite;
    private static int currentRegion;
    private static int currentCivIndex;
    private static int frameTick;
    private static int[] tileIndexes;
    private static int selectedIndex;
    private static boolean animating;
    private static int frameCounter;
    private static int[] activeIds;
    private static int enemyCount;
    private static int initPhase;
    private static int[] freeTimes;
    private static short[] itemY;
    private static int[] itemFlags;
    private static int columnCursor;
    private static int bonusBase;
    public static Animator[] effects;
    private static long[] cooldowns;
    private static int[][] grid;
    private static int cursorMode;
    public static int cellCount;
    public static short[] spriteFrames;
    private static int[] delays;
    private static short[] cityFlags;
    private static int cursorX2;
    private static int[] slotStates;
    private static int cursorState;
    private static int gold;
    private static int mapWidth;
    static GameState instance;
    private static int[] labelIds;
    private static boolean keyHeld;
    private static boolean menuOpen;
    private static boolean hasMoved;
    private static boolean flushPending;
    private static Animator[] labelPool;
    public static GameEntity selectedUnit2;
    private static int currentScreen;
    private static String[] labels;
    private static short[] hitShapes;
    private static int lastAction;
    private static int listIndexA;
    private static boolean[] cooldownEnabled;
    private static boolean dropFlag;
    private static boolean adjustedMode;
    private static boolean confirmPending;
    private static boolean[] activeFlags;
    private static int tickCount;
    static boolean drawEnabled;
    private static boolean pendingAction;
    private static byte[][] costGrid;
    private static boolean inBattle;
    public static UnitQueue playerList;
    private static boolean soundOn;
    private static int lastKind;
    public static UnitQueue armyList;
    private static int activeIndex;
    private static boolean paused;
    private static int listCount;
    private static UnitQueue activeList;
    private static int lastCol;
    private static int cursorY;
    private static UnitQueue unitList;
    private static boolean needsRedraw;
    private static boolean gameOver;
    private static boolean loadedFlag;
    private static boolean flagsChanged;
    private static boolean dragging;
    private static int cursorX;
    private static UnitQueue enemyList;
    private static boolean hitFlag;
    private static short[] cachedValues;
    public static GameEntity selectedUnit;
    private static boolean dirty2;
    static int frameDelay;

    /**
     * Runs once per frame. Any Throwable is caught and printed so one bad frame does not stop the
     * loop, and needsRedraw is cleared whether or not the frame finished.
     */
    private static void updateLogic() {
        try {
            tickCount = frameDelay;
            for (int i = 0; i < 8; i++) {
                // A cooldown only counts down while its slot is enabled and its freeTimes entry is
                // the current screen or -1 (any screen). It is clamped at 0 so it never goes
                // negative.
                if ((freeTimes[i] == currentScreen || freeTimes[i] == -1) && cooldownEnabled[i]) {
                    cooldowns[i] = Math.max(0L, cooldowns[i] - tickCount);
                }
            }
            int d2 = tickCount;
            for (int i = 0; i < 5; i++) {
                if (effects != null && effects[i] != null) {
                    effects[i].update(d2);
                }
            }
            if (dirty2) {
                handleScreenEvent(currentScreen, 0);
                dirty2 = false;
            }
            // Clears the action flag left over from the previous frame before this frame's input
            // can set it again.
            if (pendingAction || flagsChanged) {
                pendingAction = false;
            }
            for (int i = 0; i < GameState.slotStates.length; i++) {
                if (getLowBits(i) == 4 && loadedFlag) {
                    if (activeFlags[i]) {
                        int i2 = i;
                        int delay = delays[i];
                        short cachedAtkBox = cachedValues[i2];
                        short hurtOffset = itemY[i2];
                        activeIndex = i2;
                        int keyCode = findPressedKey();
                        if (isActive(11) && i2 == 11) {
                            inBattle = false;
                        }
                        // Blocks are scanned from the highest index down, so the last block wins
                        // when several overlap. Each break stops the scan at the first block that
                        // handles the input.
                        for (int frameIndex = delay - 1; frameIndex >= 0; frameIndex--) {
                            seekBlock(i2, frameIndex);
                            boolean usePointerMode = drawEnabled && keyHeld;
                            if (usePointerMode) {
                                computeRect(i2, frameIndex, hitShapes, cachedAtkBox, hurtOffset);
                                if (i2 == 11) {
                                    if (keyCode == 2) {
                                        columnCursor++;
                                        // The column cursor wraps within 8 to listCount + 7. With
                                        // listCount 3 the range is 8 to 10, and key 2 at 10 wraps
                                        // back to 8.
                                        if (columnCursor > listCount + 8 - 1) {
                                            columnCursor = 8;
                                        }
                                    } else if (keyCode == 1) {
                                        columnCursor--;
                                        if (columnCursor < 8) {
                                            columnCursor = listCount + 8 - 1;
                                        }
                                    }
                                    if (keyCode == 5) {
                                        selectCell(i2, columnCursor, true);
                                        pendingAction = true;
                                        selectCell(-1, -1, false);
                                        dragging = false;
                                        lastKind = -1;
                                        lastCol = -1;
                                        inBattle = true;
                                        if (selectedUnit != null) {
                                            resetItem(11, false);
                                        }
                                        columnCursor = 8;
                                    }
                                    break;
                                }
                                if (i2 == 21) {
                                    if (keyCode == 16 && !isActive(19)) {
                                        selectCell(i2, 26, true);
                                        adjustedMode = true;
                                        dragging = false;
                                        pendingAction = true;
                                        break;
                                    }
                                    if (!inBattle) {
                                        if (keyCode == 2) {
                                            listIndexA++;
                                            // The list index wraps within 19 to countPath(0) + 18
                                            // in the same way the column cursor does.
                                            if (listIndexA > countPath(0) + 19 - 1) {
                                                listIndexA = 19;
                                            }
                                            selectCell(21, listIndexA, true);
                                            adjustedMode = true;
                                            dragging = true;
                                        } else if (keyCode == 1) {
                                            listIndexA--;
                                            if (listIndexA < 19) {
                                                listIndexA = countPath(0) + 19 - 1;
                                            }
                                            selectCell(21, listIndexA, true);
                                            adjustedMode = true;
                                            dragging = true;
                                        }
                                        selectCell(21, listIndexA, true);
                                        adjustedMode = true;
                                        dragging = true;
                                        if (keyCode == 5) {
                                            adjustedMode = true;
                                            pendingAction = true;
                                            selectCell(-1, -1, false);
                                            dragging = true;
                                            lastKind = -1;
                                            lastCol = -1;
                                            if (selectedUnit != null) {
                                                resetItem(21, false);
                                            }
                                        }
                                    }
                                    break;
                                }
                                if (i2 == 26 || i2 == 25) {
                                    if (keyCode == 5) {
                                        selectCell(i2, frameIndex, true);
                                        adjustedMode = true;
                                        dragging = true;
                                        pendingAction = true;
                                    }
                                } else if (i2 == 5) {
                                    if (frameIndex == 3) {
                                        if (keyCode == 5 || keyCode == 18) {
                                            selectCell(i2, 3, true);
                                            pendingAction = true;
                                            selectCell(-1, -1, false);
                                            dragging = false;
                                            lastKind = -1;
                                            lastCol = -1;
                                        }
                                        break;
                                    }
                                } else if (i2 == 34) {
                                    if (keyCode == 6) {
                                        selectCell(i2, 0, true);
                                        pendingAction = true;
                                    }
                                }
                                if (keyCode == 18) {
                                    if (i2 == 32 && frameIndex == 0) {
                                        selectCell(i2, 0, true);
                                        pendingAction = true;
                                    }
                                }
                                if (keyCode == 19 && !isActive(19)) {
                                    inBattle = true;
                                    if (i2 == 41 && frameIndex == 0) {
                                        selectCell(i2, 0, true);
                                        pendingAction = true;
                                        selectCell(-1, -1, false);
                                        dragging = false;
                                        lastKind = -1;
                                        lastCol = -1;
                                    } else if (i2 == 18 && frameIndex == 0) {
                                        selectCell(i2, 0, true);
                                        adjustedMode = true;
                                        dragging = true;
                                        pendingAction = true;
                                    }
                                }
                                if (hitTest(hitShapes)) {
                                    // A hit right after leaving region 17, 21, 13, 6 or 3 is
                                    // consumed once. It only resets currentRegion to -1 and does
                                    // not select anything.
                                    if (currentRegion != 17 && currentRegion != 21 && currentRegion != 13 && currentRegion != 6 && currentRegion != 3) {
                                        if (i2 != 41) {
                                            // lastKind and lastCol hold the current selection,
                                            // with -1 meaning none. The cell is reselected only
                                            // when the hit moves to a different block.
                                            if (lastKind != i2 || lastCol != frameIndex) {
                                                selectCell(i2, frameIndex, true);
                                                adjustedMode = true;
                                                dragging = true;
                                            }
                                            if (keyCode == 5) {
                                                if (i2 == 19 || i2 == 18 || i2 == 20) {
                                                    dropFlag = true;
                                                }
                                                pendingAction = true;
                                                selectCell(-1, -1, false);
                                                if (i2 == 17) {
                                                    lastKind = 17;
                                                    dragging = true;
                                                } else {
                                                    lastKind = 18;
                                                    dragging = true;
                                                }
                                                lastCol = -1;
                                                if (i2 == 16 && frameIndex == 0) {
                                                    hitFlag = true;
                                                }
                                            }
                                        }
                                        break;
                                    } else {
                                        currentRegion = -1;
                                        break;
                                    }
                                }
                                // A second confirm on the block that is already selected, or a
                                // pending confirm, clears the selection.
                                if (lastKind == i2 && lastCol == frameIndex) {
                                    dropFlag = false;
                                    if (keyCode == 5 || confirmPending) {
                                        confirmPending = false;
                                        selectCell(-1, -1, false);
                                        dragging = false;
                                        lastKind = -1;
                                        lastCol = -1;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            handleScreenEvent(currentScreen, 2);
            handleScreenEvent(currentScreen, 3);
            if (flagsChanged) {
                flagsChanged = false;
                dragging = false;
                cursorX = -1;
                cursorY = -1;
                loadedFlag = true;
            }
            // Slot state transitions run after input handling. State 3 becomes 4 and enables
            // input. State 6 becomes 0 and raises flagsChanged, so the next update clears the
            // cursor and the drag.
            for (int i = 0; i < GameState.slotStates.length; i++) {
                if (getLowBits(i) != 0) {
                    if (getLowBits(i) == 3) {
                        setState(i, 4);
                        loadedFlag = true;
                    } else if (getLowBits(i) == 6) {
                        flagsChanged = true;
                        setState(i, 0);
                    }
                }
            }
            // This runs after the transitions, so a slot that reached state 4 this frame already
            // animates its labels in the same frame.
            for (int i = 0; i < GameState.slotStates.length; i++) {
                if (getLowBits(i) == 4) {
                    int id = i;
                    int d10 = tickCount;
                    for (int i2 = 0; i2 < 11; i2++) {
                        if (getSlotId(labelIds[i2]) == id) {
                            labelPool[i2].update(d10);
                        }
                    }
                }
            }
            if (flushPending) {
                handleScreenEvent(currentScreen, 1);
                flushPending = false;
            }
            applyPendingState();
            // Positive ids are cleared every frame. Zero and negative values are kept.
            for (int i = 0; i < activeIds.length; i++) {
                if (activeIds[i] > 0) {
                    activeIds[i] = 0;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        needsRedraw = false;
    }

    private static void updateEntities(int frameDt) {
        for (int i = 0; i < unitList.count; i++) {
            GameEntity u = (GameEntity) unitList.items[i];
            u.update(frameDt);
        }
        // When id 8 is present, the selected unit is removed after every unit has updated, and the
        // status bar is refreshed.
        if (hasId(8) && selectedUnit != null) {
            removeUnit(selectedUnit, true);
            updateStatusBar(true);
        }
    }

    /**
     * Per-turn economy for team 0. Income is the sum of stats 15 and 16. Upkeep is stat 17 plus
     * stat 17 of the unit found for each used slot of a dead team-0 unit. Gold is clamped at 0
     * only after the later sums.
     */
    static void computeLevel() {
        bonusBase = sumUnitStat(0, 15);
        bonusBase += sumUnitStat(0, 16);
        initPhase = sumUnitStat(0, 17);
        int bonusSum = 0;
        for (int i = 0; i < unitList.count; i++) {
            GameEntity u = (GameEntity) unitList.items[i];
            if (u.team == 0 && isDead(u)) {
                for (int rec = 0; rec < u.slots.length; rec++) {
                    if (u.isSlotUsed(rec)) {
                        bonusSum += findUnitByType(3, 4, rec, false).getAttribute(17);
                    }
                }
            }
        }
        initPhase += bonusSum;
        gold += bonusBase - initPhase;
        cursorMode = sumUnitStat(0, 23);
        mapWidth += sumUnitStat(0, 19);
        lastAction = 0;
        int state = 0;
        int total = 0;
        // Sums costGrid[0][5] through costGrid[0][10], six columns.
        for (int col = 5; col < 11; col++) {
            total += costGrid[state][col];
        }
        enemyCount = total;
        cursorState = 0 + enemyCount + selectedIndex;
        cursorState = cursorState - 2 * countUnitsOfType(0);
        // Subtracting the negated sum adds stat 2. With enemyCount 4, selectedIndex 2, three units
        // and a stat-2 sum of 1, the result is 4 + 2 - 6 + 1 = 1, which gives cellCount 1.
        int accumulatedPenalty = -sumUnitStat(0, 2);
        cursorState = cursorState - accumulatedPenalty;
        gold = Math.max(0, gold);
        // The score buckets are: 10 and above gives 0, 0 to 9 gives 1, -20 to -1 gives 3, and
        // below -20 gives 4.
        if (cursorState >= 10) {
            cellCount = 0;
        } else if (cursorState >= 0) {
            cellCount = 1;
        } else if (cursorState >= 10) {
            cellCount = 2;
        } else if (cursorState < -20) {
            cellCount = 4;
        } else {
            cellCount = 3;
        }
    }

    /**
     * Applies the screen change queued by changeScreen. A currentCivIndex of -1 means nothing is
     * queued, and it is reset to -1 so each change applies only once.
     */
    private static void applyPendingState() {
        if (currentCivIndex != -1) {
            // 目标为 0 时返回上一个屏幕，否则把当前屏幕压入历史
            if (currentCivIndex == 0 && frameTick > 0) {
                frameTick--;
                currentScreen = tileIndexes[frameTick % 5];
            } else {
                tileIndexes[frameTick % 5] = currentScreen;
                frameTick++;
                currentScreen = currentCivIndex;
            }
            currentCivIndex = -1;
            // Screens 2, 4, 9, 14, 15 and 18 start with bit 8 set in cursorX2, and every other
            // screen starts with 0.
            switch (currentScreen) {
                case 2:
                case 4:
                case 9:
                case 14:
                case 15:
                case 18:
                    cursorX2 = 0;
                    cursorX2 |= 8;
                    break;
                default:
                    cursorX2 = 0;
                    break;
            }
        }
    }

    /**
     * Only queues the change. The switch happens at the end of the next updateLogic through
     * applyPendingState. currentRegion keeps the screen being left, and the hit-test reads it to
     * swallow the first hit after leaving some screens.
     */
    private static void changeScreen(int stateId, boolean flush, boolean resetAnim) {
        frameCounter = 0;
        switch (currentScreen) {
            case 13:
            case 16:
            case 17:
                animating = true;
                break;
        }
        currentRegion = currentScreen;
        currentCivIndex = stateId;
        // flush makes the next update send event 1 to the old screen just before the switch.
        // resetAnim makes it send event 0 at the start of that update.
        if (flush) {
            flushPending = true;
        }
        if (resetAnim) {
            dirty2 = true;
        }
        needsRedraw = true;
    }
}
