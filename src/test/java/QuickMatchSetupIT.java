/*
 * Drives the quick match setup from the main menu with the keypad and checks the changed values
 * through reflection, then exits the game, relaunches it and checks that the setup opens with the
 * same values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 2: the quick match setup changes mode, difficulty, length and court, and the next start brings them back.
public class QuickMatchSetupIT {
    @Test
    public void setupValuesChangeAndAreKeptForTheNextStart() throws Exception {
        Phone.toMainMenu(0);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9, 2000);
        assertFalse((Boolean) Phone.get(Phone.get("match"), "doubles"));
        // From the singles start these eight keys must leave doubles on, difficulty 3, length 3
        // and court 34, the values assertSetup expects.
        Phone.pressKeys(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        assertSetup();

        Phone.pressKeys(Phone.SOFT_RIGHT, Phone.LEFT);
        Phone.waitForScreen(8, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15, 2000);
        Phone.press(Phone.FIRE);
        // The relaunch shows the values were kept only if the first run has really ended, with no
        // match left in memory.
        Phone.waitFor("the MIDlet to end", 5000, () -> !((Boolean) Phone.get("running")) && null == Phone.get("match"));

        Phone.relaunch();
        Phone.toMainMenuFromTitle(0);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9, 2000);
        assertSetup();
    }

    private static void assertSetup() throws Exception {
        assertTrue((Boolean) Phone.get(Phone.get("match"), "doubles"));
        assertEquals(3, Phone.getInt("difficulty"));
        assertEquals(3, Phone.getInt("matchLength"));
        assertEquals(34, Phone.getInt("court"));
    }
}
