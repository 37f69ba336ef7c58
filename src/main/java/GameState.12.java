import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameState extends FullCanvas implements GameListener, Runnable
{
    private static boolean paused;
    private static boolean repaintPending;
    private static boolean keyHeld;
    private static boolean menuVisible;
    private static int tickCount;
    private static int keyCode;
    private static int gameMode;
    private static boolean running;
    private static int[] colorTable;
    private static byte[] levelData;
    private static int[][] gridValues;
    private static boolean showGrid;
    private static int cursorX;
    private static int[] menuItems;
    private static int cursorY;
    private static boolean cursorVisible;
    private static int scrollSpeed;
    private static int blinkTimer;
    public static short[] unitStats;
    public static short[] unitCosts;
    public static byte[] terrainData;
    private static int tileWidth;
    private static int tileHeight;
    public static Tile[][] tileGrid;
    private static short[][] textOffsets;
    private static Tile[] cellPath;
    private static UnitQueue unitList;
    private static UnitQueue armyList;
    public static UnitQueue playerList;
    public static UnitQueue reserveList;
    public static GameEntity selectedUnit;
    public static Terrain[] iconSet;
    private static Terrain[] fontSprites;
    public static int[] neighborDelta;
    private static short[] hitShapes;
    public static int originX;
    public static int originY;
    private static int statusTimer;
    private static int messageTimer;
    private static int minScrollCol;
    private static int turnCounter;
    private static int lastTurnNumber;
    private static int attackCount;
    public static int loadLimit;
    public static int diffY;
    private static int gameId;
    public static GameEntity actorRef;
    private static int turnPhase;
    public static int cellCount;
    private static byte[][] mapLayers;
    private static boolean[] visibleCivs;
    private static Image background;
    static boolean dirty;
    private static long[] cooldowns;
    private static byte[] recordBuffer;
    private static StringBuffer logBuffer;
    private static String[] textLines;
    private static boolean blockedFlags[];
    private static boolean cancelled;
    private static short[] unitIds;
    public static byte[][] civData;
    private static byte aiMode;
    private static byte[] saveData;
    private static byte[] slotBuffer;
    private static int[][] neighborOffsets;
    private static UnitQueue activeList;
    private static UnitQueue closedSet;
    private static UnitQueue tileBuffer;
    private static UnitQueue orderQueue;
    public static UnitQueue candidateUnits;
    private static String currentTitle;
    private static boolean[][] knownTiles;
    public static short[][] tileFlags;
    private static int gameRulesId;
    private static MIDlet midlet;
    static GameState instance;

    private static void focusActor(boolean scroll, boolean select)
    {
        GameEntity tmp;

        if((tmp = findUnitToFocus(0)) != null)
        {
            if(select && selectedUnit != tmp)
            {
                // Rules mode 2 drops to 1 whenever the selection switches to another unit.
                if(gameRulesId == 2)
                    gameRulesId = 1;
                resetTurn(false);
                selectUnit(tmp);
                endAction();
            }

            focusUnit(tmp, scroll);
            return;
        }

        // With no unit to focus, the view is centred near the middle of the map instead.
        if(scroll)
        {
            originX = cellColumnX(attackCount >> 1, ((lastTurnNumber >> 2) * 3) + 1) - 64;
            originY = (((attackCount >> 1) + 1) * tileHeight) - 128;
        }
    }

    /**
     * The max bounds are applied after the min bounds, so the lower edge wins when the map is
     * smaller than the view.
     */
    private static void clampScroll()
    {
        originX = Math.min(originX, (lastTurnNumber * tileWidth - 128 - tileWidth / 2));
        originX = Math.max(originX, (minScrollCol * tileWidth));
        originY = Math.min(originY, (attackCount * tileHeight) - 128);
        originY = Math.max(originY, (turnCounter * tileHeight) - 11);
    }

    /**
     * Only slots 0-2 have a store. Any other slot gives null.
     */
    private static String getStoreName(int slot)
    {
        switch(slot)
        {
        case 0:     return "iplay";
        case 1:     return "wt";
        case 2:     return "qplay";

        default:
            return null;
        }
    }

    /**
     * Deletes only when loadRecord finds data. Any exception is swallowed, so a missing store is a
     * no-op.
     */
    private static void deleteStore(String s)
    {
        try
        {
            if(loadRecord(s) != null)
                RecordStore.deleteRecordStore(s);
        }
        catch(Throwable ex)
        {
        }
    }

    private static void saveRecord()
    {
        writeRecord("civ", saveData, 0, saveData.length);
    }

    // clears the save data except bytes 3, 4 and the flag in byte 23, then stores it
    private static void saveGame()
    {
        // Byte 23 is read before the loop zeroes it and is written back afterwards.
        boolean bTemp = saveData[23] == 1;
        for(int i = 0; i < saveData.length; i++)
            if(i != 3 && i != 4)
                saveData[i] = 0;

        saveData[23] = (byte) (bTemp ? 1 : 0);
        // Byte 1 is set after the clearing loop, so it is always 4 in the stored record.
        saveData[1] = 4;
        saveRecord();
    }

    private static void startNewSave(int slot)
    {
        saveData[2] = 1;
        saveRecord();
        slotBuffer = new byte[24];
    }

    private static boolean loadSlot(int slot, boolean flag)
    {
        slotBuffer = null;
        if((slotBuffer = loadRecord(getStoreName(slot))) != null && slotBuffer.length != 0)
        {
            if(flag)
                return true;
            return true;
        }
        return false;
    }

    /**
     * Returns the ratio in quarters. Attack 20 gives half 10. Attributes 8/9 of 5/10 raise it to
     * 15. Against defense 12 this gives 15*4/12 = 5. Attribute 9 and the defender's defense must
     * not be zero, or the division throws.
     */
    public static final int calcRatio(GameEntity attacker, GameEntity defender)
    {
        int half = attacker.computeDefense(true) / 2;
        int defense = half + (half * attacker.getAttribute(8) / attacker.getAttribute(9));

        int def = defender.computeDefense(false);
        int ratio = (defense << 2) / def;

        // A city ignores the attribute 8/9 scaling and uses twice half, i.e. its attack rounded
        // down to an even number.
        if(attacker.isCity())
            ratio = ((half << 1) << 2) / def;

        // A unit with any attribute 8 left never gets a ratio below 1.
        if(attacker.getAttribute(8) > 0)
            ratio = Math.max(ratio, 1);

        return ratio;
    }

    private static void selectUnitAt(int i, int j)
    {
        boolean free = getCell(i, j).isFree();
        boolean flag = hasUnitOnTile(i, j, true);
        int k = countMoves(i, j, candidateUnits);
        GameEntity chosen = null;
        for(int l = 0; l < k; l++)
        {
            GameEntity entity = (GameEntity)candidateUnits.items[l];
            if(!isDead(entity) && (free ? entity.isCity() : !flag || entity.isReady()))
                chosen = entity;
        }

        int owner = chosen.getAttribute(0);
        if(!areHostile(0, owner))
        {
            gameId = owner;
            actorRef = chosen;
            showDialog(15, 4, (String)null);
            return;
        }
        if(chosen != null)
            orderUnit(chosen);
    }

    private static void issueMove(GameEntity target)
    {
        // The copy must come before clear(), since orderQueue is emptied right after.
        UnitQueue.copyQueue(orderQueue, selectedUnit.route);
        orderQueue.clear();
        selectedUnit.setTarget(target);
        selectedUnit.prepareAttack();
        selectedUnit.busy = false;
    }

    private static void orderUnit(GameEntity target)
    {
        if(!selectedUnit.isPatrolling() && !selectedUnit.isSleeping())
        {
            UnitQueue.copyQueue(orderQueue, selectedUnit.route);
            orderQueue.clear();
            selectedUnit.setTarget(target);
            selectedUnit.abortRoute();
            selectedUnit.busy = false;
        } else
        {
            selectedUnit.engage(target);
        }
    }

    public static void transferUnit(GameEntity unit, GameEntity city)
    {
        // The old code is read before attribute 0 changes, so findLeadUnit below searches the
        // previous owner's units.
        int oldOwner = unit.lastSeen = unit.getCode();
        // Must run while attribute 0 still holds the old owner, since it destroys that owner's
        // other units on the tile.
        detachUnit(unit);

        unit.setAttribute(0, city.getCode());

        unit.setAttribute(8, unit.getAttribute(9) >> 1);
        if(isDead(unit))
            markReachableCells(unit.col, unit.row, unit.getAttribute(21));

        if(unit.isCapital())
        {
            unit.setCapitalFlag(false);
            findLeadUnit(oldOwner);
        }

        // A unit that is the only one of its code becomes the capital.
        if(countUnitsOfType(unit.getCode()) == 1)
            unit.setCapitalFlag(true);

        unit.setState(0);
        addSignedId(10, false);
        refreshCosts();
    }

    public static void removeUnit(GameEntity unit)
    {
        // Clears every tile reference to the unit before it is destroyed, so no occupant points at
        // it afterwards.
        for(int j = 0; j < diffY; j++)
            for(int k = 0; k < loadLimit; k++)
            {
                Tile tile;
                if((tile = getCell(j, k)).occupant == unit)
                    tile.occupant = null;
            }

        unit.prevState = unit.state = 0;
        detachUnit(unit);
        destroyUnit(unit, false);
        addSignedId(10, false);
        refreshCosts();

        if(unit.isCapital())
            findLeadUnit(unit.getCode());
    }

    /**
     * Picks the kind-0 unit with the largest sum of attributes 1, 14, 23 and 27. Ties keep the
     * first in unitList, and if every sum is 0 no unit is flagged.
     */
    private static void findLeadUnit(int code)
    {
        GameEntity entity = null;
        int i = 0;

        for(int j = 0; j < unitList.count; j++)
        {
            GameEntity gm = (GameEntity)unitList.items[j];
            if(gm.kind != 0 || gm.getAttribute(0) != code)
                continue;
            int k = gm.getAttribute(1) + gm.getAttribute(14) + gm.getAttribute(23) + gm.getAttribute(27);
            if(k > i)
            {
                entity = gm;
                i = k;
            }
        }

        if(entity != null)
            entity.setCapitalFlag(true);
    }

    /**
     * Cargo with a value 35 other than -1 is credited back through addCost before the reference is
     * dropped.
     */
    private static void detachUnit(GameEntity unit)
    {
        int i = unit.getAttribute(0);
        if(unit.cargo != null)
        {
            if(unit.cargo.getValue(35) != -1)
                addCost(unit.cargo.getValue(0), unit.cargo.getValue(35), 1);
            unit.cargo = null;
        }
        if(unit.escort != null)
        {
            destroyUnit(unit.escort, false);
            unit.escort = null;
        }
        // Fills candidateUnits with the units at the unit's cell. Every other unit there with the
        // same owner is destroyed.
        countMoves(unit.col, unit.row, candidateUnits);
        for(int j = 0; j < candidateUnits.count; j++)
        {
            GameEntity tmp;
            if(((tmp = (GameEntity)candidateUnits.items[j]) == unit) || tmp.getAttribute(0) != i)
                continue;
            destroyUnit(tmp, false);
        }
    }

    /**
     * Gives the ceiling only for non-negative i and positive j, e.g. 7, 2 gives 4. A j of zero
     * throws ArithmeticException.
     */
    public static final int ceilDiv(int i, int j)
    {
        return (i / j) + (i % j != 0 ? 1 : 0);
    }

    /**
     * The matching tiles are left in tileBuffer for the caller to use.
     */
    private static int countTilesByType(int i)
    {
        tileBuffer.clear();
        for(int j = 0; j < diffY; j++)
            for(int k = 0; k < loadLimit; k++)
            {
                Tile tile;
                if((tile = tileGrid[j][k]).getTerrainType() == i)
                    tileBuffer.add(tile);
            }

        return tileBuffer.count;
    }

    public static boolean sameOwner(GameEntity a, GameEntity b)
    {
        if(a == null || b == null)
            return false;
        else
            return a.getAttribute(0) == b.getAttribute(0);
    }

    private static boolean tileOwnedBy(Tile tile, GameEntity unit)
    {
        if(tile == null || tile.occupant == null || unit == null)
            return false;
        else
            return tile.occupant.getAttribute(0) == unit.getAttribute(0);
    }

    private static boolean hasReadyUnit(int i)
    {
        for(int j = 0; j < unitList.count; j++)
        {
            GameEntity tmp = (GameEntity)unitList.items[j];
            if(tmp.getAttribute(0) == i && tmp.hasChanged())
                return true;
        }

        return false;
    }

    private static int signum(int i)
    {
        if(i == 0)
            return i;
        return i <= 0 ? -1 : 1;
    }

    /**
     * Ids for group i lie in 110 + i*10 through +9; i = 2 gives 130-139. Returns the first id not
     * used as attribute 7, or 0 when all ten are taken.
     */
    public static int nextFreeId(int i)
    {
        i = 110 + i * 10;
        for(int u = 0; u < 10; u++)
        {
            boolean flag = true;
            for(int j = 0; j < unitList.count; j++)
                if(((GameEntity)unitList.items[j]).getAttribute(7) == i + u)
                {
                    flag = false;
                    break;
                }

            if(flag)
                return i + u;
        }

        return 0;
    }

    private static boolean findPath(UnitQueue unitqueue, int i, int j, int k, int l)
    {
        return findPath(unitqueue, i, j, k, l, -1, 0, true, false);
    }

    private static boolean findPath(UnitQueue unitqueue, int i, int j, int k, int l, int i1, boolean flag)
    {
        return findPath(unitqueue, i, j, k, l, i1, 0, true, flag);
    }

    // best-first search from (i, j) to (k, l); the path is stored in unitqueue from start to goal
    private static boolean findPath(UnitQueue unitqueue, int i, int j, int k, int l, int i1, int j1,
            boolean flag, boolean flag1)
    {
        activeList.clear();
        closedSet.clear();
        unitqueue.clear();

        Tile tile = tileGrid[i][j];
        // The null previous on the start tile is what stops the backward walk below.
        tile.previous = null;
        tile.pathCost = 0;
        Tile tile1 = tileGrid[k][l];
        do
        {
            closedSet.add(tile);
            int u = tile.cellX;
            int v = tile.cellY;
            Tile tile2 = null;
            for(int i2 = 0; i2 < 6; i2++)
            {
                getNeighborDelta(u, i2, neighborDelta);
                int j2 = neighborDelta[0];
                int k2 = neighborDelta[1];
                // Neighbours past the last column or row are skipped before tileGrid is indexed.
                // isOnMap then drops any remaining off-map cells.
                if(u + j2 >= diffY || v + k2 >= loadLimit)
                    continue;
                Tile tile3 = tileGrid[u + j2][v + k2];
                if(!isOnMap(u + j2, v + k2))
                    continue;
                int l2;
                int moveCost = l2 = tile3.getTerrainType();
                // With an owner in i1, a typed tile of another owner that is not hostile to i1
                // gets cost -1. With the default j1 of 0 the next test then rejects it.
                if(l2 != -1 && i1 != -1 && moveCost != i1 && !areHostile(i1, moveCost))
                    moveCost = -1;
                else
                    moveCost = tile3.moveCost;
                if(moveCost < j1 || activeList.contains(tile3) || closedSet.contains(tile3))
                    continue;
                // With flag1 set, flagged tiles block the search unless they are the goal itself.
                if(flag1 && tile3.isFlagged() && (tile3.cellX != k || tile3.cellY != l))
                    continue;
                // A tile's previous link is set only when it is first discovered. Tiles already
                // open or closed are skipped above, so the stored path follows discovery order
                // rather than the cheapest route.
                tileGrid[u + j2][v + k2].previous = tileGrid[u][v];
                tile2 = tileGrid[u + j2][v + k2];
                activeList.add(tile2);
            }

            int l1 = Integer.MAX_VALUE;
            int index = -1;

            for(int k1 = 0; k1 < activeList.count; k1++)
            {
                Tile tile4 = (Tile)activeList.items[k1];
                // Score is twice the column-plus-row distance to the goal, plus the parent's fixed
                // cost, plus the step cost (moveCost when flag is set, otherwise a flat 10). A
                // tile 3 columns and 2 rows off the goal, with a parent cost of 20 and flag false,
                // scores 2*5 + 20 + 10 = 40.
                int j4 = ((Math.abs(tile4.cellY - l) + Math.abs(tile4.cellX - k)) * 2) + tile4.previous.pathCost;
                j4 += flag ? tile4.moveCost : 10;
                // The strict comparison keeps the earliest-listed tile on a tie.
                if(j4 < l1)
                {
                    index = k1;
                    l1 = j4;
                }
            }

            // An empty open list means the goal cannot be reached, and unitqueue is left empty.
            if(index == -1)
                return false;
            tile = (Tile)activeList.items[index];
            // pathCost becomes final only when a tile is picked from the open list, not when it is
            // discovered.
            tile.pathCost = tile.previous.pathCost + (flag ? tile.moveCost : 10);
            activeList.removeItem(tile);
        } while(tile != tile1);
        Tile tile5 = tile1;
        // Walking previous links from the goal and inserting each tile at the front leaves the
        // queue in start-to-goal order.
        do
        {
            // insert at the front of the queue
            if(unitqueue.count < 0)
                throw new ArrayIndexOutOfBoundsException();
            unitqueue.ensureCapacity(unitqueue.count + 1);
            System.arraycopy(unitqueue.items, 0, unitqueue.items, 1, unitqueue.count);
            unitqueue.items[0] = tile5;
            unitqueue.count++;
        } while((tile5 = tile5.previous) != null);
        unitqueue.setHead(0);

        return true;
    }

    /**
     * Recursive flood over the six neighbours. A new tile's pathCost is the largest neighbour
     * pathCost minus its own moveCost, counting only neighbours already in unitqueue. A neighbour
     * at 5 and moveCost 2 give 3. Tiles with moveCost of 0 or less are never added. A tile whose
     * result is 0 or less is added but not expanded.
     */
    private static void markReachable(Tile tile, UnitQueue unitqueue)
    {
        for(int i = 0; i < 6; i++)
        {
            neighbourCell(tile.cellX, tile.cellY, i, neighborDelta);
            int j = neighborDelta[0];
            int k = neighborDelta[1];
            if(isOnMap(j, k))
            {
                Tile tile1 = tileGrid[j][k];
                if(tile1.moveCost <= 0 || unitqueue.contains(tile1))
                    continue;
                tile1.pathCost = 0x80000000;
                for(int l = 0; l < 6; l++)
                {
                    neighbourCell(tile1.cellX, tile1.cellY, l, neighborDelta);
                    if(isOnMap(neighborDelta[0], neighborDelta[1]))
                    {
                        Tile tile3 = tileGrid[neighborDelta[0]][neighborDelta[1]];
                        if(unitqueue.contains(tile3))
                        {
                            int i1 = tile3.pathCost - tile1.moveCost;
                            if(i1 > tile1.pathCost)
                                tile1.pathCost = i1;
                        }
                    }
                }

                unitqueue.add(tile1);
                if(tile1.pathCost > 0)
                    markReachable(tile1, unitqueue);
            }
        }
    }

    /**
     * Columns pick their rows of neighborOffsets by parity: even columns use rows 0-2 and odd
     * columns use rows 3-5. The matching entry's row and column, each minus 1, give dx and dy in
     * -1..1. If direction j is not found, ai keeps its previous contents.
     */
    private static void getNeighborDelta(int i, int j, int ai[])
    {
        for(int k = (i % 2) * 3; k < (i % 2) * 3 + 3; k++)
            for(int l = 0; l < 3; l++)
                if(neighborOffsets[k][l] == j)
                {
                    ai[0] = (k - (i % 2) * 3) - 1;
                    ai[1] = l - 1;
                }

    }

    public static int countUnitsOf(int i)
    {
        int j = 0;
        for(int k = 0; k < unitList.count; k++)
        {
            GameEntity tmp = (GameEntity)unitList.items[k];
            if(tmp.kind == 0 && tmp.getAttribute(0) == i)
                j++;
        }

        return j;
    }

    /**
     * Only cities of owner are considered, excluding one at the unit's own position. Equal
     * distances keep the earlier city, and null is returned when none qualifies.
     */
    private static GameEntity findNearestUnit(GameEntity unit, int owner, boolean foreign, boolean ignoreOwn, boolean ignoreForeign)
    {
        GameEntity result = null;
        int dist = 2147483647;

        for(int i = 0; i < unitList.count; i++)
        {
            GameEntity tmp = (GameEntity)unitList.items[i];
            if(!tmp.isCity() || tmp.getAttribute(0) != owner)
                continue;

            Tile tile = getCell(tmp.col, tmp.row);
            boolean flag5 = !tmp.isSamePosition(unit);

            flag5 = flag5 && (!ignoreOwn || !hasOwnUnit(tile));
            flag5 = flag5 && (!ignoreForeign || !hasForeignUnit(tile));

            int d;
            if(!flag5 || (d = unitDistance(unit, tmp)) >= dist)
                continue;

            dist = d;
            result = tmp;
        }

        return result;
    }

    private static boolean isTileFlagged(int i, int j)
    {
        return getCell(i, j).isFlagged();
    }

    private static boolean hasOtherUnit(Tile tile, int i, int j, GameEntity unit)
    {
        for(GameEntity tmp = tile.firstUnit(); tmp != null; tmp = tile.nextUnit())
            if(tmp.kind == i && (j == -1 || tmp.getAttribute(4) == j))
                if(tmp != unit)
                    return true;

        return false;
    }

    /**
     * Overwrites candidateUnits with the units on the cell.
     */
    private static boolean hasUnitOnTile(int i, int j, boolean flag)
    {
        getCell(i, j).collectUnits(candidateUnits);
        for(int k = 0; k < candidateUnits.count; k++)
        {
            GameEntity tmp = (GameEntity)candidateUnits.items[k];
            if(tmp.kind == 1 && (flag && tmp.isReady() || !flag && !tmp.isReady()) && !isDead(tmp))
                return true;
        }

        return false;
    }

    public static boolean tileAvailable(Tile tile)
    {
        return tile.isFree();
    }

    /**
     * With flag set, a copy is returned, so changes do not reach the entry in armyList.
     */
    public static final GameEntity findUnitByType(int i, int j, int k, boolean flag)
    {
        for(int l = 0; l < armyList.count; l++)
        {
            GameEntity tmp = (GameEntity)armyList.items[l];
            if(tmp.kind == i && tmp.getAttribute(4) == k)
                if(flag)
                    return tmp.copy();
                else
                    return tmp;
        }

        return null;
    }

    private static void selectUnitsOfKind(int category)
    {
        candidateUnits.clear();
        for(int i = 0; i < armyList.count; i++)
        {
            GameEntity tmp = (GameEntity)armyList.items[i];
            // Category 6 also takes every ready unit regardless of attribute 34.
            if(tmp.kind == 1 && (tmp.getAttribute(34) == category || category == 6 && tmp.isReady()))
                candidateUnits.add(tmp);
        }
    }

    private static int sumUnitStat(int i, int j)
    {
        int k = 0;
        for(int l = 0; l < unitList.count; l++)
        {
            GameEntity tmp = (GameEntity)unitList.items[l];
            if(tmp.getAttribute(0) == i)
                k += tmp.getAttribute(j);
        }

        return k;
    }

    private static GameEntity findIdleUnit()
    {
        GameEntity entity = null;

        for(int i = 0; i < unitList.count; i++)
        {
            entity = (GameEntity)unitList.items[i];

            if(entity.kind == 0 && entity.cargoState == -2 && isDead(entity) && !cancelled)
                return entity;
        }

        return null;
    }

    /**
     * Linear step in units of 1/900. i = 100, j = 1000, k = 450 gives 550.
     */
    private static int interpolate(int i, int j, int k, int l, boolean polarity)
    {
        return (i + ((j - i) * k) / 900);
    }

    /**
     * Each entry stores the inverse of flag.
     */
    private static void fillFlags(boolean flag)
    {
        for(int i = 0; i < blockedFlags.length; i++)
            blockedFlags[i] = !flag;
    }

    private static Tile findTemplate(int id, Tile tile)
    {
        for(int i = 0; i < cellPath.length; i++)
        {
            if(cellPath[i].templateId == id && cellPath[i].typeCode == tile.typeKey)
                return cellPath[i].copy();
        }

        return null;
    }

    /**
     * Candidates are copies collected in the shared candidateUnits buffer, overwriting whatever it
     * held.
     */
    private static Tile pickTemplate(Tile tile)
    {
        candidateUnits.clear();
        for(int i = 0; i < cellPath.length ; i++)
        {
            Tile tmp = cellPath[i];
            int j = tmp.researchId;
            if(tmp.typeCode == tile.typeKey && (j == -1 || isResearched(j, tile.getTerrainType() == 0)))
                candidateUnits.add(cellPath[i].copy());
        }

        if(candidateUnits.count > 0)
            return (Tile)candidateUnits.items[randomRange(0, candidateUnits.count)];
        else
            return null;
    }

    private static boolean countMatchingUnits(int i, int j, boolean flag)
    {
        int k = 0;
        final Tile tile;
        GameEntity tmp = (tile = getCell(i, j)).firstUnit();
        do
        {
            if(flag && tmp.isReady() && !tmp.isCity() || !flag && !tmp.isReady())
                k++;
        } while((tmp = tile.nextUnit()) != null);

        return k > 1;
    }

    /**
     * The null check covers a tile with no units, where firstUnit gives nothing to test.
     */
    private static boolean hasForeignUnit(Tile tile)
    {
        GameEntity tmp = tile.firstUnit();
        do
        {
            if(tmp != null && !tmp.isReady())
                return true;
        } while((tmp = tile.nextUnit()) != null);

        return false;
    }

    private static boolean hasOwnUnit(Tile tile)
    {
        GameEntity tmp = tile.firstUnit();
        do
        {
            if(tmp != null && tmp.isReady())
                return true;
        } while((tmp = tile.nextUnit()) != null);

        return false;
    }

    private static GameEntity findOwnUnit(int i, int j)
    {
        final Tile tile;
        GameEntity tmp = (tile = getCell(i, j)).firstUnit();
        do
        {
            if(tmp != null && tmp.isCity())
                return tmp;
        } while((tmp = tile.nextUnit()) != null);

        return null;
    }
}
