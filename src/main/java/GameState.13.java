import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// Main game canvas holding the map, unit and menu state
public final class GameState extends FullCanvas implements GameListener, Runnable {

    private static boolean running;
    private static boolean hasMoved;
    private static boolean paused;
    private static int tickCount;
    private static int cursorState;
    private static int currentScreen;
    private static boolean repaintPending;
    private static int[] scoreTable;
    private static byte[] saveData;
    private static int[][] cellTable;
    private static boolean soundOn;
    private static byte[] byteTable;
    private static int difficulty;
    private static short[] cityBuildings;
    private static int[] tileIndexes;
    private static boolean mapLoaded;
    public static short[] spriteFrames;
    private static byte[] mapData;
    public static byte[] animData;
    private static int tileWidth;
    private static int tileHeight;
    public static Tile[][] grid;
    private static Tile[] cellPath;
    private static UnitQueue unitList;
    private static UnitQueue enemyList;
    public static UnitQueue playerList;
    public static UnitQueue cityList;
    public static GameEntity selectedUnit;
    public static Terrain[] iconSet;
    public static int[] clipRect;
    private static short[] drawBounds;
    public static int originX;
    public static int originY;
    private static int selectedIndex;
    private static int pendingCount;
    private static int activeNation;
    public static int mapWidth2;
    public static int mapHeight;
    private static int lastTurnNumber;
    private static int lastMenuIndex;
    public static GameEntity cursorUnit;
    private static int attackCount;
    private static int clipMode;
    private static int[] actorSteps;
    private static UnitQueue activeList;
    private static byte[][] blockData;
    static boolean dirty;
    private static Animator[] buttons;
    private static StringBuffer logBuffer;
    private static int[][] menuChoices;
    private static boolean cancelled;
    private static boolean autoPlay;
    public static int elapsed;
    private static boolean firstTurn;
    private static int columnCursor;
    private static short[] hitShapes;
    private static int[][] neighborOffsets;
    private static int[][] distanceTable;
    private static boolean musicOn;
    private static UnitQueue workList;
    private static UnitQueue actorGroup;
    private static UnitQueue orderQueue;
    public static UnitQueue candidateUnits;
    private static UnitQueue pathSearchCells;
    private static boolean canAttackNow;
    private static String[] listLabels;
    private static int listCount;
    private static int cursorCellX;
    private static int cursorCellY;
    private static int lastKey;
    private static boolean[][] bankFlags;
    public static short[][] cellAnim;
    private static int choice;
    static boolean gameEndPending;
    private static Terrain cityFont;
    private static Sound sound;
    private static short[] itemPositions;
    private static String[][] cellNames;
    public static Graphics graphics = null;
    static GameState instance;

    // ----------------------------------------------------------
    // pickUnit  — select the unit of the given kind and readiness at a tile
    // ----------------------------------------------------------
    private static void pickUnit(int col, int row, boolean ready, int kind) {
        int n = collectUnitsAt(col, row, candidateUnits);
        for (int i = 0; i < n; i++) {
            GameEntity candidateUnits2 = (GameEntity) candidateUnits.items[i];
            GameEntity ge = candidateUnits2;
            if (ge.kind != kind || ge.isReady() != ready) continue;
            // endSelection must run before selectUnit, because resetTurn clears selectedUnit.
            // selectUnit may refill candidateUnits, which is harmless because the loop returns
            // right after.
            endSelection();
            selectUnit(ge);
            if (kind != 0) {
                resetSelectionView();
                return;
            }
            // Only units of kind 0 enter state 16, and only when neither cancelled nor autoPlay is
            // set.
            if (!cancelled && !autoPlay) {
                resetOrders();
                setState(16, false, true);
            }
            return;
        }
    }

