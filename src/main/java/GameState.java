import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen Nokia canvas that also runs as a Runnable. Nearly all state is static, so it is
 * shared by every instance and outlives any one canvas; the constructor points instance at the
 * newest canvas.
 */
public final class GameState extends FullCanvas implements GameListener, Runnable {
	private static boolean needsRedraw = false;
	private static boolean isActive = false;
	private static boolean paused = false;
	private static boolean gameOver = false;
	private static boolean soundOn = false;
	private static int tickCount;
	private static int selectedIndex;
	private static int currentScreen = -1;
	private static int currentCivIndex = -1;
	private static int currentRegion = -1;
	private static boolean dirty2;
	private static boolean flushPending;
	private static int frameTick;
	private static int[] tileIndexes = new int[5];
	private static int[] activeIds = new int[20];
	private static byte[] saveData;
	private static int[] loadStepCount;
	private static int[] loadStepProgress;
	private static int[][] grid;
	private static int currentLoadIndex;
	private static int countdown;
	private static boolean hasMoved;
	private static boolean loadDone;
	private static byte[] mapData = new byte[]{0, 0, 5, 5, 25, 55, 2, 2, 2, 2, 2};
	private static int difficulty;
	private static byte[] levelData;
	private static int turnCounter;
	private static short[] cityBuildings;
	private static int[] scoreTable = new int[]{0, 5, 11};
	private static int cursorX2;
	private static boolean autoPlay2 = true;
	private static int clipX;
	private static int bgScroll;
	private static int scrollX;
	private static int scrollY;
	private static int clipMode = 0;
	public static short[] coordsX;
	public static short[] coordsY;
	private static int[] menuOrder = new int[]{1, 0, 3, 4, 6};
	private static int menuCursor = 0;
	private static int menuSize = 4;
	private static int menuTop = 0;
	/**
	 * Parallel to menuTextIds. Both have seven entries, and adding an item means extending both.
	 */
	private static byte[] menuItemIds = new byte[]{0, 1, 2, 6, 7, 8, 9};
	private static int[] menuTextIds = new int[]{354, 354, 354, 354, 354, 354, 354};
	private static int[] menuValues;
	public static byte[] tileFlags;
	private static int loadCounter = 0;
	private static int loadLimit = 0;
	public static Tile[][] tiles;
	private static short[][] tileData;
	private static Tile[] tileRow;
	private static UnitQueue pendingUnits = new UnitQueue();
	private static UnitQueue movedUnits = new UnitQueue();
	public static UnitQueue playerUnits = new UnitQueue();
	public static UnitQueue enemyUnits = new UnitQueue();
	public static UnitQueue neutralUnits = new UnitQueue();
	public static UnitQueue deadUnits = new UnitQueue();
	public static GameEntity selectedUnit = null;
	public static GameObject[] objects = new GameObject[37];
	public static GameObject[] effects = new GameObject[16];
	public static Animator[] animators = new Animator[5];
	private static GameObject[] overlayObjects = new GameObject[1];
	private static boolean hasFocus = false;
	private static boolean suspended = false;
	public static int[] playerScores = new int[4];
	private static short[] playerColors = new short[4];
	public static int mapColumns;
	public static int mapRows;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int lastTurnNumber;
	private static int attackCount;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int dragDistance;
	private static int activeNation;
	private static int lastMenuIndex;
	public static GameEntity cursorUnit;
	public static GameEntity cursorEntity;
	private static int animFrame;
	private static int currentCivId;
	private static int turnPhase;
	public static int cellCount;
	private static int selectedCityIndex;
	private static int cursorState;
	private static int lastAction;
	private static int enemyCount;
	private static int gold;
	private static int initPhase;
	private static int bonusBase;
	public static int difficultyTier = -1;
	private static byte[] flagBytes = new byte[27];
	private static byte[][] dialogText;
	private static int[] actorSteps = new int[]{57, 58};
	private static int moveCount;
	private static byte[][] dialogLines;
	private static int blinkTimer;
	private static int frameY;
	private static int cacheCount;
	private static int buildingScroll;
	private static int elapsedFrames;
	private static int buildingSlotCount;
	private static boolean seeking = false;
	private static boolean hasBonus = false;
	private static boolean hasSave = true;
	/**
	 * Row 0 is empty, so a lookup must check a row's length before reading its first entry.
	 */
	private static int[][] damageTable = new int[][]{new int[0], {0, 1}, {2, 3}, {3}};
	private static int[] optionsMenu = new int[]{8, 370, 10, 11, 12, 13};
	private static int optionsCursor;
	private static boolean confirmPending = false;
	private static int[] costs = new int[]{14, 5, 18};
	private static int dialogId = 1;
	private static int dialogPage;
	private static GameEntity targetUnit;
	private static long turnStartTime;
	/**
	 * Many arrays here have 43 entries: this one, techStates rows, flagDone, itemFlags,
	 * cachedValues, itemY, activeFlags, flagSnapshots rows and cellNames. Each is sized on its
	 * own, so changing that count means changing every one of them.
	 */
	private static boolean[] flags = new boolean[43];
	private static int flagCount;
	private static byte[] unitStats;
	private static byte[] unitCosts;
	private static UnitQueue activeSprites = new UnitQueue();
	private static int lastMove = -1;
	private static int pendingTimer = 0;
	private static byte[][] techTree;
	private static short[] researchBaseCosts;
	private static byte[][] techStates = new byte[2][43];
	private static Image background;
	static boolean dirty;
	/**
	 * cooldowns, freeTimes and cooldownEnabled are parallel arrays of eight slots. Their lengths
	 * are set separately and must stay equal.
	 */
	private static long[] cooldowns = new long[8];
	private static int[] freeTimes = new int[8];
	private static boolean[] cooldownEnabled = new boolean[8];
	/**
	 * buildMap, eventParam, eventTimer, eventFlag, tileVisited, buttons, animators and tileIndexes
	 * all hold five entries, each sized on its own.
	 */
	private static byte[] buildMap = new byte[5];
	private static byte[] eventParam = new byte[5];
	private static byte[] eventTimer = new byte[5];
	private static boolean[] eventFlag = new boolean[5];
	private static boolean[] tileVisited = new boolean[5];
	private static Animator[] buttons = new Animator[5];
	private static StringBuffer logBuffer = new StringBuffer();
	private static boolean cutscene = true;
	private static final byte[] keyMask = new byte[]{0, 0, 7, 14, 6, 12, 5, 10, 12, 24, 11, 22, 10, 20, 13, 36, 9, 18, 8, 16, 2, 4, 4, 8, 14, 26, 3,
			6, 1, 2};
	private static String[] labels = new String[6];
	private static int bonusCounter = 0;
	private static int[][] menuChoices = new int[3][];
	/**
	 * The length is derived from keyMask with integer division: 30 entries give 15 flags. An odd
	 * keyMask length would leave its last entry without a flag.
	 */
	private static boolean[] blockedFlags = new boolean[keyMask.length / 2];
	private static boolean showWarning = true;
	private static boolean cancelled;
	private static boolean autoPlay;
	public static boolean debugMode;
	private static String[] fileNames;
	private static byte[] unitTypes;
	private static byte[] unitOwners;
	private static byte[] unitHealth;
	private static short[] cityFlags;
	private static byte[] aiTimers;
	public static int unitCount;
	private static int currentId = -1;
	private static int cursorPosX;
	private static int cursorPosY;
	private static int queueIndex;
	private static short[] cityPopulation;
	private static byte[] cityStyles;
	private static byte[] cityOwners;
	private static boolean inPhaseTwo;
	public static byte[][] resourceGrid;
	private static byte[] argBuffer;
	private static GameEntity draggedUnit;
	public static GameEntity selectedUnit2;
	private static int researchState;
	private static int researchRemaining;
	private static int researchTarget;
	/**
	 * The seven groups have 3, 4, 2, 4, 3, 3 and 5 entries. Together they list every value from 0
	 * to 23 exactly once, 24 in all.
	 */
	private static byte[][] buildingTypes = new byte[][]{{1, 7, 23}, {3, 5, 11, 17}, {19, 22}, {2, 9, 13, 20}, {6, 14, 21}, {10, 15, 18},
			{0, 4, 8, 12, 16}};
	private static boolean hasPendingIcon;
	private static boolean iconShown;
	private static int iconX;
	private static int iconY;
	private static boolean iconBlink = false;
	private static byte aiMode = -1;
	private static int pageCount;
	private static int pageIndex;
	private static short[][] history;
	private static int lastPage2 = 0;
	private static int attackTimer = 0;
	private static boolean shaking;
	private static boolean flashing;
	private static boolean animating = false;
	private static int hudOffset = 0;
	private static boolean visibleFlag = true;
	private static boolean[] flagDone = new boolean[43];
	private static int screenTimer = 0;
	private static boolean clearBackground;
	private static int activeIndex = -1;
	private static int soundId = 0;
	private static boolean inBattle = true;
	private static int panelX = 64;
	private static int panelY = 64;
	private static int menuState = -1;
	private static int dragStartX = 0;
	private static int dragStartY = 0;
	private static boolean dropFlag = false;
	private static int listEnd = 19;
	private static boolean hitFlag = false;
	private static int columnCursor = 0;
	private static int[] itemFlags = new int[43];
	private static short[] cachedValues = new short[43];
	private static short[] itemY = new short[43];
	private static boolean[] activeFlags = new boolean[43];
	private static int[][] flagSnapshots = new int[28][43];
	private static boolean firstFrame = true;
	private static boolean flagsChanged;
	private static boolean pendingAction;
	private static boolean adjustedMode;
	private static boolean dragging;
	private static int cursorX = -1;
	private static int cursorY = -1;
	private static int lastKind = -1;
	private static int lastCol = -1;
	private static int panelHeight;
	private static int dragOriginX = -1;
	private static int dragOriginY = -1;
	private static int maxDrag = -1;
	private static int startX;
	private static int startY;
	private static boolean cameraBusy;
	private static byte[] settings;
	private static int currentStage;
	private static boolean confirmExit;
	private static byte[] slotBuffer;
	private static int[][] neighborOffsets = new int[][]{{4, 5, -1}, {3, -1, 0}, {2, 1, -1}, {-1, 4, 5}, {3, -1, 0}, {-1, 2, 1}};
	private static int[][] distanceTable = new int[][]{{4, -1, 5}, {3, -1, 0}, {2, -1, 1}};
	private static boolean musicOn = true;
	private static boolean canEndTurn = true;
	private static UnitQueue activeList = new UnitQueue();
	private static UnitQueue closedSet = new UnitQueue();
	private static Tile[] cellMarkers = new Tile[6];
	private static UnitQueue actorGroup = new UnitQueue(20);
	private static UnitQueue orderQueue = new UnitQueue(20);
	public static UnitQueue candidateUnits = new UnitQueue(20);
	private static UnitQueue pathSearchCells = new UnitQueue(20);
	private static boolean canAttackNow = true;
	private static String[] listLabels;
	private static int listCount = 0;
	private static int cursorCellX = -1;
	private static int cursorCellY = -1;
	private static int lastKey = -1;
	private static int listTop;
	private static int listVisible;
	private static int listX;
	private static int listY;
	private static int listWidth;
	private static String titleText;
	private static int titleX;
	private static int titleY;
	private static boolean showTitle;
	private static boolean showHint;
	private static int hintTimer;
	private static String hintText;
	private static int hintX;
	private static int hintY;
	private static boolean messageVisible;
	private static boolean messageModal;
	private static int messageTimer;
	private static String messageText;
	private static boolean lastPage = false;
	private static int attackType;
	private static int defenseType;
	private static boolean[][] bankFlags = new boolean[2][14];
	private static boolean[][] flagGrid = new boolean[2][25];
	private static boolean[] enabled = new boolean[14];
	private static boolean hasSecondary = true;
	private static int scrollOffset;
	public static short[][] unitPaths;
	private static int pathLength;
	static boolean inputLocked;
	static GameEntity hoverUnit;
	static boolean hoverChanged;
	private static String statusText;
	private static GameObject focusObject;
	private static int totalPages = 0;
	private static int currentPage = 0;
	private static int linesPerPage = 7;
	private static short[] pageOffsets;
	private static byte[][] pageText;
	private static Sound sound = null;
	private static int soundId2 = -1;
	private static int queuedX = -1;
	private static int queuedY = -1;
	private static int queueLength;
	private static long lastSoundTime = 0L;
	/**
	 * Stored as short, so no entry may exceed 32767. There are 16 entries.
	 */
	private static short[] soundCooldown = new short[]{9000, 7000, 7000, 7000, 7000, 7000, 7000, 1000, 2000, 2000, 1000, 2000, 2000, 3000, 2000,
			2000};
	private static int[] menuTitles = new int[]{371, 372, 373, 374, 375, 376};
	private static int[] worldMenu = new int[]{378, 380, 382, 384, 386, 388, 390, 392};
	private static int[] chapterMenu = new int[]{396, 398, 400, 402, 404, 406, 408, 410, 414};
	private static int[] shopMenu = new int[]{418, 420, 422, 424, 426, 428};
	private static int[] tutorialMenu = new int[]{430, 432, 434};
	private static int[] statsMenu = new int[]{436, 438, 440, 442, 444, 446};
	private static int[] ranksMenu = new int[]{448, 450};
	private static int columnIndex = 0;
	private static int labelLine = 0;
	private static int labelLines = 0;
	private static short[] clipRects = null;
	private static int[] currentMenu = null;
	private static int[][] eventTable = new int[][]{{-1, -1}, {0, 1, 1, 1}, {2, 1, 3, 1}, {4, 1, 5, 1}, {-1, -1}, {-1, -1}, {-1, -1}};
	private static int attackTurns = -1;
	private static int eventCol = -1;
	private static boolean wasPaused = false;
	private static int[] sortedIndexes;
	private static GameObject[] sortedObjects;
	private static GameObject[] visibleObjects;
	private static byte[][] frameData;
	private static short[][] frameOffsets;
	private static byte[][] imageData;
	private static int slotCount = 15;
	/**
	 * The length is written as a literal and does not follow slotCount. The constructor fills
	 * indexes 0 to 14, so resizing one of these without the other breaks that setup.
	 */
	private static int[] opcodeTable = new int[15];
	private static byte[] opcodeArgs;
	private static int scriptPos;
	private static int scriptEnd;
	private static int scriptLine;
	private static int scriptWait;
	private static int scriptState;
	private static boolean scriptRunning;
	static boolean scriptDone;
	private static boolean fadeIn;
	private static boolean fadeOut;
	private static int fadeLevel;
	private static int fadeStep;
	static int screenMode;
	private static int nextScreen;
	static int viewOffsetX;
	static int viewOffsetY;
	private static int cameraX;
	private static int cameraY;
	private static int cameraTargetX;
	private static int cameraTargetY;
	private static int cameraSpeed;
	private static int mapLeft;
	private static int mapTop;
	private static int mapRight;
	private static int mapBottom;
	private static int tileWidth;
	private static int tileHeight;
	private static int halfTileWidth;
	private static int halfTileHeight;
	private static int visibleCols;
	private static int visibleRows;
	private static int firstCol;
	private static int firstRow;
	private static boolean mapScrolled;
	private static int scrollDx;
	private static int scrollDy;
	static int cellSize;
	private static int highlightColor;
	private static boolean highlightOn;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxColor;
	private static int boxBorder;
	private static short[] fontWidths;
	private static int fontHeight;
	private static int fontSpacing;
	private static Animator[] iconAnimators;
	private static int[] fontOffsets;
	private static boolean fontLoaded;
	private static Graphics bufferGraphics;
	private static byte[] textBuffer;
	private static String[][] cellNames = new String[43][];
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static int textHeight;
	private static int textColor;
	private static int textAnchor;
	private static int lineHeight;
	private static int lineCount;
	public static Graphics screenGraphics = null;
	private static Graphics defaultGraphics = null;
	private static DirectGraphics directGraphics = null;
	private static Graphics directTarget = null;
	static boolean gameStopped;
	private static int lastCommand;
	private static long frameStartMillis;
	private static boolean hasQueuedInput;
	private static int screenWidth = 128;
	private static int screenHeight = 128;
	private static Display display;
	private static boolean running;
	private static MIDlet midlet;
	private static int frameDelayMillis = 100;
	/**
	 * The only per-instance field. Everything else in the class is static.
	 */
	private long lastFrameTime;
	private static int lastSelected = -1;
	private static Image offscreenImage = null;
	private static Graphics offscreenGraphics = null;
	private static boolean firstPaint = true;
	static int frameDelay;
	private static long prevFrameMillis;
	private static int animTick;
	private static int frameCount;
	static GameState instance;
	private static byte[] inputBuffer;
	private static byte[] outputBuffer;
	private static int idleTimeout = -9999;
	private static int shakeTimer;
	private static Hashtable keyCodeMap;
	private static Hashtable keyNameMap;
	private static int keyCount = 24;
	private static int cellLimit = 256;
	private static Random random;
	private static int[] cursorTable;
	private static int paletteSize = 256;
	private static int pathBudget = 804;
	private static String basePath;
	private static InputStream resourceStream;
	private static int sceneSource;
	private static byte[] sceneBuffer;
	private static int scenePos;
	private static int sceneOffset;
	private static short blockEnd;
	private static int[] blockValues;
	private static short blockCount;
	private static short[] scaleTable;
	private static int blockIndex;
	private static int currentFlags;
	private static boolean compressed;
	private static byte[] skipBuffer;
	private static byte[][] resourceBlocks;
	private static int bytesRead = 0;
	private static String charsetName = "UTF-8";
	private static int[] stringSlots;
	private static byte[][] stringData;
	private static int[] stringLengths;
	private static int[][] stringOffsets;
	private static RecordStore recordStore;
	private static int paletteKey;
	private static int[] palette;
	private static boolean mapLoaded = false;
	/**
	 * A static final boolean is a compile-time constant, so code guarded by it is compiled out.
	 * Other classes that read it inline its value and must be recompiled after a change.
	 */
	static final boolean debugBuild = false;
	private static boolean initialized = false;
	private static int worldId = 0;
	private static int[][] levelPatterns = null;
	private static Image cityImage = null;
	private static Graphics cityGraphics = null;
	private static Image iconImage = null;
	private static int lastSpawn = 0;
	private static int spawnCount = 0;
	private static int cameraOriginX;
	private static int cameraOriginY;

