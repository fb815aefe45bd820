/*
 * Drives the main menu and every screen it opens by pressing keys and reading MainCanvas fields,
 * all on the single emulator Handset starts. Name order matters: test1 expects the splash, which
 * only the first test in the JVM sees. Each later test starts again from the menu through toMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens around the game, played with the handset's keys. Exit runs last: it ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest extends Handset {

   @Test
   public void test1SplashThenSoundPromptYes() throws Exception {
      start();
      assertEquals(0, state());
      waitState(1);
      press(SOFT_LEFT);
      waitState(2);
      assertEquals(Boolean.TRUE, get(gameClass("MainCanvas"), "soundEnabled"));
      assertEquals("/0.mid", get(gameClass("MainCanvas"), "musicPath"));
   }

   @Test
   public void test2MainMenuCyclesSixItems() throws Exception {
      toMenu();
      set(canvas, "menuIndex", 5);
      // RIGHT lowers menuIndex and LEFT raises it, both wrapping over 0 to 5: from 4, LEFT twice
      // goes to 5 and then to 0.
      press(RIGHT);
      assertEquals(4, get(canvas, "menuIndex"));
      press(LEFT, LEFT);
      assertEquals("left wraps from new game to exit", 0, get(canvas, "menuIndex"));
      press(RIGHT);
      assertEquals("right wraps from exit to new game", 5, get(canvas, "menuIndex"));
      // From 5, three RIGHTs reach item 2.
      press(RIGHT, RIGHT, RIGHT);
      press(SELECT);
      assertEquals("item 2 is help", 3, state());
      press(SOFT_RIGHT);
      waitState(2);
   }

   @Test
   public void test3HelpPagesAndPaging() throws Exception {
      toMenu();
      set(canvas, "menuIndex", 2);
      press(SELECT);
      assertEquals(3, state());
      press(SELECT);
      assertEquals("BASIC OPERATION", 1, get(canvas, "helpPage"));
      press(DOWN);
      // DOWN moves the cursor one page of 18 lines; this topic has two pages, so another DOWN
      // stays at 18.
      assertEquals("the second page of basic operation", 18, get(canvas, "cursor"));
      press(DOWN);
      assertEquals("down on the last page stays", 18, get(canvas, "cursor"));
      press(SOFT_RIGHT);
      assertEquals(0, get(canvas, "helpPage"));
      press(DOWN, SELECT);
      assertEquals("the BATTLEFIELD HANDBOOK list", 3, get(canvas, "helpPage"));
      press(UP);
      assertEquals("up wraps to the last of five topics", 4, get(canvas, "menuIndex"));
      press(DOWN, SELECT);
      assertEquals("BATTLE EFFECTIVENESS", 4, get(canvas, "helpPage"));
      byte[][] lines = (byte[][]) get(canvas, "lines");
      // More than 36 and at most 54 lines means three pages, so two DOWNs reach 36.
      assertTrue("three pages of 18 lines, not " + lines.length, lines.length > 36 && lines.length <= 54);
      press(DOWN, DOWN);
      assertEquals("page 3 / 3", 36, get(canvas, "cursor"));
      press(UP);
      assertEquals(18, get(canvas, "cursor"));
      press(SOFT_RIGHT, SOFT_RIGHT);
      assertEquals(0, get(canvas, "helpPage"));
      press(SOFT_RIGHT);
      // Leaving help restores the menu item it was opened from.
      assertEquals(2, state());
      assertEquals(2, get(canvas, "menuIndex"));
   }

   @Test
   public void test4MusicToggles() throws Exception {
      toMenu();
      Class<?> mainCanvas = gameClass("MainCanvas");
      boolean before = (Boolean) get(mainCanvas, "soundEnabled");
      set(canvas, "menuIndex", 3);
      press(SELECT);
      assertEquals(8, state());
      press(SELECT);
      // Each SELECT flips the static soundEnabled.
      assertEquals(!before, get(mainCanvas, "soundEnabled"));
      press(SELECT);
      assertEquals(before, get(mainCanvas, "soundEnabled"));
      press(SOFT_RIGHT);
      assertEquals(2, state());
   }

   @Test
   public void test5CreditsWrapToTwelveLines() throws Exception {
      toMenu();
      set(canvas, "menuIndex", 1);
      press(SELECT);
      assertEquals(7, state());
      assertEquals("one line for each of creditLineCounts' 12", 12, ((byte[][]) get(canvas, "lines")).length);
      // Credits are still up after 1.2 s of frames, so they do not leave by themselves that soon.
      Thread.sleep(1200);
      assertEquals(7, state());
      press(SOFT_RIGHT);
      assertEquals(2, state());
   }

   @Test
   public void test6LoadScreenWithEmptySlots() throws Exception {
      toMenu();
      set(canvas, "menuIndex", 4);
      press(SELECT);
      assertEquals(10, state());
      int[] slots = (int[]) get(canvas, "saveSlots");
      // -1 marks an empty slot; with saves held in memory, every slot starts empty.
      assertEquals(-1, slots[0]);
      assertEquals(-1, slots[2]);
      press(DOWN);
      assertEquals(1, get(canvas, "cursor"));
      press(SELECT);
      assertEquals("an empty slot does not load", 10, state());
      press(SOFT_RIGHT);
      assertEquals(2, state());
   }

   @Test
   public void test7ExitEndsTheMidlet() throws Exception {
      toMenu();
      Object game = midlet;
      assertNotNull(game);
      set(canvas, "menuIndex", 0);
      press(SELECT);
      long end = System.currentTimeMillis() + 5000;
      // Waits up to 5 s for the emulator to drop this MIDlet.
      while (org.microemu.MIDletBridge.getCurrentMIDlet() == game && System.currentTimeMillis() < end) {
         Thread.sleep(50);
      }
      assertNotSame(game, org.microemu.MIDletBridge.getCurrentMIDlet());
      // running is a static of MainCanvas, read through the class.
      assertEquals(Boolean.FALSE, get(gameClass("MainCanvas"), "running"));
   }
}
