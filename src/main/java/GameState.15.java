import com.nokia.mid.ui.FullCanvas;

public final class GameState extends FullCanvas implements GameListener, Runnable
{
    private static int currentScreen;
    private static int currentCivIndex;
    private static int[] tileIndexes;
    private static int[][] grid;
    private static byte[] levelData;
    private static int[] scoreTable;
    public static short[] spriteFrames;
    private static short[][] commandLists;
    private static ObjectList unitList;
    public static ObjectList playerList;
    public static ObjectList armyList;
    public static ObjectList cityList;
    public static ObjectList allUnits;
    public static Unit selectedUnit;
    public static int[] clipRect;
    public static int mapWidth2;
    public static int mapHeight;
    private static int activeNation;
    private static int currentTeam;
    private static int score;
    private static int gold;
    private static byte[] flagBytes;
    private static boolean hasBonus;
    private static long splashStart;
    private static boolean[] cooldownEnabled;
    private static short[] menuValues;
    private static int currentId;
    private static Unit draggedUnit;
    public static Unit selectedUnit2;
    private static int aiMode2;
    private static int rewardId;
    private static boolean pendingAction;
    private static int cursorX;
    private static int cursorY;
    private static ObjectList activeList;
    private static int dialogType;
    private static int lastRevealed;
    public static short[][] cellAnim;
    private static int choice;
    private static int actionParam;
    private static int actionSub;
    static GameState instance;

