import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartIT {
    @Test
    public void splashesThenLoadingBarThenMenu() throws Exception {
        List<Object> phases = new ArrayList<Object>();
        List<Long> since = new ArrayList<Long>();
        int[] progress = new int[1];
        Thread watch = new Thread(() -> {
            while (!"MenuScreen2".equals(Phone.screen())) {
                try {
                    if ("LoadingCanvas".equals(Phone.screen())) {
                        Object phase = Phone.get("LoadingCanvas", "phase");
                        if (phases.isEmpty() || !phase.equals(phases.get(phases.size() - 1))) {
                            phases.add(phase);
                            since.add(System.currentTimeMillis());
                        }
                        progress[0] = (Integer) Phone.screenField("progress");
                    }
                } catch (Exception e) {
                    // the MIDlet is not up yet
                }
            }
        });
        watch.start();
        Phone.start();
        watch.join();
        assertEquals("[1, 2, 3]", phases.toString());
        assertEquals(100, progress[0]);
        // the second splash waits its own ten updates of 80 ms, as the first does
        assertTrue(since.toString(), since.get(2) - since.get(1) > 500);
    }
}
