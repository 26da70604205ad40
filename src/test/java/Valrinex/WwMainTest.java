/*
 * Drives the ww_Main game from start-up to a win through its canvas c, one keystroke and one
 * painted frame at a time. startGame launches the game with sound off and skill 1, then swaps in a
 * cancelled timer and shows an empty form, so only the helpers move the game. toMenu has to come
 * first; play and choose then work from the main menu. w() and player() read the live game state
 * that frame() changes, and tests also write positions into it to reach an event in a few frames.
 */
package Valrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

/**
 * The game as ww_Main starts it, driven through its canvas b: keys, frames painted into an image
 * and the timer's tick run by hand, so every step is known.
 */
public class WwMainTest {
	ww_Main m;
	b c;
	/**
	 * One 176×208 off-screen image's graphics, used by every frame; startGame makes a new one on
	 * each restart.
	 */
	Graphics g;
	/** Stands in the canvas's timer field, so paint starts no timer of its own. */
	Timer idle = new Timer();

	@Before
	public void start() throws Exception {
		startGame("en-GB");
	}

	void startGame(String locale) throws Exception {
		// Set before the game starts, because the language is fixed at start-up:
		// languageFollowsTheLocale gets language 2 from fr-FR.
		System.setProperty("microedition.locale", locale);
		// Launches the host only on its first call in the JVM, so later restarts reuse the running
		// host.
		Host.start();
		g = Image.createImage(176, 208).getGraphics();
		// Static settings, so they are written before the game is created; skillCyclesOneToThree
		// and soundTurnsOnAndOff count from these values.
		b.soundOn = 0;
		b.difficulty = 1;
		// A cancelled Timer never runs a task, and cancelling it again changes nothing, so a
		// restart can repeat this step.
		idle.cancel();
		m = (ww_Main) CalraRel.startGame("Valrinex.ww_Main");
		c = ww_Main.gameScreen;
		// Done before any frame is painted, so paint finds this timer in place from the first
		// frame.
		c.timer = idle;
		// The canvas is not shown, so its repaints leave every paint to the test.
		Display.getDisplay(CalraRel.instance).setCurrent(new Form(""));
	}

	@After
	public void end() {
		m.destroyApp(true);
	}

	/**
	 * If a paint puts a new timer in c.timer, that timer is cancelled before its tasks can run and
	 * idle goes back in its place.
	 */
	void frame() {
		c.paint(g);
		// A null timer is left null; exitEndsTheGame expects it to stay null once the game has
		// ended.
		if (c.timer != idle && c.timer != null) {
			c.timer.cancel();
			c.timer = idle;
		}
	}

	/** Ticks and frames until the screen takes keys again. */
	void settle() {
		// Forty ticks, each followed by a frame, is the fixed budget every screen change in these
		// tests must fit in.
		for (int i = 0; i < 40; i++) {
			// A new task on this thread for each tick, so ticks happen only here and in a known
			// order.
			new GameTimerTask(c).run();
			frame();
		}
	}

	/**
	 * Press, release, then settle, so each call is one whole keystroke and the next key finds the
	 * screen ready.
	 */
	void key(int code) {
		c.keyPressed(code);
		c.keyReleased(code);
		settle();
	}

	void fire() {
		key(-5);
	}

	void toMenu() {
		settle();
		// From start-up, the screens run 13, then 12, then 0, as
		// logosCreditsAndLoadingLeadToTitleAndMenu checks one step at a time; four KEY_NUM5
		// presses reach 0, and a fifth opens the menu (4).
		for (int i = 0; i < 4; i++)
			key(Canvas.KEY_NUM5);
		assertEquals(0, c.screenState);
		key(Canvas.KEY_NUM5);
	}

	void choose(int entry) {
		// Each -2 moves menuSelection to the next entry. entry must be one the selection can
		// reach, or this loop does not end.
		while (c.menuSelection != entry)
			key(-2);
		fire();
	}

	/** From the main menu into the first frame of play. */
	void play() {
		// Entry 1 leads to state 5, and one more KEY_NUM5 sets mode to stateIdle, where every
		// frame moves the game on.
		choose(1);
		assertEquals(5, c.screenState);
		key(Canvas.KEY_NUM5);
		assertEquals(ww_Main.stateIdle, c.mode);
	}

	GameState w() {
		return c.gameState;
	}

	Sprite2 player() {
		// w() and sprites are read again on each call, so after a new level this returns the
		// sprite of the level now loaded.
		return w().sprites[w().playerIndex];
	}

	/** Puts the gimp on the friends and plays a frame. */
	void reachFriends() {
		// Index 0 is the player here (spriteX[0] goes with player().height), and the frame that
		// follows finds it on sprite 1's spot.
		w().spriteX[0] = w().spriteX[1];
		w().spriteY[0] = w().spriteY[1];
		frame();
	}

