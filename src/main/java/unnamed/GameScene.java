/*
 * Runs the game as a mode machine: update is called once a tick, reads the canvas's key bits,
 * advances the current mode and asks for a repaint, and draw renders the mode being shown. In the
 * street modes the player moves first, then the pooled enemies, projectiles and effects. After
 * them comes a camera that only moves forward and halts at each wave's trigger. The shooter mode
 * instead moves a sight and flyers placed by depth. Every actor but the player lives in one of
 * three fixed pools and is reused through release and freeSlot, so spawning allocates nothing.
 * init fills the screen metrics and templates that the stage code reads, so it runs before play
 * starts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * The game's world, built and stepped by GameScreen3. Each of the three stages is a scrolling
 * street fight in waves, then a projected shooter phase, then a boss; the map comes between the
 * stages. Actors are pooled AnimatedActors bound to the templates loaded from the "<name>.s"
 * files, a free slot having state 0.
 */
public class GameScene {
    public static GameScreen3 screen;
    /**
     * World x, in pixels, of the screen's left edge; subtracting it turns world x into screen x,
     * and updateStreet only ever raises it during a stage.
     */
    public static int cameraX;
    /** Screen y of the far edge of the street; actors' posY runs from 0 there to maxY. */
    public static int screenOffsetY;
    public static int screenWidth;
    /** Screen y of the vanishing point of the shooter phase. */
    public static int horizonY;
    /**
     * Deepest posY an actor may stand at: the screen height less screenOffsetY and 6, e.g. 208 -
     * 100 - 6 = 102 on a 208-pixel screen.
     */
    public static int maxY;
    public static int gravity;
    /**
     * Stage index from 0 to 2; it picks the row of WAVES, FLYERS and the pattern tables, and
     * clearing stage 2 leads to the ending.
     */
    public static int level;
    public static int fieldHeight;
    /** Half a sine wave in 128 steps, scaled to 256. */
    public static int[] sineTable;
    /** Per level, the boss's rows of enemy behaviour; row 0 comes first, a 0 row ends the cycle. */
    public static int[][][] enemyPatterns;
    /** Per level, the shooter flyers' rows of flight poses, read like enemyPatterns. */
    public static int[][][] flyerPatterns;
    /** The record store of the saved game: stage, lives and score. */
    public static final String STORE_NAME = "save";
    private static Random rnd;

    /**
     * The street waves of each level, as the enemy states of each wave. The dasher (6) is left to
     * the boss: updatePhysics holds it at the screen's edge while the camera waits for the wave.
     */
    private static final int[][][] WAVES = {
        { { 2, 2 }, { 3, 2, 7 }, { 2, 9, 3 }, { 4, 2, 3 } },
        { { 5, 2, 3 }, { 8, 9, 4 }, { 7, 5, 10 }, { 4, 8, 10 } },
        { { 8, 10, 2 }, { 11, 7, 9 }, { 7, 10, 5 }, { 8, 11, 4, 10 } },
    };
    /** The flyer states of each level's shooter phase. */
    private static final int[][] FLYERS = { { 25, 28 }, { 26, 27, 28 }, { 25, 26, 27, 28 } };

    /**
     * Values of mode; PAUSE keeps the interrupted mode in pausedMode, so draw can still show that
     * game behind the menu.
     */
    static final int SPLASH = 0, TITLE = 1, MAP = 2, ACTION = 3, SHOOTER = 4, BOSS = 5, CLEAR = 6,
            GAMEOVER = 7, PAUSE = 8, ENDING = 9;
    /**
     * Bits of screen.keyState; SOFT matches any of three bits, and any one of them pauses the game
     * or backs out of the map.
     */
    private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, JUMP = 64, SPECIAL = 128,
            SOFT = 1024 | 2048 | 8192;

    /**
     * Indexed by actor state; several states share one loaded instance, and states without a file
     * name stay null.
     */
    private final AnimatedActor[] templates = new AnimatedActor[37];
    final AnimatedActor[] actors = new AnimatedActor[10];
    final AnimatedActor[] projectiles = new AnimatedActor[12];
    private final AnimatedActor[] effects = new AnimatedActor[12];
    /**
     * Scratch list for depth sorting; 35 holds the player plus all three pools (1 + 10 + 12 + 12).
     */
    private final AnimatedActor[] order = new AnimatedActor[35];
    AnimatedActor player;
    int mode;
    private int pausedMode;
    private int modeTimer;
    private int menuIndex;
    /**
     * Last tick's keys, kept so update can tell a fresh press from a held key.
     */
    private int prevKeys;
    /**
     * Track to resume after a pause or a hide; -1 means none, set at clear and game over so
     * nothing restarts.
     */
    private int music = -1;
    int lives;
    int score;
    int kills;
    int killTarget;
    /**
     * Index of the next wave to spawn; it equals the level's wave count once every wave has come
     * out.
     */
    private int wave;
    private int stageLength;
    private int specialWait;
    /**
     * Ticks since the last punch; past 12 the combo starts over.
     */
    private int comboWait;
    private int spawnWait;
    /**
     * Ticks left before the sight may fire again.
     */
    private int shotWait;
    /**
     * Screen position of the shooter sight; crossY is bounded between 24 and near the bottom of
     * the field.
     */
    int crossX;
    int crossY;
    String message;
    private int messageTimer;

    static {
        // Building the tables at class load lets random and sin work before any scene exists.
        CalraRel.classLoaded("br");
        initTables();
    }

