/*
 * Plays one grid battle between the player's officers and a campaign's enemy officers. Every unit
 * is a column of the int table `units`, and each map cell's terrain and reach marks share one type
 * byte. onKey moves a cursor and walks the screen states from unit selection through movement to a
 * command. Each finished action goes through endAction, which hands over to the enemy once every
 * living army unit has acted. tick then lets enemyStep move one enemy officer at a time, and
 * endRound charges provisions from granaries or rations before the next turn. Battle outcomes wait
 * in pendingEvent until a message ends, and saves write six records per slot to the record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The battle of one campaign on a TileMap. MainCanvas loads it in state 4 (setLevel, prepare,
 * refresh, then open, loadSave or nextCampaign, then deploy) and plays it in state 5: onKey takes
 * the key action, update returns the event for MainCanvas, and tick runs one tick of play when
 * there is none. The rules are the ones the help texts give the player.
 */
public final class CampaignScreen {
   // Screen states. handle(19) opens the in-game menu.
   private static final int PRELUDE = 0;
   private static final int IDLE = 1;
   private static final int RANGE = 2;
   private static final int COMMAND = 3;
   private static final int ATTACK = 4;
   /**
    * ATTACK and DUEL double as the kind passed to chooseTarget, which enters that state directly,
    * so their values must stay distinct from the other states.
    */
   private static final int DUEL = 5;
   private static final int PANEL = 6;
   /**
    * MESSAGE counts messageTicks down in tick and then moves to afterMessage; PANEL returns to
    * panelReturn on a confirm or cancel key.
    */
   private static final int MESSAGE = 7;
   /**
    * In ENEMY, tick lets one enemy officer act every sixth tick until enemyNext passes unitCount.
    */
   private static final int ENEMY = 8;
   /**
    * MENU and SAVE are entered through handle, which also clears the event and the highlighted
    * item.
    */
   private static final int MENU = 19;
   private static final int SAVE = 20;
   // Rows of `units`, one column a unit. The player's army takes columns 0 to armySize - 1.
   private static final int NAME = 0;
   private static final int TYPE = 1;
   private static final int X = 2;
   private static final int Y = 3;
   private static final int FORCE = 4;
   private static final int MAX_FORCE = 5;
   private static final int COMMAND_ABILITY = 6;
   private static final int MILITARY = 7;
   private static final int MORALE = 8;
   private static final int EXPERIENCE = 9;
   private static final int LEVEL = 10;
   private static final int PHYSICAL = 11;
   /**
    * ACTED is 1 once a unit has moved or fought this round; endRound sets it back to 0 for every
    * unit.
    */
   private static final int ACTED = 12;
   /**
    * Columns in `units`; the army and the enemy officers share them, and deploy stops adding
    * officers at this count.
    */
   private static final int MAX_UNITS = 16;
   /**
    * Index of the last entry of enemyArmies; checkEnd reports the final victory from this campaign
    * on.
    */
   private static final int LAST_CAMPAIGN = 18;
   // Physical force points an attack or a duel needs and spends; Rest recovers REST_POINTS.
   private static final int BATTLE_POINTS = 25;
   private static final int REST_POINTS = 30;
   private static final int MAX_PHYSICAL = 100;
   /**
    * Rounds of provisions a granary holds when deploy finds it; endRound takes one per round from
    * a held granary.
    */
   private static final int GRANARY_STOCK = 5;
   /**
    * Cell value that refresh writes back into an emptied granary's cell.
    */
   private static final int GRANARY_TILE = 20;
   /**
    * Pixel size of a map cell; cell (x, y) starts at (x * TILE, y * TILE) in map coordinates.
    */
   private static final int TILE = 20;
   /**
    * Officer names indexed by the NAME row; open uses 0 to 3 for the army, and deploy picks 4 to
    * 11 for the enemy.
    */
   private static final String[] names = new String[]{"Han Xin", "Cao Shen", "Guan Ying", "Fan Kuai", "Long Qie", "Zhong Limo", "Ji Bu", "Xiang Zhuang", "Zhou Lan", "Huan Chu", "Fan Zeng", "Xiang Yu"};
   // Unit types 0 infantry, 1 halberdier, 2 archers, 3 spear cavalry, 4 archer cavalry, 5 giants.
   private static final String[] typeNames = new String[]{"INFANTRY", "HALBERDIER", "ARCHERS", "SPEAR CAVALRY", "ARCHER CAVALRY", "GIANTS"};
   // Bit t of beats[a] is set when type a has the advantage over type t.
   private static final int[] beats = new int[]{4, 24, 26, 1, 2, 0};
   /**
    * Attack reach in Manhattan cells by unit type: archers and archer cavalry strike from two
    * cells, the rest only from adjacent ones. A duel always needs distance 1.
    */
   private static final int[] ranges = new int[]{1, 1, 2, 1, 2, 1};
   /**
    * Move points by type, spent in markRange against moveCosts; cavalry gets 6, the others 4.
    */
   private static final int[] movePoints = new int[]{4, 4, 4, 6, 6, 4};
   // Terrain is the top three bits of a TileMap type byte: 0 road, 1 plains, 2 granary, 3 forest,
   // 4 water, 5 mountain, 6 hills, 7 castle.
   private static final String[] terrainNames = new String[]{"ROAD", "PLAINS", "GRANARY", "FOREST", "WATER", "MOUNTAIN", "HILLS", "CASTLE"};
   /**
    * Percentage points taken off an attack's strength by the defender's terrain: mountain and
    * castle 30, forest 20, granary and hills 10.
    */
   private static final int[] terrainDefence = new int[]{0, 0, 10, 20, 0, 30, 10, 30};
   // Move cost by terrain for foot soldiers, for archers and giants, who cross mountains and
   // forests freely, and for cavalry, slowed by mountains. 99 cannot be entered.
   private static final int[][] moveCosts = new int[][]{{1, 1, 1, 2, 99, 3, 2, 1}, {1, 1, 1, 1, 99, 1, 1, 1}, {1, 1, 1, 2, 99, 4, 2, 1}};
   /**
    * Row of moveCosts for each unit type: infantry and halberdiers use the first row, archers and
    * giants the free row, and both cavalry types the slowed row.
    */
   private static final int[] moveClass = new int[]{0, 0, 1, 2, 2, 1};
   // Screen direction of TileMap.setDirection for each (dy, dx) in -1..1.
   private static final int[] directions = new int[]{5, 1, 6, 3, 0, 4, 7, 2, 8};
   // The enemy officers' unit types in each campaign, one digit an officer.
   private static final String[] enemyArmies = new String[]{"00", "02", "013", "120", "023", "130", "410", "203", "301", "042", "125", "310", "520", "213", "043", "512", "341", "250", "531"};
   /**
    * Filled once by load: entries 0 to 5 are the player sprites by type, and 6 to 11 the
    * recoloured enemy ones.
    */
   private static Image[] sprites;
   private TileMap map;
   /**
    * Terrain is in bits 5 to 7 of each byte and reachable-cell marks from markRange are in bits 0
    * to 4; clearRange wipes the marks.
    */
   private byte[] typeMap;
   private int level;
   private int state;
   private int turn;
   /**
    * Event code handed to MainCanvas by update: 1, 2 or 3 from checkEnd, 5 and 6 from the menu, 0
    * for none.
    */
   private int event;
   /**
    * Set by checkEnd and copied into event when the current message ends, so the outcome is shown
    * before MainCanvas sees it.
    */
   private int pendingEvent;
   /**
    * Thirteen rows, one per field constant from NAME to ACTED, each holding MAX_UNITS columns.
    */
   private final int[][] units = new int[13][MAX_UNITS];
   /**
    * Army columns are 0 to armySize - 1; columns armySize to unitCount - 1 are enemy officers. A
    * dead unit keeps its column with FORCE 0.
    */
   private int armySize;
   private int unitCount;
   private int cursorX;
   private int cursorY;
   /**
    * Column of the army unit being moved and commanded, or -1.
    */
   private int selected = -1;
   /**
    * Cell the selected unit left in RANGE, restored if the command is cancelled.
    */
   private int originX;
   private int originY;
   private int menuItem;
   /**
    * A value of -1 makes drawPanel show the terrain under the cursor instead of a unit.
    */
   private int panelUnit;
   private int panelReturn;
   private String message;
   /**
    * Ticks left for the current message; 20 when shown, 0 after a confirm or cancel key.
    */
   private int messageTicks;
   private int afterMessage;
   /**
    * Next enemy column that enemyStep examines.
    */
   private int enemyNext;
   /**
    * Arrow held on the previous key call, or -1 after any other key; heldTicks counts its repeats.
    */
   private int heldAction = -1;
   private int heldTicks;
   /**
    * Counts ticks; paces enemy steps and the cursor blink.
    */
   private long ticks;
   /**
    * Set by loadSave after reading a battle in progress, so deploy keeps the saved positions and
    * granaries instead of setting up anew.
    */
   private boolean restored;
   // Rolling provisions of the player (0) and the enemy (1), in rounds; a starved side cannot move.
   private final int[] rations = new int[2];
   private final boolean[] starved = new boolean[2];
   /**
    * Granaries found by deploy, at most eight; their x, y and remaining stock are kept in the
    * three parallel arrays.
    */
   private int granaryCount;
   private final int[] granaryX = new int[8];
   private final int[] granaryY = new int[8];
   private final int[] granaryStock = new int[8];
   private final Random random = new Random();

