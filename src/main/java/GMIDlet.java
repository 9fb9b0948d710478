/*
 * Holds the program's shared state and its storage. On the first startApp it reads the stored
 * settings, loads the texts of the stored language, then creates the game canvas, shows it and
 * starts its thread; later calls only show the canvas again. Scenes read and change the static
 * flags, progress markers and statistics, and each change ends in saveSettings, which writes them
 * all as one record that loadSettings reads back in the same order. Each game's unfinished board
 * is kept in its own one-record store, which endGame deletes. Helpers read resources as bytes or
 * trimmed lines and swap a PNG's palette.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loads the settings and the texts, shows the game canvas and starts its thread.
 * Settings and statistics live in the record store "settings".
 */
public final class GMIDlet extends MIDlet {
    /**
     * Set in the first startApp; showScreen and quit go through it, so they must not run before
     * that.
     */
    public static GMIDlet midlet;

    /** texts[group][entry] of the language in use, read from /lang_<code>.txt. */
    public static String[][] texts;

    public static boolean soundOn = true;
    public static boolean vibraOn = true;
    /** Per game (0 Solitaire, 1 Sudoku, 2 Mahjong): non-zero while a game can be continued. */
    public static int[] gameProgress = new int[3];
    /** Per game: the share of new games won. */
    public static int[] winPercent = new int[3];
    public static int[] gamesPlayed = new int[3];
    public static int[] gamesWon = new int[3];

    /**
     * Parallel arrays: languageIndex 1 picks entry 0 ("en") and 2 picks entry 1 ("de").
     */
    public static String[] languageCodes = { "en", "de" };
    public static String[] languageNames = { "English", "Deutsch" };
    public static int languageCount = languageCodes.length;
    /** 1-based; 0 until a language is stored. */
    public static int languageIndex = 0;
    /** The JAD attribute Language-Override; null or empty hides More games. */
    public static String languageOverride;

    /** Per game: the record store that keeps its unfinished game. */
    static final String[] GAME_RECORDS = { "solitaire", "sudoku", "mahjong" };

    /**
     * Created once and kept across pause and resume, so a resumed MIDlet returns to the same
     * scene.
     */
    private static GameCanvas canvas;
    /** 0 while the splash shows, 1 once the menu runs. */
    private static int state;

