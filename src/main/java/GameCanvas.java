/*
 * Runs the game on one full-screen canvas with its own thread, which about every 50 ms applies the
 * last key, advances the menus or the match and repaints. gameState selects the mode: 1 is the
 * menu system built from setScreen, handleMenuKey and drawScreen, while 2 to 6 hand play to a
 * Match object and keep the tennis score in packed ints updated by awardPoint. Key callbacks
 * record the key, steer the player and trigger serves and shots. Settings, five career slots and a
 * hall of fame live in record stores as fixed byte layouts, and texts, images and sounds come from
 * fixed-length resources.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the game loop on its own thread; run, the key
 * callbacks and showNotify/hideNotify all read and write the same fields, and only running is
 * volatile.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Cleared by a select on screen 15; run then leaves its loop, saves the settings, saves the
     * career when careerMode is set and calls the static exit of the application class.
     */
    public volatile boolean running;
    public static int WIDTH;
    public static int HEIGHT;
    /**
     * 1 menus, 2 rally in play, 3 a point has ended and its result shows for a second, 4 a
     * 4-second pause before play resumes, 5 match over and waiting for a key, 6 waiting for a key
     * before the first serve. Static so the static endPoint can switch it.
     */
    public static int gameState;
    private int lastKeyCode;
    private int lastGameAction;
    private boolean keyHeld;
    /**
     * The gameState saved when the in-game menu opens and put back when resume is chosen; it is
     * also written at offset 52 of a career slot.
     */
    private int resumeState;
    private boolean paused;
    private long lastFrameTime;
    private long pauseStartTime;
    /**
     * Shared timestamp reused by the start-up stages, the point and game pauses, multi-tap name
     * entry and the cheat sequence; showNotify moves it forward by the time spent hidden so no
     * delay runs out while the canvas is not shown.
     */
    private static long stateTimer;
    private boolean cheatEnabled;
    /**
     * How far the cheat key sequence has got, 0 to 7; it falls back to 0 when more than a second
     * passes between keys.
     */
    private byte cheatStep;
    private boolean showCheatNotice;
    private boolean gameWon;
    /**
     * playerServing and opponentServing are set from server by prepareServe and resetMatch, one
     * true and the other false; both are saved with a career slot at offsets 68 and 69.
     */
    public static boolean playerServing;
    public static boolean playerServeTurn;
    public static boolean opponentServing;
    /**
     * Reset to 1 whenever a new point is set up by prepareServe or resetMatch.
     */
    public static byte serveNumber;
    // games per set, packed as (player << 8) | opponent
    private int[] setScores;
    private byte currentSet;
    /**
     * 0 to 4 select the message text 79 plus the value that paint shows while gameState is 3; 5
     * means the player won the match and 6 lost, both set by checkMatchOver; 7 is set when a match
     * starts or a point is replayed.
     */
    private static int pointResult;
    /**
     * Side that won the last point, stored by endPoint and applied through awardPoint by
     * updateGame once the 1-second result display is over.
     */
    private static byte scoringSide;
    /**
     * Index into match.players of the serving side, 0 or 2; flipped after every game and after
     * each odd point of a tiebreak.
     */
    private byte server;
    // points in the current game, packed as (player << 8) | opponent
    private int gameScore;
    private boolean tiebreak;
    /**
     * Tiebreak points, packed like gameScore with the player in the high byte; only read while
     * tiebreak is true.
     */
    private int tiebreakScore;
    private int usedOpponents;
    /**
     * partner, opponent and secondOpponent are indices from pickOpponent; their name texts are 111
     * plus the index on menu and career screens and 126 plus the index on the scoreboard.
     */
    private byte partner;
    private byte opponent;
    private byte secondOpponent;
    // each holds two key codes, packed as (high << 16) | low
    private int primaryKeys;
    private int secondaryKeys;
    private int tertiaryKeys;
    /**
     * 55 or 56; the value is also the text id shown for the control scheme on the options screen,
     * and setControlScheme derives the packed key pairs from it.
     */
    private int controlScheme;
    /**
     * 0 to 3; checkMatchOver treats 0 and 1 as short races counted in games of set 0, 2 as one
     * full set and 3 as best of three sets. Career matches always use 2.
     */
    private byte matchLength;
    /**
     * Menu range 1 to 4; setCareerDifficulty can set it as high as 6 during a career.
     */
    private byte difficulty;
    /**
     * Quick matches use 33 to 35, which are also the text ids of the court names; career
     * tournaments use 43 to 46. loadGameImages turns the value into a court image and colours.
     */
    private byte court;
    /**
     * savedDoubles, savedMatchLength, savedDifficulty and savedCourt persist through the settings
     * record and are copied into the live fields each time screen 9 opens, so career changes to
     * court and difficulty do not carry over into quick matches.
     */
    private byte savedDoubles;
    private byte savedMatchLength;
    private byte savedDifficulty;
    private byte savedCourt;
    /**
     * Set by checkMatchOver; in career mode resetMatch leaves it as it is, and it is stored at
     * slot offset 111.
     */
    private boolean matchOver;
    private Match match;
    private boolean careerMode;
    /**
     * careerTournament runs 0 to 3 during a career and reaches 4 when the last tournament ends;
     * careerRound counts rounds won in the current tournament, 4 meaning the tournament is won.
     */
    private byte careerTournament;
    private byte careerRound;
    // one result text id per tournament, one byte each
    private int tournamentResults;
    /**
     * Sum of the final scores of finished tournaments; tournamentScores and tournamentPoints keep
     * one score and one point total per tournament, and gamePointTotal sums points over the whole
     * career and drives the gallery unlocks.
     */
    private int careerScore;
    private int[] tournamentScores;
    private int gamePointTotal;
    private int[] tournamentPoints;
    /**
     * Six bits per gallery picture, picture k starting at bit 6k: bit 0 of the group unlocks it in
     * recordCareerResult, bit 1 marks that screen 103 has already announced it. For picture 1
     * these are 0x40 and 0x80.
     */
    private int galleryUnlocks;
    /**
     * 580 bytes, five slots of 116; loadCareer fills it and saveCareer writes all of it back as
     * one record, so every slot is rewritten on each save. A zero first byte marks a slot as
     * empty.
     */
    private byte[] careerData;
    /**
     * Result of the last loadRecord call, null after a failure; each load method clears it when it
     * is done.
     */
    private byte[] loadedRecord = null;
    private static Player themeMusic;
    private static Player roundStartSound;
    private static Player roundWinSound;
    private static Player roundLoseSound;
    private static Player tournamentWinSound;
    /**
     * Last player started by playSound, kept so the next sound, hideNotify or the options screen
     * can stop it.
     */
    private static Player currentSound;
    private static Player hitSound;
    /**
     * Text ids of the items on the current screen, up to 8, filled by setScreen.
     */
    private int[] menuItems;
    private int menuItemCount;
    /**
     * firstVisibleItem and lastVisibleItem bound, inclusively, the items drawMenu and the career
     * list draw.
     */
    private int firstVisibleItem;
    private int lastVisibleItem;
    private int selectedItem;
    /**
     * Text id of each soft key label, or -1 for none. Several screens also read the left label as
     * a mode flag: 74 or 63 on screen 9, 66 or 69 on screen 36, 99 or 67 on screen 38, 68 on the
     * gallery view.
     */
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Screen ids double as the title text id drawn by drawBackground; -4 to -1 are the start-up
     * stages that updateMenu advances.
     */
    private int currentScreen;
    private int previousScreen;
    private boolean inGameMenu;
    /**
     * Screen shown after the title screen: 2 for the language list, or 8 when the application
     * property forces a language.
     */
    private int startScreen;
    /**
     * Bit flags: bit 0 enables playSound, bit 1 the hit sound, bit 2 clear switches the device
     * light off, bit 3 clear locks the language choice. Static so the static sound methods can
     * test it.
     */
    private static byte settings;
    private int infoPage;
    /**
     * First line shown of the info page; maxScrollLine caps it once drawInfoText reaches the
     * page's last line.
     */
    private int scrollLine;
    /**
     * Line start offsets per info page from wrapInfoText; entry 1 being 0 means the page has not
     * been wrapped yet, and loadInfoTexts sets it back to 0 for every page.
     */
    private short[][] lineBreaks;
    private int maxScrollLine;
    /**
     * True from the end of start-up stage -2 until stage -1 has loaded all resources; meanwhile
     * the title screen ignores keys and shows text 0.
     */
    private boolean loadingResources;
    private Image smallFont;
    private Image bigFont;
    public Font font;
    /**
     * 0 to 4 in the order of the language list; picks both the menu text file and the info text
     * file.
     */
    private byte language;
    /**
     * Text bytes of the current language, all entries back to back; textOffsets holds up to 145
     * start offsets into it.
     */
    private byte[] textData;
    private short[] textOffsets;
    private Image backgroundImage;
    private Image itemBackground;
    private Image selectIcon;
    private Image flagsImage;
    private Image arrowsImage;
    private int arrowAnimation;
    private long arrowAnimationTime;
    private Image playerIcon;
    private Image galleryImage;
    private Image trophyImage;
    /**
     * 40 shows tournament results, 42 scores and points, 41 the gallery; the value is also the
     * text id drawn on the bottom bar.
     */
    private int careerView;
    /**
     * Gallery picture 0 to 4, wrapping at both ends.
     */
    private int galleryIndex;
    /**
     * cursorPos is the name cell being edited, 0 to 7; charPending says the letter under it may
     * still change with another tap of lastDigit; charCycle is the next letter offset for that
     * key.
     */
    private int cursorPos;
    private boolean charPending;
    private int lastDigit;
    private int charCycle;
    private byte nameLength;
    private byte[] playerName;
    private boolean careerLoaded;
    /**
     * Index of the career slot in use; after start-up it is the count of used slots minus one,
     * clamped to 0, and a new career moves it one further.
     */
    private int careerSlot;
    /**
     * Names of the used slots copied for the load list, newest slot first.
     */
    private byte[][] slotNames;
    /**
     * Seven decoded info pages, page 6 starting with the title and version; set to null to free
     * memory before matches and reloaded on demand.
     */
    private char[][] infoTexts;
    private byte[][] hallOfFameNames;
    private int[] hallOfFameScores;
    private boolean tournamentWon;
    private boolean resultRecorded;
    private boolean careerFinished;
    private boolean newHighScore;
    /**
     * Vertical centre of the band of stripes drawn behind menus; updateMenu moves it up 3 px per
     * frame and wraps it.
     */
    public int backgroundOffset;
    /**
     * When set, the options screen omits its language item.
     */
    private boolean languageLocked;
    /**
     * Glyph tables for the small and big bitmap fonts, indexed by glyph number: width, and x and y
     * of the glyph in the font image. Digit d uses glyph d + 8 and a capital letter uses its
     * offset from 'A' plus 20; glyph 0 is advanced over but not drawn, so it acts as a space.
     */
    public byte[] smallGlyphWidths = {4, 3, 6, 9, 3, 5, 3, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 6, 5,
            7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 4, 4, 4, 6, 3, 4, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4, 4, 5,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    public byte[] smallGlyphX = {0, 0, 3, 9, 18, 21, 26, 29, 34, 40, 44, 50, 56, 0, 6, 12, 18, 24, 30, 33, 40, 46, 52, 0, 6, 12,
            18, 24, 30, 33, 38, 44, 49, 0, 6, 12, 18, 24, 30, 36, 41, 47, 0, 7, 13, 19, 25, 29, 33, 37, 43, 46, 50, 0,
            6, 12, 18, 24, 30, 36, 42, 48, 0, 6, 12, 16, 20, 25, 29, 36, 42, 48, 0, 6, 12, 18, 24, 30, 36};
    public byte[] smallGlyphY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 24, 24, 24, 24,
            24, 24, 24, 24, 24, 24, 36, 36, 36, 36, 36, 36, 36, 36, 36, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 60,
            60, 60, 60, 60, 60, 60, 60, 60, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 84, 84, 84, 84, 84, 84, 84};
    public byte[] bigGlyphWidths = {4, 3, 6, 10, 3, 5, 3, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 5, 5, 6, 6, 3, 6, 6, 5,
            7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 4, 4, 4, 6, 3, 4, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 6, 6, 4, 4, 4, 5,
            6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    public byte[] bigGlyphX = {0, 0, 3, 9, 19, 22, 27, 30, 36, 42, 45, 51, 57, 0, 6, 12, 18, 24, 30, 33, 39, 45, 51, 0, 6, 11,
            16, 22, 28, 31, 37, 43, 48, 0, 6, 12, 18, 24, 30, 36, 41, 47, 0, 7, 13, 19, 25, 29, 33, 37, 43, 46, 50, 0,
            6, 12, 18, 24, 30, 36, 42, 47, 0, 6, 12, 16, 20, 24, 29, 35, 41, 47, 0, 6, 12, 18, 24, 30, 36};
    public byte[] bigGlyphY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 30, 30, 30, 30,
            30, 30, 30, 30, 30, 30, 45, 45, 45, 45, 45, 45, 45, 45, 45, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 75,
            75, 75, 75, 75, 75, 75, 75, 75, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 105, 105, 105, 105, 105, 105, 105};

    /**
     * Replaces the named store with a single record holding data, so it is always record 1, the
     * one loadRecord reads. Returns false for null data, when free space is not larger than the
     * data, or on any exception while saving or closing.
     */
    private boolean saveRecord(String name, byte[] data) {
        if (null == data) {
            return false;
        }
        RecordStore store = null;
        boolean saved = true;
        try {
            try {
                // Deleting first clears any older record; the exception thrown when the store does
                // not exist yet is ignored.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {}
            store = RecordStore.openRecordStore(name, true);
            if (store.getSizeAvailable() > data.length) {
                store.addRecord(data, 0, data.length);
            } else {
                saved = false;
            }
        } catch (Exception e) {
            saved = false;
        }
        // The store is closed even after a failed write, and a failed close also reports failure.
        try {
            if (null != store) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            saved = false;
        }
        return saved;
    }

    /**
     * Reads record 1 of an existing store into loadedRecord without creating the store. Any
     * failure, including a missing store, leaves loadedRecord null and returns false, so callers
     * check both.
     */
    private boolean loadRecord(String name) {
        RecordStore store = null;
        boolean loaded = true;
        try {
            store = RecordStore.openRecordStore(name, false);
            loadedRecord = store.getRecord(1);
        } catch (Exception e) {
            loaded = false;
        }
        try {
            if (null != store) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            loaded = false;
        }
        if (!loaded) {
            loadedRecord = null;
        }
        return loaded;
    }

    /**
     * Stores value big-endian in four bytes: 0x01020304 becomes 1, 2, 3, 4. An offset too close to
     * the end makes it write nothing.
     */
    private void writeInt(byte[] data, int offset, int value) {
        if (offset + 3 > data.length) {
            return;
        }
        data[offset] = (byte) (value >> 24 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Reverse of writeInt; masking each byte with 0xff stops sign extension from spilling into the
     * higher bytes, and an offset too close to the end yields 0.
     */
    private int readInt(byte[] data, int offset) {
        if (offset + 3 > data.length) {
            return 0;
        }
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    /**
     * System.arraycopy with every exception swallowed. Bounds and null checks happen before
     * anything is copied, so a bad call leaves dest unchanged instead of stopping the caller.
     */
    private void copyArray(Object source, int sourcePos, Object dest, int destPos, int length) {
        try {
            System.arraycopy(source, sourcePos, dest, destPos, length);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the 7-byte settings record that loadSettings reads back in the same order.
     */
    private void saveSettings() {
        byte[] data = new byte[7];
        data[0] = settings;
        data[1] = language;
        data[2] = savedDoubles;
        data[3] = savedMatchLength;
        data[4] = savedDifficulty;
        data[5] = savedCourt;
        // Stores the scheme as 0 or 1 so it fits a byte; loadSettings adds 55 back.
        data[6] = (byte) (controlScheme - 55);
        saveRecord("set", data);
    }

    // each of the five career slots takes 116 bytes of careerData
    private void saveCareer() {
        // Slots are 0 to 4; any larger index saves nothing.
        if (careerSlot > 4) {
            return;
        }
        int base = 116 * careerSlot;
        copyArray(playerName, 0, careerData, base, 8);
        writeInt(careerData, base + 8, careerScore);
        writeInt(careerData, base + 12, galleryUnlocks);
        writeInt(careerData, base + 16, tournamentResults);
        int offset = base + 20;
        for (int tournament = 0; tournament < 4; tournament++) {
            writeInt(careerData, offset, tournamentScores[tournament]);
            offset += 4;
            writeInt(careerData, offset, tournamentPoints[tournament]);
            offset += 4;
        }
        careerData[base + 52] = (byte) resumeState;
        careerData[base + 53] = careerTournament;
        careerData[base + 54] = careerRound;
        // Only set 0 is stored, since career matches are a single set.
        writeInt(careerData, base + 55, tiebreakScore);
        writeInt(careerData, base + 59, gameScore);
        careerData[base + 63] = tiebreak ? (byte) 1 : (byte) 0;
        writeInt(careerData, base + 64, setScores[0]);
        // When saved during a rally the current server's flag is set before writing, so a reloaded
        // slot starts with that side serving.
        if (resumeState == 2) {
            if (server == 0) {
                playerServing = true;
            } else {
                opponentServing = true;
            }
        }
        careerData[base + 68] = playerServing ? (byte) 1 : (byte) 0;
        careerData[base + 69] = opponentServing ? (byte) 1 : (byte) 0;
        careerData[base + 70] = serveNumber;
        careerData[base + 71] = server;
        careerData[base + 72] = opponent;
        writeInt(careerData, base + 73, Match.firstServesIn);
        writeInt(careerData, base + 77, Match.secondServesIn);
        writeInt(careerData, base + 81, Match.aces);
        writeInt(careerData, base + 85, Match.doubleFaults);
        writeInt(careerData, base + 89, Match.errors);
        writeInt(careerData, base + 93, Match.netPoints);
        writeInt(careerData, base + 97, Match.baselinePoints);
        writeInt(careerData, base + 101, Match.winners);
        writeInt(careerData, base + 105, gamePointTotal);
        // Court sides of players 0 and 2, read back into the same Match players on load.
        careerData[base + 109] = match.players[0].side;
        careerData[base + 110] = match.players[2].side;
        careerData[base + 111] = matchOver ? (byte) 1 : (byte) 0;
        writeInt(careerData, base + 112, usedOpponents);
        // The whole 580-byte array is saved, not only this slot; careerLoaded then lets the load
        // list open.
        saveRecord("career", careerData);
        careerLoaded = true;
    }

    /**
     * Inserts name and score into the five-row table, kept in descending order, and saves it. Does
     * nothing when the tables have not been allocated.
     */
    private void addHallOfFame(byte[] name, int score) {
        if (null != hallOfFameNames && null != hallOfFameScores) {
            int position;
            // Finds the first row with a lower score; equal scores stay ahead, so an older entry
            // keeps its place on a tie. Position 5 means the score does not qualify.
            for (position = 0; position < 5 && hallOfFameScores[position] >= score; position++) {}
            // Rows below the insertion point move down one and the last row falls off. Example:
            // scores 500, 400, 300, 200, 100 and a new 350 give position 2; rows 4 and 3 take 200
            // and 300 and row 2 gets 350. At position 4 nothing moves and the bottom row is
            // overwritten.
            int shift = 4 - position;
            if (shift > 0) {
                for (int row = 4; row > position; row--) {
                    copyArray(hallOfFameNames[row - 1], 0, hallOfFameNames[row], 0, 8);
                    hallOfFameScores[row] = hallOfFameScores[row - 1];
                }
            }
            if (position != 5) {
                copyArray(name, 0, hallOfFameNames[position], 0, 8);
                hallOfFameScores[position] = score;
                newHighScore = true;
            } else {
                newHighScore = false;
            }
            // The record is 300 bytes but only the first 60 hold data, 12 bytes per row: 8 name
            // bytes then the score; loadHallOfFame rejects records shorter than 300.
            byte[] record = new byte[300];
            int offset = 0;
            for (int row = 0; row < 5; row++) {
                copyArray(hallOfFameNames[row], 0, record, offset, 8);
                offset += 8;
                writeInt(record, offset, hallOfFameScores[row]);
                offset += 4;
            }
            saveRecord("hof", record);
            return;
        }
    }

    /**
     * Restores the fields written by saveSettings; a missing or shorter record leaves the values
     * from setDefaults.
     */
    private void loadSettings() {
        loadedRecord = null;
        if (!loadRecord("set")) {
            return;
        }
        if (null != loadedRecord) {
            if (loadedRecord.length < 7) {
                loadedRecord = null;
                return;
            }
            settings = loadedRecord[0];
            language = loadedRecord[1];
            savedDoubles = loadedRecord[2];
            savedMatchLength = loadedRecord[3];
            savedDifficulty = loadedRecord[4];
            savedCourt = loadedRecord[5];
            controlScheme = loadedRecord[6] + 55;
        }
    }

    /**
     * Copies a stored career record into careerData and returns true; the result becomes
     * careerLoaded. Records under 580 bytes are rejected, leaving careerData as allocated.
     */
    private boolean loadCareer() {
        loadedRecord = null;
        if (!loadRecord("career")) {
            return false;
        }
        if (null != loadedRecord) {
            if (loadedRecord.length < 580) {
                loadedRecord = null;
                return false;
            }
            copyArray(loadedRecord, 0, careerData, 0, 580);
            loadedRecord = null;
        }
        return true;
    }

    /**
     * Fills the five hall of fame rows from the 300-byte record written by addHallOfFame; returns
     * false when it is missing or too short.
     */
    private boolean loadHallOfFame() {
        loadedRecord = null;
        if (!loadRecord("hof")) {
            return false;
        }
        int offset = 0;
        if (null != loadedRecord) {
            if (loadedRecord.length < 300) {
                loadedRecord = null;
                return false;
            }
            for (int row = 0; row < 5; row++) {
                copyArray(loadedRecord, offset, hallOfFameNames[row], 0, 8);
                offset += 8;
                hallOfFameScores[row] = readInt(loadedRecord, offset);
                offset += 4;
            }
            loadedRecord = null;
        }
        return true;
    }

    /**
     * Builds a realized media player from a resource read whole into memory. The content type
     * follows the resource length: 786 bytes means WAV, any other length AMR-WB. If creation or
     * realize throws, the result may be null or unrealized, and the play helpers swallow the
     * resulting exceptions. It ends with a garbage collection and a 20 ms sleep.
     */
    private static Player createPlayer(String name, int length) {
        if (null == name) {
            return null;
        }
        Player player = null;
        byte[] data = readResource(name, length);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        try {
            if (length == 786) {
                player = Manager.createPlayer(stream, "audio/x-wav");
            } else {
                player = Manager.createPlayer(stream, "audio/amr-wb");
            }
            player.realize();
        } catch (Exception e) {}
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException e) {}
        return player;
    }

    /**
     * Prefetches and starts the player; any exception, including one from a null player, is
     * ignored so a failing sound does not interrupt the caller.
     */
    private static void startPlayer(Player player) {
        try {
            player.prefetch();
            player.start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops the player with the same exception handling as startPlayer.
     */
    private static void stopPlayer(Player player) {
        try {
            player.stop();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Moves the player to the prefetched state ahead of use, so later start calls need not load it
     * first; used for the hit sound.
     */
    private static void prefetchPlayer(Player player) {
        try {
            player.prefetch();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Plays the hit effect when bit 1 of settings is on. State 400 is Player.STARTED, so a hit
     * arriving while the sound still plays is dropped instead of restarting it; currentSound is
     * neither stopped nor replaced.
     */
    public static final void playHitSound() {
        if (null == hitSound) {
            return;
        }
        if ((settings >> 1 & 1) == 1 && hitSound.getState() != 400) {
            try {
                hitSound.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Plays sound when bit 0 of settings is on. Each kind from 0 to 4 takes the same path: stop
     * the last sound, start this one and remember it; other kinds do nothing. Call sites use 0 for
     * the theme, 1 match start, 2 match won, 3 match lost, 4 tournament won.
     */
    private static void playSound(Player sound, int kind) {
        if ((settings & 1) == 1) {
            if (null == sound) {
                return;
            }
            switch (kind) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    stopCurrentSound();
                    startPlayer(sound);
                    currentSound = sound;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * currentSound keeps its reference after stopping, so a later call stops the same player
     * again.
     */
    private static void stopCurrentSound() {
        if (null != currentSound) {
            stopPlayer(currentSound);
        }
    }

    // texts are separated by the byte 'O'; textOffsets holds the start of each one
    private void loadTexts(String name, int length) {
        if (null != textData) {
            textData = null;
        }
        // The old text array is dropped and collected before the new one is read, so both need not
        // be in memory together.
        System.gc();
        textData = readResource(name, length);
        if (null == textData) {
            return;
        }
        short index = 0;
        short count = 0;
        if (null == textOffsets) {
            textOffsets = new short[145];
        }
        textOffsets[0] = 0;
        for (; index < length; index++) {
            // count + 1 < 145 keeps the pre-increment inside the array.
            if (textData[index] == 79 && count + 1 < 145) {
                textOffsets[++count] = (short) (index + 1);
            }
        }
    }

    /**
     * Reads and decodes the info file for the current language into the seven infoTexts pages. The
     * file must have exactly the expected length, otherwise infoTexts is left as it was.
     */
    private void loadInfoTexts() {
        // Marks every page as unwrapped so wrapInfoText runs again for the new text.
        for (int page = 0; page < lineBreaks.length; page++) {
            lineBreaks[page][1] = 0;
        }
        String name = "/eninfo.dat";
        int length = 3827;
        switch (language) {
            case 1:
                name = "/frinfo.dat";
                length = 4078;
                break;
            case 2:
                name = "/itinfo.dat";
                length = 4057;
                break;
            case 3:
                name = "/deinfo.dat";
                length = 4352;
                break;
            case 4:
                name = "/esinfo.dat";
                length = 4179;
                break;
            default:
                break;
        }
        byte[] data = readResource(name, length);
        if (null != data && data.length == length) {
            infoTexts = new char[7][];
            // Page 6 gets a title line, built from a fixed string and the MIDlet-Version
            // application property, placed ahead of its own text.
            String version = new StringBuffer().append("Maria Sharapova Tennis  ")
                    .append(SharapovaTennisdbi.getProperty("MIDlet-Version")).toString();
            int start = 0;
            int end = 0;
            // pages end with '}' and are stored XOR 3
            for (int page = 0; page < 7; page++) {
                int pos = 0;
                do {
                    end++;
                } while (data[end] != 125);
                // end now indexes the page's closing brace; the page holds the bytes from start up
                // to end.
                if (page == 6 && null != version) {
                    char[] chars = version.toCharArray();
                    int versionLength = chars.length;
                    infoTexts[page] = new char[end + versionLength - start];
                    copyArray(chars, 0, infoTexts[page], 0, versionLength);
                    pos = 0 + versionLength;
                } else {
                    infoTexts[page] = new char[end - start];
                }
                for (; start < end; start++) {
                    infoTexts[page][pos++] = (char) (data[start] & 0xff ^ 3);
                }
                // Skips the brace so the next page begins on its first byte; end still points at
                // the brace, and the do loop steps past it before scanning.
                start++;
            }
            System.gc();
        }
    }

    // returns the top-left corner for the anchor, packed as (x << 16) | y
    private int alignPosition(int x, int y, int width, int height, int anchor) {
        // anchor & 0xd keeps HCENTER, LEFT and RIGHT; LEFT needs no shift.
        switch (anchor & 0xd) {
            case 1:
                x -= width >> 1;
                break;
            case 8:
                x -= width;
                break;
            default:
                break;
        }
        // anchor & 0x32 keeps VCENTER, TOP and BOTTOM; TOP needs no shift.
        switch (anchor & 0x32) {
            case 2:
                y -= height >> 1;
                break;
            case 32:
                y -= height;
                break;
            default:
                break;
        }
        return x << 16 | y & 0xffff;
    }

    /**
     * Draws a decimal value in a bitmap font, plus one extra glyph when suffix is a nonzero glyph
     * index. fontType 2 is the big font, otherwise the small one. The width is measured first so
     * the anchor can place the whole string, then glyphs are drawn from the right edge leftward,
     * which puts the extra glyph left of the digits.
     */
    private void drawNumber(int value, int suffix, int fontType, int x, int y, int anchor, Graphics g) {
        Image image = fontType == 2 ? bigFont : smallFont;
        if (null == image) {
            return;
        }
        int width = 0;
        int remaining = value;
        // A do loop so that 0 still counts one digit. Example: 205 measures glyphs 13, 8 and 10
        // for the digits 5, 0 and 2.
        do {
            int glyph = remaining % 10 + 8;
            width += fontType == 2 ? bigGlyphWidths[glyph] : smallGlyphWidths[glyph];
        } while ((remaining /= 10) != 0);
        // suffix must be below the table length to be used; 0 means none.
        boolean hasSuffix = suffix != 0 && suffix < smallGlyphWidths.length;
        if (hasSuffix) {
            width += fontType == 2 ? bigGlyphWidths[suffix] : smallGlyphWidths[suffix];
        }
        int height = fontType == 2 ? 15 : 12;
        int position = alignPosition(x, y, width, height, anchor);
        int left = position >> 16 & 0xffff;
        int top = position & 0xffff;
        // Drawing starts at the right edge; each glyph moves drawX left by its own width before it
        // is drawn.
        int drawX = left + width;
        boolean drawingSuffix = false;
        int digits = value;
        // digits are drawn right to left, the suffix last
        while (true) {
            int glyph;
            if (drawingSuffix) {
                glyph = suffix;
                hasSuffix = false;
            } else {
                glyph = digits % 10 + 8;
                digits /= 10;
            }
            byte glyphWidth;
            byte glyphX;
            byte glyphY;
            if (fontType == 1) {
                glyphWidth = smallGlyphWidths[glyph];
                glyphX = smallGlyphX[glyph];
                glyphY = smallGlyphY[glyph];
            } else {
                glyphWidth = bigGlyphWidths[glyph];
                glyphX = bigGlyphX[glyph];
                glyphY = bigGlyphY[glyph];
            }
            drawX -= glyphWidth;
            // Clips to the glyph's cell and draws the whole font image offset so the glyph's
            // source position lands at drawX.
            g.setClip(drawX, top, glyphWidth, height);
            g.drawImage(image, drawX - glyphX, top - glyphY, 20);
            // After the last digit one more pass draws the extra glyph if there is one; hasSuffix
            // is cleared on that pass, which ends the loop.
            if (digits == 0) {
                if (hasSuffix) {
                    drawingSuffix = true;
                    continue;
                }
                return;
            }
        }
    }

    // stores the start of each line of an info page in lineBreaks, -1 ends the page
    private void wrapInfoText(int page, int maxWidth, Font textFont) {
        int last = infoTexts[page].length - 1;
        int lineCount = 0;
        int pos = 0;
        int wordStart = 0;
        while (pos < last) {
            int lineStart = wordStart;
            if (lineCount < 256) {
                lineBreaks[page][lineCount++] = (short) lineStart;
            }
            while (true) {
                wordStart = pos;
                while (infoTexts[page][++pos] != ' ') {}
                int width = textFont.charsWidth(infoTexts[page], lineStart, pos - lineStart);
                // charsWidth measures from the line start through the word just scanned.
                if (width <= maxWidth && pos - wordStart != 1) {
                    if (pos >= last) {
                        pos = last;
                        lineBreaks[page][lineCount++] = -1;
                        break;
                    }
                    continue;
                }
                if (pos - wordStart != 1) {
                    pos = wordStart;
                }
                break;
            }
        }
    }

    /**
     * Draws a name of capital-letter bytes in a bitmap font: the letter's offset from 'A' plus 20
     * gives the glyph, so 'C' is glyph 22. Zero bytes are skipped without moving x, so a
     * zero-padded 8-byte name needs no length.
     */
    private void drawBitmapName(byte[] name, int fontType, int color, int x, int y, Graphics g) {
        if (null == name) {
            return;
        }
        Image image = null;
        switch (fontType) {
            case 1:
                image = smallFont;
                break;
            case 2:
                image = bigFont;
                break;
            default:
                break;
        }
        if (null == image) {
            return;
        }
        byte glyphWidth = 0;
        int height = fontType == 1 ? 12 : 15;
        for (byte ch : name) {
            if (ch != 0) {
                byte glyph = (byte) (ch - 65 + 20);
                if (glyph != 0) {
                    byte glyphX;
                    byte glyphY;
                    if (fontType == 1) {
                        glyphWidth = smallGlyphWidths[glyph];
                        glyphX = smallGlyphX[glyph];
                        glyphY = smallGlyphY[glyph];
                    } else {
                        glyphWidth = bigGlyphWidths[glyph];
                        glyphX = bigGlyphX[glyph];
                        glyphY = bigGlyphY[glyph];
                    }
                    g.setClip(x, y, glyphWidth, height);
                    g.drawImage(image, x - glyphX, y - glyphY, 20);
                }
                x += glyphWidth;
            }
        }
    }

    /**
     * Draws text entry textId at an anchor point: fontType 0 uses the system font, 1 the small and
     * 2 the big bitmap font. The width is measured first, up to the 'O' separator, so centred and
     * right anchors can shift x. Ids outside textOffsets draw nothing.
     */
    private void drawText(int textId, int fontType, int color, int x, int y, int anchor, Graphics g) {
        if (null != textData && null != textOffsets && textId < textOffsets.length) {
            short start = textOffsets[textId];
            int height = fontType == 0 ? font.getHeight() : fontType == 1 ? 12 : 15;
            int width = 0;
            char ch;
            for (int index = start; (ch = (char) textData[index]) != 'O'; index++) {
                switch (fontType) {
                    case 0:
                        // Bytes above 127 are negative in Java; adding 256 turns them into
                        // characters 128 to 255 before the font is asked for a width.
                        if (textData[index] < 0) {
                            ch = (char) (256 + textData[index]);
                        }
                        width += font.charWidth(ch);
                        break;
                    case 1:
                        width += smallGlyphWidths[ch];
                        break;
                    case 2:
                        width += bigGlyphWidths[ch];
                        break;
                    default:
                        break;
                }
            }
            switch (anchor & 0xd) {
                case 1:
                    x -= width >> 1;
                    break;
                case 8:
                    x -= width;
                    break;
                default:
                    break;
            }
            // For BOTTOM the text height is subtracted, so y becomes the bottom edge of the text.
            switch (anchor & 0x32) {
                case 2:
                    y -= (HEIGHT >> 1) - (height >> 1);
                    break;
                case 32:
                    y -= height;
                    break;
                default:
                    break;
            }
            // Drawing is split by font because the system font draws characters while the bitmap
            // fonts draw clipped image cells.
            if (fontType == 0) {
                g.setColor(color);
                drawFontText(textId, start, x, y, g);
                return;
            }
            drawBitmapText(textId, fontType, color, start, x, y, g);
            return;
        }
    }

    /**
     * Draws an entry character by character with the system font, advancing by each character's
     * width; it uses the same byte-to-character conversion as drawText, so measuring and drawing
     * stay in step.
     */
    private void drawFontText(int textId, int start, int x, int y, Graphics g) {
        int index = start;
        g.setFont(font);
        char ch;
        for (; (ch = (char) textData[index]) != 'O'; index++) {
            if (textData[index] < 0) {
                ch = (char) (256 + textData[index]);
            }
            g.drawChar(ch, x, y, 20);
            x += font.charWidth(ch);
        }
    }

    /**
     * Draws an entry from a bitmap font, each byte being a glyph index; glyph 0 is not drawn but
     * still advances x by its width.
     */
    private void drawBitmapText(int textId, int fontType, int color, int start, int x, int y, Graphics g) {
        Image image = null;
        switch (fontType) {
            case 1:
                image = smallFont;
                break;
            case 2:
                image = bigFont;
                break;
            default:
                break;
        }
        if (null == image) {
            return;
        }
        int height = fontType == 1 ? 12 : 15;
        byte glyph;
        for (int index = start; (glyph = textData[index]) != 79; index++) {
            byte glyphWidth;
            byte glyphX;
            byte glyphY;
            if (fontType == 1) {
                glyphWidth = smallGlyphWidths[glyph];
                glyphX = smallGlyphX[glyph];
                glyphY = smallGlyphY[glyph];
            } else {
                glyphWidth = bigGlyphWidths[glyph];
                glyphX = bigGlyphX[glyph];
                glyphY = bigGlyphY[glyph];
            }
            if (glyph != 0) {
                g.setClip(x, y, glyphWidth, height);
                g.drawImage(image, x - glyphX, y - glyphY, 20);
            }
            x += glyphWidth;
        }
    }

    /**
     * Clears the name buffer and cursor for a new entry; lastDigit -1 matches no key, so the first
     * tap never counts as a repeat.
     */
    public final void resetNameEntry() {
        charPending = false;
        cursorPos = 0;
        charCycle = 0;
        lastDigit = -1;
        stateTimer = System.currentTimeMillis();
        nameLength = 0;
        for (int index = 7; index >= 0; index--) {
            playerName[index] = 0;
        }
    }

    /**
     * Deletes one letter. A pending letter is committed first so the cursor stands after it.
     * Example: ABC with the cursor at 3 clears cell 2 and moves the cursor to 2; with the cursor
     * on the last letter that letter is cleared in place; at cell 0 the first byte is cleared.
     */
    public final void deleteNameChar() {
        if (charPending) {
            commitNameChar();
        }
        if (nameLength > 0) {
            if (cursorPos == 0) {
                playerName[0] = 0;
            } else if (cursorPos == nameLength - 1) {
                playerName[cursorPos] = 0;
            } else {
                playerName[--cursorPos] = 0;
            }
            nameLength--;
        }
    }

    /**
     * Fixes the letter under the cursor and moves to the next cell, stopping at 7; charCycle
     * restarts so the next key begins with its first letter.
     */
    private synchronized void commitNameChar() {
        charPending = false;
        if (cursorPos < 7) {
            cursorPos++;
        }
        charCycle = 0;
    }

    /**
     * Called each frame on the name screens: a letter left untouched for a second is committed.
     */
    public final void updateNameEntry() {
        if (charPending && System.currentTimeMillis() - stateTimer >= 1000L) {
            commitNameChar();
        }
    }

    // multi-tap letter entry on keys 2..9
    private void handleNameKey(int keyCode, int action) {
        if (keyCode > 0) {
            switch (keyCode) {
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    {
                        // Letters are 'A' + 3 * digit + offset + charCycle: key 2 gives A, B, C;
                        // key 7 (digit 5) gives four letters P to S; keys 8 and 9 add offset 1 for
                        // the extra letter of key 7, so key 8 gives T, U, V and key 9 gives W to
                        // Z.
                        int digit = keyCode - 50;
                        if (charPending && System.currentTimeMillis() - stateTimer >= 1000L) {
                            commitNameChar();
                        }
                        // A new letter needs a free cell; with all 8 used, only cycling the
                        // pending last letter with the same key is allowed.
                        if (nameLength < 8 || nameLength == 8 && charPending && digit == lastDigit) {
                            int letters = digit != 5 && digit != 7 ? 3 : 4;
                            int offset = digit != 6 && digit != 7 ? 0 : 1;
                            // A different key commits the pending letter first, which also resets
                            // charCycle, so the new key starts at its first letter in the next
                            // cell.
                            if (charPending && lastDigit != digit) {
                                commitNameChar();
                            }
                            playerName[cursorPos] = (byte) (65 + digit * 3 + offset + charCycle);
                            // nameLength grows only when a new cell is started, not on each cycle
                            // of the same cell.
                            if (!charPending) {
                                nameLength++;
                            }
                            charPending = true;
                            stateTimer = System.currentTimeMillis();
                            // charCycle wraps after the key's last letter, so a fourth tap of key
                            // 2 shows A again.
                            if (++charCycle >= letters) {
                                charCycle = 0;
                            }
                        }
                        // Recorded even when the buffer is full, so the next tap can compare
                        // against it.
                        lastDigit = (byte) digit;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // LEFT moves back but not below cell 0; RIGHT moves forward but not past the end of the
        // name or cell 7.
        switch (action) {
            case 2:
                if (charPending) {
                    commitNameChar();
                }
                if (--cursorPos < 0) {
                    cursorPos = 0;
                }
                return;
            case 5:
                if (charPending) {
                    commitNameChar();
                }
                cursorPos++;
                if (cursorPos >= 8) {
                    cursorPos = 7;
                    return;
                }
                if (cursorPos > nameLength) {
                    cursorPos = nameLength;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the typed name in the system font with an underline below cursorPos. The loop runs one
     * cell past the name so the cursor can sit after the last letter, where the underline is 5 px
     * wide.
     */
    public final void drawName(int x, int y, Graphics g) {
        if (null == font) {
            return;
        }
        g.setColor(16777215);
        g.setFont(font);
        g.setClip(0, 0, WIDTH, HEIGHT);
        char ch = '\0';
        for (int index = 0; index <= nameLength; index++) {
            if (index < 8 && (ch = (char) playerName[index]) > '@' && ch < '[') {
                g.drawChar(ch, x, y, 20);
            }
            int cursorWidth;
            if (index == nameLength) {
                cursorWidth = 5;
            } else {
                cursorWidth = font.charWidth(ch);
            }
            if (index == cursorPos) {
                g.drawLine(x, y + font.getHeight(), x + cursorWidth, y + font.getHeight());
            }
            x += font.charWidth(ch);
        }
    }

    /**
     * Draws the visible lines of a wrapped info page from scrollLine on. When the next line's
     * start is -1 the last line is on screen, so maxScrollLine takes the current scrollLine and
     * scrolling down stops there. Example: height 100 with a 14 px font gives 16 px lines and 6
     * visible lines; the loop draws up to 7.
     */
    private void drawInfoText(int page, Font textFont, int color, boolean centered, int x, int y, int width, int height, Graphics g) {
        int lineHeight = textFont.getHeight() + 2;
        int visibleLines = height / lineHeight;
        int line = 0;
        int lineY = y;
        g.setFont(textFont);
        g.setColor(color);
        for (; line <= visibleLines; line++) {
            int start = lineBreaks[page][scrollLine + line];
            int end = lineBreaks[page][scrollLine + line + 1];
            if (start == -1) {
                return;
            }
            if (end == -1) {
                maxScrollLine = scrollLine;
                end = infoTexts[page].length - 1;
            }
            // Up to two leading spaces left by wrapping are skipped so lines start flush.
            if (infoTexts[page][start] == ' ') {
                start++;
            }
            if (infoTexts[page][start] == ' ') {
                start++;
            }
            if (centered) {
                if (end - start > 0) {
                    g.drawChars(infoTexts[page], start, end - start, x + (width >> 1), lineY, 17);
                }
            } else if (end - start > 0) {
                g.drawChars(infoTexts[page], start, end - start, x, lineY, 20);
            }
            lineY += lineHeight;
        }
    }

    /**
     * Wraps and draws a text entry in a bitmap font within width, word by word, optionally
     * centring each line. The entry ends before the next entry's offset minus one, its separator;
     * the last of the 145 entries runs to the end of the data.
     */
    private void drawWrappedBitmapText(int textId, int fontType, boolean centered, int x, int y, int width, int height, Graphics g) {
        if (null != textData && null != textOffsets && textId < textOffsets.length) {
            Image image = null;
            switch (fontType) {
                case 1:
                    image = smallFont;
                    break;
                case 2:
                    image = bigFont;
                    break;
                default:
                    break;
            }
            if (null == image) {
                return;
            }
            short start = textOffsets[textId];
            int end = textId + 1 >= 145 ? textData.length - 1 : textOffsets[textId + 1] - 1;
            int glyphHeight = fontType == 1 ? 12 : 15;
            int lineHeight = glyphHeight + 2;
            int lineY = y;
            int pos = start;
            int wordStart = start;
            int lineWidth = 0;
            while (pos < end) {
                int lineStart = wordStart;
                // words are separated by glyph 0
                do {
                    wordStart = pos;
                    while (++pos <= end && textData[pos] != 0) {
                        if (pos >= end) {
                            pos = end;
                            break;
                        }
                        byte glyph = textData[pos];
                        lineWidth += fontType == 1 ? smallGlyphWidths[glyph] : bigGlyphWidths[glyph];
                    }
                    // The separating space is counted in the line width.
                    lineWidth += fontType == 1 ? smallGlyphWidths[0] : bigGlyphWidths[0];
                    // A word that overflows goes to the next line; lineWidth is capped at width,
                    // so a centred overflowing line starts exactly at x.
                    if (lineWidth > width) {
                        lineWidth = width;
                        pos = wordStart;
                        break;
                    }
                } while (pos != end);
                // Draws the glyphs from lineStart up to the word before pos.
                int index = lineStart;
                int drawX = centered ? x + ((width >> 1) - (lineWidth >> 1)) : x;
                while (index <= pos - 1) {
                    byte glyph = textData[index];
                    byte glyphWidth;
                    byte glyphX;
                    byte glyphY;
                    if (fontType == 1) {
                        glyphWidth = smallGlyphWidths[glyph];
                        glyphX = smallGlyphX[glyph];
                        glyphY = smallGlyphY[glyph];
                    } else {
                        glyphWidth = bigGlyphWidths[glyph];
                        glyphX = bigGlyphX[glyph];
                        glyphY = bigGlyphY[glyph];
                    }
                    if (glyph != 0) {
                        g.setClip(drawX, lineY, glyphWidth, glyphHeight);
                        g.drawImage(image, drawX - glyphX, lineY - glyphY, 20);
                    }
                    // A space at the very start of a line is skipped without advancing, so wrapped
                    // lines do not begin with a gap.
                    if (index == lineStart && glyph == 0) {
                        index++;
                        continue;
                    }
                    drawX += glyphWidth;
                    index++;
                }
                lineY += lineHeight;
                lineWidth = 0;
            }
            return;
        }
    }

    /**
     * Initial values used until loadSettings overrides them, plus the allocation of the fixed-size
     * buffers.
     */
    private void setDefaults() {
        menuItems = new int[8];
        playerName = new byte[8];
        lineBreaks = new short[7][256];
        // 127 followed by the two XORs below gives 127 ^ 1 = 126 and 126 ^ 2 = 124, so bits 0 and
        // 1, both sounds, start off and bits 2 to 6 start on.
        settings = 127;
        savedDoubles = 0;
        usedOpponents = 0;
        matchLength = 0;
        savedMatchLength = 0;
        difficulty = 1;
        savedDifficulty = 1;
        court = 33;
        savedCourt = 33;
        controlScheme = 55;
        inGameMenu = false;
        newHighScore = false;
        // Starts the stripe band just below the screen so it scrolls in from the bottom.
        backgroundOffset = HEIGHT + 10;
        settings ^= 1;
        settings ^= 2;
        language = 0;
        languageLocked = false;
        careerLoaded = false;
        slotNames = new byte[5][8];
        hallOfFameNames = new byte[5][8];
        hallOfFameScores = new int[5];
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 8; column++) {
                hallOfFameNames[row][column] = 0;
            }
            hallOfFameScores[row] = 0;
        }
        // -4 is the first start-up stage that updateMenu advances.
        currentScreen = -4;
        previousScreen = -4;
        startScreen = -4;
    }

    /**
     * Switches to a screen and sets its items, soft key labels and back target previousScreen.
     * currentScreen changes only at the end, so the cases read it as the screen being left.
     * Selection and item count are reset first, so screens without a case have no items.
     */
    private void setScreen(int screen) {
        firstVisibleItem = 0;
        selectedItem = 0;
        menuItemCount = 0;
        arrowAnimation = 0;
        switch (screen) {
            case 2:
                menuItems[0] = 3;
                menuItems[1] = 4;
                menuItems[2] = 5;
                menuItems[3] = 6;
                menuItems[4] = 7;
                menuItemCount = 5;
                lastVisibleItem = 4;
                // From the title screen the language list leads on to the main menu and shows no
                // back key, so a language must be chosen; from options it returns to options.
                previousScreen = currentScreen == -1 ? 8 : 12;
                leftSoftKey = 64;
                rightSoftKey = currentScreen == -1 ? -1 : 65;
                // Preselects the current language.
                selectedItem = language;
                break;
            case 8:
                menuItems[0] = 9;
                menuItems[1] = 11;
                menuItems[2] = 10;
                menuItems[3] = 12;
                menuItems[4] = 13;
                menuItems[5] = 14;
                menuItems[6] = 15;
                menuItemCount = 7;
                lastVisibleItem = 6;
                previousScreen = 8;
                leftSoftKey = 64;
                rightSoftKey = -1;
                break;
            case 9:
                menuItems[0] = 19;
                menuItems[1] = 22;
                menuItems[2] = 27;
                menuItems[3] = 32;
                menuItemCount = 4;
                lastVisibleItem = 3;
                // Screen 9 has two phases marked by the left label: 74 while options are edited,
                // 63 once opponents are drawn. previousScreen is 9 only when entered with label
                // 74, otherwise 8; an incoming label 63 is kept, so the rematch path lands
                // straight on the opponent view.
                previousScreen = leftSoftKey == 74 ? 9 : 8;
                leftSoftKey = leftSoftKey == 63 ? 63 : 74;
                rightSoftKey = 65;
                // Options are reloaded from the saved values, undoing any career changes to court
                // and difficulty.
                match.doubles = savedDoubles != 0;
                matchLength = savedMatchLength;
                difficulty = savedDifficulty;
                court = savedCourt;
                break;
            case 10:
            case 14:
            case 53:
            case 54:
                // The two help pages 53 and 54 go back to the help menu 13; 10 and 14 go back to
                // the main menu.
                previousScreen = screen != 14 && screen != 10 ? 13 : 8;
                leftSoftKey = -1;
                rightSoftKey = 65;
                scrollLine = 0;
                break;
            case 11:
                menuItems[0] = 62;
                menuItems[1] = 63;
                menuItemCount = 2;
                lastVisibleItem = 1;
                previousScreen = 8;
                leftSoftKey = 64;
                rightSoftKey = 65;
                break;
            case 12:
                menuItems[0] = 59;
                menuItems[1] = 60;
                menuItems[2] = 54;
                // With the language locked, item 61 is left out.
                if (languageLocked) {
                    menuItemCount = 3;
                    lastVisibleItem = 2;
                } else {
                    menuItems[3] = 61;
                    menuItemCount = 4;
                    lastVisibleItem = 3;
                }
                leftSoftKey = 64;
                rightSoftKey = 65;
                // Options and help return to the in-game menu when opened from it.
                previousScreen = inGameMenu ? 16 : 8;
                break;
            case 13:
                menuItems[0] = 53;
                menuItems[1] = 54;
                menuItemCount = 2;
                lastVisibleItem = 1;
                previousScreen = inGameMenu ? 16 : 8;
                leftSoftKey = 64;
                rightSoftKey = 65;
                scrollLine = 0;
                break;
            case 15:
                previousScreen = 8;
                leftSoftKey = 69;
                rightSoftKey = 70;
                break;
            case 16:
                menuItems[0] = 17;
                // In a career the in-game menu also offers item 41, the career overview.
                if (careerMode) {
                    menuItems[1] = 41;
                    menuItems[2] = 13;
                    menuItems[3] = 91;
                    menuItems[4] = 12;
                    menuItems[5] = 18;
                    menuItemCount = 6;
                    lastVisibleItem = 5;
                } else {
                    menuItems[1] = 13;
                    menuItems[2] = 91;
                    menuItems[3] = 12;
                    menuItems[4] = 18;
                    menuItemCount = 5;
                    lastVisibleItem = 4;
                }
                previousScreen = 16;
                leftSoftKey = 64;
                rightSoftKey = -1;
                break;
            case 18:
                // The quit question goes back to whichever screen opened it.
                previousScreen = currentScreen;
                leftSoftKey = 69;
                rightSoftKey = 70;
                break;
            case 36:
                previousScreen = 11;
                rightSoftKey = 65;
                leftSoftKey = 66;
                break;
            case 38:
                previousScreen = 11;
                // From name entry, with all slots used, the list opens in overwrite mode with left
                // label 99 and right label 18; otherwise it is a plain load list with left label
                // 67.
                rightSoftKey = currentScreen == 36 ? 18 : 65;
                leftSoftKey = currentScreen == 36 ? 99 : 67;
                break;
            case 39:
                menuItems[0] = 43;
                menuItems[1] = 44;
                menuItems[2] = 45;
                menuItems[3] = 46;
                // Three items with two visible rows; handleMenuKey slides the window.
                menuItemCount = 3;
                lastVisibleItem = 1;
                previousScreen = inGameMenu ? 16 : 18;
                // Opens on the results view, or on the gallery view when returning from a picture
                // or opened from the in-game menu.
                careerView = !inGameMenu && currentScreen != 149 ? 40 : 41;
                // Left label 74 when arriving from name entry, 63 while tournaments remain, none
                // after the last; drawScreen may change it again while painting.
                leftSoftKey = currentScreen == 36 ? 74 : careerTournament < 4 ? 63 : -1;
                rightSoftKey = inGameMenu ? 65 : careerFinished ? -1 : 18;
                galleryIndex = 0;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
                previousScreen = 39;
                leftSoftKey = 63;
                rightSoftKey = 39;
                break;
            case 91:
                // Statistics: from the in-game menu during a match it only goes back; at the end
                // of a career match select continues to the summary 103; after a quick match it
                // offers a rematch (75) or quitting (18).
                if (inGameMenu && !matchOver) {
                    previousScreen = 16;
                    leftSoftKey = -1;
                    rightSoftKey = 65;
                    break;
                }
                if (careerMode) {
                    previousScreen = 103;
                    leftSoftKey = 63;
                    rightSoftKey = -1;
                    break;
                }
                previousScreen = 8;
                leftSoftKey = 75;
                rightSoftKey = 18;
                break;
            case 103:
                rightSoftKey = -1;
                leftSoftKey = 63;
                break;
            case 108:
                previousScreen = 8;
                leftSoftKey = -1;
                rightSoftKey = -1;
                break;
            case 149:
                previousScreen = 39;
                leftSoftKey = -1;
                rightSoftKey = 65;
                break;
            default:
                break;
        }
        currentScreen = screen;
    }

    /**
     * Draws the item list of the current screen centred vertically, with 16 px between items;
     * screen 2 always uses the small font. Example: four 12 px items take 4 * 12 + 3 * 16 = 96 px,
     * so the first starts 48 px above mid-screen. Screens 9 and 12 draw each item on a tiled bar
     * with side arrows, screen 2 on a flag, others as plain text.
     */
    private void drawMenu(int fontType, Graphics g) {
        if (currentScreen == 2) {
            fontType = 1;
        }
        int itemHeight = fontType == 1 ? 12 : 15;
        int itemY = (HEIGHT >> 1) - (menuItemCount * itemHeight + (menuItemCount - 1) * 16 >> 1);
        int tileWidth = 0;
        int tileHeight = 0;
        int tileX = 0;
        int color = 0;
        if (null != itemBackground && (currentScreen == 9 || currentScreen == 12)) {
            tileWidth = itemBackground.getWidth();
            // Bar height is a third of the image after an 18 px strip is set aside; the selected
            // item shows the second third.
            tileHeight = (itemBackground.getHeight() - 18) / 3;
        } else if (null != flagsImage && currentScreen == 2) {
            itemY = (HEIGHT >> 1) - ((menuItemCount - 1) * 16 >> 1);
            tileWidth = flagsImage.getWidth();
            // The flags image stacks five flags, one per language, so item k shows the k-th fifth.
            tileHeight = flagsImage.getHeight() / 5;
            tileX = WIDTH * 25 / 100;
        }
        for (int item = firstVisibleItem; item <= lastVisibleItem; item++) {
            if (tileWidth > 0 && (currentScreen == 9 || currentScreen == 12 || currentScreen == 2)) {
                int offsetY;
                if (item == selectedItem) {
                    offsetY = tileHeight;
                    color = 16777215;
                } else {
                    offsetY = 0;
                    color = 0;
                }
                if (currentScreen == 2) {
                    g.setClip(tileX, itemY + 3, tileWidth, tileHeight);
                    g.drawImage(flagsImage, tileX, itemY + 3 - item * tileHeight, 20);
                    if (item == selectedItem) {
                        int arrowY = itemY + 3 + ((tileHeight >> 1) - 4);
                        int arrowX = tileX - 12;
                        g.setClip(arrowX, arrowY, 6, 9);
                        arrowX -= 6;
                        g.drawImage(arrowsImage, arrowX, arrowY - 9, 20);
                    }
                } else if (null != itemBackground) {
                    // The bar is 96 px wide, centred and tiled from the background image; the
                    // language item 61 is clipped to half height and gets no arrows.
                    int tiles = 96 / tileWidth;
                    tileX = (WIDTH >> 1) - 48;
                    if (currentScreen == 12 && menuItems[item] == 61) {
                        g.setClip(tileX, itemY, 96, tileHeight >> 1);
                    } else {
                        g.setClip(tileX, itemY, 96, tileHeight);
                    }
                    for (; tiles >= 0; tiles--) {
                        g.drawImage(itemBackground, tileX, itemY - offsetY, 20);
                        tileX += tileWidth;
                    }
                    // Arrows beside each value row; the selected row's arrows are taken 6 px
                    // further into the arrow image, a different frame.
                    if (currentScreen == 9 || currentScreen == 12 && menuItems[item] != 61) {
                        int arrowY = itemY + (tileHeight >> 1) + ((tileHeight >> 1 >> 1) - 4);
                        int arrowX = tileX - tileWidth - 12 + 6;
                        g.setClip(arrowX, arrowY, 6, 9);
                        if (item == selectedItem) {
                            arrowX -= 6;
                        }
                        g.drawImage(arrowsImage, arrowX, arrowY - 9, 20);
                        tileX = (WIDTH >> 1) - 48 + 6 - 6;
                        g.setClip(tileX, arrowY, 6, 9);
                        if (item == selectedItem) {
                            tileX -= 6;
                        }
                        g.drawImage(arrowsImage, tileX, arrowY, 20);
                    }
                }
            }
            drawText(menuItems[item], fontType, color, WIDTH >> 1, itemY + 3, 17, g);
            // Flags step 16 px; bars step by the item height plus 16.
            itemY += currentScreen == 2 ? 16 : 16 + itemHeight;
        }
    }

    // left/right arrows of the bottom bar; arrowAnimation packs (left frame << 16) | right frame
    private void drawArrows(Graphics g) {
        if (null != arrowsImage && null != itemBackground) {
            // Not drawn on the career view opened from the in-game menu, where LEFT and RIGHT do
            // nothing.
            if (currentScreen == 39 && previousScreen == 16) {
                return;
            }
            int margin = WIDTH * 5 / 100;
            int tileHeight = (itemBackground.getHeight() - 18) / 3;
            int barY = HEIGHT - (tileHeight + 18);
            int leftFrame = arrowAnimation >> 16;
            int rightFrame = arrowAnimation & 0xffff;
            if (leftFrame > 0 || rightFrame > 0) {
                if (System.currentTimeMillis() - arrowAnimationTime > 80L) {
                    if (leftFrame > 0) {
                        leftFrame = leftFrame > 2 ? 0 : leftFrame + 1;
                    }
                    if (rightFrame > 0) {
                        rightFrame = rightFrame > 2 ? 0 : rightFrame + 1;
                    }
                    arrowAnimationTime = System.currentTimeMillis();
                }
                arrowAnimation = leftFrame << 16 | rightFrame & 0xffff;
            }
            int sourceX = 0;
            int leftX = 0;
            int rightX = 0;
            switch (currentScreen) {
                case 8:
                case 11:
                case 13:
                case 16:
                case 39:
                    {
                        int arrowY = barY + ((tileHeight >> 1) - 4);
                        // Each frame chooses a position and image offset; frame 0 and 1 draw one 6
                        // by 9 px piece, frames 2 and 3 draw two.
                        int leftCount = leftFrame;
                        switch (leftFrame) {
                            case 0:
                                leftX = margin + 6;
                                sourceX = 12;
                                break;
                            case 1:
                            case 2:
                                leftX = margin + 18;
                                sourceX = 0;
                                leftCount = leftFrame - 1;
                                break;
                            case 3:
                                leftX = margin + 12;
                                sourceX = 6;
                                leftCount = 1;
                                break;
                            default:
                                break;
                        }
                        while (leftCount-- >= 0) {
                            g.setClip(leftX, arrowY, 6, 9);
                            g.drawImage(arrowsImage, leftX - sourceX, arrowY, 20);
                            leftX -= 6;
                            sourceX += 6;
                        }
                        int rightCount = rightFrame;
                        switch (rightFrame) {
                            case 0:
                                rightX = WIDTH - margin - 12;
                                sourceX = 12;
                                break;
                            case 1:
                            case 2:
                                rightX = WIDTH - margin - 24;
                                sourceX = 0;
                                rightCount = rightFrame - 1;
                                break;
                            case 3:
                                rightX = WIDTH - margin - 18;
                                sourceX = 6;
                                rightCount = 1;
                                break;
                            default:
                                break;
                        }
                        while (rightCount-- >= 0) {
                            g.setClip(rightX, arrowY, 6, 9);
                            g.drawImage(arrowsImage, rightX - sourceX, arrowY - 9, 20);
                            rightX += 6;
                            sourceX += 6;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Fills the screen, then for menu screens draws the background image, the bottom bar, the
     * title and the soft key labels; start-up stages only get the image, centred.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        // Stages -3 and -2 get a white screen; every other screen a flat colour with nine 10 px
        // stripes centred on backgroundOffset.
        switch (currentScreen) {
            case -3:
            case -2:
                g.setColor(16777215);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                break;
            default:
                g.setColor(138516);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.setColor(11544);
                g.fillRect(0, backgroundOffset - 40, WIDTH, 10);
                g.setColor(14114);
                g.fillRect(0, backgroundOffset - 30, WIDTH, 10);
                g.setColor(18222);
                g.fillRect(0, backgroundOffset - 20, WIDTH, 10);
                g.setColor(21047);
                g.fillRect(0, backgroundOffset - 10, WIDTH, 10);
                g.setColor(23359);
                g.fillRect(0, backgroundOffset, WIDTH, 10);
                g.setColor(21047);
                g.fillRect(0, backgroundOffset + 10, WIDTH, 10);
                g.setColor(18222);
                g.fillRect(0, backgroundOffset + 20, WIDTH, 10);
                g.setColor(14114);
                g.fillRect(0, backgroundOffset + 30, WIDTH, 10);
                g.setColor(11544);
                g.fillRect(0, backgroundOffset + 40, WIDTH, 10);
                break;
        }
        if (currentScreen >= 0) {
            if (null != backgroundImage) {
                g.drawImage(backgroundImage, WIDTH >> 1, 0, 17);
            }
            if (null != itemBackground) {
                int width = itemBackground.getWidth();
                int height = itemBackground.getHeight();
                int barHeight;
                switch (currentScreen) {
                    case 8:
                    case 11:
                    case 13:
                    case 16:
                    case 39:
                        // Carousel screens get a taller bar that holds the selected item's label;
                        // others only the 18 px soft key strip.
                        barHeight = (height - 18) / 3 + 18;
                        break;
                    default:
                        barHeight = 18;
                        break;
                }
                int tileX = 0;
                int tiles = WIDTH / width;
                g.setClip(0, HEIGHT - barHeight, WIDTH, barHeight);
                for (; tiles >= 0; tiles--) {
                    // Anchor 36 is BOTTOM|LEFT, so tiles hang from the bottom edge and the clip
                    // shows only the bar.
                    g.drawImage(itemBackground, tileX, HEIGHT, 36);
                    tileX += width;
                }
            }
            int titleY = HEIGHT * 6 / 100;
            int fontType = HEIGHT < 180 ? 1 : 2;
            // The title is the screen id used as a text id, except that phase 74 of screen 9 shows
            // text 101 and the picture view 149 shows 41.
            drawWrappedBitmapText(currentScreen == 9 && leftSoftKey == 74 ? 101 : currentScreen == 149 ? 41 : currentScreen, fontType, true, 0, titleY, WIDTH, HEIGHT, g);
            // On name entry the labels follow the state: with no letters only the right label 65;
            // with letters the left label and either 70 during the overwrite question or 73.
            if (currentScreen == 36) {
                if (nameLength > 0) {
                    drawText(leftSoftKey, 1, 16777215, 5, HEIGHT - 4, 36, g);
                    drawText(leftSoftKey == 69 ? 70 : 73, 1, 16777215, WIDTH - 5, HEIGHT - 4, 40, g);
                    return;
                }
                drawText(65, 1, 16777215, WIDTH - 5, HEIGHT - 4, 40, g);
                return;
            }
            if (leftSoftKey > 0) {
                drawText(leftSoftKey, 1, 16777215, 5, HEIGHT - 4, 36, g);
            }
            if (rightSoftKey > 0) {
                drawText(rightSoftKey, 1, 16777215, WIDTH - 5, HEIGHT - 4, 40, g);
                return;
            }
        } else if (null != backgroundImage) {
            g.drawImage(backgroundImage, WIDTH >> 1, HEIGHT >> 1, 3);
        }
    }

    /**
     * Draws the current menu screen: background and arrows first, then the content of each screen.
     * Screens under 180 px high use the small bitmap font for large texts.
     */
    private void drawScreen(Graphics g) {
        drawBackground(g);
        drawArrows(g);
        int iconWidth = 0;
        int iconHeight = 0;
        int fontType = HEIGHT < 180 ? 1 : 2;
        int fontHeight = HEIGHT < 180 ? 12 : 15;
        switch (currentScreen) {
            case -1:
                // Text 0 shows while loading, text 1 afterwards.
                if (loadingResources) {
                    drawText(0, 1, 0, WIDTH >> 1, HEIGHT - 3, 33, g);
                    return;
                }
                drawText(1, 1, 0, WIDTH >> 1, HEIGHT - 3, 33, g);
                return;
            case 2:
                drawMenu(2, g);
                return;
            case 8:
            case 11:
            case 13:
            case 16:
                // Carousel screens show an icon above the bar and the selected item's text centred
                // in the bar.
                if (null != selectIcon && null != itemBackground) {
                    int height = selectIcon.getHeight();
                    int tileHeight = (itemBackground.getHeight() - 18) / 3;
                    int iconX = WIDTH * 6 / 100;
                    int barY = HEIGHT - (tileHeight + 18);
                    int iconY = barY - (height - height * 10 / 100);
                    g.setClip(iconX, iconY, selectIcon.getWidth(), height);
                    g.drawImage(selectIcon, iconX, iconY, 20);
                    drawText(menuItems[selectedItem], fontType, 0, WIDTH >> 1, barY + ((tileHeight >> 1) - (fontHeight >> 1) - 1), 17, g);
                    return;
                }
                break;
            case 9:
            case 12:
                {
                    if (null == itemBackground) {
                        return;
                    }
                    int tileHeight = (itemBackground.getHeight() - 18) / 3;
                    // Value rows line up with drawMenu's layout of 12 px items and 16 px gaps,
                    // shifted to the middle of each bar.
                    int itemY = (HEIGHT >> 1) - (menuItemCount * 12 + (menuItemCount - 1) * 16 >> 1) + ((tileHeight >> 1) - 1);
                    int value = 0;
                    if (currentScreen == 9) {
                        if (leftSoftKey == 74) {
                            drawMenu(1, g);
                            for (int item = 0; item < 4; item++) {
                                switch (menuItems[item]) {
                                    case 19:
                                        // Each value is drawn as a text id: the option's own id
                                        // plus the value, except the court, whose value is already
                                        // its text id. Example: difficulty 2 draws text 24.
                                        value = match.doubles ? 2 : 1;
                                        break;
                                    case 22:
                                        value = difficulty;
                                        break;
                                    case 27:
                                        value = matchLength + 1;
                                        break;
                                    case 32:
                                        value = court;
                                        break;
                                    default:
                                        break;
                                }
                                int color = item == selectedItem ? 16777215 : 0;
                                if (menuItems[item] == 32) {
                                    drawText(value, 1, color, WIDTH >> 1, itemY + 3, 17, g);
                                } else {
                                    drawText(menuItems[item] + value, 1, color, WIDTH >> 1, itemY + 3, 17, g);
                                }
                                itemY += 28;
                            }
                            break;
                        }
                        // Phase 63 shows the draw: the player, text 110, against opponent name 111
                        // plus index; in doubles the partner and second opponent go on the right.
                        if (leftSoftKey == 63) {
                            int lineY = HEIGHT * 30 / 100;
                            g.setClip(0, 0, WIDTH, HEIGHT);
                            g.setColor(0);
                            g.fillRect(0, lineY, WIDTH, 1);
                            g.setColor(10633728);
                            g.fillRect(0, lineY + 1, WIDTH, 1);
                            g.setColor(0);
                            g.fillRect(0, lineY + 2, WIDTH, 1);
                            int secondLineY = lineY << 1;
                            g.setClip(0, 0, WIDTH, HEIGHT);
                            g.setColor(0);
                            g.fillRect(0, secondLineY, WIDTH, 1);
                            g.setColor(10633728);
                            g.fillRect(0, secondLineY + 1, WIDTH, 1);
                            g.setColor(0);
                            g.fillRect(0, secondLineY + 2, WIDTH, 1);
                            int margin = WIDTH * 3 / 100;
                            int top = HEIGHT * 30 / 100;
                            if (match.doubles) {
                                drawText(110, 1, 0, margin, top + 12, 20, g);
                                drawText(111 + partner, 1, 0, WIDTH - margin, top + 12, 24, g);
                                int bottom = top << 1;
                                drawText(111 + opponent, 1, 0, margin, bottom - 24, 20, g);
                                drawText(111 + secondOpponent, 1, 0, WIDTH - margin, bottom - 24, 24, g);
                                return;
                            }
                            drawText(110, 1, 0, WIDTH >> 1, top + 12, 17, g);
                            drawText(111 + opponent, 1, 0, WIDTH >> 1, (top << 1) - 24, 17, g);
                            return;
                        }
                        break;
                    }
                    if (currentScreen == 12) {
                        drawMenu(1, g);
                        for (int item = 0; item < menuItemCount; item++) {
                            int color = item == selectedItem ? 16777215 : 0;
                            if (menuItems[item] != 61) {
                                if (menuItems[item] == 54) {
                                    drawText(controlScheme, 1, color, WIDTH >> 1, itemY + 3, 17, g);
                                } else {
                                    // Toggle rows show text 72 when the row's settings bit is 0
                                    // and 71 when it is 1; row i reads bit i.
                                    drawText(72 - (settings >> item & 1), 1, color, WIDTH >> 1, itemY + 3, 17, g);
                                }
                                itemY += 28;
                            }
                        }
                    }
                    break;
                }
            case 10:
            case 14:
            case 53:
            case 54:
            case 108:
                {
                    if (currentScreen != 53 && currentScreen != 14 && currentScreen != 54) {
                        if (currentScreen == 10) {
                            // Counts filled hall of fame rows by their first name byte; rows fill
                            // from the top, so lastEntry is the index of the last one.
                            int lastEntry = -1;
                            for (int entry = 0; entry <= 4; entry++) {
                                if (hallOfFameNames[entry][0] != 0) {
                                    lastEntry++;
                                }
                            }
                            if (lastEntry != -1) {
                                int listHeight = HEIGHT - 36;
                                // Centres the list between the title and the bar, 15 px per row.
                                int entryY = (listHeight >> 1) - (lastEntry * 15 >> 1);
                                entryY += 18;
                                for (int entry = 0; entry <= lastEntry; entry++) {
                                    if (entry == 5) {
                                        return;
                                    }
                                    drawBitmapName(hallOfFameNames[entry], 2, 0, 5, entryY, g);
                                    drawNumber(hallOfFameScores[entry], 2, 2, WIDTH - 5, entryY, 24, g);
                                    entryY += 15;
                                }
                                break;
                            }
                            drawText(102, fontType, 0, WIDTH >> 1, HEIGHT >> 1, 17, g);
                            return;
                        }
                        if (currentScreen == 108) {
                            if (newHighScore) {
                                // For languages other than 0 and 2 the high score message is
                                // wrapped over several lines; for 0 and 2 it is one centred line.
                                if (language != 0 && language != 2) {
                                    drawWrappedBitmapText(142, 2, false, 10, (HEIGHT >> 1) - 2, WIDTH - 20, HEIGHT, g);
                                } else {
                                    drawText(142, 2, 0, WIDTH >> 1, (HEIGHT >> 1) - 15, 17, g);
                                }
                                drawText(1, 1, 0, WIDTH >> 1, HEIGHT - 3, 33, g);
                                return;
                            }
                            drawText(1, 1, 0, WIDTH >> 1, HEIGHT >> 1, 17, g);
                        }
                        break;
                    }
                    // The info page screen adds side arrows and a page title chosen by infoPage.
                    if (currentScreen == 53) {
                        int rightArrowX = WIDTH - 35 - 6;
                        g.setClip(rightArrowX, 32, 6, 9);
                        g.drawImage(arrowsImage, rightArrowX - 6, 23, 20);
                        g.setClip(35, 32, 6, 9);
                        g.drawImage(arrowsImage, 29, 32, 20);
                        int titleId;
                        switch (infoPage) {
                            case 1:
                                titleId = 58;
                                break;
                            case 2:
                                titleId = 9;
                                break;
                            case 3:
                                titleId = 11;
                                break;
                            case 4:
                                titleId = 100;
                                break;
                            default:
                                titleId = 57;
                                break;
                        }
                        drawText(titleId, 1, 16777215, WIDTH >> 1, 42, 33, g);
                    }
                    int topY = HEIGHT * 25 / 100;
                    int arrowX = (WIDTH >> 1) - 4;
                    // The up arrow shows once the page has been scrolled.
                    if ((infoPage >= 0 || currentScreen == 14 || currentScreen == 54) && scrollLine > 0) {
                        g.setClip(arrowX, topY, 9, 6);
                        g.drawImage(arrowsImage, arrowX - 27, topY - 6, 20);
                    }
                    topY -= 6;
                    g.setClip(0, 0, WIDTH, HEIGHT);
                    g.setColor(0);
                    g.fillRect(0, topY, WIDTH, 1);
                    g.setColor(10633728);
                    g.fillRect(0, topY + 1, WIDTH, 1);
                    g.setColor(0);
                    g.fillRect(0, topY + 2, WIDTH, 1);
                    int bottomY = HEIGHT - 18 - 10;
                    g.setClip(0, 0, WIDTH, HEIGHT);
                    g.setColor(0);
                    g.fillRect(0, bottomY, WIDTH, 1);
                    g.setColor(10633728);
                    g.fillRect(0, bottomY + 1, WIDTH, 1);
                    g.setColor(0);
                    g.fillRect(0, bottomY + 2, WIDTH, 1);
                    // The down arrow shows while scrollLine is below maxScrollLine, which
                    // drawInfoText lowers when the end is visible.
                    if (infoPage >= 0 || currentScreen == 14 || currentScreen == 54) {
                        int downArrowY = bottomY - 6 - 1;
                        if (scrollLine < maxScrollLine) {
                            g.setClip(arrowX, downArrowY, 9, 6);
                            g.drawImage(arrowsImage, arrowX - 18, downArrowY - 6, 20);
                        }
                    }
                    g.setClip(0, 0, WIDTH, HEIGHT);
                    int textTop = HEIGHT * 25 / 100;
                    // Screen 14 shows page 6 and screen 54 page 5, centred; screen 53 shows
                    // infoPage left-aligned.
                    if (currentScreen == 14) {
                        if (null != infoTexts[6]) {
                            drawInfoText(6, font, 11974583, true, 2, textTop + 8, WIDTH - 4, bottomY - textTop - 25, g);
                            return;
                        }
                        break;
                    }
                    if (currentScreen == 54) {
                        if (null != infoTexts[5]) {
                            drawInfoText(5, font, 11974583, true, 2, textTop + 8, WIDTH - 4, bottomY - textTop - 25, g);
                            return;
                        }
                        break;
                    }
                    int pageTop = HEIGHT * 25 / 100;
                    if (null != infoTexts[infoPage]) {
                        drawInfoText(infoPage, font, 11974583, false, 2, pageTop + 8, WIDTH - 4, bottomY - pageTop - 25, g);
                        return;
                    }
                    break;
                }
            case 15:
                drawText(76, fontType, 0, WIDTH >> 1, HEIGHT >> 1, 17, g);
                return;
            case 18:
                drawText(77, fontType, 0, WIDTH >> 1, HEIGHT >> 1, 17, g);
                return;
            case 36:
                {
                    // Name entry with left label 66 shows the icon and the name field; otherwise,
                    // with all slots used and a name typed, the overwrite question text 143.
                    if (leftSoftKey == 66) {
                        int lineY = HEIGHT * 30 / 100;
                        g.setClip(0, 0, WIDTH, HEIGHT);
                        g.setColor(0);
                        g.fillRect(0, lineY, WIDTH, 1);
                        g.setColor(10633728);
                        g.fillRect(0, lineY + 1, WIDTH, 1);
                        g.setColor(0);
                        g.fillRect(0, lineY + 2, WIDTH, 1);
                        int marginX = WIDTH * 5 / 100;
                        int marginY = HEIGHT * 5 / 100;
                        if (null != playerIcon) {
                            iconWidth = 36;
                            iconHeight = playerIcon.getHeight();
                            g.setClip(marginX, lineY + marginY, 36, iconHeight);
                            g.drawImage(playerIcon, marginX, lineY + marginY, 20);
                            g.setColor(0);
                            g.drawRect(marginX + 1, lineY + marginY + 1, 33, iconHeight - 3);
                            g.setColor(10633728);
                            g.drawRect(marginX, lineY + marginY, 35, iconHeight - 1);
                        }
                        if (nameLength == 0) {
                            drawText(37, 1, 16777215, marginX + 2 * iconWidth, lineY + marginY + (iconHeight >> 1), 20, g);
                        }
                        if (nameLength > 0) {
                            drawName(marginX + 2 * iconWidth, lineY + marginY + (iconHeight >> 1), g);
                        }
                        int secondLineY = lineY + (marginY << 1) + iconHeight;
                        g.setClip(0, 0, WIDTH, HEIGHT);
                        g.setColor(0);
                        g.fillRect(0, secondLineY, WIDTH, 1);
                        g.setColor(10633728);
                        g.fillRect(0, secondLineY + 1, WIDTH, 1);
                        g.setColor(0);
                        g.fillRect(0, secondLineY + 2, WIDTH, 1);
                        return;
                    }
                    if (nameLength > 0 && careerSlot == 4) {
                        drawWrappedBitmapText(143, 2, false, 10, HEIGHT / 3, WIDTH - 20, HEIGHT, g);
                        return;
                    }
                    break;
                }
            case 38:
                // With saved careers, five rows list the used slots by name and text 90 for the
                // rest; without, text 78.
                if (careerLoaded) {
                    if (null != itemBackground) {
                        int width = itemBackground.getWidth();
                        int height = itemBackground.getHeight();
                        int slotY = (HEIGHT >> 1) - 40;
                        int tileHeight = (height - 18) / 3;
                        for (int slot = 0; slot < 5; slot++) {
                            int tiles = 96 / width;
                            int tileX = (WIDTH >> 1) - 48;
                            g.setClip(tileX, slotY, 96, tileHeight >> 1);
                            for (; tiles >= 0; tiles--) {
                                if (slot == selectedItem) {
                                    g.drawImage(itemBackground, tileX, slotY - tileHeight, 20);
                                } else {
                                    g.drawImage(itemBackground, tileX, slotY, 20);
                                }
                                tileX += width;
                            }
                            int nameX = (WIDTH >> 1) - 48 + 24;
                            int color = slot == selectedItem ? 16777215 : 0;
                            if (slot < menuItemCount) {
                                drawBitmapName(slotNames[slot], 1, color, nameX, slotY + 3, g);
                            } else {
                                drawText(90, 1, 0, nameX, slotY + 3, 20, g);
                            }
                            slotY += 16;
                        }
                    }
                    break;
                }
                drawText(78, 2, 0, WIDTH >> 1, HEIGHT >> 1, 17, g);
                return;
            case 39:
                {
                    // Career overview: label of the current view in the bar, career score and
                    // point total at the top, then either the gallery or the tournament list.
                    int tileHeight = (itemBackground.getHeight() - 18) / 3;
                    int barY = HEIGHT - (tileHeight + 18);
                    int labelY = barY + ((tileHeight >> 1) - 7 - 1);
                    drawText(careerView, 2, 0, WIDTH >> 1, labelY, 17, g);
                    int statsY = HEIGHT * 16 / 100;
                    drawText(42, 1, 16777215, 5, statsY, 20, g);
                    drawText(105, 1, 16777215, 5, statsY + 12 + 2, 20, g);
                    drawNumber(careerScore, 2, 1, 100, statsY, 20, g);
                    // The point total is drawn times 1000, the same scale as scores.
                    drawNumber(gamePointTotal * 1000, 2, 1, 100, statsY + 12 + 2, 20, g);
                    if (careerView == 41) {
                        if (null != galleryImage) {
                            int screenHeight = HEIGHT;
                            int frameX = (WIDTH >> 1) - 30;
                            int frameY = (screenHeight >> 1) - 30;
                            g.setClip(frameX, frameY, 60, 60);
                            int sourceX = 0;
                            int sourceY = 0;
                            // Each picture's 60 px preview is cut from its own spot in the gallery
                            // image; picture 2 is assembled from two draws.
                            switch (galleryIndex) {
                                case 0:
                                    sourceX = 26;
                                    sourceY = 30;
                                    break;
                                case 1:
                                    sourceX = 116;
                                    sourceY = 44;
                                    break;
                                case 3:
                                    sourceX = 13;
                                    sourceY = 174;
                                    break;
                                case 4:
                                    sourceX = 103;
                                    sourceY = 134;
                                    break;
                                default:
                                    break;
                            }
                            if (galleryIndex == 2) {
                                g.drawImage(galleryImage, frameX - 146, frameY - 128, 20);
                                g.drawImage(galleryImage, frameX - 190, frameY, 20);
                            } else {
                                g.drawImage(galleryImage, frameX - sourceX, frameY - sourceY, 20);
                            }
                            g.setColor(0);
                            g.drawRect(frameX + 1, frameY + 1, 57, 57);
                            g.setColor(10633728);
                            g.drawRect(frameX, frameY, 59, 59);
                            // locked pictures are covered and cannot be opened
                            switch (galleryUnlocks >> galleryIndex * 6 & 1) {
                                case 0:
                                    g.setColor(0);
                                    g.fillRect(frameX + 4, frameY + 4, 24, 24);
                                    g.fillRect(frameX + 30 + 2, frameY + 4, 24, 24);
                                    g.fillRect(frameX + 4, frameY + 30 + 2, 24, 24);
                                    g.fillRect(frameX + 30 + 2, frameY + 30 + 2, 24, 24);
                                    drawText(89, 1, 16777215, WIDTH >> 1, frameY + 24, 17, g);
                                    leftSoftKey = -1;
                                    break;
                                case 1:
                                    leftSoftKey = 68;
                                    break;
                                default:
                                    break;
                            }
                            int arrowX = (WIDTH >> 1) - 4;
                            frameY -= 9;
                            g.setClip(arrowX, frameY, 9, 6);
                            g.drawImage(arrowsImage, arrowX - 27, frameY - 6, 20);
                            int downArrowY = frameY + 60 + 9 + 3;
                            g.setClip(arrowX, downArrowY, 9, 6);
                            g.drawImage(arrowsImage, arrowX - 18, downArrowY - 6, 20);
                            return;
                        }
                        break;
                    }
                    // Left label recomputed on every paint: 74 before any tournament has a result,
                    // none after the last tournament while the career is not finished, otherwise
                    // 63. handleMenuKey reads it on the next select.
                    leftSoftKey = tournamentResults == 0 ? 74 : careerTournament >= 4 && !careerFinished ? -1 : 63;
                    if (null != itemBackground) {
                        int width = itemBackground.getWidth();
                        int height = itemBackground.getHeight();
                        int listHeight = HEIGHT * 90 / 100;
                        int rowY = (listHeight >> 1) - 16;
                        int listTop = rowY;
                        int rowHeight = (height - 18) / 3;
                        for (int item = firstVisibleItem; item <= lastVisibleItem; item++) {
                            int tiles = WIDTH / width;
                            int tileX = 0;
                            g.setClip(0, rowY, WIDTH, rowHeight);
                            for (; tiles >= 0; tiles--) {
                                // The highlight follows careerTournament, the tournament being
                                // played.
                                if (item == careerTournament) {
                                    g.drawImage(itemBackground, tileX, rowY - rowHeight, 20);
                                } else {
                                    g.drawImage(itemBackground, tileX, rowY, 20);
                                }
                                tileX += width;
                            }
                            int color = item == careerTournament ? 16777215 : 0;
                            drawText(43 + item, 1, color, 5, rowY + 3, 20, g);
                            // Only tournaments reached so far show a result: in view 42 the score
                            // and points, otherwise the result byte when it is a text id from 47
                            // to 52.
                            if (item <= careerTournament) {
                                if (careerView == 42) {
                                    drawNumber(tournamentScores[item], 2, 1, 5, rowY + 3 + 12, 20, g);
                                    drawNumber(tournamentPoints[item], 0, 1, WIDTH - 5, rowY + 3 + 12, 24, g);
                                } else {
                                    int resultId = tournamentResults >> item * 8 & 0xff;
                                    if (resultId >= 47 && resultId <= 52) {
                                        drawText(resultId, 1, color, WIDTH - 5, rowY + 3 + 12, 24, g);
                                    }
                                }
                            }
                            rowY += 28;
                        }
                        int arrowX = (WIDTH >> 1) - 4;
                        listTop -= 9;
                        g.setClip(arrowX, listTop, 9, 6);
                        g.drawImage(arrowsImage, arrowX - 27, listTop - 6, 20);
                        int downArrowY = listTop + (rowHeight << 1) + 9;
                        g.setClip(arrowX, downArrowY, 9, 6);
                        g.drawImage(arrowsImage, arrowX - 18, downArrowY - 6, 20);
                        return;
                    }
                    break;
                }
            case 43:
            case 44:
            case 45:
            case 46:
                {
                    int lineY = HEIGHT * 30 / 100;
                    g.setClip(0, 0, WIDTH, HEIGHT);
                    g.setColor(0);
                    g.fillRect(0, lineY, WIDTH, 1);
                    g.setColor(10633728);
                    g.fillRect(0, lineY + 1, WIDTH, 1);
                    g.setColor(0);
                    g.fillRect(0, lineY + 2, WIDTH, 1);
                    int secondLineY = lineY << 1;
                    g.setClip(0, 0, WIDTH, HEIGHT);
                    g.setColor(0);
                    g.fillRect(0, secondLineY, WIDTH, 1);
                    g.setColor(10633728);
                    g.fillRect(0, secondLineY + 1, WIDTH, 1);
                    g.setColor(0);
                    g.fillRect(0, secondLineY + 2, WIDTH, 1);
                    int titleY = HEIGHT * 15 / 100;
                    // After a tournament win: the win text, the trophy of that tournament cut from
                    // the trophy strip, and the player icon.
                    if (tournamentWon) {
                        drawText(52, 1, 0, WIDTH >> 1, titleY, 17, g);
                        int marginX = WIDTH * 15 / 100;
                        int top = HEIGHT * 30 / 100;
                        int imageY = top + 10;
                        int sourceX = 0;
                        if (null != playerIcon && null != trophyImage) {
                            // Trophy cut-outs sit side by side in the strip; tournaments 3 and 4
                            // share the last one.
                            switch (careerTournament) {
                                case 0:
                                    iconWidth = 29;
                                    break;
                                case 1:
                                    iconWidth = 32;
                                    sourceX = 29;
                                    break;
                                case 2:
                                    iconWidth = 32;
                                    sourceX = 61;
                                    break;
                                case 3:
                                case 4:
                                    iconWidth = 24;
                                    sourceX = 93;
                                    break;
                                default:
                                    break;
                            }
                            g.setClip(marginX, imageY, iconWidth, trophyImage.getHeight());
                            g.drawImage(trophyImage, marginX - sourceX, imageY, 20);
                            int width = playerIcon.getWidth();
                            int height = playerIcon.getHeight();
                            int iconX = WIDTH - marginX - width;
                            g.setClip(iconX, imageY, width, height);
                            g.drawImage(playerIcon, iconX, imageY, 20);
                            g.setColor(0);
                            g.drawRect(iconX + 1, imageY + 1, width - 3, height - 3);
                            g.setColor(10633728);
                            g.drawRect(iconX, imageY, width - 1, height - 1);
                            return;
                        }
                        break;
                    }
                    // Before a match: the round title 48 plus careerRound, the player's name and
                    // the opponent.
                    drawText(48 + careerRound, 1, 16777215, WIDTH >> 1, titleY, 17, g);
                    int marginX = WIDTH * 10 / 100;
                    int top = HEIGHT * 30 / 100;
                    drawBitmapName(playerName, 1, 0, marginX, top + 12, g);
                    drawText(111 + opponent, 1, 0, WIDTH - marginX, (top << 1) - 24, 24, g);
                    return;
                }
            case 91:
                {
                    // Match statistics, one 15 px row per counter of the player.
                    int listHeight = HEIGHT - 36;
                    int rowY = (listHeight >> 1) - 52;
                    rowY += 18;
                    drawText(92, 2, 0, 5, rowY, 20, g);
                    drawNumber(Match.firstServesIn, 0, 2, WIDTH - 5, rowY, 24, g);
                    rowY += 15;
                    drawText(93, 2, 0, 5, rowY, 20, g);
                    drawNumber(Match.secondServesIn, 0, 2, WIDTH - 5, rowY, 24, g);
                    rowY += 15;
                    drawText(94, 2, 0, 5, rowY, 20, g);
                    drawNumber(Match.aces, 0, 2, WIDTH - 5, rowY, 24, g);
                    rowY += 15;
                    drawText(95, 2, 0, 5, rowY, 20, g);
                    drawNumber(Match.errors, 0, 2, WIDTH - 5, rowY, 24, g);
                    rowY += 15;
                    drawText(96, 2, 0, 5, rowY, 20, g);
                    drawNumber(Match.netPoints, 0, 2, WIDTH - 5, rowY, 24, g);
                    rowY += 15;
                    drawText(97, 2, 0, 5, rowY, 20, g);
                    drawNumber(Match.baselinePoints, 0, 2, WIDTH - 5, rowY, 24, g);
                    rowY += 15;
                    drawText(98, 2, 0, 5, rowY, 20, g);
                    drawNumber(Match.winners, 0, 2, WIDTH - 5, rowY, 24, g);
                    return;
                }
            case 103:
                {
                    int playerGames = setScores[0] >> 8 & 0xff;
                    int opponentGames = setScores[0] & 0xff;
                    int points = 0;
                    // Points for the match just played by the rule in recordCareerResult: game
                    // difference plus a quarter of the aces, zero on a loss.
                    if (pointResult == 5) {
                        points = playerGames - opponentGames + Match.aces / 4;
                    }
                    int rowY = (HEIGHT >> 1) - 32;
                    // When a tournament has just ended, won or lost, the previous tournament's
                    // score without its point bonus is also shown.
                    if (tournamentWon || pointResult == 6) {
                        drawText(106, 2, 0, 5, rowY + 32, 20, g);
                        drawNumber(tournamentScores[careerTournament - 1] - tournamentPoints[careerTournament - 1] * 1000, 2, 2, WIDTH - 5, rowY + 32, 24, g);
                    }
                    drawText(104, 2, 0, 5, rowY, 20, g);
                    drawText(105, 2, 0, 5, rowY + 16, 20, g);
                    drawNumber(points, 0, 2, WIDTH - 5, rowY, 24, g);
                    drawNumber(points * 1000, 2, 2, WIDTH - 5, rowY + 16, 24, g);
                    boolean newPicture = false;
                    // A picture counts as new when its threshold of 20, 40, 60, 80 or 100 points
                    // is reached and its announced bit, bit 1 of its group, is still clear;
                    // handleMenuKey sets those bits when this screen is left.
                    if (gamePointTotal / 20 >= 1 && (galleryUnlocks >> 0 & 2) == 0) {
                        newPicture = true;
                    }
                    if (gamePointTotal / 40 >= 1 && (galleryUnlocks >> 6 & 2) == 0) {
                        newPicture = true;
                    }
                    if (gamePointTotal / 60 >= 1 && (galleryUnlocks >> 12 & 2) == 0) {
                        newPicture = true;
                    }
                    if (gamePointTotal / 80 >= 1 && (galleryUnlocks >> 18 & 2) == 0) {
                        newPicture = true;
                    }
                    if (gamePointTotal / 100 >= 1 && (galleryUnlocks >> 24 & 2) == 0) {
                        newPicture = true;
                    }
                    if (newPicture) {
                        drawText(107, 2, 0, WIDTH >> 1, rowY + 48, 17, g);
                        return;
                    }
                    break;
                }
            case 149:
                if (null != galleryImage) {
                    int halfHeight = galleryImage.getHeight() >> 1;
                    int pictureX = (WIDTH >> 1) - 44;
                    int pictureY = (HEIGHT >> 1) - (halfHeight >> 1);
                    // Full pictures are 88 px wide and half the gallery image high; each index
                    // selects one part of the image, and picture 2 combines two draws.
                    g.setClip(pictureX, pictureY, 88, halfHeight);
                    switch (galleryIndex) {
                        case 0:
                            g.drawImage(galleryImage, pictureX, pictureY, 20);
                            break;
                        case 1:
                            g.drawImage(galleryImage, pictureX - 88, pictureY, 20);
                            break;
                        case 2:
                            g.drawImage(galleryImage, pictureX + 44 - 176, pictureY - halfHeight, 20);
                            g.drawImage(galleryImage, pictureX - 176, pictureY, 20);
                            break;
                        case 3:
                            g.drawImage(galleryImage, pictureX, pictureY - halfHeight, 20);
                            break;
                        case 4:
                            g.drawImage(galleryImage, pictureX - 88, pictureY - halfHeight, 20);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles one frame's key on the menus: pressed says a key is held, keyCode and action are the
     * last key or -666 for none. Select is key -6, FIRE from any key other than 53, or key 53
     * except on the name screens, where it types letters; key -7 goes back when a right label
     * shows; any other key navigates.
     */
    private void handleMenuKey(boolean pressed, int keyCode, int action) {
        // Any key leaves the title screen once loading is done; the light is switched off here
        // when bit 2 of settings is clear.
        if (currentScreen == -1 && pressed && !loadingResources) {
            if ((settings >> 2 & 1) == 0) {
                DeviceControl.setLights(0, 0);
            }
            backgroundImage = loadImage("/uibg", 4744, 176, 191, 0, 0);
            setScreen(startScreen);
            return;
        }
        // From the hall of fame result screen any key returns to the main menu and recomputes
        // careerSlot.
        if (currentScreen == 108 && pressed) {
            setScreen(8);
            careerMode = false;
            if (null != careerData) {
                careerSlot = -1;
                // careerSlot becomes the number of used slots minus one, at least 0. Example:
                // slots 0 and 1 used gives 1.
                for (int slot = 4; slot >= 0; slot--) {
                    if (careerData[slot * 116] != 0) {
                        careerSlot++;
                    }
                }
                if (careerSlot == -1) {
                    careerSlot = 0;
                }
            }
            return;
        }
        boolean centerKey = keyCode == 53 && currentScreen != 36 && currentScreen != 37;
        // Inverted test: this branch handles every key that is not a select.
        if (keyCode != -6 && (keyCode == 53 || action != 8) && !centerKey) {
            // Back: on name entry it first cancels the overwrite question, then deletes letters,
            // and leaves the screen only once the name is empty.
            if (keyCode == -7 && rightSoftKey != -1) {
                switch (currentScreen) {
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 18:
                    case 36:
                    case 38:
                    case 39:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 53:
                    case 54:
                    case 91:
                    case 149:
                        if (currentScreen == 36) {
                            if (leftSoftKey == 69) {
                                setScreen(36);
                                return;
                            }
                            if (nameLength > 0) {
                                deleteNameChar();
                                return;
                            }
                            setScreen(previousScreen);
                            return;
                        }
                        // Leaving any screen but the picture view or the quit question clears
                        // tournamentWon.
                        if (currentScreen != 149 && currentScreen != 18 && tournamentWon) {
                            tournamentWon = false;
                        }
                        setScreen(previousScreen);
                        if (currentScreen == 39 && tournamentWon) {
                            previousScreen = -1;
                            rightSoftKey = -1;
                        }
                        return;
                    default:
                        return;
                }
            }
            switch (currentScreen) {
                case 2:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 16:
                case 38:
                    {
                        int previousSelection = selectedItem;
                        // Vertical lists (language, match options, options, load list) move with
                        // UP and DOWN; the carousels 8, 11, 13 and 16 move with LEFT and RIGHT and
                        // start the arrow animation.
                        if (currentScreen != 8 && currentScreen != 16 && currentScreen != 11 && currentScreen != 13) {
                            if (currentScreen == 12 && (action == 2 || action == 5)) {
                                if (menuItems[selectedItem] == 61) {
                                    setScreen(2);
                                } else if (menuItems[selectedItem] == 54) {
                                    // LEFT or RIGHT on an options row changes it directly, as
                                    // select does.
                                    controlScheme = controlScheme == 55 ? 56 : 55;
                                    setControlScheme(controlScheme);
                                } else {
                                    settings ^= 1 << selectedItem;
                                    if (menuItems[selectedItem] == 59 && (settings >> selectedItem & 1) == 0) {
                                        stopCurrentSound();
                                    }
                                    if (menuItems[selectedItem] == 109 && (settings >> 2 & 1) == 0) {
                                        DeviceControl.setLights(0, 0);
                                    }
                                }
                            }
                            // In the option phase LEFT and RIGHT step the value with wrap-around:
                            // difficulty 1 to 4, match length 0 to 3, court 33 to 35; each change
                            // is copied to its saved field.
                            if (currentScreen == 9 && leftSoftKey == 74 && (action == 2 || action == 5)) {
                                int step = action == 2 ? -1 : 1;
                                switch (menuItems[selectedItem]) {
                                    case 19:
                                        match.doubles = !match.doubles;
                                        savedDoubles = match.doubles ? (byte) 1 : (byte) 0;
                                        break;
                                    case 22:
                                        difficulty += step;
                                        difficulty = difficulty < 1 ? (byte) 4 : difficulty > 4 ? (byte) 1 : difficulty;
                                        savedDifficulty = difficulty;
                                        break;
                                    case 27:
                                        matchLength += step;
                                        matchLength = matchLength < 0 ? (byte) 3 : matchLength > 3 ? (byte) 0 : matchLength;
                                        savedMatchLength = matchLength;
                                        break;
                                    case 32:
                                        court += step;
                                        court = court < 33 ? (byte) 35 : court > 35 ? (byte) 33 : court;
                                        savedCourt = court;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (action == 1) {
                                selectedItem--;
                            } else if (action == 6) {
                                selectedItem++;
                            }
                        } else {
                            if (action == 2) {
                                selectedItem--;
                            } else if (action == 5) {
                                selectedItem++;
                            }
                            if (pressed) {
                                if (action == 2) {
                                    arrowAnimation = 65536;
                                } else if (action == 5) {
                                    arrowAnimation = 1;
                                }
                                arrowAnimationTime = System.currentTimeMillis();
                            }
                        }
                        // The selection wraps at both ends; an empty load list stays at 0.
                        if (previousSelection != selectedItem) {
                            if (selectedItem > menuItemCount - 1) {
                                selectedItem = 0;
                                return;
                            }
                            if (selectedItem < 0) {
                                if (currentScreen == 38 && menuItemCount == 0) {
                                    selectedItem = 0;
                                    return;
                                }
                                selectedItem = menuItemCount - 1;
                            }
                        }
                        break;
                    }
                case 14:
                case 53:
                case 54:
                    // Only screen 53 pages through its five pages 0 to 4 with wrap-around,
                    // wrapping a page on first view and restarting at its top with scrolling
                    // unlimited until drawInfoText finds the end.
                    if (currentScreen == 53) {
                        if (action == 2) {
                            infoPage--;
                            if (infoPage < 0) {
                                infoPage = 4;
                            }
                            if (lineBreaks[infoPage][1] == 0) {
                                wrapInfoText(infoPage, WIDTH - 4, font);
                            }
                            scrollLine = 0;
                            maxScrollLine = 200;
                        } else if (action == 5) {
                            infoPage++;
                            if (infoPage > 4) {
                                infoPage = 0;
                            }
                            if (lineBreaks[infoPage][1] == 0) {
                                wrapInfoText(infoPage, WIDTH - 4, font);
                            }
                            scrollLine = 0;
                            maxScrollLine = 200;
                        }
                    }
                    if (action == 1) {
                        scrollLine--;
                        if (scrollLine < 0) {
                            scrollLine = 0;
                            maxScrollLine = 100;
                            return;
                        }
                        break;
                    }
                    if (action == 6) {
                        scrollLine++;
                        if (scrollLine >= maxScrollLine) {
                            scrollLine = maxScrollLine;
                            return;
                        }
                    }
                    break;
                case 36:
                case 37:
                    // Name entry gets the raw key code too, since digit keys type letters.
                    handleNameKey(lastKeyCode, action);
                    return;
                case 39:
                    // LEFT and RIGHT cycle the views 40, 41, 42, except when opened from the
                    // in-game menu; RIGHT goes 40 to 41 to 42 to 40.
                    if (previousScreen != 16) {
                        if (action == 2) {
                            if (careerView == 40) {
                                careerView = 42;
                            } else if (careerView == 42) {
                                careerView = 41;
                            } else if (careerView == 41) {
                                careerView = 40;
                            }
                        } else if (action == 5) {
                            if (careerView == 40) {
                                careerView = 41;
                            } else if (careerView == 42) {
                                careerView = 40;
                            } else if (careerView == 41) {
                                careerView = 42;
                            }
                        }
                    }
                    // In the gallery UP and DOWN pick one of five pictures with wrap-around; in
                    // the list they move the selection and slide the visible window.
                    if (careerView == 41) {
                        if (action == 1) {
                            galleryIndex--;
                        } else if (action == 6) {
                            galleryIndex++;
                        }
                        if (galleryIndex < 0) {
                            galleryIndex = 4;
                        } else if (galleryIndex > 4) {
                            galleryIndex = 0;
                        }
                    } else if (action == 1) {
                        if (selectedItem > 0) {
                            selectedItem--;
                            if (selectedItem < firstVisibleItem) {
                                firstVisibleItem--;
                                lastVisibleItem--;
                            }
                        }
                    } else if (action == 6 && selectedItem < menuItemCount - 1) {
                        selectedItem++;
                        if (selectedItem >= lastVisibleItem) {
                            firstVisibleItem++;
                            lastVisibleItem++;
                        }
                    }
                    if (pressed) {
                        if (action == 2) {
                            arrowAnimation = 65536;
                        } else if (action == 5) {
                            arrowAnimation = 1;
                        }
                        arrowAnimationTime = System.currentTimeMillis();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (currentScreen) {
            case 2:
                {
                    // Select on the language list: the index becomes the language, its text file
                    // is loaded with its exact length, and infoTexts is dropped so info pages
                    // reload in the new language.
                    language = (byte) selectedItem;
                    String name;
                    int length;
                    switch (selectedItem) {
                        case 1:
                            name = "/fr.fid";
                            length = 1641;
                            break;
                        case 2:
                            name = "/it.fid";
                            length = 1599;
                            break;
                        case 3:
                            name = "/de.fid";
                            length = 1534;
                            break;
                        case 4:
                            name = "/es.fid";
                            length = 1680;
                            break;
                        default:
                            name = "/en.fid";
                            length = 1414;
                            break;
                    }
                    infoTexts = null;
                    System.gc();
                    loadTexts(name, length);
                    setScreen(previousScreen);
                    return;
                }
            case 8:
                // Opening the about screen 14 prepares page 6 and clears any cheat notice.
                if (menuItems[selectedItem] == 14) {
                    showCheatNotice = false;
                    if (null == infoTexts) {
                        loadInfoTexts();
                    }
                    if (lineBreaks[6][1] == 0) {
                        wrapInfoText(6, WIDTH - 4, font);
                    }
                    infoPage = 0;
                    scrollLine = 0;
                    maxScrollLine = 100;
                }
                setScreen(menuItems[selectedItem]);
                return;
            case 9:
                // First select in match setup loads the court images and draws the opponents, then
                // switches to phase 63 without a back key.
                if (leftSoftKey == 74) {
                    infoTexts = null;
                    loadGameImages(court);
                    opponent = pickOpponent();
                    if (match.doubles) {
                        secondOpponent = pickOpponent();
                        partner = pickOpponent();
                        // pickOpponent marks each choice as used, so a repeat can only follow a
                        // reset of its mask; the partner then gets one more draw.
                        if (partner == secondOpponent || partner == opponent) {
                            partner = pickOpponent();
                        }
                    }
                    leftSoftKey = 63;
                    rightSoftKey = -1;
                    return;
                }
                // Second select starts a quick match with the score reset and a court speed chosen
                // by court.
                if (leftSoftKey == 63) {
                    int speed;
                    switch (court) {
                        case 34:
                            speed = 4096;
                            break;
                        case 35:
                            speed = 3932;
                            break;
                        default:
                            speed = 3686;
                            break;
                    }
                    careerMode = false;
                    startMatch(speed, difficulty, true);
                }
                return;
            case 11:
                // Item 0 starts a new career through name entry; item 1 opens the load list.
                if (selectedItem == 0) {
                    resetNameEntry();
                    setScreen(36);
                    return;
                }
                setScreen(38);
                if (careerLoaded && null != careerData && careerData.length == 580) {
                    firstVisibleItem = 0;
                    lastVisibleItem = -1;
                    // Builds the load list from slot 4 down to 0, so list row k is slot
                    // lastVisibleItem minus k: with slots 0 to 2 used, row 0 is slot 2 and row 2
                    // is slot 0.
                    for (int slot = 4; slot >= 0; slot--) {
                        int base = slot * 116;
                        if (careerData[base] != 0) {
                            lastVisibleItem++;
                            copyArray(careerData, base, slotNames[lastVisibleItem], 0, 8);
                        }
                    }
                    menuItemCount = lastVisibleItem + 1;
                    leftSoftKey = 67;
                    return;
                }
                leftSoftKey = -1;
                return;
            case 12:
                // Select on options acts like LEFT or RIGHT: it toggles the scheme, opens the
                // language list or flips the row's settings bit.
                switch (menuItems[selectedItem]) {
                    case 54:
                        controlScheme = controlScheme == 55 ? 56 : 55;
                        setControlScheme(controlScheme);
                        return;
                    case 61:
                        setScreen(2);
                        return;
                    default:
                        settings ^= 1 << selectedItem;
                        if (menuItems[selectedItem] == 59 && (settings >> selectedItem & 1) == 0) {
                            stopCurrentSound();
                        }
                        if (menuItems[selectedItem] == 109 && (settings >> 2 & 1) == 0) {
                            DeviceControl.setLights(0, 0);
                        }
                        return;
                }
            case 13:
                // Help loads the info pages if needed and wraps pages 0 and 5 before opening.
                if (null == infoTexts) {
                    loadInfoTexts();
                }
                if (lineBreaks[0][1] == 0) {
                    wrapInfoText(0, WIDTH - 4, font);
                }
                if (lineBreaks[5][1] == 0) {
                    wrapInfoText(5, WIDTH - 4, font);
                }
                infoPage = 0;
                scrollLine = 0;
                maxScrollLine = 100;
                setScreen(menuItems[selectedItem]);
                break;
            case 15:
                running = false;
                return;
            case 16:
                switch (menuItems[selectedItem]) {
                    case 17:
                        {
                            // Resume clears the in-game flag, restores the saved game state and
                            // frees the info pages again.
                            inGameMenu = false;
                            // A side counts as serving when its serving flag is set and its player
                            // state is 1 or 2.
                            boolean opponentInServe = opponentServing && (match.players[2].state == 1 || match.players[2].state == 2);
                            boolean playerInServe = playerServing && (match.players[0].state == 1 || match.players[0].state == 2);
                            boolean partnerInServe = playerServing && (match.players[1].state == 1 || match.players[1].state == 2);
                            // a serve interrupted by the pause is set up again
                            if (resumeState == 2 && (opponentInServe || playerInServe || partnerInServe)) {
                                match.resetPositions();
                                match.setupServe(setScores[currentSet] >> 8 & 0xff, setScores[currentSet] & 0xff, server, false);
                            }
                            infoTexts = null;
                            System.gc();
                            gameState = resumeState;
                            return;
                        }
                    case 41:
                        setScreen(39);
                        return;
                    default:
                        maxScrollLine = 100;
                        setScreen(menuItems[selectedItem]);
                        return;
                }
            case 18:
                inGameMenu = false;
                newHighScore = false;
                // Quitting a career match: a point that had ended but was not yet scored (state 3)
                // is scored first, then the slot is saved and careerSlot recomputed.
                if (careerMode) {
                    careerMode = false;
                    if (resumeState == 3) {
                        awardPoint(scoringSide, currentSet);
                    }
                    saveCareer();
                    if (null != careerData) {
                        careerSlot = -1;
                        for (int slot = 4; slot >= 0; slot--) {
                            if (careerData[slot * 116] != 0) {
                                careerSlot++;
                            }
                        }
                        if (careerSlot == -1) {
                            careerSlot = 0;
                        }
                    }
                }
                setScreen(8);
                return;
            case 36:
                // Confirming a name: with all five slots used the first select asks to overwrite
                // and the second opens the slot list in overwrite mode; otherwise a new career
                // starts in the next slot and is saved at once.
                if (nameLength > 0) {
                    if (careerLoaded && careerSlot == 4) {
                        if (leftSoftKey == 66) {
                            leftSoftKey = 69;
                            rightSoftKey = 70;
                            return;
                        }
                        if (leftSoftKey == 69) {
                            setScreen(38);
                            if (careerLoaded && null != careerData && careerData.length == 580) {
                                firstVisibleItem = 0;
                                lastVisibleItem = -1;
                                for (int slot = 4; slot >= 0; slot--) {
                                    int base = slot * 116;
                                    if (careerData[base] != 0) {
                                        lastVisibleItem++;
                                        copyArray(careerData, base, slotNames[lastVisibleItem], 0, 8);
                                    }
                                }
                                menuItemCount = lastVisibleItem + 1;
                                return;
                            }
                        }
                    } else {
                        // careerSlot indexes the last used slot, so one further is the first free
                        // one.
                        if (careerLoaded) {
                            careerSlot++;
                        }
                        startCareer();
                        saveCareer();
                        setScreen(39);
                    }
                }
                return;
            case 38:
                if (careerLoaded) {
                    match.doubles = false;
                    // List rows run newest slot first, so the slot is lastVisibleItem minus the
                    // row.
                    careerSlot = lastVisibleItem - selectedItem;
                    // Overwrite mode clears all 116 bytes of the chosen slot and starts a career
                    // there under the name just typed.
                    if (leftSoftKey == 99) {
                        int base = 116 * careerSlot;
                        for (int index = base; index < base + 116; index++) {
                            careerData[index] = 0;
                        }
                        startCareer();
                        setScreen(39);
                    } else {
                        // Loading copies each field back from the layout written by saveCareer,
                        // starting at offset 53.
                        careerMode = true;
                        tournamentWon = false;
                        currentSet = 0;
                        int base = 116 * careerSlot;
                        copyArray(careerData, base, playerName, 0, 8);
                        careerScore = readInt(careerData, base + 8);
                        galleryUnlocks = readInt(careerData, base + 12);
                        tournamentResults = readInt(careerData, base + 16);
                        int offset = base + 20;
                        for (int tournament = 0; tournament < 4; tournament++) {
                            tournamentScores[tournament] = readInt(careerData, offset);
                            offset += 4;
                            tournamentPoints[tournament] = readInt(careerData, offset);
                            offset += 4;
                        }
                        careerTournament = careerData[base + 53];
                        careerRound = careerData[base + 54];
                        tiebreakScore = readInt(careerData, base + 55);
                        gameScore = readInt(careerData, base + 59);
                        tiebreak = careerData[base + 63] != 0;
                        setScores[0] = readInt(careerData, base + 64);
                        playerServing = careerData[base + 68] != 0;
                        opponentServing = careerData[base + 69] != 0;
                        serveNumber = careerData[base + 70];
                        server = careerData[base + 71];
                        opponent = careerData[base + 72];
                        Match.firstServesIn = readInt(careerData, base + 73);
                        Match.secondServesIn = readInt(careerData, base + 77);
                        Match.aces = readInt(careerData, base + 81);
                        Match.doubleFaults = readInt(careerData, base + 85);
                        Match.errors = readInt(careerData, base + 89);
                        Match.netPoints = readInt(careerData, base + 93);
                        Match.baselinePoints = readInt(careerData, base + 97);
                        Match.winners = readInt(careerData, base + 101);
                        gamePointTotal = readInt(careerData, base + 105);
                        match.players[0].side = careerData[base + 109];
                        match.players[2].side = careerData[base + 110];
                        matchOver = careerData[base + 111] == 1;
                        usedOpponents = readInt(careerData, base + 112);
                    }
                    setScreen(39);
                }
                return;
            case 39:
                // In the gallery, select opens the picture only when drawScreen has set the left
                // label to 68, which it does for unlocked pictures.
                if (careerView == 41) {
                    if (leftSoftKey == 68) {
                        infoTexts = null;
                        System.gc();
                        setScreen(149);
                        return;
                    }
                } else {
                    // In the list, select opens the current tournament screen, or after the last
                    // tournament moves on to the hall of fame screen 108.
                    if (careerTournament < 4) {
                        setScreen(43 + careerTournament);
                        return;
                    }
                    if (leftSoftKey == 63) {
                        careerFinished = false;
                        setScreen(108);
                    }
                }
                return;
            case 43:
            case 44:
            case 45:
            case 46:
                {
                    // After a tournament win select continues to the next tournament screen, or to
                    // the career view after the last.
                    if (tournamentWon) {
                        if (careerTournament > 3) {
                            setScreen(39);
                            rightSoftKey = -1;
                            leftSoftKey = 63;
                            return;
                        }
                        tournamentWon = false;
                        setScreen(43 + careerTournament);
                        return;
                    }
                    // With some result stored and resultRecorded clear, the match starts without
                    // resetting the score, so a match loaded mid-way continues; the difficulty
                    // comes from the tournament and round.
                    if (tournamentResults != 0 && !resultRecorded) {
                        int speed = 3932;
                        switch (careerTournament) {
                            case 0:
                                court = 43;
                                speed = 3932;
                                break;
                            case 1:
                                court = 44;
                                speed = 4096;
                                break;
                            case 2:
                                court = 45;
                                speed = 3686;
                                break;
                            case 3:
                                court = 46;
                                speed = 3932;
                                break;
                            default:
                                break;
                        }
                        infoTexts = null;
                        loadGameImages(court);
                        setCareerDifficulty(careerTournament, careerRound);
                        startMatch(speed, difficulty, false);
                        return;
                    }
                    // Otherwise the tournament's result byte is set to 47 and a fresh match
                    // starts. Each mask keeps the other three bytes: -256 is 0xFFFFFF00 for
                    // tournament 0, -65281 is 0xFFFF00FF for 1, -16711681 is 0xFF00FFFF for 2 and
                    // 16777215 is 0x00FFFFFF for 3.
                    int mask;
                    switch (careerTournament) {
                        case 1:
                            mask = -65281;
                            break;
                        case 2:
                            mask = -16711681;
                            break;
                        case 3:
                            mask = 16777215;
                            break;
                        default:
                            mask = -256;
                            break;
                    }
                    tournamentResults = tournamentResults & mask | 47 << careerTournament * 8;
                    int speed = 3932;
                    switch (careerTournament) {
                        case 0:
                            court = 43;
                            speed = 3932;
                            break;
                        case 1:
                            court = 44;
                            speed = 4096;
                            break;
                        case 2:
                            court = 45;
                            speed = 3686;
                            break;
                        case 3:
                            court = 46;
                            speed = 3932;
                            break;
                        default:
                            break;
                    }
                    infoTexts = null;
                    loadGameImages(court);
                    startMatch(speed, difficulty, true);
                    resultRecorded = false;
                    careerFinished = false;
                    return;
                }
            // Continue from the statistics: in a career it records the result and shows the
            // summary, unless opened from the in-game menu; after a quick match label 75 reopens
            // the match screen in the opponent phase with the same opponents.
            case 91:
                if (careerMode) {
                    if (leftSoftKey == -1) {
                        return;
                    }
                    if (previousScreen == 16) {
                        setScreen(16);
                        break;
                    }
                    recordCareerResult();
                    setScreen(103);
                    break;
                }
                if (leftSoftKey == 75) {
                    leftSoftKey = 63;
                    setScreen(9);
                    rightSoftKey = -1;
                }
                break;
            case 103:
                // Leaving the summary sets the announced bit, bit 1 of each reached picture's
                // group, so the new picture text shows only once; then the score is cleared and
                // the slot saved.
                if (gamePointTotal / 20 >= 1) {
                    galleryUnlocks |= 2;
                }
                if (gamePointTotal / 40 >= 1) {
                    galleryUnlocks |= 0x80;
                }
                if (gamePointTotal / 60 >= 1) {
                    galleryUnlocks |= 0x2000;
                }
                if (gamePointTotal / 80 >= 1) {
                    galleryUnlocks |= 0x80000;
                }
                if (gamePointTotal / 100 >= 1) {
                    galleryUnlocks |= 0x2000000;
                }
                resetMatch();
                saveCareer();
                // Next screen: the tournament just won (careerTournament has already moved on),
                // the next tournament, the final win screen 46, or the career view once the career
                // is over.
                if (careerTournament < 4) {
                    if (tournamentWon) {
                        setScreen(43 + (careerTournament - 1));
                        break;
                    }
                    setScreen(43 + careerTournament);
                    break;
                }
                if (tournamentWon) {
                    setScreen(46);
                    break;
                }
                setScreen(39);
                rightSoftKey = -1;
                leftSoftKey = 63;
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame menu work: scrolls the background stripes, runs the timed start-up stages, loads
     * resources at stage -1 and times out pending name letters.
     */
    private void updateMenu(long elapsed) {
        // Stripes move up 3 px per frame and restart at the bottom once 100 px above the top.
        backgroundOffset -= 3;
        if (backgroundOffset < -100) {
            backgroundOffset = HEIGHT;
        }
        switch (currentScreen) {
            case -4:
            case -3:
            case -2:
                // Each start-up stage lasts at least 2 s, then loads the image for the next stage
                // and advances currentScreen. stateTimer starts at 0, so stage -4 ends on the
                // first frame.
                if (System.currentTimeMillis() - stateTimer >= 2000L) {
                    try {
                        String name = null;
                        int length = 0;
                        int width = 0;
                        int height = 0;
                        switch (currentScreen) {
                            case -4:
                                // The settings record is read here, before the language is settled
                                // at stage -2.
                                loadSettings();
                                name = "/iplay";
                                length = 1591;
                                width = 96;
                                height = 84;
                                break;
                            case -3:
                                name = "/dhruva";
                                length = 1731;
                                width = 72;
                                height = 102;
                                break;
                            case -2:
                                {
                                    String textFile = "/en.fid";
                                    // A two-letter application property can force a language; a
                                    // match sets length, which locks the language and skips the
                                    // language list. Without one the saved language is loaded and
                                    // the list still opens with it selected.
                                    String forcedLanguage = SharapovaTennisdbi.getProperty("UNITYFORCELANGUAGE");
                                    startScreen = 2;
                                    if (null != forcedLanguage && forcedLanguage.length() == 2) {
                                        char[] code = forcedLanguage.toLowerCase().toCharArray();
                                        if (code[0] == 'e' && code[1] == 'n') {
                                            textFile = "/en.fid";
                                            length = 1414;
                                            language = 0;
                                        } else if (code[0] == 'f' && code[1] == 'r') {
                                            textFile = "/fr.fid";
                                            length = 1641;
                                            language = 1;
                                        } else if (code[0] == 'i' && code[1] == 't') {
                                            textFile = "/it.fid";
                                            length = 1599;
                                            language = 2;
                                        } else if (code[0] == 'd' && code[1] == 'e') {
                                            textFile = "/de.fid";
                                            length = 1534;
                                            language = 3;
                                        } else if (code[0] == 'e' && code[1] == 's') {
                                            textFile = "/es.fid";
                                            length = 1680;
                                            language = 4;
                                        }
                                    }
                                    // Bit 3 of settings clear also locks the language choice.
                                    if ((settings >> 3 & 1) == 0) {
                                        languageLocked = true;
                                    }
                                    if (length != 0) {
                                        languageLocked = true;
                                        startScreen = 8;
                                        settings ^= 0;
                                    } else {
                                        switch (language) {
                                            case 1:
                                                textFile = "/fr.fid";
                                                length = 1641;
                                                break;
                                            case 2:
                                                textFile = "/it.fid";
                                                length = 1599;
                                                break;
                                            case 3:
                                                textFile = "/de.fid";
                                                length = 1534;
                                                break;
                                            case 4:
                                                textFile = "/es.fid";
                                                length = 1680;
                                                break;
                                            default:
                                                textFile = "/en.fid";
                                                length = 1414;
                                                break;
                                        }
                                    }
                                    loadTexts(textFile, length);
                                    // System face, plain style, small size.
                                    font = Font.getFont(0, 0, 8);
                                    bigFont = loadImage("/bfont", 782, 63, 120, 0, 0);
                                    smallFont = loadImage("/sfont", 654, 62, 96, 0, 0);
                                    name = "/title";
                                    length = 10988;
                                    width = 176;
                                    height = 208;
                                    loadingResources = true;
                                    break;
                                }
                            default:
                                break;
                        }
                        // A failure in any stage is ignored and the stage still advances, leaving
                        // the image null.
                        backgroundImage = loadImage(name, length, width, height, 0, 0);
                    } catch (Exception e) {}
                    System.gc();
                    currentScreen++;
                    stateTimer = System.currentTimeMillis();
                    return;
                }
                break;
            // Stage -1 allocates the career buffers and Match, loads the saves, all menu and game
            // images and the sounds in one frame, then starts the theme and lets keys through.
            case -1:
                if (loadingResources) {
                    careerData = new byte[580];
                    tournamentScores = new int[4];
                    tournamentPoints = new int[4];
                    match = new Match();
                    setControlScheme(controlScheme);
                    careerLoaded = loadCareer();
                    loadHallOfFame();
                    if (null != careerData) {
                        careerSlot = -1;
                        for (int slot = 4; slot >= 0; slot--) {
                            if (careerData[slot * 116] != 0) {
                                careerSlot++;
                            }
                        }
                        if (careerSlot == -1) {
                            careerSlot = 0;
                        }
                    }
                    itemBackground = loadImage("/itembg", 257, 16, 108, 0, 0);
                    selectIcon = loadImage("/sicon", 848, 60, 81, 0, 0);
                    flagsImage = loadImage("/flags", 184, 14, 55, 0, 0);
                    arrowsImage = loadImage("/arrows", 241, 36, 18, 0, 0);
                    trophyImage = loadImage("/trophy", 1213, 117, 45, 0, 0);
                    playerIcon = loadImage("/picon", 1427, 56, 47, 0, 0);
                    galleryImage = loadImage("/gallery", 14829, 220, 256, 0, 0);
                    // Court type 1 falls to the default case, so grass is selected at start.
                    loadGameImages(1);
                    Match.displayImage = loadImage("/display", 1346, 187, 64, 0, 0);
                    themeMusic = createPlayer("/theme.awb", 23985);
                    roundStartSound = createPlayer("/roundstart.awb", 6378);
                    roundWinSound = createPlayer("/roundwin.awb", 4332);
                    roundLoseSound = createPlayer("/roundlose.awb", 6378);
                    tournamentWinSound = createPlayer("/tournamentwin.awb", 7185);
                    // The hit sound is the only WAV and is prefetched so each hit can start it
                    // without loading.
                    hitSound = createPlayer("/hit.wav", 786);
                    prefetchPlayer(hitSound);
                    if (currentScreen == -1) {
                        playSound(themeMusic, 0);
                    }
                    loadingResources = false;
                    return;
                }
                break;
            case 36:
            case 37:
                updateNameEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the screen size into the static WIDTH and HEIGHT, sets defaults and starts the loop
     * thread last, once the fields it uses are set.
     */
    public GameCanvas() {
        WIDTH = getWidth();
        HEIGHT = getHeight();
        paused = false;
        cheatEnabled = false;
        showCheatNotice = false;
        cheatStep = 0;
        gameState = 1;
        setScores = new int[3];
        setDefaults();
        running = true;
        new Thread(this).start();
    }

    /**
     * Drops references to the match, fonts, glyph tables, images and texts and runs the collector.
     */
    public final void release() {
        if (null != match) {
            match.release();
            match = null;
        }
        smallFont = null;
        bigFont = null;
        smallGlyphWidths = null;
        smallGlyphX = null;
        smallGlyphY = null;
        bigGlyphWidths = null;
        bigGlyphX = null;
        bigGlyphY = null;
        font = null;
        backgroundImage = null;
        selectIcon = null;
        itemBackground = null;
        arrowsImage = null;
        flagsImage = null;
        playerIcon = null;
        galleryImage = null;
        trophyImage = null;
        textOffsets = null;
        textData = null;
        menuItems = null;
        lineBreaks = null;
        System.gc();
    }

    /**
     * On return from being hidden, moves stateTimer and the match's timers forward by the hidden
     * time and resumes the match. Example: hidden for 5 s when 600 ms of a 1 s point display had
     * passed, the display still has 400 ms left.
     */
    public final void showNotify() {
        if (paused) {
            long pausedTime = System.currentTimeMillis() - pauseStartTime;
            stateTimer += pausedTime;
            if (null != match) {
                match.shiftTime(pausedTime);
                match.resume();
            }
        }
        paused = false;
        repaint(0, 0, WIDTH, HEIGHT);
    }

    public final void hideNotify() {
        // Hiding switches sound off in settings, so it stays off until enabled again in options.
        if ((settings & 1) == 1) {
            settings ^= 1;
        }
        stopCurrentSound();
        paused = true;
        // A match in progress stops the player running and goes to the in-game menu, or to the
        // statistics when it was already over.
        if (gameState != 1) {
            if (null != match && match.players[0].direction != 0) {
                match.players[0].direction = 0;
                match.setAnim(16, 0, false, 0);
            }
            if (gameState == 5) {
                gameState = 1;
                setScreen(91);
                matchOver = false;
            } else {
                inGameMenu = true;
                resumeState = gameState;
                gameState = 1;
                setScreen(16);
            }
        }
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Reads a resource into an array of exactly length bytes, looping because read may return
     * fewer. On an exception the array allocated so far is returned, which may be null or partly
     * filled; a shorter resource leaves the tail zero.
     */
    private static byte[] readResource(String name, int length) {
        if (null == name) {
            return null;
        }
        byte[] data = null;
        try {
            // getResourceAsStream on the String class resolves the absolute path among the
            // application's resources.
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
            System.gc();
            data = new byte[length];
            int total = 0;
            int read;
            do {
                read = stream.read(data, total, length - total);
                total += read;
            } while (read != -1 && total < length);
            stream.close();
            System.gc();
            return data;
        } catch (Exception e) {}
        return data;
    }

    // the stored PNGs lack their size; width and height are written into the IHDR chunk here
    private Image loadImage(String name, int length, int width, int height, int palette, int mode) {
        if (null == name) {
            return null;
        }
        Image image = null;
        byte[] data = readResource(name, length);
        if (null == data) {
            return null;
        }
        data[16] = (byte) (width >> 24 & 0xff);
        data[17] = (byte) (width >> 16 & 0xff);
        data[18] = (byte) (width >> 8 & 0xff);
        data[19] = (byte) (width & 0xff);
        data[20] = (byte) (height >> 24 & 0xff);
        data[21] = (byte) (height >> 16 & 0xff);
        data[22] = (byte) (height >> 8 & 0xff);
        data[23] = (byte) (height & 0xff);
        if (mode != 0 && mode != 2) {
            if (mode == 1) {
                byte[] colors = getPalette(palette);
                if (null != colors && colors.length % 4 == 0) {
                    int count = colors.length / 4;
                    // each entry is a palette index followed by red, green and blue
                    for (int entry = 0; entry < count; entry++) {
                        // Offset 41 is the first palette byte when the PLTE chunk directly follows
                        // IHDR: 8 signature bytes, 25 for IHDR, then 8 for PLTE's length and type.
                        // Palette entry 5 thus starts at 56.
                        int offset = colors[entry * 4] * 3 + 41;
                        int source = entry * 4;
                        data[offset] = colors[source + 1];
                        data[offset + 1] = colors[source + 2];
                        data[offset + 2] = colors[source + 3];
                    }
                    image = Image.createImage(data, 0, data.length);
                }
            }
        } else {
            image = Image.createImage(data, 0, data.length);
            // The same buffer is recoloured three times in turn, six entries each pass, with an
            // image created after each.
            if (mode == 2) {
                switch (palette) {
                    case 1:
                        {
                            byte[] clayColors = getPalette(0);
                            for (int entry = 0; entry < 6; entry++) {
                                int offset = clayColors[entry * 4] * 3 + 41;
                                int source = entry * 4;
                                data[offset] = clayColors[source + 1];
                                data[offset + 1] = clayColors[source + 2];
                                data[offset + 2] = clayColors[source + 3];
                            }
                            Match.clayStandsImage = Image.createImage(data, 0, data.length);
                            byte[] aceColors = getPalette(1);
                            for (int entry = 0; entry < 6; entry++) {
                                int offset = aceColors[entry * 4] * 3 + 41;
                                int source = entry * 4;
                                data[offset] = aceColors[source + 1];
                                data[offset + 1] = aceColors[source + 2];
                                data[offset + 2] = aceColors[source + 3];
                            }
                            Match.aceStandsImage = Image.createImage(data, 0, data.length);
                            byte[] hardColors = getPalette(2);
                            for (int entry = 0; entry < 6; entry++) {
                                int offset = hardColors[entry * 4] * 3 + 41;
                                int source = entry * 4;
                                data[offset] = hardColors[source + 1];
                                data[offset + 1] = hardColors[source + 2];
                                data[offset + 2] = hardColors[source + 3];
                            }
                            Match.hardStandsImage = Image.createImage(data, 0, data.length);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        return image;
    }

    /**
     * Returns a new array of six four-byte entries for loadImage, or null for an unknown index,
     * which makes mode 1 return no image.
     */
    private byte[] getPalette(int index) {
        switch (index) {
            case 0:
                return new byte[]{0, 7, 44, 26, 1, 4, 28, 16, 2, 109, 105, 44, 40, 13, 95, 55, 49, 8, 58, 34,
                        45, 6, 37, 22};
            case 1:
                return new byte[]{0, 10, 46, 54, 1, 8, 30, 35, 2, 111, 77, 12, 40, 19, 89, 104, 49, 12, 58, 68,
                        45, 9, 41, 48};
            case 2:
                return new byte[]{0, 10, 62, 56, 1, 7, 40, 36, 2, 117, 108, 4, 40, 17, 109, 98, 49, 12, 74, 66,
                        45, 9, 55, 49};
            default:
                return null;
        }
    }

    /**
     * Loads each shared match image once, skipping any already loaded, so later calls only switch
     * the court. Then sets the court image, stands and colours: 34 and 44 use the clay images, 35
     * and 46 hard, 36 and 43 ace, anything else grass.
     */
    public final void loadGameImages(int courtType) {
        System.gc();
        if (null == Match.ballImage) {
            Match.ballImage = loadImage("/ball", 126, 6, 3, 0, 0);
        }
        if (null == Match.displayImage) {
            Match.displayImage = loadImage("/display", 1346, 187, 64, 0, 0);
        }
        if (null == Match.opponentImage) {
            Match.opponentImage = loadImage("/opponent", 4039, 155, 122, 0, 0);
        }
        if (null == Match.shadowImage) {
            Match.shadowImage = loadImage("/pshadow", 913, 301, 48, 0, 0);
        }
        System.gc();
        if (null == Match.grassImage) {
            Match.grassImage = loadImage("/grass", 5064, 176, 141, 0, 0);
        }
        if (null == Match.clayImage) {
            Match.clayImage = loadImage("/clay", 3207, 176, 141, 0, 0);
        }
        if (null == Match.aceImage) {
            Match.aceImage = loadImage("/ace", 4260, 176, 141, 0, 0);
        }
        if (null == Match.hardImage) {
            Match.hardImage = loadImage("/hard", 4146, 176, 141, 0, 0);
        }
        if (null == Match.grassStandsImage) {
            Match.grassStandsImage = loadImage("/stands", 1943, 176, 68, 1, 2);
        }
        System.gc();
        if (null == Match.playerImage) {
            Match.playerImage = loadImage("/player", 6447, 228, 182, 0, 0);
        }
        System.gc();
        switch (courtType) {
            case 34:
            case 44:
                Match.courtColor = 10241792;
                Match.courtShadeColor = 8141087;
                Match.courtImage = Match.clayImage;
                Match.standsImage = Match.clayStandsImage;
                break;
            case 35:
            case 46:
                Match.courtColor = 3839124;
                Match.courtShadeColor = 3435;
                Match.courtImage = Match.hardImage;
                Match.standsImage = Match.hardStandsImage;
                break;
            case 36:
            case 43:
                Match.courtColor = 3839124;
                Match.courtShadeColor = 3435;
                Match.courtImage = Match.aceImage;
                Match.standsImage = Match.aceStandsImage;
                break;
            default:
                Match.courtColor = 38449;
                Match.courtShadeColor = 29477;
                Match.courtImage = Match.grassImage;
                Match.standsImage = Match.grassStandsImage;
                break;
        }
        System.gc();
    }

    /**
     * Sets the three packed key pairs keyPressed compares against; the two schemes differ only in
     * primaryKeys.
     */
    private void setControlScheme(int scheme) {
        if (scheme == 55) {
            primaryKeys = 3407926;
            secondaryKeys = 3211315;
            tertiaryKeys = 3604537;
            return;
        }
        primaryKeys = 3473461;
        secondaryKeys = 3211315;
        tertiaryKeys = 3604537;
    }

    /**
     * Static entry that ends a point: stores the result and scoring side, switches to state 3 and
     * starts its 1-second display; updateGame applies the point afterwards.
     */
    public static final void endPoint(int result, int side) {
        pointResult = result;
        scoringSide = (byte) side;
        gameState = 3;
        stateTimer = System.currentTimeMillis();
    }

    /**
     * Prepares a match or continues one: plays the start sound, clears input, sets court speed and
     * skill, and sets up the serve from the games played so far. reset false keeps the current
     * score, as when a loaded career match continues. Ends in state 6, waiting for a key.
     */
    private void startMatch(int speed, byte level, boolean reset) {
        playSound(roundStartSound, 1);
        lastKeyCode = 0;
        lastGameAction = 0;
        match.players[0].direction = 0;
        keyHeld = false;
        Match.courtSpeed = speed;
        if (reset) {
            resetMatch();
        }
        // Career matches are always singles and one set.
        if (careerMode) {
            matchLength = 2;
            match.doubles = false;
        } else if (level > 3) {
            // In quick matches menu difficulty 4 becomes level 5; lower levels pass unchanged.
            level++;
        }
        match.setDifficulty(level);
        match.setSkill(level);
        match.resetPositions();
        // playerFirst is true when the server stands on side 0.
        boolean playerFirst = match.players[server].side == 0;
        int playerGames = 0;
        int opponentGames = 0;
        // setupServe gets games summed over all sets so far: 6-4 then 2-1 gives 8 and 5.
        for (int set = 0; set <= currentSet; set++) {
            playerGames += setScores[set] >> 8 & 0xff;
            opponentGames += setScores[set] & 0xff;
        }
        match.setupServe(playerGames, opponentGames, server, playerFirst);
        gameWon = false;
        gameState = 6;
        pointResult = 7;
        System.currentTimeMillis();
        stateTimer = System.currentTimeMillis();
    }

    // picks an opponent not used yet; usedOpponents is a bit mask that resets once all were used
    private byte pickOpponent() {
        // Careers draw from 15 opponents, quick matches from the first 10.
        int count = careerMode ? 15 : 10;
        byte candidate = (byte) (System.currentTimeMillis() % count);
        for (int attempt = 0; attempt < count; attempt++) {
            int bit = 1 << candidate;
            if (0 == (usedOpponents & bit)) {
                usedOpponents |= bit;
                return candidate;
            }
            candidate++;
            if (count == candidate) {
                candidate = 0;
                int all = (1 << count) - 1;
                if ((usedOpponents & all) == all) {
                    usedOpponents = 0;
                }
            }
        }
        // Only reached when no free bit is found within count tries.
        return (byte) (count - 1);
    }

    /**
     * Difficulty rises with round and tournament: tournament 0 gives 1 to 4 for rounds 0 to 3,
     * tournaments 1 and 2 give 2, 3, 4 and then 5 and 6 respectively, tournament 3 gives 3, 4, 5,
     * 6.
     */
    private void setCareerDifficulty(int tournament, int round) {
        int level;
        switch (tournament) {
            case 1:
                level = round == 0 ? 2 : round == 1 ? 3 : round == 2 ? 4 : 5;
                break;
            case 2:
                level = round == 0 ? 2 : round == 1 ? 3 : round == 2 ? 4 : 6;
                break;
            case 3:
                level = round == 0 ? 3 : round == 1 ? 4 : round == 2 ? 5 : 6;
                break;
            default:
                level = round == 0 ? 1 : round == 1 ? 2 : round == 2 ? 3 : 4;
                break;
        }
        difficulty = (byte) level;
    }

    /**
     * Clears score, statistics and serve state for a new match with the player serving first and
     * everyone on side 0; in a career matchOver is kept.
     */
    private void resetMatch() {
        resultRecorded = false;
        tiebreak = false;
        if (!careerMode) {
            matchOver = false;
        }
        for (int set = setScores.length - 1; set >= 0; set--) {
            setScores[set] = 0;
        }
        tiebreakScore = 0;
        gameScore = 0;
        currentSet = 0;
        Match.firstServesIn = 0;
        Match.secondServesIn = 0;
        Match.aces = 0;
        Match.doubleFaults = 0;
        Match.errors = 0;
        Match.netPoints = 0;
        Match.baselinePoints = 0;
        Match.winners = 0;
        Match.opponentFirstServesIn = 0;
        Match.opponentSecondServesIn = 0;
        Match.opponentDoubleFaults = 0;
        Match.opponentErrors = 0;
        Match.opponentNetPoints = 0;
        Match.opponentBaselinePoints = 0;
        Match.opponentWinners = 0;
        serveNumber = 1;
        server = 0;
        playerServing = true;
        opponentServing = false;
        playerServeTurn = true;
        match.players[0].side = 0;
        match.players[1].side = 0;
        match.players[2].side = 0;
        match.players[3].side = 0;
    }

    /**
     * Resets all career progress for a new slot: first tournament and round, court 43 and its
     * speed, no results or unlocks, a first opponent and round-0 difficulty. The name and
     * careerSlot are left as they are.
     */
    private void startCareer() {
        resetMatch();
        careerMode = true;
        tournamentWon = false;
        careerFinished = false;
        matchLength = 2;
        court = 43;
        Match.courtSpeed = 3932;
        tiebreakScore = 0;
        careerTournament = 0;
        careerRound = 0;
        tournamentResults = 0;
        careerScore = 0;
        gamePointTotal = 0;
        galleryUnlocks = 0;
        opponent = pickOpponent();
        for (int tournament = 0; tournament < 4; tournament++) {
            tournamentScores[tournament] = 0;
            tournamentPoints[tournament] = 0;
        }
        setCareerDifficulty(careerTournament, careerRound);
    }

    /**
     * Applies a finished career match. A win adds points and may finish the tournament; a loss
     * ends the tournament with a score set by the round reached. A new tournament gets fresh
     * counters and its court; after the fourth the career finishes and the score goes to the hall
     * of fame.
     */
    private void recordCareerResult() {
        int speed = 3932;
        opponent = pickOpponent();
        // Kept to tell afterwards whether the tournament changed.
        byte previousTournament = careerTournament;
        int mask;
        // Same masks as the tournament screen, clearing the current tournament's result byte.
        switch (careerTournament) {
            case 1:
                mask = -65281;
                break;
            case 2:
                mask = -16711681;
                break;
            case 3:
                mask = 16777215;
                break;
            default:
                mask = -256;
                break;
        }
        if (pointResult == 5) {
            int playerGames = setScores[0] >> 8 & 0xff;
            int opponentGames = setScores[0] & 0xff;
            careerRound++;
            // Example: a 6-3 win with 9 aces earns 3 + 9 / 4 = 5 points, adding 5000 to the
            // tournament score.
            int points = playerGames - opponentGames + Match.aces / 4;
            tournamentPoints[careerTournament] += points;
            gamePointTotal += points;
            tournamentScores[careerTournament] += points * 1000;
            // Reaching 20, 40, 60, 80 or 100 total points unlocks pictures 0 to 4 through bit 0 of
            // each 6-bit group.
            if (gamePointTotal / 20 >= 1) {
                galleryUnlocks |= 1;
            }
            if (gamePointTotal / 40 >= 1) {
                galleryUnlocks |= 0x40;
            }
            if (gamePointTotal / 60 >= 1) {
                galleryUnlocks |= 0x1000;
            }
            if (gamePointTotal / 80 >= 1) {
                galleryUnlocks |= 0x40000;
            }
            if (gamePointTotal / 100 >= 1) {
                galleryUnlocks |= 0x1000000;
            }
            // The fourth win takes the tournament: its score becomes 160000 plus 1000 per point,
            // replacing the running total, the result byte becomes 52 and the opponent pool
            // resets.
            if (careerRound == 4) {
                int bonus = tournamentPoints[careerTournament] * 1000;
                tournamentScores[careerTournament] = 160000 + bonus;
                careerScore += tournamentScores[careerTournament];
                tournamentResults = tournamentResults & mask | 52 << careerTournament * 8;
                usedOpponents = 0;
                opponent = pickOpponent();
                tournamentWon = true;
                careerTournament++;
            }
        } else {
            // A loss scores by rounds won: 1 gives 20000, 2 gives 40000, 3 gives 80000, 0 keeps
            // the current score. Then 1000 per point is added and the result byte becomes 48 plus
            // the round, e.g. 50 after losing with two wins.
            switch (careerRound) {
                case 1:
                    tournamentScores[careerTournament] = 20000;
                    break;
                case 2:
                    tournamentScores[careerTournament] = 40000;
                    break;
                case 3:
                    tournamentScores[careerTournament] = 80000;
                    break;
                default:
                    break;
            }
            int bonus = tournamentPoints[careerTournament] * 1000;
            tournamentScores[careerTournament] += bonus;
            careerScore += tournamentScores[careerTournament];
            tournamentResults = tournamentResults & mask | (careerRound + 48 & 0xff) << careerTournament * 8;
            tournamentWon = false;
            careerTournament++;
        }
        // Entering a new tournament resets its counters and round, marks it 47 and sets its court
        // and speed: court 44 with 4096, 45 with 3686, 46 with 3932.
        if (careerTournament < 4) {
            if (previousTournament != careerTournament) {
                tournamentScores[careerTournament] = 0;
                tournamentPoints[careerTournament] = 0;
                careerRound = 0;
                int nextMask = -256;
                switch (careerTournament) {
                    case 1:
                        court = 44;
                        speed = 4096;
                        nextMask = -65281;
                        break;
                    case 2:
                        court = 45;
                        speed = 3686;
                        nextMask = -16711681;
                        break;
                    case 3:
                        court = 46;
                        speed = 3932;
                        nextMask = 16777215;
                        break;
                    default:
                        break;
                }
                tournamentResults = tournamentResults & nextMask | 47 << careerTournament * 8;
                Match.courtSpeed = speed;
            }
            setCareerDifficulty(careerTournament, careerRound);
        } else {
            // After the fourth tournament the career ends; only a positive score enters the hall
            // of fame and is saved.
            careerFinished = true;
            if (careerScore > 0) {
                addHallOfFame(playerName, careerScore);
                saveCareer();
            } else {
                newHighScore = false;
            }
        }
        // resetMatch clears this again when the summary screen is left.
        resultRecorded = true;
    }

    // side 0 is the player, 2 the opponent, 4 replays the point
    private void awardPoint(byte side, byte set) {
        // Replay: positions and serve are set up again and the score stays as it is.
        if (side == 4) {
            match.resetPositions();
            int playerGames = 0;
            int opponentGames = 0;
            for (int index = 0; index <= currentSet; index++) {
                playerGames += setScores[index] >> 8 & 0xff;
                opponentGames += setScores[index] & 0xff;
            }
            match.setupServe(playerGames, opponentGames, server, false);
            pointResult = 7;
            return;
        }
        int playerGames = setScores[set] >> 8 & 0xff;
        int opponentGames = setScores[set] & 0xff;
        int winnerPoints;
        int loserPoints;
        // The score is read as winner and loser so one rule serves both sides, then packed back.
        if (side == 0) {
            winnerPoints = gameScore >> 8 & 0xff;
            loserPoints = gameScore & 0xff;
        } else {
            winnerPoints = gameScore & 0xff;
            loserPoints = gameScore >> 8 & 0xff;
        }
        if (!tiebreak) {
            // points: 0, 15, 30, 40, advantage; 5 means the game is won
            switch (winnerPoints) {
                case 0:
                case 1:
                case 2:
                case 4:
                    winnerPoints++;
                    break;
                case 3:
                    // Winner at 40: against 0 to 30 the game is won at once (3 + 2 = 5); against
                    // advantage the loser drops back to deuce; at deuce the winner gets advantage.
                    if (loserPoints < 3) {
                        winnerPoints += 2;
                        break;
                    }
                    if (loserPoints == 4) {
                        loserPoints--;
                        break;
                    }
                    if (loserPoints == 3) {
                        winnerPoints++;
                    }
                    break;
                default:
                    break;
            }
            if (side == 0) {
                gameScore = (winnerPoints & 0xff) << 8 | loserPoints & 0xff;
            } else {
                gameScore = (loserPoints & 0xff) << 8 | winnerPoints & 0xff;
            }
            // Game won: set score updated, game points cleared, and the match checked before
            // anything else.
            if (winnerPoints == 5) {
                if (side == 0) {
                    playerGames++;
                } else {
                    opponentGames++;
                }
                setScores[set] = (playerGames & 0xff) << 8 | opponentGames & 0xff;
                gameScore = 0;
                gameWon = true;
                if (checkMatchOver()) {
                    match.players[0].state = 8;
                    match.players[2].state = 8;
                    if (pointResult == 5) {
                        // Winning round 3 of a career tournament wins the tournament and plays its
                        // own sound.
                        if (careerMode && careerRound == 3) {
                            playSound(tournamentWinSound, 4);
                            return;
                        }
                        playSound(roundWinSound, 2);
                        return;
                    }
                    playSound(roundLoseSound, 3);
                    return;
                }
                // 6-6 starts a tiebreak.
                if (playerGames == 6 && opponentGames == 6) {
                    tiebreak = true;
                    tiebreakScore = 0;
                }
                // A set ends at 6 or more games with a lead of 2: 6-4 or 7-5 moves to the next
                // set, 6-5 does not.
                if ((playerGames >= 6 || opponentGames >= 6) && Math.abs(playerGames - opponentGames) >= 2) {
                    currentSet++;
                }
                // The serve passes to the other side after each game; the new server and player 1
                // start on side 0.
                server = server == 0 ? (byte) 2 : (byte) 0;
                match.players[server].side = 0;
                match.players[1].side = 0;
                prepareServe();
                return;
            }
            prepareServe();
            return;
        }
        int winnerTiebreak;
        int loserTiebreak;
        if (side == 0) {
            winnerTiebreak = tiebreakScore >> 8 & 0xff;
            loserTiebreak = tiebreakScore & 0xff;
        } else {
            winnerTiebreak = tiebreakScore & 0xff;
            loserTiebreak = tiebreakScore >> 8 & 0xff;
        }
        // The tiebreak continues until one side has 7 or more with a lead of 2: 7-5 ends it, 7-6
        // does not, 9-7 does.
        if (++winnerTiebreak < 7 && loserTiebreak < 7 || Math.abs(winnerTiebreak - loserTiebreak) < 2) {
            if (side == 0) {
                tiebreakScore = (winnerTiebreak & 0xff) << 8 | loserTiebreak & 0xff;
            } else {
                tiebreakScore = (loserTiebreak & 0xff) << 8 | winnerTiebreak & 0xff;
            }
            // the serve changes after every odd point of the tiebreak
            if ((winnerTiebreak + loserTiebreak) % 2 != 0) {
                if (server == 0) {
                    match.players[2].side = 4;
                    server = 2;
                } else {
                    match.players[0].side = 4;
                    server = 0;
                }
                prepareServe();
                return;
            }
            prepareServe();
            return;
        }
        // Winning the tiebreak takes the set 7-6 and moves to the next set unless the match is
        // over.
        tiebreak = false;
        if (side == 0) {
            playerGames++;
        } else {
            opponentGames++;
        }
        setScores[set] = (playerGames & 0xff) << 8 | opponentGames & 0xff;
        if (checkMatchOver()) {
            match.players[0].state = 8;
            match.players[2].state = 8;
            if (pointResult == 5) {
                if (careerMode && careerRound == 3) {
                    playSound(tournamentWinSound, 4);
                    return;
                }
                playSound(roundWinSound, 2);
                return;
            }
            playSound(roundLoseSound, 3);
            return;
        }
        currentSet++;
        server = server == 0 ? (byte) 2 : (byte) 0;
        match.players[server].side = 0;
        match.players[1].side = 0;
        prepareServe();
    }

    /**
     * Sets the serve flags from server and places everyone for the next serve; setupServe gets
     * games summed over all sets, or the tiebreak points during a tiebreak.
     */
    private void prepareServe() {
        serveNumber = 1;
        if (server == 0) {
            playerServing = true;
            opponentServing = false;
            playerServeTurn = true;
        } else {
            playerServing = false;
            opponentServing = true;
            playerServeTurn = false;
        }
        match.resetPositions();
        int playerGames = 0;
        int opponentGames = 0;
        for (int set = 0; set <= currentSet; set++) {
            playerGames += setScores[set] >> 8 & 0xff;
            opponentGames += setScores[set] & 0xff;
        }
        if (tiebreak) {
            match.setupServe(tiebreakScore >> 8 & 0xff, tiebreakScore & 0xff, server, true);
            return;
        }
        match.setupServe(playerGames, opponentGames, server, true);
    }

    /**
     * Decides from the set scores whether the match is over, setting pointResult to 5 or 6 and
     * matchOver. The short formats look only at set 0.
     */
    private boolean checkMatchOver() {
        int playerGames = setScores[0] >> 8 & 0xff;
        int opponentGames = setScores[0] & 0xff;
        int difference = Math.abs(playerGames - opponentGames);
        switch (matchLength) {
            case 0:
            case 1:
                {
                    int played = playerGames + opponentGames;
                    // Length 0 is over at 2-0 or 2-1; length 1 at 3-0, or at any lead once more
                    // than 3 games are played, such as 3-1 or 3-2.
                    if (matchLength == 0 && (played == 2 && difference == 2 || played > 2 && difference > 0)
                            || matchLength == 1 && (played == 3 && difference == 3 || played > 3 && difference > 0)) {
                        pointResult = playerGames > opponentGames ? 5 : 6;
                        matchOver = true;
                    }
                    break;
                }
            default:
                {
                    // In best of three nothing is decided during set 0, since awardPoint checks
                    // before moving on to the next set.
                    if (currentSet == 0 && matchLength == 3) {
                        return false;
                    }
                    int playerSets = 0;
                    int opponentSets = 0;
                    for (int set = 0; set <= currentSet; set++) {
                        int setPlayerGames = setScores[set] >> 8 & 0xff;
                        int setOpponentGames = setScores[set] & 0xff;
                        int setDifference = Math.abs(setPlayerGames - setOpponentGames);
                        // A set counts as won at 6 or more games with a lead of 2, or at 7 games.
                        if (setPlayerGames >= 6 && setDifference >= 2 || setPlayerGames == 7) {
                            playerSets++;
                        } else if (setOpponentGames >= 6 && setDifference >= 2 || setOpponentGames == 7) {
                            opponentSets++;
                        }
                    }
                    // Length 2 needs one set, length 3 two sets.
                    if (matchLength == 2 && playerSets == 1 || matchLength == 3 && playerSets == 2) {
                        pointResult = 5;
                        matchOver = true;
                        break;
                    }
                    if (matchLength == 2 && opponentSets == 1 || matchLength == 3 && opponentSets == 2) {
                        pointResult = 6;
                        matchOver = true;
                    }
                    break;
                }
        }
        return matchOver;
    }

    /**
     * Advances the mode in gameState once per frame: menus, the rally, the point result, and the
     * pause after a point.
     */
    private void updateGame(long elapsed) {
        switch (gameState) {
            case 1:
                updateMenu(elapsed);
                return;
            case 2:
                match.update((int) elapsed, true);
                return;
            case 3:
                // For a second after a point ends the match keeps animating with play disabled;
                // then the ball position is reset and the point is scored.
                if (System.currentTimeMillis() - stateTimer <= 1000L) {
                    match.update((int) elapsed, false);
                    return;
                }
                match.setBallPosition(819200, 819200, -819200, true);
                awardPoint(scoringSide, currentSet);
                if (matchOver) {
                    gameState = 5;
                    return;
                }
                // After a scored point play waits 4 s in state 4; a replay returns to play at
                // once, with the player serving unless the opponent serves.
                if (scoringSide != 4) {
                    gameState = 4;
                    stateTimer = System.currentTimeMillis();
                    return;
                }
                if (!opponentServing) {
                    playerServing = true;
                    playerServeTurn = true;
                }
                gameState = 2;
                return;
            case 4:
                // Returning to play clears the game-won banner and Match.returnCount.
                if (System.currentTimeMillis() - stateTimer >= 4000L) {
                    gameWon = false;
                    Match.returnCount = 0;
                    gameState = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the key for handleInput and reacts at once during play by steering, serving and
     * hitting. On the about screen it also tracks the cheat sequence, each key within a second of
     * the last.
     */
    public final void keyPressed(int keyCode) {
        // on the about screen the key sequence * # 6 2 7 4 2 # toggles the cheat keys
        if (gameState == 1 && currentScreen == 14) {
            // The timer restarts on every key of the sequence; a key out of order leaves the step
            // as it is, and a key after more than a second resets the step to 0.
            if (keyCode == 42 && cheatStep == 0) {
                cheatStep = 1;
                stateTimer = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stateTimer <= 1000L) {
                switch (keyCode) {
                    case 35:
                        if (cheatStep == 1) {
                            cheatStep = 2;
                            break;
                        }
                        if (cheatStep == 7) {
                            cheatStep = 0;
                            cheatEnabled = !cheatEnabled;
                            showCheatNotice = true;
                            stateTimer = System.currentTimeMillis();
                        }
                        break;
                    case 50:
                        if (cheatStep == 3) {
                            cheatStep = 4;
                            break;
                        }
                        if (cheatStep == 6) {
                            cheatStep = 7;
                        }
                        break;
                    case 52:
                        if (cheatStep == 5) {
                            cheatStep = 6;
                        }
                        break;
                    case 54:
                        if (cheatStep == 2) {
                            cheatStep = 3;
                        }
                        break;
                    case 55:
                        if (cheatStep == 4) {
                            cheatStep = 5;
                        }
                        break;
                    default:
                        break;
                }
                stateTimer = System.currentTimeMillis();
            } else {
                cheatStep = 0;
            }
        }
        // With the cheat on, * gives the player the game and # the opponent: gameScore 768 is 3 <<
        // 8, the player at 40-0, before the player wins the point; 3 puts the opponent at 40
        // before the opponent wins it.
        if (cheatEnabled && gameState == 2) {
            if (keyCode == 42) {
                gameScore = 768;
                endPoint(0, 0);
                return;
            }
            if (keyCode == 35) {
                gameScore = 3;
                endPoint(0, 2);
                return;
            }
        }
        keyHeld = true;
        lastKeyCode = keyCode;
        try {
            // getGameAction may throw for unknown codes; -666 then stands for no action.
            lastGameAction = getGameAction(keyCode);
        } catch (Exception e) {
            lastGameAction = -666;
        }
        if (gameState == 2) {
            // In scheme 55 the digit keys 2, 4, 6 and 8 (codes 50, 52, 54 and 56) do not steer.
            if (controlScheme == 55) {
                if (lastKeyCode != 50 && lastKeyCode != 52 && lastKeyCode != 54 && lastKeyCode != 56) {
                    setPlayerDirection(keyCode, 1, 0);
                }
            } else {
                setPlayerDirection(keyCode, 1, 0);
            }
            boolean secondaryKey = false;
            boolean tertiaryKey = false;
            boolean primaryKey = false;
            // Compares the key with the two codes packed into each pair.
            if (lastKeyCode != (primaryKeys & 0xffff) && lastKeyCode != primaryKeys >> 16) {
                if (lastKeyCode != (secondaryKeys & 0xffff) && lastKeyCode != secondaryKeys >> 16) {
                    if (lastKeyCode == (tertiaryKeys & 0xffff) || lastKeyCode == tertiaryKeys >> 16) {
                        tertiaryKey = true;
                    }
                } else {
                    secondaryKey = true;
                }
            } else {
                primaryKey = true;
            }
            // The primary key serves while the player state is 5 or -5.
            if (primaryKey && (match.players[0].state == 5 || match.players[0].state == -5)) {
                match.serve(0);
                return;
            }
            // Any shot key hits while the player state is 3; the secondary and tertiary flags
            // select the shot.
            if ((primaryKey || secondaryKey || tertiaryKey) && match.players[0].state == 3) {
                match.hit(secondaryKey, tertiaryKey);
            }
        }
    }

    /**
     * Clears the recorded key, stops steering under the same scheme rule as keyPressed and tells
     * the match the key was let go.
     */
    public final void keyReleased(int keyCode) {
        keyHeld = false;
        lastKeyCode = -666;
        lastGameAction = -666;
        if (controlScheme == 55) {
            if (keyCode != 50 && keyCode != 52 && keyCode != 54 && keyCode != 56) {
                setPlayerDirection(keyCode, 0, 0);
            }
        } else {
            setPlayerDirection(keyCode, 0, 0);
        }
        if (gameState != 1) {
            match.releaseKey(0);
        }
    }

    // direction bits: 8 up, 4 down, 2 left, 1 right
    private void setPlayerDirection(int keyCode, int pressed, int playerIndex) {
        if (null == match) {
            return;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {}
        switch (action) {
            case 1:
                match.players[playerIndex].direction = pressed << 3;
                return;
            case 2:
                match.players[playerIndex].direction = pressed << 1;
                return;
            case 5:
                match.players[playerIndex].direction = pressed;
                break;
            case 6:
                match.players[playerIndex].direction = pressed << 2;
                return;
            default:
                break;
        }
    }

    /**
     * Applies input on the loop thread. In menus it passes the frame's key to handleMenuKey and
     * clears it, so each press is handled once. In play it opens the in-game menu on key -6 and
     * moves the player by the held direction; in states 5 and 6 a key press moves on.
     */
    private void handleInput(long elapsed, int playerIndex) {
        if (gameState == 1) {
            handleMenuKey(keyHeld, lastKeyCode, lastGameAction);
            lastKeyCode = -666;
            lastGameAction = -666;
            keyHeld = false;
            return;
        }
        // Only states 5 and 6 can skip this part: a held key or key -6 there goes to the state
        // change below.
        if (!keyHeld && lastKeyCode != -6 || gameState != 5 && gameState != 6) {
            // Frame time turned into the movement step passed to movePlayer.
            int step = Match.fixedDiv((int) elapsed << 13, 8192000);
            if (lastKeyCode == -6) {
                inGameMenu = true;
                resumeState = gameState;
                gameState = 1;
                setScreen(16);
                lastKeyCode = -666;
                lastGameAction = -666;
                keyHeld = false;
                pauseStartTime = System.currentTimeMillis();
            }
            // Stops the run animation while a point result or pause shows.
            if ((gameState == 3 || gameState == 4) && match.players[0].direction != 0) {
                match.players[0].direction = 0;
                match.setAnim(16, 0, false, 0);
            }
            if (gameState == 2) {
                // No movement while the player's state is 1 or 2.
                if (match.players[playerIndex].state == 1 || match.players[playerIndex].state == 2) {
                    return;
                }
                int direction = match.players[playerIndex].direction;
                // UP moves only in state 3 and only while the absolute z position is at least
                // limit, which is larger when the opponent serves; DOWN moves only while it is at
                // most 114688.
                if (direction >> 3 == 1 && match.players[playerIndex].state == 3) {
                    int limit = opponentServing ? 81920 : 28672;
                    int speed = match.verticalStep;
                    if (Math.abs(match.players[playerIndex].position.z) >= limit) {
                        match.movePlayer(0, speed, step, playerIndex);
                    }
                }
                if (direction >> 2 == 1 && match.players[playerIndex].state == 3) {
                    int speed = -match.verticalStep;
                    if (Math.abs(match.players[playerIndex].position.z) <= 114688) {
                        match.movePlayer(0, speed, step, playerIndex);
                    }
                }
                boolean timed = match.shotPending;
                // direction >> 1 == 1 holds only for the LEFT bit alone. In state 5 the player
                // slides sideways within limits that depend on player index and side; otherwise a
                // pending timed shot records when LEFT began (heldMove 1), and movement stays
                // above -43417 and, for timed shots, above match.limitLeft.
                if (direction >> 1 == 1) {
                    if (match.players[playerIndex].state == 5) {
                        match.setAnim(26, 2, true, playerIndex);
                        int limit;
                        if (playerIndex <= 1) {
                            if (match.players[playerIndex].side == 4) {
                                limit = 6553;
                            } else {
                                limit = -14336;
                            }
                        } else if (match.players[playerIndex].side == 5) {
                            limit = 6553;
                        } else {
                            limit = -14336;
                        }
                        if (match.players[playerIndex].position.x > limit) {
                            match.movePlayer(-4505, 0, step, playerIndex);
                        }
                    } else {
                        if (timed && match.players[playerIndex].heldMove == 0) {
                            match.players[playerIndex].holdTime = System.currentTimeMillis();
                            match.players[playerIndex].heldMove = 1;
                            match.players[playerIndex].holdFinished = false;
                        }
                        if (match.players[playerIndex].state == 3 && match.players[playerIndex].position.x > -43417 && (!timed || timed && match.players[playerIndex].position.x > match.limitLeft)) {
                            match.movePlayer(-match.horizontalStep, 0, step, playerIndex);
                        }
                    }
                } else if (timed && match.players[playerIndex].heldMove == 1) {
                    // Letting go of LEFT during a timed shot turns holdTime into the held
                    // duration.
                    match.players[playerIndex].holdTime = System.currentTimeMillis() - match.players[playerIndex].holdTime;
                    match.players[playerIndex].holdFinished = true;
                }
                // RIGHT mirrors LEFT with heldMove 2 and match.limitRight.
                if (direction == 1) {
                    if (match.players[playerIndex].state == 5) {
                        match.setAnim(26, 2, true, playerIndex);
                        int limit;
                        if (playerIndex <= 1) {
                            if (match.players[playerIndex].side == 4) {
                                limit = 14336;
                            } else {
                                limit = -6553;
                            }
                        } else if (match.players[playerIndex].side == 5) {
                            limit = 14336;
                        } else {
                            limit = -6553;
                        }
                        if (match.players[playerIndex].position.x < limit) {
                            match.movePlayer(4505, 0, step, playerIndex);
                            return;
                        }
                    } else {
                        if (timed && match.players[playerIndex].heldMove == 0) {
                            match.players[playerIndex].holdTime = System.currentTimeMillis();
                            match.players[playerIndex].heldMove = 2;
                            match.players[playerIndex].holdFinished = false;
                        }
                        if (match.players[playerIndex].state == 3 && match.players[playerIndex].position.x < 43417 && (!timed || timed && match.players[playerIndex].position.x < match.limitRight)) {
                            match.movePlayer(match.horizontalStep, 0, step, playerIndex);
                            return;
                        }
                    }
                } else if (timed && match.players[playerIndex].heldMove == 2) {
                    match.players[playerIndex].holdTime = System.currentTimeMillis() - match.players[playerIndex].holdTime;
                    match.players[playerIndex].holdFinished = true;
                }
            }
            return;
        }
        // State 5 goes to the statistics screen; state 6 starts play, or in a career whose match
        // is already over, moves to state 5.
        if (gameState == 5) {
            gameState = 1;
            setScreen(91);
            matchOver = false;
        } else if (gameState == 6) {
            if (careerMode && matchOver) {
                gameState = 5;
            } else {
                gameState = 2;
            }
        }
        lastKeyCode = -666;
        lastGameAction = -666;
        keyHeld = false;
    }

    /**
     * Game loop: each frame handles input, updates and repaints unless paused, then sleeps to fill
     * 50 ms, about 20 frames a second. When running is cleared it saves and exits.
     */
    public final void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // The first frame's elapsed is the whole clock value, since lastFrameTime starts at 0.
            long elapsed = frameStart - lastFrameTime;
            lastFrameTime = frameStart;
            if (!paused) {
                handleInput(elapsed, 0);
                updateGame(elapsed);
                // serviceRepaints waits for the paint to finish, so the next update does not run
                // during drawing.
                if (isShown()) {
                    repaint(0, 0, WIDTH, HEIGHT);
                    serviceRepaints();
                }
            }
            long frameTime = System.currentTimeMillis() - frameStart;
            if (frameTime < 50L) {
                // A clock change can make the frame time negative; it is clamped to 0.
                if (frameTime < 0L) {
                    frameTime = 0L;
                }
                try {
                    Thread.sleep(50L - frameTime);
                } catch (InterruptedException e) {}
            }
        }
        saveSettings();
        if (careerMode) {
            saveCareer();
        }
        SharapovaTennisdbi.exit();
    }

    /**
     * Draws the full scoreboard: frame, names, games per set and the point score. The frame comes
     * from the display image when it is taller than 34 px, otherwise it is drawn from rectangles.
     */
    private void drawScoreboard(boolean full, Graphics g) {
        if (null != Match.displayImage && Match.displayImage.getHeight() > 34) {
            int boardX = (WIDTH >> 1) - 88;
            g.setClip(boardX, 0, 176, 34);
            g.drawImage(Match.displayImage, boardX, 0, 20);
            g.setColor(661804);
            g.fillRect(43, 3, 104, 28);
        } else {
            g.setClip(0, 0, WIDTH, HEIGHT);
            g.setColor(661804);
            int boardX = (WIDTH >> 1) - 60;
            g.fillRect(boardX, 0, 120, 34);
            g.setColor(0);
            g.drawRect(boardX, 0, 26, 16);
            g.drawRect(boardX + 2, 2, 22, 12);
            g.setColor(13463306);
            g.drawRect(boardX + 1, 1, 24, 14);
            g.fillRect(boardX + 9, 3, 1, 11);
            g.fillRect(boardX + 17, 3, 1, 11);
            g.setColor(0);
            g.drawRect(boardX, 17, 26, 16);
            g.drawRect(boardX + 2, 19, 22, 12);
            g.setColor(13463306);
            g.drawRect(boardX + 1, 18, 24, 14);
            g.fillRect(boardX + 9, 20, 1, 11);
            g.fillRect(boardX + 17, 20, 1, 11);
            g.setColor(0);
            g.drawRect(boardX + 26, 0, 79, 33);
            g.drawRect(boardX + 28, 2, 75, 29);
            g.setColor(13463306);
            g.drawRect(boardX + 27, 1, 77, 31);
            g.setColor(0);
            g.drawRect(boardX + 105, 0, 16, 16);
            g.drawRect(boardX + 107, 2, 12, 12);
            g.setColor(13463306);
            g.drawRect(boardX + 106, 1, 14, 14);
            g.setColor(0);
            g.drawRect(boardX + 105, 17, 16, 16);
            g.drawRect(boardX + 107, 19, 12, 12);
            g.setColor(13463306);
            g.drawRect(boardX + 106, 18, 14, 14);
        }
        // Doubles shows four names from the scoreboard name texts, 126 plus the index.
        if (match.doubles) {
            drawText(110, 1, 0, 42, 1, 20, g);
            drawText(126 + opponent, 1, 0, 42, 19, 20, g);
            drawText(141, 1, 0, 95, 1, 17, g);
            drawText(141, 1, 0, 95, 19, 17, g);
            drawText(126 + partner, 1, 0, 148, 1, 24, g);
            drawText(126 + secondOpponent, 1, 0, 148, 19, 24, g);
        } else {
            if (careerMode) {
                int length = 0;
                // Centres the typed name in a career; the count stops after the first zero byte
                // and includes it, so ABC counts 4 and starts at 53 - 12 + 42 = 83.
                while (length < playerName.length && playerName[length++] != 0) {}
                int nameX = 53 - (length * 6 >> 1);
                nameX += 42;
                drawBitmapName(playerName, 1, 0, nameX, 1, g);
            } else {
                drawText(110, 1, 0, 80, 1, 20, g);
            }
            drawText(126 + opponent, 1, 0, 95, 19, 17, g);
        }
        // One column per set played, 10 px apart; digit d is the 6 px cell at x 44 + 6d of the
        // display image.
        for (int set = 0; set <= currentSet; set++) {
            int playerGames = setScores[set] >> 8 & 0xff;
            int opponentGames = setScores[set] & 0xff;
            int digitX = (WIDTH >> 1) - 88 + (6 + set * 10);
            g.setClip(digitX, 4, 6, 9);
            g.drawImage(Match.displayImage, digitX - (44 + playerGames * 6), 0, 20);
            g.setClip(digitX, 21, 6, 9);
            g.drawImage(Match.displayImage, digitX - (44 + opponentGames * 6), 17, 20);
        }
        int playerPoints = gameScore >> 8 & 0xff;
        int opponentPoints = gameScore & 0xff;
        // A game score of 5 means the game was just won, so it shows as 0-0.
        if (playerPoints == 5 || opponentPoints == 5) {
            playerPoints = 0;
            opponentPoints = 0;
        }
        if (tiebreak) {
            playerPoints = tiebreakScore >> 8 & 0xff;
            opponentPoints = tiebreakScore & 0xff;
        }
        drawGameScore(playerPoints, 4, g);
        drawGameScore(opponentPoints, 21, g);
    }

    /**
     * Draws one side's point score as two digits at x 159 and 165: 0 shows 00, 1 shows 15, 2 shows
     * 30, 3 shows 40 and 4 the advantage cell; in a tiebreak the number itself.
     */
    private void drawGameScore(int points, int y, Graphics g) {
        int tens;
        int units;
        if (!tiebreak) {
            tens = points == 0 ? 0 : points == 1 ? 1 : points == 2 ? 3 : points == 3 ? 4 : 0;
            units = points == 1 ? 5 : 0;
        } else {
            tens = points / 10;
            units = points % 10;
        }
        if (!tiebreak && points == 4) {
            g.setClip(159, y, 6, 9);
            g.drawImage(Match.displayImage, 55, y - 4, 20);
            return;
        }
        g.setClip(159, y, 6, 9);
        g.drawImage(Match.displayImage, 159 - (44 + tens * 6), y - 4, 20);
        g.setClip(165, y, 6, 9);
        g.drawImage(Match.displayImage, 165 - (44 + units * 6), y - 4, 20);
    }

    /**
     * Draws a 16 px high box centred on the screen from row 34 of the display image, the wide one
     * from x 0 and the narrow one from x 115, and returns its top so text can be placed inside.
     */
    private int drawMessageBox(boolean wide, int width, Graphics g) {
        int boxX = (WIDTH >> 1) - (width >> 1);
        int boxY = (HEIGHT >> 1) - 8;
        g.setClip(boxX, boxY, width, 16);
        if (wide) {
            g.drawImage(Match.displayImage, boxX - 0, boxY - 34, 20);
        } else {
            g.drawImage(Match.displayImage, boxX - 115, boxY - 34, 20);
        }
        return boxY;
    }

    /**
     * Clears the screen, then draws either the menus or the match with the overlays of the current
     * state.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, WIDTH, HEIGHT);
        g.setColor(16777215);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        if (gameState == 1) {
            drawScreen(g);
            // The cheat notice shows for 2 s after the sequence completes, with the on or off
            // text.
            if (currentScreen == 14 && showCheatNotice && System.currentTimeMillis() - stateTimer < 2000L) {
                int boxY = drawMessageBox(true, 115, g);
                int boxX = (WIDTH >> 1) - 57;
                drawText(144, 1, 0, boxX + 6, boxY + 2, 20, g);
                drawText(cheatEnabled ? 71 : 72, 1, 0, boxX + 115 - 6, boxY + 2, 24, g);
                return;
            }
            showCheatNotice = false;
            return;
        }
        match.paint(WIDTH, HEIGHT, g);
        // During the pause after a point and before the first serve the full scoreboard shows.
        if (gameState == 4 || gameState == 6) {
            drawScoreboard(true, g);
            if (gameState == 6) {
                drawText(1, 1, 0, WIDTH >> 1, HEIGHT - 3, 33, g);
            }
            int playerPoints = gameScore >> 8 & 0xff;
            int opponentPoints = gameScore & 0xff;
            // A won game shows text 84, or 85 when that game started a tiebreak; 40-40 shows 86.
            if (gameWon) {
                int boxY = drawMessageBox(true, 115, g);
                if (!tiebreak) {
                    drawText(84, 1, 0, WIDTH >> 1, boxY + 2, 17, g);
                } else {
                    drawText(85, 1, 0, WIDTH >> 1, boxY + 2, 17, g);
                }
            } else if (playerPoints == 3 && opponentPoints == 3) {
                int boxY = drawMessageBox(true, 115, g);
                drawText(86, 1, 0, WIDTH >> 1, boxY + 2, 17, g);
            }
        }
        // During a rally only the point part of the board is drawn, plus a dot beside the server's
        // row.
        if (gameState == 2) {
            if (null != Match.displayImage && Match.displayImage.getHeight() > 34) {
                int boardX = (WIDTH >> 1) - 88;
                g.setClip(boardX + 152, 0, WIDTH - 152, 34);
                g.drawImage(Match.displayImage, boardX, 0, 20);
            } else {
                int boardX = (WIDTH >> 1) - 60;
                g.setClip(0, 0, WIDTH, HEIGHT);
                g.setColor(661804);
                g.fillRect(boardX + 104, 0, 17, 34);
                g.setColor(0);
                g.drawRect(boardX + 105, 0, 16, 16);
                g.drawRect(boardX + 107, 2, 12, 12);
                g.setColor(13463306);
                g.drawRect(boardX + 106, 1, 14, 14);
                g.setColor(0);
                g.drawRect(boardX + 105, 17, 16, 16);
                g.drawRect(boardX + 107, 19, 12, 12);
                g.setColor(13463306);
                g.drawRect(boardX + 106, 18, 14, 14);
            }
            if (!tiebreak) {
                int playerPoints = gameScore >> 8 & 0xff;
                int opponentPoints = gameScore & 0xff;
                drawGameScore(playerPoints, 4, g);
                drawGameScore(opponentPoints, 21, g);
            } else {
                int playerPoints = tiebreakScore >> 8 & 0xff;
                int opponentPoints = tiebreakScore & 0xff;
                drawGameScore(playerPoints, 4, g);
                drawGameScore(opponentPoints, 21, g);
            }
            g.setColor(16711680);
            g.setClip(0, 0, WIDTH, HEIGHT);
            if (server == 0) {
                g.fillRect(147, 8, 3, 3);
            } else {
                g.fillRect(147, 24, 3, 3);
            }
        }
        if (gameState == 3) {
            int boxY;
            // Results 3 and 4 use the wide box, the others the narrow one.
            if (pointResult != 4 && pointResult != 3) {
                boxY = drawMessageBox(false, 49, g);
            } else {
                boxY = drawMessageBox(true, 115, g);
            }
            switch (pointResult) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    drawText(79 + pointResult, 1, 0, WIDTH >> 1, boxY + 2, 17, g);
                    break;
                default:
                    break;
            }
        }
        // Once the match is over the final board, the win or loss text and text 1 are drawn over
        // everything.
        if (matchOver) {
            drawScoreboard(false, g);
            int boxY = drawMessageBox(true, 115, g);
            if (pointResult == 5) {
                drawText(87, 1, 0, WIDTH >> 1, boxY + 2, 17, g);
            } else {
                drawText(88, 1, 0, WIDTH >> 1, boxY + 2, 17, g);
            }
            drawText(1, 1, 0, WIDTH >> 1, HEIGHT - 3, 33, g);
        }
    }
}
