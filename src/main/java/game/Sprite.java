/*
 * Loads a sprite's animation data from a ".spr" resource, draws its frames from a PNG sheet,
 * advances animation timing and tests box collisions. Instances with the same name share one image
 * through a static, reference-counted table of 14 slots, which the constructor fills and delete
 * releases. loadSprite unpacks the frame records into frameData and builds two index arrays,
 * animOffsetsIndex and frameOffsets, that every draw, hotspot and box lookup walks through. Each
 * game tick is expected to call setAnimation, then updateAnime, then draw. Each frame record holds
 * a sub-image count, one 3-byte entry (index, dx, dy) per sub-image, 2 bytes per hotspot, and, in
 * extended mode, the player and enemy box blocks.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class Sprite
{
 private static final byte MAX_SPRITE_TYPES = 14;
 public int iLoadedSprites=0;
 /**
  * typeRefCounts, typeImages and typeNames are parallel arrays indexed by typeIndex; a slot is in
  * use while its name is non-null.
  */
 private static byte[]	typeRefCounts;   // [MAX_SPRITE_TYPES]
 private static Image[]	typeImages;	    // [MAX_SPRITE_TYPES]
 private static byte	typeCount;
 private static String[]typeNames;
 private boolean	oneCycle;
 private boolean  	hide;
 public	 boolean	_lookLft;
 public	 boolean	_lookRgt;
 private byte	 	typeIndex;
 private short[]fillData;
 private short[]subImageOffsetX;
 private short[]subImageOffsetY;
 private short[]subImageWidths;
 private short[]subImageHeights;
 /**
  * Maps an animation number to the position in frameOffsets of that animation's first frame.
  */
 private int[] animOffsetsIndex = null;
 private byte[]        frameData;
 /**
  * frameOffsets[i] is the offset in frameData of frame i's record, which starts with its sub-image
  * count.
  */
 private int[]         frameOffsets = null;
 public	 short		_speedX;
 public	 short		_speedY;
 public	 short		_pdv;
 private byte		anime;
 public	 byte		_curFrame;
 private int		frameDelay;
 private int		frameTimer;
 private short		posX; // position, relative to its owner
 private short		posY;
 public	 boolean        _airMod;
 public	 short          _airSpeed;
 public	 short		_airMaxSp;
 public	 int 	        _posWorldX;
 public	 int		_posWorldY;
 public	 int            iBoxXpos,iBoxYpos;
 public int             iBoxWidth,iBoxHeight;
 byte b_hotspot[] = new byte[2];
 byte b_read[] = new byte[1];
 private boolean extendedBoxes;
 private String spriteName;

 static
 {
  CalraRel.classLoaded("game.Sprite");
  typeCount = 0;
  typeNames = new String[MAX_SPRITE_TYPES];
  typeImages = new Image[MAX_SPRITE_TYPES];
  typeRefCounts = new byte[MAX_SPRITE_TYPES];
 }


  /************************************************************************
    Constructor
  ************************************************************************/
 public Sprite(String fp, int x, int y, int a)
  {
   typeIndex=0;
   while(typeNames[typeIndex] != null && typeNames[typeIndex].compareTo(fp) != 0)
     ++typeIndex;
   // A new name takes the first empty slot found, which may be a middle slot freed by delete.
   if(typeNames[typeIndex] == null)
    {
     // typeCount counts the slots in use, so registering a 15th distinct name exits the program.
     if(++typeCount > MAX_SPRITE_TYPES)
       {
        CalraRel.out.println("Sprite Error - Too much sprite types");
        System.exit(0);
        return;
       }
     typeNames[typeIndex] = fp;
     try {

                // A failed image load is ignored and leaves the slot's image null.
                typeImages[typeIndex] = CalraRel.createImage(fp+".png","game.Sprite");
     } catch (IOException e) {}

    }
   typeRefCounts[typeIndex]++;

  for (int i=0;i<typeImages.length;i++)
		{
		_pdv = (short) a;
		}

   // The byte cast keeps only the low 8 bits, so 200 becomes -56.
   _speedX = (byte) x;
   _speedY = (byte) y;
   _curFrame = 0;
   frameDelay = 0;
   frameTimer = 0;
   posX = 0;
   posY = 0;
   // -1 means no animation is set: updateAnime does nothing, and setAnimation(0) is not skipped as
   // a repeat.
   anime = -1;
   _lookLft = false;
   hide = false;
   _airMod = false;
   _airSpeed = 0;
   _airMaxSp = 30;
   _lookRgt = false;
   oneCycle = false;
   spriteName=fp;
   loadSprite();
  }
