import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Shared game, sound and data-block state lives in static fields; instance refers to the single
 * canvas object.
 */
public final class GameState extends FullCanvas implements GameListener, Runnable {

	private static boolean pageDirty;
	private static boolean isActive;
	private static int lastTick;
	private static int tileWidth;
	private static int[][] grid;
	private static int tileHeight;
	private static byte[] mapData;
	private static int[] valueTable;
	private static int gridCols;
	private static int gridRows;
	private static int viewCols;
	private static int viewRows;
	public static short[] mapTiles;
	private static int scrollX;
	private static int scrollY;
	private static int scrollStep;
	private static byte[] eventParam;
	private static int cursorX;
	private static int cursorY;
	private static UnitQueue unitList;
	public static SpriteFont[] spriteSheets;
	private static SpriteFont[] fontSet;
	private static boolean hasFocus;
	private static short[] hitShapes;
	public static int originX;
	public static int originY;
	private static int selectionIndex;
	private static int minCol;
	public static int dragDistance;
	private static int activeNation;
	public static GameEntity cursorEntity;
	private static int currentCivId;
	private static int initPhase;
	private static int turnCounter;
	private static int yearValue;
	private static int scoreValue;
	private static int timerValue;
	private static byte[] flagBytes;
	private static int[] playerStats;
	private static byte[][] mapLayers;
	private static short[] cachedValues;
	private static byte[][] textBlocks;
	private static byte[] tileFlags;
	private static Item[] items;
	private static boolean[] visibleFlags;
	public static GameEntity selectedUnit2;
	private static byte[][] imageData;
	private static short[] pathNodes;
	private static boolean adjustedMode;
	private static byte[] settings;
	private static UnitQueue cityList;
	private static boolean isSelling;
	private static boolean sendFlagB;
	private static boolean lastPage;
	static boolean gameEndPending;
	static GameEntity pendingUnit; // A unit requesting update
	static boolean dragging2;
	private static String pageText;
	private static SpriteFont cityFont;
	private static int totalPages;
	private static int currentPage;
	private static int linesPerPage;
	private static short[] pageWidths;
	private static byte[][] soundBuffers;
	private static Sound sound;
	private static int soundId2;
	private static int queuedY;
	private static int queueLength;
	private static long lastSoundTime;
	private static short[] soundCooldown;
	private static int columnIndex;
	private static int labelLine;
	private static int labelLines; // number of lines in the text
	private static short[] clipRects;
	private static int[] currentMenu;
	private static SpriteFont[] labelFonts;
	private static byte[][] blockData;
	private static short[][] blockOffsets;
	private static byte[][] blockLinks;
	private static byte[] blockBytes; // contents of the opened binary block
	private static int blockIndex;
	private static int blockPos;
	private static int drawMode; // active record type from the block
	private static int recordIndex; // active record index from the block
	private static int recordFlags;
	private static boolean recordFlagA;
	static boolean drawEnabled;
	private static boolean keyHeld;
	private static boolean fullScreen;
	private static int recordX; // X position
	private static int barOffset; // Y position
	static int fontHeight;
	private static int itemHeight;
	static int recordExtraA;
	static int recordExtraB;
	private static int polyX0;
	private static int polyY0;
	private static int polyX1;
	private static int polyY1;
	private static int polyX2;
	private static int polyY2;
	private static int actionType;
	private static int actionParam;
	private static int actionSub;
	private static int actionA;
	private static int actionB;
	private static int actionC;
	private static int actionD;
	private static int actionE;
	private static int actionF;
	private static int actionG;
	private static int actionH;
	private static boolean recordFlagE;
	private static int actionCountA;
	private static int actionCountB;
	static int currentColor;
	private static int colorValue;
	private static boolean roundedShapes;
	private static int colorDepth;
	private static int colorMode;
	private static int pendingByte;
	private static int linkTarget;
	private static int linkX;
	private static int linkY;
	private static short[] blockOffsetsX; // the block coordinates
	private static int offsetX;
	private static int offsetY;
	private static String[][] cellNames;
	public static Graphics graphics = null;
	static GameState instance; // The obligatory singleton
	private static Random random; // Pseudo-random number gen. object
	private static InputStream resourceStream;
	private static short spriteIndex;

