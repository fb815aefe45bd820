/*
 * Checks the battle rules on the live CampaignScreen through reflection. battle() pauses the frame
 * loop and clears the field to plains with every force at zero, and put() places units. Each test
 * then calls game methods directly, or resumes the loop and presses keys; resume() restarts the
 * loop after each test. units is read as units[row][unit], with row numbers looked up by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaigns: a new game, winning, losing and the last campaign played with the keys, then the
 * rules they rest on, set up on the live battle while the frame loop is paused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest extends Handset {
   /**
    * A terrain type sits in bits 5 to 7 of a typeMap byte and markRange's mark in the low five
    * bits, hence mark()'s & 31 and test9's >> 5 & 7.
    */
   private static final int PLAINS = 1 << 5;
   private static final int FOREST = 3 << 5;
   private static final int WATER = 4 << 5;
   private static final int MOUNTAIN = 5 << 5;
   private static final int INFANTRY = 0;
   private static final int HALBERDIER = 1;
   private static final int ARCHERS = 2;
   private static final int SPEAR_CAVALRY = 3;
   private static final int GIANTS = 5;
   private Object campaign;
   private int[][] units;
   private byte[] typeMap;

   @After
   public void resume() throws Exception {
      // Runs even after a failed assertion, so the next test finds the loop going.
      if (canvas != null) {
         pause(false);
      }
   }

   /**
    * A static int of CampaignScreen, used both as a units row and as a state value such as IDLE or
    * ATTACK.
    */
   private int row(String name) throws Exception {
      return (Integer) get(gameClass("CampaignScreen"), name);
   }

   /** The battle on screen, paused, on an open plain with every unit gone and turn 1 begun. */
   private void battle() throws Exception {
      // A battle already on screen in state 5 is reused, so later tests stay in the open campaign.
      if (state() != 5) {
         newGame();
      }
      campaign = get(canvas, "campaign");
      pause(true);
      units = (int[][]) get(campaign, "units");
      typeMap = (byte[]) get(campaign, "typeMap");
      Arrays.fill(typeMap, (byte) PLAINS);
      // Zero force in every column removes all units, and unitCount covers every column so put can
      // fill any of them.
      Arrays.fill(units[row("FORCE")], 0);
      set(campaign, "unitCount", units[0].length);
      set(campaign, "state", row("IDLE"));
      set(campaign, "turn", 1);
      set(campaign, "granaryCount", 0);
      set(campaign, "selected", -1);
      ((int[]) get(campaign, "rations"))[0] = 10;
      ((int[]) get(campaign, "rations"))[1] = 10;
      Arrays.fill((boolean[]) get(campaign, "starved"), false);
   }

   /** Puts a unit at full strength on (x, y): 1000 soldiers, command 70, morale 70, level 1. */
   private void put(int unit, int type, int x, int y) throws Exception {
      // Fills rows 0 to 12 by position, so it depends on the row constants being numbered in this
      // order; row 0 gets the unit's own index.
      int[] values = {unit, type, x, y, 1000, 1000, 70, 50, 70, 0, 1, 100, 0};
      for (int field = 0; field < values.length; field++) {
         units[field][unit] = values[field];
      }
   }

   private int cols() throws Exception {
      return (Integer) call(get(campaign, "map"), "getCols");
   }

   private int mark(int x, int y) throws Exception {
      // As the assertions read it, a mark is 1 plus the move points left on arrival, and 0 means
      // unreachable.
      return typeMap[y * cols() + x] & 31;
   }

   private void cursor(int x, int y) throws Exception {
      set(campaign, "cursorX", x);
      set(campaign, "cursorY", y);
      call(get(campaign, "map"), "setCamera", x * 20, y * 20);
   }

   /** Leaves one enemy with one soldier in reach of unit 0 and destroys it with the keys. */
   private void attackTheLastEnemy(int type, int enemyY) throws Exception {
      put(0, type, 3, 3);
      // Units 4 and 5 are the enemy side in these tests. Archers face the enemy in their own
      // column, enemyY - 3 cells down; other types face it one column to the right.
      put(4, INFANTRY, type == ARCHERS ? 3 : 4, enemyY);
      units[row("FORCE")][4] = 1;
      cursor(3, 3);
      pause(false);
      press(SELECT, SELECT, UP, SELECT);
   }

   @Test
   public void test1NewGameReachesTheBattlefieldInItsPrelude() throws Exception {
      Object screen = newGame();
      assertEquals(0, call(screen, "selectedLevel"));
      assertEquals("/1.mid", get(gameClass("MainCanvas"), "musicPath"));
      assertEquals("four officers and campaign 0's two", 6, get(screen, "unitCount"));
      assertEquals(0, get(screen, "turn"));
      Object[] sprites = (Object[]) get(gameClass("CampaignScreen"), "sprites");
      assertNotNull("the player's sprite", sprites[0]);
      assertNotNull("the enemy's sprite, recoloured", sprites[6]);
      press(SELECT);
      assertEquals("deploy begins turn 1", 1, get(screen, "turn"));
   }

   @Test
   public void test2WinningLoadsTheNextCampaignWithTheArmyKept() throws Exception {
      battle();
      // Unit 1 has force 0 from battle(), so it is the fallen officer whose level must carry over.
      units[row("LEVEL")][1] = 3;
      attackTheLastEnemy(INFANTRY, 3);
      waitState(4);
      waitState(5);
      assertEquals(1, call(campaign, "selectedLevel"));
      assertEquals("50 experience points for destroying it", 50, units[row("EXPERIENCE")][0]);
      assertEquals("the fallen officer keeps his level", 3, units[row("LEVEL")][1]);
      assertEquals("and has his force back", units[row("MAX_FORCE")][1], units[row("FORCE")][1]);
   }

   @Test
   public void test3LosingShowsGameOverThenTheMainMenu() throws Exception {
      battle();
      put(0, INFANTRY, 3, 3);
      // The player's only unit has one soldier left, beside a full enemy.
      units[row("FORCE")][0] = 1;
      put(4, INFANTRY, 4, 3);
      cursor(3, 3);
      pause(false);
      press(SOFT_LEFT);
      // From this state SELECT leads through state 12 to the main menu on item 4, the item
      // MenuScreensTest opens the load screen with.
      assertEquals(19, get(campaign, "state"));
      press(SELECT);
      waitState(12);
      waitState(2);
      assertEquals(4, get(canvas, "menuIndex"));
   }

   @Test
   public void test4WinningTheLastCampaignShowsTheEnding() throws Exception {
      battle();
      call(campaign, "setLevel", 18);
      call(campaign, "refresh");
      call(campaign, "open");
      call(campaign, "deploy");
      battle();
      attackTheLastEnemy(ARCHERS, 5);
      // Winning campaign 18 reaches state 6 instead of a next battle; SOFT_RIGHT leaves it for the
      // main menu on item 5, new game.
      waitState(6);
      press(SOFT_RIGHT);
      waitState(2);
      assertEquals(5, get(canvas, "menuIndex"));
   }

   @Test
   public void test5MoveRangeByTerrainCostsAndBlockingEnemies() throws Exception {
      battle();
      put(0, INFANTRY, 5, 5);
      typeMap[5 * cols() + 6] = (byte) FOREST;
      typeMap[4 * cols() + 5] = (byte) MOUNTAIN;
      typeMap[5 * cols() + 4] = (byte) WATER;
      call(campaign, "markRange", 0);
      // Infantry has 4 points: four plains use them all, giving mark 1, and (5, 10) would need a
      // fifth.
      assertEquals("4 points, 4 plains away", 1, mark(5, 9));
      assertEquals(0, mark(5, 10));
      // Forest takes 2 of 4, leaving 2, so mark 3; the mountain's 3 leaves 1, so mark 2.
      assertEquals("forest costs infantry 2", 3, mark(6, 5));
      assertEquals("mountain costs infantry 3", 2, mark(5, 4));
      assertEquals("water cannot be entered", 0, mark(4, 5));
      units[row("TYPE")][0] = ARCHERS;
      call(campaign, "markRange", 0);
      assertEquals("archers cross forest freely", 4, mark(6, 5));
      assertEquals("and mountains", 4, mark(5, 4));
      units[row("TYPE")][0] = SPEAR_CAVALRY;
      call(campaign, "markRange", 0);
      assertEquals("cavalry: 6 points, mountain costs 4", 3, mark(5, 4));
      Arrays.fill(typeMap, (byte) PLAINS);
      put(4, INFANTRY, 5, 6);
      units[row("TYPE")][0] = INFANTRY;
      call(campaign, "markRange", 0);
      assertEquals("the enemy is not entered", 0, mark(5, 6));
      // With (5, 6) blocked, the way runs (4, 5), (4, 6), (4, 7), (5, 7): four steps, 0 left, mark
      // 1.
      assertEquals("and the way round it is longer", 1, mark(5, 7));
      ((boolean[]) get(campaign, "starved"))[0] = true;
      call(campaign, "markRange", 0);
      assertEquals("a starved army does not move", 1, mark(5, 5));
      assertEquals(0, mark(5, 4));
   }

   @Test
   public void test6DamageByTypeAdvantageAndTerrain() throws Exception {
      battle();
      put(0, INFANTRY, 2, 2);
      put(4, ARCHERS, 3, 2);
      for (int unit : new int[]{0, 4}) {
         // strength = force * command / 400 = 100
         units[row("FORCE")][unit] = 400;
         units[row("COMMAND_ABILITY")][unit] = 100;
         // Zero morale and level leave type and terrain as the only change to the 100 base.
         units[row("MORALE")][unit] = 0;
         units[row("LEVEL")][unit] = 0;
      }
      // Advantage adds 30% and disadvantage takes 30%: 130 and 70 from 100.
      assertEquals("infantry over archers", 130, call(campaign, "damage", 0, 4));
      assertEquals("archers against infantry", 70, call(campaign, "damage", 4, 0));
      units[row("TYPE")][0] = HALBERDIER;
      units[row("TYPE")][4] = SPEAR_CAVALRY;
      assertEquals("halberdier over cavalry", 130, call(campaign, "damage", 0, 4));
      units[row("TYPE")][4] = INFANTRY;
      typeMap[2 * cols() + 3] = (byte) FOREST;
      assertEquals("forest shields 20%", 80, call(campaign, "damage", 0, 4));
      units[row("TYPE")][0] = GIANTS;
      assertEquals("giants ignore terrain", 100, call(campaign, "damage", 0, 4));
   }

   @Test
   public void test7BattleNeedsPhysicalForceAndTheDefenderStrikesBack() throws Exception {
      battle();
      put(0, INFANTRY, 2, 2);
      put(4, INFANTRY, 3, 2);
      set(campaign, "selected", 0);
      // 24 is refused and 25 accepted, so attacking needs 25 physical force, and the fight spends
      // all 25.
      units[row("PHYSICAL")][0] = 24;
      call(campaign, "chooseTarget", row("ATTACK"));
      assertEquals("NOT ENOUGH PHYSICAL FORCE", get(campaign, "message"));
      units[row("PHYSICAL")][0] = 25;
      call(campaign, "chooseTarget", row("ATTACK"));
      assertEquals(row("ATTACK"), get(campaign, "state"));
      call(campaign, "fight", 0, 4);
      assertEquals(0, units[row("PHYSICAL")][0]);
      assertTrue(units[row("FORCE")][4] < 1000);
      assertTrue("struck back", units[row("FORCE")][0] < 1000);
      // Archers two cells from the infantry at (3, 2) get no blow back.
      put(0, ARCHERS, 1, 2);
      call(campaign, "fight", 0, 4);
      assertEquals("infantry cannot reach archers two cells away", 1000, units[row("FORCE")][0]);
      units[row("FORCE")][4] = 1;
      units[row("MORALE")][0] = 70;
      call(campaign, "fight", 0, 4);
      assertEquals("destroyed", 0, units[row("FORCE")][4]);
      assertEquals("morale rises", 80, units[row("MORALE")][0]);
   }

   @Test
   public void test8PkLoserLeavesAndLevelsComeEvery100Points() throws Exception {
      battle();
      put(0, INFANTRY, 2, 2);
      put(4, INFANTRY, 3, 2);
      units[row("MILITARY")][0] = 99;
      units[row("PHYSICAL")][4] = 0;
      String result = (String) call(campaign, "duel", 0, 4);
      assertTrue(result, result.endsWith("LEAVES THE BATTLEFIELD"));
      assertEquals(0, units[row("FORCE")][4]);
      assertEquals(1000, units[row("FORCE")][0]);
      assertEquals(75, units[row("PHYSICAL")][0]);
      assertEquals("50 points for the duel", 50, units[row("EXPERIENCE")][0]);
      // 50 + 40 = 90 stays below 100, so level 1 holds; adding 130 makes 220, two levels up to 3
      // with 20 left.
      call(campaign, "gainExperience", 0, 40);
      assertEquals(1, units[row("LEVEL")][0]);
      call(campaign, "gainExperience", 0, 130);
      assertEquals(3, units[row("LEVEL")][0]);
      assertEquals(20, units[row("EXPERIENCE")][0]);
   }

   @Test
   public void test9ProvisionsComeFromAHeldGranaryThenRollingThenStarve() throws Exception {
      battle();
      put(0, INFANTRY, 2, 2);
      put(4, INFANTRY, 9, 9);
      int cell = 2 * cols() + 2;
      // Type 2 in the top bits makes this cell a granary, stored in slot 0 at (2, 2) with a stock
      // of 1.
      typeMap[cell] = (byte) (2 << 5);
      ((int[]) get(campaign, "granaryX"))[0] = 2;
      ((int[]) get(campaign, "granaryY"))[0] = 2;
      ((int[]) get(campaign, "granaryStock"))[0] = 1;
      set(campaign, "granaryCount", 1);
      int[] rations = (int[]) get(campaign, "rations");
      rations[0] = 1;
      call(campaign, "endRound");
      // The army's single ration is untouched because the granary paid, while the enemy, holding
      // no granary, spent one of its 10.
      assertEquals("the granary fed the army", 1, rations[0]);
      assertEquals("the enemy spent rolling provisions", 9, rations[1]);
      assertTrue("the empty granary is no granary any more", (typeMap[cell] >> 5 & 7) != 2);
      // Two bytes per map cell; the test reads the cell's second one before and after refresh.
      byte[] cells = (byte[]) get(get(campaign, "map"), "cells");
      assertEquals(63, cells[cell * 2 + 1]);
      assertEquals(2, get(campaign, "turn"));
      // Without the granary the last ration goes this round, and the next round finds the army
      // starved.
      call(campaign, "endRound");
      assertEquals(0, rations[0]);
      call(campaign, "endRound");
      assertTrue(((boolean[]) get(campaign, "starved"))[0]);
      call(campaign, "refresh");
      assertEquals("a new battle gets the granary back", 20, cells[cell * 2 + 1]);
   }

   @Test
   public void testAEnemyTurnAttacksInRangeElseMovesTowardTheArmy() throws Exception {
      battle();
      put(0, INFANTRY, 2, 2);
      put(4, INFANTRY, 9, 2);
      put(5, INFANTRY, 2, 3);
      set(campaign, "enemyNext", 4);
      // Unit 4 acts first; unit 5 already stands next to unit 0.
      call(campaign, "enemyStep");
      // From x = 9 toward unit 0 at x = 2, infantry's 4 points end at x = 5, out of reach.
      assertEquals("moved 4 cells toward the army", 5, units[row("X")][4]);
      assertEquals(1000, units[row("FORCE")][0]);
      call(campaign, "enemyStep");
      assertTrue("attacked from the next cell", units[row("FORCE")][0] < 1000);
      call(campaign, "enemyStep");
      assertEquals("after the last enemy the round ends", 2, get(campaign, "turn"));
   }

   @Test
   public void testBHeldArrowRepeatsEveryThirdTick() throws Exception {
      battle();
      put(0, INFANTRY, 2, 2);
      cursor(2, 2);
      // Seven ticks holding key code 3 move the cursor from x = 2 to 5: three moves, one every
      // third tick.
      for (int tick = 0; tick < 7; tick++) {
         assertEquals("the held arrow stays pending", 3, call(campaign, "onKey", 3));
      }
      assertEquals(5, get(campaign, "cursorX"));
      assertEquals(-1, call(campaign, "onKey", -1));
   }
}
