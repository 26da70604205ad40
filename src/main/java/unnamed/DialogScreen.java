/*
 * Draws and drives modal screens from static state: a bitmap-font text renderer, a scrolling text
 * panel, a loading progress bar and a scripted menu. Alongside these sit helpers that load
 * resource files, parse key=value tables and keep settings in a record store through one byte
 * buffer. init must run first, because it stores the engine that resource loading and painting
 * read, then loads the glyph table that all text measuring and drawing reads. Each screen is used
 * in the same order: an init method fills the shared fields, a blocking run loop reacts to keyCode
 * and requests repaints, the matching paint method renders from those fields, and a release method
 * drops the references. The byte buffer is written forward by writeBytes and read backward from
 * its end, so values come back in the reverse of their writing order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

public final class DialogScreen {
  static {
    // Reports the class under the tag "be" when it initializes; staticClinitSuperClone repeats
    // this call when it restores the field defaults.
    CalraRel.classLoaded("be");
  }

  /**
   * Number of paints that the panel opening takes; paintOverlay and paintScreen draw a partial
   * panel and return early while fadeStep is below this.
   */
  static int fadeSteps = 7;
  static boolean needsClear = false;
  /**
   * One row per laid-out line, blocksPerLine ints each: [0] height, [1] first char, [2] last char
   * (inclusive), [3] alignment, [4] width, [5] txt, [6] pixel offset from the top. Row 0 is the
   * title line, and layoutText overwrites its height with the total text height.
   */
  static int[][] lineInfo;
  /**
   * Each entry is {first line, last line} of a page; layoutText fills only entry 0.
   */
  static int[][] pageRanges;
  static int fadeStep;
  static int fadeStepSize;
  /**
   * Six rows indexed by glyph: source x, source y, width, height, x offset, y offset. Column 96 is
   * the fallback that toGlyphIndex returns; the loader never fills it, so it stays zero.
   */
  private static byte[][] glyphTable;
  public static Image fontImage;
  /**
   * Largest height plus y offset over all glyphs, used as the distance from a TOP anchor down to
   * the baseline.
   */
  static int lineHeight;
  static int halfLine;
  /**
   * Extra pixels after each glyph, added by charWidth and drawChar.
   */
  public static int charGap = 1;
  /**
   * Vertical pixels between laid-out lines, added to every line pitch in layoutText and paintText.
   */
  public static int lineGap = 4;
  static GameEngine2 view;
  static int screenHeight;
  static int keyCode;
  /**
   * Set to false when a key arrives and to true once runScrollLoop has processed it; requestBack
   * reads it.
   */
  static boolean keyHandled;
  static boolean pendingBack;
  static long lastKeyTime;

  static int bgColor;
  /**
   * Zero means no progress screen: advanceProgress does nothing and paintBackground draws the
   * caption bar instead.
   */
  static int progressTotal;
  static boolean needsRedraw;
  static javax.microedition.lcdui.Image textBuffer;
  static int bufferHeight;
  static int progressDone;
  static int progressX;
  /**
   * First column not yet drawn by paintBackground; advanceProgress moves it past the last reported
   * column.
   */
  static int lastProgressX;
  static javax.microedition.lcdui.Image backgroundImage;
  static javax.microedition.lcdui.Image overlayImage;
  static String title;
  static int bufferWidth;
  static int bufferX;
  static int bufferY;
  /**
   * Characters that lineInfo start and end indices point into.
   */
  static char[] textChars;
  /**
   * True during continuous scrolling; handleKey ignores all keys while it is set.
   */
  static boolean scrolling;
  /**
   * Key sequence state for handleKey: 0 idle, 1 after '#', and 10 to 12 waiting for '5', with
   * state minus 10 selecting the codesEntered slot.
   */
  static byte keyState;
  static boolean[] codesEntered;
  static int borderColor;
  static int fillColor;
  /**
   * Signed change applied to scrollOffset on each paint; its sign is set against the offset so
   * that the offset shrinks toward zero.
   */
  static int scrollStep;
  /**
   * Divides one line pitch into scroll steps; runScrollLoop sets it to 3 for continuous scrolling.
   */
  static int scrollSpeedDiv = 1;
  static int panelHeight;
  static int currentLine;
  static int firstLine;
  static int pageLineCount;
  static int lastLine;
  /**
   * Set by paintText when its drawing loop passed the last line of the page, so nothing further is
   * left to scroll to.
   */
  static boolean atEnd;
  static long lastKeyMillis;
  /**
   * Number of rows allocated for lineInfo by layoutText.
   */
  static int maxLines = 100;
  static int maxPages = 1;
  static boolean wrapWithBrace;
  static int pageIndex;
  /**
   * Length of each lineInfo row allocated by addLine.
   */
  static int blocksPerLine = 8;
  static boolean scrolledThisFrame;
  static int scrollTrackHeight;
  static int scrollBarWidth;
  static boolean showScrollBar;
  static int thumbHeight;
  /**
   * Pixel displacement of the text from its rest position; paintText moves it toward 0 by
   * scrollStep and clears scrolledThisFrame when it arrives.
   */
  static int scrollOffset;
  static int textAreaHeight;
  static int textAreaWidth;
  static int textCenterX;
  static int textX;
  static int textY;
  static int panelWidth;
  static int halfPanelWidth;
  static int panelX;
  static int panelY;
  static int contentTop;
  /**
   * Half of the vertical space left over in the text area after the whole lines that fit, used to
   * centre them.
   */
  static int pad;
  static int leftMargin;
  static int rightMargin;
  static int bottomMargin;
  /**
   * Widest line width recorded by addLine; it is only ever raised.
   */
  static int maxWidth = -1;
  /**
   * Settings byte buffer; writeBytes appends at bufferPos and the read methods consume backward
   * from bufferPos.
   */
  static byte[] buffer;
  static int bufferPos;
  static long frameStart;
  static long frameEnd;
  /**
   * Menu script rows. A menu row holds [1] title label, [2] item count, [3] saved selection and
   * [4..] item row indices; an item row starts with its type (1 item, 2 toggle, 3 submenu).
   * Toggles keep [1] option count, [2] current option, [3] enabled flag and [4+option] labels.
   */
  static byte[][] scriptData;
  static byte blinkPhase;
  static int bgOffsetX;
  static int bgOffsetY;
  static int labelWidth;
  static int[] animFrames;
  static byte animFrame;
  static boolean compactMode;
  /**
   * Signed pixels per paint for the menu slide; its sign gives the direction.
   */
  static int scrollDelta;
  static int scrollOffsetPx;
  static int scrollSpeed;
  /**
   * Paints left in the menu slide; paintScreen counts it down, and setKeyCode ignores keys while
   * it is nonzero.
   */
  static int scrollFrames;
  /**
   * Index of the first visible item in the current menu.
   */
  static byte topItem;
  static int viewHeight;
  static int rowHeight;
  /**
   * scriptData row of the menu being shown; 0 is the main menu.
   */
  static byte menuIndex;
  static byte selectedItem;
  static byte visibleItems;
  static byte visibleCount;
  static int itemGap;
  static int itemHeight;
  static boolean scrollingItem;
  static javax.microedition.lcdui.Image topImage;
  static javax.microedition.lcdui.Image tileImage;
  static javax.microedition.lcdui.Image bottomImage;
  static String[] labels;
  static int labelHeight;
  static int textWidth;
  static long nextBlinkMillis;
  /**
   * Label index drawn as the menu heading; a negative value hides it.
   */
  static byte iconIndex;
  static int viewWidth;
  static int viewCenter = 0;
  static int viewX;
  static int viewTop;
  static int viewBottom;
  static int screenWidth;

  /**
   * For Integer.MIN_VALUE the negation overflows and the result stays negative.
   */
  public static int abs(int i) {
    if (i >= 0) {
      return i;
    }

    return -i;
  }

  /**
   * All or nothing: when the bytes do not fit in the space after bufferPos, nothing is copied and
   * false is returned. The buffer must already exist, from allocBuffer or loadRecord.
   */
  public static final boolean writeBytes(byte[] bytes) {
    if (buffer.length - bufferPos < bytes.length) {
      return false;
    }

    for (int i = bufferPos, e = bufferPos + bytes.length, j = 0; i < e; i++, j++) {
      buffer[i] = bytes[j];
    }

    bufferPos += bytes.length;

    return true;
  }

  // Convert a signed byte to unsigned
  public static final int toUnsigned(byte bb) {
    if (bb >= 0) {
      return bb;
    } else {
      return 256 + bb;
    }
  }

  /**
   * Horizontal advance of one character, the same value that drawChar returns after drawing it.
   */
  private static int charWidth(char ch) {
    return charGap + glyphTable[2][toGlyphIndex(ch)];
  }

  /**
   * The null checks make this load once; later calls reuse the table and image, and an image that
   * fails to load is left null without an error.
   */
  private static void initFont() {
    if (glyphTable == null) {
      int ofs = 0;
      // 96 glyphs, six bytes each:
      // source x, source y, width, height, x offset, y offset
      byte[] data = loadResource("cf", 0, 576);

      glyphTable = new byte[6][97];
      lineHeight = 0;

      int i;
      for (i = 0; i < 96; i++) {
        // lineHeight ends as the maximum height plus y offset, so a glyph 9 high with offset 2
        // makes it at least 11.
        if (data[ofs + 3] + data[ofs + 5] > lineHeight) {
          lineHeight = data[ofs + 3] + data[ofs + 5];
        }
        for (int j = 0; j < 6; j++) {
          glyphTable[j][i] = data[ofs++];
        }
      }
      halfLine = lineHeight >> 1;
    }
    if (fontImage == null) {
      try {
        fontImage = CalraRel.createImage("/fnt.png", "be");
      } catch (Exception e) {
      }
    }
  }

  /**
   * Tries three decodings in turn: the raw bytes, then the bytes run through xorCycle from 100,
   * and then, if that fails too, a second xorCycle from 100.
   */
  static final Image loadImage(String s) {
    Image img = null;

    byte[] data = loadResource(s, 0, -1);

    try {
      img = Image.createImage(data, 0, data.length);
    } catch (Exception e0) {
      try {
        img = Image.createImage(xorCycle(data, 100), 0, data.length);
      } catch (Exception e1) {
        // xorCycle works in place, and XOR with the same sequence cancels, so this second call
        // restores the original bytes before the last attempt.
        xorCycle(data, 100);

        // The key is taken from the restored byte at index 2 before xorIncrement changes the
        // array, and the image is built from the bytes after the first three.
        img = Image.createImage(xorIncrement(data, data[2]-3), 3, data.length - 3);
      }
    }

    return img;
  }

  /**
   * When useInlineText is set, text is the literal text; otherwise it names a resource from which
   * length bytes are read. The margins and textAreaWidth must be set before layoutText, because
   * wrapping measures against textAreaWidth.
   */
  public static void initTextPanel(String text, int length, int x, int y, int w,
          int h, boolean scrollBar, boolean braced, int border, int fl1, int fill,
          Image image, Image images[]) {
    // Fill some variables
    if (w < 240) {
      scrollBarWidth = 8;
    } else {
      scrollBarWidth = 10;
    }
    // Half of the width the panel image leaves free on screen, plus the width of "WW" as inner
    // padding.
    leftMargin = (screenWidth - view.panelImage.getWidth() >> 1) + measureString("WW");
    rightMargin = leftMargin;
    contentTop = lineHeight + 25;
    bottomMargin = lineHeight + 25;
    panelX = x;
    panelY = y;
    panelWidth = w;
    panelHeight = h;
    halfPanelWidth = panelWidth >> 1;
    textX = x + leftMargin;
    textY = y + bottomMargin;
    textAreaWidth = w - leftMargin - rightMargin;
    textAreaHeight = h - bottomMargin - contentTop;
    textCenterX = textAreaWidth >> 1;
    borderColor = border;
    fillColor = fill;
    scrollStep = 0;
    scrollOffset = 0;
    // The scroll bar track runs the panel height below the title line, with 9 pixels reserved.
    scrollTrackHeight = panelHeight - lineHeight - 9;
    scrolledThisFrame = false;
    atEnd = false;
    showScrollBar = scrollBar;
    wrapWithBrace = braced;

    // The flag passed to layoutText is the inverse of useInlineText, so false means lay out the
    // given string and true means load the text from a resource.
    if (view.useInlineText) {
      layoutText(text, length, false);
    } else {
      layoutText(text, length, true);
    }
    codesEntered = new boolean[] {false, false, false};
    // Center the lines that fit into the text area
    int spaceLeft;
    {
      // With textAreaHeight 100, lineHeight 11 and lineGap 4: 100 / 15 = 6 lines, spaceLeft = 100
      // - 66 - 20 = 14, and pad = 7.
      int linesLeft = textAreaHeight / (lineHeight + lineGap);
      spaceLeft = textAreaHeight - (linesLeft * lineHeight) - ((linesLeft - 1) * lineGap);
      pad = spaceLeft >> 1;
    }
  }

  /**
   * The progress bar is drawn column by column from the one-pixel gradient strip built here; max
   * is the total that advanceProgress counts toward.
   */
  public static void initProgressScreen(int max, int col, int bx, int by,
          int w, int h, javax.microedition.lcdui.Image img1,
          javax.microedition.lcdui.Image img2, String s) {

    progressTotal = max;
    progressDone = progressX = lastProgressX = 0;
    title = s;
    bgColor = col;
    bufferX = bx;
    bufferY = by;
    bufferWidth = w;
    bufferHeight = h;
    backgroundImage = img1;
    overlayImage = img2;
    needsRedraw = true;

    if (overlayImage != null) {
      overlayImage.getWidth();
    }
    // A strip one pixel wide and bufferHeight tall; paintBackground stamps it once for each column
    // of progress.
    textBuffer = javax.microedition.lcdui.Image.createImage(1, bufferHeight);
    Graphics pg = textBuffer.getGraphics();
    {
      int hs[] = {0xe0, 0x4b, 0xa};
      int he[] = {0xe1, 0x6f, 0xd};
      // Row i gets the colour i / bufferHeight of the way from hs to he, so the strip shades
      // gradually from top to bottom.
      for (int i = 0; i < bufferHeight; i++) {
        int c[] = interpolateColor(hs, he, bufferHeight, i);
        pg.setColor(c[0], c[1], c[2]);
        pg.drawLine(0, i, 0, i);
      }
    }
  }

  /**
   * The previous buffer reference is dropped before the new array is created, and the write
   * position returns to 0.
   */
  public static final boolean allocBuffer(int max) {
    try {
      buffer = null;
      buffer = new byte[max];
      bufferPos = 0;

      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * w and h become the item height and the gap between items. updateMenuState runs only after the
   * view and item sizes are stored, because it reads them to count the visible rows.
   */
  public static void initScript(byte[][] script, String[] labelsArray,
          int x, int y, int width, int height, int w, int h, int gap, int type,
          Image img1, Image img2, Image img3, int frames[], boolean flag) {
    scriptData = script;
    labels = labelsArray;
    topImage = img1;
    tileImage = img2;
    bottomImage = img3;
    animFrames = frames;

    blinkPhase = 0;
    animFrame = 0;
    viewX = x;
    viewTop = y;
    viewBottom = y;
    viewWidth = width;
    viewCenter = width >> 1;
    viewHeight = height;
    itemHeight = w;
    itemGap = h;
    textWidth = viewWidth - 10;
    labelHeight = w;
    menuIndex = 0;
    selectedItem = scriptData[menuIndex][3];
    compactMode = flag;
    // Width of a fixed label plus "WW"; drawItem uses it for the length of the selection lines.
    labelWidth = measureString("\u041a\u0410\u0427\u0415\u0421\u0422\u0412\u041e \u0412\u042b\u0421.") + measureString("WW");
    if (compactMode) {
      // Shift binds looser than plus, so this is four row pitches plus two gaps: item 12 and gap 4
      // give 16 * 4 + 8 = 72.
      rowHeight = (itemHeight + itemGap << 2) + (itemGap << 1);
      // Half the opening height split over fadeSteps paints, for example 72 / 2 / 7 = 5 pixels per
      // step.
      fadeStepSize = (rowHeight >> 1) / fadeSteps;
    } else {
      rowHeight = (itemHeight + itemGap << 2) + (itemGap << 1);
      fadeStepSize = (view.panelBodyHeight >> 1) / fadeSteps;
    }
    updateMenuState();
    measureString(labels[0]);
    measureString(labels[1]);
    {
      // i is one row pitch; with scrollSpeed 1 a slide covers it in a single paint.
      int i = w + h;
      scrollSpeed = 1;
      scrollFrames = 0;
      scrollOffsetPx = 0;
      scrollingItem = false;
      scrollDelta = i / scrollSpeed;
      // Only a zero pitch reaches this branch; it keeps the step at 1 so that the slide still
      // moves.
      if (scrollDelta == 0) {
        scrollDelta = 1;
        scrollSpeed = i;
      }
    }
  }

  // Apply sequential XOR
  private static final byte[] xorIncrement(byte[] bytes, int xor) {
    int length = bytes.length;
    byte byte1 = (byte) xor;

    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) (bytes[i] ^ byte1);
      byte1++;
    }

    return bytes;
  }

  // Apply cyclic XOR
  private static byte[] xorCycle(byte[] bytes, int xor) {
    int length = bytes.length;

    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) (bytes[i] ^ xor);

      xor++;
      if (xor > 255) {
        xor = 0;
      }
    }

    return bytes;
  }

  /**
   * Drops the text panel layout; the fields must be rebuilt by initTextPanel before paintText or
   * runScrollLoop run again.
   */
  public static void releaseData() {
    textChars = null;
    lineInfo = null;
    pageRanges = null;
    codesEntered = null;
  }

  /**
   * Drops the progress screen images and turns its counters off, so paintBackground falls back to
   * the caption mode with no title.
   */
  public static void releaseText() {
    title = null;
    textBuffer = null;
    overlayImage = null;
    backgroundImage = null;
    progressDone = 0;
    progressTotal = 0;
    needsRedraw = true;
  }

  public static final void resetBuffer() {
    buffer = null;
    bufferPos = 0;
  }

  /**
   * Drops the menu script and images; paintScreen returns immediately while scriptData is null.
   */
  public static void releaseScript() {
    viewHeight = 0;
    viewWidth = 0;
    scriptData = null;
    labels = null;
    bottomImage = null;
    tileImage = null;
    topImage = null;
    animFrames = null;
  }

  /**
   * y is the baseline, so the glyph box starts at y minus its height and y offset. The whole font
   * sheet is drawn shifted so that the glyph's source rectangle lands inside the narrowed clip,
   * and the caller's clip is put back afterwards because clipRect can only narrow it.
   */
  private static int drawChar(Graphics g, char c, int x, int y) {
    int i = toGlyphIndex(c);
    int h = glyphTable[3][i];

    // Save clip
    int saveClipX = g.getClipX();
    int saveClipY = g.getClipY();
    int saveClipWidth = g.getClipWidth();
    int saveClipHeight = g.getClipHeight();
    g.clipRect(x + glyphTable[4][i],
               y - h - glyphTable[5][i],
               glyphTable[2][i],
               glyphTable[3][i]);
    g.drawImage(fontImage,
                x - abs(glyphTable[0][i]) + glyphTable[4][i],
                y - abs(glyphTable[1][i]) - h - glyphTable[5][i],
                Graphics.LEFT | Graphics.TOP);
    // Restore clip
    g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);

    // Return char width
    return charGap + glyphTable[2][i];
  }

  /**
   * startChar and endChar are both drawn. BOTTOM puts the baseline at y, VCENTER at y + halfLine,
   * and any other anchor at y + lineHeight, treating y as the top.
   */
  private static void drawChars(Graphics g, char[] ch, int startChar,
          int endChar, int x, int y, int anchor) {
    int ccx = x;

    int baseY = y + lineHeight;
    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      baseY = y;
    } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
      baseY = y + halfLine;
    }
    // For HCENTER the start is moved left by half the summed advances, for example 10 glyphs of
    // advance 7 start 35 pixels left of x.
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      int i = 0;

      for (int j = startChar; j <= endChar; j++) {
        i += charWidth(ch[j]);
      }

      ccx = x - (i >> 1);
    }
    // RIGHT draws from the last character backward, so the last glyph's advance ends at x.
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      int currX = x - charWidth(ch[endChar]);

      for (int l = endChar; l > startChar; l--) {
        drawChar(g, ch[l] , currX , baseY);
        currX -= charWidth(ch[l - 1]);
      }
      drawChar(g, ch[startChar], currX, baseY);
      return;
    }

    for (int k = startChar; k <= endChar; k++) {
      ccx += drawChar(g, ch[k],  ccx, baseY);
    }

    return;
  }

  /**
   * Uses the same anchor rules as drawChars for a whole string. For HCENTER it uses measureString,
   * which leaves out the trailing gap; an empty string with a RIGHT anchor reaches charAt(-1) and
   * throws.
   */
  public static void drawString(Graphics g, String s, int x, int y, int anchor) {
    int len = s.length();

    int baseY = y + lineHeight;
    int ccx = x;

    if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
      baseY = y;
    } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
      baseY = y + halfLine;
    }
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
      ccx = x - (measureString(s) >> 1);
    }
    if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      int i = len - 1;

      int j = x - charWidth(s.charAt(i)) + charGap;
      for (int i0 = len - 1; i0 > 0; i0--) {
        drawChar(g, s.charAt(i0) , j , baseY);
        j -= charWidth(s.charAt(i0 - 1));
      }
      drawChar(g, s.charAt(0) , j , baseY);
      return;
    }

    for (int i = 0; i < len; i++) {
      ccx += drawChar(g, s.charAt(i) , ccx , baseY);
    }
  }

  /**
   * Only the first row of pixels is filled; a scan length of 0 makes drawRGB repeat that row, and
   * alpha is processed, so 0x70000000 draws a translucent black layer.
   */
  private static void fillPatternRect(Graphics g, int x, int y, int w, int h,
          int color) {
    int pixels[] = new int[w * h];

    // A scan length of 0 repeats the first row
    for (int i = 0; i < w; i++) {
      pixels[i] = color;
    }
    g.drawRGB(pixels, 0, 0, x, y, w, h, true);
  }

  /**
   * Maps a character to a glyph column. For example U+0416 is 1046, minus 848 gives 198, minus 96
   * gives 102, minus 32 gives 70, and its lowercase form 1078 reaches the same 70 through the
   * minus 128 branch.
   */
  private static int toGlyphIndex(int glyph) {
    int g = glyph;

    if (g > 848) { // Unicode Cyrillic to Windows-1251
      g -= 848;
    }
    // Latin lowercase (a-z = 97..122) to uppercase
    if (g >= 'a' & g <= 'z') {
      g += 'A' - 'a';
    } else if (g >= 192 & g <= 223) { // Cyrillic uppercase (192..223)
      g -= 96;
    } else if (g >= 224 & g <= 255) { // Cyrillic lowercase (224..255), same glyphs as uppercase
      g -= 128;
    }
    // Offset to index
    g -= 32;

    // Control characters and anything else outside 0..96 fall to glyph 96.
    return g >= 0 && g <= 96 ? g : 96;
  }

  // Convert ints to pairs of little-endian bytes
  public static final byte[] encodeShorts(int[] shorts) {
    byte[] bytes = new byte[shorts.length * 2];

    for (int i = 0, j = 0; i < shorts.length; i++, j += 2) {
      byte[] shortBytes = encodeShort(shorts[i]);
      bytes[j] = shortBytes[0];
      bytes[j + 1] = shortBytes[1];
    }

    return bytes;
  }

  // Convert int to two little-endian bytes
  public static final byte[] encodeShort(int i) {
    // Negative values are moved into 0..65535 first, for example -2 becomes 65534, which gives the
    // bytes 0xFE, 0xFF. Only the low 16 bits of a larger value survive the byte cast.
    long j = (i >= 0) ? (long) i : ((long) i) + 0x10000;
    int k = (int) (j / 256);
    return new byte[] {(byte) (j - (k * 256)), (byte) k};
  }

  // Convert boolean to byte
  public static final byte[] encodeBool(boolean b) {
    return new byte[] {b ? (byte) 1 : 0};
  }

  /**
   * Linear blend per channel, clamped to 0..255. A step beyond nSteps mirrors back, so step 12 of
   * 10 acts as step 8.
   */
  private static int[] interpolateColor(int[] colStart, int[] colEnd,
          int nSteps, int step) {
    int steps = step;
    if (steps > nSteps) {
      steps = 2 * nSteps - steps;
    }

    int[] color = new int[3];

    for (int i = 0; i < 3; i++) {
      // Green from 0x4b to 0x6f at step 10 of 20 gives 75 + 36 * 10 / 20 = 93.
      color[i] = colStart[i] + (colEnd[i] - colStart[i]) * steps / nSteps;
      if (color[i] < 0) {
        color[i] = 0;
      }
      if (color[i] > 255) {
        color[i] = 255;
      }
    }

    return color;
  }

  /**
   * Counts bytes by reading the resource to its end. It returns -1 when the resource is missing or
   * reading fails; the name gets "/" before it and ".png" after it, the same as in loadResource.
   */
  private static int getResourceLength(String name) {
    int len = -1;

    try {
      InputStream is = CalraRel.getResourceAsStream(view.getClass(), "/" + name + ".png", "be");

      if (is == null) {
        return -1;
      }
      // len starts at -1 and is raised once per read including the final -1, so a 2-byte file
      // makes three reads and returns 2, and an empty file returns 0.
      for (int c = 0; c != -1; len++) {
        c = is.read();
      }
      is.close();

    } catch (Exception e) {
      len = -1;
    }

    return len;
  }

  // Read `num` shorts from the end of the buffer
  public static final int[] readIntArray(int num) {
    if (num * 2 > bufferPos) {
      return null;
    }
    int[] arr = new int[num];
    // The last value written comes back first, so filling from the last index restores the order
    // in which encodeShorts wrote the values.
    for (int i = arr.length - 1; i >= 0; i--) {
      arr[i] = readShort(0);
    }

    return arr;
  }

  /**
   * Takes the last num bytes and keeps them in their stored order; returns null when fewer remain.
   */
  public static final byte[] readBytes(int num) {
    if (num > bufferPos) {
      return null;
    }
    byte[] arr = new byte[num];

    bufferPos -= num;
    for (int i = 0, j = bufferPos; i < num; i++, j++) {
      arr[i] = buffer[j];
    }

    return arr;
  }

  // Read a short from the end of the buffer
  public static final int readShort(int def) {
    if (bufferPos < 2) {
      return def;
    }

    bufferPos -= 2;
    // The low byte sits before the high byte, for example 0xFE, 0xFF gives 65534.
    int i = toUnsigned(buffer[bufferPos])
            + (256 * toUnsigned(buffer[bufferPos + 1]));
    // sign-extend
    if (i > 32767) {
      i -= 65536;
    }

    return i;
  }

  private static byte readByte(byte def) {
    if (bufferPos == 0) {
      return def;
    }

    bufferPos--;

    return buffer[bufferPos];
  }

  /**
   * An empty buffer reads as false.
   */
  public static final boolean readBoolean() {
    byte value = readByte((byte) 0);

    if (value == (byte) 0) {
      return false;
    }

    return true;
  }

  public static int getLineHeight() {
    return lineHeight;
  }

  /**
   * view must be set before initFont, because resource loading gets its stream through
   * view.getClass(). The three Class.forName probes look for vendor classes and ignore any
   * failure; their results are not kept here.
   */
  public static void init(GameEngine2 engine, int width, int height) {
    view = engine;
    screenWidth = width;
    screenHeight = height;
    initFont();
    System.currentTimeMillis();

    try {
      Class.forName("com.siemens.mp.media.control.VolumeControl");
    } catch (Exception e) {}

    try {
      Class.forName("com.nokia.mid.ui.FullCanvas");
    } catch (Exception e) {}

    try {
      Class.forName("com.samsung.util.AudioClip");
    } catch (Exception e) {}
  }

  /**
   * Reads a key sequence. '#' followed within a second by '1', '2' or '8' moves to state 12, 11 or
   * 10 and eats that key, and a later '5' marks codesEntered[state - 10]. For example '#', '8',
   * '5' sets slot 0.
   */
  public static void handleKey(int code) {
    if (scrolling) {
      return;
    }
    keyCode = code;
    keyHandled = false;
    long now = System.currentTimeMillis();

    // More than 1000 ms since the last step of the sequence starts it over.
    if (now - lastKeyMillis > 1000L) {
      keyState = 0;
    }

    // A '#' in the idle state starts the sequence and is not passed on as a key.
    if (keyState == 0 && code == 35) { // '#'
      lastKeyMillis = now;
      keyState = 1;
      keyCode = 0;
      return;
    }
    if (keyState == 1) {
      lastKeyMillis = now;
      switch(code) {
        case 49: // '1'
          keyState = 12;
          keyCode = 0;
          break;

        case 50: // '2'
          keyState = 11;
          keyCode = 0;
          break;

        case 56: // '8'
          keyState = 10;
          keyCode = 0;
          break;

        // Any other key after '#' ends the sequence and stays in keyCode for the loop.
        default:
          keyState = 0;
          return;
      }
    } else if (keyState >= 10) {
      // The '5' is not cleared from keyCode, so the loop still sees it. codesEntered must already
      // exist; initTextPanel creates it.
      if (code == 53) { // '5'
        codesEntered[keyState - 10] = true;
        keyState = 0;
      }
    }
  }

  /**
   * Blocking loop for the text panel; it returns when a finish key is pressed, or in continuous
   * mode when the last line is reached. The animation moves only as paintText runs, since
   * paintText is what clears scrolledThisFrame.
   */
  public static void runScrollLoop(boolean bContinuous) {
    if (bContinuous) {
      scrollSpeedDiv = 3;
    }
    scrolling = bContinuous;
    lastLine = pageRanges[pageIndex][1];
    boolean bPlaying = true;
    keyCode = 0;
    scrollOffset = 0;
    // Text scroll step
    scrollStep = (lineHeight + lineGap) / scrollSpeedDiv;
    // Integer division can give 0 for small line pitches, and a zero step would leave scrollOffset
    // stuck; 1 keeps it moving.
    if (scrollStep == 0) {
      scrollStep = 1;
    }
    long delta;
    // Continuous mode starts the text one text area lower and lets it rise; each frame lasts 500 /
    // 3 = 166 ms.
    if (bContinuous) {
      scrolledThisFrame = true;
      currentLine = firstLine + 1;
      lastLine = pageRanges[pageIndex][1];
      scrollStep = -scrollStep;
      // scrollStep is negative here, so the start offset is the text area height less pad plus one
      // step.
      scrollOffset = textAreaHeight - pad - scrollStep;
      delta = 500 / scrollSpeedDiv;
    } else {
      delta = 30L;
    }

    // Request screen repaint
    view.requestRepaint();

    while (bPlaying) {
      markFrameStart();
      // Keys handling when user actions
      if (!bContinuous) {
        // The held key is handled when it is new, or when more than 250 ms have passed since
        // lastKeyTime.
        if (!keyHandled || System.currentTimeMillis() > lastKeyTime + 250L) {
          switch(keyCode) {
            case 1:
            case 50: // '2'
              // Previous line enabled
              if (currentLine > firstLine + 1) {
                currentLine--;
                scrolledThisFrame = true;
                // The offset starts one line pitch up and moves down to 0, sliding the text
                // downward to show the earlier line.
                scrollOffset = -lineInfo[currentLine][0] - lineGap;
                scrollStep = abs(scrollStep);
              }
              break;
            case 6:
            case 56: // '8'
              // Next line enabled
              if (currentLine - firstLine < pageLineCount) {
                if (!atEnd) {
                  currentLine++;
                  scrolledThisFrame = true;
                  // The text starts one pitch low (offset positive) and the negative step moves it
                  // up to rest.
                  scrollOffset = lineInfo[currentLine - 1][0] + lineGap;
                  scrollStep = -abs(scrollStep);
                }
              }
              break;
            case 20:
            case 21:
            case 22:
            case 53: // '5'
              keyCode = 0;
              // Finish
              bPlaying = false;
              break;
          }
        }
        keyHandled = true; // Key handled
        // A back request that arrived before this key was handled takes effect now, by clearing
        // the key after it has acted once.
        if (pendingBack) {
          keyCode = 0;
          pendingBack = false;
        }
      }
      if (scrolledThisFrame) {
        view.requestRepaint();
      }
      // In continuous mode each finished slide starts the next one, one line pitch, until
      // currentLine reaches lastLine.
      if (bContinuous && !scrolledThisFrame) {
        currentLine++;
        scrolledThisFrame = true;
        scrollOffset = lineHeight + lineGap;
        if (currentLine == lastLine) {
          bPlaying = false;
        }
      }
      // Holds the frame to delta ms since markFrameStart, plus the fixed pause in waitFrame.
      waitFrame(delta);
    }
  }

  /**
   * A row is allocated on first use and reused afterwards; slot 7 and above are not written here.
   */
  private static void addLine(int line, int height, int startBlock, int endBlock, int align, int width, int txt, int offset) {
    if (lineInfo[line] == null) {
      lineInfo[line] = new int[blocksPerLine];
    }

    lineInfo[line][0] = height;
    lineInfo[line][1] = startBlock;
    lineInfo[line][2] = endBlock;
    lineInfo[line][3] = align;
    lineInfo[line][4] = width;
    lineInfo[line][5] = txt;
    lineInfo[line][6] = offset;

    if (width > maxWidth) {
      maxWidth = width;
    }
  }

  private static void layoutText(String s, int k, boolean perhapsRawDataMode) {
    byte DIR_LEFT = 0;
    byte DIR_CENTER = 1;
    // [ =  Default Alignment | = Center Alignment | ] = Right Alignment
    byte DIR_RIGHT = 2;
    int currentAlignment = DIR_LEFT;
    int start = -1;
    int end = -1;
    int width = 0;
    int lastSpacelessCharWidth = -1;
    int height = 0;
    int pixelOffset = 0;
    int line = 0;
    if (perhapsRawDataMode) {
      byte[] loaded = loadResource(s, 0, k);
      int rawLen = 0;
      while (rawLen < loaded.length && (char)toUnsigned(loaded[rawLen]) != '}') {
        rawLen++;
      }
      textChars = new char[rawLen + 1];

      for (int i = 0; i < (rawLen) ; i++){
        int code = toUnsigned(loaded[i]);
        textChars[i] = (char) (code >= '\300' && code <= '\377' ? code + 848 : code);
      }
    } else {
      // A leading '{' forces an immediate line break, so all of the text goes below an empty title
      // line.
      if (wrapWithBrace == true) {
        textChars = ("{" + s).toCharArray();
      } else {
        textChars = s.toCharArray();
      }
    }
    lineInfo  = new int[maxLines][];
    pageRanges = new int[maxPages][];
    pageRanges[0] = new int[2];

    addLine(0, 0, -1, -1, 0, 0, -1, 0);
    int lastSpacePos = 0;
    for (int i = 0; i < textChars.length; i++) {
      switch (textChars[i]) {
        // Separators record the break point and the width before them, then fall through into the
        // default case to be measured like any character.
        case ' ':
        case ',':
        case '.':
          lastSpacePos = i;
          lastSpacelessCharWidth = width;

        default:
          // Example with width 50 and advance 6 for "AB CDEFGHI": the space at 2 records width 12,
          // and H would make 54, so the line becomes chars 0..2 with width 12 and the next one
          // starts at C.
          if (width + charWidth(textChars[i]) <= textAreaWidth) {
            width += charWidth(textChars[i]);
            if (start < 0) {
              start = i;
              end = i;
              lastSpacePos = i;
              lastSpacelessCharWidth = 0;
              break;
            }
            end++;
            break;
          }
          // With a break point inside the line, the loop rewinds to just after the separator;
          // without one, the line is cut hard before the character that does not fit.
          if (lastSpacePos > start) {
            i = lastSpacePos + 1;
            width = lastSpacelessCharWidth;
            end = i - 1;
          }
          // Ends the current line, moves pixelOffset by its height plus lineGap, and opens the
          // next line with the character at i already counted in it.
          addLine(line, height, start, end, currentAlignment, width, -1, pixelOffset);
          pixelOffset += height + lineGap;
          line++;
          height = getLineHeight();
          start = i;
          end = i;
          width = charWidth(textChars[i]);
          addLine(line, height, start, end, currentAlignment, width, -1, pixelOffset);
          break;

        case '[':
          currentAlignment = DIR_LEFT;
          break;

        // Stores a non-empty line before starting the next; an empty line still advances
        // pixelOffset, which leaves a blank gap.
        case '{':
          if (width > 0) {
            addLine(line, height, start, end, currentAlignment, width, -1, pixelOffset);
          }
          pixelOffset += height + lineGap;
          line++;
          height = getLineHeight();
          start = -1;
          end = -1;
          width = 0;
          lastSpacePos = -1;
          addLine(line, height, -1, -1, currentAlignment, 0, -1, pixelOffset);
          break;

        case '\r':
          addLine(line, height, start, end, currentAlignment, width, -1, pixelOffset);

          if (line != 0 || wrapWithBrace) {
            pixelOffset += height + lineGap;
          }
          line++;
          height = getLineHeight();
          start = -1;
          end = -1;
          width = 0;
          lastSpacePos = -1;
          addLine(line, height, -1, -1, currentAlignment, 0, -1, pixelOffset);
          i++;
          break;

        case ']':
          currentAlignment = DIR_RIGHT;
          break;

        case '|':
          currentAlignment = DIR_CENTER;
          break;

        // Stores the pending line and jumps i to the end, which stops the loop.
        case '}':
          if (width > 0) {
            addLine(line, height, start, end, currentAlignment, width, -1, pixelOffset);
          }
          i = textChars.length;
          break;

      }
    }
    // Stores the last line again, or for the first time when no break ended it.
    addLine(line, height, start, end, currentAlignment, width, -1, pixelOffset);
    pageRanges[0][0] = 0;
    pageRanges[0][1] = line;
    // Row 0's height slot now holds the total height of the text, which the scroll bar divides by.
    lineInfo[0][0] = pixelOffset;
    pageIndex = 0;
    firstLine = 0;
    // Display starts on the first line after the title.
    currentLine = firstLine + 1;
    pageLineCount = pageRanges[pageIndex][1] - pageRanges[pageIndex][0];
    if (showScrollBar) {
      // Thumb length is track squared over total height, for example a 100-pixel track and
      // 400-pixel text give 25, clamped to the range 2..track.
      thumbHeight = lineInfo[firstLine][0] > 0
                    ? scrollTrackHeight * scrollTrackHeight / lineInfo[firstLine][0]
                    : scrollTrackHeight;
      if (thumbHeight < 2) {
        thumbHeight = 2;
      } else if (thumbHeight > scrollTrackHeight) {
        thumbHeight = scrollTrackHeight;
      }
    }
  }

  /**
   * Only a store with exactly one record is loaded; otherwise false is returned and buffer stays
   * null.
   */
  public static final boolean loadRecord(String name, int max) {
    RecordStore rs = null;
    boolean success = false;

    buffer = null;

    try {
      rs = CalraRel.openRecordStore(name, true, "be");
      if (rs.getNumRecords() == 1) {
        allocBuffer(max);
        rs.getRecord(1, buffer, 0);
        // bufferPos becomes the full allocated length rather than the record size, so reads start
        // at byte max - 1.
        bufferPos = buffer == null ? 0: buffer.length;
        success = true;
      }
      rs.closeRecordStore();
    } catch (Exception e) { // Can't load
      // When opening or reading fails, a zero-filled buffer of max bytes is written as the record,
      // then dropped; false is still returned.
      allocBuffer(max);
      saveRecord(name);
      resetBuffer();
    }

    return success;
  }

  /**
   * Splits resource text into rows ending in '\r' and fields separated by '='; empty fields stay
   * null. For example "a=b=\r\n" gives the row {"a", "b", null}.
   */
  public static final String[][] parseTable(String s, int i) {
    // load resources
    byte[] data = loadResource(s, 0, i);
    // map Windows-1251 bytes to Unicode
    char[] chars = new char[data.length];
    int j;
    for (j = 0; j < chars.length; j++) {
      int k = toUnsigned(data[j]);
      // Bytes 192..255 become Unicode by adding 848; all other bytes keep their value.
      chars[j] = (char) (k >= 192 && k <= 255 ? k + 848 : k);
    }

    data = null;

    // Only text ended by '\r' counts as a row; characters after the last '\r' are ignored.
    int b = chars.length;
    int rowCount = 0;

    // number of parameter sets
    for (j = 0; j < b; j++) {
      if (chars[j] == '\r') { // ascii 13 CR
        rowCount++;
      }
    }

    String[][] table = new String[rowCount][];

    int k = 0;
    j = 0;

    int p;
    while (k < b && j < rowCount) {
      // Field count is the number of '=' in the row plus one, counted before the fields are cut.
      int l = 1;

      // find each set
      for (p = k; p < b && chars[p] != '\r'; p++) {
        if (chars[p] == '=') { // ascii 61
          l++;
        }
      }

      String[] ar = new String[l];

      l = 0;
      int fieldStart = k;

      while (k < b && chars[k] != '\r') {
        if (chars[k] == '=') {
          // Two '=' in a row, or one at the start of the row, leave that field null.
          if (fieldStart != k) {
            ar[l] = new String(chars, fieldStart, k - fieldStart);
          }
          fieldStart = k + 1;
          l++;
        }
        k++;
      }

      if (fieldStart != k) {
        ar[l] = new String(chars, fieldStart, k - fieldStart);
      }

      table[j] = ar;
      // Steps over the '\r' and the character after it, taken to be '\n'.
      k = k + 2;
      j++;
    }

    return table;
  }

  /**
   * Reads j bytes of the resource s + ".png" after skipping i bytes. A j of 0 or less reads the
   * whole resource, using a length measured in a second pass; null is returned when it is missing
   * or empty.
   */
  public static final byte[] loadResource(String s, int i, int j) {
     byte data[] = null;
     try {
      InputStream inputstream;
      inputstream = CalraRel.getResourceAsStream(view.getClass(), "/" + s + ".png", "be");

      if (inputstream == null) {
        return null;
      }

      // When a particular vendor class is present, the stream is wrapped in a DataInputStream
      // before reading.
      try {
        Class.forName("com.nokia.mid.ui.FullCanvas");
        inputstream = new DataInputStream(inputstream);
      } catch(Exception e) {}

      if (j <= 0) {
        j = getResourceLength(s);
      }
      if (j > 0) {
        data = new byte[j];
        for (int k= 0; k < i; k++) {
          inputstream.read();
        }
        int b;
        // A stream shorter than j stops early and leaves the rest of the array zero.
        for (int l = 0; l < j && (b = inputstream.read()) >= 0; l++) {
          data[l] = (byte)b;
        }
        return data;
      }
      return null;
    } catch (Exception e) {}

    return data;
  }

  /**
   * Adds n units, clamps at progressTotal and converts to pixels: 50 of 200 over a 100-pixel bar
   * gives column 25.
   */
  public static void advanceProgress(int n) {
    // progressTotal == 0 means no progress bar
    if (progressTotal == 0) {
      return;
    }
    progressDone += n;
    if (progressDone > progressTotal) {
      progressDone = progressTotal;
    }
    progressX = progressDone * bufferWidth / progressTotal;
    // Repaint after more than 10 pixels of progress, and at the start
    if (progressX - lastProgressX > 10 || progressX < 1) {
      // Repaints only when the bar has moved more than 10 columns past lastProgressX, or while it
      // is below column 1.
      view.requestRepaint();
      lastProgressX = progressX + 1;
    }
  }

  public static void paintOverlay(Graphics g) {
    if (view.backdropImage != null) {
      g.drawImage(view.backdropImage, screenWidth >> 1,
                  screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (view.footerImage != null) {
      g.drawImage(view.footerImage, screenWidth >> 1,
                  screenHeight - (3 * getLineHeight() >> 1), Graphics.HCENTER | Graphics.BOTTOM);
    }
    // When the panel is hidden only the backdrop and footer are drawn.
    if (view.panelHidden) {
      return;
    }
    // Opening animation of the panel
    if (fadeStep < fadeSteps) {
      // Each call widens the clip by fadeStepSize on each side of the centre, and fadeStep rises
      // by one per paint; in the next setClip the shift applies to the whole sum, doubling edge
      // height plus growth.
      g.setClip(0, (screenHeight - view.panelEdgeHeight >> 1) - (fadeStepSize * fadeStep),
                screenWidth, view.panelEdgeHeight + (fadeStepSize * fadeStep << 1));
      // Draw image
      g.drawImage(view.panelImage, screenWidth >> 1,
                  screenHeight >> 1, javax.microedition.lcdui.Graphics.HCENTER | Graphics.VCENTER);
      // Draw panel edges
      g.setClip(0, (screenHeight >> 1) - view.panelEdgeHeight - (fadeStepSize * fadeStep),
                screenWidth, view.panelEdgeHeight + (fadeStepSize * fadeStep) << 1);
      g.drawImage(view.panelTopImage, screenWidth >> 1,
                  (screenHeight >> 1) - (fadeStepSize * fadeStep), Graphics.HCENTER | Graphics.BOTTOM);
      g.drawImage(view.panelBottomImage, screenWidth >> 1,
                  (screenHeight >> 1) + (fadeStepSize * fadeStep), Graphics.HCENTER | Graphics.TOP);

      g.setClip(0, 0, screenWidth, screenHeight); // Reset clip
      fadeStep++;
      return;
    }
    // Once fully open, the clip is panelEdgeHeight plus rowHeight tall, centred vertically.
    g.setClip(0, (screenHeight - view.panelEdgeHeight - rowHeight >> 1),
              screenWidth, view.panelEdgeHeight + rowHeight);

    // Draw image
    g.drawImage(view.panelImage, screenWidth >> 1,
                screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

    // Draw panel edges
    g.setClip(0, (screenHeight >> 1) - view.panelEdgeHeight - (rowHeight >> 1),
              screenWidth, (view.panelEdgeHeight << 1) + rowHeight);
    g.drawImage(view.panelTopImage, screenWidth >> 1,
                (screenHeight >> 1) - (rowHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
    g.drawImage(view.panelBottomImage, screenWidth >> 1,
                (screenHeight >> 1) + (rowHeight >> 1), Graphics.HCENTER | Graphics.TOP);

    // Two lines of view.texts[0] sit just above and one line below the centre.
    drawString(g, view.texts[0][0],
                screenWidth >> 1, (screenHeight >> 1) - 2, Graphics.HCENTER | Graphics.BOTTOM);
    drawString(g, view.texts[0][1],
                screenWidth >> 1, (screenHeight >> 1) + getLineHeight(), Graphics.HCENTER | Graphics.BOTTOM);
    // Soft key icons
    view.drawFrame(g, 103,
              2 + view.frameTable[2][104],
              screenHeight + rowHeight + view.frameTable[2][104] + view.softKeyOffset >> 1 , true);
    // Left and right soft key icons share a y of (screenHeight + rowHeight + frame width +
    // softKeyOffset) / 2.
    view.drawFrame(g, 104,
              screenWidth - (view.frameTable[2][104] << 1) - 2,
              screenHeight + rowHeight + view.frameTable[2][104] + view.softKeyOffset >> 1, true);
  }

  /**
   * Advances the scroll animation one step and paints the title, the panel, the visible lines and
   * the scroll bar. runScrollLoop waits for this paint to clear scrolledThisFrame.
   */
  public static void paintText(Graphics g) {
    if (scrollOffset == 0) {
      // Stop scrolling
      scrolledThisFrame = false;
    } else {
      // Scroll step
      scrollOffset += scrollStep;
      // Snaps to 0 once the remaining offset is no larger than one step: offset 15 with step -5
      // takes two paints, 10 and then 0.
      if (abs(scrollOffset) <= abs(scrollStep)) {
        scrollOffset = 0;
        scrolledThisFrame = false;
      }
    }
    // Title line
    int first = lineInfo[firstLine][1];
    // Characters of the title line; it is drawn centred near the top of the panel only when the
    // title has text.
    int last = lineInfo[firstLine][2];
    int centerX = panelX + halfPanelWidth;
    int startY = panelY + 2;
    if (first >= 0 && last >= 0) {
      drawChars(g, textChars, first, last, centerX, startY + lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
    }

    g.drawImage(view.panelImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

    // Draw panel edges
    g.drawImage(view.panelTopImage, screenWidth >> 1,
                (screenHeight >> 1) - (view.panelBodyHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
    g.drawImage(view.panelBottomImage, screenWidth >> 1,
                (screenHeight >> 1) + (view.panelBodyHeight >> 1), Graphics.HCENTER | Graphics.TOP);

    // Lines are drawn from the top of the text area shifted by the scroll offset and centred by
    // pad; k is the lowest y a line may reach.
    int y = textY + scrollOffset + pad;
    int i = currentLine;
    int j = lastLine;
    int k = textY + textAreaHeight - pad;
    if (lineInfo[j][5] >= 0) {
      j++;
    }
    // While the text is still rising, the line above currentLine is drawn too, one pitch higher,
    // and the bottom limit is lowered by the offset.
    if (scrollOffset > 0) {
      i--;
      if (lastLine < pageRanges[pageIndex][1]) {
        j++;
      }
      y -= lineInfo[i][0] + lineGap;
      k += scrollOffset;
    } else if (scrollOffset < 0 && scrolling) {
      k += lineInfo[j][0];
    }
    if (scrolling) {
      // In continuous mode the drawing is clipped to the text area, so lines entering from below
      // are cut at its edge.
      g.setClip(textX, textY, textAreaWidth, textAreaHeight);
    }
    int l;
    // Stops at the first line whose bottom would pass k.
    for (l = i; l <= j; ++l) {
      if (!(y + lineInfo[l][0] <= k)) {
        if (lineInfo[l][5] < 0 || y + lineHeight > k) {
          break;
        }
      }
      int start = lineInfo[l][1];
      int end = lineInfo[l][2];
      int align = lineInfo[l][3];
      int x = textX;
      int anchor = Graphics.LEFT;
      g.setColor(lineInfo[l][7]);
      // Left lines start at textX, centred lines are anchored at the middle of the area, and right
      // lines end one pixel inside its right edge.
      switch (align) {
        default:
          break;

        case 1: // Center
          x += textCenterX;
          anchor = Graphics.HCENTER;
          break;

        case 2: // Right
          x += textAreaWidth - 1;
          anchor = Graphics.RIGHT;
          break;
      }
      if (start >= 0 && end >= 0) {
        drawChars(g, textChars, start, end, x, y, Graphics.TOP | anchor);
      }
      y += lineInfo[l][0] + lineGap;
    }
    // atEnd is true when the loop stopped past the page's last line, meaning the final line is on
    // screen.
    atEnd = l > pageRanges[pageIndex][1];
    if (showScrollBar) {
      centerX   = panelX  + panelWidth - scrollBarWidth - 2;
      startY = panelY + lineHeight + 2 + 6;
      g.setClip(panelX, panelY, panelWidth, panelHeight);
      fillFrame(g, centerX, startY, scrollBarWidth, scrollTrackHeight, 0);
      // Thumb offset is proportional to the current line's pixel offset over the scrollable
      // height: track 100, thumb 25, offset 60, total 400, area 100 and lineHeight 11 give 71 * 60
      // / 311 = 13.
      int thumbY = (scrollTrackHeight - thumbHeight - 4)
                   * lineInfo[currentLine][6]
                   / (lineInfo[firstLine][0] - textAreaHeight + lineHeight);
      // Keeps the thumb and its 4-pixel inset inside the track.
      if (thumbY + thumbHeight + 4 > scrollTrackHeight) {
        thumbY = scrollTrackHeight - thumbHeight - 4;
      }
      g.setClip(centerX + 2, startY + 2, scrollBarWidth - 4, scrollTrackHeight - 4);
      int y0 = startY  + 2 + thumbY;
      g.setColor(0xFFFC00);
      g.drawLine(centerX + 2, y0, (centerX + 2) + scrollBarWidth - 5, y0);
      g.setColor(0xE69D00);
      g.drawLine(centerX + 2, (y0 + thumbHeight) - 1,
                       (centerX + 2) + scrollBarWidth - 5, (y0 + thumbHeight) - 1);
      g.setColor(borderColor);
      g.drawRect(centerX + 2,   y0 + 1, scrollBarWidth - 5, thumbHeight - 3);
      g.setColor(fillColor);
      g.fillRect(centerX + 2,   y0 + 2, scrollBarWidth - 5, thumbHeight - 4);
    }
    if (!scrolledThisFrame) {
      System.currentTimeMillis();
    }
    if (!scrolling) {
      // In manual mode an up arrow shows when earlier lines exist and a down arrow while the end
      // is not yet on screen.
      if (currentLine > firstLine + 1) {
        view.drawFrame(g, 108,
                   (screenWidth - view.frameTable[2][108]) >> 1,

                   (screenHeight - view.panelBodyHeight - view.panelEdgeHeight + view.frameTable[3][109]) >> 1, true);
      }

      if (!atEnd) {
        view.drawFrame(g, 109,
                   (screenWidth - view.frameTable[2][109]) >> 1,

                   (screenHeight + view.panelBodyHeight + view.panelEdgeHeight + view.frameTable[3][109]) >> 1, true);
      }
    }
    return;
  }

  public static void paintBackground(Graphics g) {
    // With no progress total set, only a caption bar with the title is drawn at the bottom of the
    // screen.
    if (progressTotal == 0 && title != null) {
      fillFrame(g, 0, screenHeight - (lineHeight << 1),
                screenWidth, lineHeight << 1, 0x506EB8);
      drawString(g, title, screenWidth >> 1,
                 screenHeight - lineHeight - halfLine, Graphics.HCENTER | Graphics.TOP);
      return;
    }

    // Draw progress screen once after initialization
    if (needsRedraw) {
      // The full progress screen is drawn once; backgroundImage and title are then cleared, so
      // later paints only add columns.
      g.setColor(bgColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Draw background image if exist
      if (backgroundImage != null) {
        g.drawImage(backgroundImage, 0, screenHeight >> 1,
                    Graphics.VCENTER | Graphics.LEFT);
      }
      // The clip limits the beige band to the row area centred on screen; setColor ignores the top
      // byte of these colours.
      g.setClip(0, screenHeight - view.panelEdgeHeight - rowHeight >> 1, screenWidth, view.panelEdgeHeight + rowHeight);
      g.setColor(0xFFFBD294);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFE1B164);
      g.fillRect(0, 0, screenWidth >> 4, screenHeight);
      g.fillRect(screenWidth - (screenWidth >> 4), 0, screenWidth >> 4, screenHeight);

      drawString(g, title, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
      drawString(g, view.texts[0][4] + " " + view.statusText, screenWidth >> 1,
              (screenHeight >> 1) - lineHeight,
                 Graphics.HCENTER | Graphics.BOTTOM);
      g.drawRect(bufferX - 1, bufferY - 1, bufferWidth + 1, bufferHeight + 1);
      g.setColor(bgColor);
      g.fillRect(bufferX, bufferY, bufferWidth, bufferHeight);

      backgroundImage = null;
      title = null;

      needsRedraw = false;
    }
    // Draw progress advance
    for (int x = lastProgressX, ofs = bufferX + lastProgressX; x <= progressX; x++, ofs++) {
      // Stamps the gradient strip once per new column from lastProgressX to progressX.
      g.drawImage(textBuffer, ofs, bufferY, Graphics.TOP | Graphics.LEFT);
    }

    // Each progress paint sleeps 50 ms on the painting thread.
    try {
      Thread.sleep(50L); // Add some delay
    } catch (Exception exp) {}
  }

  public static void paintScreen(Graphics g) {
    // Nothing is drawn until initScript has set the script.
    if (scriptData == null) {
      return;
    }

    g.setClip(0, 0, screenWidth, screenHeight);
    if (!compactMode) {
      g.setColor(0xFFFFFF); // WHITE
      g.fillRect(0, 0, screenWidth, screenHeight);
    } else {
      if (needsClear) {
        // In compact mode the screen is darkened once with a translucent layer, and not again
        // until needsClear is set.
        fillPatternRect(g, 0, 0, screenWidth, screenHeight, 0x70000000);
        needsClear = false;
      }
    }
    if (topImage != null) {
      g.drawImage(topImage, screenWidth >> 1,
                  screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (tileImage != null) {
      // Tiles start at minus the offsets, so the pattern moves left and up by one pixel per frame
      // as runMenuLoop raises bgOffsetX and bgOffsetY.
      for (int i = -bgOffsetY; i < screenHeight; i += tileImage.getHeight()) {
        for (int k = -bgOffsetX; k < screenWidth; k += tileImage.getWidth()) {
          g.drawImage(tileImage, k, i, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    if (bottomImage != null) {
      g.drawImage(bottomImage, screenWidth >> 1,
                       screenHeight - lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
    }

    if (compactMode) {
      g.setClip(0, screenHeight - view.panelEdgeHeight - rowHeight >> 1,
                screenWidth, view.panelEdgeHeight + rowHeight);

      g.setColor(0xFFFBD294);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFE1B164);
      g.fillRect(0, 0, screenWidth >> 4, screenHeight);
      g.fillRect(screenWidth - (screenWidth >> 4), 0, screenWidth >> 4, screenHeight);
    } else {
      // The same opening animation as paintOverlay; nothing else is drawn until fadeStep reaches
      // fadeSteps.
      if (fadeStep < fadeSteps) {
        g.setClip(0, (screenHeight - view.panelEdgeHeight >> 1) - (fadeStepSize * fadeStep),
                  screenWidth, view.panelEdgeHeight + (fadeStepSize * fadeStep << 1));
        // Draw image
        g.drawImage(view.panelImage, screenWidth >> 1,
                    screenHeight >> 1, javax.microedition.lcdui.Graphics.HCENTER | Graphics.VCENTER);
        // Draw panel edges
        g.setClip(0, (screenHeight >> 1) - view.panelEdgeHeight - (fadeStepSize * fadeStep),
                  screenWidth, view.panelEdgeHeight + (fadeStepSize * fadeStep) << 1);
        g.drawImage(view.panelTopImage, screenWidth >> 1,
                    (screenHeight >> 1) - (fadeStepSize * fadeStep), Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(view.panelBottomImage, screenWidth >> 1,
                    (screenHeight >> 1) + (fadeStepSize * fadeStep), Graphics.HCENTER | Graphics.TOP);

        g.setClip(0, 0, screenWidth, screenHeight); // Reset clip
        fadeStep++;
        return;
      }

      // Draw image
      g.drawImage(view.panelImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);

      // Draw panel edges
      g.drawImage(view.panelTopImage, screenWidth >> 1,
                  (screenHeight >> 1) - (view.panelBodyHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
      g.drawImage(view.panelBottomImage, screenWidth >> 1,
                  (screenHeight >> 1) + (view.panelBodyHeight >> 1), Graphics.HCENTER | Graphics.TOP);

    }

    if (!compactMode) {
      // Left soft key icon
      view.drawFrame(g, 103, view.frameTable[2][103], screenHeight + view.panelBodyHeight + view.panelEdgeHeight + view.frameTable[3][103] >> 1, true);

      // Right soft key icon: one for the main menu, another for submenus
      if (menuIndex == 0) {
        view.drawFrame(g, 104, screenWidth - (view.frameTable[2][104] << 1), screenHeight + view.panelBodyHeight + view.panelEdgeHeight + view.frameTable[3][104] >> 1, true);
      } else {
        view.drawFrame(g, 105, screenWidth - (view.frameTable[2][105] << 1), screenHeight + view.panelBodyHeight + view.panelEdgeHeight + view.frameTable[3][105] >> 1, true);
      }
    }

    // The slide clock lives here: every paint uses one frame, and the offset returns to 0 on the
    // last one.
    if (scrollFrames > 0) {
      scrollFrames--;
      scrollOffsetPx += scrollDelta;
      if (scrollFrames == 0) {
        scrollOffsetPx = 0;
      }
    }

    int rowSpan = itemHeight + itemGap;
    int centerY = viewTop + 5;
    byte otherItems = visibleItems;
    byte startItem = topItem;
    // When the list itself slides, one extra row is drawn and the rows are shifted; sliding down
    // starts a row earlier so the row leaving the top stays visible.
    if (scrollFrames != 0 && scrollingItem) {
      otherItems++;
      centerY -= scrollOffsetPx;
      if (scrollDelta > 0) {
        startItem = (byte) (startItem - 1);
        centerY -= rowSpan;
      }
    }
    // The menu heading is drawn above the panel when iconIndex is not negative.
    if (iconIndex >= 0) {
      drawString(g, labels[iconIndex],
        viewX + viewCenter, screenHeight - view.panelBodyHeight - view.panelEdgeHeight + lineHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
    }
    g.setClip(viewX, viewTop, viewWidth, viewHeight + (viewBottom - viewTop));
    // Draws visible rows from startItem at rowSpan intervals, marking the one equal to
    // selectedItem.
    for (int i = 0; i < otherItems; startItem = (byte) (startItem + 1) , i++, centerY += rowSpan) {
      drawItem(g, viewX, centerY, startItem, startItem == selectedItem);
    }

    return;
  }

  /**
   * Fills the rectangle 2 pixels inside its edges with colour i, then draws the bevel over the
   * border.
   */
  private static void fillFrame(Graphics g, int x, int y, int width,
          int rectHeight, int i) {
    g.setColor(i);
    g.fillRect(x + 2, y + 2, width - 4, rectHeight - 4);
    drawBevel(g, x, y, width, rectHeight);
  }

  private static void drawBevel(Graphics g, int x, int y, int width,
          int rectHeight) {
    // cx and cy split the frame at its middle, so the top and left edges use two colours on each
    // side of the split.
    int width0  = (width >> 1) - 2;
    int height0 = (rectHeight >> 1) - 2;
    int lx = x + 1;
    int ly = y + 1;
    int rx = x + width - 1;
    int ry = y + rectHeight - 1;
    int cx = lx + width0;
    int cy = ly + height0;

    // Dark outline
    g.setColor(0x2E01);
    g.drawLine(x + 2, ly, rx - 1, ly);
    g.drawLine(rx, ly + 1, rx, ry - 3);
    g.drawLine(x + 2, ry, rx - 3, ry);
    g.drawLine(lx, y + 2, lx, ry - 3);
    // The lower right corner is a diagonal cut across three pixels.
    g.drawLine(rx - 3, ry, rx, ry - 3);
    // Light edges
    rx--;
    // The light edges are drawn one pixel further in on the right and bottom, inside the dark
    // outline.
    ry--;
    g.setColor(0xFFFFFF); // WHITE
    g.drawLine(cx + 1, y, rx - 2, y);
    g.drawLine(rx - 1, ly, rx - 1, ly);
    g.drawLine(rx, y + 2, rx, cy);
    g.setColor(0xFCFF00);
    g.drawLine(x + 2, y, cx, y);
    g.drawLine(lx, ly, lx, ly);
    g.drawLine(x, y + 2, x, cy);
    g.drawLine(cx + 1, ry, rx - 2, ry);
    g.drawLine(rx - 1, ry - 1, rx - 1, ry - 1);
    g.drawLine(rx, cy + 1, rx, ry - 2);
    g.setColor(0xFFDE00);
    g.drawLine(x, cy + 1, x, ry - 2);
    g.drawLine(lx, ry - 1, lx, ry - 1);
    g.drawLine(x + 2, ry, cx, ry);
  }

  public static final boolean saveRecord(String name) {
    // Without a buffer nothing is written and false is returned.
    if (buffer == null) {
      return false;
    }

    boolean success = false;

    try {
      RecordStore store = CalraRel.openRecordStore(name, true, "be");

      // Replace the existing record
      if (store.getNumRecords() == 1) {
        // Close it
        store.closeRecordStore();
        // An existing single record is replaced by deleting and recreating the store, so the store
        // again holds one record, which loadRecord requires.
        if (CalraRel.listRecordStores("be") != null) {
          CalraRel.deleteRecordStore(name, "be");
        }
        // Recreate RecordStore
        store = CalraRel.openRecordStore(name, true, "be");
      }
      // The whole buffer is written, whatever bufferPos is.
      store.addRecord(buffer, 0, buffer.length);
      store.closeRecordStore();
      success = true;
    } catch(Exception e) {
    }

    return success;
  }

  public static int measureString(String s) {
    if (s == null) {
      return 0;
    }
    int w = 0;
    for (int i = 0, l = s.length(); i < l; i++) {
      w += charWidth(s.charAt(i));
    }
    // The gap after the last glyph is not counted: "WW" with width 7 and gap 1 gives 8 + 8 - 1 =
    // 15. An empty string gives -charGap, and null gives 0.
    return (w -= charGap);
  }

  private static void markFrameStart() {
    frameStart = System.currentTimeMillis();
  }

  private static void waitFrame(long i) {
    frameEnd = System.currentTimeMillis();
    // Sleeps for whatever is left of i ms since markFrameStart: 10 ms of work with i = 30 sleeps
    // 20 ms.
    if (frameEnd - frameStart < i) {
      try {
        Thread.sleep(i - frameEnd + frameStart);
      } catch(Exception e) {
      }
    }
    // A further 7 ms pause is taken on every frame, even when the frame ran over.
    try {
      Thread.sleep(7L);
    } catch(Exception e) {
    }
    // The next frame's start is taken from frameEnd, the time before the sleeps.
    frameStart = frameEnd;
  }

  private static void updateMenuState() {
    // Resets the heading and visible rows for the menu in menuIndex; it must run after any change
    // of menu or view size.
    iconIndex    = scriptData[menuIndex][1];
    visibleCount = 0;
    topItem      = 0;
    final int rowStep = itemHeight + itemGap;
    int i = itemGap;
    byte maxVisible = scriptData[menuIndex][2];
    int bottom = viewHeight - 10;
    // Counts rows that fit below viewHeight - 10, up to the item count: height 100, item 12, gap 4
    // fit rows ending at 20, 36, 52, 68 and 84, so 5 rows.
    for (int j = 0; i + rowStep <= bottom && j < maxVisible; j++) {
      i += rowStep;
      visibleCount++;
    }
    // Compact mode always shows four rows, whatever fits.
    if (compactMode) {
      visibleItems = 4;
      i = itemGap + ((itemHeight + itemGap) * visibleItems);
    } else {
      visibleItems = visibleCount;
    }

    // Centres the rows: in that example viewTop is viewBottom plus (90 - 84) / 2 = 3.
    viewTop = viewBottom + ((bottom - i) >> 1);

    // Scrolls the list so that a saved selection beyond the first page is the bottom visible row.
    if (selectedItem >= visibleItems) {
      topItem = (byte) (selectedItem - visibleItems + 1);
    }
  }

  public static void setKeyCode(int key) {
    // Keys are dropped while a menu slide is running.
    if (scrollFrames != 0) {
      return;
    }
    keyCode = key;
    keyHandled = false;
  }

  public static void requestBack() {
    // A key already handled is cleared at once; otherwise the clear waits in pendingBack until
    // runScrollLoop has acted on the key.
    if (keyHandled) {
      keyCode = 0;
    } else {
      pendingBack = true;
    }
  }

  private static void drawItem(Graphics g, int x, int y, byte item, boolean selected) {
    byte labelIndex;
    // Rows whose type getItemType does not map, giving -1, are skipped.
    if ((labelIndex = getItemType(item)) >= 0) {
      int saveClipX = g.getClipX();
      int saveClipY = g.getClipY();
      int saveClipWidth = g.getClipWidth();
      int saveClipHeight = g.getClipHeight();
      int textLeft = x + 5;
      int rowY = y;

      // In full mode the label and its marks sit 3 pixels lower in the row.
      if (!compactMode) {
        rowY += 3;
      }

      // The selection lines above and below span labelWidth centred on screen; full mode adds
      // frames 106 and 107 at their ends.
      if (selected && animFrames != null) {
        g.setColor(0);

        if (!compactMode) {
          view.drawFrame(g, 106,
                 ((screenWidth - labelWidth) >> 1) - view.frameTable[2][106],
                 rowY + view.frameTable[3][106] + 2, true);
          view.drawFrame(g, 107,
                 ((screenWidth + labelWidth) >> 1),
                 rowY + view.frameTable[3][107] + 2, true);
        }

        g.drawLine((screenWidth - labelWidth) >> 1, rowY + 1, ((screenWidth + labelWidth) >> 1) - 1, rowY + 1);
        g.drawLine((screenWidth - labelWidth) >> 1, rowY + view.frameTable[3][106] + 2, ((screenWidth + labelWidth) >> 1) - 1, rowY + view.frameTable[3][106] + 2);

        // Compact mode closes the selection into a box with vertical sides.
        if (compactMode) {
          g.drawLine((screenWidth - labelWidth) >> 1, rowY + 1, (screenWidth - labelWidth) >> 1, rowY + view.frameTable[3][106] + 2);
          g.drawLine(((screenWidth + labelWidth) >> 1) - 1, rowY + 1, ((screenWidth + labelWidth) >> 1) - 1, rowY + view.frameTable[3][106] + 2);
        }
      }

      // The label is clipped to the text width inside the row, then the caller's clip is restored.
      g.clipRect(textLeft, rowY, textWidth, labelHeight + 5);
      drawString(g, labels[labelIndex],
                viewX + viewCenter, rowY, Graphics.HCENTER | Graphics.TOP);
      g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
    }

    return;
  }

  /**
   * Blocking menu loop. It returns the row index of a chosen item whose [2] is nonzero, or -1 for
   * back from the main menu or in compact mode; it reads animFrames.length, so animFrames must be
   * set.
   */
  public static byte runMenuLoop() {
    // Starts with one slide frame so that the first paint clears it.
    scrollFrames = 1;

    for(;;) {
      markFrameStart();

      switch (keyCode) {
        case 1:
        case 2:
        case 50: // '2'
        case 52: // '4'
          // Moving up past the first item stays on it in compact mode and wraps to the last item
          // in full mode: with 5 items and 4 visible, the selection becomes 4 and topItem 1.
          if (--selectedItem < 0) {
            if (compactMode) {
              selectedItem++;
            } else {
              selectedItem = (byte) (scriptData[menuIndex][2] - 1);
              topItem = (byte) (selectedItem - visibleItems + 1);
              if (topItem < 0) {
                topItem = 0;
              }
              scrollFrames = 1;
            }
          } else {
            // A normal step slides one row pitch, and the list itself moves only when the
            // selection leaves the top.
            scrollFrames = scrollSpeed;
            scrollDelta = -Math.abs(scrollDelta);
            scrollOffsetPx = itemHeight + itemGap;
            if (selectedItem < topItem) {
              scrollingItem = true;
              --topItem;
            } else {
              scrollingItem = false;
            }
          }

          keyCode = 0;
          break;

        case 5:
        case 6:
        case 54: // '6'
        case 56: // '8'
          // Moving down past the last item stays on it in compact mode and wraps to the top in
          // full mode.
          if (++selectedItem >= scriptData[menuIndex][2]) {
            if (compactMode) {
              selectedItem--;
            } else {
              selectedItem = 0;
              topItem = 0;
              scrollFrames = 1;
            }
          } else {
            scrollFrames = scrollSpeed;
            scrollDelta = Math.abs(scrollDelta);
            scrollOffsetPx = -(itemHeight + itemGap);
            // The list scrolls only when the selection would drop below the last visible row.
            if (selectedItem - topItem >= visibleItems) {
              scrollingItem = true;
              ++topItem;
            } else {
              scrollingItem = false;
            }
          }

          keyCode = 0;
          break;

        case 20:
        case 21:
        case 42: // '*'
        case 53: // '5'
          keyCode = 0;

          // The selection is saved in the menu row before acting, so it is restored when the menu
          // returns.
          scriptData[menuIndex][3] = selectedItem;
          // Item rows are listed from index 4 of the menu row.
          byte item = scriptData[menuIndex][selectedItem + 4];

          switch (scriptData[item][0]) {
            case 1: // Item
              // An item returns to the caller only when its [2] is nonzero.
              if (scriptData[item][2] != 0) {
                return item;
              }
              break;

            case 2: // Toggle
              if (scriptData[item][3] != 0) {
                // An enabled toggle cycles its option through 0 to count - 1 and back to 0.
                if (scriptData[item][2] < scriptData[item][1] - 1) {
                  scriptData[item][2]++;
                } else {
                  scriptData[item][2] = 0;
                }

                // Rows 8 and 6, when the engine reports support, turn sound on at option 0 and off
                // at any other option.
                if (item == 8 && view.soundSupported ||
                    item == 6 && view.musicSupported) {
                    if (scriptData[item][2] == 0) {
                      GameEngine2.soundOn = true;
                      GameEngine2.playSound(GameEngine2.currentSound, true);
                    } else {
                      GameEngine2.soundOn = false;
                      GameEngine2.stopSound();
                    }
                  }

                // Row 9 sets vibration on at option 0, and row 10 stores the option as the quality
                // level; both save settings at once.
                if (item == 9) {
                  view.vibrationOn = (scriptData[item][2] == 0);
                  view.saveSettings(true, false);
                }

                if (item == 10) {
                  view.qualityLevel = scriptData[item][2];
                  view.saveSettings(true, false);
                }
              }
              break;

            case 3: // Menu
              if (scriptData[item][3] != 0) {
                // Leaving a submenu clears its saved selection.
                if (menuIndex > 0) {
                  scriptData[menuIndex][3] = 0;
                }

                menuIndex = scriptData[item][2];

                // The main menu restores its saved selection, and a submenu restores its selection
                // only when it is above 0.
                if (menuIndex == 0 || scriptData[menuIndex][3] > 0) {
                  selectedItem = scriptData[menuIndex][3];
                } else {
                  scriptData[menuIndex][3] = 0;
                  selectedItem = 0;
                }

                updateMenuState();
              }
              break;
          }
          scrollFrames = 1;
          break;

        case 22:
        case 35: // '#'
        case 48: // '0'
          keyCode = 0;

          // Back leaves the loop from the main menu or in compact mode; from a submenu it saves
          // the selection and returns to menu 0.
          if (compactMode || menuIndex == 0) {
            return -1;
          }

          scriptData[menuIndex][3] = selectedItem;
          menuIndex = 0;
          selectedItem = scriptData[menuIndex][3];

          updateMenuState();
          scrollFrames = 1;
          break;
      }

      // Every 50 ms the animation frame advances cyclically and blinkPhase flips between 0 and 1.
      if (nextBlinkMillis <= System.currentTimeMillis()) {
        if (++animFrame >= animFrames.length) {
          animFrame = 0;
        }

        nextBlinkMillis = System.currentTimeMillis() + 50L;
        // Text blink turn
        blinkPhase = (byte) (1 - blinkPhase);
      }

      // Moves the tiled background one pixel on each axis per frame, wrapping at the tile size.
      if (tileImage != null) {

        if (++bgOffsetX >= tileImage.getWidth()) {
          bgOffsetX = 0;
        }

        if (++bgOffsetY >= tileImage.getHeight()) {
          bgOffsetY = 0;
        }

      }

      // Each loop pass requests a repaint, so paintScreen advances the slide.
      view.requestRepaint();
      waitFrame(30L);
    }
  }

  private static byte getItemType(byte item) {
    byte labelIndex = -1;
    // item is a position in the current menu; the script row comes from index item + 4 of the menu
    // row.
    int i = scriptData[menuIndex][item + 4];

    switch (scriptData[i][0]) {
      case 1: // Item
        labelIndex = scriptData[i][1];
        break;

      case 2: // Toggle
        // A toggle shows the label of its current option, stored from index 4 onward.
        labelIndex = scriptData[i][scriptData[i][2] + 4];
        break;

      case 3: // Menu
        labelIndex = scriptData[i][1];
        break;
    }

    return labelIndex;
  }

  /**
   * Restores the defaults set by the field initializers and clears view, so init must be called
   * again before use.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("be");
    view = null;
    scrollSpeedDiv = 1;
    maxLines = 100;
    blocksPerLine = 8;
    maxPages = 1;
    maxWidth = -1;
    charGap = 1;
    lineGap = 4;
    fadeSteps = 7;
    bufferPos = 0;
  }

  /**
   * Zeros every field, including the defaults that other methods divide or allocate by, such as
   * scrollSpeedDiv, maxLines and blocksPerLine. staticClinitSuperClone has to run before the class
   * is used again.
   */
  public static void staticSuperCleaningRoutine() {
    fadeSteps = 0;
    needsClear = false;
    lineInfo = null;
    pageRanges = null;
    fadeStep = 0;
    fadeStepSize = 0;
    glyphTable = null;
    fontImage = null;
    lineHeight = 0;
    halfLine = 0;
    charGap = 0;
    lineGap = 0;
    view = null;
    screenHeight = 0;
    keyCode = 0;
    keyHandled = false;
    pendingBack = false;
    lastKeyTime = 0L;
    bgColor = 0;
    progressTotal = 0;
    needsRedraw = false;
    textBuffer = null;
    bufferHeight = 0;
    progressDone = 0;
    progressX = 0;
    lastProgressX = 0;
    backgroundImage = null;
    overlayImage = null;
    title = null;
    bufferWidth = 0;
    bufferX = 0;
    bufferY = 0;
    textChars = null;
    scrolling = false;
    keyState = 0;
    codesEntered = null;
    borderColor = 0;
    fillColor = 0;
    scrollStep = 0;
    scrollSpeedDiv = 0;
    panelHeight = 0;
    currentLine = 0;
    firstLine = 0;
    pageLineCount = 0;
    lastLine = 0;
    atEnd = false;
    lastKeyMillis = 0L;
    maxLines = 0;
    maxPages = 0;
    wrapWithBrace = false;
    pageIndex = 0;
    blocksPerLine = 0;
    scrolledThisFrame = false;
    scrollTrackHeight = 0;
    scrollBarWidth = 0;
    showScrollBar = false;
    thumbHeight = 0;
    scrollOffset = 0;
    textAreaHeight = 0;
    textAreaWidth = 0;
    textCenterX = 0;
    textX = 0;
    textY = 0;
    panelWidth = 0;
    halfPanelWidth = 0;
    panelX = 0;
    panelY = 0;
    contentTop = 0;
    pad = 0;
    leftMargin = 0;
    rightMargin = 0;
    bottomMargin = 0;
    maxWidth = 0;
    buffer = null;
    bufferPos = 0;
    frameStart = 0L;
    frameEnd = 0L;
    scriptData = null;
    blinkPhase = 0;
    bgOffsetX = 0;
    bgOffsetY = 0;
    labelWidth = 0;
    animFrames = null;
    animFrame = 0;
    compactMode = false;
    scrollDelta = 0;
    scrollOffsetPx = 0;
    scrollSpeed = 0;
    scrollFrames = 0;
    topItem = 0;
    viewHeight = 0;
    rowHeight = 0;
    menuIndex = 0;
    selectedItem = 0;
    visibleItems = 0;
    visibleCount = 0;
    itemGap = 0;
    itemHeight = 0;
    scrollingItem = false;
    topImage = null;
    tileImage = null;
    bottomImage = null;
    labels = null;
    labelHeight = 0;
    textWidth = 0;
    nextBlinkMillis = 0L;
    iconIndex = 0;
    viewWidth = 0;
    viewCenter = 0;
    viewX = 0;
    viewTop = 0;
    viewBottom = 0;
    screenWidth = 0;
  }
}
