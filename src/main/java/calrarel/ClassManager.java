package calrarel;

import Valrinex.ww_Main;

import com.telrivia.fullscreen.FullCn;
import com.telrivia.fullscreen.b;
import com.telrivia.fullscreen.c;
import com.telrivia.fullscreen.d;
import com.telrivia.fullscreen.e;
import com.telrivia.fullscreen.game.GAMECANVAS;

import game.Bitmap;
import game.GameEngine;
import game.HandlerFonts;
import game.HandlerSounds;
import game.HandlerWorld;
import game.Keyboard;
import game.Recorder;
import game.Sprite;

import unnamed.GloftRRRA;
import unnamed.I;
import unnamed.M;
import unnamed.Main;
import unnamed.Simpsons;
import unnamed.Test6;
import unnamed.Z;
import unnamed.ba;
import unnamed.bb;
import unnamed.bc;
import unnamed.bd;
import unnamed.be;
import unnamed.bf;
import unnamed.bg;
import unnamed.bh;
import unnamed.bi;
import unnamed.bj;
import unnamed.bk;
import unnamed.bl;
import unnamed.bm;
import unnamed.bn;
import unnamed.bo;
import unnamed.bp;
import unnamed.bq;
import unnamed.br;
import unnamed.bs;
import unnamed.bt;
import unnamed.bu;
import unnamed.bv;
import unnamed.g;
import unnamed.h;
import unnamed.l;
import unnamed.n;
import unnamed.o;
import unnamed.p;
import unnamed.q;
import unnamed.r;
import unnamed.s;
import unnamed.t;
import unnamed.tr;
import unnamed.u;
import unnamed.v;
import unnamed.w;
import unnamed.x;
import unnamed.y;

/**
 * Dispatches by name to per-class static hooks, so a class can have its static state rebuilt or
 * cleared without reflection. Both methods must list the same names; a class added to one and not
 * the other can be reset but never cleaned, or the reverse.
 */
