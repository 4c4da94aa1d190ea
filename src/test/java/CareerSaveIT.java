/*
 * Plays part of a career match, leaves the game through the exit item and relaunches with the
 * record stores kept, then checks the continued match. After that it fills all five career slots
 * and starts a sixth career. ADA's games go won, lost, won, so setScores[0] is expected back as
 * 0x0201: two games for the player, one against.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 8: a career quit in the middle of a match continues with the same score; a sixth career overwrites one of five.
public class CareerSaveIT {
    @Test
    public void quitMidMatchThenContinueAndASixthCareerOverwrites() throws Exception {
        Phone.toMainMenuWithCheats();
        Phone.newCareer("ADA");
        Phone.waitForScreen(39, 2000);
        Phone.startCareerMatch();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first game", 3000, () -> Phone.getInt("gameState") == 2);
        for (char key : new char[] {'*', '#', '*'}) {
            Phone.press(key);
            Phone.waitFor("the next game", 8000, () -> Phone.getInt("gameState") == 2);
        }
        int server = Phone.getInt("server");
        Phone.quitMatch();

        // LEFT from the first main menu item reaches the exit item, and the two FIRE presses open
        // it and answer yes.
        Phone.pressKeys(Phone.LEFT, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", 5000, () -> null == Phone.get("match"));
        Phone.relaunch();
        Phone.toMainMenuFromTitle(0);
        Phone.openMenuItem(1, 11);
        Phone.pressKeys(Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(38, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(39, 2000);
        Phone.startCareerMatch();
        assertEquals(0x0201, ((int[]) Phone.get("setScores"))[0]);
        assertEquals(0, Phone.getInt("careerTournament"));
        assertEquals(0, Phone.getInt("careerRound"));
        assertEquals(server, Phone.getInt("server"));

        Phone.press(Phone.FIRE);
        Phone.quitMatch();
        String[] names = {"BEA", "CAT", "DOT", "EDDA"};
        for (String name : names) {
            Phone.newCareer(name);
            Phone.waitForScreen(39, 2000);
            Phone.pressKeys(Phone.SOFT_RIGHT, Phone.FIRE);
            Phone.waitForScreen(8, 2000);
        }
        Phone.newCareer("FAY");
        assertEquals(36, Phone.screen());
        assertEquals("the overwrite question", 69, Phone.getInt("leftSoftKey"));
        // With all slots full, the name screen 36 stays up and asks whether to overwrite. FIRE
        // leads to the list of five slots, and the second FIRE overwrites the highlighted one, the
        // fifth slot, EDDA's, at 4 × 116.
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(38, 2000);
        assertEquals(99, Phone.getInt("leftSoftKey"));
        assertEquals(5, Phone.getInt("menuItemCount"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(39, 2000);
        Phone.pressKeys(Phone.SOFT_RIGHT, Phone.FIRE);
        Phone.waitForScreen(8, 2000);
        String saved = new String(Phone.record("career"), "ISO-8859-1");
        assertEquals(-1, saved.indexOf("EDDA"));
        assertEquals(0, saved.indexOf("ADA"));
        assertEquals(4 * 116, saved.indexOf("FAY"));
    }
}
