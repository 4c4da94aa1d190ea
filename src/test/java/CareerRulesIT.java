/*
 * Sets the canvas fields a career reads, calls the game's own save, load, hall-of-fame and result
 * methods by reflection, and checks the fields and record stores they change. The class launches
 * only once, so all tests share one canvas and one set of record stores. Before each
 * recordCareerResult call, pointResult is set to 5 for a won match and 6 for a lost one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// The career rules the jobs rest on, through GameCanvas's own methods as the game calls them.
public class CareerRulesIT {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(0);
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Phone.get(name);
    }

    @Test
    public void aCareerSlotIsSavedInItsOwn116BytesAndLoadedBack() throws Exception {
        Phone.set("playerName", "LIA\0\0\0\0\0".getBytes("ISO-8859-1"));
        Phone.set("careerSlot", 2);
        Phone.set("careerScore", 123456);
        Phone.set("careerTournament", (byte) 2);
        Phone.set("careerRound", (byte) 3);
        Phone.set("gameScore", 0x0302);
        ints("setScores")[0] = 0x0504;
        ints("tournamentPoints")[1] = 17;
        Phone.call("saveCareer");
        byte[] saved = Phone.record("career");
        // The store holds five slots of 116 bytes, 580 in all, and slot 2 begins at 2 × 116 = 232;
        // the zero bytes at 0 and 348 show that no name was written to slots 0 and 3.
        assertEquals(580, saved.length);
        assertEquals("LIA", new String(saved, 232, 3, "ISO-8859-1"));
        assertEquals(0, saved[0]);
        assertEquals(0, saved[348]);
        // Offsets from here on are within slot 2: the score is at 8, tournamentPoints[1] at 32,
        // the tournament and round bytes at 53 and 54, gameScore at 59 and setScores[0] at 64.
        java.nio.ByteBuffer slot = java.nio.ByteBuffer.wrap(saved, 232, 116).slice();
        assertEquals(123456, slot.getInt(8));
        assertEquals(17, slot.getInt(32));
        assertEquals(2, slot.get(53));
        assertEquals(3, slot.get(54));
        assertEquals(0x0302, slot.getInt(59));
        assertEquals(0x0504, slot.getInt(64));

        byte[] careerData = (byte[]) Phone.get("careerData");
        // Zeroing the buffer first means the equality below can only hold if loadCareer filled it
        // again from the store.
        Arrays.fill(careerData, (byte) 0);
        assertTrue((Boolean) Phone.call("loadCareer"));
        assertArrayEquals(saved, careerData);
    }

    @Test
    public void theHallOfFameKeepsTheFiveBestInOrder() throws Exception {
        int[] scores = {5000, 9000, 1000, 7000, 3000, 8000};
        for (int index = 0; index < scores.length; index++) {
            // Six entries go into five places: 1000, the lowest, is pushed out when 8000 arrives,
            // and every entry up to then counts as a new high score.
            Phone.call("addHallOfFame", new byte[] {(byte) ('A' + index), 0, 0, 0, 0, 0, 0, 0}, scores[index]);
            assertTrue((Boolean) Phone.get("newHighScore"));
        }
        assertArrayEquals(new int[] {9000, 8000, 7000, 5000, 3000}, ints("hallOfFameScores"));
        assertEquals('B', ((byte[][]) Phone.get("hallOfFameNames"))[0][0]);
        assertEquals('F', ((byte[][]) Phone.get("hallOfFameNames"))[1][0]);
        Phone.call("addHallOfFame", new byte[] {'Z', 0, 0, 0, 0, 0, 0, 0}, 2000);
        assertFalse("too low for the five", (Boolean) Phone.get("newHighScore"));

        Arrays.fill(ints("hallOfFameScores"), 0);
        // Clearing the array and loading it back shows that addHallOfFame also wrote the list to
        // its store.
        Phone.call("loadHallOfFame");
        assertArrayEquals(new int[] {9000, 8000, 7000, 5000, 3000}, ints("hallOfFameScores"));
    }

    @Test
    public void aWonFinalGivesPointsBonusPrizeAndTheNextTournament() throws Exception {
        Phone.call("startCareer");
        Phone.set("careerRound", (byte) 3);
        ints("tournamentPoints")[0] = 10;
        Phone.set("gamePointTotal", 10);
        ints("setScores")[0] = 0x0602;
        Phone.set(Phone.gameClass("Match"), "aces", 8);
        Phone.set("pointResult", 5);
        Phone.call("recordCareerResult");
        // Traced: 10 points before, plus 6 games won, minus 2 lost, plus 8 aces / 4 = 2, gives 16.
        assertEquals("games won - lost + aces / 4", 16, ints("tournamentPoints")[0]);
        assertEquals(16, Phone.getInt("gamePointTotal"));
        // The bonus is 1000 per tournament point, 16 × 1000 = 16000, added to the 160000 prize for
        // a won final.
        assertEquals("prize and bonus", 160000 + 16000, ints("tournamentScores")[0]);
        assertEquals(176000, Phone.getInt("careerScore"));
        assertTrue((Boolean) Phone.get("tournamentWon"));
        assertEquals(1, Phone.getInt("careerTournament"));
        assertEquals(0, Phone.getInt("careerRound"));
        // The low byte is the ASCII digit '4' (52) for a won final; a lost match stores '0' plus
        // its round, as the next test shows.
        assertEquals(52, Phone.getInt("tournamentResults") & 0xff);
        assertEquals(47, Phone.getInt("tournamentResults") >> 8 & 0xff);
        assertEquals(44, Phone.getInt("court"));
        assertEquals(2, Phone.getInt("difficulty"));
    }

    @Test
    public void aLossEndsTheTournamentWithThePrizeOfItsRound() throws Exception {
        Phone.call("startCareer");
        Phone.set("careerRound", (byte) 2);
        ints("tournamentPoints")[0] = 9;
        ints("setScores")[0] = 0x0306;
        Phone.set("pointResult", 6);
        Phone.call("recordCareerResult");
        // A loss in round 2 pays 40000 plus a 9000 bonus, so the 3 to 6 games leave the 9 points
        // unchanged.
        assertEquals(40000 + 9000, ints("tournamentScores")[0]);
        assertEquals(49000, Phone.getInt("careerScore"));
        assertFalse((Boolean) Phone.get("tournamentWon"));
        assertEquals(1, Phone.getInt("careerTournament"));
        assertEquals(48 + 2, Phone.getInt("tournamentResults") & 0xff);
    }

    @Test
    public void picturesUnlockAtTwentyAndFortyPoints() throws Exception {
        Phone.call("startCareer");
        int[] totals = {19, 20, 40};
        int[] unlocks = {0, 1, 0x41};
        for (int index = 0; index < totals.length; index++) {
            // Each pass sets the total one below its target and records a 1 to 0 match with no
            // aces, which adds one point to reach 19, 20 and 40.
            Phone.set("gamePointTotal", totals[index] - 1);
            ints("setScores")[0] = 0x0100;
            Phone.set(Phone.gameClass("Match"), "aces", 0);
            Phone.set("pointResult", 5);
            Phone.set("careerRound", (byte) 0);
            Phone.call("recordCareerResult");
            // The unlocks add up because startCareer runs only once: 20 points sets bit 0 and 40
            // adds bit 6, giving 0x41.
            assertEquals(unlocks[index], Phone.getInt("galleryUnlocks"));
        }
    }
}
