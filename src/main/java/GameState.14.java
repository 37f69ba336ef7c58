import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameState extends FullCanvas implements GameListener, Runnable {

    private static boolean isActive;
    private static boolean paused;
    private static boolean gameOver;
    private static boolean soundOn;
    private static int selectedIndex;
    private static int currentScreen;
    private static int currentCivIndex;
    private static boolean dirty2;
    private static int[] tileIndexes;
    private static byte[] saveData;
    private static int[][] grid;
    private static int currentLoadIndex;
    private static boolean hasMoved;
    private static byte[] mapData;
    private static byte[] levelData;
    private static int turnCounter;
    private static int[] scoreTable;
    private static int clipX;
    private static int cameraY;
    public static short[] spriteFrames;
    public static short[] spriteOffsets;
    public static byte[] animData;
    private static int tileWidth;
    private static int tileHeight;
    public static Tile[][] tileGrid;
    private static Tile[] cellPath;
    private static UnitQueue unitList;
    private static UnitQueue enemyList;
    public static UnitQueue playerList;
    public static GameEntity selectedUnit;
    public static Terrain[] spriteSheets;
    public static Terrain[] iconSet;
    public static Animator[] effects;
    private static Terrain[] fontSprites;
    public static int[] clipRect;
    public static int originY;
    public static int mapWidth2;
    public static int mapHeight;
    private static int lastMenuIndex;
    public static GameEntity cursorUnit;
    private static int currentCivId;
    private static int pendingAction;
    private static int cursorState;
    private static int gold;
    public static int difficultyTier;
    private static byte[][] costGrid;
    private static int[] actorSteps;
    private static byte[][] dialogText;
    private static int[][] damageTable;
    private static UnitQueue activeSprite;
    private static byte[][] dataA;
    private static int[] freeTimes;
    private static boolean[] tileVisited;
    private static Animator[] buttons;
    private static String[] labels;
    private static int bonusCounter;
    private static int[][] menuChoices;
    private static boolean[] blockedFlags;
    private static byte[] menuBytes;
    public static GameEntity selectedUnit2;
    private static boolean inBattle;
    private static int panelX;
    private static int panelY;
    private static int panelState;
    private static Tile[] cellMarkers;
    private static UnitQueue actorGroup;
    private static UnitQueue orderQueue;
    public static UnitQueue candidateUnits;
    private static int cursorCellX;
    private static int cursorCellY;
    private static int lastKey;
    private static int dialogType;
    private static int dialogRows;
    private static int altStateId;
    private static int dialogPage;
    private static int dialogSize;
    private static int dialogValue;
    private static int dialogKind;
    private static int lastMenuPage;
    private static boolean[][] bankFlags;
    private static boolean[] enabled;
    public static short[][] cellAnim;
    private static int choice;
    private static String currentTitle;
    private static Sound sound;
    static boolean drawEnabled;
    private static int barOffset;
    static int fontHeight;
    private static int actionType;
    private static int actionParam;
    private static DirectGraphics directGraphics = null;
    private static Display display;
    private static MIDlet midlet;
    static GameState instance;
    private static Hashtable keyCodeMap;
    private static Random random;

    private static void handleSelect() {
        boolean keyPressed = isKeyPressed(5);

        if (keyPressed) {
            switch (selectedUnit.kind) {
                case 0:
                    if ((keyPressed) && (!hasId(1))) {
                        GameState.pixelToCell(panelX, panelY, clipRect);

                        // Nothing happens unless one of the two hasUnitOnTile checks finds a unit
                        // on the clicked cell and the unit still has moves.
                        if (((!hasUnitOnTile(clipRect[0], clipRect[1], true)) && (!hasUnitOnTile(clipRect[0], clipRect[1], false))) || (selectedUnit.moves <= 0)) {
                            break;
                        }

                        cursorCellX = clipRect[0];
                        cursorCellY = clipRect[1];
                        addToPath(9, 1);
                    }

                    break;
                case 1:
                    if ((keyPressed) && (!hasId(1)) && (!selectedUnit.isLocked())) {
                        if (inBattle) {
                            GameState.pixelToCell(panelX, panelY, clipRect);

                            int cellX = clipRect[0];
                            int cellY = clipRect[1];
                            Tile tile = getCell(cellX, cellY);

                            // Clicking the unit's own cell does nothing in this branch.
                            if ((selectedUnit.col != cellX) || (selectedUnit.row != cellY)) {
                                int unitCount = tile.collectUnits(candidateUnits);
                                GameEntity otherUnit;

                                for (int i = 0; i < unitCount; i++) {
                                    otherUnit = (GameEntity) candidateUnits.items[i];

                                    // The selection switches only when the clicked cell holds
                                    // exactly one unit and that unit has attribute 0 equal to 0.
                                    // Both units must also be ready with the other one not busy,
                                    // or both must be stackable.
                                    if ((isDead(otherUnit)) && (unitCount == 1) && (((selectedUnit.isReady()) && (otherUnit.isReady()) && (!otherUnit.isBusy())) || ((selectedUnit.isStackable()) && (otherUnit.isStackable())))) {
                                        endSelection();
                                        selectUnit(otherUnit);
                                        showUnitActions();

                                        break;
                                    }
                                }

                                // This is checked again because the loop above may have called
                                // selectUnit and showUnitActions.
                                if (!hasId(1)) {
                                    int targetY = cellY;
                                    int targetX = cellX;

                                    if (enabled[selectedUnit.getAttribute(4)]) {
                                        int ownerId = getCell(targetX, targetY).ownerId();
                                        boolean canPathToTarget = false;

                                        // If the target is owned by a player other than 0 and not
                                        // hostile to player 0, findPath is tried first. Otherwise
                                        // a limited search with 0 is used. In both cases, when the
                                        // unit cannot follow the path found, the search is
                                        // repeated with the last argument set to true.
                                        if ((ownerId != -1) && (ownerId != 0) && (!areHostile(0, ownerId))) {
                                            canPathToTarget = findPath(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY);
                                            if ((canPathToTarget) && (!selectedUnit.canFollow(orderQueue))) {
                                                canPathToTarget = findPathLimited(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY, -1, true);
                                            }
                                        } else {
                                            canPathToTarget = findPathLimited(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY, 0, false);
                                            if ((canPathToTarget) && (!selectedUnit.canFollow(orderQueue))) {
                                                canPathToTarget = findPathLimited(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY, 0, true);
                                            }
                                        }

                                        GameEntity defender = null;
                                        boolean hasReadyDefender = false;
                                        boolean hasStaleDefender = false;
                                        // candidateUnits and unitCount are reused here for the
                                        // units on the target cell.
                                        unitCount = countMoves(targetX, targetY, candidateUnits);

                                        // The flags collect every unit whose attribute 0 is not 0,
                                        // but defender ends up as the last such unit in the list,
                                        // whether ready or not.
                                        for (int i = 0; i < unitCount; i++) {
                                            otherUnit = (GameEntity) candidateUnits.items[i];

                                            if (!isDead(otherUnit)) {
                                                if (otherUnit.isReady()) {
                                                    hasReadyDefender = true;
                                                    defender = otherUnit;
                                                } else {
                                                    hasStaleDefender = true;
                                                    defender = otherUnit;
                                                }
                                            }
                                        }

                                        if (canPathToTarget) {
                                            if ((hasReadyDefender) || (hasStaleDefender)) {
                                                if (!isTileBlocked(selectedUnit.col, selectedUnit.row, true)) {
                                                    if (!isTileBlocked(selectedUnit.col, selectedUnit.row, false)) {
                                                        if ((selectedUnit.canAdvance(orderQueue)) && (selectedUnit.isReady()) && (!selectedUnit.attacked)) {
                                                            // Action 8 is offered only when every defender on
                                                            // the target is not ready. Action 9 is offered when
                                                            // there is a ready defender and the unit cannot
                                                            // shoot.
                                                            if ((hasStaleDefender) && (!hasReadyDefender)) {
                                                                addToPath(8, 1);
                                                            }

                                                            if ((!selectedUnit.canShoot()) && (hasReadyDefender)) {
                                                                addToPath(9, 1);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                addToPath(0, 1);
                                            }
                                        }

                                        // A unit that can shoot or bombard gets action 9 for a
                                        // ready defender within attribute 10 hexes. The order
                                        // queue is then cleared, so no move along the path is left
                                        // pending.
                                        if (((selectedUnit.canShoot()) || (selectedUnit.canBombard())) && (selectedUnit.moves > 0) && (hasReadyDefender) && (hexDistance(selectedUnit, defender) <= selectedUnit.getAttribute(10)) && (!selectedUnit.attacked) && (hasReadyDefender)) {
                                            addToPath(9, 1);
                                            orderQueue.clear();
                                        }

                                        cursorCellX = targetX;
                                        cursorCellY = targetY;

                                        // When a path exists and list 1 holds options, the player
                                        // picks from them. Otherwise the last key is replayed.
                                        if ((canPathToTarget) && (countPath(1) != 0)) {
                                            return;
                                        }

                                        selectPending();
                                    }
                                }
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    private static void showUnitActions() {
        setMenuState(0);
        Tile tile = getCell(selectedUnit.col, selectedUnit.row);
        boolean hasCargo = selectedUnit.escort != null;
        GameEntity unit = tile.unitAt();
        boolean nonEmpty = !tile.isEmpty();
        boolean hasUnit = unit != null;
        boolean isSoloOnTile = (hasUnit) && (unit.escort == null);
        boolean leftBlocked = isTileBlocked(selectedUnit.col, selectedUnit.row, true);
        boolean rightBlocked = isTileBlocked(selectedUnit.col, selectedUnit.row, false);

        // A ready unit gets its options only while the true block check is clear. Options that
        // need moves are left out when moves are 0. Action 0 is always added last.
        if (selectedUnit.isReady()) {
            if (!leftBlocked) {
                if (selectedUnit.moves > 0) {
                    if (!hasCargo) {
                        if ((nonEmpty) || (!hasUnit) || (isSoloOnTile)) {
                            if (isSoloOnTile) {
                                addToPath(32, 0);
                            } else if (selectedUnit.getAttribute(8) < selectedUnit.getAttribute(9)) {
                                addToPath(30, 0);
                            } else {
                                addToPath(4, 0);
                            }
                        }
                    }

                    addToPath(6, 0);

                    if (isHostileClaimed(selectedUnit, tile)) {
                        addToPath(26, 0);
                    }
                }

                addToPath(2, 0);
            }

            addToPath(0, 0);
        } else {
            int unitKind = selectedUnit.getAttribute(4);

            if (!rightBlocked) {
                if ((unitKind == 0) && (selectedUnit.moves > 0) && (canStandOn(selectedUnit))) {
                    addToPath(8, 0);
                } else if (unitKind == 1) {
                    // A fortified unit is offered action 18 and any other unit of kind 1 is
                    // offered action 14.
                    addToPath(selectedUnit.fortified ? 18 : 14, 0);
                }

                if (selectedUnit.isSentried()) {
                    addToPath(18, 0);
                }

                addToPath(2, 0);

                if (selectedUnit.moves > 0) {
                    addToPath(6, 0);
                }

                Tile resourceCell;

                if ((unitKind == 1) && (selectedUnit.moves > 0) && (hasOtherUnit(tile, selectedUnit))) {
                    Tile cell = tile;

                    for (int i = 0; i < cellPath.length; i++) {
                        resourceCell = cellPath[i];

                        // An entry is offered when its terrain matches the cell's terrain and its
                        // required tech is -1, meaning none, or already researched.
                        if ((resourceCell.terrainId == cell.terrainType) && ((resourceCell.requiredTech == -1) || (isResearched(resourceCell.requiredTech, true)))) {
                            addToPath(resourceCell.actionId, 0);
                        }
                    }
                }
            }

            addToPath(0, 0);
        }

        bonusCounter = 0;

        // The menu has six slots, with label slots 19 to 24 and text slots 12 to 17. bonusCounter
        // counts the labels filled.
        for (int i = 0; i < 6; i++) {
            setLabelSlot(21, 19 + i);

            int actionId = menuChoices[0][i];

            // A carrier that holds cargo loses action 10, and its slot is left unwritten.
            if ((selectedUnit.isCarrier()) && (selectedUnit.carried != null) && (actionId == 10)) {
                menuChoices[0][i] = -1;
            } else {
                drawEnabled = actionId >= 0;
                if (drawEnabled) {
                    actionParam = actionId;
                }

                writeBlockState(21, 19 + i);

                if (actionId >= 0) {
                    // Each label uses string id 1492 + actionId / 2, so two action ids share one
                    // label. For example, actions 8 and 9 both read string 1496.
                    resetLabel(21, 12 + i, 1492 + actionId / 2);
                    labels[(bonusCounter++)] = getString(1492 + actionId / 2);
                }
            }
        }

        // When no option was added, the header and first item are not set up.
        if (countPath(0) == 0) {
            return;
        }

        // The header scale grows with the unit's level, starting from 31.
        setScale(21, 27, 31 + selectedUnit.getLevel());
        drawMenuHeader(false);
        int menuRow = 21;
        initItem(21, 2);
        choice = 1;
    }

    private static void drawMenuHeader(boolean highlighted) {
        setScale(21, 26, 40);
    }

    private static void selectPending() {
        // The last key is replayed only while it is still bound.
        if ((lastKey != -1) && (isKeyBound(lastKey))) {
            handleKey(lastKey, false);
        }
    }

    public static final void removeUnit(GameEntity unit, boolean refund) {
        // A unit with attribute 35 set (not -1) books a cost of 1 under that attribute through
        // addCost.
        if (unit.getAttribute(35) != -1) {
            addCost(unit.getCode(), unit.getAttribute(35), 1);
        }

        if (refund) {
            GameEntity kind = findUnitByType(1, 4, unit.getAttribute(4), false);

            // The refund is 3/10 of the current hp of the unit that findUnitByType returns for
            // this unit's attribute 4, using integer division. For example, 50 hp refunds 15 gold
            // and 3 hp refunds 0.
            gold += (3 * kind.getCurrentHp()) / 10;
        }

        // The partner's back link is cleared so that it does not point to the removed unit.
        if (unit.escort != null) {
            unit.escort.escort = null;
        }

        // The unit is removed from the list and its cell before updateTargets, so the update no
        // longer sees it.
        unitList.remove(unit);
        getCell(unit.col, unit.row).removeUnit(unit);
        updateTargets();

        // If the removed unit was selected, the selection is ended so it does not stay on a unit
        // that is gone.
        if (unit == selectedUnit) {
            endSelection();
        }
    }

    public static final void addUnit(GameEntity unit) {
        unitList.add(unit);
        getCell(unit.col, unit.row).addUnit(unit);
        updateTargets();
    }

    private static GameEntity spawnUnit(int unitType, int owner, int startX, int startY, int range) {
        return spawnUnitAt(unitType, owner, startX, startY, range, false);
    }

    private static GameEntity spawnUnitAt(int unitType, int owner, int startX, int startY, int range, boolean limited) {
        int found = 0;

        collectCellsInRange(startX, startY, actorGroup, range);

        if (limited) {
            // A limited spawn calls setLimit(0) on the collected cells before any pick is made.
            actorGroup.setLimit(0);
        }

        Tile spawnCell = null;

        // pick random cells until one can be entered and has nothing near it
        while (found == 0) {
            // Cells that cannot be entered (moveCost <= 0) or that have matching units within 1
            // are dropped, so each pick is from the cells still left. The method returns null once
            // none remain.
            spawnCell = (Tile) actorGroup.items[randomRange(0, actorGroup.count)];

            if (spawnCell.moveCost > 0) {
                if (!hasUnitsNear(spawnCell, 1, unitType, null)) {
                    found = 1;
                } else {
                    actorGroup.remove(spawnCell);
                }
            } else {
                actorGroup.remove(spawnCell);
            }

            if (actorGroup.count == 0) {
                return null;
            }
        }

        int col = spawnCell.col;
        int row = spawnCell.row;
        GameEntity unit = findUnitByType(1, 4, unitType, true);
        placeUnit(unit, owner, col, row);

        return unit;
    }

    public static void placeUnit(GameEntity unit, int owner, int col, int row) {
        unit.setAttribute(0, owner);
        unit.col = col;
        unit.row = row;
        unit.reset(true);
        addUnit(unit);

        // Only units with a non-zero owner get a serial here.
        if (owner != 0) {
            int code = unit.getCode();
            boolean overLimit = false;

            // take the first serial whose group is not yet full
            for (int serial = 0; !overLimit; ++serial) {
                int land = 0;
                int sea = 0;
                int air = 0;
                int missile = 0;

                for (int i = 0; i < unitList.count; i++) {
                    GameEntity existing = (GameEntity) unitList.items[i];

                    if ((existing.getCode() == code) && (existing.serial == serial)) {
                        switch (existing.getAttribute(34)) {
                            case 1:
                                ++land;
                                break;
                            case 2:
                                ++sea;
                                break;
                            case 3:
                                ++air;
                                break;
                            case 4:
                                ++missile;
                                break;
                        }
                    }
                }

                // A group counts as full only when both sums are over their limits: more than 3
                // land plus air units and more than 2 sea plus missile units. For example, 3 land,
                // 1 air and 3 sea make it full, but 5 land and 0 sea do not.
                overLimit = (land + air > 3) && (sea + missile > 2);

                if (!overLimit) {
                    unit.serial = serial;
                }
            }
        }
    }

    private static GameEntity findAdjacentUnit(GameEntity source, int kind) {
        selectUnitsOfKind(kind);
        int strenghtMax = -1;
        GameEntity unit2 = null;

        for (int i = 0; i < candidateUnits.count; i++) {
            GameEntity unit = (GameEntity) candidateUnits.items[i];

            // This returns the strongest candidate whose type flag is 1, keeping the first on a
            // tie, or null when no candidate has that flag.
            if ((source.getTypeFlagOf(unit) != 1) || (unit.getStrength() <= strenghtMax)) {
                continue;
            }

            strenghtMax = unit.getStrength();
            unit2 = unit;
        }

        return unit2;
    }

    private static GameEntity findIdleUnit(int owner) {
        for (int i = 0; i < unitList.count; i++) {
            GameEntity unit = (GameEntity) unitList.items[i];

            // This returns the first unit of the owner with kind 1 that is not sentried, working
            // or fortified and has no rest ticks left, or null.
            if ((unit.getAttribute(0) == owner) && (unit.kind == 1) && (!unit.isSentried()) && (!unit.isWorking()) && (!unit.fortified) && (unit.restTicks == 0)) {
                return unit;
            }
        }

        return null;
    }

    private static boolean collectReachable(GameEntity attacker, int kind, UnitQueue targets) {
        boolean result = false;

        // A raider that has already attacked returns false before targets is cleared, so the
        // caller's list keeps its old contents.
        if ((attacker.isRaider()) && (attacker.attacked)) {
            return false;
        }

        if (targets != null) {
            targets.clear();
        }

        GameEntity enemy;

        // Units that are neither melee nor raiders can reach any hostile unit on the map within
        // attribute 10 move steps; the unit's moves play no part here.
        if ((!attacker.isMelee()) && (!attacker.isRaider())) {
            for (int i = 0; i < unitList.count; i++) {
                enemy = (GameEntity) unitList.items[i];

                if ((!areHostile(attacker.getAttribute(0), enemy.getAttribute(0))) || (countMoveSteps(attacker.col, attacker.row, enemy.col, enemy.row) > attacker.getAttribute(10)) || ((kind != -1) && (enemy.kind != kind))) {
                    continue;
                }

                result = true;

                if (targets != null) {
                    targets.add(enemy);
                }
            }
        } else {
            // Melee units and raiders flood out from their own cell with the unit's moves as the
            // starting pathCost. With 0 moves nothing is added, so the result is false. actorGroup
            // is shared scratch space, also used by spawnUnitAt.
            actorGroup.clear();

            int maxRange = attacker.moves;

            if (maxRange > 0) {
                int startX = attacker.col;
                int startY = attacker.row;
                Tile startCell = getCell(startX, startY);

                startCell.pathCost = maxRange;
                actorGroup.add(startCell);
                pathCostOf(startCell, actorGroup);
            }

            for (int i = 0; i < actorGroup.count; i++) {
                Tile cell = (Tile) actorGroup.items[i];

                for (enemy = cell.firstUnit(); enemy != null; enemy = cell.nextUnit()) {
                    if ((areHostile(attacker.getAttribute(0), enemy.getAttribute(0))) && ((kind == -1) || (enemy.kind == kind))) {
                        result = true;

                        if (targets != null) {
                            targets.add(enemy);
                        }
                    }
                }
            }
        }

        return result;
    }

    private static int countMoves(int col, int row, UnitQueue queue) {
        // This fills the queue with the units on the cell and returns how many there are.
        return getCell(col, row).collectUnits(queue);
    }

    static boolean isDead(GameEntity unit) {
        // This is true only for a non-null unit whose attribute 0 is 0, the same attribute
        // placeUnit uses to store the owner.
        return (unit != null) && (unit.getAttribute(0) == 0);
    }

    public static final void retreatUnit(GameEntity unit) {
        int bestScore = Integer.MIN_VALUE;
        Tile best = null;

        for (int i = 0; i < mapHeight; ++i) {
            for (int j = 0; j < mapWidth2; ++j) {
                Tile tile = tileGrid[i][j];

                if ((tile.occupant == null) || (tile.occupant != unit)) {
                    continue;
                }

                for (int k = 0; k < 6; ++k) {
                    neighbourCell(tile.col, tile.row, k, clipRect);

                    // Off-map cells, border cells and cells that already have an occupant are
                    // never candidates.
                    if ((!isOnMap(clipRect[0], clipRect[1])) || (isBorderCell(clipRect[0], clipRect[1])) || (tileGrid[clipRect[0]][clipRect[1]].occupant != null)) {
                        continue;
                    }

                    Tile maxFood = tileGrid[clipRect[0]][clipRect[1]];
                    // A tile is scored as food × 5 when the unit's attribute 18 is at most 3, or
                    // food × 15 otherwise, plus shield × 7 plus trade × 10. For example, food 2,
                    // shield 1 and trade 1 with attribute 18 at 3 give 10 + 7 + 10 = 27.
                    int prior = (unit.getAttribute(18) <= 3) ? 5 : 15;
                    int candidateScore = (maxFood.foodValue * prior) + (maxFood.shieldValue * 7) + (maxFood.tradeValue * 10);

                    // Entering under the true rule adds 30 and entering only under the false rule
                    // adds 10, so 27 becomes 57 or 37.
                    if (canEnterCell(maxFood, true)) {
                        candidateScore += 30;
                    } else if (canEnterCell(maxFood, false)) {
                        candidateScore += 10;
                    }

                    // Because the comparison is strict, the first tile found keeps a tie. Only
                    // tiles at most 2 move steps from the unit can win.
                    if ((candidateScore > bestScore) && (countMoveSteps(unit.col, unit.row, maxFood.col, maxFood.row) <= 2)) {
                        bestScore = candidateScore;
                        best = maxFood;
                    }
                }
            }
        }

        if (best != null) {
            placeUnitOnCell(best, unit);
            moveUnitsOff(best);
            markRegion(best.col, best.row, 1);

            // Units with attribute 0 equal to 0 also get markReachableCells around the new cell.
            if (unit.getAttribute(0) == 0) {
                markReachableCells(best.col, best.row, 1);
            }
        }
    }

    private static void moveUnitsOff(Tile tile) {
        GameEntity unit = tile.firstUnit();

        // A do-while is used with a null check because the tile may hold no units at all. A unit
        // that neither owns the tile nor is hostile to its owner moves to the first neighbour it
        // may stand on. If no neighbour fits, it stays put.
        do {
            if ((unit != null) && (!tileOwnedBy(tile, unit)) && (!areHostile(unit.getAttribute(0), tile.ownerId()))) {
                Tile neighbour;

                getNeighbours(unit.col, unit.row, cellMarkers);

                for (int i = 0; i < 6; i++) {
                    neighbour = cellMarkers[i];

                    // A neighbour fits only if it is unowned or owned by the unit, is not an owned
                    // spot, and has moveCost > 0.
                    if ((neighbour == null) || ((neighbour.ownerId() != -1) && (!tileOwnedBy(neighbour, unit))) || (isOwnedSpot(neighbour.col, neighbour.row)) || (neighbour.moveCost <= 0)) {
                        continue;
                    }

                    getCell(unit.col, unit.row).removeUnit(unit);
                    unit.col = neighbour.col;
                    unit.row = neighbour.row;
                    neighbour.addUnit(unit);
                    unit.screenX = cellColumnX(unit.col, unit.row);
                    unit.screenY = unit.col * tileHeight;

                    break;
                }
            }
        } while ((unit = tile.nextUnit()) != null);
    }

    private static GameEntity findClosestUnit(GameEntity from, int owner, int unitClass, int maxDistance) {
        GameEntity result = null;
        int scoreMax = maxDistance;

        for (int i = 0; i < unitList.count; i++) {
            int k;
            GameEntity unit = (GameEntity) unitList.items[i];

            // A unit must be strictly closer than maxDistance, so one at exactly maxDistance is
            // never returned. The first unit found keeps a tie.
            if ((unit.getAttribute(0) != owner) || (unit.kind != 1) || (unit.getAttribute(34) != unitClass) || (unit.isSentried()) || ((k = unitDistance(from, unit)) >= scoreMax)) {
                continue;
            }

            scoreMax = k;
            result = unit;
        }

        return result;
    }

    private static boolean isHostileClaimed(GameEntity unit, Tile tile) {
        int unitOwner = unit.getAttribute(0);
        int tileOwner = tile.ownerId();

        // An owner id of -1 means the tile is unowned, so an unowned tile never counts even when
        // it is claimed.
        return ((tileOwner != -1) && (areHostile(unitOwner, tileOwner)) && (tile.isClaimed()));
    }

    private static void showMessage(int type, int kind, int messageId, int value) {

        // Message ids 1512 to 1547 get label 1491 as their heading. All other ids get an empty
        // heading.
        if ((messageId >= 1512) && (messageId <= 1547)) {
            resetLabel(0, 1, 1491);
        } else {
            setLabel(0, 1, "");
        }

        String message = getString(messageId);

        dialogValue = value;
        dialogKind = kind;

        int size = 0;

        switch (currentScreen) {
            case 7:
                size = 4;
                break;
        }

        // One of sounds 3 and up is picked at random for each message.
        playSoundOnce(3 + randomRange(0, 2), 1);
        showDialog(type, size, message);
    }

    public static final void showNotice(int type, int size) {
        showDialog(type, size, (String) null);
    }

    private static void showTitledMessage(int type, int size, int stringId) {
        // String ids 40 to 53, 1538 and 1539 get title 353. All others get an empty title.
        if (((stringId >= 40) && (stringId <= 53)) || (stringId == 1538) || (stringId == 1539)) {
            resetLabel(0, 1, 353);
        } else {
            setLabel(0, 1, "");
        }
        showDialog(type, size, getString(stringId));
    }

    private static void showDialog(int type, int size, String title) {

        dialogType = type;
        dialogSize = size;
        currentTitle = title;
        clearPath();

        // These defaults are reset on every call, and the switch below changes them for each type.
        boolean showBack = true;
        int flag = 0;
        boolean holdLast = true;
        boolean showValue = false;
        dialogPage = 0;
        dialogRows = 3;
        altStateId = 4;
        panelState = 0;

        switch (type) {
            case 14:
            case 5:
                showBack = false;
                break;
            case 15:
                showBack = false;
                currentTitle = formatString(48, getString(lastMenuIndex + 68));
                break;
            case 17:
                flag = 1;
                break;
            case 18:
                flag = 1;
                showValue = true;
                break;
            case 19:
                flag = 1;
                holdLast = false;
                break;
            case 20:
                flag = 1;
                break;
            case 21:
                flag = 1;
                showValue = true;
                break;

            case 22:
                showBack = false;
                currentTitle = formatString(53, "" + unitCost(cursorUnit));
                resetLabel(0, 1, 353);
                break;
            case 4:
                flag = 0;
                resetLabel(0, 1, 353);
                break;
            case 3:
                flag = 0;
                resetLabel(0, 1, 353);
        }

        setLabelSlot(dialogPage, 2);

        short[] dimensions = fontSprites[0].measureText(currentTitle, fontHeight, false);

        int titleScale = dimensions[0] >= 5 ? 1 : 0;

        setScale(dialogPage, 0, titleScale);
        setLabelSlot(dialogPage, 0);

        // The speed is barOffset plus half the frame width of the current action sprite. For
        // example, a width of 20 with barOffset 4 gives 14.
        int speed = barOffset + (spriteSheets[actionType].getFrameWidth(actionParam) >> 1);

        setHoldFlag(dialogPage, 3, true);
        setHoldFlag(dialogPage, 4, true);
        setScale(dialogPage, 3, 24);
        setFlagAlt(dialogPage, 3, true);
        setScale(dialogPage, 4, 22);
        setSpeed(dialogPage, 3, speed);
        setSpeed(dialogPage, 4, speed);
        // Types 17 to 21 use the larger layout on page 27. Each type moves the row and button
        // positions, and the value fields 6 to 8 are shown only for types 18 and 21.
        if (flag != 0) {
            dialogPage = 27;
            showBack = false;
            setLabel(dialogPage, 5, currentTitle);
            String caption = getString(89 + dialogKind) + " (" + getString(68 + dialogKind) + ")";
            setLabel(dialogPage, 3, caption);
            dialogRows = 9;
            altStateId = 10;
            setHoldFlag(dialogPage, 4, true);
            setHoldFlag(dialogPage, 10, holdLast);
            int iconScale = 0;
            int _row = 32;
            int buttonY = 38;
            if (isSettlerKind(dialogKind)) {
                iconScale = 1;
                _row = 34;
            }
            if (type == 18) {
                _row = 42;
            } else if (type == 19) {
                _row = 40;
            } else if (type == 20) {
                _row = 32;
                buttonY = 36;
                setHoldFlag(dialogPage, 4, false);
            } else if (type == 21) {
                _row = 32;
                buttonY = 36;
            }
            setScale(dialogPage, 4, iconScale);
            setScale(dialogPage, 9, _row);
            setFlagAlt(dialogPage, 9, true);
            setScale(dialogPage, 10, buttonY);
            if (showValue) {
                setLabel(dialogPage, 8, "" + dialogValue);
            }
            setHoldFlag(dialogPage, 6, showValue);
            setHoldFlag(dialogPage, 8, showValue);
            setHoldFlag(dialogPage, 7, showValue);
        }
        // Screens 11 and 13 are not recorded, so lastMenuPage keeps the screen that was showing
        // before them.
        if ((currentScreen != 11) && (currentScreen != 13)) {
            lastMenuPage = currentScreen;
        }

        setState(11, showBack, true);
    }

};