    // ----------------------------------------------------------
    // pickMovableUnit  — select the first free movable (non-city) unit at a tile
    // ----------------------------------------------------------
    private static void pickMovableUnit(int col, int row) {
        int n = collectUnitsAt(col, row, candidateUnits);
        boolean cityCandidate = countMatchingUnits(col, row, false);
        boolean active        = countMatchingUnits(col, row, true);
        for (int i = 0; i < n; i++) {
            GameEntity candidateUnits2 = (GameEntity) candidateUnits.items[i];
            GameEntity ge = candidateUnits2;
            // Cities, units with no moves left and escorted units are skipped. Otherwise an idle
            // unit needs the false-count test and a ready unit needs the true-count test.
            if (ge.isCity() || ge.moves <= 0 || (!ge.isIdle() || !cityCandidate) && (!ge.isReady() || !active) || ge.escort != null) continue;
            endSelection();
            selectUnit(ge);
            resetSelectionView();
            return;
        }
    }

    // ----------------------------------------------------------
    // canEnterCell  — cell has an improvement; with land set it must also be below 5
    // ----------------------------------------------------------
    private static boolean canEnterCell(Tile cell, boolean land) {
        // -1 means there is no improvement. With land set, only improvements 0 to 4 are accepted.
        if (land) return cell.improvement != -1 && cell.improvement < 5;
        return cell.improvement != -1;
    }

    // ----------------------------------------------------------
    // markReachableCells  — flood-fill visited state outward from col, row
    // ----------------------------------------------------------
    public static final boolean markReachableCells(int col, int row, int steps) {
        boolean changed = false;
        // Passing null makes a fresh queue. The inner call below reuses actorGroup, so passing
        // actorGroup here would overwrite the list while it is being walked.
        UnitQueue reach = collectCellsInRange(col, row, null, steps);
        for (int i = 0; i < reach.size; i++) {
            Tile tile = (Tile) reach.items[i];
            Tile tile2 = tile;
            if (tile2.isVisited()) continue;
            changed = true;
            tile.reachCount = 1;
            tile.visited    = true;
            // Every newly reached tile also makes its six neighbours visited, so the visible area
            // reaches one ring past the range.
            collectCellsInRange(tile2.tileX, tile2.tileY, actorGroup, 1);
            for (int j = 0; j < actorGroup.size; j++) {
                Tile tile1 = (Tile) actorGroup.items[j];
                tile1.visited = true;
            }
        }
        if (changed) {
            dirty = true;
            clampCamera();
        }
        return changed;
    }

    // ----------------------------------------------------------
    // setCell  — place src at (col,row), copying flags from existing
    // ----------------------------------------------------------
    public static final void setCell(int col, int row, Tile src) {
        Tile existing = grid[col][row];
        // The replacement keeps the old cell's reachCount, occupant and terrain, so swapping in a
        // new tile never hides the cell again or drops its unit.
        src.reachCount  = existing.reachCount;
        src.occupant    = existing.occupant;
        src.terrain     = existing.terrain;
        src.tileX       = col;
        src.tileY       = row;
        grid[col][row]  = src;
    }

    // ----------------------------------------------------------
    // pixelToCell  — convert a screen pixel position to cell indices
    // ----------------------------------------------------------
    private static void pixelToCell(int px, int py, int[] out) {
        int row = (py + originY + tileHeight / 2) / tileHeight;
        // Even rows are shifted by half a tile before dividing, so the column depends on the row
        // found first. With tileWidth 24, row 0 and px+originX = 30 gives (30 + 12) / 24 = 1. The
        // result goes out as row in out[0] and column in out[1], the reverse of the usual (col,
        // row) order.
        int col = (px + originX + (1 - row % 2) * tileWidth / 2) / tileWidth;
        out[0] = row; out[1] = col;
    }

    // ----------------------------------------------------------
    // getCell  — fetch cell at (col, row), null if out of bounds
    // ----------------------------------------------------------
    public static final Tile getCell(int col, int row) {
        return isOnMap(col, row) ? grid[col][row] : null;
    }

