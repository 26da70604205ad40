package unnamed;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import calrarel.CalraRel;

/**
 * Draws the title and menu into screenBuffer, then calls drawWrappedRegion and syncFrame to show
 * each frame. keyStates is filled asynchronously, partly by commandAction.
 */
class GameCanvas3 extends PieceBoard implements Runnable, CommandListener {
  Test6 midlet;

  int animFrame;
  boolean dirty;
  private ExpiryTask frameSync = new ExpiryTask();
  private ScaledGraphics screenBuffer = null;
  byte[] maxLevelBuf = new byte[1];
  private boolean initialized = false;
  public String altLeftLabel = strings[languageIndex][6];
  public String altLabel = strings[languageIndex][5];
  private boolean[] keyStates = new boolean[19];
  public String labelContinue = strings[languageIndex][4];
  public String customLabel = null;
  public String exitLabel = strings[languageIndex][43];
  public String cancelLabel = strings[languageIndex][44];
  public String commonLabel = strings[languageIndex][45];
  public String pauseLabel = strings[languageIndex][46];
  private Image logoImage, backImage;
  private boolean ready = false;
  private boolean menuOpen = false;
  public String optionLabelA = strings[languageIndex][70];
  public String exitLabel2 = strings[languageIndex][71];
  public String confirmLabel = strings[languageIndex][72];
  private SoundPlayer2 soundPlayer;


  private int bonusLives;

  private int coins;

  private int elapsed;

  private int energy;

  private int score;

  private static int languageIndex;

  private static String[][] strings;

  private int delay;

  private int playerScreenX;

  private int playerScreenY;

  private int[] enemyX = new int[10];

  private int[] enemyY = new int[10];

  private byte[] effectTimer = new byte[10];

  private int offsetX;

  private int offsetY;

  private int scrollX;
  private int scrollY;

  /**
   * Draws a sprite at enemy slot animFrame relative to the scroll position. A nonzero effectTimer
   * draws it flipped: the mirror flag is inverted and deltaX is applied in the opposite direction,
   * with an extra 8 pixels so the flipped sprite covers the same cells.
   */
  private void drawSlot(boolean mirror, int offsetData, int deltaX, int deltaY) {
    if (lockCount != 0)
      return;
    // When lockCount is nonzero nothing is drawn. Both branches use the same y offset; only x and
    // the mirror flag differ.
    if (effectTimer[animFrame] == 0)
      drawSpriteAt(packCell(0, true, 0, false, mirror, offsetData),
          (short) (enemyX[animFrame] - scrollX + deltaX),
          (short) (enemyY[animFrame] - scrollY + deltaY));
    else {
      drawSpriteAt(packCell(0, true, 0, false, !mirror, offsetData),
          (short) (enemyX[animFrame] - scrollX - deltaX - 8),
          (short) (enemyY[animFrame] - scrollY + deltaY));
    }
  }

  private int edgeFlag = 0;

  /**
   * Same as drawSlot, but for the player at a fixed screen position. A nonzero edgeFlag selects
   * the mirrored placement.
   */
  private void drawSprite(boolean mirror, int offsetData, int deltaX, int deltaY) {
    if (lockCount != 0)
      return;
    if (edgeFlag == 0)
      drawSpriteAt(packCell(0, true, 0, false, mirror, offsetData),
          (short) (playerScreenX + deltaX), (short) (playerScreenY + deltaY));
    else {
      drawSpriteAt(packCell(0, true, 0, false, !mirror, offsetData),
          (short) (playerScreenX - deltaX - 8), (short) (playerScreenY + deltaY));
    }
  }

  private int fadeLevel2 = 0;

  private int delay2 = 0;

