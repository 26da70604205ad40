package unnamed;

import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.media.MediaException;

// Game canvas. run() holds the main game loop: player movement, scrolling,
// enemies, sub-weapons, objects and stage transitions.
class GameCanvas3 extends PieceBoard implements Runnable, CommandListener
{
	public void run()
	{
		int i, j, l;
		int jumpPower = 0;
		
		this.repaint();
		// Spins until screenBuffer is non-null. Nothing in this loop sets it, so another thread
		// must, or run() never gets past this line.
		while(this.screenBuffer == null) { }
		
		// The menu, saved state, labels and tile loading run only on the first call. Later calls
		// come from the recursive run() at the end and go straight to mainLoop().
		if(runCount == 0)
		{
			runCount++;
			
			runMenu();
			
			loadState();
			label6 = strings[languageIndex][6];
			label5 = strings[languageIndex][5];
			label4 = strings[languageIndex][4];
			label69 = strings[languageIndex][69];
			label43 = strings[languageIndex][43];
			label44 = strings[languageIndex][44];
			label45 = strings[languageIndex][45];
			label46 = strings[languageIndex][46];
			label70 = strings[languageIndex][70];
			label71 = strings[languageIndex][71];
			label72 = strings[languageIndex][72];
			// label78 is filled only for language 4. For every other language it stays null, as
			// the field initialiser sets it.
			if(languageIndex == 4) label78 = strings[languageIndex][78];
			
			drawProgress(10);
			loadResources();
			drawProgress(20);
			loadTilesA();
			drawProgress(30);
		}
		
		mainLoop();
		
		loadStage(stage);
		
		musicLevel = 0;
		// Stages above 5 start with musicLevel 8. This picks cue 5 rather than cue 4 below.
		if(stage > 5) musicLevel = 8;
		running = true;
		try { this.soundPlayer.playCue(musicLevel != 0 ? 5 : 4, true); } catch(Exception e) { }
		
		while(!quit && running)
		{
			// While paused, the loop only syncs the frame. All game logic sits inside the !paused
			// block.
			if(this.paused) syncFrame();
			
			// redrawMode 0 means a full clear of the 120x120 buffer and a tile reload. It is then
			// set to 1 so this happens once.
			if(redrawMode == 0)
			{
				screenBuffer.setColor(0x000000);
				screenBuffer.fillRectScaled(0, 0, 120, 120);
				redrawMode = 1;
				loadAllTiles();
			}
			
			// Each pending refresh reloads the base tiles, the tiles of the current sub-weapon and
			// both slots. A slot value of -1 means that slot is empty.
			if(refreshCount > 0)
			{
				refreshCount--;
				redrawMode = 1;
				loadAllTiles();
				if(subWeapon > 0) loadLevelTiles(subWeapon - 1);
				if(firstSlotTile >= 0) loadSlotTiles(0, firstSlotTile);
				if(secondSlotTile >= 0) loadSlotTiles(1, secondSlotTile);
				drawScreen();
			}
			
			if(!this.paused)
			{
				
				// convert the remaining time and hearts into score
				if(tallyTimer != 0)
				{
					tallyTimer++;
					if(tallyTimer >= 40)
					{
						if(this.delay >= 2000)
						{
							this.delay -= 2000;
							score += 1000;
						}
						else if(this.delay >= 200)
						{
							this.delay -= 200;
							score += 100;
						}
						else if(this.delay >= 20)
						{
							this.delay -= 20;
							score += 10;
						}
						else if(hearts >= 10)
						{
							hearts -= 10;
							score += 500;
						}
						else if(hearts > 0)
						{
							hearts -= 1;
							score += 50;
						}
						else
						{
							// Once nothing is left to convert, the timer restarts at -20. It keeps
							// counting up through the increment above and reaches -1 after 19
							// frames, which fires the stage-exit test below.
							tallyTimer = -20;
						}
					}
				}
				
				// back to the previous stage
				if(!hurt && exitX[stage * 2 + 1] == playerX + scrollX && exitY[stage * 2 + 1] == playerY + scrollY)
				{
					redrawMode = 3;
					stage--;
					loadStage(stage);
				}
				
				// stage exit reached
				if(!hurt && ((exitX[stage * 2] - 8 <= playerX + scrollX && exitX[stage * 2] + 8 >= playerX + scrollX && exitY[stage * 2] == playerY + scrollY)
				|| tallyTimer == -1
				|| (stage == 4 && exitX[stage * 2 - 4] == playerX + scrollX && exitY[stage * 2 - 4] == playerY + scrollY)))
				{
					// Taking stage 2's exit from stage 4 sets stage to 2. The stage++ below then
					// lands on stage 3 instead of 5.
					if(stage == 4 && exitX[stage * 2 - 4] == playerX + scrollX) stage -= 2;
					
					switch(stage)
					{
						// Leaving stage 0 plays a 20-frame scripted walk to the right, drawing
						// only the two screen strips around the player.
						case 0:
							for(i = 0; i < 20; i++)
							{
								facing = 0;
								if(++animTick >= 3)
								{
									animTick = 0;
									if(++animFrame >= 4) animFrame = 0;
								}
								
								playerX++;
								PieceBoard.drawWrappedRegion(0, 16, 80, 104, 8, 16);
								drawEntities();
								PieceBoard.drawWrappedRegion(80, 16, 32, 104, 88, 16);
								
								syncFrame();
							}
							
							animFrame = 0;
							break;
						
						case 1:
							// progress[0] only ever increases here, so revisiting an earlier exit
							// never lowers it. saveState() below runs after this update.
							if(progress[0] < 1) progress[0] = 1;
							break;
						
						case 4:
							if(progress[0] < 2) progress[0] = 2;
							break;
						
						// Leaving stage 5 refills time (8000), health (16) and hearts. It also
						// sets musicLevel 8 so the cue chosen on entering stage 6 is cue 5.
						case 5:
							this.delay = 8000;
							health = 16;
							if(controlMode == 0) hearts = 30;
							else hearts = 50;
							musicLevel = 8;
							
							if(progress[0] < 3) progress[0] = 3;
							break;
						
						case 7:
							if(progress[0] < 4) progress[0] = 4;
							break;
						
						case 9:
							if(progress[0] < 5) progress[0] = 5;
							break;
						
						// Leaving stage 11 is the ending. running goes false, the result screen is
						// drawn, and the loop waits up to 10 s or until key 5 or 16.
						case 11:
							running = false;
							
							TextResources.setSoftKey(this, 1, "");
							TextResources.setSoftKey(this, 2, "");
							
							screenBuffer.setColor(0x000000);
							screenBuffer.fillRectScaled(0, 0, 120, 120);
							screenBuffer.setColor(0xFFFFFF);
							
							Font font = screenBuffer.getFont();
							String str;
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), strings[languageIndex][8], 12);
							
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), strings[languageIndex][68], 24);
							
							// The displayed final score is 3 more than score.
							str = strings[languageIndex][9] + (3 + score);
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), str, 48);
							
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), strings[languageIndex][10], 84);
							
							PieceBoard.drawWrappedRegion(0, 0, 120, 120, 0, 0);
							
							syncFrame();
							
							long startTime = System.currentTimeMillis();
							// Busy-wait with no sleep. It ends after 10000 ms or when either key
							// flag is set by another thread.
							while(System.currentTimeMillis() - startTime < 10000
							&& !keys[5] && !keys[16]) ;
							
							soundPlayer.stopAll();
							try
							{
								soundPlayer.close();
							} catch(MediaException e) { }
							// stage -2 becomes -1 after stage++ below, so loadStage is skipped.
							// With running false the loop ends and run() restarts at stage 0.
							stage = -2;
							break;
						
						default:
							break;
					}
					
					saveState();
					
					redrawMode = 1;
					stage++;
					
					if(stage >= 0)
					{
						loadStage(stage);
						
						// Music restarts only when entering stage 6. Other stage changes keep
						// whatever cue is playing.
						if(stage == 6)
						try { this.soundPlayer.playCue(musicLevel != 0 ? 5 : 4, true); } catch(Exception e) { }
					}
				}
				
				int dx = 0;
				int dy = 0;
				
				// cooldowns count down once per unpaused frame and stop at 0.
				for(i = 0; i < 10; i++)
				{
					if(cooldowns[i] > 0) cooldowns[i]--;
				}
				
				// stairs
				if(!hurt && (keys[2] || keys[12]) && !falling && !jumping && stairState == 0)
				{
					landTimer = 0;
					
					for(i = 0; i < this.layerCounts[4]; i++)
					{
						if(playerY + scrollY == stairBottomY[i] && playerX + scrollX >= stairBottomX[i] - 8 && playerX + scrollX <= stairBottomX[i] + 8)
						{
							// stairState: 1 = up-right, 2 = down-right, 3 = up-left, 4 =
							// down-left. Each step moves 2 px on both axes.
							if(stairBottomX[i] < stairTopX[i])
							{
								stairState = 1;
								dx = 2;
								dy = -2;
							}
							else if(stairBottomX[i] > stairTopX[i])
							{
								stairState = 3;
								dx = -2;
								dy = -2;
							}
							stairIndex = i;
							playerX = stairBottomX[i] - scrollX;
						}
					}
				}
				else if(!hurt && (keys[8] || keys[13]) && !falling && !jumping && stairState == 0)
				{
					for(i = 0; i < this.layerCounts[4]; i++)
					{
						if(playerY + scrollY == stairTopY[i] && playerX + scrollX >= stairTopX[i] - 8 && playerX + scrollX <= stairTopX[i] + 8)
						{
							if(stairBottomX[i] < stairTopX[i])
							{
								stairState = 4;
								dx = -2;
								dy = 2;
							}
							else if(stairBottomX[i] > stairTopX[i])
							{
								stairState = 2;
								dx = 2;
								dy = 2;
							}
							stairIndex = i;
							playerX = stairTopX[i] - scrollX;
						}
					}
				}
				else if((!hurt && (((keys[2] || keys[12]) || ((keys[6] || keys[15]) && !keys[8] && !keys[13])))
					&& (stairState == 1 || stairState == 4))
				|| ((playerY + scrollY) % 8 != 0 && stairState == 1))
				{
					dx = 2;
					dy = -2;
					stairState = 1;
					facing = 0;
				}
				else if(!hurt && (((keys[8] || keys[13]) || ((keys[6] || keys[15]) && !keys[2] && !keys[12])))
					&& (stairState == 2 || stairState == 3)
				|| ((playerY + scrollY) % 8 != 0 && stairState == 2))
				{
					dx = 2;
					dy = 2;
					stairState = 2;
					facing = 0;
				}
				else if(!hurt && (((keys[2] || keys[12]) || ((keys[4] || keys[14]) && !keys[8] && !keys[13])))
					&& (stairState == 2 || stairState == 3)
				|| ((playerY + scrollY) % 8 != 0 && stairState == 3))
				{
					dx = -2;
					dy = -2;
					stairState = 3;
					facing = 1;
				}
				else if(!hurt && (((keys[8] || keys[13]) || ((keys[4] || keys[14]) && !keys[2] && !keys[12])))
					&& (stairState == 1 || stairState == 4)
				|| ((playerY + scrollY) % 8 != 0 && stairState == 4))
				{
					dx = -2;
					dy = 2;
					stairState = 4;
					facing = 1;
				}
				
				// The player hit point sits 14 px above the feet when standing, 18 px when jumping
				// and 10 px when crouching or just landed.
				hitX = playerX + scrollX;
				if(!crouching && landTimer <= 0)
				{
					if(jumping) hitY = playerY + scrollY - 18;
					else hitY = playerY + scrollY - 14;
				}
				else
				{
					hitY = playerY + scrollY - 10;
				}
				
				// whip hit box
				if(attacking && !throwing)
				{
					if(facing == 0)
					{
						whipLeft = playerX + scrollX + 4;
						whipRight = playerX + scrollX + 32;
						whipTop = playerY + scrollY - 22;
						whipBottom = playerY + scrollY - 16;
						if(whipLevel == 2) whipRight += 8;
					}
					else
					{
						whipLeft = playerX + scrollX - 32;
						whipRight = playerX + scrollX - 4;
						whipTop = playerY + scrollY - 22;
						whipBottom = playerY + scrollY - 16;
						if(whipLevel == 2) whipLeft -= 8;
					}
					if(crouching)
					{
						whipTop += 8;
						whipBottom += 8;
					}
					
					// During the first two attack frames the whip hits nothing, except in
					// armorMode, where it covers a short box around the player instead. whipLeft =
					// whipRight = 0 marks no hit box.
					if(animFrame < 2)
					{
						if(armorMode != 0)
						{
							if(facing == 0)
							{
								whipLeft = playerX + scrollX - 24;
								whipRight = playerX + scrollX + 8;
							}
							else
							{
								whipLeft = playerX + scrollX - 8;
								whipRight = playerX + scrollX + 24;
							}
						}
						else
						{
							whipLeft = 0;
							whipRight = 0;
						}
					}
				}
				else
				{
					whipLeft = 0;
					whipRight = 0;
				}
				
				// A flash lasts 3 frames from pickup and forces a redraw each frame. While it
				// runs, every enemy the hit check reaches is killed (see below).
				if(flashTimer != 0)
				{
					flashTimer--;
					redrawMode = 1;
				}
				
				// In stage 10, touching object type 18 or 19 (a 48 px wide, 12 px tall band) sets
				// health to 0 at once.
				if(stage == 10)
				{
					for(i = 0; i < 60; i++)
					{
						if(objectType[i] == 18 || objectType[i] == 19)
						{
							int bodyX = this.objectX[i] - 20 - 4, bodyY = this.objectY[i];
							int ri = this.objectX[i] + 20 + 4, rj = this.objectY[i] + 12;
							
							if(hitX >= bodyX && ri >= hitX
							&& hitY >= bodyY && rj >= hitY
							&& health > 0)
							{
								hurtTimer = 4;
								hurt = true;
								health = 0;
							}
						}
					}
				}
				
				if(landTimer > 0) landTimer--;
				
				// cycle the sub-weapon
				if((keys[0] || keys[18]) && controlMode != 0)
				{
					keys[0] = false;
					keys[18] = false;
					
					if(subWeapon == 5) pendingWeapon = 2;
					else pendingWeapon = subWeapon + 1;
				}
				
				// A new weapon is applied only when no shot is in flight, because loading its
				// tiles replaces those used by the live shots.
				if(pendingWeapon != 0 && activeShots == 0)
				{
					loadLevelTiles(pendingWeapon - 1);
					subWeapon = pendingWeapon;
					pendingWeapon = 0;
				}
				
				if(jumping && (keys[6] || keys[15]) && !hurt && !attacking && tallyTimer == 0) facing = 0;
				if(jumping && (keys[4] || keys[14]) && !hurt && !attacking && tallyTimer == 0) facing = 1;
				// Walking moves 3 px per frame and advances the 4-frame walk cycle every second
				// frame. Jumping, attacking, stairs and the tally all block it.
				if((keys[6] || keys[15]) && !jumping && !hurt && !attacking && stairState == 0 && tallyTimer == 0)
				{
					facing = 0;
					if(!jumping && !attacking)
					{
						if(++animTick >= 2)
						{
							animTick = 0;
							if(++animFrame >= 4) animFrame = 0;
						}
						dx = +3;
					}
				}
				else if((keys[4] || keys[14]) && !jumping && !hurt && !attacking && stairState == 0 && tallyTimer == 0)
				{
					facing = 1;
					if(!jumping && !attacking)
					{
						if(++animTick >= 2)
						{
							animTick = 0;
							if(++animFrame >= 4) animFrame = 0;
						}
						dx = -3;
					}
				}
				// Crouching zeroes horizontal movement. Diagonal down keys 7 and 9 also set the
				// facing.
				if((keys[7] || keys[8] || keys[9] || keys[13]) && !jumping && !hurt && stairState == 0 && tallyTimer == 0)
				{
					crouching = true;
					dx = 0;
					
					if(keys[7]) facing = 1;
					if(keys[9]) facing = 0;
				}
				else
				{
					crouching = false;
				}
				
				if(hurt)
				{
					// hurtTimer 0 is the knockback arc: 2 px per frame away from the facing, using
					// the same gravity as a jump. Landing bumps hurtTimer to 1 (see platform
					// landing), which starts the recovery count.
					if(hurtTimer == 0)
					{
						if(facing == 0) dx = -2;
						else dx = +2;
						
						dy -= jumpPower / 100;
						jumpPower -= 100;
						if(jumpPower < -800) jumpPower = -800;
					}
					else
					{
						hurtTimer++;
						// When health is left, recovery finishes after a few frames and gives 40
						// frames of invincibility. With no health, hurtTimer 5 starts the death
						// effect and 65 restarts the level.
						if(hurtTimer > 4 && health > 0)
						{
							hurt = false;
							invincibleTimer = 40;
						}
						else if(hurtTimer == 5)
						{
							invincibleTimer = 0;
							loadTilesC();
							
							try { soundPlayer.playCue(3); }
							catch(Exception e) { }
						}
						else if(hurtTimer >= 65)
						{
							startOrEndLevel();
							continue;
						}
					}
				}
				
				// A jump starts with jumpPower 700, giving dy of -7, -6, ... per frame. Height is
				// 7+6+...+1 = 28 px.
				if((keys[1] || keys[2] || keys[3] || keys[12]) && !falling && !jumping && !attacking && !crouching
				&& !hurt && stairState == 0 && tallyTimer == 0)
				{
					landTimer = 0;
					jumping = true;
					jumpPower = +700;
					jumpDx = dx;
					if(keys[1])
					{
						jumpDx = -3;
						facing = 1;
					}
					if(keys[3])
					{
						jumpDx = +3;
						facing = 0;
					}
				}
				
				if(jumping || falling)
				{
					if(!attacking) animFrame = 0;
					// Air movement keeps the horizontal direction fixed at take-off. A fall off a
					// ledge moves at 3/2 = 1 px per frame.
					if(jumpDx > 0) dx = +3;
					else if(jumpDx < 0) dx = -3;
					else dx = 0;
					if(falling) dx /= 2;
					dy -= jumpPower / 100;
					
					jumpPower -= 100;
					// Falling speed is capped at 8 px per frame.
					if(jumpPower < -800) jumpPower = -800;
				}
				
				if(tallyTimer == 0)
				{
					
					// delay is the stage time, one unit per frame. It is frozen during the tally
					// so the tally can convert it.
					if(this.delay > 0) this.delay--;
					// Falling below screen Y 152 or running out of time kills the player. After 60
					// frames the level restarts.
					if(playerY > 152 || this.delay <= 0)
					{
						dx = 0;
						if(deathTimer == 0)
						{
							hurt = true;
							hurtTimer = 5;
							health = 0;
							loadTilesC();
							
							try { soundPlayer.playCue(3); }
							catch(Exception e) { }
						}
						
						if(++deathTimer == 60)
						{
							startOrEndLevel();
							continue;
						}
					}
				}
				
				if(attacking)
				{
					// A whip or throw attack lasts 5 frames.
					if(++animFrame >= 5)
					{
						attacking = false;
						animFrame = 0;
					}
				}
				
				// sub-weapon attack
				if((
				(
					(keys[17] || (keys[18] && keys[5]) || (keys[16] && keys[5]))
					&& controlMode == 0
				)
				|| ((keys[17] || keys[16])
				&& controlMode != 0))
				&& !attacking && !hurt && tallyTimer == 0)
				{
					keys[17] = false;
					keys[18] = false;
					if(controlMode != 0) keys[16] = false;
					
					// Sub-weapon 1 costs 5 hearts and freezes enemies and spawners for 100 frames.
					// Throwing weapons cost 1 heart and are limited to maxShots at once.
					if(subWeapon == 1 && hearts >= 5 && pendingWeapon == 0)
					{
						hearts -= 5;
						freezeTimer = 100;
					}
					else if(subWeapon > 1 && hearts > 0 && pendingWeapon == 0 && maxShots > activeShots)
					{
						hearts--;
						throwing = true;
						attacking = true;
						animTick = 0;
						animFrame = 0;
						// activeShots is counted up now, so the slot is reserved before the shot
						// appears 3 frames later. Being hit during that delay gives the slot back.
						activeShots++;
						throwDelay = 3;
					}
				}
				
				if(throwDelay > 0)
				{
					--throwDelay;
					if(throwDelay == 0)
					{
						// The first free slot among the three takes the shot.
						for(i = 0; i < 3; i++)
						{
							if(shotType[i] == 0)
							{
								shotType[i] = subWeapon;
								shotDir[i] = facing;
								shotTimer[i] = 0;
								shotY[i] = playerY + scrollY - 18;
								
								if(facing == 0) shotX[i] = playerX + scrollX + 8;
								else shotX[i] = playerX + scrollX - 8;
								
								if(crouching) shotY[i] += 8;
								
								// shotVel is the upward speed ×100 for the arcing weapons, or the
								// outward speed ×100 for weapon 5.
								switch(subWeapon)
								{
									case 3:
										shotVel[i] = 800;
										break;
									
									case 4:
										shotVel[i] = 500;
										break;
									
									case 5:
										shotVel[i] = 1000;
										break;
								}
								break;
							}
						}
					}
				}
				
				// whip attack
				if((keys[16] || keys[18]) && !attacking && !hurt && controlMode == 0 && tallyTimer == 0)
				{
					keys[16] = false;
					keys[18] = false;
					
					try
					{
						// Starting a whip attack cancels the soundActive flag.
						if(soundActive)
						{
							soundActive = false;
						}
					} catch(Exception e) { }
					
					throwing = false;
					attacking = true;
					animTick = 0;
					animFrame = 0;
				}
				
				// move sub-weapon shots
				for(i = 0; i < 3; i++)
				{
					if(shotType[i] != 0)
					{
						switch(shotType[i])
						{
							// Weapon 2 flies straight at 6 px per frame and is freed 8 px beyond
							// either screen edge.
							case 2:
								if(shotDir[i] == 0)
								{
									shotX[i] += 6;
									if(shotX[i] - scrollX > 128)
									{
										shotType[i] = 0;
										activeShots--;
									}
								}
								else
								{
									shotX[i] -= 6;
									if(shotX[i] - scrollX < -8)
									{
										shotType[i] = 0;
										activeShots--;
									}
								}
								break;
							
							// Weapon 3 arcs: it starts rising 8 px and loses 1 px per frame, and
							// is freed when off the side or more than 128 px down the screen.
							case 3:
								if(shotDir[i] == 0)
								{
									shotX[i] += 3;
									shotY[i] -= shotVel[i] / 100;
									shotVel[i] -= 100;
									if(shotX[i] - scrollX > 128
									|| shotY[i] - scrollY > 128)
									{
										shotType[i] = 0;
										activeShots--;
									}
								}
								else
								{
									shotX[i] -= 3;
									shotY[i] -= shotVel[i] / 100;
									shotVel[i] -= 100;
									if(shotX[i] - scrollX < -8
									|| shotY[i] - scrollY > 128)
									{
										shotType[i] = 0;
										activeShots--;
									}
								}
								
								shotTimer[i]++;
								break;
							
							case 4:
								if(shotTimer[i] == 0)
								{
									if(shotDir[i] == 0)
									{
										shotX[i] += 3;
										shotY[i] -= shotVel[i] / 100;
										shotVel[i] -= 100;
										if(shotX[i] - scrollX > 128
										|| shotY[i] - scrollY > 128)
										{
											shotType[i] = 0;
											activeShots--;
										}
									}
									else
									{
										shotX[i] -= 3;
										shotY[i] -= shotVel[i] / 100;
										shotVel[i] -= 100;
										if(shotX[i] - scrollX < -8
										|| shotY[i] - scrollY > 128)
										{
											shotType[i] = 0;
											activeShots--;
										}
									}
									
									// Weapon 4 only sticks once falling at 5 px or more per frame.
									// It must cross a platform in this step to be snapped onto it
									// and burn for 10 frames.
									if(shotVel[i] <= -500)
									for(j = 0; j < this.layerCounts[2]; j++)
									{
										if(shotX[i] >= platformLeft[j]
										&& shotX[i] <= platformRight[j]
										&& shotY[i] + shotVel[i] / 100 <= platformY[j]
										&& shotY[i] >= platformY[j])
										{
											shotY[i] = platformY[j];
											
											shotTimer[i] = 1;
											break;
										}
									}
								}
								else
								{
									if(++shotTimer[i] == 11)
									{
										shotType[i] = 0;
										activeShots--;
									}
								}
								break;
							
							case 5:
								// Weapon 5 flies out, slows by 0.5 px per frame and returns. Speed
								// is capped at 4 px per frame each way: it starts at 1000 (4 px
								// out), reaches 0 after 20 frames, and is coming back at 4 px from
								// -400 onward.
								if(shotDir[i] == 0)
								{
									if(shotVel[i] > 400)
									{
										shotX[i] += 4;
									}
									else if(shotVel[i] < -400)
									{
										shotX[i] -= 4;
									}
									else
									{
										shotX[i] += shotVel[i] / 100;
									}
								}
								else
								{
									if(shotVel[i] > 400)
									{
										shotX[i] -= 4;
									}
									else if(shotVel[i] < -400)
									{
										shotX[i] += 4;
									}
									else
									{
										shotX[i] -= shotVel[i] / 100;
									}
								}
								shotVel[i] -= 50;
								
								if(shotX[i] - scrollX >= 168
								|| shotX[i] - scrollX <= -48)
								{
									shotType[i] = 0;
									activeShots--;
								}
								
								// the returning shot is caught by the player
								shotTimer[i]++;
								// The player can catch weapon 5 only after 20 frames, so it is not
								// caught on the throw itself.
								if(shotTimer[i] >= 20)
								{
									int bodyX, bodyY, bodyW, bodyH;
									bodyX = shotX[i] - 10;
									bodyY = shotY[i] - 14;
									bodyW = 20;
									bodyH = 28;
									
									if(hitX >= bodyX && bodyX + bodyW >= hitX
									&& hitY >= bodyY && bodyY + bodyH >= hitY)
									{
										shotType[i] = 0;
										activeShots--;
									}
								}
								break;
						}
					}
				}
				
				if(dx > 0)
				{
					moveDir = 0;
					
					// Walls that block rightward movement stop the player on the wall X. Walls are
					// ignored on stairs.
					for(i = 0; i < this.layerCounts[3] ; i++)
					{
						if(wallBlocksRight[i] && stairState == 0 && playerY + scrollY >= wallTop[i]
						&& playerY + scrollY <= this.wallBottom[i]
						&& playerX + scrollX <= wallX[i]
						&& playerX + scrollX + dx >= wallX[i])
						{
							playerX = wallX[i] - scrollX;
							break;
						}
					}
					// i reaching the count means no wall blocked, so the full step applies.
					if(i == this.layerCounts[3]) playerX += dx;
					
					// While moving right, the player is kept at screen X 40. The view scrolls at
					// twice the step until it catches up, so scrollX grows by the overshoot at
					// most.
					if(playerX > 40)
					{
						if(playerX - dx * 2 < 40)
						{
							scrollX += playerX - 40;
							playerX = 40;
						}
						else
						{
							playerX -= dx * 2;
							scrollX += dx * 2;
						}
					}
					
					// During the stage 11 boss the view is locked at scrollX 88 and the player at
					// screen X 112 or less. Otherwise scrolling stops at the map edge, (mapWidth -
					// 15) * 8, since the screen is 15 tiles (120 px) wide.
					if(bossState[10] != 0 && stage == 11)
					{
						if(scrollX > 88)
						{
							playerX += scrollX - 88;
							scrollX = 88;
						}
						if(playerX > 112)
						{
							playerX = 112;
						}
					}
					else if(scrollX > (this.mapWidth - 15) * 8)
					{
						playerX += scrollX - (this.mapWidth - 15) * 8;
						scrollX = (this.mapWidth - 15) * 8;
					}
				}
				else if(dx < 0)
				{
					
					moveDir = 1;
					
					for(i = 0; i < this.layerCounts[3]; i++)
					{
						if(!wallBlocksRight[i] && stairState == 0 && playerY + scrollY >= wallTop[i]
						&& playerY + scrollY <= this.wallBottom[i]
						&& playerX + scrollX >= wallX[i]
						&& playerX + scrollX + dx <= wallX[i])
						{
							playerX = wallX[i] - scrollX;
							break;
						}
					}
					if(i == this.layerCounts[3]) playerX += dx;
					
					// Moving left mirrors this with screen X 80. The stage 5 boss locks the view
					// at 360 and the player at screen X 8 or more.
					if(playerX < 80)
					{
						if(playerX - dx * 2 > 80)
						{
							scrollX += playerX - 80;
							playerX = 80;
						}
						else
						{
							playerX -= dx * 2;
							scrollX += dx * 2;
						}
					}
					
					if(bossState[10] != 0 && stage == 5)
					{
						if(scrollX < 360)
						{
							playerX += scrollX - 360;
							scrollX = 360;
						}
						if(playerX < 8)
						{
							playerX = 8;
						}
					}
					else if(scrollX < 0)
					{
						playerX += scrollX;
						scrollX = 0;
					}
				}
				
				landed = false;
				
				// Landing is checked only when moving down and not on stairs. The player lands if
				// the feet cross a platform's Y this frame. While jumping, a crossing up to 8 px
				// above the feet also counts.
				if(dy > 0 && stairState == 0)
				{
					for(i = 0; i < this.layerCounts[2]; i++)
					{
						if((playerX + scrollX >= platformLeft[i]
						&& playerX + scrollX <= platformRight[i]
						&& playerY + scrollY <= platformY[i]
						&& playerY + scrollY + dy >= platformY[i])
						|| (jumping
						&& playerX + scrollX >= platformLeft[i]
						&& playerX + scrollX <= platformRight[i]
						&& playerY - 8 + scrollY <= platformY[i]
						&& playerY - 8 + scrollY + dy >= platformY[i]))
						{
							
							landed = true;
							playerY = platformY[i] - scrollY;
							// Landing from knockback advances hurtTimer, which starts recovery.
							// Landing from a fall adds a 4-frame landing crouch.
							if(jumping) jumping = false;
							else if(hurt)
							{
								hurtTimer++;
							}
							else if(falling)
							{
								landTimer = 4;
								falling = false;
							}
							break;
						}
					}
					if(i == this.layerCounts[2]) playerY += dy;
				}
				else playerY += dy;
				
				// moving platforms
				if(stage == 7 || stage == 9)
				for(i = 0; i < 60; i++)
				{
					if(objectType[i] == 17
					&& ((playerX + scrollX >= this.objectX[i] - 16
					&& playerX + scrollX <= this.objectX[i] + 16
					&& playerY + scrollY <= this.objectY[i] - 8
					&& playerY + scrollY + dy >= this.objectY[i] - 8)
					|| (jumping && playerX + scrollX >= this.objectX[i] - 16
					&& playerX + scrollX <= this.objectX[i] + 16
					&& playerY - 8 + scrollY <= this.objectY[i] - 8
					&& playerY - 8 + scrollY + dy >= this.objectY[i] - 8)))
					{
						landed = true;
						playerY = this.objectY[i] - 8 - scrollY;
						if(jumping) jumping = false;
						else if(hurt)
						{
							hurtTimer++;
						}
						else if(falling)
						{
							falling = false;
						}
						
						if(objectTimer[i] < 32) playerX++;
						else playerX--;
						
						dx = 0;
					}
				}
				
				// start falling when there is no platform below
				if(!landed && !falling && !jumping && !hurt && stairState == 0)
				{
					for(i = 0; i < this.layerCounts[2]; i++)
					{
						if((playerX + scrollX >= platformLeft[i]
						&& playerX + scrollX <= platformRight[i]
						&& playerY + scrollY <= platformY[i]
						&& playerY + scrollY + dy >= platformY[i]))
						{
							break;
						}
					}
					if(i == this.layerCounts[2])
					{
						jumpDx = dx;
						falling = true;
						jumpPower = 0;
					}
				}
				
				// Stair movement ends exactly at the stored top or bottom Y.
				if(
				   ((stairState == 1 || stairState == 3) && stairTopY[stairIndex] == playerY + scrollY)
				|| ((stairState == 2 || stairState == 4) && stairBottomY[stairIndex] == playerY + scrollY))
				{
					stairState = 0;
				}
				
				// check enemies
				
				if(invincibleTimer > 0) invincibleTimer--;
				if(freezeTimer > 0) freezeTimer--;
				
				for(i = 0; i < 10; i++)
				{
					// Bit 0x80 marks a live enemy. With bit 0x10 clear the enemy is under gravity
					// and falls until it crosses a platform.
					if((this.enemyFlags[i] & 0x80) == 0x80)
					{
						if((this.enemyFlags[i] & 0x90) == 0x80)
						{
							for(j = 0; j < this.layerCounts[2]; j++)
							{
								if(enemyVelY[i] <= 0
								&& enemyX[i] >= platformLeft[j]
								&& enemyX[i] <= platformRight[j]
								&& enemyY[i] <= platformY[j]
								&& enemyY[i] - enemyVelY[i] / 100 >= platformY[j])
								{
									// Type 2 ignores platforms while above Y 80.
									if(this.enemyType[i] == 2 && enemyY[i] < 80)
									{
										j = this.layerCounts[2];
									}
									break;
								}
							}
							
							if(j < this.layerCounts[2])
							{
								enemyY[i] = platformY[j];
								enemyVelY[i] = 0;
								
								// When types 2 and 6 touch ground, and type 3 while airborne, they
								// are replaced by new items via addItem.
								if(enemyType[i] == 2)
								{
									addItem(232, 3, enemyX[i], enemyY[i]);
									this.enemyFlags[i] = 0;
									updateItems();
								}
								else if(enemyType[i] == 6)
								{
									addItem(232, 7, enemyX[i], enemyY[i]);
									this.enemyFlags[i] = 0;
									updateItems();
								}
							}
							else
							{
								enemyY[i] -= enemyVelY[i] / 100;
								enemyVelY[i] -= 100;
								
								if(this.enemyType[i] == 3)
								{
									l = addItem(232, 2, enemyX[i], enemyY[i]);
									this.enemyDir[l] = this.enemyDir[i];
									this.enemyFlags[i] = 0;
									updateItems();
								}
							}
							
							// An enemy falling 80 px past the map bottom is removed. Only the
							// listed types were counted in enemyCount, so only they decrement it.
							if(enemyY[i] > mapHeight * 8 + 80)
							{
								this.enemyFlags[i] = 0;
								
								switch(this.enemyType[i])
								{
									case 0:
									case 1:
									case 4:
									case 6:
									case 7:
									case 8:
									case 9:
									case 14:
									case 20:
										this.enemyCount--;
										break;
								}
							}
						}
						
						if(!hurt)
						{
							// After a hit an enemy cannot be hit again for 5 frames, or 10 for the
							// boss.
							if(enemyHitDelay[i] > 0)
							{
								enemyHitDelay[i]--;
							}
							else if((this.enemyFlags[i] & 0x83) == 0x80)
							{
								// Enemies with bit 0x10 clear are tested 16 px higher, centred on
								// the body rather than the feet.
								if((this.enemyFlags[i] & 0x10) == 0) l = 16;
								else l = 0;
								if(hitTestRegion(enemyX[i] - 12, enemyY[i] - 12 - l,
									enemyX[i] + 12, enemyY[i] + 12 - l)
								|| flashTimer != 0)
								{
									
									enemyHitDelay[i] = 5;
									// A flash kills outright. With no whip upgrade and no
									// sub-weapon a hit does 1 damage; otherwise it does 2.
									if(flashTimer != 0) enemyHealth[i] = 0;
									else if(this.whipLevel == 0 && this.subWeapon == 0) enemyHealth[i]--;
									else enemyHealth[i] -= 2;
									
									if(enemyHealth[i] <= 0)
									{
										if(enemyType[i] == 11 || enemyType[i] == 12)
										{
											// Boss types 11 and 12 take 2 off bossHealth per hit.
											// At 0, once the fight has started, all non-boss
											// enemies are cleared and 3000 is scored.
											if(bossState[8] % 4 != 3) bossState[8]++;
											bossState[9] = 0;
											enemyHitDelay[i] = 10;
											bossHealth -= 2;
											if(bossHealth <= 0 && bossState[10] != 0)
											{
												bossState[0] = 0;
												bossState[1] = 0;
												score += 3000;
												
												for(j = 0; j < 10; j++)
												{
													if(enemyType[j] != 12 && enemyType[j] != 11)
													{
														this.enemyFlags[j] = 0;
													}
												}
											}
										}
										else
										{
											enemyMark[i] = 0;
											switch(enemyType[i])
											{
												
												case 2:
												case 3:
												case 15:
													score += 200;
													this.enemyFlags[i] = 0;
													addBullet(250, -3, enemyX[i], enemyY[i] - 8);
													break;
												
												case 13:
												case 21:
													this.enemyFlags[i] = 0;
													break;
												
												// Each case must match the type lists used when
												// enemies leave the screen, so enemyCount stays in
												// step.
												case 0:
												case 1:
													score += 100;
													this.enemyFlags[i] = 0;
													this.enemyCount--;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
												
												case 4:
												case 5:
													score += 200;
													this.enemyFlags[i] = 0;
													this.enemyCount--;
													addBullet(250, -3, enemyX[i], enemyY[i]);
													break;
												
												case 9:
												case 14:
													score += 300;
													this.enemyFlags[i] = 0;
													this.enemyCount--;
													addBullet(250, -3, enemyX[i], enemyY[i]);
													break;
												
												case 16:
													score += 400;
													this.enemyFlags[i] = 0;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
												
												case 20:
													this.enemyFlags[i] = 0;
													this.enemyCount--;
													addBullet(250, -3, enemyX[i], enemyY[i] - 4);
													break;
												
												case 6:
												case 7:
												case 8:
													score += 300;
													this.enemyFlags[i] = 0;
													this.enemyCount--;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
												
												case 10:
													score += 400;
													this.enemyFlags[i] = 0;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
											}
										}
									}
								}
							}
						}
						
						
						// Types -1 and -2 spawn something when enemyMark is 0 or more, then remove
						// themselves.
						if(enemyMark[i] >= 0)
						{
							switch(enemyType[i])
							{
								
								case -2:
								case -1:
									addBullet(250, -3, enemyX[i], enemyY[i] - 16);
									this.enemyFlags[i] = 0;
									if(enemyType[i] == -2) addBulletToGroup(enemyX[i], enemyY[i], 1);
									else maybeSpawnEnemy(enemyX[i], enemyY[i], 0);
									break;
							}
						}
						
						// enemy touches the player
						if(!hurt && invincibleTimer == 0 && enemyType[i] >= 0 && (this.enemyFlags[i] & 3) != 3)
						{
							int bodyX, bodyY, bodyW, bodyH;
							bodyX = enemyX[i] - 12;
							bodyY = enemyY[i] - 16;
							bodyW = 24;
							bodyH = 32;
							
							// The boss body box is 40x48 until bossState[11] is set.
							if((enemyType[i] == 11 || enemyType[i] == 12) && bossState[11] == 0)
							{
								bodyX = enemyX[i] - 20;
								bodyY = enemyY[i] - 24;
								bodyW = 40;
								bodyH = 48;
							}
							
							if(hitX >= bodyX && bodyX + bodyW >= hitX
							&& hitY >= bodyY && bodyY + bodyH >= hitY)
							{
								jumping = false;
								attacking = false;
								throwing = false;
								// Being hit during throwDelay cancels the pending throw and gives
								// back its shot slot.
								if(throwDelay > 0)
								{
									throwDelay = 0;
									activeShots--;
								}
								crouching = false;
								animFrame = 0;
								
								// Touching the defeated boss once bossState[11] is set ends the
								// stage through the tally.
								if((enemyType[i] == 11 || enemyType[i] == 12) && bossHealth <= 0)
								{
									if(bossState[11] != 0)
									{
										this.enemyFlags[i] = 0;
										try { this.soundPlayer.playCue(2); }
										catch(Exception e) { }
										tallyTimer = 1;
									}
								}
								else
								{
									// Without armorMode a hit always knocks back. With it, the
									// player only flinches and gets 40 invincible frames, unless
									// health is 2 or less. Each hit costs 2 health.
									if(armorMode == 0)
									{
										hurt = true;
										hurtTimer = 0;
										jumpPower = 500;
										stairState = 0;
										falling = false;
									}
									else
									{
										hurtTimer = 4;
										invincibleTimer = 40;
										if(health <= 2)
										{
											hurt = true;
											hurtTimer = 0;
											jumpPower = 0;
										}
									}
									
									health -= 2;
								}
							}
						}
						
						// l is the horizontal step of this enemy for the frame. 0 means no step,
						// so no off-screen check.
						l = 0;
						
						if(freezeTimer == 0)
						{
							// Nothing below runs while the freeze is active.
							switch(enemyType[i])
							{
								case 8:
									if(++enemyTimer[i] > 20)
									{
										addItem(232, 7, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
									}
									break;
								
								// When type 7's timer has not run out, it falls through to move
								// like types 0 and 1.
								case 7:
									if(++enemyTimer[i] > 60)
									{
										addItem(232, 8, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
										break;
									}
								case 0:
								case 1:
									l = 1;
									break;
								
								case 2:
								case 3:
									l = 3;
									break;
								
								case 5:
									if(enemyX[i] - 64 <= playerX + scrollX
									&& enemyX[i] + 64 >= playerX + scrollX
									&& enemyY[i] - 40 <= playerY + scrollY
									&& enemyY[i] + 40 >= playerY + scrollY)
									{
										addItem(248, 4, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
										this.enemyCount++;
									}
									break;
								
								// Type 4 bobs 1 px over a 40-frame cycle and type 9 2 px over an
								// 80-frame cycle. Both timers fit in the byte array.
								case 4:
									l = 1;
									if(enemyTimer[i] >= 10 && enemyTimer[i] < 30)
									{
										enemyY[i]++;
									}
									else
									{
										enemyY[i]--;
									}
									if(++enemyTimer[i] >= 40) enemyTimer[i] = 0;
									break;
								
								case 9:
									l = 2;
									if(enemyTimer[i] >= 20 && enemyTimer[i] < 60)
									{
										enemyY[i] += 2;
									}
									else
									{
										enemyY[i] -= 2;
									}
									if(++enemyTimer[i] >= 80) enemyTimer[i] = 0;
									break;
								
								case 15:
									if(enemyX[i] - 64 <= playerX + scrollX
									&& enemyX[i] + 64 >= playerX + scrollX)
									{
										addItem(232, 3, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
									}
									break;
								
								// Types 10 and 20 walk 1 px per frame, turn at the exact platform
								// ends, and face the player when both stand on the same platform.
								case 10:
								case 20:
									if(enemyDir[i] == 0) enemyX[i]++;
									else enemyX[i]--;
									
									// turn at platform edges and toward the player
									for(j = 0; j < this.layerCounts[2]; j++)
									{
										if(enemyY[i] == platformY[j])
										{
											if(enemyX[i] == platformLeft[j])
											{
												enemyDir[i] = 0;
											}
											else if(enemyX[i] == platformRight[j])
											{
												enemyDir[i] = 1;
											}
											
											if(enemyX[i] >= platformLeft[j]
											&& enemyX[i] <= platformRight[j]
											&& playerX + scrollX >= platformLeft[j]
											&& playerX + scrollX <= platformRight[j]
											&& playerY + scrollY == platformY[j])
											{
												if(playerX + scrollX > enemyX[i]) enemyDir[i] = 0;
												else enemyDir[i] = 1;
											}
										}
									}
									break;
								
								case 13:
								case 21:
									l = 2;
									break;
								
								case 14:
									l = 1;
									if(playerY + scrollY - 12 > enemyY[i]) enemyY[i]++;
									else if(playerY + scrollY - 12 < enemyY[i]) enemyY[i]--;
									break;
								
								case 11:
									// The boss fight starts when the player comes within 8 px of
									// type 11: bossHealth 16 and the boss music.
									if(bossState[10] == 0
									&& enemyX[i] - 8 <= playerX + scrollX
									&& enemyX[i] + 8 >= playerX + scrollX)
									{
										bossHealth = 16;
										bossState[10] = 1;
										try { this.soundPlayer.playCue(1, true); }
										catch(Exception e) { }
									}
									break;
								
								// Type 16 fires at timer 0 and 10 of each 64-frame cycle toward
								// the player, from 12 px to that side.
								case 16:
									if(enemyTimer[i] == 0 || enemyTimer[i] == 10)
									{
										if(playerX + scrollX > enemyX[i])
										{
											l = addItem(248, 21, enemyX[i] + 12, enemyY[i] - 22);
											this.enemyDir[l] = 0;
											this.enemyDir[i] = 0;
										}
										else
										{
											l = addItem(248, 21, enemyX[i] - 12, enemyY[i] - 22);
											this.enemyDir[l] = 1;
											this.enemyDir[i] = 1;
										}
									}
									
									if(++enemyTimer[i] == 64) enemyTimer[i] = 0;
									break;
							}
							
							if(l != 0)
							{
								if(enemyDir[i] == 0) enemyX[i] += l;
								else enemyX[i] -= l;
								
								// An enemy is removed once more than 48 px beyond the left edge or
								// 48 px past the right edge of the 120 px screen.
								if(enemyX[i] - scrollX >= 168
								|| enemyX[i] - scrollX <= -48)
								{
									this.enemyFlags[i] = 0;
									switch(this.enemyType[i])
									{
										case 0:
										case 1:
										case 4:
										case 6:
										case 7:
										case 8:
										case 9:
										case 14:
										case 20:
											this.enemyCount--;
											break;
									}
								}
							}
						}
					}
				}
				
				
				
				// layout triggers hit by the whip
				
				for(i = 0; i < layoutTable.length / 7; i++)
				{
					if(layoutTable[i * 7] == stage
					&& hitTestRegion(layoutTable[i * 7 + 1] - 12, layoutTable[i * 7 + 2] - 12,
					layoutTable[i * 7 + 1] + 12, layoutTable[i * 7 + 2] + 12))
					{
						addBulletToGroup(layoutTable[i * 7 + 3],
						layoutTable[i * 7 + 4], layoutTable[i * 7 + 5]);
						layoutTable[i * 7] = -2;
					}
				}
				
				// check objects
				
				for(i = 0; i < 60; i++)
				{
					if((objectFlags[i] & 0x80) == 0x80)
					{
						// objectLife counts down only from non-zero. Reaching 0 removes the object
						// from its groups and clears bits 0x80 and 0x08.
						if(objectLife[i] != 0)
						{
							if(--objectLife[i] == 0)
							{
								removeFromGroups(i);
								objectFlags[i] &= 0x77;
							}
						}
						
						if((objectFlags[i] & 0x90) == 0x80)
						{
							for(j = 0; j < this.layerCounts[2]; j++)
							{
								if(objectVelY[i] <= 0
								&& objectX[i] >= platformLeft[j]
								&& objectX[i] <= platformRight[j]
								&& objectY[i] <= platformY[j]
								&& objectY[i] - objectVelY[i] / 100 >= platformY[j])
								{
									break;
								}
							}
							
							if(j < this.layerCounts[2])
							{
								// Type -2 stops drifting once it lands and becomes -1.
								if(objectType[i] == -2) objectType[i] = -1;
								
								objectY[i] = platformY[j];
								objectVelY[i] = 0;
							}
							else if(objectType[i] == -2)
							{
								objectY[i]++;
							}
							else
							{
								objectY[i] -= objectVelY[i] / 100;
								objectVelY[i] -= 100;
							}
							
							if(objectY[i] > 136 && this.stage == 3)
							{
								objectFlags[i] &= 0x77;
							}
						}
						
						// Low bits 01 mark objects picked up by touch. Low bits 00 mark objects
						// triggered by the whip.
						if((objectFlags[i] & 0x83) == 0x81)
						{
							int bodyX, bodyY, bodyW, bodyH;
							bodyX = objectX[i] - 12;
							bodyY = objectY[i] - 16;
							bodyW = 24;
							bodyH = 32;
							// Types below -4 get a box 32 px higher.
							if(objectType[i] < -4) bodyY -= 32;
							
							if(hitX >= bodyX && bodyX + bodyW >= hitX
							&& hitY >= bodyY && bodyY + bodyH >= hitY)
							{
								// pick up the item
								if(objectType[i] >= -2)
								{
									switch(objectItem[i])
									{
										case 0:
											break;
										
										case 6:
											flashTimer = 3;
											break;
										
										case 7:
											invincibleTimer = 60;
											break;
										
										case 8:
											if(whipLevel < 2) whipLevel++;
											drawSlot();
											invincibleTimer += 10;
											break;
										
										case 9:
											score += 100;
											break;
										
										case 10:
											score += 400;
											break;
										
										case 11:
											score += 700;
											break;
										
										case 12:
											maxShots = 3;
											break;
										
										case 13:
											maxShots = 2;
											break;
										
										case 14:
											health = 16;
											break;
										
										case 15:
										case 16:
											score += 2000;
											break;
										
										case 17:
											score += 4000;
											break;
										
										case 18:
											lives++;
											break;
										
										case 19:
											score += 1000;
											break;
										
										case 20:
											hearts++;
											break;
											
										case 21:
											hearts += 5;
											break;
										
										default:
											pendingWeapon = objectItem[i];
											break;
									}
									
									objectItem[i] = 0;
									removeFromGroups(i);
									objectFlags[i] = 0;
								}
								else
								{
									// A negative objectCounter means idle. Setting it to 0 starts
									// that object's sequence below.
									if(objectCounter[i] < 0) objectCounter[i] = 0;
								}
							}
						}
						else if((objectFlags[i] & 0x83) == 0x80)
						{
							if(hitTestRegion(objectX[i] - 12, objectY[i] - 12, objectX[i] + 12, objectY[i] + 12))
							{
								if(objectCounter[i] == -1)
								{
									objectCounter[i] = 0;
								}
							}
						}
						
						if(objectCounter[i] >= 0)
						{
							switch(objectType[i])
							{
								
								case -4:
									// Type -4 fires once: it becomes -3 and spawns either an enemy
									// or bullet group objectItem - 1.
									objectFlags[i] = -6;
									objectType[i] = -3;
									if(objectItem[i] == 0)
										maybeSpawnEnemy(objectX[i], objectY[i], 0);
									else addBulletToGroup(objectX[i], objectY[i], objectItem[i] - 1);
									break;
								
								// enemy spawners
								case -5:
								case -6:
								case -7:
								case -10:
								case -11:
									if(freezeTimer == 0)
									{
										int period;
										// Spawners of types -5 and -6 use a 24-frame period; the
										// others use 48. An enemy appears at counter 0, period and
										// 2*period while fewer than 3 are counted, on the screen
										// side away from the player.
										if(objectType[i] > -7) period = 24;
										else period = 48;
										
										if((objectCounter[i] == 0
										|| objectCounter[i] == period
										|| objectCounter[i] == period * 2)
										&& enemyCount < 3)
										{
											enemyCount++;
											if(playerX > 60) l = addItem(232, 0, scrollX + 8, 112);
											else l = addItem(232, 0, scrollX + 112, 112);
											if(stage == 5 && scrollX < 120)
											{
												enemyX[l] = scrollX + 112;
												enemyY[l] = 64;
											}
											
											if(objectType[i] == -7)
											{
												this.enemyType[l] = 4;
											}
											else if(objectType[i] == -10)
											{
												this.enemyType[l] = 9;
											}
											else if(objectType[i] == -11)
											{
												this.enemyType[l] = 14;
											}
											// Types -7 and below spawn at the player's height with
											// different flags.
											if(objectType[i] <= -7)
											{
												this.enemyFlags[l] = -8;
												enemyY[l] = playerY + scrollY - 16;
											}
											updateItems();
										}
										
										if(++objectCounter[i] >= period * 8) objectCounter[i] = -1;
									}
									break;
								
								case -8:
									if(freezeTimer == 0)
									{
										if(objectCounter[i] == 0)
										{
											if(enemyCount < 3)
											{
												enemyCount++;
												// >>> 1 makes the random value non-negative, so % 12
												// gives 0..11 px.
												addItem(232, 6, scrollX + 8 + (random.nextInt() >>> 1) % 12, 120);
											}
											
											if(enemyCount < 3)
											{
												enemyCount++;
												addItem(232, 6, scrollX + 112 - (random.nextInt() >>> 1) % 12, 120);
											}
											updateItems();
										}
										
										if(++objectCounter[i] >= 128) objectCounter[i] = -1;
									}
									break;
								
							}
						}
						
						switch(objectType[i])
						{
							// Type -2 sways: +1 px for frames 5..14 and -1 px otherwise over a
							// 20-frame cycle.
							case -2:
								if(objectTimer[i] >= 5 && objectTimer[i] < 15)
								{
									objectX[i]++;
								}
								else
								{
									objectX[i]--;
								}
								if(++objectTimer[i] >= 20) objectTimer[i] = 0;
								break;
						}
					}
				}
				
				// scroll screen
				if(mapHeight > 14)
				{
					if(playerY < 48)
					{
						if(0 > scrollY - 48 + playerY)
						{
							playerY += scrollY;
							scrollY = 0;
							scrollDir = 1;
						}
						else
						{
							scrollY += playerY - 48;
							playerY = 48;
							scrollDir = 1;
						}
					}
					else if(playerY > 112)
					{
						if(mapHeight * 8 - 104 <  scrollY + playerY - 112)
						{
							playerY -= mapHeight * 8 - 104 - scrollY;
							scrollY = mapHeight * 8 - 104;
							scrollDir = 0;
						}
						else
						{
							scrollY += playerY - 112;
							playerY = 112;
							scrollDir = 0;
						}
					}
				}
				
				drawScreen();
			}

		}
		
		// run() calls itself to return to the menu, so each game-over or ending adds a stack
		// frame.
		if(!running)
		{
			stage = 0;
			redrawMode = 1;
			loadTilesB();
			run();
		}
	}
	
	
	private static int languageIndex;
	private static String[][] strings;
	
	/**
	 * These initialisers read the static strings table during construction, so strings must be
	 * filled before the canvas is created.
	 */
	public String label6 = strings[languageIndex][6];
	public String label5 = strings[languageIndex][5];
	public String label4 = strings[languageIndex][4];
	public String label78 = null;
	public String label69 = strings[languageIndex][69];
	public String label43 = strings[languageIndex][43];
	public String label44 = strings[languageIndex][44];
	public String label45 = strings[languageIndex][45];
	public String label46 = strings[languageIndex][46];
	
	public String label70 = strings[languageIndex][70];
	
	public String label71 = strings[languageIndex][71];
	public String label72 = strings[languageIndex][72];
	
	private int tallyTimer;
	/**
	 * -1 means the slot holds no tile set.
	 */
	private int firstSlotTile = -1;
	private int secondSlotTile = -1;
	
	private byte[] layerCounts = new byte[5];
	
	private int freezeTimer;
	
	private int delay;
	
	private int playerX;
	private int playerY;
	private int stairState;
	private int stairIndex;
	
	private int[] platformY = new int[20];
	private int[] platformLeft = new int[20];
	private int[] platformRight = new int[20];
	
	private boolean[] wallBlocksRight = new boolean[10];
	private int[] wallX = new int[10];
	private int[] wallTop = new int[10];
	private int[] wallBottom = new int[10];
	
	private int[] stairBottomX = new int[10];
	private int[] stairBottomY = new int[10];
	private int[] stairTopX = new int[10];
	private int[] stairTopY = new int[10];
	
	private int[] enemyX = new int[10];
	private int[] enemyY = new int[10];
	private byte[] enemyType = new byte[10];
	private byte[] enemyFlags = new byte[10];
	private byte[] enemyDir = new byte[10];
	private byte[] enemyMark = new byte[10];
	private int[] enemyVelY = new int[10];
	private byte[] enemyTimer = new byte[10];
	private byte[] enemyHitDelay = new byte[10];
	private byte[] enemyHealth = new byte[10];
	
	private int[] objectX = new int[60];
	private int[] objectY = new int[60];
	private byte[] objectType = new byte[60];
	private byte[] objectFlags = new byte[60];
	private byte[] objectCounter = new byte[60];
	private int[] objectVelY = new int[60];
	private byte[] objectTimer = new byte[60];
	private byte[] objectItem = new byte[60];
	private byte[] objectLife = new byte[60];
	
	private int[] bossState = new int[12];
	private byte[] cooldowns = new byte[10];
	private int scrollX;
	private int scrollY;
	private int mapWidth;
	private int mapHeight;
	
	private int animFrame = 0;
	private int animTick = 0;
	private int redrawMode = 0;
	
	private int armorMode = 0;
	private int controlMode = 0;
	private int facing = 0;
	private int moveDir = 0;
	
	private int scrollDir = 0;
	
	private boolean quit;
	private boolean[] keys = new boolean[19];
	private boolean paused = false;
	
	private int whipLevel;
	private int jumpDx;
	private boolean hurt;
	private boolean jumping;
	private boolean falling;
	private boolean attacking;
	private boolean throwing;
	private boolean crouching;
	private boolean landed;
	
	private int flashTimer = 0;
	
	private int hitX;
	private int hitY;
	private int whipLeft;
	private int whipTop;
	private int whipRight;
	private int whipBottom;
	
	private int invincibleTimer;
	private int hurtTimer;
	private int deathTimer;
	private int landTimer;
	private int health;
	private int bossHealth;
	private int lives;
	private int hearts;
	private int score;
	private int subWeapon;
	
	private int maxShots;
	private int activeShots;
	private int throwDelay;
	private int pendingWeapon;
	
	private int[] shotType = new int[3];
	private int[] shotDir = new int[3];
	private int[] shotVel = new int[3];
	private int[] shotTimer = new int[3];
	private int[] shotX = new int[3];
	private int[] shotY = new int[3];
	
	private int enemyCount;
	
	private int stage;
	
	// exit positions per stage: next-stage exit, then previous-stage exit
	private int[] exitX = {458, 0, 1096, 0, 72, 0, 392, 80, 504, 392, 0, 0, 80, 0, 24, 320, 56, 0, 20, 48, 568, 0, 0, 456};
	private int[] exitY = {112, 0, 48, 0, 120, 0, 24, 32, 48, 120, 0, 0, 32, 0, 64, 128, 24, 0, 112, 176, 24, 0, 0, 120};
	
	private Random random = new Random();
	private int musicLevel;
	private boolean soundActive = false;
	private ScreenBuffer screenBuffer = null;
	byte[] progress = new byte[1];
	private int runCount = 0;
	private boolean running = false;
	private SoundPlayer soundPlayer;
	private int refreshCount = 0;
}