	/**
	 * Checks whether a selectable unit is under the pointer and handles its selection.
	 */
	private static boolean selectTarget() {
		// Nothing is selectable unless updateActor has set gameEndPending.
		if (!gameEndPending) {
			return false;
		}
		GameEntity b;
		for (int i = 0; i < unitList.size; i++) {
			b = (GameEntity) unitList.items[i];
			// Only kind-0 entities that isDead accepts and that updateActor marked attacked are
			// candidates.
			if (b.kind != 0) {
				continue;
			}
			if (isDead(b) && b.attacked) {
				final int j = b.screenX - originX;
				final int k = b.screenY - originY;
				// The hit area is placed at the entity's position relative to the view origin.
				computeRect(12, 6, hitShapes, j, k);
				// During a drag, only the unit already pending is tested.
				if (dragging2 && b != pendingUnit) {
					continue;
				}
				if (hitTest(hitShapes)) {
					// Key 5 on a hit ends the selection and clears both flags; otherwise this unit
					// becomes the pending one and a drag starts.
					if (5 == findPressedKey()) {
						gameEndPending = (dragging2 = false);
						return true;
					} else {
						pendingUnit = b;
						dragging2 = true;
						adjustedMode = true;
						return true;
					}
				} else {
					// A miss cancels the drag, but the scan goes on with the next entity.
					dragging2 = false;
				}
			}
		}
		return false;
	}

	/**
	 */
	private static void updateTargets() {
		// Reruns updateActor for every city that isDead accepts; other entities keep their
		// previous attacked value.
		GameEntity b;
		for (int i = 0; i < unitList.size; i++) {
			b = (GameEntity) unitList.items[i];
			if (b.isCity()) {
				if (isDead(b)) {
					updateActor(b);
				}
			}
		}
	}

	/**
	 * Marks the entity as able to act and updates the gameEndPending flag accordingly.
	 */
	public static void updateActor(GameEntity c) {
		final boolean flag = collectReachable(c, 1, null);
		// attacked needs both something reachable and at least one move left.
		c.attacked = flag && c.moves > 0;
		gameEndPending = gameEndPending | c.attacked;
		// gameEndPending accumulates over calls but is forced false whenever activeNation is not
		// 0.
		gameEndPending = gameEndPending && activeNation == 0;
		return;
	}

	/**
	 * -1 marks a free slot. The value is added only if no free slot is missing and it is not
	 * already present; the duplicate check stops at the first -1.
	 */
	private static final void addQueued(int i) {
		for (int j = 0; j < flagBytes.length; j++) {
			if (flagBytes[j] == i) {
				return;
			}
			if (flagBytes[j] != -1) {
				continue;
			}
			flagBytes[j] = (byte) i;
			// entry 21 is always moved to the front
			if (i == 21) {
				// The swap keeps the displaced front entry in the slot just filled.
				byte byte0 = flagBytes[0];
				flagBytes[0] = (byte) i;
				flagBytes[j] = byte0;
			}
			break;
		}
	}

	/**
	 * Round-robin over the entries, wrapping at the array end or at the first free slot. With {3,
	 * 7, -1, ...} and currentCivId 1, the index moves to 2, finds -1, and returns 3 from slot 0.
	 * If slot 0 is free, the result is -1.
	 */
	private static final int nextQueued() {
		currentCivId++;
		if (currentCivId >= flagBytes.length) {
			currentCivId = 0;
		}
		byte byte0;
		if ((byte0 = flagBytes[currentCivId]) == -1) {
			byte0 = flagBytes[currentCivId = 0];
		}
		return byte0;
	}

	private static boolean hasQueued(int flag) {
		for (int i = 0; i < flagBytes.length; i++) {
			if (flagBytes[i] == flag) {
				return true;
			}
		}
		return false;
	}

