/*
 * Walks a career from a locked gallery to an open picture. Four rounds won with the cheat give 4 ×
 * 6 = 24 points, past the 20 that unlock the first picture and short of the 40 needed for the
 * next, and they win the first tournament. The gallery is reached from the hub with RIGHT, view
 * 41, and from the pause menu, whose second item returns to the hub on the gallery view.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 10: the gallery: a picture unlocks at 20 points and opens, from the hub and from the pause menu; a locked one does not.
public class GalleryIT {
    @Test
    public void theTitleUnlocksAPictureThatOpens() throws Exception {
        Phone.toMainMenuWithCheats();
        Phone.newCareer("UMA");
        Phone.waitForScreen(39, 2000);
        Phone.press(Phone.RIGHT);
        assertEquals(41, Phone.getInt("careerView"));
        assertLocked();
        Phone.press(Phone.LEFT);

        for (int round = 0; round < 4; round++) {
            Phone.playCareerMatch(true);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(43, 2000);
        }
        assertEquals(24, Phone.getInt("gamePointTotal"));
        assertEquals(1, Phone.getInt("careerTournament"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(44, 2000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(39, 2000);
        Phone.press(Phone.RIGHT);
        openPicture();
        Phone.press(Phone.DOWN);
        assertLocked();

        Phone.press(Phone.LEFT);
        Phone.startCareerMatch();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(16, 2000);
        Phone.pressKeys(Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(39, 2000);
        assertEquals(41, Phone.getInt("careerView"));
        openPicture();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(16, 2000);
    }

    private static void openPicture() throws Exception {
        // The left soft key reads 68 on an open picture and -1 on a locked one; FIRE then shows
        // screen 149, and the right soft key returns to the hub.
        Phone.waitFor("the picture to be shown open", 2000, () -> Phone.getInt("leftSoftKey") == 68);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(149, 3000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(39, 2000);
    }

    private static void assertLocked() throws Exception {
        Phone.waitFor("the picture to be shown locked", 2000, () -> Phone.getInt("leftSoftKey") == -1);
        Phone.press(Phone.FIRE);
        assertEquals(39, Phone.screen());
    }
}
