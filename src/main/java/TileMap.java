/*
 * Loads every level's two-layer tile grid from one resource, then draws a 240 by 300 pixel view of
 * the current level through an off-screen buffer that wraps like a ring on both axes. loadLevel
 * must run first, since it fills the header fields and cells that the camera, scrolling, drawing
 * and terrain queries all read. setCamera, setCell and release mark the buffer dirty, so the next
 * render redraws it whole. scroll only moves the camera, and render then redraws just the newly
 * exposed column and row. getTypeMap and getTypeAt turn tile indexes into terrain codes through
 * terrainTypes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   /**
    * Current level's cells in row-major order, two bytes per cell: the ground layer first, then
    * the overlay.
    */
   private byte[] cells;
   private byte[][] data;
   private byte mapSurface;
   /**
    * Five bytes per level: surface index, columns, rows, tile width and tile height.
    */
   private byte[] mapHeaders;
   private int mapCols;
   private int mapRows;
   private int tileWidth;
   private int tileHeight;
   private int cameraX;
   private int cameraY;
   private Image[] surfaces;
   private Image buffer;
   private Graphics bufGraphics;
   private int bufWidth;
   private int bufHeight;
   private int bufCols;
   /**
    * Map column held at the buffer's ring origin, which sits at pixel bufOffsetX inside the
    * buffer; bufTileY and bufOffsetY do the same for rows.
    */
   private int bufTileX;
   /**
    * When set, the next render redraws the whole buffer from the camera position instead of
    * patching one column or row.
    */
   private boolean dirty;
   private int bufTileY;
   private int bufRows;
   private int bufOffsetX;
   private int bufOffsetY;
   // Terrain type per tile index: rows 0 and 1 for the ground surfaces, row 2 for the overlay layer
   private final int[][] terrainTypes = new int[][]{{1, 1, 1, 1, 1, 1, 8, 1, 1, 1, 8, 8, 8, 5, 8, 1, 6, 1, 6, 8, 5, 1, 6, 5, 8, 5, 8, 5, 6, 1, 6, 1, 6, 5, 5}, {1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 1, 1, 8, 6, 1, 6, 1, 6, 5, 8, 8}, {
   8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 2, 8, 8, 8, 8, 3, 3, 3, 7, 8, 7, 3, 4, 4, 4, 7, 7, 7, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}};

   private void loadMap() {
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/m.dat"));
         short n = MainCanvas.readCompactShort(input);
         // The count is followed by a table of n + 1 two-byte entries that this loader skips.
         input.skip((n + 1) * 2);
         this.data = new byte[n][];
         this.mapHeaders = new byte[n * 5];

         for(int i = 0; i < n; ++i) {
            // Each level lists two image names. The last one that matches a known sheet sets the
            // ground surface index, and an unmatched name leaves it unchanged.
            for(int j = 0; j < 2; ++j) {
               String s = input.readUTF();
               if (s.equals("/surface1.png")) {
                  this.mapHeaders[i * 5 + 0] = 0;
               } else if (s.equals("/surface2.png")) {
                  this.mapHeaders[i * 5 + 0] = 1;
               }
            }

            this.mapHeaders[i * 5 + 1] = (byte)MainCanvas.readUnsignedShort(input);
            this.mapHeaders[i * 5 + 2] = (byte)MainCanvas.readUnsignedShort(input);
            this.mapHeaders[i * 5 + 3] = (byte)MainCanvas.readUnsignedByte(input);
            this.mapHeaders[i * 5 + 4] = (byte)MainCanvas.readUnsignedByte(input);
            // Two bytes per cell, one for each layer; a 20 by 15 map reads 600 bytes.
            this.data[i] = new byte[this.mapHeaders[i * 5 + 1] * this.mapHeaders[i * 5 + 2] * 2];
            input.readFully(this.data[i]);
         }

         input.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("loadmapError");
      }
   }

   public final void loadLevel(int level) {
      // The maps and the three sheets load only once; later calls just switch the level fields.
      // Sheet 2 holds the overlay tiles for every level.
      if (this.data == null) {
         this.loadMap();
         this.surfaces = new Image[3];
         this.surfaces[0] = MainCanvas.loadImage(36);
         this.surfaces[1] = MainCanvas.loadImage(37);
         this.surfaces[2] = MainCanvas.loadImage(38);
      }

      this.mapSurface = this.mapHeaders[level * 5];
      this.mapCols = this.mapHeaders[level * 5 + 1];
      this.mapRows = this.mapHeaders[level * 5 + 2];
      this.tileWidth = this.mapHeaders[level * 5 + 3];
      this.tileHeight = this.mapHeaders[level * 5 + 4];
      // cells is the same array as the loaded level data, so changes made by setCell are still
      // there if this level is loaded again.
      this.cells = this.data[level];
   }

   private void allocBuffer() {
      // The buffer covers the 240 by 300 view plus one tile, or two when the view is not a whole
      // number of tiles, capped at the map size. With 16-pixel tiles, 240 / 16 = 15 exactly gives
      // 16 columns, while 300 % 16 = 12 gives 18 + 2 = 20 rows.
      int extraX = 240 % this.tileWidth;
      int extraY = 300 % this.tileHeight;
      int tilesX = 240 / this.tileWidth;
      int tilesY = 300 / this.tileHeight;
      this.bufCols = Math.min(tilesX + (extraX == 0 ? 1 : 2), this.mapCols);
      this.bufRows = Math.min(tilesY + (extraY == 0 ? 1 : 2), this.mapRows);
      this.bufWidth = this.bufCols * this.tileWidth;
      this.bufHeight = this.bufRows * this.tileHeight;
      this.buffer = Image.createImage(this.bufWidth, this.bufHeight);
      this.bufGraphics = this.buffer.getGraphics();
   }

   public final void release() {
      // loadLevel must run again before render, because drawTiles reads cells. The buffer is
      // recreated on the next render because dirty is set.
      this.cells = null;
      this.buffer = null;
      this.dirty = true;
      this.bufGraphics = null;
   }

   public final void setCamera(int worldX, int worldY) {
      // Centres the view on the point and clamps its left edge to the range 0 to map width − 240.
      // With 40 columns of 16 pixels, worldX 600 gives 480, which is clamped to 400.
      this.cameraX = Math.min(Math.max(worldX - 240 / 2, 0), this.mapCols * this.tileWidth - 240);
      this.cameraY = Math.min(Math.max(worldY - 300 / 2, 0), this.mapRows * this.tileHeight - 300);
      this.dirty = true;
   }

   private int speed;

   public final void setSpeed(int value) {
      this.speed = value;
   }

   private int direction;

   public final void setDirection(int value) {
      this.direction = value;
   }

   /**
    * Directions 1 to 4 move up, down, left and right; 5 to 8 move up-left, up-right, down-left and
    * down-right. Each axis moves by speed but stops at the map edge, so cameraY 3 with speed 8
    * moves up only 3. dirty is not set, so render patches the buffer incrementally.
    */
   public final void scroll() {
      int i;
      switch(this.direction) {
      case 1:
         if (this.cameraY <= 0) {
            return;
         }

         i = Math.min(this.speed, this.cameraY);
         this.cameraY -= i;
         return;
      case 2:
         if (this.cameraY >= this.mapRows * this.tileHeight - 300) {
            return;
         }

         i = Math.min(this.speed, this.mapRows * this.tileHeight - 300 - this.cameraY);
         this.cameraY += i;
         return;
      case 3:
         if (this.cameraX <= 0) {
            return;
         }

         i = Math.min(this.speed, this.cameraX);
         this.cameraX -= i;
         return;
      case 4:
         if (this.cameraX >= this.mapCols * this.tileWidth - 240) {
            return;
         }

         i = Math.min(this.speed, this.mapCols * this.tileWidth - 240 - this.cameraX);
         this.cameraX += i;
         return;
      case 5:
         if (this.cameraY > 0) {
            i = Math.min(this.speed, this.cameraY);
            this.cameraY -= i;
         }

         if (this.cameraX > 0) {
            i = Math.min(this.speed, this.cameraX);
            this.cameraX -= i;
         }

         return;
      case 6:
         if (this.cameraY > 0) {
            i = Math.min(this.speed, this.cameraY);
            this.cameraY -= i;
         }

         if (this.cameraX < this.mapCols * this.tileWidth - 240) {
            i = Math.min(this.speed, this.mapCols * this.tileWidth - 240 - this.cameraX);
            this.cameraX += i;
         }

         return;
      case 7:
         if (this.cameraY < this.mapRows * this.tileHeight - 300) {
            i = Math.min(this.speed, this.mapRows * this.tileHeight - 300 - this.cameraY);
            this.cameraY += i;
         }

         if (this.cameraX > 0) {
            i = Math.min(this.speed, this.cameraX);
            this.cameraX -= i;
         }

         return;
      case 8:
         if (this.cameraY < this.mapRows * this.tileHeight - 300) {
            i = Math.min(this.speed, this.mapRows * this.tileHeight - 300 - this.cameraY);
            this.cameraY += i;
         }

         if (this.cameraX < this.mapCols * this.tileWidth - 240) {
            i = Math.min(this.speed, this.mapCols * this.tileWidth - 240 - this.cameraX);
            this.cameraX += i;
         }
      default:
      }
   }

   public final void render(Graphics frame) {
      if (this.dirty) {
         if (this.buffer == null) {
            this.allocBuffer();
         }

         // A full redraw restarts the ring at offset 0, with the camera's top-left tile at the
         // buffer's origin.
         this.bufTileX = this.cameraX / this.tileWidth;
         this.bufTileY = this.cameraY / this.tileHeight;
         this.bufOffsetX = 0;
         this.bufOffsetY = 0;
         this.drawTiles(this.bufTileX, this.bufTileY, this.bufCols, this.bufRows);
         this.dirty = false;
      } else {
         // The buffer wraps around; only the newly exposed column or row is redrawn
         if (this.bufTileX * this.tileWidth > this.cameraX) {
            // Moving left: the origin steps back one tile first, so drawTiles writes the new
            // column into the slot just before the old origin.
            --this.bufTileX;
            this.bufOffsetX = (this.bufOffsetX - this.tileWidth + this.bufWidth) % this.bufWidth;
            this.drawTiles(this.bufTileX, this.bufTileY, 1, this.bufRows);
         } else if ((this.bufTileX + this.bufCols) * this.tileWidth < this.cameraX + 240) {
            // Moving right: because bufCols columns wrap back to the current origin, the new
            // column goes into the slot the leftmost column held, so it is drawn before the origin
            // advances. At most one column and one row are caught up per call.
            this.drawTiles(this.bufTileX + this.bufCols, this.bufTileY, 1, this.bufRows);
            ++this.bufTileX;
            this.bufOffsetX = (this.bufOffsetX + this.tileWidth) % this.bufWidth;
         }

         // Rows follow the same order rules and use the bufTileX that was just updated.
         if (this.bufTileY * this.tileHeight > this.cameraY) {
            --this.bufTileY;
            this.bufOffsetY = (this.bufOffsetY - this.tileHeight + this.bufHeight) % this.bufHeight;
            this.drawTiles(this.bufTileX, this.bufTileY, this.bufCols, 1);
         } else if ((this.bufTileY + this.bufRows) * this.tileHeight < this.cameraY + 300) {
            this.drawTiles(this.bufTileX, this.bufTileY + this.bufRows, this.bufCols, 1);
            ++this.bufTileY;
            this.bufOffsetY = (this.bufOffsetY + this.tileHeight) % this.bufHeight;
         }
      }

      // srcX and srcY are where the camera's top-left corner falls in the buffer. dstX is how much
      // of the view fits before the buffer wraps: with bufWidth 256 and srcX 200, dstX is 56, so
      // buffer x 0 appears at screen x 56 in the right strip.
      int srcX = this.cameraX - this.bufTileX * this.tileWidth + this.bufOffsetX;
      int srcY = this.cameraY - this.bufTileY * this.tileHeight + this.bufOffsetY;
      int dstX = Math.min(this.bufWidth - srcX, 240);
      int dstY = Math.min(this.bufHeight - srcY, 300);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT. Up to four clipped draws stitch the wrapped
      // quadrants together.
      frame.setClip(0, 0, dstX, dstY);
      frame.drawImage(this.buffer, -srcX, -srcY, 20);
      // The bottom-right quadrant exists only when both axes wrap, and it shows the buffer's
      // top-left corner.
      if (dstX < 240 && dstY < 300) {
         frame.setClip(dstX, dstY, 240 - dstX, 300 - dstY);
         frame.drawImage(this.buffer, dstX, dstY, 20);
      }

      if (dstX < 240) {
         frame.setClip(dstX, 0, 240 - dstX, dstY);
         frame.drawImage(this.buffer, dstX, -srcY, 20);
      }

      if (dstY < 300) {
         frame.setClip(0, dstY, dstX, 300 - dstY);
         frame.drawImage(this.buffer, -srcX, dstY, 20);
      }

   }

   private void drawTiles(int tileX, int tileY, int tilesX, int tilesY) {
      // lastCol counts the cells skipped between the end of one drawn row and the start of the
      // next. tileBase is a byte index, with two bytes per cell.
      int lastCol = this.mapCols - tilesX;
      int tileBase = (tileY * this.mapCols + tileX) * 2;
      int screenY = this.bufOffsetY;

      for(int row = 0; row < tilesY; ++row) {
         int screenX = this.bufOffsetX;

         for(int col = 0; col < tilesX; ++col) {
            // Drawing stops once the index passes the end of the level's cells.
            if (tileBase > this.cells.length - 1) {
               return;
            }

            for(int layer = 0; layer < 2; ++layer) {
               int tile = this.cells[tileBase++] & 255;
               // The low six bits are the tile index, and 63 means the layer is empty. The top two
               // bits go to MainCanvas.flagsToIndex as draw flags.
               if ((tile & 63) != 63) {
                  int flags = MainCanvas.flagsToIndex((tile & 128) != 0, (tile & 64) != 0);
                  int idx = tile & 63;
                  // Tile indexes run row by row across the sheet. A 128-pixel-wide sheet with
                  // 16-pixel tiles has 8 per row, so index 13 comes from 80, 16.
                  int srcX = idx % (this.surfaces[layer == 0 ? this.mapSurface : 2].getWidth() / this.tileWidth) * this.tileWidth;
                  int srcY = idx / (this.surfaces[layer == 0 ? this.mapSurface : 2].getWidth() / this.tileWidth) * this.tileHeight;
                  // Ground tiles come from the level's surface sheet, and overlay tiles always
                  // come from sheet 2.
                  if (layer == 0) {
                     MainCanvas.drawImageRegionUnanchored(this.bufGraphics, this.surfaces[this.mapSurface], srcX, srcY, this.tileWidth, this.tileHeight, flags, screenX, screenY);
                  } else {
                     MainCanvas.drawImageRegion(this.bufGraphics, this.surfaces[2], srcX, srcY, this.tileWidth, this.tileHeight, flags, screenX, screenY);
                  }
               }
            }

            // Positions wrap within the buffer, so a strip that starts near the right edge
            // continues at x 0.
            screenX = (screenX + this.tileWidth) % this.bufWidth;
         }

         screenY = (screenY + this.tileHeight) % this.bufHeight;
         tileBase += lastCol * 2;
      }

   }

   public final int getCols() {
      return this.mapCols;
   }

   public final int getRows() {
      return this.mapRows;
   }

   public final int getTileWidth() {
      return this.tileWidth;
   }

   public final int getTileHeight() {
      return this.tileHeight;
   }

   public final int getCameraX() {
      return this.cameraX;
   }

   public final int getCameraY() {
      return this.cameraY;
   }

   public final byte[] getTypeMap() {
      // Builds one byte per cell. The overlay's terrain type replaces the ground's when the
      // overlay isn't empty, and the type is shifted into the upper bits, so type 1 becomes 32.
      byte[] map = new byte[this.mapCols * this.mapRows];
      int type = 0;

      for(int i = 0; i < this.cells.length; i += 2) {
         for(int j = 0; j < 2; ++j) {
            int cell = this.cells[i + j] & 63;
            if (cell != 63) {
               type = this.terrainTypes[j == 0 ? this.mapSurface : 2][cell];
            }
         }

         map[i / 2] = (byte)(type << 5);
      }

      return map;
   }

   public final byte getTypeAt(int x, int y) {
      // Reads only the ground layer. x and y are tile coordinates.
      int cell = this.cells[(y * this.mapCols + x) * 2] & 63;
      int type = terrainTypes[this.mapSurface][cell];
      return (byte)(type << 5);
   }

   public final int getDirection() {
      return this.direction;
   }

   public final void setCell(int x, int y, byte value, int layer) {
      // value is stored raw, so its top two bits become the draw flags and 63 in its low six bits
      // empties the layer. dirty forces a full redraw on the next render.
      this.cells[(y * this.mapCols + x) * 2 + layer] = value;
      this.dirty = true;
   }

   public final void drawPreview(Graphics g, int x, int y) {
      // Draws a fixed tile-sized region of the overlay sheet with flags 0 directly to g, bypassing
      // the buffer.
      MainCanvas.drawImageRegion(g, this.surfaces[2], 24, 96, this.tileWidth, this.tileHeight, 0, x, y);
   }
}
