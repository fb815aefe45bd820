/*
 * Runs the outer shell of a MIDP game on a full-screen Canvas. A loop in run() handles the last
 * key action, advances a numbered state machine in update(), repaints, and counts ticks at about
 * one per 50 ms; every screen's timers are measured in those ticks. The states cover a splash with
 * staged loading, a sound prompt, the main menu, help pages, credits, a music toggle, a save-slot
 * picker, a staged campaign loader, scrolling story screens and a game-over screen, and the loop
 * hands off to CampaignScreen while a campaign runs. Data comes from one packed file that
 * getResource reads and unshuffles on first use, and recolorPng can rewrite an indexed PNG's
 * palette. Static helpers draw framed panels and sprite-sheet regions, and static methods manage
 * one looping MIDI player shared by all states.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * keyPressed and keyReleased write keyAction, and the loop in run() reads it once per frame and
 * then replaces it.
 */
public final class MainCanvas extends Canvas implements Runnable {
   /**
    * Only its getClass() is used, so resource lookups go through String's class with absolute
    * paths such as "/p.dat".
    */
   private static String resourceAnchor = "   ";
   /**
    * Current screen: 0 splash, 1 sound prompt, 2 main menu, 3 help, 4 campaign loading, 5
    * campaign, 6 ending story, 7 credits, 8 music option, 9 pre-level story, 10 save slots, 12
    * game over. Change it only through setState, so that ticks and the per-state setup are reset.
    */
   private short state;
   /**
    * Read by setState on entering state 2 to decide whether the menu track has to be reloaded.
    */
   private short previousState;
   private Image splashImage;
   private Image menuBackground;
   private Image menuItems;
   /**
    * Picture for the story and game-over screens. Setting it to null is also the signal update
    * uses to leave those states early.
    */
   private Image storyImage;
   /**
    * Sprite sheet loaded at splash tick 44. drawFrame and the region helpers read it, so they can
    * only be used once the splash has passed that tick.
    */
   private static Image uiSheet;
   /**
    * Selects how state 4 builds the campaign: 0 for a new game, 1 for the save under cursor, and 2
    * after CampaignScreen.update returned 1.
    */
   private int loadMode;
   /**
    * Holds two [level, turn] pairs, one per save slot; a level of -1 marks an empty slot. The
    * array is created at splash tick 11 and filled by loadSaves.
    */
   private int[] saveSlots;
   private static byte variant;
   /**
    * Parallel with targetColors for recolorPng: a palette entry equal to sourceColors[i] becomes
    * targetColors[i]. The last pair holds the same value, so that colour stays as it is.
    */
   private static final int[] sourceColors = new int[]{4182, 10095, 21658, 815793, 4041949, 10083839};
   private static final int[] targetColors = new int[]{5636096, 7274496, 10092544, 11602956, 14499133, 10083839};
   /**
    * Holds (x, y) pairs that paint state 7 scales by 3 and joins with lines, with y measured
    * upward from row 150.
    */
   private static final byte[] logoPoints = new byte[]{7, 0, 8, 1, 9, 0, 11, 0, 12, -1, 13, 10, 14, -3, 15, 0, 17, 0, 19, 2, 21, 0, 28, 0};
   /**
    * Gives the number of lines on each credit card in state 7, in order. The counts sum to 12, and
    * each card starts after the lines of the cards before it.
    */
   private static final byte[] creditLineCounts = new byte[]{1, 1, 3, 1, 3, 1, 1, 1};
   /**
    * Indexes 0 to 13 are help titles and bodies, with the body shown for title page helpPage at
    * texts[helpPage + 1]. Index 14 is the credits text, and 15 and 16 are the music option values.
    * TextRenderer handles the markup characters inside.
    */
   private String[] texts = new String[]{"HELP", "BASIC OPERATION", "$Left Soft Key: &Menu / Confirm $Right Soft Key: &Cancel $Number Key 0: &Information &$^CURSOR OPERATION $*Upper Navigation Key / Number Key 2: &Up $Lower Navigation Key / Number Key 8: &Down $Left Navigation Key / Number Key 4: &Left $Right Navigation Key / Number Key 6: &Right $Center Key / Number Key 5: &Select / confirm &$^COMBAT OPERATIONS MENU $*Upper Navigation Key / Number Key 2: &Attack $Left Navigation Key / Number Key 4: &Skill $Right Navigation Key / Number Key 6: &Property $Lower Navigation Key / Number Key 8: &Rest ", "BATTLEFIELD HANDBOOK", "BATTLE EFFECTIVENESS", "$^SOLDIERS' EFFECTIVENESS $*Reflect the offensive and defensive ability of your army. &$#FORCE: $*The number of soldiers in the army. The higher the number, the stronger it is. &$#COMMAND: $*The military officer's ability to control the army. The higher the command ability, the stronger Battle effectiveness. &$#MORALE: $*Morale increases with the destruction of the enemy, however Morale will decrease when a retreat occurs or your army is defeated. &$#BATTLEFIELD EXPERIENCE: $*Battlefield experience for new soldiers is zero. Veteran soldiers experience is based on battle experience per battalion. &$^MILITARY OFFICER SKILL $*Each military officer has a certain amount of skill which limits the type of military force they can use. Each military officer has a set number of physical force points. Every time an officer uses physical force then points are required to start the battle. If the officer's physical force points falls below the minimum required to start a battle, the battle will not commence. ", "EXPERIENCE UPGRADE", "$For every 100 experience points gained a unit will increase a level. ", "INTRODUCTION OF MILITARY UNITS", "$^INFANTRY: $*Has the advantage over Archers. &$^HALBERDIER: $*Has the advantage over cavalry units. &$^ARCHERS: $*Adapt at moving in mountain areas and forest lands, have the advantage over halberdier and cavalry. &$^SPEAR CAVALRY: $*Affected by mountain areas, has the advantage over infantry. &$^ARCHER CAVALRY: $*Affected by mountain areas, has the advantage over halberdier. &$^GIANTS: $*Have strong adaptability against a variety of enemy units and terrain. ", "PROVISIONS AND GRANARIES", "$^PROVISIONS: $*Dictates the amount of rounds an army can operate, when the provisions are exhausted the army will lose the ability to move for the rest of the campaign. There are two types of provisions Rolling provisions and Granary provisions. &$^GRANARIES: $*A storage facility for a large amount of provisions. This facility can be used to replenish an army. After the granary is exhausted, rolling provisions can be used. ", "PK", "$You can invite an opponent's military officer to a duel. The loser will have to leave the battlefield immediately. &$^MILITARY FORCE: $*Chance of inflicting damage to opponent. &$^PHYSICAL FORCE: $*Chance of probability of hit. ", "$#PLANNING: *Rowan $#PROGRAMMER: *Alex Moor $#ART: *Dana Reed $#ART: *Kim Hale $#ART: *Lou Park $#MUSIC: *Max Bell $#TESTING: *Ivy Lane $#TESTING: *Ray Cole $#TESTING: *Sky Hart $#PRODUCER: *Ned Fox $#EXAMPLE GAMES PRESENTS $*www.games.example ", "ON", "OFF"};
   private int helpPage;
   /**
    * Entries 0 to 3 are intros shown before campaign levels 0, 6, 11 and 13. Entry 4 is the text
    * scrolled in state 6.
    */
   private String[] stories = new String[]{"$A military wizard of his generation - Han Xin, joined Liu Bang after fleeing from Xiang Yu. Wanting more recognition he expected he could have great accomplishment, however, he couldn't achieve it. Han Xin left with much apathy and hatred but Xiao He - the most important officer of Liu Bang, discovered his betrayal and pursed him himself. This became the famous historical event:\"The moonlight chase of Han Xin\". &$Under the strong suggestion of the Xiao He, Liu Bang appointed Han Xin as commander-in-chief of his armed forces, in order to prepare for the war of central plains. The four years of Chu-Han contention was about to being. ", "$After got the message of the fall of Peng city to the enemy, Xiang Yu was so angry, he left Long Qie to settle the situation of Qi. Taking 3 million soldiers with him and met with Fan Zeng to attack Peng city, since Liu Bang had been turn his brain by victory he had no chance to defense, the situation turned against him immediately, the Han army fled. ", "$Under the suggestion of Zhang Liang, Liu Bang sent Sui He on a diplomatic mission to Jiujiang City, to meet Ying Bu and to oppose Xiang Yu, in order to shift his national strength. &$Sui He caught Ying Bu's animosity and was able to persuade him, the success turned the balance into Liu Bang's favor. ", "$Han Xin started the war in the east in Qi, the king of Qi asked for help from Xiang Yu, Long Qie took 20 million men to help Qi. The Han army could not continue against Long Qie for long since they are only 5 million men, the only way to win the war is to use a better strategy. Han Xin set a trap at Wei River, the rest of the military force of Long Qie was surrounded and trapped. ", "$Liu Bang was proclaimed emperor on February of 202 BC and called \"Han Gaozu\", the empire was called \"Han\" which the capital was set up in Luoyang. "};
   public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Wrapped text shared by help pages, story scrolls and credits. Each state that shows text
    * replaces it, and the story states null it when they end.
    */
   private byte[][] lines;
   private static boolean running = true;
   private boolean paused = false;
   /**
    * In help, the index of the first visible line, stepped by pageSize. On the save screen, the
    * selected slot, 0 or 1.
    */
   private int cursor;
   /**
    * Main menu selection from 0 to 5 (5 new game, 4 load, 3 music, 2 help, 1 credits, 0 exit). It
    * is reused as the selected entry on help menu pages.
    */
   private int menuIndex = 5;
   /**
    * Lines per help page. The value 18 matches what drawPage fits into the 242-pixel area at 13
    * pixels per line.
    */
   private short pageSize;
   private static boolean soundEnabled;
   private CampaignScreen campaign;
   /**
    * Set while help was opened from the campaign, so that leaving help returns to state 5 instead
    * of the menu.
    */
   private boolean helpFromCampaign;
   /**
    * Frames since the last setState; every timed step in update and paint counts in these.
    */
   private long ticks;
   /**
    * Together with crcTable, which is built on the first crc32 call and then reused.
    */
   private static int crcTableReady = 0;
   private static long[] crcTable;
   /**
    * Holds all 49 packed entries from /p.dat, read on the first getResource call.
    */
   public static byte[][] resources;
   /**
    * Last key action from keyPressed, or -1 when there is none; handleInput consumes it each
    * frame.
    */
   private int keyAction = -1;
   /**
    * The single MIDI player. createPlayer never replaces an existing player, so musicPath must be
    * set before the old player is closed and a new one created.
    */
   public static Player player;
   public static String musicPath;

