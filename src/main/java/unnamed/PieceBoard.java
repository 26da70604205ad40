/*
 * Keeps a board of 12-pixel sprite cells in a 204x204 backBuffer whose edges wrap into each other,
 * and copies views of it into a frame image that paint puts on screen. Coordinates are given on an
 * 8-unit scale and widened by half (x + x/2) to pixels before use. loadSprite turns an 8x8 mask of
 * colorMap indices into a 12x12 image in spriteBank0. drawPiece decodes a packCell value and draws
 * the matching bank image through renderer into backBuffer at a scrolled, wrapped grid spot;
 * drawWrappedRegion copies a scrolled area of backBuffer into frameGraphics, and drawSpriteAt
 * draws a cell straight into frameGraphics. Apart from colorTable, every field is static and
 * shared by all instances, so the constructor must run before drawPiece, createBuffer before the
 * frame-level draws, and setColorMapping before loadSprite.
 */
package unnamed;

import com.telrivia.fullscreen.FullVxxxBaseCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/** Сетка спрайтов 12x12 в кольцевом буфере доски. Хранит до 256 спрайтов,
  * каждый строится из маски 8x8 с раскраской по таблице цветов.
  *  - Массивы спрайтов индексируются ячейкой&0xFF (0..255).
  *  - 8 банков спрайтов x до 256 спрайтов.
  *  - Фрейм-буфер (frameImage) выводится целиком в paint. */
public class PieceBoard extends FullVxxxBaseCanvas {

    // === RENDERING CONSTANTS ===

    /** Граница видимой области для drawSpriteAt */
    protected static final int CLIP_LIMIT = 180;
    /** Граница экрана */
    protected static final int SCREEN_LIMIT = 180;
    /** Размер отображаемого спрайта на экране (px) */
    protected static final int SPRITE_SIZE = 12;
    /** Логический размер ячейки сетки */
    protected static final int CELL_SIZE = 12;
    /** X-смещение origin (всегда 0) */
    protected static final int ORIGIN_X = 0;
    /** Y-смещение origin (всегда 0) */
    protected static final int ORIGIN_Y = 0;
    /** Размер буфера доски (px) */
    protected static final int BOARD_SIZE = 204;
    /** Граница переноса координат в буфере доски (px) */
    protected static final int BOARD_EXTENT = 204;

    static {
        // initStatics makes this same call again when it resets the class fields.
        CalraRel.classLoaded("j");
    }

    // ========== OFFSCREEN BUFFER ==========

    /** Backing-буфер для отложенного вывода пикселей (BOARD_EXTENT x BOARD_EXTENT) */
    protected static Image backBuffer = null;
    /** Scaled-обертка для backing-изображения */
    protected static ScaledGraphics renderer = new ScaledGraphics();
    /** Ширина экранного буфера (задаётся в createBuffer) */
    protected static int bufferWidth = 0;
    /** Высота экранного буфера (задаётся в createBuffer) */
    protected static int bufferHeight = 0;
    /** Оффскринный frame-буфер */
    protected static Image frameImage = null;
    /** Graphics frame-буфера */
    protected static Graphics frameGraphics = null;

    // ========== GRID / CAMERA ==========

    /** Текущий столбец сетки */
    protected static int cursorX = 0;
    /** Текущая строка сетки */
    protected static int cursorY = 0;
    /** X-offset панорамирования */
    protected static int scrollOffsetX = 0;
    /** Y-offset панорамирования */
    protected static int scrollOffsetY = 0;
    /** Число столбцов */
    protected static int gridColumns = 0;
    /** Число строк */
    protected static int gridRows = 0;
    /** Индекс столбца подсвеченной ячейки */
    protected static int highlightX = 0;
    /** Индекс строки подсвеченной ячейки */
    protected static int highlightY = 0;
    /** Индекс выбранной ячейки */
    protected static int selectedIndex = 0;
    /** X-координата hover-ячейки */
    protected static int hoverX = 0;
    /** Y-координата hover-ячейки */
    protected static int hoverY = 0;
    /** Текущий кадр анимации */
    protected static int animationFrame = 0;
    /** Счётчик таймера анимации */
    protected static int animationTicks = 0;
    /** Активный слой */
    protected static int activeLayer = 0;
    /** Уровень затухания оверлея */
    protected static int fadeLevel = 0;
    /** Шаг затухания */
    protected static int fadeStep = 0;
    /** X последней отрисованной ячейки */
    protected static int lastPaintX = 0;
    /** Y последней отрисованной ячейки */
    protected static int lastPaintY = 0;
    /** Количество спрайтов в очереди отрисовки */
    protected static int pendingCount = 0;
    /** Таймер вспышки */
    protected static int flashTimer = 0;
    /** X-смещение drag-курсора */
    protected static int dragOffsetX = 0;
    /** Y-смещение drag-курсора */
    protected static int dragOffsetY = 0;
    /** X начальной позиции при начале тача */
    protected static int dragStartX = 0;
    /** X грязной области (задаётся в markDirty) */
    protected static int dirtyX = 0;
    /** Y грязной области (задаётся в markDirty) */
    protected static int dirtyY = 0;

    // ========== SPRITE SYSTEM ==========

