/*
 * Loads an image through CalraRel and treats it as a grid of equal-sized frames. The grid is given
 * as columns and rows, and the frame size is derived from the image size. draw paints the whole
 * image, while drawFrame paints a single cell by clipping to it and shifting the image.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class Bitmap 
{
	private String path;
	private Image image;
	private short frameCols;
	private short frameRows;
	private short frameCount;
	private short frameWidth;
	private short frameHeight;
	static
	{
		CalraRel.classLoaded("game.Bitmap");
	}
	/** Creates a new instance of Bitmap */
	public Bitmap(String p_path,int p_frameCols, int p_frameRows)
	{
		// Column and row counts below 1 are raised to 1 so that the frame-size divisions below
		// never divide by zero.
		frameCols = (short)p_frameCols;
		if (p_frameCols < 1) { frameCols = 1; }
		frameRows = (short)p_frameRows;
		if (p_frameRows < 1) { frameRows = 1; }
		frameCount = (short)(p_frameCols * p_frameRows);
		// If loading throws, only a message is printed; image stays null and both frame sizes stay
		// 0.
		try 
		{ 
			path = p_path;
			image = CalraRel.createImage(path,"game.Bitmap");
			// Integer division drops leftover pixels: a 130-pixel-wide image with 13 columns gives
			// 10-pixel frames.
			frameWidth = (short)(image.getWidth() / frameCols);
     		frameHeight = (short)(image.getHeight() / frameRows);
		} 
		catch (Exception e) { CalraRel.out.println("Error Bitmap : "+path+" doesn't exist."); }
	}
	public void delete()
	{
		path = null;
		image = null;
		System.gc();
	}
	public void draw(Graphics g, int x, int y)
	{
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
   	}
	/**
	 * Frame 15 in a 13-column grid is column 15 % 13 = 2, row 15 / 13 = 1. The image is drawn
	 * shifted left by two frame widths and up by one frame height, so that cell lands at (x, y)
	 * inside a one-frame clip.
	 */
	void drawFrame(Graphics g, int x, int y, int frameIndex)
	{			
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight(); 
			// The clip has only been read at this point, so returning early leaves the caller's
			// clip as it was.
			if((frameIndex < 0) || (frameIndex >= frameCount))
			{ 
			CalraRel.out.println("Error Bitmap : Frame "+frameIndex+" doesn't exist in "+path+".");
			return;
			}
			g.setClip(x, y, frameWidth, frameHeight);
			g.drawImage(image, x - (frameIndex % frameCols)*frameWidth, 
					   y - (frameIndex / frameCols)*frameHeight, Graphics.LEFT | Graphics.TOP);
			// The caller's clip is restored so later drawing is not confined to this frame.
			g.setClip(clipX, clipY, clipW, clipH);
		
	}
	public short getHeight()
	{
		return frameHeight;
	}
	public short getWidth()
	{
		return frameWidth;
	}
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("game.Bitmap");
	}
	public static void staticSuperCleaningRoutine()
	{}
}