	static {
		int[] unusedIds = {11, 18, 33, 52, 6, 83, 85};
	}

	/**
	 * Both arguments are typed as Object and cast below. Passing anything other than a MIDlet and
	 * a Display throws ClassCastException before any setup runs.
	 */
	GameState(Object midletObject, Object displayObject) {
		super();
		// Assigned before any of the calls below, so the static field already refers to this
		// canvas while they run.
		instance = this;
		lastCommand = -1;
		running = true;
		midlet = (MIDlet) midletObject;
		display = (Display) displayObject;
		initPlatform();
		keyNameMap = new Hashtable();
		// maps key codes to the game's own key indexes
		(keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
		keyCodeMap.put(new Integer(49), new Integer(7));
		keyCodeMap.put(new Integer(50), new Integer(1));
		keyCodeMap.put(new Integer(51), new Integer(9));
		keyCodeMap.put(new Integer(52), new Integer(3));
		keyCodeMap.put(new Integer(53), new Integer(5));
		keyCodeMap.put(new Integer(54), new Integer(4));
		keyCodeMap.put(new Integer(55), new Integer(13));
		keyCodeMap.put(new Integer(56), new Integer(2));
		keyCodeMap.put(new Integer(57), new Integer(15));
		keyCodeMap.put(new Integer(35), new Integer(17));
		keyCodeMap.put(new Integer(42), new Integer(16));
		keyCodeMap.put(new Integer(6), new Integer(18));
		keyCodeMap.put(new Integer(7), new Integer(19));
		keyNameMap.put(new Integer(5), new Integer(5));
		keyNameMap.put(new Integer(1), new Integer(1));
		keyNameMap.put(new Integer(2), new Integer(2));
		keyNameMap.put(new Integer(3), new Integer(3));
		keyNameMap.put(new Integer(4), new Integer(4));
		// Both timestamps start from the same reading, so the first elapsed time measured from
		// either is near zero.
		prevFrameMillis = System.currentTimeMillis();
		lastFrameTime = prevFrameMillis;
		// All 15 slots are set here. A slot given no value would keep Java's default of 0.
		opcodeTable[0] = 6;
		opcodeTable[1] = 4;
		opcodeTable[2] = 0;
		opcodeTable[3] = 10;
		opcodeTable[4] = 21;
		opcodeTable[5] = 10;
		opcodeTable[6] = 15;
		opcodeTable[7] = 4;
		opcodeTable[8] = 22;
		opcodeTable[9] = 18;
		opcodeTable[10] = 5;
		opcodeTable[11] = 1;
		opcodeTable[12] = 15;
		opcodeTable[13] = 12;
		opcodeTable[14] = 0;
		// Runs only after the key maps and opcode table are filled, so they are in place during
		// the state change and game setup that follow.
		prepareImage((Image) null);
		changeState(1, false, true);
		initGame();
	}

	/**
	 * Called by the platform when the canvas leaves the screen. A redraw is flagged so the next
	 * paint after returning repaints everything.
	 */
	public final void hideNotify() {
		initOnce();
		needsRedraw = true;
	}

	/**
	 * Called by the platform when the canvas becomes visible again.
	 */
	public final void showNotify() {
		GameState self = this;
		resumeGame();
		needsRedraw = true;
		isActive = true;

		// hasFocus takes priority. In that case soundOn is left set, and the countdown status is
		// shown on a later showNotify once hasFocus is false.
		if (hasFocus) paused = true;
		else if (soundOn) {
			showStatus(countdown);
			// Cleared after use, so the status appears once per time soundOn is set rather than on
			// every return to the screen.
			soundOn = false;
		}
	}
}
