package unnamed;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;

/**
 * Draws one frame of world objects: bullets and items, enemies and the two boss kinds, the player,
 * up to three special effects, and ten small markers. All world coordinates become screen
 * coordinates by subtracting scrollX and scrollY. Several pieces of game state change inside this
 * drawing pass, so how often it is called sets the speed of those animations and movements.
 */
class GameCanvas3 extends PieceBoard implements Runnable, CommandListener {
    int animFrame;
    private int lastStage = -1;
    private int bonusTimer;
    private int playerScreenX;
    private int playerScreenY;
    private int frameCounter3;
    /**
     * Ten enemy slots. enemyX, enemyY, enemyType, enemyFlags and effectType share one index, and
     * effectType serves as the per-enemy animation counter.
     */
    private int[] enemyX = new int[10];
    private int[] enemyY = new int[10];
    private byte[] enemyType = new byte[10];
    private byte[] enemyFlags = new byte[10];
    private byte[] effectType = new byte[10];
    /**
     * Sixty bullet or item slots. Every bullet* array and itemDelay share one index.
     */
    private int[] bulletX = new int[60];
    private int[] bulletY = new int[60];
    private byte[] bulletType = new byte[60];
    private byte[] bulletFlags = new byte[60];
    private byte[] bulletFrame = new byte[60];
    private byte[] bulletCounter = new byte[60];
    private byte[] bulletKind = new byte[60];
    private byte[] itemDelay = new byte[60];
    /**
     * Scratch state shared by the two boss kinds (types 11 and 12). [0] is the animation counter
     * and [1] the frame counter within a phase. [2] is the movement phase, [3] and [4] are the
     * position times 100, and [5] and [6] are the velocity times 100. [10] is nonzero once the
     * fight is active, and [11] is set when the defeat sequence begins.
     */
    private int[] bossState = new int[12];
    private byte[] activeFlags = new byte[10];
    private int[] effectX2 = new int[10];
    private int[] effectY2 = new int[10];
    private int scrollX;
    private int scrollY;
    private int animFrame2 = 0;
    private int fadeLevel2 = 0;
    private boolean dying;
    private boolean bossActive;
    private boolean attacking;
    private boolean attackSpecial;
    private boolean exitOpen;
    private int frameCounter2;
    private int deathPhase;
    private int bounceTimer;
    private int bossHealth;

    private int[] effectTypes = new int[3];
    private int[] itemFlag = new int[3];
    private int[] effectFlags = new int[3];
    private int[] effectX = new int[3];
    private int[] effectY = new int[3];
    private int bonusCount;
    private Random random = new Random();
    private SoundPlayer2 soundPlayer;

