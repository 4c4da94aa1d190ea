import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Each language's texts and help pages as the game reads, wraps and draws them: a word too wide for its box, or a
// page without its end, would hang or kill the game thread.
public class TextsIT {
    private static final String[] CODES = {"en", "fr", "it", "de", "es"};
    /**
     * These are passed to loadTexts as its second argument, one per code in the same order.
     */
    private static final int[] TEXT_LENGTHS = {1414, 1641, 1599, 1534, 1680};

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu(0);
    }

    @Test(timeout = 60000)
    public void everyTextIsReadAndWrapsInItsBox() throws Exception {
        Graphics g = Image.createImage(176, 220).getGraphics();
        for (int language = 0; language < CODES.length; language++) {
            Phone.call(Phone.canvas, "loadTexts", "/" + CODES[language] + ".fid", TEXT_LENGTHS[language]);
            short[] offsets = (short[]) Phone.get("textOffsets");
            // Strictly rising offsets mean none of the 145 texts is empty or out of order.
            for (int id = 1; id < 145; id++) {
                assertTrue(CODES[language] + " text " + id, offsets[id] > offsets[id - 1]);
            }
            for (int id = 0; id < 145; id++) {
                // Each call must return; the 60-second timeout turns a hang into a failure.
                Phone.call("drawText", id, 1, 0, 0, 0, 20, g);
            }
            // titles are screen ids, and 142 and 143 the boxes of the career's end and its full slots
            for (int id = 0; id < 144; id++) {
                int width = id == 142 || id == 143 ? 156 : 176;
                Phone.call("drawWrappedBitmapText", id, 2, true, 0, 0, width, 220, g);
            }
        }
    }

    @Test(timeout = 60000)
    public void everyHelpPageEndsAndWraps() throws Exception {
        Object font = Phone.get("font");
        for (int language = 0; language < CODES.length; language++) {
            // Cleared before each load, so the pages come from this language.
            Phone.set("language", (byte) language);
            Phone.set("infoTexts", null);
            Phone.call("loadInfoTexts");
            char[][] pages = (char[][]) Phone.get("infoTexts");
            assertEquals(7, pages.length);
            for (int page = 0; page < 7; page++) {
                assertEquals(CODES[language] + " page " + page + " ends with a space", ' ', pages[page][pages[page].length - 1]);
                Phone.call("wrapInfoText", page, 172, font);
                short[] lines = ((short[][]) Phone.get("lineBreaks"))[page];
                int count = 0;
                // A page's breaks end at -1; more than one break means the text actually wrapped
                // across lines.
                while (lines[count] != -1) {
                    count++;
                }
                assertTrue(CODES[language] + " page " + page, count > 1);
            }
        }
        // Restores English and clears the pages for tests that run later.
        Phone.set("language", (byte) 0);
        Phone.set("infoTexts", null);
    }
}
