package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * The animated sprites of GameScreen4, made by id (0 to 61). Each id has one row of animation
 * data: its place on the 176x205 screen, its size and colour, and how many frames of how many
 * milliseconds each of its sequences has. A sprite is drawn as a flat box of its colour; the
 * running frame shows as a bar along its bottom edge and the sequence as small marks at its top.
 */
public final class Sprite3 {
    /** getState() value of a sprite that is not playing: stopped, or run to its last frame. */
    private static final int FINISHED = 64;

    // The columns of a data row.
    private static final int X = 0;
    private static final int Y = 1;
    private static final int W = 2;
    private static final int H = 3;
    private static final int COLOR = 4;
    private static final int FRAMES = 5;
    private static final int FRAME_MS = 6;
    private static final int SEQUENCES = 7;

    /** One row per id, set by init. */
    private static int[][] anims;
    /** The sprites made since the last releaseAll. */
    private static Vector created;

    static {
        // staticClinitSuperClone makes this same call again, for when the class is set up anew
        // without being reloaded.
        CalraRel.classLoaded("Sprite3");
    }

    private int[] anim;
    private int sequence;
    private int frame;
    private int time;
    private int state;
    private int posX;
    private int posY;

    /**
     * A new sprite starts stopped at frame 0 of sequence 0 and shows nothing moving until play or
     * restart.
     */
    private Sprite3(int[] anim) {
        this.anim = anim;
        state = FINISHED;
    }

