/*
 * Maps a class-name string to static routines on the classes imported above. reinitClass calls a
 * class's staticClinitSuperClone, and cleanClass calls its staticSuperCleaningRoutine. The key "j"
 * is the exception: it reaches PieceBoard.initStatics and PieceBoard.clearStatics instead. Both
 * methods check the same keys in the same order, so any name one accepts the other accepts too,
 * and a key picks the same class in both. Many keys differ from the Java name of the class they
 * reach, such as "M" for Launcher and "bl" for GameCore. ClassManager keeps no state of its own
 * and enforces no call order between the two methods.
 */
package calrarel;

import Valrinex.ww_Main;

import com.telrivia.fullscreen.FullCn;
import com.telrivia.fullscreen.FullE398Canvas;
import com.telrivia.fullscreen.FullNokiaCanvas;
import com.telrivia.fullscreen.FullVxxxBaseCanvas;
import com.telrivia.fullscreen.FullVxxxCanvas;
import com.telrivia.fullscreen.game.GAMECANVAS;

import game.Bitmap;
import game.GameEngine;
import game.HandlerFonts;
import game.HandlerSounds;
import game.Keyboard;
import game.Recorder;
import game.Sprite;

import unnamed.AnimatedActor;
import unnamed.AppMidlet;
import unnamed.BaseScreen;
import unnamed.DialogScreen;
import unnamed.ExpiryTask;
import unnamed.FontRenderer;
import unnamed.GameCanvas2;
import unnamed.GameCanvas3;
import unnamed.GameCanvas;
import unnamed.GameCore;
import unnamed.GameData;
import unnamed.GameEngine2;
import unnamed.GameLevel;
import unnamed.GameLoopCanvas;
import unnamed.GameMidlet;
import unnamed.GameObject;
import unnamed.GameScene2;
import unnamed.GameScene;
import unnamed.GameScreen2;
import unnamed.GameScreen3;
import unnamed.GameScreen4;
import unnamed.GameScreen;
import unnamed.GameThread;
import unnamed.GameUtils;
import unnamed.GloftRRRA;
import unnamed.Launcher;
import unnamed.LauncherMidlet;
import unnamed.Level;
import unnamed.LevelRenderer;
import unnamed.Main;
import unnamed.MainMidlet;
import unnamed.MazeGame;
import unnamed.MenuScreen;
import unnamed.MusicPlayer2;
import unnamed.MusicPlayer;
import unnamed.Particle;
import unnamed.PieceBoard;
import unnamed.ScaledGraphics;
import unnamed.Simpsons;
import unnamed.SoundPlayer2;
import unnamed.SoundPlayer;
import unnamed.Sprite2;
import unnamed.Sprite3;
import unnamed.Sprite4;
import unnamed.SpriteSheet2;
import unnamed.SpriteSheet3;
import unnamed.Test6;
import unnamed.TextResources;
import unnamed.TitleScreen;
import unnamed.Z;

/**
 * It has no instance members, and being abstract it cannot be instantiated directly, so callers
 * use ClassManager.reinitClass and ClassManager.cleanClass statically. To bring another class into
 * the scheme, import it and add a matching branch with the identical key to both methods. A branch
 * added to only one method leaves the other silently ignoring that name, because neither method
 * reports an unmatched key.
 */
