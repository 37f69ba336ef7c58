import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is held in static fields, so every instance shares one game.
 */
public final class GameState
extends FullCanvas
implements GameListener, Runnable
{
  private static boolean needsRedraw;
  
  private static boolean isActive;
  
  private static boolean paused;
  
  private static boolean gameOver;
  
  private static boolean soundOn;
  
  private static int tickCount;
  
  private static int selectedIndex;
  
  private static int currentScreen;
  
  private static boolean dirty2;
  
  private static int[] intData;
  
  private static byte[] saveData;
  
  private static int[][] grid;
  
  private static int difficulty;
  
  private static boolean busyFlag;
  
  private static byte[] levelData;
  
  private static int scenario;
  
  private static byte[] byteData;
  
  private static int scrollOffset;
  
  private static short[] cityBuildings;
  
  private static int[] scoreTable;
  
  private static int cursorX2;
  
  private static int clipX;
  
  public static short[] spriteFrames;
  
  private static int cursor;
  
  private static int lastTick;
  
  private static int frameCounter;
  
  private static byte[] byteTable;
  
  public static byte[] animData;
  
  private static int tileWidth;
  
  private static int tileHeight;
  
  public static Tile[][] tileGrid;
  
  private static short[][] commandLists;
  
  private static Tile[] tileTemplates;
  
  private static UnitQueue unitList;
  
  private static UnitQueue enemyList;
  
  public static UnitQueue playerList;
  
  public static UnitQueue armyList;
  
  public static UnitQueue cityList;
  
  public static UnitQueue allUnits;
  
  public static GameEntity selectedUnit;
  
  public static Terrain[] spriteSheets;
  
  public static Terrain[] iconSet;
  
  public static Animator[] effects;
  
  private static boolean hasFocus;
  
  private static boolean menuOpen;
  
  public static int[] clipRect;
  
  public static int originX;
  
  public static int originY;
  
  private static int prevOriginX;
  
  private static int prevOriginY;
  
  private static int stepCount;
  
  private static int stepLimit;
  
  public static int mapWidth;
  
  public static int mapHeight;
  
  public static int selectionIndex;
  
  private static int activeNation;
  
  private static int targetNation;
  
  public static GameEntity cursorUnit;
  
  public static GameEntity cursorEntity;
  
  private static int currentCivId;
  
  private static int currentTurn;
  
  private static int score;
  
  private static int income;
  
  private static int gold;
  
  private static int eventCounter;
  
  private static int eventDelay;
  
  public static int difficultyTier;
  
  private static byte[][] costGrid;
  
  private static byte[][] dialogText;
  
  private static int[] unitCounts;
  
  private static boolean[] flags;
  
  private static int researchCount;
  
  private static byte[] musicData;
  
  private static byte[] currentMap;
  
  private static UnitQueue activeSprite;
  
  private static int lastMove;
  
  private static byte[][] unitStats;
  
  private static byte[][] researchGrid;
  
  private static long[] cooldowns;
  
  private static byte[] unitOwners;
  
  private static byte[] eventTimer;
  
  private static Animator[] overlays;
  
  private static boolean cutscene;
  
  private static String[] messages;
  
  private static int[][] menuChoices;
  
  private static boolean showWarning;
  
  private static boolean cancelled;
  
  public static boolean debugMode;
  
  private static String[] labels;
  
  private static byte[] menuBytes;
  
  private static byte[] menuCounts;
  
  private static byte[] menuCosts;
  
  private static short[] menuValues;
  
  private static byte[] menuStates;
  
  public static int elapsed;
  
  private static int currentId;
  
  private static int aiPhase;
  
  private static int aiStep;
  
  private static int aiUnitIndex;
  
  private static short[] cityFlags;
  
  private static byte[] aiTimers;
  
  private static byte[] cityStyles;
  
  private static boolean aiTurnStarted;
  
  public static byte[][] aiScripts;
  
  private static byte[] argBuffer;
  
  private static GameEntity aiUnit;
  
  public static GameEntity aiCity;
  
  private static int researchState;
  
  private static boolean attackTactics;
  
  private static boolean firstTurn;
  
  private static int turnInBatch;
  
  private static boolean hasPendingIcon;
  
  private static byte aiMode;
  
  private static short[][] history;
  
  private static int attackTimer;
  
  private static boolean mapDirty;
  
  private static boolean cameraBusy;
  
  private static boolean animating;
  
  private static int hudOffset;
  
  private static int screenTimer;
  
  private static boolean clearBackground;
  
  private static boolean inBattle;
  
  private static int panelX;
  
  private static int panelY;
  
  private static int menuState;
  
  private static int pointerWidth;
  
  private static int pointerHeight;
  
  private static boolean dropFlag;
  
  private static boolean hitFlag;
  
  private static short[] linkTable;
  
  private static boolean layoutDirty;
  
  private static boolean pendingAction;
  
  private static boolean linkedFlag;
  
  private static boolean dragging;
  
  private static int cursorX;
  
  private static int cursorY;
  
  private static int lastKind;
  
  private static int dragOriginX;
  
  private static int dragOriginY;
  
  private static int maxDrag;
  
  private static int startX;
  
  private static int startY;
  
  private static boolean awaitingCamera;
  
  private static boolean confirmExit;
  
  private static boolean canEndTurn;
  
  private static UnitQueue pendingQueue;
  
  private static Tile[] tileBuffer;
  
  private static UnitQueue orderQueue;
  
  public static UnitQueue candidateUnits;
  
  private static int cursorCellX;
  
  private static int cursorCellY;
  
  private static int lastAction;
  
  private static int endingType;
  
  private static int pendingCount;
  
  private static boolean[][] flagGrid;
  
  private static boolean[][] bankFlags;
  
  private static boolean[] enabled;
  
  private static boolean hasSecondary;
  
  private static int lastRevealed;
  
  public static short[][] unitPositions;
  
  private static int menuStep;
  
  static GameEntity pendingUnit;
  
  static boolean selectionLocked;
  
  private static int[][] eventTable;
  
  private static int eventRow;
  
  private static int eventCol;
  
  private static int[] delays;
  
  static boolean drawEnabled;
  
  private static int actionParam;
  
  private static int actionSub;
  
  public static Graphics graphics = null;
  
  private static MIDlet midlet;
  
  static GameState instance;
  
  private static Random random;
  
  /**
   * Runs one of four steps. Case 0 enters the game screen, case 3 paints it, case 2 runs one tick
   * of input, camera and AI, and case 1 releases per-game data. Other values do nothing.
   */
  private static void changeState(int state)
  {
    switch (state)
    {
    case 0: 
      // Full setup runs only while hasFocus is false, and case 1 clears it. With hasFocus set,
      // entering only restores flags, re-shows the first message item and handles id 21.
      if (!hasFocus)
      {
        setAllDone();
        
        researchCount = 0;
        
        targetNation = -1;
        
        endingType = 0;
        
        int terrain = getCell(0, 0).kind;
        tileWidth = iconSet[terrain].getWidth(0);
        // Rows step by three quarters of the icon height of the terrain at cell 0,0, e.g. a 32 px
        // icon gives tileHeight 24.
        tileHeight = (iconSet[terrain].getHeight(0) * 3 / 4);
        
        // Row 0 has 6 slots and rows 1 and 2 have 3 each. Every slot starts at -1.
        menuChoices[0] = new int[6];
        menuChoices[1] = new int[3];
        menuChoices[2] = new int[3];
        for (int j = 0; j < 3; j++) {
          for (int k = 0; k < menuChoices[j].length; k++) {
            menuChoices[j][k] = -1;
          }
        }
        costGrid = new byte[27][11];
        
        refreshCosts();
        
        effects[2] = new Animator();
        effects[2].setSprite(spriteSheets[6]);
        effects[2].setFrame(0, -1);
        

        initItem(14, 2);
        initItem(32, 2);
        initItem(34, 2);
        initItem(41, 2);
        initItem(36, 2);
        
        // With confirmExit false a new game is set up. When it is set, map and units are kept and
        // only selection, unit animations and event timers are rebuilt. confirmExit is cleared
        // below either way.
        if (!confirmExit)
        {
          int mode = scenario;
          
          firstTurn = true;
          
          attackTactics = false;
          
          selectedIndex = 10;
          setByte(true);
          switch (mode)
          {
          case 4: 
            setByte(false);
            
            lastMove = -2;
            break;
          case 5: 
            setByte(false);
            break;
          case 6: 
          case 8: 
          case 9: 
            attackTactics = false;
            break;
          default: 
            setByte(true);
            break;
          }
          elapsed = -1;
          labels = new String[10];
          menuBytes = new byte[10];
          menuCounts = new byte[10];
          menuCosts = new byte[10];
          menuValues = new short[10];
          menuStates = new byte[10];
          

          lastMove = -1;
          for (int j = 0; j < flags.length; j++) {
            flags[j] = false;
          }
          // Both researchGrid rows hold 43 entries and are cleared together. Each grant below is
          // made for both the true and false side, so the two rows start equal.
          for (int j = 0; j < 43; j++)
          {
            researchGrid[0][j] = 0;
            researchGrid[1][j] = 0;
          }
          setResearched(0, true, false);
          setResearched(0, false, false);
          if ((difficultyTier == 3) || (difficultyTier == 4))
          {
            setResearched(20, true, false);
            setResearched(20, false, false);
          }
          if (scenario == 6)
          {
            setResearched(9, true, false);
            setResearched(9, false, false);
          }
          // currentMap is refilled from musicData for each new game. It must be at least
          // musicData.length long or arraycopy throws.
          System.arraycopy(musicData, 0, currentMap, 0, musicData.length);
          

          // Tiles whose owner is not yet researched are recorded and replaced by a blank template
          for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++)
            {
              Tile cell = tileGrid[row][col];
              if (canEnterCell(cell, true))
              {
                byte owner;
                // A negative owner byte leaves the cell as it is. The stored entry keeps value,
                // row and column of the replaced tile. If no template of the same kind has index
                // -1, replacement stays null and null is stored in the cell.
                if (((owner = currentMap[cell.index]) >= 0) && 
                  (!isResearched(owner, true)))
                {
                  int[] entry = new int[3];
                  entry[0] = cell.value;
                  entry[1] = row;
                  entry[2] = col;
                  activeSprite.add(entry);
                  
                  Tile replacement = null;
                  for (int t = 0; t < tileTemplates.length; t++)
                  {
                    Tile template = tileTemplates[t];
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
              flagGrid[k][m] = false;
            }
            for (int m = 0; m < 25; m++) {
              bankFlags[k][m] = false;
            }
          }
          // Drains the queue until nextQueued returns 0, which leaves activeNation at 0. The tick
          // takes touch input only when activeNation is 0, so a new game always starts with nation
          // 0 acting.
          while ((activeNation = nextQueued()) != 0) {}
          
          cancelled = false;
          
          currentId = -1;
          
          hasSecondary = true;
          
          aiTurnStarted = false;
          

          argBuffer = new byte[8];
          cityFlags = new short[27];
          aiTimers = new byte[27];
          cityStyles = new byte[7];
          // Only cityFlags[4] starts at 1.
          for (int i1 = 0; i1 < cityFlags.length; i1++) {
            if (i1 == 4) cityFlags[i1] = 1; else {
              cityFlags[i1] = 0;
            }
          }
          // The style text at AI step 0 names values 0 to 3 and labels any other value undefined.
          for (int i1 = 0; i1 < cityStyles.length; i1++) {
            cityStyles[i1] = ((byte)randomRange(0, 4));
          }
          setPosition(0, 0);
          
          researchState = 0;
          
          currentTurn = 1;
          
          turnInBatch = 0;
          
          updateTiles();
          
          mapDirty = true;
          
          history = new short[2][20];
          
          originX = 0;
          originY = 0;
          
          score = 0;
          
          gold = 100;
          
          eventCounter = 0;
          eventDelay = 0;
          
          canEndTurn = true;
          
          lastRevealed = -1;
          
          for (int i2 = 0; i2 < enabled.length; i2++) {
            enabled[i2] = true;
          }
          updateView(true, false);
          
          // computeLevel runs again after every city recalculates its stats, so the second result
          // reflects the new values.
          computeLevel();
          for (int i2 = 0; i2 < unitList.count; i2++)
          {
            GameEntity entity2;
            if ((entity2 = (GameEntity)unitList.items[i2]).isCity())
            {
              entity2.recalculateStats();
            }
          }
          computeLevel();
          
          for (int e = 0; e < delays[36]; e++) {
            setHoldFlag(36, e, false);
          }
        }
        else
        {
          layoutDirty = true;
          
          restoreFlags();
          
          updateTiles();
          for (int l = 0; l < unitList.count; l++)
          {
            GameEntity unit;
            if ((unit = (GameEntity)unitList.items[l]).highlighted)
            {
              endSelection();
              
              selectUnit(unit);
              resetSelection();
            }
            if (unit.kind == 1) unit.replayAnim();
          }
          // Only timers above 0 are restarted.
          for (int e = 0; e < eventTimer.length; e++) {
            if (eventTimer[e] > 0)
            {
              changeStateBy(e, eventTimer[e]);
            }
          }
        }
        GameEntity.paintDepth = 1;
        clampCamera();
        
        updateStatusBar(true);
        
        hasFocus = true;
        menuOpen = false;
        confirmExit = false;
        
        setState(22, false);
      }
      else
      {
        restoreFlags();
        if (hasMessages())
        {
          byte q = menuBytes[0];
          initItem(q, 2);
        }
        if (hasId(21))
        {
          removeId(21);
          resetSelection();
        }
      }
      clearBackground = true;
      setRedrawRegion(true);
      layoutDirty = true;
      
      pointerWidth = spriteSheets[36].getWidth(0);
      pointerHeight = spriteSheets[36].getHeight(0);
      
      GameEntity.paintDepth = 1;
      
      return;
    case 3: 
      Graphics g1 = graphics;
      
      captureClip();
      
      isPendingReset(26);
      isPendingReset(30);
      if (currentScreen == 7)
      {
        if ((screenTimer > 0) && (!animating)) {
          // On screen 7 the top 11 rows are left out, and 117 is what remains of the 128 px
          // screen. While screenTimer runs and nothing animates, 43 px plus screenTimer are also
          // cut, e.g. screenTimer 20 gives height 54.
          setClipRect(0, 11, 128, 117 - screenTimer - 43);
        } else {
          hudOffset = 0;
          // With paintDepth at 0 or below, the bottom 26 px are left out of the clip, giving
          // height 91. Otherwise the animating flag is cleared here.
          if (GameEntity.paintDepth <= 0) hudOffset = 26; else animating = false;
          setClipRect(0, 11, 128, 117 - hudOffset);
        }
      }
      else if (screenTimer > 0) {
        setClipRect(0, 0, 128, 128 - screenTimer);
      } else {
        setClipRect(0, 0, 128, 128);
      }
      if (cutscene)
      {
        Animator.drawScene(g1, 0);
      }
      else
      {
        drawCells(g1, 0, 0, 128, 128, false);
      }
      // The path is drawn only for a selected unit in a low state from 17 to 20 that has orders
      // queued. It is drawn before units, so units paint over it.
      if ((selectedUnit != null) && (hasLowState(17) || hasLowState(18) || hasLowState(19) || hasLowState(20)) && (orderQueue.count > 0)) {
        drawPath(g1);
      }
      if (!hasId(9))
      {
        // Units and actors are each drawn in two passes, false then true, so the second pass
        // paints over the first.
        renderUnits(false);
        drawActors(g1, false);
        drawActors(g1, true);
        renderUnits(true);
      }
      drawClip();
      if ((inBattle) && (!hasMessages()))
      {
        spriteSheets[36].drawFrame(graphics, 0, panelX, panelY, 0);
      }
      return;
    
    case 2: 
      // Flags are saved before switching to state 13 so they can be restored later.
      if (isKeyPressed(18))
      {
        saveFlags();
        setState(13, false, true);
      }
      // Each of these queues is flushed every tick once it holds anything.
      if (playerList.count > 0) playerList.flush();
      if (armyList.count > 0) armyList.flush();
      if (cityList.count > 0) cityList.flush();
      if (allUnits.count > 0) allUnits.flush();
      // Each eventTable row holds pairs: a message number at eventCol and the turn it fires on at
      // eventCol + 1. The text index is number * 2 + 436, e.g. number 3 gives 442. Rows must hold
      // whole pairs, because eventCol + 1 is read after only eventCol is checked.
      if ((hasFocus) && (eventCol < eventTable[eventRow].length) && (currentTurn == eventTable[eventRow][(eventCol + 1)]))
      {
        GameEntity.paintDepth = 1;
        
        int offset1 = (eventTable[eventRow][eventCol] << 1) + 436;
        String tmsg = getString(452) + " " + getString(offset1);
        
        showMessage(tmsg, currentId, 3, -1);
        eventCol += 2;
        needsRedraw = true;
      }
      if (hasMessages())
      {
        if ((pendingAction) && (cursorX == menuBytes[0])) {
          popMessage();
        }
      }
      else
      {
        byte q = menuBytes[0];
        resetItem(q, false);
      }
      if (!hasMessages())
      {
        prevOriginX = originX;
        prevOriginY = originY;
        
        // While timer 1 has not expired, the origin is interpolated from startX and startY by
        // cooldowns[1].
        if (!isTimerExpired(1))
        {
          originX = interpolate(startX, originX, (int)cooldowns[1], 900, false);
          originY = interpolate(startY, originY, (int)cooldowns[1], 900, false);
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
        else if (menuState > -1)
        {
          // A dragOriginX of -1 means no scroll has been recorded yet. The first step stores the
          // origin, and maxDrag then keeps the largest distance from it on either axis, e.g. three
          // 15 px steps give 45.
          if (dragOriginX == -1)
          {
            dragOriginX = originX;
            dragOriginY = originY;
          }
          int ax = 0;
          int ay = 0;
          if (menuState == 0)
          {
            ay = 15;
            panelY = 16;
          }
          else if (menuState == 3)
          {
            ay = -15;
            if (screenTimer > 0) panelY = (123 - pointerHeight - screenTimer); else {
              panelY = (GameEntity.paintDepth <= 0 ? 123 - pointerHeight - 26 : 123 - pointerHeight);
            }
          }
          else if (menuState == 1)
          {
            ax = 15;
            panelX = 6;
          }
          else if (menuState == 2)
          {
            ax = -15;
            panelX = (123 - pointerWidth);
          }
          // Resetting menuState to -1 makes each request move the origin by one 15 px step only.
          menuState = -1;
          
          originX -= ax;
          originY -= ay;
          
          maxDrag = Math.max(maxDrag, Math.abs(originY - dragOriginY));
          maxDrag = Math.max(maxDrag, Math.abs(originX - dragOriginX));
          
          selectPending();
          
          resetItem(11, false);
          orderQueue.flush();
        }
        selectedIndexReset();
        // If the origin did not move although timer 1 is still running, the timer is cleared so it
        // cannot hold the camera still.
        if ((prevOriginX == originX) && (prevOriginY == originY) && (!isTimerExpired(1)))
        {
          cooldowns[1] = 0L;
        }
      }
      Animator.setCamera(0, originX, originY);
      Animator.flush(0);
      
      drawList(tickCount);
      
      if (pendingCount > 0)
      {
        if (elapsed >= 0)
        {
          setStateDone(14);
        }
        else if ((mapDirty) && (countPending() >= 1))
        {
          initItem(14, 2);
          if (getMode() == 17)
          {
            aiMode = -1;
            
            saveFlags();
            
            attackTimer = 0;
            if (scenario == 5)
            {
              seekBlock(36, 0);
              if ((hasPendingIcon = drawEnabled))
              {
                setHoldFlag(36, 0, false);
              }
            }
            setState(21, false, true);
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
        setRedrawRegion(false);
        return;
      }
      if (showWarning) {
        setStateActive(41);
      } else {
        setStateDone(41);
      }
      // This waits until timer 1 expires or the origin reaches the start point. Only then can a
      // selected, inactive kind 0 unit whose attribute 0 is 0 open state 17.
      if ((awaitingCamera) && ((isTimerExpired(1)) || ((startX == originX) && (startY == originY))))
      {
        if ((selectedUnit != null) && (selectedUnit.kind == 0) && (selectedUnit.getAttribute(0) == 0) && (!selectedUnit.isActive()))
        {
          saveFlags();
          setState(17, false, true);
        }
        awaitingCamera = false;
      }
      if (selectTarget())
      {
        if (!selectionLocked) {
          endSelection();
          selectUnit(pendingUnit);
        }
      }
      else
      {
        if ((!isItemShown(19)) && (!isItemShown(18)) && (!isItemShown(20)))
        {
          dropFlag = false;
        }
        // hitFlag swallows exactly one tick of input. Input is read only when activeNation is 0
        // and neither dropFlag nor dragging is set.
        if ((!dropFlag) && (!dragging))
        {
          if (hitFlag)
          {
            hitFlag = false;
          }
          else if (activeNation == 0)
          {
            handleTouch();
            if (selectedUnit != null) {
              handleSelect();
            }
            if (countPath(1) > 0) {
              updateStatusText();
            }
            if (countPath(2) > 0) {
              buildMenu();
            }
          }
        }
      }
      scrollMenu();
      
      updateEntities(tickCount);
      // Computer-controlled nation's turn
      if (activeNation != 0)
      {
        if (!aiTurnStarted)
        {
          updateResearch();
          aiTurnStarted = true;
        }
        // Phase 0 waits until the nation has no ready unit. Phase 1 step 0 runs the nation scripts
        // and step 1 the units. Phase 2 waits again, then resets to phase 0 and passes the turn
        // with updateTurn.
        switch (aiPhase)
        {
        case 0: 
          if (!hasReadyUnit(activeNation)) {
            setPosition(1, 0);
          }
          break;
        case 1: 
          switch (aiStep)
          {
          case 0: 
            new StringBuffer().append("Begin turn ").append(currentTurn);
            
            StringBuffer localStringBuffer2 = new StringBuffer().append("Nation: ").append(getString(activeNation + 68)).append(" (play style : ");
            String st3;
            switch (cityStyles[currentCivId])
            {
            case 0: 
              st3 = "Expansion, Agressive";
              break;
            case 1: 
              st3 = "Expansion, Peaceful";
              break;
            case 2: 
              st3 = "Industrios, Agressive";
              break;
            case 3: 
              st3 = "Industrios, Peaceful";
              break;
            default: 
              st3 = "!Undefined style!";
              break;
            }
            localStringBuffer2.append(st3).append(")");
            if (activeNation != 4)
            {
              runScript(aiScripts[6], aiScripts[6][1]);
              // aiTimers starts at 0 for every nation, so the first pass drops it to -1 and runs
              // script 8 at once. After that script 8 runs every 10th pass of that nation. Nation
              // 4 never runs scripts 6 or 8.
              aiTimers[activeNation] -= 1;
              if (aiTimers[activeNation] <= 0)
              {
                runScript(aiScripts[8], aiScripts[8][1]);
                aiTimers[activeNation] = 10;
              }
            }
            aiUnitIndex = unitList.count;
            
            setPosition(1, 1);
            break;
          case 1: 
            // Only one unit is handled per tick, walking unitList from the last index down to 0,
            // so an AI turn is spread over many frames. The starting index is the count taken at
            // step 0.
            if (aiUnitIndex > 0)
            {
              aiUnitIndex -= 1;
              
              GameEntity unit1 = (GameEntity)unitList.items[aiUnitIndex];
              if (unit1.getAttribute(0) == activeNation)
              {
                if (unit1.kind == 0)
                {
                  if (!unit1.isActive())
                  {
                    // aiUnit and aiCity are set only while the script runs and are cleared right
                    // after, so a script can read the unit being decided on but later code never
                    // sees it.
                    aiUnit = unit1;
                    updateAvailability(unit1, true);
                    runScript(aiScripts[7], aiScripts[7][1]);
                    aiUnit = null;
                  }
                  // When collectReachable reports a target, the unit engages the first candidate
                  // found.
                  if (collectReachable(unit1, 1, candidateUnits))
                  {
                    orderUnits(unit1);
                    unit1.engage((GameEntity)candidateUnits.items[0]);
                  }
                }
                else if ((unit1.kind == 1) && (!unit1.isActive()))
                {
                  aiCity = unit1;
                  // Patrolling and sleeping units share script 1, working and exploring units
                  // share script 0. A unit matching none of these runs no script.
                  if (unit1.isSettler()) {
                    runScript(aiScripts[2], aiScripts[2][1]);
                  } else if (unit1.isScout()) {
                    runScript(aiScripts[3], aiScripts[3][1]);
                  } else if (unit1.isPatrolling()) {
                    runScript(aiScripts[1], aiScripts[1][1]);
                  } else if (unit1.isWorking()) {
                    runScript(aiScripts[0], aiScripts[0][1]);
                  } else if (unit1.isSleeping()) {
                    runScript(aiScripts[1], aiScripts[1][1]);
                  } else if (unit1.isExploring()) {
                    runScript(aiScripts[0], aiScripts[0][1]);
                  }
                  aiCity = null;
                }
              }
            }
            else
            {
              setPosition(2, 0);
            }
            break;
          default: 
            break;
          }
          break;
        case 2: 
          if (!hasReadyUnit(activeNation))
          {
            setPosition(0, 0);
            updateTurn();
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
        if (actionSub == 4)
        {
          GameEntity pAsUnit1;
          if ((pAsUnit1 = findIdleUnit()) != null)
          {
            endSelection();
            
            selectUnit(pAsUnit1);
            focusActor(pAsUnit1, false);
          }
          playSfx(10, 1);
        }
        else if (actionSub == 6)
        {
          updateView(false, true);
          playSfx(10, 1);
        }
        else if (actionSub == 2)
        {
          saveFlags();
          setState(19, false, true);
          playSfx(10, 1);
        }
        else if (actionSub == 0)
        {
          endSelection();
          updateTurn();
          playSfx(10, 1);
        }
      }
      if ((cursorX == lastAction) && (lastAction != -1) && (getMode() == 5) && (dragging) && (lastKind != -1))
      {
        // lastKind is reset first so the released action runs only once.
        lastKind = -1;
        if (lastAction == 17)
        {
          selectPending();
          cancelOrder();
        }
        else
        {
          findLinkIndex(cursorX, cursorY);
          int atk3 = actionParam;
          selectPending();
          switch (atk3)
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
            selectActionableUnit(cursorCellX, cursorCellY);
            break;
          case 6: 
            pickUnit(cursorCellX, cursorCellY, true, 0);
            break;
          case 8: 
            GameEntity auto86 = getCell(cursorCellX, cursorCellY).getUnit(0);
            int ownerId = auto86.getAttribute(0);
            if (!areHostile(0, ownerId))
            {
              targetNation = ownerId;
              cursorUnit = auto86;
              showDialog(15, 4, (String)null);
              setState(19, true);
              break;
            }
            if (auto86 != null) {
              issueMove(auto86);
            }
            break;
          case 9: 
            selectUnitAt(cursorCellX, cursorCellY);
            dragging = false;
            break;
          case 11: 
            int owner = getCell(cursorCellX, cursorCellY).getTerrainType();
            if (!isPlayerMet(owner)) {
              markPlayerMet(owner);
            }
            // The notice text comes from the strings starting at 1515 when the city is not
            // captured, or at 1518 otherwise.
            int offset3 = randomRange(0, 3);
            if (isCityNotCaptured(owner)) {
              offset3 += 1515;
            } else
              offset3 += 1518;
            showNotice(17, owner, offset3, 0);
            setState(24, false);
            break;
          default: 
            break;
          }
        }
      }
      if ((cursorX == 11) && (pendingAction))
      {
        findLinkIndex(cursorX, cursorY);
        int atk4 = actionParam;
        resetItem(11, false);
        switch (atk4)
        {
        case 14: 
          pickUnit(cursorCellX, cursorCellY, true, 0);
          break;
        default: 
          boolean auto7 = findUnitByType(1, 4, atk4, false).isReady();
          pickUnit(cursorCellX, cursorCellY, auto7, 1);
          break;
        }
      }
      if (cursorX == 21) {
        if (pendingAction)
        {
          if (menuStep == 1)
          {
            inBattle = false;
            linkedFlag = false;
            if (countPath(0) - 1 >= 0)
            {
              menuStep = 2;
            }
          }
          else if (menuStep == 2)
          {
            linkedFlag = false;
            inBattle = true;
            dragging = false;
            // In menu step 2 only slots 19 to 24 are actions. Any other slot returns to step 1.
            if ((cursorY < 19) || (cursorY > 24))
            {
              menuStep = 1;
            }
            else
            {
              seekBlock(cursorX, cursorY);
              int wtw3 = actionParam;
              new StringBuffer().append("99999999999999999999999: ").append(wtw3);
              int atk5 = 0;
              switch (wtw3)
              {
              case 0: 
                showTitledMessage(14, 4, 43);
                break;
              case 2: 
                selectedUnit.halt();
                atk5 = 1;
                break;
              case 4: 
              case 32: 
                GameEntity.paintDepth = 1;
                if (panelY <= 102 + pointerHeight) {
                  panelY = (128 - pointerHeight - 26 - 1);
                }
                // fall through
              case 30: 
                GameEntity stackUnit = getCell(selectedUnit.col, selectedUnit.row).topUnit();
                
                selectedUnit.cancelAttack();
                if ((stackUnit != null) && (isDead(stackUnit)) && (stackUnit.escort == null))
                {
                  selectedUnit.joinWith(stackUnit, false);
                }
                else
                {
                  selectedUnit.setState(5);
                  atk5 = 1;
                }
                break;
              case 6: 
                selectedUnit.setState(4);
                atk5 = 1;
                break;
              case 8: 
                selectedUnit.spawnUnit();
                atk5 = 1;
                break;
              case 14: 
                selectedUnit.busy = true;
                atk5 = 1;
                break;
              case 18: 
                selectedUnit.cancelOrders();
                atk5 = 1;
                break;
              case 26: 
                selectedUnit.endMoving();
                atk5 = 1;
                break;
              default: 
                Tile target;
                if ((selectedUnit.isScout()) && ((target = findTemplate(wtw3, getCell(selectedUnit.col, selectedUnit.row))) != null)) {
                  selectedUnit.setTargetTile(target);
                }
                break;
              }
              // Any action that sets atk5 ends the selection.
              if (atk5 != 0) {
                endSelection();
              }
            }
          }
          selectPending();
        }
        if ((menuStep == 1) && (!linkedFlag))
        {
          setHoldFlag(21, 4, false);
          drawMenuHeader(false);
        }
      }
      if (cutscene) {
        setRedrawRegion(false);
      }
      removeFinishedTriggers();
      if (commandLists.length != 0)
      {
        boolean ru = pendingCount <= 0;
        if ((hasId(10)) && (noUnitMatching(0, 0))) {
          endingType = 2;
        }
        if ((hasId(15)) || (hasId(8)) || (hasId(23)))
        {
          if ((noUnitMatching(1, 0)) && (noUnitMatching(0, 0))) {
            endingType = 2;
          }
          removeId(8);
        }
        // This assignment comes after the checks that set endingType to 2, so with nothing pending
        // the ending is 1 even if those checks matched. Id 8 is removed each tick it is seen.
        if (ru) {
          endingType = 1;
        }
        if (endingType != 0) {
          setState(18, false, true);
        }
      }
      if (hasId(10)) {
        updateTargets();
      }
      // Codes for item 41 slot 0 work as follows. Code 8 is used during another nation's turn, or
      // when nation 0 has a ready unit but no idle one. With an idle unit found, the code is 4 or
      // 16 by canEndTurn. Otherwise it is 0 or 6 when canEndTurn is set, and 12 or 10 when not,
      // the second of each pair meaning nation 0 has an idle unit.
      GameEntity gunit1 = findIdleUnit();
      if (activeNation != 0)
      {
        setTurn(41, 0, 8);
      }
      else if ((gunit1 != null) && (!cancelled))
      {
        if (canEndTurn) {
          setTurn(41, 0, 4);
        } else
          setTurn(41, 0, 16);
      }
      else
      {
        GameEntity ownIdle = findIdleUnitOf(0);
        if (debugMode)
        {
          resetTurn();
          debugMode = false;
        }
        if ((ownIdle == null) && (hasReadyUnit(0)))
        {
          setTurn(41, 0, 8);
        }
        else if (canEndTurn) {
          setTurn(41, 0, ownIdle == null ? 0 : 6);
        } else {
          setTurn(41, 0, ownIdle == null ? 12 : 10);
        }
      }
      scrollMenu();
      return;
    case 1: 
      // Releases the per-game arrays and clears hasFocus, so the next case 0 runs the full setup
      // and allocates them again.
      cameraBusy = false;
      selectedUnit = null;
      hasFocus = false;
      history = null;
      resetAll();
      effects[2] = null;
      labels = null;
      menuBytes = null;
      menuCounts = null;
      menuCosts = null;
      menuValues = null;
      menuStates = null;
      
      Animator.setCamera(0, 0, 0);
      Animator.flush(0);
      resetAllUnits();
      argBuffer = null;
      cityFlags = null;
      cityStyles = null;
      aiTimers = null;
      costGrid = null;
      break;
    default: 
      break;
    }
  }
}
