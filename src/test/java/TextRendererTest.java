/*
 * Tests the game's TextRenderer through reflection, using the emulator's font. wrapText splits
 * text into rows as byte arrays, which the tests turn into Strings to compare. drawText takes a
 * colour state and returns the state that follows, so a caller can pass it into the next row. The
 * renderer class is looked up once after the game starts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Wrapping by pixel width and the markup, in the handset's font inside the emulator.
 */
public class TextRendererTest extends Handset {
   private static Class<?> renderer;

   @BeforeClass
   public static void startGame() throws Exception {
      start();
      renderer = gameClass("TextRenderer");
   }

   private static String[] wrap(String text, int width) throws Exception {
      // Each row comes back as a byte array, and new String decodes it with the platform's default
      // charset.
      byte[][] rows = (byte[][]) call(renderer, "wrapText", 0, text, width);
      String[] strings = new String[rows.length];
      for (int row = 0; row < rows.length; row++) {
         strings[row] = new String(rows[row]);
      }
      return strings;
   }

   @Test
   public void creditsWrapToTheTwelveLinesOfCreditLineCounts() throws Exception {
      String credits = ((String[]) get(canvas, "texts"))[14];
      // At a width of 240 the credits text wraps to exactly 12 rows, and the markup characters
      // stay in the rows.
      String[] rows = wrap(credits, 240);
      assertEquals(12, rows.length);
      assertEquals("#PLANNING: *Rowan", rows[0]);
      assertEquals("*www.games.example", rows[11]);
   }

   @Test
   public void rowsStayWithinTheWidthAndKeepEveryWord() throws Exception {
      Font font = (Font) get(gameClass("MainCanvas"), "font");
      String story = ((String[]) get(canvas, "stories"))[1];
      String[] rows = wrap(story, 120);
      StringBuffer joined = new StringBuffer();
      for (String row : rows) {
         // Each row is measured with the game's own font and must be at most 120 pixels wide.
         assertTrue(row, font.stringWidth(row) <= 120);
         joined.append(joined.length() == 0 ? "" : " ").append(row);
      }
      // Joining the rows with single spaces must give back the story without its first character,
      // so wrapping drops that character and no words.
      assertEquals(story.substring(1).trim(), joined.toString());
   }

   @Test
   public void markupBreaksRowsAndTakesNoWidth() throws Exception {
      assertArrayEquals("$ on an empty row starts none", new String[]{"one", "two"}, wrap("$one $two", 240));
      assertArrayEquals("& ends the row, the $ after it adds none", new String[]{"one", "two"}, wrap("one &$two", 240));
      assertArrayEquals("& alone ends the row", new String[]{"Key:", "Menu"}, wrap("Key: &Menu", 240));
      Font font = (Font) get(gameClass("MainCanvas"), "font");
      String word = "WWWWWW";
      // The width fits exactly two words and one space, so the marked row below still fits only
      // because the marks are not measured, and one extra W pushes a word onto a second row.
      int width = font.stringWidth(word + " " + word);
      assertArrayEquals("colour marks are not measured", new String[]{"^" + word + " *" + word}, wrap("^" + word + " *" + word, width));
      assertEquals("a word past the width goes to the next row", 2, wrap(word + " " + word + "W", width).length);
   }

   @Test
   public void drawTextCarriesTheColourStateAndDimsMarkupToTheCallersColour() throws Exception {
      Graphics graphics = Image.createImage(240, 20).getGraphics();
      graphics.setColor(0xffffff);
      assertEquals("'*' leaves state 3", 3, call(renderer, "drawText", graphics, 0, "^A #B *C".getBytes(), 0, 0, 20));
      // A row with no marks returns the state it was given, and state 2 leaves the colour set to
      // 0x99ccff.
      assertEquals("a row without marks keeps the state", 2, call(renderer, "drawText", graphics, 2, "plain".getBytes(), 120, 0, 17));
      assertEquals(0x99ccff, graphics.getColor());
      graphics.setColor(0x333333);
      call(renderer, "drawText", graphics, 0, "#fading".getBytes(), 0, 0, 20);
      // The colour that markup sets depends on the caller's colour instead of replacing it.
      assertEquals("a fade set on the Graphics applies to markup", 0x1e2833, graphics.getColor());
      graphics.setColor(0x123456);
      // In state 0, a row with no marks never changes the caller's colour.
      call(renderer, "drawText", graphics, 0, "state 0 keeps the colour".getBytes(), 0, 0, 20);
      assertEquals(0x123456, graphics.getColor());
   }

   @Test
   public void labelStylesSetTheirOwnColours() throws Exception {
      Graphics graphics = Image.createImage(240, 20).getGraphics();
      int[] colours = new int[3];
      for (int style = 0; style < 3; style++) {
         // The colour is reset to black before each style, so each reading shows only the colour
         // that style set.
         graphics.setColor(0);
         call(renderer, "drawLabel", graphics, style, "YES", 4, 18, 36);
         colours[style] = graphics.getColor();
      }
      assertEquals(0xffffff, colours[0]);
      assertTrue(colours[1] != colours[0] && colours[2] != colours[1] && colours[2] != colours[0]);
   }
}
