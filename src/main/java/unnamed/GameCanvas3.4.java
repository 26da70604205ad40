package unnamed;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import com.telrivia.fullscreen.FullVxxxBaseCanvas;
import calrarel.CalraRel;

/**
 * Loads a stage's map, tile graphics, palettes and object lists from /a.dat and /b.dat. It then
 * resets the per-stage play state.
 */
class GameCanvas3 extends PieceBoard implements Runnable, CommandListener {

   private int actionCount;
   private byte objectCounts[] = new byte[5];
   private int bonusTimer;
   private int playerScreenX;
   private int playerScreenY;
   private int frameCounter3;
   private int enemyX2[] = new int[20];
   private int enemyY2[] = new int[20];
   private int enemyState[] = new int[20];
   private boolean enemyAlive[] = new boolean[10];
   private int enemyFrame2[] = new int[10];
   private int enemyA[] = new int[10];
   private int enemyB[] = new int[10];
   private int itemType[] = new int[10];
   private int candleX[] = new int[10];
   private int candleY[] = new int[10];
   private int candleType[] = new int[10];
   private int enemyX[] = new int[10];
   private int enemyY[] = new int[10];
   private byte enemyType[] = new byte[10];
   private byte enemyFlags[] = new byte[10];
   private byte effectType[] = new byte[10];
   private byte effectTimer[] = new byte[10];
   private byte effectFrame[] = new byte[10];
   private byte hitFlash[] = new byte[10];
   private byte hitFlag[] = new byte[10];
   private int enemyVelY[] = new int[10];
   private byte enemyHitDelay[] = new byte[10];
   private byte enemyHealth[] = new byte[10];
   private int bulletX[] = new int[60];
   private int bulletY[] = new int[60];
   private byte bulletType[] = new byte[60];
   private byte bulletFlags[] = new byte[60];
   private byte bulletFrame[] = new byte[60];
   private byte bulletAnim[] = new byte[60];
   private byte bulletTarget[] = new byte[60];
   private byte bulletTimer[] = new byte[60];
   private byte bulletPhase[] = new byte[60];
   private int bulletValue[] = new int[60];
   private byte bulletCounter[] = new byte[60];
   private byte bulletKind[] = new byte[60];
   private byte itemDelay[] = new byte[60];
   private int bossState[] = new int[12];
   private byte activeFlags[] = new byte[10];
   private int offsetX;
   private int offsetY;
   private int scrollX;
   private int scrollY;
   private int cameraX;
   private int cameraY;
   private int mapWidth;
   private int mapHeight;
   private byte tileData[] = new byte[15*10*30]; //map size

   private byte[] soundBuffer = new byte[2048];
   private int frameTick = 0;
   private int delay2 = 0;
   private int edgeFlag = 0;
   private boolean dying;
   private boolean bossActive;
   private boolean falling;
   private boolean attacking;
   private boolean attackSpecial;
   private boolean exitOpen;
   private int frameCounter2;
   private int deathPhase;
   private int bombTimer;
   private int bounceTimer;
   private int bossHealth;
   private int bonusLives;


   private int bossTimer;
   private int activeCount;
   private int pickupCount;
   private int difficulty;
   private int effectTypes[] = new int[3];
   private int bonusCount;
   private int level;

