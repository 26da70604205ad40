package Valrinex;

import java.util.TimerTask;

import calrarel.CalraRel;

/**
 * Timer callback that runs one animation tick and then always asks for a repaint, idle or not.
 */
class GameTimerTask
		extends TimerTask {

	b game;

	static { CalraRel.classLoaded("Valrinex.f"); }
	GameTimerTask(b theGimpGame)
	{
		this.game = theGimpGame;
	}

	//Main "gameloop" function
	public void run()
	{
		if (game.mode != ww_Main.stateIdle) {
			b.hintTimer++;
			// hintTimer cycles from 0 to 40 and then wraps back to 0.
			if (b.hintTimer > 40) {
				b.hintTimer = 0;
			}
			if (this.game.inputLocked != 1) {
				// slideTimer moves toward 17 in steps of 4, for example 13 goes to 17 in one
				// step. When input is locked it moves back down, and below -15 it unlocks.
				if (this.game.slideTimer < 15) {
					this.game.slideTimer += 4;
				}
				if (this.game.slideTimer >= 15) {
					this.game.slideTimer = 17;
				}
			} else if (this.game.slideTimer < -15) {
				if (this.game.screenState == ww_Main.stateGameOver)
					this.game.mode = ww_Main.stateIdle;
				this.game.inputLocked = 0;
			} else {
				this.game.slideTimer -= 4;
			}

			//Advance levelPhase until it reaches its resting value
			if (this.game.screenState == 0 && this.game.inputLocked != 1) {
				// canvasHeight-(canvasHeight-60) is just 60, so levelPhase climbs in steps of 6
				// and is clamped at 60.
				if(this.game.levelPhase < (this.game.canvasHeight-(this.game.canvasHeight - 60)) && this.game.levelPhase < this.game.canvasHeight-60)
				{
					this.game.levelPhase += 6;
				}
				else 
					this.game.levelPhase = (byte)(this.game.canvasHeight - (this.game.canvasHeight-60));
			}

			//Pull levelPhase back while input is locked
			if (this.game.levelPhase > -40 && this.game.inputLocked == 1)
			{
				this.game.levelPhase -= 16;
			}
			
		}
		game.repaint();

	}

	public static void staticClinitSuperClone() { CalraRel.classLoaded("Valrinex.f"); }
	public static void staticSuperCleaningRoutine() {}
}