    /** Loads the animation data of every id. */
    public static void init() {
        // Row index is the id, so create accepts 0 to 61; each row holds the eight columns named
        // above, in that order.
        anims = new int[][] {
            // x, y, w, h, colour, frames, frame ms, sequences
            {  0,   0, 176, 205, 0x2F4F8F,  1, 100, 1}, // 0 background: tutorial, mode 2 first part
            {  8,  95,  56,  88, 0xE0A060,  6, 100, 1}, // 1 player, hit
            {  8,  95,  56,  88, 0xA06040,  6, 100, 1}, // 2 player, miss
            { 84,  95,  56,  88, 0x60A0E0,  6, 100, 1}, // 3 partner, hit
            { 84,  95,  56,  88, 0x4060A0,  6, 100, 1}, // 4 partner, miss
            { 84,  95,  56,  88, 0x60E0A0,  6, 100, 1}, // 5
            { 84,  95,  56,  88, 0x40A060,  6, 100, 1}, // 6
            { 84,  95,  56,  88, 0xE060A0,  6, 100, 1}, // 7
            { 84,  95,  56,  88, 0xA04060,  6, 100, 1}, // 8
            {  0,   0, 176, 205, 0x4F2F6F,  1, 100, 1}, // 9 background: mode 1
            { 66,  60,  44, 110, 0xF0C8A0,  4, 150, 7}, // 10 hands: 3 per level, 3 levels
            { 66,  60,  44, 110, 0xE0B890,  4, 150, 7}, // 11
            { 66,  60,  44, 110, 0xD0A880,  4, 150, 7}, // 12
            { 66,  60,  44, 110, 0xC09870,  4, 150, 7}, // 13
            { 66,  60,  44, 110, 0xB08860,  4, 150, 7}, // 14
            { 66,  60,  44, 110, 0xA07850,  4, 150, 7}, // 15
            { 66,  60,  44, 110, 0x906840,  4, 150, 7}, // 16
            { 66,  60,  44, 110, 0x805830,  4, 150, 7}, // 17
            { 66,  60,  44, 110, 0x704820,  4, 150, 7}, // 18
            {  0,   0, 176, 205, 0x2F6F4F,  1, 100, 1}, // 19 background: timed mode, mode 2 second part
            {  8,  95,  56,  88, 0xE0E060,  6, 100, 1}, // 20 player, hit
            {  8,  95,  56,  88, 0xA0A040,  6, 100, 1}, // 21 player, miss
            { 84,  95,  56,  88, 0x60E0E0,  6, 100, 1}, // 22 partner, hit
            { 84,  95,  56,  88, 0x40A0A0,  6, 100, 1}, // 23 partner, miss
            { 84,  95,  56,  88, 0xA0E060,  6, 100, 1}, // 24
            { 84,  95,  56,  88, 0x70A040,  6, 100, 1}, // 25
            { 84,  95,  56,  88, 0xE0A0E0,  6, 100, 1}, // 26
            { 84,  95,  56,  88, 0xA070A0,  6, 100, 1}, // 27
            {  0,   0, 176, 205, 0x1F1F3F,  1, 100, 1}, // 28 background: round result
            { 30,  70, 100, 100, 0x33CC33,  8, 150, 1}, // 29 win
            { 30,  70, 100, 100, 0xCC3333,  8, 150, 1}, // 30 lose
            {  0,   0,  66,  69, 0x8899CC,  1, 100, 5}, // 31 level picture, one sequence per level
            {  0,   0,  12,  12, 0xFF3300,  4, 100, 2}, // 32 help arrow: 0 up, 1 right
            {  0,   0,  16,  16, 0xFFD700,  1, 100, 2}, // 33 star: 0 open, 1 passed
            {  0,   0,  16,  16, 0x888888,  1, 100, 1}, // 34
            {  0,   0,  12,  12, 0xFFFFFF,  6,  80, 1}, // 35 left arrow
            {  0,   0,  12,  12, 0xFFFFFF,  6,  80, 1}, // 36 right arrow
            {  0,   0,  30,  30, 0x555555,  1, 100, 1}, // 37 lock
            { 40,  60,  80,  20, 0xFFEE88, 10, 100, 1}, // 38 meter at 70 % of goal
            { 40,  60,  80,  20, 0xFFCC44, 10, 100, 1}, // 39 meter at 80 % of goal
            { 40,  60,  80,  20, 0xFF9900, 10, 100, 1}, // 40 meter at the goal
            { 20,  70,  40,  40, 0xCCCCFF, 10, 100, 1}, // 41
            { 20,  70,  40,  40, 0x9999FF, 10, 100, 1}, // 42 low meter
            {  0,  62,  48,  16, 0xFFFF99, 10, 100, 1}, // 43 bonus, placed across the top
            {  0,  57, 161, 131, 0xFFFFFF,  4,  80, 1}, // 44 flash
            { 30,  80,  40,  40, 0xCCFFCC, 10, 100, 1}, // 45
            { 30,  80,  40,  40, 0x99FF99, 10, 100, 1}, // 46
            { 20,  70,  40,  40, 0xFFCCCC, 10, 100, 1}, // 47
            { 60,  70,  40,  40, 0xFF9999, 10, 100, 1}, // 48
            {100,  70,  40,  40, 0xFFCCFF, 10, 100, 1}, // 49
            { 40, 110,  40,  40, 0xFF99FF, 10, 100, 1}, // 50
            {150,  60,  26,  40, 0xCCFFFF, 10, 100, 1}, // 51 over the meter
            {  0, 186, 176,  19, 0xFFFF66, 10, 100, 1}, // 52 bonus over the bottom bar
            { 80, 110,  40,  40, 0x99FFFF, 10, 100, 1}, // 53
            { 80, 110,  40,  40, 0xCCCC99, 10, 100, 1}, // 54
            {140, 100,  36,  40, 0xFFCC99, 10, 100, 1}, // 55 over the meter
            {140, 100,  36,  40, 0xFF9966, 10, 100, 1}, // 56 over the meter and bottom bar
            {150,  60,  26, 120, 0x99CCFF, 10, 100, 1}, // 57 over the meter
            { 20, 120,  40,  40, 0xCC99FF, 10, 100, 1}, // 58
            { 60, 120,  40,  40, 0x9966FF, 10, 100, 1}, // 59
            {100, 120,  40,  40, 0xFF66CC, 10, 100, 1}, // 60
            { 60,  90,  40,  40, 0x66CCFF, 10, 100, 1}, // 61
        };
        // A fresh list on every init: sprites made before it are no longer reached by releaseAll.
        created = new Vector();
    }

    /**
     * An id outside 0 to 61 throws ArrayIndexOutOfBoundsException, and a call before init throws
     * NullPointerException. The sprite stays listed until releaseAll.
     */
    public static Sprite3 create(int id) {
        Sprite3 sprite = new Sprite3(anims[id]);
        created.addElement(sprite);
        return sprite;
    }