   private ScaledGraphics screenBuffer = null;
   byte[] dataBuffer = new byte[1032];
   // byte offsets of the stage blocks inside /a.dat
   int[] bankOffsets = {253, 1003, 1914, 2510, 3035, 3701, 4015, 4523, 5028, 5869, 6704, 7557, 7633, 7905, 8181, 8389, 8589,
           8745, 8985, 9177, 9433, 9677, 9849};
   private static int languageIndex;
   private static String[][] strings;
   private boolean firstLoad = true;

   
   /**
    * When s is -1, the intro screen is skipped and /a.dat is read from its start. Object data and
    * state resets are also skipped, but bossState is still cleared.
    */
   protected void loadStage(int s) {
        int bank = 0;
        int colorBase = 64;
        int patcount = colorBase;
        int spriteIndex = 128;
        int count, x, y, z, s2, s3, k, min, p, p4, p5, hiByte;
        byte[] temp = new byte[16*4];
        byte[] temp2 = new byte[16*2];
        byte[] vlen = new byte[128]; // max number of tiles
        byte[] vlen2 = new byte[128];
        byte[] voff = new byte[128];
        byte[] voff2 = new byte[128]; // up to 128 tiles
        int numtiles = 0;
        byte offset = 0;
        if (s>=0)
        {
            // Levels map to the bank number shown on the intro screen. Unlisted levels fall into
            // case 1 and show bank 1.
            switch (level) {
                default:
                case 1:
                    bank = 1;
                    break;
                case 2:
                case 3:
                case 4:
                    bank = 2;
                    break;
                case 5:
                    bank = 3;
                    break;
                case 6:
                case 7:
                    bank = 4;
                    break;
                case 8:
                case 9:
                    bank = 5;
                    break;
                case 10:
                case 11:
                    bank = 6;
                    break;
            }

            screenBuffer.setColor(0);
            screenBuffer.fillRectScaled(0, 16, 120, 104);
            screenBuffer.setColor(0xffffff);
            // The title is string 11 of the current language with the bank number appended.
            TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), ((FullVxxxBaseCanvas)this).getWidth(), new StringBuffer().append(strings[languageIndex][11]).append(bank).toString(), 32);
            screenBuffer.drawStringScaled(new StringBuffer().append("x ").append(bonusLives).toString(), 72, 72, Graphics.LEFT | Graphics.TOP);
            PieceBoard.drawWrappedRegion(0, 16, 120, 104, 0, 16);
            PieceBoard.drawWrappedRegion(0, 104, 120, 16, 0, 0);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 0), (short)40, (short)56);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 1), (short)48, (short)56);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 2), (short)40, (short)64);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 3), (short)48, (short)64);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 4), (short)40, (short)72);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 5), (short)48, (short)72);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 6), (short)40, (short)80);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 7), (short)48, (short)80);
            scrollView(offsetX, offsetY);
        }

        try {
            InputStream ffin = CalraRel.getResourceAsStream(getClass(), "/b.dat", "k");

            // /b.dat starts with a 16-bit little-endian count of tile sets. Then comes one 16-bit
            // little-endian tile count per set.
            count=ffin.read()&0xFF;
            count+=(ffin.read()&0xFF)*256;
            int[] len = new int[count];
            for (int y1=0; y1<count; y1++) {
                len[y1] = ffin.read()&0xFF;
                len[y1] += (ffin.read()&0xFF)*256;
            }
            InputStream fin = CalraRel.getResourceAsStream(getClass(), "/a.dat", "k");
            // Stage 4 starts at the same block offset as stage 2. Stages above 4 use the offset
            // one slot below their number.
            if (s != -1) {
                switch (s) {
                    case 0:
                        fin.skip(bankOffsets[0]);
                        break;
                    case 1:
                        fin.skip(bankOffsets[1]);
                        break;
                    case 2:
                        fin.skip(bankOffsets[2]);
                        break;
                    case 3:
                        fin.skip(bankOffsets[3]);
                        break;
                    case 4:
                        fin.skip(bankOffsets[2]);
                        break;
                    default:
                        fin.skip(bankOffsets[s-1]);
                        break;
                }
            }
            // Width and height are 16-bit little-endian cell counts. Then a byte k gives the
            // number of 8-byte block definitions.
            mapWidth=fin.read()&0xFF;
            mapWidth+=(fin.read()&0xFF)*256;
            mapHeight=fin.read()&0xFF;
            mapHeight+=(fin.read()&0xFF)*256;
            k = fin.read();
            // Each block definition holds four 2-byte cell entries, so k*8 bytes are read and k*4
            // entries are scanned below.
            for (x=0; x<k*8; x++)
                soundBuffer[x]=(byte) fin.read();

            // collect the distinct tile sets used by the block definitions
            for (x=0; x<k*4; x++) {
                // Entries whose first byte has the top bit set do not name a tile set. They are
                // left untouched here and in the remap pass.
                if ((soundBuffer[x*2]&0x80)==0) {
                    // The labelled block lets a set that is already listed skip the append.
                    q: {
                        for (y=0; y<numtiles; y++) {
                            if (vlen[y]==soundBuffer[x*2])
                                break q;
                        }
                        vlen[numtiles] = soundBuffer[x*2];
                        // The set's tile count is stored as a byte, so counts above 127 come out
                        // negative.
                        voff[numtiles]=(byte) len[soundBuffer[x*2]];
                        numtiles++;
                    }
                }
            }

            // sort the tile sets in ascending order
            for (x=0; x<numtiles; x++) {
                // This is a selection sort that uses 127 as the "taken" marker. It relies on set
                // numbers staying below 127.
                min=127;
                s2 = 0;
                for (s3=0; s3<numtiles; s3++) {
                    if (min>vlen[s3]) {
                        min = vlen[s3];
                        s2 = s3;
                    }
                }
                vlen2[x]=(byte) min;
                vlen[s2]=127;
                voff2[x]=voff[s2];
            }

            // These are running start offsets per sorted set. For example, counts 4, 6, 3 give
            // starts 0, 4, 10.
            offset = 0;
            for (x=0; x<numtiles; x++) {
                voff[x]=offset;
                offset+=voff2[x];
            }

            // remap block entries to the loaded sprite indices
            for (x=0; x<k*4; x++) {
                if ((soundBuffer[x*2]&0x80)==0) {
                    s2 = soundBuffer[x*2];
                    s3 = soundBuffer[x*2+1];
                    // The top two bits of the second byte move down one place into the first byte.
                    // For example, 0xC0 becomes 0x60.
                    soundBuffer[x*2] = (byte)((s3&0xC0)>>1);

                    for (y=0; y<numtiles; y++) {
                        if (vlen2[y]==s2)
                            break;
                    }
                    // The sprite index is 128 plus the set's start plus the low 6 bits of the
                    // entry. For example, start 10 and tile 5 give 143.
                    soundBuffer[x*2 + 1] = (byte)(spriteIndex+(byte)(voff[y]+(s3&0x3F)));
                }
            }

            // Each map byte picks a block covering 2x2 cells of 2 bytes each. One map row of cells
            // spans mapWidth*2 bytes in tileData. mapWidth*mapHeight*2 must stay within tileData's
            // 4500 bytes.
            for (x=0; x<mapWidth*mapHeight/4; x++) {
                byte tile=(byte) fin.read();
                // This computes the block's row and column in the half-width grid, then scales by
                // 4 to a byte offset. For example, with mapWidth 30, block 16 is row 1, column 1,
                // so p = (30+1)*4 = 124.
                p = (x/(mapWidth/2))*mapWidth + (x%(mapWidth/2));
                p *= 4;
                tileData[p] = soundBuffer[tile*8];
                tileData[p + 1] = soundBuffer[tile*8+1];
                tileData[p + 2] = soundBuffer[tile*8+2];
                tileData[p + 3] = soundBuffer[tile*8+3];
                // The lower half of the block lands one cell row further on, mapWidth*2 bytes past
                // the upper half.
                tileData[p + mapWidth*2] = soundBuffer[tile*8+4];
                tileData[p + mapWidth*2+1] = soundBuffer[tile*8+5];
                tileData[p + mapWidth*2 + 2] = soundBuffer[tile*8+6];
                tileData[p + mapWidth*2 + 3] = soundBuffer[tile*8+7];
            }

            if (firstLoad)
                drawProgress(40);
            // This skips forward from the end of the map data to the stage's second section. The
            // distance is the gap between the matching entries of bankOffsets.
            switch (s) {
                case 1:
                    fin.skip(bankOffsets[12]-bankOffsets[2]);
                    break;
                case 2:
                case 4:
                    fin.skip(bankOffsets[13]-bankOffsets[3]);
                    break;
                case 3:
                    fin.skip(bankOffsets[14]-bankOffsets[4]);
                    break;
                case 5:
                    fin.skip(bankOffsets[15]-bankOffsets[5]);
                    break;
                case 6:
                    fin.skip(bankOffsets[16]-bankOffsets[6]);
                    break;
                case 7:
                    fin.skip(bankOffsets[17]-bankOffsets[7]);
                    break;
                case 8:
                    fin.skip(bankOffsets[18]-bankOffsets[8]);
                    break;
                case 9:
                    fin.skip(bankOffsets[19]-bankOffsets[9]);
                    break;
                case 10:
                    fin.skip(bankOffsets[20]-bankOffsets[10]);
                    break;
                case 11:
                    fin.skip(bankOffsets[21]-bankOffsets[11]);
                    break;
                default:
                    fin.skip(bankOffsets[11]-bankOffsets[1]);
                    break;
            }
            if (firstLoad)
                drawProgress(50);

            // p4 and p5 name two more tile sets that get fixed palette slots 32 and 48. The value
            // 0 means none.
            if (s != -1)
            {
                p4 = fin.read()&0xFF;
                p5 = fin.read()&0xFF;
            }
            else
            {
                p4 = 0;
                p5 = 0;
            }
            // /b.dat is read strictly in set order. Each set has 16 three-byte RGB colours
            // followed by 32 bytes per tile. So sets that are not needed must be skipped by
            // exactly 48 + len*32 bytes.
            for (x=0; x<count; x++) {
                for (y=0; y<numtiles; y++) {
                    if (vlen2[y]==x)
                        break;
                }
                if (y < numtiles)
                {
                    for (z=0; z<16; z++) {
                        p = ffin.read()<<16;
                        p += ffin.read()<<8;
                        p += ffin.read();
                        PieceBoard.setColorMapping(patcount++, p);
                    }
                    for (k=0; k<len[x]; k++) {
                        ffin.read(temp2);
                        for (z=0; z<32; z++) {
                            // Each byte packs two 4-bit pixels, giving 64 pixels per tile. Each
                            // set's colours are offset by its own 16-entry palette block, starting
                            // at 64.
                            temp[z*2] = (byte)(colorBase+((temp2[z]>>4)&0xF));
                            temp[z*2 + 1] = (byte)(colorBase+(temp2[z]&0xF));
                        }
                        loadSprite(spriteIndex++, temp);
                    }
                    // The next used set gets the next 16 palette entries.
                    colorBase += 16;
                }
                else if ((x == p4) && (p4 != 0))
                {
                    for (z=0; z<16; z++) {
                        p = ffin.read()<<16;
                        p += ffin.read()<<8;
                        p += ffin.read();
                        PieceBoard.setColorMapping(32+z, p);
                    }
                    for (k = 0; k < len[x]; k++) {
                        ffin.read(temp2);
                        for (z=0; z<32; z++) {
                            // process nybbles
                            if ((temp2[z]>>4) != 0)
                                temp[z*2] = (byte)(32+((temp2[z]>>4)&0xf));
                            else 
                                temp[z*2] = 0x00;
                            if ((temp2[z]&0xf) != 0)
                                temp[z*2 + 1] = (byte)(32+(temp2[z]&0xf));
                            else
                                temp[z*2 + 1] = 0x00;
                        }
                        // Sprites for this set always occupy slots from 80 onward, whatever the
                        // stage.
                        loadSprite(80 + k, temp);
                    }
                } else if ((x == p5) && (p5 != 0)) {
                    for (z = 0; z < 16; z++) {
                        p = ffin.read()<<16;
                        p += ffin.read()<<8;
                        p += ffin.read();
                        PieceBoard.setColorMapping(48+z, p);
                    }
                    for (k = 0; k < len[x]; k++) {
                        ffin.read(temp2);
                        for (z = 0; z < 32; z++) {
                            // process nybbles
                            if ((temp2[z]>>4) != 0)
                                temp[z*2] = (byte)(48+((temp2[z]>>4)&0xf));
                            else
                                temp[z*2] = 0x00;
                            if ((temp2[z]&0xf) != 0)
                                temp[z*2 + 1] = (byte)(48+(temp2[z]&0xf));
                            else
                                temp[z*2 + 1] = 0x00;
                        }
                        // Sprites for this set always occupy slots from 104 onward.
                        loadSprite(104 + k, temp);
                    }
                } else {
                    ffin.skip(16*3 + len[x]*32);
                }
                // Progress runs from 50 and stops at 77, and is shown only on the first load.
                if (firstLoad) {
                if (x<27)
                        drawProgress(50+x);
                    else
                        drawProgress(77);
                }
            }
            ffin.close();
            // The sprite sets are finished, and the /b.dat stream is not read again.
            System.gc();
            firstLoad=false;

            if (s != -1)
            {
                // Object counts come in the order bullets, enemies, then three more lists. One
                // byte between the first two is ignored.
                objectCounts[0]=(byte) fin.read();
                fin.skip(1L);
                objectCounts[1]=(byte) fin.read();
                objectCounts[2]=(byte) fin.read();
                objectCounts[3]=(byte) fin.read();
                objectCounts[4]=(byte) fin.read();
                playerScreenX = readInt(fin);
                playerScreenY = readInt(fin);
                // Level 4 always starts the player at a fixed position instead of the stored one.
                switch (level)
                {
                    case 4:
                        playerScreenX = 384;
                        playerScreenY = 112;
                        break;
                }
                // When frameTick is 3, some levels use another start point. frameTick is then set
                // back to 1, so this happens only once.
                if (frameTick == 3)
                {
                    frameTick=1;
                    switch (level)
                    {
                        case 2:
                            playerScreenX = 58;
                            playerScreenY = 112;
                            break;
                        case 3:
                            playerScreenX = 448;
                            playerScreenY = 80;
                            break;
                        case 6:
                            playerScreenX = 128;
                            playerScreenY = 64;
                            break;
                        case 8:
                            playerScreenX = 32;
                            playerScreenY = 48;
                            break;
                        case 10:
                            playerScreenX = 528;
                            playerScreenY = 64;
                            break;
                    }
                }

                // The view is 120 pixels wide and keeps the player about 60 pixels from the left.
                // The scroll snaps to 8-pixel steps. For example, x 200 gives scrollX 136 and a
                // screen x of 64.
                if (playerScreenX<=60) {
                    scrollX=0;
                    edgeFlag=0;
                } else if (playerScreenX>=mapWidth*8-60) {
                    scrollX=mapWidth*8-120;
                    edgeFlag=1;
                } else {
                    scrollX=(playerScreenX-60)/8*8;
                    edgeFlag=0;
                }
                playerScreenX-=scrollX;

                scrollY=0;
                // Maps of 14 rows or fewer do not scroll vertically. Otherwise the scroll is
                // capped so the 104-pixel view stays inside the map.
                if (mapHeight>14) {
                    if (playerScreenY<=84) {
                        scrollY = 0;
                    } else {
                        scrollY = (playerScreenY-96)/8 * 8;

                        if (scrollY>mapHeight*8-104)
                            scrollY = mapHeight*8-104;
                    }
                    playerScreenY-=scrollY;
                }

                /* here skip to start of object data */
                fin.skip(4L);
                // The first field is 31 bits little-endian, and the top bit of the fourth byte is
                // dropped.
                for (x=0; x<objectCounts[2]; x++) {
                    enemyX2[x] = fin.read()&0xFF;
                    enemyX2[x] += (fin.read()&0xFF)*256;
                    enemyX2[x] += (fin.read()&0xFF)*65536;
                    hiByte = fin.read();
                    enemyX2[x] += (hiByte&0x7F)*16777216;
                    enemyY2[x] = readInt(fin);
                    enemyState[x] = readInt(fin);
                }

                for (x=0; x<objectCounts[3]; x++) {
                    enemyFrame2[x] = fin.read()&0xFF;
                    enemyFrame2[x] += (fin.read()&0xFF)*256;
                    enemyFrame2[x] += (fin.read()&0xFF)*65536;
                    hiByte = fin.read();
                    enemyFrame2[x] += (hiByte&0x7F)*16777216;
                    // Here the top bit of the fourth byte is the alive flag and is kept out of the
                    // value.
                    if ((hiByte&0x80) == 0)
                        enemyAlive[x] = false;
                    else
                        enemyAlive[x] = true;
                    enemyA[x] = readInt(fin);
                    enemyB[x] = readInt(fin);
                }

                for (x=0; x<objectCounts[4]; x++) {
                    itemType[x] = readInt(fin);
                    candleX[x] = readInt(fin);
                    candleY[x] = readInt(fin);
                    candleType[x] = readInt(fin);
                }

                // Flags are cleared for all 10 slots so that slots past this stage's count stay
                // inactive.
                for (x=0; x<10; x++)
                    enemyFlags[x]=0;
                for (x=0; x<objectCounts[1]; x++) {
                    // These reads are not masked, so end of stream gives -1 here.
                    enemyX[x] = fin.read();
                    enemyX[x] += fin.read() * 256;
                    enemyY[x]=fin.read();
                    // Codes not listed leave flags at 0 and keep whatever enemyType was there
                    // before.
                    switch (fin.read()&0xFF) {
                        case 0x0e:
                            enemyFlags[x] = -24;
                            enemyType[x] = -1;
                            break;
                        case 0x0f:
                            enemyFlags[x] = -24;
                            enemyType[x] = -2;
                            break;
                        case 0x12:
                            enemyFlags[x] = -24;
                            enemyType[x] = 15;
                            break;
                        case 0x14:
                            // flag = 0xf8
                            enemyFlags[x] = -8;
                            // type = 5
                            enemyType[x] = 5;
                            break;
                        case 0x16:
                            enemyFlags[x] = -24;
                            enemyType[x] = 10;
                            break;
                        case 0x19:
                            enemyFlags[x] = -24;
                            enemyType[x] = 16;
                            break;
                        case 0xf0:
                            enemyFlags[x] = -8;
                            enemyType[x] = 11;
                            break;
                        default:
                            break;
                    }
                    effectType[x] = 0;
                    effectTimer[x] = 0;
                    effectFrame[x] = -1;
                    hitFlash[x] = 0;
                    hitFlag[x] = 0;
                    enemyVelY[x] = 0;
                    enemyHitDelay[x] = 0;
                    enemyHealth[x]=1;
                }

                // Every slot is cleared first, so slots past objectCounts[0] stay empty.
                for (x=0; x<60; x++) {
                    bulletFlags[x] = 0;
                    bulletKind[x] = 0;
                    itemDelay[x] = 0;
                }
                for (x=0; x<objectCounts[0]; x++) {
                    bulletX[x] = fin.read();
                    bulletX[x]+=fin.read()*256;
                    bulletY[x]=fin.read();
                    bulletFlags[x] = -7;
                    k = fin.read()&0xFF;
                    // Codes of 128 and above map to type 123-k. For example, 128 gives -5. Lower
                    // codes become a kind with type -4 and flags -8.
                    if (k>=128) {
                        bulletType[x] = (byte)(123-k);
                    } else {
                        bulletType[x] = -4;
                        bulletKind[x]=(byte) k;
                        bulletFlags[x] = -8;
                    }
                    bulletFrame[x] = 0;
                    bulletAnim[x] = 0;
                    bulletTarget[x] = -1;
                    bulletTimer[x] = 0;
                    bulletPhase[x] = 0;
                    bulletValue[x] = 0;
                }
                
            }
            fin.close();
            System.gc();
            
            
            updateItems();
        } catch (Exception e) {
        }
        
        if (s>=0)
        {
            // The state reset below runs only for a real stage load, not for s = -1.
            loadTilesB();

            frameCounter2 = 0;
            deathPhase = 0;
            bounceTimer = 0;
            cameraX = scrollX;
            cameraY = scrollY;
            frameCounter3 = 0;
            dying = false;
            bossActive = false;
            attacking = false;
            attackSpecial = false;
            exitOpen = false;
            falling = false;
            for (x = 0; x < 10; x++) {
                activeFlags[x] = 0;
            }
            for (x = 0; x < 3; x++) {
                effectTypes[x] = 0;
            }
            activeCount = 0;
            difficulty = 0;
            // Difficulty is raised only when delay2 is set and bossTimer is 0. In that case the
            // other branch always assigns 0.
            if ((delay2 != 0) && (bossTimer == 0)) {
                if (bonusLives == 3) {
                    difficulty = 2;
                } else {
                    difficulty = bossTimer;
                }
            }
            pickupCount = 0;
            bonusCount = 0;
            bombTimer = 0;
            bonusTimer = 0;
            bossHealth = 0;
            actionCount = 0;
            // Some levels get fixed extra objects placed at 8-pixel cell positions.
            switch (level)
            {
                case 7:
                    y = addBullet(31*8, 17, 6*8, 9*8);
                    bulletCounter[y] = 0;
                    break;
                case 9:
                    y = addBullet(31*8, 17, 26*8, 11*8);
                    bulletCounter[y] = 0;
                    
                    y = addBullet(31*8, 17, 38*8, 11*8);
                    bulletCounter[y] = 0;
                    break;
                case 10:
                    y = addBullet(31*8, 18, 31*8+4, 17*8);
                    bulletCounter[y] = 3;
                    
                    z = addBullet(31*8, 19, 39*8+4, 15*8);
                    bulletCounter[z] = 1;
                    
                    k = addBullet(31*8, 18, 47*8+4, 14*8);
                    bulletCounter[k] = 0;
                    break;
                case 11:
                    addItem(31*8, 12, 12*8, 6*8);
                    break;
            }
        }
        
        // bossState is cleared on every call, including s = -1.
        for (x=0; x<bossState.length; x++)
            bossState[x]=0;
        
        
    }

}