    public static boolean isInBounds(int x, int y) {
        if (x < 0) return false;
        // A valid point has x in 0..128 and y in 11..128, with both ends included.
        if (y < 11) return false;
        if (x > 128) return false;
        if (y > 128) return false;
        return true;
    }

    private static void cellToPixel(int col, int row, int[] out) {
        out[0] = cellColumnX(col, row) - originX;
        // The y value is scaled from the first argument, matching the rowPixelY-style use in
        // countMoveSteps, not from row.
        int row2 = col; out[1] = col * tileHeight - originY;
    }

    private static int cellPixelX(int a, int b) { return cellColumnX(a, b) - originX; }
    private static int cellPixelY(int a, int b) { int col = a; return a * tileHeight - originY; }

    /**
     * The second argument sets the whole-tile step and the first only adds a half-tile shift when
     * it is odd. With tileWidth 24, cellColumnX(3, 2) = 48 + 12 = 60.
     */
    static int cellColumnX(int col, int row) { return row * tileWidth + (tileWidth * (col % 2)) / 2; }
    static int rowPixelY  (int row)          { return row * tileHeight; }

    // Summed move cost of the path between two units
    private static int unitDistance(GameEntity a, GameEntity b) { return pathCost(a.col, a.row, b.col, b.row, 0, true); }

    // ----------------------------------------------------------
    // pathCost  — path length, or summed move cost, between two cells
    // ----------------------------------------------------------
    private static int pathCost(int ax, int ay, int bx, int by, int mask, boolean accum) {
        if (ax == bx && ay == by) return 0;
        // findPath refills the shared pathSearchCells. An unreachable target yields
        // Integer.MAX_VALUE, so a caller that adds to this value can overflow.
        if (!findPath(pathSearchCells, ax, ay, bx, by, -1, 0, false, false)) return Integer.MAX_VALUE;
        if (accum) {
            int cost = 0;
            for (int i = 0; i < pathSearchCells.size; i++)
                cost += ((Tile) pathSearchCells.items[i]).moveCost;
            return cost;
        }
        return pathSearchCells.size;
    }

    // ----------------------------------------------------------
    // distanceToCell  — hex steps between unit and a cell
    // ----------------------------------------------------------
    private static int distanceToCell(GameEntity u, Tile cell) {
        return countMoveSteps(u.col, u.row, cell.tileX, cell.tileY);
    }

    // ----------------------------------------------------------
    // hexDistance  — hex steps between two units
    // ----------------------------------------------------------
    static final int hexDistance(GameEntity a, GameEntity b) {
        return countMoveSteps(a.col, a.row, b.col, b.row);
    }

    // ----------------------------------------------------------
    // countMoveSteps  — count hex steps between two cells
    // ----------------------------------------------------------
    private static int countMoveSteps(int ax, int ay, int bx, int by) {
        int steps = 0;
        while (true) {
            if (ax == bx && ay == by) return steps;
            int curY = ay; int curX = ax; int dstY = by; int dstX = bx;
            int dx = dstX - curX;
            int dy = dstY - curY;
            if (Math.abs(curX - dstX) > 1) dx = signum(dx);
            if (Math.abs(curY - dstY) > 1) dy = signum(dy);
            // dx and dy are already clamped to -1..1, so the index is parity * 3 + 0..2 and
            // reaches six table rows. Coordinates must be non-negative for the parity to be 0 or
            // 1. A table entry of -1 means no single step covers this offset.
            int dir2 = neighborOffsets[(curX % 2) * 3 + dx + 1][dy + 1];
            if (dir2 == -1) {
                // no direct neighbour: pick the direction from the pixel offset
                int fromPx = cellColumnX(curX, curY);
                int fromPy = curX * tileHeight;
                int toPx = cellColumnX(dstX, dstY);
                int toPy = dstX * tileHeight;
                int sdy = signum(toPy - fromPy);
                int sdx = signum(toPx - fromPx);
                // The fallback picks a direction from the sign of the pixel offset. Without it,
                // dir2 would stay -1. The loop only ends on reaching the target, so every step has
                // to land somewhere.
                dir2 = distanceTable[sdy + 1][sdx + 1];
            }
            // The neighbour delta depends on the current x, so it is fetched again on every step.
            // clipRect is shared scratch space and is overwritten here.
            getNeighborDelta(ax, dir2, clipRect);
            ax += clipRect[0];
            ay += clipRect[1];
            steps++;
        }
    }

