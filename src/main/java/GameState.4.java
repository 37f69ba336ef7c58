import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas holding the game state in static fields.
 */
public final class GameState
extends FullCanvas
implements GameListener, Runnable {
    private static boolean started;
    private static boolean suspended;
    private static int lastKeyCode;
    private static int keyRepeatCount;
    private static int currentScreen;
    private static boolean menuOpen;
    private static int[] keyBuffer;
    /**
     * Zero marks an empty entry, and a negative entry is an id stored negated.
     */
    private static int[] activeIds;
    private static byte[] saveData;
    private static int[] slotCounts;
    /* Per row and slot: low 12 bits are state flags (1 = load requested, 2 = release pending, 4 = loaded), high 16 bits hold slot data. */
    private static int[][] slotTable;
    private static int saveId;
    private static boolean dirty2;
    private static int weightIndex;
    private static short[] weights;
    private static int[] scoreTable;
    private static int turnNumber;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static short[] terrainColors;
    public static short[] unitOffsets;
    private static int cursor;
    private static int visibleRows;
    private static int scrollOffset;
    private static byte[] byteTable;
    private static int[] intData;
    public static byte[] byteData;
    private static int loadStep;
    public static Tile[][] tiles;
    private static short[][] triggers;
    private static Tile[] tileTypes;
    private static EntityList units;
    private static EntityList routes;
    public static EntityList extraUnits;
    public static Terrain[] spriteSheets;
    private static Terrain[] fontSprites;
    private static boolean needsRepaint;
    private static int selectedIndex;
    private static int keyState;
    public static int mapWidth;
    public static int mapHeight;
    public static GameEntity selectedUnit;
    private static int waitCounter;
    private static int pendingCount;
    private static int dialogId;
    private static byte[] revealData;
    private static byte[] revealBuffer;
    private static byte[][] menuBytes;
    private static short[] shortData;
    private static boolean[] enabledFlags;
    private static Animator[] animators;
    public static boolean inGame;
    public static GameEntity targetUnit;
    private static int pointerX;
    private static int pointerY;
    private static byte[] settings;
    private static int gameMode;
    private static boolean showAll;
    private static EntityList pendingUnits;
    private static int objectiveCount;
    private static boolean[][] visited;
    public static short[][] pathData;
    private static int levelIndex;
    private static int[] entryCounts;
    private static Terrain[] savedSprites;
    private static Terrain[] savedFonts;
    private static byte[][] resourceData;
    private static short[][] entryOffsets;
    private static byte[][] entryTypes;
    private static int readPos;
    private static int entryKind;
    private static int entryFlag;
    private static int entryValue;
    private static short[] resourceSlots;
    private static Animator[] animatorPool;
    private static int[] animatorIds;
    private static byte[] resourceStates;
    private static String[][] entryNames;
    public static Graphics graphics = null;
    private static int animTick;
    static GameState instance;
    private static int[] cursorTable;

    public static void activate(int id) {
        GameState.activate(id, false);
    }

    /**
     * Stores the id, or its negation, in the first zero entry. Duplicates are ignored, a full
     * array drops the id silently, and id 0 can never be stored because it matches an empty entry.
     */
    private static void activate(int id, boolean negate) {
        int i;
        if (negate) {
            id = -id;
        }
        for (i = 0; i < GameState.activeIds.length; ++i) {
            if (GameState.activeIds[i] != id) continue;
            return;
        }
        for (i = 0; i < GameState.activeIds.length; ++i) {
            if (GameState.activeIds[i] != 0) continue;
            GameState.activeIds[i] = id;
            return;
        }
    }

    /**
     * Clears every entry whose absolute value matches, so both the plain and the negated form are
     * removed.
     */
    private static void deactivate(int id) {
        for (int i = 0; i < GameState.activeIds.length; ++i) {
            if (Math.abs(GameState.activeIds[i]) != id) continue;
            GameState.activeIds[i] = 0;
        }
    }

    /**
     * Matches on absolute value, so a negated entry still counts as active.
     */
    private static boolean isActive(int id) {
        for (int i = 0; i < GameState.activeIds.length; ++i) {
            if (Math.abs(GameState.activeIds[i]) != id) continue;
            return true;
        }
        return false;
    }

    /**
     * The fields are set before changeState so state 3 sees them.
     */
    private static void prepareSave(int id, byte[] data, boolean flag) {
        GameState.dirty2 = flag;
        GameState.saveData = data;
        GameState.saveId = id;
        GameState.changeState(3, true, true);
    }

    /**
     * Modes 7 and 9 get text 1, or text 354 followed by the 1-based level number in game mode 1.
     * Items 1 and 2 of menu 38 are enabled only when a label exists, otherwise item 2 shows an
     * empty string.
     */
    private static void updateModeLabel(int mode) {
        String label = null;
        if (mode == 7 || mode == 9) {
            int textId = 1;
            if (GameState.gameMode == 1) {
                textId = 354;
            }
            label = GameState.getText(textId);
            if (GameState.gameMode == 1) {
                label = label + " " + (GameState.levelIndex + 1);
            }
        }
        GameState.setMenuItemEnabled(38, 1, label != null);
        GameState.setMenuItemEnabled(38, 2, label != null);
        GameState.setMenuItemText(38, 2, label == null ? "" : label);
    }

    /**
     * The path's text after its first character is the table row, so "/6" addresses row 6; a
     * non-numeric path throws NumberFormatException.
     */
    private static void requestSlot(String path, int slot, int flags, int data) {
        int row = Integer.parseInt(path.substring(1));
        int cellFlags = GameState.getCellFlags(row, slot);
        // A request already pending is never overwritten, so the first caller's flags and data win
        // and slotCounts is not counted twice.
        if ((cellFlags & 1) != 0) {
            return;
        }
        // A slot that is already loaded keeps its state; only a pending release is cancelled, and
        // the count is not incremented.
        if ((cellFlags & 4) != 0) {
            GameState.slotTable[row][slot] = cellFlags & ~2;
            return;
        }
        // With flags 12 the stored state is 13 (request, loaded and 8 all set), and data -1 is
        // kept as 0xFFFF in the high 16 bits, which makes the whole int negative; readers must
        // mask after shifting, as allocateSlot does.
        GameState.slotTable[row][slot] = (flags | 1) & 0xFFF | (data & 0xFFFF) << 16;
        GameState.slotCounts[row]++;
    }

    private static int getCellFlags(int row, int slot) {
        return GameState.slotTable[row][slot] & 0xFFF;
    }

    /**
     * Replaces only the low 12 flag bits and keeps the rest, returning the new whole value.
     */
    private static int setCellFlags(int row, int slot, int flags) {
        return GameState.slotTable[row][slot] = GameState.slotTable[row][slot] & ~0xFFF | flags & 0xFFF;
    }

    private static int rowIndex(String path) {
        return Integer.parseInt(path.substring(1));
    }

    private static String resourcePath(int index) {
        return "/" + index;
    }

    /**
     * Clears the load request and sets the loaded bit.
     */
    private static void markLoaded(int row, int slot) {
        GameState.slotTable[row][slot] &= ~1;
        GameState.slotTable[row][slot] |= 4;
    }

    /**
     * Creates only the first slot with a pending request and returns its index, or -1 when none is
     * pending, so callers repeat the call until -1.
     */
    private static int allocateSlot(String path, Terrain[] slots) {
        int row = GameState.rowIndex(path);
        for (int i = 0; i < GameState.slotTable[row].length; ++i) {
            int flags = GameState.getCellFlags(row, i);
            if ((flags & 1) == 0) continue;
            GameState.createSlot(row, slots, i, flags, GameState.slotTable[row][i] >> 16 & 0xFFFF);
            return i;
        }
        return -1;
    }

    /**
     * Reads the entry whose index equals the slot from the archive currently open, so the matching
     * archive must be opened first.
     */
    private static final void createSlot(int row, Terrain[] slots, int slot, int flags, int data) {
        slots[slot] = new Terrain();
        slots[slot].load(GameState.readEntry(slot), 0);
        GameState.markLoaded(row, slot);
    }

    /**
     * The loop ends only once readPos reaches the record end, so every pass must advance readPos.
     */
    private static void processRecord(int index) {
        int end = GameState.entryEnd(index);
        int entry = 0;
        while (GameState.readPos < end) {
            GameState.seekEntry(entry);
            GameState.readEntryHeader(GameState.entryKind);
            switch (GameState.entryKind) {
                case 0: 
                case 12: {
                    GameState.requestSlot("/4", GameState.entryValue, 12, -1);
                    break;
                }
            }
            ++entry;
        }
    }

    /**
     * Only slots with release pending (bit 2) are disposed; their loaded bit is cleared, but bit 2
     * itself stays set. Iteration stops at the shorter of the table row and the slot array.
     */
    private static void releaseMarked(int row, Terrain[] slots, Animator[] animatorArray) {
        for (int i = 0; i < GameState.slotTable[row].length && i < slots.length; ++i) {
            int flags = GameState.getCellFlags(row, i);
            if ((flags & 2) == 0) continue;
            GameState.setCellFlags(row, i, flags & ~4);
            GameState.releaseSlot(slots, i, animatorArray);
        }
    }

    /**
     * Animators using this sprite are nulled before dispose, so none keeps drawing a disposed
     * sprite. The match is by reference, and an empty slot is left unchanged.
     */
    private static void releaseSlot(Terrain[] slots, int slot, Animator[] animatorArray) {
        if (slots[slot] != null) {
            for (int i = 0; animatorArray != null && i < animatorArray.length; ++i) {
                if (animatorArray[i] == null || animatorArray[i].getSprite() != slots[slot]) continue;
                animatorArray[i] = null;
            }
            slots[slot].dispose();
            slots[slot] = null;
        }
    }

    private static final void loadMap(byte[] data) {
        GameState.units.clear();
        GameState.objectiveCount = 0;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            GameState.mapWidth = dataInputStream.readUnsignedByte();
            // mapHeight is assigned inside the expression, so the array is [height][width] and
            // tiles are read row by row. Both sizes come from one unsigned byte, so each is at
            // most 255.
            GameState.tiles = new Tile[GameState.mapHeight = dataInputStream.readUnsignedByte()][GameState.mapWidth];
            for (int row = 0; row < GameState.mapHeight; ++row) {
                for (int col = 0; col < GameState.mapWidth; ++col) {
                    int tileType = dataInputStream.readUnsignedShort();
                    Tile tile = GameState.createTile(tileType);
                    tile.row = row;
                    tile.col = col;
                    GameState.requestSlot("/6", tile.spriteId, 12, -1);
                    if (tile.overlayId != -1) {
                        GameState.requestSlot("/6", tile.overlayId, 12, -1);
                    }
                    if (tile.decorationId != -1) {
                        GameState.requestSlot("/6", tile.decorationId, 12, -1);
                    }
                    GameState.tiles[row][col] = tile;
                }
            }
            int unitCount = dataInputStream.readUnsignedShort();
            for (int i = 0; i < unitCount; ++i) {
                int x = dataInputStream.readUnsignedByte();
                int y = dataInputStream.readUnsignedByte();
                int owner = dataInputStream.readUnsignedByte();
                int unitType = dataInputStream.readUnsignedShort();
                int attributeCount = dataInputStream.readUnsignedByte();
                GameEntity entity = new GameEntity(unitType, x, y, owner);
                for (int j = 0; j < attributeCount; ++j) {
                    int key = dataInputStream.readUnsignedByte();
                    short value = dataInputStream.readShort();
                    entity.setAttribute(key, value);
                    if (key != 4) continue;
                    new StringBuffer().append("Load unit type ").append(value);
                }
                // An attribute 8 of zero is filled from attribute 9; loadRoutes copies 9 into 8
                // unconditionally.
                if (entity.getAttribute(8) == 0) {
                    entity.setAttribute(8, entity.getAttribute(9));
                }
                GameState.units.add(entity);
                GameState.requestSlot("/6", unitType, 12, -1);
                GameState.requireType(entity.getAttribute(0));
            }
            int exploredCount = dataInputStream.readUnsignedShort();
            int i = 0;
            while (i < exploredCount) {
                int first = dataInputStream.readUnsignedByte();
                int second = dataInputStream.readUnsignedByte();
                Tile tile = GameState.tileAt(first, second);
                tile.explored = true;
                ++i;
            }
            int triggerCount = dataInputStream.readUnsignedShort();
            GameState.triggers = new short[triggerCount][];
            int index = 0;
            while (index < triggerCount) {
                // Each trigger becomes one short array: [conditionKind, conditionCount, (key,
                // value) per condition, actionKind, actionCount, (key, value) per action]. The
                // stored length must be at least 4 + 2 * (conditionCount + actionCount); a shorter
                // or negative length throws and ends loading.
                int length = dataInputStream.readByte();
                GameState.triggers[index] = new short[length];
                byte conditionKind = dataInputStream.readByte();
                byte conditionCount = dataInputStream.readByte();
                int pos = 0;
                GameState.triggers[index][pos++] = conditionKind;
                GameState.triggers[index][pos++] = conditionCount;
                int j = 0;
                while (j < conditionCount) {
                    GameState.triggers[index][pos++] = dataInputStream.readByte();
                    GameState.triggers[index][pos++] = dataInputStream.readShort();
                    ++j;
                }
                byte actionKind = dataInputStream.readByte();
                byte actionCount = dataInputStream.readByte();
                GameState.triggers[index][pos++] = actionKind;
                // actionStart points at the action count slot, which is the base readTriggerParam
                // is given.
                int actionStart = pos;
                GameState.triggers[index][pos++] = actionCount;
                int k = 0;
                while (k < actionCount) {
                    GameState.triggers[index][pos++] = dataInputStream.readByte();
                    GameState.triggers[index][pos++] = dataInputStream.readShort();
                    ++k;
                }
                if (actionKind == 3) {
                    int param = GameState.readTriggerParam(16, index, actionStart);
                    if (param == 0) {
                        ++GameState.objectiveCount;
                    }
                } else if (actionKind == 6) {
                    int param = GameState.readTriggerParam(2, index, actionStart);
                    GameState.requireType(param);
                }
                ++index;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static final void loadRoutes(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            GameState.routes.clear();
            int count = dataInputStream.readUnsignedShort();
            for (int i = 0; i < count; ++i) {
                int owner = dataInputStream.readUnsignedByte();
                int type = dataInputStream.readUnsignedShort();
                int attributeCount = dataInputStream.readUnsignedByte();
                GameEntity entity = new GameEntity(type, 0, 0, owner);
                for (int j = 0; j < attributeCount; ++j) {
                    entity.setAttribute(dataInputStream.readUnsignedByte(), dataInputStream.readShort());
                }
                entity.setAttribute(8, entity.getAttribute(9));
                GameState.routes.add(entity);
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static final void loadUnits(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            int count = dataInputStream.readUnsignedShort();
            GameState.tileTypes = new Tile[count];
            for (int i = 0; i < count; ++i) {
                // Field order must match the file exactly. Each record is 30 bytes:
                // 2+2+1+1+1+2+2+2, then 4 single bytes, a 2-byte cost and 11 single bytes.
                int id = dataInputStream.readUnsignedShort();
                int nextId = dataInputStream.readUnsignedShort();
                // 0xFFFF in the file means "none" and becomes -1, the value loadMap checks for
                // overlay and decoration.
                if (nextId == 0xFFFF) {
                    nextId = -1;
                }
                byte moveCost = dataInputStream.readByte();
                byte category = dataInputStream.readByte();
                // Only a byte of exactly 1 counts as passable.
                boolean passable = dataInputStream.readByte() == 1;
                int spriteId = dataInputStream.readUnsignedShort();
                int overlayId = dataInputStream.readUnsignedShort();
                if (overlayId == 0xFFFF) {
                    overlayId = -1;
                }
                int decorationId = dataInputStream.readUnsignedShort();
                if (decorationId == 0xFFFF) {
                    decorationId = -1;
                }
                byte defense = dataInputStream.readByte();
                byte food = dataInputStream.readByte();
                byte production = dataInputStream.readByte();
                byte trade = dataInputStream.readByte();
                short cost = dataInputStream.readShort();
                byte bonusFood = dataInputStream.readByte();
                byte bonusProduction = dataInputStream.readByte();
                byte bonusTrade = dataInputStream.readByte();
                byte buildTime = dataInputStream.readByte();
                byte upgradeTime = dataInputStream.readByte();
                byte level = dataInputStream.readByte();
                byte soundId = dataInputStream.readByte();
                byte animFrames = dataInputStream.readByte();
                byte animSpeed = dataInputStream.readByte();
                byte layer = dataInputStream.readByte();
                byte variant = dataInputStream.readByte();
                Tile tile = new Tile();
                tile.soundId = soundId;
                tile.animFrames = animFrames;
                tile.animSpeed = animSpeed;
                tile.layer = layer;
                tile.variant = variant;
                tile.level = level;
                tile.upgradeTime = upgradeTime;
                tile.buildTime = buildTime;
                tile.defense = defense;
                tile.decorationId = decorationId;
                tile.nextId = nextId;
                tile.trade = trade;
                tile.food = food;
                tile.production = production;
                tile.cost = cost;
                tile.row = 0;
                tile.col = 0;
                tile.moveCost = moveCost;
                tile.bonusFood = bonusFood;
                tile.bonusProduction = bonusProduction;
                tile.bonusTrade = bonusTrade;
                tile.category = category;
                tile.overlayId = overlayId;
                tile.spriteId = spriteId;
                tile.passable = passable;
                tile.id = id;
                GameState.tileTypes[i] = tile;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final int getCurrentWeight() {
        return GameState.weights[GameState.weightIndex];
    }

    private static final void updateTiles() {
        // The first pass clears every tile's unit list before any unit is placed; running the
        // passes in the other order would lose the units just added.
        for (int row = 0; row < GameState.mapHeight; ++row) {
            for (int col = 0; col < GameState.mapWidth; ++col) {
                if (GameState.tiles[row][col] == null) continue;
                Tile tile = GameState.tiles[row][col];
                tile.units.clear();
                if (!GameState.isTileBlocked(row, col)) continue;
                tile.moveCost = -1;
                tile.blockState = 1;
            }
        }
        for (int i = 0; i < GameState.units.size; ++i) {
            GameEntity entity = (GameEntity)GameState.units.items[i];
            entity.refresh(!GameState.showAll);
            Tile tile = GameState.tileAt(entity.tileX, entity.tileY);
            tile.addUnit(entity);
            // A visible unit of kind 1 marks its tile 2 and skips the mark-3 check, so 2 takes
            // priority over 3 for that unit.
            if (entity.kind == 1 && GameState.isVisible(entity)) {
                GameState.markTile(entity.tileX, entity.tileY, 2);
                continue;
            }
            if (!entity.isMarked() || !GameState.isVisible(entity)) continue;
            GameState.markTile(entity.tileX, entity.tileY, 3);
        }
    }

    private static boolean hitTest(short[] rect) {
        // The comparisons are strict, so edges do not count; rect {10, 20, 30, 40} accepts x 11 to
        // 39 and y 21 to 59.
        if (GameState.pointerX > rect[0] && GameState.pointerX < rect[0] + rect[2] && GameState.pointerY > rect[1] && GameState.pointerY < rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    /**
     * Pairs with drawClip to restore the clip saved here.
     */
    private static void captureClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    private static void drawClip() {
        GameState.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Resources already held in resourceData are not read again; only null entries are loaded from
     * "/5".
     */
    private static void loadResources() {
        GameState.freeResources();
        GameState.savedSprites = GameState.spriteSheets;
        GameState.savedFonts = GameState.fontSprites;
        // 43 resources; resourceSlots holds two shorts for each.
        int resourceCount = 43;
        if (GameState.resourceData == null) {
            GameState.resourceData = new byte[resourceCount][];
            GameState.resourceSlots = new short[resourceCount * 2];
            GameState.resourceStates = new byte[resourceCount];
            GameState.entryCounts = new int[resourceCount];
        }
        if (GameState.animatorPool == null) {
            GameState.animatorPool = new Animator[11];
            for (int i = 0; i < 11; ++i) {
                GameState.animatorPool[i] = new Animator();
            }
        }
        if (GameState.animatorIds == null) {
            // -1 marks an animator that is not assigned.
            GameState.animatorIds = new int[11];
            for (int i = 0; i < 11; ++i) {
                GameState.animatorIds[i] = -1;
            }
        }
        GameState.entryOffsets = new short[resourceCount][];
        GameState.entryTypes = new byte[resourceCount][];
        GameState.openArchive("/5");
        int index = 0;
        while (index < resourceCount) {
            if (GameState.resourceData[index] == null) {
                GameState.resourceData[index] = GameState.readEntry(index);
                GameState.loadEntryTable(index);
                int end = GameState.entryEnd(index);
                int offsetPos = 0;
                if (Terrain.offsetBuffer == null) {
                    // A resource can have at most 1280 entries, the size of this shared offset
                    // buffer.
                    Terrain.offsetBuffer = new short[1280];
                }
                int entry = 0;
                // Record each entry's start offset while counting the entries of this resource.
                while (GameState.readPos < end) {
                    Terrain.offsetBuffer[offsetPos++] = (short)GameState.readPos;
                    GameState.seekEntry(entry);
                    GameState.readEntryHeader(GameState.entryKind);
                    GameState.entryCounts[index]++;
                    ++entry;
                }
                GameState.entryNames[index] = new String[GameState.entryCounts[index]];
                GameState.entryOffsets[index] = new short[GameState.entryCounts[index]];
                GameState.entryTypes[index] = new byte[GameState.entryCounts[index]];
                for (int i = 0; i < GameState.entryCounts[index]; ++i) {
                    GameState.entryOffsets[index][i] = Terrain.offsetBuffer[i];
                    GameState.readEntryName(index, i);
                    GameState.entryTypes[index][i] = (byte)GameState.entryFlag;
                }
            }
            ++index;
        }
        GameState.closeArchive();
        try {
            GameState.openArchive("/1");
            GameState.readObject(1);
            GameState.cursorTable = (int[])GameState.readObject(0);
            GameState.closeArchive();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        GameState.loadArchive("/7", 0);
        byte[] record = GameState.loadRecord("civ");
        // A stored "civ" record is used only when it is exactly 24 bytes; any other length falls
        // back to defaults.
        if (record != null && record.length == 24) {
            GameState.settings = record;
        } else {
            GameState.settings = new byte[24];
            GameState.resetSettings();
        }
        // Each createSlot and readObject below reads from the archive opened just before it, so
        // the open and close pairs must stay in this order.
        GameState.openArchive("/2");
        int row = GameState.rowIndex("/2");
        GameState.createSlot(row, GameState.fontSprites, 0, 12, -1);
        GameState.fontSprites[0].setMetrics((short[])GameState.readObject(1));
        GameState.closeArchive();
        GameState.openArchive("/9");
        GameState.terrainColors = (short[])GameState.readObject(14);
        GameState.unitOffsets = (short[])GameState.readObject(0);
        GameState.shortData = (short[])GameState.readObject(1);
        GameState.menuBytes = (byte[][])GameState.readObject(2);
        GameState.readObject(10);
        GameState.intData = (int[])GameState.readObject(11);
        GameState.byteData = (byte[])GameState.readObject(12);
        GameState.readObject(9);
        GameState.weights = (short[])GameState.readObject(13);
        GameState.readObject(3);
        GameState.readObject(4);
        GameState.readObject(6);
        GameState.revealData = (byte[])GameState.readObject(8);
        // revealBuffer is sized to match revealData so both can be indexed alike.
        GameState.revealBuffer = new byte[GameState.revealData.length];
        GameState.closeArchive();
        GameState.openArchive("/4");
        GameState.createSlot(GameState.rowIndex("/4"), GameState.spriteSheets, 31, 12, -1);
        GameState.createSlot(GameState.rowIndex("/4"), GameState.spriteSheets, 15, 12, -1);
        GameState.closeArchive();
    }

    private static boolean shouldBlink() {
        // Steps once every 256 ticks and is on for 3 of every 5 steps; for example animTick 512
        // gives step 2 (on) and 256 gives step 1 (off).
        if ((animTick >> 8) % 5 > 1) {
            return true;
        }
        return false;
    }

    private static void drawLabel(String text, int x, int y, int width, int color) {
        short[] lines = fontSprites[0].wrapText(text, 118, false);
        // Anchor 17 is HCENTER | TOP in MIDP Graphics, so text is centred on x 64 and wrapped at
        // 118.
        fontSprites[0].drawWrapped(graphics, text, lines, 64, y, 0, -1, 17);
    }

    private static int handleInput(int[] items) {
        int key;
        if ((key = GameState.findPressedKey()) == 5 || key == 18 || key == 19) {
            GameState.playSfx(10, 1);
        } else if (key == 1) {
            cursor--;
            // Skips item 2 of screen 14 in step with drawListPaged, which hides that item while
            // settings[1] is 4 or less.
            if (currentScreen == 14 && cursor == 2 && GameState.settings[1] <= 4) {
                cursor--;
            }
            // The cursor stays within 0 to items.length - 1, and scrollOffset follows it so the
            // cursor stays inside the visibleRows window.
            if (cursor < 0) {
                cursor = 0;
                scrollOffset = 0;
            } else if (cursor < scrollOffset) {
                scrollOffset--;
            }
        } else if (key == 2) {
            cursor++;
            if (currentScreen == 14 && cursor == 2 && GameState.settings[1] <= 4) {
                cursor--;
            }
            // With an empty list, moving forward raises the cursor to 1 and this brings it back to
            // 0.
            if (cursor >= items.length) {
                cursor--;
            } else if (cursor >= scrollOffset + visibleRows) {
                scrollOffset++;
            }
        }
        return key;
    }

    private static void drawList(int[] items, int selected, int x, int y, boolean paged) {
        GameState.drawListPaged(items, selected, 24, y, 16, paged);
    }

    /**
     * In paged mode scrollOffset + visibleRows must not exceed items.length, since every index up
     * to end is read from items.
     */
    private static void drawListPaged(int[] items, int selected, int x, int y, int rowHeight, boolean paged) {
        int offset = 0;
        // Unpaged lists show every item and reset scrolling; paged lists draw sprite 48 above when
        // scrolled and sprite 49 below when more items follow.
        if (!paged) {
            visibleRows = items.length;
            scrollOffset = 0;
        } else if (scrollOffset > 0) {
            spriteSheets[0].drawSprite(graphics, 48, 64, y - 5, 0);
        }
        int end = scrollOffset + visibleRows;
        for (int i = scrollOffset; i < end; ++i) {
            // Item 2 of screen 14 is hidden while settings[1] is 4 or less.
            if (currentScreen == 14 && i == 2 && GameState.settings[1] <= 4) continue;
            if (i == selected) {
                GameState.drawFrame(x, y + offset, 80, 12, 4021340);
            } else {
                GameState.drawFrame(x, y + offset, 80, 12, 0);
            }
            if (currentScreen == 6) {
                fontSprites[0].drawString(graphics, GameState.getText(items[i]) + " " + (i + 1), 64, y + 2 + offset, 17);
                // A limit of 0 or less counts as 4. Sprite 52 is drawn when 4 + byteTable[i]
                // exceeds the limit; for example limit 5 and byteTable[i] 2 give 6 > 5.
                int limit = GameState.settings[1];
                if (limit <= 0) {
                    limit = 4;
                }
                if (4 + byteTable[i] > limit) {
                    spriteSheets[0].drawSprite(graphics, 52, 96, y + 2 + offset, 0);
                }
            } else if (currentScreen == 14 && i == 0 || currentScreen == 13 && i == 2) {
                String label = GameState.getText(14) + " ";
                if (GameState.dialogId == 2) {
                    label = label + GameState.getText(15);
                } else if (GameState.dialogId == 1) {
                    label = label + GameState.getText(16);
                } else {
                    label = label + GameState.getText(21);
                }
                fontSprites[0].drawString(graphics, label, 64, y + 2 + offset, 17);
            } else {
                fontSprites[0].drawString(graphics, GameState.getText(items[i]), 64, y + 2 + offset, 17);
            }
            offset += rowHeight;
        }
        if (paged && end < items.length) {
            spriteSheets[0].drawSprite(graphics, 49, 64, y + offset, 0);
        }
    }

    private static void drawFrame(int x, int y, int width, int height, int color) {
        // The two rectangles in this colour reach one pixel beyond the 80 by 12 fill, left and
        // right in one case and above and below in the other, leaving the corners unpainted.
        graphics.setColor(6723993);
        GameState.fillRect(x - 1, y, 82, 12);
        GameState.fillRect(x, y - 1, 80, 14);
        graphics.setColor(color);
        GameState.fillRect(x, y, 80, 12);
    }
}
