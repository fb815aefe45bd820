/*
 * Tests the in-game menu by pressing keys and reading game fields by reflection. The helpers menu,
 * save and loadScreen each open a screen and assert the state they expect before moving on. The
 * tests run in name order, and each one starts on the screen the previous one left: test1 ends on
 * the load screen, test2 and test3 use it, and test3 loads into the battle that the later tests
 * play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (left soft key): save, load, help, music and quit, played with the keys. The
 * record store starts empty, so the first test saves into an empty store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends Handset {

   /**
    * The campaign is read again on every call instead of being cached, so each assertion checks
    * whatever object the canvas holds at that moment, including after a load.
    */
   private Object campaign() throws Exception {
      return get(canvas, "campaign");
   }

   /** Opens the in-game menu and picks the item, counted down from END TURN. */
   private void menu(int item) throws Exception {
      press(SOFT_LEFT);
      // The campaign must be in state 19 once the soft key is pressed, so a menu that failed to
      // open fails the test here rather than later.
      assertEquals(19, get(campaign(), "state"));
      for (int step = 0; step < item; step++) {
         press(DOWN);
      }
      press(SELECT);
   }

   private void save(int slot) throws Exception {
      menu(1);
      assertEquals(20, get(campaign(), "state"));
      // Slot 0 is selected without moving the cursor and slot 1 with one DOWN press, so only slots
      // 0 and 1 can be reached.
      if (slot == 1) {
         press(DOWN);
      }
      press(SELECT);
      assertEquals("SAVED", get(campaign(), "message"));
      // Gives the game 25 frames with the message showing before SOFT_RIGHT is pressed.
      frames(25);
      press(SOFT_RIGHT);
   }

   private void loadScreen() throws Exception {
      // Quits to the main menu and selects its entry at index 4, the same index test7 checks,
      // which opens the load screen in state 10.
      menu(4);
      waitState(2);
      press(SELECT);
      assertEquals(10, state());
   }

   @Test
   public void test1PreludeSavedInSlotTwoOfAnEmptyStoreLeavesSlotOneEmpty() throws Exception {
      newGame();
      save(1);
      loadScreen();
      // saveSlots holds two entries per slot, with -1 marking an empty slot, so saving into slot 1
      // fills entries 2 and 3 and leaves entries 0 and 1 at -1.
      assertArrayEquals("Empty, then Campaign 1 Prelude", new int[]{-1, -1, 0, 0}, (int[]) get(canvas, "saveSlots"));
   }

   @Test
   public void test2LoadingAnEmptySlotDoesNothing() throws Exception {
      // Relies on test1 leaving the load screen open with the cursor on the empty slot 0.
      assertEquals(0, get(canvas, "cursor"));
      press(SELECT);
      assertEquals(10, state());
   }

   @Test
   public void test3SaveFromThePreludeLoadsThePrelude() throws Exception {
      // DOWN moves to slot 1, which test1 filled, and state 5 is the battle.
      press(DOWN, SELECT);
      waitState(5);
      assertEquals(0, get(campaign(), "turn"));
      assertEquals(0, get(campaign(), "state"));
      assertEquals("the Prelude deploys the campaign anew", 6, get(campaign(), "unitCount"));
   }

   @Test
   public void test4SaveDuringTheBattleRestoresIt() throws Exception {
      // Leaves the Prelude and plays a move with the keys; the check below expects units[12][0] to
      // equal 1 afterwards.
      press(SELECT);
      frames(25);
      press(SELECT, DOWN, SELECT, DOWN);
      frames(2);
      // The array writes and the snapshot happen only while paused, so no game frame runs in the
      // middle of them.
      pause(true);
      ((int[]) get(campaign(), "granaryStock"))[0] = 2;
      ((int[]) get(campaign(), "rations"))[1] = 7;
      int[][] units = (int[][]) get(campaign(), "units");
      // units is indexed by field and then by unit, and each row is cloned, so the later writes to
      // units do not reach the snapshot.
      int[][] saved = new int[units.length][];
      for (int field = 0; field < units.length; field++) {
         saved[field] = units[field].clone();
      }
      pause(false);
      assertEquals("moved and rested", 1, units[12][0]);
      save(0);
      pause(true);
      // Changes two values after saving; the loop below passes only if loading puts the saved
      // values back.
      units[4][0] = 5;
      units[2][4] = 0;
      pause(false);
      loadScreen();
      // Slot 0 now holds 0 and 1, and slot 1 still holds the Prelude's 0 and 0.
      assertArrayEquals(new int[]{0, 1, 0, 0}, (int[]) get(canvas, "saveSlots"));
      press(SELECT);
      waitState(5);
      assertEquals(1, get(campaign(), "turn"));
      assertEquals("the player's turn", 1, get(campaign(), "state"));
      assertEquals(6, get(campaign(), "unitCount"));
      for (int field = 0; field < units.length; field++) {
         // Only the first six units are compared, which matches the unitCount of 6.
         for (int unit = 0; unit < 6; unit++) {
            assertEquals("field " + field + " of unit " + unit, saved[field][unit], units[field][unit]);
         }
      }
      assertEquals(2, ((int[]) get(campaign(), "granaryStock"))[0]);
      assertEquals(7, ((int[]) get(campaign(), "rations"))[1]);
   }

   @Test
   public void test5HelpFromTheBattleReturnsToItsMenu() throws Exception {
      // Opens help, which is state 3. SOFT_RIGHT then returns to state 5 with the campaign menu
      // still open, and a second SOFT_RIGHT closes the menu to state 1.
      menu(2);
      waitState(3);
      press(SOFT_RIGHT);
      waitState(5);
      assertEquals(19, get(campaign(), "state"));
      assertEquals(0, call(campaign(), "update"));
      press(SOFT_RIGHT);
      assertEquals(1, get(campaign(), "state"));
   }

   @Test
   public void test6MusicSwitchesFromTheBattle() throws Exception {
      Class<?> mainCanvas = gameClass("MainCanvas");
      // soundEnabled is static, so it is read from the class, and the test only requires that menu
      // item 3 flips it.
      boolean before = (Boolean) get(mainCanvas, "soundEnabled");
      menu(3);
      assertEquals(!before, get(mainCanvas, "soundEnabled"));
      press(SOFT_RIGHT);
   }

   @Test
   public void test7QuitGoesToTheMainMenu() throws Exception {
      menu(4);
      waitState(2);
      // Quitting leaves the main menu with index 4 selected, the entry that loadScreen selects.
      assertEquals(4, get(canvas, "menuIndex"));
   }
}
