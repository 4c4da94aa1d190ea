/*
 * Follows one career through its hub, screen 39, and the tournament screen 43: a first match won
 * with the cheat, a second lost, the tournament result, and the hub's views. Difficulty rises from
 * 1 to 2 after the won match, and the lost round-1 match pays 20000 plus 6 points × 1000.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 7: a career tournament round by round: a win moves on with points, bonus and prize, a loss ends the tournament.
public class CareerTournamentIT {
    @Test
    public void aWinAdvancesTheRoundAndALossEndsTheTournament() throws Exception {
        Phone.toMainMenuWithCheats();
        Phone.newCareer("EVA");
        Phone.waitForScreen(39, 2000);
        assertEquals(1, Phone.getInt("difficulty"));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(43, 2000);
        Phone.playCareerMatch(true);
        assertEquals("one set", 2, Phone.getInt("matchLength"));
        assertEquals(0x600, ((int[]) Phone.get("setScores"))[0]);
        assertEquals(1, Phone.getInt("careerRound"));
        assertEquals(6, ((int[]) Phone.get("tournamentPoints"))[0]);
        assertEquals(2, Phone.getInt("difficulty"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(43, 2000);

        Phone.playCareerMatch(false);
        assertEquals(1, Phone.getInt("careerTournament"));
        assertEquals(20000 + 6000, ((int[]) Phone.get("tournamentScores"))[0]);
        assertEquals(26000, Phone.getInt("careerScore"));
        assertEquals(48 + 1, Phone.getInt("tournamentResults") & 0xff);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(44, 2000);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(39, 2000);
        // RIGHT steps the view through 41, 42 and then 40; the score read from slot 0 afterwards
        // shows the result was saved.
        int[] views = {41, 42, 40};
        for (int view : views) {
            Phone.press(Phone.RIGHT);
            assertEquals(view, Phone.getInt("careerView"));
        }
        assertEquals(26000, Phone.readIntOfCareer(8));
    }
}