	@Test
	public void logosCreditsAndLoadingLeadToTitleAndMenu() {
		settle();
		assertEquals(13, c.screenState);
		key(Canvas.KEY_NUM1);
		key(Canvas.KEY_NUM1);
		key(Canvas.KEY_NUM1);
		assertEquals(12, c.screenState);
		key(Canvas.KEY_NUM1);
		assertEquals(0, c.screenState);
		assertTrue(w().arrowImage != null && w().frames != null);
		key(Canvas.KEY_NUM1);
		assertEquals(4, c.screenState);
		assertNull(w().titleCharImage);
	}

	@Test
	public void startGameBuildsTheFirstLevel() {
		toMenu();
		play();
		frame();
		assertEquals(0, w().currentLevel);
		assertEquals(0, w().loadStep);
		// The player's top plus its height lands on GROUND, so it stands on the ground.
		assertEquals(GameState.GROUND, w().spriteY[0] + player().height);
		assertEquals(GameState.FULL_HEALTH, player().health);
	}

	@Test
	public void instructionsShowStoryTipsAndControls() {
		toMenu();
		choose(2);
		assertEquals(8, c.screenState);
		key(Canvas.KEY_NUM1);
		assertEquals(24, c.screenState);
		key(Canvas.KEY_NUM1);
		assertEquals(25, c.screenState);
		key(Canvas.KEY_NUM1);
		assertEquals(26, c.screenState);
		key(Canvas.KEY_NUM1);
		assertEquals(4, c.screenState);
	}

	@Test
	public void skillCyclesOneToThree() {
		toMenu();
		choose(3);
		// choose fires once, so skill goes from 1 to 2; two more fires give 3 and then wrap round
		// to 1.
		assertEquals(2, b.difficulty);
		fire();
		fire();
		assertEquals(1, b.difficulty);
	}

	@Test
	public void soundTurnsOnAndOff() {
		toMenu();
		choose(4);
		assertEquals(1, b.soundOn);
		fire();
		assertEquals(0, b.soundOn);
	}

	@Test
	public void supportAndBack() {
		toMenu();
		choose(5);
		assertEquals(7, c.screenState);
		key(Canvas.KEY_NUM1);
		assertEquals(4, c.screenState);
	}

	@Test
	public void exitEndsTheGame() {
		toMenu();
		while (c.menuSelection != 6)
			key(-2);
		// keyPressed alone rather than key(), so nothing is ticked or painted after the game has
		// ended.
		c.keyPressed(-5);
		assertNull(CalraRel.runningGame());
		assertNull(c.timer);
	}

	@Test
	public void runJumpAndClimb() {
		toMenu();
		play();
		frame();
		int x = w().spriteX[0];
		c.keyPressed(-4);
		frame();
		frame();
		c.keyReleased(-4);
		// Two frames with -4 held each move the player by RUN: x + 2 * RUN.
		assertEquals(x + 2 * GameState.RUN, w().spriteX[0]);

		int y = w().spriteY[0];
		c.keyPressed(-1);
		c.keyReleased(-1);
		frame();
		assertTrue(w().spriteY[0] < y);
		// Twelve frames after the jump bring the player back to y.
		for (int i = 0; i < 12; i++)
			frame();
		assertEquals(y, w().spriteY[0]);

		// Up at the foot of a ladder climbs to the floor above.
		Rect l = w().ladders[0];
		w().spriteX[0] = l.left;
		c.keyPressed(-1);
		// Up held for fourteen frames from the ladder's left edge, after which the player's feet
		// are on the ladder's top.
		for (int i = 0; i < 14; i++)
			frame();
		c.keyReleased(-1);
		frame();
		assertEquals(l.top, w().spriteY[0] + player().height);
	}

	@Test
	public void punchThrowAndChangeWeapon() {
		toMenu();
		play();
		frame();
		int cop = w().firstCop;
		Sprite2 s = w().sprites[cop];
		s.paused = 0;
		s.index = 0;
		// The cop is woken, set on the ground 14 pixels to the player's right, and one KEY_STAR
		// takes exactly one from its health.
		w().spriteX[cop] = w().spriteX[0] + 14;
		w().spriteY[cop] = GameState.GROUND - s.height;
		player().blinkTimer = 100;
		int hits = s.health;
		c.keyPressed(Canvas.KEY_STAR);
		c.keyReleased(Canvas.KEY_STAR);
		frame();
		assertEquals(hits - 1, s.health);

		// A bottle picked up, '#' takes it in hand and FIRE throws it: the cop goes down.
		w().spriteX[0] = w().spriteX[2];
		w().spriteY[0] = w().spriteY[2] + w().sprites[2].height - player().height;
		frame();
		// The pickup gives energy 2; the throw then uses one, leaving 1.
		assertEquals(2, player().energy);
		c.keyPressed(Canvas.KEY_POUND);
		frame();
		assertEquals(1, player().mode);
		w().spriteX[0] = w().spriteX[cop] - 30;
		w().spriteY[0] = GameState.GROUND - player().height;
		// 30 pixels to the cop's left, so facing 1 is the facing the throw needs to reach it.
		player().facing = 1;
		c.keyPressed(-5);
		for (int i = 0; i < 6; i++)
			frame();
		assertEquals(1, player().energy);
		assertEquals(0, s.visible);
		// The star over him goes when his blink is over.
		for (int i = 0; i < 4; i++)
			frame();
		assertEquals(0, s.blinkTimer);
	}

