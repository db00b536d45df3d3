import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsIT {
    private static String values() throws Exception {
        return Phone.get("MenuScreen2", "volume") + " " + Phone.get("DanceGame", "speed") + " "
                + Phone.get("DanceGame", "mode");
    }

    @Test
    public void changesWithinBoundsSavesOnConfirmOnly() throws Exception {
        Phone.start();
        assertEquals("100 4 3", values());
        Phone.set("MenuScreen2", "selectedItem", 1);
        Phone.open(Phone.SELECT, "SettingCanvas");
        Phone.hold(Phone.RIGHT, 300);
        assertEquals(100, Phone.get("MenuScreen2", "volume"));
        Phone.hold(Phone.LEFT, 300);
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        int volume = (Integer) Phone.get("MenuScreen2", "volume");
        assertTrue(volume < 100 && volume >= 0);
        assertEquals(volume + " 10 0", values());
        Phone.open(Phone.SOFT1, "MenuScreen2");

        Phone.quit();
        Phone.start();
        assertEquals(volume + " 10 0", values());

        Phone.set("MenuScreen2", "selectedItem", 1);
        Phone.open(Phone.SELECT, "SettingCanvas");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.open(Phone.SOFT2, "MenuScreen2");
        Phone.quit();
        Phone.start();
        assertEquals(volume + " 10 0", values());
    }
}
