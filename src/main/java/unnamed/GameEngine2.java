package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

/**
 * The game's canvas and its thread: the loading bar, the splash, the menus with the sound, music,
 * vibration and quality settings, the text panels and the exit question, all drawn and run by
 * DialogScreen. The settings are kept in the record store "cfg".
 */
public final class GameEngine2 extends GameCanvas2 implements Runnable {

    static final int STATE_NONE = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_OVERLAY = 2;
    static final int STATE_MENU = 3;
    static final int STATE_TEXT = 4;

    // Script entries: 0 main menu, 5 settings menu; 6, 8, 9 and 10 are the toggles DialogScreen
    // acts on (music, sound, vibration, quality).
    static final byte ITEM_HELP = 2;
    static final byte ITEM_ABOUT = 3;
    static final byte ITEM_EXIT = 4;

    static final int LOAD_STEPS = 4;

    public static boolean soundOn;
    public static int currentSound;
    public static int menuTrackIndex;

    public Image panelImage;
    public Image panelTopImage;
    public Image panelBottomImage;
    public Image backdropImage;
    public Image footerImage;
    public int panelBodyHeight;
    public int panelEdgeHeight;
    public int softKeyOffset;
    public int qualityLevel;
    public boolean panelHidden;
    public boolean useInlineText;
    public boolean soundSupported;
    public boolean musicSupported;
    public boolean vibrationOn;
    public String[][] texts;
    public String statusText;
    public int[][] frameTable;

    int state;
    boolean running;
    Thread thread;
    Image frameImage;
    Image tileImage;
    byte[][] script;
    int lastKey;
    /**
     * This guards state and the DialogScreen set-up against paint(), which runs on the display
     * thread, not on the game thread.
     */
    final Object lock = new Object();

    static {
        CalraRel.classLoaded("bf");
        // Track 6 is the menu music, and it is also the highest index the #15 code cycles through.
        menuTrackIndex = 6;
    }