    public GameScene() {
        // removeActor is static and reads this link to credit kills and score, so the scene built
        // last is the one that gets them.
        AnimatedActor.game = this;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new AnimatedActor();
        }
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i] = new AnimatedActor();
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new AnimatedActor();
        }
        player = new AnimatedActor();
    }

    /**
     * Takes the metrics from the canvas, loads every actor file once and the music, and starts
     * on the splash.
     */
    public void init() throws Exception {
        screenWidth = GameScreen3.screenWidth;
        fieldHeight = GameScreen3.screenHeight - 16;
        // The vanishing point sits halfway down the field below the 16-pixel HUD band, e.g. 16 +
        // 192 / 2 = 112 on a 208-pixel screen.
        horizonY = 16 + fieldHeight / 2;
        screenOffsetY = 100;
        maxY = GameScreen3.screenHeight - screenOffsetY - 6;
        gravity = GameScreen3.identity(2 << 16);
        // Keyed by file name so each file is read once; all ten thug states, 2 to 11, share one
        // instance.
        Hashtable loaded = new Hashtable();
        for (int state = 0; state < templates.length; state++) {
            String name = templateName(state);
            if (name != null) {
                if (loaded.get(name) == null) {
                    loaded.put(name, new AnimatedActor(name));
                }
                templates[state] = (AnimatedActor) loaded.get(name);
            }
        }
        GameScreen3.loadMusic();
        mode = SPLASH;
        modeTimer = 20;
    }

    /**
     * States without a file (0, 13, 19 to 22 and 32 to 35) return null and leave their template
     * null.
     */
    private static String templateName(int state) {
        if (state == 1) {
            return "hero";
        } else if (state >= 2 && state <= 11) {
            return "thug";
        } else if (state == 12) {
            return "boss";
        } else if (state == 17) {
            return "wave";
        } else if (state == 18) {
            return "knife";
        } else if (state == 24 || state == 31) {
            return "shot";
        } else if (state >= 25 && state <= 28) {
            return "ship";
        } else if ((state >= 14 && state <= 16) || state == 23 || state == 29 || state == 30 || state == 36) {
            return "fx";
        }
        return null;
    }

    public AnimatedActor getTemplate(int state) {
        return templates[state];
    }

    /** Synchronized, so a caller holding the scene's lock sees no tick in between. */
    public synchronized void update() {
        int keys = screen.keyState;
        // Only bits that went down this tick; FIRE held over several ticks counts once.
        int pressed = keys & ~prevKeys;
        prevKeys = keys;
        if (messageTimer > 0) {
            messageTimer--;
        }
        switch (mode) {
            case SPLASH:
                // The splash lasts 20 ticks unless any key is pressed first.
                if (--modeTimer <= 0 || pressed != 0) {
                    toTitle();
                }
                break;
            case TITLE:
                updateTitle(pressed);
                break;
            case MAP:
                if ((pressed & FIRE) != 0) {
                    startStage();
                } else if ((pressed & SOFT) != 0) {
                    toTitle();
                }
                break;
            case ACTION:
            case BOSS:
                // Pausing skips the rest of the tick, so the world does not move on the tick the
                // key is pressed.
                if ((pressed & SOFT) != 0) {
                    screen.pauseScene();
                    break;
                }
                updateStreet(keys, pressed);
                break;
            case SHOOTER:
                if ((pressed & SOFT) != 0) {
                    screen.pauseScene();
                    break;
                }
                updateShooter(keys);
                break;
            case CLEAR:
                if (--modeTimer <= 0) {
                    // Stage 2 is the last, so clearing it leads to the ending instead of the map.
                    if (level == 2) {
                        mode = ENDING;
                        modeTimer = 60;
                    } else {
                        level++;
                        // Saving after the increment stores the next stage, so a loaded game
                        // resumes on the map at the stage still to play.
                        saveGame();
                        toMap();
                    }
                }
                break;
            case GAMEOVER:
            case ENDING:
                // FIRE is accepted only once the timer is below 30: after 20 ticks of game over
                // (which starts at 50), or 30 of the ending (which starts at 60).
                if (--modeTimer <= 0 || (modeTimer < 30 && (pressed & FIRE) != 0)) {
                    toTitle();
                }
                break;
            case PAUSE:
                updatePause(pressed);
                break;
        }
        // Repainting on every tick keeps the menus and timers on screen in step, even when nothing
        // moved.
        screen.requestRepaint();
    }

    private void updateTitle(int pressed) {
        // The title items match the draw order: 0 loads the save, 1 starts a new game, 2 toggles
        // sound, 3 quits.
        menuIndex = moveMenu(pressed, 4);
        if ((pressed & FIRE) != 0) {
            if (menuIndex == 0) {
                if (loadGame()) {
                    toMap();
                } else {
                    showMessage(GameScreen3.getText(12));
                }
            } else if (menuIndex == 1) {
                // A new game resets stage, lives and score; the save record stays until the next
                // stage is cleared.
                level = 0;
                lives = 3;
                score = 0;
                messageTimer = 0;
                toMap();
            } else if (menuIndex == 2) {
                toggleSound();
            } else {
                // The music stops before the loop is told to stop, so no track keeps playing after
                // quitting.
                GameScreen3.stopMusic();
                screen.stopRunning();
            }
        }
    }

    private void updatePause(int pressed) {
        menuIndex = moveMenu(pressed, 3);
        // Either a soft key or FIRE on the first item resumes play and restarts the remembered
        // track.
        if ((pressed & SOFT) != 0 || ((pressed & FIRE) != 0 && menuIndex == 0)) {
            mode = pausedMode;
            playMusic(music);
        } else if ((pressed & FIRE) != 0) {
            if (menuIndex == 1) {
                toggleSound();
            } else {
                toTitle();
            }
        }
    }

    private int moveMenu(int pressed, int count) {
        if ((pressed & UP) != 0) {
            // Adding count - 1 moves up with wrap-around; index 0 of 4 becomes (0 + 3) % 4 = 3.
            return (menuIndex + count - 1) % count;
        }
        if ((pressed & DOWN) != 0) {
            return (menuIndex + 1) % count;
        }
        return menuIndex;
    }

    private void showMessage(String text) {
        message = text;
        messageTimer = 30;
    }

    private void playMusic(int id) {
        // The id is stored even when it is -1, so later resumes know there is nothing to play.
        music = id;
        if (id >= 0) {
            GameScreen3.playSound(id, 0);
        }
    }

    private void toggleSound() {
        // Only channel 0 of the sound flags is used; turning it on restarts the remembered track
        // at once.
        GameScreen3.soundEnabled[0] = !GameScreen3.soundEnabled[0];
        if (GameScreen3.soundEnabled[0]) {
            playMusic(music);
        } else {
            GameScreen3.stopMusic();
        }
    }

    private void toTitle() {
        mode = TITLE;
        menuIndex = 0;
        // Only the pools are freed; the player actor is set up again by respawnPlayer when a stage
        // starts.
        clearActors();
        playMusic(0);
    }

    private void toMap() {
        mode = MAP;
        clearActors();
        // Track 0 keeps playing when coming from the title, instead of starting over.
        if (music != 0) {
            playMusic(0);
        }
    }

    /**
     * The whole game state fits in one record: stage, lives, score. It is written when a stage is
     * cleared, so a loaded game starts on the map at the next stage.
     */
    private void saveGame() {
        // The record is 6 bytes: stage and lives as one byte each, then the score as an int.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(level);
            out.writeByte(lives);
            out.writeInt(score);
            out.close();
            // A failing store write falls through to the catch and shows an error text instead of
            // the saved text.
            GameScreen3.saveRecord(STORE_NAME, bytes.toByteArray());
            showMessage(GameScreen3.getText(13));
        } catch (Exception e) {
            showMessage(GameScreen3.getText(24));
        }
    }

    private boolean loadGame() {
        try {
            // A missing or short record throws and returns false, and the title then shows a
            // message instead of opening the map.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen3.loadRecord(STORE_NAME)));
            // readByte is signed, which holds the stage index and a lives count below 128.
            level = in.readByte();
            lives = in.readByte();
            score = in.readInt();
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void onShow() {
        // Nothing restarts in PAUSE, where the menu decides, or on the splash, where no track was
        // chosen yet.
        if (mode != PAUSE && mode != SPLASH) {
            playMusic(music);
        }
    }

    /**
     * A game in play stops in the pause menu, whether the hide came from outside (a call) or
     * from the game's own pause key; the music stops in any case, and onShow or the menu starts
     * it again.
     */
    public void pause(boolean interrupted) {
        // Outside play the mode is left alone and only the music stops.
        if (mode == ACTION || mode == SHOOTER || mode == BOSS) {
            pausedMode = mode;
            mode = PAUSE;
            menuIndex = 0;
        }
        GameScreen3.stopMusic();
    }

    private void clearActors() {
        for (int i = 0; i < actors.length; i++) {
            actors[i].release();
        }
        for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].release();
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i].release();
        }
    }

    /**
     * Returns the first slot whose state is 0, or null when the pool is full; callers then drop
     * the spawn.
     */
    private static AnimatedActor freeSlot(AnimatedActor[] pool) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].state == 0) {
                return pool[i];
            }
        }
        return null;
    }

    private static int liveCount(AnimatedActor[] pool) {
        int n = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].state != 0) {
                n++;
            }
        }
        return n;
    }

    /** Fighters have 16 frames: idle, walk, three attacks, fall, land, finisher, stun, knockdown. */
    private static void setupFighter(AnimatedActor a, int state) {
        a.setup(state, 0, 2, 2, 2, 4, 2, 6, 2, 8, 2, 10, 1, 11, 1, 12, 2, 2, 2, 14, 1, 15, 1, 4, 2, 2);
        // A reused slot may still hold stun, flash and height from its last occupant, so they are
        // reset here.
        a.hitStun = 0;
        a.damageFlash = 0;
        a.posZ = 0;
    }

    private AnimatedActor spawnProp(AnimatedActor[] pool, int state, int delay) {
        AnimatedActor a = freeSlot(pool);
        if (a != null) {
            int n = templates[state].frames.length;
            // Every clip spans all n frames of the template, so whichever animation id gets set,
            // the whole strip plays.
            a.setup(state, 0, n, 0, n, 0, n, 0, n, 0, n, 0, n, 0, n, 0, n, 0, n, 0, n, 0, n, 0, n, delay);
            a.hitStun = 0;
            // Props start facing right; callers that need another direction set it after this.
            a.facingRight = true;
        }
        return a;
    }

    private void respawnPlayer(int x) {
        setupFighter(player, 1);
        player.group = 1;
        // The player always starts with 20 health, halfway into the street's depth.
        player.health = player.maxHealth = 20;
        player.facingRight = true;
        player.setPosition(x, maxY / 2, 0);
    }

    void startStage() {
        clearActors();
        cameraX = 0;
        // The street is 4 + level screens long, e.g. 4 * 176 = 704 pixels at level 0 on a
        // 176-pixel screen.
        stageLength = screenWidth * (4 + level);
        wave = 0;
        respawnPlayer(40);
        mode = ACTION;
        showMessage(GameScreen3.formatTextArg(8, "" + (level + 1)));
        // Each stage has two tracks, street then shooter: 4 and 5 for level 0, up to 8 and 9 for
        // level 2.
        playMusic(4 + level * 2);
    }

    private int waveTrigger(int k) {
        // Triggers are spread evenly up to the last camera position; with stageLength 704, width
        // 176 and four waves they are 132, 264, 396 and 528.
        return (k + 1) * (stageLength - screenWidth) / WAVES[level].length;
    }

    private void spawnWave() {
        int[] states = WAVES[level][wave];
        for (int k = 0; k < states.length; k++) {
            AnimatedActor a = freeSlot(actors);
            if (a == null) {
                break;
            }
            // Even members come from the right and odd ones from the left; facingRight = dir < 0
            // turns each toward the middle.
            int dir = (k % 2 == 0) ? 1 : -1;
            setupFighter(a, states[k]);
            a.setSpawn(wave + 1, wave, 2 + level / 2, 5 + level, dir);
            a.health = a.maxHealth = 3 + level;
            a.facingRight = dir < 0;
            // Each member stands 24 pixels further out than the last, 20 pixels beyond the screen
            // edge, at a random depth from 0 to maxY - 1.
            a.setPosition(cameraX + (dir > 0 ? screenWidth + 20 + k * 24 : -20 - k * 24), random(maxY), 0);
        }
        wave++;
    }

    void toShooter() {
        clearActors();
        mode = SHOOTER;
        kills = 0;
        // The shooter needs 6, 8 or 10 kills for levels 0, 1 and 2.
        killTarget = 6 + 2 * level;
        crossX = screenWidth / 2;
        // The sight starts at the centre of the vanishing point.
        crossY = horizonY;
        spawnWait = 10;
        showMessage(GameScreen3.getText(18));
        playMusic(5 + level * 2);
    }

    void toBoss() {
        clearActors();
        mode = BOSS;
        // The boss fight takes place on the last screen of the street.
        cameraX = stageLength - screenWidth;
        // respawnPlayer resets health to 20, so the health left after the shooter is put back
        // afterwards.
        int health = player.health;
        respawnPlayer(cameraX + 40);
        player.health = health;
        // The pools were just cleared, so slot 0 is free; drawHud reads the boss's health bar from
        // this slot.
        AnimatedActor boss = actors[0];
        setupFighter(boss, 12);
        boss.setSpawn(9, level, 2 + level / 2, 6 + level, -1);
        boss.health = boss.maxHealth = 20 + 10 * level;
        // The boss enters 20 pixels beyond the right edge, halfway into the street's depth.
        boss.setPosition(cameraX + screenWidth + 20, maxY / 2, 0);
        showMessage(GameScreen3.getText(11));
        playMusic(3);
    }

    private void toClear() {
        clearActors();
        mode = CLEAR;
        modeTimer = 45;
        score += 500;
        // With no track remembered, onShow and the pause logic start nothing during the clear
        // screen.
        music = -1;
        GameScreen3.playSound(2, 1);
    }

    private void toGameOver() {
        clearActors();
        mode = GAMEOVER;
        modeTimer = 50;
        music = -1;
        GameScreen3.playSound(1, 1);
    }

    private void playerDied() {
        lives--;
        if (lives <= 0) {
            toGameOver();
        } else if (mode == SHOOTER) {
            // In the shooter a lost life only refills health; there is no position to reset.
            player.health = player.maxHealth;
        } else {
            // The player respawns where it fell, with full health.
            respawnPlayer(roundPx(player.posX));
            // A nonzero hitStun makes hittable false, so the player cannot be hurt until it is
            // back to 0, and drawActor blinks it meanwhile.
            player.hitStun = -30;
        }
    }

    private static int roundPx(int fixed) {
        return AnimatedActor.roundFixed(fixed);
    }

    /**
     * One tick of the street: the player, the enemies, knives and the special wave, sparks, then
     * the camera. The camera stops at each wave's trigger until the wave is beaten.
     */
    private void updateStreet(int keys, int pressed) {
        // The player moves first; its death may switch to game over, which the next check catches
        // before anything else moves.
        updatePlayer(keys, pressed);
        if (mode != ACTION && mode != BOSS) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            AnimatedActor a = actors[i];
            if (a.state == 0) {
                continue;
            }
            // The AI may free the slot, hence the state check right after.
            a.updateAi(player);
            if (a.state == 0) {
                continue;
            }
            // Keeps all but the dashers and runners within reach of the locked camera.
            int x = roundPx(a.posX) - cameraX;
            if ((a.state < 6 || a.state > 9) && (x < -10 || x > screenWidth + 10)) {
                // The actor is put back 10 pixels outside the edge it crossed, e.g. screen x -30
                // becomes cameraX - 10.
                a.posX = (cameraX + (x < 0 ? -10 : screenWidth + 10)) << 16;
            }
            a.tick();
            if (a.state == 0) {
                continue;
            }
            a.updateScreenPosition();
            // A runner held at the screen's right edge by updatePhysics has run off.
            if (a.state == 9 && a.phase > 5 && a.screenX >= screenWidth) {
                removeActor(a);
                continue;
            }
            if (a.damageFlash > 0) {
                a.damageFlash--;
            }
            // Enemy attack clips 2 to 4 hurt the player on contact; the boss (state 12) takes 2
            // health, others 1.
            if ((a.animId == 2 || a.animId == 3 || a.animId == 4) && hittable(player) && reaches(a, player)) {
                damage(player, a.state == 12 ? 2 : 1, a);
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            AnimatedActor p = projectiles[i];
            // Knives (18) move before they animate; the special wave (17) animates first, because
            // its tick may end it.
            if (p.state == 18) {
                p.updatePhysics(p);
                if (p.state == 0) {
                    continue;
                }
                p.tick();
                p.updateScreenPosition();
                // A knife is freed on its first hit, so it hurts only once.
                if (hittable(player) && touches(p, player)) {
                    damage(player, 2, p);
                    removeProjectile(p);
                }
            } else if (p.state == 17) {
                p.tick();
                if (p.state == 0) {
                    continue;
                }
                p.updatePhysics(p);
                p.updateScreenPosition();
                for (int j = 0; j < actors.length; j++) {
                    // The wave is not freed on a hit, so in one pass it can strike every enemy it
                    // crosses; damage names the player as the source, so victims turn toward the
                    // player.
                    if (actors[j].state != 0 && hittable(actors[j]) && touches(p, actors[j])) {
                        damage(actors[j], 2, player);
                    }
                }
            }
        }
        updateEffects();
        if (player.state == 0) {
            return;
        }
        boolean enemiesLeft = liveCount(actors) > 0;
        if (mode == BOSS) {
            if (!enemiesLeft) {
                toClear();
            }
            return;
        }
        // With enemies alive the limit is the current camera, so it does not move; otherwise it
        // may advance to the next trigger, held at the last one once every wave is out.
        int limit = enemiesLeft ? cameraX : waveTrigger(Math.min(wave, WAVES[level].length - 1));
        // The camera aims to keep the player a third of the way across the screen.
        int target = roundPx(player.posX) - screenWidth / 3;
        if (target > limit) {
            target = limit;
        }
        if (target > cameraX) {
            cameraX = target;
        }
        // Each wave spawns only when the screen is clear and the camera has reached that wave's
        // trigger.
        if (!enemiesLeft && wave < WAVES[level].length && cameraX >= waveTrigger(wave)) {
            spawnWave();
        } else if (!enemiesLeft && wave == WAVES[level].length && cameraX >= waveTrigger(wave - 1)) {
            toShooter();
        }
    }

    /**
     * Arrows walk (2 pixels a tick in depth, 3 across), 5 punches through a four-hit combo, 1
     * jumps and 3 throws the special wave. Only idle, walking or airborne moves take input.
     */
    private void updatePlayer(int keys, int pressed) {
        AnimatedActor p = player;
        if (p.cooldown > 0) {
            p.cooldown--;
        }
        if (specialWait > 0) {
            specialWait--;
        }
        if (p.damageFlash > 0) {
            p.damageFlash--;
        }
        int anim = p.animId;
        // Idle (0) and walking (1) take all input; the airborne clips 5 and 6 may only steer.
        boolean free = anim == 0 || anim == 1;
        if (free || anim == 5 || anim == 6) {
            int vx = (keys & LEFT) != 0 ? -3 : (keys & RIGHT) != 0 ? 3 : 0;
            int vy = (keys & UP) != 0 ? -2 : (keys & DOWN) != 0 ? 2 : 0;
            p.velX = vx << 16;
            p.velY = vy << 16;
            if (vx != 0) {
                p.facingRight = vx > 0;
            }
            if (free) {
                // More than 12 ticks without a punch send the combo back to its first hit.
                if (++comboWait > 12) {
                    p.phase = 0;
                }
                if ((pressed & FIRE) != 0) {
                    p.velX = p.velY = 0;
                    // Combo phases 0 to 2 play attack clips 2 to 4, and phase 3 plays the
                    // finisher, clip 7.
                    p.setAnimation(p.phase == 3 ? 7 : 2 + p.phase);
                    comboWait = 0;
                } else if ((pressed & SPECIAL) != 0 && specialWait == 0) {
                    p.velX = p.velY = 0;
                    p.setAnimation(7);
                    // The special wave can be thrown again only after 40 ticks.
                    specialWait = 40;
                    AnimatedActor w = spawnProp(projectiles, 17, 1);
                    if (w != null) {
                        w.facingRight = p.facingRight;
                        // The wave starts 16 pixels ahead of the player, on the player's depth
                        // line.
                        w.setPosition(roundPx(p.posX) + (p.facingRight ? 16 : -16), roundPx(p.posY), 0);
                    }
                } else if ((pressed & JUMP) != 0) {
                    p.setAnimation(6);
                    // A negative velZ is upward, since the height counts down toward the sky.
                    p.velZ = -GameScreen3.identity(13 << 16);
                } else {
                    p.setAnimation(vx != 0 || vy != 0 ? 1 : 0);
                }
            }
        } else if (anim != 10 && anim != 11) {
            p.velX = p.velY = 0;
        }
        p.updatePhysics(p);
        // tick returning false marks the player as lost; the rest of the tick is skipped.
        if (!p.tick()) {
            playerDied();
            return;
        }
        // A jump or fall ends at rest on the ground, with no height and no vertical speed.
        if ((p.animId == 5 || p.animId == 6) && p.posZ == 0 && p.velZ == 0) {
            p.setAnimation(0);
        }
        int x = roundPx(p.posX);
        // The player is held 8 pixels inside both edges of the camera.
        if (x < cameraX + 8) {
            p.posX = (cameraX + 8) << 16;
        } else if (x > cameraX + screenWidth - 8) {
            p.posX = (cameraX + screenWidth - 8) << 16;
        }
        p.updateScreenPosition();
        // Clips 2 to 4 and 7 hit every reachable enemy; the finisher, 7, takes 3 health.
        if (p.animId == 2 || p.animId == 3 || p.animId == 4 || p.animId == 7) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].state != 0 && hittable(actors[i]) && reaches(p, actors[i])) {
                    damage(actors[i], p.animId == 7 ? 3 : 1, p);
                }
            }
        }
    }

    /** Not already hurt, not down, and not invulnerable after a hit. */
    private static boolean hittable(AnimatedActor a) {
        // hittable stays false while hitStun is nonzero, so an overlap that lasts several ticks
        // does not hit again at once.
        return a.hitStun == 0 && a.animId != 10 && a.animId != 11 && a.animId != 12 && !a.invulnerable;
    }

    /**
     * The hit: the victim turns to the attacker, loses health and is stunned, or knocked down
     * for good when its health runs out (group 0 makes the second landing its last).
     */
    private void damage(AnimatedActor v, int amount, AnimatedActor from) {
        v.health -= amount;
        v.hitStun = -8;
        v.damageFlash = 6;
        v.facingRight = from.posX > v.posX;
        // random(3) picks one of the three spark states 14 to 16, placed 24 pixels above the
        // victim.
        AnimatedActor spark = spawnProp(effects, 14 + random(3), 1);
        if (spark != null) {
            // One pixel deeper in y, so the depth sort draws the spark in front of the victim.
            spark.setPosition(roundPx(v.posX), roundPx(v.posY) + 1, roundPx(v.posZ) - 24);
        }
        if (v.health <= 0) {
            v.group = 0;
            v.setAnimation(10);
        } else {
            v.setAnimation(9);
        }
        if (v != player) {
            // Each hit on an enemy scores 10; kills score more in removeActor.
            score += 10;
        }
    }

    /**
     * Shared scratch buffers that every box call overwrites.
     */
    private static final int[] boxA = new int[4];
    private static final int[] boxB = new int[4];

    /** Screen rectangle of the body box (reach false) or the attack box (reach true). */
    private static boolean box(AnimatedActor a, boolean reach, int[] out) {
        // A box row holds the body at bytes 0 to 3 and the reach at 4 to 7, as left, top, right,
        // bottom; a 12-byte row adds mirrored x edges, with the body at 8 and 9 and the reach at
        // 10 and 11.
        byte[] hb = a.hitBoxes[a.animStart + a.animOffset - a.frameBase];
        boolean flipped = hb.length == 12 && !a.facingRight;
        int base = reach ? 4 : 0;
        if (flipped) {
            out[0] = hb[reach ? 10 : 8];
            out[2] = hb[reach ? 11 : 9];
        } else {
            out[0] = hb[base];
            out[2] = hb[base + 2];
        }
        out[1] = hb[base + 1];
        out[3] = hb[base + 3];
        out[0] += a.screenX;
        out[2] += a.screenX;
        out[1] += a.screenY;
        out[3] += a.screenY;
        // A box whose right edge is not past its left edge counts as absent, so that frame neither
        // hits nor can be hit.
        return out[2] > out[0];
    }

    private static boolean overlap(AnimatedActor a, boolean reach, AnimatedActor b) {
        int depth = a.posY - b.posY;
        // Actors more than 12 pixels apart in depth never touch, whatever their screen boxes show.
        if (depth < -(12 << 16) || depth > (12 << 16)) {
            return false;
        }
        if (!box(a, reach, boxA) || !box(b, false, boxB)) {
            return false;
        }
        // Strict comparisons mean boxes that only share an edge do not overlap.
        return boxA[0] < boxB[2] && boxB[0] < boxA[2] && boxA[1] < boxB[3] && boxB[1] < boxA[3];
    }

    private static boolean reaches(AnimatedActor a, AnimatedActor b) {
        return overlap(a, true, b);
    }

    private static boolean touches(AnimatedActor a, AnimatedActor b) {
        return overlap(a, false, b);
    }

    /**
     * A finished wind-up (clip 13) of a knife thrower, or of the boss, throws a knife at the
     * player at the thrower's range speed.
     */
    public void finishAttack(AnimatedActor a) {
        // Only the knife thrower (state 10) and the boss (12) throw; other states return at once.
        if (a.state != 10 && a.state != 12) {
            return;
        }
        AnimatedActor k = spawnProp(projectiles, 18, 2);
        if (k != null) {
            k.facingRight = player.posX > a.posX;
            k.linkedSprite = a;
            k.setPosition(roundPx(a.posX), roundPx(a.posY), -24);
            // The knife moves across at the thrower's range value in pixels a tick, toward the
            // side the player is on.
            k.velX = k.facingRight ? a.range << 16 : -(a.range << 16);
        }
    }

    private void updateEffects() {
        for (int i = 0; i < effects.length; i++) {
            AnimatedActor e = effects[i];
            // Sparks 14 to 16 use street positions; every other effect floats in the shooter's
            // projected space.
            if (e.state >= 14 && e.state <= 16) {
                e.tick();
                if (e.state != 0) {
                    e.updateScreenPosition();
                }
            } else if (e.state != 0) {
                e.updateFloating();
                if (e.state != 0) {
                    e.updateProjectedPosition();
                }
            }
        }
    }

    /**
     * One tick of the shooter phase. The arrows move the sight, 5 fires into the screen; flyers
     * come in until the phase's count is shot down, then the boss follows.
     */
    private void updateShooter(int keys) {
        // The sight moves 4 pixels a tick, held 8 pixels inside the side edges.
        if ((keys & LEFT) != 0 && crossX > 8) {
            crossX -= 4;
        } else if ((keys & RIGHT) != 0 && crossX < screenWidth - 8) {
            crossX += 4;
        }
        if ((keys & UP) != 0 && crossY > 24) {
            crossY -= 4;
        } else if ((keys & DOWN) != 0 && crossY < 16 + fieldHeight - 8) {
            crossY += 4;
        }
        if (player.damageFlash > 0) {
            player.damageFlash--;
        }
        // A shot every 4 ticks while FIRE is held: one tick to fire, then three of waiting.
        if (shotWait > 0) {
            shotWait--;
        } else if ((keys & FIRE) != 0) {
            AnimatedActor s = spawnProp(projectiles, 31, 1);
            if (s != null) {
                s.originX = crossX;
                s.originY = crossY;
                // Projected coordinates are offsets from the vanishing point.
                s.setPositionProjected(crossX - screenWidth / 2, crossY - horizonY, 0);
                s.velZ = GameScreen3.identity(16 << 16);
                shotWait = 3;
            }
        }
        // At level 0 at most 3 flyers fly at once, and spawning stops once kills plus live flyers
        // reach 6.
        if (--spawnWait < 0 && liveCount(actors) < 3 + level && kills + liveCount(actors) < killTarget) {
            spawnFlyer();
            spawnWait = 20;
        }
        for (int i = 0; i < actors.length; i++) {
            AnimatedActor e = actors[i];
            if (e.state == 0) {
                continue;
            }
            e.updateMotion();
            e.tick();
            e.updateProjectedPosition();
            // A state-28 flyer changes its pose on about one tick in 15.
            if (e.state == 28 && random(15) == 0) {
                e.updatePose();
            }
            if (e.damageFlash > 0) {
                e.damageFlash--;
            }
        }
        for (int i = 0; i < projectiles.length; i++) {
            AnimatedActor s = projectiles[i];
            if (s.state == 31) {
                s.updateMotion();
                // The shot keeps under the sight while it flies away from the screen.
                int scale = 160 - roundPx(s.posZ) / 2;
                // At depth 0 the scale is 160 and the offset is unchanged; at depth 200 the scale
                // is 60, so a 30-pixel offset becomes 30 * 160 / 60 = 80.
                s.posX = ((s.originX - screenWidth / 2) * 160 / scale) << 16;
                s.posY = ((s.originY - horizonY) * 160 / scale) << 16;
                s.updateProjectedPosition();
                // Shots are dropped past depth 260.
                if (roundPx(s.posZ) > 260) {
                    removeProjectile(s);
                    continue;
                }
                for (int j = 0; j < actors.length; j++) {
                    AnimatedActor e = actors[j];
                    int dz = s.posZ - e.posZ;
                    // A hit needs the shot within 24 pixels in depth, within half the flyer's
                    // width plus 3 across, and within its height plus 3 above its bottom edge.
                    if (e.state != 0 && dz > -(24 << 16) && dz < (24 << 16)
                            && Math.abs(s.screenX - e.screenX) < e.currentWidth() / 2 + 3
                            && s.screenY > e.screenY - e.currentHeight() - 3 && s.screenY < e.screenY + 3) {
                        hitFlyer(e);
                        removeProjectile(s);
                        // One shot downs at most one flyer.
                        break;
                    }
                }
            } else if (s.state == 24) {
                s.updateMotion();
                s.updateProjectedPosition();
                if (s.posZ <= 0) {
                    // An enemy shot that reaches depth 0 within 14 pixels of the sight costs 2
                    // health; one that misses just vanishes.
                    if (Math.abs(s.screenX - crossX) < 14 && Math.abs(s.screenY - crossY) < 14) {
                        player.health -= 2;
                        player.damageFlash = 6;
                        if (player.health <= 0) {
                            playerDied();
                        }
                    }
                    removeProjectile(s);
                }
            }
        }
        updateEffects();
        // The mode check keeps a game over from this tick from being replaced by the boss.
        if (mode == SHOOTER && kills >= killTarget) {
            toBoss();
        }
    }

    private void spawnFlyer() {
        // Never null here: updateShooter spawns only while fewer than 3 + level flyers live, at
        // most 5 of the 10 slots.
        AnimatedActor e = freeSlot(actors);
        int[] states = FLYERS[level];
        int state = states[random(states.length)];
        e.setup(state, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 3);
        e.hitStun = 0;
        e.damageFlash = 0;
        e.setSpawn(1, level, 2 + level, 0, 0);
        e.health = e.maxHealth = 1 + level;
        e.timer = 10 + random(20);
        e.pose = 1;
        // x lies within a third of the width either side of centre, e.g. random(117) - 58 gives
        // -58 to 58 for 176 pixels.
        int x = random(screenWidth * 2 / 3) - screenWidth / 3;
        // State 28 starts above the top of the field; the rest start in the middle half of its
        // height.
        int y = state == 28 ? -fieldHeight / 2 - 10 : random(fieldHeight / 2) - fieldHeight / 4;
        // Depth is random from 60 to 159.
        e.setPositionProjected(x, y, 60 + random(100));
        e.originX = e.posX;
        e.originY = e.posY;
        // State 25 drifts sideways at its move speed; state 28 takes its first pose at once.
        if (state == 25) {
            e.velX = e.moveSpeed << 16;
        } else if (state == 28) {
            e.updatePose();
        }
    }

    private void hitFlyer(AnimatedActor e) {
        e.health--;
        e.damageFlash = 6;
        // Blast 29 marks a hit and blast 30 a kill.
        AnimatedActor blast = spawnProp(effects, e.health > 0 ? 29 : 30, 1);
        if (blast != null) {
            blast.setPositionProjected(roundPx(e.posX), roundPx(e.posY), roundPx(e.posZ));
        }
        if (e.health <= 0) {
            AnimatedActor debris = spawnProp(effects, 23, 2);
            if (debris != null) {
                debris.timer = 8;
                debris.setPositionProjected(roundPx(e.posX), roundPx(e.posY), roundPx(e.posZ));
            }
            // Health is at or below 0 here, so removeActor counts the kill and adds its score.
            removeActor(e);
        }
    }

    /**
     * A flyer's shot comes out of the screen: type 0 straight, type 1 at the sight, type 2 at
     * the sight give or take a little.
     */
    public void spawnShot(AnimatedActor a, int type) {
        AnimatedActor s = spawnProp(projectiles, 24, 1);
        if (s == null) {
            return;
        }
        s.setPositionProjected(roundPx(a.posX), roundPx(a.posY), roundPx(a.posZ));
        // The number of steps is the shooter's depth divided by 6, plus one so it is never zero,
        // e.g. depth 120 gives 21.
        int steps = roundPx(a.posZ) / 6 + 1;
        s.velZ = -GameScreen3.identity(6 << 16);
        if (type > 0) {
            int tx = crossX - screenWidth / 2;
            int ty = crossY - horizonY;
            if (type == 2) {
                tx += random(33) - 16;
                ty += random(33) - 16;
            }
            // The offset to the target is split evenly over those steps, so the shot comes out
            // toward it.
            s.velX = ((tx << 16) - s.posX) / steps;
            s.velY = ((ty << 16) - s.posY) / steps;
        }
    }

    /** The end of the special wave's single pass. */
    public static void onEffectEnd(AnimatedActor a) {
        a.release();
    }

    /** An enemy that is down for good, or ran off, leaves its slot; a beaten one scores. */
    public static void removeActor(AnimatedActor a) {
        // A runner that got away still has health, so it is freed without a kill or score.
        GameScene scene = AnimatedActor.game;
        if (a.health <= 0 && scene != null) {
            scene.kills++;
            // The boss (state 12) is worth 1000 and any other enemy 100.
            scene.score += a.state == 12 ? 1000 : 100;
        }
        a.release();
    }

    public static void removeProjectile(AnimatedActor a) {
        a.release();
    }

    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        // Shifting right without sign drops the sign bit, so the remainder lies from 0 to n - 1.
        return (rnd.nextInt() >>> 1) % n;
    }

    private static int sin(int angle) {
        // Masking wraps any angle into one turn of 256; the second half is the first half negated,
        // so sin(192) = -256.
        angle &= 255;
        return angle < 128 ? sineTable[angle] : -sineTable[angle - 128];
    }

    /**
     * The angle, 0 to 255 in the sineTable's steps, of the direction from a to b, as
     * setVelocity takes it: x goes with the sine, y with the cosine.
     */
    public static int angleTo(AnimatedActor a, AnimatedActor b) {
        // The offsets are rounded to whole pixels first.
        int dx = AnimatedActor.roundFixed(b.posX - a.posX);
        int dy = AnimatedActor.roundFixed(b.posY - a.posY);
        int best = 0;
        int bestDot = Integer.MIN_VALUE;
        // Every fourth angle is tried, 64 in all; the best dot product wins, and equal offsets
        // return 0.
        for (int angle = 0; angle < 256; angle += 4) {
            int dot = sin(angle) * dx + sin(angle + 64) * dy;
            if (dot > bestDot) {
                bestDot = dot;
                best = angle;
            }
        }
        return best;
    }

    /** Speed is in whole pixels a tick; the velocity is 16.16 fixed point. */
    public static void setVelocity(AnimatedActor a, int angle, int speed) {
        // The table is scaled by 256, so shifting by 8 more gives 16.16 fixed point: speed 3 at
        // angle 64 gives 256 * 3 << 8 = 3 << 16.
        a.velX = (sin(angle) * speed) << 8;
        a.velY = (sin(angle + 64) * speed) << 8;
    }

    public void draw(Graphics g) {
        int w = screenWidth;
        int h = GameScreen3.screenHeight;
        g.setClip(0, 0, w, h);
        // While paused, the game in progress is drawn behind the menu.
        int shown = mode == PAUSE ? pausedMode : mode;
        if (shown == ACTION || shown == BOSS || shown == CLEAR) {
            drawStreet(g);
            drawHud(g);
        } else if (shown == SHOOTER) {
            drawField(g);
            drawHud(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
        }
        g.setFont(GameScreen3.boldFont);
        switch (mode) {
            case SPLASH:
                g.setFont(GameScreen3.plainFont);
                // Anchor 17 is HCENTER | TOP; the 20 and 24 used below are LEFT | TOP and RIGHT |
                // TOP.
                GameScreen3.drawEmbossedText(g, GameScreen3.getText(52), GameScreen3.centerX, GameScreen3.centerY, 17, 0);
                break;
            case TITLE:
                GameScreen3.drawEmbossedText(g, GameScreen3.titles[0], w / 2, 40, 17, 0);
                drawMenu(g, new String[] { GameScreen3.getText(1), GameScreen3.getText(0), soundText(), GameScreen3.getText(4) }, 90);
                break;
            case MAP:
                drawMap(g);
                break;
            case CLEAR:
                GameScreen3.drawEmbossedText(g, GameScreen3.getText(9), w / 2, h / 2 - 10, 17, 0);
                break;
            case GAMEOVER:
                GameScreen3.drawEmbossedText(g, GameScreen3.getText(10), w / 2, h / 2 - 10, 17, 0);
                break;
            case ENDING:
                GameScreen3.drawEmbossedText(g, GameScreen3.getText(17), w / 2, h / 2 - 10, 17, 0);
                break;
            case PAUSE:
                g.setColor(0);
                g.fillRect(20, 50, w - 40, 90);
                GameScreen3.drawEmbossedText(g, GameScreen3.getText(7), w / 2, 56, 17, 0);
                drawMenu(g, new String[] { GameScreen3.getText(5), soundText(), GameScreen3.getText(6) }, 80);
                break;
        }
        if (messageTimer > 0 && message != null) {
            g.setFont(GameScreen3.boldFont);
            // The message moves out of the way of the title menu and the map text.
            GameScreen3.drawShadowText(g, message, w / 2, mode == TITLE ? 66 : mode == MAP ? 124 : 20, 17);
        }
    }

    private String soundText() {
        return GameScreen3.getText(GameScreen3.soundEnabled[0] ? 2 : 3);
    }

    private void drawMenu(Graphics g, String[] items, int y) {
        g.setFont(GameScreen3.plainFont);
        for (int i = 0; i < items.length; i++) {
            // The selected item is embossed and the rest are dimmed; the items are 18 pixels
            // apart.
            if (i == menuIndex) {
                GameScreen3.drawEmbossedText(g, items[i], screenWidth / 2, y + i * 18, 17, 0);
            } else {
                GameScreen3.drawDimText(g, items[i], screenWidth / 2, y + i * 18, 17, 1);
            }
        }
    }

    private void drawMap(Graphics g) {
        int[] xs = { 30, 88, 146 };
        int[] ys = { 150, 100, 60 };
        g.setColor(0x204020);
        g.fillRect(0, 16, screenWidth, GameScreen3.screenHeight - 16);
        g.setColor(0xC0A060);
        g.drawLine(xs[0], ys[0], xs[1], ys[1]);
        g.drawLine(xs[1], ys[1], xs[2], ys[2]);
        for (int i = 0; i < 3; i++) {
            // Cleared stages are green, the current one yellow and later ones grey.
            g.setColor(i < level ? 0x40C040 : i == level ? 0xFFE040 : 0x808080);
            g.fillArc(xs[i] - 8, ys[i] - 8, 16, 16, 0, 360);
        }
        g.setFont(GameScreen3.boldFont);
        GameScreen3.drawEmbossedText(g, GameScreen3.getText(19), screenWidth / 2, 20, 17, 0);
        g.setFont(GameScreen3.plainFont);
        GameScreen3.drawShadowText(g, GameScreen3.formatTextArg(8, "" + (level + 1)) + ": " + GameScreen3.getText(20 + level), screenWidth / 2, 166, 17);
        GameScreen3.drawShadowText(g, GameScreen3.getText(16), screenWidth / 2, 184, 17);
        GameScreen3.drawShadowText(g, GameScreen3.formatTextArg(15, "" + lives), 4, 40, 20);
    }

    private void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, 16);
        g.setColor(0x800000);
        g.fillRect(4, 4, 50, 8);
        g.setColor(0xE03030);
        // The bar is 50 pixels at full health; the max guards keep it from going negative or
        // dividing by zero.
        g.fillRect(4, 4, Math.max(0, 50 * player.health / Math.max(1, player.maxHealth)), 8);
        g.setFont(GameScreen3.plainFont);
        GameScreen3.drawShadowText(g, GameScreen3.formatTextArg(15, "" + lives), 60, 2, 20);
        GameScreen3.drawShadowText(g, "" + score, screenWidth - 4, 2, 24);
        // The boss bar also shows while a boss fight is paused.
        if (mode == BOSS || pausedMode == BOSS && mode == PAUSE) {
            AnimatedActor boss = actors[0];
            if (boss.state == 12) {
                g.setColor(0x8030A0);
                g.fillRect(4, GameScreen3.screenHeight - 8, (screenWidth - 8) * Math.max(0, boss.health) / boss.maxHealth, 4);
            }
        }
    }

    /** The street scrolls with the camera; actors are drawn far to near. */
    private void drawStreet(Graphics g) {
        int w = screenWidth;
        int h = GameScreen3.screenHeight;
        // The sky tint changes with the stage.
        g.setColor(0x203060 + level * 0x101000);
        g.fillRect(0, 16, w, screenOffsetY - 46);
        // Buildings repeat every 64 world pixels; the world index of each one, modulo 3, picks one
        // of three heights.
        for (int x = -(cameraX % 64); x < w; x += 64) {
            g.setColor(0x404860);
            g.fillRect(x + 4, 30 + ((x + cameraX) / 64 % 3) * 8, 52, screenOffsetY - 60);
        }
        g.setColor(0x505050);
        g.fillRect(0, screenOffsetY - 30, w, h - screenOffsetY + 30);
        g.setColor(0x707070);
        for (int x = -(cameraX % 32); x < w; x += 32) {
            g.drawLine(x, screenOffsetY - 30, x - 20, h);
        }
        // Sorting starts from the player, then every live, drawable pool member.
        int n = 0;
        if (player.state != 0) {
            order[n++] = player;
        }
        n = collect(actors, n);
        n = collect(projectiles, n);
        n = collect(effects, n);
        // Insertion sort by posY, so smaller depth, toward the far edge, is drawn first; equal
        // depths keep their collected order.
        for (int i = 1; i < n; i++) {
            AnimatedActor a = order[i];
            int j = i;
            while (j > 0 && order[j - 1].posY > a.posY) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = a;
        }
        for (int i = 0; i < n; i++) {
            AnimatedActor a = order[i];
            // Only actors with a mirrored half, the fighters, get a ground shadow.
            if (a.specialFrames < a.frames.length) {
                g.setColor(0x303030);
                g.fillArc(roundPx(a.posX) - cameraX - 12, roundPx(a.posY) + screenOffsetY - 3, 24, 6, 0, 360);
            }
            drawActor(g, a, a.screenX, a.screenY);
        }
    }

    /**
     * Appends the pool's live members that have frames, starting at n, and returns the new count.
     */
    private int collect(AnimatedActor[] pool, int n) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].state != 0 && pool[i].frames != null) {
                order[n++] = pool[i];
            }
        }
        return n;
    }

    /** Fighters facing left take the mirrored second half of their frames. */
    private void drawActor(Graphics g, AnimatedActor a, int x, int y) {
        // An odd damageFlash hides the actor on that tick, and so does bit 1 of a hitStun below
        // -8, such as the -30 after a respawn; both make it blink.
        if ((a.damageFlash & 1) != 0 || (a.hitStun < -8 && (a.hitStun & 2) != 0)) {
            return;
        }
        int frame = a.animStart + a.animOffset;
        // The mirrored frames follow the normal ones, specialFrames further on.
        if (!a.facingRight && a.specialFrames < a.frames.length) {
            frame += a.specialFrames;
        }
        a.draw(g, frame, x, y);
    }

    /** The shooter field: a floor grid to the vanishing point, flyers and shots far to near. */
    private void drawField(Graphics g) {
        int w = screenWidth;
        int h = GameScreen3.screenHeight;
        g.setColor(0x000020);
        g.fillRect(0, 16, w, h - 16);
        g.setColor(0x204080);
        // Lines from the vanishing point fan out across three screen widths to form the floor.
        for (int x = -w; x <= 2 * w; x += 32) {
            g.drawLine(w / 2, horizonY, x, h);
        }
        int n = collect(actors, 0);
        n = collect(projectiles, n);
        n = collect(effects, n);
        for (int i = 1; i < n; i++) {
            AnimatedActor a = order[i];
            int j = i;
            // Sorted by falling depth, so the farthest sprite is drawn first.
            while (j > 0 && order[j - 1].posZ < a.posZ) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = a;
        }
        for (int i = 0; i < n; i++) {
            AnimatedActor a = order[i];
            // The projected position is a sprite's bottom centre, so it is shifted up by its
            // height and left by half its width.
            drawActor(g, a, a.screenX - a.currentWidth() / 2, a.screenY - a.currentHeight());
        }
        if ((player.damageFlash & 1) == 0) {
            // The player is fixed at the bottom centre, in frame 0, blinking while damageFlash is
            // odd.
            player.draw(g, 0, w / 2 - 16, h - 40);
        }
        g.setColor(0xFFFFFF);
        // Four strokes with a 3-pixel gap around the sight point.
        g.drawLine(crossX - 8, crossY, crossX - 3, crossY);
        g.drawLine(crossX + 3, crossY, crossX + 8, crossY);
        g.drawLine(crossX, crossY - 8, crossX, crossY - 3);
        g.drawLine(crossX, crossY + 3, crossX, crossY + 8);
    }

    private static void initTables() {
        rnd = new Random();
        sineTable = new int[128];
        for (int i = 0; i < 128; i++) {
            // Half a turn over 128 steps: index 0 gives 0 and index 64 gives 256.
            sineTable[i] = (int) (Math.sin(Math.PI * i / 128) * 256);
        }
        enemyPatterns = new int[][][] {
            { { 2 }, { 2 }, { 3 }, { 10 }, { 0 }, { 0 } },
            { { 4 }, { 4 }, { 10 }, { 6 }, { 5 }, { 0 } },
            { { 5 }, { 5 }, { 10 }, { 11 }, { 8 }, { 7 } },
        };
        flyerPatterns = new int[][][] {
            { { 1 }, { 2 }, { 3 }, { 2 }, { 0 }, { 0 } },
            { { 1 }, { 2 }, { 4 }, { 3 }, { 0 }, { 0 } },
            { { 1 }, { 4 }, { 2 }, { 4 }, { 3 }, { 1 } },
        };
    }

    /**
     * Runs the class's load-time steps again, rebuilding rnd, sineTable and the pattern tables.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("br");
        initTables();
    }

    /**
     * Clears every static field, including rnd and sineTable, so staticClinitSuperClone must run
     * before random, sin or the pattern tables are used again.
     */
    public static void staticSuperCleaningRoutine() {
        screen = null;
        cameraX = 0;
        screenOffsetY = 0;
        screenWidth = 0;
        horizonY = 0;
        maxY = 0;
        gravity = 0;
        level = 0;
        fieldHeight = 0;
        sineTable = null;
        enemyPatterns = null;
        flyerPatterns = null;
        rnd = null;
    }
}
