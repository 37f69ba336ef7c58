import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends FullCanvas implements GameListener, Runnable {
    private static boolean dirty;
    private static boolean running;
    private static boolean newNationMsg2;
    private static boolean menuActive;
    private static boolean titleScreen;
    private static int nextScreen;
    private static int previousScreen;
    private static boolean dirty2;
    private static int nationCount;
    private static int[] diplomacyTable;
    private static byte[] saveData;
    private static int[][] statsTable;
    private static boolean nationCheckerActive;
    private static boolean eliminationMode;
    private static int gameMode;
    private static byte[] levelData;
    private static int[] scores;
    private static boolean closedByBack;
    private static int currentPhase;
    public static short[] uniMatrix;
    public static short[] uniMatrixOffset;
    private static int turnCounter;
    private static int[] finCosts;
    private static int[] upkeepCosts;
    public static byte[] animate;
    private static int numGreat;
    private static int numCities;
    public static Tile[][] map;
    private static UnitQueue allUnits;
    private static UnitQueue tempUnitQueue;
    public static UnitQueue activeUnits;
    public static Font[] uniFonts;
    private static Font[] transFonts;
    public static int[] leftLines;
    public static int mapHeight;
    public static int mapWidth;
    private static int currentPlayer;
    public static GameEntity currentUnit;
    public static int wBarHeight;
    private static byte[] transparencyBuffer;
    private static int[] itemAngleCircle;
    private static byte[][] gameExperiences;
    private static int[] experiencesLevels;
    private static int[] nationAmmoCosts;
    private static byte[] cityList;
    private static int[] particleCoords;
    private static EffectLabel[] labels;
    private static StringBuffer nameBuffer;
    private static boolean[] unitMove;
    // AI search parameters: distance, strength comparison mode, strength coefficient in tenths
    private static byte[] aiArgs;
    public static GameEntity selectedUnit;
    private static boolean pendingButton;
    private static byte lastCommand;
    private static int totalPages;
    private static int pageIndex;
    private static short[][] statList;
    private static int lastSubPage;
    private static int subPage;
    private static boolean scrolling;
    private static int returnPanel;
    private static int returnItem;
    private static UnitQueue foundUnits;
    private static Tile[] neighbourTiles;
    private static UnitQueue searchList;
    public static UnitQueue candidates;
    private static boolean extraPanel;
    public static short[][] animationTable;
    private static Font defaultFont;
    private static Font[] textFonts;
    static int textWidth;
    private static int firstLine;
    private static int lineCount;
    public static Graphics graphics = null;
    static GameState instance;

    private static boolean findGuard(GameEntity unit) {
        new StringBuffer().append("Find unit for guard unit ").append(unit);
        searchList.clear();
        for (int i = 0; i < allUnits.size; i++) {
            GameEntity other = (GameEntity) allUnits.items[i];
            if (sameOwner(other, unit) && other.isMilitary() && !other.isGuarding() && !other.isCity()) {
                searchList.add(other);
            }
        }

        int bestCost = Integer.MAX_VALUE;
        GameEntity guard = null;
        for (int i = 0; i < searchList.size; i++) {
            GameEntity other = (GameEntity) searchList.items[i];
            int cost = moveCost(unit, other);
            if (cost < bestCost) {
                bestCost = cost;
                guard = other;
            }
        }

        // The guard with the lowest move cost is chosen before any path is tried; if that path
        // fails, no other guard is attempted.
        if (guard == null || !findPath(guard.route, guard.col, guard.row, unit.col, unit.row)) {
            return false;
        } else {
            new StringBuffer().append("Guard find: ").append(guard);
            guard.startRoute();
            return true;
        }
    }

    private static boolean isEnemyNear(GameEntity unit) {
        byte checkDistance = aiArgs[0];
        // -1 in aiArgs[1] skips the strength test, 1 asks for a stronger enemy, and any other
        // value asks for a weaker one.
        boolean compareStrength = aiArgs[1] != -1;
        boolean wantStronger = aiArgs[1] == 1;
        byte coeff = aiArgs[2];

        new StringBuffer().append("Is enemy near unit ").append(unit).append(" ? (Check distanse = ").append(checkDistance)
                .append(", coeff = ").append(coeff / 10).append(")");

        for (int i = 0; i < allUnits.size; i++) {
            GameEntity other = (GameEntity) allUnits.items[i];

            boolean hostile;
            if (unit != null && other != null && !sameOwner(unit, other)) {
                // Two units that are both non-independent never count as hostile here. Otherwise
                // the result is the negation of fightsIndependents for attribute 0 of the side
                // that is not independent (of other when both are).
                hostile = !(!isIndependent(unit) && !isIndependent(other)
                        || fightsIndependents(isIndependent(unit) ? other.getAttribute(0) : unit.getAttribute(0)));
            } else {
                hostile = false;
            }

            // The first hostile unit found within checkDistance decides the result; units later in
            // allUnits are not examined, even when the strength test fails.
            if (hostile && distance(unit, other) <= checkDistance) {
                if (compareStrength) {
                    if (wantStronger) {
                        // The coefficient is in tenths and integer division truncates: strength 8
                        // with coeff 15 gives 8*15/10 = 12, so an enemy must exceed 12; strength 7
                        // gives 105/10 = 10.
                        if (other.getStrength() > unit.getStrength() * coeff / 10)
                            return true;
                        return false;
                    }
                    if (other.getStrength() < unit.getStrength() * coeff / 10)
                        return true;
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    private static boolean canFoundCity(GameEntity unit) {
        return canFoundCity(unit, getCell(unit.col, unit.row));
    }

    private static boolean canFoundCity(GameEntity unit, Tile tile) {
        int x = tile.x;
        int y = tile.y;

        // Cities need a two-cell margin from every map edge and a distance above 3 to any existing
        // city.
        boolean inside = x >= 2 && x < mapWidth - 2 && y >= 2 && y < mapHeight - 2;
        if (!inside) {
            return false;
        }
        for (int i = 0; i < allUnits.size; i++) {
            GameEntity other = (GameEntity) allUnits.items[i];
            if (other.isCity() && distanceToCell(other, tile) <= 3) {
                return false;
            }
        }
        int owner = tile.getOwner();
        // An owner of -1 means an unowned tile; otherwise the tile must belong to the unit's side.
        return owner == -1 || tileOwnedBy(tile, unit);
    }

    private static boolean sendToNearestCity(GameEntity unit) {
        new StringBuffer().append("try send unit ").append(unit).append(" to near city");
        GameEntity city = findNearestCity(unit, currentPlayer, true, false, false);
        getNeighbours(city.col, city.row, neighbourTiles);

        for (int i = 0; i < neighbourTiles.length; i++) {
            if (neighbourTiles[i] != null) {
                Tile tile = neighbourTiles[i];
                // Military units need a neighbouring cell without an own unit, others a cell
                // without a foreign unit; the first such cell with a path is used.
                boolean free = unit.isMilitary() ? !hasOwnUnit(tile) : !hasForeignUnit(tile);
                if (free && findPath(unit.route, unit.col, unit.row, neighbourTiles[i].x, neighbourTiles[i].y)) {
                    new StringBuffer().append("Unit go to city ").append(city);
                    unit.startRoute();
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean findWorkTile(GameEntity worker, boolean checkAccess, boolean accessMode) {
        Tile here = getCell(worker.col, worker.row);
        Tile improvement = pickTemplate(here);
        // The worker's own tile is preferred and needs no path or search.
        if (improvement != null && isWorkable(here, worker)) {
            worker.setTargetTile(improvement);
            return true;
        }

        byte searchDistance = aiArgs[0];
        new StringBuffer().append("Worker search nonimproved tile (search dist = ").append(searchDistance).append(")");
        countTilesByType(worker.getAttribute(0));

        // Keep only workable tiles within the search distance
        int i = 0;
        while (i < searchList.size) {
            Tile tile = (Tile) searchList.items[i];
            if (pickTemplate(tile) != null && isWorkable(tile, worker) && (!checkAccess || canEnterCell(tile, accessMode))
                    && (searchDistance == -1 || distanceToCell(worker, tile) <= searchDistance)) {
                i++;
                continue;
            }
            // Removal does not advance i, because the next entry moves into slot i.
            searchList.remove(i);
        }

        if (searchList.size < 1) {
            return false;
        }

        // Nearest tiles first
        boolean sorted = false;
        // Bubble sort by distance from the worker, repeated until a full pass makes no swap; tiles
        // at equal distance keep their relative order.
        while (!sorted) {
            sorted = true;
            for (int j = 0; j < searchList.size - 1; j++) {
                Tile first = (Tile) searchList.items[j];
                Tile second = (Tile) searchList.items[j + 1];
                int firstDistance = distanceToCell(worker, first);
                int secondDistance;
                if ((secondDistance = distanceToCell(worker, second)) < firstDistance) {
                    searchList.set(second, j);
                    searchList.set(first, j + 1);
                    sorted = false;
                }
            }
        }

        for (int j = 0; j < searchList.size; j++) {
            Tile tile = (Tile) searchList.items[j];
            if (tile != null && findPath(worker.route, worker.col, worker.row, tile.x, tile.y, worker.getOwner(), true)
                    && worker.route.size <= distanceToCell(worker, tile) && worker.startRoute()) {
                new StringBuffer().append("Worker go to tile <").append(tile.x).append(";").append(tile.y).append("> ");
                return true;
            }
        }
        return false;
    }

    private static boolean isWorkable(Tile tile, GameEntity worker) {
        return tileOwnedBy(tile, worker) && !tile.hasBuilding()
                && !hasOtherUnit(tile, 1, 1, worker) && !tile.isWorked();
    }

    private static void sendToRandomTile(GameEntity unit) {
        int x;
        int y;
        Tile tile;
        do {
            y = randomRange(1, mapHeight - 2);
            x = randomRange(1, mapWidth - 2);
            tile = getCell(x, y);
        } while (tile.units.contains(unit) || tile.isImpassable() || !findPath(unit.route, unit.col, unit.row, x, y));

        unit.startRoute();
    }

    private static void chooseTarget(GameEntity unit) {
        int[] distances = new int[allUnits.size];

        for (int i = 0; i < allUnits.size; i++) {
            GameEntity other = (GameEntity) allUnits.items[i];
            if (areHostile(unit.getOwner(), other.getOwner())) {
                if (other.isCity()) {
                    distances[i] = distance(unit, other);
                    continue;
                }
                // A hostile non-city is a target only when it has no escort and does not stand on
                // a building tile; -1 marks every other unit as not a target.
                if (other.escort == null && !getCell(other.col, other.row).hasBuilding()) {
                    distances[i] = distance(unit, other);
                    continue;
                }
            }
            distances[i] = -1;
        }

        candidates.clear();
        int inRange = 0;
        for (int i = 0; i < distances.length; i++) {
            // Distance 0 is excluded, so a hostile on the unit's own cell never becomes a
            // candidate; attribute 10 is the range limit.
            if (distances[i] > 0 && distances[i] <= unit.getAttribute(10)) {
                candidates.add(allUnits.items[i]);
                ++inRange;
            }
        }

        if (inRange == 0) {
            // Nothing in range: take the nearest reachable hostile
            GameEntity target = null;
            int nearest;
            do {
                int best = distances[0];
                int bestIndex = 0;
                for (int i = 1; i < distances.length; i++) {
                    // A negative best is replaced by the next entry, so the scan can begin past
                    // leading -1 entries and still finds the smallest non-negative distance.
                    if (best < 0 || distances[i] < best && distances[i] >= 0) {
                        best = distances[i];
                        bestIndex = i;
                    }
                }

                if (best < 0) {
                    bestIndex = -1;
                }

                nearest = bestIndex;
                if (bestIndex == -1) {
                    break;
                }

                target = (GameEntity) allUnits.items[nearest];
                // The chosen unit is marked -1 so the next pass picks the next-nearest one when no
                // path to it exists.
                distances[nearest] = -1;
            } while (!findPath(unit.route, unit.col, unit.row, target.col, target.row, unit.getOwner(), true));

            if (nearest != -1) {
                unit.setTarget(target);
                if (target.isStationary()) {
                    unit.orderSiege();
                } else {
                    unit.orderAttack();
                }

                new StringBuffer().append("Attack unit: ").append(target);
            }
            return;
        }

        orderUnits(unit);

        int next = 0;
        GameEntity target;
        boolean reachable;
        do {
            target = (GameEntity) candidates.items[next];
            ++next;
            // The candidates are tried in the promoted order, and the first one whose path cost is
            // within range is taken; when none is, no order is given.
            reachable = pathCost(unit.col, unit.row, target.col, target.row, 0, false) <= unit.getAttribute(10);
        } while (!reachable && next < candidates.size);

        if (reachable) {
            new StringBuffer().append("Target set: ").append(target);
            if (target.isStationary()) {
                unit.setTarget(target);
                unit.orderSiege();
                return;
            }
            unit.attack(target);
        }
    }

    // Moves the candidates of preferred kinds to the front, in an order chosen by the unit's kind and AI profile
    private static void orderUnits(GameEntity unit) {
        if (unit.kind == 0) {
            // Each promote call returns the index after the block it filled, so nesting applies
            // the innermost call first. For kind 0 the final order is naval, infantry, siege,
            // cavalry, then everything else.
            promoteCavalry(promoteSiege(promoteInfantry(promoteNaval(0))));
            return;
        }

        if (unit.kind == 1) {
            // Only profiles 1 to 4 reorder the candidates; any other value, and any kind other
            // than 0 or 1, leaves the list as collected.
            switch (unit.getAttribute(34)) {
                case 1:
                    promoteSiege(promoteCavalry(promoteInfantry(promoteNaval(promoteCivilians(0)))));
                    return;
                case 2:
                    promoteCivilians(promoteNaval(promoteInfantry(promoteCavalry(promoteSiege(0)))));
                    return;
                case 3:
                    promoteCavalry(promoteSiege(promoteCivilians(promoteNaval(promoteInfantry(0)))));
                    return;
                case 4:
                    promoteNaval(promoteInfantry(promoteCavalry(promoteSiege(promoteCivilians(0)))));
                    break;
                default:
                    break;
            }
        }
    }

    private static final int promoteCivilians(int start) {
        // The scan begins after start, so the entry already at start is never tested here; only
        // entries after it are swapped forward.
        for (int i = start + 1; i < candidates.size; ++i) {
            GameEntity entity = (GameEntity) candidates.items[i];
            if (i != start && entity.kind == 0) {
                // Swapping, rather than shifting, moves the displaced entry to where the match
                // was, so the order of the remaining entries is not preserved.
                GameEntity displaced = (GameEntity) candidates.items[start];
                candidates.set(entity, start);
                candidates.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteInfantry(int start) {
        for (int i = start + 1; i < candidates.size; ++i) {
            GameEntity entity = (GameEntity) candidates.items[i];
            if (i != start && entity.kind == 1 && entity.isInfantry()) {
                GameEntity displaced = (GameEntity) candidates.items[start];
                candidates.set(entity, start);
                candidates.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteCavalry(int start) {
        for (int i = start + 1; i < candidates.size; ++i) {
            GameEntity entity = (GameEntity) candidates.items[i];
            if (i != start && entity.kind == 1 && entity.isCavalry()) {
                GameEntity displaced = (GameEntity) candidates.items[start];
                candidates.set(entity, start);
                candidates.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteSiege(int start) {
        // Unlike the civilian, infantry and cavalry passes, this scan begins at start itself; the
        // i != start test keeps a match at start from being swapped with itself.
        for (int i = start; i < candidates.size; ++i) {
            GameEntity entity = (GameEntity) candidates.items[i];
            if (i != start && entity.kind == 1 && entity.isSiege()) {
                GameEntity displaced = (GameEntity) candidates.items[start];
                candidates.set(entity, start);
                candidates.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteNaval(int start) {
        for (int i = start; i < candidates.size; ++i) {
            GameEntity entity = (GameEntity) candidates.items[i];
            // With no i != start test, a match at start is swapped with itself, which is harmless
            // and still advances start.
            if (entity.kind == 1 && entity.isNaval()) {
                GameEntity displaced = (GameEntity) candidates.items[start];
                candidates.set(entity, start);
                candidates.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static void setScreen(int state) {
        switch (state) {
            case 0:
                menuActive = true;
                prepareScreen();
                if (previousScreen != 13) {
                    showPanel(32, 2);
                }
                if (extraPanel) {
                    showPanel(36, 2);
                }
                showPanel(35, 4);
                scrolling = false;
                totalPages = countPages();
                // Opening starts on the last page.
                pageIndex = totalPages - 1;
                loadPage();
                dirty = true;
                return;
            case 1:
                setLayerVisible(8, false);
                showPanel(32, 2);
                if (nextScreen != 13) {
                    menuActive = false;
                }
                if (gameMode == 5 && pendingButton) {
                    setButtonEnabled(36, 0, true);
                    pendingButton = false;
                }
                break;
            case 2: {
                int key = pollKey();
                // Key 19 records panel 35 item 4 as the return point before opening screen 7; key
                // 18 clears the return point before opening screen 13.
                if (key == 19) {
                    closedByBack = true;
                    returnPanel = 35;
                    returnItem = 4;
                    leaveScreen();
                    openScreen(7, true, true);
                    return;
                }
                if (key == 18) {
                    clearReturnPoint();
                    leaveScreen();
                    openScreen(13, true, true);
                    return;
                }
                if (key == 3) {
                    if (subPage > 0) {
                        --subPage;
                    }
                    closedByBack = false;
                } else if (key == 4) {
                    if (subPage < lastSubPage) {
                        ++subPage;
                    }
                    closedByBack = false;
                } else if (key == 1 || key == 2) {
                    int oldPage = pageIndex;
                    int step = 0;
                    if (key == 1) {
                        step = -1;
                    } else if (key == 2) {
                        step = 1;
                    }

                    if (step != 0) {
                        pageIndex += step;
                        if (pageIndex < 0) {
                            pageIndex = 0;
                        } else if (pageIndex >= totalPages) {
                            pageIndex = totalPages - 1;
                        }

                        if (oldPage != pageIndex) {
                            // The sub-page resets only when the clamped page actually changed, so
                            // pressing at the first or last page keeps the current sub-page.
                            subPage = 0;
                        }

                        playSound(10, 1);
                    }
                    closedByBack = false;
                }

                // Any key, including an unhandled one, marks the panel dirty and reloads the page
                // layout.
                if (key != -1) {
                    dirty = true;
                    loadPage();
                    return;
                }
                break;
            }
            case 3:
                // The panel is redrawn only after a change has set dirty.
                if (dirty) {
                    setPanelText(35, 12, 1299);
                    setButtonEnabled(35, 10, pageIndex > 0);
                    setButtonEnabled(35, 11, pageIndex < totalPages - 1);
                    setButtonEnabled(35, 9, statList[0][pageIndex] > 0);
                    drawPanel(graphics, 35, 0, 0);

                    /* Page counter */
                    transFonts[0].drawString(graphics, new StringBuffer().append(subPage + 1).append("/").append(lastSubPage + 1).toString(), 64, 116, 17);

                    // Glyph 51 is drawn only when later sub-pages exist, and glyph 50 only when
                    // earlier ones do.
                    if (subPage < lastSubPage) {
                        uniFonts[0].drawGlyph(graphics, 51, 76, 113, 0);
                    }

                    if (subPage > 0) {
                        uniFonts[0].drawGlyph(graphics, 50, 52, 113, 0);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static int countEntries(int list) {
        for (int i = 0; i < statList[list].length; ++i) {
            // A zero ends the list. A list with no zero counts as 0 entries, not as its full
            // length.
            if (statList[list][i] == 0) {
                return i;
            }
        }

        return 0;
    }

    private static int countPages() {
        return countEntries(0) + countEntries(1);
    }

    private static void loadPage() {
        short entry = statList[0][pageIndex];
        // Entries may be negative; only the sign decides whether button 9 is enabled, and the
        // absolute value is the title string id.
        int stringId = Math.abs(entry);

        setPanelText(35, 1, stringId);
        int index = stringId - 1300;
        // The body string lies 49 ids past the title: entry 1302 or -1302 gives body 1351.
        setPanelText(35, 2, index + 1349);
        beginTextBlock(35, 2);
        String text = getString(index + 1349);
        short[] layout = textFonts[0].wrapText(text, textWidth, false);
        // Five lines per sub-page
        lastSubPage = layout[0] / 5;
        if (layout[0] % 5 == 0) {
            --lastSubPage;
        }

        firstLine = subPage * 5;
        lineCount = 5;
        endTextBlock(35, 2);
    }
}
