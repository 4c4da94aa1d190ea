/*
 * Plays a whole career with the cheats on. The first match is won, and each of the four losses
 * after it ends a tournament: the first tournament in its second round, the other three in their
 * first. The expected 26000 equals the first tournament's 20000 prize plus its 6000 bonus, as in
 * CareerTournamentIT, so the first-round losses add nothing to the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 9: the four tournaments played out end the career, and its score enters the hall of fame.
public class CareerOverIT {
    @Test
    public void fourTournamentsEndTheCareerInTheHallOfFame() throws Exception {
        Phone.toMainMenuWithCheats();
        Phone.newCareer("IDA");
        Phone.waitForScreen(39, 2000);
        Phone.playCareerMatch(true);
        boolean[] wins = {false, false, false, false};
        for (boolean win : wins) {
            Phone.press(Phone.FIRE);
            Phone.playCareerMatch(win);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(39, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(108, 2000);
        int score = Phone.getInt("careerScore");
        assertEquals(26000, score);
        assertTrue("new high score", (Boolean) Phone.get("newHighScore"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 2000);

        byte[] hallOfFame = Phone.record("hof");
        assertEquals("IDA", new String(hallOfFame, 0, 3, "ISO-8859-1"));
        Phone.openMenuItem(2, 10);
        assertEquals(score, ((int[]) Phone.get("hallOfFameScores"))[0]);
    }
}