    public void startGame() {
        FakeDisplay.getDisplay(LauncherMidlet.instance).setCurrent(this);
        // A second call only shows the canvas again; the thread is created once.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Paints at once: DialogScreen moves its marks (the loading bar's last column, the slides) on
     * as soon as the frame is asked for.
     */
    public void requestRepaint() {
        repaint();
        serviceRepaints();
    }

    public void run() {
        DialogScreen.init(this, getWidth(), getHeight());
        texts = DialogScreen.parseTable("t", 0);
        // The panels' texts stand in the table's third row when it has one, else in their own files.
        useInlineText = texts.length > 2;
        statusText = LauncherMidlet.instance.getAppProperty("MIDlet-Version");
        findAudio();
        loadPanels();
        backdropImage = DialogScreen.loadImage("bg");
        // The loading panel takes the size of the menu's rows.
        initMenu();

        synchronized (lock) {
            // The bar has LOAD_STEPS steps, one for each load() call below. texts[0] needs at
            // least three columns.
            DialogScreen.initProgressScreen(LOAD_STEPS, 0x102040, 24, 114, 128, 6, backdropImage, null, texts[0][2]);
            state = STATE_LOADING;
        }
        // One frame is painted before loading starts, so the empty bar shows at once.
        requestRepaint();
        for (int i = 0; i < LOAD_STEPS; i++) {
            load(i);
            DialogScreen.advanceProgress(1);
        }
        synchronized (lock) {
            state = STATE_NONE;
            DialogScreen.releaseText();
        }

        // The splash: the backdrop and its footer without the panel, until a key or three seconds.
        panelHidden = true;
        waitKey(3000L);
        panelHidden = false;

        while (running) {
            // The script is handed to DialogScreen again on every pass, since showText set up a
            // text panel in its place.
            initMenu();
            synchronized (lock) {
                state = STATE_MENU;
            }
            // A negative item means the menu was left without a choice, and it is treated like
            // exit.
            byte item = DialogScreen.runMenuLoop();
            synchronized (lock) {
                state = STATE_NONE;
            }
            // The sound toggles leave their change in soundOn only.
            saveSettings(true, false);
            if (item == ITEM_HELP) {
                showText("hlp", 0, true);
            } else if (item == ITEM_ABOUT) {
                showText("abt", 1, false);
            } else if (item == ITEM_EXIT || item < 0) {
                // The exit question: yes on the left soft key, fire or 5; no on the right soft
                // key, # or 0.
                DialogScreen.fadeStep = 0;
                int key;
                do {
                    key = waitKey(0L);
                } while (running && key != 20 && key != 21 && key != 53 && key != 22 && key != 35 && key != 48);
                // Any no key goes back round to the menu. So does running turning false, which
                // also ends the outer loop.
                if (key == 20 || key == 21 || key == 53) {
                    exit();
                }
            }
        }
    }

    /** MIDI gives the music toggle, sampled sound (AMR or WAV) the sound toggle. */
    private void findAudio() {
        // Throwable is caught, so when the media API fails, both flags just stay false.
        try {
            String[] types = Manager.getSupportedContentTypes(null);
            // An implementation that names no types is taken to play MIDI.
            musicSupported = types.length == 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i].equals("audio/midi")) {
                    musicSupported = true;
                } else if (types[i].equals("audio/amr") || types[i].equals("audio/x-wav")) {
                    soundSupported = true;
                }
            }
        } catch (Throwable e) {
        }
    }

    /** The panel images, the frames of the soft keys and arrows, and their table. */
    private void loadPanels() {
        panelImage = DialogScreen.loadImage("pnl");
        panelTopImage = DialogScreen.loadImage("pnt");
        panelBottomImage = DialogScreen.loadImage("pnb");
        // Both heights come from the images, so loadPanels must run before initMenu lays out the
        // menu.
        panelBodyHeight = panelImage.getHeight();
        panelEdgeHeight = panelTopImage.getHeight();
        softKeyOffset = panelEdgeHeight;
        frameImage = DialogScreen.loadImage("ui");
        // The rows are source x, source y, width and height, as drawFrame reads them. Ids run
        // 0..109, so a frame row with a larger id throws.
        frameTable = new int[4][110];
        String[][] frames = DialogScreen.parseTable("frm", 0);
        for (int i = 0; i < frames.length; i++) {
            // Column 0 of each table row is the frame id, and columns 1 to 4 fill the four rows of
            // frameTable.
            int id = Integer.parseInt(frames[i][0]);
            for (int j = 0; j < 4; j++) {
                frameTable[j][id] = Integer.parseInt(frames[i][j + 1]);
            }
        }
    }

    private void load(int step) {
        switch (step) {
            case 0:
                // Sound, vibration and quality, or their defaults on the first start.
                if (DialogScreen.loadRecord("cfg", 4)) {
                    qualityLevel = DialogScreen.readShort(0);
                    vibrationOn = DialogScreen.readBoolean();
                    soundOn = DialogScreen.readBoolean();
                    DialogScreen.resetBuffer();
                    // run() called initMenu before loading, so script exists here and the toggles
                    // take the loaded values. Nothing is written back.
                    saveSettings(false, false);
                } else {
                    // Without a record the defaults are set and written, so the next start finds
                    // one.
                    saveSettings(true, true);
                }
                break;
            case 1:
                footerImage = DialogScreen.loadImage("ft");
                break;
            case 2:
                tileImage = DialogScreen.loadImage("tl");
                break;
            case 3:
                MusicPlayer.initialize(this);
                // Step 3 comes after step 0, so the menu track plays only if soundOn was loaded,
                // or defaulted, as on.
                playSound(menuTrackIndex, true);
                break;
        }
    }

    /**
     * Keeps the settings. With defaults they go back to sound on, vibration on and high quality
     * first; the menu's toggles then show them, and with write they are saved in the record store.
     */
    public void saveSettings(boolean write, boolean defaults) {
        if (defaults) {
            soundOn = true;
            vibrationOn = true;
            qualityLevel = 0;
        }
        if (script != null) {
            // Entries 6 and 8 share one flag, so the music and sound toggles always show soundOn.
            // Index 2 holds 0 for on and 1 for off.
            script[6][2] = script[8][2] = (byte) (soundOn ? 0 : 1);
            script[9][2] = (byte) (vibrationOn ? 0 : 1);
            script[10][2] = (byte) qualityLevel;
        }
        if (write) {
            // The buffer is 4 bytes, the size load(0) asks loadRecord for.
            DialogScreen.allocBuffer(4);
            DialogScreen.writeBytes(DialogScreen.encodeBool(soundOn));
            DialogScreen.writeBytes(DialogScreen.encodeBool(vibrationOn));
            DialogScreen.writeBytes(DialogScreen.encodeShort(qualityLevel));
            DialogScreen.saveRecord("cfg");
            DialogScreen.resetBuffer();
        }
    }

    /**
     * The menus: the main one (settings, help, about, exit) and the settings, where the music
     * toggle stands when MIDI plays and the sound toggle when only sampled sound does. High quality
     * scrolls a tiled background behind them.
     */
    private void initMenu() {
        if (script == null) {
            // Entry 6 is used when MIDI plays or no sampled sound does, and entry 8 otherwise. The
            // settings menu row lists it before 9 and 10.
            byte audio = (byte) (musicSupported || !soundSupported ? 6 : 8);
            // Rows are indexed by entry number. Row 7 only holds its place, so that 8, 9 and 10,
            // which saveSettings writes into, keep their indices.
            script = new byte[][] {
                {3, 0, 4, 0, 1, ITEM_HELP, ITEM_ABOUT, ITEM_EXIT},
                {3, 1, 5, 1},
                {1, 2, 1, 0},
                {1, 3, 1, 0},
                {1, 4, 1, 0},
                {3, 1, 3, 0, audio, 9, 10},
                {2, 2, 0, (byte) (musicSupported ? 1 : 0), 5, 6},
                {0}, // not used
                {2, 2, 0, (byte) (soundSupported ? 1 : 0), 7, 8},
                {2, 2, 0, 1, 9, 10},
                {2, 2, 0, 1, 11, 12},
            };
            // The toggles take the current settings as soon as the script exists.
            saveSettings(false, false);
        }
        synchronized (lock) {
            // The panel is centred vertically. For example, a height of 320 and a panel of 200
            // give (320 - 200) >> 1 = 60.
            DialogScreen.initScript(script, texts[1], 0, (getHeight() - panelBodyHeight) >> 1,
                    getWidth(), panelBodyHeight, DialogScreen.getLineHeight() + 5, 4, 0, 0,
                    null, tileImage, null, new int[] {106, 107}, false);
            DialogScreen.fadeStep = 0;
        }
    }

    /**
     * A text panel, from its own resource or the table's third row; when it ends, the hidden codes
     * typed on it act: #15 plays the next track, #25 gives a vibration, #85 brings the settings
     * back to their defaults.
     */
    private void showText(String name, int row, boolean scrollBar) {
        synchronized (lock) {
            // With inline text, the panel text comes from row 2 of the table: column 0 for help,
            // column 1 for about.
            DialogScreen.initTextPanel(useInlineText ? texts[2][row] : name, 0, 0, 0, getWidth(), getHeight(),
                    scrollBar, false, 0x2E01, 0, 0xFFC000, null, null);
            state = STATE_TEXT;
        }
        DialogScreen.runScrollLoop(false);
        boolean[] codes;
        synchronized (lock) {
            state = STATE_NONE;
            // The codes are read before releaseData is called, and under the lock.
            codes = DialogScreen.codesEntered;
            DialogScreen.releaseData();
        }
        if (codes[2]) {
            // This is the next track, wrapping after menuTrackIndex. With 6, track 6 goes back to
            // 0.
            playSound((currentSound + 1) % (menuTrackIndex + 1), true);
        }
        if (codes[1]) {
            MusicPlayer.vibrateClick();
        }
        if (codes[0]) {
            saveSettings(true, true);
            // The defaults have just set soundOn, so the current track always restarts here.
            if (soundOn) {
                playSound(currentSound, true);
            }
        }
    }

    /** Shows the overlay until a key (or the time, if not 0) and returns the key. */
    private int waitKey(long timeout) {
        // lastKey is cleared first, so only a key pressed during the wait ends it.
        lastKey = 0;
        synchronized (lock) {
            state = STATE_OVERLAY;
        }
        long end = System.currentTimeMillis() + timeout;
        // A timeout of 0 waits with no limit, and running turning false also ends the wait. The
        // result is 0 when the time ran out with no key.
        while (running && lastKey == 0 && (timeout == 0L || System.currentTimeMillis() < end)) {
            requestRepaint();
            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }
        }
        synchronized (lock) {
            state = STATE_NONE;
        }
        return lastKey;
    }

    private void exit() {
        running = false;
        MusicPlayer.shutdown();
        // thread is cleared, so a later startGame would create a new thread.
        thread = null;
        LauncherMidlet.quit();
    }

    /**
     * Draws frame id of the frame sheet at x, y as its left and top, or its left and bottom with
     * bottom set.
     */
    public void drawFrame(Graphics g, int id, int x, int y, boolean bottom) {
        int w = frameTable[2][id];
        int h = frameTable[3][id];
        if (bottom) {
            // With bottom set, y is the frame's lower edge. For example, y 100 and a height of 20
            // draw from 80.
            y -= h;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // The sheet is shifted so that frame id lands in the clip. clipRect only narrows the
        // current clip, and the previous clip is put back afterwards.
        g.clipRect(x, y, w, h);
        g.drawImage(frameImage, x - frameTable[0][id], y - frameTable[1][id], Graphics.LEFT | Graphics.TOP);
        g.setClip(cx, cy, cw, ch);
    }

    public void paint(Graphics g) {
        synchronized (lock) {
            // Every paint starts from the full clip, whatever an earlier paint left.
            g.setClip(0, 0, getWidth(), getHeight());
            switch (state) {
                case STATE_LOADING:
                    DialogScreen.paintBackground(g);
                    break;
                case STATE_OVERLAY:
                    g.setColor(0);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    DialogScreen.paintOverlay(g);
                    break;
                case STATE_MENU:
                    // Low quality leaves the tiled background still and plain.
                    DialogScreen.tileImage = qualityLevel == 0 ? tileImage : null;
                    DialogScreen.paintScreen(g);
                    break;
                case STATE_TEXT:
                    g.setColor(0x506EB8);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    DialogScreen.paintText(g);
                    break;
            }
        }
    }

    /**
     * DialogScreen's key numbers: the game actions (up 1, left 2, right 5, down 6), 20 for fire,
     * 21 and 22 for the soft keys, the keypad's own codes for the rest.
     */
    int dialogKey(int keyCode) {
        // The soft keys are matched before getGameAction, so their codes never pass through it.
        if (keyCode == -6) {
            return 21;
        }
        if (keyCode == -7) {
            return 22;
        }
        if (keyCode < 0) {
            try {
                int action = getGameAction(keyCode);
                // FIRE becomes 20 so that it does not clash with the keypad codes. Other actions
                // keep their MIDP number, and a code with no action gives 0.
                return action == FIRE ? 20 : action;
            } catch (Exception e) {
                // getGameAction throws for a code that is not valid, and that key then counts as
                // 0.
                return 0;
            }
        }
        // Non-negative codes pass on unchanged. For example, '5' stays 53.
        return keyCode;
    }

    public void __keyPressed(int keyCode) {
        int key = dialogKey(keyCode);
        switch (state) {
            case STATE_TEXT:
                DialogScreen.lastKeyTime = System.currentTimeMillis();
                DialogScreen.handleKey(key);
                break;
            case STATE_MENU:
                // 20 is fire, 21 the left soft key, 42 '*' and 53 '5'.
                if (vibrationOn && (key == 20 || key == 21 || key == 42 || key == 53)) {
                    MusicPlayer.vibrateClick();
                }
                DialogScreen.setKeyCode(key);
                break;
            default:
                // Outside the menu and the panels the key is handed to waitKey. A key of 0 leaves
                // the wait running.
                lastKey = key;
                break;
        }
    }

    public void __keyReleased(int keyCode) {
        if (state == STATE_TEXT) {
            DialogScreen.requestBack();
        }
    }

    /** Plays track index now, or with start false only makes it the current one. */
    public static void playSound(int index, boolean start) {
        currentSound = index;
        // With sound off only the index is kept, so a later playSound(currentSound, true) can
        // start the track.
        if (soundOn && start) {
            MusicPlayer.playTrack(index);
        }
    }

    public static void stopSound() {
        MusicPlayer.pendingIndex = -1;
        MusicPlayer.stopAllTracks();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bf");
        menuTrackIndex = 6;
    }

    /**
     * menuTrackIndex becomes 0, not 6, until staticClinitSuperClone runs again.
     */
    public static void staticSuperCleaningRoutine() {
        soundOn = false;
        currentSound = 0;
        menuTrackIndex = 0;
    }
}