    // ----------------------------------------------------------
    // isBorderCell
    // ----------------------------------------------------------
    private static boolean isBorderCell(int x, int y) {
        // x is checked against mapHeight and y against mapWidth2, the same order that isOnMap and
        // grid[x][y] use.
        return x < 1 || x >= mapHeight - 1 || y < 1 || y >= mapWidth2 - 1;
    }

    // ----------------------------------------------------------
    // isOnMap  — bounds check against the map size
    // ----------------------------------------------------------
    private static boolean isOnMap(int x, int y) {
        return x >= 0 && x < mapHeight && y >= 0 && y < mapWidth2;
    }

    // ----------------------------------------------------------
    // collectCellsInRange  — BFS outward from (col,row) up to range rings
    // ----------------------------------------------------------
    private static UnitQueue collectCellsInRange(int col, int row, UnitQueue out, int range) {
        UnitQueue cells = out;
        if (out == null) cells = new UnitQueue();
        cells.clear();
        cells.add(grid[col][row]);
        // Each ring rescans the queue from index 0, but len is fixed before the scan, so cells
        // added in this ring are expanded only in the next one. The contains check keeps each tile
        // in the queue once. Range 0 returns only the start cell, which must itself be on the map.
        for (int ring = 0; ring < range; ring++) {
            int len = cells.size;
            for (int i = 0; i < len; i++) {
                Tile tileX = (Tile) cells.items[i];
                Tile ref = tileX;
                for (int d = 0; d < 6; d++) {
                    neighbourCell(ref.tileX, ref.tileY, d, clipRect);
                    if (isOnMap(clipRect[0], clipRect[1]) && !cells.contains(grid[clipRect[0]][clipRect[1]]))
                        cells.add(grid[clipRect[0]][clipRect[1]]);
                }
            }
        }
        return cells;
    }

    // ----------------------------------------------------------
    // getNeighbours  — fill 6-element array with valid neighbor tiles
    // ----------------------------------------------------------
    private static void getNeighbours(int col, int row, Tile[] out) {
        // out needs at least six slots. Directions that leave the map are set to null.
        for (int d = 0; d < 6; d++) {
            neighbourCell(col, row, d, clipRect);
            out[d] = (isOnMap(clipRect[0], clipRect[1])) ? getCell(clipRect[0], clipRect[1]) : null;
        }
    }

    // ----------------------------------------------------------
    // highlightMoveRange  — claim the start cell and its free neighbours (one ring) for unit
    // ----------------------------------------------------------
    public static final void highlightMoveRange(int col, int row, int maxDist, GameEntity unit) {
        UnitQueue frontier = actorGroup;
        actorGroup.clear();
        frontier.add(grid[col][row]);
        occupyCell(col, row, unit);
        // Only one ring is ever expanded, whatever maxDist is. The start cell is claimed even if
        // it already has an occupant. A neighbour is claimed only when its occupant is null.
        for (int dist = 0; dist < 1; dist++) {
            int len = frontier.size;
            for (int i = 0; i < len; i++) {
                Tile tileX = (Tile) frontier.items[i];
                Tile ref = tileX;
                for (int d = 0; d < 6; d++) {
                    neighbourCell(ref.tileX, ref.tileY, d, clipRect);
                    if (isOnMap(clipRect[0], clipRect[1])
                            && !frontier.contains(grid[clipRect[0]][clipRect[1]])
                            && getCell(clipRect[0], clipRect[1]).occupant == null) {
                        frontier.add(grid[clipRect[0]][clipRect[1]]);
                        occupyCell(clipRect[0], clipRect[1], unit);
                        moveUnitsOff(grid[clipRect[0]][clipRect[1]]);
                    }
                }
            }
        }
    }

