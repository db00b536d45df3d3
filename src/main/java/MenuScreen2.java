/*
 * Runs the main menu screen. The constructor builds a random user id, replaces it with a stored
 * one when present, loads the menu images and sets the extra-row flags. Each update() animates the
 * flame and spark on the selected bar, sends input to an open GameCanvas.dialog or moves the
 * selection, and after a confirm counts exitTimer down before opening the chosen screen, a dialog
 * or quitting. render() draws the background, one bar per row through drawItem and a black line
 * cover that scrolls away as scrollY grows. loadSave and saveSave map a 128-byte record onto
 * volume, stage and the DanceGame settings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuScreen2 implements Screen {
    /**
     * Shared buffer for the save record; saveSave writes into it, so loadSave must have run first.
     */
    public static byte[] saveData;
    public static int volume = 100;
    private static int stage = 100;
    /**
     * Current row, from 0 to menuItems.length - 1 + hasMoreGames + hasRecommend; up and down wrap
     * at both ends.
     */
    public static int selectedItem = 0;
    private int menuX;
    private int areaWidth;
    private int areaHeight;
    private boolean exiting;
    /**
     * Grows by 10 per update until it reaches areaHeight + areaWidth / 2; render uses areaHeight -
     * scrollY as the bottom of the line cover.
     */
    private int scrollY = 0;
    /**
     * Set to 11 on confirm; the post-decrement test fires once the old value reaches 0, which is
     * the twelfth update after the confirm.
     */
    private int exitTimer;
    /**
     * Set to 20 when the selection moves, then falls by 3 per update (20, 17, ... 2, 0), sliding
     * the selected bar left into place over seven updates.
     */
    private int shakeOffset;
    private static boolean assetsLoaded = false;
    private static PakArchive loader;
    private static Image bgImage;
    private static Image itemImage;
    private static Image selectedImage;
    private static final String[] menuItems = {"开始游戏", "游戏设置", "帮助关于", "退出游戏"};
    /**
     * Compared with Config.moreGamesLabel; the matching position picks which label frame the extra
     * row shows.
     */
    private static String[] extraItems = {"更多游戏", "精品推荐", "QQ游戏中心"};
    /**
     * 0 or 1, added to the row count; set from Config in loadImages, as is hasRecommend.
     */
    private static int hasMoreGames = 0;
    private static int hasRecommend = 0;
    public static String userId;
    private static Random random = new Random(System.currentTimeMillis());
    private static Image flameImage;
    /**
     * Flame sweep position, advanced by 8 per update and restarted by resetScroll whenever the
     * selection changes.
     */
    private static int scrollX = 0;
    /**
     * Either 0 or the bar image height, toggled with flameFlip at the end of each sweep, so
     * alternate sweeps run along opposite edges of the bar.
     */
    private static int scrollOffset = 0;
    private static int animFrame = 0;
    private static boolean flameFlip = false;
    /**
     * Vertical offset into the lightning image, stepped down by 22 each time the selected bar is
     * drawn, so a new 22-pixel strip shows each frame.
     */
    private int sparkOffset = 0;
    private static Image lightningImage;
    /**
     * Offset below which the spark animation restarts at 0; drawItem picks a new value at every
     * restart.
     */
    private static int sparkLimit = -500;
    private static Image barImage = null;
    public static boolean drawGrid = true;

    public MenuScreen2() {
        this.exiting = false;
        this.exitTimer = 0;
        this.menuX = GameCanvas.clipX;
        this.areaWidth = GameCanvas.canvasWidth;
        this.areaHeight = GameCanvas.canvasHeight;
        XMIDlet.frameDelay = 50;
        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.drawEnabled = true;
        GameCanvas.frameCount = 0;
        // The first two terms are added as ints before the string join, so parts 123 and 45 give
        // "168", not "12345"; Math.abs keeps each remainder non-negative.
        MenuScreen2.userId = Math.abs(MenuScreen2.random.nextInt() % 900000000) + Math.abs(MenuScreen2.random.nextInt() % 90000000) + "";
        MenuScreen2.userId = MenuScreen2.userId + Math.abs(MenuScreen2.random.nextInt() % 99999) + "";
        // Replaces the generated id whenever the "music_HKN" store already holds a record.
        loadUserId();
        this.scrollOffset = 0;
        // Must run before the first render, because it sets the images, the extra-row flags and
        // assetsLoaded.
        loadImages();
        this.scrollOffset = 0;
        RecordSaver.load();
    }


    public final void update() {

        scrollX += 8;
        // Wraps after 65532 so the counter stays bounded; only animFrame % 3 is used, to pick one
        // of three flame frames.
        animFrame = (animFrame > 65532) ? 0 : (animFrame + 1);
        // Ends a sweep short of the bar's right end. For a 120-pixel bar the limit is 120 - 20 - 3
        // = 97, so scrollX passes it on the 13th step (104) and the flame switches edge.
        if (scrollX > barImage.getWidth() - barImage.getWidth() / 6 - 3) {
            scrollX = 0;
            if (!flameFlip) {
                scrollOffset = barImage.getHeight();
                flameFlip = !flameFlip;
            } else {
                scrollOffset = 0;
                flameFlip = !flameFlip;
            }
        }
        // While a dialog is open, it takes all input and the menu stays frozen. The return below
        // also stops scrollY from advancing.
        if (GameCanvas.dialog != null) {
            if (GameCanvas.dialog.loadState != 4) {
                if (GameCanvas.isPressed(327680) || GameCanvas.isPressed(53)) {
                    GameCanvas.dialog.onSelect();
                }
                if (GameCanvas.isPressed(131072)) {
                    // In loadState 2 this key marks the dialog for teardown, which happens on the
                    // next update through the loadState 4 branch below.
                    if (GameCanvas.dialog.loadState == 2) {
                        GameCanvas.dialog.loadState = 4;
                    } else {
                        GameCanvas.dialog.restoreSavedPage();
                    }
                }
                if (GameCanvas.isPressed(8192)) {
                    GameCanvas.dialog.scrollDown();
                }
                if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(16384)) {
                    GameCanvas.dialog.scrollUp();
                }
            } else {
                // The link list is cleared before the dialog reference is dropped, and loading
                // screen 2 follows.
                GameCanvas.dialog.pageLinks = null;
                GameCanvas.dialog = null;
                GameCanvas.showLoading(2, "请稍后...");
            }
            return;
        }

        if (scrollY < areaHeight + areaWidth / 2) {
            scrollY += 10;
        }

        if (!this.exiting) {
            this.shakeOffset -= 3;
            if (this.shakeOffset < 0) {
                this.shakeOffset = 0;
            }

            if (GameCanvas.isPressed(327680) || GameCanvas.isPressed(53)) {
                // Row 3 with the more-games option opens the configured URL at once, with no exit
                // countdown, and the menu stays active.
                if (Config.moreGamesEnabled && selectedItem == 3) {
                    XMIDlet.instance.openPlatformUrl(Config.moreGamesUrl);
                } else {
                    this.exitTimer = 11;
                    this.exiting = true;
                }
            }

            if (GameCanvas.isPressed(4096) || GameCanvas.isPressed(16384)) {
                this.shakeOffset = 20;
                if (selectedItem > 0) {
                    --selectedItem;
                } else {
                    // Wraps to the last row: with both extra rows that is 3 + 1 + 1 = 5.
                    selectedItem = menuItems.length - 1 + hasMoreGames + hasRecommend;
                }
                this.resetScroll();
            }

            if (GameCanvas.isPressed(8192) || GameCanvas.isPressed(32768)) {
                this.shakeOffset = 20;
                this.resetScroll();
                // The flame is reset before the bounds check, so both the step and the wrap to row
                // 0 restart the sweep.
                if (selectedItem < menuItems.length - 1 + hasMoreGames + hasRecommend) {
                    ++selectedItem;
                    return;
                } else {
                    selectedItem = 0;
                }
            }
            return;
        }
        if (this.exitTimer-- < 1) {
            // Frees the menu images and clears assetsLoaded so render stops drawing rows; row 4
            // keeps them.
            if (selectedItem != 4 && hasRecommend == 1) {
                assetsLoaded = false;
                bgImage = null;
                itemImage = null;
                selectedImage = null;
                loader = null;
                System.gc();
            }

            // Rows 0 to 2 open loading screens 9, 8 and 3, and row 5 quits. Rows 3 and 4 depend on
            // which extra rows exist, matching the frame choice in render.
            switch (selectedItem) {
                case 0:
                    GameCanvas.showLoading(9, "读取中...");
                    return;
                case 1:
                    GameCanvas.showLoading(8, "读取中...");
                    return;
                case 2:
                    GameCanvas.showLoading(3, "读取中...");
                    return;
                case 5:
                    XMIDlet.quitRequested = true;
                    return;
                case 3:
                    // With the more-games row present, row 3 does nothing here, because update
                    // already handled it on confirm.
                    if (hasMoreGames == 1) {
                        break;
                    }
                    if (hasRecommend == 1) {
                        GameCanvas.showDialog(1);
                        return;
                    }
                    XMIDlet.quitRequested = true;
                    return;
                case 4:
                    if (hasRecommend == 1 && hasMoreGames == 1) {
                        GameCanvas.showDialog(1);
                        return;
                    }
                    XMIDlet.quitRequested = true;
                default:
                    break;
            }
            return;
        }
    }

    // Returns extraItems.length when the configured label is not found
    private static int indexOfExtra() {
        int index = 3;

        // The bound of 3 matches extraItems.length, and the first match wins.
        for (int i = 0; i < 3; ++i) {
            if (Config.moreGamesLabel.equals(MenuScreen2.extraItems[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    public final void render(Graphics g) {
        if (bgImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The background is drawn even while a
            // dialog is open, and the dialog is painted over it.
            g.drawImage(bgImage, this.menuX, 0, 20);
        }
        if (GameCanvas.dialog != null) {
            // The dialog paints inside a 250 by 300 clip starting 10 pixels down; once loadState
            // is 4 it is no longer painted.
            g.setClip(0, 10, 250, 250 + 50);
            if (GameCanvas.dialog.loadState != 4) {
                GameCanvas.dialog.paint(g);
            }
            return;
        }
        // Cleared by update when images are released, so rows are never drawn with null images.
        if (!assetsLoaded) {
            return;
        }
        // Maps each row to a label frame. With both extra rows, rows 0 to 2 use frames 0 to 2, row
        // 3 uses 5 plus indexOfExtra, row 4 uses 4 and the last row (5) uses 3. The first test
        // must come first so the last row always gets frame 3.
        for (int drawIndex = 0; drawIndex < menuItems.length + hasMoreGames + hasRecommend; drawIndex++) {
            if (drawIndex == 3 + MenuScreen2.hasMoreGames + MenuScreen2.hasRecommend) {
                if (drawIndex == selectedItem) {
                    this.drawItem(g, MenuScreen2.selectedImage, drawIndex, 3, true);
                } else {
                    this.drawItem(g, MenuScreen2.itemImage, drawIndex, 3, false);
                }
            } else if (drawIndex == 3 + MenuScreen2.hasMoreGames && MenuScreen2.hasRecommend == 1) {
                if (drawIndex == selectedItem) {
                    this.drawItem(g, MenuScreen2.selectedImage, drawIndex, 4, true);
                } else {
                    this.drawItem(g, MenuScreen2.itemImage, drawIndex, 4, false);
                }
            } else if (drawIndex == 3 && MenuScreen2.hasMoreGames == 1) {
                if (drawIndex == selectedItem) {
                    this.drawItem(g, MenuScreen2.selectedImage, drawIndex, 5, true);
                } else {
                    this.drawItem(g, MenuScreen2.itemImage, drawIndex, 5, false);
                }
            } else if (drawIndex == selectedItem) {
                this.drawItem(g, MenuScreen2.selectedImage, selectedItem, selectedItem, true);
            } else {
                this.drawItem(g, MenuScreen2.itemImage, drawIndex, drawIndex, false);
            }
        }
        g.setColor(0);
        if (MenuScreen2.drawGrid) {
            // Draws black lines every 2 pixels from the top down to areaHeight - scrollY; a
            // negative count draws nothing.
            for (int drawIndex = 0; drawIndex < (areaHeight - scrollY) / 2; drawIndex++) {
                g.drawLine(0, drawIndex * 2, 240, drawIndex * 2);
            }

            // Adds a 60-line wedge under the cover whose middle gap widens by 8 pixels per line.
            // With areaWidth 240 and areaHeight 320, scrollY stops at 440, which puts the wedge at
            // y -120 to -2, fully off screen.
            for (int drawIndex = 0; drawIndex < 60; drawIndex++) {
                g.drawLine(0, (areaHeight - scrollY) + drawIndex * 2, 120 - drawIndex * 4, (areaHeight - scrollY) + drawIndex * 2);
                g.drawLine(120 + drawIndex * 4, (areaHeight - scrollY) + drawIndex * 2, 240, (areaHeight - scrollY) + drawIndex * 2);
            }
            g.setColor(16711680);
        }
    }

    private void drawItem(Graphics g, Image image, int index, int frame, boolean selected) {
        int barWidth = MenuScreen2.barImage.getWidth();
        int barHeight = MenuScreen2.barImage.getHeight();
        int itemWidth = image.getWidth();
        // The label image stacks eight frames vertically; the clip shows one frame and the image
        // is shifted up by frame * itemHeight.
        int itemHeight = image.getHeight() / 8;
        // At rest, the selected bar sits barWidth / 4 - barWidth / 6 further left than the others
        // (10 pixels for a 120-pixel bar), plus shakeOffset while that decays. Rows are 25 pixels
        // apart, starting at y 12.
        if (selected) {
            //Shined Item

            int x = GameCanvas.screenWidth - MenuScreen2.selectedImage.getWidth() + this.shakeOffset - MenuScreen2.barImage.getWidth() / 4;
            int y = 15 + selectedItem * 25 - 3;
            g.setClip(x, y, barWidth, barHeight);
            g.drawImage(MenuScreen2.barImage, x, y, 0);
            g.setClip(x + 20, y + 3, itemWidth, itemHeight);
            if (index == 3 && MenuScreen2.hasMoreGames == 1) {
                // The extra row's frame is 5 plus the label's position in extraItems, so positions
                // 0 to 2 pick frames 5 to 7.
                g.drawImage(image, x + 20, y - (frame + indexOfExtra()) * itemHeight + 3, 0);
            } else {
                g.drawImage(image, x + 20, y - frame * itemHeight + 3, 0);
            }
            int flameX = GameCanvas.screenWidth - scrollX;

            int flameY = 15 + selectedItem * 25 - 5;
            // The flame image holds three frames side by side; the clip is one frame wide and the
            // image shifts left by (animFrame % 3) * width / 3.
            g.setClip(GameCanvas.screenWidth - flameX + MenuScreen2.barImage.getWidth() - MenuScreen2.barImage.getWidth() / 6, flameY + scrollOffset - 8, flameImage.getWidth() / 3, flameImage.getHeight());
            // Flipped sweeps run rightward from scrollX + 5/6 of the bar width along the lower
            // edge, because scrollOffset is the bar height. Unflipped sweeps run leftward from the
            // screen width along the upper edge.
            if (flameFlip) {
                g.drawImage(MenuScreen2.flameImage, GameCanvas.screenWidth - flameX + MenuScreen2.barImage.getWidth() - MenuScreen2.barImage.getWidth() / 6 - animFrame % 3 * MenuScreen2.flameImage.getWidth() / 3, flameY + scrollOffset - 8, 0);
            } else {
                g.setClip(flameX, flameY - 4, flameImage.getWidth() / 3, flameImage.getHeight());
                g.drawImage(flameImage, flameX - animFrame % 3 * MenuScreen2.flameImage.getWidth() / 3, flameY + scrollOffset - 4, 0);
            }
            //绘制电光效果
            x = 240 - MenuScreen2.barImage.getWidth() + Math.abs(random.nextInt() % MenuScreen2.lightningImage.getWidth()) + 10;
            y = flameY + 3;
            g.setClip(x, y, 100, 22);
            g.drawImage(MenuScreen2.lightningImage, x, y + this.sparkOffset, 0);
            this.sparkOffset -= 22;
            // With limit -500 the offsets run 0, -22, ... -484 over 23 draws, and the next step to
            // -506 restarts. A limit of 30 restarts after every draw, so only the first strip
            // shows. Otherwise the new limit lies between -1049 and -351.
            if (this.sparkOffset < MenuScreen2.sparkLimit) {
                this.sparkOffset = 0;
                if (Math.abs(random.nextInt()) % 2 == 1) {
                    MenuScreen2.sparkLimit = 30;
                } else {
                    MenuScreen2.sparkLimit = random.nextInt() % 350 - 700;
                }
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        } else {

            int x = GameCanvas.screenWidth - MenuScreen2.selectedImage.getWidth() - MenuScreen2.barImage.getWidth() / 6;
            int y = 15 + index * 25 - 3;
            g.setClip(x, y, barWidth, barHeight);
            g.drawImage(MenuScreen2.barImage, x, y, 0);
            g.setClip(x + 20, y + 3, itemWidth, itemHeight);
            if (index == 3 && MenuScreen2.hasMoreGames == 1) {
                g.drawImage(image, x + 20, y - (frame + indexOfExtra()) * itemHeight + 3, 0);
            } else {
                g.drawImage(image, x + 20, y - frame * itemHeight + 3, 0);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Restarts the flame on the unflipped, upper-edge sweep from the right side.
     */
    private void resetScroll() {
        scrollX = 0;
        scrollOffset = 0;
        flameFlip = false;
    }

    /**
     * The record must be exactly 128 bytes, or it is rebuilt with defaults and written back.
     * Layout: 0 volume, 1 stage, 10 to 14 key indices, 20 speed, 21 mode.
     */
    public static void loadSave() {
        saveData = RecordStoreUtil.loadRecord("GameSaveVos");
        if (saveData == null || saveData.length != 128) {
            System.out.println("RMS Data Init ");
            saveData = new byte[128];

            for (int i = 0; i < 128; ++i) {
                saveData[i] = 0;
            }

            saveData[0] = 100;
            saveData[1] = 100;
            saveData[10] = 4;
            saveData[11] = 1;
            saveData[12] = 5;
            saveData[13] = 3;
            saveData[14] = 6;
            saveData[20] = 4;
            saveData[21] = 3;
            RecordStoreUtil.saveRecord(saveData, "GameSaveVos");
        }

        volume = saveData[0];
        stage = saveData[1];

        // Only stored key indices from 0 to 9 are applied; any other value leaves that
        // DanceGame.keyIndices entry as it was. Speed and mode are copied without a check.
        for (int i = 0; i < 5; ++i) {
            if (saveData[i + 10] >= 0 && saveData[i + 10] < 10) {
                DanceGame.keyIndices[i] = saveData[i + 10];
            }
        }
        DanceGame.speed = saveData[20];
        DanceGame.mode = saveData[21];
        System.out.println("Save Loaded ");
    }

    /**
     * Every field is cast to a byte, so values must stay within -128 to 127. For example, volume
     * 200 would load back as -56.
     */
    public static void saveSave() {
        // Writes into the existing buffer, so bytes outside the mapped offsets keep whatever was
        // loaded.
        saveData[0] = (byte) volume;
        saveData[1] = (byte) stage;
        saveData[10] = (byte) DanceGame.keyIndices[0];
        saveData[11] = (byte) DanceGame.keyIndices[1];
        saveData[12] = (byte) DanceGame.keyIndices[2];
        saveData[13] = (byte) DanceGame.keyIndices[3];
        saveData[14] = (byte) DanceGame.keyIndices[4];
        saveData[20] = (byte) DanceGame.speed;
        saveData[21] = (byte) DanceGame.mode;
        RecordStoreUtil.saveRecord(saveData, "GameSaveVos");
    }

    private static void loadImages() {
        loader = new PakArchive("/main.pak");
        MenuScreen2.bgImage = loader.getImage("/main.png");
        MenuScreen2.itemImage = loader.getImage("/menu1.png");
        MenuScreen2.selectedImage = loader.getImage("/menu2.png");
        MenuScreen2.lightningImage = loader.getImage("/lightning.png");
        MenuScreen2.flameImage = loader.getImage("/huohua.png");
        MenuScreen2.barImage = loader.getImage("/bar.png");
        // hasMoreGames becomes 1 whenever more games are enabled, whether or not the label matches
        // an extraItems entry.
        if (Config.moreGamesEnabled) {
            for (byte i = 0; i < MenuScreen2.extraItems.length; ++i) {
                if (Config.moreGamesLabel.equals(MenuScreen2.extraItems[i])) {
                    break;
                }
            }

            MenuScreen2.hasMoreGames = 1;
        }
        if (Config.recommendEnabled) {
            MenuScreen2.hasRecommend = 1;
        }
        // The archive is dropped once the images are extracted. assetsLoaded is set last, so rows
        // are drawn only after every image and flag is ready.
        loader = null;
        MenuScreen2.assetsLoaded = true;
    }

    public static void loadUserId() {
        try {
            // Passing true creates the store if it is missing. When the store is empty, nothing is
            // read and the constructor's random id stays.
            RecordStore store = RecordStore.openRecordStore("music_HKN", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                // Record 1 is read as a single UTF string. Any exception, such as a missing record
                // 1, is swallowed and the current id is kept.
                MenuScreen2.userId = input.readUTF();
                input.close();
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }


}
