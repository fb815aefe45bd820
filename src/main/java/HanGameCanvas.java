/*
 * Runs the front end of an MIDP game as one full-screen canvas. A thread executing run ticks every
 * 50 ms, and each tick applies the single pending key action, advances the current screen's timed
 * logic, then repaints and waits for the paint to finish. Screens are short numbers switched only
 * through setScreen, which records the previous screen, zeroes the frame counter and loads that
 * screen's assets. paint, updateScreen and handleInput all switch on the same number, and in-game
 * screen 5 is passed on to CampaignScreen. Static helpers draw framed panels from a shared tile
 * image, load images, resource bytes and length-prefixed tables, recolour an indexed PNG palette,
 * and run one looping MIDI player shared by every screen.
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
 * Key callbacks arrive on the event thread and only write pendingAction and keyRepeatCounter; the
 * run thread reads and clears them, so all screen changes happen on the run thread.
 */
public final class HanGameCanvas extends Canvas implements Runnable {
    /**
     * Used only as an object whose getClass() supplies getResourceAsStream for loading bytes and
     * music.
     */
    private static String resourceAnchor = "   ";
    /**
     * Every dispatcher switches on this value; change it only through setScreen so that frame and
     * per-screen assets are reset together.
     */
    private short currentScreen;
    /**
     * Written by setScreen and read when the main menu is entered, to decide whether the menu
     * music must be reloaded.
     */
    private short previousScreen;
    private Image splashLogo;
    private Image background;
    private Image uiOverlay;
    /**
     * keyReleased sets this to 2 and run counts it down once per tick, clearing pendingAction when
     * it reaches zero, so an action left pending by the campaign lasts two ticks past release.
     */
    private byte keyRepeatCounter;
    private Image battleScene;
    /**
     * Sprite sheet behind every panel, edge, corner and tile draw; it is loaded at frame 44 of the
     * splash, so none of those helpers may run earlier.
     */
    private static Image uiTiles;
    /**
     * Chooses what loading screen 4 does: 0 starts at level 0, 1 restores the selected save slot,
     * 2 moves on to the next campaign.
     */
    private int menuMode;
    /**
     * Two ints per save slot, first the level and then the turn; a level of -1 means the slot is
     * empty, which is the value it holds from the splash until loadRecords finds records.
     */
    private int[] saveSlots;
    private static byte battleState;
    /**
     * Paired by index with targetColors: fixPalettePng replaces any palette entry equal to
     * sourceColors[i] with targetColors[i].
     */
    private static final int[] sourceColors = {4182, 10095, 21658, 815793, 4041949, 10083839};
    private static final int[] targetColors = {5636096, 7274496, 10092544, 11602956, 14499133, 10083839};
    /**
     * Pairs of x, y points for the intro graph; paint scales both by 3 px, so the last x of 28
     * makes the curve 84 px wide.
     */
    private static final byte[] preintroCurve = {7, 0, 8, 1, 9, 0, 11, 0, 12, -1, 13, 10, 14, -3, 15, 0, 17, 0, 19, 2, 21, 0, 28, 0};
    /**
     * Rows of the wrapped credits text shown on each of the eight credits pages, in order; page p
     * starts at the sum of the counts before it.
     */
    private static final byte[] creditLineCounts = {1, 1, 3, 1, 3, 1, 1, 1};
    /**
     * Help page p shows strings[p] as its title and strings[p + 1] as its body; handbook titles
     * and bodies alternate from index 4 to 13, followed by the credits and the ON and OFF labels.
     */
    private String[] strings;
    private int menuPage;
    private String[] storyTexts;
    public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Wrapped glyph rows for whichever screen currently shows text; setScreen and handleInput
     * replace it, and it is set to null when a story screen ends.
     */
    private byte[][] lines;
    /**
     * The run loop stops when this turns false; stopGame is the only place shown that clears it.
     */
    private static boolean running = true;
    private boolean paused;
    /**
     * Two uses: the first visible row of a help text page, and the save slot (0 or 1) on screen
     * 10, which loading screen 4 then reads.
     */
    private int selected;
    /**
     * Highlighted entry: 0 to 5 in the main menu, 0 or 1 on the help root and 0 to 4 on the
     * handbook list.
     */
    private int cursor;
    /**
     * Rows per help text page; set to 11, which is exactly how many 13 px rows drawTextRows fits
     * in its 146 px span.
     */
    private short pageSize;
    private static boolean musicOn;
    private CampaignScreen campaign;
    private boolean helpFromCampaign;
    /**
     * Ticks since the last setScreen; every timed step, fade and scroll is measured in these 50 ms
     * ticks.
     */
    private long frame;
    /**
     * Zero until initCrcTable has filled crcTable; crc32 builds the table on its first call.
     */
    private static int crcState;
    private static long[] crcTable;
    /**
     * Action code from keyToAction, or -1 for none; handleInput consumes it and most screens clear
     * it, so one press acts once.
     */
    private int pendingAction;
    public static Player musicPlayer;
    /**
     * Resource that startMusic opens; set it before closing and restarting the player, because an
     * existing player is never reloaded.
     */
    public static String musicPath;

    public static byte getState() {
        // Returns battleState unchanged.
        return battleState;
    }

    /**
     * Draws rows of pre-wrapped glyphs from index start downward. Example with span 146 and
     * rowHeight 4: offsets run 0, 13, up to 130, and the next offset 143 fails because 143 + 9 is
     * not below 146, so eleven rows are drawn.
     */
    private static void drawTextRows(Graphics g, byte[][] glyphs, int x, int y, int span, int rowHeight, int start, int anchor) {
        int state = 0;
        // Rows are rowHeight + 9 px apart, and a row is drawn only if its 9 px fit inside span.
        // The value drawText returns for one row is passed into the next.
        for (int offset = 0; offset + 9 < span && start < glyphs.length; offset += rowHeight + 9) {
            state = TextRenderer.drawText(g, state, glyphs[start++], x, y + offset, anchor);
        }
    }