   public static byte getVariant() {
      return variant;
   }

   /**
    * Draws lines from firstLine downward, one every 9 + spacing pixels, while a 9-pixel line still
    * fits inside height; each drawText result is passed into the next call. With height 242 and
    * spacing 4, lineY runs 0, 13, … 221, so 18 lines fit.
    */
   private static void drawPage(Graphics graphics, byte[][] text, int x, int y, int height, int spacing, int firstLine, int anchor) {
      int state = 0;

      for(int lineY = 0; lineY + 9 < height && firstLine < text.length; lineY += spacing + 9) {
         state = TextRenderer.drawText(graphics, state, text[firstLine++], x, y + lineY, anchor);
      }

   }

   /**
    * Reads slot data from record store "ki", creating the store if it is absent. A count of 6
    * records means one save and 12 means two, with records 7 to 12 for the second; any other count
    * leaves saveSlots unchanged. The level is the first byte of a slot's first record, and the
    * turn is the last byte of its sixth.
    */
   private void loadSaves() {
      try {
         RecordStore store = RecordStore.openRecordStore("ki", true);
         int recordCount = store.getNumRecords();
         byte[] record;
         if (recordCount == 6) {
            this.saveSlots[0] = store.getRecord(1)[0];
            record = store.getRecord(6);
            this.saveSlots[1] = record[record.length - 1];
         } else if (recordCount == 12) {
            this.saveSlots[0] = store.getRecord(1)[0];
            record = store.getRecord(6);
            this.saveSlots[1] = record[record.length - 1];
            this.saveSlots[2] = store.getRecord(7)[0];
            record = store.getRecord(12);
            this.saveSlots[3] = record[record.length - 1];
         }

         store.closeRecordStore();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   /**
    * A negative y skips the lines already above the top. With spacing 3 (12 pixels a line) and y =
    * -30, firstLine grows by 2 and y becomes -6. Drawing stops once lines pass the 300-pixel
    * screen height.
    */
   private static void drawScrollingLines(Graphics graphics, byte[][] text, int x, int y, int spacing, int firstLine, int anchor) {
      graphics.setColor(16777215);
      int lineY = 0;
      if (y < 0) {
         firstLine -= y / (9 + spacing);
         y %= 9 + spacing;
      }

      while(y + lineY < 300 && firstLine < text.length) {
         TextRenderer.drawText(graphics, 0, text[firstLine++], x, y + lineY, anchor);
         lineY += spacing + 9;
      }

   }

   /**
    * Draws the text shifted one pixel left, right, up and down in outlineColor, then on top in
    * color, which gives a one-pixel outline.
    */
   public static void drawOutlinedString(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
      graphics.setColor(outlineColor);

      int offset;
      for(offset = -1; offset < 2; ++offset) {
         graphics.drawString(text, x + offset, y, anchor);
      }

      for(offset = -1; offset < 2; ++offset) {
         graphics.drawString(text, x, y + offset, anchor);
      }

      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Only the splash image is loaded here; update spreads the remaining loads over the splash
    * ticks.
    */
   public MainCanvas() {
      this.setFullScreenMode(true);
      this.splashImage = loadImage(12);
      this.setState((short)0);
   }

   public final void paint(Graphics graphics) {
      graphics.setFont(font);
      switch(this.state) {
      case 0:
         // The splash shows for the first 55 ticks, and state 1 starts at tick 63.
         if (this.ticks < 55L) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 300);
            graphics.drawImage(this.splashImage, 56, 86, 20);
            return;
         }
         break;
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 300);
         TextRenderer.drawLabel(graphics, 1, "ENABLE SOUND?", 120, 150, 17);
         TextRenderer.drawLabel(graphics, 0, "YES", 4, 296, 36);
         TextRenderer.drawLabel(graphics, 0, "NO", 236, 296, 40);
         return;
      case 2:
         graphics.drawImage(this.menuBackground, 0, 0, 20);
         graphics.setClip(0, 237, 240, 15);
         // The menu strip holds one 15-pixel row per entry in reverse order, and only the row
         // clipped at y 237 is visible. menuIndex 5 shows row 0, and menuIndex 0 shows the row 75
         // pixels down.
         graphics.drawImage(this.menuItems, 120, 237 - (5 - this.menuIndex) * 15, 17);
         return;
      case 3:
         this.paintHelp(graphics);
         return;
      case 4:
         graphics.setClip(0, 0, 240, 300);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 300);
         graphics.setColor(7585317);
         // The bar grows one pixel per tick up to the 80-pixel box drawn next, matching the switch
         // to state 9 at tick 80.
         graphics.fillRect(80, 291, (int)this.ticks + 1, 4);
         graphics.setColor(16777215);
         graphics.drawRect(80, 291, 80, 4);
         TextRenderer.drawLabel(graphics, 1, "HAN DYNASTY II", 120, 150, 17);
         return;
      case 5:
         this.campaign.draw(graphics);
         return;
      case 6:
      case 9:
         graphics.setClip(0, 0, 240, 300);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 300);
         if (this.lines != null) {
            // The text enters at the bottom and rises one pixel every two ticks, repeating after
            // lines.length * 12 + 300 pixels. The band painted next hides it in the top 115
            // pixels, behind the picture.
            drawScrollingLines(graphics, this.lines, 8, 300 - (int)(this.ticks / 2L) % (this.lines.length * 12 + 300), 3, 0, 20);
         }