    private static void occupyCell(int col, int row, GameEntity unit) {
        placeUnitOnCell(getCell(col, row), unit);
    }

    private static void placeUnitOnCell(Tile tile, GameEntity unit) {
        tile.occupant = unit;
        // Every claimed cell adds 1 to the unit's attribute 27. Claiming the start cell plus four
        // free neighbours adds 5.
        unit.addAttribute(27, 1);
    }

    // ----------------------------------------------------------
    // neighbourCell  — absolute tile of neighbor at dir
    // ----------------------------------------------------------
    private static void neighbourCell(int col, int row, int dir, int[] out) {
        getNeighborDelta(col, dir, out);
        out[0] += col;
        out[1] += row;
    }

    // ----------------------------------------------------------
    // findCellById  — copy of the template tile with the given id
    // ----------------------------------------------------------
    private static Tile findCellById(int id) {
        for (int i = 0; i < cellPath.length; i++) {
            if (cellPath[i].id == id) return cellPath[i].copy();
        }
        return null;
    }

    // ----------------------------------------------------------
    // restoreCell  — put back the template cell and refund its cost
    // ----------------------------------------------------------
    public static void restoreCell(Tile cell) {
        if (cell.hasCell()) {
            // The template is copied, so setCell writing coordinates into it leaves cellPath
            // unchanged.
            Tile saved = findCellById(cell.cellId);
            setCell(cell.tileX, cell.tileY, saved);
            // cell is still the replaced object, so its improvement and penalty can be read after
            // the grid slot now holds the template. The cost is refunded by adding a negative
            // penalty.
            if (cell.improvement != -1) {
                addCost(cell.getResource(), cell.improvement, -cell.penalty);
            }
        }
    }

    // ----------------------------------------------------------
    // cancelOrder  — ask first when the last queued tile has a non-hostile owner, else restore the queue
    // ----------------------------------------------------------
    private static void cancelOrder() {
        if (orderQueue.size == 0) return;
        Tile last = (Tile) orderQueue.items[orderQueue.size - 1];
        Tile ge = last;
        // With no owner (-1), owner 0 or a hostile owner, the orders go straight back to the unit.
        // Otherwise the owner is stored in lastMenuIndex for dialog 15.
        if (ge.getResource() == -1 || ge.getResource() == 0 || areHostile(0, ge.getResource())) {
            clearOrders();
            return;
        }
        lastMenuIndex = ge.getResource();
        cursorUnit = null;
        resetOrders();
        showDialog(15, 4, (String) null);
    }

    // Move the queued orders back into the selected unit's route and resume it
    private static void clearOrders() {
        if (orderQueue.size == 0) return;
        // The order queue is cleared after the transfer, so it is empty whatever transferAll does
        // with its source.
        UnitQueue.transferAll(orderQueue, selectedUnit.route);
        orderQueue.clear();
        selectedUnit.resumeRoute();
        selectedUnit.busy = false;
    }

    // ----------------------------------------------------------
    // endSelection  — finish state 18 for an own unit, then reset turn state
    // ----------------------------------------------------------
    public static final void endSelection() {
        // State 18 is marked done only when isDead holds for the selected unit. The turn reset
        // runs in every case.
        if (isDead(selectedUnit)) setStateDone(18);
        resetTurn(true);
    }

