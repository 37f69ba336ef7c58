import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public final class GameState extends FullCanvas implements GameListener, Runnable {

	private static boolean running;
	private static boolean gameOver;
	private static boolean soundOn;
	private static int tickCount;
	private static int currentScreen;
	private static boolean dirty2;
	private static boolean flushPending;
	private static int[] tileIndexes;
	private static int[][] grid;
	private static int currentLoadIndex;
	private static int countdown;
	private static boolean hasMoved;
	private static byte[] mapData;
	private static int difficulty;
	private static byte[] levelData;
	private static int[] scoreTable;
	private static int clipX;
	private static int cameraX;
	private static int animFrame;
	public static short[] spriteFrames;
	private static int cursor;
	private static int lastTick;
	private static int frameCounter;
	private static byte[] byteTable;
	private static int[] menuItems;
	private static int tileWidth;
	private static int tileHeight;
	public static Tile tileGrid[][];
	private static Tile cellPath[];
	private static UnitQueue unitList;
	public static UnitQueue cityList;
	public static GameEntity selectedUnit;
	public static Terrain[] spriteSheets;
	public static Terrain[] iconSet;
	private static Terrain[] fontSprites;
	public static int[] clipRect;
	public static int originX;
	public static int originY;
	private static int loadCounter;
	private static int minCol;
	private static int loadLimit;
	private static int clipMode;
	private static int lastTurnNumber;
	private static int attackCount;
	public static int mapWidth2;
	public static int mapHeight;
	private static int[] actorSteps;
	private static GameEntity activeActor;
	private static byte[] musicData;
	private static UnitQueue activeSprite;
	static boolean dirty;
	private static final byte[] keyMask;
	private static String labels[];
	private static int countB;
	private static boolean[] blockedFlags;
	public static int elapsed;
	public static GameEntity selectedUnit2;
	private static boolean[] flagDone;
	private static int screenTimer;
	private static boolean inBattle;
	private static int panelX;
	private static int panelY;
	private static int menuState;
	private static int dragStartX;
	private static int dragStartY;
	private static int listIndexA;
	private static int columnCursor;
	// high 16 bits: display mask, low 16 bits: state
	private static int itemFlags[];
	private static short itemY[];
	private static short[] cachedValues;
	private static boolean[] activeFlags;
	private static int flagSnapshots[][];
	private static boolean flagsChanged;
	private static boolean dragging;
	private static int cursorX;
	private static int cursorY;
	private static int lastKind;
	private static int lastCol;
	private static int panelState;
	private static int startX;
	private static int startY;
	private static boolean cameraBusy;
	private static Tile cellMarkers[];
	private static UnitQueue actorGroup;
	private static UnitQueue orderQueue;
	private static String listLabels[];
	private static int listCount;
	public static short[][] cellAnim;
	private static int choice;
	private static int drawMode;
	private static int recordX;
	private static int barOffset;
	static int fontHeight;
	private static int itemHeight;
	private static int actionType;
	private static int actionParam;
	private static int actionSub;
	private static boolean recordFlagE;
	private static int actionCountB;
	static GameState instance;
	private static int cursorTable[];

	private static void drawCells(Graphics g, int left, int top, int right, int bottom, boolean marked)
	{

		for (int i = 0; i < mapHeight; i++)
		{
			for (int j = 0; j < mapWidth2; j++)
			{
				Tile tile;
				if ((tile = tileGrid[i][j]) == null || marked && (!tile.highlighted && !tile.selectable))
					continue;
				int k;
				int l;
				// With no Graphics, positions come straight from the grid and drawing goes through
				// Animator's queue.
				if (g != null)
				{
					cellToPixel(i, j, clipRect);
					k = clipRect[0];
					l = clipRect[1];
				} else
				{
					k = cellColumnX(i, j);
					l = i * tileHeight;
				}
				int i1;
				// Cull cells lying wholly outside the given rectangle. The larger tile side serves
				// as margin, so partly visible cells still draw.
				if ((i1 = Math.max(tileWidth, tileHeight)) + k <= left || k - i1 >= left + right || l + i1 <= top || l - i1 >= top + bottom)
					continue;
				drawSprite(g, iconSet[tile.baseSprite], tile.baseFrame, k, l, 0);
				if (tile.overlaySprite != -1)
					drawSprite(g, iconSet[tile.overlaySprite], tile.overlayFrame, k, l, 0);
				if (tile.selectable && selectedUnit != null && selectedUnit.isSettler())
					drawSprite(g, iconSet[12], 0, k, l, 0);
				for (int k1 = 0; k1 < unitList.size; k1++)
				{
					GameEntity sprite;
					if ((sprite = (GameEntity) unitList.items[k1]).row != tile.row || sprite.col != tile.col)
						continue;
					sprite.triggerEffect(k, l);
				}

				// border segments towards each of the six neighbours with a different owner
				for (int l1 = 0; l1 < 6; l1++)
				{
					if (tile.owner == null)
						continue;
					int i2;
					if ((i2 = tile.owner.getAttribute(0)) == -1)
						continue;
					if (g != null)
					{
						cellToPixel(tile.row, tile.col, clipRect);
						k = clipRect[0];
						l = clipRect[1];
					} else
					{
						k = cellColumnX(tile.row, tile.col);
						l = tile.row * tileHeight;
					}
					neighbourCell(tile.row, tile.col, l1, clipRect);
					Tile tile1;
					int k2 = (tile1 = getCell(clipRect[0], clipRect[1])) != null && tile1.owner != null ? tile1.owner.getAttribute(0) : -1;
					if (k2 == i2)
						continue;
					// Previous and next directions wrap around the six sides, so direction 0 pairs
					// with 5 and 1.
					int j2 = (l1 + 6 - 1) % 6;
					int i3 = (l1 + 6 + 1) % 6;
					neighbourCell(tile.row, tile.col, j2, clipRect);
					Tile tile2 = getCell(clipRect[0], clipRect[1]);
					neighbourCell(tile.row, tile.col, i3, clipRect);
					Tile tile3 = getCell(clipRect[0], clipRect[1]);
					int j3 = tile2 != null && tile2.owner != null ? tile2.owner.getAttribute(0) : -1;
					int k3 = tile3 != null && tile3.owner != null ? tile3.owner.getAttribute(0) : -1;
					// The frame for each border segment is direction*4 plus a corner choice. The
					// left end adds 1 when the previous neighbour has the same owner, and the
					// right end adds 3 or 2 depending on the next neighbour. Example: direction 2
					// with both neighbours the same gives frames 9 and 11.
					int l3 = (l1 << 2) + (j3 != i2 ? 0 : 1);
					int i4 = (l1 << 2) + (k3 != i2 ? 2 : 3);
					if (tile.owner.getAttribute(0) == 0)
						iconSet[11].setVariant(1);
					else
						iconSet[11].setVariant(0);
					drawSprite(g, iconSet[11], l3, k, l, 0);
					drawSprite(g, iconSet[11], i4, k, l, 0);
				}

			}

		}

		if (hasId(9))
			selectedUnit.paint(g, selectedUnit.x - originX, selectedUnit.y - originY, false);
	}

	private static void drawPath(Graphics g)
	{
		if (orderQueue.size < 1)
			return;
		fontSprites[0].setVariant(0);
		Tile tile;
		int i = cellPixelX((tile = (Tile) orderQueue.items[0]).row, tile.col);
		int j = cellPixelY(tile.row, tile.col);
		int k = cellPixelX(selectedUnit.row, selectedUnit.col);
		int l = cellPixelY(selectedUnit.row, selectedUnit.col);
		drawDots(g, i, j, k, l, 20);
		int i1 = ((Tile) orderQueue.items[0]).moveCost;
		// Turn counter starts at 1 if the unit still has moves this turn, otherwise at 2.
		int j1 = selectedUnit.moves <= 0 ? 2 : 1;
		if (orderQueue.size == 1)
			drawHint(g, i, j, j1);
		for (int k1 = 0; k1 < orderQueue.size - 1; k1++)
		{
			int l1 = j1 != 0 ? selectedUnit.getAttribute(32) : selectedUnit.moves;
			// When the summed cost reaches the allowance, the turn number is printed at the
			// current point and cost counting restarts for the next turn.
			if (l1 - i1 <= 0)
			{
				String s = String.valueOf(j1);
				fontSprites[0].drawString(g, s, i, j, 3);
				i1 = 0;
				j1++;
			}
			Tile tile1;
			i = cellPixelX((tile1 = (Tile) orderQueue.items[k1 + 1]).row, tile1.col);
			j = cellPixelY(tile1.row, tile1.col);
			i1 += tile1.moveCost;
			drawDots(g, i, j, cellPixelX((tile = (Tile) orderQueue.items[k1]).row, tile.col), cellPixelY(tile.row, tile.col), 20);
			if (k1 == orderQueue.size - 2)
				drawHint(g, i, j, j1);
		}

	}

	private static void drawHint(Graphics g, int x, int y, int i)
	{
		spriteSheets[6].setVariant(0);
		spriteSheets[6].drawFrame(g, 0, x, y, 0);
		if (hasLowState(17))
			spriteSheets[22].drawFrame(g, dragging && cursorX == 17 ? 23 : 22, x, y, 0);
		spriteSheets[2].drawFrame(g, 2, x, y, 0);
		fontSprites[0].drawString(g, String.valueOf(i), x, y, 3);
	}

	public static void drawSprite(Graphics g, Terrain sprite, int action, int x, int y, int strategy)
	{
		// A null Graphics means the frame is queued through Animator instead of drawn directly.
		if (g == null)
			Animator.queueDraw(0, sprite, action, x, y, 0, dirty);
		else
			sprite.drawFrame(g, action, x, y, 0);
	}

	public static final void markRegion(int i, int j, int k)
	{
		// Earlier highlights are not cleared, so repeated calls add to the marked area.
		collectCellsInRange(i, j, actorGroup, k);
		for (int l = 0; l < actorGroup.size; l++)
			((Tile) actorGroup.items[l]).highlighted = true;

		dirty = true;
	}

	private static void drawDots(Graphics g, int sx, int sy, int dx, int dy, int step)
	{
		int k = dx - sx;
		int i1 = dy - sy;
		int k2 = k * k + i1 * i1;
		// integer square root of the squared distance via lookup table
		int i;
		if (k2 >= 0x10000)
		{
			if (k2 >= 0x1000000)
			{
				if (k2 >= 0x10000000)
				{
					if (k2 >= 0x40000000)
						i = cursorTable[k2 >> 24] << 8;
					else
						i = cursorTable[k2 >> 22] << 7;
				} else
				if (k2 >= 0x4000000)
					i = cursorTable[k2 >> 20] << 6;
				else
					i = cursorTable[k2 >> 18] << 5;
			} else
			if (k2 >= 0x100000)
			{
				if (k2 >= 0x400000)
					i = cursorTable[k2 >> 16] << 4;
				else
					i = cursorTable[k2 >> 14] << 3;
			} else
			if (k2 >= 0x40000)
				i = cursorTable[k2 >> 12] << 2;
			else
				i = cursorTable[k2 >> 10] << 1;
		} else
		if (k2 >= 256)
		{
			if (k2 >= 4096)
			{
				if (k2 >= 0x4000)
					i = cursorTable[k2 >> 8];
				else
					i = cursorTable[k2 >> 6] >> 1;
			} else
			if (k2 >= 1024)
				i = cursorTable[k2 >> 4] >> 2;
			else
				i = cursorTable[k2 >> 2] >> 3;
		} else
		if (k2 >= 0)
			i = cursorTable[k2] >> 4;
		else
			i = 0;
		// One dot per 20 pixels, so 100 pixels gives 5 dots. The first dot uses frame 0 and the
		// rest frame 1. The end point itself gets no dot.
		i /= 20;

		for (int l1 = 0; l1 < i; l1++)
		{
			int j1 = sx + (l1 * k) / i;
			int l2 = sy + (l1 * i1) / i;
			int j2 = l1 == 0 ? l1 : 1;
			spriteSheets[2].drawFrame(g, j2, j1, l2, 0);
		}

	}

	private static void drawActors(Graphics g, boolean z)
	{
		GameEntity sprite = null;
		for (int i = 0; i < unitList.size; i++)
		{
			GameEntity sprite2;
			if (!(sprite2 = (GameEntity) unitList.items[i]).active)
				continue;
			// Units sharing the selected unit's cell are hidden so only the selected one shows
			// there.
			if (selectedUnit != null && selectedUnit != sprite2 && sprite2.row == selectedUnit.row && sprite2.col == selectedUnit.col)
				continue;
			int j;
			int k;
			if (!tileGrid[j = sprite2.row][k = sprite2.col].isVisible())
				continue;
			// Only the last dead city found is kept and painted after all other units, so it lands
			// on top.
			if (sprite2.isCity() && isDead(sprite2))
				sprite = sprite2;
			else
				sprite2.paint(g, sprite2.x - originX, sprite2.y - originY, z);
		}

		if (sprite != null)
		{
			sprite.paint(g, sprite.x - originX, sprite.y - originY, z);
		}
	}

	private static void drawItems(Graphics g, boolean z)
	{
		for (int i = 0; i < itemFlags.length; i++)
		{
			boolean draw = false;
			// Display mask bit 2 selects the pass with z true, bit 4 the pass with z false.
			if (isActive(i) && (z && (getHighBits(i) & 2) != 0 || !z && (getHighBits(i) & 4) != 0))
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
					spriteSheets[1].drawFrame(g, 56, 1, 13, 0);
					if (choice == 2)
					{
						for (int point = countB - 1, i2 = 35 + point * 14; point >= 0; point--)
						{
							int frame = 50;
							if (point == listIndexA - 19)
								frame = 46;
							spriteSheets[1].drawFrame(g, frame, 0, i2, 0);
							fontSprites[0].drawString(g, labels[point], 1, i2 + 3, 0);
							i2 -= 14;
						}

					}
				} else
				if (i == 11)
				{
					int i1 = 35;
					for (int k = 0; k < listCount; k++)
					{
						int frame = 50;
						if (k == columnCursor - 8)
							frame = 46;
						spriteSheets[1].drawFrame(g, frame, 0, i1, 0);
						fontSprites[0].drawString(g, listLabels[k], 4, i1 + 3, 0);
						i1 += 14;
					}

				} else
				{
					renderScene(g, i, itemY[i], cachedValues[i]);
				}
			}
		}
	}

	private static void clearFlags()
	{
		for (int i = 0; i < flagDone.length; i++)
			flagDone[i] = false;

	}

	private static void resetFlag(int i)
	{
		new StringBuffer().append("Reset screen: ").append(i);
		flagDone[i] = false;
		screenTimer = 0;
	}

	private static boolean isPendingReset(int i)
	{
		boolean flag;
		// Besides testing, this sets screenTimer to 43 for screens 26 and 30 and to 0 for 6 and
		// 35.
		if (flag = isSpecialIndex(i) && flagDone[i])
			if (i == 26)
				screenTimer = 43;
			else

			if (i == 30)
				screenTimer = 43;
			else

				screenTimer = 0;
		return flag;
	}

	private static boolean isSpecialIndex(int i)
	{
		if (i == 26 || i == 30 || i == 6 || i == 35)
			return true;
		else
			return false;
	}

	private static void drawScreen(Graphics g)
	{
		// The clip is saved and restored around a full 128x128 render of screen 33.
		captureClip();
		setClipRect(0, 0, 128, 128);
		renderScene(g, 33, 0, 0);
		drawClip();
	}

	private static void scrollMenu()
	{
		if (!inBattle)
			return;
		if (isKeyDown(3))
		{
			// The panel moves 5 pixels per call, and menuState records which edge was reached.
			if ((panelX -= 5) < 3)
			{
				menuState = 1;
				return;
			}
		} else
		if (isKeyDown(4))
		{
			if ((panelX += 5) >= 128 - dragStartX - 1)
			{
				menuState = 2;
				return;
			}
		} else
		if (isKeyDown(1))
		{
			if ((panelY -= 5) < 12)
			{
				panelY = 12;
				menuState = 0;
				return;
			}
		} else
		if (isKeyDown(2))
		{
			panelY += 5;
			// With paintDepth above 0 the bottom limit allows for screenTimer, otherwise for a
			// fixed 26-pixel strip.
			if (GameEntity.paintDepth > 0)
			{
				if (panelY > 128 - dragStartY - 1 - screenTimer)
				{
					panelY = 128 - dragStartY - 1 - screenTimer;
					menuState = 3;
					return;
				}
			} else if (panelY > 128 - dragStartY - 26)
			{
				panelY = 128 - dragStartY - 26;
				menuState = 3;
				return;
			}
		}
	}

	private static void setHighBits(int i, int j)
	{
		// ORs the mask into the high half, so earlier display bits stay set.
		itemFlags[i] |= j << 16;
	}

	private static int getHighBits(int i)
	{
		return itemFlags[i] >> 16 & 0xffff;
	}

	private static int getLowBits(int i)
	{
		return itemFlags[i] & 0xffff;
	}

	private static boolean hasLowState(int i)
	{
		int j;
		// Only states 1 to 7 count. 0 and 8 are the released ends.
		if ((j = itemFlags[i] & 0xffff) > 0 && j < 8)
			return true;
		else
			return false;
	}

	private static void setState(int i, int j)
	{
		itemFlags[i] = getHighBits(i) << 16 | j;
		// States 0 and 8 both free the item's slot.
		if (j == 0 || j == 8)
			releaseSlot(i);
	}

	private static void initItem(int i, int j)
	{
		cachedValues[i] = itemY[i] = 0;
		setState(i, 4);
		setHighBits(i, j);
		toggleFlag(i, activeFlags[i] = true);
	}

	private static void resetItem(int i, boolean flag)
	{
		if (isPendingReset(i))
			resetFlag(i);
		if (flag)
		{
			// Every per-screen snapshot of this item keeps only its display mask, with state 0.
			for (int j = 0; j < flagSnapshots.length; j++)
				flagSnapshots[j][i] = getHighBits(i) << 16;

			setState(i, 0);
			return;
		}
		if (getLowBits(i) == 4)
		{
			setState(i, 0);
			flagsChanged = true;
		}
	}

	private static void resetAll()
	{
		for (int i = 0; i < itemFlags.length; i++)
			setState(i, 0);

		clearFlags();
	}

	private static void setStateActive(int i)
	{
		setState(i, 4);
		if (getHighBits(i) == 0)
			setHighBits(i, 2);
	}

	private static void setStateDone(int i)
	{
		if (isPendingReset(i))
			resetFlag(i);
		setState(i, 8);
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

	private static boolean isActive(int i)
	{
		// States 0, 2 and 8 are inactive, and every other value is active.
		if (getLowBits(i) == 0 || getLowBits(i) == 2 || getLowBits(i) == 8)
			return false;
		else
			return true;
	}

	private static void setAllVisible(boolean flag)
	{
		for (int i = 0; i < activeFlags.length; i++)
			activeFlags[i] = flag;

	}

	private static void setRect(short[] as, int i, int j, int k, int l, int i1)
	{
		as[0] = (short) j;
		as[1] = (short) k;
		as[2] = (short) l;
		as[3] = (short) i1;
	}

	private static short[] computeRect(int i, int j, short[] as, int k, int l)
	{
		if (as == null)
			as = new short[4];
		seekBlock(i, j);
		int i1 = 0;
		int j1 = 0;
		if (drawMode == 1)
		{
			i1 = itemHeight;
			j1 = fontHeight;
		} else
		if (drawMode == 12)
		{
			int k1;
			// A frame index of -1 yields an empty rectangle.
			if ((k1 = actionParam) == -1)
			{
				as[0] = as[1] = as[2] = as[3] = 0;
				return as;
			}
			// While this cell is held by a drag, the frame one lower is measured.
			if (dragging && actionSub < 0 && !recordFlagE && cursorX == i && cursorY == j)
				k1--;
			if (spriteSheets[actionType].getPartCount(k1) > 0)
			{
				spriteSheets[actionType].getPartBounds(k1, 0, clipRect, 0);
				j1 = clipRect[2];
				i1 = clipRect[3];
				// Frame offsets are added onto recordX and barOffset before they position the
				// rectangle.
				recordX += clipRect[0];
				barOffset += clipRect[1];
			} else
			{
				recordX += spriteSheets[actionType].getOffsetX(k1);
				barOffset += spriteSheets[actionType].getOffsetY(k1);
				i1 = spriteSheets[actionType].getFrameHeight(k1);
				j1 = spriteSheets[actionType].getFrameWidth(k1);
			}
		}
		// Item 18, block 1 gets 20 extra pixels of height.
		if (i == 18 && j == 1)
			setRect(as, 0, recordX + k, barOffset + l, j1, i1 + 20);
		else
			setRect(as, 0, recordX + k, barOffset + l, j1, i1);
		return as;
	}

	private static final void unselectCell(int i, int j)
	{
		if (i == -1)
			return;
		seekBlock(i, j);
		if (actionCountB != -1)
			setFlag(i, j, false);
		else
		if (actionSub >= 0)
		{
			actionSub--;
			releaseSlot(i);
		} else
		{
			actionParam--;
		}
		writeBlockState(i, j);
		findLinkIndex(i, j);
	}

	private static void selectCell(int i, int j, boolean flag)
	{
		if (flag)
		{
			// Only one cell stays held. A second press releases the previous one first.
			if (++panelState >= 2)
			{
				unselectCell(cursorX, cursorY);
				panelState--;
			}
			cursorX = i;
			cursorY = j;
			int k = j;
			int l = i;
			seekBlock(i, k);
			// Selection is marked one of three ways, by flag, by the actionSub counter or by the
			// frame index. unselectCell must undo the same one.
			if (actionCountB != -1)
				setFlag(l, k, true);
			else
			if (actionSub >= 0)
			{
				actionSub++;
				releaseSlot(l);
			} else
			{
				actionParam++;
			}
			writeBlockState(l, k);
			findLinkIndex(l, k);
			lastKind = i;
			lastCol = j;
		} else
		{
			// -1 for either coordinate means the currently held cell.
			int i1 = i == -1 ? cursorX : i;
			int j1 = j == -1 ? cursorY : j;
			panelState--;
			unselectCell(i1, j1);
		}
	}

	private static void focusActor(GameEntity sprite, boolean flag)
	{
		moveToActor(sprite, 64, 64, flag, true);
	}

	private static void moveToActor(GameEntity sprite, int i, int j, boolean flag, boolean flag1)
	{
		moveCamera(sprite.row, sprite.col, 64, 64, flag, flag1);
	}

	private static void moveToCell(int i, int j, boolean flag)
	{
		moveCamera(i, j, 64, 64, false, true);
	}

	private static void moveCamera(int i, int j, int k, int l, boolean flag, boolean flag1)
	{
		cameraBusy = true;
		// Target origin places the cell at offset (k, l) from the view's corner. 64, 64 centres it
		// on the 128-pixel screen.
		startX = cellColumnX(i, j) - k;
		startY = i * tileHeight - l;
		if (startX == originX && startY == originY)
			return;
		// flag jumps at once. Otherwise the move is left to a 900 ms timer and cameraBusy stays
		// set.
		if (flag)
		{
			originX = startX;
			originY = startY;
			clampCamera();
			if (flag1)
				clampScroll();
			cameraBusy = false;
		} else
		{
			setTimer(1, 900L, 7);
		}
	}

	public static void clampCamera()
	{
		// Vertical range gets one extra row when paintDepth is not positive.
		int i = GameEntity.paintDepth > 0 ? 0 : 1;
		// Example: a map 20 cells wide gives 18.
		lastTurnNumber = mapWidth2 - 1 - 1;
		attackCount = mapHeight - 1 - 1 + i;
		loadLimit = 0;
		clipMode = 0;
		clipMode = Math.max(0, 0);
		loadLimit = Math.max(loadLimit, 0);
		lastTurnNumber = Math.min(lastTurnNumber, mapWidth2);
	}

}