  /**
   * Runs the title screen and the options menu until a game is started. The only way out is the
   * start entry (ti == 0), which resets the game state and returns.
   */
  private void mainLoop() {
    int delay3 = 0;
    byte maxLevel = maxLevelBuf[0];
    try {
      logoImage = CalraRel.createImage("/title.png", "k");
      backImage = CalraRel.createImage("/title_back.png", "k");
    } catch (IOException e) {
    }
    level = 0;
    TextResources.setSoftKey(this, 1, "");
    TextResources.setSoftKey(this, 2, "");
    loadStage(-1);
    for (int ti = 0; ti < keyStates.length; ti++)
      keyStates[ti] = false;
    while (true) {
      screenBuffer.setColor(0);
      screenBuffer.fillRectScaled(0, 0, getWidth(), getWidth());
      screenBuffer.setColor(0xffffff);
      Font font = screenBuffer.getFont();
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][74], 70);
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][1], 82);
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][2], 94);
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][13], 106);
      // any pressed key leaves the title screen for the menu
      int ti;
      // Consumes the first pressed key so the same press is not also seen by the menu below.
      for (ti = 0; ti < keyStates.length; ti++) {
        if (keyStates[ti]) {
          keyStates[ti] = false;
          break;
        }
      }
      if (ti < keyStates.length) {
        // ti is reused from here on as the selected menu row, 0..5. Each row is 12 pixels tall,
        // starting at y = 24.
        ti = 0;
        TextResources.setSoftKey(this, 2, exitLabel);
        TextResources.setSoftKey(this, 1, confirmLabel);
        int menuFrame = 0;
        while (true) {
          screenBuffer.setColor(0);
          screenBuffer.fillRectScaled(0, 0, 120, 120);
          // Triangle-wave pulse with a 32-frame period: the value rises for 16 frames and then
          // falls. Frame 5 gives 0xff + 5*0x1000 = 0x50FF, and frame 20 gives 0xff +
          // (31-20)*0x1000 = 0xB0FF.
          if ((menuFrame % 32) < 16)
            screenBuffer.setColor(0xff + ((menuFrame % 32) * 0x1000));
          else
            screenBuffer.setColor(0xff + ((31 - (menuFrame % 32)) * 0x1000));
          screenBuffer.fillRectScaled(0, 24 + ti * 12, 120, 12);
          screenBuffer.setColor(0xffffff);
          TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
              strings[languageIndex][0], 6);
          screenBuffer.drawStringScaled(strings[languageIndex][14], 1, 24, Graphics.LEFT
              | Graphics.TOP);
          if (delay2 == 0)
            screenBuffer.drawStringScaled(strings[languageIndex][15], 1, 48, Graphics.LEFT
                | Graphics.TOP);
          else
            screenBuffer.drawStringScaled(strings[languageIndex][16], 1, 48, Graphics.LEFT
                | Graphics.TOP);
          if (fadeLevel2 == 0)
            screenBuffer.drawStringScaled(strings[languageIndex][17], 1, 60, Graphics.LEFT
                | Graphics.TOP);
          else
            screenBuffer.drawStringScaled(strings[languageIndex][18], 1, 60, Graphics.LEFT
                | Graphics.TOP);
          if (level < 9)
            screenBuffer.drawStringScaled(strings[languageIndex][19] + (level + 1) + "]", 1, 36,
                Graphics.LEFT | Graphics.TOP);
          else
            screenBuffer.drawStringScaled(strings[languageIndex][20] + (level + 1) + "]", 1, 36,
                Graphics.LEFT | Graphics.TOP);
          screenBuffer.drawStringScaled(strings[languageIndex][21], 1, 72, Graphics.LEFT
              | Graphics.TOP);
          screenBuffer.drawStringScaled(strings[languageIndex][47], 1, 84, Graphics.LEFT
              | Graphics.TOP);
          switch (ti) {
            case 1:
              TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                  strings[languageIndex][26], 102);
              break;
            case 2:
              if (delay2 == 0)
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][22], 102);
              else
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][23], 102);
              break;
            case 3:
              if (fadeLevel2 == 0)
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][24], 102);
              else
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][25], 102);
              break;
            case 4:
              TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                  strings[languageIndex][27], 102);
              break;
            case 5:
              TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                  strings[languageIndex][48], 102);
              break;
          }
          // Confirm can come from two key slots, 16 or 5. Both are cleared so one press acts once.
          // On the level row, confirm steps forward like right does and wraps to 0 after maxLevel.
          if (keyStates[16] || keyStates[5]) {
            keyStates[16] = false;
            keyStates[5] = false;
            if (ti == 2)
              delay2 = 1 - delay2;
            if (ti == 3)
              fadeLevel2 = 1 - fadeLevel2;
            if (ti == 1) {
              if (level < maxLevel)
                level++;
              else
                level = 0;
            }
            if (ti == 4) {
              TextResources.setSoftKey(this, 2, cancelLabel);
              TextResources.setSoftKey(this, 1, "");
              // The help screen opens on the page that matches the current delay2 setting. Left
              // and right switch between page 0 and page 1.
              int helpPage = delay2;
              while (true) {
                screenBuffer.setColor(0);
                screenBuffer.fillRectScaled(0, 0, 120, 120);
                if ((menuFrame % 32) < 16)
                  screenBuffer.setColor(0xff + ((menuFrame % 32) * 0x1000));
                else
                  screenBuffer.setColor(0xff + ((31 - (menuFrame % 32)) * 0x1000));
                // The highlight box widths and the text column (x = 30 or 33) depend on
                // languageIndex, so each language's label fits.
                if (helpPage == 0) {
                  if (languageIndex == 1)
                    screenBuffer.fillRectScaled(0, 6, 28, 12);
                  else if (languageIndex == 2)
                    screenBuffer.fillRectScaled(0, 6, 46, 12);
                  else if (languageIndex == 3)
                    screenBuffer.fillRectScaled(0, 6, 56, 12);
                  else if (languageIndex == 4)
                    screenBuffer.fillRectScaled(0, 6, 42, 12);
                  else
                    screenBuffer.fillRectScaled(0, 6, 52, 12);
                  screenBuffer.setColor(0xffffff);
                  if (languageIndex == 3 || languageIndex == 4) {
                    screenBuffer.drawStringScaled(strings[languageIndex][28], 0 + 30, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][31], 0 + 30, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                  } else {
                    screenBuffer.drawStringScaled(strings[languageIndex][28], 0 + 33, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][31], 0 + 33, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                  }
                  screenBuffer.setColor(0xff);
                  screenBuffer.drawStringScaled(strings[languageIndex][40], 0, 6 + 12, Graphics.LEFT
                      | Graphics.TOP);
                } else {
                  if (languageIndex == 1)
                    screenBuffer.fillRectScaled(30, 6, 90, 12);
                  else if (languageIndex == 2)
                    screenBuffer.fillRectScaled(48, 6, 70, 12);
                  else if (languageIndex == 3)
                    screenBuffer.fillRectScaled(58, 6, 70, 12);
                  else if (languageIndex == 4)
                    screenBuffer.fillRectScaled(44, 6, 74, 12);
                  else
                    screenBuffer.fillRectScaled(52, 6, 68, 12);
                  screenBuffer.setColor(0xffffff);
                  if (languageIndex == 3 || languageIndex == 4) {
                    screenBuffer.drawStringScaled(strings[languageIndex][38], 0 + 30, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][42], 0 + 30, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                  } else {
                    screenBuffer.drawStringScaled(strings[languageIndex][38], 0 + 33, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][42], 0 + 33, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                  }
                  screenBuffer.setColor(0xff);
                  screenBuffer.drawStringScaled(strings[languageIndex][40], 0, 6 + 12, Graphics.LEFT
                      | Graphics.TOP);
                }
                screenBuffer.setColor(0xffffff);
                if (languageIndex == 3 || languageIndex == 4) {
                  screenBuffer.drawStringScaled(strings[languageIndex][32], 0 + 30, 6 + 36,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][34], 0 + 30, 6 + 60,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][35], 0 + 30, 6 + 72,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][36], 0 + 30, 6 + 84,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][39], 0 + 30, 6 + 96,
                      Graphics.LEFT | Graphics.TOP);
                } else {
                  screenBuffer.drawStringScaled(strings[languageIndex][32], 0 + 33, 6 + 36,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][34], 0 + 33, 6 + 60,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][35], 0 + 33, 6 + 72,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][36], 0 + 33, 6 + 84,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][39], 0 + 33, 6 + 96,
                      Graphics.LEFT | Graphics.TOP);
                }
                screenBuffer.setColor(0xff);
                screenBuffer.drawStringScaled(strings[languageIndex][41], 0, 6 + 24, Graphics.LEFT
                    | Graphics.TOP);
                screenBuffer.drawStringScaled("1,2,3", 0, 6 + 36, Graphics.LEFT | Graphics.TOP);
                screenBuffer.drawStringScaled(strings[languageIndex][77], 0, 6 + 48, Graphics.LEFT
                    | Graphics.TOP);
                screenBuffer.drawStringScaled("2,8", 0, 6 + 60, Graphics.LEFT | Graphics.TOP);
                screenBuffer.drawStringScaled("7,8,9", 0, 6 + 72, Graphics.LEFT | Graphics.TOP);
                screenBuffer.drawStringScaled("*", 0, 6 + 84, Graphics.LEFT | Graphics.TOP);
                // arrow symbols next to the key list
                screenBuffer.setColor(0xffffff);
                screenBuffer.drawLineScaled(64 + 6, 49 + 6, 64 + 6, 57 + 6);
                screenBuffer.drawLineScaled(64 + 6, 49 + 6, 62 + 6, 53 + 6);
                screenBuffer.drawLineScaled(64 + 6, 49 + 6, 66 + 6, 53 + 6);
                screenBuffer.drawLineScaled(75 + 6, 49 + 6, 75 + 6, 57 + 6);
                screenBuffer.drawLineScaled(75 + 6, 57 + 6, 73 + 6, 53 + 6);
                screenBuffer.drawLineScaled(75 + 6, 57 + 6, 77 + 6, 53 + 6);
                screenBuffer.drawLineScaled(34 + 6, 53 + 6, 42 + 6, 53 + 6);
                screenBuffer.drawLineScaled(34 + 6, 53 + 6, 37 + 6, 56 + 6);
                screenBuffer.drawLineScaled(34 + 6, 53 + 6, 37 + 6, 50 + 6);
                screenBuffer.drawLineScaled(47 + 6, 53 + 6, 55 + 6, 53 + 6);
                screenBuffer.drawLineScaled(55 + 6, 53 + 6, 52 + 6, 56 + 6);
                screenBuffer.drawLineScaled(55 + 6, 53 + 6, 52 + 6, 50 + 6);
                if (languageIndex == 0) {
                  screenBuffer.setColor(0xffffff);
                  screenBuffer.drawLineScaled(29 + 6, 61 + 6, 29 + 6, 69 + 6);
                  screenBuffer.drawLineScaled(29 + 6, 61 + 6, 27 + 6, 65 + 6);
                  screenBuffer.drawLineScaled(29 + 6, 61 + 6, 31 + 6, 65 + 6);
                  screenBuffer.drawLineScaled(50 + 6, 61 + 6, 50 + 6, 69 + 6);
                  screenBuffer.drawLineScaled(50 + 6, 69 + 6, 48 + 6, 65 + 6);
                  screenBuffer.drawLineScaled(50 + 6, 69 + 6, 52 + 6, 65 + 6);
                }
                if (keyStates[14] || keyStates[4]) {
                  keyStates[14] = false;
                  keyStates[4] = false;
                  helpPage = 0;
                }
                if (keyStates[15] || keyStates[6]) {
                  keyStates[15] = false;
                  keyStates[6] = false;
                  helpPage = 1;
                }
                // Leaves the help screen while the confirm flags are still set. They are cleared
                // just after the loop so the outer menu does not act on the same press.
                if (keyStates[16] || keyStates[5])
                  break;
                screenBuffer.setColor(0xffffff);
                screenBuffer.drawStringScaled(strings[languageIndex][37], 0, 6, Graphics.LEFT
                    | Graphics.TOP);
                drawWrappedRegion(0, 0, 120, 120, 0, 0);
                syncFrame();
                menuFrame++;
              }
              keyStates[16] = false;
              keyStates[5] = false;
              TextResources.setSoftKey(this, 2, exitLabel);
              TextResources.setSoftKey(this, 1, confirmLabel);
              // Counters are reset to 0 before they reach Integer.MAX_VALUE, so the modulo
              // arithmetic never sees a negative value.
              if (menuFrame > 2147483647 - 1)
                menuFrame = 0;
            }
            if (ti == 5) {
              TextResources.setSoftKey(this, 2, cancelLabel);
              TextResources.setSoftKey(this, 1, pauseLabel);
              // This loop has no key handling of its own. It only ends when commandAction clears
              // dirty, through the pause or cancel soft keys. initialized selects the screen
              // shown: 10 lines starting at string 49, or 9 lines starting at string 59.
              dirty = true;
              while (dirty) {
                if (!initialized) {
                  screenBuffer.setColor(0);
                  screenBuffer.fillRectScaled(0, 0, 120, 120);
                  screenBuffer.setColor(0xffffff);
                  for (int ti2 = 0; ti2 < 10; ti2++)
                    TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                        strings[languageIndex][49 + ti2], ti2 * 12);
                  drawWrappedRegion(0, 0, 120, 120, 0, 0);
                  syncFrame();
                } else {
                  screenBuffer.setColor(0);
                  screenBuffer.fillRectScaled(0, 0, 120, 120);
                  screenBuffer.setColor(0xffffff);
                  for (int ti2 = 0; ti2 < 9; ti2++)
                    TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                        strings[languageIndex][59 + ti2], ti2 * 12);
                  drawWrappedRegion(0, 0, 120, 120, 0, 0);
                  syncFrame();
                }
              }
            }
            if (ti == 0) {
              screenBuffer.setColor(0);
              screenBuffer.fillRectScaled(0, 0, 120, 120);
              drawWrappedRegion(0, 0, 120, 120, 0, 0);
              // The soft-key set depends on delay2. commandAction maps those labels to keyStates
              // 17 and 18.
              if (delay2 == 0) {
                TextResources.setSoftKey(this, 1, labelContinue);
                if (customLabel == null)
                  TextResources.setSoftKey(this, 2, altLabel);
                else
                  TextResources.setSoftKey(this, 2, customLabel);
              } else {
                TextResources.setSoftKey(this, 2, altLeftLabel);
                TextResources.setSoftKey(this, 1, altLabel);
              }
              bonusLives = 3;
              // The delay2 option also sets the starting value of coins: 30 or 50.
              if (delay2 == 0)
                coins = 30;
              else
                coins = 50;
              elapsed = 0;
              loadTilesD();
              levelType = 1;
              bossTimer = 0;
              energy = 16;
              score = 0;
              // layoutTable holds records of 7 entries each. Field 6 is copied back into field 0
              // of every record before a new game, so each record restarts from its stored initial
              // value.
              for (ti = 0; ti < layoutTable.length / 7; ti++)
                layoutTable[ti * 7] = layoutTable[ti * 7 + 6];
              // map the chosen menu entry to the actual starting level
              switch (level) {
                case 1:
                  level = 2;
                  break;
                case 2:
                  level = 5;
                  break;
                case 3:
                  level = 6;
                  break;
                case 4:
                  level = 8;
                  break;
                case 5:
                  level = 10;
                  break;
              }
              // Levels below 6 get delay 6000, all later levels get 8000. The comparison uses the
              // mapped level, not the menu entry.
              if (level < 6)
                delay = 6000;
              else
                delay = 8000;
              loadAllTiles();
              return;
            }
          }
          // Up and down clamp to rows 0..5 and do not wrap.
          if (keyStates[12] || keyStates[2]) {
            keyStates[12] = false;
            keyStates[2] = false;
            if (ti > 0)
              ti--;
          }
          if (keyStates[13] || keyStates[8]) {
            keyStates[13] = false;
            keyStates[8] = false;
            if (ti < 5)
              ti++;
          }
          if (keyStates[14] || keyStates[4]) {
            keyStates[14] = false;
            keyStates[4] = false;
            if (ti == 2)
              delay2 = 1 - delay2;
            if (ti == 3)
              fadeLevel2 = 1 - fadeLevel2;
            // Left on the level row wraps from 0 to maxLevel. Right, below, wraps from maxLevel
            // back to 0. maxLevel is read once at the start of mainLoop from maxLevelBuf.
            if (ti == 1) {
              if (level > 0)
                level--;
              else
                level = maxLevel;
            }
          }
          if (keyStates[15] || keyStates[6]) {
            keyStates[15] = false;
            keyStates[6] = false;
            if (ti == 2)
              delay2 = 1 - delay2;
            if (ti == 3)
              fadeLevel2 = 1 - fadeLevel2;
            if (ti == 1) {
              if (level < maxLevel)
                level++;
              else
                level = 0;
            }
          }
          drawWrappedRegion(0, 0, 120, 120, 0, 0);
          syncFrame();
          if (menuFrame > 2147483647 - 1)
            menuFrame = 0;
          menuFrame++;
        }
      }
      screenBuffer.setColor(0);
      screenBuffer.drawImageScaled(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      // Rows run from -1 so the first block, with its x offset of delay3 % 12, still covers the
      // left edge. Example: at delay3 = 7 the blocks sit at x = -5, 7, 19 and so on.
      for (int row = -1; row < 15; row++) {
        screenBuffer.fillRectScaled(delay3 % 12 + row * 12, 2, 6, 6);
        screenBuffer.fillRectScaled(delay3 % 12 + row * 12, 61, 6, 6);
      }
      screenBuffer.drawImageScaled(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      // While lockCount is nonzero, each pass uses up one count instead of presenting the frame.
      if (lockCount != 0)
        lockCount--;
      else {
        drawWrappedRegion(0, 0, getWidth(), getWidth(), 0, 0);
        syncFrame();
      }
      if (delay3 > 2147483647 - 1)
        delay3 = 0;
      delay3++;
    }
  }

  /**
   * Soft keys are matched by label text. A label that equals more than one field triggers every
   * matching branch. The branches run in order and are not exclusive, except for the final else-if
   * chain.
   */
  public void commandAction(Command c, Displayable s) {
    // CalraRel gets the first chance to handle the command. If it consumes the command, nothing
    // below runs.
    if (CalraRel.previewCommandAction(this, c, s))
      return;
    // In the menu's info screen (ti == 5), the first pause press switches initialized to the
    // second page. A second press leaves the screen and restores the menu soft keys.
    if (pauseLabel.equals(c.getLabel())) {
      if (initialized) {
        dirty = false;
        TextResources.setSoftKey(this, 2, exitLabel);
        TextResources.setSoftKey(this, 1, confirmLabel);
        initialized = false;
      } else
        initialized = true;
    }
    // Acts as the confirm key for the menu loops in mainLoop.
    if (confirmLabel.equals(c.getLabel()))
      keyStates[5] = true;
    if (optionLabelA.equals(c.getLabel())) {
      TextResources.setSoftKey(this, 2, exitLabel2);
      try {
        soundPlayer.pauseSound();
      } catch (Exception e) {
      }
    }
    if (exitLabel2.equals(c.getLabel())) {
      TextResources.setSoftKey(this, 2, optionLabelA);
      try {
        soundPlayer.resumeSound();
      } catch (Exception e) {
      }
    }
    if (exitLabel.equals(c.getLabel())) {
      try {
        midlet.notifyDestroyed();
      } catch (Exception e) {
      }
    }
    // Toggles menuOpen and restarts the sound from a stopped state. A MediaException from
    // playSound is ignored.
    if (commonLabel.equals(c.getLabel())) {
      TextResources.setSoftKey(this, 1, "");
      TextResources.setSoftKey(this, 2, "");
      menuOpen = !menuOpen;
      ready = false;
      soundPlayer.stopSound();
      try {
        soundPlayer.playSound();
      } catch (MediaException e) {
      }
    }
    // Outside the info screen, cancel acts as confirm, which is what ends the help loop. Inside
    // it, cancel first goes back from the second page, and from the first page it leaves the
    // screen.
    if (cancelLabel.equals(c.getLabel())) {
      if (!dirty) {
        keyStates[16] = true;
        keyStates[5] = true;
      } else {
        if (initialized)
          initialized = false;
        else {
          dirty = false;
          TextResources.setSoftKey(this, 1, confirmLabel);
          TextResources.setSoftKey(this, 2, exitLabel);
        }
      }
    }
    // The alternate and custom labels set key slot 17. The left and continue labels set key slot
    // 18.
    if (altLabel.equals(c.getLabel()))
      keyStates[17] = true;
    else if (altLeftLabel.equals(c.getLabel()))
      keyStates[18] = true;
    else if (labelContinue.equals(c.getLabel()))
      keyStates[18] = true;
    else if (customLabel != null && customLabel.equals(c.getLabel()))
      keyStates[17] = true;
  }

  private int level;

  private int levelType;

  private int bossTimer;

  /**
   * Requests garbage collection, then busy-waits in 1 ms steps while frameSync.active is set. A
   * nonzero lockCount stops the wait early. It then marks a new frame as pending and scrolls the
   * view to offsetX and offsetY.
   */
  private void syncFrame() {
    System.gc();
    // wait until the previous frame has been shown
    while (frameSync.active) {
      if (lockCount != 0)
        break;
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
      }
    }
    frameSync.active = true;
    scrollView(offsetX, offsetY);
  }

  private int lockCount = 0;
}