    // ----------------------------------------------------------
    // resetTurn  — reset menu page, clear selection, clear cancelled flags
    // ----------------------------------------------------------
    private static void resetTurn(boolean turnOver) {
        // While state 30 or 26 is active, nothing is reset and the current selection stays.
        if (isActive(30) || isActive(26)) return;
        if (turnOver && choice != 0) {
            resetItem(21, false);
            choice = 0;
        }
        setHoldFlag(36, 3, false);
        setHoldFlag(36, 4, false);
        if (selectedUnit != null) {
            if (selectedUnit.isSettler()) dirty = true;
            selectedUnit.highlighted = false;
            // Deselecting a city sets gameEndPending, and deselecting a settler forces a redraw.
            if (selectedUnit.isCity()) gameEndPending = true;
            selectedUnit = null;
            removeId(1);
            addSignedId(2, false);
            clearUnitFlags();
        }
        orderQueue.clear();
        GameEntity.paintDepth = 1;
    }

    public static void clearUnitFlags() {
        for (int i = 0; i < unitList.size; i++) {
            ((GameEntity) unitList.items[i]).cancelled = false;
        }
    }

    // ----------------------------------------------------------
    // selectUnit  — set selectedUnit and mark the units it can reach
    // ----------------------------------------------------------
    public static final void selectUnit(GameEntity unit) {
        if (unit == null) return;
        unit.highlighted = true;
        selectedUnit = unit;
        // restTicks grows on every selection, including reselecting the same unit.
        unit.restTicks++;
        if (isDead(selectedUnit)) {
            if (selectedUnit.isReady()) {
                boolean enabled = false;
                if (canAttackNow) {
                    // Reachable targets are marked only while attacking is allowed. A city
                    // qualifies only once it has attacked. The marks land in candidateUnits and
                    // are undone by clearUnitFlags.
                    if (!unit.isCity() || (unit.isCity() && unit.attacked)) {
                        enabled = collectReachable(selectedUnit, 1, candidateUnits);
                    }
                }
                if (enabled) {
                    for (int i = 0; i < candidateUnits.size; i++) {
                        ((GameEntity) candidateUnits.items[i]).cancelled = true;
                    }
                }
            } else if (selectedUnit.isSettler()) {
                dirty = true;
            }
        }
        addSignedId(1, false);
    }

    // ----------------------------------------------------------
    // updateStatusText  — rebuild the status text for the cursor cell and place it there
    // ----------------------------------------------------------
    private static void updateStatusText() {
        selectPending();
        int count = countPath(1);
        // A single entry of choice 0 shows the cell's name, or string 1686 while the cell is
        // unvisited. Otherwise the labels are joined with "/" in reverse order.
        if (count == 1 && menuChoices[1][0] == 0) {
            lastKey = 17;
            Tile cell = getCell(cursorCellX, cursorCellY);
            int tx = cell.nameId;
            if (!cell.isVisited()) tx = 1686;
            logBuffer.setLength(0);
            logBuffer.append(getString(tx));
        } else {
            // The item key grows with the entry count: three entries give key 20.
            lastKey = count + 18 - 1;
            logBuffer.setLength(0);
            for (int i = 0; i < count; i++) {
                setScale(lastKey, count + i + 1, menuChoices[1][i]);
                logBuffer.append(getString(1480 + menuChoices[1][count - 1 - i]));
                if (i < count - 1) logBuffer.append("/");
            }
        }
        clearPath(1);
        cellToPixel(cursorCellX, cursorCellY, clipRect);
        int key = lastKey;
        int px = clipRect[0], py = clipRect[1];
        int i = px, j = key;
        // Positions are stored as short pairs, x at 2*key and y at 2*key+1. Key 20 uses indices 40
        // and 41.
        itemPositions[key << 1] = (short) i;
        itemPositions[(j << 1) + 1] = (short) py;
        initItem(lastKey, 2);
    }

