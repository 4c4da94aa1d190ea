import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 6: a new career takes a name typed with the multi-tap keys and opens the career hub; the career store holds it.
public class NewCareerIT {
    @Test
    public void nameTypedWithMultiTapOpensTheHubAndIsSaved() throws Exception {
        Phone.toMainMenu(0);
        Phone.openMenuItem(1, 11);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(36, 2000);
        Phone.typeName("ANNX");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pressKeys(Phone.LEFT, Phone.RIGHT);
        Phone.typeName("A");
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(39, 2000);
        byte[] career = Phone.record("career");
        assertEquals(580, career.length);
        assertEquals("ANNA", new String(career, 0, 4, "ISO-8859-1"));
        assertEquals(0, career[4]);
    }
}