    /** Таблица цветов (индекс 0..255 -> RGB) для раскраски спрайтов */
    protected static int[] colorMap = new int[256];
    /** Каналы цветов 64 пикселей исходной маски 8x8 */
    protected int[][] colorTable = new int[64][4];
    /** Буфер пикселей спрайта 12x12 после ресемплинга */
    protected static int[] pixelBuffer = new int[256];
    /** Исходные данные спрайтов 8x8 (индексы в colorMap) */
    protected static byte[][] spriteData = new byte[256][8 * 8];
    /** Банк спрайтов 0 (индекс = ячейка&0xFF) */
    protected static Image[] spriteBank0 = new Image[256];
    /** Банк спрайтов 1 */
    protected static Image[] spriteBank1 = new Image[256];
    /** Банк спрайтов 2 */
    protected static Image[] spriteBank2 = new Image[256];
    /** Банк спрайтов 3 */
    protected static Image[] spriteBank3 = new Image[256];
    /** Банк спрайтов 4 */
    protected static Image[] spriteBank4 = new Image[256];
    /** Банк спрайтов 5 */
    protected static Image[] spriteBank5 = new Image[256];
    /** Банк спрайтов 6 */
    protected static Image[] spriteBank6 = new Image[256];
    /** Банк спрайтов 7 */
    protected static Image[] spriteBank7 = new Image[256];
    /** Индекс исходного пикселя (0..7) для каждого из 12 выходных */
    protected static int[] bandIndex = { 0, 0, 1, 2, 2, 3, 4, 4, 5, 6, 6, 7 };
    /** Дробная позиция выходного пикселя внутри исходного (Q16 fixed-point) */
    protected static int[] weightOffsets = { 0 - (bandIndex[0] << 16), 43690 - (bandIndex[1] << 16),
            87381 - (bandIndex[2] << 16), 131072 - (bandIndex[3] << 16),
            174762 - (bandIndex[4] << 16), 218453 - (bandIndex[5] << 16),
            262144 - (bandIndex[6] << 16), 305834 - (bandIndex[7] << 16),
            349525 - (bandIndex[8] << 16), 393216 - (bandIndex[9] << 16),
            436906 - (bandIndex[10] << 16), 480597 - (bandIndex[11] << 16) };

    /**
     * Sets up the shared board buffer and renderer; it does not create frameImage, so createBuffer
     * still has to run before drawWrappedRegion or drawSpriteAt. Because the arrays are static,
     * banks 1 to 7 and spriteData keep whatever an earlier instance or loadSprite left in them.
     */
    PieceBoard(int width, int height) {
        // Очистка таблицы цветов и банка 0
        for (int index = 0; index < 256; index++) {
            // Index 0 is cleared too, and loadSprite looks up every mask byte of 0 in colorMap[0],
            // so empty mask pixels read as 0 unless setColorMapping later changes that slot.
            colorMap[index] = 0x00000000;
            // Only bank 0 is emptied here, so drawPiece and drawSpriteAt skip every slot until
            // loadSprite refills it.
            spriteBank0[index] = null;
        }
        // Создание offscreen-буфера: BOARD_EXTENT x BOARD_EXTENT
        backBuffer = Image.createImage(BOARD_EXTENT, BOARD_EXTENT);
        // Each new instance replaces the shared backBuffer, so a board drawn through an earlier
        // instance is dropped.
        Graphics g = backBuffer.getGraphics();
        // A new mutable image starts white; filling it opaque black makes cells that were never
        // drawn show black when drawWrappedRegion copies them out.
        g.setColor(0x00000000);
        g.fillRect(0, 0, BOARD_EXTENT, BOARD_EXTENT);
        // From here on renderer draws into backBuffer, which drawPiece relies on; initStatics
        // later swaps in a new ScaledGraphics that has not been given this Graphics.
        renderer.setGraphics(g);
    }

