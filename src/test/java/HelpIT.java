/*
 * Opens help from the main menu, then how to play, screen 53, and the controls page, screen 54,
 * checking the page index, wrapping and scroll fields the canvas keeps. RIGHT runs through pages 1
 * to 4 and wraps to 0, and LEFT from 0 wraps back to 4. A second line break above zero shows that
 * a page was split into lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 13: help: how to play turns through its five pages and scrolls; the controls page shows.
public class HelpIT {
    @Test
    public void howToPlayPagesTurnAndScrollAndControlsShow() throws Exception {
        Phone.toMainMenu(0);
        Phone.openMenuItem(4, 13);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(53, 2000);
        int[] pages = {1, 2, 3, 4, 0};
        for (int page : pages) {
            Phone.press(Phone.RIGHT);
            assertEquals(page, Phone.getInt("infoPage"));
            assertTrue("page " + page + " is wrapped", ((short[][]) Phone.get("lineBreaks"))[page][1] > 0);
        }
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.getInt("infoPage"));
        // Thirty DOWN presses try to scroll past the end, and scrollLine must stop at
        // maxScrollLine.
        for (int line = 0; line < 30; line++) {
            Phone.press(Phone.DOWN);
        }
        int bottom = Phone.getInt("scrollLine");
        assertTrue("scrolled down", bottom > 0);
        assertEquals("stops at the page's end", Phone.getInt("maxScrollLine"), bottom);
        Phone.press(Phone.UP);
        assertEquals(bottom - 1, Phone.getInt("scrollLine"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(13, 2000);
        Phone.pressKeys(Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(54, 2000);
        assertTrue(((short[][]) Phone.get("lineBreaks"))[5][1] > 0);
        assertTrue(new String(((char[][]) Phone.get("infoTexts"))[5]).startsWith("JOYSTICK"));
    }
}