   public void setLevel(int level) {
      this.level = level;
   }

   public int selectedLevel() {
      return this.level;
   }

   /**
    * Builds the TileMap only on the first call; later campaigns reuse it, which is why refresh
    * repairs granary cells.
    */
   public void prepare() {
      if (this.map == null) {
         this.map = new TileMap();
      }

   }

   /**
    * Clears the battle but keeps the army. The map data is shared between loads, so emptied
    * granaries get their cell back first.
    */
   public void refresh() {
      // Must run before granaryCount is zeroed below, since it walks the previous campaign's
      // granaries.
      for(int granary = 0; granary < this.granaryCount; ++granary) {
         if (this.granaryStock[granary] == 0) {
            this.map.setCell(this.granaryX[granary], this.granaryY[granary], (byte)GRANARY_TILE, 1);
         }
      }

      this.granaryCount = 0;
      // Trimming unitCount to armySize drops the enemy columns while the army's values stay.
      this.unitCount = this.armySize;
      this.selected = -1;
      this.turn = 0;
      this.event = 0;
      this.pendingEvent = 0;
      // A loadSave of a running battle later overrides this with IDLE and sets restored.
      this.state = PRELUDE;
      this.restored = false;
      this.heldAction = -1;
   }

   /**
    * The starting army: four officers with their armies.
    */
   public void open() {
      // Starting from zero makes the four officers columns 0 to 3; the arguments are name index,
      // type, force, command and military force.
      this.unitCount = 0;
      this.addUnit(0, 0, 1500, 75, 80);
      this.addUnit(1, 2, 1200, 65, 60);
      this.addUnit(2, 3, 1300, 70, 75);
      this.addUnit(3, 1, 1400, 60, 85);
      this.armySize = this.unitCount;
   }

   /**
    * Takes the next free column and fills every row; X and Y stay 0 until place runs. Callers keep
    * unitCount under MAX_UNITS.
    */
   private int addUnit(int name, int type, int force, int command, int military) {
      int unit = this.unitCount++;
      // The order matches the row constants NAME to ACTED: morale 70, experience 0, level 1, full
      // physical force, not yet acted.
      int[] values = new int[]{name, type, 0, 0, force, force, command, military, 70, 0, 1, MAX_PHYSICAL, 0};

      for(int field = 0; field < values.length; ++field) {
         this.units[field][unit] = values[field];
      }

      return unit;
   }

   /**
    * The next campaign, with the army as the last one left it.
    */
   public void nextCampaign() {
      // Only the level changes; refresh already trimmed the enemies, and deploy restores the
      // army's force and physical force.
      ++this.level;
   }

