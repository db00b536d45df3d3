/*
 * Points the game at a port where nothing listens, by opening a server socket and closing it
 * again. It then checks that the board shows its failure page after two failed loads and that the
 * 9# link closes it.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class NoServerIT {
    @Test
    public void failsToLoadAndCloses() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("game.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        Phone.start();
        Phone.set("MenuScreen2", "selectedItem", 4);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.get("GameCanvas", "dialog") != null && (Integer) Phone.dialogField("errorCount") == 2, 10000);
        assertEquals("加载失败！|[重新加载]|[返回游戏]|", Phone.page());
        Phone.selectLink("9#");
        Phone.waitFor(() -> Phone.get("GameCanvas", "dialog") == null, 5000);
        Phone.waitFor(() -> "MenuScreen2".equals(Phone.screen()), 10000);
    }
}
