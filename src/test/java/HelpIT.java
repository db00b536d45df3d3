/*
 * Checks the help screen's scroll limit and direction, its way back to the menu, and how
 * TextRenderer.wrapText treats text made only of line breaks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpIT {
    @Test
    public void scrollsAndGoesBack() throws Exception {
        Phone.start();
        Phone.set("MenuScreen2", "selectedItem", 2);
        Phone.open(Phone.SELECT, "HelpCanvas");
        // At the top, UP leaves scrollY at 0; holding DOWN makes it negative, so the content moves
        // up as scrollY falls.
        Phone.press(Phone.UP);
        assertEquals(0, Phone.screenField("scrollY"));
        Phone.hold(Phone.DOWN, 500);
        int down = (Integer) Phone.screenField("scrollY");
        assertTrue(down < 0);
        Phone.hold(Phone.UP, 300);
        assertTrue((Integer) Phone.screenField("scrollY") > down);
        Phone.open(Phone.SOFT2, "MenuScreen2");
        // text of line breaks alone wraps to one empty line more than it has breaks
        Object lines = Phone.type("TextRenderer").getMethod("wrapText", String.class, int.class).invoke(null, "\n\n", 100);
        assertEquals(3, ((String[]) lines).length);
    }
}
