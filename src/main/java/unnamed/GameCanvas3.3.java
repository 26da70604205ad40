package unnamed;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

class GameCanvas3 extends PieceBoard implements Runnable, CommandListener {
    public String altLeftLabel = strings[languageIndex][6];
    public String altLabel = strings[languageIndex][5];
    public String labelContinue = strings[languageIndex][4];
    public String customLabel = null;
    public String commonLabel = strings[languageIndex][45];
    public String optionLabelA = strings[languageIndex][70];
    public String exitLabel2 = strings[languageIndex][71];

    private int actionCount;
    private int lastStage = -1;
    private int lastDir = -1;
    private byte[] spriteData2 = new byte[2240];
    private byte[] imageData = new byte[3392];
    private byte[] activeFlags = new byte[10];
    private int[] effectX2 = new int[10];
    private int[] effectY2 = new int[10];
    private int animFrame2 = 0;
    private int animTick = 0;
    private int delay2 = 0;
    private boolean[] keyStates = new boolean[19];
    private boolean menuOpen = false;

    private int elapsed;

    private boolean attacking;

    private boolean attackSpecial;

    private int areaLeft, areaTop, areaRight, areaBottom;
    private int bounceTimer;

    private int activeCount;

    private int[] effectTypes = new int[3];
    private int[] effectFlags = new int[3];

    private int[] effectX = new int[3];
    private int[] effectY = new int[3];

    private ScaledGraphics screenBuffer = null;
    private boolean ready = false;

    private static int languageIndex;

    private static String[][] strings;

    private SoundPlayer2 soundPlayer;

    private byte[] keyMap = {
            0, 1, 12, 13, 29, 30, 37, 38,
            2, 3, 14, 15, 31, 32, 39, 40,
            4, 5, 16, 17, 33, 34, 41, 42,
            6, 7, 19, 20, 9, 22, 10, 11, 23, 24, 56, 61, 54, 55,
            63, 45, 46, 52, 53, 62, 69
    };
    private byte[] keyMapExtra = { 59, 60, 65, 66, 67, 68 };
    private byte[] keyMapAlt = {
            47, 57, 64, 44, 48,
            58, 49, 49, 50, 51,
            18, 35, 43, 8, 21,
            36, 26, 26, 27, 28
    };
    private byte[] pageOrderD = { 17, 27, 40, 28, 41, 0, 1, 14, 2, 15, 3, 16 };
    private byte[] pageOrderE = { 4, 5, 80, 81, 35, 36, 48, 49, 18, 82, 83, 0, 62, 63, 76, 77 };

