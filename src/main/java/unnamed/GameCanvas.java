/*
 * Draws whichever screen screenState selects and routes key input to it: 1 sends painting and keys
 * to Main.menuScreen, 2 to Main.gameScene, any other value does nothing. Platform key callbacks go
 * to CalraRel with this canvas, while the __key methods do the per-screen dispatch. Music follows
 * canvas visibility, and drawText cuts 7x7 glyphs from a font image laid out twenty cells per row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Холст игры: отрисовка текущего экрана и вывод текста растровым шрифтом
 */
final public class GameCanvas extends Canvas implements PublicKeys {
  /**
   * Stays 0 until a screen is chosen; paint, the __key methods and hideNotify read it.
   */
  public int screenState = 0;

  public int screenWidth = 0;
  public int screenHeight = 0;

  public Image fontImage;
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  static {
    CalraRel.classLoaded("l");
  }

  public final void paint(Graphics g) {
    // Size is taken once, on the first paint, and kept.
    if (screenWidth == 0) {
      screenWidth = getWidth();
      screenHeight = getHeight();
    }

    if (screenState == 1) {
      Main.menuScreen.paint(g);
    	return;
    }
    
    if (screenState == 2) {
      Main.gameScene.render(g);
    }
  }

  public GameCanvas() {
    try {
      fontImage = CalraRel.createImage("/img/font.png", "l");
    }
	  catch (Exception e) {
    }
  }

  public void __keyPressed(int keyCode) {
    if (screenState == 1) {
      Main.menuScreen.keyPressed(keyCode);
    	return;
    }
    
    if (screenState == 2) {
      Main.gameScene.keyPressed(keyCode);
    	return;
    }
  }

  public void __keyRepeated(int keyCode) {
  }

  /**
   * On the menu any release stops scrolling, whatever the key.
   */
  public void __keyReleased(int keyCode) {
    if (screenState == 1) {
      Main.menuScreen.stopScroll();
    }
    
    if (screenState == 2) {
      Main.gameScene.keyReleased(keyCode);
      return;
    }
  }

  /**
   * Keys go through CalraRel, which receives this canvas.
   */
  public void keyPressed(int keyCode) {
    CalraRel.globalKeyPressed(this, keyCode);
  }

  public void keyReleased(int keyCode) {
    CalraRel.globalKeyReleased(this, keyCode);
  }

  public void keyRepeated(int keyCode) {
    CalraRel.globalKeyRepeated(this, keyCode);
  }

  public final void showNotify() {
    Main.musicPlayer.startMusic();
  }

  public final void hideNotify() {
    Main.musicPlayer.stopMusic();

    // Hiding the canvas mid-game sends play back to the menu.
    if (screenState == 2) {
      Main.menuScreen.loadImages(true);
      Main.menuScreen.open(1);
    }
  }

	public final void drawText(Graphics g, String S_array, int x, int y)
	{
		char[] C_array = S_array.toCharArray();
		final int w = 7, h = 7;

		for (int i = 0, k = 0; i < C_array.length; ++i)
		{
			g.setClip(x + i * w, y, w, h);
			// Glyph index: letters 20-45, digits 10-19, the first six Cyrillic letters 47-52, the
			// rest 54-79; 'C' gives 22, cell column 2, row 1.
			k = C_array[i] >= 'A' && C_array[i] <= 'Z' ? C_array[i]-'A'+20
					: C_array[i] >= 'a' && C_array[i] <= 'z' ? C_array[i]-'a'+20
					: C_array[i] >= '\u0410' && C_array[i] <= '\u0415' ? C_array[i]-'\u0410'+47
					: C_array[i] >= '\u0430' && C_array[i] <= '\u0435' ? C_array[i]-'\u0430'+47
					: C_array[i] >= '\u0416' && C_array[i] <= '\u042f' ? C_array[i]-'\u0410'+48
					: C_array[i] >= '\u0436' && C_array[i] <= '\u044f' ? C_array[i]-'\u0430'+48
					: C_array[i] >= '0' && C_array[i] <= '9' ? C_array[i]-'0'+10 : -1;

			// Shifting the image left and up by the cell offset puts that cell under the clip; for
			// index -1 the image lands just right of the clip, leaving a blank.
			g.drawImage(fontImage, x + i * w - k % 20 * 7, y - k / 20 * 7, Graphics.TOP | Graphics.LEFT);
		}
	}

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("l");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