	@Test
	public void levelCompleteLeadsToTheNextLevel() {
		toMenu();
		play();
		frame();
		reachFriends();
		// Reaching the friends gives state 3. One key after settle leads to 5, and one more starts
		// level 1 with the player on the ground.
		assertEquals(3, c.screenState);
		settle();
		key(Canvas.KEY_NUM1);
		assertEquals(5, c.screenState);
		key(Canvas.KEY_NUM1);
		frame();
		assertEquals(1, w().currentLevel);
		assertEquals(0, w().spriteY[0] + player().height - GameState.GROUND);
	}

	@Test
	public void copsTakeHealthUntilGameOver() {
		toMenu();
		play();
		frame();
		int cop = w().firstCop;
		w().sprites[cop].paused = 0;
		// The cop is put back on the player before each frame until mode leaves stateIdle, with at
		// most 400 frames; state 2 then follows.
		for (int i = 0; i < 400 && c.mode == ww_Main.stateIdle; i++) {
			w().spriteX[cop] = w().spriteX[0];
			w().spriteY[cop] = w().spriteY[0];
			frame();
		}
		assertEquals(2, c.screenState);
		assertTrue(player().health <= 0);
		settle();
		key(Canvas.KEY_NUM1);
		assertEquals(4, c.screenState);
	}

	@Test
	public void aNewGameAfterGameOverStartsFresh() {
		toMenu();
		play();
		frame();
		reachFriends();
		settle();
		key(Canvas.KEY_NUM1);
		key(Canvas.KEY_NUM1);
		// Health set to 0 in level 1 ends the game on the next frame; a new game must then start
		// again from level 0 at full health.
		player().health = 0;
		frame();
		assertEquals(2, c.screenState);
		settle();
		key(Canvas.KEY_NUM1);
		play();
		frame();
		assertEquals(0, w().currentLevel);
		assertEquals(GameState.FULL_HEALTH, player().health);
	}

	@Test
	public void replayingNeverLowersSavedProgress() {
		// Skill 3 with score 5 stored before play; after a new game starts at level 0, reading 5
		// back shows the store was not lowered.
		b.difficulty = 3;
		c.progressStore.saveProgress(3);
		c.progressStore.saveScore(5, 0);
		toMenu();
		play();
		c.progressStore.findRecord(3);
		assertEquals(5, c.progressStore.getScore());
	}

	@Test
	public void tenLevelsWinAndProgressIsKept() throws Exception {
		toMenu();
		play();
		for (int level = 0; level < 10; level++) {
			frame();
			assertEquals(level, w().currentLevel);
			reachFriends();
			settle();
			key(Canvas.KEY_NUM1);
			// After level 9 only one key is pressed, since the win leads to state 2 and not to
			// another level.
			if (level < 9)
				key(Canvas.KEY_NUM1);
		}
		assertEquals(2, c.screenState);
		assertTrue(player().health > 0);

		m.destroyApp(true);
		startGame("en-GB");
		// The restarted game reads the store again, and findRecord is given 1, the skill startGame
		// set, as replayingNeverLowersSavedProgress gives 3 for skill 3.
		c.progressStore.findRecord(1);
		assertEquals(10, c.progressStore.getScore());
	}

	@Test
	public void pauseResumesOrQuitsToMenu() throws Exception {
		toMenu();
		play();
		// pauseCommand is private, so it is read by reflection and given to commandAction as the
		// platform would pass it.
		java.lang.reflect.Field f = ww_Main.class.getDeclaredField("pauseCommand");
		f.setAccessible(true);
		Command pause = (Command) f.get(m);
		m.commandAction(pause, c);
		settle();
		assertEquals(1, c.screenState);
		fire();
		assertEquals(ww_Main.stateIdle, c.mode);
		m.commandAction(pause, c);
		settle();
		// -2 moves from the first pause entry to the next, and fire on it returns to the main menu
		// (4).
		key(-2);
		fire();
		assertEquals(4, c.screenState);
	}

	@Test
	public void languageFollowsTheLocale() throws Exception {
		m.destroyApp(true);
		startGame("fr-FR");
		assertEquals(2, c.language);
		toMenu();
		assertEquals(4, c.screenState);
	}
}
