package unnamed;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.MediaException;

class GameCanvas3 extends PieceBoard implements Runnable, CommandListener
{
	private int lastStage = -1;
	private int cursorPos = 0;
	private int[] keyHistory = new int[16];
	private int lastDir = -1;
	private int keyCount = 0;
	private int[] pressTimes = new int[16];
	private int pressCount = 0;
	private int delay;
	private int playerScreenX;
	private int[] enemyX = new int[10];
	private int[] enemyY = new int[10];
	private byte[] enemyType = new byte[10];
	private byte[] enemyFlags = new byte[10];
	private byte[] effectType = new byte[10];
	private byte[] effectTimer = new byte[10];
	private byte[] effectFrame = new byte[10];
	private byte[] hitFlash = new byte[10];
	private byte[] hitFlag = new byte[10];
	private int[] enemyVelY = new int[10];
	private byte[] enemyFrame = new byte[10];
	private byte[] enemyHealth = new byte[10];
	private int[] bulletX = new int[60];
	private int[] bulletY = new int[60];
	private byte[] bulletType = new byte[60];
	private byte[] bulletFlags = new byte[60];
	private byte[] bulletFrame = new byte[60];
	private byte[] bulletAnim = new byte[60];
	private byte[] bulletTarget = new byte[60];
	private byte[] bulletTimer = new byte[60];
	private byte[] bulletPhase = new byte[60];
	private int[] bulletValue = new int[60];
	private byte[] bulletCounter = new byte[60];
	private byte[] bulletKind = new byte[60];
	private byte[] itemDelay = new byte[60];
	private int scrollX;
	private int animFrame2 = 0;
	private int frameTick = 0;
	private int delay2 = 0;
	private boolean[] keyStates = new boolean[19];
	private int elapsed;
	private int energy;
	private int bonusLives;
	private int coins;
	private int bossTimer;
	private int levelType;
	private int level;
	private Random random = new Random();
	private int lastTick;
	private ScaledGraphics screenBuffer = null;
	private boolean ready = false;
	private static int languageIndex;
	private static String[][] strings;
	private SoundPlayer2 soundPlayer;
	private int addItem(int flags, int type, int x, int y)
    {
        int index;
        // Scans only slots 0 to 8 for one without the in-use bit 8, so when every slot is busy the
        // loop stops at 9 and slot 9 is overwritten.
        for(index = 0; index < 9 && (enemyFlags[index] & 8) != 0; index++);
        enemyFlags[index] = (byte)flags;
        enemyType[index] = (byte)type;
        enemyX[index] = x;
        enemyY[index] = y;
        effectType[index] = 0;
        effectTimer[index] = 0;
        effectFrame[index] = -1;
        hitFlash[index] = 0;
        hitFlag[index] = 0;
        enemyVelY[index] = 0;
        enemyHealth[index] = 1;
        return index;
    }
	private int addBullet(int flags, int type, int x, int y)
    {
        int index;
        // Same scan as addItem: if all 60 slots carry bit 8, slot 59 is reused and its previous
        // bullet is lost.
        for(index = 0; index < 59 && (bulletFlags[index] & 8) != 0; index++);
        bulletFlags[index] = (byte)flags;
        bulletType[index] = (byte)type;
        bulletX[index] = x;
        bulletY[index] = y;
        bulletFrame[index] = 0;
        bulletAnim[index] = 0;
        bulletTarget[index] = -1;
        bulletTimer[index] = 0;
        bulletPhase[index] = 0;
        bulletValue[index] = 0;
        itemDelay[index] = 0;
        return index;
    }
	private void maybeSpawnEnemy(int x, int y, int mode)
    {
        if(mode == 0 && elapsed != 2 && delay2 == 0)
            addBulletToGroup(x, y, 7);
        else
        if(mode != 1 || (random.nextInt() >>> 1) % 5 == 0)
            if((random.nextInt() >>> 1) % 10 == 0)
                addBulletToGroup(x, y, 20);
            else
                addBulletToGroup(x, y, 19);
    }
	private void addBulletToGroup(int x, int y, int group)
    {
        // Some groups are refused outright depending on levelType, and then no bullet is
        // allocated.
        if(group == 11 && levelType == 3 || group == 12 && levelType != 1)
            return;
        // Group 7 once elapsed reaches 2, or a group matching bossTimer (which holds a group plus
        // one, like bulletKind), falls back to the plain group 19.
        if(group == 7 && elapsed == 2 || group + 1 == bossTimer)
            group = 19;
        int index = addBullet(233, -1, x, y);
        // Group 19 is marked with type -2 so updateItems resets its counter; it never occupies a
        // tile slot.
        if(group == 19)
            bulletType[index] = -2;
        // Two tile slots: reuse a slot already holding this group, else take a free one, else evict one
        if(group < 19)
            if(lastStage == group)
                keyHistory[cursorPos++] = index;
            else
            if(lastDir == group)
                pressTimes[keyCount++] = index;
            else
            if(lastStage == -1)
            {
                lastStage = group;
                keyHistory[0] = index;
                cursorPos = 1;
                loadSlotTiles(0, group);
            } else
            if(lastDir == -1)
            {
                lastDir = group;
                pressTimes[0] = index;
                keyCount = 1;
                loadSlotTiles(1, group);
            } else
            if(pressCount == 0)
            {
                // Evicting slot 0 clears the flags of every bullet still using its tiles, because
                // loadSlotTiles replaces those tiles.
                for(int i3 = 0; i3 < cursorPos; i3++)
                    bulletFlags[keyHistory[i3]] = 0;
                lastStage = group;
                keyHistory[0] = index;
                cursorPos = 1;
                loadSlotTiles(0, group);
            } else
            {
                for(int i3 = 0; i3 < keyCount; i3++)
                    bulletFlags[pressTimes[i3]] = 0;
                lastDir = group;
                pressTimes[0] = index;
                keyCount = 1;
                loadSlotTiles(1, group);
            }
        // Stored as group plus one so that zero can mean no group.
        bulletKind[index] = (byte)(group + 1);
        // Each new bullet starts with an itemDelay of 101.
        itemDelay[index] = 101;
    }
	private void removeFromGroups(int index)
    {
        // A slot whose list empties is reset to -1, so a later group can claim it without evicting
        // anything.
        if(lastStage != -1)
        {
            for(int i = 0; i < cursorPos; i++)
                if(keyHistory[i] == index)
                    if(cursorPos > 1)
                    {
                        // Shifts the later entries down by one so the list stays packed from index
                        // 0.
                        for(i++; i < cursorPos; i++)
                            keyHistory[i - 1] = keyHistory[i];
                        cursorPos--;
                        break;
                    } else
                    {
                        cursorPos = 0;
                        lastStage = -1;
                        break;
                    }

        }
        if(lastDir != -1)
        {
            for(int i = 0; i < keyCount; i++)
                if(pressTimes[i] == index)
                    if(keyCount > 1)
                    {
                        for(i++; i < keyCount; i++)
                            pressTimes[i - 1] = pressTimes[i];
                        keyCount--;
                        // An index is in at most one slot, so there is no need to keep searching
                        // after a match.
                        return;
                    } else
                    {
                        keyCount = 0;
                        lastDir = -1;
                        return;
                    }

        }
    }
	private void updateItems()
    {
        for(int i = 0; i < 10; i++)
            if((enemyFlags[i] & 0x84) == 128)
            {
                enemyFlags[i] |= 4;
                switch(enemyType[i]) {
                    case 8:
                        enemyFrame[i] = 0;
                    	// The player's world x is playerScreenX plus scrollX; effectTimer 0 is
                    	// used when the player is to the right of the object, 1 when at or to the
                    	// left.
                    	if(playerScreenX + scrollX > enemyX[i])
                        {
                            // Type 8 also spawns a type 13 item 12 units toward the player and 22
                            // units up, and both share the same effectTimer.
                            int index = addItem(248, 13, enemyX[i] + 12, enemyY[i] - 22);
                            effectTimer[index] = 0;
                            effectTimer[i] = 0;
                        } else
                        {
                            int index = addItem(248, 13, enemyX[i] - 12, enemyY[i] - 22);
                            effectTimer[index] = 1;
                            effectTimer[i] = 1;
                        }
                        break;

					case 4:
					case 9:
                        enemyFrame[i] = 0;
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 0:
					case 1:
					case 3:
					case 10:
					case 14:
					case 20:
                        // Type 10 shares this setup but starts with 3 health instead of the
                        // default 1 set by addItem.
                        if(enemyType[i] == 10)
                            enemyHealth[i] = 3;
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 2:
                        enemyVelY[i] = 700;
                        break;

					case 6:
                        enemyVelY[i] = 1000;
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 7:
                        // Starts at a random frame from 0 to 39 so these objects do not animate in
                        // step.
                        enemyFrame[i] = (byte)((random.nextInt() >>> 1) % 40);
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 16:
                        enemyFrame[i] = 0;
                        effectTimer[i] = 1;
                        enemyHealth[i] = 5;
                        break;

					case 15:
                        effectTimer[i] = 1;
                        break;

					default:
						break;
				}
			}
        for(int i = 0; i < 60; i++)
            if((bulletFlags[i] & 0x84) == 128)
            {
                bulletFlags[i] |= 4;
                switch(bulletType[i]) {
                    case -2: 
                        bulletCounter[i] = 0;
                        break;

					default:
						break;
				}
			}
    }
	private void drawStageRows(int baseY)
    {
        switch(animFrame2) {
            case 0:
                drawSprite(false, 45, -22, -24 + baseY);
                drawSprite(false, 46, -22, -16 + baseY);
                drawSprite(false, 47, -22, -8 + baseY);
                break;

			case 1:
                drawSprite(false, 48, -16, -32 + baseY);
                drawSprite(false, 49, -24, -24 + baseY);
                drawSprite(false, 50, -24, -16 + baseY);
                break;

			default:
                drawSprite(false, 51, 8, -24 + baseY);
                drawSprite(false, 52, 16, -24 + baseY);
            	// Before elapsed reaches 2 the row is one tile shorter: it ends at x 32 instead of
            	// 40.
            	if(elapsed < 2)
                {
                    drawSprite(false, 53, 24, -24 + baseY);
                    drawSprite(false, 54, 32, -24 + baseY);
                } else
                {
                    drawSprite(false, 52, 24, -24 + baseY);
                    drawSprite(false, 53, 32, -24 + baseY);
                    drawSprite(false, 54, 40, -24 + baseY);
                }
                break;
        }
    }
	private void startOrEndLevel()
    {
    	resetLevelState();
        // Each call uses up one life; reaching zero ends the game instead of restarting the level.
        if(--bonusLives != 0)
        {
            levelType = 1;
            elapsed = 0;
            resetPlayer();
            energy = 16;
            frameTick = 1;
            // With delay2 at zero the boss timer and coins are reset and a 16 by 16 area at x 104
            // is blanked.
            if(delay2 == 0)
            {
                bossTimer = 0;
                coins = 5;
                screenBuffer.setColor(0);
                screenBuffer.fillRectScaled(104, 0, 16, 16);
            } else
            {
                coins = 50;
            }
            loadStage(level);
            try
            {
                // Track 4 or 5 depending on whether lastTick is zero; errors from the player are
                // ignored so the level still starts.
                soundPlayer.play(lastTick == 0 ? 4 : 5, true);
            }
            catch(Exception _ex) { }
            // Levels 6 and up get 8000 instead of 6000.
            if(level < 6)
                delay = 6000;
            else
                delay = 8000;
        } else
        {
            ready = false;
            ScreenUtil.setSoftKey(this, 1, "");
            ScreenUtil.setSoftKey(this, 2, "");
            try
            {
                soundPlayer.stop(0);
            }
            catch(Exception _ex) { }
            screenBuffer.setColor(0);
            screenBuffer.fillRectScaled(0, 0, 120, 120);
            screenBuffer.setColor(0xffffff);
            ScreenUtil.drawCenteredText(screenBuffer, screenBuffer.getFont(), ((com.telrivia.fullscreen.b)this).getWidth(), strings[languageIndex][12], 60);
            PieceBoard.drawWrappedRegion(0, 0, 120, 120, 0, 0);
            syncFrame();
            // Show the game-over text for up to 10 seconds or until a key is pressed
            long j = System.currentTimeMillis();
            // Busy-waits, polling keyStates 5 and 16, for at most 10000 ms before the sound player
            // is released.
            while(System.currentTimeMillis() - j < 10000L) 
                if(keyStates[5] || keyStates[16])
                    break;
            soundPlayer.release();
            try
            {
                soundPlayer.close();
            }
            catch(MediaException _ex) { }
            // Setting level to -1 marks the game as over.
            level = -1;
        }
    }
}
