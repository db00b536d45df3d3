/*
 * Runs the message board against a local GameServer. The board page loads and the cursor moves
 * down and back. A post containing a space and an ampersand is submitted through the TextBox's
 * command and comes back unchanged, both on the page and on the server. The links starting 8# and
 * 9# return to the first page and close the board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ForumIT {
    @Test
    public void opensPostsGoesBackAndCloses() throws Exception {
        // Port 0 lets GameServer take any free port; the property is set before Phone.start so
        // that Config.init uses it.
        System.setProperty("game.server", "http://127.0.0.1:" + GameServer.start(0) + "/");
        Phone.start();
        Phone.set("MenuScreen2", "selectedItem", 4);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.get("GameCanvas", "dialog") != null && (Integer) Phone.dialogField("loadState") == 1, 10000);
        assertTrue(Phone.page().startsWith("精品推荐 留言板 (0)|"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.dialogField("cursorIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.dialogField("cursorIndex"));

        Phone.selectLink("1#");
        TextBox box = (TextBox) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        box.setString("你好 a&b");
        Object dialog = Phone.get("GameCanvas", "dialog");
        dialog.getClass().getMethod("commandAction", Command.class, javax.microedition.lcdui.Displayable.class)
                .invoke(dialog, new Command("提交", Command.SCREEN, 1), box);
        Phone.waitFor(() -> Phone.page().contains("你好 a&b"), 10000);
        assertEquals(1, GameServer.posts.size());
        assertEquals(Phone.get("MenuScreen2", "userId"), GameServer.posts.get(0)[0]);
        assertEquals("你好 a&b", GameServer.posts.get(0)[1]);

        Phone.selectLink("8#");
        assertTrue(Phone.page().startsWith("精品推荐 留言板 (0)|"));
        Phone.selectLink("9#");
        Phone.waitFor(() -> Phone.get("GameCanvas", "dialog") == null, 5000);
        Phone.waitFor(() -> "MenuScreen2".equals(Phone.screen()), 10000);
    }
}
