import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends FullCanvas implements GameListener, Runnable {
	private static boolean needsRedraw;
	private static boolean soundOn;
	private static boolean screenFlag;
	private static boolean refreshStep;
	private static boolean started;
	private static int frameCounter;
	private static int screenState;
	private static int oldState;
	private static int prevState;
	private static int refreshState;
	private static int[] victoryConditions;
	private static byte[] saveData;
	private static int[][] regionTable;
	private static int randomSeed;
	private static boolean pathVisible;
	private static byte[] mapData;
	private static int[] supplyFlags;
	public static short[] iconTiles;
	private static int cursor;
	private static int listOffset;
	public static NTile[][] cells;
	private static NTile[] tileBuffer;
	private static UnitQueue unitList;
	public static UnitQueue effectList;
	public static UnitQueue buildingList;
	public static UnitQueue cityList;
	public static UnitQueue markerList;
	public static GameEntity actorGroup;
	public static Terrain[] spriteSheets;
	public static Terrain[] unitSprites;
	public static Animator[] animators;
	private static Terrain[] fontSprites;
	private static boolean hasFocus;
	public static int[] clipRect;
	public static int originX;
	public static int originY;
	private static int turnCounter;
	public static int mapWidth;
	public static int mapHeight;
	public static GameEntity targetEntity;
	public static int selectedPlayer;
	private static int gold;
	private static int scrollOffset;
	public static int difficultyTier;
	private static byte[] flagBytes;
	private static byte[][] stackClear;
	private static int[] actorSteps;
	private static int selectedIcon;
	private static byte[][] dialogText;
	private static int entryCount;
	private static int itemStartIndex;
	private static int elapsedFrames;
	private static int buildingScroll;
	private static int typeSlotCount;
	private static int buildingSlotCount;
	private static boolean startedByMessage;
	private static boolean hasBonus;
	private static boolean cityMode;
	private static int[][] damageTable;
	private static int lastScreen;
	private static int dialogId;
	private static boolean[] flags;
	private static int researchQueue;
	private static byte[] currentMap;
	private static byte[][] techTree;
	private static byte[][] techStates;
	private static Image background;
	static boolean dirty;
	/** Per-slot cooldown timers. */
	private static long[] cooldowns;
	private static int[] freeTimes;
	private static boolean[] cooldownEnabled;
	private static byte[] buildMap;
	private static byte[] eventParam;
	private static byte[] eventTimer;
	private static boolean[] registered;
	private static boolean cutscene;
	private static String[] messages;
	private static byte[] settings;
	private static UnitQueue cmdQueue;
	private static UnitQueue armyList;
	private static boolean[][] bankFlags;
	private static boolean[][] flagGrid;
	private static int attackTurns;
	private static int actionParam;
	public static Graphics graphics = null;
	static GameState instance;

	/** Counts the player's units of kind 0. */
	private static int countOwnedUnits(int player) {
		int count = 0;
		for (int i = 0; i < unitList.size; i++) {
			GameEntity unit = (GameEntity) unitList.items[i];
			if (unit.getAttribute(0) == player && unit.kind == 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Clears all totals first so repeated calls do not accumulate. Then, for each player entry
	 * that is not -1, it adds armyList amounts per type and subtracts one for each owned unit
	 * whose attribute 35 is set.
	 */
	private static void rebuildStackClear() {
		for (int i = 0; i < stackClear.length; i++) {
			for (int j = 0; j < stackClear[i].length; j++) {
				stackClear[i][j] = 0;
			}
		}
		for (int i = 0; i < flagBytes.length; i++) {
			if (flagBytes[i] != -1) {
				byte playerIdx = flagBytes[i];
				countTilesByType(playerIdx);
				for (int j = 0; j < armyList.size; j++) {
					NTile tile = (NTile) armyList.items[j];
					int cell = tile.typeIndex;
					if (cell != -1) {
						stackClear[playerIdx][cell] += tile.amount;
					}
				}
				for (int j = 0; j < unitList.size; j++) {
					GameEntity unit = (GameEntity) unitList.items[j];
					if (unit.getAttribute(0) == playerIdx && unit.getAttribute(35) != -1) {
						stackClear[playerIdx][unit.getAttribute(35)]--;
					}
				}
			}
		}
	}

	/**
	 * Adjusts the same counter that rebuildStackClear recomputes, so the next rebuild overwrites
	 * this change.
	 */
	public static void addCost(int playerIdx, int cell, int amount) {
		stackClear[playerIdx][cell] += amount;
	}


	private static void drawFooter() {
		// States 7, 16 and 17 use the sheet 4 frame instead of sheet 0.
		if (screenState == 7 || screenState == 16 || screenState == 17) {
			spriteSheets[4].draw(graphics, 1, -12, 128, 0);
		}
		else {
			spriteSheets[0].draw(graphics, 0, 0, 128, 0);
		}

		// The bottom piece is skipped in states 12, 4 and 11, and in state 17 unless cityMode is
		// set.
		if (screenState != 12 && screenState != 4 && screenState != 11 && (screenState != 17 || cityMode)) {
			spriteSheets[0].draw(graphics, 4, 110, 128, 0);
		}
	}

	private static void updateScreen(int screen) {
		switch (screen) {
		case 0:
			setAllDone();
			return;

		case 2:
			// A pending screenFlag switches to state 13 and is cleared before any input is read.
			if (screenFlag) {
				setState(13, true, true);
				screenFlag = false;
				return;
			}
			int action;
			if ((action = handleInput(actorSteps)) == 18) {
				setState(13, false, true);
			}
			else if (action == 19) {
				setState(7, true, true);
			}
			else if (action == 5) {
				startedByMessage = false;
				// Cursor 1 opens state 17 in building mode; any other cursor opens the type list.
				if (cursor == 1) {
					startedByMessage = true;
				}
				setState(17, true, true);
			}
			return;

		case 3:
			setAllDone();
			spriteSheets[31].draw(graphics, 6, 0, 0, 0);
			fontSprites[0].drawText(graphics, getString(64), 64, 3, 17);
			fontSprites[0].drawText(graphics, formatMessage(59, String.valueOf(actorGroup.getAttribute(1))),
					5, 18, 20);
			fillRectColor(0, 26, 128, 1, 6139622);
			int growth;
			// A positive count is shown as is, 0 shows "1", and a negative count shows "-".
			String text = (growth = actorGroup.computeGrowthTurns()) > 0 ? String.valueOf(growth)
					: growth == 0 ? "1" : "-";
			fontSprites[0].drawText(graphics, formatMessage(60, text), 123, 18, 24);

			drawListPaged(actorSteps, cursor, 24, 50, 20, false);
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

	private static void updateMenu(int screen) {
		switch (screen) {

		case 0: {
			setAllDone();
			// Returning from states 13, 11 or 12 keeps the existing list and selection instead of
			// rebuilding them.
			if (prevState != 13 && prevState != 11 && prevState != 12) {
				updateAvailability(actorGroup, true);
				// Sized for the worst case, where every type flag and every item state is listed.
				// Rows hold category 1 entries first, then category 3 entries starting at
				// typeSlotCount.
				dialogText = new byte[actorGroup.typeFlags.length + actorGroup.itemStates.length][2];
				entryCount = 0;
				selectedIcon = 0;
				int cargoKind = -1;
				int cargoType = -1;
				if (actorGroup.cargo != null) {
					cargoKind = actorGroup.cargo.kind;
					cargoType = actorGroup.cargo.getAttribute(4);
				}
				for (int i = 0; i < actorGroup.typeFlags.length; i++) {
					if (actorGroup.hasTypeFlag(i) || actorGroup.canAttackType(1, i)) {
						dialogText[entryCount][0] = 1;
						dialogText[entryCount][1] = (byte) i;
						if (cargoType == i && cargoKind == 1) {
							selectedIcon = entryCount;
						}
						entryCount++;
					}
				}
				typeSlotCount = entryCount;
				itemStartIndex = entryCount;
				for (int i = 0; i < actorGroup.itemStates.length; i++) {
					if (actorGroup.hasItemFlag(i) || actorGroup.canAttackType(3, i)) {
						dialogText[entryCount][0] = 3;
						dialogText[entryCount][1] = (byte) i;
						if (cargoType == i && cargoKind == 3) {
							selectedIcon = entryCount;
						}
						entryCount++;
					}
				}
				buildingSlotCount = entryCount - typeSlotCount;
			}
			needsRedraw = true;
			return;
		}

		case 1:
			// cityMode is only set here, never cleared in this method.
			if (actorGroup.cargo != null) {
				cityMode = true;
			}
			break;

		case 2:
			if (screenFlag) {
				setState(13, true, true);
				screenFlag = false;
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

			if (startedByMessage) {
				buildingScroll = wrapIndex(buildingScroll, 0, buildingSlotCount, step);
			}
			else {
				elapsedFrames = wrapIndex(elapsedFrames, 0, typeSlotCount, step);
			}

			// Maps the active cursor to a dialogText row. Building cursors sit after the type
			// rows, so with typeSlotCount 3 and buildingScroll 1 the row is 4.
			selectedIcon = elapsedFrames;
			if (startedByMessage) {
				selectedIcon = buildingScroll + typeSlotCount;
			}

			if (key == 18) {
				setState(13, true, true);
			}
			else if (key == 19) {
				if (actorGroup.cargo != null || cityMode) {
					setState(16, true, true);
				}
			}
			else if (key == 5 && (buildingSlotCount > 0 || !startedByMessage)) {
				GameEntity.paintDepth = 2;
				/* Each row holds (category, index). */
				byte typeA = dialogText[selectedIcon][0];
				byte typeB = dialogText[selectedIcon][1];
				boolean canAttack;
				String firstLineText = null;

				if ((canAttack = actorGroup.canAttackType(typeA, typeB)) == true) {
					GameEntity target = findUnitByType(typeA, 4, typeB, false);
					firstLineText = formatMessage(33, getString(target.getAttribute(35) + 1616));
				}

				if (actorGroup.cargo != null) {
					int baseId = actorGroup.cargo.kind == 1 ? 1024 : 1040;
					String itemText = getString(actorGroup.cargo.getAttribute(4) + baseId);
					if (isSelectedSame()) {
						// The price is 3 times the cargo's current HP, so HP 20 costs 60 gold.
						if (gold >= 3 * actorGroup.cargo.getCurrentHp()) {
							showDialog(3, 7, formatString(getString(44), new String[] { itemText, String.valueOf(3 * actorGroup.cargo.getCurrentHp()) }));
						}
						else {
							showMessage(getString(32), 17, true, true, 7);
						}

					}
					else {
						showDialog(4, 7, formatMessage(45, itemText));
					}
				}
				else {
					if (canAttack) {
						showMessage(firstLineText, 17, true, true, 7);
					}
					else {
						applySelection();
						setState(7, true, true);
					}
				}
				// Without cargo the parameter is 8. With cargo it is 6 and the bonus is set.
				if (actorGroup.cargo == null) {
					actionParam = 8;
				}
				else {
					hasBonus = true;
					actionParam = 6;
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
				spriteSheets[31].draw(graphics, 6, 0, 0, 0);

				fontSprites[0].drawText(graphics, getString(startedByMessage ? 58 : 57), 125, 3, 24);
				
				spriteSheets[17].draw(graphics, 1, 2, 2, 0);
				fontSprites[0].drawText(graphics, "" + gold, 12, 3, 0);

				// An empty building list shows a fixed text and does not touch dialogText.
				if (buildingSlotCount <= 0 && startedByMessage) {
					String text = getString(1039);
					short[] sizes = fontSprites[0].measureText(text, 118, false);
					fontSprites[0].drawTextWrapped(graphics, text, sizes, 64, 64, 0, -1, 17);
				}
				else {
					byte typeA = dialogText[selectedIcon][0];
					byte typeB = dialogText[selectedIcon][1];
					GameEntity unit = null;
					if (actorGroup.cargo != null && actorGroup.cargo.kind == typeA && typeB == actorGroup.cargo.getAttribute(4)) {
						unit = actorGroup.cargo;
					}
					else {
						unit = findUnitByType(typeA, 4, typeB, false);
					}
					String text = getString(typeB + (typeA == 1 ? 1024 : 1040));
					fontSprites[0].drawText(graphics, text, 64, 17, 17);
					int value = ceilDiv(unit.getMaxHp(), actorGroup.getAttribute(14));
					boolean sameSel = false;
					if (actorGroup.cargo != null && (sameSel = isSelectedSame())) {
						value = getLevelIndex(actorGroup);
					}
					fontSprites[0].drawText(graphics, value + " " + getString(1105), 64, 29, 17);

					if ((typeSlotCount > 1 && !startedByMessage) || (buildingSlotCount > 1 && startedByMessage)) {
						spriteSheets[0].draw(graphics, 51, 104, 14, 0);
						spriteSheets[0].draw(graphics, 50, 24, 14, 0);
					}

					fillRectColor(0, 39, 128, 1, 6139622);
					int dx = 0;
					if (startedByMessage) {
						dx = -12;
					}

					drawPair(getString(1111), String.valueOf(3 * unit.getCurrentHp()), 3, dx + 64);
					if (!startedByMessage) {
						drawPair(getString(1107), String.valueOf(unit.getAttribute(32) / 10), 3, 73);
					}

					fillRectColor(0, 99, 128, 1, 6139622);

					if ((actorGroup.cargo != null && sameSel)) {
						fontSprites[0].drawText(graphics, getString(454), 64, 105, 17);
					}
					else {
						fontSprites[0].drawText(graphics, getString(453), 64, 105, 17);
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
		fontSprites[0].drawText(graphics, left, 3, y, 20);
		fontSprites[0].drawText(graphics, right, 125, y, 24);
	}

	/**
	 * Requires actorGroup.cargo to be non-null. Building mode compares attribute 33; otherwise
	 * attribute 4 is compared.
	 */
	private static boolean isSelectedSame() {
		GameEntity unit = findUnitByType(dialogText[selectedIcon][0], 4, dialogText[selectedIcon][1], false);
		boolean same = false;
		if (actorGroup.cargo.kind == unit.kind) {
			if (startedByMessage) {
				same = actorGroup.cargo.getAttribute(33) == unit.getAttribute(33);
			}
			else {
				same = actorGroup.cargo.getAttribute(4) == unit.getAttribute(4);
			}
		}
		return same;
	}

	private static void updateAvailability(GameEntity unit, boolean flag) {
		// Side 0 is used when isDead(unit) is true, otherwise side 1. flagGrid, bankFlags and
		// techStates share this index.
		int side = isDead(unit) ? 0 : 1;

		for (int i = 0; i < unit.itemStates.length; i++) {
			GameEntity other = findUnitByType(3, 4, i, false);
			boolean notBlocked = !flagGrid[side][i];
			int req1 = other.getAttribute(28);
			int req2 = other.getAttribute(29);
			int turns = attackTurns;
			int i4 = i;
			int level = turns;
			// Turn counts above 2 all use row 3, so damageTable needs at least four rows. When
			// attackTurns is 0, the table is not required to match.
			if (turns > 2) {
				level = 3;
			}
			int j = 0;
			boolean found;
			while (true) {
				if (j >= damageTable[level].length) {
					found = false;
					break;
				}
				if (damageTable[level][j] == i4) {
					found = true;
					break;
				}
				j++;
			}
			// This can only set state 1. Items that fail the test keep whatever state they already
			// had.
			if ((found || attackTurns == 0) && notBlocked && !unit.isItemOwned(i)
					&& (req1 == -1 || unit.isItemOwned(req1)) && (req2 == -1 || isResearched(req2, true))) {
					unit.setItemState(i, 1);
			}
		}

		for (int i = 0; i < unit.typeFlags.length; i++) {
			GameEntity other = findUnitByType(1, 4, i, false);
			boolean notBlocked = !bankFlags[side][i];
			int req = other.getAttribute(29);
			int state;
			if (notBlocked && (req == -1 || isResearched(req, isDead(unit))) && unitSprites[other.typeId] != null) {
				int cell;
				int value;
				if ((cell = flag ? other.getAttribute(35) : -1) != -1) {
					int owner = unit.getAttribute(0);
					// With no capacity left for the unit's cell, the state is 3 instead of 1. When
					// flag is false, the capacity check is skipped.
					if (stackClear[owner][cell] <= 0) {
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
			// Type 0 always ends up as 0. Type 1 is also cleared when attackTurns is 1 and a dead
			// unit with attribute 4 equal to 1 exists.
			if (i != 0) {
				if (i == 1) {
					boolean unusedA = true;
					boolean unusedB = true;
					int unitsFound = 0;
					if (attackTurns == 1) {
						for (int k = 0, n = unitList.size; k < n; k++) {
							GameEntity u = (GameEntity) unitList.items[k];
							if (isDead(u) && u.getAttribute(4) == 1) {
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
			boolean noPrereq = req == -1 || (!unit.hasTypeFlag(req) && !unit.canAttackType(1, req));
			
			boolean keep;
			if ((keep = flagged && noPrereq) == false) {
				unit.setTypeFlag(i, 0);
			}
		}
	}



	private static void applySelection() {
		byte typeA = dialogText[selectedIcon][0];
		byte typeB = dialogText[selectedIcon][1];
		actorGroup.spawnCargo(typeA, typeB);
	}

	/**
	 * Returns -1 when the unit or its cargo is null.
	 */
	public static int getLevelIndex(GameEntity unit) {
		if (unit != null) {
			if (unit.cargo != null) {
				int attr = unit.getAttribute(14);
				int hp = unit.cargo.getCurrentHp();
				return ceilDiv(hp, attr);
			}
		}
		return -1;
	}

	private static void handleBack() {
		if (screenFlag)
		{
			// Previous states 16 and 17 are restored without the first flag. State 21, or a set
			// refreshStep, returns to 21.
			if (prevState != 21 && !refreshStep) {
				if (prevState == 16) {
					setState(16, false, true);
				}
				else if (prevState == 17) {
					setState(17, false, true);
				}
				else {
					setState(7, true, true);
				}
			}
			else {
				setState(21, false, true);
			}
			screenFlag = false;
		}
		else {
			setState(lastScreen, true, true);
		}
	}

	private static void moveMenuCursor() {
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
			if (hasFocus) {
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
		saveGame();
	}

	/**
	 * Only state 2 counts. The state 1 set by updateTechStates does not.
	 */
	public static final boolean isResearched(int id, boolean flag) {
		int side = flag ? 0 : 1;
		if (techStates[side][id] == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Uses only the first row whose entry 0 matches id. Entries from index 2 on are child ids.
	 * Each child is marked for both sides before recursing, and flags[child] stops repeated
	 * visits. Each mark also rebuilds stackClear.
	 */
	private static void researchChildren(int id) {
		for (int i = 0; i < techTree.length; i++) {
			if (techTree[i][0] == id) {
				for (int j = 2; j < techTree[i].length; j++) {
					byte child = techTree[i][j];
					if (!flags[child]) {
						boolean flagA = true;
						byte childA = child;
						setResearched(child, flagA, true);
						boolean flagB = false;
						byte childB = child;
						setResearched(child, flagB, true);
						researchChildren(child);
					}
				}
				return;
			}
		}
	}

	private static void setResearched(int id, boolean flagA, boolean flagB) {
		int side = flagA ? 0 : 1;
		techStates[side][id] = 2;
		researchQueue++;
		flags[id] = true;
		byte level;
		// difficultyTier only rises, and only for side 0.
		if ((level = techTree[id][1]) > difficultyTier && flagA) {
			difficultyTier = level;
		}
		updateTechStates(flagA);
		if (flagB) {
			rebuildStackClear();
		}
	}

	private static void updateTechStates(boolean flag) {
		int side = flag ? 0 : 1;
		for (int i = 0; i < techTree.length; i++) {
			// A tech whose list beyond index 1 is empty counts as having all prerequisites, so it
			// becomes 1 once its flag is set.
			if (!isResearched(techTree[i][0], flag)) {
				boolean all = true;
				for (int j = 2; j < techTree[i].length; j++) {
					all &= isResearched(techTree[i][j], flag);
				}
				if (all && flags[techTree[i][0]]) {
					techStates[side][techTree[i][0]] = 1;
				}
			}
		}
	}

	public static int getLevelId(int index) {
		return currentMap[index];
	}

	private static boolean allResearched(boolean flag) {
		// Scans ids 0 to 42 on side 1 only. Ids whose flag is unset are ignored.
		for (int i = 0; i < 43; i++) {
			if (!isResearched(i, false) && flags[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only y, height and color are used. The fill is always 128 wide from x 0.
	 */
	private static void fillRectColor(int unusedA, int y, int unusedB, int height, int color) {
		graphics.setColor(color);
		fillCurrentRect(0, y, 128, height);
	}

	private static void drawScreen(int screen) {
		if (screen == -1 || screen == 0) {
			return;
		}
		// Draws into the background image and restores the previous Graphics at the end. Screens
		// -1 and 0 draw nothing.
		Graphics saved = graphics;
		setGraphics(background.getGraphics());
		switch (screen) {

		case 8:
			paintOverlay(graphics);
			break;

		case 6:
			updateScreen(3);
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 3:
			graphics.setColor(0);
			fillCurrentRect(0, 0, 128, 128);
			break;

		case 7:
			updateMenu(3);
			paintOverlay(graphics);
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 11:
			setScreen(3);
			paintOverlay(graphics);
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 5:
			moveToActor(actorGroup, 64, 64, true, false);
			addSignedId(9, true);
			// cutscene is false only while changeState(3) runs, and is set back to true
			// afterwards.
			cutscene = false;
			changeState(3);
			paintOverlay(graphics);
			cutscene = true;
			break;

		case 4:
			cutscene = false;
			changeState(3);
			cutscene = true;
			fillRectColor(0, 0, 128, 128, 993384);
			paintOverlay(graphics);
			break;

		case 1:
			cutscene = false;
			changeState(3);
			cutscene = true;
			fillRectColor(0, 0, 128, 128, 993384);
			break;

		case 10:
			cutscene = false;
			changeState(3);
			cutscene = true;
			paintOverlay(graphics);
			break;

		case 2:
		case 14:
			if (screen == 2) {
				fillRectColor(0, 0, 128, 128, 993384);
			}
			else {
				fillRectColor(0, 0, 128, 128, 0);
			}
			spriteSheets[35].draw(graphics, 0, 64, 30, 0);
			spriteSheets[35].draw(graphics, 11, 64, 33, 0);
		}
		setGraphics(saved);
	}

	/** Redraws the changed map area, or the whole view when it is marked dirty. */
	public static final void repaintMap(boolean resetRegion) {
		if (resetRegion) {
			Animator.reset(0);
			Animator.setRegion(0, originX - 15, originY - 15,
					background.getWidth() + 15, background.getHeight() + 15);
		}
		// MIN_VALUE acts as a sentinel meaning no dirty bounds were reported. clipRect holds x0,
		// y0, x1, y1, so the width is x1 - x0.
		clipRect[0] = Integer.MIN_VALUE;
		Animator.dirtyBounds(0, clipRect);
		if (clipRect[0] != Integer.MIN_VALUE) {
			drawCells((Graphics) null, clipRect[0], clipRect[1], clipRect[2] - clipRect[0], clipRect[3] - clipRect[1], false);
		}
		if (dirty) {
			// Uses the same 15-pixel margin before the origin as setRegion.
			drawCells((Graphics) null, originX - 15, originY - 15, 143, 143, true);
			// After a full redraw, the per-cell dirty marks are cleared so they are not drawn
			// again.
			for (int i = 0; i < mapHeight; i++) {
				for (int j = 0; j < mapWidth; j++) {
					cells[i][j].dirty = false;
				}
			}
			dirty = false;
		}
	}

	private static void setTimer(int id, long time, int value) {
		cooldowns[id] = time;
		freeTimes[id] = value;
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

	private static void queueEvent(int type, int param, int timer, boolean flag) {

		int unusedIndex = 0;

		// A slot is free when its timer is 0. If every slot is busy, the event is dropped without
		// notice.
		int j = 0;
		int slot;
		while (true) {
			if (j >= eventTimer.length) {
				slot = -1;
				break;
			}
			if (eventTimer[j] == 0) {
				slot = j;
				break;
			}
			j++;
		}
		int index = slot;
		if (slot != -1) {
			// Values are stored as bytes, so 200 becomes -56. A timer of 0 leaves the slot looking
			// free.
			buildMap[index] = (byte) type;
			eventParam[index] = (byte) param;
			eventTimer[index] = (byte) timer;
			registered[index] = flag;
			setEventSlot(index, timer);
		}
	}

}
