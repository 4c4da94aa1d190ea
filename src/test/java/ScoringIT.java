/*
 * Starts one quick match and pauses it, then calls the game's scoring method through reflection to
 * play out points, games, sets, tie-breaks and each match length, reading the scores back from the
 * game's fields. Scores pack the player's count in the high byte and the opponent's in the low
 * byte, so 0x301 is forty to fifteen and 0x0705 a set won seven games to five. The last test
 * serves for real instead, and pauses the match again before it ends, so that the engine is still
 * for any test run after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The scoring rules the matches rest on, through GameCanvas.awardPoint as the game calls it at the end of a point,
// with the match paused so that the engine stays still; and the engine's serve faults, played out.
public class ScoringIT {
    private static final byte PLAYER = 0;
    private static final byte OPPONENT = 2;

    @BeforeClass
    public static void startAMatchAndPauseIt() throws Exception {
        Phone.toMainMenu(0);
        Phone.pressKeys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the match", 2000, () -> Phone.getInt("gameState") == 2);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(16, 2000);
    }

    private static void newMatch(int length) throws Exception {
        Phone.call("resetMatch");
        // The length is set after resetMatch; lengths 0 to 3 are three games, five games, one set
        // and three sets, as eachMatchLengthEndsWhereItShould shows.
        Phone.set("matchLength", (byte) length);
    }

    private static void point(byte side) throws Exception {
        // The set index is read from the game on each call, so points go to whichever set the
        // earlier points have moved it to.
        Phone.call("awardPoint", side, (byte) Phone.getInt("currentSet"));
    }

    private static void games(byte side, int count) throws Exception {
        // Four straight points win a game from love, so count games take four times count points.
        for (int point = 0; point < 4 * count; point++) {
            point(side);
        }
    }

    private static int set(int index) throws Exception {
        return ((int[]) Phone.get("setScores"))[index];
    }

    private static boolean over() throws Exception {
        return (Boolean) Phone.get("matchOver");
    }

    @Test
    public void pointsCountFifteenThirtyFortyAndGameThenTheServeChanges() throws Exception {
        newMatch(3);
        int[] scores = {0x100, 0x200, 0x300};
        for (int score : scores) {
            point(PLAYER);
            assertEquals(score, Phone.getInt("gameScore"));
        }
        point(OPPONENT);
        assertEquals(0x301, Phone.getInt("gameScore"));
        point(PLAYER);
        assertEquals(0, Phone.getInt("gameScore"));
        assertEquals(0x100, set(0));
        // The player takes the game to fifteen, and the serve passes to side 2.
        assertEquals(2, Phone.getInt("server"));
    }

    @Test
    public void deuceGivesAdvantageWhichIsLostBackToDeuceOrWonForTheGame() throws Exception {
        newMatch(3);
        for (int point = 0; point < 3; point++) {
            point(PLAYER);
            point(OPPONENT);
        }
        assertEquals(0x303, Phone.getInt("gameScore"));
        point(OPPONENT);
        assertEquals(0x304, Phone.getInt("gameScore"));
        point(PLAYER);
        assertEquals(0x303, Phone.getInt("gameScore"));
        point(PLAYER);
        assertEquals(0x403, Phone.getInt("gameScore"));
        point(PLAYER);
        assertEquals(0, Phone.getInt("gameScore"));
        assertEquals(0x100, set(0));
    }

    @Test
    public void aSetNeedsTwoGamesAheadAndSixAllIsATieBreakToSevenByTwo() throws Exception {
        newMatch(3);
        for (int game = 0; game < 5; game++) {
            games(PLAYER, 1);
            games(OPPONENT, 1);
        }
        games(PLAYER, 1);
        // At six games to five the set goes on, since it needs two games ahead; seven to five ends
        // it and moves currentSet to 1.
        assertEquals(0, Phone.getInt("currentSet"));
        games(PLAYER, 1);
        assertEquals(0x0705, set(0));
        assertEquals(1, Phone.getInt("currentSet"));
        assertFalse("one set of three", over());

        for (int game = 0; game < 6; game++) {
            games(PLAYER, 1);
            games(OPPONENT, 1);
        }
        assertTrue((Boolean) Phone.get("tiebreak"));
        for (int point = 0; point < 6; point++) {
            point(PLAYER);
            point(OPPONENT);
        }
        point(PLAYER);
        // The tie-break also needs two points ahead, so seven to six goes on. The next player
        // point wins the second set seven games to six, and with it the match, so pointResult is
        // 5, the code for a player win.
        assertEquals(0x0706, Phone.getInt("tiebreakScore"));
        assertFalse(over());
        point(PLAYER);
        assertEquals(0x0706, set(1));
        assertTrue(over());
        assertEquals(5, Phone.getInt("pointResult"));
    }

    @Test
    public void eachMatchLengthEndsWhereItShould() throws Exception {
        newMatch(0);
        games(PLAYER, 1);
        games(OPPONENT, 1);
        assertFalse("3 games: 1-1 goes on", over());
        games(OPPONENT, 1);
        assertTrue("3 games: 1-2", over());
        // pointResult is 6 when the opponent takes the match, against 5 when the player does.
        assertEquals(6, Phone.getInt("pointResult"));

        newMatch(1);
        games(PLAYER, 2);
        games(OPPONENT, 2);
        assertFalse("5 games: 2-2 goes on", over());
        games(PLAYER, 1);
        assertTrue("5 games: 3-2", over());
        assertEquals(5, Phone.getInt("pointResult"));

        newMatch(2);
        games(OPPONENT, 5);
        games(PLAYER, 5);
        games(OPPONENT, 1);
        assertFalse("1 set: 5-6 goes on", over());
        games(OPPONENT, 1);
        assertTrue("1 set: 5-7", over());

        newMatch(3);
        games(OPPONENT, 6);
        assertFalse("3 sets: one set is not the match", over());
        games(PLAYER, 6);
        assertFalse("3 sets: one set all", over());
        games(OPPONENT, 6);
        assertTrue("3 sets: two sets", over());
        assertEquals(6, Phone.getInt("pointResult"));
    }

    @Test
    public void aFirstServeFaultReplaysThePointAndASecondIsADoubleFault() throws Exception {
        Phone.call("resetMatch");
        Phone.call("prepareServe");
        Phone.press(Phone.FIRE);
        Class<?> match = Phone.gameClass("Match");
        for (int serve = 1; serve <= 2; serve++) {
            // Waits for the serving player's state to reach 5, the state this test waits on as the
            // serve, before the shot key is pressed twice.
            Phone.waitFor("the serve", 8000, () -> Phone.getInt(((Object[]) Phone.get(Phone.get("match"), "players"))[0], "state") == 5);
            Phone.pressKeys(Phone.shotKey(), Phone.shotKey());
            Phone.waitFor("the serve to land", 8000, () -> Phone.getInt("gameState") == 3);
            if (serve == 1) {
                // A first fault scores nothing: scoringSide 4 marks a replay, play returns to
                // gameState 2 with the game score still zero, and the next serve is the second.
                assertEquals("fault", 3, Phone.getInt("pointResult"));
                assertEquals("replay", 4, Phone.getInt("scoringSide"));
                Phone.waitFor("the point to be replayed", 3000, () -> Phone.getInt("gameState") == 2);
                assertEquals(0, Phone.getInt("gameScore"));
                assertEquals(2, Phone.getInt("serveNumber"));
            }
        }
        assertEquals("double fault", 4, Phone.getInt("pointResult"));
        assertEquals(OPPONENT, Phone.getInt("scoringSide"));
        // The double fault gives the opponent the point, so gameScore becomes 0x001, the serve
        // count goes back to 1 and the static doubleFaults counter shows one.
        Phone.waitFor("the point", 3000, () -> Phone.getInt("gameScore") == 1);
        assertEquals(1, Phone.getInt("serveNumber"));
        assertEquals(1, Phone.getInt(match, "doubleFaults"));
        // Pausing again leaves the match as the class setup left it.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(16, 2000);
    }
}