    /**
     * Opens or creates the record store "ki", where each save takes six records: slot 0 is records
     * 1 to 6 and slot 1 is records 7 to 12. A slot's level is the first byte of its first record
     * and its turn is the last byte of its sixth.
     */
    private void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("ki", true);
            int count = store.getNumRecords();
            byte[] data;
            // Any count other than 6 or 12 leaves saveSlots as it was, so the slots read as empty
            // until a full set of records exists.
            if (count == 6) {
                this.saveSlots[0] = store.getRecord(1)[0];
                data = store.getRecord(6);
                this.saveSlots[1] = data[data.length - 1];
            } else if (count == 12) {
                this.saveSlots[0] = store.getRecord(1)[0];
                data = store.getRecord(6);
                this.saveSlots[1] = data[data.length - 1];
                this.saveSlots[2] = store.getRecord(7)[0];
                data = store.getRecord(12);
                this.saveSlots[3] = data[data.length - 1];
            }
            store.closeRecordStore();
        } catch (RecordStoreException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Draws glyph rows 9 + spacing apart from y until a row would start at the screen bottom of
     * 204; the glyph state always starts at 0.
     */
    private static void drawScrollRows(Graphics g, byte[][] glyphs, int x, int y, int spacing, int start, int anchor) {
        g.setColor(0xFFFFFF);
        int delta = 0;
        // Whole rows scrolled above the top are skipped instead of drawn. Example with spacing 3
        // and y = -30: -30 / 12 is -2, so start moves on by 2, and y becomes -30 % 12 = -6.
        if (y < 0) {
            start -= y / (9 + spacing);
            y %= 9 + spacing;
        }
        while (y + delta < 204 && start < glyphs.length) {
            TextRenderer.drawText(g, 0, glyphs[start++], x, y + delta, anchor);
            delta += spacing + 9;
        }
    }

    /**
     * Forms a plus-shaped outline by drawing the text at one-pixel horizontal and vertical
     * offsets, without diagonals, then draws the fill on top at the exact position.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        for (int dx = -1; dx < 2; dx++) {
            g.drawString(text, x + dx, y, anchor);
        }
        for (int dy = -1; dy < 2; dy++) {
            g.drawString(text, x, y + dy, anchor);
        }
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Sets up the text tables, enters full-screen mode, loads the splash image 12 and enters
     * splash screen 0. cursor starts at 5 so the first main menu highlights the entry that starts
     * a new campaign.
     */
    public HanGameCanvas() {
        this.strings = new String[]{"HELP", "BASIC OPERATION", "$Left Soft Key: &Menu / Confirm $Right Soft Key: &Cancel $Number Key 0: &Information &$^CURSOR OPERATION $*Upper Navigation Key / Number Key 2: &Up $Lower Navigation Key / Number Key 8: &Down $Left Navigation Key / Number Key 4: &Left $Right Navigation Key / Number Key 6: &Right $Center Key / Number Key 5: &Select / confirm &$^COMBAT OPERATIONS MENU $*Upper Navigation Key / Number Key 2: &Attack $Left Navigation Key / Number Key 4: &Skill $Right Navigation Key / Number Key 6: &Property $Lower Navigation Key / Number Key 8: &Rest ", "BATTLEFIELD HANDBOOK", "BATTLE EFFECTIVENESS", "$^SOLDIERS' EFFECTIVENESS $*Reflect the offensive and defensive ability of your army. &$#FORCE: $*The number of soldiers in the army. The higher the number, the stronger it is. &$#COMMAND: $*The military officer's ability to control the army. The higher the command ability, the stronger Battle effectiveness. &$#MORALE: $*Morale increases with the destruction of the enemy, however Morale will decrease when a retreat occurs or your army is defeated. &$#BATTLEFIELD EXPERIENCE: $*Battlefield experience for new soldiers is zero. Veteran soldiers experience is based on battle experience per battalion. &$^MILITARY OFFICER SKILL $*Each military officer has a certain amount of skill which limits the type of military force they can use. Each military officer has a set number of physical force points. Every time an officer uses physical force then points are required to start the battle. If the officer's physical force points falls below the minimum required to start a battle, the battle will not commence. ", "EXPERIENCE UPGRADE", "$For every 100 experience points gained a unit will increase a level. ", "INTRODUCTION OF $MILITARY UNITS ", "$^INFANTRY: $*Has the advantage over Archers. &$^HALBERDIER: $*Has the advantage over cavalry units. &$^ARCHERS: $*Adapt at moving in mountain areas and forest lands, have the advantage over halberdier and cavalry. &$^SPEAR CAVALRY: $*Affected by mountain areas, has the advantage over infantry. &$^ARCHER CAVALRY: $*Affected by mountain areas, has the advantage over halberdier. &$^GIANTS: $*Have strong adaptability against a variety of enemy units and terrain. ", "PROVISIONS $AND GRANARIES ", "$^PROVISIONS: $*Dictates the amount of rounds an army can operate, when the provisions are exhausted the army will lose the ability to move for the rest of the campaign. There are two types of provisions Rolling provisions and Granary provisions. &$^GRANARIES: $*A storage facility for a large amount of provisions. This facility can be used to replenish an army. After the granary is exhausted, rolling provisions can be used. ", "PK", "$You can invite an opponent's military officer to a duel. The loser will have to leave the battlefield immediately. &$^MILITARY FORCE: $*Chance of inflicting damage to opponent. &$^PHYSICAL FORCE: $*Chance of probability of hit. ", "$#PLANNING: *Dana Mercer $#PROGRAMMER: *Ravi Tolland $#ART: *Lena Voss $#ART: *Omar Quill $#ART: *Petra Hale $#MUSIC: *Felix Arden $#TESTING: *Nina Brook $#TESTING: *Theo Marsh $#TESTING: *Ivy Calder $#PRODUCER: *Gus Renner $#NORTHWIND STUDIO PRESENTS $*www.northwind.example ", "ON", "OFF"};
        this.menuPage = 0;
        this.storyTexts = new String[]{"$A military wizard of his generation - Han Xin, joined Liu Bang after fleeing from Xiang Yu. Wanting more recognition he expected he could have great accomplishment, however, he couldn't achieve it. Han Xin left with much apathy and hatred but Xiao He - the most important officer of Liu Bang, discovered his betrayal and pursed him himself. This became the famous historical event:\"The moonlight chase of Han Xin\". &$Under the strong suggestion of the Xiao He, Liu Bang appointed Han Xin as commander-in-chief of his armed forces, in order to prepare for the war of central plains. The four years of Chu-Han contention was about to being. ", "$After got the message of the fall of Peng city to the enemy, Xiang Yu was so angry, he left Long Qie to settle the situation of Qi. Taking 3 million soldiers with him and met with Fan Zeng to attack Peng city, since Liu Bang had been turn his brain by victory he had no chance to defense, the situation turned against him immediately, the Han army fled. ", "$Under the suggestion of Zhang Liang, Liu Bang sent Sui He on a diplomatic mission to Jiujiang City, to meet Ying Bu and to oppose Xiang Yu, in order to shift his national strength. &$Sui He caught Ying Bu's animosity and was able to persuade him, the success turned the balance into Liu Bang's favor. ", "$Han Xin started the war in the east in Qi, the king of Qi asked for help from Xiang Yu, Long Qie took 20 million men to help Qi. The Han army could not continue against Long Qie for long since they are only 5 million men, the only way to win the war is to use a better strategy. Han Xin set a trap at Wei River, the rest of the military force of Long Qie was surrounded and trapped. ", "$Liu Bang was proclaimed emperor on February of 202 BC and called \"Han Gaozu\", the empire was called \"Han\" which the capital was set up in Luoyang. "};
        this.paused = false;
        this.cursor = 5;
        this.pendingAction = -1;
        this.setFullScreenMode(true);
        this.splashLogo = loadImage(12);
        this.setScreen((short) 0);
    }

    public final void paint(Graphics g) {
        // The font is set again on every paint because Graphics state does not carry over between
        // paint calls.
        g.setFont(bodyFont);
        switch (this.currentScreen) {
            case 0: {
                // The logo is painted only for the first 55 frames; from then until the switch at
                // frame 63 this screen paints nothing.
                if (this.frame < 55L) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 204);
                    g.drawImage(this.splashLogo, 24, 38, 20);
                    return;
                }
                return;
            }
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                // Anchors are MIDP Graphics flags: 17 is TOP|HCENTER, 20 is TOP|LEFT, 33 is
                // BOTTOM|HCENTER, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
                TextRenderer.drawLabel(g, 1, "ENABLE SOUND?", 88, 102, 17);
                TextRenderer.drawLabel(g, 0, "YES", 4, 200, 36);
                TextRenderer.drawLabel(g, 0, "NO", 172, 200, 40);
                return;
            }
            case 2: {
                g.drawImage(this.background, 0, 0, 20);
                // The overlay is a stack of 15 px bands, and only the band for the cursor shows
                // through this strip. Cursor 5 draws the overlay at y 159, showing rows 0 to 14;
                // cursor 0 draws it at 84, showing rows 75 to 89.
                g.setClip(0, 159, 176, 15);
                g.drawImage(this.uiOverlay, 88, 159 - (5 - this.cursor) * 15, 17);
                return;
            }
            case 3: {
                this.paintMenu(g);
                return;
            }
            case 4: {
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                g.setColor(7585317);
                // The bar grows 1 px per tick, so it fills the 80 px outline at frame 79, one tick
                // before updateScreen leaves this screen at frame 80.
                g.fillRect(48, 195, (int)(this.frame + 1L), 4);
                g.setColor(0xFFFFFF);
                g.drawRect(48, 195, 80, 4);
                TextRenderer.drawLabel(g, 1, "HAN DYNASTY II", 88, 102, 17);
                return;
            }
            case 5: {
                this.campaign.draw(g);
                return;
            }
            case 6:
            case 9: {
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                if (this.lines != null) {
                    // Scrolls up 1 px every 2 frames, starting at the bottom. Rows are 12 px apart
                    // (9 + 3), which matches lines.length * 12.
                    drawScrollRows(g, this.lines, 8, 204 - (int)(this.frame / 2L) % (this.lines.length * 12 + 204), 3, 0, 20);
                }
                // The top 115 px are blanked again after the text is drawn, so scrolled text shows
                // only in the lower band and the battle image covers the top.
                g.setColor(0);
                g.setClip(0, 0, 176, 204);
                g.fillRect(0, 0, 176, 115);
                if (this.battleScene != null) {
                    g.drawImage(this.battleScene, 0, 0, 20);
                }
                return;
            }
            case 7: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                // With the last x of 28, curveMax is 84 and cycle is 75 + 16 = 91 ticks, so eight
                // pages repeat every 728 ticks.
                int curveMax = 3 * HanGameCanvas.preintroCurve[HanGameCanvas.preintroCurve.length - 2];
                int cycle = 75 + curveMax / 5;
                int into = (int)(this.frame % (cycle * HanGameCanvas.creditLineCounts.length) % cycle);
                // For into 0 to 16 the clip widens 5 px per tick, drawing the curve left to right
                // from left = (176 - 84) / 2 = 46.
                if (into <= curveMax / 5) {
                    // Progressively reveal the intro line graph
                    g.setColor(37119);
                    int left = (176 - curveMax) / 2;
                    int originY = 102;
                    int prevX = left;
                    int prevY = originY;
                    g.setClip(left, 0, into * 5, 204);
                    for (int i = 0; i < HanGameCanvas.preintroCurve.length / 2; i++) {
                        int px = left + 3 * HanGameCanvas.preintroCurve[i * 2];
                        int py = originY - 3 * HanGameCanvas.preintroCurve[i * 2 + 1];
                        g.drawLine(prevX, prevY, px, py);
                        g.drawLine(prevX, prevY + 1, px, py + 1);
                        prevX = px;
                        prevY = py;
                        // Points beyond the clipped width are not visited, since the clip would
                        // hide them anyway.
                        if (prevX >= left + into * 5) {
                            break;
                        }
                    }
                } else {
                    // Fade the current credits page in, hold it, then fade it out
                    int fadeTicks = into - curveMax / 5;
                    // fadeTicks runs from 1 to 74. It fades in through 15, where 15 * 1118481
                    // gives 0xFFFFFF, holds white from 16 to 59, then falls by the same step to
                    // black at 74.
                    if (fadeTicks < 16) {
                        g.setColor(fadeTicks * 1118481);
                    } else if (fadeTicks < 60) {
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0xFFFFFF - (fadeTicks - 60 + 1) * 1118481);
                    }
                    int idx = 0;
                    // The page is frame % 728 / 91. Its first row is the sum of the earlier page
                    // counts, and its rows are centred vertically 13 px apart; for example three
                    // rows start at (204 - 35) / 2 = 84.
                    for (int i = 0; i < (int)(this.frame % (cycle * HanGameCanvas.creditLineCounts.length) / cycle); i++) {
                        idx += HanGameCanvas.creditLineCounts[i];
                    }
                    int count = HanGameCanvas.creditLineCounts[(int)(this.frame % (cycle * HanGameCanvas.creditLineCounts.length) / cycle)];
                    int startY = (204 - (9 + 13 * (count - 1))) / 2;
                    for (int row = 0; row < count; row++) {
                        TextRenderer.drawText(g, 0, this.lines[row + idx], 88, startY + row * 13, 17);
                    }
                }
                return;
            }
            case 8: {
                fillPanel(g, 0, 0, 176, 204, true, 0);
                TextRenderer.drawLabel(g, 1, "MUSIC", 88, 102, 24);
                if (HanGameCanvas.musicOn) {
                    TextRenderer.drawLabel(g, 1, this.strings[15], 98, 102, 20);
                } else {
                    TextRenderer.drawLabel(g, 1, this.strings[16], 98, 102, 20);
                }
                return;
            }
            case 10: {
                fillPanel(g, 0, 0, 176, 204, true, 0);
                // Each of the two slots fills one half of the screen (102 px). Its frame is left
                // open at the top-left, where the PROGRESS title sits.
                for (int i = 0; i < 2; i++) {
                    g.setColor(0xFFFFFF);
                    if (this.saveSlots[i * 2] == -1) {
                        TextRenderer.drawLabel(g, 0, "Empty", 88, i * 204 / 2 + 20 + 9 + 4, 17);
                    } else {
                        // Shows the stored level minus 3 when it is above 18, otherwise plus 1.
                        TextRenderer.drawLabel(g, 0, "   " + ((this.saveSlots[i * 2] > 18) ? (this.saveSlots[i * 2] - 3) : (this.saveSlots[i * 2] + 1)), 88, i * 204 / 2 + 20 + 9 + 5, 20);
                        if (this.saveSlots[i * 2 + 1] != 0) {
                            TextRenderer.drawLabel(g, 0, "   " + this.saveSlots[i * 2 + 1], 88, i * 204 / 2 + 20 + 26 + 1, 20);
                        }
                        TextRenderer.drawLabel(g, 0, "Campaign", 88, i * 204 / 2 + 20 + 9 + 4, 24);
                        // A turn of 0 is labelled Prelude, centred, with no number; any other turn
                        // shows "Turn" right-anchored beside its number.
                        TextRenderer.drawLabel(g, 0, (this.saveSlots[i * 2 + 1] == 0) ? "Prelude" : "Turn", 88, i * 204 / 2 + 20 + 26, 0x10 | ((this.saveSlots[i * 2 + 1] == 0) ? 1 : 8));
                    }
                    if (i == this.selected) {
                        // The selected slot's frame flashes between two colours, switching every 5
                        // ticks.
                        g.setColor((this.frame % 10L < 5L) ? 16711680 : 16699249);
                    } else {
                        g.setColor(8947848);
                    }
                    g.setClip(0, 0, 176, 204);
                    g.fillRect(124, 24 + i * 204 / 2, 32, 2);
                    g.fillRect(156, 24 + i * 204 / 2, 2, 35);
                    g.fillRect(16, 59 + i * 204 / 2, 142, 2);
                    g.fillRect(16, 24 + i * 204 / 2, 2, 35);
                    g.fillRect(18, 24 + i * 204 / 2, 2, 2);
                    TextRenderer.drawLabel(g, (i == this.selected) ? 2 : 1, "PROGRESS" + ((i == 0) ? " ONE" : " TWO"), 24, i * 204 / 2 + 20, 20);
                }
                return;
            }
            case 12: {
                g.setClip(0, 0, 176, 204);
                g.setColor(0);
                g.fillRect(0, 0, 176, 204);
                if (this.battleScene != null) {
                    g.drawImage(this.battleScene, 0, 49, 20);
                    // The fill brightens by one step every 4 ticks and is capped at white, which
                    // it reaches at frame 60, when updateScreen leaves.
                    drawOutlinedText(g, "GAME OVER", 88, 102, Math.min(16777215, 1118481 * (int)(this.frame / 4L)), 0, 17);
                    return;
                }
                return;
            }
            default: {}
        }
    }

    /**
     * Draws the help screens on a solid black panel. Page 0 is the root with two entries, page 3
     * lists five handbook titles, and every other page shows paged body text.
     */
    private void paintMenu(Graphics g) {
        fillPanel(g, 0, 0, 176, 204, false, 0);
        TextRenderer.drawString(g, 1, this.strings[this.menuPage], 8, 8, 20);
        if (this.menuPage == 0) {
            TextRenderer.drawLabel(g, (this.cursor == 0) ? 2 : 1, this.strings[1], 88, 72, 17);
            // The second root entry uses the opposite style test, so it takes style 2 when the
            // cursor is 1.
            TextRenderer.drawString(g, (this.cursor == 0) ? 1 : 2, this.strings[3], 88, 132, 33);
        } else if (this.menuPage == 3) {
            for (int i = 4; i < 14; i += 2) {
                TextRenderer.drawString(g, (i - 4) / 2 == this.cursor ? 2 : 1, this.strings[i], 88, 44 + (i - 4) / 2 * 29, 17);
            }
        } else {
            g.setClip(0, 0, 176, 204);
            drawTextRows(g, this.lines, 8, 38, 146, 4, this.selected, 20);
            // The page count rounds up. Example: 23 rows with pageSize 11 gives 2 + 1 = 3 pages,
            // and selected 11 displays as page 2.
            TextRenderer.drawLabel(g, 0, this.selected / this.pageSize + 1 + " / " + (this.lines.length / this.pageSize + ((this.lines.length % this.pageSize == 0) ? 0 : 1)), 88, 200, 33);
        }
    }

    /**
     * A panel with the standard 16 px corner radius.
     */
    public static void fillPanel(Graphics g, int x, int y, int width, int height, boolean tiled, int fillColor) {
        drawPanel(g, x, y, width, height, 16, tiled, fillColor);
    }

    /**
     * Fills the area with either 16 px tiles taken from uiTiles at x 198 or a solid colour, then
     * draws edges and corners from uiTiles over it. Transforms are the Sprite constants: 1 flips
     * vertically, 2 mirrors and 3 rotates by 180.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int radius, boolean tiled, int fillColor) {
        if (tiled) {
            for (int seg = x; seg - x < width; seg += 16) {
                for (int row = y; row - y < height; row += 16) {
                    // The last column and row are clipped to what remains, so the tiling never
                    // draws past width or height.
                    g.setClip(seg, row, Math.min(width - seg + x, 16), Math.min(height - row + y, 16));
                    g.drawImage(uiTiles, seg - 198, row, 20);
                }
            }
        } else {
            g.setClip(x, y, width, height);
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }
        // Edges are drawn in whole 16 px pieces, plus one extra piece aligned to the far end when
        // the length is not a multiple of 16; that piece overlaps the previous one. Example: width
        // 176 with radius 16 gives 144 / 16 = 9 pieces and no remainder.
        if (width > radius * 2) {
            int segments = (width - radius * 2) / 16;
            int remainder = (width - radius * 2) % 16;
            for (int i = 0; i < segments; i++) {
                drawImageRegion(g, uiTiles, 252, 0, 16, 16, 0, x + radius + 16 * i, y);
                drawImageRegion(g, uiTiles, 252, 0, 16, 16, 1, x + radius + 16 * i, y + height - 16);
            }
            if (remainder != 0) {
                drawImageRegion(g, uiTiles, 252, 0, 16, 16, 0, x + width - 16 - radius, y);
                drawImageRegion(g, uiTiles, 252, 0, 16, 16, 1, x + width - 16 - radius, y + height - 16);
            }
        }
        if (height > radius * 2) {
            int segments = (height - radius * 2) / 16;
            int remainder = (height - radius * 2) % 16;
            for (int i = 0; i < segments; i++) {
                drawImageRegion(g, uiTiles, 234, 0, 16, 16, 0, x, y + radius + 16 * i);
                drawImageRegion(g, uiTiles, 234, 0, 16, 16, 2, x + width - 16, y + radius + 16 * i);
            }
            if (remainder != 0) {
                drawImageRegion(g, uiTiles, 234, 0, 16, 16, 0, x, y + height - 16 - radius);
                drawImageRegion(g, uiTiles, 234, 0, 16, 16, 2, x + width - 16, y + height - 16 - radius);
            }
        }
        // Corners shrink to the height when the panel is shorter than the radius, as with 19 px
        // captions, which are not cut down.
        int corner = Math.min(height, radius);
        drawImageRegion(g, uiTiles, 180, 0, corner, corner, 0, x, y);
        drawImageRegion(g, uiTiles, 180, 0, corner, corner, 2, x + width - corner, y);
        drawImageRegion(g, uiTiles, 180, 0, corner, corner, 1, x, y + height - corner);
        drawImageRegion(g, uiTiles, 180, 0, corner, corner, 3, x + width - corner, y + height - corner);
        // Restores the full-screen clip, which the region draws above left narrowed.
        g.setClip(0, 0, 176, 204);
    }

    public static void drawTile(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        drawImageRegion(g, uiTiles, srcX, srcY, width, height, transform, x, y);
    }

    /**
     * Copies a width by height region of the image to x, y. Transform 0 is done with drawImage and
     * a clip instead of drawRegion. The clip is left set to the destination rectangle, so callers
     * must reset it.
     */
    public static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        g.setClip(x, y, width, height);
        if (transform == 0) {
            g.drawImage(image, x - srcX, y - srcY, 20);
        } else {
            g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 20);
        }
    }

    /**
     * Draws a 19 px tiled band spanning y - 9 to y + 10 and centres the glyph row over it at y -
     * 4.
     */
    public static void drawCaption(Graphics g, byte[] glyphs, int y) {
        fillPanel(g, 0, y - 4 - 5, 176, 19, true, 0);
        TextRenderer.drawText(g, 0, glyphs, 88, y - 4, 17);
    }

    /**
     * Same layout as the glyph overload, for plain strings.
     */
    public static void drawCaption(Graphics g, String text, int y) {
        fillPanel(g, 0, y - 4 - 5, 176, 19, true, 0);
        TextRenderer.drawLabel(g, 0, text, 88, y - 4, 17);
    }

    /**
     * Every screen switch goes through here, so frame always restarts at 0 for the new screen's
     * timers.
     */
    private void setScreen(short screen) {
        this.previousScreen = this.currentScreen;
        this.currentScreen = screen;
        this.frame = 0L;
        switch (this.currentScreen) {
            case 2: {
                // Screen 4 releases both menu images, so they are reloaded when the menu is
                // entered again.
                if (this.uiOverlay == null) {
                    this.uiOverlay = loadImage(13);
                    this.background = loadImage(0);
                }
                HanGameCanvas.musicPath = "/0.mid";
                // Only returning from the game, its ending or game over, or from the sound prompt
                // swaps in "/0.mid". Other menu returns keep the player as it is.
                if (this.previousScreen == 5 || this.previousScreen == 1 || this.previousScreen == 6 || this.previousScreen == 12) {
                    pauseMusic();
                    closeMusic();
                    startMusic();
                }
                // Music starts only when the user enabled it; otherwise the player stays
                // prefetched and silent.
                if (HanGameCanvas.musicOn) {
                    resumeMusic();
                    break;
                }
                break;
            }
            case 3: {
                this.cursor = 0;
                // Help always reopens at the root page with the first entry highlighted.
                this.menuPage = 0;
                this.pageSize = 11;
                break;
            }
            case 6: {
                // Ending story: image 9 with the last story text, wrapped to 166 px.
                this.battleScene = loadImage(9);
                this.lines = TextRenderer.wrapText(0, this.storyTexts[4], 166);
                break;
            }
            case 7: {
                this.lines = TextRenderer.wrapText(0, this.strings[14], 176);
                break;
            }
            case 10: {
                this.selected = 0;
                // Save summaries are read again each time the load screen opens.
                this.loadRecords();
                break;
            }
            case 12: {
                this.battleScene = loadImage(39);
                break;
            }
        }
    }

    /**
     * Game loop; it ends by calling destroyApp(true) on Kiel.instance.
     */
    public final void run() {
        long t = System.currentTimeMillis();
        while (true) {
            if (!HanGameCanvas.running) {
                break;
            }
            if (this.paused) {
                Thread.yield();
            } else {
                // The countdown runs before handleInput, so an action cleared on this tick is not
                // applied.
                if (this.keyRepeatCounter > 0 && --this.keyRepeatCounter == 0) {
                    this.pendingAction = -1;
                }
                this.handleInput();
                this.updateScreen();
                this.repaint();
                this.serviceRepaints();
                this.frame += 1L;
                // One tick per 50 ms
                while (System.currentTimeMillis() - t < 50L) {
                    Thread.yield();
                }
                // t is taken at the end of the wait, so the time spent on a tick's work counts
                // toward its 50 ms.
                t = System.currentTimeMillis();
            }
        }
        Kiel.instance.destroyApp(true);
    }

    /**
     * Runs each screen's timed steps; most steps fire on one exact frame value, so each tick does
     * at most one of them.
     */
    private void updateScreen() {
        switch (this.currentScreen) {
            case 0: {
                // The splash spreads its setup over separate ticks 11 frames apart, so no single
                // tick does more than one load.
                if (this.frame == 11L) {
                    this.saveSlots = new int[]{-1, -1, -1, -1};
                    return;
                }
                if (this.frame == 22L) {
                    this.background = loadImage(0);
                    return;
                }
                if (this.frame == 33L) {
                    this.uiOverlay = loadImage(13);
                    return;
                }
                if (this.frame == 44L) {
                    HanGameCanvas.uiTiles = loadImage(31);
                    return;
                }
                if (this.frame == 63L) {
                    this.splashLogo = null;
                    this.setScreen((short) 1);
                    return;
                }
                break;
            }
            case 4: {
                // Loading runs in steps 11 ticks apart. The campaign object is created at frame 11
                // and reused by every later step, so that step must come first.
                if (this.frame == 11L) {
                    this.uiOverlay = null;
                    this.background = null;
                    if (this.campaign == null) {
                        this.campaign = new CampaignScreen();
                    }
                    if (this.menuMode == 0) {
                        this.campaign.setLevel(0);
                    } else if (this.menuMode == 1) {
                        // When loading a save, the starting level is the selected slot's stored
                        // level.
                        this.campaign.setLevel(this.saveSlots[this.selected * 2]);
                    }
                    this.campaign.prepare();
                    return;
                }
                if (this.frame == 22L) {
                    this.campaign.refresh();
                    if (this.menuMode == 0) {
                        this.campaign.open();
                    } else if (this.menuMode == 1) {
                        // The second argument tells the campaign whether the slot holds a turn
                        // other than 0.
                        this.campaign.loadSave(this.selected, this.saveSlots[this.selected * 2 + 1] != 0);
                    } else if (this.menuMode == 2) {
                        this.campaign.nextCampaign();
                    }
                    return;
                }
                if (this.frame == 33L) {
                    this.campaign.deploy();
                    return;
                }
                if (this.frame == 44L) {
                    CampaignScreen.load();
                    return;
                }
                if (this.frame == 55L) {
                    CampaignScreen.release();
                    return;
                }
                if (this.frame == 66L) {
                    // Only levels 0, 6, 11 and 13 get an intro story with its own image, and only
                    // when not loading a save; with no image the intro screen passes straight into
                    // the game.
                    if (this.menuMode == 1) {
                        this.lines = null;
                    } else if (this.campaign.selectedLevel() == 0) {
                        this.battleScene = loadImage(10);
                        this.lines = TextRenderer.wrapText(0, this.storyTexts[0], 160);
                    } else if (this.campaign.selectedLevel() == 6) {
                        this.battleScene = loadImage(8);
                        this.lines = TextRenderer.wrapText(0, this.storyTexts[1], 160);
                    } else if (this.campaign.selectedLevel() == 11) {
                        this.battleScene = loadImage(7);
                        this.lines = TextRenderer.wrapText(0, this.storyTexts[2], 160);
                    } else if (this.campaign.selectedLevel() == 13) {
                        this.battleScene = loadImage(6);
                        this.lines = TextRenderer.wrapText(0, this.storyTexts[3], 160);
                    } else {
                        this.lines = null;
                    }
                    return;
                }
                if (this.frame == 80L) {
                    // setScreen comes first, and the level's music group then becomes the new
                    // track, for example level 6 plays "/3.mid".
                    this.setScreen((short) 9);
                    HanGameCanvas.musicPath = "/" + musicGroup(this.campaign.selectedLevel()) + ".mid";
                    pauseMusic();
                    closeMusic();
                    startMusic();
                    if (HanGameCanvas.musicOn) {
                        resumeMusic();
                        return;
                    }
                    return;
                }
                break;
            }
            case 5: {
                // The campaign's return value picks a transition; tick runs only when it asks for
                // none of them.
                final int event = this.campaign.update();
                if (event == 2) {
                    this.setScreen((short) 12);
                    return;
                }
                if (event == 6) {
                    this.setScreen((short) 2);
                    // Returning to the menu highlights the load entry.
                    this.cursor = 4;
                    return;
                }
                if (event == 3) {
                    this.setScreen((short) 6);
                    return;
                }
                if (event == 1) {
                    this.menuMode = 2;
                    this.setScreen((short) 4);
                    return;
                }
                // helpFromCampaign marks help opened from in-game, so that cancelling at the help
                // root returns to screen 5. The next event 5 clears the flag and calls handle(19).
                if (event == 5) {
                    if (!this.helpFromCampaign) {
                        this.setScreen((short) 3);
                        this.helpFromCampaign = true;
                        return;
                    }
                    this.campaign.handle(19);
                    this.helpFromCampaign = false;
                    return;
                } else {
                    this.campaign.tick();
                    return;
                }
            }
            case 6: {
                // The story ends once the scroll has passed 99 + 12 per row half-frames, or at
                // once when cancel has cleared battleScene.
                if (this.battleScene == null || this.frame / 2L > 99 + this.lines.length * 12) {
                    this.battleScene = null;
                    this.lines = null;
                    this.setScreen((short) 2);
                    // After the ending story the menu highlights the new-campaign entry.
                    this.cursor = 5;
                    return;
                }
                break;
            }
            case 9: {
                if (this.battleScene == null || this.frame / 2L > 99 + this.lines.length * 12) {
                    this.battleScene = null;
                    this.lines = null;
                    this.setScreen((short) 5);
                    return;
                }
                break;
            }
            case 12: {
                // Game over shows for 60 ticks, then returns to the menu with the load entry
                // highlighted.
                if (this.battleScene == null || this.frame > 60L) {
                    this.battleScene = null;
                    this.lines = null;
                    this.setScreen((short) 2);
                    this.cursor = 4;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Maps a level number to a MIDI file number from 1 to 4; levels not listed use 4.
     */
    private static int musicGroup(final int n) {
        switch (n) {
            case 14:
            case 20:
            case 5:
            case 0:
            case 8: {
                return 1;
            }
            case 4:
            case 9:
            case 1:
            case 11:
            case 13:
            case 2: {
                return 2;
            }
            case 6:
            case 7:
            case 12:
            case 15:
            case 17: {
                return 3;
            }
            default: {
                return 4;
            }
        }
    }

    /**
     * Loads "/" + id + ".png" and returns null, after printing the error, when it cannot be read.
     */
    public static Image loadImage(final int id) {
        Image img = null;
        try {
            img = Image.createImage("/" + id + ".png");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }

    public static Image createImageFromBytes(byte[] data) {
        // Builds an image from the whole array.
        return Image.createImage(data, 0, data.length);
    }

    // Recolours matching entries of an indexed PNG's PLTE chunk and rewrites the chunk CRC.
    public static Image fixPalettePng(byte[] buf) {
        // buf[25] is the IHDR colour-type byte of a PNG, and 3 means indexed colour; any other
        // image returns null and is not changed.
        final int length = buf.length;
        try {
            if (buf[25] != 3) {
                return null;
            }
            int j = 0;
            int len = 0;
            // Finds the "PLTE" chunk type. If it is never found, j stays 0, reading buf[-4]
            // throws, and the method returns null.
            for (int i = 25; i < buf.length; ++i) {
                if (buf[i] == 80 && buf[i + 1] == 76 && buf[i + 2] == 84 && buf[i + 3] == 69) {
                    j = i;
                    break;
                }
            }
            // Chunk length, read big-endian from the four bytes before the type.
            len = ((buf[j - 4] << 24) & 0xFF000000 | ((buf[j - 4 + 1] << 16) & 0xFF0000) | ((buf[j - 4 + 2] << 8) & 0xFF00) | ((buf[j - 4 + 3]) & 0xFF));
            int step = 4;
            int pos;
            // The first entry starts 4 bytes after the type and later entries follow every 3
            // bytes, until the end of the chunk data at j + len + 4.
            for (int prev = j; (pos = prev + step) < j + len + 4; prev = pos, step = 3) {
                for (int color = 0; color < sourceColors.length; ++color) {
                    if (buf[pos] == channelByte(sourceColors[color], 0) && buf[pos + 1] == channelByte(sourceColors[color], 1) && buf[pos + 2] == channelByte(sourceColors[color], 2)) {
                        buf[pos] = channelByte(targetColors[color], 0);
                        buf[pos + 1] = channelByte(targetColors[color], 1);
                        buf[pos + 2] = channelByte(targetColors[color], 2);
                        // Moving color past the end stops at the first match, so an entry is
                        // recoloured at most once.
                        color = sourceColors.length + 1;
                    }
                }
            }
            // The PNG CRC covers the chunk type and data, and it is stored right after the data;
            // the recoloured bytes are in buf itself.
            final int write = j + len + 4;
            final int crc = crc32(buf, j, j + len + 4);
            buf[write] = (byte)(crc >>> 24);
            buf[write + 1] = (byte)(crc >>> 16);
            buf[write + 2] = (byte)(crc >>> 8);
            buf[write + 3] = (byte)crc;
            return Image.createImage(buf, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Standard CRC-32 over buf[start] up to end: starts from all ones, uses the reflected table,
     * and inverts the result.
     */
    private static int crc32(final byte[] buf, final int start, final int end) {
        if (HanGameCanvas.crcState == 0) {
            initCrcTable();
        }
        long c = 0xFFFFFFFFL;
        for (int n = start; n < end; ++n) {
            // Masking with 0xFF undoes the sign extension of the byte before it indexes the table.
            c = (HanGameCanvas.crcTable[(int)((c ^ buf[n]) & 0xFFL)] ^ c >> 8);
        }
        return (int)(c ^ 0xFFFFFFFFL);
    }

    /**
     * Builds the 256-entry table for the reflected polynomial 0xEDB88320.
     */
    private static void initCrcTable() {
        HanGameCanvas.crcTable = new long[256];
        for (int i = 0; i < 256; ++i) {
            long c = i;
            for (int j = 0; j < 8; ++j) {
                c = (((c & 0x1L) == 0x1L) ? (0xEDB88320L ^ c >> 1) : (c >> 1));
            }
            HanGameCanvas.crcTable[i] = c;
        }
        HanGameCanvas.crcState = 1;
    }

    /**
     * Reads resource "/" + (16 + id) + ".png" as raw bytes of a fixed length; id must be 0 to 7.
     * Example: id 2 reads 2681 bytes from "/18.png". A short stream or an id outside the table
     * makes it print the error and return null.
     */
    public static byte[] loadResourceBytes(final int id) {
        final short[] len = new short[] { 2410, 2375, 2681, 2782, 2583, 2645, 2315, 2077 };
        try {
            final DataInputStream is = new DataInputStream(HanGameCanvas.resourceAnchor.getClass().getResourceAsStream("/" + (16 + id) + ".png"));
            final byte[] data = new byte[len[id]];
            is.readFully(data);
            is.close();
            System.gc();
            return data;
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    // Maps game-action and number-key codes to menu actions
    private static int keyToAction(final int keyCode) {
        // Negative and positive codes map alike through Math.abs. 48 to 57 are the Canvas KEY_NUM
        // constants, 42 is KEY_STAR and 35 is KEY_POUND; any other code gives -1.
        int action = -1;
        switch (Math.abs(keyCode)) {
            case 52:
            case 2: {
                action = 2;
                break;
            }
            case 50:
            case 1: {
                action = 0;
                break;
            }
            case 56:
            case 6: {
                action = 1;
                break;
            }
            case 54:
            case 5: {
                action = 3;
                break;
            }
            case 53:
            case 20: {
                action = 7;
                break;
            }
            case 21: {
                action = 4;
                break;
            }
            case 22: {
                action = 5;
                break;
            }
            case 42: {
                action = 8;
                break;
            }
            case 48: {
                action = 6;
                break;
            }
            case 35: {
                action = 9;
                break;
            }
            default: {
                action = -1;
                break;
            }
        }
        return action;
    }

    /**
     * Applies at most one pending action to the current screen. In the menus, action 5 goes back
     * and action 7 selects.
     */
    private void handleInput() {
        switch (this.currentScreen) {
            case 2: {
                if (this.pendingAction == 2) {
                    // The main menu wraps over its six entries: action 2 moves forward and action
                    // 3 moves back.
                    this.cursor = (this.cursor + 1) % 6;
                } else if (this.pendingAction == 3) {
                    this.cursor = (this.cursor + 5) % 6;
                } else if (this.pendingAction == 7) {
                    // Entries in order: quit, credits, help, music setting, load game, new
                    // campaign.
                    switch (this.cursor) {
                        case 0: {
                            stopGame();
                            break;
                        }
                        case 1: {
                            this.setScreen((short) 7);
                            break;
                        }
                        case 2: {
                            this.setScreen((short) 3);
                            break;
                        }
                        case 3: {
                            this.setScreen((short) 8);
                            break;
                        }
                        case 4: {
                            this.setScreen((short) 10);
                            break;
                        }
                        case 5: {
                            this.menuMode = 0;
                            this.setScreen((short) 4);
                            break;
                        }
                    }
                }
                this.pendingAction = -1;
                return;
            }
            case 3: {
                if (this.pendingAction == 0) {
                    // The list pages 0 and 3 move the cursor. Text pages move selected by a page,
                    // and at the first or last page they fall into the cursor branch, which
                    // changes nothing there. Example: with 23 rows, down from 11 goes to 22, and
                    // from 22 stays put.
                    if ((this.menuPage != 1 && this.menuPage <= 3) || this.selected - this.pageSize < 0) {
                        if (this.menuPage == 0) {
                            this.cursor = (this.cursor + 1) % 2;
                        } else if (this.menuPage == 3) {
                            this.cursor = (this.cursor + 4) % 5;
                        }
                    } else {
                        this.selected -= this.pageSize;
                    }
                } else if (this.pendingAction == 1) {
                    if ((this.menuPage != 1 && this.menuPage <= 3) || this.selected + this.pageSize > this.lines.length - 1) {
                        if (this.menuPage == 0) {
                            this.cursor = (this.cursor + 1) % 2;
                        } else if (this.menuPage == 3) {
                            this.cursor = (this.cursor + 1) % 5;
                        }
                    } else {
                        this.selected += this.pageSize;
                    }
                } else if (this.pendingAction == 5) {
                    if (this.menuPage == 0) {
                        if (this.helpFromCampaign) {
                            this.setScreen((short) 5);
                        } else {
                            this.setScreen((short) 2);
                            this.cursor = 2;
                        }
                    } else if (this.menuPage > 3) {
                        this.menuPage = 3;
                    } else {
                        // Page 1 returns to root entry 0 and page 3 to root entry 1, so the root
                        // highlights the entry it came from.
                        this.cursor = this.menuPage / 2;
                        this.menuPage = 0;
                    }
                } else if (this.pendingAction == 7) {
                    select: {
                        if (this.menuPage == 0) {
                            // The root opens text page 1 or the list page 3. The labeled break
                            // skips wrapping for page 3, and selecting on a text page does
                            // nothing.
                            this.menuPage = 1 + this.cursor * 2;
                            this.cursor = 0;
                            if (this.menuPage != 1) {
                                break select;
                            }
                        } else {
                            if (this.menuPage != 3) {
                                break select;
                            }
                            // List entry n opens page 2n + 4, whose body is at 2n + 5; for example
                            // entry 2 opens page 8 with body strings[9].
                            this.menuPage = this.cursor * 2 + 4;
                        }
                        this.lines = TextRenderer.wrapText(0, this.strings[this.menuPage + 1], 160);
                        this.selected = 0;
                    }
                }
                this.pendingAction = -1;
                return;
            }
            case 1: {
                if (this.pendingAction == 4) {
                    // musicOn is set before setScreen so the menu entry code knows whether to
                    // start playback.
                    HanGameCanvas.musicOn = true;
                    this.setScreen((short) 2);
                } else if (this.pendingAction == 5) {
                    HanGameCanvas.musicOn = false;
                    this.setScreen((short) 2);
                }
                this.pendingAction = -1;
                return;
            }
            case 5: {
                // In game, the campaign decides which action stays pending, so held keys can
                // repeat there.
                this.pendingAction = this.campaign.onKey(this.pendingAction);
                return;
            }
            case 6:
            case 9:
            case 12: {
                // Cancel clears the image, and updateScreen, which runs next in the same tick,
                // then ends the story or game-over screen.
                if (this.pendingAction == 5) {
                    this.battleScene = null;
                    this.lines = null;
                }
                this.pendingAction = -1;
                return;
            }
            case 7: {
                if (this.pendingAction == 5) {
                    this.setScreen((short) 2);
                }
                this.pendingAction = -1;
                return;
            }
            case 8: {
                if (this.pendingAction == 7) {
                    toggleMusic();
                } else if (this.pendingAction == 5) {
                    this.setScreen((short) 2);
                }
                this.pendingAction = -1;
                return;
            }
            case 10: {
                if (this.pendingAction == 0 || this.pendingAction == 1) {
                    // Up or down switches between slots 0 and 1; select loads only a slot that is
                    // not empty.
                    this.selected ^= 1;
                } else if (this.pendingAction == 5) {
                    this.setScreen((short) 2);
                } else if (this.pendingAction == 7 && this.saveSlots[this.selected * 2] != -1) {
                    this.menuMode = 1;
                    this.setScreen((short)4);
                }
                this.pendingAction = -1;
                return;
            }
            default: {
                this.pendingAction = -1;
            }
        }
    }

    /**
     * Stops and releases music only if it is on, then ends the run loop after its current tick.
     */
    private static void stopGame() {
        if (HanGameCanvas.musicOn) {
            pauseMusic();
            closeMusic();
        }
        HanGameCanvas.running = false;
    }

    public final void keyPressed(final int keyCode) {
        // A new press restarts the countdown, so a release just before it cannot clear the new
        // action.
        this.keyRepeatCounter = 0;
        this.pendingAction = keyToAction(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        this.keyRepeatCounter = 2;
    }

    /**
     * Packs two flags into two bits, flag1 high and flag2 low: for example true, false gives 2.
     */
    public static int combineFlags(final boolean flag1, final boolean flag2) {
        if (flag1) {
            if (flag2) {
                return 3;
            }
            return 2;
        }
        else {
            if (flag2) {
                return 1;
            }
            return 0;
        }
    }

    // Reads the offset table, positions the stream at entry n and returns its length
    public static int readSpan(final DataInputStream stream, final int n) throws Exception {
        // The table is a variable-length count followed by count + 1 unsigned 16-bit offsets.
        // Entry n spans offsets n to n + 1, and after reading both, the remaining count - n - 1
        // entries are skipped. Then start bytes of data are skipped, so the stream sits at the
        // entry. Example: count 3 and n 1 skip 2 bytes, read offsets 1 and 2, then skip 2 more.
        final short count = readVarShort(stream);
        stream.skip(n * 2);
        final int start = readUShort(stream);
        final int end = readUShort(stream);
        stream.skip((count - n - 1) * 2);
        stream.skip(start);
        return end - start;
    }

    public static short readVarShort(final DataInputStream stream) throws Exception {
        // High bit clear means one byte from 0 to 127; set means a 15-bit big-endian value over
        // two bytes, for example 0x81 0x02 gives 258.
        final int value = stream.readUnsignedByte();
        if ((value & 0x80) == 0x0) {
            return (short)(value & 0x7F);
        }
        return (short)(((value & 0x7F) << 8) + readUByte(stream));
    }

    public static int readUShort(final DataInputStream stream) throws Exception {
        return stream.readUnsignedShort();
    }

    public static int readUByte(final DataInputStream stream) throws Exception {
        return stream.readUnsignedByte();
    }

    /**
     * Returns the red (0), green (1) or blue (2) byte of an RGB value as a signed byte, as the
     * palette bytes are compared; example 0x123456 with channel 1 gives 0x34. Any other channel
     * gives 0.
     */
    private static byte channelByte(final int color, final int channel) {
        byte b = 0;
        switch (channel) {
            case 0: {
                b = (byte)((color & 0xFF0000) >> 16);
                break;
            }
            case 1: {
                b = (byte)((color & 0xFF00) >> 8);
                break;
            }
            case 2: {
                b = (byte)(color & 0xFF);
                break;
            }
        }
        return b;
    }

    /**
     * Creates, realizes and prefetches a looping player for musicPath but does not start it. It
     * does nothing while a player exists, and failures are ignored.
     */
    private static void startMusic() {
        if (HanGameCanvas.musicPlayer == null) {
            try {
                final InputStream is = HanGameCanvas.resourceAnchor.getClass().getResourceAsStream(HanGameCanvas.musicPath);
                HanGameCanvas.musicPlayer = Manager.createPlayer(is, "audio/midi");
                HanGameCanvas.musicPlayer.realize();
                HanGameCanvas.musicPlayer.prefetch();
                HanGameCanvas.musicPlayer.setLoopCount(-1);
                is.close();
                System.gc();
            } catch (Exception ex) {}
        }
    }

    /**
     * Creates the player first if none exists, then starts it.
     */
    private static void resumeMusic() {
        if (HanGameCanvas.musicPlayer == null) {
            startMusic();
        }
        try {
            // Only a prefetched, stopped player is started. Any failure, including a null player
            // after startMusic failed, is swallowed.
            if (HanGameCanvas.musicPlayer.getState() == Player.PREFETCHED) {
                HanGameCanvas.musicPlayer.start();
            }
        } catch (Exception ex) {}
    }

    /**
     * Stops playback but keeps the player, so resumeMusic can start it again.
     */
    private static void pauseMusic() {
        if (HanGameCanvas.musicPlayer != null) {
            try {
                HanGameCanvas.musicPlayer.stop();
            } catch (Exception ex) {}
        }
    }

    /**
     * Releases the player and clears it, so the next start reads musicPath again.
     */
    private static void closeMusic() {
        if (HanGameCanvas.musicPlayer != null) {
            HanGameCanvas.musicPlayer.close();
            HanGameCanvas.musicPlayer = null;
        }
    }

    /**
     * Turning music off closes the player, so turning it back on loads the current musicPath from
     * the start.
     */
    public static void toggleMusic() {
        HanGameCanvas.musicOn = !HanGameCanvas.musicOn;
        if (HanGameCanvas.musicOn) {
            resumeMusic();
        } else {
            pauseMusic();
            closeMusic();
        }
    }

    /**
     * Reports the user's music setting, not whether a player is currently playing.
     */
    public static boolean isMusicOn() {
        return HanGameCanvas.musicOn;
    }
}
