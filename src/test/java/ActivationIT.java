/*
 * Checks that buying a song by text message changes the stored purchase record only when the
 * message is sent. With no sms handler, the two tried options both end in state 3 and leave the
 * VOS_Buy record unchanged. Once a PayingCarrier is registered for the sms scheme, option 0 ends
 * in state 2, sends one message and sets byte 1 of the record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class ActivationIT {
    /**
     * Holds the names passed to open; it is static, shared by the test class and never cleared.
     */
    private static final List<String> sent = new ArrayList<String>();

    /** A carrier that takes the billing SMS: only this test's own code sets it up. */
    static class PayingCarrier extends ConnectorAdapter implements MessageConnection {
        public Connection open(String name, int mode, boolean timeouts) {
            sent.add(name);
            return this;
        }

        public Message newMessage(String type) {
            return new TextMessage() {
                public void setPayloadText(String data) {
                }
            };
        }

        public void send(Message message) {
        }

        public void close() {
        }
    }

    private static byte[] bought() throws Exception {
        // Calls the game's RecordStoreUtil.loadRecord by reflection, since that class is reached
        // only through the MIDlet's loader.
        return (byte[]) Phone.type("RecordStoreUtil").getMethod("loadRecord", String.class).invoke(null, "VOS_Buy");
    }

    private static void activate(int option) throws Exception {
        // Opens the activation screen, moves down option times and confirms, so option 0 takes the
        // first entry.
        Phone.open(Phone.SELECT, "ActivationScreen");
        for (int i = 0; i < option; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
    }

    @Test
    public void unpaidFailsAndAPaidSmsBuysTheSong() throws Exception {
        Phone.start();
        byte[] before = bought();
        assertEquals(1, before[0]);
        assertEquals(0, before[1]);
        Phone.open(Phone.SELECT, "MainMenu");
        Phone.press(Phone.RIGHT);
        for (int option = 0; option < 2; option++) {
            activate(option);
            assertEquals((byte) 3, Phone.screenField("state"));
            assertArrayEquals(before, bought());
            Phone.open(Phone.SELECT, "MainMenu");
        }

        // From here MicroEmulator hands sms connections to PayingCarrier, whose send returns
        // normally, so Config.charge reports true.
        ImplFactory.registerGCF("sms", new PayingCarrier());
        activate(0);
        assertEquals((byte) 2, Phone.screenField("state"));
        assertEquals(1, sent.size());
        assertEquals(1, bought()[1]);
        assertEquals(0, bought()[2]);
        Phone.open(Phone.SELECT, "MainMenu");
        // After a purchase, SELECT on the main menu opens the rank prompt.
        Phone.press(Phone.SELECT);
        assertEquals(true, Phone.get("MainMenu", "rankPromptOpen"));
    }
}
