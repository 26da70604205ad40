/*
 * Runs the game's front end: a splash sequence, a scrolling bubble menu, a page with two on/off
 * toggles, two scrollable text pages and a level list, all drawn into Main.gameScreen. The
 * constructor loads images and saved settings, then starts a thread that plays the splash and
 * afterwards advances slideOffset and verticalOffset about every 40 ms while
 * gameScreen.screenState is 1. keyPressed only sets scroll directions or starts a slide-out, and
 * the thread acts on the choice once the slide has finished. The integer state picks the page (0
 * splash, 1 main menu, 2 toggles, 3 and 4 text pages, 5 level list), and updateState prepares what
 * that page needs. The toggles and levelCount persist as a single record in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

public final class MenuScreen implements Runnable {
	
	public Image logoImage, selectedBubble, bubble, keysImage, arrowsImage, menuImage;		

	/**
	 * scrollDirection is -1, 0 or 1 while a vertical step animates; its initial 2 matches no
	 * branch in run, so nothing scrolls during the splash. slideOffset is 0 when idle and grows by
	 * 14 per tick during a slide-out. baseX and baseY are layout anchors computed lazily in paint.
	 */
	private int state = 0, scrollDirection = 2, slideOffset = 0, baseX, baseY, itemHeight;
	/**
	 * With levelBase 0 the first visible main-menu entry is 1, so entry 0 is hidden; with 1 every
	 * entry shows. pendingAction holds the soft key (0 or 1) that started the current slide-out,
	 * and textScroll is the first visible text line.
	 */
	public int linesPerPage, selectedIndex, levelBase, textScroll = 0, textScrollDirection = 0, pendingAction = 0;
	public Vector textLines = new Vector();
	/**
	 * toggles[0] switches the music in onSoftKey; both start true and may be replaced by saved
	 * values in loadRecords.
	 */
	public boolean[] toggles = new boolean[2];
	public boolean logoMoved = false;
	/**
	 * The level list shows entries 0 to levelCount, so 2 gives three entries; with 0 the new-game
	 * entry starts level 0 directly.
	 */
	public int levelCount = 0;
 	/**
 	 * run keeps looping only while this field still refers to the running thread, so reassigning
 	 * it ends the loop.
 	 */
 	public Thread thread;

	/**
	 * Row 0 is the main menu and row 1 the toggle page; each toggle label is a word, a space and
	 * an on/off word, which updateToggleLabels rewrites in place.
	 */
	private String[][] menuItems = {
			{Main.strings[0], Main.strings[1], Main.strings[2], Main.strings[3], Main.strings[4], Main.strings[5]}, 
			{Main.strings[7] + " " + Main.strings[9], Main.strings[8] + " " + Main.strings[9]}
	};
	
	static {
		CalraRel.classLoaded("n");
	}
	
	/**
	 * Order matters: selectedBubble must load before loadImages derives itemHeight from it,
	 * linesPerPage needs menuImage, arrowsImage and the game font, and the toggles get defaults
	 * before loadRecords may overwrite them; the thread starts last.
	 */
	public MenuScreen()   {
		slideOffset = 0;
		verticalOffset = 0;

		toggles[0] = toggles[1] = true;
		
		try {
		    selectedBubble = CalraRel.createImage("/img/msg.png", "n");
		} catch(Exception ex)   {}
		
		loadImages(false);
		
		// Text rows that fit in the panel after a 20 px margin and half the arrow image, minus
		// one. Example: panel 200 px, arrows 28 px, font 16 px gives (200 - 20 - 14) / 16 - 1 = 9.
		linesPerPage = (menuImage.getHeight() - 20 - arrowsImage.getHeight() / 2) / Main.gameScreen.font.getHeight() - 1;
 		
		loadRecords();

		thread = new Thread(this);
		thread.start();
	}
	
	
	private int menuIndex = 0;
	/**
	 * useAppLogo picks which logo goes into logoImage; on a failure the error is logged and the
	 * images later in the sequence are not reloaded.
	 */
	public final void loadImages(boolean useAppLogo)   {
	    try {
		    logoImage = CalraRel.createImage(useAppLogo ? "/img/applogo.png" : "/img/logo.png", "n");		
		    bubble = CalraRel.createImage("/img/msg2.png", "n");		
		    menuImage = CalraRel.createImage("/img/menu.png", "n");		
		    arrowsImage = CalraRel.createImage("/img/arrows.png", "n");
		    keysImage = CalraRel.createImage("/img/keys.png", "n");
			// A row is a quarter taller than the bubble, e.g. a 32 px bubble gives 40 px rows.
			itemHeight = selectedBubble.getHeight() * 5 / 4;
	    }   catch(Exception ex)  {
	    	CalraRel.out.println("Menu " + ex);
	    }	
	}
	
	/**
	 * Reads the first enumerated record as two booleans then an int, the layout saveRecords
	 * writes; with no record or any exception the defaults stay (toggles true, levelCount 0).
	 */
	private void loadRecords()   {
		//Load records
		try   {
		    RecordStore record = CalraRel.openRecordStore("MashaDb", false, "n");
	
			//Check for existing record
			if(record.getNumRecords() > 0)   {
				//Get byte array
				RecordEnumeration re = record.enumerateRecords(null, null, false);
				byte[] recordData = re.nextRecord();
				//Convert array to data stream
				ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
				DataInputStream dis = new DataInputStream(bais);
				//Read data
				toggles[0] = dis.readBoolean();
				toggles[1] = dis.readBoolean();
				levelCount = dis.readInt();
				//Close the streams
				bais.close();
				dis = null;
			}   else   {
				CalraRel.out.println("No records");
			}
			record.closeRecordStore();
			record = null;
		}   catch(Exception error)   {
			CalraRel.out.println("readRMS error: " + error . toString());  
		}			
	}

	public final void saveRecords()   {
		//Save data
		try  {
		    // The store is deleted and recreated so it holds only the one record added below,
		    // which loadRecords reads back; a failed delete is only logged.
		    CalraRel.deleteRecordStore("MashaDb", "n");
		}   catch (Exception ex)   {
			CalraRel.out.println("writeRMS error");
		}

		try   {
			//Create data streams
		    RecordStore record = CalraRel.openRecordStore("MashaDb", true, "n");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Field order must match loadRecords: toggle 0, toggle 1, levelCount.
			dos.writeBoolean(toggles[0]);
			dos.writeBoolean(toggles[1]);
			dos.writeInt(levelCount);

			byte[] data = baos.toByteArray();
			record.addRecord(data, 0, data.length);
			//Close the streams
			baos.close();
			dos = null;
			record.closeRecordStore();
			record = null;
		}   catch(Exception error)   {
			CalraRel.out.println("writeRMS error");
		}
	}

	/**
	 * Loads a UTF-8 text resource and word-wraps it into textLines so no line is wider than width
	 * pixels in the game font, resetting the scroll to the top.
	 */
	private void loadText(String fileName, int width)   {
		textScroll = 0;
		
		char[] charArray = null;
		String text = null;
		
		try  {
	        InputStream is = CalraRel.getResourceAsStream(this.getClass(), fileName, "n");
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if(is == null)
				throw new Exception("File Does Not Exist");
			
			int data;		
			while((data = is.read()) != -1)   {
				baos.write(data);
			}
			is.close();
			is = null;
					
			byte[] arr = baos.toByteArray();	
			baos = null;
		  	
			//Convert encoding
			String teEntrada;
			// Decoding happens only after the whole stream is buffered, so multi-byte characters
			// are never split.
			teEntrada = new String(arr, "UTF-8");		
			
			charArray = new char[teEntrada.length()];
			charArray = teEntrada.toCharArray();
			text = new String();
			teEntrada = null;
		}   catch(Exception ex)  {
			CalraRel.out.println(ex);
		}
		
		textLines.removeAllElements();
		
		// Index in text of the latest space, where the current line may be broken.
		int lastSpace = 0;
		
		for(int i = 0; i < charArray.length; i++)  {
			if(charArray[i] == ' ')
				lastSpace = text.length();
			
			// A newline ends the line at once, even an empty one, and is not copied; carriage
			// returns are dropped below.
			if(charArray[i] == '\n')   {
				textLines.addElement(text);
				text = "";
				continue;
			}
			if(charArray[i] != '\r')
				text += charArray[i];
			
			// Overflow is checked after appending, so the line is cut at the last space and the
			// rest carried over. Example: text "hello wor" with lastSpace 5 overflows on "l":
			// "hello" is emitted, lastSpace becomes 6 to skip the space, and "worl" continues.
			if(Main.gameScreen.font.stringWidth(text) > width)   {
				textLines.addElement(text.substring(0, lastSpace));
				
				if(i < charArray.length - 1)
					lastSpace++;
				
				text = text.substring(lastSpace);
			}
		}
		
		// Flushes the trailing text when the file does not end with a newline.
		if(text.length() > 0)
			textLines.addElement(text);
	}
	
	/**
	 * Re-enters the main menu: restarts music, prepares a slide-in from two rows below, and sets
	 * screenState to 1 so the run loop animates again.
	 */
	public final void open(int levelBase)   {
		Main.musicPlayer.startMusic();
		verticalOffset = itemHeight * 2;
		scrollDirection = 0;
		slideOffset = 0;
		this.levelBase = levelBase;
		state = 1;
		updateState();
		selectedIndex = 1 - levelBase;

		Main.gameScreen.screenState = 1;
	}
	
	public final void paint(Graphics gr)  {
		gr . setFont(Main.gameScreen.font);
 		
		// Computed once so that baseX + 48 is the horizontal centre of a 96 px column.
		if(baseX == 0)
			baseX = (Main.gameScreen.getWidth() - 96) / 2;
		gr . setColor(0xffffff);
		gr . fillRect(0, 0, Main.gameScreen.getWidth(), Main.gameScreen.getHeight());
		
		//Top
		if(logoImage!=null)   {
			int y = 0;
			// During the splash baseY is recomputed on every paint, placing the selected row two
			// rows above a point one and a third key-image heights from the bottom.
			if(state == 0)   {
				Main.gameScreen.screenHeight = Main.gameScreen.getHeight();				
				baseY = Main.gameScreen.getHeight() - keysImage.getHeight() * 4 / 3 - itemHeight * 2;
			}
			// Until run swaps in the second logo, the logo is centred vertically; afterwards it
			// sits at the top.
			if(!logoMoved)
				y = (Main.gameScreen.getHeight() - logoImage.getHeight()) / 2;
			gr . drawImage(logoImage, Main.gameScreen.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
		
		if(state == 1 || state == 2 || state == 5)   {
			gr . setColor(0);
			
			for(int j = selectedIndex - 1; j <= selectedIndex + 1; j++)   {
				// Only the selected row and its two neighbours are drawn; rows outside the list,
				// and on the main menu rows above 1 - levelBase, are skipped.
				if((state == 1 || state == 2) && !((state != 1 || j >= 1 - levelBase) && j >= 0 && j < menuItems[menuIndex].length))
					continue;
				if(state == 5 && (j < 0 || j > levelCount))
					continue;
				
				String drawText = new String();
				if(state == 1 || state == 2)
					drawText = menuItems[menuIndex][j];
				else if(state == 5)
					drawText = Main.strings[6] + " " + (j + 1);
				
				gr . setClip(0, baseY - itemHeight, Main.gameScreen.getWidth(), itemHeight * 3);
				// Each row shifts right by a third of its vertical distance from the selection,
				// giving a diagonal list; the selected row moves right by slideOffset while the
				// others move left, and the highlighted bubble appears only once the vertical
				// scroll has settled.
				gr . drawImage((j == selectedIndex && verticalOffset == 0 ? selectedBubble : bubble), (j == selectedIndex ? slideOffset : - slideOffset) + baseX + 48 + (verticalOffset + (j - selectedIndex) * itemHeight) / 3, baseY + itemHeight / 2 + verticalOffset + (j - selectedIndex) * itemHeight, Graphics.VCENTER | Graphics.HCENTER);
				gr . drawString(drawText, (j == selectedIndex ? slideOffset : - slideOffset) + baseX + 48 + (verticalOffset + (j - selectedIndex) * itemHeight) / 3, baseY + (itemHeight - Main.gameScreen.font.getHeight()) / 2 + verticalOffset + (j - selectedIndex) * itemHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}   else if(state == 3 || state == 4)   {
			gr . setFont(Main.gameScreen.font);
			
			int x = (Main.gameScreen.screenWidth - menuImage.getWidth()) / 2;
			int y = (Main.gameScreen.screenHeight - keysImage.getHeight() - menuImage.getHeight()) / 2;
			gr . drawImage(menuImage, x, y, Graphics.TOP | Graphics.LEFT);
			gr . setColor(0);
			gr . drawString((state == 3 ? Main.strings[3] : Main.strings[4]), Main.gameScreen.screenWidth / 2, y + 10, Graphics.TOP | Graphics.HCENTER);
			
			// At most linesPerPage lines are drawn from textScroll on, fewer at the end of the
			// text.
			int endTextLine = linesPerPage;
			if(textLines.size() - textScroll < linesPerPage)
				endTextLine = textLines.size() - textScroll;
			
			for(int i = 0; i < endTextLine; i++)   {
				// Lines are bottom-aligned: the last slot ends 10 px above the panel's bottom
				// edge.
				gr . drawString((String) textLines.elementAt(i + textScroll), x + 10, y + menuImage.getHeight() + Main.gameScreen.font.getHeight() * (i - linesPerPage) - 10, Graphics.TOP | Graphics.LEFT);
			}
			
			if(textScroll > 0)   {
				// The 14 px clip sits where the image is drawn, so only the top glyph of
				// arrowsImage shows, as the up marker.
				gr . setClip(Main.gameScreen.screenWidth / 2 - 7, y + menuImage.getHeight() - Main.gameScreen.font.getHeight() * linesPerPage - 10 - 14, 14, 14);
				gr . drawImage(arrowsImage, Main.gameScreen.screenWidth / 2 - 7, y + menuImage.getHeight() - Main.gameScreen.font.getHeight() * linesPerPage - 10 - 14, Graphics.TOP | Graphics.LEFT);
			}
			
			if(textLines.size() > linesPerPage && textScroll < textLines.size() - linesPerPage)   {
				// The image is drawn 14 px above this clip, so image rows 14 to 27, the second
				// glyph, show as the down marker.
				gr . setClip(Main.gameScreen.screenWidth / 2 - 7, y + menuImage.getHeight() - 10, 14, 14);				
				gr . drawImage(arrowsImage, Main.gameScreen.screenWidth / 2 - 7, y + menuImage.getHeight() - 24, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		if(state != 0)   {
			gr . setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			gr . setClip(0, 0, Main.gameScreen.getWidth(), Main.gameScreen.getHeight());
			gr . setColor(0xffffff);
			
			if(state != 3 && state != 4)   {
				// The right half of keysImage is shown bottom-right except on the text pages, and
				// the left half bottom-left except on the main menu, where both soft keys select.
				gr . setClip(Main.gameScreen.getWidth() - keysImage.getWidth() / 2, Main.gameScreen.getHeight() - keysImage.getHeight(), keysImage.getWidth() / 2, keysImage.getHeight());				
				gr . drawImage(keysImage, Main.gameScreen.getWidth() - keysImage.getWidth(), Main.gameScreen.getHeight() - keysImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			
			if(state != 1)   {
				gr . setClip(0, Main.gameScreen.getHeight() - keysImage.getHeight(), keysImage.getWidth() / 2, keysImage.getHeight());
				gr . drawImage(keysImage, 0, Main.gameScreen.getHeight() - keysImage.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			gr . setClip(0, 0, Main.gameScreen.getWidth(), Main.gameScreen.getHeight());
		}
	}
	
	/**
	 * Keeps each label up to its first space and appends strings[9] or strings[10] according to
	 * the matching toggle.
	 */
	private void updateToggleLabels()   {
		for(int i = 0; i < menuItems[1].length; i++)
			menuItems[1][i] = menuItems[1][i].substring(0, menuItems[1][i].indexOf(" ")) + " " + (toggles[i] ? Main.strings[9] : Main.strings[10]);
	}
	
	/**
	 * Resets selectedIndex to the page's first entry; callers wanting another selection set it
	 * after this call.
	 */
	private void updateState()  {
		selectedIndex = 0;
		
		switch(state)   {
		case 1:
			menuIndex = 0;
			selectedIndex = 1 - levelBase;
			break;
			
		case 2:
			menuIndex = 1;
			updateToggleLabels();
			break;
			
		case 3:
			// The wrap width leaves 10 px on each side of the panel, matching the x + 10 text
			// start in paint.
			loadText("/text/instr.txt", menuImage.getWidth() - 20);
			break;
			
		case 4:
			loadText("/text/about.txt", menuImage.getWidth() - 20);
			break;
		}
		
		Main.gameScreen.repaint();
	}

	private int verticalOffset = 0;
	public final void run()   {
 		try {
		    // Polls every 20 ms until the game canvas is shown, so the splash paints are visible.
		    while(Main.display.getCurrent() != Main.gameScreen)   {
				Thread.sleep(20);
			}
			
			Main.gameScreen.repaint();
			Main.gameScreen.serviceRepaints();
			Thread.sleep(2000);

			// Second splash frame: the other logo is drawn at the top for 2 s before the menu
			// slides in.
			logoImage = null;
			logoMoved = true;
			logoImage = CalraRel.createImage("/img/applogo.png", "n");	
			
			Main.gameScreen.repaint();
			Main.gameScreen.serviceRepaints();
			Thread.sleep(2000);
			
			state = 1;
			updateState();
			selectedIndex = 1 - levelBase;
			
			verticalOffset = itemHeight * 2;
			scrollDirection = 0;
		}   catch (Exception ex)   {
			CalraRel.out.println("Menu run exception");
		}
 		
		// Each iteration catches its own exceptions, so one failure does not stop the menu loop.
		while(thread == Thread.currentThread())   {
			try  {
				if(Main.gameScreen.screenState == 1)   {
					if(slideOffset != 0)   {
						// A slide-out ends after half the screen width plus half a bubble, enough
						// to move a centred bubble past the right edge; the chosen page is then
						// set up and slides in from two rows below.
						if(slideOffset >= (Main.gameScreen.getWidth() + selectedBubble.getWidth()) / 2)   {
							slideOffset = 0;
							verticalOffset = itemHeight * 2;
							scrollDirection = 0;
							
							// In state 1 either soft key selects; elsewhere pendingAction 0 goes
							// back to the main menu and 1 acts on the page. Main-menu entries: 5
							// exits, 1 starts level 0 when levelCount is 0 or else opens the level
							// list, 0 calls GameScene2.openGame, and 2 to 4 open the page with the
							// same number.
							if(pendingAction != 0 || state == 1)   {		
								switch(state)   {
								case 1:
									if(selectedIndex == 5)   {
										Main.instance.exit();
									}   else if(selectedIndex == 1)   {
										if(levelCount == 0)   {
											Main.gameScene.lives = 3;
											Main.gameScene.startLevel(0);
											Main.musicPlayer.stopMusic();
											
											MusicPlayer2.playTrack(1);
										}   else   {
											state = 5;
											updateState();
										}
									}   else if(selectedIndex == 0)   {
										Main.musicPlayer.stopMusic();
										GameScene2.openGame();
									}   else   {
										state = (selectedIndex == 2 ? 2 : selectedIndex);
										updateState();
									}
									break;
									
								case 5:
									Main.gameScene.lives = 3;
									Main.gameScene.startLevel(selectedIndex);
									Main.musicPlayer.stopMusic();
									
									MusicPlayer2.playTrack(1);
									break;
								}
							}   else if(state != 1)   {
								int prevState = state;
								state = 1;
								updateState();
								// Coming back from pages 2 to 4 reselects the entry that opened
								// them; from the level list the selection stays at the first
								// visible entry.
								if(prevState >= 2 && prevState <= 4)
									selectedIndex = prevState;
							}								
						}   else   {
							slideOffset += 14;
						}
					}   else   {
						// While idle, verticalOffset eases toward 0 by 6 px per tick.
						if(scrollDirection == 0)   {
							if(verticalOffset > 0)   {
								verticalOffset = (verticalOffset >= 6 ? verticalOffset - 6 : 0);
							}   else if(verticalOffset < 0)   {
								verticalOffset = (verticalOffset <= - 6 ? verticalOffset + 6 : 0);
							}
						}   else if(scrollDirection == 1)   {
							verticalOffset -= 6;
							
							// A step completes past half a row plus half a font height; the offset
							// then jumps by one row as the index changes, so the motion stays
							// smooth. Example: itemHeight 40, font 16, threshold -28: offsets -6
							// to -30, then -30 + 40 = 10, easing to 4 and 0.
							if(verticalOffset < (- itemHeight - Main.gameScreen.font.getHeight()) / 2)   {
								verticalOffset += itemHeight;
								selectedIndex = selectedIndex + 1;
								scrollDirection = 0;
							}
						}   else if(scrollDirection == -1)   {
							verticalOffset += 6;
							
							if(verticalOffset > (itemHeight + Main.gameScreen.font.getHeight()) / 2)   {
								verticalOffset -= itemHeight;
								selectedIndex = selectedIndex - 1;
								scrollDirection = 0;
							}
						}
					}
					
					Main.gameScreen.repaint();
					Main.gameScreen.serviceRepaints();
					
					// While a scroll key is held on a text page, the view moves one line per tick
					// within 0 to size - linesPerPage, with an extra 100 ms pause.
					if(state == 3 || state == 4)   {
						if(textScrollDirection != 0)   {
							if((textScrollDirection > 0 && textScroll < textLines.size() - linesPerPage)
								|| textScrollDirection < 0 && textScroll > 0)
								textScroll += textScrollDirection;
							Thread.sleep(100);
						}
					}
					
					Thread.sleep(40);
				}   else  {
					// Menu not active: check again once a second.
					Thread.sleep(1000);
				}
 			}   catch (Exception ex)   {
				CalraRel.out.println("Menu run exception 2");
			}
		}
	}
	
	
	/**
	 * direction comes from the two soft keys; on the toggle page key 1 flips the selected toggle
	 * and saves at once, and otherwise a slide-out starts and run acts on direction when it ends.
	 */
	private void onSoftKey(int direction)   {
		if(state == 2 && direction == 1)   {
			toggles[selectedIndex] = !toggles[selectedIndex];
			
			saveRecords();
			updateToggleLabels();
			
			Main.gameScreen.repaint();
			
			// Toggle 0 takes effect on the music immediately.
			if(selectedIndex == 0)   {
				if(toggles[selectedIndex])  {
					Main.musicPlayer.startMusic();
				}   else   {
					Main.musicPlayer.stopMusic();
				}
			}
		}   else   {
			//Slide out
			slideOffset = 1;
			pendingAction = direction;
		}
	}
	
	public final void keyPressed(int keyCode)   {
		int gameAction = -1;
		
		// Keys are ignored during the splash.
		if(state == 0)
			return;
		
		if(keyCode == -6)   {
			onSoftKey(0);
			return;
		}   else if(keyCode == -7)   {
			onSoftKey(1);
			return;
		}
		
		try  {
			gameAction = Main.gameScreen.getGameAction(keyCode);
		}   catch(Exception ex)   {
			//Fall back to the number keys
			if(keyCode == 50)   {
				gameAction = 1;
			}
			if(keyCode == 52)   {
				gameAction = 2;
			}
			if(keyCode == 54)   {
				gameAction = 5;
			}
			if(keyCode == 56)   {
				gameAction = 6;
			}
			if(keyCode == 53)   {
				gameAction = 8;
			}
		}
		
		switch(gameAction)  {
		case 1: //Up
			if(state == 1 || state == 2 || state == 5)   {
				// Up is allowed only above the first visible entry: 1 - levelBase on the main
				// menu, 0 elsewhere.
				if((state == 1 && selectedIndex > 1 - levelBase)
						|| (state != 1 && selectedIndex > 0))   {
					scrollDirection = -1;
					Main.gameScreen.repaint();
				}
			}   else if(state == 3 || state == 4)   {
				if(textScroll > 0)   {
					textScrollDirection = - 1;
				}
			}
			break;
		case 6: //Down
			if(state == 1 || state == 2 || state == 5)   {
				// Down stops at the last list item, or at levelCount on the level list.
				if((state == 1 || state == 2) 
						&& (selectedIndex + 1 < menuItems[menuIndex].length)
								|| (state == 5 && selectedIndex < levelCount))   {
					scrollDirection = 1;
					Main.gameScreen.repaint();
				}
			}   else if(state == 3 || state == 4)   {
				if(textScroll < textLines.size() - linesPerPage)   {
					textScrollDirection = + 1;
				}
			}
			break;
		case 8: //Fire
			onSoftKey(1);
			break;
		}
	}
	
	/**
	 * Ends a held text scroll started by Up or Down on a text page.
	 */
	public final void stopScroll()   {
		textScrollDirection = 0;
	}
	
	public static void staticClinitSuperClone()   {
		CalraRel.classLoaded("n");
	}
	
	public static void staticSuperCleaningRoutine()   {}
}
