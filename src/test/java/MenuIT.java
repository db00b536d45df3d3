/*
 * Walks the main menu's six items. The selection wraps both ways, items 0 to 2 open their screens
 * and SOFT2 returns from each. Item 3 asks the platform to open Config.moreGamesUrl without
 * leaving the menu, and item 5 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class MenuIT {
    private static Object selected() throws Exception {
        return Phone.get("MenuScreen2", "selectedItem");
    }

    @Test
    public void movesOverSixItemsAndOpensEach() throws Exception {
        Phone.start();
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        assertEquals(5, selected());
        Phone.press(Phone.DOWN);
        assertEquals(0, selected());
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());

        String[] screens = {"MainMenu", "SettingCanvas", "HelpCanvas"};
        for (int item = 0; item < screens.length; item++) {
            Phone.set("MenuScreen2", "selectedItem", item);
            Phone.open(Phone.SELECT, screens[item]);
            Phone.open(Phone.SOFT2, "MenuScreen2");
        }

        Phone.set("MenuScreen2", "selectedItem", 3);
        Phone.press(Phone.SELECT);
        // Phone.platformRequests is never cleared, so this holds only if no earlier test in the
        // JVM made a request.
        assertEquals(Arrays.asList(Phone.get("Config", "moreGamesUrl")), Phone.platformRequests);
        assertEquals("MenuScreen2", Phone.screen());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(5, selected());
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> !Phone.running(), 5000);
        assertFalse(Phone.running());
    }
}
