/*
 * Checks the exit question both ways and the save when the phone closes the game. Answering no
 * returns to the main menu; answering yes ends the MIDlet, which the test sees when the MIDlet
 * class's static instance field becomes null. The second test calls destroyApp as the phone would,
 * then waits for the career store's int at offset 16 to change from 0 to 47.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 15: exit asks first; yes saves the settings and ends the MIDlet; a career under way is saved when the phone
// closes the game.
public class ExitIT {
    @Test
    public void exitAsksThenSavesTheSettingsAndEnds() throws Exception {
        Phone.toMainMenu(0);
        Phone.openMenuItem(6, 15);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);
        Phone.openMenuItem(3, 12);
        Phone.press(Phone.FIRE);
        int settings = Phone.getInt("settings");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);
        Phone.openMenuItem(6, 15);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, () -> null == Phone.get(Phone.gameClass("SharapovaTennisdbi"), "instance"));
        // Music was toggled first, so the stored byte has a change to show.
        assertEquals(settings, Phone.record("set")[0]);
    }

    @Test
    public void aCareerUnderWayIsSavedWhenThePhoneClosesTheGame() throws Exception {
        Phone.toMainMenu(0);
        Phone.newCareer("NOA");
        Phone.waitForScreen(39, 2000);
        assertEquals(0, Phone.readIntOfCareer(16));
        Phone.startCareerMatch();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        Phone.waitFor("the career to be saved", 5000, () -> Phone.readIntOfCareer(16) == 47);
        assertFalse((Boolean) Phone.get("running"));
    }
}
