/*
 * Turns game text into rows of bytes and draws them with inline colour changes. wrapText measures
 * words without their colour marks, and drawText draws one row and hands the colour state on to
 * the next. drawString chains the two with no width limit, and drawLabel draws a plain string in
 * one of three fixed colours.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps and draws the game's text. Markup takes no width: '$' starts a new row unless the row is
 * still empty, '&' ends the row, and '^', '#' and '*' switch the colour of what follows. The
 * colour markup stays in the rows so drawText can apply it.
 */
public final class TextRenderer {
   // drawLabel's styles 0 plain white, 1 title and 2 highlighted.
   private static final int[] styleColors = new int[]{16777215, 16763904, 16737792};
   // Colour states 1 '^', 2 '#' and 3 '*'; state 0 keeps the Graphics' colour.
   private static final String colorMarks = "^#*";
   /**
    * Indexed by a mark's position in colorMarks, so state n draws in markColors[n - 1].
    */
   private static final int[] markColors = new int[]{16763904, 10079487, 16777215};

   /**
    * Splits text at spaces into rows whose visible characters are no wider than width pixels in
    * MainCanvas.font. A word wider than width gets a row of its own.
    */
   public static byte[][] wrapText(int font, String text, int width) {
      Vector rows = new Vector();
      StringBuffer row = new StringBuffer();
      StringBuffer word = new StringBuffer();
      int rowWidth = 0;

      // Runs one past the end and reads a space there, so the last word and the last row go
      // through the same flushing code.
      for(int pos = 0; pos <= text.length(); ++pos) {
         char c = pos < text.length() ? text.charAt(pos) : ' ';
         if (c != ' ' && c != '$' && c != '&') {
            word.append(c);
            continue;
         }

         if (word.length() > 0) {
            int wordWidth = visibleWidth(MainCanvas.font, word.toString());
            int space = rowWidth > 0 ? MainCanvas.font.charWidth(' ') : 0;
            // Only a row that already holds text is closed, so an over-wide word still gets
            // placed, and the new row starts without a space. With 6 px characters and width 50,
            // "ab cd" measures 12 + 6 + 12 = 30 and stays one row.
            if (rowWidth > 0 && rowWidth + space + wordWidth > width) {
               rows.addElement(row.toString().getBytes());
               row.setLength(0);
               rowWidth = 0;
               space = 0;
            }

            if (space > 0) {
               row.append(' ');
            }

            row.append(word.toString());
            rowWidth += space + wordWidth;
            word.setLength(0);
         }

         // '&' always ends the row, even an empty one, so "a&&b" gives "a", "" and "b"; '$' and
         // the end close only a row with text.
         if (c == '&' || c == '$' && row.length() > 0 || pos == text.length() && row.length() > 0) {
            rows.addElement(row.toString().getBytes());
            row.setLength(0);
            rowWidth = 0;
         }
      }

      byte[][] result = new byte[rows.size()][];
      rows.copyInto(result);
      return result;
   }

   private static int visibleWidth(Font font, String text) {
      int width = 0;

      for(int pos = 0; pos < text.length(); ++pos) {
         if (colorMarks.indexOf(text.charAt(pos)) == -1) {
            width += font.charWidth(text.charAt(pos));
         }
      }

      return width;
   }

   /**
    * Draws one wrapped row at the anchor, starting in colour state `state`, and returns the state
    * at the row's end for the next row. Markup colours are dimmed to the brightness of the colour
    * the caller set, so a fade set on the Graphics applies to them too.
    */
   public static int drawText(Graphics graphics, int state, byte[] row, int x, int y, int anchor) {
      int color = graphics.getColor();
      // The brightest channel of the caller's colour is read before any change, and it sets the
      // level that markup colours are dimmed to.
      int level = Math.max(color >> 16 & 255, Math.max(color >> 8 & 255, color & 255));
      String text = new String(row);
      int width = visibleWidth(graphics.getFont(), text);
      // Runs are drawn left to right, so centring and right alignment are done here from the
      // visible width, and only the vertical anchor is passed on.
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= width / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }

      int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
      anchor = Graphics.LEFT | (vertical == 0 ? Graphics.TOP : vertical);
      if (state != 0) {
         graphics.setColor(dim(markColors[state - 1], level));
      }

      int start = 0;

      for(int pos = 0; pos <= text.length(); ++pos) {
         // a run ends at each colour mark and at the row's end
         int mark = pos < text.length() ? colorMarks.indexOf(text.charAt(pos)) : 0;
         // Past the end the mark is 0, not -1, so the last run is drawn; the state changes only
         // for real marks.
         if (mark != -1) {
            if (pos > start) {
               graphics.drawSubstring(text, start, pos - start, x, y, anchor);
               x += graphics.getFont().substringWidth(text, start, pos - start);
            }

            start = pos + 1;
            if (pos < text.length()) {
               state = mark + 1;
               graphics.setColor(dim(markColors[mark], level));
            }
         }
      }

      return state;
   }

   private static int dim(int color, int level) {
      // Scales each channel by level / 255, truncating: level 128 turns a channel of 255 into 128,
      // and level 255 keeps the colour.
      return (color >> 16 & 255) * level / 255 << 16 | (color >> 8 & 255) * level / 255 << 8 | (color & 255) * level / 255;
   }

   /**
    * Draws one plain row in style 0 plain white, 1 title colour or 2 highlighted.
    */
   public static void drawLabel(Graphics graphics, int style, String text, int x, int y, int anchor) {
      graphics.setColor(styleColors[style]);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Like drawLabel, but the text may hold markup and '$' row breaks. Rows stack 13 px apart and
    * the anchor places the whole block.
    */
   public static void drawString(Graphics graphics, int style, String text, int x, int y, int anchor) {
      byte[][] rows = wrapText(0, text, Integer.MAX_VALUE);
      graphics.setColor(styleColors[style]);
      if ((anchor & Graphics.BOTTOM) != 0) {
         // Moves the block up so its last row sits on y: three rows at y = 100 draw at 74, 87 and
         // 100.
         y -= (rows.length - 1) * 13;
      }

      int state = 0;

      for(int row = 0; row < rows.length; ++row) {
         state = drawText(graphics, state, rows[row], x, y + row * 13, anchor);
      }

   }
}