    private static boolean checkTrigger(int id, int condition) {
        // Value handed back when a check throws part way through.
        boolean result = false;
        int targetTeam;
        int targetNation;
        int cost;
        int count;
        int y;
        int mask;
        int required;
        int column;
        int count2;
        int tileY;
        int key;
        try {
            switch (condition) {
                case 0:
                    targetTeam = readTriggerParam(1, id, 1);
                    targetNation = readTriggerParam(2, id, 1);
                    return currentTeam == targetTeam && (targetNation == -1 || targetNation == activeNation);
                case 1:
                    cost = readTriggerParam(0, id, 1);
                    return gold >= cost;
                case 2:
                    if (!hasId(11)) {
                        return false;
                    }
                    cost = readTriggerParam(0, id, 1);
                    for (count = 0; count < unitList.size; count++) {
                        Unit unit = (Unit) unitList.items[count];
                        if (unit.owner == 0 && isDead(unit) && unit.getParam(1) >= cost) {
                            return true;
                        }
                    }
                    return false;
                case 3:
                    if (!hasId(12)) {
                        return false;
                    }
                    targetNation = readTriggerParam(2, id, 1);
                    return targetNation == activeNation;
                case 4:
                    if (!hasId(13)) {
                        return false;
                    }
                    targetNation = readTriggerParam(2, id, 1);
                    return targetNation == activeNation;
                case 5:
                case 18:
                    if (!hasId(14)) {
                        return false;
                    }
                    return condition == 5
                            ? matchesRequirement(id, 1, 1)
                            : matchesRequirement(id, 1, 3);
                case 6:
                    if (!hasId(15)) {
                        return false;
                    }
                    int minResources = readTriggerParam(0, id, 1);
                    y = readTriggerParam(2, id, 1);
                    mask = readTriggerParam(3, id, 1);
                    int total = 0;
                    for (required = 0; required < cellAnim.length; required++) {
                        if (y != -1 && y != required) {
                            continue;
                        }
                        if (cellAnim[required] == null) {
                            continue;
                        }
                        for (column = 0; column < cellAnim[required].length; column++) {
                            if (mask != -1 && column != mask) {
                                continue;
                            }
                            total += cellAnim[required][column];
                        }
                    }
                    return total >= minResources;
                case 7:
                    return hasId(10) && noUnitMatching(0, readTriggerParam(2, id, 1));
                case 8:
                    if (!hasId(16)) {
                        return false;
                    }
                    y = readTriggerParam(2, id, 1);
                    key = readTriggerParam(8, id, 1);
                    for (cost = 0; cost < armyList.size; cost++) {
                        Tile pos = (Tile) armyList.items[cost];
                        if (pos.structure.getParam(0) == y && pos.kind == key) {
                            return true;
                        }
                    }
                    return false;
                case 9:
                    required = readTriggerParam(2, id, 1);
                    column = readTriggerParam(7, id, 1);
                    return isResearched(column, required == 0);
                case 10:
                    if (!hasId(17)) {
                        return false;
                    }
                    count2 = readTriggerParam(2, id, 1);
                    tileY = readTriggerParam(0, id, 1);
                    for (key = 0; key < unitList.size; key++) {
                        Unit unit = (Unit) unitList.items[key];
                        if (unit.owner != 0 || unit.getParam(0) != count2) {
                            continue;
                        }
                        if (unit.getParam(8) > tileY) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 11:
                case 12:
                case 13:
                    count2 = readTriggerParam(2, id, 1);
                    tileY = readTriggerParam(3, id, 1);
                    y = readTriggerParam(11, id, 1);
                    mask = readTriggerParam(12, id, 1);
                    Tile cell = getCell(y, mask);
                    Unit occupant = cell.firstUnit();
                    do {
                        if (occupant != null && occupant.owner == 1 && occupant.state == 0
                                && occupant.getParam(0) == count2
                                && (tileY == -1 || occupant.getParam(4) == tileY)) {
                            return condition == 11
                                    || condition == 12 && occupant.moves != 0
                                    || condition == 13 && occupant.moves != 0 && selectedUnit != null;
                        }
                    } while ((occupant = cell.nextUnit()) != null);
                    return false;
                case 14:
                    return currentScreen == 16;
                case 15:
                    return currentScreen == 17;
                case 16:
                    cost = readTriggerParam(3, id, 1);
                    count2 = readTriggerParam(6, id, 1);
                    for (tileY = 0; tileY < unitList.size; tileY++) {
                        Unit unit = (Unit) unitList.items[tileY];
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (unit.owner != 0) {
                            continue;
                        }
                        if (unit.linkedUnit == null) {
                            continue;
                        }
                        if (cost != -1 && unit.linkedUnit.getParam(4) != cost) {
                            return false;
                        }
                        if (count2 != -1 && unit.linkedUnit.getParam(34) != count2) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                case 17:
                    cost = readTriggerParam(3, id, 1);
                    for (count = 0; count < unitList.size; count++) {
                        Unit unit = (Unit) unitList.items[count];
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (unit.owner != 0) {
                            continue;
                        }
                        if (unit.linkedUnit == null) {
                            continue;
                        }
                        if (cost != -1 && unit.linkedUnit.getParam(4) != cost) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                case 19:
                case 27:
                    if (selectedUnit == null) {
                        return false;
                    }
                    count2 = readTriggerParam(2, id, 1);
                    tileY = readTriggerParam(3, id, 1);
                    y = readTriggerParam(6, id, 1);
                    if (condition == 27 && selectedUnit.state != 9) {
                        return false;
                    }
                    if (selectedUnit.getParam(0) != count2) {
                        return false;
                    }
                    if (tileY == -1 || selectedUnit.getParam(4) == tileY) {
                        if (y == -1 || selectedUnit.getParam(34) == y) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                case 20:
                    return hasId(18);
                case 21:
                    for (count2 = 0; count2 < unitList.size; count2++) {
                        Unit unit = (Unit) unitList.items[count2];
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (!unit.flagged) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 22:
                    int actionType = readTriggerParam(13, id, 1);
                    switch (actionType) {
                        case 8:
                            return true;
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (!pendingAction
                                    || cursorX != 41
                                    || cursorY != 0) {
                                return false;
                            }
                            seekBlock(41, 0);
                            if (actionType == 0
                                    || actionType == 1
                                    && (actionSub == 0 || actionSub == 8)
                                    || actionType == 2
                                    && actionSub == 4
                                    || actionType == 4
                                    && actionSub == 2
                                    || actionType == 3
                                    && actionSub == 6) {
                                return true;
                            }
                            return false;
                        case 5:
                        case 6:
                            if (currentScreen == 17) {
                                if ((actionParam == 6 && actionType == 5)
                                        || (actionParam == 8 && actionType == 6)) {
                                    return true;
                                }
                                return false;
                            }
                            if (actionType == 5 && hasBonus) {
                                return true;
                            }
                            return false;
                        case 9:
                            if (pendingAction
                                    && cursorX == 27
                                    && cursorY == 9) {
                                seekBlock(27, 9);
                                if (actionParam == 32) {
                                    return true;
                                }
                            }
                            return false;
                        case 10:
                        case 11:
                            count2 = readTriggerParam(3, id, 1);
                            if (!pendingAction
                                    || cursorX != 21
                                    || cursorY != 26
                                    || count2 != selectedUnit.getParam(4)) {
                                return false;
                            }
                            return choice == 1 && actionType == 10
                                    || choice == 2 && actionType == 11;
                        case 12:
                        case 13:
                            if (selectedUnit == null) {
                                return false;
                            }
                            tileY = readTriggerParam(3, id, 1);
                            if (!pendingAction
                                    || cursorX != 21
                                    || tileY != selectedUnit.getParam(4)) {
                                return false;
                            }
                            seekBlock(cursorX, cursorY);
                            return actionType == 12 && cursorY != 26
                                    || actionType == 13 && actionParam == 24;
                        case 14:
                        case 15:
                            return true;
                        case 18:
                            key = findPressedKey();
                            return key == 19 && cursorX == 35 && cursorY == 4;
                        case 23:
                            return hasId(24);
                        default:
                            return false;
                    }
                case 23:
                    tileY = readTriggerParam(10, id, 1);
                    return currentId == tileY;
                case 24:
                    tileY = readTriggerParam(3, id, 1);
                    for (y = 0; y < unitList.size; y++) {
                        Unit unit = (Unit) unitList.items[y];
                        if (unit.owner != 0) {
                            continue;
                        }
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (unit.linkedUnit == null) {
                            continue;
                        }
                        if (unit.linkedUnit.getParam(4) != tileY) {
                            continue;
                        }
                        if (unit.getHealth() <= 30) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 25:
                    for (tileY = 0; tileY < unitList.size; tileY++) {
                        Unit unit = (Unit) unitList.items[tileY];
                        if (unit.owner != 0) {
                            continue;
                        }
                        if (!unit.isActive()) {
                            continue;
                        }
                        if (!unit.ready) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 26:
                    if (currentScreen != 17
                            || currentCivIndex == 16
                            || currentCivIndex == 7) {
                        return false;
                    }
                    if (selectedUnit.linkedUnit == null) {
                        return false;
                    }
                    return true;
                case 28:
                    return currentScreen == 21;
                case 29:
                    tileY = readTriggerParam(10, id, 1);
                    return currentScreen == 21 && tileY == 0;
                case 31:
                    if (!hasId(16)) {
                        return false;
                    }
                    y = readTriggerParam(2, id, 1);
                    for (mask = 0; mask < armyList.size; mask++) {
                        Tile pos = (Tile) armyList.items[mask];
                        if (pos.structure.getParam(0) != y) {
                            continue;
                        }
                        if (pos.status == 1) {
                            return true;
                        }
                    }
                    return false;
                case 33:
                    for (tileY = 0; tileY < unitList.size; tileY++) {
                        Unit unit = (Unit) unitList.items[tileY];
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (!unit.isRanged()) {
                            continue;
                        }
                        if (unit.hasFired) {
                            return true;
                        }
                    }
                    return false;
                case 34:
                    if (!hasId(22)) {
                        return false;
                    }
                    for (count2 = 0; count2 < unitList.size; count2++) {
                        Unit unit = (Unit) unitList.items[count2];
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (!unit.canBombard()) {
                            continue;
                        }
                        for (y = 0; y < unitList.size; y++) {
                            Unit target = (Unit) unitList.items[y];
                            if (isDead(target)) {
                                continue;
                            }
                            if (!target.isVisible()) {
                                continue;
                            }
                            if (!areHostile(0, target.getParam(0))) {
                                continue;
                            }
                            if (hexDistance(unit, target) > unit.getParam(21)) {
                                continue;
                            }
                            return true;
                        }
                    }
                    return false;
                case 35:
                    return hasId(23);
                case 36:
                    for (count2 = 0; count2 < unitList.size; count2++) {
                        Unit unit = (Unit) unitList.items[count2];
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (unit.isMoving()) {
                            continue;
                        }
                        if (isTileBlocked(unit, getCell(unit.cellX, unit.cellY))) {
                            return true;
                        }
                    }
                    return false;
                case 37:
                    for (count2 = 0; count2 < allUnits.size; count2++) {
                        Tile pos = (Tile) allUnits.items[count2];
                        if (isDead(pos.structure)) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 38:
                    count2 = readTriggerParam(17, id, 1);
                    for (tileY = 0; tileY < cityList.size; tileY++) {
                        Unit unit = (Unit) cityList.items[tileY];
                        if (!isDead(unit)) {
                            continue;
                        }
                        if (unit.owner == count2) {
                            return true;
                        }
                    }
                    return false;
                case 39:
                    tileY = readTriggerParam(8, id, 1);
                    for (y = 0; y < mapHeight; y++) {
                        for (mask = 0; mask < mapWidth2; mask++) {
                            Tile pos = getCell(y, mask);
                            if (!isDead(pos.structure)) {
                                continue;
                            }
                            if (pos.kind != tileY) {
                                continue;
                            }
                            return true;
                        }
                    }
                    return false;
                case 40:
                    count2 = readTriggerParam(2, id, 1);
                    tileY = readTriggerParam(0, id, 1);
                    boolean captured;
                    if (count2 == -1) {
                        captured = hasId(25);
                    } else {
                        captured = !isCityNotCaptured(count2);
                    }
                    return captured == true & tileY == aiMode2;
                case 41:
                    tileY = readTriggerParam(19, id, 1);
                    y = dialogType - 17;
                    return currentScreen == 11 && y == tileY;
                case 42:
                    tileY = readTriggerParam(2, id, 1);
                    if (tileY != -1) {
                        return lastRevealed == tileY;
                    }
                    boolean allFlagsProcessed = true;
                    for (y = 0; y < flagBytes.length; y++) {
                        if (flagBytes[y] == 0) {
                            continue;
                        }
                        if (flagBytes[y] == -1) {
                            continue;
                        }
                        allFlagsProcessed &= isCityNotCaptured(flagBytes[y]);
                    }
                    return allFlagsProcessed & lastRevealed != -1;
                case 43:
                    count2 = readTriggerParam(2, id, 1);
                    tileY = readTriggerParam(0, id, 1);
                    y = 0;
                    for (mask = 0; mask < unitList.size; mask++) {
                        Unit unit = (Unit) unitList.items[mask];
                        if (unit.groupId != count2) {
                            continue;
                        }
                        y++;
                    }
                    return y >= tileY;
                case 44:
                    tileY = readTriggerParam(0, id, 1);
                    count2 = readTriggerParam(2, id, 1);
                    result = true;
                    for (y = 0; y < unitList.size; y++) {
                        Unit unit = (Unit) unitList.items[y];
                        if (!unit.isDeployed()) {
                            continue;
                        }
                        if (unit.getParam(0) != count2) {
                            continue;
                        }
                        if (unit.getParam(1) >= tileY) {
                            continue;
                        }
                        return false;
                    }
                    return true;
                case 45:
                    count2 = readTriggerParam(0, id, 1);
                    return score >= count2;
                case 46:
                    cost = readTriggerParam(0, id, 1);
                    targetNation = readTriggerParam(1, id, 1);
                    return targetNation == currentTeam && score < cost;
                case 47:
                    count2 = readTriggerParam(0, id, 1);
                    return rewardId == count2;
                case 48:
                    return hasId(27);
                case 49:
                    return hasId(26);
                case 50:
                    return hasId(28);
                case 51:
                    if (!hasId(29)) {
                        return false;
                    }
                    count2 = readTriggerParam(0, id, 1);
                    tileY = readTriggerParam(2, id, 1);
                    y = 0;
                    for (cost = 0; cost < unitList.size; cost++) {
                        Unit unit = (Unit) unitList.items[cost];
                        if (!unit.isDeployed()) {
                            continue;
                        }
                        if (unit.getParam(0) != tileY) {
                            continue;
                        }
                        y += unit.getParam(1);
                    }
                    return count2 < y;
                default:
                    new StringBuffer().append("There is no input trigger ").append(condition);
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    private static boolean matchesRequirement(int triggerIndex, int nation, int requiredUnitType) {
        int requiredUnitTypeId = GameState.readTriggerParam('\u0003', triggerIndex, 1);
        if (requiredUnitType == 1) {
            int remainingUnits = GameState.readTriggerParam('\u0000', triggerIndex, 1);
            int requiredStatusFlags = GameState.readTriggerParam('\u0006', triggerIndex, 1);
            int unitTeam = GameState.readTriggerParam('\u0002', triggerIndex, 1);
            for (int i = 0; i < unitList.size; ++i) {
                Unit unit = (Unit) unitList.items[i];
                boolean matchesType = requiredUnitTypeId == -1 || unit.getParam(4) == requiredUnitTypeId;
                boolean matchesStatus = requiredStatusFlags == -1 || (requiredStatusFlags == 6 && unit.getParam(34) != 0) || unit.getParam(34) == requiredStatusFlags;
                if (unit.owner != requiredUnitType || unit.getParam(0) != unitTeam || !matchesType || !matchesStatus) continue;
                --remainingUnits;
            }
            return remainingUnits <= 0;
        }
        for (int i = 0; i < playerList.size; ++i) {
            Unit player = (Unit) playerList.items[i];
            boolean matchesType = requiredUnitTypeId == -1 || player.getParam(4) == requiredUnitTypeId;
            if (player.owner != requiredUnitType || player.getParam(0) != 0 || !matchesType) continue;
            return true;
        }
        return false;
    }

    private static int readTriggerParam(int paramName, int triggerIndex, int paramIndex)
    {
        try
        {
            // A trigger row holds a pair count followed by (name, value) pairs.
            short[] paramsList = commandLists[triggerIndex];
            int paramsCount = paramsList[paramIndex++];
            for (int i = paramIndex; i < paramIndex + (paramsCount << 1); i += 2)
            {
                if (paramsList[i] == paramName)
                {
                    return paramsList[i + 1];
                }
            }
            throw new Exception("Can't find trigger param");
        }
        catch (Throwable throwable)
        {
            throw rethrowUnchecked(throwable);
        }
    }
}
