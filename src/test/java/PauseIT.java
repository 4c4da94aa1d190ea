/*
 * Pauses a quick match during a rally and checks that the ball stands still. It then opens help,
 * statistics and options from the pause menu, hides and shows the app, resumes, and finally quits.
 * Pausing sets gameState to 1 and keeps the state to return to, 2, in resumeState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.junit.Test;

// Job 5: the pause menu in a match (resume, help, statistics, options, quit) and hiding and showing the app.
public class PauseIT {
    @Test
    public void pauseOpensItsScreensResumesAndQuits() throws Exception {
        Phone.toMainMenu(0);
        Phone.pressKeys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.playUntil("a rally", 20000, () -> Phone.getInt("gameState") == 2
                && Phone.getInt(((Object[]) Phone.get(Phone.get("match"), "players"))[0], "state") == 3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(16, 2000);
        assertEquals(1, Phone.getInt("gameState"));
        assertEquals(2, Phone.getInt("resumeState"));
        Object ball = Phone.get(Phone.get("match"), "ballPos");
        int ballZ = Phone.getInt(ball, "z");
        Thread.sleep(500);
        assertEquals("the ball waits", ballZ, Phone.getInt(ball, "z"));

        int[] screens = {13, 91, 12};
        for (int item = 0; item < screens.length; item++) {
            // The pause menu opens with resume highlighted each time, so item + 1 RIGHT presses
            // reach help, statistics and options: 1, 2 and 3 presses.
            for (int step = 0; step <= item; step++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(screens[item], 2000);
            Phone.press(Phone.SOFT_RIGHT);
            Phone.waitForScreen(16, 2000);
        }

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Making another displayable current hides the canvas; the paused flag rises and falls
        // with it, and the pause screen stays up afterwards.
        display.setCurrent(new Form("another application"));
        Phone.waitFor("the game to hide", 2000, () -> (Boolean) Phone.get("paused"));
        display.setCurrent((Displayable) Phone.canvas);
        Phone.waitFor("the game to show", 2000, () -> !(Boolean) Phone.get("paused"));
        Phone.waitForScreen(16, 2000);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the match to go on", 2000, () -> Phone.getInt("gameState") == 2);
        Phone.waitFor("the ball to move", 3000, () -> Phone.getInt(ball, "z") != ballZ);

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(16, 2000);
        // LEFT from resume wraps to QUIT; screen 18 asks for confirmation, and FIRE answers yes.
        Phone.pressKeys(Phone.LEFT, Phone.FIRE);
        Phone.waitForScreen(18, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 2000);
        assertTrue(!(Boolean) Phone.get("inGameMenu"));
    }
}
