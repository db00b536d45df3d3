/*
 * Plays the first song with every key on time against a local GameServer and confirms the upload
 * with two SELECT presses. It then checks that the server stored one rank entry of user id, song
 * name, combo and score, and that the ranking page lists it first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RankUploadIT {
    @Test
    public void uploadsANewBestAndShowsTheRanking() throws Exception {
        // Set before Phone.start, as in the other server tests.
        System.setProperty("game.server", "http://127.0.0.1:" + GameServer.start(0) + "/");
        Phone.start();
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.press(Phone.SELECT);
        Phone.open(Phone.SELECT, "DanceGame");
        Phone.play(true);
        Phone.waitFor(() -> (Boolean) Phone.screenField("updated"), 20000);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        String uid = (String) Phone.get("MenuScreen2", "userId");
        String combo = "" + Phone.get("DanceGame", "maxCombo");
        String score = "" + Phone.get("DanceGame", "score");
        Phone.waitFor(() -> GameServer.ranks.size() == 1, 10000);
        assertArrayEquals(new String[] {uid, "明天会更好", combo, score}, GameServer.ranks.get(0));
        Phone.waitFor(() -> (Integer) Phone.dialogField("loadState") == 1, 10000);
        assertTrue(Phone.page(), Phone.page().contains("1. " + uid + "连击 " + combo + " 积分 " + score + "|"));
        Phone.selectLink("9#");
        Phone.waitFor(() -> "MainMenu".equals(Phone.screen()), 10000);
    }
}