    /** Releases every sprite made so far; a released sprite no longer draws or animates. */
    public static void releaseAll() {
        // Each sprite keeps its fields; only its row is dropped. The list is emptied after the
        // loop, so every sprite is released once.
        for (int i = 0; i < created.size(); i++)
            ((Sprite3) created.elementAt(i)).release();
        created.removeAllElements();
    }

    public void release() {
        // Afterwards draw, update and nextSequence do nothing. The setters and rewind, play and
        // stop still change fields.
        anim = null;
    }

    public void draw(Graphics g) {
        if (anim == null)
            return;
        int x = anim[X] + posX;
        int y = anim[Y] + posY;
        int w = anim[W];
        int h = anim[H];
        g.setColor(anim[COLOR]);
        g.fillRect(x, y, w, h);
        // A one-frame, one-sequence row, such as a background, is drawn as a bare fill, with no
        // outline, marks or bar.
        if (anim[FRAMES] > 1 || anim[SEQUENCES] > 1) {
            g.setColor(0);
            // One less than the size, so the outline covers the same w by h pixels as the fill.
            g.drawRect(x, y, w - 1, h - 1);
            // One 3x3 mark per sequence number, 4 pixels apart: sequence 0 shows none and sequence
            // 3 shows three.
            for (int i = 0; i < sequence; i++)
                g.fillRect(x + 2 + 4 * i, y + 2, 3, 3);
            // The bar fills the inner width in steps of one frame. For w 56 and 6 frames, frame 0
            // gives 1*54/6 = 9 pixels and frame 5 gives all 54.
            g.fillRect(x + 1, y + h - 3, (frame + 1) * (w - 2) / anim[FRAMES], 2);
        }
    }

    /** Draws the sprite inside the clip x, y, w, h, which stays set afterwards. */
    public void draw(Graphics g, int x, int y, int w, int h) {
        // The clip is not restored, so later drawing on g stays inside it.
        g.setClip(x, y, w, h);
        draw(g);
    }

    /** Moves a playing sprite on by elapsed ms; it stops on its last frame. */
    public void update(long elapsed) {
        if ((anim == null) || (state == FINISHED))
            return;
        time += (int) elapsed;
        // One call can pass several frames. With 100 ms frames, frame 0 and 250 ms elapsed give
        // frame 2 with 50 ms kept. The last frame holds one full period before play ends, and
        // frame stays on it.
        while (time >= anim[FRAME_MS]) {
            time -= anim[FRAME_MS];
            if (frame < anim[FRAMES] - 1) {
                frame++;
            } else {
                time = 0;
                state = FINISHED;
                return;
            }
        }
    }

    public void setSequence(int sequence) {
        // There is no range check, and the playing state is kept; the marks in draw show whatever
        // number is set.
        this.sequence = sequence;
        rewind();
    }

    public int getSequence() {
        return sequence;
    }

    /** Goes to the following sequence, after the last one back to the first. */
    public void nextSequence() {
        // With 7 sequences, 6 goes to 0. A released sprite keeps its sequence.
        if (anim != null)
            setSequence((sequence + 1) % anim[SEQUENCES]);
    }

    /** Plays from the first frame. */
    public void restart() {
        rewind();
        play();
    }

    /** Back to the first frame; playing or not stays as it was. */
    public void rewind() {
        frame = 0;
        time = 0;
    }

    /** Plays on from the current frame, or from the first after the sprite ran to its end. */
    public void play() {
        // A sprite that finished, or was stopped on its last frame, starts again from frame 0;
        // otherwise it goes on where it was.
        if ((anim != null) && (frame == anim[FRAMES] - 1))
            rewind();
        state = 0;
    }

    public void stop() {
        state = FINISHED;
    }

    /** FINISHED (64) when the sprite is not playing, else 0. */
    public int getState() {
        return state;
    }

    /** Places the sprite at x, y from the place its data gives it. */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Sprite3");
    }

    public static void staticSuperCleaningRoutine() {
        // Until init runs again, create and releaseAll throw NullPointerException.
        anims = null;
        created = null;
    }
}
