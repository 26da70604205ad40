package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

class GameCanvas3 extends PieceBoard implements Runnable, CommandListener {

    RecordStore recordStore = null;

    /**
     * Queries the activation server. Returns 0 or 1 from the response body, 9 for any other body,
     * and -1 on a non-2xx status or a failed request. On 1 the current time is stored in record store "L".
     */
    public int checkActivation(String activationUrl) {
        int result = -1;
        byte[] responseBuffer = new byte[8];
        try {
            GameCanvas3.connection = (HttpConnection) Connector.open(activationUrl, 1, true);
            GameCanvas3.connection.setRequestMethod("GET");
            int httpResponse = GameCanvas3.connection.getResponseCode();
            GameCanvas3.inputStream = GameCanvas3.connection.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = GameCanvas3.inputStream.read(responseBuffer)) != -1) {
                bos.write(responseBuffer, 0, bytesRead);
            }
            if (httpResponse < 200 || httpResponse >= 300) {
                return -1;
            }
            String responseStr = bos.toString();
            if (responseStr.startsWith("APDATA")) {
                responseStr = responseStr.trim().substring(6);
            } else {
                responseStr = responseStr.trim();
            }
            if (responseStr.startsWith("0")) {
                result = 0;
            } else if (responseStr.startsWith("1")) {
                result = 1;
            } else {
                result = 9;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                GameCanvas3.inputStream.close();
            } catch (Throwable t) {
            }
            try {
                GameCanvas3.connection.close();
            } catch (Throwable t) {
            }
        }
        if (result == 1) {
            try {
                // big-endian encoding of the current time
                int shift = 56;
                int index = 0;
                while (shift >= 0) {
                    responseBuffer[index] = (byte) (((GameCanvas3.currentTime >> shift) & 255L));
                    shift -= 8;
                    index++;
                }
                GameCanvas3.recordStore2 = CalraRel.openRecordStore("L", true, "k");
                GameCanvas3.recordStore2.setRecord(1, responseBuffer, 0, 8);
                GameCanvas3.recordStore2.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        System.gc();
        return result;
    }

    private boolean isTrialExpired() {
        boolean expired = false;
        byte[] timestampBuffer = new byte[8];
        // 28 days in milliseconds
        long trialDuration = 2419200000L;
        try {
            GameCanvas3.recordStore2 = CalraRel.openRecordStore("L", true, "k");
            if (GameCanvas3.recordStore2.getNumRecords() == 0) {
                for (int i = 0; i < 8; i++) {
                    timestampBuffer[i] = 0;
                }
                GameCanvas3.recordStore2.addRecord(timestampBuffer, 0, 8);
            } else {
                GameCanvas3.recordStore2.getRecord(1, timestampBuffer, 0);
            }
            GameCanvas3.recordStore2.closeRecordStore();
        } catch (Exception ignored) {
        }
        for (int i = 0; i < 8; i++) {
            GameCanvas3.startTime |= ((long) (timestampBuffer[i] & 255)) << (7 - i) * 8;
        }
        GameCanvas3.currentTime = System.currentTimeMillis();
        // expired once the period has passed or the clock was set back before the stored time
        if (GameCanvas3.startTime + trialDuration < GameCanvas3.currentTime || GameCanvas3.currentTime < GameCanvas3.startTime) {
            expired = true;
        }
        return expired;
    }

    private void loadState() {
        try {
            this.recordStore = CalraRel.openRecordStore("S", true, "k");
            if (this.recordStore.getNumRecords() == 0) {
                this.maxLevelBuf[0] = 0;
                this.recordStore.addRecord(this.maxLevelBuf, 0, 1);
            } else {
                this.recordStore.getRecord(1, this.maxLevelBuf, 0);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private void saveState() {
        try {
            this.recordStore = CalraRel.openRecordStore("S", true, "k");
            this.recordStore.setRecord(1, this.maxLevelBuf, 0, 1);
            this.recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    byte[] maxLevelBuf = new byte[1];

    private void drawScreen() {
        int row, col;
        if (this.frameCounter % 2 != 0) {
            this.screenBuffer.setColor(16777215);
            this.screenBuffer.fillRectScaled(0, 16, 120, 104);
            PieceBoard.drawScreenBackOLD(0, 16, 120, 104, 0, 16);
        } else {
            // full redraw of the visible tiles; bit 0x80 of a cell marks a blank (black) cell
            if (this.frameTick == 1) {
                this.cachedScrollX = this.scrollX;
                this.cachedScrollY = this.scrollY;
                for (row = 0; row < 14; row++) {
                    for (col = 0; col < 16; col++) {
                        int idx = ((col + this.scrollX / 8) + ((row + this.scrollY / 8) * this.mapWidth)) * 2;
                        if ((this.tileData[idx] & 128) == 0) {
                            if ((this.tileData[idx] & 64) == 0) {
                                PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[idx + 1] & 255), (short) ((col + this.scrollX / 8) % 16), (short) (((row + this.scrollY / 8) % 14) + 2));
                            } else {
                                PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[idx + 1] & 255), (short) ((col + this.scrollX / 8) % 16), (short) (((row + this.scrollY / 8) % 14) + 2));
                            }
                        } else {
                            this.screenBuffer.setColor(0);
                            this.screenBuffer.fillRectScaled(((col + this.scrollX / 8) % 16) * 8, (((row + this.scrollY / 8) % 14) + 2) * 8, 8, 8);
                        }
                    }
                }
                this.frameTick = 2;
                if (bossTimer > 0) {
                    this.loadLevelTiles(bossTimer - 1);
                }
            }
            int tileRow;
            // horizontal scroll: draw the newly exposed tile column
            if (this.scrollX != this.cameraX) {
                if (this.scrollX / 8 != this.cameraX / 8) {
                    if (this.flagA == 0) {
                        col = this.scrollX / 8 + 15;
                        for (row = this.scrollY / 8; row < this.scrollY / 8 + 14; row++) {
                            if (this.scrollX / 8 % 16 == 0) {
                                if ((this.tileData[(col + row * this.mapWidth) * 2] & 128) == 0) {
                                    if ((this.tileData[(col + row * this.mapWidth) * 2] & 64) == 0) {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) 15, (short) (row % 14 + 2));
                                    } else {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) 15, (short) (row % 14 + 2));
                                    }
                                } else {
                                    this.screenBuffer.setColor(0);
                                    this.screenBuffer.fillRectScaled(120, (row % 14 + 2) * 8, 8, 8);
                                }
                            } else if ((this.tileData[(col + row * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(col + row * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8 - 1), (short) (row % 14 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8 - 1), (short) (row % 14 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled((this.scrollX % 128 / 8 - 1) * 8, (row % 14 + 2) * 8, 8, 8);
                            }
                        }
                    } else {
                        col = this.scrollX / 8;
                        for (tileRow = this.scrollY / 8; tileRow < this.scrollY / 8 + 14; tileRow++) {
                            if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8), (short) (tileRow % 14 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8), (short) (tileRow % 14 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled(this.scrollX % 128 / 8 * 8, (tileRow % 14 + 2) * 8, 8, 8);
                            }
                        }
                    }
                }
                this.cameraX = this.scrollX;
            }
            // vertical scroll: draw the newly exposed tile row
            if (this.scrollY != this.cameraY) {
                if (this.scrollY / 8 != this.cameraY / 8) {
                    if (this.flagB == 0) {
                        col = this.scrollY / 8 + 13;
                        for (tileRow = this.scrollX / 8; tileRow < this.scrollX / 8 + 16; tileRow++) {
                            if (this.scrollY / 8 % 14 == 0) {
                                if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 128) == 0) {
                                    if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 64) == 0) {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) 15);
                                    } else {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) 15);
                                    }
                                } else {
                                    this.screenBuffer.setColor(0);
                                    this.screenBuffer.fillRectScaled(tileRow % 16 * 8, 120, 8, 8);
                                }
                            } else if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) (this.scrollY % 112 / 8 - 1 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) (this.scrollY % 112 / 8 - 1 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled(tileRow % 16 * 8, (this.scrollY % 112 / 8 - 1 + 2) * 8, 8, 8);
                            }
                        }
                    } else {
                        tileRow = this.scrollY / 8;
                        for (col = this.scrollX / 8; col < this.scrollX / 8 + 16; col++) {
                            if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (col % 16), (short) (this.scrollY % 112 / 8 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (col % 16), (short) (this.scrollY % 112 / 8 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled(col % 16 * 8, (this.scrollY % 112 / 8 + 2) * 8, 8, 8);
                            }
                        }
                    }
                }
                this.cameraY = this.scrollY;
            }
            // copy the wrapped-around back buffer to the screen in up to four pieces
            if (this.scrollX % 128 <= 8) {
                if (this.scrollY % 112 <= 8) {
                    PieceBoard.drawScreenBackOLD(this.scrollX % 128, 16 + this.scrollY % 112, 120, 104, 0, 16);
                } else {
                    PieceBoard.drawScreenBackOLD(this.scrollX % 128, 16 + this.scrollY % 112, 120, 112 - this.scrollY % 112, 0, 16);
                    PieceBoard.drawScreenBackOLD(this.scrollX % 128, 16, 120, 104 - (112 - this.scrollY % 112), 0, 128 - this.scrollY % 112);
                }
            } else if (this.scrollY % 112 <= 8) {
                PieceBoard.drawScreenBackOLD(this.scrollX % 128, 16 + this.scrollY % 112, 128 - this.scrollX % 128, 104, 0, 16);
                PieceBoard.drawScreenBackOLD(0, 16 + this.scrollY % 112, 120 - (128 - this.scrollX % 128), 104, 128 - this.scrollX % 128, 16);
            } else {
                PieceBoard.drawScreenBackOLD(this.scrollX % 128, 16 + this.scrollY % 112, 128 - this.scrollX % 128, 112 - this.scrollY % 112, 0, 16);
                PieceBoard.drawScreenBackOLD(this.scrollX % 128, 16, 128 - this.scrollX % 128, 104 - (112 - this.scrollY % 112), 0, 128 - this.scrollY % 112);
                PieceBoard.drawScreenBackOLD(0, 16 + this.scrollY % 112, 120 - (128 - this.scrollX % 128), 112 - this.scrollY % 112, 128 - this.scrollX % 128, 16);
                PieceBoard.drawScreenBackOLD(0, 16, 120 - (128 - this.scrollX % 128), 104 - (112 - this.scrollY % 112), 128 - this.scrollX % 128, 128 - this.scrollY % 112);
            }
            this.drawEntities();
        }
        // status bar: digits are taken from the glyph strip at y = 128
        if (this.lockCount == 0) {
            PieceBoard.drawScreenBackOLD(104, 0, 16, 16, 104, 0);
            PieceBoard.drawScreenBackOLD(0, 128, 8, 8, 72, 0);
            PieceBoard.drawScreenBackOLD(this.delay / 20 / 100 * 8 + 32, 128, 8, 8, 80, 0);
            PieceBoard.drawScreenBackOLD(this.delay / 20 % 100 / 10 * 8 + 32, 128, 8, 8, 88, 0);
            PieceBoard.drawScreenBackOLD(this.delay / 20 % 10 * 8 + 32, 128, 8, 8, 96, 0);
            if (this.bossHealth <= 0) {
                PieceBoard.drawScreenBackOLD(24, 128, 8, 8, 0, 0);
                PieceBoard.drawScreenBackOLD(64, 0, 8, 8, 8, 0);
                PieceBoard.drawScreenBackOLD(this.score % 1000000 / 100000 * 8 + 32, 128, 8, 8, 16, 0);
                PieceBoard.drawScreenBackOLD(this.score % 100000 / 10000 * 8 + 32, 128, 8, 8, 24, 0);
                PieceBoard.drawScreenBackOLD(this.score % 10000 / 1000 * 8 + 32, 128, 8, 8, 32, 0);
                PieceBoard.drawScreenBackOLD(this.score % 1000 / 100 * 8 + 32, 128, 8, 8, 40, 0);
                PieceBoard.drawScreenBackOLD(this.score % 100 / 10 * 8 + 32, 128, 8, 8, 48, 0);
                PieceBoard.drawScreenBackOLD(this.score % 10 * 8 + 32, 128, 8, 8, 56, 0);
                this.screenBuffer.setColor(0);
                this.screenBuffer.fillRectScaled(64, 0, 8, 8);
                PieceBoard.drawScreenBackOLD(64, 0, 8, 8, 64, 0);
            } else {
                PieceBoard.drawScreenBackOLD(8, 128, 8, 8, 0, 0);
                this.screenBuffer.setColor(0);
                this.screenBuffer.fillRectScaled(8, 0, 64, 8);
                this.screenBuffer.setColor(16744448);
                this.screenBuffer.fillRectScaled(8, 1, this.bossHealth * 4, 6);
                PieceBoard.drawScreenBackOLD(8, 0, 64, 8, 8, 0);
            }
            PieceBoard.drawScreenBackOLD(80, 8, 8, 8, 80, 8);
            PieceBoard.drawScreenBackOLD(this.coins % 100 / 10 * 8 + 32, 128, 8, 8, 88, 8);
            PieceBoard.drawScreenBackOLD(this.coins % 10 * 8 + 32, 128, 8, 8, 96, 8);
            PieceBoard.drawScreenBackOLD(16, 128, 8, 8, 0, 8);
            this.screenBuffer.setColor(0);
            this.screenBuffer.fillRectScaled(8, 8, 64, 8);
            this.screenBuffer.setColor(16711680);
            this.screenBuffer.fillRectScaled(8, 9, this.energy * 4, 6);
            PieceBoard.drawScreenBackOLD(8, 8, 72, 8, 8, 8);
            this.screenBuffer.setColor(0);
        }
        this.syncFrame();
    }

    private int lockCount = 0;

    private void drawProgress(int progress) {
        this.screenBuffer.setColor(0);
        this.screenBuffer.fillRectScaled(0, 0, 120, 120);
        this.screenBuffer.setColor(16777215);
        Font currentFont = this.screenBuffer.getFont();
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][0], 12);
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][1], 24);
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][2], 36);
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][7], 60);
        this.screenBuffer.drawRectScaled(20, 80, 80, 8);
        this.screenBuffer.setColor(16711680);
        this.screenBuffer.fillRectScaled(22, 82, progress, 5);
        PieceBoard.drawScreenBackOLD(0, 0, 120, 120, 0, 0);
        this.scrollView(this.offsetX, this.offsetY);
    }

    private void runMenu() {
        int menuIndex = 0;
        TextResources.setSoftKey(this, 1, this.confirmLabel);
        int animCounter = 0;
        for (; ; ) {
            this.screenBuffer.setColor(0);
            this.screenBuffer.fillRectScaled(0, 0, 120, 120);
            // pulsing highlight behind the selected entry
            if (animCounter % 32 < 16) {
                this.screenBuffer.setColor(255 + (animCounter % 32) * 4096);
            } else {
                this.screenBuffer.setColor(255 + (31 - animCounter % 32) * 4096);
            }
            this.screenBuffer.fillRectScaled(32, 24 + menuIndex * 12, 55, 12);
            this.screenBuffer.setColor(16777215);
            Font currentFont = this.screenBuffer.getFont();
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[0], 24);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[1], 36);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[2], 48);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[3], 60);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[4], 72);
            this.languageIndex = menuIndex;
            if (this.keyStates[16] || this.keyStates[5]) {
                this.keyStates[16] = false;
                this.keyStates[5] = false;
                if (menuIndex == 2) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 3) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 1) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 4) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 0) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
            }
            if (this.keyStates[12] || this.keyStates[2]) {
                this.keyStates[12] = false;
                this.keyStates[2] = false;
                if (menuIndex > 0) {
                    menuIndex--;
                    this.confirmLabel = this.strings[menuIndex][72];
                    TextResources.setSoftKey(this, 1, this.confirmLabel);
                }
            }
            if (this.keyStates[13] || this.keyStates[8]) {
                this.keyStates[13] = false;
                this.keyStates[8] = false;
                if (menuIndex < 4) {
                    menuIndex++;
                    this.confirmLabel = this.strings[menuIndex][72];
                    TextResources.setSoftKey(this, 1, this.confirmLabel);
                }
            }
            PieceBoard.drawScreenBackOLD(0, 0, 120, 120, 0, 0);
            this.syncFrame();
            if (animCounter > 2147483646) {
                animCounter = 0;
            }
            animCounter++;
        }
    }

    private void scrollView(int posX, int posY) {
        this.markDirty(posX, posY);
    }

    private int scrollX;
    private int scrollY;
    private int cameraX;
    private int cameraY;
    private int cachedScrollX;
    private int cachedScrollY;
    private int offsetX;
    private int offsetY;
    private int mapWidth;
    private int delay;
    private ScaledGraphics screenBuffer = null;
    private byte[] tileData = new byte[4500];
    private int frameTick = 0;
    private int flagA = 0;
    private int flagB = 0;
    private boolean[] keyStates = new boolean[19];
    private int energy;
    private int bossHealth;
    private int frameCounter = 0;
    private int coins;
    private int score;
    private int bossTimer;
    private static int languageIndex;
    private static String[] languageNames;
    private static String[][] strings;
    private static RecordStore recordStore2;
    private static HttpConnection connection;
    private static InputStream inputStream;
    private static long startTime;
    private static long currentTime;
    public String confirmLabel = strings[languageIndex][72];

}