         graphics.setColor(0);
         graphics.setClip(0, 0, 240, 300);
         graphics.fillRect(0, 0, 240, 115);
         if (this.storyImage != null) {
            graphics.drawImage(this.storyImage, 32, 0, 20);
            return;
         }
         break;
      case 7: {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 300);
         // The last x in logoPoints is 28, so logoWidth is 84 and the period is 16 + 75 = 91
         // ticks. Each of the 8 credit cards gets one period, and the first 17 ticks of each
         // period redraw the logo.
         int logoWidth = 3 * logoPoints[logoPoints.length - 2];
         int period = logoWidth / 5 + 75;
         int phase = (int)(this.ticks % (period * creditLineCounts.length) % period);
         if (phase <= logoWidth / 5) {
            // the logo outline is revealed from left to right
            graphics.setColor(37119);
            int left = (240 - logoWidth) / 2;
            int lastX = left;
            int lastY = 150;
            // The clip widens 5 pixels a tick and reaches 80 pixels at phase 16. Segments beyond
            // the clip edge are cut off, and the loop stops after the first point past it.
            graphics.setClip(left, 0, phase * 5, 300);

            for(int point = 0; point < logoPoints.length / 2; ++point) {
               int pointX = left + 3 * logoPoints[point * 2];
               int pointY = 150 - 3 * logoPoints[point * 2 + 1];
               graphics.drawLine(lastX, lastY, pointX, pointY);
               // A second line one pixel lower makes the outline two pixels thick.
               graphics.drawLine(lastX, lastY + 1, pointX, pointY + 1);
               if (pointX >= phase * 5 + left) {
                  return;
               }

               lastX = pointX;
               lastY = pointY;
            }

            return;
         }

         // credit lines fade in and out
         int fade = phase - logoWidth / 5;
         // For fade 0 to 15, multiplying by 0x111111 steps the grey up to 0xFFFFFF at 15. The text
         // stays white until fade 59, then dims by the same step until it is black at fade 74, the
         // last phase of the period.
         if (fade < 16) {
            graphics.setColor(fade * 1118481);
         } else if (fade < 60) {
            graphics.setColor(16777215);
         } else {
            graphics.setColor(16777215 - (-59 + fade) * 1118481);
         }

         int firstLine = 0;

         for(int block = 0; block < this.ticks % (period * creditLineCounts.length) / period; ++block) {
            firstLine += creditLineCounts[block];
         }

         byte lineCount = creditLineCounts[(int)(this.ticks % (period * creditLineCounts.length) / period)];
         // Centres the card vertically: 3 lines take 2 * 13 + 9 = 35 pixels, so top is 132.
         int top = (300 - ((lineCount - 1) * 13 + 9)) / 2;

         for(int line = 0; line < lineCount; ++line) {
            TextRenderer.drawText(graphics, 0, this.lines[line + firstLine], 120, top + line * 13, 17);
         }

