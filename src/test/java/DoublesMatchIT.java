import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// Job 4: a doubles match with four players, the computer partner and opponents playing, then quit to the menu.
// The player here only serves, so that the points are played out by the partner and the opponents.
public class DoublesMatchIT {
    @Test
    public void fourPlayersPlayTheMatchOutThenQuit() throws Exception {
        Phone.toMainMenu(0);
        Phone.pressKeys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertTrue((Boolean) Phone.get(Phone.get("match"), "doubles"));
        Phone.pressKeys(Phone.FIRE, Phone.FIRE);
        final Object[] players = (Object[]) Phone.get(Phone.get("match"), "players");
        final Set<String> seen = new HashSet<String>();
        Phone.playUntil("the match is over", 480000, false, () -> {
            for (int index = 1; index < 4; index++) {
                Object position = Phone.get(players[index], "position");
                seen.add(index + ":" + Phone.getInt(position, "x") + "," + Phone.getInt(position, "z"));
            }
            return Phone.getInt("gameState") == 5;
        });
        for (int index = 1; index < 4; index++) {
            int places = 0;
            for (String place : seen) {
                places += place.startsWith(index + ":") ? 1 : 0;
            }
            assertTrue("player " + index + " moved", places > 3);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(91, 2000);
        assertEquals(18, Phone.getInt("rightSoftKey"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);
    }
}