	private static void sendPacket(int target, boolean flag, boolean isSell, int action) {
		// The message id is the base 1521 for a sale or 1527 otherwise, plus the offset from
		// randomRange(0, 3).
		int i = randomRange(0, 3);
		if (isSell) {
			i += 1521;
		} else {
			i += 1527;
		}
		sendFlagB = true;
		isSelling = isSell;
		showMessage(18, target, i, action);
	}

	private static void sendAck(int i, int flag) {
		int j = randomRange(0, 3);
		// A flag other than 0 or 1 leaves only the random offset.
		switch (flag) {
			case 0:
				j += 1530;
				break;

			case 1:
				j += 1533;
				break;
		}
		showMessage(19, i, j, 0);
	}

	private static void handleMenuKey(int key) {
		switch (key) {
			case 2:
				// Key 3 pages back, key 4 pages forward, and key 19 leaves the pager.
				if (findPressedKey() == 3) {
					pageDirty = true;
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
					pageDirty = true;
					if (++currentPage >= totalPages) {
						// With lastPage set, stepping past the last page starts the level and
						// clears lastPage instead of wrapping.
						if (lastPage) {
							startLevel(4, mapData, false);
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
						startLevel(4, mapData, false);
						lastPage = false;
						return;
					} else {
						setState(14, true, true);
						return;
					}
				}
				break;

			case 0:
				cityFont = fontSet[0];
				pageDirty = true;
				StringBuffer stringbuffer;
				(stringbuffer = new StringBuffer()).setLength(0);
				// Strings 356 to 368 each form one line; a missing string becomes an empty line.
				for (int i = 356; i < 369; i++) {
					String s;
					if ((s = getString(i)) == null) {
						s = "";
					}
					if (i == 358) {
						s = (new StringBuffer()).append(s).append(" ").append(((MIDlet) GloftCIVI.instance).getAppProperty("MIDlet-Version")).toString();
					}
					stringbuffer.append((new StringBuffer()).append(s).append("\n").toString());
				}
				int j;
				pageText = stringbuffer.toString();
				// The first entry from wrapText is the line count. Pages are that count divided by
				// linesPerPage, rounded up, at a wrap width of 240 / 2 - 2 = 118.
				totalPages = (pageWidths = cityFont.wrapText(pageText, 240 / 2 - 2, false))[0] / linesPerPage;
				if ((j = pageWidths[0] % linesPerPage) > 0) {
					totalPages++;
					// A single leftover line whose width entry is 0 gets no page of its own. For
					// example, 13 lines at 6 per page give 2 pages with 1 left over, so 3 pages,
					// or back to 2 if that line is empty.
					if (j == 1 && pageWidths[pageWidths[0] << 1] == 0) {
						totalPages--;
					}
				}
				currentPage = 0;
				return;

			// free the arrays
			case 1:
				pageText = null;
				pageWidths = null;
				break;

			case 3:
				// This case draws only while pageDirty is set and does not clear it.
				if (pageDirty) {
					spriteSheets[31].drawFrame(graphics, 0, 0, 0, 0);
					spriteSheets[31].drawFrame(graphics, 5, 0, 0, 0);
					cityFont.drawString(graphics, getString(5), 64, 3 + 3, 3);
					cityFont.drawPage(graphics, pageText, pageWidths, 64, 64, currentPage * linesPerPage, linesPerPage, 3);
					cityFont.drawString(graphics, (new StringBuffer()).append("").append(currentPage + 1).append("/").append(totalPages).toString(), 64, 118, 3);
					spriteSheets[0].drawFrame(graphics, 4, 110, 128, 0);
					spriteSheets[0].drawFrame(graphics, 51, 76, 113, 0);
					spriteSheets[0].drawFrame(graphics, 50, 52, 113, 0);
					return;
				}
				break;
		}
	}

	private static void initSoundTable() {
		// The 16 slots must agree with the hard-coded limit of 16 in playSound.
		queueLength = 16;
		soundBuffers = new byte[16][];
	}

	private static final void resetFlags() {
		int i, m, n;
		try {
			i = rowIndex("/10");
			for (int j = 0; j < grid[i].length; j++) {
				m = getCellFlags(i, j);
				n = m;
				if ((n & 2) != 0) {
					// For each cell in that row with bit 0x2 set, bits 0x4 and 0x2 are cleared and
					// the player is released. Any exception, such as a missing row, silently ends
					// the pass.
					m = m & 0xfffffffb;
					setCellFlags(i, j, m & 0xfffffffd);
					releaseSound(j);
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
			if (soundId2 > -1 && soundId2 < 16) {
				if (System.currentTimeMillis() - lastSoundTime < soundCooldown[soundId2]) {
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
			stopSound(soundId2);
			byte data[] = soundBuffers[soundId];
			if (soundId < queueLength && soundId >= 0) {
				try {
					InputStream stream = new ByteArrayInputStream(data);
					sound = new Sound(data, 1);
					stream.close();
				} catch (Exception exception) {
				}
			}
			// Failures in building or playing are swallowed, and soundId2 and queuedY change only
			// after play returns.
			sound.play(1);
			soundId2 = soundId;
			queuedY = volume;
		} catch (Exception e) {
		}
	}

	private static void stopSound(int soundNo) {
		try {
			if (soundNo < 0 || soundNo >= queueLength) {
				return;
			}
			if (sound != null) {
				sound.stop();
				releaseSound(soundNo);
			} else {
				return;
			}
			// These are reset only when a player existed.
			queuedY = -1;
			soundId2 = -1;
		} catch (Exception e) {
		}
	}

	private static void releaseSound(int dataId) {
		if (dataId < 0 || dataId >= queueLength) {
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
		int id = soundId;
		// Id 0 plays even when settings[4] is 1.
		if (settings[4] != 1 || id == 0) {
			playSound(id, 0);
		}
	}

	private static void stopAllSounds() {
		// Once the first in-range call has cleared the player, the remaining calls return early.
		for (int i = 0; i < queueLength; i++) {
			stopSound(i);
		}
	}

	private static void loadLabels() {
		clipRects = labelFonts[0].wrapText(getString(currentMenu[columnIndex] + 1), 108, false);
		// Labels use five lines per page, rounded up, and never fewer than one page; 12 lines give
		// 3 pages.
		labelLines = clipRects[0] / 5;
		final int i;
		if ((i = clipRects[0] % 5) < 0) {
			labelLines--;
		} else if (i > 0) {
			labelLines++;
		}
		if (labelLines <= 0) {
			labelLines = 1;
		}
		labelLine = 0;
	}

	private static byte readByte3() {
		return blockBytes[blockPos++];
	}

	private static int readUByte() {
		return 0xff & blockBytes[blockPos++];
	}

	private static void writeByte(int i) {
		blockBytes[blockPos++] = (byte) i;
	}

	private static void writeBool(boolean flag) {
		writeByte(flag ? 1 : 0);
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

	private static void writeShort(int i) {
		blockBytes[blockPos++] = (byte) i;
		blockBytes[blockPos++] = (byte) (i >> 8);
	}

	private static void skipBytes(int i) {
		blockPos += i;
	}

	/**
	 * Each type must write the same fields, in the same order and widths, that readState reads for
	 * it, or every later field in the record shifts.
	 */
	private static void writeState(int drawMode2) {
		switch (drawMode2) {
			case 0:
				writeByte(actionType);
				writeShort(actionParam);
				writeBool(drawEnabled);
				writeByte(actionCountA);
				writeByte(actionSub);
				break;

			case 1:
				writeShort(fontHeight);
				writeShort(itemHeight);
				break;

			case 2:
				break;

			case 3:
				writeByte(actionType);
				writeShort(actionC);
				writeBool(drawEnabled);
				writeBool(recordFlagE);
				writeByte(actionA);
				writeByte(actionB);
				writeByte(actionCountA);
				writeByte(actionCountB);
				writeByte(actionD);
				break;

			case 4:
				writeShort(fontHeight);
				writeShort(itemHeight);
				writeByte(actionE);
				writeByte(actionType);
				writeShort(actionC);
				writeBool(drawEnabled);
				writeBool(recordFlagE);
				writeByte(actionA);
				writeByte(actionB);
				writeByte(actionCountA);
				writeByte(actionCountB);
				writeByte(actionD);
				writeShort(actionF);
				writeShort(actionG);
				writeShort(actionH);
				break;

			case 5:
				writeBool(drawEnabled);
				writeShort(fontHeight);
				writeShort(itemHeight);
				// The shift is arithmetic, so an alpha of 0x80 or more gives a negative value;
				// writeByte keeps only the low 8 bits, so the stored byte is still right.
				int i2 = (0xff000000 & currentColor) >> 24;
				int j2 = (0xff0000 & currentColor) >> 16;
				int k2 = (65280 & currentColor) >> 8;
				int l2 = 255 & currentColor;
				writeByte(i2);
				writeByte(j2);
				writeByte(k2);
				writeByte(l2);
				writeBool(roundedShapes);
				break;

			case 6:
				writeBool(drawEnabled);
				writeShort(fontHeight);
				writeShort(itemHeight);
				i2 = (0xff000000 & currentColor) >> 24;
				j2 = (0xff0000 & currentColor) >> 16;
				k2 = (65280 & currentColor) >> 8;
				l2 = 255 & currentColor;
				writeByte(i2);
				writeByte(j2);
				writeByte(k2);
				writeByte(l2);
				int k = (0xff000000 & colorValue) >> 24;
				int j1 = (0xff0000 & colorValue) >> 16;
				int l1 = (65280 & colorValue) >> 8;
				int i2_1 = 255 & colorValue;
				writeByte(k);
				writeByte(j1);
				writeByte(l1);
				writeByte(i2_1);
				writeByte(colorDepth != 4 ? 1 : 0);
				writeByte(colorMode);
				break;

			case 7:
				writeShort(drawEnabled ? 1 : 0);
				writeShort(pendingByte);
				break;

			case 8:
				writeShort(polyX0);
				writeShort(polyY0);
				writeShort(polyX1);
				writeShort(polyY1);
				writeShort(polyX2);
				writeShort(polyY2);
				// Here >> binds before &, so this is the top byte of currentColor, stored as a
				// 16-bit value from 0 to 255.
				i2 = 0xff & currentColor >> 24;
				j2 = (0xff0000 & currentColor) >> 16;
				k2 = (65280 & currentColor) >> 8;
				l2 = 255 & currentColor;
				writeShort(i2);
				writeShort(j2);
				writeShort(k2);
				writeShort(l2);
				writeShort(drawEnabled ? 1 : 0);
				break;

			case 9:
				writeShort(polyX0);
				writeShort(polyY0);
				writeShort(polyX1);
				writeShort(polyY1);
				i2 = 0xff & currentColor >> 24;
				j2 = (0xff0000 & currentColor) >> 16;
				k2 = (65280 & currentColor) >> 8;
				l2 = 255 & currentColor;
				writeShort(i2);
				writeShort(j2);
				writeShort(k2);
				writeShort(l2);
				writeShort(drawEnabled ? 1 : 0);
				break;

			case 10:
				writeShort(fontHeight);
				writeShort(itemHeight);
				writeBool(fullScreen);
				break;

			case 11:
				writeBool(recordFlagA);
				break;

			case 12:
				writeByte(actionType);
				writeShort(actionParam);
				writeBool(drawEnabled);
				writeByte(actionCountA);
				writeByte(actionSub);
				writeBool(keyHeld);
				writeByte(actionCountB);
				writeShort(linkTarget);
				writeShort(linkX);
				writeShort(linkY);
				writeBool(recordFlagE);
				break;

			case 13:
				writeShort(fontHeight);
				writeShort(itemHeight);
				i2 = (0xff0000 & currentColor) >> 16;
				j2 = (65280 & currentColor) >> 8;
				k2 = 255 & currentColor;
				writeByte(i2);
				writeByte(j2);
				writeByte(k2);
				writeShort(recordExtraA);
				writeShort(recordExtraB);
				writeBool(drawEnabled);
				break;
		}
	}

	// reads a record header: type, flags and position relative to the block
	private static void readHeader(int i) {
		// The header holds a signed type byte, a 16-bit flags field, then signed 16-bit X and Y
		// stored relative to the block.
		drawMode = readByte3();
		recordFlags = readUShort();
		recordIndex = i;
		recordX = readShort();
		barOffset = readShort();
		recordX += offsetX;
		barOffset += offsetY;
	}

	private static void readState(int drawMode2) {
		// keyHeld is cleared for every record and only type 12 reads it, so it never carries over
		// from the previous record.
		keyHeld = false;
		switch (drawMode2) {
			case 0:
				actionType = readUByte();
				actionParam = readShort();
				drawEnabled = readBool();
				actionCountA = readByte3();
				actionSub = readByte3();
				break;

			case 1:
				fontHeight = readUShort();
				itemHeight = readUShort();
				break;

			case 2:
				break;

			case 3:
				actionType = readUByte();
				actionC = readShort();
				drawEnabled = readBool();
				recordFlagE = readBool();
				actionA = readUByte();
				actionB = readUByte();
				actionCountA = readByte3();
				actionCountB = readByte3();
				actionD = readByte3();
				break;

			case 4:
				fontHeight = readUShort();
				itemHeight = readUShort();
				actionE = readByte3();
				actionType = readUByte();
				actionC = readShort();
				drawEnabled = readBool();
				recordFlagE = readBool();
				actionA = readUByte();
				actionB = readUByte();
				actionCountA = readByte3();
				actionCountB = readByte3();
				actionD = readByte3();
				actionF = readShort();
				actionG = readShort();
				actionH = readShort();
				break;

			case 5:
				drawEnabled = readBool();
				fontHeight = readUShort();
				itemHeight = readUShort();
				currentColor = (readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte();
				roundedShapes = readBool();
				break;

			case 6:
				drawEnabled = readBool();
				fontHeight = readUShort();
				itemHeight = readUShort();
				currentColor = (readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte();
				colorValue = (readUByte() << 24) | (readUByte() << 16) | (readUByte() << 8) | readUByte();
				// A nonzero byte gives 16 and zero gives 4; writeState writes 1 for anything but
				// 4.
				colorDepth = readUByte() != 0 ? 16 : 4;
				colorMode = readUByte();
				break;

			case 7:
				drawEnabled = readUShort() == 1;
				pendingByte = readUShort();
				break;

			case 8:
				polyX0 = readUShort();
				polyY0 = readUShort();
				polyX1 = readUShort();
				polyY1 = readUShort();
				polyX2 = readUShort();
				polyY2 = readUShort();
				// Each channel here takes a 16-bit slot, so the color uses 8 bytes instead of 4.
				currentColor = (readUShort() << 24) | (readUShort() << 16) | (readUShort() << 8) | readUShort();
				drawEnabled = readUShort() == 1;
				break;

			case 9:
				polyX0 = readUShort();
				polyY0 = readUShort();
				polyX1 = readUShort();
				polyY1 = readUShort();
				currentColor = (readUShort() << 24) | (readUShort() << 16) | (readUShort() << 8) | readUShort();
				drawEnabled = readUShort() == 1;
				break;

			case 10:
				fontHeight = readUShort();
				itemHeight = readUShort();
				fullScreen = readBool();
				break;

			case 11:
				recordFlagA = readBool();
				break;

			case 12:
				actionType = readUByte();
				actionParam = readShort();
				drawEnabled = readBool();
				// Unlike type 0, this count is read unsigned (0 to 255); writeByte stores the low
				// 8 bits, so both forms round-trip.
				actionCountA = readUByte();
				actionSub = readByte3();
				keyHeld = readBool();
				actionCountB = readByte3();
				linkTarget = readShort();
				linkX = readShort();
				linkY = readShort();
				recordFlagE = readBool();
				break;

			case 13:
				fontHeight = readUShort();
				itemHeight = readUShort();
				// Only red, green and blue are stored, so the loaded color always has an alpha
				// byte of 0.
				currentColor = (readUByte() << 16) | (readUByte() << 8) | readUByte();
				recordExtraA = readShort();
				recordExtraB = readShort();
				drawEnabled = readBool();
				break;
		}
	}

	private static int loadBlock(int i)
	{
		blockIndex = i;
		blockBytes = blockData[i];
		blockPos = 0;
		// Offsets are stored as x, y pairs; block 3 uses entries 6 and 7.
		offsetX = blockOffsetsX[i << 1];
		offsetY = blockOffsetsX[(i << 1) + 1];
		return blockBytes.length;
	}

	public static void seekBlock(int blockIdx, int recIdx)
	{
		int i2 = blockPos;
		// Loading resets blockPos to 0. With a negative recIdx the method returns before restoring
		// it, so blockPos stays 0.
		loadBlock(blockIdx);
		if (recIdx < 0) {
			return;
		}
		// The record's values land in the shared static fields; callers change one and call
		// writeBlockState to keep it.
		blockPos = blockOffsets[blockIdx][recIdx];
		readHeader(recIdx);
		readState(drawMode);
		blockPos = i2;
	}

	// writes the current record values back into the block
	public static void writeBlockState(int blockIdx, int recIdx)
	{
		int pos = blockPos;
		loadBlock(blockIdx);
		blockPos = blockOffsets[blockIdx][recIdx];
		drawMode = readByte3();
		recordFlags = readUShort();
		recordIndex = recIdx;
		// These skips net to zero, leaving blockPos on the stored X right after the flags.
		skipBytes(2);
		skipBytes(2);
		skipBytes(-4);
		// Coordinates are stored relative to the block, so a later readHeader returns the same
		// absolute position.
		writeShort(recordX - offsetX);
		writeShort(barOffset - offsetY);
		writeState(drawMode);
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
		int i2 = blockPos;
		int targetVal = linkTarget;
		int gIdx = blockIdx;
		int linkIndex = -1;
		int k2 = blockLinks[gIdx].length;

		for (int i = 0; i < k2; i++) {
			if (blockLinks[gIdx][i] == targetVal) {
				linkIndex = i;
				break;
			}
		}

		int pairedIndex = linkIndex;
		seekBlock(blockIdx, pairedIndex);
		blockPos = i2;
		return false;
	}

	private static void setFlag(int i, int j, boolean flag)
	{
		seekBlock(i, j);
		recordFlagE = flag;
		writeBlockState(i, j);
	}

	private static void setTurn(int i, int j, int k) {
		// This always edits record 0 of block 41. flushAction runs only when the value changes,
		// and before the new value is stored.
		seekBlock(41, 0);
		if (actionSub != k) {
			flushAction(41);
		}
		actionSub = k;
		writeBlockState(41, 0);
	}

	public static void setHoldFlag(int i, int j, boolean flag) {
		seekBlock(i, j);
		drawEnabled = flag;
		writeBlockState(i, j);
	}

	private static void setSpeed(int i, int j, int k) {
		seekBlock(i, j);
		// barOffset is absolute; writeBlockState subtracts the block's Y offset when storing it.
		barOffset = k;
		writeBlockState(i, j);
	}

	public static void setScale(int i, int j, int k) {
		seekBlock(i, j);
		actionParam = k;
		writeBlockState(i, j);
	}

	private static void setFlagAlt(int i, int j, boolean flag) {
		seekBlock(i, j);
		// keyHeld is written back only by type-12 records.
		keyHeld = true;
		writeBlockState(i, j);
	}

	private static void resetLabel(int i, int j, int k) {
		seekBlock(i, j);
		actionC = k;
		// Any name set by setLabel for this record is dropped along with the new value.
		cellNames[i][j] = null;
		writeBlockState(i, j);
	}

	public static void setLabel(int i, int j, String s) {
		cellNames[i][j] = s;
	}

}