public abstract class ClassManager {
    /**
     * The match is exact and case-sensitive against the literal below. Classes in the unnamed
     * package are keyed by their bare simple name ("M", "bl"), while packaged ones need the full
     * dotted name ("game.Sprite", "com.telrivia.fullscreen.b"): "b" alone is unnamed.SoundPlayer,
     * not com.telrivia.fullscreen.b. An unknown name falls through every branch and
     * returns silently with no error. A null name throws NullPointerException at the first equals
     * call.
     */
    public static void reinitClass(String className) {
        // The branches form one linear chain of String.equals tests, so the cost grows with a
        // key's position: "M" matches on the first test, while "bv" is reached only after every
        // earlier key has failed. All keys are distinct, so reordering branches changes only the
        // lookup cost, not which class is chosen. The target is reached through a static method
        // call, so the JVM first initializes that class if it has not been initialized yet. For
        // example, a first reinitClass("c") runs GameScreen4's static initializer and then its
        // staticClinitSuperClone.
        if (className.equals("M"))
            Launcher.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.FullCn"))
            FullCn.staticClinitSuperClone();
        else if (className.equals("c"))
            GameScreen4.staticClinitSuperClone();
        else if (className.equals("b"))
            SoundPlayer.staticClinitSuperClone();
        else if (className.equals("Sprite3"))
            Sprite3.staticClinitSuperClone();
        else if (className.equals("h"))
            SoundPlayer2.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.b"))
            FullVxxxBaseCanvas.staticClinitSuperClone();
        else if (className.equals("Test6"))
            Test6.staticClinitSuperClone();
        else if (className.equals("k"))
            GameCanvas3.staticClinitSuperClone();
        else if (className.equals("j"))
            PieceBoard.initStatics();
        else if (className.equals("f"))
            ScaledGraphics.staticClinitSuperClone();
        else if (className.equals("e"))
            TextResources.staticClinitSuperClone();
        else if (className.equals("d"))
            ExpiryTask.staticClinitSuperClone();
        else if (className.equals("l"))
            GameCanvas.staticClinitSuperClone();
        else if (className.equals("n"))
            MenuScreen.staticClinitSuperClone();
        else if (className.equals("o"))
            SpriteSheet3.staticClinitSuperClone();
        else if (className.equals("p"))
            MusicPlayer2.staticClinitSuperClone();
        else if (className.equals("q"))
            GameScene2.staticClinitSuperClone();
        else if (className.equals("Main"))
            Main.staticClinitSuperClone();
        else if (className.equals("game.Bitmap"))
            Bitmap.staticClinitSuperClone();
        else if (className.equals("game.GameEngine"))
            GameEngine.staticClinitSuperClone();
        else if (className.equals("game.HandlerFonts"))
            HandlerFonts.staticClinitSuperClone();
        else if (className.equals("game.HandlerSounds"))
            HandlerSounds.staticClinitSuperClone();
        else if (className.equals("game.Keyboard"))
            Keyboard.staticClinitSuperClone();
        else if (className.equals("game.Recorder"))
            Recorder.staticClinitSuperClone();
        else if (className.equals("game.Sprite"))
            Sprite.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.game.GAMECANVAS"))
            GAMECANVAS.staticClinitSuperClone();
        else if (className.equals("Valrinex.ww_Main"))
            ww_Main.staticClinitSuperClone();
        else if (className.equals("r"))
            FontRenderer.staticClinitSuperClone();
        else if (className.equals("s"))
            TitleScreen.staticClinitSuperClone();
        else if (className.equals("t"))
            BaseScreen.staticClinitSuperClone();
        else if (className.equals("u"))
            GameThread.staticClinitSuperClone();
        else if (className.equals("v"))
            GameData.staticClinitSuperClone();
        else if (className.equals("w"))
            MazeGame.staticClinitSuperClone();
        else if (className.equals("tr"))
            MainMidlet.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.c"))
            FullNokiaCanvas.staticClinitSuperClone();
        else if (className.equals("x"))
            GameLevel.staticClinitSuperClone();
        else if (className.equals("y"))
            GameLoopCanvas.staticClinitSuperClone();
        else if (className.equals("ba"))
            GameScreen.staticClinitSuperClone();
        else if (className.equals("I"))
            Sprite2.staticClinitSuperClone();
        else if (className.equals("bb"))
            GameMidlet.staticClinitSuperClone();
        else if (className.equals("Z"))
            Z.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.d"))
            FullVxxxCanvas.staticClinitSuperClone();
        else if (className.equals("bc"))
            GameCanvas2.staticClinitSuperClone();
        else if (className.equals("bd"))
            MusicPlayer.staticClinitSuperClone();
        else if (className.equals("be"))
            DialogScreen.staticClinitSuperClone();
        else if (className.equals("bf"))
            GameEngine2.staticClinitSuperClone();
        else if (className.equals("bg"))
            LauncherMidlet.staticClinitSuperClone();
        else if (className.equals("bh"))
            GameObject.staticClinitSuperClone();
        else if (className.equals("bi"))
            SpriteSheet2.staticClinitSuperClone();
        else if (className.equals("bj"))
            GameScreen2.staticClinitSuperClone();
        else if (className.equals("bk"))
            Particle.staticClinitSuperClone();
        else if (className.equals("GloftRRRA"))
            GloftRRRA.staticClinitSuperClone();
        else if (className.equals("Simpsons"))
            Simpsons.staticClinitSuperClone();
        else if (className.equals("bl"))
            GameCore.staticClinitSuperClone();
        else if (className.equals("bm"))
            LevelRenderer.staticClinitSuperClone();
        else if (className.equals("bn"))
            GameUtils.staticClinitSuperClone();
        else if (className.equals("g"))
            Level.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.e"))
            FullE398Canvas.staticClinitSuperClone();
        else if (className.equals("br"))
            GameScene.staticClinitSuperClone();
        else if (className.equals("bs"))
            AppMidlet.staticClinitSuperClone();
        else if (className.equals("bt"))
            GameScreen3.staticClinitSuperClone();
        else if (className.equals("bu"))
            AnimatedActor.staticClinitSuperClone();
        else if (className.equals("bv"))
            Sprite4.staticClinitSuperClone();
    }
    /**
     * Takes the same name forms as reinitClass: a bare simple name for classes in the unnamed
     * package and the full dotted name for packaged ones. An unknown name does nothing and a null
     * name throws NullPointerException. The same short name can stand for two different classes,
     * as "b" and "com.telrivia.fullscreen.b" do, so callers must pass the exact form listed.
     */
    public static void cleanClass(String className) {
        // Mirrors the chain in reinitClass key for key, calling the cleaning routine in place of
        // the reinit routine; "j" again goes to PieceBoard, here through clearStatics. The same
        // JVM rule holds: cleaning a class that has never been touched first runs its static
        // initializer. So cleanClass("game.Keyboard") on an uninitialized Keyboard initializes it
        // and only then calls staticSuperCleaningRoutine. Nothing here records which classes were
        // cleaned, so calling cleanClass twice for a name, or before reinitClass, simply invokes
        // the routine again and leaves the outcome to that class.
        if (className.equals("M"))
            Launcher.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.FullCn"))
            FullCn.staticSuperCleaningRoutine();
        else if (className.equals("c"))
            GameScreen4.staticSuperCleaningRoutine();
        else if (className.equals("b"))
            SoundPlayer.staticSuperCleaningRoutine();
        else if (className.equals("Sprite3"))
            Sprite3.staticSuperCleaningRoutine();
        else if (className.equals("h"))
            SoundPlayer2.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.b"))
            FullVxxxBaseCanvas.staticSuperCleaningRoutine();
        else if (className.equals("Test6"))
            Test6.staticSuperCleaningRoutine();
        else if (className.equals("k"))
            GameCanvas3.staticSuperCleaningRoutine();
        else if (className.equals("j"))
            PieceBoard.clearStatics();
        else if (className.equals("f"))
            ScaledGraphics.staticSuperCleaningRoutine();
        else if (className.equals("e"))
            TextResources.staticSuperCleaningRoutine();
        else if (className.equals("d"))
            ExpiryTask.staticSuperCleaningRoutine();
        else if (className.equals("l"))
            GameCanvas.staticSuperCleaningRoutine();
        else if (className.equals("n"))
            MenuScreen.staticSuperCleaningRoutine();
        else if (className.equals("o"))
            SpriteSheet3.staticSuperCleaningRoutine();
        else if (className.equals("p"))
            MusicPlayer2.staticSuperCleaningRoutine();
        else if (className.equals("q"))
            GameScene2.staticSuperCleaningRoutine();
        else if (className.equals("Main"))
            Main.staticSuperCleaningRoutine();
        else if (className.equals("game.Bitmap"))
            Bitmap.staticSuperCleaningRoutine();
        else if (className.equals("game.GameEngine"))
            GameEngine.staticSuperCleaningRoutine();
        else if (className.equals("game.HandlerFonts"))
            HandlerFonts.staticSuperCleaningRoutine();
        else if (className.equals("game.HandlerSounds"))
            HandlerSounds.staticSuperCleaningRoutine();
        else if (className.equals("game.Keyboard"))
            Keyboard.staticSuperCleaningRoutine();
        else if (className.equals("game.Recorder"))
            Recorder.staticSuperCleaningRoutine();
        else if (className.equals("game.Sprite"))
            Sprite.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.game.GAMECANVAS"))
            GAMECANVAS.staticSuperCleaningRoutine();
        else if (className.equals("Valrinex.ww_Main"))
            ww_Main.staticSuperCleaningRoutine();
        else if (className.equals("r"))
            FontRenderer.staticSuperCleaningRoutine();
        else if (className.equals("s"))
            TitleScreen.staticSuperCleaningRoutine();
        else if (className.equals("t"))
            BaseScreen.staticSuperCleaningRoutine();
        else if (className.equals("u"))
            GameThread.staticSuperCleaningRoutine();
        else if (className.equals("v"))
            GameData.staticSuperCleaningRoutine();
        else if (className.equals("w"))
            MazeGame.staticSuperCleaningRoutine();
        else if (className.equals("tr"))
            MainMidlet.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.c"))
            FullNokiaCanvas.staticSuperCleaningRoutine();
        else if (className.equals("x"))
            GameLevel.staticSuperCleaningRoutine();
        else if (className.equals("y"))
            GameLoopCanvas.staticSuperCleaningRoutine();
        else if (className.equals("ba"))
            GameScreen.staticSuperCleaningRoutine();
        else if (className.equals("I"))
            Sprite2.staticSuperCleaningRoutine();
        else if (className.equals("bb"))
            GameMidlet.staticSuperCleaningRoutine();
        else if (className.equals("Z"))
            Z.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.d"))
            FullVxxxCanvas.staticSuperCleaningRoutine();
        else if (className.equals("bc"))
            GameCanvas2.staticSuperCleaningRoutine();
        else if (className.equals("bd"))
            MusicPlayer.staticSuperCleaningRoutine();
        else if (className.equals("be"))
            DialogScreen.staticSuperCleaningRoutine();
        else if (className.equals("bf"))
            GameEngine2.staticSuperCleaningRoutine();
        else if (className.equals("bg"))
            LauncherMidlet.staticSuperCleaningRoutine();
        else if (className.equals("bh"))
            GameObject.staticSuperCleaningRoutine();
        else if (className.equals("bi"))
            SpriteSheet2.staticSuperCleaningRoutine();
        else if (className.equals("bj"))
            GameScreen2.staticSuperCleaningRoutine();
        else if (className.equals("bk"))
            Particle.staticSuperCleaningRoutine();
        else if (className.equals("GloftRRRA"))
            GloftRRRA.staticSuperCleaningRoutine();
        else if (className.equals("Simpsons"))
            Simpsons.staticSuperCleaningRoutine();
        else if (className.equals("bl"))
            GameCore.staticSuperCleaningRoutine();
        else if (className.equals("bm"))
            LevelRenderer.staticSuperCleaningRoutine();
        else if (className.equals("bn"))
            GameUtils.staticSuperCleaningRoutine();
        else if (className.equals("g"))
            Level.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.e"))
            FullE398Canvas.staticSuperCleaningRoutine();
        else if (className.equals("br"))
            GameScene.staticSuperCleaningRoutine();
        else if (className.equals("bs"))
            AppMidlet.staticSuperCleaningRoutine();
        else if (className.equals("bt"))
            GameScreen3.staticSuperCleaningRoutine();
        else if (className.equals("bu"))
            AnimatedActor.staticSuperCleaningRoutine();
        else if (className.equals("bv"))
            Sprite4.staticSuperCleaningRoutine();
    }
}
