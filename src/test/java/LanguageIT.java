/*
 * Picks French with one DOWN at the start, then German from the options' language item, which
 * opens the same picker, screen 2, with the current language selected. For each language, the
 * canvas's text buffer must begin with that language's .fid resource. The first help page must
 * equal the info resource's bytes up to the first '}', each XORed with 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

// Job 12: the language picked at the start, and again from the options, gives every text and help page.
public class LanguageIT {
    @Test
    public void frenchAtTheStartThenGermanFromTheOptions() throws Exception {
        Phone.toMainMenu(1);
        assertLanguage(1, "fr");
        Phone.openMenuItem(3, 12);
        Phone.pressKeys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(2, 2000);
        assertEquals(1, Phone.getInt("selectedItem"));
        Phone.pressKeys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(12, 2000);
        Phone.pressKeys(Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);
        assertLanguage(3, "de");
    }

    private static void assertLanguage(int language, String code) throws Exception {
        assertEquals(language, Phone.getInt("language"));
        byte[] texts = Phone.resource("/" + code + ".fid");
        assertArrayEquals(texts, Arrays.copyOf((byte[]) Phone.get("textData"), texts.length));
        Phone.openMenuItem(4, 13);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(53, 2000);
        byte[] pages = Phone.resource("/" + code + "info.dat");
        StringBuilder firstPage = new StringBuilder();
        for (int index = 0; pages[index] != '}'; index++) {
            firstPage.append((char) ((pages[index] & 0xff) ^ 3));
        }
        assertEquals(firstPage.toString(), new String(((char[][]) Phone.get("infoTexts"))[0]));
        // The two right soft key presses leave how to play and then help, back to the main menu.
        Phone.pressKeys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitForScreen(8, 2000);
    }
}