    /** Blit region backBuffer>screen, обёрнутый с панорамированием (tileable). */
    public static final void drawWrappedRegion(
            int destX, int destY, int width, int height, int srcX, int srcY) {
        // destX, destY, width and height choose the area of backBuffer and srcX, srcY its place in
        // frameImage, all on the 8-unit scale; only the backBuffer side gets the scroll offset.
        // Example: destX 100 with scrollOffsetX 30 gives adjX 150 + 30 = 180, and width 40 gives
        // adjW 60.
        int adjX = (destX + (destX >> 1)) + scrollOffsetX;
        int adjY = (destY + (destY >> 1)) + scrollOffsetY;
        int adjW = width + (width >> 1);
        int adjH = height + (height >> 1);
        // The frame position is widened the same way but not scrolled, so the view lands at a
        // fixed spot while the board moves under it.
        int screenX = srcX + (srcX >> 1);
        int screenY = srcY + (srcY >> 1);
        screenX += ORIGIN_X;
        screenY += ORIGIN_Y;
        // A single subtract or add brings adjX into 0..203 only when it starts within one extent
        // of that range, that is -204..407; the same holds for adjY below.
        if (adjX >= BOARD_EXTENT)
            adjX -= BOARD_EXTENT;
        else if (adjX < 0)
            adjX += BOARD_EXTENT;
        if (adjY >= BOARD_EXTENT)
            adjY -= BOARD_EXTENT;
        else if (adjY < 0)
            adjY += BOARD_EXTENT;
        // The area is cut where it runs past the right or bottom edge, and the overflow is read
        // from the left or top of backBuffer and placed right after the first piece. Continuing
        // the example, 180 + 60 > 204, so 24 columns come from x 180 and 36 from x 0, drawn at
        // screenX and screenX + 24. Each cut assumes adjW and adjH are at most 204.
        if (adjX + adjW > BOARD_EXTENT) {
            if (adjY + adjH > BOARD_EXTENT) {
                // Four pieces: the buffer's bottom-right corner goes to the top-left of the view,
                // its top-right corner below that, its bottom-left corner to the right, and its
                // top-left corner diagonally after.
                frameGraphics.drawRegion(backBuffer, adjX, adjY, BOARD_EXTENT - adjX,
                        BOARD_EXTENT - adjY, 0, screenX, screenY, 0);
                frameGraphics.drawRegion(backBuffer, adjX, 0, BOARD_EXTENT - adjX,
                        adjY + adjH - BOARD_EXTENT, 0, screenX,
                        screenY + (BOARD_EXTENT - adjY), 0);
                frameGraphics.drawRegion(backBuffer, 0, adjY, adjX + adjW - BOARD_EXTENT,
                        BOARD_EXTENT - adjY, 0, screenX + (BOARD_EXTENT - adjX),
                        screenY, 0);
                frameGraphics.drawRegion(backBuffer, 0, 0, adjX + adjW - BOARD_EXTENT,
                        adjY + adjH - BOARD_EXTENT, 0, screenX + (BOARD_EXTENT - adjX),
                        screenY + (BOARD_EXTENT - adjY), 0);
            } else {
                // Right edge only: the part up to x 204 first, then the wrapped columns from x 0
                // beside it, both with full height adjH.
                frameGraphics.drawRegion(backBuffer, adjX, adjY, BOARD_EXTENT - adjX, adjH, 0,
                        screenX, screenY, 0);
                frameGraphics.drawRegion(backBuffer, 0, adjY, adjX + adjW - BOARD_EXTENT, adjH, 0,
                        screenX + (BOARD_EXTENT - adjX), screenY, 0);
            }
        } else {
            // No right-edge overflow, so only the rows are split; the wrapped rows from y 0 go
            // below the first piece.
            if (adjY + adjH > BOARD_EXTENT) {
                frameGraphics.drawRegion(backBuffer, adjX, adjY, adjW, BOARD_EXTENT - adjY, 0,
                        screenX, screenY, 0);
                frameGraphics.drawRegion(backBuffer, adjX, 0, adjW, adjY + adjH - BOARD_EXTENT, 0,
                        screenX, screenY + (BOARD_EXTENT - adjY), 0);
            } else {
                // Nothing crosses an edge, so a single copy is enough. Every branch writes through
                // frameGraphics, which exists only after createBuffer.
                frameGraphics.drawRegion(backBuffer, adjX, adjY, adjW, adjH, 0, screenX,
                        screenY, 0);
            }
        }
    }

