/*
 * Loads a sprite sheet from one binary resource (images, frame rectangles and placements, which
 * are groups of frames with offsets) and draws frames into a Graphics, optionally tiled or
 * mirrored. Counts are single bytes and other values are 16-bit little-endian. drawPlacements and
 * drawPlacementsMirrored call drawFrame and drawFrameMirrored, which cull against
 * Main.gameScreen.screenWidth and screenHeight, clip to the frame and draw its whole image shifted
 * into place. The static drawCounts tallies calls to the tiled and mirrored draws.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class SpriteSheet3 {
	
	/**
	 * Each frame is {image index, source x, source y, width, height, draw offset x, draw offset
	 * y}; each placement is a flat list of {frame index, dx, dy} triples.
	 */
	public int[][] frames = null, placements = null;

	public Image[] images = null;
	
	static {
		CalraRel.classLoaded("o");
		drawCounts = new int[2];
	}

	public SpriteSheet3(String path)   {
		try   {
		    DataInputStream is = new DataInputStream(CalraRel.getResourceAsStream(this.getClass(), path, "o"));
			// Scratch buffer for count bytes and fixed records, so a placement can hold at most
			// 102 entries of 5 bytes.
			byte[] byteArray = new byte[512];
			
			//Read images
			is.read(byteArray, 0, 1);
			images = new Image[byteArray[0]];
			
			for(int i = 0; i < images.length; i++)   {
				is.readFully(byteArray, 0, 2);
				// Unsigned little-endian length: bytes 0x10 0x02 give 528.
				int l1 = (byteArray[0] & 0xFF) | ((byteArray[1] & 0xFF) << 8);
				byte[] imageArray = new byte[l1];
				
				// A single read may return fewer bytes than asked, so each block is read fully.
				is.readFully(imageArray);
				images[i] = Image.createImage(imageArray, 0, l1);
				
				imageArray = null;
			}
 			
			//Read frames
			is.read(byteArray, 0, 1);
			frames = new int[byteArray[0]][];
			
			for(int i = 0; i < frames.length; i++)   {
				frames[i] = new int[7];
				
				is.readFully(byteArray, 0, 13);
				frames[i][0] = byteArray[0];
				
				for(int j = 1; j < 7; j++)   {
					// The high byte is not masked, so values are signed 16-bit: bytes 0xF8 0xFF
					// give -8.
					frames[i][j] = (byteArray[j * 2 - 1] & 0xFF) | (byteArray[j * 2] << 8);
				}
			}
			
			//Read placements
			is.read(byteArray, 0, 1);
			placements = new int[byteArray[0]][];
			
			for(int i = 0; i < placements.length; i++)   {
				is.read(byteArray, 0, 1);
				placements[i] = new int[byteArray[0] * 3];
				
				// Each entry is 5 bytes: the frame index, then signed 16-bit dx and dy at offsets
				// 1 to 4 of the entry.
				is.readFully(byteArray, 0, byteArray[0] * 5);
				
				for(int j = 0; j < placements[i].length / 3; j++)   {
					placements[i][j * 3] = byteArray[j * 5];
					
					for(int k = 1; k < 3; k++)
						placements[i][j * 3 + k] = (byteArray[j * 5 - 1 + k * 2] & 0xFF) | (byteArray[j * 5 + k * 2] << 8);
				}
			}
			
			is.close();
			is = null;
			
         }   catch(Throwable ex)   {
			// The throw keyword only satisfies flow analysis; sneakyThrow throws first, passing
			// checked exceptions on undeclared.
			throw sneakyThrow(ex);
		}
	}
	
	//Draw a sprite frame accounting for offsets
	public final void drawFrame(Graphics gr, int index, int x, int y)   {
		// Skips the draw when the frame's destination rectangle lies entirely off the screen.
		if(x + frames[index][5] >= Main.gameScreen.screenWidth
				|| x + frames[index][5] + frames[index][3] < 0
				|| y + frames[index][6] >= Main.gameScreen.screenHeight
				|| y + frames[index][6] + frames[index][4] < 0)
			return;
		
		gr . setClip(x + frames[index][5], y + frames[index][6], frames[index][3], frames[index][4]);		
		// The image is placed so the source corner lands on the destination corner, and the clip
		// keeps just the frame. Example: source (32, 0), size 16x16, offset (-8, -16) at (100, 50)
		// clips (92, 34, 16, 16) and draws the image at (60, 34).
		gr . drawImage(images[frames[index][0]], x - frames[index][1] + frames[index][5], y - frames[index][2] + frames[index][6], Graphics.LEFT | Graphics.TOP);
	}
	
	//Draw such region that it can repeat horizontally
	public final void drawFrameRepeated(Graphics gr, int frame, int x, int y, int w)   {
		//Count calls
		drawCounts[0]++;
		
		int endX = x + w;
		while(x < endX)   {
			// Full tiles are drawn while room remains and the last is clipped to what is left: w
			// 40 with frame width 16 gives tiles at 0 and 16 and an 8 px tile at 32.
			if(endX - x >= frames[frame][3])   {
				gr . setClip(x + frames[frame][5], y + frames[frame][6], frames[frame][3], frames[frame][4]);
			}   else   {
				gr . setClip(x + frames[frame][5], y + frames[frame][6], endX - x, frames[frame][4]);
			}
			gr . drawImage(images[frames[frame][0]], x - frames[frame][1] + frames[frame][5], y - frames[frame][2] + frames[frame][6], Graphics.LEFT | Graphics.TOP);
			
			x += frames[frame][3];
		}
	}
	
	public static int[] drawCounts;
	
	//Draw frame facing right or left
	public final void drawFrameMirrored(Graphics gr, int index, int x, int y, boolean right)   {
		//Count calls
		drawCounts[1]++;
		
		int trueY = y + frames[index][6];
		if(trueY >= Main.gameScreen.screenHeight
				|| trueY + frames[index][4] < 0)
			return;
		
		if(right)   {
			// Facing right, the offset is mirrored: x becomes the frame's right edge and the clip
			// runs from x - width to x.
			x -= frames[index][5];
			if(x - frames[index][3] >= Main.gameScreen.screenWidth
					|| x < 0)
				return;
		}   else   {
			x += frames[index][5];
			if(x >= Main.gameScreen.screenWidth
					|| x + frames[index][3] < 0)
				return;
		}
		
		if(right)   {  
			gr .setClip(x - frames[index][3], trueY, frames[index][3], frames[index][4]);	
			// Once flipped, the source region starts imageWidth - srcX - width from the image's
			// left edge, so the image is shifted by that much to land the region inside the clip.
			DirectUtils.getDirectGraphics(gr).drawImage(images[frames[index][0]], x - frames[index][3] - (images[frames[index][0]].getWidth() - frames[index][1] - frames[index][3]), trueY - frames[index] [2], Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
		}   else   {
			gr .setClip(x, trueY, frames[index][3], frames[index][4]);
			DirectUtils.getDirectGraphics(gr).drawImage(images[frames[index][0]], x - frames[index][1], trueY - frames[index] [2], Graphics.LEFT | Graphics.TOP, 0);
		}
	}
	
	public final void drawPlacements(Graphics gr, int placementIndex, int x, int y)   {
		for(int i = 0; i < placements[placementIndex].length / 3; i++)   {
			drawFrame(gr, placements[placementIndex] [i * 3], x + placements[placementIndex] [i * 3 + 1], y + placements[placementIndex] [i * 3 + 2]);
		}
	}
	
	public final void drawPlacementsMirrored(Graphics gr, int placementIndex, int x, int y, boolean right)   {
		if(right)   {
			for(int i = 0; i < placements[placementIndex].length / 3; i++)   {
				// Mirroring also negates each entry's dx, so the group flips as a whole.
				drawFrameMirrored(gr, placements[placementIndex] [i * 3], x - placements[placementIndex] [i * 3 + 1], y + placements[placementIndex] [i * 3 + 2], true);
			}
		}   else   {
			for(int i = 0; i < placements[placementIndex].length / 3; i++)   {
				drawFrameMirrored(gr, placements[placementIndex] [i * 3], x + placements[placementIndex] [i * 3 + 1], y + placements[placementIndex] [i * 3 + 2], false);
			}
		}
	}
	
	public static void staticClinitSuperClone()   {
		CalraRel.classLoaded("o");
		drawCounts = new int[2];
	}
	
	/**
	 * After this the counting draws need staticClinitSuperClone to recreate drawCounts before they
	 * run.
	 */
	public static void staticSuperCleaningRoutine()   {
		drawCounts = null;
	}
	
	//Rethrows any exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