//////////////////
// read one signed byte from the stream, 0 on error
private byte readByte(InputStream is)
{
  try {
    is.read(b_read);
  }
  catch (IOException e) {
    CalraRel.out.println("Error reading");
    return 0;
  }
  return b_read[0];
}

/**
 * Fills the iBox fields from the box with index iBox in the given frame. The animation header sits
 * just before its first frame: the box flags at -2 and the hotspot count at -1. Boxes are stored
 * as x1,y1,x2,y2. Returns true in extended mode even when the flag is clear, in which case the
 * fields keep their old values.
 */
boolean calcBox(int animIndex, int frameIndex,int iBox,boolean bBBPlayer)
{
  if (extendedBoxes)
    {
      int frameOffset, bbx=0 ;
      int aIndex = animOffsetsIndex[animIndex] + frameIndex;
      frameOffset = frameOffsets[aIndex];
      aIndex = frameOffsets[animOffsetsIndex[animIndex]]- 2;
      byte bBB0 = frameData[aIndex++];
      byte hotspotCount =  frameData[aIndex];
      int Nboxes0;
      Nboxes0 = frameData[frameOffset] * 3 ; // 3 bytes per sub-image
      // Example: a frame at offset 40 with 2 sub-images and 1 hotspot gives 40+6+1+2 = 49.
      aIndex = frameOffset + Nboxes0 + 1 + (hotspotCount<<1); // ptr to the player box count
      if (bBBPlayer) //  the Player
         {
          if ((bBB0&0x01)==1)
          {
              bbx = aIndex + (iBox*4) + 1;
              iBoxXpos = frameData[bbx];
              iBoxYpos = frameData[bbx+1];
              iBoxWidth = frameData[bbx+2]  - frameData[bbx];
              iBoxHeight = frameData[bbx+3] - frameData[bbx+1];
          }
          return true;
         }
      else
        {

          if ((bBB0&0x02)==2){
             // Skips the player box block (count byte plus 4 bytes per box), when the animation
             // has one, to reach the enemy boxes.
             bbx = aIndex + ((bBB0&0x01)==1 ? (frameData[aIndex]*4) + 1 : 0) + (iBox*4) + 1;
             iBoxXpos = frameData[bbx];
             iBoxYpos = frameData[bbx+1];
             iBoxWidth = frameData[bbx+2]  - frameData[bbx];
             iBoxHeight = frameData[bbx+3] - frameData[bbx+1];
             }
             return true;
        }

    }

  return false;
}

 /**
  * In each pair, frA/frB select the animation and aniA/aniB select the frame. A's player or enemy
  * boxes, chosen by bBBPlayer, are tested against B's first box block, each offset by its
  * position. Returns true at the first overlapping pair of boxes.
  */
 public boolean checkCollission(int frA,int aniA,int  xA,int yA,int frB,int aniB,int xB,int yB,boolean bBBPlayer)
 {
  int xA1,xA2,yA1,yA2;
  int xB1,xB2,yB1,yB2;

  if (extendedBoxes)
  {
	  int frameOffset;
	  int aIndex = animOffsetsIndex[frA] + aniA;
	  frameOffset = frameOffsets[aIndex];
	  aIndex = frameOffsets[animOffsetsIndex[frA]]- 2;
	  byte bBB0 = frameData[aIndex++];
	  byte hotspotCount =  frameData[aIndex];
	  int Nboxes0;
	  Nboxes0 = frameData[frameOffset] * 3 ; // 3 bytes per sub-image
	  aIndex = frameOffset + Nboxes0 + 1 + (hotspotCount<<1); // ptr to the box count of A

	  int aIndexB = animOffsetsIndex[frB] + aniB;
	  int frameOffsetB = frameOffsets[aIndexB];
	  aIndexB = frameOffsets[animOffsetsIndex[frB]]- 2;
	  byte bBBB0 = frameData[aIndexB++];
	  byte hotspotCountB =  frameData[aIndexB];
	  int Nboxes0B;
	  Nboxes0B = frameData[frameOffsetB] * 3 ; // 3 bytes per sub-image
	  aIndexB = frameOffsetB + Nboxes0B + 1 + (hotspotCountB<<1); // ptr to the box count of B


	  // B is always read from its first box block, so B must have player boxes.
	  if ((bBBB0&0x01)==0)
	  {
		  return false;
	  }

	  if (((bBB0&0x01)==0) && (bBBPlayer))
	  {
		  return false;
	  }

	  if (((bBB0&0x02)==0) && (!bBBPlayer))
	  {
		  return false;
	  }

	  // the enemy boxes follow the player boxes
	  if (!bBBPlayer && (bBB0&0x01)==1)
		  aIndex += (frameData[aIndex]*4) + 1;

	  byte boxCountA = frameData[aIndex++];
	  byte boxCountB = frameData[aIndexB++];
	  int firstBoxB = aIndexB;

	    for(int i = 0; i < boxCountA; i++,aIndex+=4)
			{
		// The inner walk restarts at B's first box for every box of A.
		aIndexB = firstBoxB;
		for(int j = 0; j < boxCountB; j++,aIndexB+=4)
		{
			xA1=frameData[aIndex+0]+xA;
			xA2=frameData[aIndex+2]+xA;
			yA1=frameData[aIndex+1]+yA;
			yA2=frameData[aIndex+3]+yA;

			xB1=frameData[aIndexB+0]+xB;
			xB2=frameData[aIndexB+2]+xB;
			yB1=frameData[aIndexB+1]+yB;
			yB2=frameData[aIndexB+3]+yB;

			// Edges are inclusive, so A spanning x 0..10 and B spanning x 10..20 collide when
			// their y ranges overlap.
			if (xA1<=xB2 && xA2 >=xB1 && yA1 <=yB2 && yA2 >=yB1)
			{
				return true;
			}
		}
	}

  }
  return false;
 }

  /************************************************************************
    Releases this sprite's reference to its shared type data
  ************************************************************************/
 public void delete()
  {
   // Each constructor call adds one reference and each delete removes one. The last delete frees
   // the slot, and clearing its name lets the constructor reuse it.
   typeRefCounts[typeIndex]--;
   if(typeRefCounts[typeIndex] == 0)
    {
     --typeCount;
     typeImages [typeIndex] = null;
     typeNames  [typeIndex] = null;
     System.gc();
    }
  }

