import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements GameListener, Runnable {
	private static boolean needsRedraw;
	private static boolean refreshDialog;
	private static boolean keyRepeat;
	private static boolean keyHeld;
	private static boolean coinsLoaded;
	private static int stateTimer;
	private static int currentScreen;
	private static int queuedScreen;
	private static int currentRegion;
	private static boolean menuVisible;
	private static int softKey;
	private static int[] keyCodes;
	private static byte[] saveData;
	private static int[] loadStepCount;
	private static int[] loadStepProgress;
	private static int[][] grid;
	private static int currentLoadIndex;
	private static int countdown;
	private static boolean waitForKey;
	private static boolean loadDone;
	private static byte[] mapData;
	private static int difficulty;
	private static byte[] levelData;
	private static int frameTick;
	private static int[] scoreTable;
	private static int drawFlags;
	private static boolean adjustedMode;
	private static int queueSize;
	private static int bonusScore;
	private static int animFrame;
	public static short[] mapTiles;
	private static int[] mainMenuItems;
	private static int cursor;
	private static int menuContext;
	private static int menuDepth;
	public static byte[] unitStats;
	private static int gameTurn;
	public static Tile[][] tileGrid;
	private static short[][] commandLists;
	private static UnitQueue unitList;
	public static UnitQueue armyList;
	public static GameEntity cursorUnit;
	public static Terrain[] spriteSheets;
	public static Terrain[] iconSet;
	public static Animator[] effects;
	private static Terrain[] fontSprites;
	private static boolean hasFocus;
	private static short[] hitShapes;
	private static int totalUnits;
	private static int enemyCount;
	public static int score;
	public static GameEntity selectedUnit;
	public static GameEntity targetUnit;
	private static int currentCivId;
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int clipBottom;
	private static int dragOriginX;
	public static int difficultyTier;
	private static byte[] flagBytes;
	private static int soundPool;
	private static byte[][] uiCache;
	private static int shopPage;
	private static int starCount;
	private static int dragOriginY;
	private static int coinCache;
	private static boolean hasBonus;
	private static boolean confirmExit;
	private static int[] pauseMenuItems;
	private static int returnScreen;
	private static boolean confirmPending;
	private static int[] optionsMenuItems;
	private static int splashFrame;
	private static GameEntity activeActor;
	private static long splashStart;
	private static boolean[] levelUnlocked;
	private static Image background;
	private static byte[] queueFlags;
	private static boolean[] tileVisited;
	private static Animator[] buttons;
	private static String[] labels;
	private static int moveCount;
	private static boolean[] unlockedItems;
	private static boolean autoPlay;
	public static boolean debugMode;
	private static byte[] menuBytes;
	public static int elapsed;
	public static byte[][] resourceGrid;
	public static GameEntity selectedUnit2;
	private static boolean musicOn;
	private static int lastTurnNumber;
	private static boolean clearBackground;
	private static int soundId;
	private static boolean selectPressed;
	private static boolean backPressed;
	private static boolean tutorialShown;
	private static int activeScene;
	private static int selectedOption;
	private static int cursorX;
	private static int cursorY;
	private static int hoverIndex;
	private static byte[] settings;
	private static int currentStage;
	private static boolean resumeSaved;
	private static boolean hasSave;
	private static UnitQueue activeList;
	private static String[] dialogText;
	private static int dialogAction;
	private static int dialogScene;
	private static int dialogSize;
	private static String dialogMessage;
	private static int dialogResult;
	private static int messageNextState;
	private static boolean messageReset;
	private static boolean messageStartsLevel;
	private static int messageStatus;
	private static String messageText;
	private static boolean hasNextLevel;
	private static int endingType;
	private static int screenState;
	public static short[][] cellAnim;
	static boolean gameEndPending;
	static GameEntity pendingUnit;
	private static byte[][] soundBuffers;
	private static int queuedX;
	private static int queuedY;
	private static int queueLength;
	private static int[] menuTitles;
	private static int[] worldMenu;
	private static int[] chapterMenu;
	private static int[] shopMenu;
	private static int[] tutorialMenu;
	private static int[] statsMenu;
	private static int[] ranksMenu;
	private static int column;
	private static int labelLine;
	private static int labelLines;
	private static short[] clipRects;
	private static int[] currentMenu;
	private static int attackTurns;
	private static int eventCol;
	static int fontHeight;
	public static Graphics graphics = null;
	private static boolean hasQueuedInput;
	private static int screenWidth = 128;
	private static int screenHeight = 128;
	static int frameDelay;
	private static int animTick;
	private static int frameCount;
	private static boolean initialized;
	private static int worldId;
	private static int[][] levelPatterns;
	private static int patternCount;
	private static int viewportX;
	private static int viewportY;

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
			if ((drawFlags & 0x10) != 0) {
				graphics.setColor(0);
				fillCurrentRect(0, 0, 128, 128);
			}
			if ((drawFlags & 0x8) != 0) {
				// The in-game dialog with size 0 gets a flat fill instead of the backdrop. Screen
				// 4 repaints the backdrop only on a full redraw.
				if (currentScreen == 11 && dialogSize == 0 && hasFocus)
					fillRectColor(0, 0, 128, 128, 993384);
				else if (currentScreen != 4 || needsRedraw)
					drawImageSafe(graphics, background, 0, 0, 20, false);
			}
			if ((drawFlags & 0x4) != 0) {
				fillRectColor(0, 0, 128, 128, 0);
				drawImageSafe(graphics, null, 64, 5, 17, false);
			}
			drawItems(graphics, false);
		}
		switch (screen) {
		case 1:
			switch (phase) {
			case 0:
				frameDelay = 33;
				(grid = new int[11][])[0] = new int[0];
				grid[rowIndex("/1")] = new int[2];
				grid[rowIndex("/2")] = new int[2];
				grid[rowIndex("/3")] = new int[18];
				grid[rowIndex("/4")] = new int[37];
				grid[rowIndex("/5")] = new int[86];
				grid[rowIndex("/6")] = new int[16];
				grid[rowIndex("/7")] = new int[2];
				grid[rowIndex("/8")] = new int[11];
				grid[rowIndex("/9")] = new int[0];
				grid[rowIndex("/10")] = new int[16];
				Animator.setViewport(128, 128);
				Animator.initLayer(0, 15, 15, 128, 128, 0);
				background = Animator.getLayerImage(0);
				setBackBuffer(background);
				openScene("/4");
				createSlot(rowIndex("/4"), spriteSheets, 3, 0, -1);
				closeScene();
				effects[1] = new Animator(spriteSheets[3], 64, 64);
				effects[1].play(0, 1, true);
				initSoundTable();
				worldId = 0;
				viewportX = screenWidth;
				viewportY = screenHeight;
				levelPatterns = new int[15][];
				patternCount = 0;
				initialized = true;
				needsRedraw = true;
				break;
			case 2:
				// The splash runs in order: the intro animation, then resources load with a 2 s
				// timer, then frame 1 is shown for another 2 s, and only then does level 2 start.
				if (!effects[1].isFinished()) {
					effects[1].advance(frameDelay);
					if (effects[1].isFinished()) {
						loadResources();
						setTimer(0, 2000L, -1);
					}
				} else if (isTimerExpired(0)) {
					if (animFrame == 0) {
						needsRedraw = true;
						animFrame = 1;
						setTimer(0, 2000L, -1);
					} else
						startLevel(2, mapData, false);
				}
				break;
			case 3:
				if (needsRedraw) {
					fillRectColor(0, 0, 128, 128, 0);
					if (effects[1].isFinished())
						spriteSheets[3].drawFrame(graphics, animFrame, 64, 64, 0);
					else
						effects[1].draw();
					needsRedraw = false;
				}
				break;
			case 1:
				releaseSlot(spriteSheets, 3, null);
				effects[1] = null;
				break;
			}
			break;
		case 2:
			switch (phase) {
			case 0:
				showStatus(14);
				break;
			case 2:
				if (currentRegion == 3)
					showTitledMessage(6, 0, 46);
				else if (findPressedKey() == 5)
					setState(4, true, true);
				break;
			case 3:
				if (shouldBlink())
					drawLabel(getString(31), 64, 99, 118, 20);
				fontSprites[0].drawString(graphics, getString(351), 64, 118, 17);
				spriteSheets[35].drawFrame(graphics, 1, 32, 64, 16);
				break;
			}
			break;
		case 3:
			switch (phase) {
			case 0: {
				coinsLoaded = true;
				uiCache = null;
				dialogText = null;
				pendingUnit = null;
				cursorUnit = null;
				selectedUnit = null;
				shopPage = 0;
				starCount = 0;
				moveCount = 0;
				elapsed = 0;
				coinCache = 0;
				soundPool = 0;
				cursorX = -1;
				cursorY = -1;
				hoverIndex = -1;
				lastTurnNumber = 0;
				eventCol = 0;
				hasSave = true;
				hasBonus = false;
				gameEndPending = false;
				tutorialShown = false;
				confirmPending = false;
				musicOn = true;
				adjustedMode = true;
				// Per-level state is reset before prepareLevel and the load start, so nothing from
				// the previous level survives into the new one.
				for (int n = 0; n < buttons.length; n++)
					buttons[n] = null;
				for (int n = 0; n < labels.length; n++)
					labels[n] = null;
				for (int n = 0; n < tileVisited.length; n++)
					tileVisited[n] = false;
				confirmExit = true;
				// Only difficulty 5 starts without confirmExit.
				if (difficulty == 5)
					confirmExit = false;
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
				prepareLevel(countdown);
				stopAllSounds();
				if (hasFocus)
					changeState(1);
				loadDone = false;
				resetAll();
				showStatus(3);
				// Both progress arrays have one entry per grid row. An index of -1 makes the next
				// slice run the release pass first.
				loadStepCount = new int[11];
				loadStepProgress = new int[11];
				currentLoadIndex = -1;
				// Every flagBytes entry starts at -1 before loading fills it.
				for (int n = 0; n < flagBytes.length; n++)
					flagBytes[n] = (byte) -1;
				currentCivId = 0;
				needsRedraw = true;
			}
				break;
			case 2: {
				if (loadDone) {
					if (findPressedKey() == 5)
						setState(countdown, true, true);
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
						for (int row = 0; row < grid.length; row++) {
							for (int col = 0; col < grid[row].length; col++) {
								if ((grid[row][col] & 0x4) != 0)
									grid[row][col] |= 0x2;
							}
						}
						int target = countdown;
						setCell("/4", 31, 0, -1);
						setCell("/4", 1, 12, -1);
						setCell("/4", 0, 12, -1);
						setCell("/2", 0, 12, -1);
						setCell("/3", 0, 0, 0);
						setCell("/3", 1, 0, 0);
						setCell("/4", 16, 12, -1);
						setCell("/4", 15, 12, -1);
						setCell("/4", 34, 12, -1);
						setCell("/10", 10, 0, 0);
						processRecord(38);
						setCell("/7", 1, -1, -1);
						switch (target) {
						case 2:
						case 4:
						case 6:
							setCell("/4", 35, 0, 0);
							setCell("/10", 0, 0, 0);
							break;
						case 5:
							setCell("/6", 13, 12, -1);
							processRecord(12);
							break;
						case 7:
						case 9:
							setCell("/3", difficulty, 0, 0);
							setCell("/6", 11, 16, -1);
							setCell("/6", 12, 12, -1);
							setCell("/4", 2, 12, -1);
							setCell("/4", 21, 12, -1);
							setCell("/4", 23, 12, -1);
							setCell("/4", 24, 12, -1);
							setCell("/4", 30, 12, -1);
							processRecord(6);
							processRecord(8);
							processRecord(32);
							processRecord(34);
							processRecord(21);
							processRecord(26);
							processRecord(25);
							processRecord(14);
							processRecord(41);
							processRecord(18);
							setCell("/4", 36, 12, -1);
							setCell("/4", 5, 16, -1);
							setCell("/4", 6, 12, -1);
							setCell("/6", 5, 12, -1);
							if (difficultyTier < 3)
								setCell("/6", 13, 12, -1);
							else
								setCell("/6", 14, 12, -1);
							setCell("/6", 6, 12, -1);
							setCell("/6", 8, 12, -1);
							setCell("/6", 10, 12, -1);
							setCell("/6", 1, 268, -1);
							setCell("/6", 2, 268, -1);
							setCell("/6", 15, 12, -1);
							setCell("/8", 0, -1, -1);
							setCell("/10", 1, 0, 0);
							setCell("/10", 2, 0, 0);
							setCell("/10", 14, 0, 0);
							setCell("/10", 11, 0, 0);
							setCell("/10", 8, 0, 0);
							setCell("/10", 9, 0, 0);
							setCell("/10", 6, 0, 0);
							setCell("/10", 12, 0, 0);
							setCell("/10", 13, 0, 0);
							setCell("/10", 15, 0, 0);
							setCell("/10", 7, 0, 0);
							setCell("/10", 3, 0, 0);
							setCell("/10", 4, 0, 0);
							setCell("/10", 5, 0, 0);
							break;
						}
						for (int row = 0; row < grid.length; row++) {
							String string = openSceneName(row);
							if (string.equals("/4"))
								releaseMarked(rowIndex("/4"),
										spriteSheets, effects);
							else if (string.equals("/6"))
								releaseMarked(rowIndex("/6"),
										iconSet, null);
							else if (string.equals("/2"))
								releaseMarked(rowIndex("/2"),
										fontSprites, null);
							else if (string.equals("/3")) {
								int levelRow = rowIndex("/3");
								for (int col = 0; col < grid[levelRow].length; col++) {
									int flags = getCellFlags(levelRow, col);
									if ((flags & 0x2) != 0) {
										setCellFlags(levelRow, col,
												(flags & ~0x4) & ~0x2);
										tileGrid = null;
										commandLists = null;
										unitList.clear();
										break;
									}
								}
							} else if (string.equals("/7")) {
								int stringRow = rowIndex("/7");
								for (int col = 0; col < grid[stringRow].length; col++) {
									int flags = getCellFlags(stringRow, col);
									if ((flags & 0x2) != 0) {
										setCellFlags(stringRow, col, flags & ~0x4);
										clearStringSlot(col);
									}
								}
							} else if (string.equals("/8")) {
								resourceGrid = null;
								int resourceRow = rowIndex("/8");
								for (int col = 0; col < grid[resourceRow].length; col++)
									setCellFlags(resourceRow, col, 0);
							} else if (string.equals("/10"))
								resetFlags();
						}
						// Released data is collected here, before the first group loads, so old
						// and new data are not held at once.
						System.gc();
					} else if (loadStepCount[currentLoadIndex] != 0) {
						int group = currentLoadIndex;
						// The "/3" group loads one record per step: the first cell flagged 0x1,
						// then markReleased. Column 0 holds routes, column 1 units, and any later
						// column a map.
						if (group == rowIndex("/3")) {
							for (int col = 0; col < grid[group].length; col++) {
								int flags = getCellFlags(group, col);
								if ((flags & 0x1) != 0) {
									if (openSceneName(group).equals("/3")) {
										levelData = readRecordBytes(col);
										if (col == 0)
											loadRoutes(levelData);
										else if (col == 1)
											loadUnits(levelData);
										else {
											loadMap(levelData);
											// A resumed save is applied after loadMap so it
											// overrides the fresh map, and its store is then
											// deleted. The same save cannot be resumed twice.
											if (resumeSaved) {
												readSaveSlot(currentStage,
														false);
												deleteStore(getStoreName(currentStage));
											}
											// Placeholders are replaced only for a new game. A
											// resumed game keeps the ids already stored in its
											// save.
											boolean resumed = resumeSaved;
											if (!resumed) {
												// replace the placeholder ids 21 and 22
												for (int placeholder = 21; placeholder < 23; placeholder++) {
													int replacement;
													// The draw repeats until it hits an allowed id, so
													// its cost grows as more scoreTable ids are queued.
													do
														replacement = scoreTable[randomRange(
																0, scoreTable.length)];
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
													for (int n = 0; n < unitList.count; n++) {
														GameEntity unit = (GameEntity) unitList.items[n];
														if (unit.getAttribute(0) == placeholder)
															unit.setAttribute(0, replacement);
													}
													// Element 0 of each command list is skipped. It then
													// has two parts, each starting with a pair count.
													// Only pairs whose first value is 2 have their
													// second value rewritten.
													for (int n = 0; n < commandLists.length; n++) {
														short[] commandList = commandLists[n];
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
												// above. cellAnim slots then exist only for queued
												// ids below 27.
												addQueued(4);
												cellAnim = new short[27][];
												for (int n = 0; n < cellAnim.length; n++) {
													if (hasQueued(n))
														cellAnim[n] = new short[14];
												}
											}
											// Enabled units take ids from nextFreeId before
											// disabled units do, so the numbering depends on this
											// pass order. setEnabled restores each unit's flag
											// after its id is set.
											for (int n = 0; n < unitList.count; n++) {
												GameEntity unit = (GameEntity) unitList.items[n];
												if (unit.kind == 0) {
													if (unit.isEnabled()) {
														unit.setAttribute(7, nextFreeId(unit.getAttribute(0)));
														unit.setEnabled(true);
													}
												}
											}
											for (int n = 0; n < unitList.count; n++) {
												GameEntity unit = (GameEntity) unitList.items[n];
												if (unit.kind == 0) {
													if (!unit.isEnabled()) {
														unit.setAttribute(7, nextFreeId(unit.getAttribute(0)));
														unit.setEnabled(false);
													}
												}
											}
										}
									}
									markReleased(group, col);
									break;
								}
							}
						} else {
							if (group == rowIndex("/4")) {
								allocateSlot("/4", spriteSheets);
							} else if (group == rowIndex("/2")) {
								int slot = allocateSlot("/2", fontSprites);
								fontSprites[slot].setWidths((short[]) readObject(1));
							} else if (group == rowIndex("/6"))
								allocateSlot("/6", iconSet);
							else if (group == rowIndex("/7")) {
								int stringRow = rowIndex("/7");
								for (int col = 0; col < grid[stringRow].length; col++) {
									int flags = getCellFlags(stringRow, col);
									if ((flags & 0x1) != 0) {
										markReleased(stringRow, col);
										loadStrings("/7", col);
									}
								}
							} else if (group == rowIndex("/8")) {
								resourceGrid = new byte[11][];
								for (int n = 0; n < 11; n++)
									resourceGrid[n] = readRecordBytes(n);
							} else if (group == rowIndex("/10")) {
								int soundRow = rowIndex("/10");
								int col = 0;
								// Each sound step loads the first cell still flagged 0x1. If the
								// step count exceeds the number of flagged cells, the search runs
								// off the row and throws.
								while (true) {
									if (col >= grid[soundRow].length)
										throw new RuntimeException(
												"No sounds for loading!");
									int flags = getCellFlags(soundRow, col);
									if ((flags & 0x1) != 0) {
										byte[] bytes = readRecordBytes(col);
										// An empty record leaves the earlier buffer in that slot,
										// but the cell is still marked as loaded.
										if (bytes.length > 0)
											soundBuffers[col] = bytes;
										markReleased(soundRow, col);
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
						// The load ends once every saveData entry has been passed. With waitForKey
						// set it shows a prompt and waits for key 5; otherwise it goes straight to
						// the countdown state.
						if (currentLoadIndex == saveData.length) {
							if (waitForKey) {
								loadDone = true;
								resetLabel(38, 8, 31);
							} else
								setState(countdown, true, true);
							break;
						}
						if (loadStepCount[currentLoadIndex] > 0) {
							String string = (new StringBuffer()).append("/")
									.append(currentLoadIndex).toString();
							openScene(string);
						}
						loadStepProgress[currentLoadIndex] = 0;
						break;
					}
				} while ((System.currentTimeMillis() - start < GameListener.FRAME_TIME));
				break;
			}
			case 3:
				if (needsRedraw) {
					setHoldFlag(38, 0, true);
					setHoldFlag(38, 2, true);
				} else {
					setHoldFlag(38, 1, false);
					setHoldFlag(38, 0, false);
					setHoldFlag(38, 2, false);
				}
				// When loading is done, block 3 takes the full height of block 4, and label 8
				// blinks as the prompt.
				if (loadDone) {
					setHoldFlag(38, 8, shouldBlink());
					seekBlock(38, 4);
					int height = fontHeight;
					seekBlock(38, 3);
					fontHeight = height;
					writeBlockState(38, 3);
					renderScene(graphics, 38, 0, 0);
					setHoldFlag(38, 8, true);
				} else {
					// Percent adds the saveData weights of finished groups and a share of the
					// current one. With weights 10 and 30 and 2 of 4 steps done in group 1, that
					// gives 10 + 2*30/4 = 25. The bar only reaches 100 if the weights add up to
					// 100.
					int steps = currentLoadIndex < saveData.length
							? loadStepCount[currentLoadIndex] : 0;
					int percent = steps > 0 ? (loadStepProgress[currentLoadIndex]
							* saveData[currentLoadIndex]) / steps : 0;
					for (int n = 0; n < currentLoadIndex; n++)
						percent += saveData[n];
					seekBlock(38, 4);
					// The height read from block 4 scales block 3. For example, 40 at 25% gives
					// 10.
					int height = (fontHeight * percent) / 100;
					seekBlock(38, 3);
					fontHeight = height;
					writeBlockState(38, 3);
					setLabel(38, 8, (new StringBuffer())
							.append(getString(456)).append(percent).append("%")
							.toString());
					renderScene(graphics, 38, 0, 0);
				}
				break;
			case 1:
				coinsLoaded = false;
				setStateDone(38);
				saveData = null;
				loadStepCount = null;
				loadStepProgress = null;
				closeScene();
				break;
			}
			break;
		case 4:
			switch (phase) {
			case 0:
				playSoundOnce(0, 1);
				showStatus(2);
				cursor = 0;
				needsRedraw = true;
				break;
			case 2: {
				int choice = handleInput(mainMenuItems);
				// Keys 5 and 18 both confirm. Key 19 backs out, and keys 1 and 2 make the menu
				// redraw.
				if (choice == 5 || choice == 18) {
					if (cursor == 0) {
						currentStage = 2;
						score = 0;
						difficulty = 3;
						difficultyTier = 3;
						frameTick = 1;
						attackTurns = 3;
						eventCol = 0;
						lastTurnNumber = 0;
						confirmPending = false;
						autoPlay = false;
						startLevel(7, mapData, true);
					} else if (cursor == 1) {
						difficulty = 4;
						// Difficulty 4 is set before the save check, so it applies whether or not
						// a save is loaded.
						if (readSaveSlot(1, true))
							showDialog(7, 2, "Load saved game?");
						else
							setState(6, true, true);
						menuContext = 5;
					} else if (cursor == 2) {
						setState(14, true, true);
						menuContext = 4;
					} else if (cursor == 3)
						setState(26, true, true);
					else if (cursor == 4) {
						showTitledMessage(1, 2, 49);
						soundId = 1;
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
					menuContext = 4;
					drawList(mainMenuItems, cursor, 24, 54, true);
					drawFooter();
				}
				break;
			}
			break;
		case 5:
			switch (phase) {
			case 0:
				System.out.println("--------- 0-100 ----------------");
				graphics.setColor(0);
				fillCurrentRect(0, 0, 128, 128);
				splashFrame = 0;
				activeActor = new GameEntity(13, 4, 4, 0);
				activeActor.setActive(true);
				splashStart = System.currentTimeMillis();
				break;
			case 2:
				if (splashFrame == 20) {
					splashStart -= System.currentTimeMillis();
					graphics.setColor(0);
					fillCurrentRect(0, 0, 128, 128);
					graphics.setColor(16777215);
					Font font = Font.getFont(0, 0, 0);
					graphics.setFont(font);
					splashFrame = 0;
					splashStart = System.currentTimeMillis();
				} else {
					for (int n = 0; n < 200; n++)
						activeActor.draw(graphics, 200, 300, true);
				}
				splashFrame++;

				break;
			}
			break;
		case 6:
			updateState(phase);
			break;
		case 7:
			changeState(phase);
			break;
		case 10:
			updateMap(phase);
			break;
		case 11:
			switch (phase) {
			case 0: {
				setHoldFlag(dialogScene, 3, true);
				setHoldFlag(dialogScene, 4, true);
				setLabel(dialogScene, 2, dialogMessage);
				setAllDone();
				if (currentRegion != 11)
					dialogResult = -1;
				// Scene 0 lists its two choices from item 3, other scenes from item 9. soundId,
				// which is 0 or 1, picks between them.
				int firstItem = dialogScene == 0 ? 3 : 9;
				highlightItem(dialogScene, firstItem + soundId, true);
				needsRedraw = true;
				break;
			}
			case 2: {
				int firstItem = dialogScene == 0 ? 3 : 9;
				if (refreshDialog) {
					soundId = 1;
					// When the dialog is refreshed, the first choice is highlighted in region 2 or
					// in the in-game dialog; otherwise the second one is.
					if (currentRegion == 2 || hasFocus && currentScreen == 11 && currentRegion == 11)
						soundId = 0;
					refreshDialog = false;
					needsRedraw = true;
					highlightItem(dialogScene, firstItem + soundId, true);
				}
				int key = findPressedKey();
				if (key != -1) {
					if (key == 3) {
						soundId = 0;
						needsRedraw = true;
						highlightItem(dialogScene, firstItem + soundId, true);
					} else if (key == 4) {
						soundId = 1;
						needsRedraw = true;
						highlightItem(dialogScene, firstItem + soundId, true);
					} else if (key == 5 || key == 18) {
						handleDialogChoice(dialogAction, selectedOption);
						playSfx(10, 1);
					}
					// Back on scene 32 with option 0 opens the pause menu and returns to the
					// dialog afterwards.
					if (backPressed && activeScene == 32 && selectedOption == 0) {
						returnScreen = 11;
						setState(13, true, true);
					} else if (activeScene == dialogScene) {
						if (backPressed)
							closeDialog(dialogScene, false);
						if (selectPressed) {
							handleDialogChoice(dialogAction, selectedOption);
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
					setHoldFlag(dialogScene, 3, true);
					setHoldFlag(dialogScene, 4, true);
					renderScene(graphics, dialogScene, 0, 0);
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
				showStatus(messageStatus);
				showScene(5, 2);
				break;
			case 1:
				messageText = null;
				break;
			case 2:
				if (backPressed && activeScene == 5) {
					playSfx(10, 1);
					closeDialog(5, false);
				}
				if (selectPressed) {
					if (messageStartsLevel)
						startLevel(messageNextState, mapData, false);
					else
						setState(messageNextState, true, messageReset);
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
				if (currentRegion != 14 && currentRegion != 12 && currentRegion != 11 && currentRegion != 26)
					returnScreen = currentRegion;
				needsRedraw = true;
				cursor = 0;
				break;
			case 2: {
				int choice = handleInput(pauseMenuItems);
				if (choice != 5 && choice != 18) {
					if (choice == 19) {
						playSfx(10, 1);
						confirmPending = true;
						resumeGame();
					}
				} else {
					playSfx(10, 1);
					confirmPending = true;
					soundId = 1;
					switch (cursor) {
					case 0:
						stopAllSounds();
						resumeGame();
						break;
					case 1:
						showTitledMessage(12, 0, 52);
						break;
					case 2:
						showHelp();
						break;
					case 3:
						setState(26, false, true);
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
					drawList(pauseMenuItems, cursor, 24, 18, false);
					drawFooter();
				}
				break;
			}
			break;
		case 14:
			switch (phase) {
			case 0:
				cursor = 0;
				break;
			case 1:
				cursor = 0;
				break;
			case 2: {
				int choice = handleInput(optionsMenuItems);
				if (choice == 19) {
					if (hasFocus)
						setState(13, true, true);
					else
						setState(4, true, true);
				} else if (choice == 5 || choice == 18) {
					if (cursor == 2) {
						soundId = 1;
						showTitledMessage(2, 0, 42);
					} else if (cursor == 0)
						showHelp();
					else if (cursor == 1)
						setState(10, true, true);
				}
				break;
			}
			case 3:
				drawList(optionsMenuItems, cursor, 24, 60, false);
				drawFooter();
				break;
			}
			break;
		case 18:
			switch (phase) {
			case 0:
				setAllDone();
				showStatus(1);
				if (endingType == 1) {
					if (currentStage == 1) {
						// Winning on stage 1 steps the difficulty up, jumping from 6 to 10. It is
						// capped at 13, and hitting the cap sets hasNextLevel. For example, 6
						// becomes 10, and 13 becomes 14, which is then held at 13.
						if (++difficulty == 7) {
							difficulty = 10;
						}
						if (difficulty > 13) {
							difficulty = 13;
							hasNextLevel = true;
						}
					} else
						difficulty = settings[1];
					settings[1] = (byte) difficulty;
					saveGame();
				}
				playSoundOnce(endingType == 1 ? 1 : 2, 1);
				break;
			case 1:
				changeState(1);
				break;
			case 2:
				if (isKeyPressed(5)) {
					if (hasNextLevel)
						setState(10, true, true);
					else
						startLevel(6, mapData, false);
				}
				break;
			case 3: {
				int textId = 1689;
				if (endingType == 2)
					textId = 1690;
				fillRectColor(0, 60, 128, 15, 3436016);
				// The result text shows for 4 of every 10 frames. The key hint shows for 3 of
				// every 5 periods of 256 ticks.
				if (frameCount % 10 > 5)
					fontSprites[0].drawString(graphics, getString(textId), 64, 64, 17);
				if ((animTick >> 8) % 5 > 1)
					drawLabel(getString(31), 64, 107, 118, 20);
			}
				break;
			}
			break;
		case 16:
			updateScreen(phase);
			break;
		case 17:
			updateMenu(phase);
			break;
		case 21:
			updateTurn(phase);
			break;
		case 26:
			switch (phase) {
			case 0:
				needsRedraw = true;
				setAllDone();
				cursor = 0;
				break;
			case 2: {
				int choice = handleInput(menuTitles);
				if (choice == 19) {
					playSfx(10, 1);
					if (hasFocus)
						setState(13, true, true);
					else
						setState(4, true, true);
				} else if (choice == 5 || choice == 18) {
					playSfx(10, 1);
					setState(27, false, true);
				}
				if (choice != -1)
					needsRedraw = true;
				break;
			}
			case 3:
				if (needsRedraw) {
					spriteSheets[31].drawFrame(graphics, 6, 0, 0, 0);
					fontSprites[0].drawString(graphics, getString(4), 64, 3, 17);
					drawList(menuTitles, cursor, 24, 20, false);
					drawFooter();
				}
				break;
			case 1:
				cursor = 0;
				break;
			}
			break;
		case 27:
			switch (phase) {
			case 0:
				column = 0;
				labelLine = 0;
				if (cursor == 0)
					currentMenu = worldMenu;
				else if (cursor == 1)
					currentMenu = chapterMenu;
				else if (cursor == 2)
					currentMenu = shopMenu;
				else if (cursor == 3)
					currentMenu = tutorialMenu;
				else if (cursor == 4)
					currentMenu = statsMenu;
				else if (cursor == 5)
					currentMenu = ranksMenu;
				loadLabels();
				needsRedraw = true;
				break;
			case 1:
				cursor = 0;
				break;
			case 2: {
				int key = findPressedKey();
				if (key == 1) {
					if (column > 0) {
						column--;
						loadLabels();
					}
				} else if (key == 2) {
					// Column stays within currentMenu, and labelLine stays below labelLines, so
					// both arrow sprites disappear at the ends.
					if (column < currentMenu.length - 1) {
						column++;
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
					setState(26, false, true);
				}
				if (key != -1)
					needsRedraw = true;
				break;
			}
			case 3:
				if (needsRedraw) {
					spriteSheets[31].drawFrame(graphics, 6, 0, 0, 0);
					fontSprites[0].drawString(graphics, getString(menuTitles[cursor]),
							64, 3, 17);
					if (column > 0)
						spriteSheets[0].drawFrame(graphics, 48, 64, 22, 0);
					if (column < currentMenu.length - 1)
						spriteSheets[0].drawFrame(graphics, 49, 64, 38, 0);
					fontSprites[0].drawString(graphics,
							getString(currentMenu[column]), 64, 27, 17);
					// The body text is the string id that follows each title id. Pages advance in
					// steps of 5 lines.
					fontSprites[0].drawWrapped(graphics, getString(currentMenu[column] + 1), clipRects, 64, 76,
							5 * labelLine, 5, 3);
					if (labelLine > 0)
						spriteSheets[0].drawFrame(graphics, 50, 49, 113, 0);
					if (labelLine < labelLines - 1)
						spriteSheets[0].drawFrame(graphics, 51, 79, 113, 0);
					fontSprites[0]
							.drawString(graphics,
									(new StringBuffer()).append(labelLine + 1)
											.append("/").append(labelLines)
											.toString(), 64, 116, 17);
					spriteSheets[0].drawFrame(graphics, 4, 110, 128, 0);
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
			if (hasFocus && currentScreen != 13 && adjustedMode) {
				runTriggers();
				adjustedMode = true;
			}
			screenState = -1;
			if (hasQueuedInput) {
				// A queued sound plays once: resetting queuedX to -1 makes the range check fail
				// until a new sound is queued.
				if (queuedX >= 0 && queuedX < queueLength) {
					playSound(queuedX, queuedY);
					queuedX = -1;
				}
				if (hasFocus) {
					int result = hasMoved(32);
					// A result of 4 saves the flags and pauses. The return skips the rest of this
					// update.
					if (result == 4) {
						saveFlags();
						setState(13, false, true);
						return;
					}
				}
			}
			break;
		case 3:
			// The full-screen repaint is a one-shot that clears its own request.
			if (clearBackground) {
				drawScreen(graphics);
				clearBackground = false;
			}
			// The overlay items are drawn last, except on the pause and main menus.
			if (currentScreen != 13 && currentScreen != 4)
				drawItems(graphics, true);
			break;
		}
	}

}
