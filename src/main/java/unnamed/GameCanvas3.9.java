package unnamed;
import java.io.InputStream;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * Holds per-language UI text, the language names and the music resource paths as static state, set
 * up by staticClinitSuperClone and reset by staticSuperCleaningRoutine; because everything is
 * static, every instance shares one copy.
 */
class GameCanvas3 extends Settings implements Runnable, CommandListener {
    /**
     * Index into both languageNames and the outer dimension of strings, so it must stay between 0
     * and 4; reset sets it back to 0, which selects English.
     */
    private static int languageIndex;

    /**
     * Must keep the same order as the rows of strings, because one index picks both the display
     * name and the text row.
     */
    private static String[] languageNames;

    /**
     * Each row is one language and each column one message, so a given column must mean the same
     * thing in every row. The rows do not all have the same length; the last row has one entry
     * more than the others, so any index near the end of a row should be checked against that
     * row's own length.
     */
    private static String[][] strings;

    private static String[] musicFiles;

    private static RecordStore recordStore2;

    private static HttpConnection connection;

    private static InputStream inputStream;

    private static long startTime;

    private static long currentTime;

    public static String message;

    /**
     * Sets up all tables and must run before any of them is read; until then languageNames,
     * strings and musicFiles are null. Running it again rebuilds the arrays and sets the language
     * back to the first entry.
     */
    public static void staticClinitSuperClone() {
        // Reports the load of this class under the short name "k" before any of its fields are
        // filled in.
        CalraRel.classLoaded("k");
        languageIndex = 0;
        // Five entries, matching the five rows of strings that follow and the allowed range of
        // languageIndex.
        languageNames = new String[] { "English", "Français", "Italiano", "Español", "Deutsch" };
        strings = new String[][] {
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "End with Select Key", "Whip", "Alt", "Change", "Starting Up", "Castlevania Part 1", "SCORE ", "To be continued", "STAGE-", "GAME OVER", "HIT ANY KEY", "GAME START", "MODE [ORIGINAL]", "MODE [ALTERNATE]", "DIFFICULTY [NORMAL]", "DIFFICULTY [EASY]", "STAGE SELECT [0", "STAGE SELECT [", "INSTRUCTIONS", "ORIGINAL mode", "ALTERNATE mode", "Regular Difficulty", "Easier than Normal", "Select Level", "Playing Methods", "Whip Attack", "[Whip] Alt weapon", "Weapon Change", "[Alt] Weapon", "Jump", "Move <- or ->", "    or        the Steps", "Kneel", "Pause + Options", "ORIGINAL         ALTERNATE", "Change Weapon", "",
                "Key R", "Key L", "[Alt] Weapon", "Exit", "Back", "End", "Next", "OBJECTIVE", "Objective of the game", "Guide Simon, the", "vampire hunter,", "through the haunted", "castle\u00a0where vampires", "await.", "Defeat opponents with", "whips and other", "weapons and", "eventually defeat", "Dracula himself.", "Counter beside", "Heart icon", "indicates", "number of", "missiles left.", "This is the first", "installment of three", "in the Castlevania", "game for mobile.", "Clear !", "Play", "Mute", "Sound", "Select",
                "*...resume game", "Part 1", "*,L", "Sound ON/OFF", "Nav.Keys" },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Touche sélect. term.", "Fouet", "Substit.", "Changer", "Démarrage", "Castlevania Partie 1", "SCORE ", "À suivre", "NIVEAU-", "PARTIE TERMINÉE", "APP. SUR TOUCHE", "COMMENCER", "MODE [ORIGINAL]", "MODE [ARME 2]", "DIFFICULTÉ [NORM.]", "DIFFICULTÉ [FACILE]", "CHOIS. UN NIVEAU [", "CHOIS. UN NIVEAU [",
                "INSTRUCTIONS", "App. pour ARME 2", "App. pour ORIGINAL", "Difficulté Normale", "Difficulté Facile", "Choisir un niveau", "Méthodes de jeu", "Att. avec fouet",
                "(Fouet) substit. arme", "Changer arme", "[Substit.] Fouet", "Sauter", "Dépl. G./D.", "Haut/Bas", "S'agenouiller", "Pause + Options", "ORIG.         ARME SUBSTIT.", "[Ch.] Ch. arme", "", "T. Dr", "T. G", "[Substit.] Fouet", "Sortir", "Retour", "Fin", "Suivant", "OBJECTIF", "But du jeu", "Guide Simon, le", "chasseur de vampires,", "à traverser le", "château hanté.",
                "Gagne les ennemis à", "l'aide de fouets et", "d'autres armes pour", "enfin affronter", "Dracula en personne.",
                "  ", "Le compteur à côté", "du coeur indique le", "nombre d'armes", "restantes.",
                "Ceci est le", "premier des", "trois jeux de", "Castlevania pour",
                "téléphone portable.",
                "terminé !", "Jouer", "Muet", "Son", "Choisir", "*...reprendre", "Partie 1", "*,TG", "Son : OUI/NON", "T. nav." },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Fine: tasto selez.", "Frusta", "Secondaria", "Cambia", "Caricamento", "Castlevania Parte 1", "PUNTEGGIO ", "Continua...", "LIVELLO-", "FINE PARTITA", "PREMI UN TASTO", "INIZIO PARTITA", "MODAL. [ORIGINALE]", "MODALITÀ [ARMA 2]", "DIFFICOL. [NORM.]", "DIFFICOLTÀ [FACILE]", "SELEZ. LIV. [", "SELEZ. LIV. [",
                "ISTRUZIONI", "Premi per ARMA 2", "Premi per ORIGINALE", "Difficoltà Regolare", "Piú facile di Normale", "Seleziona livello", "Metodi di gioco",
                "Att. con frusta", "(Frusta) Arma 2", "Cambio arma", "Frusta [second.]", "Salta", "Muovi a sx o dx", "Su o giù", "In ginocchio", "Pausa + Opzioni",
                "ORIG.               ARMA SEC.", "Camb. Arma", "", "T. dx", "T. sx", "Frusta [second.]", "Esci", "Indietro", "Fine", "Avanti", "OBIETTIVO", "Obiettivo del gioco", "Guida Simon, il", "cacciatore di", "vampiri, nei meandri", "del castello dove lo",
                "aspettano i vampiri.", "Sconfiggi i tuoi", "avversari con fruste", "e altre armi e alla", "fine sconfiggi anche",
                "Dracula.", "L'indicatore accanto", "all'icona a cuore", "indica il numero di", "colpi rimasti.", "Questo è il primo di", "tre giochi per", "telefonino di",
                "Castlevania.",
                "  ",
                "superato!", "Gioca", "Silenzio", "Audio", "Seleziona", "*...riprendi partita", "Parte 1", "*,T.sx", "Audio SÌ/NO", "T. nav." },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Acabar: tecla sel.",
                "Látigo", "2ª arma", "Cambiar", "Cargando", "¡Castlevania parte 1",
                "PUNTOS: ", "Continuará", "FASE-",
                "FIN DEL JUEGO", "PULSA UNA TECLA", "EMPEZAR", "MODO [ORIGINAL]",
                "MODO [ARMA 2]", "DIF. [NORMAL]", "DIFICULTAD [FÁCIL]",
                "ELEGIR FASE [", "ELEGIR FASE [",
                "INSTRUCCIONES", "Pulsa para ARMA 2", "Pulsa para ORIGINAL",
                "Dificultad normal", "Más fácil que normal", "Elige nivel",
                "Métodos de juego", "Atacar con látigo", "(Látigo) Arma 2",
                "Cambiar arma", "[2º] látigo", "Saltar", "Izda. o dcha.",
                "Subir o bajar", "Agacharse", "Pausa + Opciones", "ORIGINAL            2ª ARMA",
                "[Cambiar] Arma", "", "T. D", "T. I", "[2º] látigo",
                "Salir", "Atrás", "Abandonar", "Siguiente", "OBJETIVO",
                "Objetivo del juego", "En el juego controlas", "a Simon, el",
                "cazavampiros, dentro", "de un castillo", "encantado lleno de",
                "ellos. Derrota a los", "enemigos con látigos", "y otras armas para",
                "enfrentarte a", "Drácula en la", "batalla final.",
                "El número al lado del", "corazón indica las", "armas que quedan.",
                "Esta es la primera", "parte de Castlevania,", "título compuesto",
                "por tres juegos.", "  ", "superada!", "Jugar", "Sonido no", "Sonido sí",
                "Elegir", "*...continuar", "parte 1", "*,T.I", "Sonido SÍ/NO",
                "T. Sel." },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Auswahltaste: Ende",
                "Peitschen", "Benutzen", "Wechseln", "Lade ...", "Castlevania Teil 1",
                "PUNKTE ", "Fortsetzung folgt",
                "STUFE: ", "SPIELENDE", "BEL. TASTE DR.", "SPIELEN", "MODUS [ORIGINAL]",
                "MODUS [ALTERNAT.]", "SCHWIERIGK. [NOR.]", "SCHWIERIGK. [LEICHT]",
                "STUFENAUSWAHL [", "STUFENAUSWAHL [",
                "STEUERUNG", "MODUS Auswählen", "MODUS Auswählen",
                "SCHWIERIGK. ausw.", "SCHWIERIGK. ausw.", "STUFE Auswählen", "Spielmethoden",
                "Peitschen", "(Peitsche) Waffe 2", "Waffenwech.", "Waffe 2", "Springen",
                "Links und Rechts", "Auf und Ab", "Knien", "Pause + Optionen",
                "ORIGIN.         ALTERNAT.",
                "Waffe wechseln", "", "R", "L",
                "Waffe benutzen", "Beenden", "Zurück", "Ende", "Weiter", "ZIEL",
                "Ziel des Spiels", "Steuere den", "Vampirjäger Simon", "durch das", "Spukschloss",
                "voller Vampire.", "Verwende Peitschen",
                "und andere Waffen,", "um alle Gegner und", "schließlich Dracula",
                "selbst zu besiegen.", "Der Zähler neben", "dem Herzsymbol zeigt",
                "die Zahl der übrigen", "Geschosse an.", "Dies ist das erste", "von drei",
                "Castlevania-Spielen", "fürs Handy.",
                "  ",
                "geschafft!", "Spielen",
                "Ton Aus",
                "Ton An",
                "Wählen",
                "*...weiterspielen",
                "Teil 1",
                "*,L",
                "Ton An/Aus",
                "Navigat.",
                "Waffe 2" }
        };
        // Resource paths start with "/" so they resolve from the root of the application's
        // resources rather than relative to this class's package.
        musicFiles = new String[] { "/gameover.mid", "/boss.mid", "/clear.mid", "/death.mid", "/stage1.mid", "/stage2.mid" };
    }

    /**
     * Drops references to the record store, connection and stream and clears the timing fields and
     * message, so a later start begins from a blank state. It does not close the record store,
     * connection or stream; references are only set to null. The language tables are kept, so the
     * text is still available after reset without calling staticClinitSuperClone again.
     */
    public static void staticSuperCleaningRoutine() {
        // The language goes back to the first entry, English, so reset also undoes any language
        // choice made earlier.
        languageIndex = 0;
        recordStore2 = null;
        connection = null;
        inputStream = null;
        startTime = 0L;
        currentTime = 0L;
        message = null;
    }

}
