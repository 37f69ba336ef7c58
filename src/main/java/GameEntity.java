/*
 * Models one map entity: a city when kind is 0, a moving unit when kind is 1, or a production item
 * such as a kind 3 improvement. Its numeric stats live in a short array indexed by attribute id.
 * The game calls update once per tick to run a state machine. A requested state is copied into
 * activeState/subState on the next update, and needsRefresh swaps in a state queued by
 * approachToAttack or prepareCapture once the route ends. Movement pops tiles off the route queue
 * in advanceRoute, and combat runs attack and awardExperience between this entity and its target.
 * City yields, growth and production are recomputed each turn in endTurn and recalculateStats, and
 * write/read must keep exactly the same field order for saved games.
 */
import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameEntity {

   /**
    * Decides the whole role of the entity: 0 makes isCity true, 1 gets an animator, movement
    * scripts and escort rules, and finishProduction also handles kind 3 items. The constructor
    * gives kind 1 a starting move budget of 20 and every other kind 100.
    */
   int kind;
   /**
    * The state acting during this tick. Painting skips an entity in state 9 unless it is
    * highlighted, the death branch of update runs in state 8, and hasWork/isActive read it to
    * decide whether the entity still needs input.
    */
   int activeState;
   /**
    * The requested state, written by setStateWithArg. It only becomes activeState at the start of
    * the next update.
    */
   int state;
   /**
    * A state queued to start when the current route finishes. -1 means none; update copies it into
    * state when needsRefresh is set, and cancelOrders and cancelAttack clear it.
    */
   private int pendingState;
   private int pendingSub;
   private int subState;
   private int stateArg;
   int typeId;
   int row;
   int col;
   /**
    * Pixel position the entity is heading for after a step. screenX/screenY are snapped to it when
    * movement stops in update.
    */
   private int targetScreenX;
   private int targetScreenY;
   int screenX;
   int screenY;
   /**
    * -1 means no path in progress; any other value keeps isActive true.
    */
   int pathIndex;
   /**
    * When set, the next update promotes pendingState/pendingSub into state/stateArg. resumeRoute
    * clears it so a pending attack does not fire in the middle of a walk.
    */
   private boolean needsRefresh;
   /**
    * Set on a defender when an attack starts, from whether it is in state 5. attack then cuts the
    * damage it takes to 70 percent.
    */
   boolean fortified;
   /**
    * Move points, spent per tile by its moveCost. endTurn refills them to 100 for cities and to
    * attribute 32 for units; several actions zero them to end the unit's turn.
    */
   int moves;
   /**
    * For a city, a private copy of the item being produced, made by loadCargo. Its savedHp counts
    * down the production still needed.
    */
   GameEntity cargo;
   /**
    * -1 means no value is stored, so getCurrentHp falls back to the full build cost.
    */
   private int savedHp = -1;
   /**
    * -2 while a city produces nothing and -1 right after loadCargo. recalculateStats gives values
    * 1 and 2 a bonus from production, and treats 0 as the only value without the population
    * adjustment.
    */
   int cargoState;
   int serial;
   private GameEntity target;
   /**
    * Two-way link made by joinWith. Each side points to the other, and update clears both when the
    * entity leaves state 9.
    */
   GameEntity escort;
   /**
    * Queue of Tile steps; item 0 is the next tile to enter.
    */
   UnitQueue route = new UnitQueue();
   private Animator animator;
   /**
    * In state 10, the tile being worked. It replaces the map cell once its workLeft reaches 0, and
    * each endTurn lowers workLeft by one.
    */
   Tile targetTile;
   boolean highlighted;
   boolean engaged;
   boolean marked;
   boolean busy;
   boolean attacked;
   boolean hasAttacked;
   boolean dirty;
   private String name;
   int restTicks;
   int lastSeen = -1;
   /**
    * Last defense and population values turned into text. paint rebuilds the strings only when the
    * number changes, so a steady value creates no new String on each frame.
    */
   private int shownDefense = 0;
   private int shownPopulation = 0;
   private String defenseText;
   private String populationText;
   // Stat table, indexed by attribute id
   private short[] attributes = new short[55];
   /**
    * Allocated with 14 entries only for cities, by reset or read. hasTypeFlag tests for 1 and
    * isShortOfResource tests for 3.
    */
   byte[] typeFlags;
   /**
    * Per-city state of the 25 improvements: 1 is available, 2 is owned (finishProduction sets it)
    * and 3 is what isShortOfResource tests for.
    */
   byte[] itemStates;
   private int lastAnim;
   private int lastAnimLoops;
   /**
    * Shared by every entity; endTurn sets it to 2 and the city branch of paint rewrites it.
    */
   public static int paintDepth = 0;
   public boolean inView = false;

   /**
    * Values are stored as short, so setAttribute and addAttribute keep only the low 16 bits of the
    * result.
    */
   public final int getAttribute(int i) { return this.attributes[i]; }
   public final void setAttribute(int i, int v) { this.attributes[i] = (short) v; }
   public final void addAttribute(int i, int v) { this.attributes[i] += v; }
   /**
    * Adds pct percent with integer division truncating toward zero: 50 boosted by 10 becomes 55,
    * and 40 boosted by -75 becomes 40 - 30 = 10. A pct of 0 leaves the value as it is.
    */
   private void boostAttribute(int i, int pct) { this.attributes[i] += (this.attributes[i] * pct / 100); }

   /**
    * The pixel position is derived from the cell, with rowPixelY taking the column. The entity
    * starts idle in state 0/0 with no pending state, no serial and no cargo (cargoState -2).
    */
   public GameEntity(int typeId, int col, int row, int kind)
   {
      this.typeId = typeId;
      this.screenX = this.targetScreenX = GameState.cellColumnX(col, row);
      this.screenY = this.targetScreenY = GameState.rowPixelY(col);
      this.row = row;
      this.col = col;
      this.pathIndex = -1;
      this.highlighted = false;
      this.kind = kind;
      this.setStateWithArg(0, 0);
      this.pendingState = -1;
      this.pendingSub = -1;
      this.needsRefresh = false;
      this.moves = (kind == 1?20:100);
      this.serial = -1;
      this.cargoState = -2;
   }

   /**
    * Only type, position, kind and the attribute array carry over. States, cargo, flags, serial
    * and savedHp take the constructor defaults, which is what loadCargo relies on when it copies a
    * production template.
    */
   public final GameEntity copy()
   {
      GameEntity copy = new GameEntity(this.typeId, this.col, this.row, this.kind);
      System.arraycopy(this.attributes, 0, copy.attributes, 0, this.attributes.length);
      return copy;
   }

   /** What a saved game keeps of the entity; read() makes it again (GameState.writeSlot/readSlot). */
   final void write(DataOutputStream out) throws IOException {
      // Fifteen ints in a fixed order. The last two tell read whether the city arrays and a cargo
      // entity follow, so this array and read must change together.
      int[] values = {this.typeId, this.col, this.row, this.kind, this.state, this.moves, this.savedHp, this.cargoState, this.serial, this.lastSeen, this.restTicks, this.fortified?1:0, this.busy?1:0, this.typeFlags == null?0:1, this.cargo == null?0:1};
      for(int i = 0; i < values.length; ++i) {
         out.writeInt(values[i]);
      }
      GameState.writeArrays(out, new Object[]{this.attributes});
      if(this.typeFlags != null) {
         GameState.writeArrays(out, new Object[]{this.typeFlags, this.itemStates});
      }
      // The cargo is written as a full nested entity, so read rebuilds it by calling itself
      // recursively.
      if(this.cargo != null) {
         this.cargo.write(out);
      }
   }

   /**
    * Reads back exactly what write produced. The first four ints go straight into the constructor
    * as typeId, col, row and kind.
    */
   static GameEntity read(DataInputStream in) throws IOException {
      GameEntity e = new GameEntity(in.readInt(), in.readInt(), in.readInt(), in.readInt());
      // Both state fields get the saved state, so the first update sees no transition. stateArg
      // and subState stay 0.
      e.state = e.activeState = in.readInt();
      e.moves = in.readInt();
      e.savedHp = in.readInt();
      e.cargoState = in.readInt();
      e.serial = in.readInt();
      e.lastSeen = in.readInt();
      e.restTicks = in.readInt();
      e.fortified = in.readInt() == 1;
      e.busy = in.readInt() == 1;
      boolean city = in.readInt() == 1;
      boolean cargo = in.readInt() == 1;
      GameState.readArrays(in, new Object[]{e.attributes});
      if(city) {
         // These sizes must match the arrays that reset allocates, because readArrays fills the
         // arrays it is given.
         e.typeFlags = new byte[14];
         e.itemStates = new byte[25];
         GameState.readArrays(in, new Object[]{e.typeFlags, e.itemStates});
      }
      if(cargo) {
         e.cargo = read(in);
      }
      return e;
   }

   /**
    * Cities take their typeId from the difficulty tier, and other kinds get an animator showing
    * their type's map sprite. With initialize set, a new city also claims its area, gets fresh
    * flag arrays, a population of at least 1 and its first yields; a unit starts its idle
    * animation.
    */
   public final void reset(boolean initialize)
   {
      if(this.isCity())
      {
         this.updateType();
      }
      else
      {
         if(this.animator == null)
         {
            this.animator = new Animator();
         }

         this.animator.setSprite(GameState.mapSprites[this.typeId]);
      }

      if(initialize)
      {
         if(this.isCity())
         {
            this.setAttribute(27, 0);
            GameState.claimCityArea(this.col, this.row, 1, this);
            GameState.markRegion(this.col, this.row, 2);
            this.typeFlags = new byte[14];
            // itemStates must exist before recalculateStats below, which loops over it.
            this.itemStates = new byte[25];
            if(this.attributes[1] < 1)
            {
               this.setAttribute(1, 1);
            }

            this.setAttribute(26, 0);
            this.setAttribute(24, 0);
            // Set after the population floor is applied, because the growth threshold is indexed
            // by population - 1.
            this.setAttribute(25, this.getGrowthThreshold());
            this.recalculateStats();
         }
         else
         {
            if(this.isAirForce())
            {
               this.animate(0, -1);
            }
            else
            {
               // Attribute 36 shifts the animation index, and air force units use animation 0.
               this.animate(0 + this.attributes[36], -1);
            }

            // A ready unit gets 10 percent more of attributes 12 and 31, so 20 becomes 22.
            if(this.isReady())
            {
               this.boostAttribute(12, 10);
               this.boostAttribute(31, 10);
            }
         }

         this.screenX = this.targetScreenX = GameState.cellColumnX(this.col, this.row);
         this.screenY = this.targetScreenY = GameState.rowPixelY(this.col);
         this.dirty = false;
      }

   }

   /**
    * Remembers the animation and loop argument so replayAnim can start the same one again. Does
    * nothing for an entity without an animator.
    */
   private void animate(int animation, int loop) {
      if (this.animator != null) {
         this.lastAnim = animation;
         this.lastAnimLoops = loop;
         this.animator.play(animation, loop);
      }

   }

   public final void replayAnim() {
      if (this.animator != null) {
         this.animator.play(this.lastAnim, this.lastAnimLoops);
      }

   }

   /**
    * Tiers 0 to 2 map to type 13 and higher tiers to 14.
    */
   public final void updateType() {
      if (GameState.difficultyTier < 3) {
         this.typeId = 13;
      } else {
         this.typeId = 14;
      }
   }

   public final void drawCitySprite(int x, int y) {
      if (this.activeState != 9 && this.state != 9 || this.highlighted) {
         if (this.kind == 0) {
            Terrain sprite = GameState.mapSprites[this.typeId];
            // Frame by population: 1 to 5 gives frame 0, 6 to 10 gives 1, and 11 or more gives 2;
            // a population of 8 draws frame 1.
            int frame = this.attributes[1] < 6?0:(this.attributes[1] < 11?1:2);
            GameState.drawSprite(null, sprite, frame, x, y, 0);
         }

      }
   }

   public final void paint(Graphics g, int x, int y, boolean current) {
      if (this.activeState != 9 && this.state != 9 || this.highlighted) {
         // The detailed branch runs for the selected unit when current is set, for a city that is
         // producing, or for a player entity that was attacked while input is locked. Everything
         // else takes the plain unit drawing below.
         if (current && this == GameState.selectedUnit || this.isCity() && this.cargo != null || this.attacked && GameState.inputLocked && GameState.isPlayerUnit(this)) {
            if (this.isCity()) {
               boolean producing = this.cargo != null;
               boolean attackIcon = this.attacked && GameState.inputLocked && GameState.isPlayerUnit(this);
               if (attackIcon) {
                  // The attack icon shows its pressed frame only while the hover changed onto this
                  // entity.
                  boolean pressed = GameState.hoverChanged && GameState.hoverUnit == this;
                  GameState.objects[21].drawFrame(g, pressed?1:0, x, y - 30, 0);
               }

               GameState.updateScrollBounds();
               paintDepth = 1;
               if (paintDepth <= 0) {
                  return;
               }

               --paintDepth;
               // The city panel in record 12 is filled in full for the selected city or a
               // producing player city. Otherwise only the visibility of the production records
               // follows the producing flag.
               if (this == GameState.selectedUnit || GameState.isPlayerUnit(this) && producing) {
                  int defense = this.computeDefense(false);
                  // The cached strings are rebuilt only on change; see the fields that hold them.
                  if (this.shownDefense != defense) {
                     this.shownDefense = defense;
                     this.defenseText = "" + this.shownDefense;
                  }

                  if (this.shownPopulation != this.attributes[1]) {
                     this.shownPopulation = this.attributes[1];
                     this.populationText = "" + this.shownPopulation;
                  }

                  GameState.setLabel(12, 2, this.name);
                  GameState.setLabel(12, 7, this.populationText);
                  GameState.setLabel(12, 10, this.defenseText);
                  // Frame 2 marks a capital and frame 1 any other city.
                  GameState.setRecordFrame(12, 8, this.isCapital()?2:1);
                  if (GameState.isPlayerUnit(this)) {
                     boolean hasCargo;
                     if (hasCargo = this.cargo != null) {
                        // The turns-to-build label and its companion record are shown only for the
                        // player's own city while it has cargo.
                        GameState.setLabel(12, 15, String.valueOf(GameState.getTurnsToBuild(this)));
                     }

                     GameState.setRecordVisible(12, 15, hasCargo);
                     GameState.setRecordVisible(12, 13, hasCargo);
                  } else {
                     GameState.setRecordVisible(12, 15, false);
                  }

                  if (GameState.isPlayerUnit(this)) {
                     if (producing) {
                        int percent = this.getCargoProgressPercent();
                        GameState.seekBlock(12, 14);
                        GameState.recordColor = -16746294;
                        GameState.arcStartAngle = 90;
                        // Progress is drawn as an arc starting at 90 degrees and sweeping
                        // clockwise: 50 percent gives -180. 91 percent gives -327 (-32760 / 100
                        // truncated), and any higher value is clamped to -327, so the arc never
                        // closes.
                        GameState.arcSweep = -(percent * 360) / 100;
                        if (GameState.arcSweep < -327) {
                           GameState.arcSweep = -327;
                        }

                        GameState.recordVisible = true;
                        GameState.writeBlockState(12, 14);
                     } else {
                        GameState.setRecordVisible(12, 14, false);
                     }
                  } else {
                     GameState.setRecordVisible(12, 14, false);
                  }
               } else {
                  GameState.setRecordVisible(12, 15, producing);
                  GameState.setRecordVisible(12, 13, producing);
                  GameState.setRecordVisible(12, 14, producing);
               }

               if (!attackIcon && this != GameState.selectedUnit && (!GameState.isPlayerUnit(this) || !producing) || GameState.unitCount >= 0) {
                  paintDepth = 1;
               } else {
                  GameState.objects[5].drawFrame(g, 7, 0, 102, 0);
                  GameState.renderScene(g, 12, 50, 147);
               }
            }

            if (this.kind == 0) {
               this.paintHealthBar(g, x, y + (this.kind == 0?0:10));
            }

         } else {
            // A unit that was attacked draws the shared attack effect from animators[2] at its
            // position.
            if (this.attacked && !this.isCity()) {
               GameState.objects[6].setPalette(this.kind == 0?2:0);
               GameState.animators[2].setPosition(x, y);
               GameState.animators[2].draw();
            }

            // A marked entity draws frame 3 of object 6 with palette 1. An escorted unit of kind 1
            // skips this marker.
            if (this.marked && (this.escort == null || this.kind != 1)) {
               GameState.objects[6].setPalette(1);
               GameState.objects[6].drawFrame(g, 3, x, y, 0);
            }

            // Only units draw through their animator. The health bar sits 10 pixels lower for
            // non-city entities.
            if (this.kind == 1) {
               this.animator.setPosition(x, y);
               this.animator.draw();
            }

            this.paintHealthBar(g, x, y + (this.kind == 0?0:10));
         }
      }
   }

   /**
    * The bar width is scaled by current over maximum HP: a full width of 40 with 3 of 10 HP draws
    * 12. The color differs between the player's units and the rest. A dying entity (state 8) gets
    * no bar, and a non-player entity at full HP shows a marker frame 33 pixels above instead.
    */
   private void paintHealthBar(Graphics g, int x, int y) {
      short hp = this.attributes[8];
      short maxHp = this.attributes[9];
      if (hp != maxHp && this.activeState != 8) {
         GameState.seekBlock(13, 1);
         int fullWidth = GameState.recordWidth;
         GameState.seekBlock(13, 4);
         GameState.recordColor = GameState.isPlayerUnit(this)?-16711936:-65536;
         GameState.recordWidth = fullWidth * hp / maxHp;
         GameState.writeBlockState(13, 4);
         GameState.renderScene(g, 13, x, y);
      } else if (!GameState.isPlayerUnit(this)) {
         GameState.objects[5].drawFrame(g, 8, x, y - 33, 0);
      }

   }

   /**
    * Attribute 11 equal to 1 marks a ready unit. Initial stat boosts, attacks, escorting and who
    * may share a tile all depend on this.
    */
   public final boolean isReady() {
      return this.attributes[11] == 1;
   }

   /**
    * Attribute 34 is the combat category: 0 civilian, 1 melee, 2 ranged, 3 fast, 4 siege, 5 air
    * force. It decides how attacks are resolved and which stat defends.
    */
   public final boolean isCivilian() {
      return this.attributes[34] == 0;
   }

   public final boolean isMelee() {
      return this.attributes[34] == 1;
   }

   public final boolean isRanged() {
      return this.attributes[34] == 2;
   }

   public final boolean isFast() {
      return this.attributes[34] == 3;
   }

   public final boolean isSiege() {
      return this.attributes[34] == 4;
   }

   private boolean isAirForce() {
      return this.attributes[34] == 5;
   }

   public final boolean isAlive() {
      return this.attributes[8] > 0;
   }

   /**
    * HP (attribute 8) times the attack stat (attribute 12).
    */
   public final int getStrength() {
      return this.attributes[8] * this.attributes[12];
   }

   /**
    * Example with ignoreFortifyBonus false: base 10 from attribute 12, bonus 2 from attribute 40
    * plus 1 for a researched tech, no escort, terrain 25 and a level modifier of 5 give 10 + 3 + 0
    * + 10 * 30 / 100 = 16. In the player's game with cellCount 3 or 4 the modifier is 30 lower.
    */
   public final int computeDefense(boolean ignoreFortifyBonus) {
      int fortifyBonus = 0;
      int terrainDefense = 0;
      int escortBonus = 0;
      // A ranged, siege or air force unit defends with attribute 31 instead of 12, but
      // passing false below replaces the base with attribute 12 and adds the attribute 40 bonus.
      short base = !this.isRanged() && !this.isSiege() && !this.isAirForce()?this.attributes[12]:this.attributes[31];
      if(!ignoreFortifyBonus) {
         base = this.attributes[12];
         fortifyBonus = 0 + this.attributes[40];
      }

      if(this.isCity() && this.escort != null) {
         // Only a city gains from an escort: a quarter of the escort's attribute 12, so 13 gives
         // 3.
         escortBonus = this.escort.attributes[12] / 4;
      }

      short techId;
      if((techId = this.attributes[39]) != -1 && GameState.isResearched(techId, GameState.isPlayerUnit(this))) {
         ++fortifyBonus;
      }

      // An engaged unit loses the terrain bonus; a city always keeps it. A missing cell counts as
      // 0.
      if(!this.engaged || this.isCity()) {
         Tile terrainTile = GameState.getCell(this.col, this.row);
         terrainDefense = terrainTile == null?0:terrainTile.defense;
      }

      // levelTable holds pairs: the even entry is the experience threshold and the odd entry is
      // that level's defense modifier in percent.
      int modifier = terrainDefense + GameState.levelTable[(this.getLevel() << 1) + 1];
      if(GameState.isPlayerUnit(this) && (GameState.cellCount == 3 || GameState.cellCount == 4)) {
         modifier -= 30;
      }

      return base + fortifyBonus + escortBonus + base * modifier / 100;
   }

   public final int getCode() {
      return this.attributes[0];
   }

   /**
    * Scans the pairs from the top down and returns the first level whose threshold the experience
    * (attribute 38) meets. With ascending thresholds 0, 5, 15, experience 7 gives level 1; if no
    * threshold is met the level is 0.
    */
   public final int getLevel() {
      short experience = this.attributes[38];

      for(int i = GameState.levelTable.length - 2; i >= 0; i -= 2) {
         if(experience >= GameState.levelTable[i]) {
            return i >> 1;
         }
      }

      return 0;
   }

   // Awards experience to both sides after a fight
   private static void awardExperience(GameEntity attacker, GameEntity defender, boolean reducedGain) {
      // A surviving attacker gets 2 if the defender lived and 3 if it fell. A surviving defender
      // gets 1 when reducedGain is set, otherwise 2 or 3 by the same rule; a dead side gets
      // nothing.
      if(attacker.attributes[8] > 0) {
         if(defender.attributes[8] > 0) {
            attacker.addExperience(2);
         } else {
            attacker.addExperience(3);
         }
      }

      if(defender.attributes[8] > 0) {
         if(reducedGain) {
            defender.addExperience(1);
         } else if(attacker.attributes[8] > 0) {
            defender.addExperience(2);
         } else {
            defender.addExperience(3);
         }
      }

   }

   /**
    * Cities gain nothing. Experience is added only while the level is below half the table length
    * minus 2, so a table of 5 pairs stops growth once level 3 is reached.
    */
   private void addExperience(int amount) {
      if(!this.isCity()) {
         int level;
         if((level = this.getLevel()) < (GameState.levelTable.length >> 1) - 2) {
            this.addAttribute(38, amount);
            if(this.getLevel() > level) {
               short maxHp = this.attributes[9];
               if(this.attributes[8] < maxHp) {
                  // Healing by maxHp is clamped to the maximum, so a level-up restores HP to full.
                  this.heal(maxHp);
                  new StringBuffer().append("Unit ").append(this.toString()).append("HP restored");
               }
            }

         }
      }
   }

   public final void update(int ticks) {
      // Visibility is tested on the pixel position relative to the map scroll origin. The
      // animation advances and death is detected only while the entity is in view.
      this.inView = GameState.isInBounds(this.screenX - GameState.mapColumns, this.screenY - GameState.mapRows);

      // Busy units that have finished all activity run only their automatic action, which for type
      // 1 is actions[3], and then skip the normal state machine. scriptUnit is set only for the
      // length of that call.
      if (this.busy && !this.isActive()) {
         if (this.moves > 0 && this.kind == 1) {
            switch (this.attributes[4]) {
               case 1:
                  GameState.scriptUnit = this;
                  GameState.runScript(GameState.aiScripts[3], GameState.readSecondByte(GameState.aiScripts[3]));
                  GameState.scriptUnit = null;
                  break;
               default:
                  break;
            }
         }
         return;
      }

      // Leaving the escort state breaks the escort link from both sides.
      if (this.state != this.activeState && this.activeState == 9) {
         this.escort.escort = null;
         this.escort = null;
      }

      if (this.needsRefresh) {
         this.needsRefresh = false;
         if (this.pendingState != -1) {
            this.state = this.pendingState;
            this.pendingState = -1;
            if (this.pendingSub != -1) {
               this.stateArg = this.pendingSub;
               this.pendingSub = -1;
            }
         }
      }

      // activeState/subState are the states acting this tick; setStateWithArg writes only
      // state/stateArg, so a change takes effect on the next update.
      if (this.state != this.activeState || this.subState != this.stateArg) {
         this.activeState = this.state;
         this.subState = this.stateArg;
      }

      if (this.inView) {
         if(this.animator != null) {
            this.animator.update(ticks);
         }

         // An in-view entity at 0 HP switches to sprite 5, plays animation 8 and enters state 8.
         // If its opponent is still attacking, that opponent is also reset.
         if (this.activeState != 8 && this.attributes[8] <= 0) {
            if (this.animator == null) {
               this.animator = new Animator();
            }

            this.animator.setSprite(GameState.mapSprites[5]);
            this.animator.play(8, 1);
            this.setStateWithArg(8, 0);
            if (this.target != null && this.target.isAttacking()) {
               this.target.resetActivity();
            }
         }
      }

      switch (this.activeState) {
         case 0:
            return;
         // Movement substates: 0 starts, 1 steps along the route, 2 waits with a leftover route,
         // and 3 marks arrival.
         case 1:
            switch (this.subState) {
               case 0:
                  this.setStateWithArg(1, 1);
                  break;
               case 1:
                  // Owner 0 reveals cells around each step within the range in attribute 21.
                  if (this.attributes[0] == 0) {
                     GameState.markReachableCells(this.col, this.row, this.attributes[21]);
                  }

                  // When no step can be taken: an empty route means arrival (3); a leftover route
                  // means waiting (2), to try again later. The drawn position snaps to the last
                  // cell, and running out of moves fires event 18.
                  if (!this.advanceRoute()) {
                     if (this.route.size == 0) {
                        this.setStateWithArg(1, 3);
                        if (GameState.selectedUnit == this) {
                           GameState.endSelection();
                        }
                     } else {
                        this.setStateWithArg(1, 2);
                        if (GameState.selectedUnit == this) {
                           GameState.endSelection();
                        }
                     }

                     this.screenX = this.targetScreenX;
                     this.screenY = this.targetScreenY;
                     if (this.moves == 0) {
                        GameState.activate(18);
                     }
                  }
                  break;
               case 2:
                  // Resumes only while moves remain, which in practice means after endTurn refills
                  // them.
                  if (this.moves > 0 && !this.advanceRoute()) {
                     this.setStateWithArg(1, 3);
                  }
                  break;
               case 3:
                  // Setting needsRefresh makes the next update swap in a queued pendingState, such
                  // as the attack queued by approachToAttack. A unit without a target is reset to
                  // idle in the meantime.
                  this.needsRefresh = true;
                  if (this.target == null) {
                     this.resetActivity();
                  }
                  break;
               default:
                  break;
            }

            return;
         case 3:
            return;
         case 4:
            // State 4 spends the whole turn and drops straight back to idle.
            this.moves = 0;
            GameState.activate(18);
            this.setStateWithArg(0, 0);
            return;
         case 6:
            switch (this.subState) {
               case 0:
                  // Substate 0 checks the target: not already in a fight, this unit engaged,
                  // owners hostile, target alive and within attribute 10 hex range. If any check
                  // fails the activity is reset.
                  if (this.target != null && !this.target.isAttacking() && this.engaged) {
                     if (GameState.areHostile(this.attributes[0], this.target.attributes[0]) && this.target.attributes[8] > 0 && GameState.hexDistance(this, this.target) <= this.attributes[10]) {
                        // The defender counts as fortified if it is in state 5 when the attack
                        // starts.
                        this.target.fortified = this.target.activeState == 5;
                        // Melee and fast units trade blows in substate 2, while a city defender
                        // waits in 4. Ranged and siege units fall through to a one-sided strike in
                        // substate 1, with the defender waiting in 3.
                        if (!this.isRanged() && !this.isSiege()) {
                           if (this.isMelee() || this.isFast()) {
                              this.showIdle();
                              this.setStateWithArg(6, 2);
                              if (!this.isFast()) {
                                 // A melee attack spends every move point; a fast unit spends only
                                 // 10, so 30 becomes 20 and it may act again.
                                 this.moves -= this.moves;
                              } else {
                                 this.moves -= 10;
                              }

                              this.hasAttacked = true;
                              if (this.target.isCity()) {
                                 this.target.setStateWithArg(6, 4);
                                 this.target.target = this;
                              } else {
                                 // The defender's substate follows from its category: ranged
                                 // is 1, melee is 2, anything else is 3.
                                 this.target.setStateWithArg(6, this.target.isRanged()?1:(this.target.isMelee()?2:3));
                                 this.target.target = this;
                                 // A ready defender plays its one-shot animation, except against
                                 // siege attackers.
                                 if (this.target.isReady() && !this.isSiege()) {
                                    this.target.showIdle();
                                 }
                              }
                           }
                           return;
                        }

                        // A city attacker strikes from substate 4 instead of 1. Ranged strikes by
                        // the player are recorded in attackedUnits.
                        this.setStateWithArg(6, this.isCity()?4:1);
                        this.showIdle();
                        this.target.setStateWithArg(6, 3);
                        this.moves = 0;
                        this.target.target = this;
                        this.hasAttacked = true;
                        if (GameState.isPlayerUnit(this)) {
                           GameState.attackedUnits.add(this.target);
                        }
                        return;
                     }

                     this.resetActivity();
                     return;
                  }

                  if (this.target == null) {
                     this.resetActivity();
                  }
                  return;
               // One-sided strike: waits until an animator exists, then hits once with reduced
               // experience for the defender, or cancels if no longer engaged.
               case 1:
                  if (this.animator != null) {
                     if (this.engaged) {
                        this.playActionSound();
                        attack(this, this.target);
                        awardExperience(this, this.target, true);
                     } else {
                        this.cancelAttack();
                     }

                     this.needsRefresh = true;
                     this.resetActivity();
                  }
                  return;
               case 2:
                  if (this.engaged) {
                     this.playActionSound();
                     // Against a city the city strikes first; otherwise the attacker does. Because
                     // attack leaves 1 HP when the striker is already dead, a defender killed by
                     // the first blow cannot kill with its reply.
                     if (this.target.isCity()) {
                        attack(this.target, this);
                        attack(this, this.target);
                     } else {
                        attack(this, this.target);
                        attack(this.target, this);
                     }

                     awardExperience(this.target, this, false);
                     // If the target fell or changed hands to this owner (a captured city), the
                     // attacker walks onto its cell. The extra move point lets advanceRoute pass
                     // its moves > 0 check.
                     if (GameState.sameOwner(this.target, this) || this.target.attributes[8] <= 0) {
                        this.cancelAttack();
                        this.animate(0 + this.attributes[36], -1);
                        this.route.add(GameState.getCell(this.target.col, this.target.row));
                        ++this.moves;
                        this.target = null;
                        if (this.route.size > 0) {
                           this.setStateWithArg(1, 0);
                        }

                        return;
                     }
                  } else {
                     this.cancelAttack();
                  }

                  this.needsRefresh = true;
                  this.resetActivity();
                  this.playActionSound();
                  return;
               // A waiting defender returns to idle once its attacker leaves the attack state.
               case 3:
                  if (this.target != null && !this.target.isAttacking()) {
                     this.needsRefresh = true;
                     this.cancelAttack();
                     this.resetActivity();
                  }
                  return;
               // A city that is the engaged side strikes once; otherwise it waits for its attacker
               // to finish.
               case 4:
                  if (this.engaged) {
                     this.needsRefresh = true;
                     attack(this, this.target);
                     awardExperience(this, this.target, true);
                     this.resetActivity();
                     return;
                  }

                  if (!this.target.isAttacking()) {
                     this.needsRefresh = true;
                     this.resetActivity();
                  }
                  return;
               case 5:
                  // Capture resolves only after the route has brought this unit onto the target's
                  // cell. A non-hostile target cancels it; otherwise ownership passes to this
                  // unit's owner and the target loses its orders and moves.
                  if (this.target != null && this.target.col == this.col && this.target.row == this.row) {
                     short owner = this.attributes[0];
                     if (!GameState.areHostile(this.target.attributes[0], owner)) {
                        this.cancelAttack();
                        this.resetActivity();
                        return;
                     }

                     GameState.activate(23);
                     this.target.setAttribute(0, owner);
                     // A captured settler is swapped for a new entity from findUnitByType on the
                     // same cell and screen position, under the new owner, then reset and added in
                     // its place.
                     if (this.target.isSettler()) {
                        GameEntity replacement = GameState.findUnitByType(1, 4, 1, true);
                        replacement.setAttribute(0, this.target.attributes[0]);
                        replacement.col = this.target.col;
                        replacement.row = this.target.row;
                        replacement.screenX = this.target.screenX;
                        replacement.screenY = this.target.screenY;
                        replacement.reset(true);
                        GameState.removeUnit(this.target, false);
                        GameState.addUnit(replacement);
                     }

                     this.target.cancelOrders();
                     this.target.moves = 0;
                     if (GameState.isPlayerUnit(this)) {
                        GameState.clearUnitFlags();
                     }
                  }

                  this.resetActivity();
                  return;
               default:
                  return;
            }
         case 7:
            return;
         case 8:
            // After the death animation ends, the loss is counted in unitPaths by owner and
            // attribute 4, and the entity is removed. Music plays only if it was on screen.
            if (this.animator != null && this.animator.isFinished()) {
               GameState.activate(15);
               ++GameState.unitPaths[this.attributes[0]][this.attributes[4]];
               GameState.removeUnit(this, false);
               if (this.isOnScreen()) {
                  GameState.playMusic(15, 1, true);
               }
            }
            return;
         case 9:
            return;
         case 10:
            // Work stops once the cell no longer belongs to this entity's owner.
            if(GameState.getCell(this.col, this.row).getOwner() != this.getCode()) {
               this.resetActivity();
               return;
            }

            // When workLeft reaches 0 (it drops once per endTurn), the worked tile replaces the
            // map cell. A building whose required tech is -2 also adds its cost entry.
            if(this.targetTile.workLeft <= 0) {
               GameState.repaintMap(true);
               GameState.setCell(this.col, this.row, this.targetTile);
               int buildingId;
               if((buildingId = this.targetTile.buildingId) != -1 && GameState.getRequiredTech(buildingId) == -2) {
                  GameState.addCost(this.attributes[0], this.targetTile.buildingId, this.targetTile.buildingLevel);
               }

               this.needsRefresh = true;
               this.resetActivity();
               GameState.activate(16);
               GameState.finishedWorkTiles.add(this.targetTile);
            }
            return;
         default:
            return;
      }
   }

   public final void setTarget(GameEntity target) {
      this.target = target;
   }

   /**
    * Moves are checked before each step is paid, so the last step may overdraw. With 10 moves and
    * costs 5, 10 the result is true; with costs 10, 5, 5 it is false at the second step.
    */
   public final boolean canReachPath(UnitQueue path) {
      int available = this.moves;

      for(int step = 0; step < path.size; ++step) {
         if(available <= 0) {
            return false;
         }

         available -= ((Tile) path.items[step]).moveCost;
      }

      return true;
   }

   /**
    * Drops every order: the busy flag, the pending state, the route, the worked tile and the path
    * index, then idles.
    */
   public final void cancelOrders() {
      this.busy = false;
      this.pendingState = -1;
      this.pendingSub = -1;
      this.route.clear();
      this.targetTile = null;
      this.pathIndex = -1;
      this.resetActivity();
   }

   private void showIdle() {
      this.animate(0 + this.attributes[36], 1);
   }

   /**
    * True when the pixel position lies within a 128 by 128 window from the map origin, edges
    * included.
    */
   private boolean isOnScreen() {
      return this.screenX >= GameState.mapColumns && this.screenY >= GameState.mapRows && this.screenX <= GameState.mapColumns + 128 && this.screenY <= GameState.mapRows + 128;
   }

   /**
    * Only engaged, on-screen units make a sound; cities are silent. The sound is chosen by the
    * unit type in attribute 4, and unlisted types play nothing.
    */
   private void playActionSound() {
      if(this.engaged && this.isOnScreen()) {
         int soundId = -1;
         if(!this.isCity()) {
            switch(this.attributes[4]) {
            case 1:
               soundId = 11;
               break;
            case 2:
            case 3:
               soundId = 14;
               break;
            case 4:
               soundId = 9;
               break;
            case 7:
               soundId = 12;
               break;
            case 8:
               soundId = 8;
               break;
            default:
               break;
            }
         }

         if(soundId != -1) {
            GameState.playSfx(soundId, 1);
         }

      }
   }

   /**
    * Damage comes from calcRatio. A fortified defender takes 70 percent of it, so 15 becomes 10,
    * and HP is floored at 0.
    */
   private static final void attack(GameEntity attacker, GameEntity defender) {
      int damage = GameState.calcRatio(attacker, defender);
      if(defender.fortified) {
         damage = damage * 7 / 10;
      }

      int newHp = defender.attributes[8] - damage;
      // A striker already at 0 HP cannot finish a defender; the defender is left with 1 HP.
      if(newHp <= 0 && attacker.attributes[8] <= 0) {
         newHp = 1;
      }

      defender.setAttribute(8, GameState.maxInt(newHp, 0));
      if(newHp <= 0 && defender.isCity()) {
         // A ranged or siege attacker cannot take a city, which then keeps 1 HP. Owner 0 is
         // asked through a dialog, owner 4 razes the city, and any other owner captures it.
         if(!attacker.isRanged() && !attacker.isSiege()) {
            int owner;
            if((owner = attacker.getCode()) == 0) {
               GameState.dialogUnit = defender;
               GameState.capturingUnit = attacker;
               GameState.showNotice(22, 4);
            } else if(owner == 4) {
               GameState.removeUnit(defender);
               GameState.repaintMap(true);
            } else {
               GameState.transferCity(defender, attacker);
            }
         } else {
            defender.setAttribute(8, 1);
         }
      }

      // After an engaged city strikes, its attacked flag is cleared and event 18 is not used;
      // event 17 fires.
      if(attacker.isCity() && attacker.engaged) {
         attacker.attacked = false;
         GameState.activate(17);
      }

   }

   public final void addState(int state) {
      this.setStateWithArg(state, 0);
   }

   /**
    * Writes only the requested state; see update for when it takes effect.
    */
   private void setStateWithArg(int state, int arg) {
      this.state = state;
      this.stateArg = arg;
   }

   /**
    * Does nothing for a unit that already has no moves. Otherwise it restores the current cell and
    * ends the unit's turn; for the player the cell is recorded in moveEndTiles.
    */
   public final void endMoving() {
      if(this.moves > 0) {
         Tile curr = GameState.getCell(this.col, this.row);
         GameState.restoreCell(curr);
         this.moves = 0;
         if(GameState.isPlayerUnit(this)) {
            GameState.moveEndTiles.add(curr);
         }
      }

   }

   /**
    * Returns to idle state 0/0 and drops the target, engaged and fortified flags. A selected unit
    * with no moves left also ends the selection.
    */
   private void resetActivity() {
      this.target = null;
      this.engaged = false;
      this.fortified = false;
      this.setStateWithArg(0, 0);
      if(this.animator != null) {
         this.animate(0 + this.attributes[36], -1);
      }

      if(GameState.selectedUnit == this && this.moves <= 0) {
         GameState.endSelection();
      }

   }

   /**
    * Only a ready unit can join, and only an escort that has no partner yet. Both are linked and
    * this unit enters state 9, where paint hides it.
    */
   public final boolean joinWith(GameEntity escort, boolean bestMove) {
      if(escort.escort == null && this.isReady()) {
         GameState.activate(13);
         escort.escort = this;
         this.escort = escort;
         this.setStateWithArg(9, 0);
         if(this.highlighted) {
            GameState.endSelection();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Clears only the queued state and the route; the current state is left to the caller.
    */
   public final void cancelAttack() {
      this.pendingState = -1;
      this.pendingSub = -1;
      this.route.clear();
   }

   private boolean isInAction() {
      return this.activeState == 3 || this.activeState == 4 || this.activeState == 5;
   }

   /**
    * State 3 does nothing in update. endTurn returns a busy unit in state 3 to idle.
    */
   public final void halt() {
      this.setStateWithArg(3, 0);
      this.route.clear();
   }

   /**
    * Ignored when the unit has no moves. Otherwise the unit starts working the tile in state 10
    * and its turn-end event fires.
    */
   public final void setTargetTile(Tile tile) {
      if(this.moves > 0) {
         this.targetTile = tile;
         this.setStateWithArg(10, 0);
         this.animate(0 + this.attributes[36], -1);
         GameState.activate(18);
      }
   }

   public final boolean isScout() {
      return this.kind == 1 && this.attributes[4] == 1;
   }

   public final boolean isSettler() {
      return this.kind == 1 && this.attributes[4] == 0;
   }

   public final boolean isCity() {
      return this.kind == 0;
   }

   public final boolean isSamePosition(GameEntity unit) {
      return this.col == unit.col && this.row == unit.row;
   }

   public final void engage(GameEntity enemy) {
      if(this.moves > 0 && this.isReady()) {
         this.target = enemy;
         this.attacked = false;
         this.engaged = true;
         this.moves = 0;
         GameState.activate(18);
         this.setStateWithArg(6, 0);
      }
   }

   /**
    * Unlike canReachPath, running out of moves returns true: the blocking checks apply only to
    * tiles where movement ends, which are the last tile or the tile where moves run out.
    */
   public final boolean canAdvance(UnitQueue path) {
      int available = this.moves;

      for(int step = 0; step < path.size; ++step) {
         Tile tile = (Tile) path.items[step];
         if(available <= 0) {
            return true;
         }

         available -= tile.moveCost;
         int count = tile.collectUnits(GameState.candidateUnits);

         for(int i = 0; i < count; ++i) {
            GameEntity other = (GameEntity)GameState.candidateUnits.items[i];
            // Only the tile where movement ends is checked
            if(available > 0 && step != path.size - 1) {
               continue;
            }

            // A ready unit is blocked by a live, ready occupant unless that occupant is a city it
            // can pass; a civilian is blocked by civilian occupants or by any it cannot pass.
            if(this.isReady() && other.isReady() && (!other.isCity() || other.isCity() && !GameState.sameOwner(this, other)) && other.attributes[8] > 0) {
               // A civilian mover is blocked by other civilians and by any foreign occupant,
               // whatever its readiness.
               return false;
            }

            if(this.isCivilian() && (other.isCivilian() || !GameState.sameOwner(this, other))) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * A settler founds a city: a city template from findUnitByType is given a new name id
    * (attribute 7), the owner and the position. The city is marked capital when the owner has no
    * city yet; counting happens before addUnit, so only the first city counts.
    */
   public final GameEntity spawnUnit() {
      GameEntity city;
      city = GameState.findUnitByType(0, 4, 0, true);
      city.setAttribute(7, GameState.nextFreeId(this.attributes[0]));
      city.setAttribute(0, this.attributes[0]);
      city.col = this.col;
      city.row = this.row;
      city.screenX = this.screenX;
      city.screenY = this.screenY;
      // The capital flag must be set before reset(true), because reset runs recalculateStats,
      // which reads it.
      city.setCapitalFlag(GameState.countCitiesOf(this.attributes[0]) == 0);
      city.reset(true);
      if(GameState.isPlayerUnit(city)) {
         GameState.markReachableCells(this.col, this.row, 3);
         GameState.updateActor(city);
      }

      // The settler is removed before the city is added. The remaining calls refresh the map,
      // resource counts, status and highlights around the new city.
      GameState.removeUnit(this, false);
      GameState.addUnit(city);
      GameState.activate(12);
      GameState.dirty = true;
      GameState.repaintMap(false);
      GameState.rebuildResourceCounts();
      GameState.refreshStatus();
      GameState.clearHighlights(this.col, this.row);
      return city;
   }

   /**
    * Drops the last attribute 10 tiles from the route so the unit stops within attack range: a
    * 5-step route with range 2 walks 3 tiles. The attack 6/0 is queued for arrival; with no route
    * left, state 1/3 makes the next updates promote it at once.
    */
   public final void approachToAttack() {
      short count = this.attributes[10];

      for(int i = 0; i < count && this.route.size > 0; ++i) {
         this.route.removeAt(this.route.size - 1);
      }

      this.pendingState = 6;
      this.pendingSub = 0;
      this.engaged = true;
      if(!this.resumeRoute()) {
         this.setStateWithArg(1, 3);
      }
   }

   /**
    * Same pattern as approachToAttack, but the queued state is the capture substate 5, with the
    * full route kept.
    */
   public final void prepareCapture() {
      this.pendingState = 6;
      this.pendingSub = 5;
      if(!this.resumeRoute()) {
         this.setStateWithArg(1, 3);
      }
   }

   /**
    * Starts walking only if there is a route, and returns whether it did.
    */
   public final boolean resumeRoute() {
      if(this.route.size > 0) {
         this.needsRefresh = false;
         this.setStateWithArg(1, 0);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Scans the route with the remaining moves for any step the unit could enter. A tile inside a
    * non-hostile foreign city's area stops the scan. If nothing is enterable the route is cleared;
    * otherwise the unit moves onto the route's head tile.
    */
   private boolean advanceRoute()
   {
      if(this.route.size > 0 && this.moves > 0) {
         boolean canAdvance = false;
         int avail = this.moves;

         for(int step = 0; step < this.route.size; ++step) {
            Tile curr = (Tile) this.route.items[step];
            int occupantCount = curr.collectUnits(GameState.candidateUnits);
            short ownerCode = this.attributes[0];
            short territoryOwner = curr.city != null?curr.city.attributes[0]:-1;
            if(territoryOwner != -1 && ownerCode != territoryOwner && !GameState.areHostile(ownerCode, territoryOwner)) {
               break;
            }

            if(occupantCount == 0 && avail > 0) {
               canAdvance = true;
               break;
            }

            if(occupantCount > 0 && avail > 0) {
               boolean passable = true;

               for(int i = 0; i < occupantCount; ++i) {
                  GameEntity occupant = (GameEntity)GameState.candidateUnits.items[i];
                  // The first rule blocks a ready unit from a live, ready occupant that is not a
                  // city of the same owner. The second blocks an unready unit from an unready
                  // occupant.
                  if(passable && this.isReady() && occupant.isReady() && (!occupant.isCity() || occupant.isCity() && !GameState.sameOwner(this, occupant)) && occupant.attributes[8] > 0) {
                     passable = false;
                  }

                  if(passable && !this.isReady() && !occupant.isReady()) {
                     passable = false;
                  }

                  // A foreign occupant also blocks an unready unit, and blocks a ready unit with
                  // no target when that occupant is civilian.
                  if(passable && (!this.isReady() || this.isReady() && this.target == null && occupant.isCivilian()) && !GameState.sameOwner(this, occupant)) {
                     passable = false;
                  }
               }

               if(passable) {
                  canAdvance = true;
                  break;
               }
            }

            avail -= curr.moveCost;
         }

         if(!canAdvance) {
            this.route.clear();
            return false;
         } else {
            Tile next = (Tile) this.route.items[0];
            this.route.removeAt(0);
            this.moves -= next.moveCost;
            // Moves are floored at 0 after paying the tile cost.
            this.moves = GameState.maxInt(this.moves, 0);
            short speed;
            if(!GameState.isPlayerUnit(this) && next.visibility != 1) {
               speed = 10;
            } else {
               speed = this.attributes[54];
               if(speed == 0) {
                  speed = 300;
               }
            }

            int fromCol = this.col;
            int fromRow = this.row;
            int toCol = next.col;
            int toRow = next.row;
            this.targetTile = null;
            // The unit leaves the old cell's list and joins the new one. Only the target pixel
            // position changes here, and state 1/1 keeps it stepping on the next update.
            if(fromRow != toRow || fromCol != toCol) {
               GameState.getCell(this.col, this.row).removeUnit(this);
               this.row = toRow;
               this.col = toCol;
               GameState.getCell(this.col, this.row).addUnit(this);
               this.targetScreenX = GameState.cellColumnX(toCol, toRow);
               this.targetScreenY = GameState.rowPixelY(toCol);
               this.animate(0 + this.attributes[36], -1);
               this.setStateWithArg(1, 1);
            }

            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Fills buffer with x, y, width and height, each cut to short. A collision box is offset by x
    * and y. Otherwise the frame rectangle, returned as two corners, is turned into a width and
    * height.
    */
   public final void computeDrawBounds(short[] buffer, int x, int y) {
      Terrain sprite = this.animator == null?GameState.mapSprites[this.typeId]:this.animator.getSprite();
      int frame = 0;
      int flags = 0;
      if(this.animator != null) {
         frame = this.animator.getSprite().getAnimationFrame(this.animator.getFrame(), 0);
         flags = sprite.getFrameFlags(this.animator.getFrame(), 0);
      }

      if(sprite.getCollisionBoxCount(frame) > 0) {
         sprite.getCollisionBox(frame, 0, GameState.scratchInts, flags);
         GameState.scratchInts[0] += x;
         GameState.scratchInts[1] += y;
      } else {
         sprite.getFrameRect(GameState.scratchInts, frame, x, y, flags);
         GameState.scratchInts[2] -= GameState.scratchInts[0];
         GameState.scratchInts[3] -= GameState.scratchInts[1];
      }

      buffer[0] = (short)GameState.scratchInts[0];
      buffer[1] = (short)GameState.scratchInts[1];
      buffer[2] = (short)GameState.scratchInts[2];
      buffer[3] = (short)GameState.scratchInts[3];
   }

   /**
    * Cities regain 1 HP per turn. A unit with moves left regains 3 on an available tile of its
    * owner, 2 on another own tile and 1 elsewhere, capped at the maximum.
    */
   public final void updateTurn() {
      switch(this.kind) {
      case 0:
         if(this.attributes[8] < this.attributes[9]) {
            this.heal(1);
         }
         break;
      case 1:
         if(this.moves > 0 && this.attributes[8] < this.attributes[9]) {
            Tile tile;
            if((tile = GameState.getCell(this.col, this.row)).getOwner() == this.attributes[0]) {
               if(GameState.tileAvailable(tile)) {
                  this.heal(3);
               } else {
                  this.heal(2);
               }
            } else {
               this.heal(1);
            }

            // A unit that reaches full HP while in state 5 without an escort goes back to idle.
            if(this.attributes[8] == this.attributes[9] && this.activeState == 5 && this.escort == null) {
               this.resetActivity();
               return;
            }
         }
         break;
      default:
         break;
      }

   }

   public final void endTurn() {
      paintDepth = 2;
      this.hasAttacked = false;
      switch(this.kind) {
         case 0:
            this.moves = 100;
            this.recalculateStats();
            if(this.cargo != null) {
               // The remaining cost drops by the city's production (attribute 14) each turn: cost
               // 30 with production 12 goes 18, 6, then finishes on the third turn.
               this.cargo.savedHp -= this.attributes[14];
               if(this.cargo.savedHp <= 0) {
                  this.cargo.savedHp = -1;
                  this.finishProduction(this.cargo);
                  this.cargo = null;
                  this.cargoState = -2;
                  GameState.debugMode = true;
               }
            }
            break;
         case 1:
            // Units get their moves from attribute 32. The rest ticks reset, and a tile being
            // worked loses one unit of work.
            this.moves = this.attributes[32];
            if(this.busy && this.activeState == 3) {
               this.resetActivity();
            }

            if(this.targetTile != null) {
               --this.targetTile.workLeft;
            }

            this.restTicks = 0;
            return;
         default:
            break;
      }
   }

   /**
    * HP never goes above the maximum in attribute 9.
    */
   private void heal(int amount) {
      this.setAttribute(8, GameState.minInt(this.attributes[8] + amount, this.attributes[9]));
   }

   // Finishes the current production: units are deployed, improvements add their stats to the city
   private void finishProduction(GameEntity item)
   {
      // Finished units are placed on the city's cell. A finished improvement is marked owned and
      // its bonus attributes 40 to 52 are added to the city, where recalculateStats and
      // computeDefense read them.
      short itemType = item.attributes[4];
      if(item.kind == 1) {
         GameState.placeUnit(this.cargo, this.attributes[0], this.col, this.row);
      } else if(item.kind == 3) {
         this.setItemState(itemType, 2);
         GameEntity improvement = GameState.findUnitByType(3, 4, itemType, false);
         this.addAttribute(40, improvement.attributes[40]);
         this.addAttribute(41, improvement.attributes[41]);
         this.addAttribute(42, improvement.attributes[42]);
         this.addAttribute(43, improvement.attributes[43]);
         this.addAttribute(44, improvement.attributes[44]);
         this.addAttribute(45, improvement.attributes[45]);
         this.addAttribute(46, improvement.attributes[46]);
         this.addAttribute(47, improvement.attributes[47]);
         this.addAttribute(49, improvement.attributes[49]);
         this.addAttribute(50, improvement.attributes[50]);
         this.addAttribute(51, improvement.attributes[51]);
         this.addAttribute(52, improvement.attributes[52]);
         this.addAttribute(48, improvement.attributes[48]);
      }

      GameState.activate(14);
      GameState.finishedProduction.add(this.cargo);
      this.resetActivity();
   }

   public final boolean isCapital()
   {
      return this.attributes[30] == 1;
   }

   /**
    * Also refreshes the name from the string table entry in attribute 7.
    */
   public final void setCapitalFlag(boolean capital) {
      this.setAttribute(30, capital?1:0);
      this.name = GameState.getString(this.attributes[7]);
   }

   /**
    * Rebuilds a city's per-turn yields from scratch: base values, claimed tiles, owned
    * improvements and population. It then applies food growth or starvation and area growth, and
    * the percentage modifiers come last. Attributes 20, 24 and 27 carry over between calls, while
    * the yields 2, 14, 15, 18, 19 and 23 are reset here.
    */
   final void recalculateStats() {
      if(this.isCapital()) {
         this.setAttribute(15, 3);
         this.setAttribute(23, 3);
         this.setAttribute(14, 3);
         this.setAttribute(19, 1);
         // Attribute 20 is not reset; a capital adds 1 to it on every call, and it is drained at
         // line-level by the area growth below.
         this.addAttribute(20, 1);
      } else {
         this.setAttribute(15, 0);
         this.setAttribute(19, 0);
         this.setAttribute(23, 0);
         this.setAttribute(14, 1);
      }

      this.setAttribute(2, 0);
      int productionModifier = 0;
      int cultureModifier = 0;
      int scienceModifier = 0;
      this.setAttribute(18, 2);

      for(int c = 0; c < GameState.mapHeightCells; ++c) {
         for(int r = 0; r < GameState.mapWidthCells; ++r) {
            Tile tile;
            // Only tiles whose city field points to this entity count. Their bonus yields apply
            // once the improvement tech is researched for this side.
            if((tile = GameState.tiles[c][r]).city == this) {
               this.addAttribute(14, tile.production);
               this.addAttribute(18, tile.food);
               this.addAttribute(15, tile.trade);
               if(tile.improvementTech != -1 && GameState.isResearched(tile.improvementTech, GameState.isPlayerUnit(this))) {
                  this.addAttribute(14, tile.bonusProduction);
                  this.addAttribute(18, tile.bonusFood);
                  this.addAttribute(15, tile.bonusTrade);
               }
            }
         }
      }

      // Population is read before growth changes it, so the improvement science bonus uses the
      // value from the start of this call.
      short population = this.attributes[1];

      for(int item = 0; item < this.itemStates.length; ++item) {
         if(this.isItemOwned(item)) {
            GameEntity improvement = GameState.findUnitByType(3, 4, item, false);
            this.addAttribute(14, improvement.attributes[51]);
            this.addAttribute(18, improvement.attributes[41]);
            this.addAttribute(15, improvement.attributes[49]);
            this.addAttribute(19, improvement.attributes[44]);
            this.addAttribute(20, improvement.attributes[44]);
            this.addAttribute(2, improvement.attributes[47]);
            // Scales with population in tenths: population 7 with a value of 5 adds 3.
            this.addAttribute(23, population * improvement.attributes[42] / 10);
            cultureModifier += improvement.attributes[45];
            scienceModifier += improvement.attributes[43];
         }
      }

      int tradeModifier = 0 + this.attributes[50];
      int surplus;
      // Population above attribute 27 adds one production per extra citizen.
      if((surplus = this.attributes[1] - this.attributes[27]) > 0) {
         this.addAttribute(14, surplus);
      }

      this.addAttribute(23, population);
      // Cargo state 2 turns a quarter of production into attribute 23 and state 1 into attribute
      // 15, so production 14 adds 3.
      if(this.cargoState == 2) {
         this.addAttribute(23, this.attributes[14] / 4);
      }

      if(this.cargoState == 1) {
         this.addAttribute(15, this.attributes[14] / 4);
      }

      int adjustment;
      if(this.cargoState == 0) {
         adjustment = 0;
      } else {
         adjustment = -this.attributes[1] / 2;
      }

      this.addAttribute(2, adjustment);
      this.boostAttribute(2, 0);
      // The food store (attribute 24) grows by food minus 2 per citizen: food 10 with population 3
      // adds 4.
      this.addAttribute(24, this.getFoodBalance());
      // Player-side rules by cellCount: 2 keeps a quarter of the store, 3 and 4 empty it, 0 gives
      // +25 percent production and 3 gives -50 percent.
      if(GameState.isPlayerUnit(this)) {
         if(GameState.cellCount == 2) {
            this.boostAttribute(24, -75);
         } else if(GameState.cellCount == 3 || GameState.cellCount == 4) {
            this.setAttribute(24, 0);
         }

         if(GameState.cellCount == 0) {
            productionModifier = 25;
         } else if(GameState.cellCount == 3) {
            productionModifier = -50;
         }
      }

      // At most one citizen is gained per call. The threshold is subtracted and a new one is taken
      // for the larger population.
      if(this.attributes[24] >= this.attributes[25]) {
         if(GameState.isPlayerUnit(this)) {
            GameState.activate(11);
         }

         this.addAttribute(1, 1);
         this.addAttribute(24, -this.attributes[25]);
         this.setAttribute(25, this.getGrowthThreshold());
      }

      // A negative store costs one citizen and empties the store.
      if(this.attributes[24] < 0) {
         this.addAttribute(1, -1);
         this.setAttribute(25, this.getGrowthThreshold());
         this.setAttribute(24, 0);
      }

      int index;
      // Attribute 27 minus 7 picks the upkeep entry, clamped to the table: 3 gives index 0, and
      // values past the end use the last entry.
      if((index = this.attributes[27] - 7) < 0) {
         index = 0;
      } else if(index >= GameState.upkeepTable.length) {
         index = GameState.upkeepTable.length - 1;
      }

      // Scaled by the current weight: a table value of 50 with weight 200 gives 25.
      int threshold = GameState.upkeepTable[index] * 100 / GameState.getCurrentWeight();
      if(this.attributes[20] >= threshold) {
         this.addAttribute(20, -threshold);
         GameState.growCityArea(this);
      }

      // The percentage boosts come last so they scale the full totals.
      this.boostAttribute(15, tradeModifier);
      this.boostAttribute(19, cultureModifier);
      this.boostAttribute(20, cultureModifier);
      this.boostAttribute(23, scienceModifier);
      this.boostAttribute(12, 0);
      this.boostAttribute(14, productionModifier);
   }

   /**
    * Indexed by population - 1 and clamped at the top of the table, so population 1 uses entry 0.
    * reset gives a new city at least 1 citizen. The value is scaled by the current weight like the
    * other costs.
    */
   private int getGrowthThreshold() {
      int index;
      if((index = this.attributes[1] - 1) >= GameState.happinessTable.length) {
         index = GameState.happinessTable.length - 1;
      }

      return GameState.happinessTable[index] * 100 / GameState.getCurrentWeight();
   }

   public final boolean isItemOwned(int index) {
      return this.itemStates[index] == 2;
   }

   public final boolean isItemAvailable(int index) {
      return this.itemStates[index] == 1;
   }

   public final void setItemState(int slot, int newState)
   {
      this.itemStates[slot] = (byte)newState;
   }

   public final void setTypeFlag(int flagIndex, int value) {
      this.typeFlags[flagIndex] = (byte)value;
   }

   /**
    * Looks up the flag for the other entity's type (its attribute 4).
    */
   public final int getTypeFlagOf(GameEntity target) {
      return this.typeFlags[target.attributes[4]];
   }

   public final boolean hasTypeFlag(int flagIndex) {
      return this.typeFlags[flagIndex] == 1;
   }

   /**
    * Category 1 reads typeFlags; any other category reads itemStates. Both test for the value 3.
    */
   public final boolean isShortOfResource(int category, int index)
   {
      if(category == 1) {
         return this.typeFlags[index] == 3;
      } else {
         return this.itemStates[index] == 3;
      }
   }

   /**
    * Food (attribute 18) minus 2 per citizen.
    */
   private int getFoodBalance() {
      return this.attributes[18] - 2 * this.attributes[1];
   }

   /**
    * Despite the name, returns the turns until the next growth: ceilDiv of the missing food by the
    * balance. A threshold of 20 with 8 stored and a balance of 5 gives 3; a zero balance gives -1.
    */
   public final int getCargoHealthPercent() {
      int food = this.getFoodBalance();

      return food == 0?-1:GameState.ceilDiv(this.attributes[25] - this.attributes[24], food);
   }

   /**
    * True while in states 3 to 5, when out of moves in an idle, producing, working or state 11
    * condition, or while a city has cargo.
    */
   public final boolean hasWork() {
      return this.isInAction() || this.moves == 0 && (this.activeState == 0 || this.activeState == 7 || this.activeState == 10 || this.activeState == 11) || this.cargo != null;
   }

   /**
    * True while moving outside the waiting substate, while a state change is pending for the next
    * update, or during a fight.
    */
   public final boolean hasChanged() {
      return this.activeState == 1 && this.subState != 2 || this.activeState != this.state || this.isAttacking();
   }

   public final boolean isAttacking() {
      return this.activeState == 6 || this.state == 6;
   }

   /**
    * Any non-idle state, pending route or path index counts as activity. update uses this to
    * decide when a busy unit runs its automatic action.
    */
   public final boolean isActive() {
      return this.isInAction() || this.activeState != 0 || this.state != 0 || this.route.size > 0 || this.pathIndex != -1;
   }

   public final void spawnCargo(int type, int code)
   {
      this.loadCargo(GameState.findUnitByType(type, 4, code, false));
   }

   /**
    * Production works on a copy so the template stays untouched, with savedHp set to the full
    * cost. A unit with attribute 35 set also registers a cost entry.
    */
   public final void loadCargo(GameEntity item) {
      if(item != null) {
         this.cargo = item.copy();
         this.cargoState = -1;
         this.cargo.savedHp = this.cargo.getBuildCost();
         this.setStateWithArg(7, 0);
         if(this.cargo.kind == 1) {
            if(this.cargo.attributes[35] != -1) {
               GameState.addCost(this.attributes[0], this.cargo.attributes[35], -1);
            }

         }
      }
   }

   /**
    * Completes production at once, whatever cost is left.
    */
   public final void unloadCargo() {
      this.finishProduction(this.cargo);
      this.cargo = null;
      this.cargoState = -2;
      GameState.debugMode = true;
   }

   /**
    * 100 when nothing is in production. Otherwise it is the spent share of the cost: a cost of 40
    * with 10 left gives 75.
    */
   public final int getCargoProgressPercent() {
      if(this.cargo == null) {
         return 100;
      }

      int maxHp;
      return ((maxHp = this.cargo.getBuildCost()) - this.cargo.getCurrentHp()) * 100 / maxHp;
   }

   /**
    * Attribute 5 scaled by the current weight: 60 with weight 150 costs 40.
    */
   public final int getBuildCost() {
      return this.attributes[5] * 100 / GameState.getCurrentWeight();
   }

   public final int getCurrentHp() {
      return this.savedHp != -1?this.savedHp:this.getBuildCost();
   }

   /**
    * Cities show their name string; units show the string at 1024 plus their type, followed by the
    * serial.
    */
   public final String toString()
   {
      return this.kind == 0?"< City: " + GameState.getString(this.attributes[7]) + " >":"< Unit: " + GameState.getString(1024 + this.attributes[4]) + "(" + this.serial + ") >";
   }
}