    // ----------------------------------------------------------
    // buildMenu  — fill the action buttons from the current menu choices
    // ----------------------------------------------------------
    private static void buildMenu() {
        listCount = 0;
        if (listLabels != null) {
            for (int i = 0; i < listLabels.length; i++)
                listLabels[i] = null;
        }
        // At most three buttons are filled, and choices past the third are ignored. Choice 14
        // takes string 1486, and every other choice takes 1024 plus its value.
        listLabels = new String[3];
        resetItem(11, false);
        int count = countPath(2);
        for (int i = 0; i < 3; i++) {
            if (i < count) {
                setHoldFlag(11, i + 11, true);
                setHoldFlag(11, i + 8,  true);
                setHoldFlag(11, i + 1,  true);
                setHoldFlag(11, i + 4,  true);
                int ms = menuChoices[2][i];
                String label = (ms == 14) ? getString(1486) : getString(ms + 1024);
                setScale(11, i + 11, ms);
                setLabel(11, i + 4, label);
            } else {
                setHoldFlag(11, i + 11, false);
                setHoldFlag(11, i + 8,  false);
                setHoldFlag(11, i + 1,  false);
                setHoldFlag(11, i + 4,  false);
            }
            if (i < count) {
                int ms = menuChoices[2][i];
                String label = (ms == 14) ? getString(1486) : getString(ms + 1024);
                listLabels[listCount++] = label;
            }
            // This ends as 7 plus the label count: two labels give 9, and none gives 7.
            columnCursor = 8 + listCount - 1;
        }
        clearPath(2);
        initItem(11, 2);
    }

    // ----------------------------------------------------------
    // handleTouch  — react to a press on a unit: select it, or queue choices for the units at its cell
    // ----------------------------------------------------------
    private static void handleTouch() {
        // Nothing reacts to a touch unless musicOn is set.
        if (!musicOn) return;
        for (int i = 0; i < unitList.size; i++) {
            GameEntity unit = (GameEntity) unitList.items[i];
            GameEntity ge = unit;
            // Bounds are tested in screen space, so the camera origin is taken off the unit's
            // position.
            ge.computeDrawBounds(drawBounds, ge.screenX - originX, ge.screenY - originY);
            if (computeDrawBounds2(drawBounds) && findPressedKey() == 5) {
                cursorCellX = ge.col;
                int col2 = ge.row;
                cursorCellY = col2;
                int col = ge.col;
                int row = col2;
                if (isDead(ge)) {
                    int n = collectUnitsAt(col, row, candidateUnits);
                    if (selectedUnit != null) {
                        boolean same = (col == selectedUnit.col && row == selectedUnit.row);
                        if (same) {
                            // With a selection active, only a tap on the selected unit's own cell
                            // does anything, and only when the low bits of item 21 are 4 or 0.
                            if (getLowBits(21) == 4 || getLowBits(21) == 0)
                                endSelection();
                        }
                    } else {
                        boolean cityCandidate = countMatchingUnits(col, row, true);
                        boolean active        = countMatchingUnits(col, row, false);
                        if (n == 1) {
                            pickUnit(col, row, ge.isReady(), ge.kind);
                        } else if (cityCandidate || active) {
                            for (int j = 0; j < n; j++) {
                                GameEntity candidateUnits2 = (GameEntity) candidateUnits.items[j];
                                GameEntity other = candidateUnits2;
                                if (isDead(other)
                                        && ((cityCandidate && other.isReady() && !other.isCity())
                                            || (active && other.isIdle()))) {
                                    addToPath(other.getAttribute(4), 2);
                                }
                            }
                        } else {
                            for (int j = 0; j < n; j++) {
                                GameEntity candidateUnits2 = (GameEntity) candidateUnits.items[j];
                                GameEntity other = candidateUnits2;
                                if (isDead(other)) {
                                    if (other.isCity())
                                        addToPath(14, 2);
                                    else
                                        addToPath(other.getAttribute(4), 2);
                                }
                            }
                        }
                    }
                    // Only the first unit that passes the hit test and the isDead check is
                    // handled.
                    return;
                }
                if (ge.isCity() && selectedUnit == null) {
                    // A city tapped with nothing selected queues choice 11 only on the first turn.
                    if (firstTurn) {
                        addToPath(11, 1);
                    }
                    return;
                }
            }
        }
    }

}
