import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SongSelectIT {
    @Test
    public void wrapsBothWaysAndOpensTheRankPrompt() throws Exception {
        Phone.start();
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.press(Phone.LEFT);
        assertEquals(11, Phone.get("DanceGame", "songIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get("DanceGame", "songIndex"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("DanceGame", "songIndex"));
        Phone.open(Phone.SOFT2, "MenuScreen2");
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.get("DanceGame", "songIndex"));
        Phone.press(Phone.SELECT);
        assertEquals(true, Phone.get("MainMenu", "rankPromptOpen"));
    }
}
