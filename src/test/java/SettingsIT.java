/*
 * Checks the settings fields against their defaults while no "set" record exists, saves changed
 * values, overwrites the fields and loads them back. It then stores a three-byte record and loads
 * again, to show that a record of the wrong length changes nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The settings record: its defaults when there is none, its round trip, and a short record left unread.
public class SettingsIT {
    private static final String[] FIELDS = {"settings", "language", "savedDoubles", "savedMatchLength", "savedDifficulty",
        "savedCourt", "controlScheme"};

    private static int[] values() throws Exception {
        int[] values = new int[FIELDS.length];
        for (int index = 0; index < FIELDS.length; index++) {
            values[index] = Phone.getInt(FIELDS[index]);
        }
        return values;
    }

    @Test
    public void defaultsThenRoundTripAndAShortRecordIsIgnored() throws Exception {
        Phone.toMainMenu(0);
        assertEquals(null, Phone.record("set"));
        org.junit.Assert.assertArrayEquals("defaults", new int[] {124, 0, 0, 0, 1, 33, 55}, values());

        Phone.set("settings", (byte) 127);
        Phone.set("language", (byte) 4);
        Phone.set("savedDoubles", (byte) 1);
        Phone.set("savedMatchLength", (byte) 3);
        Phone.set("savedDifficulty", (byte) 4);
        Phone.set("savedCourt", (byte) 35);
        Phone.set("controlScheme", 56);
        int[] saved = values();
        Phone.call("saveSettings");
        // Seven bytes for seven fields, so controlScheme, an int, takes one byte like the others.
        assertEquals(7, Phone.record("set").length);
        for (String field : FIELDS) {
            // Byte fields get a boxed byte 0 and the int field gets 55, so each value matches its
            // field's type and every field now differs from what was saved.
            Phone.set(field, Phone.get(field) instanceof Byte ? (Object) (byte) 0 : (Object) 55);
        }
        Phone.call("loadSettings");
        org.junit.Assert.assertArrayEquals(saved, values());

        Phone.call(Phone.canvas, "saveRecord", "set", new byte[] {1, 2, 3});
        Phone.call("loadSettings");
        org.junit.Assert.assertArrayEquals(saved, values());
    }
}
