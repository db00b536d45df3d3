/*
 * Plays the first song three ways. Every key on time gives n perfects, a combo of n and 5n points.
 * No keys give n misses and a score of zero. Settings of mode 0 and speed 10 give three lanes,
 * halved windows and a 600 ms fall. The test ends by hiding the canvas and checking that a key
 * press clears the pause flag.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayIT {
    private static String totals() throws Exception {
        return Phone.get("DanceGame", "perfectCount") + " " + Phone.get("DanceGame", "goodCount") + " "
                + Phone.get("DanceGame", "missCount") + " " + Phone.get("DanceGame", "maxCombo") + " "
                + Phone.get("DanceGame", "score");
    }

    @Test
    public void keysOnTimeArePerfectNoKeysMissAndASoftKeyStops() throws Exception {
        Phone.start();
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.press(Phone.SELECT);
        Phone.open(Phone.SOFT2, "DanceGame");
        assertEquals(5, Phone.screenField("lanes"));
        int notes = ((int[]) Phone.screenField("noteTimes")).length;
        Phone.play(true);
        assertEquals(notes + " 0 0 " + notes + " " + 5 * notes, totals());

        Phone.press(Phone.DOWN);
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.press(Phone.SELECT);
        Phone.open(Phone.SOFT2, "DanceGame");
        Phone.play(false);
        // With no presses, every note times out, so the combo and the score stay 0.
        assertEquals("0 0 " + notes + " 0 0", totals());

        Phone.press(Phone.DOWN);
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.set("SettingCanvas", "savedMode", 0);
        Phone.set("SettingCanvas", "savedSpeed", 10);
        Phone.press(Phone.SELECT);
        Phone.open(Phone.SOFT2, "DanceGame");
        // Mode 0 clears both bits, giving 3 lanes from key entry 1 and windows of 100/2 and 200/2;
        // speed 10 gives 2600 - 2000 = 600 ms.
        assertEquals("3 1 50 100 600", Phone.screenField("lanes") + " " + Phone.screenField("firstKey") + " "
                + Phone.screenField("perfectWindow") + " " + Phone.screenField("goodWindow") + " "
                + Phone.screenField("fallTime"));

        Object canvas = Phone.get("XMIDlet", "gameView");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(true, Phone.get("GameCanvas", "pausedFromHide"));
        Phone.press(Phone.DOWN);
        assertEquals(false, Phone.get("GameCanvas", "pausedFromHide"));
        Phone.open(Phone.SOFT1, "MainMenu");
    }
}
