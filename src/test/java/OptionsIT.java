/*
 * Toggles the options on screen 12, checks them in a quick match, then exits and relaunches to see
 * them restored from the store. Settings keeps music in bit 0 and sound fx in bit 1, so after both
 * toggles it reads settings ^ 3. The control scheme goes from 55 to 56.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

// Job 11: options toggle music, sound fx and the controls; the keypad scheme moves with 6 and serves with 5;
// the set store brings them back at the next start.
public class OptionsIT {
    @Test
    public void optionsToggleChangeTheKeysAndAreKeptForTheNextStart() throws Exception {
        Phone.toMainMenu(0);
        Phone.openMenuItem(3, 12);
        int settings = Phone.getInt("settings");
        Phone.press(Phone.FIRE);
        assertEquals("music", settings ^ 1, Phone.getInt("settings"));
        Phone.pressKeys(Phone.DOWN, Phone.RIGHT);
        assertEquals("sound fx", settings ^ 3, Phone.getInt("settings"));
        assertEquals(55, Phone.getInt("controlScheme"));
        Phone.pressKeys(Phone.DOWN, Phone.FIRE);
        assertEquals("keypad", 56, Phone.getInt("controlScheme"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);

        Phone.pressKeys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Object player = ((Object[]) Phone.get(Phone.get("match"), "players"))[0];
        Phone.waitFor("the serve", 3000, () -> Phone.getInt("gameState") == 2 && Phone.getInt(player, "state") == 5);
        Object position = Phone.get(player, "position");
        int x = Phone.getInt(position, "x");
        // The key is held for 400 ms, longer than the 110 ms that press holds, by calling
        // keyPressed and keyReleased directly; player state 5, waiting to serve, must not change
        // while the player moves.
        Phone.call("keyPressed", (int) '6');
        Thread.sleep(400);
        Phone.call("keyReleased", (int) '6');
        assertNotEquals("6 moves", x, Phone.getInt(position, "x"));
        assertEquals(5, Phone.getInt(player, "state"));
        Phone.press('5');
        assertEquals("5 serves", -5, Phone.getInt(player, "state"));

        Phone.quitMatch();
        Phone.openMenuItem(6, 15);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, () -> null == Phone.get("match"));
        Phone.relaunch();
        Phone.toMainMenuFromTitle(0);
        assertEquals(settings ^ 3, Phone.getInt("settings"));
        assertEquals(56, Phone.getInt("controlScheme"));
        // Both halves hold 0x35, the code of '5', and shotKey reads the low half, so the shot key
        // is 5.
        assertEquals(0x350035, Phone.getInt("primaryKeys"));
    }
}
