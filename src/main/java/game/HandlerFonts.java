/*
 * Draws text in bitmap fonts, or in a bold system font when no font ids are given, and loads a
 * table of translated strings. The constructor loads the dialog images, the dialog border and the
 * fonts. loadTexts must run before any index-based print, printDialogBoxe or delete call, since
 * texts is null until then. It reads "/txt/<language>.txt", optionally UTF-8 with a byte order
 * mark, and splits it on carriage returns. The print overloads compute an aligned position and
 * then map each character to a font frame. printDialogBoxe word-wraps one stored text into a
 * dialog box and returns where to continue.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class HandlerFonts 
{
	/**
	 * The language byte becomes the file name directly, so LANG_EN reads "/txt/1.txt".
	 */
	public static final byte LANG_FR = 0;
	public static final byte LANG_EN = 1;
	public static final byte LANG_DE = 2;
	public static final byte LANG_SP = 3;
	public static final byte LANG_PT = 4;
	public static final byte LANG_IT = 5;
	
	/**
	 * Each font image is a 13 by 6 grid, giving 78 frames numbered 0 to 77.
	 */
	private static final byte FONT_COLS = 13;
	private static final byte FONT_ROWS = 6;
	
	private short areaWidth;
	private short areaHeight;
	private boolean hasBom;
	private int fontCount;
	private int textCount;
	private int dialogCount;
	
	private Font font;
	private int color;
	private Bitmap[] fonts;
	private Bitmap dialogBoard;	 
	private Bitmap[] dialogs;
	private String[] texts;
	
	static
	{
		CalraRel.classLoaded("game.HandlerFonts");
	}
	
	/**
	 * Dialog images are numbered from 0, as in "/gfx/dialog0.png". When fontIds is null, fontCount
	 * stays 0 and every method takes the system font path, drawn in grey.
	 */
	public HandlerFonts(short width, short height, int[] fontIds, int totalText, int totalDialog)
	{
		areaWidth = width;
		areaHeight = height;
		textCount = totalText;
		dialogCount = totalDialog;
							 
		
		//Création des dialog box
		dialogs = new Bitmap[dialogCount];
		
		for(int i=0;i<dialogCount;i++)
		{
			dialogs[i] = new Bitmap("/gfx/dialog"+i+".png",1,1);	

		}
		//Création du contour des dialog box
		dialogBoard = new Bitmap("/gfx/dialogue_board.png",1,1);	

		//lecture des fonts
		if(fontIds != null)
		{
			fontCount = fontIds.length;
			fonts = new Bitmap[fontCount];
			for(int i = 0;i<fontCount;i++)
				{
					fonts[i] = new Bitmap("/gfx/font"+fontIds[i]+".png",FONT_COLS,FONT_ROWS);			 
				}
		}
		else
		{
			fonts = null;
			color = 0xAAAAAA;
			font = Font.getFont(Font.FACE_SYSTEM ,
							Font.STYLE_BOLD,
								Font.SIZE_LARGE);	 
		}
	}
	public void delete()
	{
		for(int i=0;i<dialogCount;i++) { dialogs[i] = null; }

		dialogs = null;
		
		for(int i=0;i<textCount;i++) { texts[i] = null; }
		
		texts = null;
		
		font = null;
		
		for(int i=0;i<fontCount;i++)  { fonts[i] = null; }
		
		fonts = null;
		
		System.gc();
	}
	public short getHeight(int fontIndex)
	{ 
		// Without bitmap fonts, fontIndex is ignored and the system font's metrics are used.
		if(fonts == null)
		{
			return (short)font.getHeight();
		}
		return fonts[fontIndex].getHeight(); 
	}
 	public short getWidth(int fontIndex)
	{ 
		if(fonts == null)
		{
			// The width of 'X' is taken as the per-character width for system-font layout.
			return (short)font.charWidth('X');
		}
		return fonts[fontIndex].getWidth(); 
	}
	public void loadTexts(byte language)
	{
		// Each slot starts as an empty string, so texts missing from the file print as nothing.
		texts = new String[textCount];
		for(int i=0;i<textCount;i++)
		 {
		 texts[i] = "";
		 }
		int index = 0; //numéro du texte qu'on va ajouter
		
		InputStream is = CalraRel.getResourceAsStream(this.getClass(),"/txt/"+language+".txt","game.HandlerFonts");
		//Pour voir si on a un BOM ou pas
		try
		{
			// The first three bytes are compared with the UTF-8 byte order mark, and the stream is
			// then reopened to read from the start.
			byte[] bom = new byte[3];
			is.read(bom);
			hasBom = ((bom[0] == (byte)0xEF)&&(bom[1] == (byte)0xBB)&&(bom[2] == (byte)0xBF));
			is.close();

			is = CalraRel.getResourceAsStream(this.getClass(),"/txt/"+language+".txt","game.HandlerFonts");
			int code = 0;
			
			byte[] in = new byte[1];
			if(hasBom)
			{
				// The three mark bytes are skipped before decoding.
				is.read(in); //Les trois prochains octets
				is.read(in);
				is.read(in);
				
				while(is.read(in) != -1) //lecture caractère par caractère
				{
					// Lead bytes from 128 to 223 are decoded as two-byte sequences: 0xC3 0xA9
					// gives ((0xC3 << 6) & 0x7C0) | (0xA9 & 0x3F) = 0xE9.
					code = in[0] & 0xFF;
					if(code >= 128) 
					{
					    if(code < 224)
					    {
							is.read(in);
					    	code = ((code << 6) & 0x7C0) | (in[0] & 0x3F);
					    }
					    else
					    {
							// A three-byte sequence is kept only when it decodes to 65279; every
							// other one is skipped by continue.
							is.read(in);
					    	code = ((code << 12) & 0xF000) |
								((in[0] << 6)  & 0x0FC0);
					    	is.read(in);
					    	code = code | (in[0] & 0x3F);
					    	if(code != 65279) { continue;}
					    }
					}
					if(index < textCount)
					{
						// A carriage return (13) ends the current text and moves to the next slot,
						// while a line feed (10) is dropped. Reading stops once textCount texts
						// are filled.
						if(code == 13) 
						{ 
							index++;
						}
						else if(code != 10)
						{
							texts[index] += (char)code; 
						}
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				while(is.read(in) != -1)
				{
					if(index < textCount)
					{
						// Without a byte order mark, each byte is one character, and a carriage
						// return also consumes the byte after it.
						if(in[0] == 13) 
						{ 
							is.read(in);
							index++;
						}
						else 
						{ 
							texts[index] += (char)in[0]; 
						}
					}
					else
					{
						break;
					}
				}
			}
			is.close();

		}
		catch(IOException e)
		{
			CalraRel.out.println("ERROR: Invalide traduction file");
		}
		
	}
	/**
	 * Alignment offsets are measured inside the area. For example, 10 characters of an 8-pixel
	 * font in a 176-wide area with HCENTER give xT = (176 - 80) >> 1 = 48. HCENTER is tested after
	 * RIGHT and VCENTER after BOTTOM, so the centring flags win when both are set.
	 */
	public void print(Graphics g, int x, int y, String txt, int align, int fontIndex)
	{
		int xT = 0;
		int yT = 0;
		int width;
		 
				
		if(fonts == null) { width = font.stringWidth(txt);}
		else { width = txt.length()*fonts[fontIndex].getWidth(); }
		
		if((align & (Graphics.RIGHT)) !=0) {xT = areaWidth - width; }
		if((align & (Graphics.BOTTOM)) !=0) {yT = areaHeight - getHeight(fontIndex);}
		if((align & (Graphics.HCENTER)) !=0) {xT = (areaWidth - width)>>1; }
		if((align & (Graphics.VCENTER)) !=0) {yT = (areaHeight - getHeight(fontIndex))>>1;}
		
		print(g,(short)(xT+x),(short)(yT+y),txt,fontIndex);
	}
	public void print(Graphics g, int x, int y, int index, int align, int fontIndex)
	{
		// Only the upper bound is checked; a negative index is not caught here.
		if(index >= textCount) 
		{
			CalraRel.out.println("ERROR: Invalide text index");
			return;
		}
		
		int xT = 0;
		int yT = 0;
		int width;
		if(fonts == null) { width = font.stringWidth(texts[index]);}
		else { width = texts[index].length()*getWidth(fontIndex); }
		
		if((align & (Graphics.RIGHT)) !=0) {xT = areaWidth - width; }
		if((align & (Graphics.BOTTOM)) !=0) {yT = areaHeight - getHeight(fontIndex);}
		if((align & (Graphics.HCENTER)) !=0) {xT = (areaWidth - width)>>1; }
		if((align & (Graphics.VCENTER)) !=0) {yT = (areaHeight - getHeight(fontIndex))>>1;}

		print(g,(short)(xT+x),(short)(yT+y),texts[index],fontIndex);
	}
	public void print(Graphics g,short x,short y, String txt, int fontIndex)
	{
		if(fonts == null)
		{
			g.setFont(font);
			g.setColor(color);
			// Anchor 0 is treated by MIDP as TOP | LEFT.
			g.drawString(txt, x, y, 0);
		}
		else
		{
			int length = txt.length();
			char car;
			for(int i = 0;i<length;i++)
			{
				 car =  txt.charAt(i);					   
						
				// A space draws nothing and only advances x by one glyph width.
				if(car == ' ')
				{
					x = (short)(x + fonts[fontIndex].getWidth());
				}
				else { 
					
						int fr2=0;
						int fr;
						// Frame indices follow the grid order: 'A' to 'Z' map to 0 to 25, 'a' to
						// 'z' map to 26 to 51 ('a' is 97 - 71), and '0' to '9' map to 52 to 61
						// ('0' is 48 + 4). The punctuation marks that follow take 62 to 75, and
						// '$' takes 77.
						if(car >= 'a' && car <= 'z') //caractères minuscules
						{
							fr = car-71;
						}
						else if(car >= 'A' && car <= 'Z') //caractères capitales
						{
							fr = car-65;
						}
						else if(car >= '0' && car <= '9') //chiffres
						{
							fr = car+4;
						}
						else if(car == '!')
						{
							fr = 62;
						}
						else if(car == '?')
						{
							fr = 63;
						}
						else if(car == ',')
						{
							fr = 64;
						}
						else if(car == '.')
						{
							fr = 65;
						}
						else if(car == ':')
						{
							fr = 66;
						}
						else if(car == '\'')
						{
							fr = 67;
						}
						else if(car == '`')
						{
							fr = 68;
						}
						else if(car == '"')
						{
							fr = 69;
						}
						else if(car == '/')
						{
							fr = 70;
						}
						else if(car == '+') //Signes
						{
							fr = 71;
						}
						else if(car == '-')
						{
							fr = 72;
						}
						else if(car == '&')
						{
							fr = 73;
						}
						else if(car == '(')
						{
							fr = 74;
						}
						else if(car == ')')
						{
							fr = 75;
						}																			
						else if(car == '$')
						{
							fr = 77;
						}
						else
						{
							// An unlisted character uses its own code as the frame index;
							// drawFrame rejects codes of 78 and above with a message.
							fr = car; 
							CalraRel.out.println(car+" is not supported.");
						}
						
						fonts[fontIndex].drawFrame(g,x,y,fr);

						//Lancement du second accent
						if(fr2 != 0)
						{
							fonts[fontIndex].drawFrame(g,x,y,fr2);												 
						}
						
						//incrémentation de la position suivant la police
						switch(fontIndex)
						{
							case 0:
								x += fonts[0].getWidth();
								break;
								case 1:
									x += fonts[1].getWidth();
									break;
						}											
					}
			}
		}
	}

	/*
	Dessine une boite de dialogue
	*/
	int printDialogBoxe(Graphics g, int txtIndex, int pos, int x, int y, int fontIndex, int nbLines)
	{
		// The text's first character is a digit selecting the dialog image, and '9' means no
		// image. Scanning starts at pos, and the return value is the position to pass as pos next
		// time.
		String line = "";
		String word = "";
		String txt = texts[txtIndex];
		int endBoxe = 0;
		int y2 = 0;
		int align = Graphics.HCENTER;
		
		//extraction de l'index de la boite de dialogue avant le texte
		int boxe = txt.charAt(0)-48;
		int x2 = x;
		
		
		
		// With an image, the text starts to its right at x plus the image width, 4 pixels down,
		// and may only be as tall as the image. The border is drawn one pixel left of the text.
		if(boxe != 9)
		{
			align = Graphics.TOP | Graphics.LEFT;
			y2 = 4;
			x2 += dialogs[boxe].getWidth();
			endBoxe = dialogs[boxe].getHeight();
			
			//Dessin de la bordure de la dialogbox (fond) si nécessaire
			dialogBoard.draw(g,x2-1,y);
		}
		else
		{
			// Without an image, the text is centred and limited to nbLines lines.
			endBoxe = fonts[fontIndex].getHeight()*nbLines;
		}

	 	// The line limit is counted in characters: with an area width of 176, x2 of 40 and 8-pixel
	 	// glyphs, it is 17.
	 	int maxWidth = (areaWidth - x2)/fonts[fontIndex].getWidth(); 
		
		//Recherche du mot suivant dans le string
		for(int i=pos;i<txt.length();i++)
		{
			
			// '*' ends the text: the last line is flushed and the index just past the '*' is
			// returned.
			if(txt.charAt(i) == '*')
			{ //Fin du texte
				if(boxe != 9)
				{
					dialogs[boxe].draw(g,x,y);
				}
				
				if(word.length() > 0) { line = (line.length() == 0) ? word : line + " " + word; }
				print(g,x2,y+y2,line,align,fontIndex);
				return i+1;
				
			}
			if(txt.charAt(i) == ' ')
			{ 
				// When adding the next word would exceed maxWidth, the current line is printed. If
				// another line would not fit, the method returns the index where the pending word
				// starts, so the next call redraws that word first.
				if(line.length() + 1 + word.length() > maxWidth)
				{
					print(g,x2,y+y2,line,align,fontIndex);
					line = "";
					y2 += fonts[fontIndex].getHeight();
					if(y2 + fonts[fontIndex].getHeight() > endBoxe) 
					{ 
						if(boxe != 9)
						{
							dialogs[boxe].draw(g,x,y);
						}
					return i - word.length();
					}	
				}
				if(line == "") { line = word; }
				else { line += " "+word; }
				word = "";
			}
			else { word += txt.charAt(i); }
		}
		
		if(boxe != 9)
		{
			dialogs[boxe].draw(g,x,y);
		}
		
		if(word.length() > 0) { line = (line.length() == 0) ? word : line + " " + word; }
		print(g,x2,y+y2,line,align,fontIndex);
		
		// Returns -1 when the string ends without a '*'.
		return -1;
	}
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("game.HandlerFonts");
	}
	public static void staticSuperCleaningRoutine()
	{}
}
