/*
 * Drives the game in MicroEmulator. start builds the emulator once, with in-memory record stores
 * and a context that only records platform requests, then starts XMIDlet and waits for its menu.
 * Tests send key codes, each followed by a pause so the game's frames can react, and read or write
 * the game's fields by reflection through the MIDlet's class loader. waitFor polls until a
 * condition holds, or fails the test when its time limit runs out.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the game's jar in MicroEmulator without a window, presses its keys and reads its state. */
public class Phone {
    /**
     * play sends digit keys as their character codes, 48 plus the digit, instead of these.
     */
    public static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * Never cleared, so it collects the requests of every test in the JVM.
     */
    public static final List<String> platformRequests = new ArrayList<String>();
    private static Common emulator;

    /** Starts XMIDlet; a second call after quit() starts it again on the same record stores. */
    public static void start() throws Exception {
        // Kept in a static field, so the in-memory record stores live as long as the JVM.
        if (emulator == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    // Resources are looked up through the running MIDlet's class, so they come
                    // from the game jar.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                public boolean platformRequest(String url) {
                    platformRequests.add(url);
                    return false;
                }
            };
            emulator = new Common(context);
            // The jar path is read from the game.jar system property.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--classpath",
                    System.getProperty("game.jar"), "XMIDlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        emulator.initMIDlet(true);
        // Ready means XMIDlet is current and showing MenuScreen2, within 30 s.
        waitFor(() -> running() && "MenuScreen2".equals(screen()), 30000);
        Thread.sleep(300);
    }

    public static boolean running() {
        return MIDletBridge.getCurrentMIDlet() != null
                && "XMIDlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    /** Ends the MIDlet the way its exit item does, and waits until it is gone. */
    public static void quit() throws Exception {
        set("XMIDlet", "quitRequested", true);
        // Waits for the game itself to act on quitRequested and end.
        waitFor(() -> !running(), 5000);
    }

    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Gives the game's frames time to act on the key before the caller reads any state.
        Thread.sleep(250);
    }

    /** On the play screen: presses each note's key at its time, or none; waits for the results. */
    public static void play(boolean hit) throws Exception {
        waitFor(() -> "DanceGame".equals(screen()), 10000);
        int[] times = (int[]) screenField("noteTimes");
        int[] lanes = (int[]) screenField("noteLanes");
        int[] keys = (int[]) get("DanceGame", "keyIndices");
        int firstKey = (Integer) screenField("firstKey");
        long start = (Long) screenField("startTime");
        // With hit false, no key is sent, so every note ends as a miss.
        for (int i = 0; hit && i < times.length; i++) {
            // Waits until startTime plus the note's time, on the same clock the game judges with;
            // it does not wait at all if already late.
            Thread.sleep(Math.max(0, start + times[i] - System.currentTimeMillis()));
            int key = 48 + keys[firstKey + lanes[i]];
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        }
        // Allows up to a minute for the song to end.
        waitFor(() -> "ScoreScreen".equals(screen()), 60000);
        Thread.sleep(300);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Presses a key and waits for the screen that it loads. */
    public static void open(int keyCode, String screen) throws Exception {
        press(keyCode);
        waitFor(() -> screen.equals(screen()), 10000);
        Thread.sleep(400);
    }

    public static Class<?> type(String name) throws Exception {
        // Loads through the running MIDlet's loader, where the game's classes and static fields
        // live.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // Finds only fields declared on that exact class, private ones included.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field of one of the game's classes. */
    public static Object get(String type, String name) throws Exception {
        // The null receiver limits this to static fields.
        return field(type(type), name).get(null);
    }

    public static void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    /** A field of the screen now shown. */
    public static Object screenField(String name) throws Exception {
        Object screen = get("GameCanvas", "currentScreen");
        // The field must be declared on the screen's own runtime class.
        return field(screen.getClass(), name).get(screen);
    }

    /** A field of the server page dialog now open. */
    public static Object dialogField(String name) throws Exception {
        Object dialog = get("GameCanvas", "dialog");
        return field(dialog.getClass(), name).get(dialog);
    }

    /** Waits for a loaded page, moves the cursor down to the first link that starts so, and selects it. */
    public static void selectLink(String prefix) throws Exception {
        waitFor(() -> get("GameCanvas", "dialog") != null && (Integer) dialogField("loadState") == 1, 10000);
        String[] links = (String[]) dialogField("pageLinks");
        // Cells without a link are null and are passed over.
        while (links[(Integer) dialogField("cursorIndex")] == null
                || !links[(Integer) dialogField("cursorIndex")].startsWith(prefix)) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** The lines of the page now shown, each entry's lines joined. */
    public static String page() throws Exception {
        StringBuilder text = new StringBuilder();
        for (String[] entry : (String[][]) dialogField("pageLines")) {
            // Each entry's pieces are joined with nothing between them, and each entry is followed
            // by a | character.
            text.append(String.join("", entry)).append('|');
        }
        return text.toString();
    }

    public static String screen() {
        try {
            Object screen = get("GameCanvas", "currentScreen");
            return screen == null ? null : screen.getClass().getName();
        } catch (Exception e) {
            return null;
        }
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // The message names the screen shown when time ran out.
                throw new AssertionError("timed out; screen " + screen());
            }
            Thread.sleep(5);
        }
    }
}
