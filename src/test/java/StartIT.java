import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

// Job 1: the game starts, shows its splash screens and title, asks for the language and opens the main menu.
public class StartIT {
    @Test
    public void splashTitleLanguageThenMainMenuInEnglish() throws Exception {
        Phone.launch();
        Phone.waitForScreen(-3, 4000);
        Phone.waitForScreen(-1, 8000);
        Phone.toMainMenuFromTitle(0);
        assertEquals(0, Phone.getInt("language"));
        byte[] texts = (byte[]) Phone.get("textData");
        byte[] english = Phone.resource("/en.fid");
        // textData may be longer than the file, so only the file's length is compared.
        assertArrayEquals(english, Arrays.copyOf(texts, english.length));
    }
}
