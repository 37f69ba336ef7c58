import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen Nokia canvas that also runs as a Runnable. Nearly all state is static, so it is
 * shared by every instance and outlives any one canvas; the constructor points instance at the
 * newest canvas.
 */
public final class GameState extends FullCanvas implements GameListener, Runnable {
	private static boolean needsRedraw = false;
	private static boolean justShown = false;
	private static boolean paused = false;
	private static boolean gameOver = false;
	private static boolean loadingActive = false;
	private static int frameMillis;
	private static int selectedIndex;
	private static int currentScreen = -1;
	private static int pendingScreen = -1;
	private static int previousScreen = -1;
	private static boolean setupPending;
	private static boolean flushPending;
	private static int screenHistoryDepth;
	private static int[] screenHistory = new int[5];
	/**
	 * Zero marks an empty entry, and a negative entry is an id stored negated.
	 */
	private static int[] activeIds = new int[20];
	private static byte[] loadWeights;
	private static int[] loadStepCount;
	private static int[] loadStepProgress;
	/**
	 * Per row and slot: low 12 bits are state flags (1 = load requested, 2 = release pending, 4 = loaded),
	 * high 16 bits hold slot data.
	 */
	private static int[][] resourceSlots;
	private static int currentLoadIndex;
	private static int countdown;
	private static boolean waitForKeyAfterLoad;
	private static boolean loadDone;
	private static byte[] defaultLoadWeights = new byte[]{0, 0, 5, 5, 25, 55, 2, 2, 2, 2, 2};
	private static int difficulty;
	private static byte[] levelData;
	private static int costWeightIndex;
	private static short[] costWeights;
	private static int[] replacementNations = new int[]{0, 5, 11};
	private static int backdropFlags;
	private static boolean triggersEnabled = true;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	private static int splashFrame = 0;
	public static short[] happinessTable;
	public static short[] upkeepTable;
	private static int[] mainMenu = new int[]{1, 0, 3, 4, 6};
	private static int menuCursor = 0;
	private static int menuSize = 4;
	private static int menuTop = 0;
	/**
	 * Parallel to menuTextIds. Both have seven entries, and adding an item means extending both.
	 */
	private static byte[] menuItemIds = new byte[]{0, 1, 2, 6, 7, 8, 9};
	private static int[] menuTextIds = new int[]{354, 354, 354, 354, 354, 354, 354};
	private static int[] menuValues;
	public static byte[] levelTable;
	private static int loadCounter = 0;
	private static int loadLimit = 0;
	public static Tile[][] tiles;
	private static short[][] tileData;
	private static Tile[] tileRow;
	private static UnitQueue pendingUnits = new UnitQueue();
	private static UnitQueue unitTemplates = new UnitQueue();
	public static UnitQueue finishedProduction = new UnitQueue();
	public static UnitQueue finishedWorkTiles = new UnitQueue();
	public static UnitQueue attackedUnits = new UnitQueue();
	public static UnitQueue moveEndTiles = new UnitQueue();
	public static GameEntity selectedUnit = null;
	public static Terrain[] objects = new Terrain[37];
	public static Terrain[] mapSprites = new Terrain[16];
	public static Animator[] animators = new Animator[5];
	private static Terrain[] fonts = new Terrain[1];
	private static boolean gameInProgress = false;
	private static boolean suspended = false;
	public static int[] scratchInts = new int[4];
	private static short[] hitRect = new short[4];
	public static int mapColumns;
	public static int mapRows;
	private static int prevScrollX;
	private static int prevScrollY;
	private static int scrollMinCellX;
	private static int scrollMinCellY;
	private static int scrollMaxCellX;
	private static int scrollMaxCellY;
	public static int mapWidthCells;
	public static int mapHeightCells;
	public static int dragDistance;
	private static int activeNation;
	private static int lastMenuIndex;
	public static GameEntity dialogUnit;
	public static GameEntity capturingUnit;
	private static int animFrame;
	private static int turnOrderSlot;
	private static int turnPhase;
	public static int cellCount;
	private static int selectedCityIndex;
	private static int scoreTotal;
	private static int lastAction;
	private static int resourceScore;
	private static int gold;
	private static int initPhase;
	private static int bonusBase;
	public static int difficultyTier = -1;
	private static byte[] flagBytes = new byte[27];
	private static byte[][] resourceStock;
	private static int[] cityMenu = new int[]{57, 58};
	private static int productionRow;
	private static byte[][] dialogLines;
	private static int productionRowCount;
	private static int frameY;
	private static int cacheCount;
	private static int buildingCursor;
	private static int elapsedFrames;
	private static int buildingSlotCount;
	private static boolean seeking = false;
	private static boolean hasBonus = false;
	private static boolean hasSave = true;
	/**
	 * Row 0 is empty, so a lookup must check a row's length before reading its first entry.
	 */
	private static int[][] levelBuildings = new int[][]{new int[0], {0, 1}, {2, 3}, {3}};
	private static int[] optionsMenu = new int[]{8, 370, 10, 11, 12, 13};
	private static int optionsCursor;
	private static boolean confirmPending = false;
	private static int[] settingsMenu = new int[]{14, 5, 18};
	private static int dialogId = 1;
	private static int benchFrames;
	private static GameEntity benchUnit;
	private static long benchStartTime;
	/**
	 * Many arrays here have 43 entries: this one, techStates rows, flagDone, itemFlags,
	 * itemX, itemY, activeFlags, flagSnapshots rows and recordLabels. Each is sized on its
	 * own, so changing that count means changing every one of them.
	 */
	private static boolean[] techEnabled = new boolean[43];
	private static int researchCount;
	private static byte[] defaultTileRequirements;
	private static byte[] tileRequirements;
	private static UnitQueue replacedTiles = new UnitQueue();
	private static int lastMove = -1;
	private static int pendingTimer = 0;
	private static byte[][] techTree;
	private static short[] researchBaseCosts;
	private static byte[][] techStates = new byte[2][43];
	private static Image background;
	static boolean dirty;
	/**
	 * cooldowns, timerScreens and cooldownEnabled are parallel arrays of eight slots. Their lengths
	 * are set separately and must stay equal.
	 */
	private static long[] cooldowns = new long[8];
	private static int[] timerScreens = new int[8];
	private static boolean[] cooldownEnabled = new boolean[8];
	/**
	 * effectCols, effectRows, effectTypes, effectForward, effectOnTop, effectAnimators, animators and screenHistory
	 * all hold five entries, each sized on its own.
	 */
	private static byte[] effectCols = new byte[5];
	private static byte[] effectRows = new byte[5];
	private static byte[] effectTypes = new byte[5];
	private static boolean[] effectForward = new boolean[5];
	private static boolean[] effectOnTop = new boolean[5];
	private static Animator[] effectAnimators = new Animator[5];
	private static StringBuffer logBuffer = new StringBuffer();
	private static boolean useMapLayer = true;
	private static final byte[] actionGroupPairs = new byte[]{0, 0, 7, 14, 6, 12, 5, 10, 12, 24, 11, 22, 10, 20, 13, 36, 9, 18, 8, 16, 2, 4, 4, 8, 14, 26, 3,
			6, 1, 2};
	private static String[] labels = new String[6];
	private static int labelCount = 0;
	private static int[][] menuChoices = new int[3][];
	/**
	 * The length is derived from actionGroupPairs with integer division: 30 entries give 15 flags. An odd
	 * actionGroupPairs length would leave its last entry without a flag.
	 */
	private static boolean[] blockedActionGroups = new boolean[actionGroupPairs.length / 2];
	private static boolean showWarning = true;
	private static boolean cancelled;
	private static boolean autoPlay;
	public static boolean debugMode;
	private static String[] fileNames;
	private static byte[] messagePanels;
	private static byte[] messageExtras;
	private static byte[] messageKinds;
	private static short[] messageValues;
	private static byte[] messageStyles;
	public static int unitCount;
	private static int lastMessageValue = -1;
	private static int aiPhase;
	private static int aiStep;
	private static int queueIndex;
	private static short[] cityPopulation;
	private static byte[] aiScriptCountdown;
	private static byte[] cityOwners;
	private static boolean inPhaseTwo;
	public static byte[][] aiScripts;
	private static byte[] argBuffer;
	private static GameEntity scriptCity;
	public static GameEntity scriptUnit;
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
	private static int warDeclarations;
	private static int peaceTreaties;
	private static boolean iconBlink = false;
	private static byte aiMode = -1;
	private static int pageCount;
	private static int pageIndex;
	private static short[][] history;
	private static int lastSubPage = 0;
	private static int subPage = 0;
	private static boolean historyUnseen;
	private static boolean flashing;
	private static boolean animating = false;
	private static int hudOffset = 0;
	private static boolean visibleFlag = true;
	private static boolean[] flagDone = new boolean[43];
	private static int bottomPanelHeight = 0;
	private static boolean statusBarDirty;
	private static int activeIndex = -1;
	private static int dialogChoice = 0;
	private static boolean pointerActive = true;
	private static int panelX = 64;
	private static int panelY = 64;
	private static int pointerEdge = -1;
	private static int pointerWidth = 0;
	private static int pointerHeight = 0;
	private static boolean dropFlag = false;
	private static int listEnd = 19;
	private static boolean skipInputOnce = false;
	private static int columnCursor = 0;
	private static int[] itemFlags = new int[43];
	private static short[] itemX = new short[43];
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
	private static int returnScene = -1;
	private static int returnRecord = -1;
	private static int selectedCellCount;
	private static int dragOriginX = -1;
	private static int dragOriginY = -1;
	private static int maxDrag = -1;
	private static int scrollTargetX;
	private static int scrollTargetY;
	private static boolean cameraBusy;
	private static byte[] settings;
	private static int currentStage;
	private static boolean resumingSave;
	private static byte[] slotBuffer;
	private static int[][] neighborOffsets = new int[][]{{4, 5, -1}, {3, -1, 0}, {2, 1, -1}, {-1, 4, 5}, {3, -1, 0}, {-1, 2, 1}};
	private static int[][] distanceTable = new int[][]{{4, -1, 5}, {3, -1, 0}, {2, -1, 1}};
	private static boolean musicOn = true;
	private static boolean canEndTurn = true;
	private static UnitQueue activeList = new UnitQueue();
	private static UnitQueue closedSet = new UnitQueue();
	private static Tile[] neighbourCells = new Tile[6];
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
	private static int yesRecord;
	private static int noRecord;
	private static int dialogScene;
	private static int dialogSize;
	private static String titleText;
	private static int titleX;
	private static int messageNextScreen;
	private static boolean showTitle;
	private static boolean showHint;
	private static int hintTimer;
	private static String hintText;
	private static int hintX;
	private static int hintY;
	private static boolean messageNextReset;
	private static boolean messageModal;
	private static int messageBackground;
	private static String messageText;
	private static boolean lastPage = false;
	private static int attackType;
	private static int defenseType;
	private static boolean[][] blockedUnitTypes = new boolean[2][14];
	private static boolean[][] blockedBuildings = new boolean[2][25];
	private static boolean[] movableUnitTypes = new boolean[14];
	private static boolean hasSecondary = true;
	private static int lastPeaceNation;
	public static short[][] unitPaths;
	private static int pathLength;
	static boolean inputLocked;
	static GameEntity hoverUnit;
	static boolean hoverChanged;
	private static String statusText;
	private static Terrain infoFont;
	private static int totalPages = 0;
	private static int currentPage = 0;
	private static int linesPerPage = 7;
	private static short[] pageOffsets;
	private static byte[][] soundData;
	private static Sound sound = null;
	private static int playingSoundId = -1;
	private static int queuedSoundId = -1;
	private static int soundVolume = -1;
	private static int soundSlotCount;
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
	private static short[] labelLineBreaks = null;
	private static int[] currentMenu = null;
	private static int[][] eventTable = new int[][]{{-1, -1}, {0, 1, 1, 1}, {2, 1, 3, 1}, {4, 1, 5, 1}, {-1, -1}, {-1, -1}, {-1, -1}};
	private static int campaignLevel = -1;
	private static int eventCol = -1;
	private static boolean wasPaused = false;
	private static int[] recordCounts;
	private static Terrain[] sceneSprites;
	private static Terrain[] sceneFonts;
	private static byte[][] frameData;
	private static short[][] frameOffsets;
	private static byte[][] storedRecordFlags;
	private static int slotCount = 15;
	/**
	 * The length is written as a literal and does not follow slotCount. The constructor fills
	 * indexes 0 to 14, so resizing one of these without the other breaks that setup.
	 */
	private static int[] recordSizes = new int[15];
	private static byte[] blockBytes;
	private static int sceneIndex;
	private static int blockPos;
	private static int recordType;
	private static int recordIndex;
	private static int recordFlags;
	private static boolean scriptRunning;
	static boolean recordVisible;
	private static boolean recordSelectable;
	private static boolean clipAtDrawPos;
	private static int recordX;
	private static int recordY;
	static int recordWidth;
	private static int recordHeight;
	static int arcStartAngle;
	static int arcSweep;
	private static int pointX1;
	private static int pointY1;
	private static int pointX2;
	private static int pointY2;
	private static int pointX3;
	private static int pointY3;
	private static int recordSprite;
	private static int recordFrame;
	private static int recordAnim;
	private static int anchorH;
	private static int anchorV;
	private static int recordTextId;
	private static int halfTileHeight;
	private static int recordLineSpacing;
	private static int textFirstLine;
	private static int textLineCount;
	private static int textMaxChars;
	private static boolean useAltPalette;
	private static int recordPalette;
	private static int recordAltPalette;
	static int recordColor;
	private static int highlightColor;
	private static boolean roundedRect;
	private static int boxX;
	private static int boxY;
	private static int nestedScene;
	private static int linkTarget;
	private static int boxColor;
	private static int boxBorder;
	private static short[] sceneOrigins;
	private static int sceneOriginX;
	private static int sceneOriginY;
	private static Animator[] iconAnimators;
	private static int[] animSlotKeys;
	private static boolean hasBackBuffer;
	private static Graphics bufferGraphics;
	private static byte[] textBuffer;
	private static String[][] recordLabels = new String[43][];
	private static int sceneClipX;
	private static int sceneClipY;
	private static int sceneClipWidth;
	private static int sceneClipHeight;
	private static int bufferClipX;
	private static int bufferClipY;
	private static int bufferClipWidth;
	private static int bufferClipHeight;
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
	private static int[] sqrtTable;
	private static int paletteSize = 256;
	private static int pathBudget = 804;
	private static String basePath;
	private static InputStream resourceStream;
	private static int sceneSource;
	private static byte[] sceneBuffer;
	private static int scenePos;
	private static int streamPos;
	private static short blockEnd;
	private static int[] entryOffsets;
	private static short blockCount;
	private static short[] blockStarts;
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
		recordSizes[0] = 6;
		recordSizes[1] = 4;
		recordSizes[2] = 0;
		recordSizes[3] = 10;
		recordSizes[4] = 21;
		recordSizes[5] = 10;
		recordSizes[6] = 15;
		recordSizes[7] = 4;
		recordSizes[8] = 22;
		recordSizes[9] = 18;
		recordSizes[10] = 5;
		recordSizes[11] = 1;
		recordSizes[12] = 15;
		recordSizes[13] = 12;
		recordSizes[14] = 0;
		// Runs only after the key maps and opcode table are filled, so they are in place during
		// the state change and game setup that follow.
		setBackBuffer((Image) null);
		changeScreen(1, false, true);
		applyPendingState();
	}

	/**
	 * Called by the platform when the canvas leaves the screen. A redraw is flagged so the next
	 * paint after returning repaints everything.
	 */
	public final void hideNotify() {
		pauseGame();
		needsRedraw = true;
	}

	/**
	 * Called by the platform when the canvas becomes visible again.
	 */
	public final void showNotify() {
		resumeGame();
		needsRedraw = true;
		justShown = true;

		// gameInProgress takes priority. In that case loadingActive is left set, and the countdown status is
		// shown on a later showNotify once gameInProgress is false.
		if (gameInProgress) paused = true;
		else if (loadingActive) {
			drawScreenBackground(countdown);
			// Cleared after use, so the status appears once per time loadingActive is set rather than on
			// every return to the screen.
			loadingActive = false;
		}
	}

    private static int mapWidth;

    /**
     * Runs once per frame. Any Throwable is caught and printed so one bad frame does not stop the
     * loop, and needsRedraw is cleared whether or not the frame finished.
     */
    private static void updateLogic() {
        try {
            frameMillis = frameDelay;
            for (int i = 0; i < 8; i++) {
                // A cooldown only counts down while its slot is enabled and its timerScreens entry is
                // the current screen or -1 (any screen). It is clamped at 0 so it never goes
                // negative.
                if ((timerScreens[i] == currentScreen || timerScreens[i] == -1) && cooldownEnabled[i]) {
                    cooldowns[i] = Math.max(0L, cooldowns[i] - frameMillis);
                }
            }
            int animElapsed = frameMillis;
            for (int i = 0; i < 5; i++) {
                if (animators != null && animators[i] != null) {
                    animators[i].update(animElapsed);
                }
            }
            if (setupPending) {
                handleScreenEvent(currentScreen, 0);
                setupPending = false;
            }
            // Clears the action flag left over from the previous frame before this frame's input
            // can set it again.
            if (pendingAction || flagsChanged) {
                pendingAction = false;
            }
            for (int i = 0; i < GameState.itemFlags.length; i++) {
                if (getLowBits(i) == 4 && firstFrame) {
                    if (activeFlags[i]) {
                        int scene = i;
                        int blockTotal = recordCounts[i];
                        short offsetX = itemX[scene];
                        short offsetY = itemY[scene];
                        activeIndex = scene;
                        int keyCode = findPressedKey();
                        if (isActive(11) && scene == 11) {
                            pointerActive = false;
                        }
                        // Blocks are scanned from the highest index down, so the last block wins
                        // when several overlap. Each break stops the scan at the first block that
                        // handles the input.
                        for (int block = blockTotal - 1; block >= 0; block--) {
                            seekBlock(scene, block);
                            boolean usePointerMode = recordVisible && recordSelectable;
                            if (usePointerMode) {
                                computeRect(scene, block, hitRect, offsetX, offsetY);
                                if (scene == 11) {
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
                                        selectCell(scene, columnCursor, true);
                                        pendingAction = true;
                                        selectCell(-1, -1, false);
                                        dragging = false;
                                        returnScene = -1;
                                        returnRecord = -1;
                                        pointerActive = true;
                                        if (selectedUnit != null) {
                                            resetItem(11, false);
                                        }
                                        columnCursor = 8;
                                    }
                                    break;
                                }
                                if (scene == 21) {
                                    if (keyCode == 16 && !isActive(19)) {
                                        selectCell(scene, 26, true);
                                        adjustedMode = true;
                                        dragging = false;
                                        pendingAction = true;
                                        break;
                                    }
                                    if (!pointerActive) {
                                        if (keyCode == 2) {
                                            listEnd++;
                                            // The list index wraps within 19 to countChoices(0) + 18
                                            // in the same way the column cursor does.
                                            if (listEnd > countChoices(0) + 19 - 1) {
                                                listEnd = 19;
                                            }
                                            selectCell(21, listEnd, true);
                                            adjustedMode = true;
                                            dragging = true;
                                        } else if (keyCode == 1) {
                                            listEnd--;
                                            if (listEnd < 19) {
                                                listEnd = countChoices(0) + 19 - 1;
                                            }
                                            selectCell(21, listEnd, true);
                                            adjustedMode = true;
                                            dragging = true;
                                        }
                                        selectCell(21, listEnd, true);
                                        adjustedMode = true;
                                        dragging = true;
                                        if (keyCode == 5) {
                                            adjustedMode = true;
                                            pendingAction = true;
                                            selectCell(-1, -1, false);
                                            dragging = true;
                                            returnScene = -1;
                                            returnRecord = -1;
                                            if (selectedUnit != null) {
                                                resetItem(21, false);
                                            }
                                        }
                                    }
                                    break;
                                }
                                if (scene == 26 || scene == 25) {
                                    if (keyCode == 5) {
                                        selectCell(scene, block, true);
                                        adjustedMode = true;
                                        dragging = true;
                                        pendingAction = true;
                                    }
                                } else if (scene == 5) {
                                    if (block == 3) {
                                        if (keyCode == 5 || keyCode == 18) {
                                            selectCell(scene, 3, true);
                                            pendingAction = true;
                                            selectCell(-1, -1, false);
                                            dragging = false;
                                            returnScene = -1;
                                            returnRecord = -1;
                                        }
                                        break;
                                    }
                                } else if (scene == 34) {
                                    if (keyCode == 6) {
                                        selectCell(scene, 0, true);
                                        pendingAction = true;
                                    }
                                }
                                if (keyCode == 18) {
                                    if (scene == 32 && block == 0) {
                                        selectCell(scene, 0, true);
                                        pendingAction = true;
                                    }
                                }
                                if (keyCode == 19 && !isActive(19)) {
                                    pointerActive = true;
                                    if (scene == 41 && block == 0) {
                                        selectCell(scene, 0, true);
                                        pendingAction = true;
                                        selectCell(-1, -1, false);
                                        dragging = false;
                                        returnScene = -1;
                                        returnRecord = -1;
                                    } else if (scene == 18 && block == 0) {
                                        selectCell(scene, 0, true);
                                        adjustedMode = true;
                                        dragging = true;
                                        pendingAction = true;
                                    }
                                }
                                if (hitTest(hitRect)) {
                                    // A hit right after leaving region 17, 21, 13, 6 or 3 is
                                    // consumed once. It only resets previousScreen to -1 and does
                                    // not select anything.
                                    if (previousScreen != 17 && previousScreen != 21 && previousScreen != 13 && previousScreen != 6 && previousScreen != 3) {
                                        if (scene != 41) {
                                            // returnScene and returnRecord hold the current selection,
                                            // with -1 meaning none. The cell is reselected only
                                            // when the hit moves to a different block.
                                            if (returnScene != scene || returnRecord != block) {
                                                selectCell(scene, block, true);
                                                adjustedMode = true;
                                                dragging = true;
                                            }
                                            if (keyCode == 5) {
                                                if (scene == 19 || scene == 18 || scene == 20) {
                                                    dropFlag = true;
                                                }
                                                pendingAction = true;
                                                selectCell(-1, -1, false);
                                                if (scene == 17) {
                                                    returnScene = 17;
                                                    dragging = true;
                                                } else {
                                                    returnScene = 18;
                                                    dragging = true;
                                                }
                                                returnRecord = -1;
                                                if (scene == 16 && block == 0) {
                                                    skipInputOnce = true;
                                                }
                                            }
                                        }
                                        break;
                                    } else {
                                        previousScreen = -1;
                                        break;
                                    }
                                }
                                // A second confirm on the block that is already selected, or a
                                // pending confirm, clears the selection.
                                if (returnScene == scene && returnRecord == block) {
                                    dropFlag = false;
                                    if (keyCode == 5 || confirmPending) {
                                        confirmPending = false;
                                        selectCell(-1, -1, false);
                                        dragging = false;
                                        returnScene = -1;
                                        returnRecord = -1;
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
                firstFrame = true;
            }
            // Slot state transitions run after input handling. State 3 becomes 4 and enables
            // input. State 6 becomes 0 and raises flagsChanged, so the next update clears the
            // cursor and the drag.
            for (int i = 0; i < GameState.itemFlags.length; i++) {
                if (getLowBits(i) != 0) {
                    if (getLowBits(i) == 3) {
                        setState(i, 4);
                        firstFrame = true;
                    } else if (getLowBits(i) == 6) {
                        flagsChanged = true;
                        setState(i, 0);
                    }
                }
            }
            // This runs after the transitions, so a slot that reached state 4 this frame already
            // animates its labels in the same frame.
            for (int i = 0; i < GameState.itemFlags.length; i++) {
                if (getLowBits(i) == 4) {
                    int scene = i;
                    int iconElapsed = frameMillis;
                    for (int j = 0; j < 11; j++) {
                        if (getSlotId(animSlotKeys[j]) == scene) {
                            iconAnimators[j].update(iconElapsed);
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
        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity u = (GameEntity) pendingUnits.items[i];
            u.update(frameDt);
        }
        // When id 8 is present, the selected unit is removed after every unit has updated, and the
        // status bar is refreshed.
        if (hasId(8) && selectedUnit != null) {
            removeUnit(selectedUnit, true);
            updateStatus(true);
        }
    }

    /**
     * Per-turn economy for team 0. Income is the sum of stats 15 and 16. Upkeep is stat 17 plus
     * stat 17 of the unit found for each used slot of a dead team-0 unit. Gold is clamped at 0
     * only after the later sums.
     */
    static void updateEconomy() {
        bonusBase = sumUnitStat(0, 15);
        bonusBase += sumUnitStat(0, 16);
        initPhase = sumUnitStat(0, 17);
        int bonusSum = 0;
        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity u = (GameEntity) pendingUnits.items[i];
            if (u.kind == 0 && isPlayerUnit(u)) {
                for (int item = 0; item < u.itemStates.length; item++) {
                    if (u.isItemOwned(item)) {
                        bonusSum += findUnitByType(3, 4, item, false).getAttribute(17);
                    }
                }
            }
        }
        initPhase += bonusSum;
        gold += bonusBase - initPhase;
        selectedCityIndex = sumUnitStat(0, 23);
        mapWidth += sumUnitStat(0, 19);
        lastAction = 0;
        int row = 0;
        int total = 0;
        // Sums resourceStock[0][5] through resourceStock[0][10], six columns.
        for (int col = 5; col < 11; col++) {
            total += resourceStock[row][col];
        }
        resourceScore = total;
        scoreTotal = 0 + resourceScore + selectedIndex;
        scoreTotal = scoreTotal - 2 * countCitiesOf(0);
        // Subtracting the negated sum adds stat 2. With resourceScore 4, selectedIndex 2, three units
        // and a stat-2 sum of 1, the result is 4 + 2 - 6 + 1 = 1, which gives cellCount 1.
        int accumulatedPenalty = -sumUnitStat(0, 2);
        scoreTotal = scoreTotal - accumulatedPenalty;
        gold = Math.max(0, gold);
        // The score buckets are: 10 and above gives 0, 0 to 9 gives 1, -20 to -1 gives 3, and
        // below -20 gives 4.
        if (scoreTotal >= 10) {
            cellCount = 0;
        } else if (scoreTotal >= 0) {
            cellCount = 1;
        } else if (scoreTotal >= 10) {
            cellCount = 2;
        } else if (scoreTotal < -20) {
            cellCount = 4;
        } else {
            cellCount = 3;
        }
    }

    /**
     * Applies the screen change queued by changeScreen. A pendingScreen of -1 means nothing is
     * queued, and it is reset to -1 so each change applies only once.
     */
    private static void applyPendingState() {
        if (pendingScreen != -1) {
            // 目标为 0 时返回上一个屏幕，否则把当前屏幕压入历史
            if (pendingScreen == 0 && screenHistoryDepth > 0) {
                screenHistoryDepth--;
                currentScreen = screenHistory[screenHistoryDepth % 5];
            } else {
                screenHistory[screenHistoryDepth % 5] = currentScreen;
                screenHistoryDepth++;
                currentScreen = pendingScreen;
            }
            pendingScreen = -1;
            // Screens 2, 4, 9, 14, 15 and 18 start with bit 8 set in backdropFlags, and every other
            // screen starts with 0.
            switch (currentScreen) {
                case 2:
                case 4:
                case 9:
                case 14:
                case 15:
                case 18:
                    backdropFlags = 0;
                    backdropFlags |= 8;
                    break;
                default:
                    backdropFlags = 0;
                    break;
            }
        }
    }

    /**
     * Only queues the change. The switch happens at the end of the next updateLogic through
     * applyPendingState. previousScreen keeps the screen being left, and the hit-test reads it to
     * swallow the first hit after leaving some screens.
     */
    private static void changeScreen(int stateId, boolean flush, boolean resetAnim) {
        menuTop = 0;
        switch (currentScreen) {
            case 13:
            case 16:
            case 17:
                animating = true;
                break;
        }
        previousScreen = currentScreen;
        pendingScreen = stateId;
        // flush makes the next update send event 1 to the old screen just before the switch.
        // resetAnim makes it send event 0 at the start of that update.
        if (flush) {
            flushPending = true;
        }
        if (resetAnim) {
            setupPending = true;
        }
        needsRedraw = true;
    }


	/**
	 * Runs one phase of one screen. Phase 0 sets the screen up, 1 tears it down, 2 handles input
	 * and updates, and 3 draws. The shared parts after the switch run for phases 2 and 3 only.
	 */
	private static void handleScreenEvent(int screen, int phase) {
		if (needsRedraw)
			clearFlags();
		// The shared background layers are drawn before each screen's own phase-3 drawing, so
		// screens draw on top of them. Bit 0x10 fills black, 0x8 draws the backdrop, and 0x4 draws
		// black with an image centred at the top.
		if (phase == 3) {
			if ((backdropFlags & 0x10) != 0) {
				screenGraphics.setColor(0);
				fillCurrentRect(0, 0, 128, 128);
			}
			if ((backdropFlags & 0x8) != 0) {
				// The in-game dialog with size 0 gets a flat fill instead of the backdrop. Screen
				// 4 repaints the backdrop only on a full redraw.
				if (currentScreen == 11 && dialogSize == 0 && gameInProgress)
					fillRectColor(0, 0, 128, 128, 993384);
				else if (currentScreen != 4 || needsRedraw)
					drawImageSafe(screenGraphics, background, 0, 0, 20, false);
			}
			if ((backdropFlags & 0x4) != 0) {
				fillRectColor(0, 0, 128, 128, 0);
				drawImageSafe(screenGraphics, null, 64, 5, 17, false);
			}
			drawItems(screenGraphics, false);
		}
		switch (screen) {
		case 1:
			switch (phase) {
			case 0:
				frameDelay = 33;
				(resourceSlots = new int[11][])[0] = new int[0];
				resourceSlots[rowIndex("/1")] = new int[2];
				resourceSlots[rowIndex("/2")] = new int[2];
				resourceSlots[rowIndex("/3")] = new int[18];
				resourceSlots[rowIndex("/4")] = new int[37];
				resourceSlots[rowIndex("/5")] = new int[86];
				resourceSlots[rowIndex("/6")] = new int[16];
				resourceSlots[rowIndex("/7")] = new int[2];
				resourceSlots[rowIndex("/8")] = new int[11];
				resourceSlots[rowIndex("/9")] = new int[0];
				resourceSlots[rowIndex("/10")] = new int[16];
				Animator.setViewport(128, 128);
				Animator.initLayer(0, 15, 15, 128, 128, 0);
				background = Animator.getLayerImage(0);
				setBackBuffer(background);
				openArchive("/4");
				createSlot(rowIndex("/4"), objects, 3, 0, -1);
				closeArchive();
				animators[1] = new Animator(objects[3], 64, 64);
				animators[1].play(0, 1, true);
				initSoundTable();
				worldId = 0;
				cameraOriginX = screenWidth;
				cameraOriginY = screenHeight;
				levelPatterns = new int[15][];
				spawnCount = 0;
				initialized = true;
				needsRedraw = true;
				break;
			case 2:
				// The splash runs in order: the intro animation, then resources load with a 2 s
				// timer, then frame 1 is shown for another 2 s, and only then does level 2 start.
				// The intro also advances in updateLogic, so its end is not always seen in this
				// update: the resources not yet loaded tell that the intro is still running.
				if (frameData == null) {
					animators[1].update(frameDelay);
					if (animators[1].isFinished()) {
						loadResources();
						setTimer(0, 2000L, -1);
					}
				} else if (isTimerExpired(0)) {
					if (splashFrame == 0) {
						needsRedraw = true;
						splashFrame = 1;
						setTimer(0, 2000L, -1);
					} else
						startLoading(2, defaultLoadWeights, false);
				}
				break;
			case 3:
				if (needsRedraw) {
					fillRectColor(0, 0, 128, 128, 0);
					if (animators[1].isFinished())
						objects[3].drawFrame(screenGraphics, splashFrame, 64, 64, 0);
					else
						animators[1].draw();
					needsRedraw = false;
				}
				break;
			case 1:
				disposeSpriteSlot(objects, 3, null);
				animators[1] = null;
				break;
			}
			break;
		case 2:
			switch (phase) {
			case 0:
				drawScreenBackground(14);
				break;
			case 2:
				if (previousScreen == 3)
					showTitledMessage(6, 0, 46);
				else if (findPressedKey() == 5)
					changeScreen(4, true, true);
				break;
			case 3:
				if (shouldBlink())
					drawLabel(getString(31), 64, 99, 118, 20);
				fonts[0].drawString(screenGraphics, getString(351), 64, 118, 17);
				objects[35].drawFrame(screenGraphics, 1, 32, 64, 16);
				break;
			}
			break;
		case 3:
			switch (phase) {
			case 0: {
				loadingActive = true;
				dialogLines = null;
				listLabels = null;
				hoverUnit = null;
				selectedUnit = null;
				dialogUnit = null;
				cacheCount = 0;
				buildingCursor = 0;
				labelCount = 0;
				unitCount = 0;
				buildingSlotCount = 0;
				productionRow = 0;
				returnScene = -1;
				returnRecord = -1;
				dragOriginX = -1;
				bottomPanelHeight = 0;
				eventCol = 0;
				musicOn = true;
				hasBonus = false;
				inputLocked = false;
				dragging = false;
				confirmPending = false;
				visibleFlag = true;
				triggersEnabled = true;
				// Per-level state is reset before the load starts, so nothing from
				// the previous level survives into the new one.
				for (int n = 0; n < effectAnimators.length; n++)
					effectAnimators[n] = null;
				for (int n = 0; n < labels.length; n++)
					labels[n] = null;
				for (int n = 0; n < effectOnTop.length; n++)
					effectOnTop[n] = false;
				hasSave = true;
				// Only difficulty 5 starts without hasSave.
				if (difficulty == 5)
					hasSave = false;
				// Difficulties 3, 10 and 11 map to tier 3, and 12 and 13 map to tier 4. Difficulty
				// 2 keeps the previous tier; every other value gives tier 0.
				switch (difficulty) {
				case 2:
					break;
				case 10:
					difficultyTier = 3;
					break;
				case 13:
					difficultyTier = 4;
					break;
				case 11:
					difficultyTier = 3;
					break;
				case 12:
					difficultyTier = 4;
					break;
				case 3:
					difficultyTier = 3;
					break;
				case 4:
					difficultyTier = 0;
					break;
				case 6:
					difficultyTier = 0;
					break;
				case 5:
					difficultyTier = 0;
					break;
				default:
					difficultyTier = 0;
				}
				updateModeLabel(countdown);
				stopAllSounds();
				if (gameInProgress)
					updateMapScreen(1);
				loadDone = false;
				resetAll();
				drawScreenBackground(3);
				// Both progress arrays have one entry per resourceSlots row. An index of -1 makes the next
				// slice run the release pass first.
				loadStepCount = new int[11];
				loadStepProgress = new int[11];
				currentLoadIndex = -1;
				// Every flagBytes entry starts at -1 before loading fills it.
				for (int n = 0; n < flagBytes.length; n++)
					flagBytes[n] = (byte) -1;
				turnOrderSlot = 0;
				needsRedraw = true;
			}
				break;
			case 2: {
				if (loadDone) {
					if (findPressedKey() == 5)
						changeScreen(countdown, true, true);
					break;
				}
				// load in slices of limited duration per frame
				long start = System.currentTimeMillis();
				// A slice ends when FRAME_TIME has passed since start, or right after moving to
				// the next group. So at most one group is opened per frame.
				do {
					// The first slice does no loading. Cells carrying 0x4 get 0x2, setCell
					// requests run for the target state, and then cells still marked 0x2 are
					// released row by row.
					if (currentLoadIndex == -1) {
						for (int row = 0; row < resourceSlots.length; row++) {
							for (int col = 0; col < resourceSlots[row].length; col++) {
								if ((resourceSlots[row][col] & 0x4) != 0)
									resourceSlots[row][col] |= 0x2;
							}
						}
						int target = countdown;
						requestSlot("/4", 31, 0, -1);
						requestSlot("/4", 1, 12, -1);
						requestSlot("/4", 0, 12, -1);
						requestSlot("/2", 0, 12, -1);
						requestSlot("/3", 0, 0, 0);
						requestSlot("/3", 1, 0, 0);
						requestSlot("/4", 16, 12, -1);
						requestSlot("/4", 15, 12, -1);
						requestSlot("/4", 34, 12, -1);
						requestSlot("/10", 10, 0, 0);
						requestSceneSprites(38);
						requestSlot("/7", 1, -1, -1);
						switch (target) {
						case 2:
						case 4:
						case 6:
							requestSlot("/4", 35, 0, 0);
							requestSlot("/10", 0, 0, 0);
							break;
						case 5:
							requestSlot("/6", 13, 12, -1);
							requestSceneSprites(12);
							break;
						case 7:
						case 9:
							requestSlot("/3", difficulty, 0, 0);
							requestSlot("/6", 11, 16, -1);
							requestSlot("/6", 12, 12, -1);
							requestSlot("/4", 2, 12, -1);
							requestSlot("/4", 21, 12, -1);
							requestSlot("/4", 23, 12, -1);
							requestSlot("/4", 24, 12, -1);
							requestSlot("/4", 30, 12, -1);
							requestSceneSprites(6);
							requestSceneSprites(8);
							requestSceneSprites(32);
							requestSceneSprites(34);
							requestSceneSprites(21);
							requestSceneSprites(26);
							requestSceneSprites(25);
							requestSceneSprites(14);
							requestSceneSprites(41);
							requestSceneSprites(18);
							requestSlot("/4", 36, 12, -1);
							requestSlot("/4", 5, 16, -1);
							requestSlot("/4", 6, 12, -1);
							requestSlot("/6", 5, 12, -1);
							if (difficultyTier < 3)
								requestSlot("/6", 13, 12, -1);
							else
								requestSlot("/6", 14, 12, -1);
							requestSlot("/6", 6, 12, -1);
							requestSlot("/6", 8, 12, -1);
							requestSlot("/6", 10, 12, -1);
							requestSlot("/6", 1, 268, -1);
							requestSlot("/6", 2, 268, -1);
							requestSlot("/6", 15, 12, -1);
							requestSlot("/8", 0, -1, -1);
							requestSlot("/10", 1, 0, 0);
							requestSlot("/10", 2, 0, 0);
							requestSlot("/10", 14, 0, 0);
							requestSlot("/10", 11, 0, 0);
							requestSlot("/10", 8, 0, 0);
							requestSlot("/10", 9, 0, 0);
							requestSlot("/10", 6, 0, 0);
							requestSlot("/10", 12, 0, 0);
							requestSlot("/10", 13, 0, 0);
							requestSlot("/10", 15, 0, 0);
							requestSlot("/10", 7, 0, 0);
							requestSlot("/10", 3, 0, 0);
							requestSlot("/10", 4, 0, 0);
							requestSlot("/10", 5, 0, 0);
							break;
						}
						for (int row = 0; row < resourceSlots.length; row++) {
							String path = resourcePath(row);
							if (path.equals("/4"))
								releaseMarked(rowIndex("/4"),
										objects, animators);
							else if (path.equals("/6"))
								releaseMarked(rowIndex("/6"),
										mapSprites, null);
							else if (path.equals("/2"))
								releaseMarked(rowIndex("/2"),
										fonts, null);
							else if (path.equals("/3")) {
								int levelRow = rowIndex("/3");
								for (int col = 0; col < resourceSlots[levelRow].length; col++) {
									int flags = getCellFlags(levelRow, col);
									if ((flags & 0x2) != 0) {
										setCellFlags(levelRow, col,
												(flags & ~0x4) & ~0x2);
										tiles = null;
										tileData = null;
										pendingUnits.clear();
										break;
									}
								}
							} else if (path.equals("/7")) {
								int stringRow = rowIndex("/7");
								for (int col = 0; col < resourceSlots[stringRow].length; col++) {
									int flags = getCellFlags(stringRow, col);
									if ((flags & 0x2) != 0) {
										setCellFlags(stringRow, col, flags & ~0x4);
										clearStringSlot(col);
									}
								}
							} else if (path.equals("/8")) {
								aiScripts = null;
								int resourceRow = rowIndex("/8");
								for (int col = 0; col < resourceSlots[resourceRow].length; col++)
									setCellFlags(resourceRow, col, 0);
							} else if (path.equals("/10"))
								resetFlags();
						}
						// Released data is collected here, before the first group loads, so old
						// and new data are not held at once.
						System.gc();
					} else if (loadStepCount[currentLoadIndex] != 0) {
						int group = currentLoadIndex;
						// The "/3" group loads one record per step: the first cell flagged 0x1,
						// then markLoaded. Column 0 holds unit templates, column 1 tile types, and
						// any later column a map.
						if (group == rowIndex("/3")) {
							for (int col = 0; col < resourceSlots[group].length; col++) {
								int flags = getCellFlags(group, col);
								if ((flags & 0x1) != 0) {
									if (resourcePath(group).equals("/3")) {
										levelData = readRecordBytes(col);
										if (col == 0)
											loadUnitTemplates(levelData);
										else if (col == 1)
											loadTileTypes(levelData);
										else {
											loadMap(levelData);
											// A resumed save is applied after loadMap so it
											// overrides the fresh map, and its store is then
											// deleted. The same save cannot be resumed twice.
											if (resumingSave) {
												loadSlot(currentStage,
														false);
												deleteStore(getStoreName(currentStage));
											}
											// Placeholders are replaced only for a new game. A
											// resumed game keeps the ids already stored in its
											// save.
											boolean resumed = resumingSave;
											if (!resumed) {
												// replace the placeholder ids 21 and 22
												for (int placeholder = 21; placeholder < 23; placeholder++) {
													int replacement;
													// The draw repeats until it hits an allowed id, so
													// its cost grows as more replacementNations ids are queued.
													do
														replacement = replacementNations[randomRange(
																0, replacementNations.length)];
													while (replacement == 4
															|| hasQueued(replacement));
													if (placeholder == 21)
														replacement = 0;
													// Only the first flagBytes entry that holds the
													// placeholder is rewritten. Any later entries keep
													// the old id.
													for (int n = 0; n < flagBytes.length; n++) {
														if (flagBytes[n] == placeholder) {
															flagBytes[n] = (byte) replacement;
															break;
														}
													}
													for (int n = 0; n < pendingUnits.size; n++) {
														GameEntity unit = (GameEntity) pendingUnits.items[n];
														if (unit.getAttribute(0) == placeholder)
															unit.setAttribute(0, replacement);
													}
													// Element 0 of each command list is skipped. It then
													// has two parts, each starting with a pair count.
													// Only pairs whose first value is 2 have their
													// second value rewritten.
													for (int n = 0; n < tileData.length; n++) {
														short[] commandList = tileData[n];
														int pos = 1;
														for (int part = 0; part < 2; part++) {
															short length = commandList[pos++];
															for (int entry = pos; entry < pos
																	+ (length << 1); entry += 2) {
																if (commandList[entry] == 2
																		&& commandList[entry
																				+ 1] == placeholder)
																	commandList[entry
																			+ 1] = (short) replacement;
															}
															pos += 1 + (length << 1);
														}
													}
												}
												// Id 4 is queued only after both placeholders are
												// resolved, and 4 is already excluded from the draw
												// above. unitPaths slots then exist only for queued
												// ids below 27.
												addQueued(4);
												unitPaths = new short[27][];
												for (int n = 0; n < unitPaths.length; n++) {
													if (hasQueued(n))
														unitPaths[n] = new short[14];
												}
											}
											// Enabled units take ids from nextFreeId before
											// disabled units do, so the numbering depends on this
											// pass order. setCapitalFlag restores each unit's flag
											// after its id is set.
											for (int n = 0; n < pendingUnits.size; n++) {
												GameEntity unit = (GameEntity) pendingUnits.items[n];
												if (unit.kind == 0) {
													if (unit.isCapital()) {
														unit.setAttribute(7, nextFreeId(unit.getAttribute(0)));
														unit.setCapitalFlag(true);
													}
												}
											}
											for (int n = 0; n < pendingUnits.size; n++) {
												GameEntity unit = (GameEntity) pendingUnits.items[n];
												if (unit.kind == 0) {
													if (!unit.isCapital()) {
														unit.setAttribute(7, nextFreeId(unit.getAttribute(0)));
														unit.setCapitalFlag(false);
													}
												}
											}
										}
									}
									markLoaded(group, col);
									break;
								}
							}
						} else {
							if (group == rowIndex("/4")) {
								allocateSlot("/4", objects);
							} else if (group == rowIndex("/2")) {
								int slot = allocateSlot("/2", fonts);
								fonts[slot].setWidths((short[]) readObject(1));
							} else if (group == rowIndex("/6"))
								allocateSlot("/6", mapSprites);
							else if (group == rowIndex("/7")) {
								int stringRow = rowIndex("/7");
								for (int col = 0; col < resourceSlots[stringRow].length; col++) {
									int flags = getCellFlags(stringRow, col);
									if ((flags & 0x1) != 0) {
										markLoaded(stringRow, col);
										loadStrings("/7", col);
									}
								}
							} else if (group == rowIndex("/8")) {
								aiScripts = new byte[11][];
								for (int n = 0; n < 11; n++)
									aiScripts[n] = readRecordBytes(n);
							} else if (group == rowIndex("/10")) {
								int soundRow = rowIndex("/10");
								int col = 0;
								// Each sound step loads the first cell still flagged 0x1. If the
								// step count exceeds the number of flagged cells, the search runs
								// off the row and throws.
								while (true) {
									if (col >= resourceSlots[soundRow].length)
										throw new RuntimeException(
												"No sounds for loading!");
									int flags = getCellFlags(soundRow, col);
									if ((flags & 0x1) != 0) {
										byte[] bytes = readRecordBytes(col);
										// An empty record leaves the earlier buffer in that slot,
										// but the cell is still marked as loaded.
										if (bytes.length > 0)
											soundData[col] = bytes;
										markLoaded(soundRow, col);
										break;
									}
									col++;
								}
							}
						}
						loadStepProgress[currentLoadIndex]++;
					}
					// A group ends when its progress reaches its step count. Groups with 0 steps
					// end at once and never open a scene.
					if (currentLoadIndex == -1
							|| (loadStepProgress[currentLoadIndex] == loadStepCount[currentLoadIndex])) {
						currentLoadIndex++;
						// The load ends once every loadWeights entry has been passed. With waitForKey
						// set it shows a prompt and waits for key 5; otherwise it goes straight to
						// the countdown state.
						if (currentLoadIndex == loadWeights.length) {
							if (waitForKeyAfterLoad) {
								loadDone = true;
								setRecordStringId(38, 8, 31);
							} else
								changeScreen(countdown, true, true);
							break;
						}
						if (loadStepCount[currentLoadIndex] > 0) {
							String path = (new StringBuffer()).append("/")
									.append(currentLoadIndex).toString();
							openArchive(path);
						}
						loadStepProgress[currentLoadIndex] = 0;
						break;
					}
				} while ((System.currentTimeMillis() - start < GameListener.FRAME_TIME));
				break;
			}
			case 3:
				if (needsRedraw) {
					setRecordVisible(38, 0, true);
					setRecordVisible(38, 2, true);
				} else {
					setRecordVisible(38, 1, false);
					setRecordVisible(38, 0, false);
					setRecordVisible(38, 2, false);
				}
				// When loading is done, block 3 takes the full height of block 4, and label 8
				// blinks as the prompt.
				if (loadDone) {
					setRecordVisible(38, 8, shouldBlink());
					seekBlock(38, 4);
					int height = recordWidth;
					seekBlock(38, 3);
					recordWidth = height;
					writeBlockState(38, 3);
					renderScene(screenGraphics, 38, 0, 0);
					setRecordVisible(38, 8, true);
				} else {
					// Percent adds the loadWeights weights of finished groups and a share of the
					// current one. With weights 10 and 30 and 2 of 4 steps done in group 1, that
					// gives 10 + 2*30/4 = 25. The bar only reaches 100 if the weights add up to
					// 100.
					int steps = currentLoadIndex < loadWeights.length
							? loadStepCount[currentLoadIndex] : 0;
					int percent = steps > 0 ? (loadStepProgress[currentLoadIndex]
							* loadWeights[currentLoadIndex]) / steps : 0;
					for (int n = 0; n < currentLoadIndex; n++)
						percent += loadWeights[n];
					seekBlock(38, 4);
					// The height read from block 4 scales block 3. For example, 40 at 25% gives
					// 10.
					int height = (recordWidth * percent) / 100;
					seekBlock(38, 3);
					recordWidth = height;
					writeBlockState(38, 3);
					setLabel(38, 8, (new StringBuffer())
							.append(getString(456)).append(percent).append("%")
							.toString());
					renderScene(screenGraphics, 38, 0, 0);
				}
				break;
			case 1:
				loadingActive = false;
				setStateDone(38);
				loadWeights = null;
				loadStepCount = null;
				loadStepProgress = null;
				closeArchive();
				break;
			}
			break;
		case 4:
			switch (phase) {
			case 0:
				playSoundOnce(0, 1);
				drawScreenBackground(2);
				menuCursor = 0;
				needsRedraw = true;
				break;
			case 2: {
				int choice = handleInput(mainMenu);
				// Keys 5 and 18 both confirm. Key 19 backs out, and keys 1 and 2 make the menu
				// redraw.
				if (choice == 5 || choice == 18) {
					if (menuCursor == 0) {
						currentStage = 2;
						dragDistance = 0;
						difficulty = 3;
						difficultyTier = 3;
						costWeightIndex = 1;
						campaignLevel = 3;
						eventCol = 0;
						bottomPanelHeight = 0;
						confirmPending = false;
						autoPlay = false;
						startLoading(7, defaultLoadWeights, true);
					} else if (menuCursor == 1) {
						difficulty = 4;
						// Difficulty 4 is set before the save check, so it applies whether or not
						// a save is loaded.
						if (loadSlot(1, true))
							showDialog(7, 2, "Load saved game?");
						else
							changeScreen(6, true, true);
						menuSize = 5;
					} else if (menuCursor == 2) {
						changeScreen(14, true, true);
						menuSize = 4;
					} else if (menuCursor == 3)
						changeScreen(26, true, true);
					else if (menuCursor == 4) {
						showTitledMessage(1, 2, 49);
						dialogChoice = 1;
					} else {
						showTitledMessage(-1, 2, -1);
					}
				}
				if (choice == 1 || choice == 2)
					needsRedraw = true;
				break;
			}
			case 3:
				if (needsRedraw) {
					menuSize = 4;
					drawList(mainMenu, menuCursor, 24, 54, true);
					drawFooter();
				}
				break;
			}
			break;
		case 5:
			switch (phase) {
			case 0:
				System.out.println("--------- 0-100 ----------------");
				screenGraphics.setColor(0);
				fillCurrentRect(0, 0, 128, 128);
				benchFrames = 0;
				benchUnit = new GameEntity(13, 4, 4, 0);
				benchUnit.reset(true);
				benchStartTime = System.currentTimeMillis();
				break;
			case 2:
				if (benchFrames == 20) {
					benchStartTime -= System.currentTimeMillis();
					screenGraphics.setColor(0);
					fillCurrentRect(0, 0, 128, 128);
					screenGraphics.setColor(16777215);
					Font font = Font.getFont(0, 0, 0);
					screenGraphics.setFont(font);
					benchFrames = 0;
					benchStartTime = System.currentTimeMillis();
				} else {
					for (int n = 0; n < 200; n++)
						benchUnit.paint(screenGraphics, 200, 300, true);
				}
				benchFrames++;

				break;
			}
			break;
		case 6:
			updateMissionScreen(phase);
			break;
		case 7:
			updateMapScreen(phase);
			break;
		case 10:
			updateAboutScreen(phase);
			break;
		case 11:
			switch (phase) {
			case 0: {
				setRecordVisible(dialogScene, 3, true);
				setRecordVisible(dialogScene, 4, true);
				setLabel(dialogScene, 2, titleText);
				setAllDone();
				if (previousScreen != 11)
					titleX = -1;
				// Scene 0 lists its two choices from item 3, other scenes from item 9. dialogChoice,
				// which is 0 or 1, picks between them.
				int firstItem = dialogScene == 0 ? 3 : 9;
				selectCell(dialogScene, firstItem + dialogChoice, true);
				needsRedraw = true;
				break;
			}
			case 2: {
				int firstItem = dialogScene == 0 ? 3 : 9;
				if (justShown) {
					dialogChoice = 1;
					// When the dialog is refreshed, the first choice is highlighted in region 2 or
					// in the in-game dialog; otherwise the second one is.
					if (previousScreen == 2 || gameInProgress && currentScreen == 11 && previousScreen == 11)
						dialogChoice = 0;
					justShown = false;
					needsRedraw = true;
					selectCell(dialogScene, firstItem + dialogChoice, true);
				}
				int key = findPressedKey();
				if (key != -1) {
					if (key == 3) {
						dialogChoice = 0;
						needsRedraw = true;
						selectCell(dialogScene, firstItem + dialogChoice, true);
					} else if (key == 4) {
						dialogChoice = 1;
						needsRedraw = true;
						selectCell(dialogScene, firstItem + dialogChoice, true);
					} else if (key == 5 || key == 18) {
						handleDialogChoice(listTop, cursorY);
						playSfx(10, 1);
					}
					// Back on scene 32 with option 0 opens the pause menu and returns to the
					// dialog afterwards.
					if (pendingAction && cursorX == 32 && cursorY == 0) {
						optionsCursor = 11;
						changeScreen(13, true, true);
					} else if (cursorX == dialogScene) {
						if (pendingAction)
							resetItem(dialogScene, false);
						if (flagsChanged) {
							handleDialogChoice(listTop, cursorY);
							playSfx(10, 1);
						}
					}
				}
				break;
			}
			case 3:
				if (needsRedraw) {
					fillRectColor(0, 0, 128, 128, 993384);
					// The draw step forces any scene other than 0 or 27 to 0. From then on, input
					// also uses the changed dialogScene.
					if (dialogScene != 0 && dialogScene != 27)
						dialogScene = 0;
					setRecordVisible(dialogScene, 3, true);
					setRecordVisible(dialogScene, 4, true);
					renderScene(screenGraphics, dialogScene, 0, 0);
					drawFooter();
				}
				break;
			}
			break;
		case 12:
			switch (phase) {
			case 0:
				setAllDone();
				setLabel(5, 1, getString(352));
				setLabel(5, 2, messageText);
				drawScreenBackground(messageBackground);
				initItem(5, 2);
				break;
			case 1:
				messageText = null;
				break;
			case 2:
				if (pendingAction && cursorX == 5) {
					playSfx(10, 1);
					resetItem(5, false);
				}
				if (flagsChanged) {
					if (messageModal)
						startLoading(messageNextScreen, defaultLoadWeights, false);
					else
						changeScreen(messageNextScreen, true, messageNextReset);
				}
				break;
			case 3:
				fillRectColor(0, 0, 128, 128, 993384);
				drawFooter();
				break;
			}
			break;
		case 13:
			switch (phase) {
			case 0:
				// The return target is kept only when pausing from a screen that is not a menu,
				// message or dialog. That way, backing out of nested menus still returns to the
				// game.
				if (previousScreen != 14 && previousScreen != 12 && previousScreen != 11 && previousScreen != 26)
					optionsCursor = previousScreen;
				needsRedraw = true;
				menuCursor = 0;
				break;
			case 2: {
				int choice = handleInput(optionsMenu);
				if (choice != 5 && choice != 18) {
					if (choice == 19) {
						playSfx(10, 1);
						confirmPending = true;
						handleBack();
					}
				} else {
					playSfx(10, 1);
					confirmPending = true;
					dialogChoice = 1;
					switch (menuCursor) {
					case 0:
						stopAllSounds();
						handleBack();
						break;
					case 1:
						showTitledMessage(12, 0, 52);
						break;
					case 2:
						cycleSoundMode();
						break;
					case 3:
						changeScreen(26, false, true);
						break;
					case 4:
						showTitledMessage(8, 0, 40);
						break;
					case 5:
						showTitledMessage(10, 0, 49);
						break;
					}
				}
				if (choice != -1)
					needsRedraw = true;
				break;
			}
			case 3:
				if (needsRedraw) {
					fillRectColor(0, 0, 128, 128, 993384);
					drawList(optionsMenu, menuCursor, 24, 18, false);
					drawFooter();
				}
				break;
			}
			break;
		case 14:
			switch (phase) {
			case 0:
				menuCursor = 0;
				break;
			case 1:
				menuCursor = 0;
				break;
			case 2: {
				int choice = handleInput(settingsMenu);
				if (choice == 19) {
					if (gameInProgress)
						changeScreen(13, true, true);
					else
						changeScreen(4, true, true);
				} else if (choice == 5 || choice == 18) {
					if (menuCursor == 2) {
						dialogChoice = 1;
						showTitledMessage(2, 0, 42);
					} else if (menuCursor == 0)
						cycleSoundMode();
					else if (menuCursor == 1)
						changeScreen(10, true, true);
				}
				break;
			}
			case 3:
				drawList(settingsMenu, menuCursor, 24, 60, false);
				drawFooter();
				break;
			}
			break;
		case 18:
			switch (phase) {
			case 0:
				setAllDone();
				drawScreenBackground(1);
				if (attackType == 1) {
					if (currentStage == 1) {
						// Winning on stage 1 steps the difficulty up, jumping from 6 to 10. It is
						// capped at 13, and hitting the cap sets lastPage. For example, 6
						// becomes 10, and 13 becomes 14, which is then held at 13.
						if (++difficulty == 7) {
							difficulty = 10;
						}
						if (difficulty > 13) {
							difficulty = 13;
							lastPage = true;
						}
					} else
						difficulty = settings[1];
					settings[1] = (byte) difficulty;
					saveRecord();
				}
				playSoundOnce(attackType == 1 ? 1 : 2, 1);
				break;
			case 1:
				updateMapScreen(1);
				break;
			case 2:
				if (isKeyPressed(5)) {
					if (lastPage)
						changeScreen(10, true, true);
					else
						startLoading(6, defaultLoadWeights, false);
				}
				break;
			case 3: {
				int textId = 1689;
				if (attackType == 2)
					textId = 1690;
				fillRectColor(0, 60, 128, 15, 3436016);
				// The result text shows for 4 of every 10 frames. The key hint shows for 3 of
				// every 5 periods of 256 ticks.
				if (frameCount % 10 > 5)
					fonts[0].drawString(screenGraphics, getString(textId), 64, 64, 17);
				if ((animTick >> 8) % 5 > 1)
					drawLabel(getString(31), 64, 107, 118, 20);
			}
				break;
			}
			break;
		case 16:
			updateCityScreen(phase);
			break;
		case 17:
			updateProductionScreen(phase);
			break;
		case 19:
			chooseResearch(phase);
			break;
		case 21:
			updateJournalScreen(phase);
			break;
		case 26:
			switch (phase) {
			case 0:
				needsRedraw = true;
				setAllDone();
				menuCursor = 0;
				break;
			case 2: {
				int choice = handleInput(menuTitles);
				if (choice == 19) {
					playSfx(10, 1);
					if (gameInProgress)
						changeScreen(13, true, true);
					else
						changeScreen(4, true, true);
				} else if (choice == 5 || choice == 18) {
					playSfx(10, 1);
					changeScreen(27, false, true);
				}
				if (choice != -1)
					needsRedraw = true;
				break;
			}
			case 3:
				if (needsRedraw) {
					objects[31].drawFrame(screenGraphics, 6, 0, 0, 0);
					fonts[0].drawString(screenGraphics, getString(4), 64, 3, 17);
					drawList(menuTitles, menuCursor, 24, 20, false);
					drawFooter();
				}
				break;
			case 1:
				menuCursor = 0;
				break;
			}
			break;
		case 27:
			switch (phase) {
			case 0:
				columnIndex = 0;
				labelLine = 0;
				if (menuCursor == 0)
					currentMenu = worldMenu;
				else if (menuCursor == 1)
					currentMenu = chapterMenu;
				else if (menuCursor == 2)
					currentMenu = shopMenu;
				else if (menuCursor == 3)
					currentMenu = tutorialMenu;
				else if (menuCursor == 4)
					currentMenu = statsMenu;
				else if (menuCursor == 5)
					currentMenu = ranksMenu;
				loadLabels();
				needsRedraw = true;
				break;
			case 1:
				menuCursor = 0;
				break;
			case 2: {
				int key = findPressedKey();
				if (key == 1) {
					if (columnIndex > 0) {
						columnIndex--;
						loadLabels();
					}
				} else if (key == 2) {
					// Column stays within currentMenu, and labelLine stays below labelLines, so
					// both arrow sprites disappear at the ends.
					if (columnIndex < currentMenu.length - 1) {
						columnIndex++;
						loadLabels();
					}
				} else if (key == 3) {
					if (labelLine > 0)
						labelLine--;
				} else if (key == 4) {
					if (labelLine < labelLines - 1)
						labelLine++;
				} else if (key == 19) {
					playSfx(10, 1);
					changeScreen(26, false, true);
				}
				if (key != -1)
					needsRedraw = true;
				break;
			}
			case 3:
				if (needsRedraw) {
					objects[31].drawFrame(screenGraphics, 6, 0, 0, 0);
					fonts[0].drawString(screenGraphics, getString(menuTitles[menuCursor]),
							64, 3, 17);
					if (columnIndex > 0)
						objects[0].drawFrame(screenGraphics, 48, 64, 22, 0);
					if (columnIndex < currentMenu.length - 1)
						objects[0].drawFrame(screenGraphics, 49, 64, 38, 0);
					fonts[0].drawString(screenGraphics,
							getString(currentMenu[columnIndex]), 64, 27, 17);
					// The body text is the string id that follows each title id. Pages advance in
					// steps of 5 lines.
					fonts[0].drawWrapped(screenGraphics, getString(currentMenu[columnIndex] + 1), labelLineBreaks, 64, 76,
							5 * labelLine, 5, 3);
					if (labelLine > 0)
						objects[0].drawFrame(screenGraphics, 50, 49, 113, 0);
					if (labelLine < labelLines - 1)
						objects[0].drawFrame(screenGraphics, 51, 79, 113, 0);
					fonts[0]
							.drawString(screenGraphics,
									(new StringBuffer()).append(labelLine + 1)
											.append("/").append(labelLines)
											.toString(), 64, 116, 17);
					objects[0].drawFrame(screenGraphics, 4, 110, 128, 0);
				}
				break;
			}
			break;
		default:
			break;
		}
		switch (phase) {
		case 2:
			// Triggers run only in game and outside the pause menu.
			if (gameInProgress && currentScreen != 13 && triggersEnabled) {
				runTriggers();
				triggersEnabled = true;
			}
			lastPeaceNation = -1;
			if (hasQueuedInput) {
				// A queued sound plays once: resetting queuedSoundId to -1 makes the range check fail
				// until a new sound is queued.
				if (queuedSoundId >= 0 && queuedSoundId < soundSlotCount) {
					playSound(queuedSoundId, soundVolume);
					queuedSoundId = -1;
				}
				if (gameInProgress) {
					int result = getLowBits(32);
					// A result of 4 saves the flags and pauses. The return skips the rest of this
					// update.
					if (result == 4) {
						saveFlags();
						changeScreen(13, false, true);
						return;
					}
				}
			}
			break;
		case 3:
			// The full-screen repaint is a one-shot that clears its own request.
			if (statusBarDirty) {
				drawStatusBar(screenGraphics);
				statusBarDirty = false;
			}
			// The overlay items are drawn last, except on the pause and main menus.
			if (currentScreen != 13 && currentScreen != 4)
				drawItems(screenGraphics, true);
			break;
		}
	}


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
    private static boolean hasId(int id) {
        for (int i = 0; i < GameState.activeIds.length; ++i) {
            if (Math.abs(GameState.activeIds[i]) != id) continue;
            return true;
        }
        return false;
    }

    /**
     * The fields are set before changeScreen so state 3 sees them.
     */
    private static void startLoading(int targetScreen, byte[] loadWeights, boolean waitForKey) {
        GameState.waitForKeyAfterLoad = waitForKey;
        GameState.loadWeights = loadWeights;
        GameState.countdown = targetScreen;
        GameState.changeScreen(3, true, true);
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
            if (GameState.currentStage == 1) {
                textId = 354;
            }
            label = GameState.getString(textId);
            if (GameState.currentStage == 1) {
                label = label + " " + (GameState.campaignLevel + 1);
            }
        }
        GameState.setRecordVisible(38, 1, label != null);
        GameState.setRecordVisible(38, 2, label != null);
        GameState.setLabel(38, 2, label == null ? "" : label);
    }

    /**
     * The path's text after its first character is the table row, so "/6" addresses row 6; a
     * non-numeric path throws NumberFormatException.
     */
    private static void requestSlot(String path, int slot, int flags, int data) {
        int row = Integer.parseInt(path.substring(1));
        int cellFlags = GameState.getCellFlags(row, slot);
        // A request already pending is never overwritten, so the first caller's flags and data win
        // and loadStepCount is not counted twice.
        if ((cellFlags & 1) != 0) {
            return;
        }
        // A slot that is already loaded keeps its state; only a pending release is cancelled, and
        // the count is not incremented.
        if ((cellFlags & 4) != 0) {
            GameState.resourceSlots[row][slot] = cellFlags & ~2;
            return;
        }
        // With flags 12 the stored state is 13 (request, loaded and 8 all set), and data -1 is
        // kept as 0xFFFF in the high 16 bits, which makes the whole int negative; readers must
        // mask after shifting, as allocateSlot does.
        GameState.resourceSlots[row][slot] = (flags | 1) & 0xFFF | (data & 0xFFFF) << 16;
        GameState.loadStepCount[row]++;
    }

    private static int getCellFlags(int row, int slot) {
        return GameState.resourceSlots[row][slot] & 0xFFF;
    }

    /**
     * Replaces only the low 12 flag bits and keeps the rest, returning the new whole value.
     */
    private static int setCellFlags(int row, int slot, int flags) {
        return GameState.resourceSlots[row][slot] = GameState.resourceSlots[row][slot] & ~0xFFF | flags & 0xFFF;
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
        GameState.resourceSlots[row][slot] &= ~1;
        GameState.resourceSlots[row][slot] |= 4;
    }

    /**
     * Creates only the first slot with a pending request and returns its index, or -1 when none is
     * pending, so callers repeat the call until -1.
     */
    private static int allocateSlot(String path, Terrain[] slots) {
        int row = GameState.rowIndex(path);
        for (int i = 0; i < GameState.resourceSlots[row].length; ++i) {
            int flags = GameState.getCellFlags(row, i);
            if ((flags & 1) == 0) continue;
            GameState.createSlot(row, slots, i, flags, GameState.resourceSlots[row][i] >> 16 & 0xFFFF);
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
        slots[slot].load(GameState.readRecordBytes(slot), 0);
        GameState.markLoaded(row, slot);
    }

    /**
     * The loop ends only once blockPos reaches the record end, so every pass must advance blockPos.
     */
    private static void requestSceneSprites(int index) {
        int end = GameState.seekScene(index);
        int entry = 0;
        while (GameState.blockPos < end) {
            GameState.readHeader(entry);
            GameState.readState(GameState.recordType);
            switch (GameState.recordType) {
                case 0: 
                case 12: {
                    GameState.requestSlot("/4", GameState.recordSprite, 12, -1);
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
        for (int i = 0; i < GameState.resourceSlots[row].length && i < slots.length; ++i) {
            int flags = GameState.getCellFlags(row, i);
            if ((flags & 2) == 0) continue;
            GameState.setCellFlags(row, i, flags & ~4);
            GameState.disposeSpriteSlot(slots, i, animatorArray);
        }
    }

    /**
     * Animators using this sprite are nulled before dispose, so none keeps drawing a disposed
     * sprite. The match is by reference, and an empty slot is left unchanged.
     */
    private static void disposeSpriteSlot(Terrain[] slots, int slot, Animator[] animatorArray) {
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
        GameState.pendingUnits.clear();
        GameState.defenseType = 0;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            GameState.mapWidthCells = dataInputStream.readUnsignedByte();
            // mapHeightCells is assigned inside the expression, so the array is [height][width] and
            // tiles are read row by row. Both sizes come from one unsigned byte, so each is at
            // most 255.
            GameState.tiles = new Tile[GameState.mapHeightCells = dataInputStream.readUnsignedByte()][GameState.mapWidthCells];
            for (int row = 0; row < GameState.mapHeightCells; ++row) {
                for (int col = 0; col < GameState.mapWidthCells; ++col) {
                    int tileType = dataInputStream.readUnsignedShort();
                    Tile tile = GameState.findCellById(tileType);
                    tile.col = row;
                    tile.row = col;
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
                // An attribute 8 of zero is filled from attribute 9; loadUnitTemplates copies 9 into 8
                // unconditionally.
                if (entity.getAttribute(8) == 0) {
                    entity.setAttribute(8, entity.getAttribute(9));
                }
                GameState.pendingUnits.add(entity);
                GameState.requestSlot("/6", unitType, 12, -1);
                GameState.addQueued(entity.getAttribute(0));
            }
            int exploredCount = dataInputStream.readUnsignedShort();
            int i = 0;
            while (i < exploredCount) {
                int first = dataInputStream.readUnsignedByte();
                int second = dataInputStream.readUnsignedByte();
                Tile tile = GameState.getCell(first, second);
                tile.explored = true;
                ++i;
            }
            int triggerCount = dataInputStream.readUnsignedShort();
            GameState.tileData = new short[triggerCount][];
            int index = 0;
            while (index < triggerCount) {
                // Each trigger becomes one short array: [conditionKind, conditionCount, (key,
                // value) per condition, actionKind, actionCount, (key, value) per action]. The
                // stored length must be at least 4 + 2 * (conditionCount + actionCount); a shorter
                // or negative length throws and ends loading.
                int length = dataInputStream.readByte();
                GameState.tileData[index] = new short[length];
                byte conditionKind = dataInputStream.readByte();
                byte conditionCount = dataInputStream.readByte();
                int pos = 0;
                GameState.tileData[index][pos++] = conditionKind;
                GameState.tileData[index][pos++] = conditionCount;
                int j = 0;
                while (j < conditionCount) {
                    GameState.tileData[index][pos++] = dataInputStream.readByte();
                    GameState.tileData[index][pos++] = dataInputStream.readShort();
                    ++j;
                }
                byte actionKind = dataInputStream.readByte();
                byte actionCount = dataInputStream.readByte();
                GameState.tileData[index][pos++] = actionKind;
                // actionStart points at the action count slot, which is the base readTriggerParam
                // is given.
                int actionStart = pos;
                GameState.tileData[index][pos++] = actionCount;
                int k = 0;
                while (k < actionCount) {
                    GameState.tileData[index][pos++] = dataInputStream.readByte();
                    GameState.tileData[index][pos++] = dataInputStream.readShort();
                    ++k;
                }
                if (actionKind == 3) {
                    int param = GameState.readTriggerParam(16, index, actionStart);
                    if (param == 0) {
                        ++GameState.defenseType;
                    }
                } else if (actionKind == 6) {
                    int param = GameState.readTriggerParam(2, index, actionStart);
                    GameState.addQueued(param);
                }
                ++index;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static final void loadUnitTemplates(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            GameState.unitTemplates.clear();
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
                GameState.unitTemplates.add(entity);
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static final void loadTileTypes(byte[] data) {
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try {
            int count = dataInputStream.readUnsignedShort();
            GameState.tileRow = new Tile[count];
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
                tile.col = 0;
                tile.row = 0;
                tile.moveCost = moveCost;
                tile.bonusFood = bonusFood;
                tile.bonusProduction = bonusProduction;
                tile.bonusTrade = bonusTrade;
                tile.category = category;
                tile.overlayId = overlayId;
                tile.spriteId = spriteId;
                tile.passable = passable;
                tile.id = id;
                GameState.tileRow[i] = tile;
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static final int getCurrentWeight() {
        return GameState.costWeights[GameState.costWeightIndex];
    }

    private static final void updateTiles() {
        // The first pass clears every tile's unit list before any unit is placed; running the
        // passes in the other order would lose the units just added.
        for (int row = 0; row < GameState.mapHeightCells; ++row) {
            for (int col = 0; col < GameState.mapWidthCells; ++col) {
                if (GameState.tiles[row][col] == null) continue;
                Tile tile = GameState.tiles[row][col];
                tile.units.clear();
                if (!GameState.isBorderCell(row, col)) continue;
                tile.moveCost = -1;
                tile.blockState = 1;
            }
        }
        for (int i = 0; i < GameState.pendingUnits.size; ++i) {
            GameEntity entity = (GameEntity)GameState.pendingUnits.items[i];
            entity.reset(!GameState.resumingSave);
            Tile tile = GameState.getCell(entity.col, entity.row);
            tile.addUnit(entity);
            // A visible unit of kind 1 marks its tile 2 and skips the mark-3 check, so 2 takes
            // priority over 3 for that unit.
            if (entity.kind == 1 && GameState.isPlayerUnit(entity)) {
                GameState.markRegion(entity.col, entity.row, 2);
                continue;
            }
            if (!entity.isCity() || !GameState.isPlayerUnit(entity)) continue;
            GameState.markRegion(entity.col, entity.row, 3);
        }
    }

    private static boolean hitTest(short[] rect) {
        // The comparisons are strict, so edges do not count; rect {10, 20, 30, 40} accepts x 11 to
        // 39 and y 21 to 59.
        if (GameState.panelX > rect[0] && GameState.panelX < rect[0] + rect[2] && GameState.panelY > rect[1] && GameState.panelY < rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    /**
     * Pairs with restoreClip to restore the clip saved here.
     */
    private static void captureClip() {
        savedClipX = screenGraphics.getClipX();
        savedClipY = screenGraphics.getClipY();
        savedClipWidth = screenGraphics.getClipWidth();
        savedClipHeight = screenGraphics.getClipHeight();
    }

    private static void restoreClip() {
        GameState.setGraphicsClip(screenGraphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Resources already held in frameData are not read again; only null entries are loaded from
     * "/5".
     */
    private static void loadResources() {
        GameState.resetAll();
        GameState.sceneSprites = GameState.objects;
        GameState.sceneFonts = GameState.fonts;
        // 43 resources; sceneOrigins holds two shorts for each.
        int resourceCount = 43;
        if (GameState.frameData == null) {
            GameState.frameData = new byte[resourceCount][];
            GameState.sceneOrigins = new short[resourceCount * 2];
            GameState.textBuffer = new byte[resourceCount];
            GameState.recordCounts = new int[resourceCount];
        }
        if (GameState.iconAnimators == null) {
            GameState.iconAnimators = new Animator[11];
            for (int i = 0; i < 11; ++i) {
                GameState.iconAnimators[i] = new Animator();
            }
        }
        if (GameState.animSlotKeys == null) {
            // -1 marks an animator that is not assigned.
            GameState.animSlotKeys = new int[11];
            for (int i = 0; i < 11; ++i) {
                GameState.animSlotKeys[i] = -1;
            }
        }
        GameState.frameOffsets = new short[resourceCount][];
        GameState.storedRecordFlags = new byte[resourceCount][];
        GameState.openArchive("/5");
        int index = 0;
        while (index < resourceCount) {
            if (GameState.frameData[index] == null) {
                GameState.frameData[index] = GameState.readRecordBytes(index);
                GameState.applyScene(index);
                int end = GameState.seekScene(index);
                int offsetPos = 0;
                if (Terrain.offsetBuffer == null) {
                    // A resource can have at most 1280 entries, the size of this shared offset
                    // buffer.
                    Terrain.offsetBuffer = new short[1280];
                }
                int entry = 0;
                // Record each entry's start offset while counting the entries of this resource.
                while (GameState.blockPos < end) {
                    Terrain.offsetBuffer[offsetPos++] = (short)GameState.blockPos;
                    GameState.readHeader(entry);
                    GameState.readState(GameState.recordType);
                    GameState.recordCounts[index]++;
                    ++entry;
                }
                GameState.recordLabels[index] = new String[GameState.recordCounts[index]];
                GameState.frameOffsets[index] = new short[GameState.recordCounts[index]];
                GameState.storedRecordFlags[index] = new byte[GameState.recordCounts[index]];
                for (int i = 0; i < GameState.recordCounts[index]; ++i) {
                    GameState.frameOffsets[index][i] = Terrain.offsetBuffer[i];
                    GameState.seekBlock(index, i);
                    GameState.storedRecordFlags[index][i] = (byte)GameState.recordFlags;
                }
            }
            ++index;
        }
        GameState.closeArchive();
        try {
            GameState.openArchive("/1");
            GameState.readObject(1);
            GameState.sqrtTable = (int[])GameState.readObject(0);
            GameState.closeArchive();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        GameState.loadStrings("/7", 0);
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
        GameState.createSlot(row, GameState.fonts, 0, 12, -1);
        GameState.fonts[0].setWidths((short[])GameState.readObject(1));
        GameState.closeArchive();
        GameState.openArchive("/9");
        GameState.happinessTable = (short[])GameState.readObject(14);
        GameState.upkeepTable = (short[])GameState.readObject(0);
        GameState.researchBaseCosts = (short[])GameState.readObject(1);
        GameState.techTree = (byte[][])GameState.readObject(2);
        GameState.readObject(10);
        GameState.menuValues = (int[])GameState.readObject(11);
        GameState.levelTable = (byte[])GameState.readObject(12);
        GameState.readObject(9);
        GameState.costWeights = (short[])GameState.readObject(13);
        GameState.readObject(3);
        GameState.readObject(4);
        GameState.readObject(6);
        GameState.defaultTileRequirements = (byte[])GameState.readObject(8);
        // tileRequirements is sized to match defaultTileRequirements so both can be indexed alike.
        GameState.tileRequirements = new byte[GameState.defaultTileRequirements.length];
        GameState.closeArchive();
        GameState.openArchive("/4");
        GameState.createSlot(GameState.rowIndex("/4"), GameState.objects, 31, 12, -1);
        GameState.createSlot(GameState.rowIndex("/4"), GameState.objects, 15, 12, -1);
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
        short[] lines = fonts[0].wrapText(text, 118, false);
        // Anchor 17 is HCENTER | TOP in MIDP Graphics, so text is centred on x 64 and wrapped at
        // 118.
        fonts[0].drawWrapped(screenGraphics, text, lines, 64, y, 0, -1, 17);
    }

    private static int handleInput(int[] items) {
        int key;
        if ((key = GameState.findPressedKey()) == 5 || key == 18 || key == 19) {
            GameState.playSfx(10, 1);
        } else if (key == 1) {
            menuCursor--;
            // Skips item 2 of screen 14 in step with drawListPaged, which hides that item while
            // settings[1] is 4 or less.
            if (currentScreen == 14 && menuCursor == 2 && GameState.settings[1] <= 4) {
                menuCursor--;
            }
            // The cursor stays within 0 to items.length - 1, and menuTop follows it so the
            // cursor stays inside the menuSize window.
            if (menuCursor < 0) {
                menuCursor = 0;
                menuTop = 0;
            } else if (menuCursor < menuTop) {
                menuTop--;
            }
        } else if (key == 2) {
            menuCursor++;
            if (currentScreen == 14 && menuCursor == 2 && GameState.settings[1] <= 4) {
                menuCursor--;
            }
            // With an empty list, moving forward raises the cursor to 1 and this brings it back to
            // 0.
            if (menuCursor >= items.length) {
                menuCursor--;
            } else if (menuCursor >= menuTop + menuSize) {
                menuTop++;
            }
        }
        return key;
    }

    private static void drawList(int[] items, int selected, int x, int y, boolean paged) {
        GameState.drawListPaged(items, selected, 24, y, 16, paged);
    }

    /**
     * In paged mode menuTop + menuSize must not exceed items.length, since every index up
     * to end is read from items.
     */
    private static void drawListPaged(int[] items, int selected, int x, int y, int rowHeight, boolean paged) {
        int offset = 0;
        // Unpaged lists show every item and reset scrolling; paged lists draw sprite 48 above when
        // scrolled and sprite 49 below when more items follow.
        if (!paged) {
            menuSize = items.length;
            menuTop = 0;
        } else if (menuTop > 0) {
            objects[0].drawFrame(screenGraphics, 48, 64, y - 5, 0);
        }
        int end = menuTop + menuSize;
        for (int i = menuTop; i < end; ++i) {
            // Item 2 of screen 14 is hidden while settings[1] is 4 or less.
            if (currentScreen == 14 && i == 2 && GameState.settings[1] <= 4) continue;
            if (i == selected) {
                GameState.drawFrame(x, y + offset, 80, 12, 4021340);
            } else {
                GameState.drawFrame(x, y + offset, 80, 12, 0);
            }
            if (currentScreen == 6) {
                fonts[0].drawString(screenGraphics, GameState.getString(items[i]) + " " + (i + 1), 64, y + 2 + offset, 17);
                // A limit of 0 or less counts as 4. Sprite 52 is drawn when 4 + menuItemIds[i]
                // exceeds the limit; for example limit 5 and menuItemIds[i] 2 give 6 > 5.
                int limit = GameState.settings[1];
                if (limit <= 0) {
                    limit = 4;
                }
                if (4 + menuItemIds[i] > limit) {
                    objects[0].drawFrame(screenGraphics, 52, 96, y + 2 + offset, 0);
                }
            } else if (currentScreen == 14 && i == 0 || currentScreen == 13 && i == 2) {
                String label = GameState.getString(14) + " ";
                if (GameState.dialogId == 2) {
                    label = label + GameState.getString(15);
                } else if (GameState.dialogId == 1) {
                    label = label + GameState.getString(16);
                } else {
                    label = label + GameState.getString(21);
                }
                fonts[0].drawString(screenGraphics, label, 64, y + 2 + offset, 17);
            } else {
                fonts[0].drawString(screenGraphics, GameState.getString(items[i]), 64, y + 2 + offset, 17);
            }
            offset += rowHeight;
        }
        if (paged && end < items.length) {
            objects[0].drawFrame(screenGraphics, 49, 64, y + offset, 0);
        }
    }

    private static void drawFrame(int x, int y, int width, int height, int color) {
        // The two rectangles in this colour reach one pixel beyond the 80 by 12 fill, left and
        // right in one case and above and below in the other, leaving the corners unpainted.
        screenGraphics.setColor(6723993);
        GameState.fillCurrentRect(x - 1, y, 82, 12);
        GameState.fillCurrentRect(x, y - 1, 80, 14);
        screenGraphics.setColor(color);
        GameState.fillCurrentRect(x, y, 80, 12);
    }


    // phase 0 initialises, 1 resets the cursor, 2 handles input, any other value draws
    private static void updateMissionScreen(int phase)
    {
        switch (phase) {
        case 0:
            costWeightIndex = 1;
            difficulty = 4;
            needsRedraw = true;
           
            // A settings[1] of 0 or less counts as 4, so 6 gives 2, which the loop turns into the
            // index of the menuItemIds entry equal to it.
            menuCursor = (settings[1] > 0 ? settings[1] : 4) - 4;
            for(int i = 0; i < menuItemIds.length; i++) {
                if(menuItemIds[i] == menuCursor)
                    menuCursor = i;
            }
            break;
        case 1:
            menuCursor = 0;
            break;
        case 2:
            int nextKey = 0;
            if((nextKey = handleInput(menuTextIds)) == 19)
                startLoading(4, defaultLoadWeights, false);
            
            else if(nextKey == 5 || nextKey == 18) {
                currentStage = 1;
                difficulty = 4 + menuItemIds[menuCursor];
                // An entry opens only if 4 plus its menuItemIds value is at most settings[1], or 4
                // when unset; e.g. value 3 needs settings[1] of 7.
                if(difficulty <= (settings[1] > 0 ? settings[1] : 4)) {
                	startLoading(7, defaultLoadWeights, true);
                    campaignLevel = menuCursor;
                    eventCol = 0;
                }
            }
            // Keys 1 and 2 set the flag so the next draw call repaints.
            if(nextKey == 1 || nextKey == 2)
                needsRedraw = true;
             
            break;
        default:
            if(needsRedraw) {
                fillRectColor(0, 0, 128, 128, 993384);
                drawList(menuTextIds, menuCursor, 24, 10, false);
                if(menuItemIds[menuCursor] + 4 <= settings[1])
                    objects[0].drawFrame(screenGraphics, 0, 0, 128, 0);
                objects[0].drawFrame(screenGraphics, 4, 110, 128, 0);
                
            }
            
        }
    }

  /**
   * Runs one of four steps. Case 0 enters the game screen, case 3 paints it, case 2 runs one tick
   * of input, camera and AI, and case 1 releases per-game data. Other values do nothing.
   */
  private static void updateMapScreen(int phase)
  {
    switch (phase)
    {
    case 0: 
      // Full setup runs only while gameInProgress is false, and case 1 clears it. With gameInProgress set,
      // entering only restores flags, re-shows the first message item and handles id 21.
      if (!gameInProgress)
      {
        setAllDone();
        
        researchCount = 0;
        
        lastMenuIndex = -1;
        
        attackType = 0;
        
        int terrain = getCell(0, 0).kind;
        loadCounter = mapSprites[terrain].getFrameWidth(0);
        // Rows step by three quarters of the icon height of the terrain at cell 0,0, e.g. a 32 px
        // icon gives loadLimit 24.
        loadLimit = (mapSprites[terrain].getFrameHeight(0) * 3 / 4);
        
        // Row 0 has 6 slots and rows 1 and 2 have 3 each. Every slot starts at -1.
        menuChoices[0] = new int[6];
        menuChoices[1] = new int[3];
        menuChoices[2] = new int[3];
        for (int j = 0; j < 3; j++) {
          for (int k = 0; k < menuChoices[j].length; k++) {
            menuChoices[j][k] = -1;
          }
        }
        resourceStock = new byte[27][11];
        
        rebuildResourceCounts();
        
        animators[2] = new Animator();
        animators[2].setSprite(objects[6]);
        animators[2].play(0, -1);
        

        initItem(14, 2);
        initItem(32, 2);
        initItem(34, 2);
        initItem(41, 2);
        initItem(36, 2);
        
        // With resumingSave false a new game is set up. When it is set, map and units are kept and
        // only selection, unit animations and event timers are rebuilt. resumingSave is cleared
        // below either way.
        if (!resumingSave)
        {
          int mode = difficulty;
          
          iconShown = true;
          
          hasPendingIcon = false;
          
          selectedIndex = 10;
          fillFlags(true);
          switch (mode)
          {
          case 4: 
            fillFlags(false);
            
            lastMove = -2;
            break;
          case 5: 
            fillFlags(false);
            break;
          case 6: 
          case 8: 
          case 9: 
            hasPendingIcon = false;
            break;
          default: 
            fillFlags(true);
            break;
          }
          unitCount = -1;
          fileNames = new String[10];
          messagePanels = new byte[10];
          messageExtras = new byte[10];
          messageKinds = new byte[10];
          messageValues = new short[10];
          messageStyles = new byte[10];
          

          lastMove = -1;
          // Every tech is in play: updateTechStates offers a tech only once its flag is set.
          for (int j = 0; j < techEnabled.length; j++) {
            techEnabled[j] = true;
          }
          // Both techStates rows hold 43 entries and are cleared together. Each grant below is
          // made for both the true and false side, so the two rows start equal.
          for (int j = 0; j < 43; j++)
          {
            techStates[0][j] = 0;
            techStates[1][j] = 0;
          }
          setResearched(0, true, false);
          setResearched(0, false, false);
          if ((difficultyTier == 3) || (difficultyTier == 4))
          {
            setResearched(20, true, false);
            setResearched(20, false, false);
          }
          if (difficulty == 6)
          {
            setResearched(9, true, false);
            setResearched(9, false, false);
          }
          // tileRequirements is refilled from defaultTileRequirements for each new game. It must be at least
          // defaultTileRequirements.length long or arraycopy throws.
          System.arraycopy(defaultTileRequirements, 0, tileRequirements, 0, defaultTileRequirements.length);
          

          // Tiles whose requiredTech is not yet researched are recorded and replaced by a blank template
          for (int row = 0; row < mapHeightCells; row++) {
            for (int col = 0; col < mapWidthCells; col++)
            {
              Tile cell = tiles[row][col];
              if (canEnterCell(cell, true))
              {
                byte requiredTech;
                // A negative requiredTech byte leaves the cell as it is. The stored entry keeps value,
                // row and column of the replaced tile. If no template of the same kind has index
                // -1, replacement stays null and null is stored in the cell.
                if (((requiredTech = tileRequirements[cell.index]) >= 0) && 
                  (!isResearched(requiredTech, true)))
                {
                  int[] entry = new int[3];
                  entry[0] = cell.value;
                  entry[1] = row;
                  entry[2] = col;
                  replacedTiles.add(entry);
                  
                  Tile replacement = null;
                  for (int t = 0; t < tileRow.length; t++)
                  {
                    Tile template = tileRow[t];
                    if ((cell.kind == template.kind) && (template.index == -1))
                    {
                      replacement = template.copy();
                      break;
                    }
                  }
                  setCell(row, col, replacement);
                }
              }
            }
          }
          for (int k = 0; k < 2; k++)
          {
            for (int m = 0; m < 14; m++) {
              blockedUnitTypes[k][m] = false;
            }
            for (int m = 0; m < 25; m++) {
              blockedBuildings[k][m] = false;
            }
          }
          // Drains the queue until nextQueued returns 0, which leaves activeNation at 0. The tick
          // takes touch input only when activeNation is 0, so a new game always starts with nation
          // 0 acting.
          while ((activeNation = nextQueued()) != 0) {}
          
          cancelled = false;
          
          lastMessageValue = -1;
          
          hasSecondary = true;
          
          inPhaseTwo = false;
          

          argBuffer = new byte[8];
          cityPopulation = new short[27];
          aiScriptCountdown = new byte[27];
          cityOwners = new byte[7];
          // Only cityPopulation[4] starts at 1.
          for (int i = 0; i < cityPopulation.length; i++) {
            if (i == 4) cityPopulation[i] = 1; else {
              cityPopulation[i] = 0;
            }
          }
          // The style text at AI step 0 names values 0 to 3 and labels any other value undefined.
          for (int i = 0; i < cityOwners.length; i++) {
            cityOwners[i] = ((byte)randomRange(0, 4));
          }
          setAiPhase(0, 0);
          
          researchState = 0;
          
          turnPhase = 1;
          
          warDeclarations = 0;
          
          updateTiles();
          
          historyUnseen = true;
          
          history = new short[2][20];
          
          mapColumns = 0;
          mapRows = 0;
          
          scoreTotal = 0;
          
          gold = 100;
          
          initPhase = 0;
          bonusBase = 0;
          
          canEndTurn = true;
          
          lastPeaceNation = -1;
          
          for (int i = 0; i < movableUnitTypes.length; i++) {
            movableUnitTypes[i] = true;
          }
          focusNextUnit(true, false);
          
          // updateEconomy runs again after every city recalculates its stats, so the second result
          // reflects the new values.
          updateEconomy();
          for (int i = 0; i < pendingUnits.size; i++)
          {
            GameEntity unit;
            if ((unit = (GameEntity)pendingUnits.items[i]).isCity())
            {
              unit.recalculateStats();
            }
          }
          updateEconomy();
          
          for (int e = 0; e < recordCounts[36]; e++) {
            setRecordVisible(36, e, false);
          }
        }
        else
        {
          flagsChanged = true;
          
          restoreFlags();
          
          updateTiles();
          for (int i = 0; i < pendingUnits.size; i++)
          {
            GameEntity unit;
            if ((unit = (GameEntity)pendingUnits.items[i]).highlighted)
            {
              endSelection();
              
              selectUnit(unit);
              showUnitActions();
            }
            if (unit.kind == 1) unit.replayAnim();
          }
          // Only timers above 0 are restarted.
          for (int slot = 0; slot < effectTypes.length; slot++) {
            if (effectTypes[slot] > 0)
            {
              spawnEffect(slot, effectTypes[slot]);
            }
          }
        }
        GameEntity.paintDepth = 1;
        updateScrollBounds();
        
        updateStatus(true);
        
        gameInProgress = true;
        suspended = false;
        resumingSave = false;
        
        activate(22, false);
      }
      else
      {
        restoreFlags();
        if (hasMessages())
        {
          byte panel = messagePanels[0];
          initItem(panel, 2);
        }
        if (hasId(21))
        {
          deactivate(21);
          showUnitActions();
        }
      }
      statusBarDirty = true;
      repaintMap(true);
      flagsChanged = true;
      
      pointerWidth = objects[36].getFrameWidth(0);
      pointerHeight = objects[36].getFrameHeight(0);
      
      GameEntity.paintDepth = 1;
      
      return;
    case 3: 
      Graphics g = screenGraphics;
      
      captureClip();
      
      isPendingReset(26);
      isPendingReset(30);
      if (currentScreen == 7)
      {
        if ((bottomPanelHeight > 0) && (!animating)) {
          // On screen 7 the top 11 rows are left out, and 117 is what remains of the 128 px
          // screen. While bottomPanelHeight is set and nothing animates, 43 px plus bottomPanelHeight are also
          // cut, e.g. bottomPanelHeight 20 gives height 54.
          setClipRect(0, 11, 128, 117 - bottomPanelHeight - 43);
        } else {
          hudOffset = 0;
          // With paintDepth at 0 or below, the bottom 26 px are left out of the clip, giving
          // height 91. Otherwise the animating flag is cleared here.
          if (GameEntity.paintDepth <= 0) hudOffset = 26; else animating = false;
          setClipRect(0, 11, 128, 117 - hudOffset);
        }
      }
      else if (bottomPanelHeight > 0) {
        setClipRect(0, 0, 128, 128 - bottomPanelHeight);
      } else {
        setClipRect(0, 0, 128, 128);
      }
      if (useMapLayer)
      {
        Animator.drawScene(g, 0);
      }
      else
      {
        drawCells(g, 0, 0, 128, 128, false);
      }
      // The path is drawn only for a selected unit in a low state from 17 to 20 that has orders
      // queued. It is drawn before units, so units paint over it.
      if ((selectedUnit != null) && (hasLowState(17) || hasLowState(18) || hasLowState(19) || hasLowState(20)) && (orderQueue.size > 0)) {
        drawPath(g);
      }
      if (!hasId(9))
      {
        // Units and actors are each drawn in two passes, false then true, so the second pass
        // paints over the first.
        drawEffects(false);
        drawActors(g, false);
        drawActors(g, true);
        drawEffects(true);
      }
      restoreClip();
      if ((pointerActive) && (!hasMessages()))
      {
        objects[36].drawFrame(screenGraphics, 0, panelX, panelY, 0);
      }
      return;
    
    case 2: 
      // Flags are saved before switching to state 13 so they can be restored later.
      if (isKeyPressed(18))
      {
        saveFlags();
        changeScreen(13, false, true);
      }
      // Each of these queues is flushed every tick once it holds anything.
      if (finishedProduction.size > 0) finishedProduction.clear();
      if (finishedWorkTiles.size > 0) finishedWorkTiles.clear();
      if (attackedUnits.size > 0) attackedUnits.clear();
      if (moveEndTiles.size > 0) moveEndTiles.clear();
      // Each eventTable row holds pairs: a message number at eventCol and the turn it fires on at
      // eventCol + 1. The text index is number * 2 + 436, e.g. number 3 gives 442. Rows must hold
      // whole pairs, because eventCol + 1 is read after only eventCol is checked.
      if ((gameInProgress) && (eventCol < eventTable[campaignLevel].length) && (turnPhase == eventTable[campaignLevel][(eventCol + 1)]))
      {
        GameEntity.paintDepth = 1;
        
        int textId = (eventTable[campaignLevel][eventCol] << 1) + 436;
        String eventMessage = getString(452) + " " + getString(textId);
        
        addMessage(eventMessage, lastMessageValue, 3, -1);
        eventCol += 2;
        needsRedraw = true;
      }
      if (hasMessages())
      {
        if ((pendingAction) && (cursorX == messagePanels[0])) {
          nextMessage();
        }
      }
      else
      {
        byte panel = messagePanels[0];
        resetItem(panel, false);
      }
      if (!hasMessages())
      {
        prevScrollX = mapColumns;
        prevScrollY = mapRows;
        
        // While timer 1 has not expired, the origin is interpolated from scrollTargetX and scrollTargetY by
        // cooldowns[1].
        if (!isTimerExpired(1))
        {
          mapColumns = interpolate(scrollTargetX, mapColumns, (int)cooldowns[1], 900, false);
          mapRows = interpolate(scrollTargetY, mapRows, (int)cooldowns[1], 900, false);
          if (GameEntity.paintDepth <= 0)
          {
            GameEntity.paintDepth = 1;
            // A panelY at or below 102 + pointerHeight is moved to 128 - pointerHeight - 27. With
            // pointerHeight 10 the limit is 112 and the new value is 91.
            if (panelY <= 102 + pointerHeight) {
              panelY = (128 - pointerHeight - 26 - 1);
            }
          }
        }
        else if (pointerEdge > -1)
        {
          // A dragOriginX of -1 means no scroll has been recorded yet. The first step stores the
          // origin, and maxDrag then keeps the largest distance from it on either axis, e.g. three
          // 15 px steps give 45.
          if (dragOriginX == -1)
          {
            dragOriginX = mapColumns;
            dragOriginY = mapRows;
          }
          int stepX = 0;
          int stepY = 0;
          if (pointerEdge == 0)
          {
            stepY = 15;
            panelY = 16;
          }
          else if (pointerEdge == 3)
          {
            stepY = -15;
            if (bottomPanelHeight > 0) panelY = (123 - pointerHeight - bottomPanelHeight); else {
              panelY = (GameEntity.paintDepth <= 0 ? 123 - pointerHeight - 26 : 123 - pointerHeight);
            }
          }
          else if (pointerEdge == 1)
          {
            stepX = 15;
            panelX = 6;
          }
          else if (pointerEdge == 2)
          {
            stepX = -15;
            panelX = (123 - pointerWidth);
          }
          // Resetting pointerEdge to -1 makes each request move the origin by one 15 px step only.
          pointerEdge = -1;
          
          mapColumns -= stepX;
          mapRows -= stepY;
          
          maxDrag = Math.max(maxDrag, Math.abs(mapRows - dragOriginY));
          maxDrag = Math.max(maxDrag, Math.abs(mapColumns - dragOriginX));
          
          selectPending();
          
          resetItem(11, false);
          orderQueue.clear();
        }
        clampScroll();
        // If the origin did not move although timer 1 is still running, the timer is cleared so it
        // cannot hold the camera still.
        if ((prevScrollX == mapColumns) && (prevScrollY == mapRows) && (!isTimerExpired(1)))
        {
          cooldowns[1] = 0L;
        }
      }
      Animator.setCamera(0, mapColumns, mapRows);
      Animator.flush(0);
      
      updateEffects(frameMillis);
      
      if (defenseType > 0)
      {
        if (unitCount >= 0)
        {
          setStateDone(14);
        }
        else if ((historyUnseen) && (countPages() >= 1))
        {
          initItem(14, 2);
          if (findPressedKey() == 17)
          {
            aiMode = -1;
            
            saveFlags();
            
            subPage = 0;
            if (difficulty == 5)
            {
              seekBlock(36, 0);
              if ((iconBlink = recordVisible))
              {
                setRecordVisible(36, 0, false);
              }
            }
            changeScreen(21, false, true);
          }
        }
        else {
          resetItem(14, true);
        }
      }
      else {
        resetItem(14, true);
      }
      // While any message is shown the tick stops here, so touch input, AI phases, the item 41
      // actions and the ending checks all wait until no message remains.
      if (hasMessages()) {
        repaintMap(false);
        return;
      }
      if (showWarning) {
        setStateActive(41);
      } else {
        setStateDone(41);
      }
      // This waits until timer 1 expires or the origin reaches the start point. Only then can a
      // selected, inactive kind 0 unit whose attribute 0 is 0 open state 17.
      if ((cameraBusy) && ((isTimerExpired(1)) || ((scrollTargetX == mapColumns) && (scrollTargetY == mapRows))))
      {
        if ((selectedUnit != null) && (selectedUnit.kind == 0) && (selectedUnit.getAttribute(0) == 0) && (!selectedUnit.isActive()))
        {
          saveFlags();
          changeScreen(17, false, true);
        }
        cameraBusy = false;
      }
      if (selectTarget())
      {
        if (!hoverChanged) {
          endSelection();
          selectUnit(hoverUnit);
        }
      }
      else
      {
        if ((!isActive(19)) && (!isActive(18)) && (!isActive(20)))
        {
          dropFlag = false;
        }
        // skipInputOnce swallows exactly one tick of input. Input is read only when activeNation is 0
        // and neither dropFlag nor dragging is set.
        if ((!dropFlag) && (!dragging))
        {
          if (skipInputOnce)
          {
            skipInputOnce = false;
          }
          else if (activeNation == 0)
          {
            handleTouch();
            if (selectedUnit != null) {
              handleSelect();
            }
            if (countChoices(1) > 0) {
              updateStatusText();
            }
            if (countChoices(2) > 0) {
              buildMenu();
            }
          }
        }
      }
      scrollMenu();
      
      updateEntities(frameMillis);
      // Computer-controlled nation's turn
      if (activeNation != 0)
      {
        if (!inPhaseTwo)
        {
          updateResearch();
          inPhaseTwo = true;
        }
        // Phase 0 waits until the nation has no ready unit. Phase 1 step 0 runs the nation scripts
        // and step 1 the units. Phase 2 waits again, then resets to phase 0 and passes the turn
        // with advanceTurn.
        switch (aiPhase)
        {
        case 0: 
          if (!hasReadyUnit(activeNation)) {
            setAiPhase(1, 0);
          }
          break;
        case 1: 
          switch (aiStep)
          {
          case 0: 
            new StringBuffer().append("Begin turn ").append(turnPhase);
            
            StringBuffer nationText = new StringBuffer().append("Nation: ").append(getString(activeNation + 68)).append(" (play style : ");
            String styleName;
            switch (cityOwners[turnOrderSlot])
            {
            case 0: 
              styleName = "Expansion, Agressive";
              break;
            case 1: 
              styleName = "Expansion, Peaceful";
              break;
            case 2: 
              styleName = "Industrios, Agressive";
              break;
            case 3: 
              styleName = "Industrios, Peaceful";
              break;
            default: 
              styleName = "!Undefined style!";
              break;
            }
            nationText.append(styleName).append(")");
            if (activeNation != 4)
            {
              runScript(aiScripts[6], aiScripts[6][1]);
              // aiScriptCountdown starts at 0 for every nation, so the first pass drops it to -1 and runs
              // script 8 at once. After that script 8 runs every 10th pass of that nation. Nation
              // 4 never runs scripts 6 or 8.
              aiScriptCountdown[activeNation] -= 1;
              if (aiScriptCountdown[activeNation] <= 0)
              {
                runScript(aiScripts[8], aiScripts[8][1]);
                aiScriptCountdown[activeNation] = 10;
              }
            }
            queueIndex = pendingUnits.size;
            
            setAiPhase(1, 1);
            break;
          case 1: 
            // Only one unit is handled per tick, walking pendingUnits from the last index down to 0,
            // so an AI turn is spread over many frames. The starting index is the count taken at
            // step 0.
            if (queueIndex > 0)
            {
              queueIndex -= 1;
              
              GameEntity unit = (GameEntity)pendingUnits.items[queueIndex];
              if (unit.getAttribute(0) == activeNation)
              {
                if (unit.kind == 0)
                {
                  if (!unit.isActive())
                  {
                    // scriptCity and scriptUnit are set only while the script runs and are cleared right
                    // after, so a script can read the unit being decided on but later code never
                    // sees it.
                    scriptCity = unit;
                    updateAvailability(unit, true);
                    runScript(aiScripts[7], aiScripts[7][1]);
                    scriptCity = null;
                  }
                  // When collectReachable reports a target, the unit engages the first candidate
                  // found.
                  if (collectReachable(unit, 1, candidateUnits))
                  {
                    orderUnits(unit);
                    unit.engage((GameEntity)candidateUnits.items[0]);
                  }
                }
                else if ((unit.kind == 1) && (!unit.isActive()))
                {
                  scriptUnit = unit;
                  // Ranged and siege units share script 1, melee and fast units
                  // share script 0. A unit matching none of these runs no script.
                  if (unit.isSettler()) {
                    runScript(aiScripts[2], aiScripts[2][1]);
                  } else if (unit.isScout()) {
                    runScript(aiScripts[3], aiScripts[3][1]);
                  } else if (unit.isRanged()) {
                    runScript(aiScripts[1], aiScripts[1][1]);
                  } else if (unit.isMelee()) {
                    runScript(aiScripts[0], aiScripts[0][1]);
                  } else if (unit.isSiege()) {
                    runScript(aiScripts[1], aiScripts[1][1]);
                  } else if (unit.isFast()) {
                    runScript(aiScripts[0], aiScripts[0][1]);
                  }
                  scriptUnit = null;
                }
              }
            }
            else
            {
              setAiPhase(2, 0);
            }
            break;
          default: 
            break;
          }
          break;
        case 2: 
          if (!hasReadyUnit(activeNation))
          {
            setAiPhase(0, 0);
            advanceTurn();
          }
          break;
        default: 
          break;
        }
      }
      if ((pendingAction) && (cursorX == 41) && (cursorY == 0) && (canEndTurn))
      {
        resetItem(11, false);
        selectPending();
        seekBlock(41, 0);
        if (recordAnim == 4)
        {
          GameEntity idleCity;
          if ((idleCity = findIdleCity()) != null)
          {
            endSelection();
            
            selectUnit(idleCity);
            focusActor(idleCity, false);
          }
          playSfx(10, 1);
        }
        else if (recordAnim == 6)
        {
          focusNextUnit(false, true);
          playSfx(10, 1);
        }
        else if (recordAnim == 2)
        {
          saveFlags();
          changeScreen(19, false, true);
          playSfx(10, 1);
        }
        else if (recordAnim == 0)
        {
          endSelection();
          advanceTurn();
          playSfx(10, 1);
        }
      }
      if ((cursorX == lastKey) && (lastKey != -1) && (findPressedKey() == 5) && (dragging) && (returnScene != -1))
      {
        // returnScene is reset first so the released action runs only once.
        returnScene = -1;
        if (lastKey == 17)
        {
          selectPending();
          cancelOrder();
        }
        else
        {
          findLinkIndex(cursorX, cursorY);
          int action = recordFrame;
          selectPending();
          switch (action)
          {
          case 0: 
            cancelOrder();
            break;
          case 1: 
            pickUnit(cursorCellX, cursorCellY, true, 1);
            break;
          case 2: 
          case 4: 
            endSelection();
            break;
          case 3: 
            pickUnit(cursorCellX, cursorCellY, false, 1);
            break;
          case 5: 
            pickMovableUnit(cursorCellX, cursorCellY);
            break;
          case 6: 
            pickUnit(cursorCellX, cursorCellY, true, 0);
            break;
          case 8: 
            GameEntity targetUnit = getCell(cursorCellX, cursorCellY).getUnit(0);
            if (targetUnit == null) {
              break;
            }
            int ownerId = targetUnit.getAttribute(0);
            if (!areHostile(0, ownerId))
            {
              lastMenuIndex = ownerId;
              dialogUnit = targetUnit;
              showDialog(15, 4, (String)null);
              activate(19, true);
              break;
            }
            issueMove(targetUnit);
            break;
          case 9: 
            selectUnitAt(cursorCellX, cursorCellY);
            dragging = false;
            break;
          case 11: 
            int owner = getCell(cursorCellX, cursorCellY).getOwner();
            if (!hasMetPlayer(owner)) {
              markMetPlayer(owner);
            }
            // The notice text comes from the strings starting at 1515 when the city is not
            // captured, or at 1518 otherwise.
            int noticeId = randomRange(0, 3);
            if (isAtPeace(owner)) {
              noticeId += 1515;
            } else
              noticeId += 1518;
            showMessage(17, owner, noticeId, 0);
            activate(24, false);
            break;
          default: 
            break;
          }
        }
      }
      if ((cursorX == 11) && (pendingAction))
      {
        findLinkIndex(cursorX, cursorY);
        int unitType = recordFrame;
        resetItem(11, false);
        switch (unitType)
        {
        case 14: 
          pickUnit(cursorCellX, cursorCellY, true, 0);
          break;
        default: 
          boolean ready = findUnitByType(1, 4, unitType, false).isReady();
          pickUnit(cursorCellX, cursorCellY, ready, 1);
          break;
        }
      }
      if (cursorX == 21) {
        if (pendingAction)
        {
          if (pathLength == 1)
          {
            pointerActive = false;
            adjustedMode = false;
            if (countChoices(0) - 1 >= 0)
            {
              pathLength = 2;
            }
          }
          else if (pathLength == 2)
          {
            adjustedMode = false;
            pointerActive = true;
            dragging = false;
            // In menu step 2 only slots 19 to 24 are actions. Any other slot returns to step 1.
            if ((cursorY < 19) || (cursorY > 24))
            {
              pathLength = 1;
            }
            else
            {
              seekBlock(cursorX, cursorY);
              int action = recordFrame;
              new StringBuffer().append("99999999999999999999999: ").append(action);
              int actionTaken = 0;
              switch (action)
              {
              case 0: 
                showTitledMessage(14, 4, 43);
                break;
              case 2: 
                selectedUnit.halt();
                actionTaken = 1;
                break;
              case 4: 
              case 32: 
                GameEntity.paintDepth = 1;
                if (panelY <= 102 + pointerHeight) {
                  panelY = (128 - pointerHeight - 26 - 1);
                }
                // fall through
              case 30: 
                GameEntity stackUnit = getCell(selectedUnit.col, selectedUnit.row).cityOnCell();
                
                selectedUnit.cancelAttack();
                if ((stackUnit != null) && (isPlayerUnit(stackUnit)) && (stackUnit.escort == null))
                {
                  selectedUnit.joinWith(stackUnit, false);
                }
                else
                {
                  selectedUnit.addState(5);
                  actionTaken = 1;
                }
                break;
              case 6: 
                selectedUnit.addState(4);
                actionTaken = 1;
                break;
              case 8: 
                selectedUnit.spawnUnit();
                actionTaken = 1;
                break;
              case 14: 
                selectedUnit.busy = true;
                actionTaken = 1;
                break;
              case 18: 
                selectedUnit.cancelOrders();
                actionTaken = 1;
                break;
              case 26: 
                selectedUnit.endMoving();
                actionTaken = 1;
                break;
              default: 
                Tile target;
                if ((selectedUnit.isScout()) && ((target = findTemplate(action, getCell(selectedUnit.col, selectedUnit.row))) != null)) {
                  selectedUnit.setTargetTile(target);
                }
                break;
              }
              // Any action that sets actionTaken ends the selection.
              if (actionTaken != 0) {
                endSelection();
              }
            }
          }
          selectPending();
        }
        if ((pathLength == 1) && (!adjustedMode))
        {
          setRecordVisible(21, 4, false);
          drawMenuHeader(false);
        }
      }
      if (useMapLayer) {
        repaintMap(false);
      }
      removeFinishedTriggers();
      if (tileData.length != 0)
      {
        boolean objectivesDone = defenseType <= 0;
        if ((hasId(10)) && (noUnitMatching(0, 0))) {
          attackType = 2;
        }
        if ((hasId(15)) || (hasId(8)) || (hasId(23)))
        {
          if ((noUnitMatching(1, 0)) && (noUnitMatching(0, 0))) {
            attackType = 2;
          }
          deactivate(8);
        }
        // This assignment comes after the checks that set attackType to 2, so with nothing pending
        // the ending is 1 even if those checks matched. Id 8 is removed each tick it is seen.
        if (objectivesDone) {
          attackType = 1;
        }
        if (attackType != 0) {
          changeScreen(18, false, true);
        }
      }
      if (hasId(10)) {
        updateTargets();
      }
      // Codes for item 41 slot 0 work as follows. Code 8 is used during another nation's turn, or
      // when nation 0 has a ready unit but no idle city. With an idle city found, the code is 4 or
      // 16 by canEndTurn. Otherwise it is 0 or 6 when canEndTurn is set, and 12 or 10 when not,
      // the second of each pair meaning nation 0 has an idle city; 0 becomes 2 (the tech list)
      // while nothing is researched and a tech is open.
      GameEntity idleCity = findIdleCity();
      if (activeNation != 0)
      {
        setEndTurnAnimation(41, 0, 8);
      }
      else if ((idleCity != null) && (!cancelled))
      {
        if (canEndTurn) {
          setEndTurnAnimation(41, 0, 4);
        } else
          setEndTurnAnimation(41, 0, 16);
      }
      else
      {
        GameEntity ownIdle = findIdleUnitOf(0);
        if (debugMode)
        {
          autoMoveFirst();
          debugMode = false;
        }
        if ((ownIdle == null) && (hasReadyUnit(0)))
        {
          setEndTurnAnimation(41, 0, 8);
        }
        else if (canEndTurn) {
          setEndTurnAnimation(41, 0, ownIdle == null ? (lastMove == -1 && countResearchable() > 0 ? 2 : 0) : 6);
        } else {
          setEndTurnAnimation(41, 0, ownIdle == null ? 12 : 10);
        }
      }
      scrollMenu();
      return;
    case 1: 
      // Releases the per-game arrays and clears gameInProgress, so the next case 0 runs the full setup
      // and allocates them again.
      flashing = false;
      selectedUnit = null;
      gameInProgress = false;
      history = null;
      resetAll();
      animators[2] = null;
      fileNames = null;
      messagePanels = null;
      messageExtras = null;
      messageKinds = null;
      messageValues = null;
      messageStyles = null;
      
      Animator.setCamera(0, 0, 0);
      Animator.flush(0);
      clearEffects();
      argBuffer = null;
      cityPopulation = null;
      cityOwners = null;
      aiScriptCountdown = null;
      resourceStock = null;
      break;
    default: 
      break;
    }
  }


	/** Counts the player's units of kind 0. */
	private static int countOwnedUnits(int player) {
		int count = 0;
		for (int i = 0; i < pendingUnits.size; i++) {
			GameEntity unit = (GameEntity) pendingUnits.items[i];
			if (unit.getAttribute(0) == player && unit.kind == 0) {
				count++;
			}
		}
		return count;
	}

	/** True when the player has no entity of the kind. */
	private static boolean noUnitMatching(int kind, int player) {
		for (int i = 0; i < pendingUnits.size; i++) {
			GameEntity unit = (GameEntity) pendingUnits.items[i];
			if (unit.getAttribute(0) == player && unit.kind == kind) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears all totals first so repeated calls do not accumulate. Then, for each player entry
	 * that is not -1, it adds actorGroup amounts per type and subtracts one for each owned unit
	 * whose attribute 35 is set.
	 */
	static void rebuildResourceCounts() {
		for (int i = 0; i < resourceStock.length; i++) {
			for (int j = 0; j < resourceStock[i].length; j++) {
				resourceStock[i][j] = 0;
			}
		}
		for (int i = 0; i < flagBytes.length; i++) {
			if (flagBytes[i] != -1) {
				byte playerIdx = flagBytes[i];
				collectTilesOwnedBy(playerIdx);
				for (int j = 0; j < actorGroup.size; j++) {
					Tile tile = (Tile) actorGroup.items[j];
					int typeIndex = tile.typeIndex;
					if (typeIndex != -1) {
						resourceStock[playerIdx][typeIndex] += tile.amount;
					}
				}
				for (int j = 0; j < pendingUnits.size; j++) {
					GameEntity unit = (GameEntity) pendingUnits.items[j];
					if (unit.getAttribute(0) == playerIdx && unit.getAttribute(35) != -1) {
						resourceStock[playerIdx][unit.getAttribute(35)]--;
					}
				}
			}
		}
	}

	/**
	 * Adjusts the same counter that rebuildResourceCounts recomputes, so the next rebuild overwrites
	 * this change.
	 */
	public static void addCost(int playerIdx, int typeIndex, int amount) {
		resourceStock[playerIdx][typeIndex] += amount;
	}


	private static void drawFooter() {
		// States 7, 16 and 17 use the sheet 4 frame instead of sheet 0.
		if (currentScreen == 7 || currentScreen == 16 || currentScreen == 17) {
			objects[4].drawFrame(screenGraphics, 1, -12, 128, 0);
		}
		else {
			objects[0].drawFrame(screenGraphics, 0, 0, 128, 0);
		}

		// The bottom piece is skipped in states 12, 4 and 11, and in state 17 unless hasSave is
		// set.
		if (currentScreen != 12 && currentScreen != 4 && currentScreen != 11 && (currentScreen != 17 || hasSave)) {
			objects[0].drawFrame(screenGraphics, 4, 110, 128, 0);
		}
	}

	private static void updateCityScreen(int phase) {
		switch (phase) {
		case 0:
			setAllDone();
			return;

		case 2:
			// A pending paused switches to state 13 and is cleared before any input is read.
			if (paused) {
				changeScreen(13, true, true);
				paused = false;
				return;
			}
			int action;
			if ((action = handleInput(cityMenu)) == 18) {
				changeScreen(13, false, true);
			}
			else if (action == 19) {
				changeScreen(7, true, true);
			}
			else if (action == 5) {
				seeking = false;
				// Cursor 1 opens state 17 in building mode; any other cursor opens the type list.
				if (menuCursor == 1) {
					seeking = true;
				}
				changeScreen(17, true, true);
			}
			return;

		case 3:
			setAllDone();
			objects[31].drawFrame(screenGraphics, 6, 0, 0, 0);
			fonts[0].drawString(screenGraphics, getString(64), 64, 3, 17);
			fonts[0].drawString(screenGraphics, formatString(59, String.valueOf(selectedUnit.getAttribute(1))),
					5, 18, 20);
			fillRectColor(0, 26, 128, 1, 6139622);
			int turnsToGrow;
			// A positive count is shown as is, 0 shows "1", and a negative count shows "-".
			String text = (turnsToGrow = selectedUnit.getCargoHealthPercent()) > 0 ? String.valueOf(turnsToGrow)
					: turnsToGrow == 0 ? "1" : "-";
			fonts[0].drawString(screenGraphics, formatString(60, text), 123, 18, 24);

			drawListPaged(cityMenu, menuCursor, 24, 50, 20, false);
			drawFooter();
			return;
		default:
			return;
		}
	}

	/** Moves index by delta, wrapping around within [0, count). */
	private static int wrapIndex(int index, int step, int count, int delta) {
		if (count > 0) {
			if ((index += delta) < 0) {
				index = count - 1;
			}
			else if (index >= count) {
				index = 0;
			}
		}
		return index;
	}

	private static void updateProductionScreen(int phase) {
		switch (phase) {

		case 0: {
			setAllDone();
			// Returning from states 13, 11 or 12 keeps the existing list and selection instead of
			// rebuilding them.
			if (previousScreen != 13 && previousScreen != 11 && previousScreen != 12) {
				updateAvailability(selectedUnit, true);
				// Sized for the worst case, where every type flag and every item state is listed.
				// Rows hold category 1 entries first, then category 3 entries starting at
				// elapsedFrames.
				dialogLines = new byte[selectedUnit.typeFlags.length + selectedUnit.itemStates.length][2];
				productionRowCount = 0;
				productionRow = 0;
				int cargoKind = -1;
				int cargoType = -1;
				if (selectedUnit.cargo != null) {
					cargoKind = selectedUnit.cargo.kind;
					cargoType = selectedUnit.cargo.getAttribute(4);
				}
				for (int i = 0; i < selectedUnit.typeFlags.length; i++) {
					if (selectedUnit.hasTypeFlag(i) || selectedUnit.isShortOfResource(1, i)) {
						dialogLines[productionRowCount][0] = 1;
						dialogLines[productionRowCount][1] = (byte) i;
						if (cargoType == i && cargoKind == 1) {
							productionRow = productionRowCount;
						}
						productionRowCount++;
					}
				}
				elapsedFrames = productionRowCount;
				frameY = productionRowCount;
				for (int i = 0; i < selectedUnit.itemStates.length; i++) {
					if (selectedUnit.isItemAvailable(i) || selectedUnit.isShortOfResource(3, i)) {
						dialogLines[productionRowCount][0] = 3;
						dialogLines[productionRowCount][1] = (byte) i;
						if (cargoType == i && cargoKind == 3) {
							productionRow = productionRowCount;
						}
						productionRowCount++;
					}
				}
				buildingSlotCount = productionRowCount - elapsedFrames;
			}
			needsRedraw = true;
			return;
		}

		case 1:
			// hasSave is only set here, never cleared in this method.
			if (selectedUnit.cargo != null) {
				hasSave = true;
			}
			break;

		case 2:
			if (paused) {
				changeScreen(13, true, true);
				paused = false;
				return;
			}
			int key = findPressedKey();

			int step = 0;
			if (key == 3) {
				step = -1;
			}
			else if (key == 4) {
				step = 1;
			}

			if (seeking) {
				buildingCursor = wrapIndex(buildingCursor, 0, buildingSlotCount, step);
			}
			else {
				cacheCount = wrapIndex(cacheCount, 0, elapsedFrames, step);
			}

			// Maps the active cursor to a dialogLines row. Building cursors sit after the type
			// rows, so with elapsedFrames 3 and buildingCursor 1 the row is 4.
			productionRow = cacheCount;
			if (seeking) {
				productionRow = buildingCursor + elapsedFrames;
			}

			if (key == 18) {
				changeScreen(13, true, true);
			}
			else if (key == 19) {
				if (selectedUnit.cargo != null || hasSave) {
					changeScreen(16, true, true);
				}
			}
			else if (key == 5 && (buildingSlotCount > 0 || !seeking)) {
				GameEntity.paintDepth = 2;
				/* Each row holds (category, index). */
				byte category = dialogLines[productionRow][0];
				byte itemIndex = dialogLines[productionRow][1];
				boolean lacksResource;
				String firstLineText = null;

				if ((lacksResource = selectedUnit.isShortOfResource(category, itemIndex)) == true) {
					GameEntity target = findUnitByType(category, 4, itemIndex, false);
					firstLineText = formatString(33, getString(target.getAttribute(35) + 1616));
				}

				if (selectedUnit.cargo != null) {
					int baseId = selectedUnit.cargo.kind == 1 ? 1024 : 1040;
					String itemText = getString(selectedUnit.cargo.getAttribute(4) + baseId);
					if (isSelectedSame()) {
						// The price is 3 times the cargo's current HP, so HP 20 costs 60 gold.
						if (gold >= 3 * selectedUnit.cargo.getCurrentHp()) {
							showDialog(3, 7, format(getString(44), new String[] { itemText, String.valueOf(3 * selectedUnit.cargo.getCurrentHp()) }));
						}
						else {
							showMessage(getString(32), 17, true, true, 7);
						}

					}
					else {
						showDialog(4, 7, formatString(45, itemText));
					}
				}
				else {
					if (lacksResource) {
						showMessage(firstLineText, 17, true, true, 7);
					}
					else {
						applySelection();
						changeScreen(7, true, true);
					}
				}
				// Without cargo the parameter is 8. With cargo it is 6 and the bonus is set.
				if (selectedUnit.cargo == null) {
					recordFrame = 8;
				}
				else {
					hasBonus = true;
					recordFrame = 6;
				}
			}

			// Any key press triggers a redraw except key 5, which hands off to a dialog or another
			// state.
			if (key != -1) {
				needsRedraw = true;
			}
			if (key == 5) {
				needsRedraw = false;
			}
			break;

		case 3:
			if (needsRedraw) {
				setAllDone();
				objects[31].drawFrame(screenGraphics, 6, 0, 0, 0);

				fonts[0].drawString(screenGraphics, getString(seeking ? 58 : 57), 125, 3, 24);
				
				objects[17].drawFrame(screenGraphics, 1, 2, 2, 0);
				fonts[0].drawString(screenGraphics, "" + gold, 12, 3, 0);

				// An empty building list shows a fixed text and does not touch dialogLines.
				if (buildingSlotCount <= 0 && seeking) {
					String text = getString(1039);
					short[] sizes = fonts[0].wrapText(text, 118, false);
					fonts[0].drawWrapped(screenGraphics, text, sizes, 64, 64, 0, -1, 17);
				}
				else {
					byte category = dialogLines[productionRow][0];
					byte itemIndex = dialogLines[productionRow][1];
					GameEntity unit = null;
					if (selectedUnit.cargo != null && selectedUnit.cargo.kind == category && itemIndex == selectedUnit.cargo.getAttribute(4)) {
						unit = selectedUnit.cargo;
					}
					else {
						unit = findUnitByType(category, 4, itemIndex, false);
					}
					String text = getString(itemIndex + (category == 1 ? 1024 : 1040));
					fonts[0].drawString(screenGraphics, text, 64, 17, 17);
					int turns = ceilDiv(unit.getBuildCost(), selectedUnit.getAttribute(14));
					boolean sameSel = false;
					if (selectedUnit.cargo != null && (sameSel = isSelectedSame())) {
						turns = getTurnsToBuild(selectedUnit);
					}
					fonts[0].drawString(screenGraphics, turns + " " + getString(1105), 64, 29, 17);

					if ((elapsedFrames > 1 && !seeking) || (buildingSlotCount > 1 && seeking)) {
						objects[0].drawFrame(screenGraphics, 51, 104, 14, 0);
						objects[0].drawFrame(screenGraphics, 50, 24, 14, 0);
					}

					fillRectColor(0, 39, 128, 1, 6139622);
					int offsetY = 0;
					if (seeking) {
						offsetY = -12;
					}

					drawPair(getString(1111), String.valueOf(3 * unit.getCurrentHp()), 3, offsetY + 64);
					if (!seeking) {
						drawPair(getString(1107), String.valueOf(unit.getAttribute(32) / 10), 3, 73);
					}

					fillRectColor(0, 99, 128, 1, 6139622);

					if ((selectedUnit.cargo != null && sameSel)) {
						fonts[0].drawString(screenGraphics, getString(454), 64, 105, 17);
					}
					else {
						fonts[0].drawString(screenGraphics, getString(453), 64, 105, 17);
					}
				}
				drawFooter();
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void drawPair(String left, String right, int x, int y) {
		fonts[0].drawString(screenGraphics, left, 3, y, 20);
		fonts[0].drawString(screenGraphics, right, 125, y, 24);
	}

	/**
	 * Requires selectedUnit.cargo to be non-null. Building mode compares attribute 33; otherwise
	 * attribute 4 is compared.
	 */
	private static boolean isSelectedSame() {
		GameEntity unit = findUnitByType(dialogLines[productionRow][0], 4, dialogLines[productionRow][1], false);
		boolean same = false;
		if (selectedUnit.cargo.kind == unit.kind) {
			if (seeking) {
				same = selectedUnit.cargo.getAttribute(33) == unit.getAttribute(33);
			}
			else {
				same = selectedUnit.cargo.getAttribute(4) == unit.getAttribute(4);
			}
		}
		return same;
	}

	private static void updateAvailability(GameEntity unit, boolean checkCapacity) {
		// Side 0 is used when isPlayerUnit(unit) is true, otherwise side 1. blockedBuildings, blockedUnitTypes and
		// techStates share this index.
		int side = isPlayerUnit(unit) ? 0 : 1;

		for (int i = 0; i < unit.itemStates.length; i++) {
			GameEntity other = findUnitByType(3, 4, i, false);
			boolean notBlocked = !blockedBuildings[side][i];
			int requiredItem = other.getAttribute(28);
			int requiredTech = other.getAttribute(29);
			int turns = campaignLevel;
			int level = turns;
			// Turn counts above 2 all use row 3, so levelBuildings needs at least four rows. When
			// campaignLevel is 0, the table is not required to match.
			if (turns > 2) {
				level = 3;
			}
			int j = 0;
			boolean found;
			while (true) {
				if (j >= levelBuildings[level].length) {
					found = false;
					break;
				}
				if (levelBuildings[level][j] == i) {
					found = true;
					break;
				}
				j++;
			}
			// This can only set state 1. Items that fail the test keep whatever state they already
			// had.
			if ((found || campaignLevel == 0) && notBlocked && !unit.isItemOwned(i)
					&& (requiredItem == -1 || unit.isItemOwned(requiredItem)) && (requiredTech == -1 || isResearched(requiredTech, true))) {
					unit.setItemState(i, 1);
			}
		}

		for (int i = 0; i < unit.typeFlags.length; i++) {
			GameEntity other = findUnitByType(1, 4, i, false);
			boolean notBlocked = !blockedUnitTypes[side][i];
			int req = other.getAttribute(29);
			int state;
			if (notBlocked && (req == -1 || isResearched(req, isPlayerUnit(unit))) && mapSprites[other.typeId] != null) {
				int typeIndex;
				int value;
				if ((typeIndex = checkCapacity ? other.getAttribute(35) : -1) != -1) {
					int owner = unit.getAttribute(0);
					// With no capacity left for the unit's typeIndex, the state is 3 instead of 1. When
					// checkCapacity is false, the capacity check is skipped.
					if (resourceStock[owner][typeIndex] <= 0) {
						value = 3;
					}
					else {
						value = 1;
					}
				}
				else {
					value = 1;
				}
				state = value;
			}
			else {
				state = 0;
			}
			// Type 0 always ends up as 0. Type 1 is also cleared when campaignLevel is 1 and a dead
			// unit with attribute 4 equal to 1 exists.
			if (i != 0) {
				if (i == 1) {
					boolean unusedA = true;
					boolean unusedB = true;
					int unitsFound = 0;
					if (campaignLevel == 1) {
						for (int k = 0, n = pendingUnits.size; k < n; k++) {
							GameEntity u = (GameEntity) pendingUnits.items[k];
							if (isPlayerUnit(u) && u.getAttribute(4) == 1) {
								unitsFound++;
							}
						}
					}
					if (unitsFound > 0) {
						state = 0;
					}
				}
			}
			else {
				state = 0;
			}
			unit.setTypeFlag(i, state);
		}

		// This must run after the pass above because it reads the states that pass set. A type is
		// kept only if it is in state 1 or 3 and its attribute-37 type is not itself available.
		for (int i = 0; i < unit.typeFlags.length; i++) {
			GameEntity other = findUnitByType(1, 4, i, false);
			int req = other.getAttribute(37);
			int typeState = unit.getTypeFlagOf(other);
			boolean flagged = typeState == 1 || typeState == 3;
			boolean noPrereq = req == -1 || (!unit.hasTypeFlag(req) && !unit.isShortOfResource(1, req));
			
			boolean keep;
			if ((keep = flagged && noPrereq) == false) {
				unit.setTypeFlag(i, 0);
			}
		}
	}



	private static void applySelection() {
		byte category = dialogLines[productionRow][0];
		byte itemIndex = dialogLines[productionRow][1];
		selectedUnit.spawnCargo(category, itemIndex);
	}

	/**
	 * Returns -1 when the unit or its cargo is null.
	 */
	public static int getTurnsToBuild(GameEntity unit) {
		if (unit != null) {
			if (unit.cargo != null) {
				int perTurn = unit.getAttribute(14);
				int hp = unit.cargo.getCurrentHp();
				return ceilDiv(hp, perTurn);
			}
		}
		return -1;
	}

	private static void handleBack() {
		if (paused)
		{
			// Previous states 16 and 17 are restored without the first flag. State 21, or a set
			// gameOver, returns to 21.
			if (previousScreen != 21 && !gameOver) {
				if (previousScreen == 16) {
					changeScreen(16, false, true);
				}
				else if (previousScreen == 17) {
					changeScreen(17, false, true);
				}
				else {
					changeScreen(7, true, true);
				}
			}
			else {
				changeScreen(21, false, true);
			}
			paused = false;
		}
		else {
			changeScreen(optionsCursor, true, true);
		}
	}

	private static void cycleSoundMode() {
		// Cycles 2, 1, 0, 2. Java's % keeps the sign, so 0 becomes -1 and is reset to 2. Every
		// change is saved.
		if ((dialogId = (dialogId - 1) % 3) < 0) {
			dialogId = 2;
		}
		settings[4] = 1;
		settings[3] = 1;
		if (dialogId == 2) {
			settings[4] = 0;
			settings[3] = 0;
			if (gameInProgress) {
				playSfx(10, 1);
			}
			else {
				playSoundOnce(0, 0);
			}
		}
		else if (dialogId == 1) {
			settings[3] = 0;
			playSfx(10, 1);
		}
		else {
			stopAllSounds();
		}
		saveRecord();
	}

	/**
	 * Only state 2 counts. The state 1 set by updateTechStates does not.
	 */
	public static final boolean isResearched(int id, boolean forPlayer) {
		int side = forPlayer ? 0 : 1;
		if (techStates[side][id] == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Uses only the first row whose entry 0 matches id. Entries from index 2 on are child ids.
	 * Each child is marked for both sides before recursing, and techEnabled[child] stops repeated
	 * visits. Each mark also rebuilds resourceStock.
	 */
	private static void researchChildren(int id) {
		for (int i = 0; i < techTree.length; i++) {
			if (techTree[i][0] == id) {
				for (int j = 2; j < techTree[i].length; j++) {
					byte child = techTree[i][j];
					if (!techEnabled[child]) {
						setResearched(child, true, true);
						setResearched(child, false, true);
						researchChildren(child);
					}
				}
				return;
			}
		}
	}

	private static void setResearched(int id, boolean forPlayer, boolean rebuild) {
		int side = forPlayer ? 0 : 1;
		techStates[side][id] = 2;
		researchCount++;
		techEnabled[id] = true;
		byte level;
		// difficultyTier only rises, and only for side 0.
		if ((level = techTree[id][1]) > difficultyTier && forPlayer) {
			difficultyTier = level;
		}
		updateTechStates(forPlayer);
		if (rebuild) {
			rebuildResourceCounts();
		}
	}

	private static void updateTechStates(boolean forPlayer) {
		int side = forPlayer ? 0 : 1;
		for (int i = 0; i < techTree.length; i++) {
			// A tech whose list beyond index 1 is empty counts as having all prerequisites, so it
			// becomes 1 once its flag is set.
			if (!isResearched(techTree[i][0], forPlayer)) {
				boolean all = true;
				for (int j = 2; j < techTree[i].length; j++) {
					all &= isResearched(techTree[i][j], forPlayer);
				}
				if (all && techEnabled[techTree[i][0]]) {
					techStates[side][techTree[i][0]] = 1;
				}
			}
		}
	}

	public static int getRequiredTech(int index) {
		return tileRequirements[index];
	}

	private static boolean allResearched(boolean flag) {
		// Scans ids 0 to 42 on side 1 only. Ids whose flag is unset are ignored.
		for (int i = 0; i < 43; i++) {
			if (!isResearched(i, false) && techEnabled[i]) {
				return false;
			}
		}
		return true;
	}

	/** Number of techs side 0 can start researching now (state 1). */
	private static int countResearchable() {
		int count = 0;
		for (int i = 0; i < 43; i++) {
			if (techStates[0][i] == 1)
				count++;
		}
		return count;
	}

	/**
	 * Lists the techs side 0 can research now (state 1) by name. Key 5 makes the highlighted one
	 * the research target, at the cost updateResearch uses, and returns to the map like key 19;
	 * key 18 pauses.
	 */
	private static void chooseResearch(int phase) {
		int[] items = new int[countResearchable()];
		int count = 0;
		for (int i = 0; i < 43; i++) {
			if (techStates[0][i] == 1)
				items[count++] = 1398 + i;
		}
		switch (phase) {
		case 0:
			menuCursor = 0;
			break;
		case 2: {
			int choice = handleInput(items);
			if (choice == 18)
				changeScreen(13, false, true);
			else if (choice == 19)
				changeScreen(7, true, true);
			else if (choice == 5 && count > 0) {
				lastMove = items[menuCursor] - 1398;
				pendingTimer = researchBaseCosts[lastMove] * getCurrentWeight() / 100;
				changeScreen(7, true, true);
			}
			break;
		}
		case 3:
			fillRectColor(0, 0, 128, 128, 993384);
			drawList(items, menuCursor, 24, 18, false);
			drawFooter();
			break;
		}
	}

	/**
	 * Only y, height and color are used. The fill is always 128 wide from x 0.
	 */
	private static void fillRectColor(int unusedA, int y, int unusedB, int height, int color) {
		screenGraphics.setColor(color);
		fillCurrentRect(0, y, 128, height);
	}

	private static void drawScreenBackground(int screen) {
		if (screen == -1 || screen == 0) {
			return;
		}
		// Draws into the background image and restores the previous Graphics at the end. Screens
		// -1 and 0 draw nothing.
		Graphics saved = screenGraphics;
		setGraphics(background.getGraphics());
		switch (screen) {

		case 8:
			drawStatusBar(screenGraphics);
			break;

		case 6:
			updateCityScreen(3);
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 3:
			screenGraphics.setColor(0);
			fillCurrentRect(0, 0, 128, 128);
			break;

		case 7:
			updateProductionScreen(3);
			drawStatusBar(screenGraphics);
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 11:
			updateJournalScreen(3);
			drawStatusBar(screenGraphics);
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 5:
			moveToActor(selectedUnit, 64, 64, true, false);
			activate(9, true);
			// useMapLayer is false only while updateMapScreen(3) runs, and is set back to true
			// afterwards.
			useMapLayer = false;
			updateMapScreen(3);
			drawStatusBar(screenGraphics);
			useMapLayer = true;
			break;

		case 4:
			useMapLayer = false;
			updateMapScreen(3);
			useMapLayer = true;
			fillRectColor(0, 0, 128, 128, 993384);
			drawStatusBar(screenGraphics);
			break;

		case 1:
			useMapLayer = false;
			updateMapScreen(3);
			useMapLayer = true;
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 10:
			useMapLayer = false;
			updateMapScreen(3);
			useMapLayer = true;
			drawStatusBar(screenGraphics);
			break;

		case 2:
		case 14:
			if (screen == 2) {
				fillRectColor(0, 0, 128, 128, 993384);
			}
			else {
				fillRectColor(0, 0, 128, 128, 0);
			}
			objects[35].drawFrame(screenGraphics, 0, 64, 30, 0);
			objects[35].drawFrame(screenGraphics, 11, 64, 33, 0);
		}
		setGraphics(saved);
	}

	/** Redraws the changed map area, or the whole view when it is marked dirty. */
	public static final void repaintMap(boolean resetRegion) {
		if (resetRegion) {
			Animator.reset(0);
			Animator.setRegion(0, mapColumns - 15, mapRows - 15,
					background.getWidth() + 15, background.getHeight() + 15);
		}
		// MIN_VALUE acts as a sentinel meaning no dirty bounds were reported. scratchInts holds x0,
		// y0, x1, y1, so the width is x1 - x0.
		scratchInts[0] = Integer.MIN_VALUE;
		Animator.dirtyBounds(0, scratchInts);
		if (scratchInts[0] != Integer.MIN_VALUE) {
			drawCells((Graphics) null, scratchInts[0], scratchInts[1], scratchInts[2] - scratchInts[0], scratchInts[3] - scratchInts[1], false);
		}
		if (dirty) {
			// Uses the same 15-pixel margin before the origin as setRegion.
			drawCells((Graphics) null, mapColumns - 15, mapRows - 15, 143, 143, true);
			// After a full redraw, the per-cell dirty marks are cleared so they are not drawn
			// again.
			for (int i = 0; i < mapHeightCells; i++) {
				for (int j = 0; j < mapWidthCells; j++) {
					tiles[i][j].highlighted = false;
				}
			}
			dirty = false;
		}
	}

	private static void setTimer(int id, long time, int value) {
		cooldowns[id] = time;
		timerScreens[id] = value;
		cooldownEnabled[id] = true;
	}

	/**
	 * A cooldown of zero or less counts as expired. The other timer arrays are not consulted.
	 */
	private static boolean isTimerExpired(int id) {
		if (cooldowns[id] <= 0) {
			return true;
		}
		return false;
	}

	private static void queueEvent(int col, int row, int timer, boolean forward) {

		int unusedIndex = 0;

		// A slot is free when its timer is 0. If every slot is busy, the event is dropped without
		// notice.
		int j = 0;
		int slot;
		while (true) {
			if (j >= effectTypes.length) {
				slot = -1;
				break;
			}
			if (effectTypes[j] == 0) {
				slot = j;
				break;
			}
			j++;
		}
		if (slot != -1) {
			// Values are stored as bytes, so 200 becomes -56. A timer of 0 leaves the slot looking
			// free.
			effectCols[slot] = (byte) col;
			effectRows[slot] = (byte) row;
			effectTypes[slot] = (byte) timer;
			effectForward[slot] = forward;
			spawnEffect(slot, timer);
		}
	}

    private static void spawnEffect(int slot, int type) {
        int animId = -1;
        int variant = -1;
        switch (type) {
            case 1:
                animId = 23;
                // Variant 1 when the effect's cell is visible, else 0.
                if (isCellVisible(effectCols[slot], effectRows[slot])) {
                    variant = 1;
                    break;
                } else {
                    variant = 0;
                }
                break;
        }

        // Puts this slot in the visited pass of drawEffects.
        effectOnTop[slot] = true;

        // One Animator per slot, created on first use and reused afterwards.
        if (effectAnimators[slot] == null) {
            effectAnimators[slot] = new Animator();
        }

        // effectForward chooses the direction, 1 or -1, passed to play.
        int direction = effectForward[slot] ? 1 : -1;

        effectAnimators[slot].setSprite(objects[animId]);
        effectAnimators[slot].play(variant, direction);
        effectAnimators[slot].setFrame(0);
    }

    private static void updateEffects(int delta) {
        for (int slot = 0; slot < effectTypes.length; slot++) {
            if (effectTypes[slot] != 0) {
                effectAnimators[slot].update(delta);
                // Finished effects are freed inside the loop; removal only resets per-slot arrays,
                // so the index walk is unaffected.
                if (effectAnimators[slot].isFinished()) {
                    removeEffect(slot);
                }
            }
        }
    }

    /**
     * Draws only slots whose effectOnTop matches the argument, so calls with false and true draw
     * the two groups in separate passes.
     */
    private static void drawEffects(boolean visited) {
        for (int slot = 0; slot < effectTypes.length; slot++) {
            if (effectTypes[slot] != 0
                    && ((visited && effectOnTop[slot]) || (!visited && !effectOnTop[slot]))) {
                // cellToPixel writes into the shared scratchInts, overwriting what it held.
                cellToPixel(effectCols[slot], effectRows[slot], scratchInts);
                int screenX = scratchInts[0];
                int screenY = scratchInts[1];
                effectAnimators[slot].setPosition(screenX, screenY);
                effectAnimators[slot].draw();
            }
        }
    }

    private static void clearEffects() {
        for (int slot = 0; slot < effectTypes.length; slot++) {
            removeEffect(slot);
        }
    }

    /**
     * Slot -1 means no slot. effectTypes 0 marks the slot free so update and draw skip it, while
     * the Animator in effectAnimators stays for reuse.
     */
    private static void removeEffect(int slot) {
        if (slot == -1) {
            return;
        }
        effectCols[slot] = -1;
        effectRows[slot] = -1;
        effectTypes[slot] = 0;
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
        int pairIndex = 0;
        byte owner;
        // actionGroupPairs holds (owner, key) pairs
        while (true) {
            // Stops at the first pair whose key matches. A choice with no pair gets owner -1 and
            // is never blocked.
            if (pairIndex >= actionGroupPairs.length) {
                owner = -1;
                break;
            }
            if (actionGroupPairs[pairIndex + 1] == choice) {
                owner = actionGroupPairs[pairIndex];
                break;
            }
            pairIndex += 2;
        }

        // Blocking by owner applies only to menu 0; other menus accept any choice.
        if (menu == 0 && owner != -1 && blockedActionGroups[owner]) {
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
        GameEntity.paintDepth = 1;
        // Clamps the panel: with pointerHeight 0, any panelY up to 102 becomes 101 (128 - 0 - 26 -
        // 1).
        if (panelY <= 102 + pointerHeight) {
            panelY = 128 - pointerHeight - 26 - 1;
        }
        drawStatusBar(screenGraphics);
        setStateActive(36);
        // The outgoing nation is kept so its units get updateTurn while the incoming nation's units
        // get endTurn in the same pass.
        int previousNation = activeNation;
        activeNation = nextQueued();
        for (int index = 0; index < pendingUnits.size; index++) {
            GameEntity unit;
            if ((unit = (GameEntity) pendingUnits.items[index]).getAttribute(0) == activeNation) {
                unit.endTurn();
            } else if (unit.getAttribute(0) == previousNation) {
                unit.updateTurn();
            }
        }
        // Nation 0 coming round again starts a new round, so this block runs once per round.
        if (activeNation == 0) {
            setRecordVisible(34, 0, true);
            turnPhase++;
            inPhaseTwo = false;
            updateTargets();
            updateStatus(true);
            updateEconomy();
            // mark enemy units within range of a player unit
            for (int index = 0; index < pendingUnits.size; index++) {
                GameEntity unit;
                if ((unit = (GameEntity) pendingUnits.items[index]).state == 0 && isPlayerUnit(unit)) {
                    // Only state-0 player units spot. dirty is set here and never cleared in
                    // this method.
                    int range = unit.getAttribute(21);
                    for (int other = 0; other < pendingUnits.size; other++) {
                        GameEntity target;
                        if (!isPlayerUnit(target = (GameEntity) pendingUnits.items[other])
                                && areHostile(unit.getAttribute(0), target.getAttribute(0))
                                && hexDistance(unit, target) <= range && !target.dirty) {
                            target.dirty = true;
                        }
                    }
                }
            }
            // first contact of the player with another nation
            for (int index = 0; index < pendingUnits.size; index++) {
                GameEntity unit;
                if (isPlayerUnit(unit = (GameEntity) pendingUnits.items[index])) {
                    int range = unit.getAttribute(21);
                    for (int other = 0; other < pendingUnits.size; other++) {
                        GameEntity target;
                        int nation;
                        // Nation 4 is excluded from first contact. The 0x400 flag set by
                        // markMetPlayer makes each nation's notice post only once.
                        if ((nation = (target = (GameEntity) pendingUnits.items[other]).getAttribute(0)) != 4
                                && !isPlayerUnit(target) && !hasMetPlayer(nation)
                                && hexDistance(unit, target) <= range) {
                            markMetPlayer(nation);
                            showMessage(20, nation, randomRange(0, 3) + 1512, 0);
                        }
                    }
                }
            }
            // pendingTimer only counts down while an event is pending (lastMove > -1). It drops by
            // selectedCityIndex each round, and the event fires once it reaches zero, after which
            // lastMove goes back to -1.
            if (lastMove > -1 && (pendingTimer -= selectedCityIndex) <= 0) {
                setResearched(lastMove, true, true);
                lastMove = -1;
            }
            focusNextUnit(false, true);
            setStateDone(36);
            activate(22, false);
            // When no living state-1 unit of nation 4 exists, a roll below 20 removes the first
            // civilian nation-0 city and spawns a random nation-4 type on its square.
            if (cellCount == 4) {
                int nationCount = 0;
                for (int index = 0; index < pendingUnits.size; index++) {
                    GameEntity unit;
                    if ((unit = (GameEntity) pendingUnits.items[index]).isAlive() && unit.state == 1 && unit.getAttribute(0) == 4) {
                        nationCount++;
                    }
                }
                int roll;
                if (nationCount == 0 && (roll = randomRange(0, 100)) < 20) {
                    int ownerNation = 0;
                    int index = 0;
                    GameEntity found;
                    while (true) {
                        if (index >= pendingUnits.size) {
                            found = null;
                            break;
                        }
                        GameEntity candidate;
                        if ((candidate = (GameEntity) pendingUnits.items[index]).isCivilian() && candidate.isCity()
                                && candidate.getAttribute(0) == ownerNation) {
                            found = candidate;
                            break;
                        }
                        index++;
                    }
                    if (found != null) {
                        // The position is read before removeUnit so the spawn lands where the
                        // removed unit stood.
                        int spawnX = found.col;
                        int spawnY = found.row;
                        playSfx(6, 1);
                        removeUnit(found, false);
                        for (int slot = 0; slot < found.typeFlags.length; slot++) {
                            // One candidate is created per slot whose value is not 1, and the
                            // spawned type is picked at random from them.
                            if (found.typeFlags[slot] != 1) {
                                GameEntity created = findUnitByType(1, 4, slot, false);
                                candidateUnits.add(created);
                            }
                        }
                        int pick = randomRange(0, candidateUnits.size);
                        spawnUnitAt(((GameEntity) candidateUnits.items[pick]).getAttribute(4), 4, spawnX, spawnY, 3, true);
                    }
                }
            }
            int deficit;
            int roll;
            // Triggers when spending exceeds income by more than the gold held. For example,
            // initPhase 25, bonusBase 10 and gold 12 give deficit 15 > 12. A roll below 30 then
            // focuses on a random living state-1 player unit.
            if ((deficit = initPhase - bonusBase) > gold && (roll = randomRange(0, 100)) < 30) {
                candidateUnits.clear();
                for (int index = 0; index < pendingUnits.size; index++) {
                    GameEntity unit;
                    if ((unit = (GameEntity) pendingUnits.items[index]).state == 1 && isPlayerUnit(unit) && unit.isAlive()) {
                        candidateUnits.add(unit);
                    }
                }
                if (candidateUnits.size != 0) {
                    int pick = randomRange(0, candidateUnits.size);
                    GameEntity unit;
                    focusOn((unit = (GameEntity) candidateUnits.items[pick]).col, unit.row, 5, true);
                    selectUnit(unit);
                    updateTargets();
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
        for (int row = 0; row < mapHeightCells; row++) {
            for (int col = 0; col < mapWidthCells; col++) {
                if (isPlayerUnit(getCell(row, col).getUnit())
                        && (hasUnitOnTile(row, col, true) || hasUnitOnTile(row, col, false))) {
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
        setLabel(33, 3, buffer.append(Math.abs(balance)).append(")\\2").toString());
        // The round is shown as one less than turnPhase.
        setLabel(33, 4, formatString(1591, String.valueOf(turnPhase - 1)));
        setLabel(33, 2, String.valueOf(selectedCityIndex));
        if (markDirty) {
            statusBarDirty = true;
        }
    }

    /**
     * Queues text line by line in the parallel menu* and fileNames arrays. unitCount is the index of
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
        short[] lines = sceneFonts[0].wrapText(text, 180, false);
        short start = 0;
        for (int line = 0; line < lines[0]; line++) {
            // Break positions sit at odd indices: line 0 ends at lines[1], line 1 at lines[3].
            // Each line starts where the previous one ended.
            short end = lines[(line << 1) + 1];
            String part = text.substring(start, end);
            // Capacity is fileNames.length; once the queue is full, further lines are discarded
            // without notice.
            if (unitCount < fileNames.length - 1) {
                unitCount++;
                messageKinds[unitCount] = (byte) kind;
                messageValues[unitCount] = (short) value;
                fileNames[unitCount] = part;
                messagePanels[unitCount] = (byte) panel;
                messageExtras[unitCount] = (byte) extra;
                messageStyles[unitCount] = (byte) style;
                // Only the first entry into an empty queue is shown at once, with an 8000 ms
                // timer; later entries wait for nextMessage.
                if (unitCount == 0) {
                    setTimer(2, 8000L, currentScreen);
                    queueMessage(kind, part, messagePanels[0], messageStyles[0],
                            messageExtras[0]);
                    setAllVisible(false);
                    activeFlags[32] = true;
                    initItem(messagePanels[0], 2);
                    cooldownEnabled[1] = false;
                    resetItem(41, true);
                    resetItem(36, true);
                }
            }
            start = end;
        }
    }

    /**
     * Dismisses the head message. Its value goes to lastMessageValue, the rest shift down one place, and
     * the new head is shown with a fresh 8000 ms timer.
     */
    private static void nextMessage() {
        lastMessageValue = messageValues[0];
        // When this takes unitCount to -1 the queue is empty, so the panel is reset and cooldown
        // slot 1, turned off by addMessage, is turned back on.
        if (--unitCount >= 0) {
            byte oldPanel = messagePanels[0];
            byte previousPanel = messagePanels[0];
            // The last slot is not cleared after the shift; it keeps a copy that lies beyond
            // unitCount.
            for (int index = 0; index < fileNames.length - 1; index++) {
                fileNames[index] = fileNames[index + 1];
                messagePanels[index] = messagePanels[index + 1];
                messageExtras[index] = messageExtras[index + 1];
                messageKinds[index] = messageKinds[index + 1];
                messageValues[index] = messageValues[index + 1];
                messageStyles[index] = messageStyles[index + 1];
            }
            queueMessage(messageKinds[0], fileNames[0], messagePanels[0],
                    messageStyles[0], messageExtras[0]);
            if (oldPanel != messageKinds[0]) {
                byte closedPanel = previousPanel;
                resetItem(previousPanel, false);
                setAllVisible(false);
                activeFlags[32] = true;
                byte nextPanel;
                initItem(nextPanel = messagePanels[0], 2);
            }
            setTimer(2, 8000L, currentScreen);
            return;
        }
        byte lastPanel;
        resetItem(lastPanel = messagePanels[0], false);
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
            setRecordStringId(25, 1, extra == 0 ? 94 : extra + 68);
        } else if (panel == 26) {
            setRecordStringId(26, 2, 1691);
        }
        // Hold flags 0 and 1 of panel 26 are always opposite: kind 3 sets flag 1, every other kind
        // sets flag 0.
        boolean alternate = kind == 3;
        setRecordVisible(26, 0, !alternate);
        setRecordVisible(26, 1, alternate);
        setLabel(panel, style, text);
    }

    private static boolean hasMessages() {
        return unitCount >= 0;
    }

    private static void setAiPhase(int phase, int step) {
        aiPhase = phase;
        aiStep = step;
    }

    public static void clearHighlights(int x, int y) {
        // actorGroup serves as scratch storage for the collected tiles.
        collectCellsInRange(x, y, actorGroup, 3);
        for (int index = 0; index < actorGroup.size; index++) {
            Tile tile;
            if ((tile = (Tile) actorGroup.items[index]).highlighted) {
                tile.highlighted = false;
            }
        }
    }

    private static void markMetPlayer(int nation) {
        new StringBuffer().append(getString(nation + 68)).append(" meet player!");
        // Bit 0x400 of cityPopulation[nation] records contact with the player; other bits are kept.
        cityPopulation[nation] |= 0x400;
    }

    private static boolean hasMetPlayer(int nation) {
        return (cityPopulation[nation] & 0x400) != 0;
    }

    /**
     * Needs at least two bytes; the result is the signed byte, -128 to 127.
     */
    static final int readSecondByte(byte[] data) {
        return data[1];
    }


	// Runs the script entry with the given id; the command's result picks the next entry to run.
	static final void runScript(byte[] script, int entryId) {
		// -1 is the end-of-chain id, so a next field holding -1 stops the script here.
		if(entryId == -1) {
			return;
		} else {
			try {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(script);
				DataInputStream input = new DataInputStream(byteStream);
				byte entryLength = input.readByte();

				// Each record is [length][id][command short][arg count][args][next if true][next
				// if false], and length counts the whole record. With one arg the length is 8, so
				// 6 bytes are skipped after the id. An id that is not present runs the reader off
				// the end, and readByte then throws EOFException, which is caught below.
				for(byte id = input.readByte(); id != entryId; id = input.readByte()) {
					input.skipBytes(entryLength - 2);
					entryLength = input.readByte();
				}

				short command = input.readShort();
				byte argCount = input.readByte();

				// argBuffer must be at least argCount long; if it is shorter, the overflow throws
				// and is caught below like a read error.
				for(int i = 0; i < argCount; ++i) {
					argBuffer[i] = input.readByte();
				}

				byte nextIfTrue = input.readByte();
				byte nextIfFalse = input.readByte();
				boolean result;
				switch(command) {
				case 0:
					// Bit 1 of cityPopulation is the flag set by captureCity; the result is true while
					// it is set.
					result = !isAtPeace(activeNation);
					(new StringBuffer()).append("IsWarWithPlayer? ").append(result);
					break;
				case 1:
					result = coinFlip();
					break;
				case 2:
					if(hasPendingIcon) {
						// Bit 2 is set only while hasPendingIcon is on, but the command always
						// succeeds.
						cityPopulation[activeNation] |= 2;
					}

					result = true;
					break;
				case 3:
					// -3 clears bit 2 and keeps every other bit.
					cityPopulation[activeNation] &= -3;
					result = true;
					break;
				case 4:
					result = (cityPopulation[activeNation] & 2) != 0;
					(new StringBuffer()).append("IsAttackTactics? ").append(result);
					break;
				case 5:
					// Byte 0 of a script is its first record's length and byte 1 is that record's
					// id, so this runs the nested script from its start. The current chain then
					// goes on along its true branch.
					runScript(aiScripts[10], aiScripts[10][1]);
					result = true;
					break;
				case 6:
					result = hasMetPlayer(activeNation);
					break;
				case 7:
					{
						int nation = activeNation;
						showMessage(21, nation, randomRange(0, 3) + 1524, 100);
						cityPopulation[nation] |= 8;
						result = true;
						break;
					}
				case 8:
					runScript(aiScripts[9], aiScripts[9][1]);
					result = true;
					break;
				case 9:
					{
						int nation = activeNation;
						cityPopulation[nation] |= 512;
						showRandomMessage(nation, true, false, 100);
						result = true;
						break;
					}
				case 10:
					result = scriptCity.escort != null;
					(new StringBuffer()).append("Is garrison in city ? ").append(result);
					break;
				case 11:
					runScript(aiScripts[4], aiScripts[4][1]);
					result = true;
					break;
				case 12:
					runScript(aiScripts[5], aiScripts[5][1]);
					result = true;
					break;
				case 13:
					result = coinFlip();
					break;
				case 14:
					// When blockedUnitTypes[1][0] is set, this case falls into the default and yields
					// false.
					if(!blockedUnitTypes[1][0]) {
						result = coinFlip();
						break;
					}
				case 19:
				default:
					result = false;
					break;
				case 15:
					result = coinFlip();
					break;
				case 16:
					scriptCity.spawnCargo(1, 0);
					result = true;
					break;
				case 17:
					{
						GameEntity city = scriptCity;
						if(city.hasTypeFlag(1)) {
							city.spawnCargo(1, 1);
						}

						result = true;
						break;
					}
				case 18:
					{
						GameEntity city = scriptCity;
						int civ = turnOrderSlot;
						// Styles 0 and 2 try group 6 in list order before the weighted ranking;
						// other styles try the ranking first. Either way, the other method is the
						// fallback.
						boolean built = cityOwners[civ] == 0 || cityOwners[civ] == 2;
						if(built) {
							if(!tryBuildFirstAvailable(city)) {
								built = tryBuildByPriority(city);
							} else {
								built = true;
							}
						} else if(!tryBuildByPriority(city)) {
							built = tryBuildFirstAvailable(city);
						} else {
							built = true;
						}

						result = built;
						break;
					}
				case 20:
					result = true;
					(new StringBuffer()).append("Is need production melee unit? ").append(result);
					break;
				case 21:
					result = coinFlip();
					break;
				case 22:
					result = coinFlip();
					break;
				case 23:
					result = coinFlip();
					break;
				case 24:
					result = false;
					break;
				case 25:
					result = startMeleeProduction(scriptCity);
					break;
				case 26:
					{
						GameEntity city = scriptCity;
						GameEntity unitType;
						if((unitType = findStrongestUnitType(city, 2)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Ranged Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Ranged Units!");
							result = false;
						}
						break;
					}
				case 27:
					{
						GameEntity city = scriptCity;
						GameEntity unitType;
						if((unitType = findStrongestUnitType(city, 4)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Siege Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Siege Units!");
							result = false;
						}
						break;
					}
				case 28:
					{
						GameEntity city = scriptCity;
						GameEntity unitType;
						if((unitType = findStrongestUnitType(city, 3)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Fast Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Fast Units!");
							result = false;
						}
						break;
					}
				case 29:
					{
						GameEntity city = scriptCity;
						GameEntity unitType;
						if((unitType = findStrongestUnitType(city, 5)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Air Force Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Air Force Units!");
							result = false;
						}
						break;
					}
				case 30:
					startRandomMilitary(scriptCity);
					result = true;
					break;
				case 31:
					runScript(aiScripts[5], aiScripts[5][1]);
					result = true;
					break;
				case 32:
					assignGarrisons();
					result = true;
					break;
				case 33:
					result = findWorkTile(scriptUnit, true, true);
					break;
				case 34:
					result = findWorkTile(scriptUnit, true, false);
					break;
				case 35:
					result = findWorkTile(scriptUnit, false, false);
					break;
				case 37:
					{
						GameEntity unit = scriptUnit;
						Tile tile = getCell(unit.col, unit.row);
						result = tile.settleable && canFoundCity(unit, tile);
						break;
					}
				case 38:
					result = canFoundCity(scriptUnit);
					break;
				case 39:
					settleNearbyTile(scriptUnit);
					result = true;
					break;
				case 40:
					scriptUnit.spawnUnit();
					result = true;
					break;
				case 41:
					result = isEnemyNear(scriptUnit);
					break;
				case 66:
					{
						GameEntity unit = scriptUnit;
						boolean firstArgZero = argBuffer[0] == 0;
						boolean firstArgSet = !firstArgZero;
						(new StringBuffer()).append("Unit ").append(unit).append(" search free city");
						GameEntity target;
						// Routing here is only a side effect. The result comes from the join
						// attempt in case 42, on whatever tile the unit is on now.
						if((target = findNearestCity(unit, activeNation, true, firstArgZero, firstArgSet)) != null && findPath(unit.route, unit.col, unit.row, target.col, target.row)) {
							(new StringBuffer()).append("unit go to ").append(target);
							unit.resumeRoute();
						}
					}
					// falls through to case 42
				case 42:
					{
						GameEntity unit = scriptUnit;
						GameEntity other;
						if((other = findCityAt(unit.col, unit.row)) != null && other.escort == null) {
							unit.joinWith(other, false);
							result = true;
						} else {
							result = false;
						}
						break;
					}
				case 43:
					(new StringBuffer()).append("Unit ").append(scriptUnit).append(" skip turn");
					scriptUnit.addState(4);
					result = true;
					break;
				case 44:
					result = scriptUnit.getAttribute(0) == 0;
					break;
				case 45:
					sendToRandomTile(scriptUnit);
					result = true;
					break;
				case 46:
					scriptUnit.addState(5);
					result = true;
					break;
				case 47:
					chooseTarget(scriptUnit);
					result = true;
					break;
				case 48:
					{
						GameEntity unit = scriptUnit;
						GameEntity target;
						if((target = findNearestCity(unit, 0, true, false, false)) != null && findPath(unit.route, unit.col, unit.row, target.col, target.row)) {
							(new StringBuffer()).append("unit go to ").append(target);
							unit.resumeRoute();
							result = true;
						} else {
							result = false;
						}
						break;
					}
				case 49:
					{
						GameEntity unit = scriptUnit;
						Tile tile = getCell(unit.col, unit.row);
						// Units with code 4 skip the random check. Every unit must still have
						// moves left and stand on a tile whose owner is hostile by areHostile.
						result = (unit.getCode() == 4 || randomRange(0, 3) == 0) && unit.moves > 0 && tile.isPillageable() && areHostile(unit.getCode(), tile.getOwner());
						(new StringBuffer()).append("Can pillage tile? ").append(result);
						if(result) {
							unit.endMoving();
						}
						break;
					}
				case 50:
					result = (cityPopulation[activeNation] & 4) != 0;
					break;
				case 51:
					cityPopulation[activeNation] |= 4;
					result = true;
					break;
				case 52:
					result = (cityPopulation[activeNation] & 8) != 0;
					(new StringBuffer()).append("IsWarMoneyDemanded 1 ? ").append(result);
					break;
				case 53:
					result = (cityPopulation[activeNation] & 16) != 0;
					(new StringBuffer()).append("IsWarMoneyDemanded 2 ? ").append(result);
					break;
				case 55:
					result = true;
					break;
				case 56:
					result = (cityPopulation[activeNation] & 64) != 0;
					(new StringBuffer()).append("IsPlayerRejectedTwice ? ").append(result);
					break;
				case 57:
					result = (cityPopulation[activeNation] & 256) != 0;
					break;
				case 58:
					cityPopulation[activeNation] |= 256;
					result = true;
					break;
				case 59:
					result = (cityPopulation[activeNation] & 512) != 0;
					(new StringBuffer()).append("Is peace offered?").append(result);
					break;
				case 60:
					result = true;
					break;
				case 61:
					{
						GameEntity unit = scriptUnit;
						unit.busy = false;
						unit.pathIndex = -1;
						result = true;
						break;
					}
				case 62:
					result = true;
					(new StringBuffer()).append("IsUnHasGuard? ").append(result);
					break;
				case 63:
					{
						GameEntity freeUnit;
						if((freeUnit = findFreeUnit(scriptUnit)) == null) {
							result = true;
						} else {
							// True when attribute 8 is under half of attribute 9. With attribute 9
							// at 11, 11 >> 1 = 5, so 4 passes and 5 does not. Having no free unit
							// counts as true.
							result = freeUnit.getAttribute(8) < freeUnit.getAttribute(9) >> 1;
						}
						break;
					}
				case 64:
					result = findGuard(scriptUnit);
					break;
				case 65:
					result = sendToNearestCity(scriptUnit);
					break;
				case 67:
					(new StringBuffer()).append(scriptUnit).append(" run away");
					result = true;
				}

				if(result) {
					// Each step recurses, so stack depth grows with the number of steps taken in
					// one chain. Ids must not form a cycle through commands that always give the
					// same result.
					runScript(script, nextIfTrue);
				} else {
					runScript(script, nextIfFalse);
				}
			} catch (Exception ex) {
				// Any failure ends the chain after printing the trace, and no branch is taken.
				ex.printStackTrace();
			}
		}
	}

	private static void updateResearch() {
		// State 0 picks a target, 1 advances it, and 2 means everything is researched, so nothing
		// happens.
		switch(researchState) {
		case 0:
			// Takes the lowest-numbered tech flagged 1 in techStates[1]; tech 20 also needs
			// isResearched(20, true).
			for(int tech = 0; tech < 43; ++tech) {
				boolean researchOk = techStates[1][tech] == 1;
				if(researchOk && (tech != 20 || isResearched(tech, true))) {
					researchTarget = tech;
					// The base cost is scaled by a percentage: base 200 with
					// costWeights[costWeightIndex] at 150 gives 300. Integer division drops the
					// remainder, and costWeightIndex must index inside costWeights.
					researchRemaining = researchBaseCosts[tech] * costWeights[costWeightIndex] / 100;
					researchState = 1;
					(new StringBuffer()).append("Start research ");
					String name = researchName(tech);
					(new StringBuffer()).append(name);
					(new StringBuffer()).append(" < cost = ");
					int cost = researchRemaining;
					(new StringBuffer()).append(cost);
					(new StringBuffer()).append(">");
					// Progress starts in the same call that picks the target.
					continueResearch();
					return;
				}
			}

			return;
		case 1:
			continueResearch();
			return;
		default:
			break;
		}
	}

	private static void continueResearch() {
		if(researchTarget != -1) {
			int index = 0;
			int total = 0;
			int count = 0;
			byte nation;

			// Average the research contribution of the listed nations, skipping 0 and 4; -1 ends the list
			do {
				nation = flagBytes[index];
				++index;
				if(nation != 0 && nation != 4 && nation != -1) {
					total += sumUnitStat(nation, 23);
					++count;
				}
			} while(nation != -1 && index < flagBytes.length);

			int perTurn;
			if(count > 0) {
				// Three counted nations with totals adding to 30 give 10 per turn. With none
				// counted, nothing is gained and the remaining cost stays.
				perTurn = total / count;
			} else {
				perTurn = 0;
			}

			researchRemaining -= perTurn;
			String turns;
			// The turn count is only text; the zero check avoids dividing by zero.
			if(perTurn != 0) {
				turns = String.valueOf(ceilDiv(researchRemaining, perTurn));
			} else {
				turns = "INFINITY";
			}

			(new StringBuffer()).append("Research ");
			String name = researchName(researchTarget);
			(new StringBuffer()).append(name);
			(new StringBuffer()).append(" in ").append(turns);
			(new StringBuffer()).append(" turn(s)");
			// Any overshoot is dropped, and the next target starts from its own full cost.
			if(researchRemaining <= 0) {
				setResearched(researchTarget, false, true);
				if(!allResearched(false)) {
					researchTarget = -1;
					researchState = 0;
				} else {
					researchTarget = -1;
					researchState = 2;
				}
			}
		}
	}

	private static String researchName(int tech) {
		// Tech names start at string 1398, so tech 0 reads string 1398.
		return getString(tech + 1398);
	}

	private static boolean coinFlip() {
		if(randomRange(0, 2) > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean startMeleeProduction(GameEntity city) {
		GameEntity unitType;
		if((unitType = findStrongestUnitType(city, 1)) != null) {
			city.loadCargo(unitType);
			(new StringBuffer()).append("City ").append(city).append(" start production Melee Unit: ").append(unitType);
			return true;
		} else {
			(new StringBuffer()).append("City ").append(city).append(" Can't start production Melee Units!");
			return false;
		}
	}

	private static void startRandomMilitary(GameEntity city) {
		GameEntity unitType;
		// A city that can produce none of the military kinds 1-6 keeps its production.
		for(int kind = 1; findStrongestUnitType(city, kind) == null; ++kind) {
			if(kind == 6) {
				return;
			}
		}
		while((unitType = findStrongestUnitType(city, randomRange(1, 7))) == null) {
			;
		}

		city.loadCargo(unitType);
		(new StringBuffer()).append("Start Production Random Military Unit: ");
		String name = unitType.toString();
		(new StringBuffer()).append(name);
	}

	private static boolean tryBuildFirstAvailable(GameEntity city) {
		for(int i = 0; i < buildingTypes[6].length; ++i) {
			byte building;
			if(city.isItemAvailable(building = buildingTypes[6][i])) {
				// Both builders order a building with kind 3; building names start at string 1040.
				city.spawnCargo(3, building);
				(new StringBuffer()).append("City ");
				String text = city.toString();
				(new StringBuffer()).append(text).append(" start build ");
				text = getString(building + 1040);
				(new StringBuffer()).append(text);
				return true;
			}
		}

		return false;
	}

	private static boolean tryBuildByPriority(GameEntity city) {
		byte[][] ordered = new byte[buildingTypes.length][];
		int civ = turnOrderSlot;
		// Styles 0 and 1 rank groups 1, 2, 0 first; other styles rank 2, 0, 1. Groups 3, 4 and 5
		// follow in that order.
		boolean firstStyle = cityOwners[civ] == 0 || cityOwners[civ] == 1;
		int secondWeight;
		int thirdWeight;
		int firstWeight;
		if(firstStyle) {
			secondWeight = 5;
			thirdWeight = 4;
			firstWeight = 3;
		} else {
			secondWeight = 3;
			thirdWeight = 5;
			firstWeight = 4;
		}

		byte[] weights;
		byte[] initial;
		// weights and initial are the same array, and the ranking loop overwrites entries with -1
		// as groups are taken.
		initial = weights = new byte[7];
		weights[0] = (byte)firstWeight;
		initial[1] = (byte)secondWeight;
		initial[2] = (byte)thirdWeight;
		initial[3] = 2;
		initial[4] = 1;
		initial[5] = 1;
		initial[6] = -1;

		// Order the building groups by descending weight
		int i;
		for(i = 0; i < ordered.length; ++i) {
			byte best = weights[0];
			int bestIndex = 0;

			for(int k = 1; k < weights.length; ++k) {
				// Only a strictly larger weight wins, so ties go to the lower group index; groups
				// 4 and 5 both weigh 1.
				if(weights[k] > best) {
					best = weights[k];
					bestIndex = k;
				}
			}

			weights[bestIndex] = -1;
			ordered[i] = buildingTypes[bestIndex];
		}

		for(i = 0; i < ordered.length; ++i) {
			for(int k = 0; k < ordered[i].length; ++k) {
				if(city.isItemAvailable(ordered[i][k])) {
					city.spawnCargo(3, ordered[i][k]);
					(new StringBuffer()).append("City ");
					String text = city.toString();
					(new StringBuffer()).append(text).append(" start build ");
					text = getString(1040 + ordered[i][k]);
					(new StringBuffer()).append(text);
					return true;
				}
			}
		}

		(new StringBuffer()).append("City ");
		String name = city.toString();
		(new StringBuffer()).append(name).append(" can't start build building");
		return false;
	}

	private static void captureCity(int nation) {
		if(!hasMetPlayer(nation)) {
			// The nation is marked met only once; later captures skip this.
			markMetPlayer(nation);
		}

		cityPopulation[nation] |= 1;
		++warDeclarations;
		activate(25, false);
	}

	private static void makePeace(int nation) {
		// -2 clears only bit 1.
		cityPopulation[nation] &= -2;
		lastPeaceNation = nation;
		++peaceTreaties;
	}

	private static boolean isAtPeace(int nation) {
		if((cityPopulation[nation] & 1) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean areHostile(int first, int second) {
		// Equal ids are never hostile, and id 4 is hostile to every other id. Two ids that are
		// neither 0 nor 4 are never hostile. Against 0, hostility follows the other side's bit 1:
		// areHostile(0, 3) is true only while cityPopulation[3] has bit 1 set.
		if(first == second) {
			return false;
		} else if(first != 4 && second != 4) {
			if(first != 0 && second != 0) {
				return false;
			} else {
				first = first == 0?second:first;
				if(!isAtPeace(first)) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return true;
		}
	}

	private static void assignGarrisons() {
		for(int i = 0; i < pendingUnits.size; ++i) {
			GameEntity city;
			// Only this nation's cities with status 0 and no garrison are handled.
			if((city = (GameEntity)pendingUnits.items[i]).getAttribute(0) == activeNation && city.kind == 0 && city.escort == null) {
				String cityName = city.toString();
				(new StringBuffer()).append("City ").append(cityName).append(" without garrison");
				GameEntity unit;
				// A type 1 unit is preferred and type 2 is the fallback, with no distance limit.
				if((unit = findClosestUnit(city, activeNation, 1, 2147483647)) == null) {
					unit = findClosestUnit(city, activeNation, 2, 2147483647);
				}

				if(unit != null) {
					// A unit already on the city tile joins at once; any other unit is routed only
					// when a path exists.
					if(unit.row == city.row && unit.col == city.col) {
						(new StringBuffer()).append(unit).append(" now is garrison in ");
						String name = city.toString();
						(new StringBuffer()).append(name);
						unit.joinWith(city, false);
					} else if(findPath(unit.route, unit.col, unit.row, city.col, city.row)) {
						(new StringBuffer()).append("Send unit ").append(unit).append(" to garrison in city ");
						String name = city.toString();
						(new StringBuffer()).append(name);
						unit.resumeRoute();
					}
				} else if(city.cargo == null || !city.cargo.isReady()) {
					updateAvailability(city, true);
					startMeleeProduction(city);
				}
			}
		}
	}

	private static void settleNearbyTile(GameEntity settler) {
		// actorGroup is shared scratch space; clearing it drops candidates left by an earlier
		// call.
		actorGroup.clear();

		for(int i = 0; i < mapHeightCells; ++i) {
			for(int j = 0; j < mapWidthCells; ++j) {
				Tile tile;
				if((tile = getCell(i, j)).settleable) {
					actorGroup.add(tile);
				}
			}
		}

		boolean sorted = false;

		// Bubble sort the candidate tiles by distance to the settler
		while(!sorted) {
			sorted = true;

			// The size - 1 bound keeps items[i + 1] inside the list; the nearest tiles end up
			// first.
			for(int i = 0; i < actorGroup.size - 1; ++i) {
				Tile current = (Tile)actorGroup.items[i];
				Tile next = (Tile)actorGroup.items[i + 1];
				if(distanceToCell(settler, current) > distanceToCell(settler, next)) {
					actorGroup.set(next, i);
					actorGroup.set(current, i + 1);
					sorted = false;
				}
			}
		}

		// The first tile that has a path and accepts the route wins; with no candidates the
		// settler does not move.
		for(int i = 0; i < actorGroup.size; ++i) {
			Tile tile;
			if((tile = (Tile)actorGroup.items[i]) != null && findPath(settler.route, settler.col, settler.row, tile.col, tile.row, activeNation, false) && settler.resumeRoute()) {
				(new StringBuffer()).append("Settler ").append(settler).append(" go to tile ").append(tile.col);
				(new StringBuffer()).append(";").append(tile.row);
				return;
			}
		}

		(new StringBuffer()).append("Settler ").append(settler).append(" can't find good tile!");
	}

	private static GameEntity findFreeUnit(GameEntity unit) {
		Tile tile;
		GameEntity other = (tile = getCell(unit.col, unit.row)).firstUnit();

		do {
			// Returns the first ready unit with the same owner on the unit's tile, or null.
			if(other != null && sameOwner(unit, other) && other.isReady()) {
				return other;
			}
		} while((other = tile.nextUnit()) != null);

		return null;
	}


    private static boolean findGuard(GameEntity unit) {
        new StringBuffer().append("Find unit for guard unit ").append(unit);
        actorGroup.clear();
        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity other = (GameEntity) pendingUnits.items[i];
            if (sameOwner(other, unit) && other.isReady() && !other.isActive() && !other.isCity()) {
                actorGroup.add(other);
            }
        }

        int bestCost = Integer.MAX_VALUE;
        GameEntity guard = null;
        for (int i = 0; i < actorGroup.size; i++) {
            GameEntity other = (GameEntity) actorGroup.items[i];
            int cost = unitDistance(unit, other);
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
            guard.resumeRoute();
            return true;
        }
    }

    private static boolean isEnemyNear(GameEntity unit) {
        byte checkDistance = argBuffer[0];
        // -1 in argBuffer[1] skips the strength test, 1 asks for a stronger enemy, and any other
        // value asks for a weaker one.
        boolean compareStrength = argBuffer[1] != -1;
        boolean wantStronger = argBuffer[1] == 1;
        byte coeff = argBuffer[2];

        new StringBuffer().append("Is enemy near unit ").append(unit).append(" ? (Check distanse = ").append(checkDistance)
                .append(", coeff = ").append(coeff / 10).append(")");

        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity other = (GameEntity) pendingUnits.items[i];

            boolean hostile;
            if (unit != null && other != null && !sameOwner(unit, other)) {
                // Two units that are both non-independent never count as hostile here. Otherwise
                // the result is the negation of isAtPeace for attribute 0 of the side
                // that is not independent (of other when both are).
                hostile = !(!isPlayerUnit(unit) && !isPlayerUnit(other)
                        || isAtPeace(isPlayerUnit(unit) ? other.getAttribute(0) : unit.getAttribute(0)));
            } else {
                hostile = false;
            }

            // The first hostile unit found within checkDistance decides the result; units later in
            // pendingUnits are not examined, even when the strength test fails.
            if (hostile && hexDistance(unit, other) <= checkDistance) {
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
        int x = tile.col;
        int y = tile.row;

        // Cities need a two-cell margin from every map edge and a distance above 3 to any existing
        // city.
        boolean inside = x >= 2 && x < mapHeightCells - 2 && y >= 2 && y < mapWidthCells - 2;
        if (!inside) {
            return false;
        }
        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity other = (GameEntity) pendingUnits.items[i];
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
        GameEntity city = findNearestCity(unit, activeNation, true, false, false);
        getNeighbours(city.col, city.row, neighbourCells);

        for (int i = 0; i < neighbourCells.length; i++) {
            if (neighbourCells[i] != null) {
                Tile tile = neighbourCells[i];
                // Military units need a neighbouring cell without an own unit, others a cell
                // without a foreign unit; the first such cell with a path is used.
                boolean free = unit.isReady() ? !hasOwnUnit(tile) : !hasForeignUnit(tile);
                if (free && findPath(unit.route, unit.col, unit.row, neighbourCells[i].col, neighbourCells[i].row)) {
                    new StringBuffer().append("Unit go to city ").append(city);
                    unit.resumeRoute();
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

        byte searchDistance = argBuffer[0];
        new StringBuffer().append("Worker search nonimproved tile (search dist = ").append(searchDistance).append(")");
        collectTilesOwnedBy(worker.getAttribute(0));

        // Keep only workable tiles within the search distance
        int i = 0;
        while (i < actorGroup.size) {
            Tile tile = (Tile) actorGroup.items[i];
            if (pickTemplate(tile) != null && isWorkable(tile, worker) && (!checkAccess || canEnterCell(tile, accessMode))
                    && (searchDistance == -1 || distanceToCell(worker, tile) <= searchDistance)) {
                i++;
                continue;
            }
            // Removal does not advance i, because the next entry moves into slot i.
            actorGroup.removeAt(i);
        }

        if (actorGroup.size < 1) {
            return false;
        }

        // Nearest tiles first
        boolean sorted = false;
        // Bubble sort by distance from the worker, repeated until a full pass makes no swap; tiles
        // at equal distance keep their relative order.
        while (!sorted) {
            sorted = true;
            for (int j = 0; j < actorGroup.size - 1; j++) {
                Tile first = (Tile) actorGroup.items[j];
                Tile second = (Tile) actorGroup.items[j + 1];
                int firstDistance = distanceToCell(worker, first);
                int secondDistance;
                if ((secondDistance = distanceToCell(worker, second)) < firstDistance) {
                    actorGroup.set(second, j);
                    actorGroup.set(first, j + 1);
                    sorted = false;
                }
            }
        }

        for (int j = 0; j < actorGroup.size; j++) {
            Tile tile = (Tile) actorGroup.items[j];
            if (tile != null && findPath(worker.route, worker.col, worker.row, tile.col, tile.row, worker.getCode(), true)
                    && worker.route.size <= distanceToCell(worker, tile) && worker.resumeRoute()) {
                new StringBuffer().append("Worker go to tile <").append(tile.col).append(";").append(tile.row).append("> ");
                return true;
            }
        }
        return false;
    }

    private static boolean isWorkable(Tile tile, GameEntity worker) {
        return tileOwnedBy(tile, worker) && !tile.hasBuilding()
                && !hasOtherUnit(tile, 1, 1, worker) && !tile.hasImprovement();
    }

    private static void sendToRandomTile(GameEntity unit) {
        int x;
        int y;
        Tile tile;
        do {
            y = randomRange(1, mapWidthCells - 2);
            x = randomRange(1, mapHeightCells - 2);
            tile = getCell(x, y);
        } while (tile.units.contains(unit) || tile.isImpassable() || !findPath(unit.route, unit.col, unit.row, x, y));

        unit.resumeRoute();
    }

    private static void chooseTarget(GameEntity unit) {
        int[] distances = new int[pendingUnits.size];

        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity other = (GameEntity) pendingUnits.items[i];
            if (areHostile(unit.getCode(), other.getCode())) {
                if (other.isCity()) {
                    distances[i] = hexDistance(unit, other);
                    continue;
                }
                // A hostile non-city is a target only when it has no escort and does not stand on
                // a building tile; -1 marks every other unit as not a target.
                if (other.escort == null && !getCell(other.col, other.row).hasBuilding()) {
                    distances[i] = hexDistance(unit, other);
                    continue;
                }
            }
            distances[i] = -1;
        }

        candidateUnits.clear();
        int inRange = 0;
        for (int i = 0; i < distances.length; i++) {
            // Distance 0 is excluded, so a hostile on the unit's own cell never becomes a
            // candidate; attribute 10 is the range limit.
            if (distances[i] > 0 && distances[i] <= unit.getAttribute(10)) {
                candidateUnits.add(pendingUnits.items[i]);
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

                target = (GameEntity) pendingUnits.items[nearest];
                // The chosen unit is marked -1 so the next pass picks the next-nearest one when no
                // path to it exists.
                distances[nearest] = -1;
            } while (!findPath(unit.route, unit.col, unit.row, target.col, target.row, unit.getCode(), true));

            if (nearest != -1) {
                unit.setTarget(target);
                if (target.isCivilian()) {
                    unit.prepareCapture();
                } else {
                    unit.approachToAttack();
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
            target = (GameEntity) candidateUnits.items[next];
            ++next;
            // The candidates are tried in the promoted order, and the first one whose path cost is
            // within range is taken; when none is, no order is given.
            reachable = pathCost(unit.col, unit.row, target.col, target.row, 0, false) <= unit.getAttribute(10);
        } while (!reachable && next < candidateUnits.size);

        if (reachable) {
            new StringBuffer().append("Target set: ").append(target);
            if (target.isCivilian()) {
                unit.setTarget(target);
                unit.prepareCapture();
                return;
            }
            unit.engage(target);
        }
    }

    // Moves the candidates of preferred kinds to the front, in an order chosen by the unit's kind and AI profile
    private static void orderUnits(GameEntity unit) {
        if (unit.kind == 0) {
            // Each promote call returns the index after the block it filled, so nesting applies
            // the innermost call first. For kind 0 the final order is ranged, infantry, siege,
            // cavalry, then everything else.
            promoteCavalry(promoteSiege(promoteInfantry(promoteRanged(0))));
            return;
        }

        if (unit.kind == 1) {
            // Only profiles 1 to 4 reorder the candidates; any other value, and any kind other
            // than 0 or 1, leaves the list as collected.
            switch (unit.getAttribute(34)) {
                case 1:
                    promoteSiege(promoteCavalry(promoteInfantry(promoteRanged(promoteCities(0)))));
                    return;
                case 2:
                    promoteCities(promoteRanged(promoteInfantry(promoteCavalry(promoteSiege(0)))));
                    return;
                case 3:
                    promoteCavalry(promoteSiege(promoteCities(promoteRanged(promoteInfantry(0)))));
                    return;
                case 4:
                    promoteRanged(promoteInfantry(promoteCavalry(promoteSiege(promoteCities(0)))));
                    break;
                default:
                    break;
            }
        }
    }

    private static final int promoteCities(int start) {
        // The scan begins after start, so the entry already at start is never tested here; only
        // entries after it are swapped forward.
        for (int i = start + 1; i < candidateUnits.size; ++i) {
            GameEntity entity = (GameEntity) candidateUnits.items[i];
            if (i != start && entity.kind == 0) {
                // Swapping, rather than shifting, moves the displaced entry to where the match
                // was, so the order of the remaining entries is not preserved.
                GameEntity displaced = (GameEntity) candidateUnits.items[start];
                candidateUnits.set(entity, start);
                candidateUnits.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteInfantry(int start) {
        for (int i = start + 1; i < candidateUnits.size; ++i) {
            GameEntity entity = (GameEntity) candidateUnits.items[i];
            if (i != start && entity.kind == 1 && entity.isMelee()) {
                GameEntity displaced = (GameEntity) candidateUnits.items[start];
                candidateUnits.set(entity, start);
                candidateUnits.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteCavalry(int start) {
        for (int i = start + 1; i < candidateUnits.size; ++i) {
            GameEntity entity = (GameEntity) candidateUnits.items[i];
            if (i != start && entity.kind == 1 && entity.isFast()) {
                GameEntity displaced = (GameEntity) candidateUnits.items[start];
                candidateUnits.set(entity, start);
                candidateUnits.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteSiege(int start) {
        // Unlike the city, infantry and cavalry passes, this scan begins at start itself; the
        // i != start test keeps a match at start from being swapped with itself.
        for (int i = start; i < candidateUnits.size; ++i) {
            GameEntity entity = (GameEntity) candidateUnits.items[i];
            if (i != start && entity.kind == 1 && entity.isSiege()) {
                GameEntity displaced = (GameEntity) candidateUnits.items[start];
                candidateUnits.set(entity, start);
                candidateUnits.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static final int promoteRanged(int start) {
        for (int i = start; i < candidateUnits.size; ++i) {
            GameEntity entity = (GameEntity) candidateUnits.items[i];
            // With no i != start test, a match at start is swapped with itself, which is harmless
            // and still advances start.
            if (entity.kind == 1 && entity.isRanged()) {
                GameEntity displaced = (GameEntity) candidateUnits.items[start];
                candidateUnits.set(entity, start);
                candidateUnits.set(displaced, i);
                ++start;
            }
        }

        return start;
    }

    private static void updateJournalScreen(int phase) {
        switch (phase) {
            case 0:
                gameOver = true;
                setAllDone();
                if (previousScreen != 13) {
                    initItem(32, 2);
                }
                if (hasSecondary) {
                    initItem(36, 2);
                }
                initItem(35, 4);
                historyUnseen = false;
                pageCount = countPages();
                // Opening starts on the last page.
                pageIndex = pageCount - 1;
                loadPage();
                needsRedraw = true;
                return;
            case 1:
                resetItem(8, false);
                initItem(32, 2);
                if (pendingScreen != 13) {
                    gameOver = false;
                }
                if (difficulty == 5 && iconBlink) {
                    setRecordVisible(36, 0, true);
                    iconBlink = false;
                }
                break;
            case 2: {
                int key = findPressedKey();
                // Key 19 records panel 35 item 4 as the return point before opening screen 7; key
                // 18 clears the return point before opening screen 13.
                if (key == 19) {
                    triggersEnabled = true;
                    returnScene = 35;
                    returnRecord = 4;
                    saveFlags();
                    changeScreen(7, true, true);
                    return;
                }
                if (key == 18) {
                    clearReturnPoint();
                    saveFlags();
                    changeScreen(13, true, true);
                    return;
                }
                if (key == 3) {
                    if (subPage > 0) {
                        --subPage;
                    }
                    triggersEnabled = false;
                } else if (key == 4) {
                    if (subPage < lastSubPage) {
                        ++subPage;
                    }
                    triggersEnabled = false;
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
                        } else if (pageIndex >= pageCount) {
                            pageIndex = pageCount - 1;
                        }

                        if (oldPage != pageIndex) {
                            // The sub-page resets only when the clamped page actually changed, so
                            // pressing at the first or last page keeps the current sub-page.
                            subPage = 0;
                        }

                        playSound(10, 1);
                    }
                    triggersEnabled = false;
                }

                // Any key, including an unhandled one, marks the panel dirty and reloads the page
                // layout.
                if (key != -1) {
                    needsRedraw = true;
                    loadPage();
                    return;
                }
                break;
            }
            case 3:
                // The panel is redrawn only after a change has set needsRedraw.
                if (needsRedraw) {
                    setRecordStringId(35, 12, 1299);
                    setRecordVisible(35, 10, pageIndex > 0);
                    setRecordVisible(35, 11, pageIndex < pageCount - 1);
                    setRecordVisible(35, 9, history[0][pageIndex] > 0);
                    renderScene(screenGraphics, 35, 0, 0);

                    /* Page counter */
                    fonts[0].drawString(screenGraphics, new StringBuffer().append(subPage + 1).append("/").append(lastSubPage + 1).toString(), 64, 116, 17);

                    // Glyph 51 is drawn only when later sub-pages exist, and glyph 50 only when
                    // earlier ones do.
                    if (subPage < lastSubPage) {
                        objects[0].drawFrame(screenGraphics, 51, 76, 113, 0);
                    }

                    if (subPage > 0) {
                        objects[0].drawFrame(screenGraphics, 50, 52, 113, 0);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static int countEntries(int list) {
        for (int i = 0; i < history[list].length; ++i) {
            // A zero ends the list. A list with no zero counts as 0 entries, not as its full
            // length.
            if (history[list][i] == 0) {
                return i;
            }
        }

        return 0;
    }

    private static int countPages() {
        return countEntries(0) + countEntries(1);
    }

    private static void loadPage() {
        short entry = history[0][pageIndex];
        // Entries may be negative; only the sign decides whether button 9 is enabled, and the
        // absolute value is the title string id.
        int stringId = Math.abs(entry);

        setRecordStringId(35, 1, stringId);
        int index = stringId - 1300;
        // The body string lies 49 ids past the title: entry 1302 or -1302 gives body 1351.
        setRecordStringId(35, 2, index + 1349);
        seekBlock(35, 2);
        String text = getString(index + 1349);
        short[] layout = sceneFonts[0].wrapText(text, recordWidth, false);
        // Five lines per sub-page
        lastSubPage = layout[0] / 5;
        if (layout[0] % 5 == 0) {
            --lastSubPage;
        }

        textFirstLine = subPage * 5;
        textLineCount = 5;
        writeBlockState(35, 2);
    }


	private static void drawCells(Graphics g, int left, int top, int right, int bottom, boolean marked)
	{

		for (int col = 0; col < mapHeightCells; col++)
		{
			for (int row = 0; row < mapWidthCells; row++)
			{
				Tile tile;
				if ((tile = tiles[col][row]) == null || marked && (!tile.highlighted && !tile.settleable))
					continue;
				int x;
				int y;
				// With no Graphics, positions come straight from the grid and drawing goes into
				// Animator's layer.
				if (g != null)
				{
					cellToPixel(col, row, scratchInts);
					x = scratchInts[0];
					y = scratchInts[1];
				} else
				{
					x = cellColumnX(col, row);
					y = col * loadLimit;
				}
				int margin;
				// Cull cells lying wholly outside the given rectangle. The larger tile side serves
				// as margin, so partly visible cells still draw.
				if ((margin = Math.max(loadCounter, loadLimit)) + x <= left || x - margin >= left + right || y + margin <= top || y - margin >= top + bottom)
					continue;
				drawSprite(g, mapSprites[tile.spriteId], tile.baseFrame, x, y, 0);
				if (tile.overlayId != -1)
					drawSprite(g, mapSprites[tile.overlayId], tile.overlayFrame, x, y, 0);
				if (tile.settleable && selectedUnit != null && selectedUnit.isSettler())
					drawSprite(g, mapSprites[12], 0, x, y, 0);
				for (int index = 0; index < pendingUnits.size; index++)
				{
					GameEntity unit;
					if ((unit = (GameEntity) pendingUnits.items[index]).col != tile.col || unit.row != tile.row)
						continue;
					unit.drawCitySprite(x, y);
				}

				// border segments towards each of the six neighbours with a different owner
				for (int direction = 0; direction < 6; direction++)
				{
					if (tile.city == null)
						continue;
					int owner;
					if ((owner = tile.city.getAttribute(0)) == -1)
						continue;
					if (g != null)
					{
						cellToPixel(tile.col, tile.row, scratchInts);
						x = scratchInts[0];
						y = scratchInts[1];
					} else
					{
						x = cellColumnX(tile.col, tile.row);
						y = tile.col * loadLimit;
					}
					neighbourCell(tile.col, tile.row, direction, scratchInts);
					Tile neighbour;
					int neighbourOwner = (neighbour = getCell(scratchInts[0], scratchInts[1])) != null && neighbour.city != null ? neighbour.city.getAttribute(0) : -1;
					if (neighbourOwner == owner)
						continue;
					// Previous and next directions wrap around the six sides, so direction 0 pairs
					// with 5 and 1.
					int prevDirection = (direction + 6 - 1) % 6;
					int nextDirection = (direction + 6 + 1) % 6;
					neighbourCell(tile.col, tile.row, prevDirection, scratchInts);
					Tile prevTile = getCell(scratchInts[0], scratchInts[1]);
					neighbourCell(tile.col, tile.row, nextDirection, scratchInts);
					Tile nextTile = getCell(scratchInts[0], scratchInts[1]);
					int prevOwner = prevTile != null && prevTile.city != null ? prevTile.city.getAttribute(0) : -1;
					int nextOwner = nextTile != null && nextTile.city != null ? nextTile.city.getAttribute(0) : -1;
					// The frame for each border segment is direction*4 plus a corner choice. The
					// left end adds 1 when the previous neighbour has the same owner, and the
					// right end adds 3 or 2 depending on the next neighbour. Example: direction 2
					// with both neighbours the same gives frames 9 and 11.
					int leftFrame = (direction << 2) + (prevOwner != owner ? 0 : 1);
					int rightFrame = (direction << 2) + (nextOwner != owner ? 2 : 3);
					if (tile.city.getAttribute(0) == 0)
						mapSprites[11].setPalette(1);
					else
						mapSprites[11].setPalette(0);
					drawSprite(g, mapSprites[11], leftFrame, x, y, 0);
					drawSprite(g, mapSprites[11], rightFrame, x, y, 0);
				}

			}

		}

		if (hasId(9))
			selectedUnit.paint(g, selectedUnit.screenX - mapColumns, selectedUnit.screenY - mapRows, false);
	}

	private static void drawPath(Graphics g)
	{
		if (orderQueue.size < 1)
			return;
		fonts[0].setPalette(0);
		Tile tile;
		int x = cellPixelX((tile = (Tile) orderQueue.items[0]).col, tile.row);
		int y = cellPixelY(tile.col, tile.row);
		int unitX = cellPixelX(selectedUnit.col, selectedUnit.row);
		int unitY = cellPixelY(selectedUnit.col, selectedUnit.row);
		drawDots(g, x, y, unitX, unitY, 20);
		int cost = ((Tile) orderQueue.items[0]).moveCost;
		// Turn counter starts at 1 if the unit still has moves this turn, otherwise at 2.
		int turn = selectedUnit.moves <= 0 ? 2 : 1;
		if (orderQueue.size == 1)
			drawHint(g, x, y, turn);
		for (int i = 0; i < orderQueue.size - 1; i++)
		{
			int allowance = turn != 0 ? selectedUnit.getAttribute(32) : selectedUnit.moves;
			// When the summed cost reaches the allowance, the turn number is printed at the
			// current point and cost counting restarts for the next turn.
			if (allowance - cost <= 0)
			{
				String s = String.valueOf(turn);
				fonts[0].drawString(g, s, x, y, 3);
				cost = 0;
				turn++;
			}
			Tile next;
			x = cellPixelX((next = (Tile) orderQueue.items[i + 1]).col, next.row);
			y = cellPixelY(next.col, next.row);
			cost += next.moveCost;
			drawDots(g, x, y, cellPixelX((tile = (Tile) orderQueue.items[i]).col, tile.row), cellPixelY(tile.col, tile.row), 20);
			if (i == orderQueue.size - 2)
				drawHint(g, x, y, turn);
		}

	}

	private static void drawHint(Graphics g, int x, int y, int turn)
	{
		objects[6].setPalette(0);
		objects[6].drawFrame(g, 0, x, y, 0);
		if (hasLowState(17))
			objects[22].drawFrame(g, dragging && cursorX == 17 ? 23 : 22, x, y, 0);
		objects[2].drawFrame(g, 2, x, y, 0);
		fonts[0].drawString(g, String.valueOf(turn), x, y, 3);
	}

	public static void drawSprite(Graphics g, Terrain sprite, int action, int x, int y, int strategy)
	{
		// A null Graphics means the frame is queued through Animator instead of drawn directly.
		if (g == null)
			Animator.drawToLayer(0, sprite, action, x, y, 0, dirty);
		else
			sprite.drawFrame(g, action, x, y, 0);
	}

	public static final void markRegion(int col, int row, int range)
	{
		// Earlier highlights are not cleared, so repeated calls add to the marked area.
		collectCellsInRange(col, row, actorGroup, range);
		for (int i = 0; i < actorGroup.size; i++)
			((Tile) actorGroup.items[i]).highlighted = true;

		dirty = true;
	}

	private static void drawDots(Graphics g, int sx, int sy, int dx, int dy, int step)
	{
		int deltaX = dx - sx;
		int deltaY = dy - sy;
		int distSquared = deltaX * deltaX + deltaY * deltaY;
		// integer square root of the squared distance via lookup table
		int length;
		if (distSquared >= 0x10000)
		{
			if (distSquared >= 0x1000000)
			{
				if (distSquared >= 0x10000000)
				{
					if (distSquared >= 0x40000000)
						length = sqrtTable[distSquared >> 24] << 8;
					else
						length = sqrtTable[distSquared >> 22] << 7;
				} else
				if (distSquared >= 0x4000000)
					length = sqrtTable[distSquared >> 20] << 6;
				else
					length = sqrtTable[distSquared >> 18] << 5;
			} else
			if (distSquared >= 0x100000)
			{
				if (distSquared >= 0x400000)
					length = sqrtTable[distSquared >> 16] << 4;
				else
					length = sqrtTable[distSquared >> 14] << 3;
			} else
			if (distSquared >= 0x40000)
				length = sqrtTable[distSquared >> 12] << 2;
			else
				length = sqrtTable[distSquared >> 10] << 1;
		} else
		if (distSquared >= 256)
		{
			if (distSquared >= 4096)
			{
				if (distSquared >= 0x4000)
					length = sqrtTable[distSquared >> 8];
				else
					length = sqrtTable[distSquared >> 6] >> 1;
			} else
			if (distSquared >= 1024)
				length = sqrtTable[distSquared >> 4] >> 2;
			else
				length = sqrtTable[distSquared >> 2] >> 3;
		} else
		if (distSquared >= 0)
			length = sqrtTable[distSquared] >> 4;
		else
			length = 0;
		// One dot per 20 pixels, so 100 pixels gives 5 dots. The first dot uses frame 0 and the
		// rest frame 1. The end point itself gets no dot.
		length /= 20;

		for (int dot = 0; dot < length; dot++)
		{
			int x = sx + (dot * deltaX) / length;
			int y = sy + (dot * deltaY) / length;
			int frame = dot == 0 ? dot : 1;
			objects[2].drawFrame(g, frame, x, y, 0);
		}

	}

	private static void drawActors(Graphics g, boolean current)
	{
		GameEntity deadCity = null;
		for (int i = 0; i < pendingUnits.size; i++)
		{
			GameEntity unit;
			if (!(unit = (GameEntity) pendingUnits.items[i]).inView)
				continue;
			// Units sharing the selected unit's cell are hidden so only the selected one shows
			// there.
			if (selectedUnit != null && selectedUnit != unit && unit.col == selectedUnit.col && unit.row == selectedUnit.row)
				continue;
			if (!tiles[unit.col][unit.row].isVisible())
				continue;
			// Only the last dead city found is kept and painted after all other units, so it lands
			// on top.
			if (unit.isCity() && isPlayerUnit(unit))
				deadCity = unit;
			else
				unit.paint(g, unit.screenX - mapColumns, unit.screenY - mapRows, current);
		}

		if (deadCity != null)
		{
			deadCity.paint(g, deadCity.screenX - mapColumns, deadCity.screenY - mapRows, current);
		}
	}

	private static void drawItems(Graphics g, boolean overlay)
	{
		for (int i = 0; i < itemFlags.length; i++)
		{
			boolean draw = false;
			// Display mask bit 2 selects the pass with overlay true, bit 4 the pass with overlay false.
			if (isActive(i) && (overlay && (getHighBits(i) & 2) != 0 || !overlay && (getHighBits(i) & 4) != 0))
				draw = true;
			if (draw)
			{
				// A screen already shown in this cycle stops the whole pass, not just this item.
				if (isPendingReset(i))
					return;
				if (isSpecialIndex(i))
					flagDone[i] = true;
				if (i == 21)
				{
					objects[1].drawFrame(g, 56, 1, 13, 0);
					if (pathLength == 2)
					{
						for (int point = labelCount - 1, y = 35 + point * 14; point >= 0; point--)
						{
							int frame = 50;
							if (point == listEnd - 19)
								frame = 46;
							objects[1].drawFrame(g, frame, 0, y, 0);
							fonts[0].drawString(g, labels[point], 1, y + 3, 0);
							y -= 14;
						}

					}
				} else
				if (i == 11)
				{
					int y = 35;
					for (int k = 0; k < listCount; k++)
					{
						int frame = 50;
						if (k == columnCursor - 8)
							frame = 46;
						objects[1].drawFrame(g, frame, 0, y, 0);
						fonts[0].drawString(g, listLabels[k], 4, y + 3, 0);
						y += 14;
					}

				} else
				{
					renderScene(g, i, itemX[i], itemY[i]);
				}
			}
		}
	}

	private static void clearFlags()
	{
		for (int i = 0; i < flagDone.length; i++)
			flagDone[i] = false;

	}

	private static void resetFlag(int item)
	{
		new StringBuffer().append("Reset screen: ").append(item);
		flagDone[item] = false;
		bottomPanelHeight = 0;
	}

	private static boolean isPendingReset(int item)
	{
		boolean pending;
		// Besides testing, this sets bottomPanelHeight to 43 for screens 26 and 30 and to 0 for 6 and
		// 35.
		if (pending = isSpecialIndex(item) && flagDone[item])
			if (item == 26)
				bottomPanelHeight = 43;
			else

			if (item == 30)
				bottomPanelHeight = 43;
			else

				bottomPanelHeight = 0;
		return pending;
	}

	private static boolean isSpecialIndex(int item)
	{
		if (item == 26 || item == 30 || item == 6 || item == 35)
			return true;
		else
			return false;
	}

	private static void drawStatusBar(Graphics g)
	{
		// The clip is saved and restored around a full 128x128 render of scene 33, the status bar.
		captureClip();
		setClipRect(0, 0, 128, 128);
		renderScene(g, 33, 0, 0);
		restoreClip();
	}

	private static void scrollMenu()
	{
		if (!pointerActive)
			return;
		if (isKeyDown(3))
		{
			// The panel moves 5 pixels per call, and pointerEdge records which edge was reached.
			if ((panelX -= 5) < 3)
			{
				pointerEdge = 1;
				return;
			}
		} else
		if (isKeyDown(4))
		{
			if ((panelX += 5) >= 128 - pointerWidth - 1)
			{
				pointerEdge = 2;
				return;
			}
		} else
		if (isKeyDown(1))
		{
			if ((panelY -= 5) < 12)
			{
				panelY = 12;
				pointerEdge = 0;
				return;
			}
		} else
		if (isKeyDown(2))
		{
			panelY += 5;
			// With paintDepth above 0 the bottom limit allows for bottomPanelHeight, otherwise for a
			// fixed 26-pixel strip.
			if (GameEntity.paintDepth > 0)
			{
				if (panelY > 128 - pointerHeight - 1 - bottomPanelHeight)
				{
					panelY = 128 - pointerHeight - 1 - bottomPanelHeight;
					pointerEdge = 3;
					return;
				}
			} else if (panelY > 128 - pointerHeight - 26)
			{
				panelY = 128 - pointerHeight - 26;
				pointerEdge = 3;
				return;
			}
		}
	}

	private static void setHighBits(int item, int mask)
	{
		// ORs the mask into the high half, so earlier display bits stay set.
		itemFlags[item] |= mask << 16;
	}

	private static int getHighBits(int item)
	{
		return itemFlags[item] >> 16 & 0xffff;
	}

	private static int getLowBits(int item)
	{
		return itemFlags[item] & 0xffff;
	}

	private static boolean hasLowState(int item)
	{
		int state;
		// Only states 1 to 7 count. 0 and 8 are the released ends.
		if ((state = itemFlags[item] & 0xffff) > 0 && state < 8)
			return true;
		else
			return false;
	}

	private static void setState(int item, int state)
	{
		itemFlags[item] = getHighBits(item) << 16 | state;
		// States 0 and 8 both free the item's slot.
		if (state == 0 || state == 8)
			releaseSlot(item);
	}

	private static void initItem(int item, int mask)
	{
		itemY[item] = itemX[item] = 0;
		setState(item, 4);
		setHighBits(item, mask);
		toggleFlag(item, activeFlags[item] = true);
	}

	private static void resetItem(int item, boolean clearSnapshots)
	{
		if (isPendingReset(item))
			resetFlag(item);
		if (clearSnapshots)
		{
			// Every per-screen snapshot of this item keeps only its display mask, with state 0.
			for (int j = 0; j < flagSnapshots.length; j++)
				flagSnapshots[j][item] = getHighBits(item) << 16;

			setState(item, 0);
			return;
		}
		if (getLowBits(item) == 4)
		{
			setState(item, 0);
			flagsChanged = true;
		}
	}

	private static void resetAll()
	{
		for (int i = 0; i < itemFlags.length; i++)
			setState(i, 0);

		clearFlags();
	}

	private static void setStateActive(int item)
	{
		setState(item, 4);
		if (getHighBits(item) == 0)
			setHighBits(item, 2);
	}

	private static void setStateDone(int item)
	{
		if (isPendingReset(item))
			resetFlag(item);
		setState(item, 8);
	}

	private static void setAllDone()
	{
		for (int i = 0; i < itemFlags.length; i++)
			setState(i, 8);

		clearFlags();
	}

	private static void saveFlags()
	{
		// The snapshot row for currentScreen must hold at least itemFlags.length entries.
		System.arraycopy(itemFlags, 0, flagSnapshots[currentScreen], 0, itemFlags.length);
	}

	private static void restoreFlags()
	{
		System.arraycopy(flagSnapshots[currentScreen], 0, itemFlags, 0, itemFlags.length);
	}

	private static boolean isActive(int item)
	{
		// States 0, 2 and 8 are inactive, and every other value is active.
		if (getLowBits(item) == 0 || getLowBits(item) == 2 || getLowBits(item) == 8)
			return false;
		else
			return true;
	}

	private static void setAllVisible(boolean visible)
	{
		for (int i = 0; i < activeFlags.length; i++)
			activeFlags[i] = visible;

	}

	private static void setRect(short[] rect, int ignored, int x, int y, int width, int height)
	{
		rect[0] = (short) x;
		rect[1] = (short) y;
		rect[2] = (short) width;
		rect[3] = (short) height;
	}

	private static short[] computeRect(int blockIdx, int recIdx, short[] rect, int x, int y)
	{
		if (rect == null)
			rect = new short[4];
		seekBlock(blockIdx, recIdx);
		int height = 0;
		int width = 0;
		if (recordType == 1)
		{
			height = recordHeight;
			width = recordWidth;
		} else
		if (recordType == 12)
		{
			int frame;
			// A frame index of -1 yields an empty rectangle.
			if ((frame = recordFrame) == -1)
			{
				rect[0] = rect[1] = rect[2] = rect[3] = 0;
				return rect;
			}
			// While this cell is held by a drag, the frame one lower is measured.
			if (dragging && recordAnim < 0 && !useAltPalette && cursorX == blockIdx && cursorY == recIdx)
				frame--;
			if (objects[recordSprite].getCollisionBoxCount(frame) > 0)
			{
				objects[recordSprite].getCollisionBox(frame, 0, scratchInts, 0);
				width = scratchInts[2];
				height = scratchInts[3];
				// Frame offsets are added onto recordX and recordY before they position the
				// rectangle.
				recordX += scratchInts[0];
				recordY += scratchInts[1];
			} else
			{
				recordX += objects[recordSprite].getOffsetX(frame);
				recordY += objects[recordSprite].getOffsetY(frame);
				height = objects[recordSprite].getFrameHeight(frame);
				width = objects[recordSprite].getFrameWidth(frame);
			}
		}
		// Block 18, record 1 gets 20 extra pixels of height.
		if (blockIdx == 18 && recIdx == 1)
			setRect(rect, 0, recordX + x, recordY + y, width, height + 20);
		else
			setRect(rect, 0, recordX + x, recordY + y, width, height);
		return rect;
	}

	private static final void unselectCell(int blockIdx, int recIdx)
	{
		if (blockIdx == -1)
			return;
		seekBlock(blockIdx, recIdx);
		if (recordAltPalette != -1)
			setRecordAltPalette(blockIdx, recIdx, false);
		else
		if (recordAnim >= 0)
		{
			recordAnim--;
			releaseSlot(blockIdx);
		} else
		{
			recordFrame--;
		}
		writeBlockState(blockIdx, recIdx);
		findLinkIndex(blockIdx, recIdx);
	}

	private static void selectCell(int blockIdx, int recIdx, boolean select)
	{
		if (select)
		{
			// Only one cell stays held. A second press releases the previous one first.
			if (++selectedCellCount >= 2)
			{
				unselectCell(cursorX, cursorY);
				selectedCellCount--;
			}
			cursorX = blockIdx;
			cursorY = recIdx;
			seekBlock(blockIdx, recIdx);
			// Selection is marked one of three ways, by flag, by the recordAnim counter or by the
			// frame index. unselectCell must undo the same one.
			if (recordAltPalette != -1)
				setRecordAltPalette(blockIdx, recIdx, true);
			else
			if (recordAnim >= 0)
			{
				recordAnim++;
				releaseSlot(blockIdx);
			} else
			{
				recordFrame++;
			}
			writeBlockState(blockIdx, recIdx);
			findLinkIndex(blockIdx, recIdx);
			returnScene = blockIdx;
			returnRecord = recIdx;
		} else
		{
			// -1 for either coordinate means the currently held cell.
			int block = blockIdx == -1 ? cursorX : blockIdx;
			int rec = recIdx == -1 ? cursorY : recIdx;
			selectedCellCount--;
			unselectCell(block, rec);
		}
	}

	private static void clearReturnPoint()
	{
		returnScene = -1;
		returnRecord = -1;
	}

	private static void focusActor(GameEntity unit, boolean immediate)
	{
		moveToActor(unit, 64, 64, immediate, true);
	}

	private static void moveToActor(GameEntity unit, int offsetX, int offsetY, boolean immediate, boolean clampView)
	{
		moveCamera(unit.col, unit.row, 64, 64, immediate, clampView);
	}

	private static void moveToCell(int col, int row, boolean immediate)
	{
		moveCamera(col, row, 64, 64, false, true);
	}

	/** Centres the view on the cell, at once when immediate is set. ignored is not used. */
	private static void focusOn(int col, int row, int ignored, boolean immediate)
	{
		moveCamera(col, row, 64, 64, immediate, true);
	}

	private static void moveCamera(int col, int row, int offsetX, int offsetY, boolean immediate, boolean clampView)
	{
		cameraBusy = true;
		// Target origin places the cell at offset (offsetX, offsetY) from the view's corner.
		// 64, 64 centres it on the 128-pixel screen.
		scrollTargetX = cellColumnX(col, row) - offsetX;
		scrollTargetY = col * loadLimit - offsetY;
		if (scrollTargetX == mapColumns && scrollTargetY == mapRows)
			return;
		// immediate jumps at once. Otherwise the move is left to a 900 ms timer and cameraBusy stays
		// set.
		if (immediate)
		{
			mapColumns = scrollTargetX;
			mapRows = scrollTargetY;
			updateScrollBounds();
			if (clampView)
				clampScroll();
			cameraBusy = false;
		} else
		{
			setTimer(1, 900L, 7);
		}
	}

	public static void updateScrollBounds()
	{
		// Vertical range gets one extra row when paintDepth is not positive.
		int extraRow = GameEntity.paintDepth > 0 ? 0 : 1;
		// Example: a map 20 cells wide gives 18.
		scrollMaxCellX = mapWidthCells - 1 - 1;
		scrollMaxCellY = mapHeightCells - 1 - 1 + extraRow;
		scrollMinCellX = 0;
		scrollMinCellY = 0;
		scrollMinCellY = Math.max(0, 0);
		scrollMinCellX = Math.max(scrollMinCellX, 0);
		scrollMaxCellX = Math.min(scrollMaxCellX, mapWidthCells);
	}


    private static void focusNextUnit(boolean scroll, boolean select)
    {
        GameEntity unit;

        if((unit = findIdleUnitOf(0)) != null)
        {
            if(select && selectedUnit != unit)
            {
                // Rules mode 2 drops to 1 whenever the selection switches to another unit.
                if(pathLength == 2)
                    pathLength = 1;
                resetTurn(false);
                selectUnit(unit);
                showUnitActions();
            }

            focusActor(unit, scroll);
            return;
        }

        // With no unit to focus, the view is centred near the middle of the map instead.
        if(scroll)
        {
            mapColumns = cellColumnX(scrollMaxCellY >> 1, ((scrollMaxCellX >> 2) * 3) + 1) - 64;
            mapRows = (((scrollMaxCellY >> 1) + 1) * loadLimit) - 128;
        }
    }

    /**
     * The max bounds are applied after the min bounds, so the lower edge wins when the map is
     * smaller than the view.
     */
    private static void clampScroll()
    {
        mapColumns = Math.min(mapColumns, (scrollMaxCellX * loadCounter - 128 - loadCounter / 2));
        mapColumns = Math.max(mapColumns, (scrollMinCellX * loadCounter));
        mapRows = Math.min(mapRows, (scrollMaxCellY * loadLimit) - 128);
        mapRows = Math.max(mapRows, (scrollMinCellY * loadLimit) - 11);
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
    private static void deleteStore(String storeName)
    {
        try
        {
            if(loadRecord(storeName) != null)
                RecordStore.deleteRecordStore(storeName);
        }
        catch(Throwable ex)
        {
        }
    }

    private static void saveRecord()
    {
        saveRecord("civ", settings, 0, settings.length);
    }

    // clears the save data except bytes 3, 4 and the flag in byte 23, then stores it
    private static void resetSettings()
    {
        // Byte 23 is read before the loop zeroes it and is written back afterwards.
        boolean byte23Set = settings[23] == 1;
        for(int i = 0; i < settings.length; i++)
            if(i != 3 && i != 4)
                settings[i] = 0;

        settings[23] = (byte) (byte23Set ? 1 : 0);
        // Byte 1 is set after the clearing loop, so it is always 4 in the stored record.
        settings[1] = 4;
        saveRecord();
    }

    private static void startNewSave(int slot)
    {
        settings[2] = 1;
        saveRecord();
        slotBuffer = new byte[24];
    }

    private static boolean loadSlot(int slot, boolean checkOnly)
    {
        slotBuffer = null;
        if((slotBuffer = loadRecord(getStoreName(slot))) != null && slotBuffer.length != 0)
        {
            if(checkOnly)
                return true;
            try
            {
                readSlot();
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * The game as it is played, kept in the store of its slot (pause menu, dialog 12). The
     * loading screen applies it after loadMap (readSlot), and updateMapScreen(0) then skips the
     * new-game setup: so it holds everything that setup and the loader would otherwise set.
     */
    private static void writeSlot()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            int[] values = {difficulty, difficultyTier, costWeightIndex, campaignLevel, eventCol, turnPhase, gold,
                    activeNation, turnOrderSlot, researchState, researchRemaining, researchTarget, lastMove,
                    pendingTimer, warDeclarations, peaceTreaties, lastPeaceNation, lastMessageValue, defenseType, bonusBase, initPhase,
                    selectedCityIndex, mapWidth, resourceScore, scoreTotal, cellCount, selectedIndex, mapColumns,
                    mapRows, autoPlay ? 1 : 0, cancelled ? 1 : 0, hasSecondary ? 1 : 0, inPhaseTwo ? 1 : 0,
                    canEndTurn ? 1 : 0, hasPendingIcon ? 1 : 0, iconShown ? 1 : 0, hasSave ? 1 : 0};
            for(int i = 0; i < values.length; i++)
                out.writeInt(values[i]);
            writeArrays(out, slotArrays());
            for(int i = 0; i < unitPaths.length; i++)
            {
                out.writeBoolean(unitPaths[i] != null);
                if(unitPaths[i] != null)
                    writeArrays(out, new Object[] {unitPaths[i]});
            }
            out.writeInt(tileData.length);
            for(int i = 0; i < tileData.length; i++)
            {
                out.writeInt(tileData[i] == null ? -1 : tileData[i].length);
                if(tileData[i] != null)
                    writeArrays(out, new Object[] {tileData[i]});
            }
            out.writeInt(pendingUnits.size);
            for(int i = 0; i < pendingUnits.size; i++)
            {
                GameEntity unit = (GameEntity) pendingUnits.items[i];
                unit.write(out);
                out.writeInt(unitIndex(unit.escort));
                out.writeInt(unit.targetTile == null ? -1 : unit.targetTile.id);
                out.writeInt(unit.targetTile == null ? 0 : unit.targetTile.workLeft);
            }
            out.writeInt(tiles.length);
            out.writeInt(tiles[0].length);
            for(int i = 0; i < tiles.length; i++)
                for(int j = 0; j < tiles[i].length; j++)
                {
                    Tile tile = tiles[i][j];
                    int[] cell = {tile.id, tile.workLeft, tile.reachCount, tile.explored ? 1 : 0, tile.visited ? 1 : 0,
                            unitIndex(tile.city)};
                    for(int k = 0; k < cell.length; k++)
                        out.writeInt(cell[k]);
                }
            byte[] data = bytes.toByteArray();
            saveRecord(getStoreName(currentStage), data, 0, data.length);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /** Puts back what writeSlot kept, from slotBuffer, in the same order. */
    private static void readSlot() throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotBuffer));
        difficulty = in.readInt();
        difficultyTier = in.readInt();
        costWeightIndex = in.readInt();
        campaignLevel = in.readInt();
        eventCol = in.readInt();
        turnPhase = in.readInt();
        gold = in.readInt();
        activeNation = in.readInt();
        turnOrderSlot = in.readInt();
        researchState = in.readInt();
        researchRemaining = in.readInt();
        researchTarget = in.readInt();
        lastMove = in.readInt();
        pendingTimer = in.readInt();
        warDeclarations = in.readInt();
        peaceTreaties = in.readInt();
        lastPeaceNation = in.readInt();
        lastMessageValue = in.readInt();
        defenseType = in.readInt();
        bonusBase = in.readInt();
        initPhase = in.readInt();
        selectedCityIndex = in.readInt();
        mapWidth = in.readInt();
        resourceScore = in.readInt();
        scoreTotal = in.readInt();
        cellCount = in.readInt();
        selectedIndex = in.readInt();
        mapColumns = in.readInt();
        mapRows = in.readInt();
        autoPlay = in.readInt() == 1;
        cancelled = in.readInt() == 1;
        hasSecondary = in.readInt() == 1;
        inPhaseTwo = in.readInt() == 1;
        canEndTurn = in.readInt() == 1;
        hasPendingIcon = in.readInt() == 1;
        iconShown = in.readInt() == 1;
        hasSave = in.readInt() == 1;
        // Released by updateMapScreen(1); the message queue starts empty, as in a new game.
        argBuffer = new byte[8];
        cityPopulation = new short[27];
        aiScriptCountdown = new byte[27];
        cityOwners = new byte[7];
        history = new short[2][20];
        unitCount = -1;
        fileNames = new String[10];
        messagePanels = new byte[10];
        messageExtras = new byte[10];
        messageKinds = new byte[10];
        messageValues = new short[10];
        messageStyles = new byte[10];
        readArrays(in, slotArrays());
        unitPaths = new short[27][];
        for(int i = 0; i < unitPaths.length; i++)
            if(in.readBoolean())
                readArrays(in, new Object[] {unitPaths[i] = new short[14]});
        tileData = new short[in.readInt()][];
        for(int i = 0; i < tileData.length; i++)
        {
            int length = in.readInt();
            if(length != -1)
                readArrays(in, new Object[] {tileData[i] = new short[length]});
        }
        pendingUnits.clear();
        int[] links = new int[in.readInt()];
        Tile[] targets = new Tile[links.length];
        for(int i = 0; i < links.length; i++)
        {
            GameEntity unit = GameEntity.read(in);
            pendingUnits.add(unit);
            requestSlot("/6", unit.typeId, 12, -1);
            // The loader numbers the cities again (nextFreeId), capitals first.
            if(unit.kind == 0)
                unit.setAttribute(7, 0);
            links[i] = in.readInt();
            int target = in.readInt();
            int workLeft = in.readInt();
            if(target != -1)
                (targets[i] = findCellById(target)).workLeft = workLeft;
        }
        for(int i = 0; i < links.length; i++)
        {
            GameEntity unit = (GameEntity) pendingUnits.items[i];
            unit.escort = links[i] == -1 ? null : (GameEntity) pendingUnits.items[links[i]];
            unit.targetTile = targets[i];
        }
        tiles = new Tile[mapHeightCells = in.readInt()][mapWidthCells = in.readInt()];
        for(int i = 0; i < mapHeightCells; i++)
            for(int j = 0; j < mapWidthCells; j++)
            {
                Tile tile = tiles[i][j] = findCellById(in.readInt());
                tile.col = i;
                tile.row = j;
                tile.workLeft = in.readInt();
                tile.reachCount = in.readInt();
                tile.explored = in.readInt() == 1;
                tile.visited = in.readInt() == 1;
                int city = in.readInt();
                tile.city = city == -1 ? null : (GameEntity) pendingUnits.items[city];
                requestSlot("/6", tile.spriteId, 12, -1);
                if(tile.overlayId != -1)
                    requestSlot("/6", tile.overlayId, 12, -1);
                if(tile.decorationId != -1)
                    requestSlot("/6", tile.decorationId, 12, -1);
            }
    }

    /** Place of unit in pendingUnits, -1 for none. */
    private static int unitIndex(GameEntity unit)
    {
        for(int i = 0; i < pendingUnits.size; i++)
            if(pendingUnits.items[i] == unit)
                return i;
        return -1;
    }

    /** The arrays a saved game keeps, each read back in place. */
    private static Object[] slotArrays()
    {
        return new Object[] {flagBytes, techStates[0], techStates[1], techEnabled, tileRequirements, blockedActionGroups, movableUnitTypes,
                blockedUnitTypes[0], blockedUnitTypes[1], blockedBuildings[0], blockedBuildings[1], cityPopulation, aiScriptCountdown, cityOwners,
                argBuffer, history[0], history[1], effectCols, effectRows, effectTypes, effectForward, flagSnapshots[7]};
    }

    static void writeArrays(DataOutputStream out, Object[] arrays) throws IOException
    {
        for(int a = 0; a < arrays.length; a++)
        {
            if(arrays[a] instanceof byte[])
                out.write((byte[]) arrays[a]);
            else if(arrays[a] instanceof short[])
                for(int i = 0; i < ((short[]) arrays[a]).length; i++)
                    out.writeShort(((short[]) arrays[a])[i]);
            else if(arrays[a] instanceof int[])
                for(int i = 0; i < ((int[]) arrays[a]).length; i++)
                    out.writeInt(((int[]) arrays[a])[i]);
            else
                for(int i = 0; i < ((boolean[]) arrays[a]).length; i++)
                    out.writeBoolean(((boolean[]) arrays[a])[i]);
        }
    }

    static void readArrays(DataInputStream in, Object[] arrays) throws IOException
    {
        for(int a = 0; a < arrays.length; a++)
        {
            if(arrays[a] instanceof byte[])
                in.readFully((byte[]) arrays[a]);
            else if(arrays[a] instanceof short[])
                for(int i = 0; i < ((short[]) arrays[a]).length; i++)
                    ((short[]) arrays[a])[i] = in.readShort();
            else if(arrays[a] instanceof int[])
                for(int i = 0; i < ((int[]) arrays[a]).length; i++)
                    ((int[]) arrays[a])[i] = in.readInt();
            else
                for(int i = 0; i < ((boolean[]) arrays[a]).length; i++)
                    ((boolean[]) arrays[a])[i] = in.readBoolean();
        }
    }

    /**
     * Returns the ratio in quarters. Attack 20 gives half 10. Attributes 8/9 of 5/10 raise it to
     * 15. Against defense 12 this gives 15*4/12 = 5. Attribute 9 and the defender's defense must
     * not be zero, or the division throws.
     */
    public static final int calcRatio(GameEntity attacker, GameEntity defender)
    {
        int half = attacker.computeDefense(true) / 2;
        int attack = half + (half * attacker.getAttribute(8) / attacker.getAttribute(9));

        int defense = defender.computeDefense(false);
        int ratio = (attack << 2) / defense;

        // A city ignores the attribute 8/9 scaling and uses twice half, i.e. its attack rounded
        // down to an even number.
        if(attacker.isCity())
            ratio = ((half << 1) << 2) / defense;

        // A unit with any attribute 8 left never gets a ratio below 1.
        if(attacker.getAttribute(8) > 0)
            ratio = Math.max(ratio, 1);

        return ratio;
    }

    private static void selectUnitAt(int col, int row)
    {
        boolean free = getCell(col, row).hasCity();
        boolean hasReadyUnit = hasUnitOnTile(col, row, true);
        int count = collectUnitsAt(col, row, candidateUnits);
        GameEntity chosen = null;
        for(int i = 0; i < count; i++)
        {
            GameEntity entity = (GameEntity)candidateUnits.items[i];
            if(!isPlayerUnit(entity) && (free ? entity.isCity() : !hasReadyUnit || entity.isReady()))
                chosen = entity;
        }

        if(chosen == null)
            return;
        int owner = chosen.getAttribute(0);
        if(!areHostile(0, owner))
        {
            lastMenuIndex = owner;
            dialogUnit = chosen;
            showDialog(15, 4, (String)null);
            return;
        }
        orderUnit(chosen);
    }

    private static void issueMove(GameEntity target)
    {
        // The copy must come before clear(), since orderQueue is emptied right after.
        UnitQueue.copyQueue(orderQueue, selectedUnit.route);
        orderQueue.clear();
        selectedUnit.setTarget(target);
        selectedUnit.prepareCapture();
        selectedUnit.busy = false;
    }

    private static void orderUnit(GameEntity target)
    {
        if(!selectedUnit.isRanged() && !selectedUnit.isSiege())
        {
            UnitQueue.copyQueue(orderQueue, selectedUnit.route);
            orderQueue.clear();
            selectedUnit.setTarget(target);
            selectedUnit.approachToAttack();
            selectedUnit.busy = false;
        } else
        {
            selectedUnit.engage(target);
        }
    }

    public static void transferCity(GameEntity unit, GameEntity city)
    {
        // The old code is read before attribute 0 changes, so chooseCapital below searches the
        // previous owner's units.
        int oldOwner = unit.lastSeen = unit.getCode();
        // Must run while attribute 0 still holds the old owner, since it destroys that owner's
        // other units on the tile.
        detachUnit(unit);

        unit.setAttribute(0, city.getCode());

        unit.setAttribute(8, unit.getAttribute(9) >> 1);
        if(isPlayerUnit(unit))
            markReachableCells(unit.col, unit.row, unit.getAttribute(21));

        if(unit.isCapital())
        {
            unit.setCapitalFlag(false);
            chooseCapital(oldOwner);
        }

        // A unit that is the only one of its code becomes the capital.
        if(countCitiesOf(unit.getCode()) == 1)
            unit.setCapitalFlag(true);

        unit.addState(0);
        activate(10, false);
        rebuildResourceCounts();
    }

    public static void removeUnit(GameEntity unit)
    {
        // Clears every tile reference to the unit before it is destroyed, so no occupant points at
        // it afterwards.
        for(int j = 0; j < mapHeightCells; j++)
            for(int k = 0; k < mapWidthCells; k++)
            {
                Tile tile;
                if((tile = getCell(j, k)).city == unit)
                    tile.city = null;
            }

        unit.activeState = unit.state = 0;
        detachUnit(unit);
        removeUnit(unit, false);
        activate(10, false);
        rebuildResourceCounts();

        if(unit.isCapital())
            chooseCapital(unit.getCode());
    }

    /**
     * Picks the kind-0 unit with the largest sum of attributes 1, 14, 23 and 27. Ties keep the
     * first in pendingUnits, and if every sum is 0 no unit is flagged.
     */
    private static void chooseCapital(int code)
    {
        GameEntity lead = null;
        int bestSum = 0;

        for(int j = 0; j < pendingUnits.size; j++)
        {
            GameEntity unit = (GameEntity)pendingUnits.items[j];
            if(unit.kind != 0 || unit.getAttribute(0) != code)
                continue;
            int sum = unit.getAttribute(1) + unit.getAttribute(14) + unit.getAttribute(23) + unit.getAttribute(27);
            if(sum > bestSum)
            {
                lead = unit;
                bestSum = sum;
            }
        }

        if(lead != null)
            lead.setCapitalFlag(true);
    }

    /**
     * Cargo with a value 35 other than -1 is credited back through addCost before the reference is
     * dropped.
     */
    private static void detachUnit(GameEntity unit)
    {
        int owner = unit.getAttribute(0);
        if(unit.cargo != null)
        {
            if(unit.cargo.getAttribute(35) != -1)
                addCost(unit.cargo.getAttribute(0), unit.cargo.getAttribute(35), 1);
            unit.cargo = null;
        }
        if(unit.escort != null)
        {
            removeUnit(unit.escort, false);
            unit.escort = null;
        }
        // Fills candidateUnits with the units at the unit's cell. Every other unit there with the
        // same owner is destroyed.
        collectUnitsAt(unit.col, unit.row, candidateUnits);
        for(int j = 0; j < candidateUnits.size; j++)
        {
            GameEntity other;
            if(((other = (GameEntity)candidateUnits.items[j]) == unit) || other.getAttribute(0) != owner)
                continue;
            removeUnit(other, false);
        }
    }

    /**
     * Gives the ceiling only for non-negative dividend and positive divisor, e.g. 7, 2 gives 4.
     * A divisor of zero throws ArithmeticException.
     */
    public static final int ceilDiv(int dividend, int divisor)
    {
        return (dividend / divisor) + (dividend % divisor != 0 ? 1 : 0);
    }

    /**
     * The matching tiles are left in actorGroup for the caller to use.
     */
    private static int collectTilesOwnedBy(int owner)
    {
        actorGroup.clear();
        for(int j = 0; j < mapHeightCells; j++)
            for(int k = 0; k < mapWidthCells; k++)
            {
                Tile tile;
                if((tile = tiles[j][k]).getOwner() == owner)
                    actorGroup.add(tile);
            }

        return actorGroup.size;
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
        if(tile == null || tile.city == null || unit == null)
            return false;
        else
            return tile.city.getAttribute(0) == unit.getAttribute(0);
    }

    private static boolean hasReadyUnit(int owner)
    {
        for(int j = 0; j < pendingUnits.size; j++)
        {
            GameEntity unit = (GameEntity)pendingUnits.items[j];
            if(unit.getAttribute(0) == owner && unit.hasChanged())
                return true;
        }

        return false;
    }

    private static int signum(int value)
    {
        if(value == 0)
            return value;
        return value <= 0 ? -1 : 1;
    }

    /**
     * Ids for a group lie in 110 + group*10 through +9; group 2 gives 130-139. Returns the first id not
     * used as attribute 7, or 0 when all ten are taken.
     */
    public static int nextFreeId(int group)
    {
        group = 110 + group * 10;
        for(int offset = 0; offset < 10; offset++)
        {
            boolean free = true;
            for(int j = 0; j < pendingUnits.size; j++)
                if(((GameEntity)pendingUnits.items[j]).getAttribute(7) == group + offset)
                {
                    free = false;
                    break;
                }

            if(free)
                return group + offset;
        }

        return 0;
    }

    private static boolean findPath(UnitQueue path, int fromCol, int fromRow, int toCol, int toRow)
    {
        return findPath(path, fromCol, fromRow, toCol, toRow, -1, 0, true, false);
    }

    private static boolean findPath(UnitQueue path, int fromCol, int fromRow, int toCol, int toRow, int owner, boolean avoidFlagged)
    {
        return findPath(path, fromCol, fromRow, toCol, toRow, owner, 0, true, avoidFlagged);
    }

    // best-first search from (fromCol, fromRow) to (toCol, toRow); the path is stored in path from start to goal
    private static boolean findPath(UnitQueue path, int fromCol, int fromRow, int toCol, int toRow, int owner, int minCost,
            boolean useMoveCost, boolean avoidFlagged)
    {
        activeList.clear();
        closedSet.clear();
        path.clear();

        Tile current = tiles[fromCol][fromRow];
        // The null previous on the start tile is what stops the backward walk below.
        current.previous = null;
        current.pathCost = 0;
        Tile goal = tiles[toCol][toRow];
        do
        {
            closedSet.add(current);
            int col = current.col;
            int row = current.row;
            Tile opened = null;
            for(int dir = 0; dir < 6; dir++)
            {
                getNeighborDelta(col, dir, scratchInts);
                int dx = scratchInts[0];
                int dy = scratchInts[1];
                // Neighbours past the last column or row are skipped; getCell gives no tile for
                // any other off-map cell, which isOnMap then drops.
                if(col + dx >= mapHeightCells || row + dy >= mapWidthCells)
                    continue;
                Tile neighbour = getCell(col + dx, row + dy);
                if(!isOnMap(col + dx, row + dy))
                    continue;
                int tileOwner;
                int moveCost = tileOwner = neighbour.getOwner();
                // With owner set (not -1), a typed tile of another owner that is not hostile to owner
                // gets cost -1. With the default minCost of 0 the next test then rejects it.
                if(tileOwner != -1 && owner != -1 && moveCost != owner && !areHostile(owner, moveCost))
                    moveCost = -1;
                else
                    moveCost = neighbour.moveCost;
                if(moveCost < minCost || activeList.contains(neighbour) || closedSet.contains(neighbour))
                    continue;
                // With avoidFlagged set, flagged tiles block the search unless they are the goal itself.
                if(avoidFlagged && neighbour.isOccupied() && (neighbour.col != toCol || neighbour.row != toRow))
                    continue;
                // A tile's previous link is set only when it is first discovered. Tiles already
                // open or closed are skipped above, so the stored path follows discovery order
                // rather than the cheapest route.
                tiles[col + dx][row + dy].previous = tiles[col][row];
                opened = tiles[col + dx][row + dy];
                activeList.add(opened);
            }

            int bestScore = Integer.MAX_VALUE;
            int index = -1;

            for(int i = 0; i < activeList.size; i++)
            {
                Tile candidate = (Tile)activeList.items[i];
                // Score is twice the column-plus-row distance to the goal, plus the parent's fixed
                // cost, plus the step cost (moveCost when useMoveCost is set, otherwise a flat 10). A
                // tile 3 columns and 2 rows off the goal, with a parent cost of 20 and useMoveCost false,
                // scores 2*5 + 20 + 10 = 40.
                int score = ((Math.abs(candidate.row - toRow) + Math.abs(candidate.col - toCol)) * 2) + candidate.previous.pathCost;
                score += useMoveCost ? candidate.moveCost : 10;
                // The strict comparison keeps the earliest-listed tile on a tie.
                if(score < bestScore)
                {
                    index = i;
                    bestScore = score;
                }
            }

            // An empty open list means the goal cannot be reached, and path is left empty.
            if(index == -1)
                return false;
            current = (Tile)activeList.items[index];
            // pathCost becomes final only when a tile is picked from the open list, not when it is
            // discovered.
            current.pathCost = current.previous.pathCost + (useMoveCost ? current.moveCost : 10);
            activeList.remove(current);
        } while(current != goal);
        Tile step = goal;
        // Walking previous links from the goal and inserting each tile at the front leaves the
        // queue in start-to-goal order.
        do
        {
            // insert at the front of the queue
            if(path.size < 0)
                throw new ArrayIndexOutOfBoundsException();
            path.ensureCapacity(path.size + 1);
            System.arraycopy(path.items, 0, path.items, 1, path.size);
            path.items[0] = step;
            path.size++;
        } while((step = step.previous) != null);
        path.dropHead(0);

        return true;
    }

    /**
     * Recursive flood over the six neighbours. A new tile's pathCost is the largest neighbour
     * pathCost minus its own moveCost, counting only neighbours already in reached. A neighbour
     * at 5 and moveCost 2 give 3. Tiles with moveCost of 0 or less are never added. A tile whose
     * result is 0 or less is added but not expanded.
     */
    private static void markReachable(Tile tile, UnitQueue reached)
    {
        for(int dir = 0; dir < 6; dir++)
        {
            neighbourCell(tile.col, tile.row, dir, scratchInts);
            int col = scratchInts[0];
            int row = scratchInts[1];
            if(isOnMap(col, row))
            {
                Tile neighbour = tiles[col][row];
                if(neighbour.moveCost <= 0 || reached.contains(neighbour))
                    continue;
                neighbour.pathCost = Integer.MIN_VALUE;
                for(int adjDir = 0; adjDir < 6; adjDir++)
                {
                    neighbourCell(neighbour.col, neighbour.row, adjDir, scratchInts);
                    if(isOnMap(scratchInts[0], scratchInts[1]))
                    {
                        Tile adjacent = tiles[scratchInts[0]][scratchInts[1]];
                        if(reached.contains(adjacent))
                        {
                            int cost = adjacent.pathCost - neighbour.moveCost;
                            if(cost > neighbour.pathCost)
                                neighbour.pathCost = cost;
                        }
                    }
                }

                reached.add(neighbour);
                if(neighbour.pathCost > 0)
                    markReachable(neighbour, reached);
            }
        }
    }

    /**
     * Columns pick their rows of neighborOffsets by parity: even columns use rows 0-2 and odd
     * columns use rows 3-5. The matching entry's row and column, each minus 1, give dx and dy in
     * -1..1. If direction dir is not found, out keeps its previous contents.
     */
    private static void getNeighborDelta(int col, int dir, int out[])
    {
        for(int k = (col % 2) * 3; k < (col % 2) * 3 + 3; k++)
            for(int l = 0; l < 3; l++)
                if(neighborOffsets[k][l] == dir)
                {
                    out[0] = (k - (col % 2) * 3) - 1;
                    out[1] = l - 1;
                }

    }

    public static int countCitiesOf(int code)
    {
        int count = 0;
        for(int i = 0; i < pendingUnits.size; i++)
        {
            GameEntity unit = (GameEntity)pendingUnits.items[i];
            if(unit.kind == 0 && unit.getAttribute(0) == code)
                count++;
        }

        return count;
    }

    /**
     * Only cities of owner are considered, excluding one at the unit's own position. Equal
     * distances keep the earlier city, and null is returned when none qualifies.
     */
    private static GameEntity findNearestCity(GameEntity unit, int owner, boolean foreign, boolean ignoreOwn, boolean ignoreForeign)
    {
        GameEntity result = null;
        int dist = Integer.MAX_VALUE;

        for(int i = 0; i < pendingUnits.size; i++)
        {
            GameEntity city = (GameEntity)pendingUnits.items[i];
            if(!city.isCity() || city.getAttribute(0) != owner)
                continue;

            Tile tile = getCell(city.col, city.row);
            boolean eligible = !city.isSamePosition(unit);

            eligible = eligible && (!ignoreOwn || !hasOwnUnit(tile));
            eligible = eligible && (!ignoreForeign || !hasForeignUnit(tile));

            int d;
            if(!eligible || (d = unitDistance(unit, city)) >= dist)
                continue;

            dist = d;
            result = city;
        }

        return result;
    }

    private static boolean isTileFlagged(int col, int row)
    {
        return getCell(col, row).isOccupied();
    }

    private static boolean isCellVisible(int col, int row)
    {
        return getCell(col, row).isVisible();
    }

    private static boolean hasOtherUnit(Tile tile, int kind, int unitType, GameEntity unit)
    {
        for(GameEntity other = tile.firstUnit(); other != null; other = tile.nextUnit())
            if(other.kind == kind && (unitType == -1 || other.getAttribute(4) == unitType))
                if(other != unit)
                    return true;

        return false;
    }

    /**
     * Overwrites candidateUnits with the units on the cell.
     */
    private static boolean hasUnitOnTile(int col, int row, boolean ready)
    {
        getCell(col, row).collectUnits(candidateUnits);
        for(int k = 0; k < candidateUnits.size; k++)
        {
            GameEntity unit = (GameEntity)candidateUnits.items[k];
            if(unit.kind == 1 && (ready && unit.isReady() || !ready && !unit.isReady()) && !isPlayerUnit(unit))
                return true;
        }

        return false;
    }

    public static boolean tileAvailable(Tile tile)
    {
        return tile.hasCity();
    }

    /**
     * With copy set, a copy is returned, so changes do not reach the entry in unitTemplates.
     */
    public static final GameEntity findUnitByType(int kind, int attribute, int unitType, boolean copy)
    {
        for(int i = 0; i < unitTemplates.size; i++)
        {
            GameEntity unit = (GameEntity)unitTemplates.items[i];
            if(unit.kind == kind && unit.getAttribute(4) == unitType)
                if(copy)
                    return unit.copy();
                else
                    return unit;
        }

        return null;
    }

    private static void selectUnitsOfKind(int category)
    {
        candidateUnits.clear();
        for(int i = 0; i < unitTemplates.size; i++)
        {
            GameEntity unit = (GameEntity)unitTemplates.items[i];
            // Category 6 also takes every ready unit regardless of attribute 34.
            if(unit.kind == 1 && (unit.getAttribute(34) == category || category == 6 && unit.isReady()))
                candidateUnits.add(unit);
        }
    }

    private static int sumUnitStat(int owner, int attribute)
    {
        int sum = 0;
        for(int i = 0; i < pendingUnits.size; i++)
        {
            GameEntity unit = (GameEntity)pendingUnits.items[i];
            if(unit.getAttribute(0) == owner)
                sum += unit.getAttribute(attribute);
        }

        return sum;
    }

    private static GameEntity findIdleCity()
    {
        GameEntity entity = null;

        for(int i = 0; i < pendingUnits.size; i++)
        {
            entity = (GameEntity)pendingUnits.items[i];

            if(entity.kind == 0 && entity.cargoState == -2 && isPlayerUnit(entity) && !cancelled)
                return entity;
        }

        return null;
    }

    /**
     * Linear step in units of 1/900. from = 100, to = 1000, progress = 450 gives 550.
     */
    private static int interpolate(int from, int to, int progress, int scale, boolean polarity)
    {
        return (from + ((to - from) * progress) / 900);
    }

    /**
     * Each entry stores the inverse of unblocked.
     */
    private static void fillFlags(boolean unblocked)
    {
        for(int i = 0; i < blockedActionGroups.length; i++)
            blockedActionGroups[i] = !unblocked;
    }

    private static Tile findTemplate(int id, Tile tile)
    {
        for(int i = 0; i < tileRow.length; i++)
        {
            if(tileRow[i].id == id && tileRow[i].nextId == tile.id)
                return tileRow[i].copy();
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
        for(int i = 0; i < tileRow.length ; i++)
        {
            Tile template = tileRow[i];
            int techId = template.researchId;
            if(template.nextId == tile.id && (techId == -1 || isResearched(techId, tile.getOwner() == 0)))
                candidateUnits.add(tileRow[i].copy());
        }

        if(candidateUnits.size > 0)
            return (Tile)candidateUnits.items[randomRange(0, candidateUnits.size)];
        else
            return null;
    }

    private static boolean hasSeveralUnits(int col, int row, boolean ready)
    {
        int count = 0;
        final Tile tile;
        GameEntity unit = (tile = getCell(col, row)).firstUnit();
        do
        {
            if(unit != null && (ready && unit.isReady() && !unit.isCity() || !ready && !unit.isReady()))
                count++;
        } while((unit = tile.nextUnit()) != null);

        return count > 1;
    }

    /**
     * The null check covers a tile with no units, where firstUnit gives nothing to test.
     */
    private static boolean hasForeignUnit(Tile tile)
    {
        GameEntity unit = tile.firstUnit();
        do
        {
            if(unit != null && !unit.isReady())
                return true;
        } while((unit = tile.nextUnit()) != null);

        return false;
    }

    private static boolean hasOwnUnit(Tile tile)
    {
        GameEntity unit = tile.firstUnit();
        do
        {
            if(unit != null && unit.isReady())
                return true;
        } while((unit = tile.nextUnit()) != null);

        return false;
    }

    private static GameEntity findCityAt(int col, int row)
    {
        final Tile tile;
        GameEntity unit = (tile = getCell(col, row)).firstUnit();
        do
        {
            if(unit != null && unit.isCity())
                return unit;
        } while((unit = tile.nextUnit()) != null);

        return null;
    }


    // ----------------------------------------------------------
    // pickUnit  — select the unit of the given kind and readiness at a tile
    // ----------------------------------------------------------
    private static void pickUnit(int col, int row, boolean ready, int kind) {
        int n = collectUnitsAt(col, row, candidateUnits);
        for (int i = 0; i < n; i++) {
            GameEntity unit = (GameEntity) candidateUnits.items[i];
            if (unit.kind != kind || unit.isReady() != ready) continue;
            // endSelection must run before selectUnit, because resetTurn clears selectedUnit.
            // selectUnit may refill candidateUnits, which is harmless because the loop returns
            // right after.
            endSelection();
            selectUnit(unit);
            if (kind != 0) {
                showUnitActions();
                return;
            }
            // Only units of kind 0 enter state 16, and only when neither cancelled nor autoPlay is
            // set.
            if (!cancelled && !autoPlay) {
                saveFlags();
                changeScreen(16, false, true);
            }
            return;
        }
    }

    // ----------------------------------------------------------
    // pickMovableUnit  — select the first free movable (non-city) unit at a tile
    // ----------------------------------------------------------
    private static void pickMovableUnit(int col, int row) {
        int n = collectUnitsAt(col, row, candidateUnits);
        boolean severalNotReady = hasSeveralUnits(col, row, false);
        boolean severalReady    = hasSeveralUnits(col, row, true);
        for (int i = 0; i < n; i++) {
            GameEntity unit = (GameEntity) candidateUnits.items[i];
            // Cities, units with no moves left and escorted units are skipped. Otherwise a civilian
            // unit needs the false-count test and a ready unit needs the true-count test.
            if (unit.isCity() || unit.moves <= 0 || (!unit.isCivilian() || !severalNotReady) && (!unit.isReady() || !severalReady) || unit.escort != null) continue;
            endSelection();
            selectUnit(unit);
            showUnitActions();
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
            if (tile.isVisited()) continue;
            changed = true;
            tile.reachCount = 1;
            tile.visited    = true;
            // Every newly reached tile also makes its six neighbours visited, so the visible area
            // reaches one ring past the range.
            collectCellsInRange(tile.col, tile.row, actorGroup, 1);
            for (int j = 0; j < actorGroup.size; j++) {
                Tile neighbour = (Tile) actorGroup.items[j];
                neighbour.visited = true;
            }
        }
        if (changed) {
            dirty = true;
            updateScrollBounds();
        }
        return changed;
    }

    // ----------------------------------------------------------
    // setCell  — place src at (col,row), copying flags from existing
    // ----------------------------------------------------------
    public static final void setCell(int col, int row, Tile src) {
        Tile existing = tiles[col][row];
        // The replacement keeps the old cell's reachCount, city and units, so swapping in a
        // new tile never hides the cell again or drops its unit.
        src.reachCount  = existing.reachCount;
        src.city        = existing.city;
        src.units       = existing.units;
        src.col         = col;
        src.row         = row;
        tiles[col][row] = src;
    }

    // ----------------------------------------------------------
    // pixelToCell  — convert a screen pixel position to cell indices
    // ----------------------------------------------------------
    private static void pixelToCell(int px, int py, int[] out) {
        int row = (py + mapRows + loadLimit / 2) / loadLimit;
        // Even rows are shifted by half a tile before dividing, so the column depends on the row
        // found first. With loadCounter 24, row 0 and px+mapColumns = 30 gives (30 + 12) / 24 = 1. The
        // result goes out as row in out[0] and column in out[1], the reverse of the usual (col,
        // row) order.
        int col = (px + mapColumns + (1 - row % 2) * loadCounter / 2) / loadCounter;
        out[0] = row; out[1] = col;
    }

    // ----------------------------------------------------------
    // getCell  — fetch cell at (col, row), null if out of bounds
    // ----------------------------------------------------------
    public static final Tile getCell(int col, int row) {
        return isOnMap(col, row) ? tiles[col][row] : null;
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
        out[0] = cellColumnX(col, row) - mapColumns;
        // The y value is scaled from the first argument, matching the rowPixelY-style use in
        // countMoveSteps, not from row.
        out[1] = col * loadLimit - mapRows;
    }

    private static int cellPixelX(int a, int b) { return cellColumnX(a, b) - mapColumns; }
    private static int cellPixelY(int a, int b) { return a * loadLimit - mapRows; }

    /**
     * The second argument sets the whole-tile step and the first only adds a half-tile shift when
     * it is odd. With loadCounter 24, cellColumnX(3, 2) = 48 + 12 = 60.
     */
    static int cellColumnX(int col, int row) { return row * loadCounter + (loadCounter * (col % 2)) / 2; }
    static int rowPixelY  (int row)          { return row * loadLimit; }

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
    private static int distanceToCell(GameEntity unit, Tile cell) {
        return countMoveSteps(unit.col, unit.row, cell.col, cell.row);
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
            int dir = neighborOffsets[(curX % 2) * 3 + dx + 1][dy + 1];
            if (dir == -1) {
                // no direct neighbour: pick the direction from the pixel offset
                int fromPx = cellColumnX(curX, curY);
                int fromPy = curX * loadLimit;
                int toPx = cellColumnX(dstX, dstY);
                int toPy = dstX * loadLimit;
                int sdy = signum(toPy - fromPy);
                int sdx = signum(toPx - fromPx);
                // The fallback picks a direction from the sign of the pixel offset. Without it,
                // dir would stay -1. The loop only ends on reaching the target, so every step has
                // to land somewhere.
                dir = distanceTable[sdy + 1][sdx + 1];
            }
            // The neighbour delta depends on the current x, so it is fetched again on every step.
            // scratchInts is shared scratch space and is overwritten here.
            getNeighborDelta(ax, dir, scratchInts);
            ax += scratchInts[0];
            ay += scratchInts[1];
            steps++;
        }
    }

    // ----------------------------------------------------------
    // isBorderCell
    // ----------------------------------------------------------
    private static boolean isBorderCell(int x, int y) {
        // x is checked against mapHeightCells and y against mapWidthCells, the same order that isOnMap and
        // tiles[x][y] use.
        return x < 1 || x >= mapHeightCells - 1 || y < 1 || y >= mapWidthCells - 1;
    }

    // ----------------------------------------------------------
    // isOnMap  — bounds check against the map size
    // ----------------------------------------------------------
    private static boolean isOnMap(int x, int y) {
        return x >= 0 && x < mapHeightCells && y >= 0 && y < mapWidthCells;
    }

    // ----------------------------------------------------------
    // collectCellsInRange  — BFS outward from (col,row) up to range rings
    // ----------------------------------------------------------
    private static UnitQueue collectCellsInRange(int col, int row, UnitQueue out, int range) {
        UnitQueue cells = out;
        if (out == null) cells = new UnitQueue();
        cells.clear();
        cells.add(tiles[col][row]);
        // Each ring rescans the queue from index 0, but len is fixed before the scan, so cells
        // added in this ring are expanded only in the next one. The contains check keeps each tile
        // in the queue once. Range 0 returns only the start cell, which must itself be on the map.
        for (int ring = 0; ring < range; ring++) {
            int len = cells.size;
            for (int i = 0; i < len; i++) {
                Tile cell = (Tile) cells.items[i];
                for (int d = 0; d < 6; d++) {
                    neighbourCell(cell.col, cell.row, d, scratchInts);
                    if (isOnMap(scratchInts[0], scratchInts[1]) && !cells.contains(tiles[scratchInts[0]][scratchInts[1]]))
                        cells.add(tiles[scratchInts[0]][scratchInts[1]]);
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
            neighbourCell(col, row, d, scratchInts);
            out[d] = (isOnMap(scratchInts[0], scratchInts[1])) ? getCell(scratchInts[0], scratchInts[1]) : null;
        }
    }

    // ----------------------------------------------------------
    // claimCityArea  — claim the start cell and its free neighbours (one ring) for unit
    // ----------------------------------------------------------
    public static final void claimCityArea(int col, int row, int maxDist, GameEntity unit) {
        UnitQueue frontier = actorGroup;
        actorGroup.clear();
        frontier.add(tiles[col][row]);
        occupyCell(col, row, unit);
        // Only one ring is ever expanded, whatever maxDist is. The start cell is claimed even if
        // it already has an occupant. A neighbour is claimed only when its city is null.
        for (int dist = 0; dist < 1; dist++) {
            int len = frontier.size;
            for (int i = 0; i < len; i++) {
                Tile cell = (Tile) frontier.items[i];
                for (int d = 0; d < 6; d++) {
                    neighbourCell(cell.col, cell.row, d, scratchInts);
                    if (isOnMap(scratchInts[0], scratchInts[1])
                            && !frontier.contains(tiles[scratchInts[0]][scratchInts[1]])
                            && getCell(scratchInts[0], scratchInts[1]).city == null) {
                        frontier.add(tiles[scratchInts[0]][scratchInts[1]]);
                        occupyCell(scratchInts[0], scratchInts[1], unit);
                        moveUnitsOff(tiles[scratchInts[0]][scratchInts[1]]);
                    }
                }
            }
        }
    }

    private static void occupyCell(int col, int row, GameEntity unit) {
        placeUnitOnCell(getCell(col, row), unit);
    }

    private static void placeUnitOnCell(Tile tile, GameEntity unit) {
        tile.city = unit;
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
        for (int i = 0; i < tileRow.length; i++) {
            if (tileRow[i].id == id) return tileRow[i].copy();
        }
        return null;
    }

    // ----------------------------------------------------------
    // restoreCell  — put back the template cell and refund its cost
    // ----------------------------------------------------------
    public static void restoreCell(Tile cell) {
        if (cell.hasBaseTemplate()) {
            // The template is copied, so setCell writing coordinates into it leaves tileRow
            // unchanged.
            Tile saved = findCellById(cell.nextId);
            setCell(cell.col, cell.row, saved);
            // cell is still the replaced object, so its improvement and penalty can be read after
            // the grid slot now holds the template. The cost is refunded by adding a negative
            // penalty.
            if (cell.improvement != -1) {
                addCost(cell.getOwner(), cell.improvement, -cell.penalty);
            }
        }
    }

    // ----------------------------------------------------------
    // cancelOrder  — ask first when the last queued tile has a non-hostile owner, else restore the queue
    // ----------------------------------------------------------
    private static void cancelOrder() {
        if (orderQueue.size == 0) return;
        Tile last = (Tile) orderQueue.items[orderQueue.size - 1];
        // With no owner (-1), owner 0 or a hostile owner, the orders go straight back to the unit.
        // Otherwise the owner is stored in lastMenuIndex for dialog 15.
        if (last.getOwner() == -1 || last.getOwner() == 0 || areHostile(0, last.getOwner())) {
            clearOrders();
            return;
        }
        lastMenuIndex = last.getOwner();
        dialogUnit = null;
        saveFlags();
        showDialog(15, 4, null);
    }

    // Move the queued orders back into the selected unit's route and resume it
    private static void clearOrders() {
        if (orderQueue.size == 0) return;
        // The order queue is cleared after the transfer, so it is empty whatever copyQueue does
        // with its source.
        UnitQueue.copyQueue(orderQueue, selectedUnit.route);
        orderQueue.clear();
        selectedUnit.resumeRoute();
        selectedUnit.busy = false;
    }

    // ----------------------------------------------------------
    // endSelection  — finish state 18 for an own unit, then reset turn state
    // ----------------------------------------------------------
    public static final void endSelection() {
        // State 18 is marked done only when isPlayerUnit holds for the selected unit. The turn reset
        // runs in every case.
        if (isPlayerUnit(selectedUnit)) setStateDone(18);
        resetTurn(true);
    }

    // ----------------------------------------------------------
    // resetTurn  — reset menu page, clear selection, clear marked flags
    // ----------------------------------------------------------
    private static void resetTurn(boolean turnOver) {
        // While state 30 or 26 is active, nothing is reset and the current selection stays.
        if (isActive(30) || isActive(26)) return;
        if (turnOver && pathLength != 0) {
            resetItem(21, false);
            pathLength = 0;
        }
        setRecordVisible(36, 3, false);
        setRecordVisible(36, 4, false);
        if (selectedUnit != null) {
            if (selectedUnit.isSettler()) dirty = true;
            selectedUnit.highlighted = false;
            // Deselecting a city sets inputLocked, and deselecting a settler forces a redraw.
            if (selectedUnit.isCity()) inputLocked = true;
            selectedUnit = null;
            deactivate(1);
            activate(2, false);
            clearUnitFlags();
        }
        orderQueue.clear();
        GameEntity.paintDepth = 1;
    }

    public static void clearUnitFlags() {
        for (int i = 0; i < pendingUnits.size; i++) {
            ((GameEntity) pendingUnits.items[i]).marked = false;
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
        if (isPlayerUnit(selectedUnit)) {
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
                        ((GameEntity) candidateUnits.items[i]).marked = true;
                    }
                }
            } else if (selectedUnit.isSettler()) {
                dirty = true;
            }
        }
        activate(1, false);
    }

    // ----------------------------------------------------------
    // updateStatusText  — rebuild the status text for the cursor cell and place it there
    // ----------------------------------------------------------
    private static void updateStatusText() {
        selectPending();
        int count = countChoices(1);
        // A single entry of choice 0 shows the cell's name, or string 1686 while the cell is
        // unvisited. Otherwise the labels are joined with "/" in reverse order.
        if (count == 1 && menuChoices[1][0] == 0) {
            lastKey = 17;
            Tile cell = getCell(cursorCellX, cursorCellY);
            int stringId = cell.nameId;
            if (!cell.isVisited()) stringId = 1686;
            logBuffer.setLength(0);
            logBuffer.append(getString(stringId));
        } else {
            // The item key grows with the entry count: three entries give key 20.
            lastKey = count + 18 - 1;
            logBuffer.setLength(0);
            for (int i = 0; i < count; i++) {
                setRecordFrame(lastKey, count + i + 1, menuChoices[1][i]);
                logBuffer.append(getString(1480 + menuChoices[1][count - 1 - i]));
                if (i < count - 1) logBuffer.append("/");
            }
        }
        clearChoices(1);
        cellToPixel(cursorCellX, cursorCellY, scratchInts);
        int key = lastKey;
        int px = scratchInts[0], py = scratchInts[1];
        // Positions are stored as short pairs, x at 2*key and y at 2*key+1. Key 20 uses indices 40
        // and 41.
        sceneOrigins[key << 1] = (short) px;
        sceneOrigins[(key << 1) + 1] = (short) py;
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
        int count = countChoices(2);
        for (int i = 0; i < 3; i++) {
            if (i < count) {
                setRecordVisible(11, i + 11, true);
                setRecordVisible(11, i + 8,  true);
                setRecordVisible(11, i + 1,  true);
                setRecordVisible(11, i + 4,  true);
                int choice = menuChoices[2][i];
                String label = (choice == 14) ? getString(1486) : getString(choice + 1024);
                setRecordFrame(11, i + 11, choice);
                setLabel(11, i + 4, label);
            } else {
                setRecordVisible(11, i + 11, false);
                setRecordVisible(11, i + 8,  false);
                setRecordVisible(11, i + 1,  false);
                setRecordVisible(11, i + 4,  false);
            }
            if (i < count) {
                int choice = menuChoices[2][i];
                String label = (choice == 14) ? getString(1486) : getString(choice + 1024);
                listLabels[listCount++] = label;
            }
            // This ends as 7 plus the label count: two labels give 9, and none gives 7.
            columnCursor = 8 + listCount - 1;
        }
        clearChoices(2);
        initItem(11, 2);
    }

    // ----------------------------------------------------------
    // handleTouch  — react to a press on a unit: select it, or queue choices for the units at its cell
    // ----------------------------------------------------------
    private static void handleTouch() {
        // Nothing reacts to a touch unless musicOn is set.
        if (!musicOn) return;
        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity unit = (GameEntity) pendingUnits.items[i];
            // Bounds are tested in screen space, so the camera origin is taken off the unit's
            // position.
            unit.computeDrawBounds(hitRect, unit.screenX - mapColumns, unit.screenY - mapRows);
            if (hitTest(hitRect) && findPressedKey() == 5) {
                cursorCellX = unit.col;
                int unitRow = unit.row;
                cursorCellY = unitRow;
                int col = unit.col;
                int row = unitRow;
                if (isPlayerUnit(unit)) {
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
                        boolean severalReady    = hasSeveralUnits(col, row, true);
                        boolean severalNotReady = hasSeveralUnits(col, row, false);
                        if (n == 1) {
                            pickUnit(col, row, unit.isReady(), unit.kind);
                        } else if (severalReady || severalNotReady) {
                            for (int j = 0; j < n; j++) {
                                GameEntity other = (GameEntity) candidateUnits.items[j];
                                if (isPlayerUnit(other)
                                        && ((severalReady && other.isReady() && !other.isCity())
                                            || (severalNotReady && other.isCivilian()))) {
                                    addChoice(other.getAttribute(4), 2);
                                }
                            }
                        } else {
                            for (int j = 0; j < n; j++) {
                                GameEntity other = (GameEntity) candidateUnits.items[j];
                                if (isPlayerUnit(other)) {
                                    if (other.isCity())
                                        addChoice(14, 2);
                                    else
                                        addChoice(other.getAttribute(4), 2);
                                }
                            }
                        }
                    }
                    // Only the first unit that passes the hit test and the isPlayerUnit check is
                    // handled.
                    return;
                }
                if (unit.isCity() && selectedUnit == null) {
                    // A city tapped with nothing selected queues choice 11 only on the first turn.
                    if (iconShown) {
                        addChoice(11, 1);
                    }
                    return;
                }
            }
        }
    }


    private static void handleSelect() {
        boolean keyPressed = isKeyPressed(5);

        if (keyPressed) {
            switch (selectedUnit.kind) {
                case 0:
                    if ((keyPressed) && (!hasId(1))) {
                        GameState.pixelToCell(panelX, panelY, scratchInts);

                        // Nothing happens unless one of the two hasUnitOnTile checks finds a unit
                        // on the clicked cell and the unit still has moves.
                        if (((!hasUnitOnTile(scratchInts[0], scratchInts[1], true)) && (!hasUnitOnTile(scratchInts[0], scratchInts[1], false))) || (selectedUnit.moves <= 0)) {
                            break;
                        }

                        cursorCellX = scratchInts[0];
                        cursorCellY = scratchInts[1];
                        addChoice(9, 1);
                    }

                    break;
                case 1:
                    if ((keyPressed) && (!hasId(1)) && (!selectedUnit.hasChanged())) {
                        if (pointerActive) {
                            GameState.pixelToCell(panelX, panelY, scratchInts);

                            int cellX = scratchInts[0];
                            int cellY = scratchInts[1];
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
                                    if ((isPlayerUnit(otherUnit)) && (unitCount == 1) && (((selectedUnit.isReady()) && (otherUnit.isReady()) && (!otherUnit.hasWork())) || ((selectedUnit.isCivilian()) && (otherUnit.isCivilian())))) {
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

                                    if (movableUnitTypes[selectedUnit.getAttribute(4)]) {
                                        int ownerId = getCell(targetX, targetY).getOwner();
                                        boolean canPathToTarget = false;

                                        // If the target is owned by a player other than 0 and not
                                        // hostile to player 0, findPath is tried first. Otherwise
                                        // a limited search with 0 is used. In both cases, when the
                                        // unit cannot follow the path found, the search is
                                        // repeated with the last argument set to true.
                                        if ((ownerId != -1) && (ownerId != 0) && (!areHostile(0, ownerId))) {
                                            canPathToTarget = findPath(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY);
                                            if ((canPathToTarget) && (!selectedUnit.canReachPath(orderQueue))) {
                                                canPathToTarget = findPath(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY, -1, true);
                                            }
                                        } else {
                                            canPathToTarget = findPath(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY, 0, false);
                                            if ((canPathToTarget) && (!selectedUnit.canReachPath(orderQueue))) {
                                                canPathToTarget = findPath(orderQueue, selectedUnit.col, selectedUnit.row, targetX, targetY, 0, true);
                                            }
                                        }

                                        GameEntity defender = null;
                                        boolean hasReadyDefender = false;
                                        boolean hasStaleDefender = false;
                                        // candidateUnits and unitCount are reused here for the
                                        // units on the target cell.
                                        unitCount = collectUnitsAt(targetX, targetY, candidateUnits);

                                        // The flags collect every unit whose attribute 0 is not 0,
                                        // but defender ends up as the last such unit in the list,
                                        // whether ready or not.
                                        for (int i = 0; i < unitCount; i++) {
                                            otherUnit = (GameEntity) candidateUnits.items[i];

                                            if (!isPlayerUnit(otherUnit)) {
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
                                                if (!hasSeveralUnits(selectedUnit.col, selectedUnit.row, true)) {
                                                    if (!hasSeveralUnits(selectedUnit.col, selectedUnit.row, false)) {
                                                        if ((selectedUnit.canReachPath(orderQueue)) && (selectedUnit.isReady()) && (!selectedUnit.attacked)) {
                                                            // Action 8 is offered only when every defender on
                                                            // the target is not ready. Action 9 is offered when
                                                            // there is a ready defender and the unit cannot
                                                            // shoot.
                                                            if ((hasStaleDefender) && (!hasReadyDefender)) {
                                                                addChoice(8, 1);
                                                            }

                                                            if ((!selectedUnit.isRanged()) && (hasReadyDefender)) {
                                                                addChoice(9, 1);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                addChoice(0, 1);
                                            }
                                        }

                                        // A unit that can shoot or bombard gets action 9 for a
                                        // ready defender within attribute 10 hexes. The order
                                        // queue is then cleared, so no move along the path is left
                                        // pending.
                                        if (((selectedUnit.isRanged()) || (selectedUnit.isSiege())) && (selectedUnit.moves > 0) && (hasReadyDefender) && (hexDistance(selectedUnit, defender) <= selectedUnit.getAttribute(10)) && (!selectedUnit.attacked) && (hasReadyDefender)) {
                                            addChoice(9, 1);
                                            orderQueue.clear();
                                        }

                                        cursorCellX = targetX;
                                        cursorCellY = targetY;

                                        // When a path exists and list 1 holds options, the player
                                        // picks from them. Otherwise the last key is replayed.
                                        if ((canPathToTarget) && (countChoices(1) != 0)) {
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
        clearChoices(0);
        Tile tile = getCell(selectedUnit.col, selectedUnit.row);
        boolean hasCargo = selectedUnit.escort != null;
        GameEntity unit = tile.unitAt();
        boolean nonEmpty = !tile.isEmpty();
        boolean hasUnit = unit != null;
        boolean isSoloOnTile = (hasUnit) && (unit.escort == null);
        boolean severalReady = hasSeveralUnits(selectedUnit.col, selectedUnit.row, true);
        boolean severalNotReady = hasSeveralUnits(selectedUnit.col, selectedUnit.row, false);

        // A ready unit gets its options only while the true block check is clear. Options that
        // need moves are left out when moves are 0. Action 0 is always added last.
        if (selectedUnit.isReady()) {
            if (!severalReady) {
                if (selectedUnit.moves > 0) {
                    if (!hasCargo) {
                        if ((nonEmpty) || (!hasUnit) || (isSoloOnTile)) {
                            if (isSoloOnTile) {
                                addChoice(32, 0);
                            } else if (selectedUnit.getAttribute(8) < selectedUnit.getAttribute(9)) {
                                addChoice(30, 0);
                            } else {
                                addChoice(4, 0);
                            }
                        }
                    }

                    addChoice(6, 0);

                    if (isHostileClaimed(selectedUnit, tile)) {
                        addChoice(26, 0);
                    }
                }

                addChoice(2, 0);
            }

            addChoice(0, 0);
        } else {
            int unitKind = selectedUnit.getAttribute(4);

            if (!severalNotReady) {
                if ((unitKind == 0) && (selectedUnit.moves > 0) && (canFoundCity(selectedUnit))) {
                    addChoice(8, 0);
                } else if (unitKind == 1) {
                    // A fortified unit is offered action 18 and any other unit of kind 1 is
                    // offered action 14.
                    addChoice(selectedUnit.busy ? 18 : 14, 0);
                }

                if (selectedUnit.isActive()) {
                    addChoice(18, 0);
                }

                addChoice(2, 0);

                if (selectedUnit.moves > 0) {
                    addChoice(6, 0);
                }

                Tile template;

                if ((unitKind == 1) && (selectedUnit.moves > 0) && (isWorkable(tile, selectedUnit))) {
                    for (int i = 0; i < tileRow.length; i++) {
                        template = tileRow[i];

                        // An entry is offered when its terrain matches the cell's terrain and its
                        // required tech is -1, meaning none, or already researched.
                        if ((template.nextId == tile.id) && ((template.requiredTech == -1) || (isResearched(template.requiredTech, true)))) {
                            addChoice(template.id, 0);
                        }
                    }
                }
            }

            addChoice(0, 0);
        }

        labelCount = 0;

        // The menu has six slots, with label slots 19 to 24 and text slots 12 to 17. labelCount
        // counts the labels filled.
        for (int i = 0; i < 6; i++) {
            seekBlock(21, 19 + i);

            int actionId = menuChoices[0][i];

            // A worker that has a tile to work loses action 10, and its slot is left unwritten.
            if ((selectedUnit.isScout()) && (selectedUnit.targetTile != null) && (actionId == 10)) {
                menuChoices[0][i] = -1;
            } else {
                recordVisible = actionId >= 0;
                if (recordVisible) {
                    recordFrame = actionId;
                }

                writeBlockState(21, 19 + i);

                if (actionId >= 0) {
                    // Each label uses string id 1492 + actionId / 2, so two action ids share one
                    // label. For example, actions 8 and 9 both read string 1496.
                    setRecordStringId(21, 12 + i, 1492 + actionId / 2);
                    labels[(labelCount++)] = getString(1492 + actionId / 2);
                }
            }
        }

        // When no option was added, the header and first item are not set up.
        if (countChoices(0) == 0) {
            return;
        }

        // The header scale grows with the unit's level, starting from 31.
        setRecordFrame(21, 27, 31 + selectedUnit.getLevel());
        drawMenuHeader(false);
        initItem(21, 2);
        pathLength = 1;
    }

    private static void drawMenuHeader(boolean highlighted) {
        setRecordFrame(21, 26, 40);
    }

    private static void selectPending() {
        // The last key is replayed only while it is still bound.
        if ((lastKey != -1) && (isActive(lastKey))) {
            resetItem(lastKey, false);
        }
    }

    public static final void removeUnit(GameEntity unit, boolean refund) {
        // A unit with attribute 35 set (not -1) books a cost of 1 under that attribute through
        // addCost.
        if (unit.getAttribute(35) != -1) {
            addCost(unit.getCode(), unit.getAttribute(35), 1);
        }

        if (refund) {
            GameEntity template = findUnitByType(1, 4, unit.getAttribute(4), false);

            // The refund is 3/10 of the current hp of the unit that findUnitByType returns for
            // this unit's attribute 4, using integer division. For example, 50 hp refunds 15 gold
            // and 3 hp refunds 0.
            gold += (3 * template.getCurrentHp()) / 10;
        }

        // The partner's back link is cleared so that it does not point to the removed unit.
        if (unit.escort != null) {
            unit.escort.escort = null;
        }

        // The unit is removed from the list and its cell before updateTargets, so the update no
        // longer sees it.
        pendingUnits.remove(unit);
        getCell(unit.col, unit.row).removeUnit(unit);
        updateTargets();

        // If the removed unit was selected, the selection is ended so it does not stay on a unit
        // that is gone.
        if (unit == selectedUnit) {
            endSelection();
        }
    }

    public static final void addUnit(GameEntity unit) {
        pendingUnits.add(unit);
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
            // A limited spawn calls dropHead(0) on the collected cells before any pick is made.
            actorGroup.dropHead(0);
        }

        Tile spawnCell = null;

        // pick random cells until one can be entered and has nothing near it
        while (found == 0) {
            // Cells that cannot be entered (moveCost <= 0) or that have matching units within 1
            // are dropped, so each pick is from the cells still left. The method returns null once
            // none remain.
            spawnCell = (Tile) actorGroup.items[randomRange(0, actorGroup.size)];

            if (spawnCell.moveCost > 0) {
                if (!hasOtherUnit(spawnCell, 1, unitType, null)) {
                    found = 1;
                } else {
                    actorGroup.remove(spawnCell);
                }
            } else {
                actorGroup.remove(spawnCell);
            }

            if (actorGroup.size == 0) {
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
            boolean overLimit = true;

            // take the first serial whose group is not yet full
            for (int serial = 0; overLimit; ++serial) {
                int land = 0;
                int sea = 0;
                int air = 0;
                int missile = 0;

                for (int i = 0; i < pendingUnits.size; i++) {
                    GameEntity existing = (GameEntity) pendingUnits.items[i];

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

    private static GameEntity findStrongestUnitType(GameEntity source, int kind) {
        selectUnitsOfKind(kind);
        int bestStrength = -1;
        GameEntity best = null;

        for (int i = 0; i < candidateUnits.size; i++) {
            GameEntity unit = (GameEntity) candidateUnits.items[i];

            // This returns the strongest candidate whose type flag is 1, keeping the first on a
            // tie, or null when no candidate has that flag.
            if ((source.getTypeFlagOf(unit) != 1) || (unit.getStrength() <= bestStrength)) {
                continue;
            }

            bestStrength = unit.getStrength();
            best = unit;
        }

        return best;
    }

    private static GameEntity findIdleUnitOf(int owner) {
        for (int i = 0; i < pendingUnits.size; i++) {
            GameEntity unit = (GameEntity) pendingUnits.items[i];

            // This returns the first unit of the owner with kind 1 that is not sentried, working
            // or fortified and has no rest ticks left, or null.
            if ((unit.getAttribute(0) == owner) && (unit.kind == 1) && (!unit.isActive()) && (!unit.hasWork()) && (!unit.busy) && (unit.restTicks == 0)) {
                return unit;
            }
        }

        return null;
    }

    private static boolean collectReachable(GameEntity attacker, int kind, UnitQueue targets) {
        boolean result = false;

        // A raider that has already attacked returns false before targets is cleared, so the
        // caller's list keeps its old contents.
        if ((attacker.isFast()) && (attacker.attacked)) {
            return false;
        }

        if (targets != null) {
            targets.clear();
        }

        GameEntity enemy;

        // Units that are neither melee nor raiders can reach any hostile unit on the map within
        // attribute 10 move steps; the unit's moves play no part here.
        if ((!attacker.isMelee()) && (!attacker.isFast())) {
            for (int i = 0; i < pendingUnits.size; i++) {
                enemy = (GameEntity) pendingUnits.items[i];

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
                markReachable(startCell, actorGroup);
            }

            for (int i = 0; i < actorGroup.size; i++) {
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

    private static int collectUnitsAt(int col, int row, UnitQueue queue) {
        // This fills the queue with the units on the cell and returns how many there are.
        return getCell(col, row).collectUnits(queue);
    }

    static boolean isPlayerUnit(GameEntity unit) {
        // This is true only for a non-null unit whose attribute 0 is 0, the same attribute
        // placeUnit uses to store the owner.
        return (unit != null) && (unit.getAttribute(0) == 0);
    }

    public static final void growCityArea(GameEntity unit) {
        int bestScore = Integer.MIN_VALUE;
        Tile best = null;

        for (int i = 0; i < mapHeightCells; ++i) {
            for (int j = 0; j < mapWidthCells; ++j) {
                Tile tile = tiles[i][j];

                if ((tile.city == null) || (tile.city != unit)) {
                    continue;
                }

                for (int k = 0; k < 6; ++k) {
                    neighbourCell(tile.col, tile.row, k, scratchInts);

                    // Off-map cells, border cells and cells that already have an occupant are
                    // never candidates.
                    if ((!isOnMap(scratchInts[0], scratchInts[1])) || (isBorderCell(scratchInts[0], scratchInts[1])) || (tiles[scratchInts[0]][scratchInts[1]].city != null)) {
                        continue;
                    }

                    Tile candidate = tiles[scratchInts[0]][scratchInts[1]];
                    // A tile is scored as food × 5 when the unit's attribute 18 is at most 3, or
                    // food × 15 otherwise, plus shield × 7 plus trade × 10. For example, food 2,
                    // shield 1 and trade 1 with attribute 18 at 3 give 10 + 7 + 10 = 27.
                    int foodWeight = (unit.getAttribute(18) <= 3) ? 5 : 15;
                    int candidateScore = (candidate.food * foodWeight) + (candidate.production * 7) + (candidate.trade * 10);

                    // Entering under the true rule adds 30 and entering only under the false rule
                    // adds 10, so 27 becomes 57 or 37.
                    if (canEnterCell(candidate, true)) {
                        candidateScore += 30;
                    } else if (canEnterCell(candidate, false)) {
                        candidateScore += 10;
                    }

                    // Because the comparison is strict, the first tile found keeps a tie. Only
                    // tiles at most 2 move steps from the unit can win.
                    if ((candidateScore > bestScore) && (countMoveSteps(unit.col, unit.row, candidate.col, candidate.row) <= 2)) {
                        bestScore = candidateScore;
                        best = candidate;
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
            if ((unit != null) && (!tileOwnedBy(tile, unit)) && (!areHostile(unit.getAttribute(0), tile.getOwner()))) {
                Tile neighbour;

                getNeighbours(unit.col, unit.row, neighbourCells);

                for (int i = 0; i < 6; i++) {
                    neighbour = neighbourCells[i];

                    // A neighbour fits only if it is unowned or owned by the unit, is not an owned
                    // spot, and has moveCost > 0.
                    if ((neighbour == null) || ((neighbour.getOwner() != -1) && (!tileOwnedBy(neighbour, unit))) || (isTileFlagged(neighbour.col, neighbour.row)) || (neighbour.moveCost <= 0)) {
                        continue;
                    }

                    getCell(unit.col, unit.row).removeUnit(unit);
                    unit.col = neighbour.col;
                    unit.row = neighbour.row;
                    neighbour.addUnit(unit);
                    unit.screenX = cellColumnX(unit.col, unit.row);
                    unit.screenY = unit.col * loadLimit;

                    break;
                }
            }
        } while ((unit = tile.nextUnit()) != null);
    }

    private static GameEntity findClosestUnit(GameEntity from, int owner, int unitClass, int maxDistance) {
        GameEntity result = null;
        int bestDistance = maxDistance;

        for (int i = 0; i < pendingUnits.size; i++) {
            int distance;
            GameEntity unit = (GameEntity) pendingUnits.items[i];

            // A unit must be strictly closer than maxDistance, so one at exactly maxDistance is
            // never returned. The first unit found keeps a tie.
            if ((unit.getAttribute(0) != owner) || (unit.kind != 1) || (unit.getAttribute(34) != unitClass) || (unit.isActive()) || ((distance = unitDistance(from, unit)) >= bestDistance)) {
                continue;
            }

            bestDistance = distance;
            result = unit;
        }

        return result;
    }

    private static boolean isHostileClaimed(GameEntity unit, Tile tile) {
        int unitOwner = unit.getAttribute(0);
        int tileOwner = tile.getOwner();

        // An owner id of -1 means the tile is unowned, so an unowned tile never counts even when
        // it is claimed.
        return ((tileOwner != -1) && (areHostile(unitOwner, tileOwner)) && (tile.isClaimed()));
    }

    private static void showMessage(int type, int kind, int messageId, int value) {

        // Message ids 1512 to 1547 get label 1491 as their heading. All other ids get an empty
        // heading.
        if ((messageId >= 1512) && (messageId <= 1547)) {
            setRecordStringId(0, 1, 1491);
        } else {
            setLabel(0, 1, "");
        }

        String message = getString(messageId);

        hintTimer = value;
        hintX = kind;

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

    /**
     * Opens the message box. Closing it goes to nextScreen with changeScreen, reset deciding
     * whether that screen runs its setup again; background is the backdrop drawn on entry.
     */
    private static void showMessage(String text, int nextScreen, boolean flush, boolean reset, int background) {
        messageText = text;
        messageNextScreen = nextScreen;
        messageNextReset = reset;
        messageModal = false;
        messageBackground = background;
        changeScreen(12, flush, true);
    }

    public static final void showNotice(int type, int size) {
        showDialog(type, size, null);
    }

    private static void showTitledMessage(int type, int size, int stringId) {
        // String ids 40 to 53, 1538 and 1539 get title 353. All others get an empty title.
        if (((stringId >= 40) && (stringId <= 53)) || (stringId == 1538) || (stringId == 1539)) {
            setRecordStringId(0, 1, 353);
        } else {
            setLabel(0, 1, "");
        }
        showDialog(type, size, getString(stringId));
    }

    private static void showDialog(int type, int size, String title) {

        listTop = type;
        dialogSize = size;
        titleText = title;
        clearReturnPoint();

        // These defaults are reset on every call, and the switch below changes them for each type.
        boolean showBack = true;
        int largeLayout = 0;
        boolean holdLast = true;
        boolean showValue = false;
        dialogScene = 0;
        yesRecord = 3;
        noRecord = 4;
        selectedCellCount = 0;

        switch (type) {
            case 14:
            case 5:
                showBack = false;
                break;
            case 15:
                showBack = false;
                titleText = formatString(48, getString(lastMenuIndex + 68));
                break;
            case 17:
                largeLayout = 1;
                break;
            case 18:
                largeLayout = 1;
                showValue = true;
                break;
            case 19:
                largeLayout = 1;
                holdLast = false;
                break;
            case 20:
                largeLayout = 1;
                break;
            case 21:
                largeLayout = 1;
                showValue = true;
                break;

            case 22:
                showBack = false;
                titleText = formatString(53, "" + unitCost(dialogUnit));
                setRecordStringId(0, 1, 353);
                break;
            case 4:
                largeLayout = 0;
                setRecordStringId(0, 1, 353);
                break;
            case 3:
                largeLayout = 0;
                setRecordStringId(0, 1, 353);
        }

        seekBlock(dialogScene, 2);

        short[] dimensions = fonts[0].wrapText(titleText, recordWidth, false);

        int titleScale = dimensions[0] >= 5 ? 1 : 0;

        setRecordFrame(dialogScene, 0, titleScale);
        seekBlock(dialogScene, 0);

        // The speed is recordY plus half the frame width of the current action sprite. For
        // example, a width of 20 with recordY 4 gives 14.
        int speed = recordY + (objects[recordSprite].getFrameWidth(recordFrame) >> 1);

        setRecordVisible(dialogScene, 3, true);
        setRecordVisible(dialogScene, 4, true);
        setRecordFrame(dialogScene, 3, 24);
        setRecordSelectable(dialogScene, 3, true);
        setRecordFrame(dialogScene, 4, 22);
        setRecordY(dialogScene, 3, speed);
        setRecordY(dialogScene, 4, speed);
        // Types 17 to 21 use the larger layout on page 27. Each type moves the row and button
        // positions, and the value fields 6 to 8 are shown only for types 18 and 21.
        if (largeLayout != 0) {
            dialogScene = 27;
            showBack = false;
            setLabel(dialogScene, 5, titleText);
            String caption = getString(89 + hintX) + " (" + getString(68 + hintX) + ")";
            setLabel(dialogScene, 3, caption);
            yesRecord = 9;
            noRecord = 10;
            setRecordVisible(dialogScene, 4, true);
            setRecordVisible(dialogScene, 10, holdLast);
            int iconScale = 0;
            int rowY = 32;
            int buttonY = 38;
            if (!isAtPeace(hintX)) {
                iconScale = 1;
                rowY = 34;
            }
            if (type == 18) {
                rowY = 42;
            } else if (type == 19) {
                rowY = 40;
            } else if (type == 20) {
                rowY = 32;
                buttonY = 36;
                setRecordVisible(dialogScene, 4, false);
            } else if (type == 21) {
                rowY = 32;
                buttonY = 36;
            }
            setRecordFrame(dialogScene, 4, iconScale);
            setRecordFrame(dialogScene, 9, rowY);
            setRecordSelectable(dialogScene, 9, true);
            setRecordFrame(dialogScene, 10, buttonY);
            if (showValue) {
                setLabel(dialogScene, 8, "" + hintTimer);
            }
            setRecordVisible(dialogScene, 6, showValue);
            setRecordVisible(dialogScene, 8, showValue);
            setRecordVisible(dialogScene, 7, showValue);
        }
        // Screens 11 and 13 are not recorded, so hintY keeps the screen that was showing
        // before them.
        if ((currentScreen != 11) && (currentScreen != 13)) {
            hintY = currentScreen;
        }

        changeScreen(11, showBack, true);
    }

    /**
     * Answers dialog type. The item is yesRecord for the first choice (yes) and noRecord for the
     * second (no). Unless a case leaves for another screen, the game goes back to hintY, the
     * screen that opened the dialog.
     */
    private static void handleDialogChoice(int type, int item) {
        boolean yes = item == yesRecord;

        switch (type) {
            case 1:
            case 10:
                if (yes) {
                    stopLoop();
                    return;
                }
                break;
            case 2:
                if (yes) {
                    resetSettings();
                }
                break;
            case 3:
                if (yes) {
                    gold -= unitCost(selectedUnit.cargo);
                    selectedUnit.unloadCargo();
                }
                break;
            case 4:
                if (yes) {
                    applySelection();
                    changeScreen(7, true, true);
                    return;
                }
                break;
            case 6:
                // cycleSoundMode steps sound mode 0 on to 2 (all on) and 1 on to 0 (all off).
                dialogId = yes ? 0 : 1;
                cycleSoundMode();
                break;
            case 7:
                if (yes) {
                    currentStage = 1;
                    resumingSave = true;
                    startLoading(7, defaultLoadWeights, true);
                } else {
                    changeScreen(6, true, true);
                }
                return;
            case 8:
                if (yes) {
                    startLoading(4, defaultLoadWeights, false);
                    return;
                }
                break;
            case 12:
                if (yes) {
                    writeSlot();
                }
                break;
            case 14:
                if (yes) {
                    removeUnit(selectedUnit, true);
                }
                break;
            case 15:
                // War is declared on lastMenuIndex, then the order that asked goes on: a move
                // (no dialogUnit), a capture (id 19) or an attack.
                if (yes) {
                    captureCity(lastMenuIndex);
                    if (dialogUnit == null) {
                        clearOrders();
                    } else if (hasId(19)) {
                        issueMove(dialogUnit);
                    } else {
                        orderUnit(dialogUnit);
                    }
                }
                deactivate(19);
                break;
            case 17:
                if (yes) {
                    if (isAtPeace(hintX)) {
                        captureCity(hintX);
                    } else {
                        makePeace(hintX);
                    }
                }
                break;
            case 18:
                if (yes) {
                    makePeace(hintX);
                }
                break;
            case 21:
                if (yes) {
                    gold -= hintTimer;
                } else {
                    captureCity(hintX);
                }
                break;
            case 22:
                // dialogUnit is the city taken by capturingUnit: kept on yes, razed on no.
                if (yes) {
                    transferCity(dialogUnit, capturingUnit);
                } else {
                    removeUnit(dialogUnit);
                    repaintMap(true);
                }
                break;
        }
        // The pause menu's questions (quit, exit, save) go back to it.
        changeScreen(type == 8 || type == 10 || type == 12 ? 13 : hintY, true, true);
    }

    // The buy price: 3 gold for each point of production still to pay.
    private static int unitCost(GameEntity unit) {
        return 3 * unit.getCurrentHp();
    }

    private static boolean checkTrigger(int id, int condition) {
        // Value handed back when a check throws part way through.
        boolean result = false;
        int targetTeam;
        int targetNation;
        int cost;
        int i;
        int n;
        int m;
        int required;
        int column;
        int param;
        int value;
        int key;
        try {
            switch (condition) {
                case 0:
                    targetTeam = readTriggerParam(1, id, 1);
                    targetNation = readTriggerParam(2, id, 1);
                    return turnPhase == targetTeam && (targetNation == -1 || targetNation == activeNation);
                case 1:
                    cost = readTriggerParam(0, id, 1);
                    return gold >= cost;
                case 2:
                    if (!hasId(11)) {
                        return false;
                    }
                    cost = readTriggerParam(0, id, 1);
                    for (i = 0; i < pendingUnits.size; i++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[i];
                        if (unit.kind == 0 && isPlayerUnit(unit) && unit.getAttribute(1) >= cost) {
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
                    n = readTriggerParam(2, id, 1);
                    m = readTriggerParam(3, id, 1);
                    int total = 0;
                    for (required = 0; required < unitPaths.length; required++) {
                        if (n != -1 && n != required) {
                            continue;
                        }
                        if (unitPaths[required] == null) {
                            continue;
                        }
                        for (column = 0; column < unitPaths[required].length; column++) {
                            if (m != -1 && column != m) {
                                continue;
                            }
                            total += unitPaths[required][column];
                        }
                    }
                    return total >= minResources;
                case 7:
                    return hasId(10) && noUnitMatching(0, readTriggerParam(2, id, 1));
                case 8:
                    if (!hasId(16)) {
                        return false;
                    }
                    n = readTriggerParam(2, id, 1);
                    key = readTriggerParam(8, id, 1);
                    for (cost = 0; cost < finishedWorkTiles.size; cost++) {
                        Tile pos = (Tile) finishedWorkTiles.items[cost];
                        if (pos.city.getAttribute(0) == n && pos.kind == key) {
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
                    param = readTriggerParam(2, id, 1);
                    value = readTriggerParam(0, id, 1);
                    for (key = 0; key < pendingUnits.size; key++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[key];
                        if (unit.kind != 0 || unit.getAttribute(0) != param) {
                            continue;
                        }
                        if (unit.getAttribute(8) > value) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 11:
                case 12:
                case 13:
                    param = readTriggerParam(2, id, 1);
                    value = readTriggerParam(3, id, 1);
                    n = readTriggerParam(11, id, 1);
                    m = readTriggerParam(12, id, 1);
                    Tile cell = getCell(n, m);
                    GameEntity occupant = cell.firstUnit();
                    do {
                        if (occupant != null && occupant.kind == 1 && occupant.state == 0
                                && occupant.getAttribute(0) == param
                                && (value == -1 || occupant.getAttribute(4) == value)) {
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
                    param = readTriggerParam(6, id, 1);
                    for (value = 0; value < pendingUnits.size; value++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[value];
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (unit.kind != 0) {
                            continue;
                        }
                        if (unit.cargo == null) {
                            continue;
                        }
                        if (cost != -1 && unit.cargo.getAttribute(4) != cost) {
                            return false;
                        }
                        if (param != -1 && unit.cargo.getAttribute(34) != param) {
                            return false;
                        }
                        return true;
                    }
                    return false;
                case 17:
                    cost = readTriggerParam(3, id, 1);
                    for (i = 0; i < pendingUnits.size; i++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[i];
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (unit.kind != 0) {
                            continue;
                        }
                        if (unit.cargo == null) {
                            continue;
                        }
                        if (cost != -1 && unit.cargo.getAttribute(4) != cost) {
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
                    param = readTriggerParam(2, id, 1);
                    value = readTriggerParam(3, id, 1);
                    n = readTriggerParam(6, id, 1);
                    if (condition == 27 && selectedUnit.state != 9) {
                        return false;
                    }
                    if (selectedUnit.getAttribute(0) != param) {
                        return false;
                    }
                    if (value == -1 || selectedUnit.getAttribute(4) == value) {
                        if (n == -1 || selectedUnit.getAttribute(34) == n) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                case 20:
                    return hasId(18);
                case 21:
                    for (param = 0; param < pendingUnits.size; param++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[param];
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (!unit.engaged) {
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
                                    && (recordAnim == 0 || recordAnim == 8)
                                    || actionType == 2
                                    && recordAnim == 4
                                    || actionType == 4
                                    && recordAnim == 2
                                    || actionType == 3
                                    && recordAnim == 6) {
                                return true;
                            }
                            return false;
                        case 5:
                        case 6:
                            if (currentScreen == 17) {
                                if ((recordFrame == 6 && actionType == 5)
                                        || (recordFrame == 8 && actionType == 6)) {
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
                                if (recordFrame == 32) {
                                    return true;
                                }
                            }
                            return false;
                        case 10:
                        case 11:
                            param = readTriggerParam(3, id, 1);
                            if (!pendingAction
                                    || cursorX != 21
                                    || cursorY != 26
                                    || param != selectedUnit.getAttribute(4)) {
                                return false;
                            }
                            return pathLength == 1 && actionType == 10
                                    || pathLength == 2 && actionType == 11;
                        case 12:
                        case 13:
                            if (selectedUnit == null) {
                                return false;
                            }
                            value = readTriggerParam(3, id, 1);
                            if (!pendingAction
                                    || cursorX != 21
                                    || value != selectedUnit.getAttribute(4)) {
                                return false;
                            }
                            seekBlock(cursorX, cursorY);
                            return actionType == 12 && cursorY != 26
                                    || actionType == 13 && recordFrame == 24;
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
                    value = readTriggerParam(10, id, 1);
                    return lastMessageValue == value;
                case 24:
                    value = readTriggerParam(3, id, 1);
                    for (n = 0; n < pendingUnits.size; n++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[n];
                        if (unit.kind != 0) {
                            continue;
                        }
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (unit.cargo == null) {
                            continue;
                        }
                        if (unit.cargo.getAttribute(4) != value) {
                            continue;
                        }
                        if (unit.getCargoProgressPercent() <= 30) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 25:
                    for (value = 0; value < pendingUnits.size; value++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[value];
                        if (unit.kind != 0) {
                            continue;
                        }
                        if (!unit.isActive()) {
                            continue;
                        }
                        if (!unit.attacked) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 26:
                    if (currentScreen != 17
                            || pendingScreen == 16
                            || pendingScreen == 7) {
                        return false;
                    }
                    if (selectedUnit.cargo == null) {
                        return false;
                    }
                    return true;
                case 28:
                    return currentScreen == 21;
                case 29:
                    value = readTriggerParam(10, id, 1);
                    return currentScreen == 21 && value == 0;
                case 31:
                    if (!hasId(16)) {
                        return false;
                    }
                    n = readTriggerParam(2, id, 1);
                    for (m = 0; m < finishedWorkTiles.size; m++) {
                        Tile pos = (Tile) finishedWorkTiles.items[m];
                        if (pos.city.getAttribute(0) != n) {
                            continue;
                        }
                        if (pos.status == 1) {
                            return true;
                        }
                    }
                    return false;
                case 33:
                    for (value = 0; value < pendingUnits.size; value++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[value];
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (!unit.isRanged()) {
                            continue;
                        }
                        if (unit.hasAttacked) {
                            return true;
                        }
                    }
                    return false;
                case 34:
                    if (!hasId(22)) {
                        return false;
                    }
                    for (param = 0; param < pendingUnits.size; param++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[param];
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (!unit.isSiege()) {
                            continue;
                        }
                        for (n = 0; n < pendingUnits.size; n++) {
                            GameEntity target = (GameEntity) pendingUnits.items[n];
                            if (isPlayerUnit(target)) {
                                continue;
                            }
                            if (!target.inView) {
                                continue;
                            }
                            if (!areHostile(0, target.getAttribute(0))) {
                                continue;
                            }
                            if (hexDistance(unit, target) > unit.getAttribute(21)) {
                                continue;
                            }
                            return true;
                        }
                    }
                    return false;
                case 35:
                    return hasId(23);
                case 36:
                    for (param = 0; param < pendingUnits.size; param++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[param];
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (unit.hasChanged()) {
                            continue;
                        }
                        if (isHostileClaimed(unit, getCell(unit.col, unit.row))) {
                            return true;
                        }
                    }
                    return false;
                case 37:
                    for (param = 0; param < moveEndTiles.size; param++) {
                        Tile pos = (Tile) moveEndTiles.items[param];
                        if (isPlayerUnit(pos.city)) {
                            continue;
                        }
                        return true;
                    }
                    return false;
                case 38:
                    param = readTriggerParam(17, id, 1);
                    for (value = 0; value < attackedUnits.size; value++) {
                        GameEntity unit = (GameEntity) attackedUnits.items[value];
                        if (!isPlayerUnit(unit)) {
                            continue;
                        }
                        if (unit.kind == param) {
                            return true;
                        }
                    }
                    return false;
                case 39:
                    value = readTriggerParam(8, id, 1);
                    for (n = 0; n < mapHeightCells; n++) {
                        for (m = 0; m < mapWidthCells; m++) {
                            Tile pos = getCell(n, m);
                            if (!isPlayerUnit(pos.city)) {
                                continue;
                            }
                            if (pos.kind != value) {
                                continue;
                            }
                            return true;
                        }
                    }
                    return false;
                case 40:
                    param = readTriggerParam(2, id, 1);
                    value = readTriggerParam(0, id, 1);
                    boolean captured;
                    if (param == -1) {
                        captured = hasId(25);
                    } else {
                        captured = !isAtPeace(param);
                    }
                    return captured == true & value == warDeclarations;
                case 41:
                    value = readTriggerParam(19, id, 1);
                    n = listTop - 17;
                    return currentScreen == 11 && n == value;
                case 42:
                    value = readTriggerParam(2, id, 1);
                    if (value != -1) {
                        return lastPeaceNation == value;
                    }
                    boolean allFlagsProcessed = true;
                    for (n = 0; n < flagBytes.length; n++) {
                        if (flagBytes[n] == 0) {
                            continue;
                        }
                        if (flagBytes[n] == -1) {
                            continue;
                        }
                        allFlagsProcessed &= isAtPeace(flagBytes[n]);
                    }
                    return allFlagsProcessed & lastPeaceNation != -1;
                case 43:
                    param = readTriggerParam(2, id, 1);
                    value = readTriggerParam(0, id, 1);
                    n = 0;
                    for (m = 0; m < pendingUnits.size; m++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[m];
                        if (unit.lastSeen != param) {
                            continue;
                        }
                        n++;
                    }
                    return n >= value;
                case 44:
                    value = readTriggerParam(0, id, 1);
                    param = readTriggerParam(2, id, 1);
                    result = true;
                    for (n = 0; n < pendingUnits.size; n++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[n];
                        if (!unit.isCity()) {
                            continue;
                        }
                        if (unit.getAttribute(0) != param) {
                            continue;
                        }
                        if (unit.getAttribute(1) >= value) {
                            continue;
                        }
                        return false;
                    }
                    return true;
                case 45:
                    param = readTriggerParam(0, id, 1);
                    return scoreTotal >= param;
                case 46:
                    cost = readTriggerParam(0, id, 1);
                    targetNation = readTriggerParam(1, id, 1);
                    return targetNation == turnPhase && scoreTotal < cost;
                case 47:
                    param = readTriggerParam(0, id, 1);
                    return peaceTreaties == param;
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
                    param = readTriggerParam(0, id, 1);
                    value = readTriggerParam(2, id, 1);
                    n = 0;
                    for (cost = 0; cost < pendingUnits.size; cost++) {
                        GameEntity unit = (GameEntity) pendingUnits.items[cost];
                        if (!unit.isCity()) {
                            continue;
                        }
                        if (unit.getAttribute(0) != value) {
                            continue;
                        }
                        n += unit.getAttribute(1);
                    }
                    return param < n;
                default:
                    new StringBuffer().append("There is no input trigger ").append(condition);
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Marks each trigger whose condition holds by setting its condition kind to -1, which no check
     * accepts, so it does not fire again before removeFinishedTriggers drops it.
     */
    private static void runTriggers() {
        for (int i = 0; i < tileData.length; i++) {
            if (tileData[i] != null && checkTrigger(i, tileData[i][0])) {
                tileData[i][0] = -1;
            }
        }
    }

    /**
     * An objective (action 3 with param 16 of 0, as loadMap counts them) is taken off
     * defenseType. Rows are set to null rather than removed, so tileData keeps its length.
     */
    private static void removeFinishedTriggers() {
        for (int i = 0; i < tileData.length; i++) {
            short[] trigger = tileData[i];
            if (trigger != null && trigger[0] == -1) {
                int actionStart = 3 + (trigger[1] << 1);
                if (trigger[actionStart - 1] == 3 && readTriggerParam(16, i, actionStart) == 0) {
                    defenseType--;
                }
                tileData[i] = null;
            }
        }
    }

    private static boolean matchesRequirement(int triggerIndex, int nation, int requiredKind) {
        int requiredUnitTypeId = GameState.readTriggerParam('\u0003', triggerIndex, 1);
        if (requiredKind == 1) {
            int remainingUnits = GameState.readTriggerParam('\u0000', triggerIndex, 1);
            int requiredStatusFlags = GameState.readTriggerParam('\u0006', triggerIndex, 1);
            int unitTeam = GameState.readTriggerParam('\u0002', triggerIndex, 1);
            for (int i = 0; i < pendingUnits.size; ++i) {
                GameEntity unit = (GameEntity) pendingUnits.items[i];
                boolean matchesType = requiredUnitTypeId == -1 || unit.getAttribute(4) == requiredUnitTypeId;
                boolean matchesStatus = requiredStatusFlags == -1 || (requiredStatusFlags == 6 && unit.getAttribute(34) != 0) || unit.getAttribute(34) == requiredStatusFlags;
                if (unit.kind != requiredKind || unit.getAttribute(0) != unitTeam || !matchesType || !matchesStatus) continue;
                --remainingUnits;
            }
            return remainingUnits <= 0;
        }
        for (int i = 0; i < finishedProduction.size; ++i) {
            GameEntity player = (GameEntity) finishedProduction.items[i];
            boolean matchesType = requiredUnitTypeId == -1 || player.getAttribute(4) == requiredUnitTypeId;
            if (player.kind != requiredKind || player.getAttribute(0) != 0 || !matchesType) continue;
            return true;
        }
        return false;
    }

    private static int readTriggerParam(int paramName, int triggerIndex, int listStart)
    {
        try
        {
            // A trigger row holds a pair count followed by (name, value) pairs.
            short[] paramsList = tileData[triggerIndex];
            int paramsCount = paramsList[listStart++];
            for (int i = listStart; i < listStart + (paramsCount << 1); i += 2)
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
            throw new RuntimeException(throwable.toString());
        }
    }


	/**
	 * Checks whether a selectable unit is under the pointer and handles its selection.
	 */
	private static boolean selectTarget() {
		// Nothing is selectable unless updateActor has set inputLocked.
		if (!inputLocked) {
			return false;
		}
		GameEntity unit;
		for (int i = 0; i < pendingUnits.size; i++) {
			unit = (GameEntity) pendingUnits.items[i];
			// Only kind-0 entities that isPlayerUnit accepts and that updateActor marked attacked are
			// candidates.
			if (unit.kind != 0) {
				continue;
			}
			if (isPlayerUnit(unit) && unit.attacked) {
				final int relX = unit.screenX - mapColumns;
				final int relY = unit.screenY - mapRows;
				// The hit area is placed at the entity's position relative to the view origin.
				computeRect(12, 6, hitRect, relX, relY);
				// During a drag, only the unit already pending is tested.
				if (hoverChanged && unit != hoverUnit) {
					continue;
				}
				if (hitTest(hitRect)) {
					// Key 5 on a hit ends the selection and clears both flags; otherwise this unit
					// becomes the pending one and a drag starts.
					if (5 == findPressedKey()) {
						inputLocked = (hoverChanged = false);
						return true;
					} else {
						hoverUnit = unit;
						hoverChanged = true;
						adjustedMode = true;
						return true;
					}
				} else {
					// A miss cancels the drag, but the scan goes on with the next entity.
					hoverChanged = false;
				}
			}
		}
		return false;
	}

	/**
	 */
	private static void updateTargets() {
		// Reruns updateActor for every city that isPlayerUnit accepts; other entities keep their
		// previous attacked value.
		GameEntity unit;
		for (int i = 0; i < pendingUnits.size; i++) {
			unit = (GameEntity) pendingUnits.items[i];
			if (unit.isCity()) {
				if (isPlayerUnit(unit)) {
					updateActor(unit);
				}
			}
		}
	}

	/**
	 * Marks the entity as able to act and updates the inputLocked flag accordingly.
	 */
	public static void updateActor(GameEntity city) {
		final boolean reachable = collectReachable(city, 1, null);
		// attacked needs both something reachable and at least one move left.
		city.attacked = reachable && city.moves > 0;
		inputLocked = inputLocked | city.attacked;
		// gameEndPending accumulates over calls but is forced false whenever activeNation is not
		// 0.
		inputLocked = inputLocked && activeNation == 0;
		return;
	}

	/**
	 * -1 marks a free slot. The value is added only if no free slot is missing and it is not
	 * already present; the duplicate check stops at the first -1.
	 */
	private static final void addQueued(int value) {
		for (int slot = 0; slot < flagBytes.length; slot++) {
			if (flagBytes[slot] == value) {
				return;
			}
			if (flagBytes[slot] != -1) {
				continue;
			}
			flagBytes[slot] = (byte) value;
			// entry 21 is always moved to the front
			if (value == 21) {
				// The swap keeps the displaced front entry in the slot just filled.
				byte front = flagBytes[0];
				flagBytes[0] = (byte) value;
				flagBytes[slot] = front;
			}
			break;
		}
	}

	/**
	 * Round-robin over the entries, wrapping at the array end or at the first free slot. With {3,
	 * 7, -1, ...} and turnOrderSlot 1, the index moves to 2, finds -1, and returns 3 from slot 0.
	 * If slot 0 is free, the result is -1.
	 */
	private static final int nextQueued() {
		turnOrderSlot++;
		if (turnOrderSlot >= flagBytes.length) {
			turnOrderSlot = 0;
		}
		byte entry;
		if ((entry = flagBytes[turnOrderSlot]) == -1) {
			entry = flagBytes[turnOrderSlot = 0];
		}
		return entry;
	}

	private static boolean hasQueued(int value) {
		for (int i = 0; i < flagBytes.length; i++) {
			if (flagBytes[i] == value) {
				return true;
			}
		}
		return false;
	}

	private static void showRandomMessage(int target, boolean flag, boolean isSell, int action) {
		// The message id is the base 1521 for a sale or 1527 otherwise, plus the offset from
		// randomRange(0, 3).
		int messageId = randomRange(0, 3);
		if (isSell) {
			messageId += 1521;
		} else {
			messageId += 1527;
		}
		messageModal = true;
		messageNextReset = isSell;
		showMessage(18, target, messageId, action);
	}

	private static void sendAck(int target, int flag) {
		int messageId = randomRange(0, 3);
		// A flag other than 0 or 1 leaves only the random offset.
		switch (flag) {
			case 0:
				messageId += 1530;
				break;

			case 1:
				messageId += 1533;
				break;
		}
		showMessage(19, target, messageId, 0);
	}

	private static void updateAboutScreen(int phase) {
		switch (phase) {
			case 2:
				// Key 3 pages back, key 4 pages forward, and key 19 leaves the pager.
				if (findPressedKey() == 3) {
					needsRedraw = true;
					if (--currentPage < 0) {
						// With lastPage set, paging back stops at the first page instead of
						// wrapping to the last.
						if (lastPage) {
							currentPage = 0;
						} else {
							currentPage = totalPages - 1;
						}
					}
					return;
				} else if (findPressedKey() == 4) {
					needsRedraw = true;
					if (++currentPage >= totalPages) {
						// With lastPage set, stepping past the last page starts the level and
						// clears lastPage instead of wrapping.
						if (lastPage) {
							startLoading(4, defaultLoadWeights, false);
							currentPage = totalPages - 1;
							lastPage = false;
						} else {
							currentPage = 0;
						}
					}
					return;
				} else if (findPressedKey() == 19) {
					playSfx(10, 1);
					if (lastPage) {
						startLoading(4, defaultLoadWeights, false);
						lastPage = false;
						return;
					} else {
						changeScreen(14, true, true);
						return;
					}
				}
				break;

			case 0:
				infoFont = fonts[0];
				needsRedraw = true;
				StringBuffer text;
				(text = new StringBuffer()).setLength(0);
				// Strings 356 to 368 each form one line; a missing string becomes an empty line.
				for (int i = 356; i < 369; i++) {
					String line;
					if ((line = getString(i)) == null) {
						line = "";
					}
					if (i == 358) {
						line = (new StringBuffer()).append(line).append(" ").append(((MIDlet) GloftCIVI.instance).getAppProperty("MIDlet-Version")).toString();
					}
					text.append((new StringBuffer()).append(line).append("\n").toString());
				}
				int leftover;
				statusText = text.toString();
				// The first entry from wrapText is the line count. Pages are that count divided by
				// linesPerPage, rounded up, at a wrap width of 240 / 2 - 2 = 118.
				totalPages = (pageOffsets = infoFont.wrapText(statusText, 240 / 2 - 2, false))[0] / linesPerPage;
				if ((leftover = pageOffsets[0] % linesPerPage) > 0) {
					totalPages++;
					// A single leftover line whose width entry is 0 gets no page of its own. For
					// example, 13 lines at 6 per page give 2 pages with 1 left over, so 3 pages,
					// or back to 2 if that line is empty.
					if (leftover == 1 && pageOffsets[pageOffsets[0] << 1] == 0) {
						totalPages--;
					}
				}
				currentPage = 0;
				return;

			// free the arrays
			case 1:
				statusText = null;
				pageOffsets = null;
				break;

			case 3:
				// This case draws only while needsRedraw is set and does not clear it.
				if (needsRedraw) {
					objects[31].drawFrame(screenGraphics, 0, 0, 0, 0);
					objects[31].drawFrame(screenGraphics, 5, 0, 0, 0);
					infoFont.drawString(screenGraphics, getString(5), 64, 3 + 3, 3);
					infoFont.drawWrapped(screenGraphics, statusText, pageOffsets, 64, 64, currentPage * linesPerPage, linesPerPage, 3);
					infoFont.drawString(screenGraphics, (new StringBuffer()).append("").append(currentPage + 1).append("/").append(totalPages).toString(), 64, 118, 3);
					objects[0].drawFrame(screenGraphics, 4, 110, 128, 0);
					objects[0].drawFrame(screenGraphics, 51, 76, 113, 0);
					objects[0].drawFrame(screenGraphics, 50, 52, 113, 0);
					return;
				}
				break;
		}
	}

	private static void initSoundTable() {
		// The 16 slots must agree with the hard-coded limit of 16 in playSound.
		soundSlotCount = 16;
		soundData = new byte[16][];
	}

	private static final void resetFlags() {
		int row, flags;
		try {
			row = rowIndex("/10");
			for (int slot = 0; slot < resourceSlots[row].length; slot++) {
				flags = getCellFlags(row, slot);
				if ((flags & 2) != 0) {
					// For each cell in that row with bit 0x2 set, bits 0x4 and 0x2 are cleared and
					// the player is released. Any exception, such as a missing row, silently ends
					// the pass.
					flags = flags & 0xfffffffb;
					setCellFlags(row, slot, flags & 0xfffffffd);
					releaseSound(slot);
				}
			}
		} catch (Exception exception) {
		}
	}

	private static void playSound(int soundId, int volume) {
		if (soundId >= 16) {
			return;
		}
		// When both settings are 1, everything is muted, including id 0.
		if (settings[4] == 1 && settings[3] == 1) {
			return;
		}
		// a playing sound is not interrupted by a later one before its cooldown ends
		if (soundId != 0) {
			if (playingSoundId > -1 && playingSoundId < 16) {
				if (System.currentTimeMillis() - lastSoundTime < soundCooldown[playingSoundId]) {
					// Only ids above 5 wait out the cooldown of the sound last played; ids 0 to 5
					// always cut it off.
					if (soundId > 5) {
						return;
					}
				}
			}
		}
		// The time is taken before playback, so a failed attempt still restarts the window.
		lastSoundTime = System.currentTimeMillis();
		try {
			if (sound != null) {
				if (sound.getState() == 0) {
					sound.stop();
				}
			}
			// There is only one player; stopSound releases it and sets it to null before a new one
			// is built.
			stopSound(playingSoundId);
			byte data[] = soundData[soundId];
			if (soundId < soundSlotCount && soundId >= 0) {
				try {
					InputStream stream = new ByteArrayInputStream(data);
					sound = new Sound(data, 1);
					stream.close();
				} catch (Exception exception) {
				}
			}
			// Failures in building or playing are swallowed, and playingSoundId and soundVolume change only
			// after play returns.
			sound.play(1);
			playingSoundId = soundId;
			soundVolume = volume;
		} catch (Exception e) {
		}
	}

	private static void stopSound(int soundNo) {
		try {
			if (soundNo < 0 || soundNo >= soundSlotCount) {
				return;
			}
			if (sound != null) {
				sound.stop();
				releaseSound(soundNo);
			} else {
				return;
			}
			// These are reset only when a player existed.
			soundVolume = -1;
			playingSoundId = -1;
		} catch (Exception e) {
		}
	}

	private static void releaseSound(int dataId) {
		if (dataId < 0 || dataId >= soundSlotCount) {
			return;
		}
		// Any in-range dataId releases the one shared player.
		if (sound != null) {
			try {
				sound.release();
				sound = null;
			} catch (Exception exception) {
			}
		}
	}

	public static void playSfx(int id, int i) {
		// A value of 1 in settings[3] mutes effects.
		if (settings[3] == 1) {
			return;
		} else {
			playSound(id, 0);
			return;
		}
	}

	public static void playMusic(int i, int j, boolean flag) {
		// This always plays slot 15, whatever the arguments.
		playSound(15, 0);
	}

	private static void playSoundOnce(int soundId, int streamId) {
		// Id 0 plays even when settings[4] is 1.
		if (settings[4] != 1 || soundId == 0) {
			playSound(soundId, 0);
		}
	}

	private static void stopAllSounds() {
		// Once the first in-range call has cleared the player, the remaining calls return early.
		for (int i = 0; i < soundSlotCount; i++) {
			stopSound(i);
		}
	}

	private static void loadLabels() {
		labelLineBreaks = sceneFonts[0].wrapText(getString(currentMenu[columnIndex] + 1), 108, false);
		// Labels use five lines per page, rounded up, and never fewer than one page; 12 lines give
		// 3 pages.
		labelLines = labelLineBreaks[0] / 5;
		final int leftover;
		if ((leftover = labelLineBreaks[0] % 5) < 0) {
			labelLines--;
		} else if (leftover > 0) {
			labelLines++;
		}
		if (labelLines <= 0) {
			labelLines = 1;
		}
		labelLine = 0;
	}

	private static byte readSignedByte() {
		return blockBytes[blockPos++];
	}

	private static int readUByte() {
		return 0xff & blockBytes[blockPos++];
	}

	private static void writeByte(int value) {
		blockBytes[blockPos++] = (byte) value;
	}

	private static void writeBool(boolean value) {
		writeByte(value ? 1 : 0);
	}

	private static boolean readBool() {
		if (readUByte() != 0) {
			return true;
		} else {
			return false;
		}
	}

	// little-endian signed 16-bit value
	private static int readShort() {
		return (short) ((0xff & blockBytes[blockPos++]) | ((0xff & blockBytes[blockPos++]) << 8));
	}

	// little-endian unsigned 16-bit value
	private static int readUShort() {
		return (0xff & blockBytes[blockPos++]) | ((0xff & blockBytes[blockPos++]) << 8);
	}

	private static void writeShort(int value) {
		blockBytes[blockPos++] = (byte) value;
		blockBytes[blockPos++] = (byte) (value >> 8);
	}

	private static void skipBytes(int count) {
		blockPos += count;
	}

	/**
	 * Each type must write the same fields, in the same order and widths, that readState reads for
	 * it, or every later field in the record shifts.
	 */
	private static void writeState(int type) {
		switch (type) {
			case 0:
				writeByte(recordSprite);
				writeShort(recordFrame);
				writeBool(recordVisible);
				writeByte(recordPalette);
				writeByte(recordAnim);
				break;

			case 1:
				writeShort(recordWidth);
				writeShort(recordHeight);
				break;

			case 2:
				break;

			case 3:
				writeByte(recordSprite);
				writeShort(recordTextId);
				writeBool(recordVisible);
				writeBool(useAltPalette);
				writeByte(anchorH);
				writeByte(anchorV);
				writeByte(recordPalette);
				writeByte(recordAltPalette);
				writeByte(halfTileHeight);
				break;

			case 4:
				writeShort(recordWidth);
				writeShort(recordHeight);
				writeByte(recordLineSpacing);
				writeByte(recordSprite);
				writeShort(recordTextId);
				writeBool(recordVisible);
				writeBool(useAltPalette);
				writeByte(anchorH);
				writeByte(anchorV);
				writeByte(recordPalette);
				writeByte(recordAltPalette);
				writeByte(halfTileHeight);
				writeShort(textFirstLine);
				writeShort(textLineCount);
				writeShort(textMaxChars);
				break;

			case 5:
				writeBool(recordVisible);
				writeShort(recordWidth);
				writeShort(recordHeight);
				// The shift is arithmetic, so an alpha of 0x80 or more gives a negative value;
				// writeByte keeps only the low 8 bits, so the stored byte is still right.
				int firstChannel = (0xff000000 & recordColor) >> 24;
				int secondChannel = (0xff0000 & recordColor) >> 16;
				int thirdChannel = (65280 & recordColor) >> 8;
				int fourthChannel = 255 & recordColor;
				writeByte(firstChannel);
				writeByte(secondChannel);
				writeByte(thirdChannel);
				writeByte(fourthChannel);
				writeBool(roundedRect);
				break;

			case 6:
				writeBool(recordVisible);
				writeShort(recordWidth);
				writeShort(recordHeight);
				firstChannel = (0xff000000 & recordColor) >> 24;
				secondChannel = (0xff0000 & recordColor) >> 16;
				thirdChannel = (65280 & recordColor) >> 8;
				fourthChannel = 255 & recordColor;
				writeByte(firstChannel);
				writeByte(secondChannel);
				writeByte(thirdChannel);
				writeByte(fourthChannel);
				int highlightAlpha = (0xff000000 & highlightColor) >> 24;
				int highlightRed = (0xff0000 & highlightColor) >> 16;
				int highlightGreen = (65280 & highlightColor) >> 8;
				int highlightBlue = 255 & highlightColor;
				writeByte(highlightAlpha);
				writeByte(highlightRed);
				writeByte(highlightGreen);
				writeByte(highlightBlue);
				writeByte(boxX != 4 ? 1 : 0);
				writeByte(boxY);
				break;

			case 7:
				writeShort(recordVisible ? 1 : 0);
				writeShort(nestedScene);
				break;

			case 8:
				writeShort(pointX1);
				writeShort(pointY1);
				writeShort(pointX2);
				writeShort(pointY2);
				writeShort(pointX3);
				writeShort(pointY3);
				// Here >> binds before &, so this is the top byte of recordColor, stored as a
				// 16-bit value from 0 to 255.
				firstChannel = 0xff & recordColor >> 24;
				secondChannel = (0xff0000 & recordColor) >> 16;
				thirdChannel = (65280 & recordColor) >> 8;
				fourthChannel = 255 & recordColor;
				writeShort(firstChannel);
				writeShort(secondChannel);
				writeShort(thirdChannel);
				writeShort(fourthChannel);
				writeShort(recordVisible ? 1 : 0);
				break;

			case 9:
				writeShort(pointX1);
				writeShort(pointY1);
				writeShort(pointX2);
				writeShort(pointY2);
				firstChannel = 0xff & recordColor >> 24;
				secondChannel = (0xff0000 & recordColor) >> 16;
				thirdChannel = (65280 & recordColor) >> 8;
				fourthChannel = 255 & recordColor;
				writeShort(firstChannel);
				writeShort(secondChannel);
				writeShort(thirdChannel);
				writeShort(fourthChannel);
				writeShort(recordVisible ? 1 : 0);
				break;

			case 10:
				writeShort(recordWidth);
				writeShort(recordHeight);
				writeBool(clipAtDrawPos);
				break;

			case 11:
				writeBool(scriptRunning);
				break;

			case 12:
				writeByte(recordSprite);
				writeShort(recordFrame);
				writeBool(recordVisible);
				writeByte(recordPalette);
				writeByte(recordAnim);
				writeBool(recordSelectable);
				writeByte(recordAltPalette);
				writeShort(linkTarget);
				writeShort(boxColor);
				writeShort(boxBorder);
				writeBool(useAltPalette);
				break;

			case 13:
				writeShort(recordWidth);
				writeShort(recordHeight);
				firstChannel = (0xff0000 & recordColor) >> 16;
				secondChannel = (65280 & recordColor) >> 8;
				thirdChannel = 255 & recordColor;
				writeByte(firstChannel);
				writeByte(secondChannel);
				writeByte(thirdChannel);
				writeShort(arcStartAngle);
				writeShort(arcSweep);
				writeBool(recordVisible);
				break;
		}
	}

	// reads a record header: type, flags and position relative to the block
	private static void readHeader(int index) {
		// The header holds a signed type byte, a 16-bit flags field, then signed 16-bit X and Y
		// stored relative to the block.
		recordType = readSignedByte();
		recordFlags = readUShort();
		recordIndex = index;
		recordX = readShort();
		recordY = readShort();
		recordX += sceneOriginX;
		recordY += sceneOriginY;
	}

	private static void readState(int type) {
		// recordSelectable is cleared for every record and only type 12 reads it, so it never carries over
		// from the previous record.
		recordSelectable = false;
		switch (type) {
			case 0:
				recordSprite = readUByte();
				recordFrame = readShort();
				recordVisible = readBool();
				recordPalette = readSignedByte();
				recordAnim = readSignedByte();
				break;

			case 1:
				recordWidth = readUShort();
				recordHeight = readUShort();
				break;

			case 2:
				break;

			case 3:
				recordSprite = readUByte();
				recordTextId = readShort();
				recordVisible = readBool();
				useAltPalette = readBool();
				anchorH = readUByte();
				anchorV = readUByte();
				recordPalette = readSignedByte();
				recordAltPalette = readSignedByte();
				halfTileHeight = readSignedByte();
				break;

			case 4:
				recordWidth = readUShort();
				recordHeight = readUShort();
				recordLineSpacing = readSignedByte();
				recordSprite = readUByte();
				recordTextId = readShort();
				recordVisible = readBool();
				useAltPalette = readBool();
				anchorH = readUByte();
				anchorV = readUByte();
				recordPalette = readSignedByte();
				recordAltPalette = readSignedByte();
				halfTileHeight = readSignedByte();
				textFirstLine = readShort();
				textLineCount = readShort();
				textMaxChars = readShort();
				break;

			case 5:
				recordVisible = readBool();
				recordWidth = readUShort();
				recordHeight = readUShort();
				recordColor = (readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte();
				roundedRect = readBool();
				break;

			case 6:
				recordVisible = readBool();
				recordWidth = readUShort();
				recordHeight = readUShort();
				recordColor = (readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte();
				highlightColor = (readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte();
				// A nonzero byte gives 16 and zero gives 4; writeState writes 1 for anything but
				// 4.
				boxX = readUByte() != 0 ? 16 : 4;
				boxY = readUByte();
				break;

			case 7:
				recordVisible = readUShort() == 1;
				nestedScene = readUShort();
				break;

			case 8:
				pointX1 = readUShort();
				pointY1 = readUShort();
				pointX2 = readUShort();
				pointY2 = readUShort();
				pointX3 = readUShort();
				pointY3 = readUShort();
				// Each channel here takes a 16-bit slot, so the color uses 8 bytes instead of 4.
				recordColor = (readUShort() << 24) | (readUShort() << 16) | (readUShort() << 8) | readUShort();
				recordVisible = readUShort() == 1;
				break;

			case 9:
				pointX1 = readUShort();
				pointY1 = readUShort();
				pointX2 = readUShort();
				pointY2 = readUShort();
				recordColor = (readUShort() << 24) | (readUShort() << 16) | (readUShort() << 8) | readUShort();
				recordVisible = readUShort() == 1;
				break;

			case 10:
				recordWidth = readUShort();
				recordHeight = readUShort();
				clipAtDrawPos = readBool();
				break;

			case 11:
				scriptRunning = readBool();
				break;

			case 12:
				recordSprite = readUByte();
				recordFrame = readShort();
				recordVisible = readBool();
				// Unlike type 0, this count is read unsigned (0 to 255); writeByte stores the low
				// 8 bits, so both forms round-trip.
				recordPalette = readUByte();
				recordAnim = readSignedByte();
				recordSelectable = readBool();
				recordAltPalette = readSignedByte();
				linkTarget = readShort();
				boxColor = readShort();
				boxBorder = readShort();
				useAltPalette = readBool();
				break;

			case 13:
				recordWidth = readUShort();
				recordHeight = readUShort();
				// Only red, green and blue are stored, so the loaded color always has an alpha
				// byte of 0.
				recordColor = (readUByte() << 16) | (readUByte() << 8) | readUByte();
				arcStartAngle = readShort();
				arcSweep = readShort();
				recordVisible = readBool();
				break;
		}
	}

	private static int seekScene(int sceneId)
	{
		sceneIndex = sceneId;
		blockBytes = frameData[sceneId];
		blockPos = 0;
		// Offsets are stored as x, y pairs; block 3 uses entries 6 and 7.
		sceneOriginX = sceneOrigins[sceneId << 1];
		sceneOriginY = sceneOrigins[(sceneId << 1) + 1];
		return blockBytes.length;
	}

	public static void seekBlock(int blockIdx, int recIdx)
	{
		int savedPos = blockPos;
		// Loading resets blockPos to 0. With a negative recIdx the method returns before restoring
		// it, so blockPos stays 0.
		seekScene(blockIdx);
		if (recIdx < 0) {
			return;
		}
		// The record's values land in the shared static fields; callers change one and call
		// writeBlockState to keep it.
		blockPos = frameOffsets[blockIdx][recIdx];
		readHeader(recIdx);
		readState(recordType);
		blockPos = savedPos;
	}

	// writes the current record values back into the block
	public static void writeBlockState(int blockIdx, int recIdx)
	{
		int pos = blockPos;
		seekScene(blockIdx);
		blockPos = frameOffsets[blockIdx][recIdx];
		recordType = readSignedByte();
		recordFlags = readUShort();
		recordIndex = recIdx;
		// These skips net to zero, leaving blockPos on the stored X right after the flags.
		skipBytes(2);
		skipBytes(2);
		skipBytes(-4);
		// Coordinates are stored relative to the block, so a later readHeader returns the same
		// absolute position.
		writeShort(recordX - sceneOriginX);
		writeShort(recordY - sceneOriginY);
		writeState(recordType);
		// Only blockPos is restored; blockIndex, blockBytes and the offsets now belong to
		// blockIdx.
		blockPos = pos;
	}

	private static boolean findLinkIndex(int blockIdx, int recIdx)
	{
		seekBlock(blockIdx, recIdx);
		if (linkTarget == -1) {
			return false;
		}
		int savedPos = blockPos;
		int targetVal = linkTarget;
		int linkIndex = -1;
		int linkCount = storedRecordFlags[blockIdx].length;

		for (int i = 0; i < linkCount; i++) {
			if (storedRecordFlags[blockIdx][i] == targetVal) {
				linkIndex = i;
				break;
			}
		}

		seekBlock(blockIdx, linkIndex);
		blockPos = savedPos;
		return false;
	}

	private static void setRecordAltPalette(int blockIdx, int recIdx, boolean selected)
	{
		seekBlock(blockIdx, recIdx);
		useAltPalette = selected;
		writeBlockState(blockIdx, recIdx);
	}

	private static void setEndTurnAnimation(int blockIdx, int recIdx, int animation) {
		// This always edits record 0 of block 41. releaseSlot runs only when the value changes,
		// and before the new value is stored.
		seekBlock(41, 0);
		if (recordAnim != animation) {
			releaseSlot(41);
		}
		recordAnim = animation;
		writeBlockState(41, 0);
	}

	public static void setRecordVisible(int blockIdx, int recIdx, boolean visible) {
		seekBlock(blockIdx, recIdx);
		recordVisible = visible;
		writeBlockState(blockIdx, recIdx);
	}

	private static void setRecordY(int blockIdx, int recIdx, int y) {
		seekBlock(blockIdx, recIdx);
		// recordY is absolute; writeBlockState subtracts the block's Y offset when storing it.
		recordY = y;
		writeBlockState(blockIdx, recIdx);
	}

	public static void setRecordFrame(int blockIdx, int recIdx, int frame) {
		seekBlock(blockIdx, recIdx);
		recordFrame = frame;
		writeBlockState(blockIdx, recIdx);
	}

	private static void setRecordSelectable(int blockIdx, int recIdx, boolean selectable) {
		seekBlock(blockIdx, recIdx);
		// recordSelectable is written back only by type-12 records.
		recordSelectable = true;
		writeBlockState(blockIdx, recIdx);
	}

	private static void setRecordStringId(int blockIdx, int recIdx, int stringId) {
		seekBlock(blockIdx, recIdx);
		recordTextId = stringId;
		// Any name set by setLabel for this record is dropped along with the new value.
		recordLabels[blockIdx][recIdx] = null;
		writeBlockState(blockIdx, recIdx);
	}

	public static void setLabel(int blockIdx, int recIdx, String text) {
		recordLabels[blockIdx][recIdx] = text;
	}


    public static void renderScene(Graphics dest, int sceneId, int dx, int dy) {
        sceneClipX = dest.getClipX();
        sceneClipY = dest.getClipY();
        sceneClipWidth = dest.getClipWidth();
        sceneClipHeight = dest.getClipHeight();
        bufferClipX = bufferGraphics.getClipX();
        bufferClipY = bufferGraphics.getClipY();
        bufferClipWidth = bufferGraphics.getClipWidth();
        bufferClipHeight = bufferGraphics.getClipHeight();
        // First pass: claims one of the 11 animation slots for each sprite record (modes 0 and 12)
        // that has an animation. It runs only when the scene owns no slot yet. If all slots are
        // taken the record gets none.
        if (!hasSlot(sceneId)) {
            if (!hasSlot(sceneId)) {
                int count = seekScene(sceneId);
                int idx = 0;
                while (blockPos < count) {
                    readHeader(idx);
                    if (recordType == 0 || recordType == 12) {
                        readState(recordType);
                        if (recordAnim != -1) {
                            int slot = -1;
                            for (int i = 0; i < 11; i++) {
                                if (animSlotKeys[i] == -1) {
                                    slot = i;
                                    break;
                                }
                            }
                            if (slot != -1) {
                                // slot key: scene id in the high half, record index in the low half
                                animSlotKeys[slot] = sceneId << 16 | recordIndex;
                                Animator animation = iconAnimators[slot];
                                animation.setSprite(sceneSprites[recordSprite]);
                                animation.play(recordAnim, -1);
                            }
                        }
                    } else {
                        skipBytes(recordSizes[recordType]);
                    }
                    idx++;
                }
            }
        }
        // Second pass draws. screenGraphics points at dest for each record and is put back after the
        // loop. With a null dest every record is skipped by its opcode size, so the reader stays
        // aligned.
        Graphics savedTarget = screenGraphics;
        int count = seekScene(sceneId);
        int idx = 0;

        while (blockPos < count) {
            readHeader(idx);
            int x = dx + recordX;
            int y = dy + recordY;
            screenGraphics = dest;

            if (dest != null) {
                readState(recordType);

                switch (recordType) {
                    case 0:
                        if (recordVisible) {
                            if (recordPalette >= 0) {
                                sceneSprites[recordSprite].setPalette(recordPalette);
                            }
                            sceneSprites[recordSprite].setTransform(-1);

                            if (recordAnim >= 0) {
                                int slot = findSlot(sceneId, recordIndex);
                                Animator animation = iconAnimators[slot];
                                animation.setPosition(x, y);
                                animation.draw();
                            } else {
                                sceneSprites[recordSprite].drawFrame(screenGraphics, recordFrame, x, y, 0);
                            }
                        }
                        break;

                    case 3:
                        if (recordVisible) {
                            String text = stringAt(sceneId, recordIndex);
                            if (text != null) {
                                sceneFonts[0].setPalette(useAltPalette ? recordAltPalette : recordPalette);
                                sceneFonts[0].drawString(screenGraphics, text, x, y, anchorH | anchorV);
                            }
                        }
                        break;

                    case 4:
                        if (recordVisible) {
                            String text = stringAt(sceneId, recordIndex);
                            if (text != null) {
                                if (recordLineSpacing >= 0) {
                                    sceneFonts[0].setLineSpacing(recordLineSpacing);
                                } else {
                                    sceneFonts[0].resetLineSpacing();
                                }
                                sceneFonts[0].setPalette(useAltPalette ? recordAltPalette : recordPalette);
                                short[] widths = sceneFonts[0].wrapText(text, recordWidth, false);

                                // anchorH and anchorV are Graphics anchor bits, and recordWidth and
                                // recordHeight act as the box width and height. RIGHT (8) moves x to
                                // the right edge, and HCENTER (1) moves it to the middle. BOTTOM
                                // (32) and VCENTER (2) do the same for y.
                                if ((anchorH & 8) != 0) {
                                    x += recordWidth;
                                } else if ((anchorH & 1) != 0) {
                                    x += recordWidth >> 1;
                                }

                                if ((anchorV & 32) != 0) {
                                    y += recordHeight;
                                } else if ((anchorV & 2) != 0) {
                                    y += recordHeight >> 1;
                                }

                                sceneFonts[0].drawWrappedText(screenGraphics, text, widths, x - 2, y, textFirstLine, textLineCount, anchorH | anchorV, textMaxChars);
                            }
                        }
                        break;

                    case 5:
                        if (recordVisible) {
                            // The arithmetic shift gives -1 only when the top byte is 0xFF, so
                            // only fully opaque colours take the plain path. For example,
                            // 0xFF336699 >> 24 is -1, while 0x80336699 >> 24 is -128 and goes to
                            // the alpha fill.
                            if ((recordColor >> 24) == -1) {
                                screenGraphics.setColor(recordColor);
                                if (roundedRect) {
                                    screenGraphics.fillRoundRect(x, y, recordWidth - 1, recordHeight - 1, 10, 10);
                                } else {
                                    fillCurrentRect(x, y, recordWidth, recordHeight);
                                }
                            } else {
                                fillPalette(recordColor);
                                fillClippedPattern(dest, x, y, recordWidth, recordHeight);
                            }
                        }
                        break;

                    case 6:
                        if (recordVisible) {
                            fillCurrentRect(x, y, recordWidth, recordHeight);
                        }
                        break;

                    // Renders a nested scene at this record's position. The nested call moves the
                    // shared reader, so the outer scene is sought again and its position restored
                    // afterwards. The back buffer is flagged absent during the nested call, and
                    // its own clip save and restore uses this same record's values.
                    case 7:
                        if (recordVisible && nestedScene != -1) {
                            int savedBlockIndex = sceneIndex;
                            int savedBlockPos = blockPos;
                            boolean hadBackBuffer = hasBackBuffer;
                            hasBackBuffer = false;
                            renderScene(screenGraphics, nestedScene, x, y);
                            hasBackBuffer = hadBackBuffer;
                            seekScene(savedBlockIndex);
                            blockPos = savedBlockPos;
                        }
                        break;

                    case 8:
                        if (recordVisible) {
                            // Polygon points are offset by sceneOriginX and sceneOriginY, not by the record
                            // position.
                            int px = sceneOriginX + dx;
                            int py = sceneOriginY + dy;
                            screenGraphics.setColor(recordColor);
                            fillTriangle(screenGraphics,
                                    pointX1 + px, pointY1 + py,
                                    pointX2 + px, pointY2 + py,
                                    pointX3 + px, pointY3 + py);
                        }
                        break;

                    case 9:
                        if (recordVisible) {
                            int px = sceneOriginX + dx;
                            int py = sceneOriginY + dy;
                            screenGraphics.setColor(recordColor);
                            drawLine(screenGraphics,
                                    pointX1 + px, pointY1 + py,
                                    pointX2 + px, pointY2 + py);
                        }
                        break;

                    case 10:
                        // A relative clip ignores dx and dy and is measured from the record origin
                        // minus the offset.
                        if (clipAtDrawPos) {
                            setClipRect(x, y, recordWidth, recordHeight);
                        } else {
                            setClipRect(recordX - sceneOriginX, recordY - sceneOriginY, recordWidth, recordHeight);
                        }
                        break;

                    case 12:
                        if (recordVisible) {
                            if (recordPalette >= 0) {
                                sceneSprites[recordSprite].setPalette(useAltPalette ? recordAltPalette : recordPalette);
                            }
                            sceneSprites[recordSprite].setTransform(-1);

                            if (recordAnim >= 0) {
                                int slot = findSlot(sceneId, recordIndex);
                                Animator animation = iconAnimators[slot];
                                animation.setPosition(x, y);
                                animation.draw();
                            } else {
                                sceneSprites[recordSprite].drawFrame(screenGraphics, recordFrame, x, y, 0);
                            }

                            // The bounds go into scratchInts only for frames with boxes. The frame
                            // getters in the other branch leave nothing stored.
                            if (sceneSprites[recordSprite].getCollisionBoxCount(recordFrame) > 0) {
                                sceneSprites[recordSprite].getFrameRect(scratchInts, recordFrame, 0, 0, 0);
                            } else {
                                sceneSprites[recordSprite].getOffsetX(recordFrame);
                                sceneSprites[recordSprite].getOffsetY(recordFrame);
                                sceneSprites[recordSprite].getFrameWidth(recordFrame);
                                sceneSprites[recordSprite].getFrameHeight(recordFrame);
                            }
                            findLinkIndex(sceneId, idx);
                        }
                        break;

                    case 13:
                        if (recordVisible) {
                            screenGraphics.setColor(recordColor);
                            fillArc(screenGraphics, x, y, recordWidth, recordHeight, arcStartAngle, arcSweep);
                        }
                        break;

                    default:
                        break;
                }
            } else {
                skipBytes(recordSizes[recordType]);
            }

            idx++;
        }

        screenGraphics = savedTarget;

        // Both clips were saved on entry, because clip records and nested scenes change them.
        dest.setClip(sceneClipX, sceneClipY, sceneClipWidth, sceneClipHeight);
        bufferGraphics.setClip(bufferClipX, bufferClipY, bufferClipWidth, bufferClipHeight);
    }

    /**
     * Text is fetched once by recordTextId and cached per record. If recordTextId is -1 the entry stays null
     * and nothing is drawn.
     */
    private static String stringAt(int sceneId, int idx) {
        String text = recordLabels[sceneId][idx];
        if (text == null && recordTextId != -1) {
            text = getString(recordTextId);
            recordLabels[sceneId][idx] = text;
        }
        return text;
    }

    /**
     * Returns -1 when animSlotKeys is null or the scene and record pair owns no slot. The key packs
     * the scene id into the high 16 bits, so 3 and 5 give 0x30005.
     */
    private static final int findSlot(int sceneId, int idx) {
        int value = sceneId << 16 | idx;
        if (animSlotKeys != null) {
            for (int slot = 0; slot < 11; slot++) {
                if (animSlotKeys[slot] == value) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /**
     * The mask keeps the result unsigned, so a free slot holding -1 yields 65535, not -1. Scene id
     * 65535 therefore also matches every free slot.
     */
    private static final int getSlotId(int packed) {
        return (packed >> 16) & 0xFFFF;
    }

    /**
     * Frees every slot owned by the scene and detaches its animation and sprite.
     */
    private static void releaseSlot(int sceneId) {
        if (animSlotKeys == null) {
            return;
        }

        for (int slot = 0; slot < 11; slot++) {
            if (getSlotId(animSlotKeys[slot]) == sceneId) {
                animSlotKeys[slot] = -1;
                iconAnimators[slot].play(-1, 1);
                iconAnimators[slot].setSprite(null);
            }
        }
    }

    private static boolean hasSlot(int sceneId) {
        for (int slot = 0; slot < 11; slot++) {
            if (getSlotId(animSlotKeys[slot]) == sceneId) {
                return true;
            }
        }
        return false;
    }

    private static void setBackBuffer(Image image) {
        hasBackBuffer = image != null;
        bufferGraphics = hasBackBuffer ? image.getGraphics() : null;
    }

    /**
     * Visited only while textBuffer holds 0 for the scene. The index of the first flagged mode 11
     * record is stored and then negated by toggleFlag. An index of 0 stays 0, so that scene is
     * scanned again next time. Afterwards every scene linked by a mode 7 record is applied in
     * turn.
     */
    private static void applyScene(int sceneId) {
        new StringBuffer().append("nSceneID = ").append(sceneId);
        if (textBuffer[sceneId] == 0) {
            int count = seekScene(sceneId);
            int idx = 0;

            while (blockPos < count) {
                readHeader(idx);
                if (recordType == 11) {
                    readState(11);
                    if (scriptRunning) {
                        textBuffer[sceneIndex] = (byte) idx;
                        toggleFlag(sceneIndex, true);
                        break;
                    }
                } else {
                    skipBytes(recordSizes[recordType]);
                }
                idx++;
            }
        }

        byte[] linked = collectBytes(sceneId);
        for (int i = 0; i < linked.length; i++) {
            // Link bytes are unsigned scene ids from 0 to 255.
            applyScene(0xFF & linked[i]);
        }
    }

    private static void toggleFlag(int index, boolean ignored) {
        if (textBuffer[index] > 0) {
            textBuffer[index] = (byte) (-textBuffer[index]);
        }
    }

    private static byte[] collectBytes(int sceneId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int count = seekScene(sceneId);
        int idx = 0;

        while (blockPos < count) {
            readHeader(idx);
            if (recordType == 7) {
                readState(7);
                // write keeps only the low 8 bits, so a nestedScene of -1 is stored as 255.
                stream.write(nestedScene);
            } else {
                skipBytes(recordSizes[recordType]);
            }
            idx++;
        }

        return stream.toByteArray();
    }

    /**
     * A second call while the loop is running returns here, so only one frame thread is started.
     */
    protected final void startLoop() {
        if (lastCommand >= 0) {
            return;
        }

        screenWidth = 128;
        screenHeight = 128;
        inputBuffer = new byte[keyCount];
        outputBuffer = new byte[keyCount];

        long now = System.currentTimeMillis();
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }

        lastCommand = 0;
        new Thread(this).start();
    }

    protected static void pauseGame() {
        if (!gameStopped) {
            gameStopped = true;
            Animator.pauseAll();
        }
    }

    protected final void resumeGame() {
        if (gameStopped) {
            // Timing baselines are reset so that the first frame after a pause does not count the
            // pause as elapsed time. Keys held during the pause are cleared.
            prevFrameMillis = System.currentTimeMillis();
            frameStartMillis = prevFrameMillis;
            lastFrameTime = prevFrameMillis;
            gameStopped = false;
            setCurrentDisplay();
            hasQueuedInput = true;
            if (!running) {
                repaint();
            }
            clearKeyState();
        }
    }

    public final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    private void setCurrentDisplay() {
        // Setting the canvas that is already shown again would hide it first on some hosts.
        if (display == null || display.getCurrent() == this) {
            return;
        }
        display.setCurrent(this);
    }

    protected static final void stopLoop() {
        lastCommand = -1;
    }

    public final void run() {
        try {
            setCurrentDisplay();
            running = false;

            while (lastCommand >= 0) {
                if (!gameStopped) {
                    repaint();
                    serviceRepaints();
                    hasQueuedInput = false;

                    long now = System.currentTimeMillis();
                    // Taking the minimum stops a clock that goes backwards from stretching the
                    // wait. The loop yields until frameDelayMillis has passed since the last
                    // frame.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    while (now - lastFrameTime < frameDelayMillis) {
                        Thread.yield();
                        now = System.currentTimeMillis();
                        lastFrameTime = Math.min(lastFrameTime, now);
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
            lastCommand = -1;
        }

        inputBuffer = null;
        outputBuffer = null;
        resourceBlocks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // Guards against a paint overlapping itself and against painting while stopped.
        if (gameStopped || running) {
            return;
        }

        running = true;

        // outputBuffer counts frames a key has been held, capped at 126. It turns negative on release
        // and is zeroed on the next frame. inputBuffer is the per-frame snapshot the query methods
        // read. Keys 18 and up are negated right after their first count, so each press reports
        // for one frame only.
        for (int k = 0; k < keyCount; k++) {
            inputBuffer[k] = outputBuffer[k];

            if (outputBuffer[k] != 0) {
                if (outputBuffer[k] < 0) {
                    outputBuffer[k] = 0;
                } else if (outputBuffer[k] < 126) {
                    outputBuffer[k] = (byte) (outputBuffer[k] + 1);
                    if (k >= 18) {
                        outputBuffer[k] = (byte) (-outputBuffer[k]);
                    }
                }
            }
        }

        // While shakeTimer is positive, input is discarded every frame. Integer.MAX_VALUE holds it
        // without counting down.
        if (shakeTimer > 0) {
            if (shakeTimer != Integer.MAX_VALUE) {
                shakeTimer -= frameDelay;
            }
            clearKeyState();
        }

        frameStartMillis = System.currentTimeMillis();
        frameDelay = (int) (frameStartMillis - prevFrameMillis);
        // frameDelay is clamped to 0..1000 ms, so a clock jump or a long stall gives at most one
        // second of animation time.
        if (frameDelay < 0) {
            frameDelay = 0;
        }
        if (frameDelay > 1000) {
            frameDelay = 1000;
        }

        prevFrameMillis = frameStartMillis;
        animTick += frameDelay;
        frameCount++;

        try {
            defaultGraphics = g;
            screenGraphics = g;

            // DirectGraphics is fetched again only when the Graphics object changes.
            if (directGraphics == null || directTarget != screenGraphics) {
                directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                directTarget = screenGraphics;
            }

            updateLogic();
        } catch (Exception e) {
            lastCommand = -1;
        }

        running = false;
    }

    protected final void keyPressed(int keyCode) {
        byte keyIndex = mapKey(keyCode);
        if (outputBuffer == null) {
            return;
        }

        // Repeats from a key still held are ignored, so the count keeps running.
        if (outputBuffer[keyIndex] > 0) {
            return;
        }

        // A release not yet seen by paint is dropped here, so a quick re-press starts again at 1
        // and counts as a new press.
        if (outputBuffer[keyIndex] < 0) {
            outputBuffer[keyIndex] = 0;
        }

        if (outputBuffer[keyIndex] < 126) {
            outputBuffer[keyIndex] = (byte) (outputBuffer[keyIndex] + 1);
        }
    }

    protected final void keyReleased(int keyCode) {
        byte keyIndex = mapKey(keyCode);
        if (outputBuffer == null) {
            return;
        }

        if (outputBuffer[keyIndex] > 0) {
            outputBuffer[keyIndex] = (byte) (-outputBuffer[keyIndex]);
        }
    }

    /**
     * Negative key codes are folded to positive. A code in neither map gives index 0, so slot 0
     * collects every unmapped key.
     */
    private static byte mapKey(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        Integer key = new Integer(keyCode);
        if (keyCodeMap == null) {
            return 0;
        }

        Integer value = (Integer) keyCodeMap.get(key);
        if (value != null) {
            return value.byteValue();
        }

        value = (Integer) keyNameMap.get(key);
        return value == null ? 0 : value.byteValue();
    }

    private static void clearKeyState() {
        if (inputBuffer == null || outputBuffer == null) {
            return;
        }

        for (int k = 0; k < keyCount; k++) {
            inputBuffer[k] = 0;
            outputBuffer[k] = 0;
        }
    }

    private static boolean isKeyDown(int key) {
        return inputBuffer[key] > 0;
    }

    /**
     * Scans from the highest index down, so the highest key pressed this frame wins.
     */
    private static int findPressedKey() {
        for (int k = keyCount; --k >= 0;) {
            if (inputBuffer[k] == 1) {
                return k;
            }
        }
        return -1;
    }

    /**
     * True only on the first frame of a press.
     */
    private static boolean isKeyPressed(int key) {
        return inputBuffer[key] == 1;
    }

    /**
     * For max greater than min the result lies in min..max-1. For example, 3 and 7 give value % 4,
     * so 3..6. Equal bounds return max.
     */
    static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }

        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        value %= max - min;

        return min + value;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping.
     */
    static final boolean rectsOverlap(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        if (ax1 < bx0) {
            return false;
        }
        if (ax0 > bx1) {
            return false;
        }
        if (ay1 < by0) {
            return false;
        }
        if (ay0 > by1) {
            return false;
        }
        return true;
    }

    /**
     * bounds holds {minX, minY, maxX, maxY} and must already be filled before it is expanded.
     */
    static final void expandBounds(int[] bounds, int x0, int y0, int x1, int y1) {
        if (bounds[0] > x0) {
            bounds[0] = x0;
        }
        if (bounds[1] > y0) {
            bounds[1] = y0;
        }
        if (bounds[2] < x1) {
            bounds[2] = x1;
        }
        if (bounds[3] < y1) {
            bounds[3] = y1;
        }
    }

    static final int absInt(int a) {
        return Math.abs(a);
    }

    static final int maxInt(int a, int b) {
        return Math.max(a, b);
    }

    static final int minInt(int a, int b) {
        return Math.min(a, b);
    }

    /**
     * The block size is the gap to the next start offset, or to blockEnd for the last block, and
     * size + 1 values are read.
     */
    private static void loadBlock() {
        int size;
        if (blockIndex == blockCount - 1) {
            size = blockEnd - blockStarts[blockIndex];
        } else {
            size = blockStarts[blockIndex + 1] - blockStarts[blockIndex];
        }
        entryOffsets = new int[size + 1];
        // each value is stored as four little-endian bytes
        for (int idx = 0; idx < size + 1; idx++) {
            // For example, the bytes 01 02 00 00 give 0x0201, which is 513.
            entryOffsets[idx] = (readStreamByte() & 0xFF)
                    | ((readStreamByte() & 0xFF) << 8)
                    | ((readStreamByte() & 0xFF) << 16)
                    | ((readStreamByte() & 0xFF) << 24);
        }
    }

    private static void openArchive(String path) {
        sceneSource = 1;
        String target = null;

        if (path != null) {
            target = path;
        }

        // The stream is reopened only when the path differs. A null path always reopens it.
        if (basePath == null || target == null || target.compareTo(basePath) != 0) {
            closeArchive();
            basePath = target;
            sceneBuffer = null;
            scenePos = 0;
            resourceStream = openResource(basePath);
            // The header holds blockEnd, blockCount and one start offset per block, each an
            // unsigned short stored in a short. Values above 32767 become negative.
            blockEnd = (short) readUnsignedShort();
            blockCount = (short) readUnsignedShort();
            blockStarts = new short[blockCount];
            for (int i = 0; i < blockCount; i++) {
                blockStarts[i] = (short) readUnsignedShort();
            }
            blockIndex = 0;
            loadBlock();
        }
    }

    private static InputStream openResource(String name) {
        InputStream stream = null;

        // Source 3 reads from the in-memory buffer at scenePos, source 2 yields null, and source 1
        // loads a class resource.
        if (sceneSource == 3) {
            stream = new ByteArrayInputStream(sceneBuffer, scenePos, sceneBuffer.length - scenePos);
        } else if (sceneSource == 2) {
        } else if (sceneSource == 1) {
            // The name resolves relative to the String class, so only a path starting with "/"
            // reaches the jar root.
            stream = "".getClass().getResourceAsStream(name);
        }

        return stream;
    }

    private static void closeArchive() {
        closeStream();
        // Only an in-memory source owns sceneBuffer, so only that buffer is dropped.
        if (sceneSource == 3) {
            sceneBuffer = null;
        }
        System.gc();
    }

    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }
        // streamPos is reset even when no stream was open.
        streamPos = 0;
    }


    /**
     * Pointer input is ignored.
     */
    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Opens whichever resource part holds entry offset and positions the stream at its data,
     * returning the data length. Parts start at ascending blockStarts, and offset must be at least
     * blockStarts[0]. Example: blockStarts {0, 40}, offset 45 gives part 1 and index 5; with
     * entryOffsets[5]=100 and [6]=130 the entry is 30 bytes, so 29 is returned after its flag byte.
     */
    private static int seekToBlock(int offset) {
        int block;
        for (block = blockCount - 1; block >= 0 && blockStarts[block] > offset; --block) ;
        if (blockIndex != block) {
            String path;
            blockIndex = block;
            closeArchive();
            if (blockIndex == 0) {
                // Part 0 is opened through openArchive with basePath cleared beforehand; parts above
                // 0 are named basePath + "." + index.
                path = basePath;
                basePath = null;
                openArchive(path);
            } else {
                resourceStream = openResource(basePath + "." + blockIndex);
                loadBlock();
            }
        } else if (resourceStream == null) {
            String path;
            if (blockIndex == 0) {
                path = basePath;
                basePath = null;
                openArchive(path);
            } else {
                resourceStream = openResource(basePath + "." + blockIndex);
            }
        }

        int dataOffset = offset - blockStarts[blockIndex];
        int start = entryOffsets[dataOffset];
        int length = entryOffsets[dataOffset + 1] - entryOffsets[dataOffset];
        // The stream only reads forward, so reaching an earlier position means reopening the part
        // and skipping from 0. A later position skips just the difference.
        if (streamPos != start) {
            int skip = start;
            if (streamPos > start) {
                closeStream();
                if (blockIndex == 0) {
                    resourceStream = openResource(basePath);
                } else {
                    resourceStream = openResource(basePath + "." + blockIndex);
                }
            } else {
                skip -= streamPos;
            }
            skipStreamBytes(skip);
        }

        compressed = false;

        // The first byte of a non-empty entry is its flag byte; it goes to currentFlags and is
        // left out of the returned length.
        if (length > 0) {
            currentFlags = readStreamByte() & 255;
            --length;
        }

        return length;
    }

    private static byte[] readRecordBytes(int offset) {
        int length;
        byte[] data;
        length = seekToBlock(offset);
        data = new byte[length];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Type 3 streams skip directly; the others are read through a 256-byte scratch buffer. Both
     * keep streamPos at the new position.
     */
    private static void skipStreamBytes(int count) {
        if (count == 0) return;
        if (sceneSource == 3) {
            streamPos += count;
            try {
                while (count > 0) {
                    count -= resourceStream.skip(count);
                }
            } catch (Exception e) {
            }
        } else {
            if (skipBuffer == null) skipBuffer = new byte[256];
            while (count > 256) {
                readFully(skipBuffer, 0, 256);
                count -= 256;
            }
            if (count > 0) {
                readFully(skipBuffer, 0, count);
            }
        }
    }

    /**
     * Returns -1 at end of stream and 0 if the read throws, but the position counter advances by
     * one either way.
     */
    private static int readStreamByte() {
        int b = 0;
        try {
            b = resourceStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return b;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUnsignedShort() {
        return (readStreamByte() & 0xFF) | ((readStreamByte() & 0xFF) << 8);
    }

    /**
     * streamPos advances by the requested length however many bytes the stream returned.
     */
    private static int readFully(byte[] buffer, int offset, int length) {
        int remaining = length;
        int pos = 0;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        streamPos += length;
        return length;
    }

    /**
     * readValue reads the stream directly rather than through readStreamByte, so its byte count is
     * gathered in bytesRead and added to streamPos afterwards.
     */
    private static Object readObject(int offset) {
        seekToBlock(offset);
        bytesRead = 0;
        Object data = readValue(resourceStream);
        streamPos += bytesRead;
        return data;
    }

    /**
     * Passing null restores the default target.
     */
    private static void setGraphics(Graphics gfx) {
        if (gfx == null) {
            screenGraphics = defaultGraphics;
        } else {
            screenGraphics = gfx;
        }
    }

    static final int getScreenWidth() {
        return screenWidth;
    }

    static final int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Packs components into 0xRRGGBB; each must be 0 to 255 or it spills into its neighbour.
     */
    private static void setColor(Graphics gfx, int r, int g, int b) {
        gfx.setColor((r << 16) | (g << 8) | b);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        setGraphicsClip(screenGraphics, x, y, width, height);
    }

    static final int getGraphicsClipX(Graphics gfx) {
        return gfx.getClipX();
    }

    static final int getGraphicsClipY(Graphics gfx) {
        return gfx.getClipY();
    }

    static final int getGraphicsClipWidth(Graphics gfx) {
        return gfx.getClipWidth();
    }

    static final int getGraphicsClipHeight(Graphics gfx) {
        return gfx.getClipHeight();
    }

    static final void clipRect(Graphics gfx, int x, int y, int width, int height) {
        gfx.clipRect(x, y, width, height);
    }

    static final void setGraphicsClip(Graphics gfx, int x, int y, int width, int height) {
        gfx.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics gfx) {
        return gfx != null;
    }

    static final void drawLine(Graphics gfx, int x1, int y1, int x2, int y2) {
        gfx.drawLine(x1, y1, x2, y2);
    }

    private static void fillCurrentRect(int x, int y, int width, int height) {
        fillRect(screenGraphics, x, y, width, height);
    }

    static final void fillRect(Graphics gfx, int x, int y, int width, int height) {
        gfx.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics gfx, int x, int y, int width, int height) {
        gfx.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics gfx, int x, int y, int width, int height, int startAngle, int arcAngle) {
        gfx.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(Graphics gfx, int x, int y, int width, int height, int startAngle, int arcAngle) {
        gfx.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    /**
     * The anchor argument is not used; 20 is TOP | LEFT.
     */
    static final void drawImageAt(Graphics gfx, Image img, int x, int y, int anchor) {
        drawImageSafe(gfx, img, x, y, 20, true);
    }

    /**
     * Drawing exceptions are swallowed so one bad image does not stop the frame.
     */
    static final void drawImageSafe(Graphics gfx, Image img, int x, int y, int anchor, boolean wrap) {
        try {
            gfx.drawImage(img, x, y, anchor);
        } catch (Exception e) {
        }
    }

    static final void fillTriangle(Graphics gfx, int x1, int y1, int x2, int y2, int x3, int y3) {
        gfx.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static final void drawPixels(Graphics gfx, int[] RGBData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        drawPixelsWithTransform(gfx, RGBData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    static final void drawPixelsWithTransform(Graphics gfx, int[] RGBData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean processTail, int transform) {
        drawPixelsTransformed(gfx, RGBData, offset, scanlength, x, y, width, height, processAlpha, true, transform, -1, true);
    }

    static final void drawPixelsTransformed(Graphics gfx, int[] RGBData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean processTail, int transform, int transformX, boolean isNormalCoord) {
        if (transform != 0) {
            int savedWidth = 0;
            // Bit 4 of transform marks the transposing transforms.
            if ((transform & 4) != 0) {
                // transposing transforms exchange the pixel dimensions
                savedWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            RGBData = Terrain.transformPixels(RGBData, width, height, transform);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }
        gfx.drawRGB(RGBData, offset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * Little-endian 16-bit value, sign-extended to short.
     */
    static short readShortLE(byte[] b, int off) {
        return (short)((b[off++] & 0xFF) | ((b[off] & 0xFF) << 8));
    }

    // Header byte: high nibble is the element size, low three bits the container kind,
    // bit 3 selects a 16-bit length instead of an 8-bit one.
    private static Object readValue(InputStream in) {
        byte[] bytes = null;
        short[] shorts = null;
        int[] ints = null;
        int header, length, elementSize, containerKind;

        Object result = null;
        try {
            header = readUnsignedByte(in);
            elementSize = header >> 4;
            containerKind = header & 7;
            if ((header & 8) != 0) {
                length = readUnsignedShortLE(in);
            } else {
                length = readUnsignedByte(in);
            }
            switch (containerKind) {
                case 0:
                    bytes = new byte[length];
                    for (int i = 0; i < length; ++i) {
                        bytes[i] = (byte)readUnsignedByte(in);
                    }
                    result = bytes;
                    break;
                case 1:
                    shorts = new short[length];
                    // Element size 0 stores each byte sign-extended, so 0xFF becomes -1.
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (byte)readUnsignedByte(in);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            shorts[i] = (short)readUnsignedShortLE(in);
                        }
                    }
                    result = shorts;
                    break;
                case 2:
                    ints = new int[length];
                    if (elementSize == 0) {
                        for (int i = 0; i < length; ++i) {
                            ints[i] = (byte)readUnsignedByte(in);
                        }
                    } else if (elementSize == 1) {
                        for (int i = 0; i < length; ++i) {
                            ints[i] = (short)readUnsignedShortLE(in);
                        }
                    } else {
                        for (int i = 0; i < length; ++i) {
                            ints[i] = readIntLE(in);
                        }
                    }
                    result = ints;
                    break;
                // Kinds 3 to 7 hold nested values, with kind & 3 picking byte, short or int (3
                // counts as int). Element size 2 gives one level of nesting, any other size two. A
                // child whose type does not fit the array raises ArrayStoreException, so the whole
                // value becomes null.
                default:
                    Object[] children;
                    switch (containerKind & 3) {
                        case 0:
                            if (elementSize == 2) {
                                children = new byte[length][];
                            } else {
                                children = new byte[length][][];
                            }
                            break;
                        case 1:
                            if (elementSize == 2) {
                                children = new short[length][];
                            } else {
                                children = new short[length][][];
                            }
                            break;
                        default:
                            if (elementSize == 2) {
                                children = new int[length][];
                            } else {
                                children = new int[length][][];
                            }
                            break;
                    }
                    for (int i = 0; i < length; ++i) {
                        children[i] = readValue(in);
                    }
                    result = children;
                    break;
            }
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Only bytes actually read are counted; end of stream (-1) leaves bytesRead unchanged.
     */
    private static int readUnsignedByte(InputStream in) throws IOException {
        int b = in.read();
        if (b >= 0) bytesRead++;
        return b;
    }

    private static int readUnsignedShortLE(InputStream in) throws IOException {
        int b1, b2;

        b1 = readUnsignedByte(in);
        b2 = readUnsignedByte(in);
        return (b1 & 0xFF) | ((b2 & 0xFF) << 8);
    }

    private static int readIntLE(InputStream in) throws IOException {
        int b1, b2, b3, b4;

        b1 = readUnsignedByte(in);
        b2 = readUnsignedByte(in);
        b3 = readUnsignedByte(in);
        b4 = readUnsignedByte(in);
        return (b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16) | ((b4 & 0xFF) << 24);
    }

    private static int readFullyFrom(InputStream in, byte[] buffer, int offset, int length) {
        int remaining = length;
        int pos = 0;
        try {
            while (remaining > 0) {
                int read = in.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        bytesRead += length;
        return length;
    }

    /**
     * Entry layout: one id byte, a 32-bit count, count 32-bit end offsets, then the text bytes.
     * offsets[0] stays 0 and the last offset is the text length. The count is capped at 1024 so
     * every entry fits getString's 10-bit index; the offsets past the cap are read and dropped,
     * so the text still starts after all of them. The id must be 0 or 1, the size of the tables.
     */
    private static int readStringEntry(InputStream in) {
        int id = 0;

        try {
            id = readUnsignedByte(in);
            int count = stringLengths[id] = readIntLE(in);
            if (stringLengths[id] > 1024) {
                stringLengths[id] = 1024;
            }
            stringOffsets[id] = new int[stringLengths[id] + 1];
            for (int i = 1; i < count + 1; i++) {
                int offset = readIntLE(in);
                if (i <= stringLengths[id]) {
                    stringOffsets[id][i] = offset;
                }
            }
            stringData[id] = new byte[stringOffsets[id][stringLengths[id]]];
            readFullyFrom(in, stringData[id], 0, stringData[id].length);
        } catch (Exception e) {
        }

        return id;
    }

    /**
     * index serves as both the entry offset within the resource and the slot recording which table
     * id was loaded there.
     */
    private static void loadStrings(String path, int index) {
        int i;

        clearStringSlot(index);
        openArchive(path);
        seekToBlock(index);

        if (stringSlots == null) {
            stringSlots = new int[2];
            for (i = 0; i < 2; i++) {
                stringSlots[i] = -1;
            }
            stringData = new byte[2][];
            stringOffsets = new int[2][];
            stringLengths = new int[2];
        }

        stringSlots[index] = readStringEntry(resourceStream);

        closeArchive();
    }

    /**
     * The high bits select the table and the low 10 bits the entry: 1029 reads entry 5 of table 1.
     * Empty or unreadable entries give null.
     */
    static String getString(int index) {
        int id = index >> 10;
        index &= 0x3FF;
        try {
            int length = stringOffsets[id][index + 1] - stringOffsets[id][index];
            if (length == 0) return null;
            return new String(stringData[id], stringOffsets[id][index], length, charsetName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Releases the table recorded for this slot so a reload does not keep the old text alive.
     */
    private static void clearStringSlot(int index) {
        int id;

        if (stringSlots == null || (id = stringSlots[index]) == -1) {
            return;
        }
        stringOffsets[id] = null;
        stringData[id] = null;
        stringLengths[id] = 0;
        stringSlots[index] = -1;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        recordStore = null;
    }

    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    /**
     * Uses record 1 as the only record; the store is created if absent, and null is returned when
     * it is empty or fails.
     */
    private static byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeStore();
        return data;
    }

    /**
     * Replaces record 1 if present, otherwise adds it. Data is always taken from index 0.
     */
    private static void saveRecord(String name, byte[] data, int offset, int length) {
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    /**
     * 256 entries make one 16 x 16 tile for fillClippedPattern; the array is refilled only when
     * the colour changes.
     */
    public static void fillPalette(int color) {
        int i;

        if (paletteKey != color || palette == null) {
            paletteKey = color;
            if (palette == null) {
                palette = new int[256];
            }
            for (i = 256; i > 0; ) {
                palette[--i] = color;
            }
        }
    }

    /**
     * Fills the rectangle, intersected with the current clip, from the 256-entry palette;
     * fillPalette must have run first. Up to 255 pixels go in one drawRGB with scan length w (10 x
     * 20 = 200). Larger areas use 16 x 16 tiles, and the temporary clip trims tiles that overhang
     * the edges.
     */
    public static void fillClippedPattern(Graphics gfx, int x, int y, int width, int height) {
        int clipX = getGraphicsClipX(gfx);
        int clipY = getGraphicsClipY(gfx);
        int clipWidth = getGraphicsClipWidth(gfx);
        int clipHeight = getGraphicsClipHeight(gfx);

        int left = (x > clipX) ? x : clipX;
        int top = (y > clipY) ? y : clipY;
        int right = (x + width < clipX + clipWidth) ? (x + width) : (clipX + clipWidth);
        int bottom = (y + height < clipY + clipHeight) ? (y + height) : (clipY + clipHeight);

        int w = right - left;
        int h = bottom - top;

        if (w > 0 && h > 0) {
            setGraphicsClip(gfx, left, top, w, h);
            if (w * h < 256) {
                drawPixels(gfx, palette, 0, w, left, top, w, h, true);
            } else {
                for (int px = left; px < left + w; px += 16) {
                    for (int py = top; py < top + h; py += 16) {
                        drawPixels(gfx, palette, 0, 16, px, py, 16, 16, true);
                    }
                }
            }
            // Restores the caller's clip, which the tiling replaced.
            setGraphicsClip(gfx, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Colours step in 16.16 fixed point. Direction 4 runs right to left, 8 left to right, 16
     * bottom to top and 32 top to bottom; startColor is drawn first, and any other direction draws
     * nothing. The span must be at least 2 pixels or the step divides by zero. Example: red 0 to
     * 255 over 11 columns steps by 1671168 (25.5), reaching 255 on the last column.
     */
    public static void drawGradient(Graphics gfx, int x, int y, int width, int height, int startColor, int endColor, int direction) {
        int r1 = (startColor >> 16) & 255;
        int g1 = (startColor >> 8) & 255;
        int b1 = startColor & 255;
        int r2 = (endColor >> 16) & 255;
        int g2 = (endColor >> 8) & 255;
        int b2 = endColor & 255;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int right = (x + width) - 1;
        int bottom = (y + height) - 1;
        int currentR = r1 << 16;
        int currentG = g1 << 16;
        int currentB = b1 << 16;

        if (direction == 4) {
            int span = right - x;
            int stepR = ((dr << 16) / span);
            int stepG = ((dg << 16) / span);
            int stepB = ((db << 16) / span);
            for (int px = right; px >= x; --px) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, px, y, px, bottom);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        } else if (direction == 8) {
            int span = right - x;
            int stepR = ((dr << 16) / span);
            int stepG = ((dg << 16) / span);
            int stepB = ((db << 16) / span);
            for (int px = x; px <= right; ++px) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, px, y, px, bottom);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        } else if (direction == 16) {
            int span = bottom - y;
            int stepR = ((dr << 16) / span);
            int stepG = ((dg << 16) / span);
            int stepB = ((db << 16) / span);
            for (int py = bottom; py >= y; --py) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, x, py, right, py);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        } else if (direction == 32) {
            int span = bottom - y;
            int stepR = ((dr << 16) / span);
            int stepG = ((dg << 16) / span);
            int stepB = ((db << 16) / span);
            for (int py = y; py <= bottom; ++py) {
                setColor(gfx, currentR >> 16, currentG >> 16, currentB >> 16);
                drawLine(gfx, x, py, right, py);
                currentR += stepR;
                currentG += stepG;
                currentB += stepB;
            }
        }
    }
}