public void draw(Graphics g,int x, int y)
{
	// drawSubImage narrows the clip, so the caller's clip is saved here and restored after
	// drawing.
	int clipX=g.getClipX();
	int clipY=g.getClipY();
	int clipWidth=g.getClipWidth();
	int clipHeight=g.getClipHeight();

	if(!hide)
	{
   drawFrame(g, anime, _curFrame, posX+x, posY+y);
	}
	g.setClip(clipX,clipY,clipWidth,clipHeight);

  }


 // bounding box debug drawing, disabled
 void drawBBs (Graphics g, int animIndex, int aIndex, int x, int y) {}

public void drawFrame(Graphics g,int animIndex,int aIndex,int x,int y)
  {
   int sprites = frameData[frameOffsets[animOffsetsIndex[animIndex] + aIndex]];
   int auxAnimation=frameOffsets[animOffsetsIndex[animIndex] + aIndex]+1;
   for(int i=0;i<sprites;i++)
    {
     // Java evaluates arguments from left to right, so the three post-increments read the index,
     // then dx, then dy.
     drawSubImage(g,frameData[auxAnimation++],x+frameData[auxAnimation++],y+frameData[auxAnimation++]);
    }
   drawBBs (g,animIndex, aIndex, x, y);
  }

public void drawOnHotspot(Graphics g, int animIndex, int aIndex, int hsIndex, int hsi1, int hspot,
	                              int x, int y)
{
	getHotSpot(hsIndex, hsi1, hspot,b_hotspot);
	drawFrame(g, animIndex, aIndex, x + b_hotspot[0], y + b_hotspot[1]);
}



  public void drawSubImage(Graphics g,int index,int x,int y)
  {
   if(index<0)
    {
     // A negative index selects a 5-value fill command: -1 maps to 0, -2 to 5, -3 to 10. Each
     // command holds width, height and then the colour components in blue, green, red order.
     index=(index+1)*(-5);
     g.setClip(x, y, fillData[index], fillData[index+1]);
     g.setColor(fillData[index+4],fillData[index+3],fillData[index+2]);
     g.fillRect(x, y, fillData[index], fillData[index+1]);
    }
   else
   {
     g.setClip(x, y, subImageWidths[index], subImageHeights[index]);
     // The clip exposes only the sub-image's rectangle, and shifting the whole sheet by its offset
     // puts that region at x,y.
     g.drawImage(typeImages[typeIndex], x-subImageOffsetX[index], y-subImageOffsetY[index], 0);
   }

  }
  /*************************************************************************
    getters
  *************************************************************************/
  public byte  getAnime(){ return anime; }
  public void getHotSpot(int animIndex, int fIndex, int hspot, byte[] h)
  {
    int index=frameOffsets[animOffsetsIndex[animIndex] + fIndex];
	// Skips the count byte and 3 bytes per sub-image: with 2 sub-images, hotspot 1 lands at
	// index+6+2+1 = index+9.
	index+=frameData[index]*3+hspot*2+1;
	h[0] = frameData[index++];
	h[1] = frameData[index];
  }
  public short getPosX(){ return posX; }
  public short getPosY(){ return posY; }
  public short getSpeedX(){ return _speedX; }
  public short getSpeedY(){ return _speedY; }
  public int iFrames(int animIndex) {
  // The frame count sits before the flags byte in extended mode, so it is at -3 instead of -2.
  if (extendedBoxes)
      return(frameData[frameOffsets[animOffsetsIndex[animIndex]] - 3]);
  else
      return(frameData[frameOffsets[animOffsetsIndex[animIndex]] - 2]);
  }

  public void initAnime() { _curFrame=0; }
  public boolean isAnimedBy(int aType){ return (anime == (byte)aType); }
  public boolean isAnimedOneCycle(){ return oneCycle; }
  public boolean isHide(){ return hide; }

  private void loadSprite()
  {
   InputStream is;
   int datalen,Ndata, Noffs, Nstype, i, j, k, tmp;
   int f2Offset;

   try {
          is = CalraRel.getResourceAsStream(getClass(),spriteName+".spr","game.Sprite");
        } catch(Exception e) {
          CalraRel.out.println("Sprite Load exception :"+e);
          return;
        }

   // datalen covers the bytes after it, so subtracting the two shorts and the flag byte (5), and 2
   // more in extended mode, leaves the frame-data length.
   datalen = readShort(is);

   Nstype = readShort(is);
     iLoadedSprites=Nstype;
   Noffs = readShort(is);

   datalen -= 5;
   extendedBoxes = readByte(is) > 0;
   if (extendedBoxes) {
      // two header bytes, skipped
      readUnsignedByte(is);
      readUnsignedByte(is);
      datalen -= 2;
      }
   frameData = new byte[datalen];

      for(i = 0; i < datalen; i++)
        frameData[i] = readByte(is);

   animOffsetsIndex = new int[Nstype];
   frameOffsets = new int[Noffs];

   i = j = 0;
   int bb0=0;
   // Walks each animation header (frame count, optional box flags, hotspot count) and records
   // where each frame starts.
   for(k = 0, tmp = 0; k < Nstype; k++)
    {
     Ndata = frameData[tmp++];
     if (extendedBoxes)
       {
        bb0 = frameData[tmp++];
       }
     f2Offset = frameData[tmp++];

     animOffsetsIndex[j++] = i;

     for(int aIndex = 0; aIndex < Ndata; aIndex++)
      {
       frameOffsets[i++]=tmp;
       // Example: 2 sub-images and 1 hotspot give 6+1+2 = 9 bytes; a player block with 1 box adds
       // 4+1 = 5, for 14 in all.
       tmp+=frameData[tmp]*3+1+f2Offset*2;


       if (extendedBoxes)
        {
         if ((bb0&0x01)==1)
            tmp += frameData[tmp]*4+1;  //  player bb

         if ((bb0&0x02)==2)
            tmp += frameData[tmp]*4+1;  //  enemy bb
        }
      }
    }

    int iPic=readShort(is);

    subImageOffsetX = new short[iPic];
    subImageOffsetY = new short[iPic];
    subImageWidths  = new short[iPic];
    subImageHeights = new short[iPic];

    for(k = 0; k < iPic; k++)
    {
     // Each sub-image entry is 4 bytes; the sheet offsets are read as unsigned values 0..255.
     subImageOffsetX[k] = (short)(readUnsignedByte(is));
     subImageOffsetY[k] = (short)(readUnsignedByte(is));
     subImageWidths[k] = readByte(is);
     subImageHeights[k] = readByte(is);
    }

    int Ndraw = readShort(is);

    // Each fill command is 5 bytes, stored as unsigned values.
    fillData = new short[5*Ndraw];

    for(k = 0; k < 5*Ndraw; k++)  //  draw commands
     {
     tmp = readByte(is);
	 if (tmp < 0) tmp = 256 + tmp;  //  simulate unsigned byte
     fillData[k] = (short)tmp;
     }
  }

  public void move(int dx, int dy){ posX += dx; posY += dy; }
  public void restartAnimation(boolean cycOnce) { oneCycle=cycOnce; frameTimer=0; _curFrame=0; }

  public void setAnimation(int animIndex,int speed,boolean cycleOnce)
  {
   // Repeating the current animation is ignored, so calling this every tick does not restart it.
   if(animIndex == anime) return;

   oneCycle       = cycleOnce;
   frameTimer     = 0;
   _curFrame      = 0;
   frameDelay     = speed;
   anime          = (byte)animIndex;
   // Loads the first player box of frame 0 into the iBox fields.
   calcBox(anime,0,0,true);  //  set iBoxXX for player;
  }

  public void setHide(boolean on){ hide=on; }
  public void setPosition(int x, int y){ posX = (short)x; posY = (short)y; }

  private short readShort(InputStream is)
  {
   // Big-endian: the left operand is read first, so bytes 0x01, 0x2C give 300.
   return (short)(((short)readUnsignedByte(is) << 8) +
                  readUnsignedByte(is));
  }

  private int readUnsignedByte(InputStream is)
  {
	  int returnbyte=readByte(is);

	  if (returnbyte < 0) returnbyte = 256 + returnbyte;  //  simulate unsigned byte
	  return returnbyte;
  }

  //  advances the current animation frame
  public void updateAnime()
  {
   if(hide || anime == -1) return;

   // frameDelay is the number of extra ticks per frame, so with speed 2 the frame advances on
   // every third call.
   if(++frameTimer > frameDelay)
    {
     frameTimer = 0;
     if(++_curFrame >= iFrames(anime))
       if(oneCycle)
         {
          _curFrame = 0;
          // A one-cycle animation hides the sprite when it wraps, which stops both updating and
          // drawing.
          hide=true;
         }
       else
        {
         _curFrame = 0;
        }
    }

	}

public static void staticSuperCleaningRoutine()
{

 // After this, constructing a Sprite fails on the null table until staticClinitSuperClone rebuilds
 // it.
 typeRefCounts=null;      //max  MAX_SPRITE_TYPES
 typeImages=null;         //max  MAX_SPRITE_TYPES
 typeCount = 0;
 typeNames = null;

}

public static void staticClinitSuperClone()
{

CalraRel.classLoaded("game.Sprite");

 typeCount = 0;
 typeNames = new String[MAX_SPRITE_TYPES];
 typeImages = new Image[MAX_SPRITE_TYPES];
 typeRefCounts = new byte[MAX_SPRITE_TYPES];

}

}
