import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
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
        byte[] english = readAll(StartIT.class.getResourceAsStream("/en.fid"));
        assertArrayEquals(english, Arrays.copyOf(texts, english.length));
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1;) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