public abstract class ClassManager {
    /**
     * The match is exact and case-sensitive against the literal below. Classes in the unnamed
     * package are keyed by their bare simple name ("M", "bq"), while packaged ones need the full
     * dotted name ("game.Sprite", "com.telrivia.fullscreen.b"). Passing "b" alone matches
     * nothing, because no bare "b" key exists. An unknown name falls through every branch and
     * returns silently with no error. A null name throws NullPointerException at the first equals
     * call.
     */
    public static void reinitClass(String className) {
        // Only the first matching branch runs, so a name reaches at most one class. The order of
        // the chain does not change which hook runs, because no two literals are equal; it only
        // sets how many comparisons are made before a match.
        if (className.equals("M"))
            M.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.FullCn"))
            FullCn.staticClinitSuperClone();
        else if (className.equals("h"))
            h.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.b"))
            b.staticClinitSuperClone();
        else if (className.equals("Test6"))
            Test6.staticClinitSuperClone();
        else if (className.equals("l"))
            l.staticClinitSuperClone();
        else if (className.equals("n"))
            n.staticClinitSuperClone();
        else if (className.equals("o"))
            o.staticClinitSuperClone();
        else if (className.equals("p"))
            p.staticClinitSuperClone();
        else if (className.equals("q"))
            q.staticClinitSuperClone();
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
        else if (className.equals("game.HandlerWorld"))
            HandlerWorld.staticClinitSuperClone();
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
            r.staticClinitSuperClone();
        else if (className.equals("s"))
            s.staticClinitSuperClone();
        else if (className.equals("t"))
            t.staticClinitSuperClone();
        else if (className.equals("u"))
            u.staticClinitSuperClone();
        else if (className.equals("v"))
            v.staticClinitSuperClone();
        else if (className.equals("w"))
            w.staticClinitSuperClone();
        else if (className.equals("tr"))
            tr.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.c"))
            c.staticClinitSuperClone();
        else if (className.equals("x"))
            x.staticClinitSuperClone();
        else if (className.equals("y"))
            y.staticClinitSuperClone();
        else if (className.equals("ba"))
            ba.staticClinitSuperClone();
        else if (className.equals("I"))
            I.staticClinitSuperClone();
        else if (className.equals("bb"))
            bb.staticClinitSuperClone();
        else if (className.equals("Z"))
            Z.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.d"))
            d.staticClinitSuperClone();
        else if (className.equals("bc"))
            bc.staticClinitSuperClone();
        else if (className.equals("bd"))
            bd.staticClinitSuperClone();
        else if (className.equals("be"))
            be.staticClinitSuperClone();
        else if (className.equals("bf"))
            bf.staticClinitSuperClone();
        else if (className.equals("bg"))
            bg.staticClinitSuperClone();
        else if (className.equals("bh"))
            bh.staticClinitSuperClone();
        else if (className.equals("bi"))
            bi.staticClinitSuperClone();
        else if (className.equals("bj"))
            bj.staticClinitSuperClone();
        else if (className.equals("bk"))
            bk.staticClinitSuperClone();
        else if (className.equals("GloftRRRA"))
            GloftRRRA.staticClinitSuperClone();
        else if (className.equals("Simpsons"))
            Simpsons.staticClinitSuperClone();
        else if (className.equals("bl"))
            bl.staticClinitSuperClone();
        else if (className.equals("bm"))
            bm.staticClinitSuperClone();
        else if (className.equals("bn"))
            bn.staticClinitSuperClone();
        else if (className.equals("bo"))
            bo.staticClinitSuperClone();
        else if (className.equals("bp"))
            bp.staticClinitSuperClone();
        else if (className.equals("bq"))
            bq.staticClinitSuperClone();
        else if (className.equals("g"))
            g.staticClinitSuperClone();
        else if (className.equals("com.telrivia.fullscreen.e"))
            e.staticClinitSuperClone();
        else if (className.equals("br"))
            br.staticClinitSuperClone();
        else if (className.equals("bs"))
            bs.staticClinitSuperClone();
        else if (className.equals("bt"))
            bt.staticClinitSuperClone();
        else if (className.equals("bu"))
            bu.staticClinitSuperClone();
        else if (className.equals("bv"))
            bv.staticClinitSuperClone();
    }
    /**
     * Takes the same name forms as reinitClass: a bare simple name for classes in the unnamed
     * package and the full dotted name for packaged ones. An unknown name does nothing and a null
     * name throws NullPointerException. The same short name can stand for two different classes,
     * as "b" does not match here but "com.telrivia.fullscreen.b" does, so callers must pass the
     * exact form listed.
     */
    public static void cleanClass(String className) {
        // Calls the cleaning hook of the matching class only. It does not touch reinitClass or any
        // other class, so a caller that needs fresh state afterwards must call reinitClass with
        // the same name as a separate step.
        if (className.equals("M"))
            M.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.FullCn"))
            FullCn.staticSuperCleaningRoutine();
        else if (className.equals("h"))
            h.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.b"))
            b.staticSuperCleaningRoutine();
        else if (className.equals("Test6"))
            Test6.staticSuperCleaningRoutine();
        else if (className.equals("l"))
            l.staticSuperCleaningRoutine();
        else if (className.equals("n"))
            n.staticSuperCleaningRoutine();
        else if (className.equals("o"))
            o.staticSuperCleaningRoutine();
        else if (className.equals("p"))
            p.staticSuperCleaningRoutine();
        else if (className.equals("q"))
            q.staticSuperCleaningRoutine();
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
        else if (className.equals("game.HandlerWorld"))
            HandlerWorld.staticSuperCleaningRoutine();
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
            r.staticSuperCleaningRoutine();
        else if (className.equals("s"))
            s.staticSuperCleaningRoutine();
        else if (className.equals("t"))
            t.staticSuperCleaningRoutine();
        else if (className.equals("u"))
            u.staticSuperCleaningRoutine();
        else if (className.equals("v"))
            v.staticSuperCleaningRoutine();
        else if (className.equals("w"))
            w.staticSuperCleaningRoutine();
        else if (className.equals("tr"))
            tr.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.c"))
            c.staticSuperCleaningRoutine();
        else if (className.equals("x"))
            x.staticSuperCleaningRoutine();
        else if (className.equals("y"))
            y.staticSuperCleaningRoutine();
        else if (className.equals("ba"))
            ba.staticSuperCleaningRoutine();
        else if (className.equals("I"))
            I.staticSuperCleaningRoutine();
        else if (className.equals("bb"))
            bb.staticSuperCleaningRoutine();
        else if (className.equals("Z"))
            Z.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.d"))
            d.staticSuperCleaningRoutine();
        else if (className.equals("bc"))
            bc.staticSuperCleaningRoutine();
        else if (className.equals("bd"))
            bd.staticSuperCleaningRoutine();
        else if (className.equals("be"))
            be.staticSuperCleaningRoutine();
        else if (className.equals("bf"))
            bf.staticSuperCleaningRoutine();
        else if (className.equals("bg"))
            bg.staticSuperCleaningRoutine();
        else if (className.equals("bh"))
            bh.staticSuperCleaningRoutine();
        else if (className.equals("bi"))
            bi.staticSuperCleaningRoutine();
        else if (className.equals("bj"))
            bj.staticSuperCleaningRoutine();
        else if (className.equals("bk"))
            bk.staticSuperCleaningRoutine();
        else if (className.equals("GloftRRRA"))
            GloftRRRA.staticSuperCleaningRoutine();
        else if (className.equals("Simpsons"))
            Simpsons.staticSuperCleaningRoutine();
        else if (className.equals("bl"))
            bl.staticSuperCleaningRoutine();
        else if (className.equals("bm"))
            bm.staticSuperCleaningRoutine();
        else if (className.equals("bn"))
            bn.staticSuperCleaningRoutine();
        else if (className.equals("bo"))
            bo.staticSuperCleaningRoutine();
        else if (className.equals("bp"))
            bp.staticSuperCleaningRoutine();
        else if (className.equals("bq"))
            bq.staticSuperCleaningRoutine();
        else if (className.equals("g"))
            g.staticSuperCleaningRoutine();
        else if (className.equals("com.telrivia.fullscreen.e"))
            e.staticSuperCleaningRoutine();
        else if (className.equals("br"))
            br.staticSuperCleaningRoutine();
        else if (className.equals("bs"))
            bs.staticSuperCleaningRoutine();
        else if (className.equals("bt"))
            bt.staticSuperCleaningRoutine();
        else if (className.equals("bu"))
            bu.staticSuperCleaningRoutine();
        else if (className.equals("bv"))
            bv.staticSuperCleaningRoutine();
    }
}
