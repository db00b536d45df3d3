/*
 * Checks the score screen's totals and the stored best combo and score of the first song. The best
 * keeps the maximum of each value separately and survives a quit and restart on the same in-memory
 * stores. The first run ends by asking to upload, while a later all-miss run started with SOFT2
 * leaves the best unchanged and shows no upload prompt.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResultsIT {
    private static String best() throws Exception {
        // Entries 1 and 2 of the first song's record, compared below with the run's combo and with
        // the stored score.
        int[] song = ((int[][]) Phone.get("ScoreScreen", "bestRecords"))[0];
        return song[1] + " " + song[2];
    }

    /**
     * promptKey is the key that takes the prompt after song choice to the play screen.
     */
    private static void startSong(int promptKey) throws Exception {
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.press(Phone.SELECT);
        Phone.open(promptKey, "DanceGame");
    }

    @Test
    public void countsUpKeepsTheBestAndAsksToUploadInRankMode() throws Exception {
        Phone.start();
        assertEquals("0 0", best());
        // a stored score above any run's: the run's higher combo joins it, the score stays
        ((int[][]) Phone.get("ScoreScreen", "bestRecords"))[0][2] = 1000000;
        startSong(Phone.SELECT);
        Phone.play(true);
        Phone.waitFor(() -> (Boolean) Phone.screenField("updated"), 20000);
        assertEquals(Phone.get("DanceGame", "perfectCount"), Phone.screenField("perfectCount"));
        assertEquals(Phone.get("DanceGame", "score"), Phone.get("ScoreScreen", "maxScore"));
        Thread.sleep(300);
        String record = Phone.get("DanceGame", "maxCombo") + " 1000000";
        assertEquals(record, best());
        Phone.press(Phone.SELECT);
        assertEquals(true, Phone.screenField("uploadPending"));
        assertEquals(true, Phone.get("ScoreScreen", "showUploadPrompt"));
        Phone.open(Phone.SOFT2, "MainMenu");

        Phone.quit();
        Phone.start();
        assertEquals(record, best());
        startSong(Phone.SOFT2);
        Phone.play(false);
        Phone.press(Phone.DOWN);
        assertEquals(Phone.get("DanceGame", "missCount"), Phone.screenField("missCount"));
        Phone.open(Phone.SOFT2, "MenuScreen2");
        assertEquals(record, best());
        assertEquals(false, Phone.get("ScoreScreen", "showUploadPrompt"));
    }
}
