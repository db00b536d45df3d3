/*
 * Hosts the MIDP canvas that drives every screen. It maps raw key codes to bit flags, which the
 * key callbacks gather between ticks and `latchKeys` freezes into the `prev*` snapshot that
 * `isPressed`, `isHeld` and `isReleased` read. A screen change only sets `nextScreenId` and a
 * pending flag; `tick` later releases the old scene, builds the new screen by id, repaints,
 * latches input and calls `update`. `paint` draws either the interruption notice, the loading
 * splash, or the current screen through `render`. The class also loads the shared purchase record
 * and provides text wrapping and dialog helpers.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Screen
{
    /**
     * The current game scene, if any; `tick` releases and detaches it before every screen switch,
     * and `hideNotify` forwards to it.
     */
    public static GameState scene;

    /**
     * Pressed and released bits collect between ticks and are cleared by each latch; held bits
     * persist until a release clears them.
     */
    private static int pressedKeys = 0;
    private static int heldKeys = 0;
    private static int releasedKeys = 0;
    /**
     * The snapshot taken at the last latch; the query methods read only these, so a screen sees a
     * stable set of keys for a whole update.
     */
    private static int prevPressedKeys = 0;
    private static int prevHeldKeys = 0;
    private static int prevReleasedKeys = 0;

    private static Screen currentScreen = null;
    /**
     * Set by `setScreen` and `showLoading`, and consumed by `tick`, which builds the screen given
     * by `nextScreenId`.
     */
    private static boolean screenChangePending = false;
    private static int nextScreenId = 0;
    public static Graphics graphics = null;
    public static boolean inputEnabled = true;
    public static boolean updateEnabled = true;
    public static boolean drawEnabled = true;
    private static boolean transitioning = false;
    private static boolean loading = false;
    private static int transitionStep = 0;
    private static int transitionTimer = 0;
    private static String[] loadingText = null;
    public static int frameCount = 0;
    public static boolean paused = false;
    /**
     * Set only when the app is hidden while the dance screen id is the latest one requested;
     * `paint` then shows an interruption notice until a key is pressed.
     */
    private static boolean pausedFromHide = false;
    private static int screenOffsetX;
    public static int screenOffsetY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int clipX;
    public static int clipY;
    public static int canvasWidth;
    public static int canvasHeight;
    public static byte[] purchaseRecord;
    public static PageBrowser dialog;
    private static Image loadingImage = null;
 
    public GameCanvas()
    {
        super();
        this.setFullScreenMode(true);
        // The size is fixed at 240x320, so the canvas size matches it and both offsets work out to
        // 0.
        screenWidth = 240;
        screenHeight = 320;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        canvasWidth = screenWidth < 240 ? screenWidth : 240;
        canvasHeight = screenHeight < 320 ? screenHeight : 320;
        // A screen narrower than the canvas gets a negative offset; otherwise the offset is half
        // the spare width.
        screenOffsetX = screenWidth < canvasWidth ? screenWidth - canvasWidth : (screenWidth - canvasWidth >> 1);
        screenOffsetY = screenHeight < canvasHeight ? screenHeight - canvasHeight : (screenHeight - canvasHeight >> 1);
        clipX = screenOffsetX;
        clipY = screenOffsetY;


        setScreen(1);


        // Holds one unlock flag per song plus a final counter of all-songs charges; it is created
        // and saved when no record exists.
        purchaseRecord = RecordStoreUtil.loadRecord("VOS_Buy");
        if (purchaseRecord == null)
        {
            purchaseRecord = new byte[DanceGame.songCodes.length + 1];
            for (int i = 0; i < purchaseRecord.length; i++)
            {
                purchaseRecord[i] = 0;
            }
            // The first song starts unlocked.
            purchaseRecord[0] = 1;
            RecordStoreUtil.saveRecord(purchaseRecord, "VOS_Buy");
        }

        setScreen(1);
        MenuScreen2.loadSave();
        try
        {
            loadingImage = Image.createImage("/loading.png");
        }
        catch (IOException ex){}
    }

    /**
     * Two raw codes feed each soft, confirm and direction bit, and each digit key, '#' and '*'
     * gets its own bit; any other code maps to 0 and so sets no bit.
     */
    private static final int keyCodeToFlag(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case 22:
                return 131072; // 右软键

            case -6:
            case 21:
                return 65536; // 左软键

            case -5:
            case 20:
                return 262144; // 确认键

            case -4:
            case 5:
                return 32768; // 右

            case -3:
            case 2:
                return 16384; // 左

            case -2:
            case 6:
                return 8192; // 下

            case -1:
            case 1:
                return 4096; // 上

            case KEY_POUND:
                return 1024; // KEY_POUND

            case KEY_STAR:
                return 2048; // KEY_STAR

            case KEY_NUM0:
                return 1; // KEY_NUM0

            case KEY_NUM1:
                return 2; // KEY_NUM1

            case KEY_NUM2:
                return 4; // KEY_NUM2

            case KEY_NUM3:
                return 8; // KEY_NUM3

            case KEY_NUM4:
                return 16; // KEY_NUM4

            case KEY_NUM5:
                return 32; // KEY_NUM5

            case KEY_NUM6:
                return 64; // KEY_NUM6

            case KEY_NUM7:
                return 128; // KEY_NUM7

            case KEY_NUM8:
                return 256; // KEY_NUM8

            case KEY_NUM9:
                return 512; // KEY_NUM9

            default:
                return 0;
        }
    }

    public final void keyPressed(int keyCode)
    {
        // While input is off, any key event also wipes the gathered key state, not just this key.
        if (!inputEnabled)
        {
            clearKeys();
            return;
        }
        int flags = keyCodeToFlag(keyCode);
        // Key callbacks run on the UI thread and the latch runs on the tick, so both lock the
        // class while they change the shared bit fields.
        synchronized (GameCanvas.class)
        {
            pressedKeys |= flags;
            heldKeys |= flags;
        }
    }

    protected final void keyRepeated(int keyCode)
    {
    }

    public final void keyReleased(int keyCode)
    {
        if (!inputEnabled)
        {
            clearKeys();
            return;
        }
        int flags = keyCodeToFlag(keyCode);
        synchronized (GameCanvas.class)
        {
            releasedKeys |= flags;
            heldKeys &= ~flags;
        }
    }

    private static final synchronized void clearKeys()
    {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Copies the gathered bits into the snapshot, then clears pressed and released so each press
     * is reported for a single tick only.
     */
    private static final synchronized void latchKeys()
    {
        prevPressedKeys = pressedKeys;
        prevHeldKeys = heldKeys;
        prevReleasedKeys = releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public static final boolean isPressed(int mask)
    {
        return (prevPressedKeys & mask) != 0;
    }

    public static final boolean isHeld(int mask)
    {
        return (prevHeldKeys & mask) != 0;
    }

    public static final boolean isReleased(int mask)
    {
        return (prevReleasedKeys & mask) != 0;
    }

    
    /**
     * Defers the switch to `tick`; the loading transition starts only when a screen already
     * exists, so the very first call just queues the screen.
     */
    public static final void setScreen(int screenId)
    {
        inputEnabled = false;
        clearKeys();
        screenChangePending = true;
        loading = true;
        nextScreenId = screenId;
        if (currentScreen != null)
        {
            startLoading(0x2, new String[]
            {
                "读取中..."
            });
        }
    }


    public static final void showLoading(int screenId, String label)
    {
        // Turns the menu grid off for every target except screen 1, and except screen 2 when the
        // menu's selected item is not 4.
        if (screenId != 1 && (MenuScreen2.selectedItem == 4 || screenId != 2))
        {
            MenuScreen2.drawGrid = false;
        }
        inputEnabled = false;
        clearKeys();
        screenChangePending = true;
        loading = true;
        nextScreenId = screenId;
        if (currentScreen != null)
        {
            startLoading(0x2, new String[]
            {
                label
            });
        }
    }

    private static final void startLoading(int step, String[] text)
    {
        startTransition(0x2);
        // The text is assigned after `startTransition`, because that method resets `loadingText`
        // to null.
        loadingText = text;
    }


    /**
     * Step 2 becomes 4. Smaller steps get 4, 6 or 8 added, so a step of 1 becomes 5, 7 or 9. Steps
     * 4, 6, 8 and 10 switch off input, update and drawing until `tick` turns them back on.
     */
    private static final void startTransition(int step)
    {
        transitioning = true;
        transitionStep = step;
        transitionTimer = 0;
        loadingText = null;
        if (transitionStep == 2)
        {
            transitionStep = 4;
        }
        else if (transitionStep <= 2)
        {
            transitionStep += ((Math.abs(new Random().nextInt()) % 3) + 2) << 1;
        }
        if (transitionStep == 3)
        {
            transitionTimer = 1;
            return;
        }
        if (transitionStep == 4 || transitionStep == 6 || transitionStep == 8 || transitionStep == 10)
        {
            inputEnabled = false;
            updateEnabled = false;
            drawEnabled = false;
        }
    }

    public final void update()
    {
    }

    public final void render(Graphics g)
    {
    }
    /**
     * Sizes a centred page browser to the screen; on 240x320 the thresholds give 200x260 placed at
     * (20, 30). Type 0 loads a page carrying the current song's name, best combo and best score,
     * and type 1 loads the forum page.
     */
    public static void showDialog(int type)
    {
        int w = 150;
        int h = 185;
        if (GameCanvas.screenWidth == 128) {
            w = 128;
        }
        if (GameCanvas.screenWidth > 200) {
            w = 200;
        }
        if (GameCanvas.screenHeight > 110) {
            h = 120;
        }
        if (GameCanvas.screenHeight > 140) {
            h = 140;
        }
        if (GameCanvas.screenHeight > 200) {
            h = 180;
        }
        if (GameCanvas.screenHeight > 260) {
            h = 260;
        }
        GameCanvas.dialog = new PageBrowser(TextRenderer.font,
                (GameCanvas.screenWidth - w) / 2,
                (GameCanvas.screenHeight - h) / 2, w, h,
                "N7610");
        switch (type) {
            case 0:
                GameCanvas.dialog.loadPage("music/music.php?gengxin=1&speed=" +
                        ScoreScreen.songNames[DanceGame.songIndex] +
                        "&lianji=" + ScoreScreen.maxCombo + "&quality=" +
                        ScoreScreen.maxScore, true);
                break;
            case 1:
                GameCanvas.dialog.loadPage("index.php?action=forum&gengxin=0",
                        false);
        }
    }

    /**
     * Stores the `Graphics` for the static helpers before anything is drawn, because `resetClip`
     * and `clearScreen` use it.
     */
    public final void paint(Graphics g)
    {
        graphics = g;
        if (pausedFromHide)
        {
            // While interrupted, `tick` still latches keys, so this extra latch drops the keys
            // gathered since then; the notice stays up until a key goes down in the same repaint
            // that reads it.
            latchKeys();
            if (isPressed(-1))
            {
                pausedFromHide = false;
            }
            clearScreen(0);
            String[] lines =
            {
                "游戏被中断", "按任意键继续"
            };
            // Centres the block vertically, reserving space for one extra line: (screenHeight -
            // (fontHeight + 1) * 3) / 2.
            int y = screenHeight - (TextRenderer.fontHeight + 1) * (lines.length + 1) >> 1;
            for (int i = 0; i < lines.length; i++)
            {
                TextRenderer.drawStyledString(g, lines[i], (screenWidth - TextRenderer.stringWidth(lines[i])) >> 1, y + (TextRenderer.fontHeight + 1) * i, 16777215, 0, 16);
            }
            return;
        }
        // Fills the background with a solid colour and draws the loading image centred
        // horizontally, with its top edge at mid-screen.
        if (loading)
        {
            resetClip();
            clearScreen(16569396);
            g.drawImage(loadingImage, (screenWidth - loadingImage.getWidth()) / 2, screenHeight / 2, 0);
        }
        if (currentScreen != null)
        {
            if (drawEnabled)
            {
                currentScreen.render(g);
            }
            frameCount++;
            // During a transition the timer advances once per painted frame.
            if (transitioning)
            {
                resetClip();
                g.setColor(0);
                transitionTimer++;
            }
        }
    }

    public final void tick()
    {
        // When leaving for a screen id above 2, one frame is painted first so the loading splash
        // appears before the new screen is built.
        if (loading && currentScreen != null && nextScreenId > 2)
        {
            repaint();
            serviceRepaints();
        }
        if (screenChangePending)
        {
            // The old scene is released and unlinked before the screen reference is dropped, and
            // `System.gc` runs both before and after the new screen is built.
            if (scene != null)
            {
                scene.release();
                scene.owner = null;
                scene = null;
            }
            inputEnabled = false;
            clearKeys();
            screenChangePending = false;
            loading = false;
            currentScreen = null;
            System.gc();
            // The transition is started with step 1, then input, update and drawing are turned
            // back on, so the new screen runs from its first tick.
            startTransition(1);
            inputEnabled = true;
            updateEnabled = true;
            drawEnabled = true;
            paused = false;
            frameCount = 0;
            switch (nextScreenId)
            {
                case 1:
                    currentScreen = new LoadingCanvas();
                    break;

                case 2:
                    currentScreen = new MenuScreen2();
                    break;

                case 3:
                    currentScreen = new HelpCanvas();
                    break;
      
                case 6:
                    currentScreen = new DanceGame();
                    break;

                case 7:
                    currentScreen = new ScoreScreen();
                    break;

                case 8:
                    currentScreen = new SettingCanvas();
                    break;

                case 9:
                    currentScreen = new MainMenu();
                    break;
                case 11:
                    currentScreen = new MenuScreen();
                    break;
                case 12:
					currentScreen = new ActivationScreen();
					break;
				
                // An id not listed here leaves no current screen, so `paint` and `update` do
                // nothing until another change is requested.
                default:
                    currentScreen = null;
                    break;
            }
            System.gc();
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception e) {}
        }
        repaint();
        serviceRepaints();
        // Update runs after the repaint. Keys are latched only while input is enabled; otherwise
        // they are discarded, so a screen never sees presses made while input was off.
        if (currentScreen != null)
        {
            if (inputEnabled)
            {
                latchKeys();
            }
            else
            {
                clearKeys();
            }
            if (updateEnabled)
            {
                currentScreen.update();
            }
        }
    }

    public static final void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static final void clearScreen(int color)
    {
        resetClip();
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void pointerPressed(int x, int y)
    {
    }

    public final void pointerDragged(int x, int y)
    {
    }

    public final void pointerReleased(int x, int y)
    {
    }

    /**
     * When the dance screen was the latest one requested, the hide also arms the interruption
     * notice that `paint` draws on return.
     */
    public final void hideNotify()
    {
        paused = true;
        if (nextScreenId == 6)
        {
            pausedFromHide = true;
        }
        if (scene != null)
        {
            scene.onHide();
        }
    }
    /**
     * Splits text into lines by summing the width of each character. A line breaks when the
     * running width reaches `maxWidth` or at a newline, and the text after the last break becomes
     * the final line. Empty input returns an empty array.
     */
    public static String[] wrapText(String text, int maxWidth) {
        String[] lines;
        Vector allLines = new Vector(90);
        int begin_x = 0;
        int last_x = 0;
        int end_x = 0;
        int curWidth = 0;

        for (end_x = 0; end_x < text.length(); end_x++) {
            curWidth += TextRenderer.font.charWidth(text.charAt(end_x));
            // On an overflow the character that crossed the limit starts the next line, so its
            // width seeds the new running width; a newline is skipped and the width restarts at 0.
            if (curWidth >= maxWidth || text.charAt(end_x) == '\n') {
                last_x = end_x;
                allLines.addElement(new String(text.substring(begin_x, last_x)));
                begin_x = end_x;
                if (text.charAt(end_x) == '\n') {
                    begin_x++;
                }
                curWidth = (begin_x == end_x) ? TextRenderer.font.charWidth(text.charAt(end_x)) : 0;

            }
        }

        // If no break happened, `last_x` is still 0 and the whole text becomes one line; a
        // trailing newline at `last_x` is skipped.
        if (last_x < text.length()) {
            if (text.charAt(last_x) == '\n') {
                last_x++;
            }
            allLines.addElement(new String(text.substring(last_x, text.length())));
        }


        lines = new String[allLines.size()];
        for (int i = 0; i < allLines.size(); i++) {
            lines[i] = (String) allLines.elementAt(i);
        }
        return lines;


    }

    public final void showNotify()
    {
    }
}
