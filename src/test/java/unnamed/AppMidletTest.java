/*
 * Starts AppMidlet on the host and plays its GameScene through GameScreen3's key handlers, polling
 * in 20 ms steps for scene.mode to change because the scene runs on its own thread. Setup waits
 * until the screen has built its scene; teardown destroys the midlet, waits until the host no
 * longer runs it, then calls notifyDestroyed. Tests that change the scene directly do it while
 * holding the scene's lock, then let the running game react. Others check the title menu, the save
 * in the record store, pausing behind another displayable, and the helpers that aim velocities.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.Host;

/** The game of GameScreen3, started from the host as the program does, driven by its keys. */
public class AppMidletTest {
    /**
     * Direction, fire and soft-key codes as the keypad sends them.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    private AppMidlet midlet;
    private GameScreen3 screen;
    private GameScene scene;

    @Before
    public void start() throws Exception {
        Host.start();
        midlet = (AppMidlet) CalraRel.startGame("unnamed.AppMidlet");
        screen = AppMidlet.screen;
        // Up to 100 polls of 20 ms for the screen to build its scene.
        for (int i = 0; i < 100 && screen.scene == null; i++) {
            Thread.sleep(20);
        }
        scene = screen.scene;
        assertNotNull(scene);
    }

    @After
    public void end() throws Exception {
        midlet.destroyApp(true);
        waitUntilEnded();
        // Called after the wait; CalraRelTest shows that a second notifyDestroyed changes nothing.
        midlet.notifyDestroyed();
    }

    private void waitUntilEnded() throws InterruptedException {
        for (int i = 0; i < 100 && CalraRel.runningGame() == midlet; i++) {
            Thread.sleep(20);
        }
    }

    private void tap(int keyCode) throws InterruptedException {
        screen.keyPressed(keyCode);
        Thread.sleep(150);
        screen.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /**
     * Polls ms / 20 times, then asserts, so a mode not reached in time fails showing the mode it
     * did reach.
     */
    private void waitForMode(int mode, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 20 && scene.mode != mode; i++) {
            Thread.sleep(20);
        }
        assertEquals(mode, scene.mode);
    }

    private void toTitle() throws InterruptedException {
        waitForMode(GameScene.TITLE, 3000);
    }

    /** From the title: New game, then the map, then the first stage. */
    private void newGame() throws InterruptedException {
        toTitle();
        tap(DOWN);
        tap(FIRE);
        waitForMode(GameScene.MAP, 1000);
        tap(FIRE);
        waitForMode(GameScene.ACTION, 1000);
    }

    /** The first actor slot set up as a flyer of the given state, as the shooter phase spawns them. */
    private AnimatedActor flyer(int state) {
        // Slot 0 is set up again, so whatever actor the stage had there is replaced.
        AnimatedActor flyer = scene.actors[0];
        flyer.setup(state, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 3);
        return flyer;
    }

    private static void deleteSave() {
        // Any exception is ignored, including a store that does not exist, so the test goes on
        // without a save either way.
        try {
            CalraRel.deleteRecordStore(GameScene.STORE_NAME, "test");
        } catch (Exception e) {
        }
    }

    private Image paint() {
        // A screen-sized off-screen image; tests use it only to run the current mode's paint, with
        // no check on the pixels.
        Image image = Image.createImage(GameScreen3.screenWidth, GameScreen3.screenHeight);
        screen.paint(image.getGraphics());
        return image;
    }

    @Test
    public void splashShowsUntilTheTitle() throws Exception {
        assertEquals("Loading...", GameScreen3.getText(52));
        assertEquals("Street Brawl", GameScreen3.titles[0]);
        toTitle();
        paint();
    }

    @Test
    public void mapStartsTheStageOfTheLevel() throws Exception {
        newGame();
        assertEquals(0, GameScene.level);
        assertEquals(3, scene.lives);
        assertEquals(1, scene.player.state);
        paint();
    }

    @Test
    public void punchesKnockAnEnemyOutForGood() throws Exception {
        newGame();
        AnimatedActor enemy;
        synchronized (scene) {
            enemy = scene.actors[0];
            scene.player.facingRight = true;
            scene.player.setAnimation(0);
            enemy.setup(11, 0, 2, 2, 2, 4, 2, 6, 2, 8, 2, 10, 1, 11, 1, 12, 2, 2, 2, 14, 1, 15, 1, 4, 2, 2);
            enemy.setSpawn(1, 0, 0, 5, 1);
            enemy.health = 1;
            enemy.facingRight = false;
            // Positions are 16.16 fixed-point (100 << 16 in the last test); roundFixed gives whole
            // units, so the enemy stands 20 units ahead of the player on the same row.
            enemy.setPosition(AnimatedActor.roundFixed(scene.player.posX) + 20, AnimatedActor.roundFixed(scene.player.posY), 0);
        }
        tap(FIRE);
        // One punch against health 1 leaves health at 0 or below and group at 0; within 3 s state
        // falls to 0 and one kill is counted.
        assertTrue(enemy.health <= 0);
        assertEquals(0, enemy.group);
        for (int i = 0; i < 150 && enemy.state != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, enemy.state);
        assertEquals(1, scene.kills);
        paint();
    }

    @Test
    public void shooterPhaseShotDownLeadsToTheBoss() throws Exception {
        newGame();
        synchronized (scene) {
            scene.toShooter();
            // With killTarget 1, a single flyer shot down is enough. The sight sits at half the
            // screen width on horizonY, and the held FIRE is expected to hit the flyer projected
            // at (0, 8, 40).
            scene.killTarget = 1;
            scene.crossX = GameScreen3.screenWidth / 2;
            scene.crossY = GameScene.horizonY;
            AnimatedActor flyer = flyer(26);
            flyer.health = 1;
            flyer.timer = 1000;
            flyer.setPositionProjected(0, 8, 40);
        }
        paint();
        screen.keyPressed(FIRE);
        waitForMode(GameScene.BOSS, 2000);
        screen.keyReleased(FIRE);
        // On reaching BOSS, actor slot 0 holds state 12.
        assertEquals(12, scene.actors[0].state);
        paint();
    }

    @Test
    public void flyerShotAtTheSightHurts() throws Exception {
        newGame();
        int health;
        synchronized (scene) {
            scene.toShooter();
            health = scene.player.health;
            AnimatedActor flyer = flyer(26);
            flyer.setPositionProjected(-40, -30, 30);
            // A shot fired from a flyer at (-40, -30, 30) before the flyer is released; once the
            // shot reaches the player, health drops by 2.
            scene.spawnShot(flyer, 1);
            flyer.release();
        }
        for (int i = 0; i < 100 && scene.player.health == health; i++) {
            Thread.sleep(20);
        }
        assertEquals(health - 2, scene.player.health);
    }

    @Test
    public void aFlyerStartsCirclingWhereItIs() throws Exception {
        newGame();
        synchronized (scene) {
            scene.toShooter();
            // Level 1 is set before flyer(28). Up to six pose updates must reach pose 4, after
            // which one motion update moves it less than one whole unit (1 << 16) on each axis.
            GameScene.level = 1;
            AnimatedActor flyer = flyer(28);
            flyer.setPositionProjected(0, 0, 60);
            flyer.updateProjectedPosition();
            for (int i = 0; i < 6 && flyer.pose != 4; i++) {
                flyer.updatePose();
            }
            assertEquals(4, flyer.pose);
            int x = flyer.posX, y = flyer.posY;
            flyer.updateMotion();
            assertTrue(Math.abs(flyer.posX - x) < 1 << 16 && Math.abs(flyer.posY - y) < 1 << 16);
        }
    }

    @Test
    public void bossBeatenClearsTheStageAndSaves() throws Exception {
        newGame();
        deleteSave();
        AnimatedActor boss;
        synchronized (scene) {
            scene.toBoss();
            boss = scene.actors[0];
            boss.health = 1;
            boss.setPosition(AnimatedActor.roundFixed(scene.player.posX) + 20, AnimatedActor.roundFixed(scene.player.posY), 0);
            scene.player.facingRight = true;
        }
        tap(FIRE);
        // CLEAR and then MAP follow without a key; level goes from 0 to 1, and the first byte of
        // the save holds 1.
        waitForMode(GameScene.CLEAR, 3000);
        paint();
        waitForMode(GameScene.MAP, 4000);
        assertEquals(1, GameScene.level);
        byte[] saved = GameScreen3.loadRecord(GameScene.STORE_NAME);
        assertEquals(1, saved[0]);
    }

    @Test
    public void continueLoadsTheSavedStage() throws Exception {
        toTitle();
        deleteSave();
        // With no save, FIRE on the title stays on the title and shows text 12.
        tap(FIRE);
        assertEquals(GameScene.TITLE, scene.mode);
        assertEquals(GameScreen3.getText(12), scene.message);
        // The bytes written here must load as the level, lives and score asserted below.
        GameScreen3.saveRecord(GameScene.STORE_NAME, new byte[] { 2, 1, 0, 0, 1, 0 });
        tap(FIRE);
        waitForMode(GameScene.MAP, 1000);
        assertEquals(2, GameScene.level);
        assertEquals(1, scene.lives);
        assertEquals(256, scene.score);
    }

    @Test
    public void lastLifeLostIsGameOverThenTitle() throws Exception {
        newGame();
        synchronized (scene) {
            scene.lives = 1;
            // The last life with health 0, group 0 and animation 10; the scene goes on its own to
            // GAMEOVER and then to TITLE.
            scene.player.health = 0;
            scene.player.group = 0;
            scene.player.setAnimation(10);
        }
        waitForMode(GameScene.GAMEOVER, 3000);
        paint();
        waitForMode(GameScene.TITLE, 5000);
    }

    @Test
    public void interruptionPausesAndSoftKeyResumes() throws Exception {
        newGame();
        FakeDisplay display = FakeDisplay.getDisplay(midlet);
        // Showing an Alert hides the screen and pauses the action; the screen is shown again
        // before SOFT, which then switches between ACTION and PAUSE.
        display.setCurrent(new Alert("call"));
        waitForMode(GameScene.PAUSE, 2000);
        display.setCurrent(screen);
        for (int i = 0; i < 100 && !screen.isShown(); i++) {
            Thread.sleep(20);
        }
        paint();
        tap(SOFT);
        waitForMode(GameScene.ACTION, 1000);
        tap(SOFT);
        waitForMode(GameScene.PAUSE, 1000);
    }

    @Test
    public void soundMenuTurnsMusicOffAndOn() throws Exception {
        toTitle();
        // From the title's first entry, one UP reaches exit (see exitEndsTheGameAndShowsTheList)
        // and two reach sound; FIRE turns sound off and drops the player, and a second FIRE turns
        // it on again.
        tap(UP);
        tap(UP);
        tap(FIRE);
        assertFalse(GameScreen3.soundEnabled[0]);
        assertNull(GameScreen3.currentPlayer);
        tap(FIRE);
        assertTrue(GameScreen3.soundEnabled[0]);
    }

    @Test
    public void exitEndsTheGameAndShowsTheList() throws Exception {
        toTitle();
        tap(UP);
        tap(FIRE);
        waitUntilEnded();
        assertNull(CalraRel.runningGame());
        assertFalse(Host.current() == screen);
    }

    @Test
    public void angleToAndSetVelocityHeadForTheTarget() throws Exception {
        AnimatedActor a = new AnimatedActor();
        AnimatedActor b = new AnimatedActor();
        // a at (100, 0) and b at (40, 60): b lies 60 to the left and 60 down, so velX < 0 and velY
        // > 0 are equal in size, and their sum is under one unit.
        a.posX = 100 << 16;
        b.posX = 40 << 16;
        b.posY = 60 << 16;
        GameScene.setVelocity(a, GameScene.angleTo(a, b), 4);
        assertTrue(a.velX < 0 && a.velY > 0);
        assertTrue(Math.abs(a.velX + a.velY) < (1 << 16));
    }
}