    /** Сброс offset'ов панорамирования */
    public static final void resetScrollOffset() {
        // drawWrappedRegion and drawPiece read these offsets; drawSpriteAt ignores them.
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    public static final void onViewChanged(int mode, int count) {
    }

    /** Упакованная ячейка (16 бит).
     *  [15-13] pieceType (3 бита: 0-7)
     *  [12]    column
     *  [11-10] rotation (0..3, шаг 90°)
     *  [9]     flipH
     *  [8]     flipV
     *  [7-0]   paletteIdx (8 бит: 0-255)
     */
    public static final short packCell(int pieceType, boolean column, int rotation, boolean flipH,
            boolean flipV, int paletteIdx) {
        // Each argument is masked to its field width before shifting, so an out-of-range value
        // drops its high bits instead of spilling into a neighbour field; rotation 5, for
        // instance, is stored as 1.
        int packed = 0;
        packed |= (pieceType & 7) << 13;
        packed |= (column ? 1 : 0) << 12;
        packed |= (rotation & 3) << 10;
        packed |= (flipH ? 1 : 0) << 9;
        packed |= (flipV ? 1 : 0) << 8;
        // Example: packCell(5, false, 1, true, false, 0x2A) gives 0xA000 | 0x400 | 0x200 | 0x2A =
        // 0xA62A.
        packed |= (paletteIdx & 0xFF);
        // The short keeps all 16 bits; with pieceType 4 to 7 bit 15 is set and the value is
        // negative, which the decoders handle by masking after each shift.
        return (short) packed;
    }

    /** 
     *  Создать frame-буфер размером (w * 1.5) x (h * 1.5); прежний буфер освобождается.
     *  @param w ширина до масштабирования
     *  @param h высота до масштабирования
     */
    public static final void createBuffer(int w, int h) {
        // Releasing first leaves the old frame unreferenced before the new image is allocated, so
        // both are not held at once.
        releaseBuffer();
        // The size is widened by half like every coordinate here: createBuffer(120, 120) makes a
        // 180x180 frame, the same bound CLIP_LIMIT sets for drawSpriteAt.
        bufferWidth = w + (w >> 1);
        bufferHeight = h + (h >> 1);
        frameImage = Image.createImage(bufferWidth, bufferHeight);
        frameGraphics = frameImage.getGraphics();
        // A new mutable image starts white; this clears it to opaque black before anything is
        // drawn.
        frameGraphics.setColor(0x00000000);
        frameGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /** Release frame buffer. */
    public static final void releaseBuffer() {
        // Until the next createBuffer, frameGraphics is null, so drawWrappedRegion and
        // drawSpriteAt must not be called, while paint simply skips the frame image.
        frameImage = null;
        frameGraphics = null;
        // System.gc only asks the VM to collect; it gives the dropped image a chance to be
        // reclaimed before a new one is made.
        System.gc();
    }

    // === Grid rendering ===
    /** Нарисовать спрайт ячейки в backBuffer по координатам сетки (шаг 12 px)
     *  со сдвигом панорамирования и переносом через край буфера.
     *  
     *  rotation/flipH/flipV переводятся в transform для drawRegion:
     *  - без отражений: rotation 0 > 0, 1 > 5, 2 > 3, 3 > 6
     *  - flipH: 1, 7, 2, 4
     *  - flipV: 2, 4, 1, 7
     *  - flipH и flipV: 3, 6, 0, 5
     */
    public static final void drawPiece(
            short cell, short gridX, short gridY) {
        // Shifting a short sign-extends it, but each mask keeps just its own bits: for 0xA62A
        // (short -22998) cell >> 13 is -3, and -3 & 7 is 5. paletteIdx is cell & 0xFF, so it
        // always lies in 0..255 and fits every bank.
        int pieceType = (cell >> 13) & 7;
        int paletteIdx = cell & 0xFF;
        int rotation = (cell >> 10) & 3;
        int flipH = (cell >> 9) & 1;
        int flipV = (cell >> 8) & 1;
        // rotation and the two flips become a Sprite TRANS_* value for drawRegion: 0 NONE, 1
        // MIRROR_ROT180, 2 MIRROR, 3 ROT180, 4 MIRROR_ROT270, 5 ROT90, 6 ROT270, 7 MIRROR_ROT90.
        // The flipV row is the flipH row shifted by two rotations, and both flips together equal a
        // 180-degree turn, so that row is the unflipped row shifted by two.
        int transform = 0;
        if (flipH == 0 && flipV == 0) {
            switch (rotation) {
                case 0:
                    transform = 0;
                    break;
                case 1:
                    transform = 5;
                    break;
                case 2:
                    transform = 3;
                    break;
                case 3:
                    transform = 6;
                    break;
            }
        } else if (flipH != 0 && flipV == 0) {
            switch (rotation) {
                case 0:
                    transform = 1;
                    break;
                case 1:
                    transform = 7;
                    break;
                case 2:
                    transform = 2;
                    break;
                case 3:
                    transform = 4;
                    break;
            }
        } else if (flipH == 0 && flipV != 0) {
            switch (rotation) {
                case 0:
                    transform = 2;
                    break;
                case 1:
                    transform = 4;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 7;
                    break;
            }
        } else { // flipH && flipV
            switch (rotation) {
                case 0:
                    transform = 3;
                    break;
                case 1:
                    transform = 6;
                    break;
                case 2:
                    transform = 0;
                    break;
                case 3:
                    transform = 5;
                    break;
            }
        }
        // null spriteBank[paletteIdx] = пустая ячейка, не рисовать
        if (!(pieceType == 0 && spriteBank0[paletteIdx] != null
                || pieceType == 1 && spriteBank1[paletteIdx] != null
                || pieceType == 2 && spriteBank2[paletteIdx] != null
                || pieceType == 3 && spriteBank3[paletteIdx] != null
                || pieceType == 4 && spriteBank4[paletteIdx] != null
                || pieceType == 5 && spriteBank5[paletteIdx] != null
                || pieceType == 6 && spriteBank6[paletteIdx] != null
                || pieceType == 7 && spriteBank7[paletteIdx] != null)) {
            // An empty cell leaves its spot in backBuffer untouched, so it does not erase what an
            // earlier call drew there.
            return;
        }
        // (g << 3) + (g << 2) is g * 12, one sprite per grid step: gridX 16 gives 192.
        int destX = (gridX << 3) + (gridX << 2);
        int destY = (gridY << 3) + (gridY << 2);
        // The scroll offset moves the board inside the ring buffer; as in drawWrappedRegion, one
        // subtract or add wraps a value only when it lies within one extent of 0..203. Example:
        // gridX 16 with scrollOffsetX 5 gives 197.
        destX += scrollOffsetX;
        destY += scrollOffsetY;
        if (destX >= BOARD_EXTENT)
            destX -= BOARD_EXTENT;
        else if (destX < 0)
            destX += BOARD_EXTENT;
        if (destY >= BOARD_EXTENT)
            destY -= BOARD_EXTENT;
        else if (destY < 0)
            destY += BOARD_EXTENT;
        // A sprite starting within 12 pixels of the right or bottom edge is drawn in two or four
        // pieces, the overflow placed from coordinate 0. destX 192 still fits exactly (192 + 12 =
        // 204); 197 does not, giving leftW 7 and 5 columns at x 0.
        if (destX + SPRITE_SIZE <= BOARD_EXTENT) {
            if (destY + SPRITE_SIZE <= BOARD_EXTENT) {
                // Full blit / no wrap
                renderer.fillRectRaw(destX, destY, SPRITE_SIZE, SPRITE_SIZE);
                // No wrap: the target area goes through renderer.fillRectRaw, then the whole 12x12
                // image of the bank chosen by pieceType is drawn with the decoded transform at the
                // same spot.
                switch (pieceType) {
                    case 0:
                        renderer.drawRegionScaled(spriteBank0[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                    case 1:
                        renderer.drawRegionScaled(spriteBank1[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                    case 2:
                        renderer.drawRegionScaled(spriteBank2[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                    case 3:
                        renderer.drawRegionScaled(spriteBank3[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                    case 4:
                        renderer.drawRegionScaled(spriteBank4[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                    case 5:
                        renderer.drawRegionScaled(spriteBank5[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                    case 6:
                        renderer.drawRegionScaled(spriteBank6[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                    case 7:
                        renderer.drawRegionScaled(spriteBank7[paletteIdx], 0, 0, SPRITE_SIZE,
                                SPRITE_SIZE, transform, destX, destY, 0);
                        break;
                }
            } else {
                // Wrap around Y axis
                int topH = BOARD_EXTENT - destY;
                // Just topH rows fit below destY; drawSpritePart works out which source rows make
                // up this top part of the transformed sprite.
                renderer.fillRectRaw(destX, destY, SPRITE_SIZE, topH);
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], 0, 0, SPRITE_SIZE, topH,
                                transform, destX, destY, 0);
                        break;
                }
                // Remaining rows go to the top of the buffer. They start at row topH of the
                // transformed sprite.
                renderer.fillRectRaw(destX, 0, SPRITE_SIZE, destY + SPRITE_SIZE - BOARD_EXTENT);
                // The remaining destY + 12 - 204 rows land at y 0: destY 197 gives topH 7 here and
                // 5 rows at the top of the buffer.
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], 0, topH, SPRITE_SIZE,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                }
            }
        } else {
            // Wrap around X axis
            int leftW = BOARD_EXTENT - destX;
            // leftW columns fit before the right edge; with destX 197 that is 7, and the other 5
            // columns are drawn at x 0.
            if (destY + SPRITE_SIZE <= BOARD_EXTENT) {
                // Wrap X only
                renderer.fillRectRaw(destX, destY, leftW, SPRITE_SIZE);
                // Left part of the transformed sprite, full height, at destX.
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], 0, 0, leftW, SPRITE_SIZE,
                                transform, destX, destY, 0);
                        break;
                }
                // Remaining columns go to the left edge of the buffer. They start at column leftW
                // of the transformed sprite.
                renderer.fillRectRaw(0, destY, destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE);
                // The right part starts at column leftW of the transformed sprite and is placed at
                // x 0 in the same row band.
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, SPRITE_SIZE, transform, 0,
                                destY, 0);
                        break;
                }
            } else {
                // Wrap both X and Y axes
                int topH = BOARD_EXTENT - destY;
                // Four quarters are drawn. Each one's offset (leftW, topH) in the transformed
                // sprite matches where it lands after wrapping.
                renderer.fillRectRaw(destX, destY, leftW, topH);
                // Top-left quarter of the transformed sprite at (destX, destY), sized leftW by
                // topH.
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], 0, 0, leftW, topH,
                                transform, destX, destY, 0);
                        break;
                }
                renderer.fillRectRaw(0, destY, destX + SPRITE_SIZE - BOARD_EXTENT, topH);
                // Top-right quarter: columns from leftW, rows 0 to topH, drawn at x 0.
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], leftW, 0,
                                destX + SPRITE_SIZE - BOARD_EXTENT, topH, transform, 0, destY, 0);
                        break;
                }
                // bottom-left
                renderer.fillRectRaw(destX, 0, leftW, destY + SPRITE_SIZE - BOARD_EXTENT);
                // Bottom-left quarter: rows from topH, drawn at y 0 in the same column band as the
                // first piece.
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], 0, topH, leftW,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, destX, 0, 0);
                        break;
                }
                // bottom-right
                renderer.fillRectRaw(0, 0, destX + SPRITE_SIZE - BOARD_EXTENT,
                        destY + SPRITE_SIZE - BOARD_EXTENT);
                // Bottom-right quarter: the part past both edges, drawn at the buffer origin.
                switch (pieceType) {
                    case 0:
                        drawSpritePart(spriteBank0[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                    case 1:
                        drawSpritePart(spriteBank1[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                    case 2:
                        drawSpritePart(spriteBank2[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                    case 3:
                        drawSpritePart(spriteBank3[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                    case 4:
                        drawSpritePart(spriteBank4[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                    case 5:
                        drawSpritePart(spriteBank5[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                    case 6:
                        drawSpritePart(spriteBank6[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                    case 7:
                        drawSpritePart(spriteBank7[paletteIdx], leftW, topH,
                                destX + SPRITE_SIZE - BOARD_EXTENT,
                                destY + SPRITE_SIZE - BOARD_EXTENT, transform, 0, 0, 0);
                        break;
                }
            }
        }
    }
    /**
     * Draws the part (x, y, w, h) of the transformed sprite at (destX, destY). The source part is
     * found by undoing the transform: bit 2 swaps the axes, bit 1 mirrors x and bit 0 mirrors y.
     */
    private static void drawSpritePart(Image sprite, int x, int y, int w, int h, int transform,
            int destX, int destY, int anchor) {
        // Example: transform 2 (MIRROR) with part (0, 0, 7, 12) reads source x 12 - 0 - 7 = 5,
        // columns 5 to 11, which the mirror puts on the left. Transform 5 (ROT90, values 4 and 1)
        // with part (0, 0, 12, 7) swaps to (0, 0, 7, 12), then y becomes 12 - 0 - 12 = 0, so
        // source columns 0 to 6 become the top 7 rows.
        if ((transform & 4) != 0) {
            int t = x;
            x = y;
            y = t;
            t = w;
            w = h;
            h = t;
        }
        // x is mirrored after the swap, so it works on the already swapped width; the order of the
        // swap and the two mirrors matters.
        if ((transform & 2) != 0)
            x = SPRITE_SIZE - x - w;
        if ((transform & 1) != 0)
            y = SPRITE_SIZE - y - h;
        // The source region keeps the full transform, so drawRegionScaled turns it like the whole
        // sprite and it fills exactly the target piece.
        renderer.drawRegionScaled(sprite, x, y, w, h, transform, destX, destY, anchor);
    }

    /** Пометить region как "грязный" и перерисовать. */
    public final void markDirty(int x, int y) {
        // Widened by half like every other coordinate: (10, 20) is stored as (15, 30).
        dirtyX = x + (x >> 1);
        dirtyY = y + (y >> 1);
        // serviceRepaints makes the pending paint run before this method returns, so the next call
        // sees a finished frame.
        repaint();
        serviceRepaints();
    }

    /**
     * Draws one cell straight into frameGraphics with the same transform table as drawPiece, but
     * with no scroll offset and no wrapping; the position is on the 8-unit scale and createBuffer
     * must have run first.
     */
    public static final void drawSpriteAt(
            short cell, short pixelX, short pixelY) {
        int pieceType = (cell >> 13) & 7;
        int paletteIdx = cell & 0xFF;
        int rotation = (cell >> 10) & 3;
        int flipH = (cell >> 9) & 1;
        int flipV = (cell >> 8) & 1;
        int transform = 0;
        if (flipH == 0 && flipV == 0) {
            switch (rotation) {
                case 0:
                    transform = 0;
                    break;
                case 1:
                    transform = 5;
                    break;
                case 2:
                    transform = 3;
                    break;
                case 3:
                    transform = 6;
                    break;
            }
        } else if (flipH != 0 && flipV == 0) {
            switch (rotation) {
                case 0:
                    transform = 1;
                    break;
                case 1:
                    transform = 7;
                    break;
                case 2:
                    transform = 2;
                    break;
                case 3:
                    transform = 4;
                    break;
            }
        } else if (flipH == 0 && flipV != 0) {
            switch (rotation) {
                case 0:
                    transform = 2;
                    break;
                case 1:
                    transform = 4;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 7;
                    break;
            }
        } else {
            switch (rotation) {
                case 0:
                    transform = 3;
                    break;
                case 1:
                    transform = 6;
                    break;
                case 2:
                    transform = 0;
                    break;
                case 3:
                    transform = 5;
                    break;
            }
        }
        // Example: pixelX 119 gives 178, which is drawn, while 120 gives 180, which reaches
        // CLIP_LIMIT and is skipped. On the low side pixelX -7 gives -7 + (-4) = -11 and is still
        // drawn partly visible, while -8 gives -12 and is skipped.
        short relX = (short) (pixelX + ((pixelX >> 1) + ORIGIN_X));
        short relY = (short) (pixelY + ((pixelY >> 1) + ORIGIN_Y));
        // Без переноса: спрайт вне видимой области не рисуется
        if (relX - ORIGIN_X >= CLIP_LIMIT || relY - ORIGIN_Y >= CLIP_LIMIT
                || relX - ORIGIN_X <= -SPRITE_SIZE || relY - ORIGIN_Y <= -SPRITE_SIZE)
            return;
        // Проверяется только банк 0: пустой слот не рисуется
        if (spriteBank0[paletteIdx] == null)
            return;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 | 4), so relX, relY is the sprite's
        // top-left corner.
        switch (pieceType) {
            case 0:
                frameGraphics.drawRegion(spriteBank0[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
            case 1:
                frameGraphics.drawRegion(spriteBank1[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
            case 2:
                frameGraphics.drawRegion(spriteBank2[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
            case 3:
                frameGraphics.drawRegion(spriteBank3[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
            case 4:
                frameGraphics.drawRegion(spriteBank4[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
            case 5:
                frameGraphics.drawRegion(spriteBank5[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
            case 6:
                frameGraphics.drawRegion(spriteBank6[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
            case 7:
                frameGraphics.drawRegion(spriteBank7[paletteIdx], 0, 0, SPRITE_SIZE, SPRITE_SIZE,
                        transform, relX, relY, 20);
                break;
        }
    }

    public static final int getBoardSize() {
        // Both accessors return 204, which is 17 sprite cells of 12 pixels per side.
        return BOARD_SIZE;
    }

    public static final int getBoardLimit() {
        return BOARD_EXTENT;
    }

    // === Sprite theme management ===

    /**
     *  Установить цвет для индекса палитры.
     *  Вызывать ПЕРЕД loadSprite(): loadSprite берёт цвета пикселей маски
     *  из colorMap.
     */
    public static final void setColorMapping(int paletteIdx, int argbColor) {
        // paletteIdx must be 0..255. loadSprite keeps just the three low bytes of each entry, so
        // the alpha byte of argbColor has no effect on the built sprite.
        colorMap[paletteIdx] = argbColor;
    }

    /**
     *  Загрузить спрайт p. Input = 64 байта маски 8x8, каждый — индекс в colorMap
     *  (0 = прозрачно). Маска растягивается до 12x12 с билинейной интерполяцией
     *  и сохраняется в spriteBank0[p]; остальные банки для p очищаются.
     */
    public final void loadSprite(int p, byte[] mask) {
        // p must be 0..255 and mask at least 64 bytes long, stored row by row at index py * 8 +
        // px.
        boolean needsTransparency = false;
        System.arraycopy(mask, 0, spriteData[p], 0, 8 * 8);
        // All eight banks are emptied for p and only spriteBank0 is rebuilt below, so after this
        // call drawPiece draws nothing for p with pieceType 1 to 7.
        spriteBank0[p] = null;
        spriteBank1[p] = null;
        spriteBank2[p] = null;
        spriteBank3[p] = null;
        spriteBank4[p] = null;
        spriteBank5[p] = null;
        spriteBank6[p] = null;
        spriteBank7[p] = null;
        for (int px = 0; px < 8; px++) {
            for (int py = 0; py < 8; py++) {
                int idx = (py << 3) + px;
                byte maskVal = mask[idx];
                // & 0xFF turns a negative byte into 128..255, so every byte value is a valid
                // colorMap index.
                int color = colorMap[maskVal & 0xFF]; // finalcolor from LUT
                // Чёрный цвет непустого пикселя сдвигается, чтобы не стать прозрачным
                if ((color & 0x00FFFFFF) == 0 && maskVal != 0) {
                    color += 0x00000008;
                }
                // maskVal==0 stays 0 = transparent
                if (maskVal == 0) {
                    // One empty mask pixel is enough to make createRGBImage use the alpha bytes; a
                    // mask with none gives a fully opaque image.
                    needsTransparency = true;
                }
                // Channel 0 is the low byte and goes back to the low byte of pixelBuffer, so
                // colour order is kept whatever the r and b names suggest.
                colorTable[idx][0] = (color) & 0xFF;
                colorTable[idx][1] = (color >> 8) & 0xFF;
                colorTable[idx][2] = (color >> 16) & 0xFF;
            }
        }
        int iX = 0;
        int iY = 0;
        int tX = 0;
        int tY = 0;
        int fX = 0;
        int fY = 0;
        int p1 = 0;
        int p2 = 0;
        int p3 = 0;
        int p4 = 0;
        int c1 = 0;
        int c2 = 0;
        int c3 = 0;
        int c4 = 0;
        int r = 0;
        int g = 0;
        int b = 0;
        // Выборка Resample 8x8 > 12x12(pixelBuffer):
        int address = 0;
        // Output pixel i blends source pixel bandIndex[i] with the next one by the Q16 fraction
        // weightOffsets[i]. Because 8 sources span 12 outputs, the fractions cycle 0, 2/3, 1/3: i
        // = 2 sits at 2 * 8 / 12 = 1.333, so it uses source 1 with fraction 87381 - 65536 = 21845.
        for (iY = 0; iY < SPRITE_SIZE; iY++) {
            tY = weightOffsets[iY];
            for (iX = 0; iX < SPRITE_SIZE; iX++) {
                tX = weightOffsets[iX];
                // Fractions are cut to Q10 (>> 6), multiplied to Q20 and shifted back to Q16 (>>
                // 4), which keeps the products within int. p4 weighs (x1, y1), p3 (x0, y1), p2
                // (x0, y0) and p1 (x1, y0). For iX 1, iY 0: tX 43690, tY 0, so p2 = 341 * 1024 >>
                // 4 = 21824, p1 = 682 * 1024 >> 4 = 43648 and p3 = p4 = 0.
                p4 = ((tX >> 6) * (tY >> 6)) >> (10 - 6);
                p3 = ((((1 << 16) - tX) >> 6) * (tY >> 6)) >> (10 - 6);
                p2 = ((((1 << 16) - tX) >> 6) * (((1 << 16) - tY) >> 6)) >> (10 - 6);
                p1 = ((tX >> 6) * (((1 << 16) - tY) >> 6)) >> (10 - 6);
                fX = address + iX;
                int x0 = bandIndex[iX];
                // Clamping to 7 makes the last column and row blend the edge source pixel with
                // itself instead of indexing past the 8x8 mask.
                int x1 = (x0 + 1) > 7 ? 7 : x0 + 1;
                int y0 = bandIndex[iY];
                int y1 = (y0 + 1) > 7 ? 7 : y0 + 1;
                c1 = x1 + (y1 << 3);
                c2 = x0 + (y1 << 3);
                c3 = x0 + (y0 << 3);
                c4 = x1 + (y0 << 3);
                // Truncation can leave the weights just under 65536: with the weights above, a
                // channel of 255 gives 255 * 65472 >> 16 = 254. At iX = iY = 0, p2 is 65536 and
                // the other weights are 0, so the source pixel is copied exactly.
                r = (colorTable[c1][0] * p4 + colorTable[c2][0] * p3 + colorTable[c3][0] * p2
                        + colorTable[c4][0] * p1) >> 16 & 0xFF;
                g = (colorTable[c1][1] * p4 + colorTable[c2][1] * p3 + colorTable[c3][1] * p2
                        + colorTable[c4][1] * p1) >> 16 & 0xFF;
                b = (colorTable[c1][2] * p4 + colorTable[c2][2] * p3 + colorTable[c3][2] * p2
                        + colorTable[c4][2] * p1) >> 16 & 0xFF;
                // A pixel next to one whose colour is 0 gets a darker mix, yet it is still made
                // fully opaque, because only an exact 0 keeps alpha 0.
                pixelBuffer[fX] = (b << 16) | (g << 8) | (r << 0);
                // Ненулевой цвет делается непрозрачным
                if (pixelBuffer[fX] != 0x00000000) {
                    pixelBuffer[fX] |= (0xFF << 24);
                }
            }
            // address is iY * 12, the row start in pixelBuffer; 144 pixels are used of its 256.
            address += SPRITE_SIZE;
        }
        // With needsTransparency false, createRGBImage ignores the alpha bytes and pixels left at
        // 0 show as opaque black.
        spriteBank0[p] = Image.createRGBImage(pixelBuffer, SPRITE_SIZE, SPRITE_SIZE,
                needsTransparency);
        System.gc();
    }

// ========== RENDERING (paint) ==========

    /** Главный paint callback. Вызывает prepareRender(renderer), выводит frameImage,
     *  потом drawContent(g). */
    public void paint(Graphics g) {
        // prepareRender runs first so a subclass can update frameImage before it is copied;
        // drawContent then draws over it on the screen Graphics.
        prepareRender(renderer);
        // frameImage is null between releaseBuffer and createBuffer; then only what drawContent
        // draws is shown.
        if (frameImage != null) {
            // The frame is drawn unscaled at the top-left; its contents are already on the widened
            // pixel scale.
            g.drawImage(frameImage, 0, 0, 0);
        }
        drawContent(g);
    }

    /** Рисовать overlay content поверх frameImage. Переопределить в подклассах. */
    protected void drawContent(Graphics g) {
    }

    /** Подготовка перед выводом frameImage. Переопределить в подклассах. */
    protected void prepareRender(ScaledGraphics g) {
    }

    // ========== LIFECYCLE ==========

    /** Повторная инициализация статических полей (как при загрузке класса). */
    public static void initStatics() {
        // Restores the values the fields start with and rebuilds the lookup tables, but leaves
        // backBuffer null and gives the new renderer no Graphics, so a PieceBoard must be
        // constructed afterwards before drawPiece is used.
        CalraRel.classLoaded("j");
        backBuffer = null;
        renderer = new ScaledGraphics();
        bufferWidth = 0;
        bufferHeight = 0;
        frameImage = null;
        frameGraphics = null;
        cursorX = 0;
        cursorY = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        gridColumns = 0;
        gridRows = 0;
        highlightX = 0;
        highlightY = 0;
        selectedIndex = 0;
        hoverX = 0;
        hoverY = 0;
        animationFrame = 0;
        animationTicks = 0;
        activeLayer = 0;
        fadeLevel = 0;
        fadeStep = 0;
        lastPaintX = 0;
        lastPaintY = 0;
        pendingCount = 0;
        flashTimer = 0;
        dragOffsetX = 0;
        dragOffsetY = 0;
        dragStartX = 0;
        dirtyX = 0;
        dirtyY = 0;
        // Fresh zeroed arrays: colorMap starts as the constructor leaves it, and every bank slot
        // is empty until loadSprite fills it.
        colorMap = new int[256];
        pixelBuffer = new int[256];
        spriteData = new byte[256][8 * 8];
        spriteBank0 = new Image[256];
        spriteBank1 = new Image[256];
        spriteBank2 = new Image[256];
        spriteBank3 = new Image[256];
        spriteBank4 = new Image[256];
        spriteBank5 = new Image[256];
        spriteBank6 = new Image[256];
        spriteBank7 = new Image[256];
        bandIndex = new int[] { 0, 0, 1, 2, 2, 3, 4, 4, 5, 6, 6, 7 };
        // weightOffsets reads the bandIndex just assigned, so these two assignments must stay in
        // this order.
        weightOffsets = new int[] { 0 - (bandIndex[0] << 16), 43690 - (bandIndex[1] << 16),
                87381 - (bandIndex[2] << 16), 131072 - (bandIndex[3] << 16),
                174762 - (bandIndex[4] << 16), 218453 - (bandIndex[5] << 16),
                262144 - (bandIndex[6] << 16), 305834 - (bandIndex[7] << 16),
                349525 - (bandIndex[8] << 16), 393216 - (bandIndex[9] << 16),
                436906 - (bandIndex[10] << 16), 480597 - (bandIndex[11] << 16) };
    }

    /** Сброс всех статических полей (вызывать при dispose). */
    public static void clearStatics() {
        // Nulls renderer, colorMap, pixelBuffer, spriteData and all eight banks, so drawing or
        // loadSprite after this fails with a NullPointerException until initStatics runs again;
        // bandIndex and weightOffsets are kept.
        backBuffer = null;
        // Dropping renderer also drops its hold on backBuffer's Graphics, so nothing keeps the old
        // board image alive.
        renderer = null;
        bufferWidth = 0;
        bufferHeight = 0;
        frameImage = null;
        frameGraphics = null;
        cursorX = 0;
        cursorY = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        gridColumns = 0;
        gridRows = 0;
        highlightX = 0;
        highlightY = 0;
        selectedIndex = 0;
        hoverX = 0;
        hoverY = 0;
        animationFrame = 0;
        animationTicks = 0;
        activeLayer = 0;
        fadeLevel = 0;
        fadeStep = 0;
        lastPaintX = 0;
        lastPaintY = 0;
        pendingCount = 0;
        flashTimer = 0;
        dragOffsetX = 0;
        dragOffsetY = 0;
        dragStartX = 0;
        dirtyX = 0;
        dirtyY = 0;
        colorMap = null;
        pixelBuffer = null;
        spriteData = null;
        spriteBank0 = null;
        spriteBank1 = null;
        spriteBank2 = null;
        spriteBank3 = null;
        spriteBank4 = null;
        spriteBank5 = null;
        spriteBank6 = null;
        spriteBank7 = null;
    }
}