   /**
    * Reads the save in `slot`: the army always, and when the battle had started all of it.
    */
   public void loadSave(int slot, boolean started) {
      try {
         // Record ids start at 1, six per slot: slot 0 uses ids 1 to 6, and slot 1 uses ids 7 to
         // 12.
         RecordStore store = RecordStore.openRecordStore("ki", true);
         DataInputStream[] records = new DataInputStream[6];

         for(int record = 0; record < 6; ++record) {
            records[record] = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot * 6 + record + 1)));
         }

         store.closeRecordStore();
         // Record 0 holds the level and army size; record 1 holds the unit count and then every
         // row of each unit as a short.
         this.level = records[0].readByte();
         this.armySize = records[0].readByte();
         this.unitCount = records[1].readShort();

         for(int unit = 0; unit < this.unitCount; ++unit) {
            for(int field = 0; field < this.units.length; ++field) {
               this.units[field][unit] = records[1].readShort();
            }
         }

         // Without a started battle only the army is kept; deploy then sets up provisions,
         // granaries and positions.
         if (!started) {
            this.unitCount = this.armySize;
            return;
         }

         // Record 2 holds provisions, record 3 the granaries, record 4 the cursor and record 5 the
         // turn.
         for(int side = 0; side < 2; ++side) {
            this.rations[side] = records[2].readShort();
            this.starved[side] = records[2].readBoolean();
         }

         this.granaryCount = records[3].readByte();

         for(int granary = 0; granary < this.granaryCount; ++granary) {
            this.granaryX[granary] = records[3].readByte();
            this.granaryY[granary] = records[3].readByte();
            this.granaryStock[granary] = records[3].readByte();
         }

         this.cursorX = records[4].readByte();
         this.cursorY = records[4].readByte();
         this.turn = records[5].readByte();
         // IDLE and restored tell deploy to skip deployment and the PRELUDE state.
         this.state = IDLE;
         this.restored = true;
      } catch (Exception e) {
         // A failing read stops the load here; fields already read keep their new values.
         e.printStackTrace();
      }
   }

   /**
    * Writes the six records of a save into `slot` of record store "ki"; the turn is the last byte
    * of the sixth. Saving slot 1 into an empty store first writes an empty slot 0.
    */
   private void save(int slot) {
      // Each record is built in its own buffer first, in the order loadSave reads them.
      try {
         ByteArrayOutputStream[] buffers = new ByteArrayOutputStream[6];
         DataOutputStream[] records = new DataOutputStream[6];

         for(int record = 0; record < 6; ++record) {
            buffers[record] = new ByteArrayOutputStream();
            records[record] = new DataOutputStream(buffers[record]);
         }

         records[0].writeByte(this.level);
         records[0].writeByte(this.armySize);
         records[1].writeShort(this.unitCount);

         for(int unit = 0; unit < this.unitCount; ++unit) {
            for(int field = 0; field < this.units.length; ++field) {
               records[1].writeShort(this.units[field][unit]);
            }
         }

         for(int side = 0; side < 2; ++side) {
            records[2].writeShort(this.rations[side]);
            records[2].writeBoolean(this.starved[side]);
         }

         records[3].writeByte(this.granaryCount);

         for(int granary = 0; granary < this.granaryCount; ++granary) {
            records[3].writeByte(this.granaryX[granary]);
            records[3].writeByte(this.granaryY[granary]);
            records[3].writeByte(this.granaryStock[granary]);
         }

         records[4].writeByte(this.cursorX);
         records[4].writeByte(this.cursorY);
         records[5].writeByte(this.turn);
         RecordStore store = RecordStore.openRecordStore("ki", true);
         // Placeholder records take ids 1 to 6 so that slot 1's records land on ids 7 to 12.
         if (slot == 1 && store.getNumRecords() == 0) {
            for(int record = 0; record < 6; ++record) {
               store.addRecord(new byte[]{-1}, 0, 1);
            }
         }

         // A slot exists when the store already reaches its last id, slot * 6 + 6; otherwise
         // addRecord appends the six records, which get the next ids.
         boolean exists = store.getNumRecords() >= slot * 6 + 6;

         for(int record = 0; record < 6; ++record) {
            byte[] data = buffers[record].toByteArray();
            if (exists) {
               store.setRecord(slot * 6 + record + 1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads the campaign's map and, unless loadSave restored a battle, deploys both sides: the army
    * at full force near the bottom left, the campaign's enemy officers near the top right.
    */
   public void deploy() {
      // Reloading the map brings back every granary cell, so a restored battle exhausts the
      // emptied ones again.
      this.map.loadLevel(this.level);
      this.typeMap = this.map.getTypeMap();
      if (this.restored) {
         for(int granary = 0; granary < this.granaryCount; ++granary) {
            if (this.granaryStock[granary] == 0) {
               this.exhaust(granary);
            }
         }
      } else {
         // Scans in row-major order for granary terrain, keeping at most eight.
         for(int cell = 0; cell < this.typeMap.length && this.granaryCount < this.granaryX.length; ++cell) {
            if (this.terrain(cell) == 2) {
               this.granaryX[this.granaryCount] = cell % this.map.getCols();
               this.granaryY[this.granaryCount] = cell / this.map.getCols();
               this.granaryStock[this.granaryCount++] = GRANARY_STOCK;
            }
         }

         // Starting provisions grow with the campaign: at level 4 the army gets 14 rounds and the
         // enemy 12.
         this.rations[0] = 12 + this.level / 2;
         this.rations[1] = 10 + this.level / 2;
         this.starved[0] = false;
         this.starved[1] = false;
         this.unitCount = 0;

         // unitCount grows after each place, so later units avoid the cells of earlier ones, but a
         // unit never blocks its own search.
         for(int unit = 0; unit < this.armySize; ++unit) {
            this.units[FORCE][unit] = this.units[MAX_FORCE][unit];
            this.units[PHYSICAL][unit] = MAX_PHYSICAL;
            this.units[ACTED][unit] = 0;
            this.place(unit, 1, this.map.getRows() - 2);
            this.unitCount = unit + 1;
         }

         String army = enemyArmies[this.level];

         for(int officer = 0; officer < army.length() && this.unitCount < MAX_UNITS; ++officer) {
            // Enemy officers get a name index from 4 to 11 and values that scale with level; at
            // level 5 each has force 1050, command 55, military force 55 and, below, level 2.
            int unit = this.addUnit(4 + (this.level + officer) % 8, army.charAt(officer) - '0', 1000 + 10 * this.level, 50 + this.level, Math.min(99, 40 + 3 * this.level));
            this.units[LEVEL][unit] = 1 + this.level / 4;
            this.place(unit, this.map.getCols() - 2, 1);
         }

         // The cursor starts on the army's first unit.
         this.cursorOn(0);
      }

      // Centres the camera on the middle of the cursor cell.
      this.map.setCamera(this.cursorX * TILE + TILE / 2, this.cursorY * TILE + TILE / 2);
   }

   /**
    * Puts the unit on the free cell nearest to (x, y) that foot soldiers can enter.
    */
   private void place(int unit, int x, int y) {
      // Searches rings of growing Manhattan distance, and within a ring the first free cell in
      // row-major order wins. For (1, 8) with (1, 8) taken, distance 1 tries (1, 7), (0, 8), (2,
      // 8) and (1, 9) in that order. If no cell qualifies, the unit keeps its old position.
      for(int distance = 0; distance < this.map.getCols() + this.map.getRows(); ++distance) {
         for(int cellY = y - distance; cellY <= y + distance; ++cellY) {
            for(int cellX = x - distance; cellX <= x + distance; ++cellX) {
               // Only cells foot soldiers can enter qualify, which excludes water.
               if (cellX >= 0 && cellY >= 0 && cellX < this.map.getCols() && cellY < this.map.getRows() && Math.abs(cellX - x) + Math.abs(cellY - y) == distance && this.unitAt(cellX, cellY) == -1 && moveCosts[0][this.terrain(cellY * this.map.getCols() + cellX)] < 99) {
                  this.units[X][unit] = cellX;
                  this.units[Y][unit] = cellY;
                  return;
               }
            }
         }
      }

   }

   /**
    * Shared images: each unit type's sprite for the player and, recoloured, for the enemy.
    */
   public static void load() {
      // Loads once per run; resources 16 to 21 are the six unit types.
      if (sprites == null) {
         sprites = new Image[12];

         for(int type = 0; type < 6; ++type) {
            byte[] data = MainCanvas.getResource(16 + type);
            sprites[type] = MainCanvas.createImage(data);
            sprites[6 + type] = MainCanvas.recolorPng(data);
         }
      }

   }

   /**
    * Drops the pack cache; later loadImage calls read the pack again.
    */
   public static void release() {
      MainCanvas.resources = null;
      System.gc();
   }

   /**
    * Returns the current event without clearing it; handle clears it.
    */
   public int update() {
      return this.event;
   }

   /**
    * Also used internally to open the menu; resetting menuItem puts the highlight on the first
    * entry.
    */
   public void handle(int state) {
      this.state = state;
      this.event = 0;
      this.menuItem = 0;
   }

   /**
    * Arrows held in the cursor states stay pending and move the cursor every third tick.
    */
   public int onKey(int action) {
      // Actions 0 to 3 are up, down, left and right. They move the cursor only in states where it
      // is free; in COMMAND they pick the entry drawn in that direction instead.
      if (action >= 0 && action <= 3 && (this.state <= RANGE || this.state == ATTACK || this.state == DUEL)) {
         if (action != this.heldAction) {
            this.heldTicks = 0;
         }

         // The first press moves at once, then every third call while the same arrow repeats:
         // calls 1, 4 and 7 move the cursor.
         if (this.heldTicks++ % 3 == 0) {
            this.cursorX = Math.max(0, Math.min(this.map.getCols() - 1, this.cursorX + (action == 2 ? -1 : action == 3 ? 1 : 0)));
            this.cursorY = Math.max(0, Math.min(this.map.getRows() - 1, this.cursorY + (action == 0 ? -1 : action == 1 ? 1 : 0)));
         }

         this.heldAction = action;
         // An arrow returns the action itself; every other path returns -1.
         return action;
      }

      this.heldAction = -1;
      // Only living units are found, so dead ones cannot be selected or targeted.
      int unit = this.unitAt(this.cursorX, this.cursorY);
      switch(this.state) {
      case PRELUDE:
      case IDLE:
         // Key 7 confirms, 5 cancels, 4 opens the menu, and 6 shows the panel for the unit under
         // the cursor, or the terrain when there is none.
         if (action == 7 && this.state == PRELUDE) {
            this.beginTurn();
         } else if (action == 7 && unit != -1 && unit < this.armySize && this.units[ACTED][unit] == 0) {
            this.selected = unit;
            this.markRange(unit);
            this.state = RANGE;
         } else if (action == 4) {
            this.handle(MENU);
         } else if (action == 6) {
            this.showPanel(unit);
         }
         break;
      case RANGE:
         // The target cell must carry a range mark and be empty, or be the unit's own cell to stay
         // put.
         if (action == 7 && (this.typeMap[this.cursorY * this.map.getCols() + this.cursorX] & 31) != 0 && (unit == -1 || unit == this.selected)) {
            this.originX = this.units[X][this.selected];
            this.originY = this.units[Y][this.selected];
            this.units[X][this.selected] = this.cursorX;
            this.units[Y][this.selected] = this.cursorY;
            this.clearRange();
            this.state = COMMAND;
         } else if (action == 5) {
            this.clearRange();
            this.selected = -1;
            this.state = IDLE;
         }
         break;
      case COMMAND:
         if (action == 0 || action == 2) {
            // Up is ATTACK and left is SKILL, matching the labels drawn for COMMAND; right is
            // PROPERTY and down is REST.
            this.chooseTarget(action == 0 ? ATTACK : DUEL);
         } else if (action == 3) {
            this.showPanel(this.selected);
         } else if (action == 1) {
            this.rest(this.selected);
            this.endAction(null);
         } else if (action == 5) {
            // cancels the move
            this.units[X][this.selected] = this.originX;
            this.units[Y][this.selected] = this.originY;
            this.cursorOn(this.selected);
            this.selected = -1;
            this.state = IDLE;
         }
         break;
      case ATTACK:
      case DUEL:
         // unit >= armySize also rules out -1, so only a living enemy within reach is accepted; a
         // duel needs an adjacent one.
         if (action == 7 && unit >= this.armySize && this.distance(this.selected, unit) <= (this.state == ATTACK ? ranges[this.units[TYPE][this.selected]] : 1)) {
            this.endAction(this.state == ATTACK ? this.fight(this.selected, unit) : this.duel(this.selected, unit));
         } else if (action == 5) {
            this.cursorOn(this.selected);
            this.state = COMMAND;
         }
         break;
      case PANEL:
         if (action == 5 || action == 7) {
            this.state = this.panelReturn;
         }
         break;
      case MESSAGE:
         if (action == 5 || action == 7) {
            // Zero ticks make the next tick end the message.
            this.messageTicks = 0;
         }
         break;
      case MENU:
         if (action == 0 || action == 1) {
            // Adding 4 modulo 5 steps up with wrap-around: from 0 it goes to 4.
            this.menuItem = (this.menuItem + (action == 0 ? 4 : 1)) % 5;
         } else if (action == 5) {
            this.state = this.turn == 0 ? PRELUDE : IDLE;
         } else if (action == 7) {
            if (this.menuItem == 0) {
               // Before the first turn, END TURN starts turn 1 instead of handing over to the
               // enemy.
               if (this.turn == 0) {
                  this.beginTurn();
               } else {
                  this.enemyTurn();
               }
            } else if (this.menuItem == 1) {
               this.state = SAVE;
               this.menuItem = 0;
            } else if (this.menuItem == 2) {
               // Events 5 and 6 belong to the HELP and QUIT entries and reach MainCanvas through
               // update.
               this.event = 5;
            } else if (this.menuItem == 3) {
               MainCanvas.toggleSound();
            } else {
               this.event = 6;
            }
         }
         break;
      case SAVE:
         if (action == 0 || action == 1) {
            // Toggles between slot 0 and slot 1.
            this.menuItem ^= 1;
         } else if (action == 5) {
            this.handle(MENU);
         } else if (action == 7) {
            this.save(this.menuItem);
            this.showMessage("SAVED", MENU);
            // After the message the state returns to MENU directly rather than through handle, so
            // setting menuItem to 1 keeps the highlight on SAVE.
            this.menuItem = 1;
         }
         break;
      default:
         break;
      }

      return -1;
   }

   private void beginTurn() {
      // Turn 0 is the prelude; the banner and the menu read it to tell the prelude from play.
      this.turn = 1;
      this.showMessage("TURN 1", IDLE);
   }

   private void cursorOn(int unit) {
      this.cursorX = this.units[X][unit];
      this.cursorY = this.units[Y][unit];
   }

   private void rest(int unit) {
      // Capped at MAX_PHYSICAL: 50 becomes 80, and 80 becomes 100.
      this.units[PHYSICAL][unit] = Math.min(MAX_PHYSICAL, this.units[PHYSICAL][unit] + REST_POINTS);
   }

   private void showPanel(int unit) {
      this.panelUnit = unit;
      // The current state is remembered so that closing the panel goes back to it, such as COMMAND
      // for PROPERTY.
      this.panelReturn = this.state;
      this.state = PANEL;
   }

   private void showMessage(String text, int after) {
      this.message = text;
      this.afterMessage = after;
      // About 20 ticks on screen unless a key cuts it short.
      this.messageTicks = 20;
      this.state = MESSAGE;
   }

   /**
    * Attack and Skill need an enemy in reach and the physical force points to start a battle.
    */
   private void chooseTarget(int kind) {
      // Only the reach is checked here; the target is the first enemy in column order within it,
      // and the cursor lands on it as a starting point for the player's pick.
      int reach = kind == ATTACK ? ranges[this.units[TYPE][this.selected]] : 1;
      int target = this.enemyInReach(this.selected, reach);
      if (target == -1) {
         this.showMessage("NO ENEMY IN REACH", COMMAND);
      } else if (this.units[PHYSICAL][this.selected] < BATTLE_POINTS) {
         this.showMessage("NOT ENOUGH PHYSICAL FORCE", COMMAND);
      } else {
         this.cursorOn(target);
         // kind is ATTACK or DUEL, so it becomes the state.
         this.state = kind;
      }

   }

   /**
    * The unit has acted. When the whole army has, the enemy's turn follows.
    */
   private void endAction(String text) {
      this.units[ACTED][this.selected] = 1;
      this.selected = -1;
      this.state = IDLE;
      boolean done = true;

      for(int unit = 0; unit < this.armySize; ++unit) {
         // Dead units count as done, so a lost officer never holds up the enemy turn.
         if (this.units[FORCE][unit] > 0 && this.units[ACTED][unit] == 0) {
            done = false;
         }
      }

      // enemyTurn shows its own message first; a battle result below replaces it but keeps ENEMY
      // as the next state, and checkEnd can replace both.
      if (done) {
         this.enemyTurn();
      }

      if (text != null) {
         this.showMessage(text, done ? ENEMY : IDLE);
      }

      this.checkEnd();
   }

   private void enemyTurn() {
      // Enemy columns begin at armySize. The menu's END TURN also calls this, leaving unacted
      // units to wait until the next round.
      this.enemyNext = this.armySize;
      this.showMessage("ENEMY TURN", ENEMY);
   }

   /**
    * Ends the campaign when one side has no unit left: 2 lost, 1 won, 3 the last campaign won.
    */
   private void checkEnd() {
      // Outcome codes go to pendingEvent, and the message's next state is IDLE, so no enemy steps
      // continue after the battle ends.
      boolean army = false;
      boolean enemies = false;

      for(int unit = 0; unit < this.unitCount; ++unit) {
         if (this.units[FORCE][unit] > 0) {
            if (unit < this.armySize) {
               army = true;
            } else {
               enemies = true;
            }
         }
      }

      if (!army) {
         this.pendingEvent = 2;
         this.showMessage("DEFEAT", IDLE);
      } else if (!enemies) {
         this.pendingEvent = this.level >= LAST_CAMPAIGN ? 3 : 1;
         this.showMessage("VICTORY", IDLE);
      }

   }

   public void tick() {
      ++this.ticks;
      if (this.state == MESSAGE) {
         // Ending a message also publishes pendingEvent, which is 0 until checkEnd sets it.
         if (--this.messageTicks <= 0) {
            this.state = this.afterMessage;
            this.event = this.pendingEvent;
         }
      } else if (this.state == ENEMY && this.ticks % 6L == 0L) {
         this.enemyStep();
      }

      // the camera follows the cursor once it nears an edge of the screen
      int x = this.cursorX * TILE - this.map.getCameraX();
      int y = this.cursorY * TILE - this.map.getCameraY();
      // The cursor cell's screen position must stay within 40 to 180 across and 40 to 220 down;
      // beyond that the map scrolls one way on each axis.
      int dx = x < 40 ? -1 : (x > 180 ? 1 : 0);
      int dy = y < 40 ? -1 : (y > 220 ? 1 : 0);
      // The index (dy + 1) * 3 + dx + 1 runs from 0 to 8, and entry 4 is the case with no scroll;
      // a cursor past both the top and left margins gives dy = dx = -1 and index 0.
      this.map.setDirection(directions[(dy + 1) * 3 + dx + 1]);
      this.map.setSpeed(10);
      this.map.scroll();
   }

   /**
    * One enemy officer acts: it attacks a unit in range, or else moves toward the nearest one of
    * the army and attacks if it then can. After the last, the round ends.
    */
   private void enemyStep() {
      // Dead officers are skipped without using a step.
      while(this.enemyNext < this.unitCount && this.units[FORCE][this.enemyNext] <= 0) {
         ++this.enemyNext;
      }

      if (this.enemyNext >= this.unitCount) {
         // Every officer has acted, so the round ends and play passes back to the player.
         this.endRound();
         return;
      }

      int unit = this.enemyNext++;
      int reach = ranges[this.units[TYPE][unit]];
      int target = this.enemyInReach(unit, reach);
      if (target == -1) {
         // With no one in reach, the officer moves: markRange marks its reachable cells, and of
         // those that are free or its own, it takes the one with the least Manhattan distance to
         // any living army unit; ties go to the first cell in row-major order.
         this.markRange(unit);
         int best = -1;
         int bestDistance = 1000;

         for(int cell = 0; cell < this.typeMap.length; ++cell) {
            int cellX = cell % this.map.getCols();
            int cellY = cell / this.map.getCols();
            int other = this.unitAt(cellX, cellY);
            if ((this.typeMap[cell] & 31) != 0 && (other == -1 || other == unit)) {
               for(int enemy = 0; enemy < this.armySize; ++enemy) {
                  int distance = Math.abs(cellX - this.units[X][enemy]) + Math.abs(cellY - this.units[Y][enemy]);
                  if (this.units[FORCE][enemy] > 0 && distance < bestDistance) {
                     best = cell;
                     bestDistance = distance;
                  }
               }
            }
         }

         this.clearRange();
         if (best != -1) {
            this.units[X][unit] = best % this.map.getCols();
            this.units[Y][unit] = best / this.map.getCols();
         }

         // Reach is checked again from the new cell.
         target = this.enemyInReach(unit, reach);
      }

      this.cursorOn(unit);
      // Attacking needs the same physical force as for the player; otherwise, and when no target
      // was found, the officer rests for 30 points.
      if (target != -1 && this.units[PHYSICAL][unit] >= BATTLE_POINTS) {
         this.showMessage(this.fight(unit, target), ENEMY);
         this.checkEnd();
      } else {
         this.rest(unit);
      }

   }

   /**
    * Each side spends a round of provisions, from a granary one of its units holds while it has
    * stock, else from its rolling provisions; a side that cannot pay is starved. Then the next turn
    * begins.
    */
   private void endRound() {
      for(int side = 0; side < 2; ++side) {
         boolean paid = false;

         for(int granary = 0; granary < this.granaryCount && !paid; ++granary) {
            int holder = this.unitAt(this.granaryX[granary], this.granaryY[granary]);
            // This reads as (holder < armySize) == (side == 0): an army unit pays for side 0, and
            // an enemy unit pays for side 1.
            if (this.granaryStock[granary] > 0 && holder != -1 && holder < this.armySize == (side == 0)) {
               paid = true;
               if (--this.granaryStock[granary] == 0) {
                  this.exhaust(granary);
               }
            }
         }

         if (!paid) {
            // With 12 rounds of provisions and no granary, the army pays rounds 1 to 12 and is
            // starved at the 13th; only deploy and loadSave assign starved otherwise, so it lasts
            // the campaign.
            if (this.rations[side] > 0) {
               --this.rations[side];
            } else {
               this.starved[side] = true;
            }
         }
      }

      // Acted flags clear for both sides, so the army can act again in the new turn.
      for(int unit = 0; unit < this.unitCount; ++unit) {
         this.units[ACTED][unit] = 0;
      }

      for(int unit = 0; unit < this.armySize; ++unit) {
         if (this.units[FORCE][unit] > 0) {
            this.cursorOn(unit);
            break;
         }
      }

      ++this.turn;
      this.showMessage("TURN " + this.turn, IDLE);
   }

   /**
    * An empty granary loses its building: the cell shows and counts as its ground.
    */
   private void exhaust(int granary) {
      // Writes value 63 into the map cell, then copies the map's type byte back into typeMap so
      // that terrain, defence and move costs follow the new cell.
      this.map.setCell(this.granaryX[granary], this.granaryY[granary], (byte)63, 1);
      this.typeMap[this.granaryY[granary] * this.map.getCols() + this.granaryX[granary]] = this.map.getTypeAt(this.granaryX[granary], this.granaryY[granary]);
   }

   /**
    * The attacker strikes and the defender, if it survives and reaches back, strikes back with
    * half its strength. Experience, levels and morale follow.
    */
   private String fight(int attacker, int defender) {
      // The attacker pays before striking.
      this.units[PHYSICAL][attacker] -= BATTLE_POINTS;
      int damage = this.damage(attacker, defender);
      int losses = 0;
      this.units[FORCE][defender] = Math.max(0, this.units[FORCE][defender] - damage);
      // The defender strikes back only when alive and when the attacker stands within the
      // defender's own range, so archers at distance 2 get no reply from adjacent-only types.
      if (this.units[FORCE][defender] > 0 && this.distance(attacker, defender) <= ranges[this.units[TYPE][defender]]) {
         losses = this.damage(defender, attacker) / 2;
         this.units[FORCE][attacker] = Math.max(0, this.units[FORCE][attacker] - losses);
      }

      // The side that took more loses 5 morale: losses above damage cost the attacker, and
      // otherwise, ties included, the defender.
      int retreat = damage < losses ? attacker : defender;
      this.units[MORALE][retreat] = Math.max(0, this.units[MORALE][retreat] - 5);
      // Destroying the defender gives the attacker 10 morale and 50 experience; otherwise the
      // attacker gains 20 experience and the defender 10.
      if (this.units[FORCE][defender] == 0) {
         this.units[MORALE][attacker] = Math.min(100, this.units[MORALE][attacker] + 10);
         this.gainExperience(attacker, 50);
      } else {
         this.gainExperience(attacker, 20);
         this.gainExperience(defender, 10);
      }

      // The returned text gives both sides' losses and becomes the message shown after the battle.
      return names[this.units[NAME][defender]] + " -" + damage + "  " + names[this.units[NAME][attacker]] + " -" + losses;
   }

   /**
    * Strength grows with force, command, morale, level and experience; an advantage over the
    * defender's type adds 30%, a disadvantage takes 30%, and the defender's terrain shields it.
    * Giants suffer neither disadvantage nor terrain.
    */
   private int damage(int attacker, int defender) {
      int type = this.units[TYPE][attacker];
      int against = this.units[TYPE][defender];
      int percent = 100;
      // percent ends between 40, a disadvantage on mountain or castle, and 130; halberdiers and
      // archer cavalry have the advantage over each other, so the two 30s cancel there.
      if ((beats[type] >> against & 1) != 0) {
         percent += 30;
      }

      if (type != 5) {
         if ((beats[against] >> type & 1) != 0) {
            percent -= 30;
         }

         percent -= terrainDefence[this.terrain(this.units[Y][defender] * this.map.getCols() + this.units[X][defender])];
      }

      // Example: infantry with force 1500, command 75, morale 70, level 1 and experience 0 gives
      // 1500 * (75 + 35 + 5 + 0) / 400 = 431; against archers on plains percent is 130 and damage
      // 560, and on a forest it is 110 and damage 474. max(1, ...) keeps every hit at least 1.
      int strength = this.units[FORCE][attacker] * (this.units[COMMAND_ABILITY][attacker] + this.units[MORALE][attacker] / 2 + this.units[LEVEL][attacker] * 5 + this.units[EXPERIENCE][attacker] / 10) / 400;
      return Math.max(1, strength * percent / 100);
   }

   /**
    * PK: blows until one officer falls. Who lands each blow goes by physical force, how hard by
    * military force. The loser leaves the battlefield.
    */
   private String duel(int challenger, int opponent) {
      // The challenger pays the battle cost first, which also lowers its odds below.
      this.units[PHYSICAL][challenger] -= BATTLE_POINTS;
      int[] life = new int[]{100, 100};
      int[] officers = new int[]{challenger, opponent};

      while(life[0] > 0 && life[1] > 0) {
         // The challenger lands the blow when a draw from 0 to the sum of both physical forces is
         // at most its own: with 75 against 100, that is 76 chances in 176.
         int striker = this.random.nextInt(this.units[PHYSICAL][challenger] + this.units[PHYSICAL][opponent] + 1) <= this.units[PHYSICAL][challenger] ? 0 : 1;
         // Each blow takes military force / 3 + 1 from 100: military force 80 deals 27, so four
         // blows decide it.
         life[1 - striker] -= this.units[MILITARY][officers[striker]] / 3 + 1;
      }

      int winner = life[0] > 0 ? challenger : opponent;
      // The loser's force drops to 0, which removes it from unitAt, drawing and the end check; the
      // challenger can be the one who falls.
      int loser = officers[life[0] > 0 ? 1 : 0];
      this.units[FORCE][loser] = 0;
      this.units[MORALE][winner] = Math.min(100, this.units[MORALE][winner] + 10);
      this.gainExperience(winner, 50);
      return names[this.units[NAME][loser]] + " LEAVES THE BATTLEFIELD";
   }

   /**
    * Every full 100 points become a level: 90 plus 50 gives one level and leaves 40.
    */
   private void gainExperience(int unit, int points) {
      this.units[EXPERIENCE][unit] += points;

      while(this.units[EXPERIENCE][unit] >= 100) {
         this.units[EXPERIENCE][unit] -= 100;
         ++this.units[LEVEL][unit];
      }

   }

   /**
    * Marks every cell the unit can reach in the low 5 bits of its type byte, as the move points
    * left there plus one. Enemy units block the way; a starved side stays where it is.
    */
   private void markRange(int unit) {
      // Relaxes the whole map until nothing changes: in each sweep every marked cell offers its
      // neighbours the points left after that neighbour's cost, and the larger mark is kept. For
      // cavalry with 6 points the start mark is 7, a plains neighbour gets 6, and a mountain next
      // to that (cost 4) gets 2.
      int cols = this.map.getCols();
      int[] costs = moveCosts[moveClass[this.units[TYPE][unit]]];
      boolean player = unit < this.armySize;
      this.clearRange();
      // A starved side's mark is 1, with zero points left, so only its own cell is reachable.
      this.typeMap[this.units[Y][unit] * cols + this.units[X][unit]] |= (byte)((this.starved[player ? 0 : 1] ? 0 : movePoints[this.units[TYPE][unit]]) + 1);
      boolean changed = true;

      while(changed) {
         changed = false;

         for(int cell = 0; cell < this.typeMap.length; ++cell) {
            int left = (this.typeMap[cell] & 31) - 1;

            for(int side = 0; side < 4 && left > 0; ++side) {
               int x = cell % cols + (side == 0 ? -1 : side == 1 ? 1 : 0);
               int y = cell / cols + (side == 2 ? -1 : side == 3 ? 1 : 0);
               int next = y * cols + x;
               int other = this.unitAt(x, y);
               // Cells holding the other side's living units block the way; cells with the unit's
               // own side can be passed, though the move itself ends only on a free cell or the
               // unit's own.
               if (x >= 0 && y >= 0 && x < cols && y < this.map.getRows() && (other == -1 || other < this.armySize == player)) {
                  // Water's cost of 99 always makes remaining negative, so it is never marked;
                  // marks fit the five low bits because the largest is 7.
                  int remaining = left - costs[this.terrain(next)];
                  if (remaining >= 0 && remaining + 1 > (this.typeMap[next] & 31)) {
                     this.typeMap[next] = (byte)(this.typeMap[next] & ~31 | remaining + 1);
                     changed = true;
                  }
               }
            }
         }
      }

   }

   /**
    * Keeps the terrain bits and zeroes the marks.
    */
   private void clearRange() {
      for(int cell = 0; cell < this.typeMap.length; ++cell) {
         this.typeMap[cell] = (byte)(this.typeMap[cell] & ~31);
      }

   }

   /**
    * The mask strips the sign bits that a negative byte carries after the shift.
    */
   private int terrain(int cell) {
      return this.typeMap[cell] >> 5 & 7;
   }

   /**
    * Returns the first living unit on the cell in column order, or -1.
    */
   private int unitAt(int x, int y) {
      for(int unit = 0; unit < this.unitCount; ++unit) {
         if (this.units[FORCE][unit] > 0 && this.units[X][unit] == x && this.units[Y][unit] == y) {
            return unit;
         }
      }

      return -1;
   }

   /**
    * Manhattan distance in cells.
    */
   private int distance(int unit, int other) {
      return Math.abs(this.units[X][unit] - this.units[X][other]) + Math.abs(this.units[Y][unit] - this.units[Y][other]);
   }

   /**
    * The first unit of the other side within `reach` cells, or -1.
    */
   private int enemyInReach(int unit, int reach) {
      // When several qualify, the lowest column is returned.
      for(int other = 0; other < this.unitCount; ++other) {
         if (this.units[FORCE][other] > 0 && other < this.armySize != unit < this.armySize && this.distance(unit, other) <= reach) {
            return other;
         }
      }

      return -1;
   }

   public void draw(Graphics graphics) {
      this.map.render(graphics);
      // Clips the unit and cursor drawing to the 240 by 300 play area.
      graphics.setClip(0, 0, 240, 300);
      int cameraX = this.map.getCameraX();
      int cameraY = this.map.getCameraY();
      if (this.state == RANGE) {
         // In RANGE, each marked cell gets an outline inset by one pixel.
         graphics.setColor(3368703);

         for(int cell = 0; cell < this.typeMap.length; ++cell) {
            if ((this.typeMap[cell] & 31) != 0) {
               graphics.drawRect(cell % this.map.getCols() * TILE - cameraX + 1, cell / this.map.getCols() * TILE - cameraY + 1, TILE - 3, TILE - 3);
            }
         }
      }

      for(int unit = 0; unit < this.unitCount; ++unit) {
         if (this.units[FORCE][unit] > 0) {
            int x = this.units[X][unit] * TILE - cameraX;
            int y = this.units[Y][unit] * TILE - cameraY;
            // Enemy sprites are the recoloured set six entries on; the anchor 20 is top-left.
            graphics.drawImage(sprites[this.units[TYPE][unit] + (unit < this.armySize ? 0 : 6)], x, y, 20);
            // A small grey square marks a unit that has acted this round.
            if (this.units[ACTED][unit] != 0) {
               graphics.setColor(8947848);
               graphics.fillRect(x + TILE - 6, y, 6, 6);
            }
         }
      }

      // The cursor alternates colours every five ticks.
      graphics.setColor(this.ticks % 10L < 5L ? 16776960 : 16777215);
      graphics.drawRect(this.cursorX * TILE - cameraX, this.cursorY * TILE - cameraY, TILE - 1, TILE - 1);
      graphics.drawRect(this.cursorX * TILE - cameraX + 1, this.cursorY * TILE - cameraY + 1, TILE - 3, TILE - 3);
      // the status strip moves to the top while the cursor is near the bottom
      MainCanvas.drawBanner(graphics, this.turn == 0 ? "PRELUDE" : "TURN " + this.turn + "   PROVISIONS " + this.rations[0], this.cursorY * TILE - cameraY > 200 ? 9 : 290);
      switch(this.state) {
      case PRELUDE:
         MainCanvas.drawBanner(graphics, "Campaign " + (this.level + 1), 150);
         break;
      case COMMAND:
         // The four labels sit above, left of, right of and below the centre, matching the arrows
         // onKey accepts in COMMAND.
         MainCanvas.drawFrame(graphics, 40, 100, 160, 90, true, 0);
         TextRenderer.drawLabel(graphics, 0, "ATTACK", 120, 112, 17);
         TextRenderer.drawLabel(graphics, 0, "SKILL", 52, 138, 20);
         TextRenderer.drawLabel(graphics, 0, "PROPERTY", 188, 138, 24);
         TextRenderer.drawLabel(graphics, 0, "REST", 120, 164, 17);
         break;
      case PANEL:
         this.drawPanel(graphics);
         break;
      case MESSAGE:
         MainCanvas.drawBanner(graphics, this.message, 150);
         break;
      case MENU: {
         // The sound entry's label reflects the current setting.
         String[] items = new String[]{"END TURN", "SAVE", "HELP", MainCanvas.isSoundEnabled() ? "MUSIC ON" : "MUSIC OFF", "QUIT"};
         MainCanvas.drawFrame(graphics, 50, 80, 140, 130, true, 0);

         for(int item = 0; item < items.length; ++item) {
            // Style 2 highlights menuItem.
            TextRenderer.drawLabel(graphics, item == this.menuItem ? 2 : 0, items[item], 120, 98 + item * 20, 17);
         }

         break;
      }
      case SAVE:
         MainCanvas.drawFrame(graphics, 50, 110, 140, 70, true, 0);
         TextRenderer.drawLabel(graphics, this.menuItem == 0 ? 2 : 0, "PROGRESS ONE", 120, 126, 17);
         TextRenderer.drawLabel(graphics, this.menuItem == 1 ? 2 : 0, "PROGRESS TWO", 120, 150, 17);
         break;
      default:
         break;
      }

   }

   /**
    * Property and Information: a unit's values, or the terrain under the cursor and a granary's
    * store.
    */
   private void drawPanel(Graphics graphics) {
      MainCanvas.drawFrame(graphics, 20, 60, 200, 170, true, 0);
      int unit = this.panelUnit;
      // panelUnit is -1 when the panel key was pressed on an empty cell.
      if (unit == -1) {
         int cell = this.cursorY * this.map.getCols() + this.cursorX;
         TextRenderer.drawLabel(graphics, 1, terrainNames[this.terrain(cell)], 120, 80, 17);

         for(int granary = 0; granary < this.granaryCount; ++granary) {
            // The store line appears only when the cursor is on a granary, showing the rounds it
            // still holds.
            if (this.granaryX[granary] == this.cursorX && this.granaryY[granary] == this.cursorY) {
               TextRenderer.drawLabel(graphics, 0, "STORE " + this.granaryStock[granary], 120, 100, 17);
            }
         }

         return;
      }

      String[] lines = new String[]{typeNames[this.units[TYPE][unit]], "FORCE " + this.units[FORCE][unit] + " / " + this.units[MAX_FORCE][unit], "COMMAND " + this.units[COMMAND_ABILITY][unit], "MILITARY FORCE " + this.units[MILITARY][unit], "PHYSICAL FORCE " + this.units[PHYSICAL][unit], "MORALE " + this.units[MORALE][unit], "LEVEL " + this.units[LEVEL][unit] + "   EXPERIENCE " + this.units[EXPERIENCE][unit]};
      // The name's style tells the sides apart: 1 for the army, 2 for the enemy.
      TextRenderer.drawLabel(graphics, unit < this.armySize ? 1 : 2, names[this.units[NAME][unit]], 120, 74, 17);

      for(int line = 0; line < lines.length; ++line) {
         TextRenderer.drawLabel(graphics, 0, lines[line], 32, 96 + line * 18, 20);
      }

   }
}