         return;
      }
      case 8:
         drawFrame(graphics, 0, 0, 240, 300, true, 0);
         TextRenderer.drawLabel(graphics, 1, "MUSIC", 120, 150, 24);
         if (soundEnabled) {
            TextRenderer.drawLabel(graphics, 1, this.texts[15], 130, 150, 20);
            return;
         }

         TextRenderer.drawLabel(graphics, 1, this.texts[16], 130, 150, 20);
         return;
      case 10:
         drawFrame(graphics, 0, 0, 240, 300, true, 0);

         // Each slot takes half of the 300-pixel screen, so slot 1's items sit 150 pixels below
         // slot 0's.
         for(int slot = 0; slot < 2; ++slot) {
            graphics.setColor(16777215);
            if (this.saveSlots[slot * 2] == -1) {
               TextRenderer.drawLabel(graphics, 0, "Empty", 120, slot * 300 / 2 + 20 + 9 + 4, 17);
            } else {
               // Shows the stored level as a campaign number: values up to 18 add 1 and higher
               // values subtract 3, so 0 shows as 1 and 19 as 16.
               TextRenderer.drawLabel(graphics, 0, "   " + (this.saveSlots[slot * 2] > 18 ? this.saveSlots[slot * 2] - 3 : this.saveSlots[slot * 2] + 1), 120, slot * 300 / 2 + 20 + 9 + 5, 20);
               if (this.saveSlots[slot * 2 + 1] != 0) {
                  TextRenderer.drawLabel(graphics, 0, "   " + this.saveSlots[slot * 2 + 1], 120, slot * 300 / 2 + 20 + 26 + 1, 20);
               }

               TextRenderer.drawLabel(graphics, 0, "Campaign", 120, slot * 300 / 2 + 20 + 9 + 4, 24);
               // A turn of 0 shows "Prelude" centred; otherwise "Turn" is drawn right-aligned
               // before the number.
               TextRenderer.drawLabel(graphics, 0, this.saveSlots[slot * 2 + 1] == 0 ? "Prelude" : "Turn", 120, slot * 300 / 2 + 20 + 26, 16 | (this.saveSlots[slot * 2 + 1] == 0 ? 1 : 8));
            }

            if (slot == this.cursor) {
               // The selected slot's border blinks between two colours every 5 ticks.
               if (this.ticks % 10L < 5L) {
                  graphics.setColor(16711680);
               } else {
                  graphics.setColor(16699249);
               }
            } else {
               graphics.setColor(8947848);
            }

            graphics.setClip(0, 0, 240, 300);
            // These five bars form an open rectangle whose top edge starts at x 124, which leaves
            // room for the slot title drawn next.
            graphics.fillRect(124, 24 + slot * 300 / 2, 96, 2);
            graphics.fillRect(220, 24 + slot * 300 / 2, 2, 35);
            graphics.fillRect(16, 59 + slot * 300 / 2, 206, 2);
            graphics.fillRect(16, 24 + slot * 300 / 2, 2, 35);
            graphics.fillRect(18, 24 + slot * 300 / 2, 2, 2);
            TextRenderer.drawLabel(graphics, slot == this.cursor ? 2 : 1, "PROGRESS" + (slot == 0 ? " ONE" : " TWO"), 24, slot * 300 / 2 + 20, 20);
         }

         return;
      case 12:
         graphics.setClip(0, 0, 240, 300);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 300);
         if (this.storyImage != null) {
            graphics.drawImage(this.storyImage, 32, 97, 20);
            // The text colour rises from black by 0x111111 every 4 ticks, capped at white. White
            // is reached at tick 60, when update leaves this state.
            drawOutlinedString(graphics, "GAME OVER", 120, 150, Math.min(16777215, 1118481 * ((int)this.ticks / 4)), 0, 17);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Page 0 lists two entries, and page 3 lists the five titles at texts indexes 4 to 12. Other
    * pages show lines from cursor with a page counter. The counter is cursor / pageSize + 1 over
    * the rounded-up page count, so 40 lines give 3 pages.
    */
   private void paintHelp(Graphics graphics) {
      drawFrame(graphics, 0, 0, 240, 300, false, 0);
      TextRenderer.drawLabel(graphics, 1, this.texts[this.helpPage], 8, 8, 20);
      if (this.helpPage == 0) {
         TextRenderer.drawLabel(graphics, this.menuIndex == 0 ? 2 : 1, this.texts[1], 120, 120, 17);
         TextRenderer.drawString(graphics, this.menuIndex == 0 ? 1 : 2, this.texts[3], 120, 180, 33);
      } else if (this.helpPage == 3) {
         for(int entry = 4; entry < 14; entry += 2) {
            TextRenderer.drawLabel(graphics, (entry - 4) / 2 == this.menuIndex ? 2 : 1, this.texts[entry], 120, 52 + (entry - 4) / 2 * 45, 17);
         }
      } else {
         graphics.setClip(0, 0, 240, 300);
         drawPage(graphics, this.lines, 8, 38, 242, 4, this.cursor, 20);
         TextRenderer.drawLabel(graphics, 0, this.cursor / this.pageSize + 1 + " / " + (this.lines.length / this.pageSize + (this.lines.length % this.pageSize == 0 ? 0 : 1)), 120, 296, 33);
      }

   }

   public static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean tiled, int color) {
      drawFrameWithBorder(graphics, x, y, width, height, 16, tiled, color);
   }

   /**
    * Fills the area either with 16-pixel tiles from uiSheet column 198 or with a plain colour,
    * then draws 16-pixel edge pieces and four corners over it. border only sets where the edge
    * runs begin; the pieces themselves are 16 pixels. The clip is left at the full 240 by 300
    * screen.
    */
   public static void drawFrameWithBorder(Graphics graphics, int x, int y, int width, int height, int border, boolean tiled, int color) {
      if (tiled) {
         for(int tileX = x; tileX - x < width; tileX += 16) {
            for(int tileY = y; tileY - y < height; tileY += 16) {
               // Clips each tile so that the last row and column do not spill past the frame.
               graphics.setClip(tileX, tileY, Math.min(width - tileX + x, 16), Math.min(height - tileY + y, 16));
               graphics.drawImage(uiSheet, tileX - 198, tileY, 20);
            }
         }
      } else {
         graphics.setClip(x, y, width, height);
         graphics.setColor(color);
         graphics.fillRect(x, y, width, height);
      }

      int pieces;
      int rest;
      if (width > border * 2) {
         pieces = (width - border * 2) / 16;
         // A remainder adds one more piece flush against the far corner, overlapping the previous
         // one. Width 240 with border 16 gives 13 pieces and no remainder. Height 300 gives 16
         // side pieces with a remainder of 12, so an extra piece sits at y + 268.
         rest = (width - border * 2) % 16;

         for(int piece = 0; piece < pieces; ++piece) {
            drawImageRegion(graphics, uiSheet, 252, 0, 16, 16, 0, x + border + 16 * piece, y);
            // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip, so the bottom edge
            // reuses the top edge piece.
            drawImageRegion(graphics, uiSheet, 252, 0, 16, 16, 1, x + border + 16 * piece, y + height - 16);
         }

         if (rest != 0) {
            drawImageRegion(graphics, uiSheet, 252, 0, 16, 16, 0, x + width - 16 - border, y);
            drawImageRegion(graphics, uiSheet, 252, 0, 16, 16, 1, x + width - 16 - border, y + height - 16);
         }
      }

      if (height > border * 2) {
         pieces = (height - border * 2) / 16;
         rest = (height - border * 2) % 16;

         for(int piece = 0; piece < pieces; ++piece) {
            drawImageRegion(graphics, uiSheet, 234, 0, 16, 16, 0, x, y + border + 16 * piece);
            // Transform 2 is TRANS_MIRROR, which flips the left edge piece for the right side.
            drawImageRegion(graphics, uiSheet, 234, 0, 16, 16, 2, x + width - 16, y + border + 16 * piece);
         }

         if (rest != 0) {
            drawImageRegion(graphics, uiSheet, 234, 0, 16, 16, 0, x, y + height - 16 - border);
            drawImageRegion(graphics, uiSheet, 234, 0, 16, 16, 2, x + width - 16, y + height - 16 - border);
         }
      }

      // Corners shrink to the frame height when it is below border, so a short frame still gets
      // four corners. Transforms 0, 2, 1 and 3 give the top-left piece as is, mirrored, flipped
      // vertically, and rotated 180 degrees.
      int corner = Math.min(height, border);
      drawImageRegion(graphics, uiSheet, 180, 0, corner, corner, 0, x, y);
      drawImageRegion(graphics, uiSheet, 180, 0, corner, corner, 2, x + width - corner, y);
      drawImageRegion(graphics, uiSheet, 180, 0, corner, corner, 1, x, y + height - corner);
      drawImageRegion(graphics, uiSheet, 180, 0, corner, corner, 3, x + width - corner, y + height - corner);
      graphics.setClip(0, 0, 240, 300);
   }

   public static void drawUiRegion(Graphics graphics, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      drawImageRegion(graphics, uiSheet, srcX, srcY, width, height, transform, x, y);
   }

   /**
    * Leaves the clip set to the drawn region, so callers that draw more must reset it. An
    * untransformed region is drawn as the whole image shifted under the clip instead of through
    * drawRegion.
    */
   public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      graphics.setClip(x, y, width, height);
      if (transform == 0) {
         graphics.drawImage(image, x - srcX, y - srcY, 20);
      } else {
         graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
      }

   }

   /**
    * Works like drawImageRegion but with anchor 0, which MIDP treats as TOP|LEFT.
    */
   public static void drawImageRegionUnanchored(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      graphics.setClip(x, y, width, height);
      if (transform == 0) {
         graphics.drawImage(image, x - srcX, y - srcY, 0);
      } else {
         if (transform == 1) {
            // the last row is drawn untransformed, the rest mirrored
            graphics.setClip(x, y + height - 1, width, 1);
            graphics.drawImage(image, x - srcX, y - srcY + height - 1, 0);
            graphics.setClip(x, y, width, height);
            graphics.drawRegion(image, srcX, srcY, width, height - 1, transform, x, y, 0);
         } else {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
         }
      }

   }

   /**
    * The frame is 19 pixels tall and starts 9 pixels above y. Its height is below twice the
    * border, so only the corners and the top and bottom edges are drawn.
    */
   public static void drawBanner(Graphics graphics, String text, int y) {
      drawFrame(graphics, 0, y - 4 - 5, 240, 19, true, 0);
      TextRenderer.drawLabel(graphics, 0, text, 120, y - 4, 17);
   }

   /**
    * Records the state being left, resets ticks to 0 and runs the entry setup of the new state.
    * Callers that change menuIndex do so after this call; it leaves menuIndex alone except when
    * entering help.
    */
   private void setState(short newState) {
      this.previousState = this.state;
      this.state = newState;
      this.ticks = 0L;
      switch(this.state) {
      case 2:
         // The splash has already loaded both images. getResource keeps neither entry, so this
         // branch relies on menuItems being null only before the splash.
         if (this.menuItems == null) {
            this.menuItems = loadImage(13);
            this.menuBackground = loadImage(0);
         }

         musicPath = "/0.mid";
         // createPlayer does nothing while a player exists, so changing track needs stop, close
         // and create. Returning from states other than 5, 1, 6 and 12 keeps the current player.
         if (this.previousState == 5 || this.previousState == 1 || this.previousState == 6 || this.previousState == 12) {
            stopMusic();
            closePlayer();
            createPlayer();
         }

         if (soundEnabled) {
            startMusic();
         }
         break;
      case 3:
         // Help always opens on its top page with the first entry selected.
         this.helpPage = 0;
         this.menuIndex = 0;
         this.pageSize = 18;
         return;
      case 6:
         this.storyImage = loadImage(9);
         // The ending story uses image 9 and the last story, wrapped to 230 pixels.
         this.lines = TextRenderer.wrapText(0, this.stories[4], 230);
         return;
      case 7:
         // Credits are wrapped at full screen width, and paint reads 12 lines of the result
         // through creditLineCounts.
         this.lines = TextRenderer.wrapText(0, this.texts[14], 240);
         return;
      case 10:
         this.cursor = 0;
         // Slots are re-read from the record store on every visit.
         this.loadSaves();
         return;
      case 12:
         this.storyImage = loadImage(48);
         return;
      default:
         break;
      }

   }

   /**
    * Each frame handles the key, updates the state, repaints and waits for paint, then counts the
    * tick. It then yields until 50 ms have passed since the frame began, giving about 20 frames a
    * second. While paused, ticks do not advance. When exit clears running, the loop ends and
    * destroyApp is called on Kiel.instance.
    */
   public final void run() {
      long lastFrame = System.currentTimeMillis();

      while(running) {
         long frameStart = lastFrame;
         if (this.paused) {
            Thread.yield();
         } else {
            this.handleInput();
            this.update();
            this.repaint();
            // Blocks until paint has run, so paint sees this frame's state before ticks changes.
            this.serviceRepaints();
            ++this.ticks;

            while(System.currentTimeMillis() - frameStart < 50L) {
               Thread.yield();
            }

            lastFrame = System.currentTimeMillis();
         }
      }

      Kiel.instance.destroyApp(true);
   }

   /**
    * Timed steps compare ticks for equality, so each one fires once as ticks passes through it.
    */
   private void update() {
      switch(this.state) {
      case 0:
         // The splash spreads its loads over ticks 11 to 44 so that each frame does at most one
         // step. At tick 63 the splash image is dropped and the sound prompt follows.
         if (this.ticks == 11L) {
            this.saveSlots = new int[]{-1, -1, -1, -1};
         } else if (this.ticks == 22L) {
            this.menuBackground = loadImage(0);
         } else if (this.ticks == 33L) {
            this.menuItems = loadImage(13);
         } else if (this.ticks == 44L) {
            uiSheet = loadImage(40);
         } else if (this.ticks == 63L) {
            this.splashImage = null;
            this.setState((short)1);
         }
         break;
      case 4:
         // Loading is split over ticks 11 to 80, one step per tick. The order matters: the level
         // is set before prepare, deploy at 33 runs before selectedLevel is read at 66, and the
         // music is chosen only once the level is known. loadMode 0 starts at level 0, 1 uses the
         // save under `cursor`, and 2 sets no level.
         if (this.ticks == 11L) {
            if (this.campaign == null) {
               this.campaign = new CampaignScreen();
            }

            if (this.loadMode == 0) {
               this.campaign.setLevel(0);
            } else if (this.loadMode == 1) {
               this.campaign.setLevel(this.saveSlots[this.cursor * 2]);
            }

            this.campaign.prepare();
         } else if (this.ticks == 22L) {
            this.campaign.refresh();
            if (this.loadMode == 0) {
               this.campaign.open();
            } else if (this.loadMode == 1) {
               this.campaign.loadSave(this.cursor, this.saveSlots[this.cursor * 2 + 1] != 0);
            } else if (this.loadMode == 2) {
               this.campaign.nextCampaign();
            }
         } else if (this.ticks == 33L) {
            this.campaign.deploy();
         } else if (this.ticks == 44L) {
            CampaignScreen.load();
         } else if (this.ticks == 55L) {
            CampaignScreen.release();
         } else if (this.ticks == 66L) {
            if (this.loadMode == 1) {
               // Levels 0, 6, 11 and 13 get an intro story; loaded saves and all other levels get
               // none.
               this.lines = null;
            } else if (this.campaign.selectedLevel() == 0) {
               this.storyImage = loadImage(10);
               this.lines = TextRenderer.wrapText(0, this.stories[0], 224);
            } else if (this.campaign.selectedLevel() == 6) {
               this.storyImage = loadImage(8);
               this.lines = TextRenderer.wrapText(0, this.stories[1], 224);
            } else if (this.campaign.selectedLevel() == 11) {
               this.storyImage = loadImage(7);
               this.lines = TextRenderer.wrapText(0, this.stories[2], 224);
            } else if (this.campaign.selectedLevel() == 13) {
               this.storyImage = loadImage(6);
               this.lines = TextRenderer.wrapText(0, this.stories[3], 224);
            } else {
               this.lines = null;
            }
         } else if (this.ticks == 80L) {
            this.setState((short)9);
            musicPath = "/" + musicForLevel(this.campaign.selectedLevel()) + ".mid";
            stopMusic();
            closePlayer();
            createPlayer();
            if (soundEnabled) {
               startMusic();
            }
         }
         break;
      case 5:
         // Results from CampaignScreen.update: 2 means game over, 6 returns to the menu with Load
         // selected, 3 shows the ending story, 1 loads the next campaign and 5 opens help. Any
         // other value lets the campaign tick.
         int result = this.campaign.update();
         if (result == 2) {
            this.setState((short)12);
         } else if (result == 6) {
            this.setState((short)2);
            this.menuIndex = 4;
         } else if (result == 3) {
            this.setState((short)6);
         } else if (result == 1) {
            this.loadMode = 2;
            this.setState((short)4);
         } else if (result == 5) {
            // While the flag is set, a result of 5 goes back to the campaign as handle(19) and
            // clears the flag instead of reopening help.
            if (!this.helpFromCampaign) {
               this.setState((short)3);
               this.helpFromCampaign = true;
            } else {
               this.campaign.handle(19);
               this.helpFromCampaign = false;
            }
         } else {
            this.campaign.tick();
         }
         break;
      case 6:
         // The state ends when a key press has dropped the picture, or on the first tick where
         // ticks / 2 passes 195 + lines.length * 12. At that point the last line's top is at y 92,
         // behind the 115-pixel band.
         if (this.storyImage == null || this.ticks / 2L > 195 + this.lines.length * 12) {
            this.storyImage = null;
            this.lines = null;
            this.setState((short)2);
            // Returns to the menu with New Game selected.
            this.menuIndex = 5;
         }
         break;
      case 9:
         if (this.storyImage == null || this.ticks / 2L > 195 + this.lines.length * 12) {
            this.storyImage = null;
            this.lines = null;
            this.setState((short)5);
         }
         break;
      case 12:
         // Game over lasts 60 ticks, about 3 seconds, unless a key press clears the picture first.
         if (this.storyImage == null || this.ticks > 60L) {
            this.storyImage = null;
            this.lines = null;
            this.setState((short)2);
            this.menuIndex = 4;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Maps a campaign level to one of four MIDI tracks, /1.mid to /4.mid. Levels not listed, such
    * as 3 or 10, use track 4; level 6, for example, plays /3.mid.
    */
   private static int musicForLevel(int level) {
      switch(level) {
      case 0:
      case 5:
      case 8:
      case 14:
      case 20:
         return 1;
      case 1:
      case 2:
      case 4:
      case 9:
      case 11:
      case 13:
         return 2;
      case 6:
      case 7:
      case 12:
      case 15:
      case 17:
         return 3;
      default:
         return 4;
      }
   }

   /**
    * Entries other than 6 to 10 and 48 can be loaded only once, because getResource clears them
    * after the first read.
    */
   public static Image loadImage(int index) {
      return createImage(getResource(index));
   }

   public static Image createImage(byte[] data) {
      return Image.createImage(data, 0, data.length);
   }

   // Swaps palette colours of an indexed PNG and rewrites the PLTE chunk's CRC.
   public static Image recolorPng(byte[] data) {
      int length = data.length;

      try {
         // Byte 25 is the IHDR colour type in a PNG: an 8-byte signature, an 8-byte chunk header,
         // then width, height and bit depth. Only type 3, indexed colour, has a palette to edit.
         // Other images return null, as does any failure caught below.
         if (data[25] != 3) {
            return null;
         }

         int paletteStart = 0;

         // find the "PLTE" chunk type
         for(int pos = 25; pos < data.length; ++pos) {
            if (data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69) {
               paletteStart = pos;
               break;
            }
         }

         // The 4 bytes before the chunk type hold its data length, big-endian.
         int paletteLength = data[paletteStart - 4] << 24 & ~0xffffff | data[paletteStart - 4 + 1] << 16 & 0xff0000 | data[paletteStart - 4 + 2] << 8 & 0xff00 | data[paletteStart - 4 + 3] & 0xff;
         int step = 4;
         int entry;

         // The first step of 4 skips the chunk type to reach the first RGB entry. Later steps of 3
         // move entry by entry until the data ends at paletteStart + 4 + paletteLength.
         for(int pos = paletteStart; (entry = pos + step) < paletteStart + paletteLength + 4; step = 3) {
            for(int color = 0; color < sourceColors.length; ++color) {
               if (data[entry] == colorComponent(sourceColors[color], 0) && data[entry + 1] == colorComponent(sourceColors[color], 1) && data[entry + 2] == colorComponent(sourceColors[color], 2)) {
                  data[entry] = colorComponent(targetColors[color], 0);
                  data[entry + 1] = colorComponent(targetColors[color], 1);
                  data[entry + 2] = colorComponent(targetColors[color], 2);
                  // Ends the inner loop after a match, so an entry that was just rewritten is not
                  // matched again by a later pair.
                  color = sourceColors.length + 1;
               }
            }

            pos = entry;
         }

         // The PNG chunk CRC covers the type and data, and it is stored in the 4 bytes after the
         // data.
         int crcPos = paletteStart + paletteLength + 4;
         int crc = crc32(data, paletteStart, paletteStart + paletteLength + 4);
         data[crcPos] = (byte)(crc >>> 24);
         data[crcPos + 1] = (byte)(crc >>> 16);
         data[crcPos + 2] = (byte)(crc >>> 8);
         data[crcPos + 3] = (byte)crc;
         // The edited array is used in place, so the caller's bytes are changed.
         return Image.createImage(data, 0, length);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Computes the standard CRC-32 that PNG uses: reflected polynomial 0xEDB88320, initial value
    * and final xor of all ones, over data[start] to data[end - 1]. The table is built once and
    * kept.
    */
   private static int crc32(byte[] data, int start, int end) {
      if (crcTableReady == 0) {
         crcTable = new long[256];

         for(int index = 0; index < 256; ++index) {
            long value = index;

            for(int bit = 0; bit < 8; ++bit) {
               if ((value & 1L) == 1L) {
                  value = 0xedb88320L ^ value >> 1;
               } else {
                  value >>= 1;
               }
            }

            crcTable[index] = value;
         }

         crcTableReady = 1;
      }

      long crc = 4294967295L;

      for(int pos = start; pos < end; ++pos) {
         // Masking with 255 keeps the table index in range even though data[pos] is a signed byte.
         crc = crcTable[(int)((crc ^ data[pos]) & 255L)] ^ crc >> 8;
      }

      return (int)(crc ^ 0xffffffffL);
   }

   /**
    * /p.dat holds 49 entries, each a 5-character decimal size followed by that many scrambled
    * bytes. The whole file is read on the first call. After a read failure, that call returns
    * null, and later calls do not reread the file.
    */
   public static byte[] getResource(int index) {
      byte[] sizeField = new byte[5];
      if (resources == null) {
         resources = new byte[49][];

         try {
            DataInputStream stream = new DataInputStream(resourceAnchor.getClass().getResourceAsStream("/p.dat"));

            for(int entry = 0; entry < resources.length; ++entry) {
               stream.readFully(sizeField);
               // For example, the characters "01234" give an entry of 1234 bytes.
               int size = Integer.parseInt(new String(sizeField));
               resources[entry] = new byte[size];
               stream.readFully(resources[entry]);
               unscramble(resources[entry], size);
            }

            stream.close();
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }

      byte[] data = resources[index];
      // these entries may be requested again and stay cached
      if (index != 6 && index != 7 && index != 8 && index != 9 && index != 10 && index != 48) {
         resources[index] = null;
      }

      return data;
   }

   // Restores the original order of the shuffled head and tail bytes of a packed resource.
   private static void unscramble(byte[] data, int length) {
      // The first 8 stored bytes are interleaved: stored positions 0 to 3 move to 1, 3, 5 and 7,
      // and positions 4 to 7 move to 0, 2, 4 and 6. The entry must be at least 8 bytes long.
      byte[] head = new byte[8];
      System.arraycopy(data, 0, head, 0, 8);
      data[0] = head[4];
      data[1] = head[0];
      data[2] = head[5];
      data[3] = head[1];
      data[4] = head[6];
      data[5] = head[2];
      data[6] = head[7];
      data[7] = head[3];
      // The three swaps turn the stored bytes a, b, c, d at length - 8 to length - 5 into c, a, d,
      // b. The last four bytes are left as they are.
      byte swap = data[length - 8];
      data[length - 8] = data[length - 8 + 1];
      data[length - 8 + 1] = swap;
      swap = data[length - 8 + 2];
      data[length - 8 + 2] = data[length - 8 + 3];
      data[length - 8 + 3] = swap;
      swap = data[length - 8];
      data[length - 8] = data[length - 8 + 3];
      data[length - 8 + 3] = swap;
   }

   /**
    * Acts on keyAction for the current state, then overwrites it with nextAction, normally -1, so
    * a held key acts once per press. In the campaign, the value returned by onKey becomes the next
    * frame's action.
    */
   private void handleInput() {
      int nextAction = -1;
      switch(this.state) {
      case 1:
         // Action 4 answers yes and action 5 answers no, matching the YES and NO labels drawn at
         // the bottom left and right.
         if (this.keyAction == 4) {
            soundEnabled = true;
            this.setState((short)2);
         } else if (this.keyAction == 5) {
            soundEnabled = false;
            this.setState((short)2);
         }
         break;
      case 2:
         if (this.keyAction == 2) {
            // Action 2 raises menuIndex and action 3 lowers it, both wrapping within 0 to 5.
            this.menuIndex = (this.menuIndex + 1) % 6;
         } else if (this.keyAction == 3) {
            this.menuIndex = (this.menuIndex + 5) % 6;
         } else if (this.keyAction == 7) {
            switch(this.menuIndex) {
            case 0:
               exit();
               break;
            case 1:
               this.setState((short)7);
               break;
            case 2:
               this.setState((short)3);
               break;
            case 3:
               this.setState((short)8);
               break;
            case 4:
               this.setState((short)10);
               break;
            case 5:
               this.loadMode = 0;
               this.setState((short)4);
               break;
            default:
               break;
            }
         }
         break;
      case 3:
         if (this.keyAction == 0) {
            // Pages 0, 2 and 3 are menus. On text pages the cursor moves up a page unless it is
            // already on the first page; in that case the menu branch runs and does nothing, since
            // the page is neither 0 nor 3.
            if (this.helpPage != 1 && this.helpPage <= 3 || this.cursor - this.pageSize < 0) {
               if (this.helpPage == 0) {
                  // Page 0 has two entries, so up and down both toggle between them.
                  this.menuIndex = (this.menuIndex + 1) % 2;
               } else if (this.helpPage == 3) {
                  this.menuIndex = (this.menuIndex + 4) % 5;
               }
            } else {
               this.cursor -= this.pageSize;
            }
         } else if (this.keyAction == 1) {
            // Down is refused when the next page would start past the last line; with 40 lines,
            // the cursor stops at 36.
            if (this.helpPage != 1 && this.helpPage <= 3 || this.cursor + this.pageSize > this.lines.length - 1) {
               if (this.helpPage == 0) {
                  this.menuIndex = (this.menuIndex + 1) % 2;
               } else if (this.helpPage == 3) {
                  this.menuIndex = (this.menuIndex + 1) % 5;
               }
            } else {
               this.cursor += this.pageSize;
            }
         } else if (this.keyAction == 5) {
            if (this.helpPage == 0) {
               if (this.helpFromCampaign) {
                  this.setState((short)5);
               } else {
                  this.setState((short)2);
                  this.menuIndex = 2;
               }
            } else if (this.helpPage > 3) {
               // Goes back from a handbook text page to the handbook list, where menuIndex still
               // holds the chosen entry.
               this.helpPage = 3;
            } else {
               // Pages 1 and 3 return to page 0 with the entry that opened them selected: 1 / 2 =
               // 0 and 3 / 2 = 1.
               this.menuIndex = this.helpPage / 2;
               this.helpPage = 0;
            }
         } else if (this.keyAction == 7) {
            boolean openPage = false;
            if (this.helpPage == 0) {
               // Entry 0 opens text page 1, and entry 1 opens the handbook list on page 3.
               this.helpPage = 1 + this.menuIndex * 2;
               this.menuIndex = 0;
               openPage = this.helpPage == 1;
            } else if (this.helpPage == 3) {
               // Handbook entries 0 to 4 open pages 4, 6, 8, 10 and 12, whose bodies sit at the
               // next index.
               this.helpPage = this.menuIndex * 2 + 4;
               openPage = true;
            }

            if (openPage) {
               this.lines = TextRenderer.wrapText(0, this.texts[this.helpPage + 1], 224);
               this.cursor = 0;
            }
         }
         break;
      case 5:
         nextAction = this.campaign.onKey(this.keyAction);
         break;
      case 6:
      case 9:
      case 12:
         // Clearing the picture makes the next update end the story or game-over screen.
         if (this.keyAction == 5) {
            this.storyImage = null;
            this.lines = null;
         }
         break;
      case 7:
         if (this.keyAction == 5) {
            this.setState((short)2);
         }
         break;
      case 8:
         if (this.keyAction == 7) {
            toggleSound();
         } else if (this.keyAction == 5) {
            this.setState((short)2);
         }
         break;
      case 10:
         // Up or down flips between the two slots, and select works only on a slot that holds a
         // save.
         if (this.keyAction != 0 && this.keyAction != 1) {
            if (this.keyAction == 5) {
               this.setState((short)2);
            } else if (this.keyAction == 7 && this.saveSlots[this.cursor * 2] != -1) {
               this.loadMode = 1;
               this.setState((short)4);
            }
         } else {
            this.cursor ^= 1;
         }
         break;
      default:
         break;
      }

      this.keyAction = nextAction;
   }

   /**
    * The player is stopped and closed only when sound is on. Clearing running ends the loop in
    * run, which then destroys the app.
    */
   private static void exit() {
      if (soundEnabled) {
         stopMusic();
         closePlayer();
      }

      running = false;
   }

   /**
    * Codes 48 to 56, 35 and 42 are the Canvas KEY_NUM0 to KEY_NUM8, KEY_POUND and KEY_STAR values,
    * and several number keys share an action with a negative device code. The actions are: 0 for
    * '2', 1 for '8', 2 for '4', 3 for '6', 7 for '5', 6 for '0', 8 for '*' and 9 for '#'. Only the
    * negative codes -21 and -22 give 4 and 5.
    */
   public final void keyPressed(int keyCode) {
      int action;
      switch(keyCode) {
      case -22:
         action = 5;
         break;
      case -21:
         action = 4;
         break;
      case -20:
      case 53:
         action = 7;
         break;
      case -6:
      case 56:
         action = 1;
         break;
      case -5:
      case 54:
         action = 3;
         break;
      case -2:
      case 52:
         action = 2;
         break;
      case -1:
      case 50:
         action = 0;
         break;
      case 35:
         action = 9;
         break;
      case 42:
         action = 8;
         break;
      case 48:
         action = 6;
         break;
      default:
         action = -1;
      }

      this.keyAction = action;
   }

   /**
    * Any release clears the action, even if another key is still held.
    */
   public final void keyReleased(int keyCode) {
      this.keyAction = -1;
   }

   /**
    * Packs two flags as high * 2 + low, giving a value from 0 to 3.
    */
   public static int flagsToIndex(boolean high, boolean low) {
      if (high) {
         if (low) {
            return 3;
         }
         return 2;
      }
      if (low) {
         return 1;
      }
      return 0;
   }

   // One byte for values below 128, otherwise two bytes with the high bit as marker.
   public static short readCompactShort(DataInputStream stream) throws Exception {
      // For example, byte 0x05 reads as 5, and bytes 0x81 0x02 read as (1 << 8) + 2 = 258. The
      // largest value is 0x7FFF.
      int first = stream.readUnsignedByte();
      if ((first & 0x80) == 0) {
         return (short)(first & 0x7f);
      }
      return (short)(((first & 0x7f) << 8) + readUnsignedByte(stream));
   }

   public static int readUnsignedShort(DataInputStream stream) throws Exception {
      return stream.readUnsignedShort();
   }

   public static int readUnsignedByte(DataInputStream stream) throws Exception {
      return stream.readUnsignedByte();
   }

   /**
    * Extracts red (0), green (1) or blue (2) from a 0xRRGGBB int as a signed byte, so it compares
    * directly with raw PNG palette bytes. Any other component returns 0.
    */
   private static byte colorComponent(int color, int component) {
      int value;
      switch(component) {
      case 0:
         value = (color & 0xff0000) >> 16;
         break;
      case 1:
         value = (color & 0xff00) >> 8;
         break;
      case 2:
         value = color & 0xff;
         break;
      default:
         return 0;
      }

      return (byte)value;
   }

   /**
    * Does nothing if a player exists. Otherwise it loads musicPath as MIDI, realizes and
    * prefetches it, and sets it to loop endlessly; any failure leaves player null and is ignored.
    */
   private static void createPlayer() {
      if (player == null) {
         try {
            InputStream stream = resourceAnchor.getClass().getResourceAsStream(musicPath);
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(-1);
            stream.close();
            System.gc();
         } catch (Exception e) {
            return;
         }
      }

   }

   /**
    * Starts only a prefetched player, so one that is already running is not restarted. If no
    * player could be created, the resulting exception is caught and nothing plays.
    */
   private static void startMusic() {
      if (player == null) {
         createPlayer();
      }

      try {
         if (player.getState() == Player.PREFETCHED) {
            player.start();
         }
      } catch (Exception e) {
         return;
      }

   }

   /**
    * Stopping returns a started player to PREFETCHED, so startMusic can resume the same track.
    */
   private static void stopMusic() {
      if (player != null) {
         try {
            player.stop();
         } catch (Exception e) {
            return;
         }
      }

   }

   /**
    * Releases the player and clears the field, so the next createPlayer loads musicPath anew.
    */
   private static void closePlayer() {
      if (player != null) {
         player.close();
         player = null;
      }

   }

   /**
    * Turning sound off also closes the player, so turning it on again creates a new one from the
    * current musicPath.
    */
   public static void toggleSound() {
      soundEnabled = !soundEnabled;
      if (soundEnabled) {
         startMusic();
      } else {
         stopMusic();
         closePlayer();
      }

   }

   public static boolean isSoundEnabled() {
      return soundEnabled;
   }

}
