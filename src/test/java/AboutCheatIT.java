/*
 * Drives the about page through Phone. It checks the version line and switches the cheat with
 * Phone.cheatKeys. It then uses the cheat in a quick match, which four FIRE presses start from the
 * main menu, and checks that a gap of over a second makes the key sequence start again. Both tests
 * start and end on the main menu, screen 8. The second test reads the cheat flag first instead of
 * assuming a value, so it holds whichever test runs first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 14: the about page with the jar's version, and the cheat keys that win and lose games in a match.
public class AboutCheatIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(0);
    }

    @Test
    public void aboutShowsTheVersionAndTheCheatWinsAndLosesGames() throws Exception {
        Phone.openMenuItem(5, 14);
        assertTrue(new String(((char[][]) Phone.get("infoTexts"))[6]).startsWith("Maria Sharapova Tennis  1.0.0  "));
        Phone.cheatKeys();
        assertTrue((Boolean) Phone.get("cheatEnabled"));
        assertTrue("the cheats box", (Boolean) Phone.get("showCheatNotice"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);

        Phone.pressKeys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the match", 3000, () -> Phone.getInt("gameState") == 2);
        Phone.press('*');
        // setScores[0] keeps the player's games in the high byte and the opponent's in the low
        // byte: one game won with * gives 0x100, and the lost game after it gives 0x101.
        Phone.waitFor("a game won", 3000, () -> ((int[]) Phone.get("setScores"))[0] == 0x100);
        Phone.waitFor("the next game", 8000, () -> Phone.getInt("gameState") == 2);
        Phone.press('#');
        Phone.waitFor("a game lost", 3000, () -> ((int[]) Phone.get("setScores"))[0] == 0x101);
        Phone.quitMatch();

        Phone.openMenuItem(5, 14);
        Phone.cheatKeys();
        assertFalse("the same keys switch it off", (Boolean) Phone.get("cheatEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);
    }

    @Test
    public void theCheatKeysMustFollowWithinASecond() throws Exception {
        Phone.openMenuItem(5, 14);
        boolean enabled = (Boolean) Phone.get("cheatEnabled");
        Phone.pressKeys('*', '#', '6', '2');
        Thread.sleep(1100);
        Phone.pressKeys('7', '4', '2', '#');
        assertEquals(enabled, Phone.get("cheatEnabled"));
        assertEquals("the sequence starts over", 0, Phone.getInt("cheatStep"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);
    }
}
