import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the built game jar in MicroEmulator's Headless mode, as a phone would, and presses its keys.
// The game's classes come from MicroEmulator's class loader, so they are reached by reflection.
public final class Phone {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;

    public static Object canvas;

    private Phone() {
    }

    // launches the MIDlet on a phone whose record stores are empty
    public static void launch() throws Exception {
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        relaunch();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int index = 0; null != children && index < children.length; index++) {
            deleteAll(children[index]);
        }
        file.delete();
    }

    // launches the MIDlet again, keeping what the last run saved, and waits for its GameCanvas
    public static void relaunch() throws Exception {
        Headless.main(new String[] {"--rms", "file", System.getProperty("midlet.jar")});
        canvas = null;
        waitFor("the game canvas", 10000, () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            canvas = null == midlet ? null : Display.getDisplay(midlet).getCurrent();
            return null != canvas && canvas.getClass().getName().equals("GameCanvas");
        });
    }

    // launches the game, presses a key on the title, picks the language and opens the main menu
    public static void toMainMenu(int language) throws Exception {
        launch();
        toMainMenuFromTitle(language);
    }

    public static void toMainMenuFromTitle(int language) throws Exception {
        waitForScreen(-1, 12000);
        waitFor("the title's resources", 10000, () -> !(Boolean) get("loadingResources"));
        press(FIRE);
        waitForScreen(2, 3000);
        for (int step = 0; step < language; step++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(8, 3000);
    }

    public static void press(int keyCode) throws Exception {
        call("keyPressed", new Integer(keyCode));
        Thread.sleep(110);
        call("keyReleased", new Integer(keyCode));
        Thread.sleep(60);
    }

    public static void pressKeys(int... keyCodes) throws Exception {
        for (int index = 0; index < keyCodes.length; index++) {
            press(keyCodes[index]);
        }
    }

    // from the main menu, opens the menu item that is the given number of steps right of the first
    public static void openMenuItem(int steps, int screen) throws Exception {
        for (int step = 0; step < steps; step++) {
            press(RIGHT);
        }
        press(FIRE);
        waitForScreen(screen, 2000);
    }

    // launches the game in English and switches the cheats on from the about page: * wins a game, # loses one
    public static void toMainMenuWithCheats() throws Exception {
        toMainMenu(0);
        openMenuItem(5, 14);
        cheatKeys();
        press(SOFT_RIGHT);
        waitForScreen(8, 2000);
    }

    // in a match: pause, QUIT, yes; the main menu opens
    public static void quitMatch() throws Exception {
        press(SOFT_LEFT);
        waitForScreen(16, 2000);
        pressKeys(LEFT, FIRE, FIRE);
        waitForScreen(8, 2000);
    }

    // on the about page, the keys that switch the cheats on or off
    public static void cheatKeys() throws Exception {
        pressKeys('*', '#', '6', '2', '7', '4', '2', '#');
    }

    // types a name with the multi-tap keys 2 to 9
    public static void typeName(String name) throws Exception {
        String[] keys = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        int lastKey = -1;
        for (char letter : name.toCharArray()) {
            for (int key = 0; key < keys.length; key++) {
                int taps = keys[key].indexOf(letter) + 1;
                if (taps > 0) {
                    if (key == lastKey) {
                        Thread.sleep(1100);
                    }
                    for (int tap = 0; tap < taps; tap++) {
                        press('2' + key);
                    }
                    lastKey = key;
                }
            }
        }
    }

    // from the main menu: CAREER, NEW CAREER, the name, ok; the career hub opens
    public static void newCareer(String name) throws Exception {
        openMenuItem(1, 11);
        press(FIRE);
        waitForScreen(36, 2000);
        typeName(name);
        press(SOFT_LEFT);
    }

    // from the career hub or a tournament screen: opens the next career match, which waits for its first serve
    public static void startCareerMatch() throws Exception {
        if (screen() == 39) {
            press(FIRE);
        }
        press(FIRE);
        waitFor("the match", 3000, () -> getInt("gameState") == 6);
    }

    // from the career hub or a tournament screen: plays the next career match, with the cheat keys winning or
    // losing every game, through to the match result and on to the screen after it
    public static void playCareerMatch(boolean win) throws Exception {
        startCareerMatch();
        press(FIRE);
        while (getInt("gameState") != 5) {
            waitFor("the next game", 8000, () -> getInt("gameState") == 2 || getInt("gameState") == 5);
            if (getInt("gameState") == 2) {
                press(win ? '*' : '#');
                waitFor("the game's end", 3000, () -> getInt("gameState") != 2);
            }
        }
        press(FIRE);
        waitForScreen(91, 2000);
        press(FIRE);
        waitForScreen(103, 2000);
    }

    // a number the career store holds in the first slot
    public static int readIntOfCareer(int offset) throws Exception {
        return java.nio.ByteBuffer.wrap(record("career")).getInt(offset);
    }

    // the shot key of the chosen control scheme
    public static int shotKey() throws Exception {
        return getInt("primaryKeys") & 0xffff;
    }

    // serves as a player does: the shot key, then again once the power meter is about half full
    public static void serve() throws Exception {
        Object match = get("match");
        press(shotKey());
        waitFor("the power meter", 3000, () -> {
            int power = getInt(match, "powerLevel");
            return power > 90000 && power < 140000;
        });
        press(shotKey());
    }

    // plays as a player who stays put, serves and swings at every ball, until the condition holds
    public static void playUntil(String what, long millis, Condition condition) throws Exception {
        playUntil(what, millis, true, condition);
    }

    public static void playUntil(String what, long millis, boolean swing, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing until " + what);
            }
            boolean playing = getInt("gameState") == 2;
            if (playing && getInt(((Object[]) get(get("match"), "players"))[0], "state") == 5) {
                serve();
            } else if (playing && swing) {
                press(shotKey());
            } else {
                Thread.sleep(50);
            }
        }
    }

    public static int screen() throws Exception {
        return getInt("currentScreen");
    }

    public static void waitForScreen(int screen, long millis) throws Exception {
        waitFor("screen " + screen, millis, () -> screen() == screen);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static Object get(String name) throws Exception {
        return get(canvas, name);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(String name, Object value) throws Exception {
        set(canvas, name, value);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    public static int getInt(String name) throws Exception {
        return getInt(canvas, name);
    }

    // a class of the game, as MicroEmulator loaded it
    public static Class<?> gameClass(String name) throws Exception {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    public static Object call(String name, Object... args) throws Exception {
        return call(canvas, name, args);
    }

    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; null != type; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; null != type; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    // the bytes of a resource of the game, as the jar holds it
    public static byte[] resource(String name) throws Exception {
        InputStream in = Phone.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    // the bytes of a record store's first record, or null when there is none
    public static byte[] record(String store) throws Exception {
        String[] names = RecordStore.listRecordStores();
        if (null == names || !java.util.Arrays.asList(names).contains(store)) {
            return null;
        }
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(1);
        } finally {
            records.closeRecordStore();
        }
    }
}