    protected void drawEntities() {
        int i;
        int ry;
        int rx;
        int dx;
        int dy;
        // Bullet pass. A slot is drawn only when both top flag bits (192) are set and the slot
        // lies within the view: 120 pixels wide with a 16-pixel margin on either side
        // horizontally, and vertically from 16 below the scroll top down to 120.
        for (i = 0; i < 60; i++) {
            // While itemDelay is between 1 and 19, even values skip drawing, so the slot blinks.
            // At 0 or at 20 and above it is always drawn.
            if ((bulletFlags[i] & 192) == 192 && bulletX[i] >= scrollX - 16 && bulletX[i] <= scrollX + 120 + 16 && bulletY[i] >= 16 + scrollY && bulletY[i] <= scrollY + 120 && (itemDelay[i] == 0 || itemDelay[i] >= 20 || itemDelay[i] % 2 != 0)) {
                switch (bulletType[i]) {
                    // Two-frame flicker. bulletFrame wraps at 4, and frames 0–1 show the top tile
                    // unflipped while frames 2–3 show it mirrored.
                    case -4:
                        if (bulletFrame[i] == 4) {
                            bulletFrame[i] = 0;
                        }

                        if (bulletFrame[i] < 2) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 58), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 58), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        }

                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 59), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY));
                        break;
                    // One-shot burst. Frames 0–1, 2–3 and 4–5 pick tile pairs 61/62, 63/64 and
                    // 65/66. The slot is cleared after frame 5 has been drawn.
                    case -3:
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 61 + bulletFrame[i] / 2 * 2), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 62 + bulletFrame[i] / 2 * 2), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY));
                        if (bulletFrame[i] == 5) {
                            bulletFlags[i] = 0;
                        }

                        break;
                    case -2:
                    case -1:
                        int j;
                        // Kinds 20 and 21 use fixed tiles. Every other kind uses a 16×16 block
                        // based at 68 when lastStage equals kind−1, and based at 72 otherwise.
                        if (bulletKind[i] == 20) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 55), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        } else if (bulletKind[i] == 21) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 56), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 56), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 57), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 57), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                        } else {
                            if (lastStage == bulletKind[i] - 1) {
                                j = 68;
                            } else {
                                j = 72;
                            }

                            // Kinds 13 and 16 are mirrored left/right from two tiles. Kind 19
                            // mirrors only its bottom row. All other kinds use four distinct
                            // tiles.
                            if (bulletKind[i] == 13 || bulletKind[i] == 16) {
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, j), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 1), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, j + 1), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                            } else if (bulletKind[i] == 19) {
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 1), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 2), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, j + 2), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                            } else {
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 1), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 2), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 3), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                            }
                        }
                        break;
                    // Moves back and forth horizontally. The counter cycles 0–63: it steps right
                    // for the first 32 counts and left for the next 32, so the net drift over one
                    // cycle is zero. The movement happens here in the draw call.
                    case 17:
                        if (bulletCounter[i] < 32) {
                            bulletX[i]++;
                        } else {
                            bulletX[i]--;
                        }

                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX - 16), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX + 8), (short) (bulletY[i] - scrollY - 8));
                        if (++bulletCounter[i] == 64) {
                            bulletCounter[i] = 0;
                        }

                        break;
                    // Drop-and-rise hazard. Type 18 falls 6×8=48 px and then rises 1 px per count
                    // for 48 counts, up to count 54, then waits until count 84. Type 19 falls
                    // 3×8=24 px, rises 24, and waits until count 47. Either way it returns to its
                    // starting Y each cycle.
                    case 18:
                    case 19:
                        if (bulletType[i] == 18 && bulletCounter[i] < 6 || bulletType[i] == 19 && bulletCounter[i] < 3) {
                            bulletY[i] += 8;
                        } else if (bulletType[i] == 18 && bulletCounter[i] < 54 || bulletType[i] == 19 && bulletCounter[i] < 27) {
                            bulletY[i]--;
                        }

                        // Five 8-px tiles across, covering −20 to +12 around bulletX.
                        for (ry = -20; ry < 20; ry += 8) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 227), (short) (bulletX[i] - scrollX + ry), (short) (bulletY[i] - scrollY - 8));
                        }

                        // Column segments fill the space from row 104 down to the head. For
                        // example, bulletY=128 gives (128−104)/8 = 3 segments. At or above 104
                        // none are drawn.
                        for (ry = 0; ry < (bulletY[i] - 104) / 8; ry++) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 225), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16 - ry * 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 226), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16 - ry * 8));
                        }

                        ++bulletCounter[i];
                        if (bulletType[i] == 18 && bulletCounter[i] == 84 || bulletType[i] == 19 && bulletCounter[i] == 47) {
                            bulletCounter[i] = 0;
                        }

                        break;
                }

                // Advanced only for slots that were drawn, so off-screen bullets keep their
                // animation frame.
                ++bulletFrame[i];
            }
        }

        // animFrame is a field used here as the enemy loop index. drawSlot presumably reads it to
        // locate the current enemy, so it must hold the slot index during these calls.
        for (animFrame = 0; animFrame < 10; ++animFrame) {
            // Boss types 11 and 12 bypass the view check, so they keep updating while off screen.
            if ((enemyFlags[animFrame] & 192) == 192 && (enemyX[animFrame] >= scrollX - 16 && enemyX[animFrame] <= scrollX + 120 + 16 && enemyY[animFrame] >= 16 + scrollY && enemyY[animFrame] <= scrollY + 120 || enemyType[animFrame] == 12 || enemyType[animFrame] == 11)) {
                // Wraps the per-enemy animation counter at 16. The modulo tests below assume
                // values 0–15.
                if (effectType[animFrame] == 16) {
                    effectType[animFrame] = 0;
                }

                // Boss defeat sequence, entered once bossHealth reaches 0 after the fight has
                // started. Setting the low two bits keeps the slot's state from being changed
                // elsewhere, and bit 0 is cleared again once the final stage begins.
                if (bossHealth <= 0 && bossState[10] != 0 && (enemyType[animFrame] == 11 || enemyType[animFrame] == 12)) {
                    enemyFlags[animFrame] |= 3;
                    // Burst stage: three 12-count cycles, each stepping through the same tile
                    // pairs as the bullet burst above. bossState[1] counts the completed cycles.
                    if (bossState[1] < 4) {
                        for (ry = 0; ry < 3; ry++) {
                            for (rx = 0; rx < 2; rx++) {
                                this.drawSlot(false, 61 + bossState[0] / 4 * 2, -12 + ry * 8, -16 + rx * 8);
                                this.drawSlot(false, 62 + bossState[0] / 4 * 2, -12 + ry * 8, -8 + rx * 8);
                            }
                        }

                        ++bossState[0];
                        if (bossState[0] >= 12) {
                            bossState[0] = 0;
                            bossState[1]++;
                        }
                    } else {
                        enemyFlags[animFrame] &= ~1;
                        // Final stage. The first pass (bossState[0]==0) recentres the sprite near
                        // the top of the view, clears every bullet slot, and loads new tiles.
                        // Later passes only animate and sink it to Y=104.
                        if (bossState[0]++ == 0) {
                            bossState[11] = 1;
                            enemyX[animFrame] = scrollX + 60;
                            enemyY[animFrame] = 32;

                            for (rx = 0; rx < 60; rx++) {
                                bulletFlags[rx] = 0;
                            }

                            this.loadSlotTiles(1, 19);
                        }

                        if (bossState[0] % 8 < 4) {
                            this.drawSlot(false, 72, -8, -8);
                            this.drawSlot(true, 72, 0, -8);
                            this.drawSlot(false, 74, -8, 0);
                            this.drawSlot(true, 74, 0, 0);
                        } else {
                            this.drawSlot(false, 73, -8, -8);
                            this.drawSlot(true, 73, 0, -8);
                            this.drawSlot(false, 75, -8, 0);
                            this.drawSlot(true, 75, 0, 0);
                        }

                        if (enemyY[animFrame] < 104) {
                            enemyY[animFrame]++;
                        }
                    }
                } else {
                    // Enemy sprites are built from 8×8 tiles at offsets relative to the enemy's
                    // anchor. A true first argument draws the tile mirrored. Types 2, 6 and 7
                    // share their branch but skip the alternate frame for types 2 and 6.
                    switch (enemyType[animFrame]) {
                        case -2:
                        case -1:
                            if (effectType[animFrame] % 4 < 2) {
                                this.drawSlot(false, 80, -8, -32);
                                this.drawSlot(true, 80, 0, -32);
                                this.drawSlot(false, 82, -8, -24);
                                this.drawSlot(true, 82, 0, -24);
                            } else {
                                this.drawSlot(false, 81, -8, -32);
                                this.drawSlot(true, 81, 0, -32);
                                this.drawSlot(false, 83, -8, -24);
                                this.drawSlot(true, 83, 0, -24);
                            }

                            this.drawSlot(false, 84, -8, -16);
                            this.drawSlot(true, 84, 0, -16);
                            this.drawSlot(false, 85, -8, -8);
                            this.drawSlot(true, 85, 0, -8);
                            break;
                        case 0:
                        case 1:
                            this.drawSlot(true, 80, 0, -32);
                            this.drawSlot(true, 81, -8, -32);
                            this.drawSlot(true, 82, 0, -24);
                            this.drawSlot(true, 83, -8, -24);
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 84, 0, -16);
                                this.drawSlot(true, 85, -8, -16);
                                this.drawSlot(true, 88, 0, -8);
                                this.drawSlot(true, 89, -8, -8);
                            } else {
                                this.drawSlot(true, 86, 0, -16);
                                this.drawSlot(true, 87, -8, -16);
                                this.drawSlot(true, 90, 0, -8);
                                this.drawSlot(true, 91, -8, -8);
                            }
                            break;
                        case 2:
                        case 3:
                            if (effectType[animFrame] % 8 >= 4 && enemyType[animFrame] != 2) {
                                this.drawSlot(true, 110, -16, -16);
                                this.drawSlot(true, 109, -8, -16);
                                this.drawSlot(true, 108, 0, -16);
                                this.drawSlot(true, 107, 8, -16);
                                this.drawSlot(true, 121, -16, -8);
                                this.drawSlot(true, 120, -8, -8);
                                this.drawSlot(true, 119, 0, -8);
                                this.drawSlot(true, 118, 8, -8);
                            } else {
                                this.drawSlot(true, 114, -16, -16);
                                this.drawSlot(true, 113, -8, -16);
                                this.drawSlot(true, 112, 0, -16);
                                this.drawSlot(true, 111, 8, -16);
                                this.drawSlot(true, 125, -16, -8);
                                this.drawSlot(true, 124, -8, -8);
                                this.drawSlot(true, 123, 0, -8);
                                this.drawSlot(true, 122, 8, -8);
                            }
                            break;
                        case 4:
                            if (effectType[animFrame] % 4 < 2) {
                                this.drawSlot(true, 81, -8, -8);
                                this.drawSlot(true, 80, 0, -8);
                                this.drawSlot(true, 85, -8, 0);
                                this.drawSlot(true, 84, 0, 0);
                            } else {
                                this.drawSlot(true, 83, -8, -8);
                                this.drawSlot(true, 82, 0, -8);
                                this.drawSlot(true, 87, -8, 0);
                                this.drawSlot(true, 86, 0, 0);
                            }
                            break;
                        case 5:
                            this.drawSlot(false, 88, -8, -8);
                            this.drawSlot(true, 88, 0, -8);
                            this.drawSlot(false, 89, -8, 0);
                            this.drawSlot(true, 89, 0, 0);
                            break;
                        case 6:
                        case 7:
                            this.drawSlot(false, 80, -8, -32);
                            this.drawSlot(false, 81, 0, -32);
                            this.drawSlot(false, 84, -8, -24);
                            this.drawSlot(false, 85, 0, -24);
                            if (effectType[animFrame] % 8 >= 4 && enemyType[animFrame] != 6) {
                                this.drawSlot(false, 91, -8, -16);
                                this.drawSlot(false, 92, 0, -16);
                                this.drawSlot(false, 97, -8, -8);
                                this.drawSlot(false, 98, 0, -8);
                            } else {
                                this.drawSlot(false, 89, -8, -16);
                                this.drawSlot(false, 90, 0, -16);
                                this.drawSlot(false, 95, -8, -8);
                                this.drawSlot(false, 96, 0, -8);
                            }
                            break;
                        case 8:
                            this.drawSlot(false, 82, -8, -32);
                            this.drawSlot(false, 83, 0, -32);
                            this.drawSlot(false, 86, -8, -24);
                            this.drawSlot(false, 87, 0, -24);
                            this.drawSlot(false, 93, -8, -16);
                            this.drawSlot(false, 94, 0, -16);
                            this.drawSlot(false, 99, -8, -8);
                            this.drawSlot(false, 100, 0, -8);
                            break;
                        case 9:
                            this.drawSlot(true, 85, 0, 0);
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 81, -8, -8);
                                this.drawSlot(true, 80, 0, -8);
                                this.drawSlot(true, 84, -8, 0);
                            } else {
                                this.drawSlot(true, 83, -8, -8);
                                this.drawSlot(true, 82, 0, -8);
                                this.drawSlot(true, 86, -8, 0);
                            }
                            break;
                        case 10:
                            this.drawSlot(true, 105, -8, -32);
                            this.drawSlot(true, 104, 0, -32);
                            this.drawSlot(true, 107, -8, -24);
                            this.drawSlot(true, 106, 0, -24);
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 109, -8, -16);
                                this.drawSlot(true, 108, 0, -16);
                                this.drawSlot(true, 113, -8, -8);
                                this.drawSlot(true, 112, 0, -8);
                            } else {
                                this.drawSlot(true, 111, -8, -16);
                                this.drawSlot(true, 110, 0, -16);
                                this.drawSlot(true, 115, -8, -8);
                                this.drawSlot(true, 114, 0, -8);
                            }
                            break;
                        case 11:
                            // Boss type 11 while active. This is a repeating four-phase movement
                            // cycle that uses fixed-point positions (×100) so each of the 30 steps
                            // can move a fraction of a pixel.
                            if (bossState[10] != 0) {
                                // Movement freezes while bonusTimer is running and fadeLevel2 is
                                // nonzero. Drawing and clamping continue.
                                if (bonusTimer <= 0 || fadeLevel2 == 0) {
                                    switch (bossState[2]) {
                                        case 0:
                                            bossState[3] = enemyX[animFrame] * 100;
                                            bossState[4] = enemyY[animFrame] * 100;
                                            // Phase 0 aims at a random X within ±39 px of the view
                                            // centre (60), to be reached over 30 steps. The
                                            // (nextInt()>>>1) keeps the modulo non-negative. Y
                                            // aims 60 px above the player.
                                            bossState[5] = (60 + (random.nextInt() >>> 1) % 40 - (random.nextInt() >>> 1) % 40 - enemyX[animFrame] + scrollX) * 100 / 30;
                                            // When bossState[8]%4 is 3, it targets the player's X
                                            // instead and advances bossState[8] so this happens
                                            // only once per match.
                                            if (bossState[8] % 4 == 3) {
                                                ++bossState[8];
                                                bossState[5] = (playerScreenX - enemyX[animFrame] + scrollX) * 100 / 30;
                                            }

                                            bossState[6] = (playerScreenY - 60 - enemyY[animFrame] + scrollY) * 100 / 30;
                                            ++bossState[2];
                                            break;
                                        case 1:
                                            bossState[3] += bossState[5];
                                            bossState[4] += bossState[6];
                                            enemyX[animFrame] = bossState[3] / 100;
                                            enemyY[animFrame] = bossState[4] / 100;
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                ++bossState[2];
                                            }
                                            break;
                                        // Phase 2 is a 30-count pause that then launches a hop.
                                        // Horizontal speed is aimed at the player and clamped to
                                        // ±1 px per step. Vertical speed starts at 3 px downward,
                                        // and bossState[7] = 10 is taken off it each step.
                                        case 2:
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                ++bossState[2];
                                                bossState[5] = (playerScreenX + scrollX - enemyX[animFrame]) * 100 / 30;
                                                bossState[6] = 300;
                                                bossState[7] = bossState[6] / 30;
                                                if (bossState[5] > 100) {
                                                    bossState[5] = 100;
                                                }

                                                if (bossState[5] < -100) {
                                                    bossState[5] = -100;
                                                }
                                            }
                                        // case 2 falls through into default and exits. case 3 is
                                        // reached only when bossState[2] is 3.
                                        default:
                                            break;
                                        case 3:
                                            // Reverses horizontal speed near the edges of the
                                            // view, 16 and 104 px, but only while it is still
                                            // heading outward, so it cannot get stuck flipping
                                            // back and forth.
                                            if (enemyX[animFrame] - scrollX < 16 && bossState[5] < 0 || enemyX[animFrame] - scrollX > 104 && bossState[5] > 0) {
                                                bossState[5] *= -1;
                                            }

                                            // Over 60 steps the vertical speed goes from +300 to
                                            // −300, so the hop rises back to near its start height
                                            // before phase 0 begins again.
                                            bossState[6] -= bossState[7];
                                            bossState[3] += bossState[5];
                                            bossState[4] += bossState[6];
                                            enemyX[animFrame] = bossState[3] / 100;
                                            enemyY[animFrame] = bossState[4] / 100;
                                            ++bossState[1];
                                            if (bossState[1] == 60) {
                                                bossState[1] = 0;
                                                bossState[2] = 0;
                                            }
                                    }
                                }

                                // Keeps the boss within the vertical band of the view, 16 to 120
                                // below the scroll top, whatever the movement produced.
                                if (enemyY[animFrame] - scrollY < 16) {
                                    enemyY[animFrame] = scrollY + 16;
                                }

                                if (enemyY[animFrame] - scrollY > 120) {
                                    enemyY[animFrame] = scrollY + 120;
                                }

                                if (bossState[0] < 4) {
                                    this.drawSlot(false, 105, -16, -8);
                                    this.drawSlot(false, 106, -8, -8);
                                    this.drawSlot(true, 106, 0, -8);
                                    this.drawSlot(true, 105, 8, -8);
                                    this.drawSlot(false, 111, -16, 0);
                                    this.drawSlot(false, 112, -8, 0);
                                    this.drawSlot(true, 112, 0, 0);
                                    this.drawSlot(true, 111, 8, 0);
                                    this.drawSlot(false, 116, -8, 8);
                                    this.drawSlot(true, 116, 0, 8);
                                } else {
                                    this.drawSlot(false, 107, -24, -8);
                                    this.drawSlot(false, 108, -16, -8);
                                    this.drawSlot(false, 109, -8, -8);
                                    this.drawSlot(true, 109, 0, -8);
                                    this.drawSlot(true, 108, 8, -8);
                                    this.drawSlot(true, 107, 16, -8);
                                    this.drawSlot(false, 113, -24, 0);
                                    this.drawSlot(false, 114, -16, 0);
                                    this.drawSlot(false, 115, -8, 0);
                                    this.drawSlot(true, 115, 0, 0);
                                    this.drawSlot(true, 114, 8, 0);
                                    this.drawSlot(true, 113, 16, 0);
                                    this.drawSlot(false, 117, -8, 8);
                                    this.drawSlot(true, 117, 0, 8);
                                }

                                ++bossState[0];
                                if (bossState[0] == 8) {
                                    bossState[0] = 0;
                                }
                            } else {
                                this.drawSlot(false, 104, -8, -8);
                                this.drawSlot(true, 104, 0, -8);
                                this.drawSlot(false, 110, -8, 0);
                                this.drawSlot(true, 110, 0, 0);
                            }
                            break;
                        case 12:
                            // Dormant boss type 12. It wakes once the player's screen X comes
                            // within 16 px of it. Waking sets 16 health, starts sound 1, and
                            // resets the phase counters. Any exception from the sound player is
                            // ignored so the fight still starts.
                            if (bossState[10] == 0) {
                                this.drawSlot(false, 90, -8, 0);
                                this.drawSlot(true, 90, 0, 0);
                                this.drawSlot(false, 92, -8, 8);
                                this.drawSlot(true, 92, 0, 8);
                                this.drawSlot(false, 87, -16, -8);
                                this.drawSlot(false, 88, -8, -8);
                                this.drawSlot(true, 88, 0, -8);
                                this.drawSlot(true, 87, 8, -8);
                                this.drawSlot(false, 89, -16, 0);
                                this.drawSlot(true, 89, 8, 0);
                                this.drawSlot(false, 91, -16, 8);
                                this.drawSlot(true, 91, 8, 8);
                                if (enemyX[animFrame] - scrollX - 16 <= playerScreenX && enemyX[animFrame] - scrollX + 16 >= playerScreenX) {
                                    bossState[10] = 1;
                                    bossHealth = 16;

                                    try {
                                        soundPlayer.play(1, true);
                                    } catch (Exception e) {
                                    }

                                    bossState[0] = 0;
                                    bossState[1] = 0;
                                    bossState[2] = 0;
                                    bossState[7] = 0;
                                }
                            } else {
                                // bossState[9] counts toward a dive. Once it passes 120, the next
                                // phase 0 aims at the player's height rather than a fixed row.
                                ++bossState[7];
                                ++bossState[9];
                                // Two-frame body animation: bossState[0]%8/4*2 alternates the tile
                                // base between +0 and +2 every four counts.
                                this.drawSlot(false, 104 + bossState[0] % 8 / 4 * 2, -16, -16);
                                this.drawSlot(false, 105 + bossState[0] % 8 / 4 * 2, -8, -16);
                                this.drawSlot(true, 105 + bossState[0] % 8 / 4 * 2, 0, -16);
                                this.drawSlot(true, 104 + bossState[0] % 8 / 4 * 2, 8, -16);
                                this.drawSlot(false, 108 + bossState[0] % 8 / 4 * 2, -16, -8);
                                this.drawSlot(false, 109 + bossState[0] % 8 / 4 * 2, -8, -8);
                                this.drawSlot(true, 109 + bossState[0] % 8 / 4 * 2, 0, -8);
                                this.drawSlot(true, 108 + bossState[0] % 8 / 4 * 2, 8, -8);
                                this.drawSlot(false, 112 + bossState[0] % 8 / 4 * 2, -16, 0);
                                this.drawSlot(false, 113 + bossState[0] % 8 / 4 * 2, -8, 0);
                                this.drawSlot(true, 113 + bossState[0] % 8 / 4 * 2, 0, 0);
                                this.drawSlot(true, 112 + bossState[0] % 8 / 4 * 2, 8, 0);
                                this.drawSlot(false, 116 + bossState[0] % 8 / 4 * 2, -16, 8);
                                this.drawSlot(false, 117 + bossState[0] % 8 / 4 * 2, -8, 8);
                                this.drawSlot(true, 117 + bossState[0] % 8 / 4 * 2, 0, 8);
                                this.drawSlot(true, 116 + bossState[0] % 8 / 4 * 2, 8, 8);
                                ++bossState[0];
                                if (bonusTimer <= 0 || fadeLevel2 == 0) {
                                    switch (bossState[2]) {
                                        case 0:
                                            bossState[3] = enemyX[animFrame] * 100;
                                            bossState[4] = enemyY[animFrame] * 100;
                                            bossState[5] = (60 + (random.nextInt() >>> 1) % 40 - (random.nextInt() >>> 1) % 40 - enemyX[animFrame] + scrollX) * 100 / 30;
                                            if (bossState[8] % 4 == 3) {
                                                ++bossState[8];
                                                bossState[5] = (playerScreenX - enemyX[animFrame] + scrollX) * 100 / 30;
                                            }

                                            // By default it targets screen row 56 over 30 steps.
                                            bossState[6] = (56 - enemyY[animFrame] + scrollY) * 100 / 30;
                                            if (bossState[9] > 120) {
                                                bossState[9] = 0;
                                                bossState[6] = (playerScreenY - 16 - enemyY[animFrame] + scrollY) * 100 / 30;
                                            }

                                            ++bossState[2];
                                            break;
                                        case 1:
                                            bossState[3] += bossState[5];
                                            bossState[4] += bossState[6];
                                            enemyX[animFrame] = bossState[3] / 100;
                                            enemyY[animFrame] = bossState[4] / 100;
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                ++bossState[2];
                                                // After a move that ends below Y=80 it goes straight
                                                // back to aiming instead of pausing to drop an item.
                                                if (enemyY[animFrame] > 80) {
                                                    bossState[2] = 0;
                                                }
                                            }
                                            break;
                                        case 2:
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                bossState[2] = 0;
                                                // Phase 2 pauses for 30 counts and flashes a tile,
                                                // then spawns an item (232, kind 20) 16 px below the
                                                // boss. No more than three are spawned in total per
                                                // bonusCount.
                                                if (bonusCount < 3) {
                                                    this.addItem(232, 20, enemyX[animFrame], enemyY[animFrame] + 16);
                                                    ++bonusCount;
                                                    this.updateItems();
                                                }
                                            } else if (bossState[1] % 10 < 5) {
                                                this.drawSlot(false, 125, -8, 0);
                                                this.drawSlot(true, 125, 0, 0);
                                            } else {
                                                this.drawSlot(false, 126, -8, 0);
                                                this.drawSlot(true, 126, 0, 0);
                                            }
                                        // case 2 falls through into default and exits.
                                        default:
                                            break;
                                    }
                                }

                                if (enemyY[animFrame] - scrollY < 16) {
                                    enemyY[animFrame] = scrollY + 16;
                                }

                                if (enemyY[animFrame] - scrollY > 120) {
                                    enemyY[animFrame] = scrollY + 120;
                                }
                            }
                            break;
                        case 13:
                            this.drawSlot(false, 88, -4, -4);
                            break;
                        case 14:
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 81, -8, -8);
                                this.drawSlot(true, 80, 0, -8);
                                this.drawSlot(true, 85, -8, 0);
                                this.drawSlot(true, 84, 0, 0);
                            } else {
                                this.drawSlot(true, 83, -8, -8);
                                this.drawSlot(true, 82, 0, -8);
                                this.drawSlot(true, 87, -8, 0);
                                this.drawSlot(true, 86, 0, 0);
                            }
                            break;
                        case 15:
                            this.drawSlot(true, 104, 4, -16);
                            this.drawSlot(true, 105, -4, -16);
                            this.drawSlot(true, 106, -12, -16);
                            this.drawSlot(true, 115, 4, -8);
                            this.drawSlot(true, 116, -4, -8);
                            this.drawSlot(true, 117, -12, -8);
                            break;
                        case 16:
                            if (effectType[animFrame] >= 4 && (effectType[animFrame] >= 12 || effectType[animFrame] < 8)) {
                                this.drawSlot(true, 107, -8, -32);
                                this.drawSlot(true, 106, 0, -32);
                                this.drawSlot(true, 112, -8, -24);
                                this.drawSlot(true, 111, 0, -24);
                                this.drawSlot(false, 106, -8, -16);
                                this.drawSlot(false, 107, 0, -16);
                                this.drawSlot(false, 111, -8, -8);
                                this.drawSlot(false, 112, 0, -8);
                            } else {
                                this.drawSlot(true, 105, -8, -32);
                                this.drawSlot(true, 104, 0, -32);
                                this.drawSlot(true, 110, -8, -24);
                                this.drawSlot(true, 109, 0, -24);
                                this.drawSlot(false, 104, -8, -16);
                                this.drawSlot(false, 105, 0, -16);
                                this.drawSlot(false, 109, -8, -8);
                                this.drawSlot(false, 110, 0, -8);
                            }
                            break;
                        case 20:
                            // Animation here follows bossState[7], the counter the active type‑12
                            // boss advances, rather than this enemy's own counter.
                            if (bossState[7] % 8 < 4) {
                                this.drawSlot(true, 122, -8, -8);
                                this.drawSlot(true, 121, 0, -8);
                            } else {
                                this.drawSlot(true, 124, -8, -8);
                                this.drawSlot(true, 123, 0, -8);
                            }
                            break;
                        case 21:
                            this.drawSlot(false, 108, -4, -4);
                    }
                }

                // Advances only for enemies that passed the visibility or boss check.
                ++effectType[animFrame];
            }
        }

        // i now tracks whether a lower-body layer must be drawn after the upper body.
        i = 0;
        // The player is skipped on odd frameCounter2 values, making it blink. This includes the
        // death sequence.
        if (frameCounter2 % 2 != 1) {
            if (dying && deathPhase == 0) {
                drawSprite(false, 39, -8, -32);
                drawSprite(false, 40, 0, -32);
                drawSprite(false, 41, -8, -24);
                drawSprite(false, 42, 0, -24);
                drawSprite(false, 43, 0, -16);
                drawSprite(false, 44, 0, -8);
                drawSprite(false, 35, -8, -16);
            } else if (dying && deathPhase > 4) {
                drawSprite(false, 0, 0, -16);
                drawSprite(false, 1, 8, -16);
                drawSprite(false, 2, -8, -8);
                drawSprite(false, 3, 0, -8);
                drawSprite(false, 4, 8, -8);
                drawSprite(false, 5, 16, -8);
            } else if (!exitOpen && bounceTimer <= 0 && !dying) {
                if (attacking) {
                    if (!attackSpecial) {
                        this.drawStageRows(0);
                    }

                    // A one-pixel bob on the upper body when frameCounter3 is zero.
                    dx = frameCounter3 != 0 ? 0 : 1;
                    switch (animFrame2) {
                        case 0:
                            drawSprite(false, 24, -14, -32 + dx);
                            drawSprite(false, 25, -6, -32 + dx);
                            drawSprite(false, 26, -14, -24 + dx);
                            drawSprite(false, 27, -6, -24 + dx);
                            break;
                        case 1:
                            drawSprite(false, 28, -8, -32 + dx);
                            drawSprite(false, 29, -8, -24 + dx);
                            break;
                        default:
                            drawSprite(false, 30, -8, -32 + dx);
                            drawSprite(false, 31, 0, -32 + dx);
                            drawSprite(false, 32, -8, -24 + dx);
                            drawSprite(false, 33, 0, -24 + dx);
                    }

                    if (bossActive) {
                        drawSprite(false, 35, -8, -15);
                        drawSprite(false, 34, 0, -15);
                    } else {
                        i = 1;
                    }
                } else if (bossActive) {
                    for (dy = 0; dy < 2; dy++) {
                        for (dx = 0; dx < 2; dx++) {
                            drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                        }
                    }

                    drawSprite(false, 35, -8, -15);
                    drawSprite(false, 34, 0, -15);
                } else if (frameCounter3 != 0) {
                    if ((playerScreenY + scrollY) % 8 >= 2 && (playerScreenY + scrollY) % 8 <= 5) {
                        for (dy = 0; dy < 2; dy++) {
                            for (dx = 0; dx < 2; dx++) {
                                drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8);
                            }
                        }
                    } else {
                        for (dy = 0; dy < 2; dy++) {
                            for (dx = 0; dx < 2; dx++) {
                                drawSprite(false, 16 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8);
                            }
                        }
                    }

                    i = 1;
                } else {
                    switch (animFrame2) {
                        case 1:
                        case 3:
                            for (dy = 0; dy < 4; dy++) {
                                for (dx = 0; dx < 2; dx++) {
                                    drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                                }
                            }
                            break;
                        case 2:
                            for (dy = 0; dy < 4; dy++) {
                                for (dx = 0; dx < 2; dx++) {
                                    drawSprite(false, 16 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                                }
                            }
                            break;
                        default:
                            for (dy = 0; dy < 4; dy++) {
                                for (dx = 0; dx < 2; dx++) {
                                    drawSprite(false, dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                                }
                            }

                            // Any unexpected animFrame2 value is drawn as the base pose and reset
                            // to 0.
                            animFrame2 = 0;
                    }
                }
            } else if (attacking) {
                if (!attackSpecial) {
                    this.drawStageRows(8);
                }

                switch (animFrame2) {
                    case 0:
                        drawSprite(false, 24, -14, -24);
                        drawSprite(false, 25, -6, -24);
                        drawSprite(false, 26, -14, -16);
                        drawSprite(false, 27, -6, -16);
                        break;
                    case 1:
                        drawSprite(false, 28, -8, -24);
                        drawSprite(false, 29, -8, -16);
                        break;
                    default:
                        drawSprite(false, 30, -8, -24);
                        drawSprite(false, 31, 0, -24);
                        drawSprite(false, 32, -8, -16);
                        drawSprite(false, 33, 0, -16);
                }

                drawSprite(false, 35, -8, -8);
                drawSprite(false, 34, 0, -8);
            } else {
                for (dy = 0; dy < 2; dy++) {
                    for (dx = 0; dx < 2; dx++) {
                        drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -24 + dy * 8);
                    }
                }

                drawSprite(false, 35, -8, -8);
                drawSprite(false, 34, 0, -8);
            }
        }

        // Draws the legs that the standing branches left out, either a stance or a climb or walk
        // frame.
        if (i != 0) {
            if (frameCounter3 == 0) {
                drawSprite(false, 4, -8, -15);
                drawSprite(false, 5, 0, -15);
                drawSprite(false, 6, -8, -7);
                drawSprite(false, 7, 0, -7);
            } else if ((playerScreenY + scrollY) % 8 >= 2 && (playerScreenY + scrollY) % 8 <= 5) {
                for (dy = 2; dy < 4; dy++) {
                    for (dx = 0; dx < 2; dx++) {
                        drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8);
                    }
                }
            } else {
                switch (frameCounter3) {
                    case 1:
                    case 3:
                        drawSprite(false, 36, -8, -16);
                        drawSprite(false, 37, 0, -16);
                        drawSprite(false, 38, -8, -8);
                        break;
                    case 2:
                    case 4:
                        drawSprite(false, 35, -8, -16);
                        drawSprite(false, 43, 0, -16);
                        drawSprite(false, 44, 0, -8);
                }
            }
        }

        // Three effect slots. Types 3 and 5 rotate the same 2×2 block through 4 and 8
        // orientations. itemFlag reverses the direction of rotation by swapping the mirror-image
        // steps.
        for (i = 0; i < 3; i++) {
            if (effectTypes[i] != 0) {
                switch (effectTypes[i]) {
                    case 2:
                        if (itemFlag[i] == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        }
                        break;
                    case 3:
                        if (effectFlags[i] % 4 == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 4 == 1 && itemFlag[i] == 0 || effectFlags[i] % 4 == 3 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 4 == 2) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        }
                        break;
                    // Type 4 steps through tile sets by effectFlags: 0; 1–2; 3–4 and 7–8; all
                    // other values.
                    case 4:
                        if (effectFlags[i] == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] <= 2) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 65), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 66), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] <= 4 || effectFlags[i] >= 7 && effectFlags[i] <= 8) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 63), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 64), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 8));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        }
                        break;
                    case 5:
                        if (effectFlags[i] % 8 == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 8 == 1 && itemFlag[i] == 0 || effectFlags[i] % 8 == 7 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] % 8 == 2 && itemFlag[i] == 0 || effectFlags[i] % 8 == 6 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] % 8 == 3 && itemFlag[i] == 0 || effectFlags[i] % 8 == 5 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 8 == 4) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] % 8 == 5 && itemFlag[i] == 0 || effectFlags[i] % 8 == 3 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 8 == 6 && itemFlag[i] == 0 || effectFlags[i] % 8 == 2 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        }
                }
            }
        }

        // Ten small markers, each drawn as tile 60 plus a vertically and horizontally flipped copy
        // 8 px below it. Only slots with a positive activeFlags value are drawn.
        for (i = 0; i < 10; i++) {
            if (activeFlags[i] > 0) {
                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 60), (short) (effectX2[i] - scrollX - 4), (short) (effectY2[i] - scrollY - 8));
                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 60), (short) (effectX2[i] - scrollX - 4), (short) (effectY2[i] - scrollY));
            }
        }
    }
}