    public void startApp() {
        // the canvas and its thread are made once; a resumed MIDlet shows the same canvas
        if (null == canvas) {
            midlet = this;
            languageOverride = getAppProperty("Language-Override");
            // Settings come first because applyLanguage picks its file from the stored
            // languageIndex.
            loadSettings();
            applyLanguage();
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public void pauseApp() {
        // During the splash (state 0) there is nothing to pause.
        if (1 == state) {
            canvas.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        // ending the MIDlet in play keeps the game for Continue, as Save and quit does
        GameScene scene = canvas.scene;
        if (null != scene) {
            scene.dispose();
        }
        saveSettings();
    }

    public static void setState(int newState) {
        state = newState;
    }

    public static boolean hasLanguage() {
        return 0 < languageIndex;
    }

    /** Shows screen 1, the game canvas, once a choice is made, and stores the settings. */
    public static void showScreen(int screen) {
        saveSettings();
        // Any other screen number only stores the settings; the display is left as it is.
        if (1 == screen && Display.getDisplay(midlet).getCurrent() != canvas) {
            Display.getDisplay(midlet).setCurrent(canvas);
        }
    }

    public static void quit() {
        saveSettings();
        midlet.notifyDestroyed();
    }

    /** Clears the statistics of game i. */
    public static void resetStatistics(int i) {
        gamesPlayed[i] = 0;
        gamesWon[i] = 0;
        winPercent[i] = 0;
        saveSettings();
    }

    /** Counts a new game of game i in its statistics; it ends any unfinished one. */
    public static void newGame(int i) {
        // The count rises before endGame recomputes the share: 1 won of 3 played, then a new game,
        // gives 100 * 1 / 4 = 25.
        gamesPlayed[i]++;
        endGame(i, false);
    }

    /** Ends game i: nothing is left to continue; a win counts in its statistics. */
    public static void endGame(int i, boolean won) {
        gameProgress[i] = 0;
        try {
            // A store that does not exist makes the delete throw; that is ignored, as there is
            // nothing to remove.
            RecordStore.deleteRecordStore(GAME_RECORDS[i]);
        } catch (Exception e) {
        }
        if (won) {
            gamesWon[i]++;
        }
        // Integer division rounds down: 2 won of 3 played gives 66. With nothing played the share
        // is 0, which also avoids dividing by zero.
        winPercent[i] = 0 == gamesPlayed[i] ? 0 : 100 * gamesWon[i] / gamesPlayed[i];
        saveSettings();
    }

    // ============================================
    // TEXTS
    // ============================================

    /** Reads the texts of languageIndex; while no language is stored the first one serves. */
    public static void applyLanguage() {
        try {
            // Index 0, no language stored yet, becomes 1 through Math.max and so reads entry 0;
            // index 2 reads entry 1.
            Vector lines = readLines("/lang_" + languageCodes[Math.max(languageIndex, 1) - 1] + ".txt");
            // Group numbers must lie in 0 to 20; a larger one throws an index exception that the
            // IOException handler does not catch.
            Vector[] groups = new Vector[21];
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                // Lines come trimmed and never empty, so charAt(0) is always safe; a leading '#'
                // marks a line to skip.
                if ('#' == line.charAt(0)) {
                    continue;
                }
                int dot = line.indexOf('.');
                int equals = line.indexOf('=');
                // A line such as "3.2=Hard" gives group 3, entry 2 and the text "Hard". A line
                // without '.' before '=' throws here.
                int group = Integer.parseInt(line.substring(0, dot));
                int entry = Integer.parseInt(line.substring(dot + 1, equals));
                if (null == groups[group]) {
                    groups[group] = new Vector();
                }
                if (groups[group].size() <= entry) {
                    // setSize pads with nulls, so entries skipped in the file stay null in the
                    // loaded arrays.
                    groups[group].setSize(entry + 1);
                }
                groups[group].setElementAt(line.substring(equals + 1), entry);
            }
            String[][] loaded = new String[groups.length][];
            for (int group = 0; group < groups.length; group++) {
                // A group with no lines becomes an empty array, not null, so its length can be
                // read safely.
                loaded[group] = new String[null == groups[group] ? 0 : groups[group].size()];
                if (null != groups[group]) {
                    groups[group].copyInto(loaded[group]);
                }
            }
            // The texts are swapped in only once the whole file has parsed; if the resource cannot
            // be read they keep their old value, which is null on the first start.
            texts = loaded;
        } catch (IOException e) {
        }
    }

    /** The non-empty lines of a UTF-8 resource, trimmed. */
    static Vector readLines(String path) throws IOException {
        // Trimming each piece also drops a '\r' from files with CR LF line ends.
        return split(new String(readBytes(path), "UTF-8"), '\n');
    }

    /** The non-empty pieces of text between separators, trimmed. */
    static Vector split(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        // For "a\n\n b" the pieces are "a" (0..1), an empty piece (2..2) that is skipped, and "b"
        // (3..5); start then equals the length and the loop ends.
        while (start < text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            String piece = text.substring(start, end).trim();
            if (0 < piece.length()) {
                pieces.addElement(piece);
            }
            start = end + 1;
        }
        return pieces;
    }

    static byte[] readBytes(String path) throws IOException {
        InputStream in = GMIDlet.class.getResourceAsStream(path);
        if (null == in) {
            // A missing resource is turned into an IOException carrying its path.
            throw new IOException(path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // read returns -1 at the end of the stream, which ends the loop.
        while (0 < (count = in.read(buffer))) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Loads a PNG with its palette replaced: palette is the PLTE chunk's data followed by its CRC.
     */
    public static Image loadRecoloredImage(String path, byte[] palette) throws IOException {
        byte[] png = readBytes(path);
        // chunks follow the 8-byte signature: length, type, data, CRC
        for (int pos = 8; pos + 8 <= png.length;) {
            // The chunk length is a 4-byte big-endian number; the type follows, and the data
            // starts at pos + 8.
            int length = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16
                    | (png[pos + 2] & 0xFF) << 8 | (png[pos + 3] & 0xFF);
            if ("PLTE".equals(new String(png, pos + 4, 4))) {
                // The bytes are copied over the chunk's data and its CRC, so palette must be
                // exactly the chunk length plus 4 for the CRC to match. Without a PLTE chunk the
                // image loads unchanged.
                System.arraycopy(palette, 0, png, pos + 8, palette.length);
                break;
            }
            // 4 bytes length, 4 type and 4 CRC around the data: the first chunk at 8 with length
            // 13 puts the next at 8 + 12 + 13 = 33.
            pos += 12 + length;
        }
        return Image.createImage(png, 0, png.length);
    }

    // ============================================
    // RECORD STORE
    // ============================================

    public static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Layout: an int, two booleans, then four ints for each of the three games, 54 bytes
            // in all; loadSettings reads this same order.
            out.writeInt(languageIndex);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibraOn);
            for (int i = 0; i < 3; i++) {
                out.writeInt(gameProgress[i]);
                out.writeInt(gamesPlayed[i]);
                out.writeInt(gamesWon[i]);
                out.writeInt(winPercent[i]);
            }
        } catch (IOException e) {
        }
        storeRecord("settings", bytes.toByteArray());
    }

    static void loadSettings() {
        byte[] data = loadRecord("settings");
        // With no record yet the field defaults stay: sound and vibration on, no language, empty
        // statistics.
        if (null == data) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A record shorter than expected throws partway; fields read up to then keep their new
            // values and the rest keep their old ones.
            languageIndex = in.readInt();
            soundOn = in.readBoolean();
            vibraOn = in.readBoolean();
            for (int i = 0; i < 3; i++) {
                gameProgress[i] = in.readInt();
                gamesPlayed[i] = in.readInt();
                gamesWon[i] = in.readInt();
                winPercent[i] = in.readInt();
            }
        } catch (IOException e) {
        }
    }

    /** Stores data as the one record of the named record store. */
    public static void storeRecord(String name, byte[] data) {
        try {
            // True creates the store if needed. The first record added to a store gets ID 1, so
            // later saves overwrite that same record.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (0 == store.getNumRecords()) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The one record of the named record store, or null. */
    public static byte[] loadRecord(String name) {
        try {
            // False fails on a missing store; that failure, like any other here, is reported as
            // null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }
}