    /**
     * Returns true on the first overlap of the span (x1,y1)-(x2,y2) with the attack area or one
     * live effect, and records a hit marker. Spans are assumed ordered, x1 <= x2 and y1 <= y2.
     */
    private boolean hitTestRegion(int x1, int y1, int x2, int y2) {
        int i;

        // An attack area only counts while attacking without the special flag, and a zero-width
        // area (left equal to right) is treated as absent. The span tests catch partial overlap
        // and a span that fully contains the area's right or top edge.
        if (attacking && !attackSpecial && areaLeft != areaRight &&
                (
                        (areaLeft <= x1 && x1 <= areaRight)
                                || (areaLeft <= x2 && x2 <= areaRight)
                                || (x1 <= areaRight && areaRight <= x2)
                )
                && (
                (areaTop <= y1 && y1 <= areaBottom)
                        || (areaTop <= y2 && y2 <= areaBottom)
                        || (y1 <= areaTop && areaTop <= y2)
        )) {
            // Hit markers go into the first free slot of the 10 (activeFlags 0 means free); when
            // all 10 are busy the hit still counts but no marker is placed.
            for (i = 0; i < 10 && activeFlags[i] != 0; i++);
            if (i < 10) {
                activeFlags[i] = 4;
                effectX2[i] = (x1 + x2) / 2;
                // The marker's Y is centred on the attack area, not on the span; X is the span's
                // midpoint, e.g. x1=10, x2=30 gives 20.
                effectY2[i] = (areaTop + areaBottom) / 2;
            }

            return true;
        } else {
            for (int j = 0; j < 3; j++) {
                // Type 0 marks an empty effect slot.
                if (effectTypes[j] == 0) continue;

                int leftBound;
                int topBound;
                int rightBound;
                int bottomBound;

                switch (effectTypes[j]) {
                    // Type 4 boxes sit above their anchor, with the bottom edge at effectY: 8 wide
                    // and 8 tall when effectFlags is 0, 32 wide and 16 tall otherwise.
                    case 4:
                        if (effectFlags[j] == 0) {
                            leftBound = effectX[j] - 4;
                            rightBound = effectX[j] + 4;
                            topBound = effectY[j] - 8;
                            bottomBound = effectY[j];
                        } else {
                            leftBound = effectX[j] - 16;
                            rightBound = effectX[j] + 16;
                            topBound = effectY[j] - 16;
                            bottomBound = effectY[j];
                        }
                        break;
                    // All other types use a 16 by 16 box centred on the anchor.
                    default:
                        leftBound = effectX[j] - 8;
                        rightBound = effectX[j] + 8;
                        topBound = effectY[j] - 8;
                        bottomBound = effectY[j] + 8;
                        break;
                }

                if (
                        (leftBound <= x1 && x1 <= rightBound)
                        || (leftBound <= x2 && x2 <= rightBound)
                        || (x1 <= rightBound && rightBound <= x2)
                ) {
                    if (
                            (topBound <= y1 && y1 <= bottomBound)
                                    || (topBound <= y2 && y2 <= bottomBound)
                                    || (y1 <= topBound && topBound <= y2)
                    ) {
                        for (i = 0; i < 10 && activeFlags[i] != 0; i++);
                        if (i < 10) {
                            activeFlags[i] = 4;
                            effectX2[i] = (x1 + x2) / 2;
                            effectY2[i] = (topBound + bottomBound) / 2;
                        }
                        // Type 2 effects are used up on a hit: the slot is freed and activeCount
                        // drops. Other types stay live.
                        if (effectTypes[j] == 2) {
                            effectTypes[j] = 0;
                            activeCount--;
                        }
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Sets keyStates for raw key codes (digits 0-9 and '*') and for game actions. A code can match
     * both switches, so both are always checked.
     */
    protected void KEYPRESSED(int keyCode) {
        switch (keyCode) {
            case 42:
                if (ready) {
                    // '*' toggles the menu only on a fresh press; auto-repeat keeps keyStates[11]
                    // set, so holding the key does not flip it again.
                    if (!keyStates[11]) {
                        menuOpen = !menuOpen;
                    }
                    // Soft-key labels depend on the menu state, on whether sound is playing, and
                    // on delay2. When the menu is closed and delay2 is neither 0 nor 1, the labels
                    // stay unchanged.
                    if (menuOpen && !soundPlayer.isPlaying()) {
                        TextResources.setSoftKey(this, 2, optionLabelA);
                        TextResources.setSoftKey(this, 1, commonLabel);
                    }
                    if (!menuOpen && delay2 == 0) {
                        TextResources.setSoftKey(this, 1, labelContinue);
                        if (customLabel == null) {
                            TextResources.setSoftKey(this, 2, altLabel);
                        } else {
                            TextResources.setSoftKey(this, 2, customLabel);
                        }
                    }
                    if (menuOpen && soundPlayer.isPlaying()) {
                        TextResources.setSoftKey(this, 2, exitLabel2);
                        TextResources.setSoftKey(this, 1, commonLabel);
                    }
                    if (!menuOpen && delay2 == 1) {
                        TextResources.setSoftKey(this, 1, altLeftLabel);
                        TextResources.setSoftKey(this, 2, altLabel);
                    }
                }
                keyStates[11] = true;
                break;
            case 48:
                keyStates[0] = true;
                break;
            case 49:
                keyStates[1] = true;
                break;
            case 50:
                keyStates[2] = true;
                break;
            case 51:
                keyStates[3] = true;
                break;
            case 52:
                // A fresh press starts the animation at frame 1 only while idle, that is, not
                // attacking and actionCount 0. The game-action paths below skip the actionCount
                // check.
                if (!keyStates[4] && !attacking && actionCount == 0) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[4] = true;
                break;
            case 53:
                keyStates[5] = true;
                break;
            case 54:
                if (!keyStates[6] && !attacking && actionCount == 0) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[6] = true;
                break;
            case 55:
                keyStates[7] = true;
                break;
            case 56:
                keyStates[8] = true;
                break;
            case 57:
                keyStates[9] = true;
                break;
        }

        switch (getGameAction(keyCode)) {
            case 1:
                keyStates[12] = true;
                break;
            case 2:
                if (!keyStates[14] && !attacking) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[14] = true;
                break;
            case 5:
                if (!keyStates[15] && !attacking) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[15] = true;
                break;
            case 6:
                keyStates[13] = true;
                break;
            case 8:
                keyStates[16] = true;
                break;
        }
    }

    /**
     * Clears the flags set in KEYPRESSED. Releasing a direction or key 4/6 resets the animation
     * unless an attack is in progress. '#' (35) is cleared here but is never set on press.
     */
    protected void KEYRELEASED(int keyCode) {
        switch (keyCode) {
            case 35:
                keyStates[10] = false;
                break;
            case 42:
                keyStates[11] = false;
                break;
            case 48:
                keyStates[0] = false;
                break;
            case 49:
                keyStates[1] = false;
                break;
            case 50:
                keyStates[2] = false;
                break;
            case 51:
                keyStates[3] = false;
                break;
            case 52:
                keyStates[4] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 53:
                keyStates[5] = false;
                break;
            case 54:
                keyStates[6] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 55:
                keyStates[7] = false;
                break;
            case 56:
                keyStates[8] = false;
                break;
            case 57:
                keyStates[9] = false;
                break;
        }

        switch (getGameAction(keyCode)) {
            case 1:
                keyStates[12] = false;
                break;
            case 2:
                keyStates[14] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 5:
                keyStates[15] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 6:
                keyStates[13] = false;
                break;
            case 8:
                keyStates[16] = false;
                break;
        }
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
        ScaledGraphics screen = new ScaledGraphics();
    }

    protected void drawContent(Graphics g) {
        if (menuOpen && ready) {
            g.setColor(0);
            g.fillRect(20, 84, 135, 30);
            g.setColor(255, 255, 255);
            g.drawRect(20, 84, 135, 30);
            // The text baseline is 7 pixels below the box top at 84.
            drawCenteredString(g, g.getFont(), getWidth(), strings[languageIndex][73], 84 + 7);
        }
    }

    /**
     * x is computed as (canvasWidth/2 - textWidth/2) >> 1 and then drawn at an offset of 20. For
     * example, width 176 and text 40 give (88-20)>>1 = 34, so the text is drawn at 54. Anchor 20
     * is TOP|LEFT.
     */
    public static short drawCenteredString(Graphics g, Font font, int canvasWidth, String text, int y) {
        short x;
        x = (short) (canvasWidth / 2 - font.stringWidth(text) / 2 >> 1);
        g.drawString(text, 20 + x, (short) y, 20);
        return x;
    }

    protected synchronized void prepareRender(ScaledGraphics screen) {
        screenBuffer = screen;
    }

    // Reads a 32-bit little-endian integer; returns what was read so far on error.
    protected int readInt(InputStream stream) {
        // If a read fails partway, the bytes read so far are kept. At end of stream read() returns
        // -1, and & 255 turns that into 255, not 0.
        int n = 0;
        try {
            n = (stream.read() & 255);
            n += (stream.read() & 255) * 256;
            n += (stream.read() & 255) * 65536;
            n += (stream.read() & 255) * 16777216;
        } catch (Exception e) {}
        return n;
    }

    protected void loadResources() {
        try {
            InputStream in = CalraRel.getResourceAsStream(this.getClass(), "/b.dat", "k");
            // The header holds a 16-bit little-endian count of 2-byte entries, which are skipped.
            // For example, bytes 3,0 skip 6 bytes.
            int X = ((in.read() & 255) + (in.read() & 255) * 256) * 2;

            in.skip(X);

            // These three bytes are skipped; palette entry 0 is fixed to 0 instead of being read.
            in.read();
            in.read();
            in.read();

            setColorMapping(0, 0);

            // first palette: 15 RGB entries after the fixed first colour
            for (int n = 1; n < 16; n++) {
                // Each colour is three bytes in R,G,B order, packed as 0xRRGGBB.
                setColorMapping(n, (in.read() << 16) + (in.read() << 8) + in.read());
            }

            // read(byte[]) may fill less than the whole array; any unfilled part keeps its earlier
            // contents. Any failure while loading is swallowed, which leaves partial data.
            in.read(spriteData2);

            // second palette: 16 RGB entries
            for (int n = 0; n < 16; n++) {
                setColorMapping(16 + n, (in.read() << 16) + (in.read() << 8) + in.read());
            }

            in.read(imageData);

            in.close();
            System.gc();

        } catch (Exception e) {}
    }

    // Each tile is 32 bytes of packed 4-bit pixels, unpacked into 64 bytes.
    protected void loadTilesA() {
        byte[] tile = new byte[8 * 8];

        // Each keyMap entry picks a 32-byte tile in spriteData2, and the tile is loaded into
        // sprite slot t. The high nibble is the left pixel of each pair.
        for (int t = 0; t < keyMap.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((spriteData2[keyMap[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((spriteData2[keyMap[t] * 32 + i]) & 0xf);
            }

            loadSprite(t, tile);
        }
    }

    protected void loadTilesB() {
        byte[] tile = new byte[8 * 8];

        // The loop count comes from keyMapExtra, but the indices come from keyMap, so only the
        // first 6 keyMap tiles are loaded here.
        for (int t = 0; t < keyMapExtra.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((spriteData2[keyMap[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((spriteData2[keyMap[t] * 32 + i]) & 0xf);
            }
            loadSprite(t, tile);
        }
    }

    protected void loadTilesC() {
        byte[] tile = new byte[8 * 8];

        for (int t = 0; t < keyMapExtra.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((spriteData2[keyMapExtra[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((spriteData2[keyMapExtra[t] * 32 + i]) & 0xf);
            }
            loadSprite(t, tile);
        }
    }

    protected void loadTilesD() {
        byte[] tile = new byte[8 * 8];

        // keyMapAlt holds two sets of 10 tiles. The first set is used when elapsed is 0, the
        // second otherwise, and they load into sprite slots 45-54.
        for (int t = 0; t < 10; t++) {
            for (int i = 0; i < 32; i++) {
                if (elapsed == 0) {
                    tile[i * 2] = (byte) ((spriteData2[keyMapAlt[t] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((spriteData2[keyMapAlt[t] * 32 + i]) & 0xf);
                } else {
                    tile[i * 2] = (byte) ((spriteData2[keyMapAlt[t + 10] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((spriteData2[keyMapAlt[t + 10] * 32 + i]) & 0xf);
                }
            }
            loadSprite(45 + t, tile);
        }
    }

    // Tiles from imageData use the second palette, so non-transparent pixels are shifted by 16.
    protected void loadAllTiles() {
        byte[] tile = new byte[8 * 8];

        for (int t = 0; t < 14; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[(84 + t) * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[(84 + t) * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(55 + t, tile);
            drawPiece(packCell(0, false, 0, false, false, 55 + t), (short) t, (short) 16);
        }

        // These tiles overwrite slots 55 and up, which were filled just above. That is why the
        // board cells drawn in the first loop keep the earlier images only if drawPiece copies
        // them.
        for (int t = 0; t < pageOrderD.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[pageOrderD[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[pageOrderD[t] * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(55 + t, tile);
        }

        drawPiece(packCell(0, false, 0, false, false, 55), (short) 10, (short) 1);

        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[(102 + t) * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[(102 + t) * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(224 + t, tile);
        }

        // A negative stage or direction means none is chosen, so its slot tiles are not reloaded.
        if (lastStage >= 0) {
            loadSlotTiles(0, lastStage);
        }
        if (lastDir >= 0) {
            loadSlotTiles(1, lastDir);
        }
    }

    protected void loadLevelTiles(int level) {
        byte[] tile = new byte[8 * 8];

        // Levels 0 and 3 take their four corner tiles from tileMapC and draw them as a 2 by 2
        // block at columns 13-14, rows 0-1. Level 3 then loads pageOrderE tiles into the same
        // sprites without redrawing them.
        if (level == 3 || level == 0) {
            for (int p = 0; p < 4; p++) {
                for (int i = 0; i < 32; i++) {
                    tile[i * 2] = (byte) ((imageData[tileMapC[level * 4 + p] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((imageData[tileMapC[level * 4 + p] * 32 + i]) & 0xf);

                    if (tile[i * 2] > 0) tile[i * 2] += 16;
                    if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
                }
                loadSprite(76 + p, tile);
            }

            drawPiece(packCell(0, false, 0, false, false, 76), (short) 13, (short) 0);
            drawPiece(packCell(0, false, 0, false, false, 77), (short) 14, (short) 0);
            drawPiece(packCell(0, false, 0, false, false, 78), (short) 13, (short) 1);
            drawPiece(packCell(0, false, 0, false, false, 79), (short) 14, (short) 1);
        }

        if (level != 0) {
            for (int p = 0; p < 4; p++) {
                for (int i = 0; i < 32; i++) {
                    // pageOrderE holds 4 tiles per level starting at level 1, so its 16 entries
                    // cover levels 1-4.
                    tile[i * 2] = (byte) ((imageData[pageOrderE[(level - 1) * 4 + p] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((imageData[pageOrderE[(level - 1) * 4 + p] * 32 + i]) & 0xf);

                    if (tile[i * 2] > 0) tile[i * 2] += 16;
                    if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
                }
                loadSprite(76 + p, tile);
            }

            if (level != 3) {
                drawPiece(packCell(0, false, 0, false, false, 76), (short) 13, (short) 0);
                drawPiece(packCell(0, false, 0, false, false, 77), (short) 14, (short) 0);
                drawPiece(packCell(0, false, 0, false, false, 78), (short) 13, (short) 1);
                drawPiece(packCell(0, false, 0, false, false, 79), (short) 14, (short) 1);
            }
        }
    }

    protected void loadSlotTiles(int slot, int index) {
        byte[] tile = new byte[8 * 8];

        // Slot 0 uses sprites 68-71 and slot 1 uses sprites 72-75, 4 tiles each from tileMapC.
        int base = slot * 4;
        base += 68;

        for (int p = 0; p < 4; p++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[tileMapC[index * 4 + p] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[tileMapC[index * 4 + p] * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(base + p, tile);
        }
    }
}
