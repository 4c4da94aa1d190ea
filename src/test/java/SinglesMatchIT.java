/*
 * Starts a quick singles match and lets the game play it to its end, sampling the opponent's x
 * position and the scores. It then checks the result, the serve counts shown with the statistics,
 * and that a rematch starts from no games.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// Job 3: a quick singles match is served, rallied and scored by the engine to its end, then statistics and a rematch.
public class SinglesMatchIT {
    @Test
    public void matchIsPlayedToTheEndThenStatisticsAndRematch() throws Exception {
        Phone.toMainMenu(0);
        Phone.pressKeys(Phone.FIRE, Phone.FIRE);
        assertEquals(63, Phone.getInt("leftSoftKey"));
        Phone.pressKeys(Phone.FIRE, Phone.FIRE);
        final Object opponent = ((Object[]) Phone.get(Phone.get("match"), "players"))[2];
        final Object position = Phone.get(opponent, "position");
        final Set<String> seen = new HashSet<String>();
        Phone.playUntil("the match is over", 480000, () -> {
            seen.add("x" + Phone.getInt(position, "x"));
            // The scores are written in decimal, so score1/0 and score256/0 stand for the match's
            // first point to either side, before any game has been won.
            seen.add("score" + Phone.getInt("gameScore") + "/" + ((int[]) Phone.get("setScores"))[0]);
            return Phone.getInt("gameState") == 5;
        });
        int result = Phone.getInt("pointResult");
        assertTrue("you win or you lose", result == 5 || result == 6);
        int[] sets = (int[]) Phone.get("setScores");
        // The winner's byte of the first set must be 2, where the three-game length that ScoringIT
        // checks with newMatch(0) ends.
        assertEquals(2, Math.max(sets[0] >> 8, sets[0] & 0xff));
        // The set holds positions and scores together, so the count of more than eight covers both
        // kinds of entry.
        assertTrue("the opponent moved", seen.size() > 8);
        assertTrue("points were scored in games", seen.contains("score1/0") || seen.contains("score256/0"));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(91, 2000);
        Class<?> match = Phone.gameClass("Match");
        assertTrue("serves counted", Phone.getInt(match, "firstServesIn") + Phone.getInt(match, "secondServesIn")
                + Phone.getInt(match, "doubleFaults") > 0);
        assertEquals(75, Phone.getInt("leftSoftKey"));

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(9, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the rematch", 2000, () -> Phone.getInt("gameState") == 6);
        assertEquals(0, ((int[]) Phone.get("setScores"))[0]);
    }
}
