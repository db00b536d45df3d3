/*
 * Shows a song's results. update() raises each displayed counter by one per frame toward the
 * DanceGame totals, then once all match records any new best combo or score in bestRecords, saves,
 * and handles the upload prompt and leaving. render() draws the image-digit results, or, once
 * uploadPending is set, paintResult with the prompt or the stored bests. An open GameCanvas.dialog
 * overrides both. Images come from menu.pak into a shared static array that releaseImages drops on
 * leaving.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreScreen implements Screen {
    /**
     * Displayed counters, starting at 0 and climbing one step per update toward the DanceGame
     * values.
     */
    private int perfectCount, goodCount, missCount;
    public static int maxCombo;
    private int accuracyPercent;
    public static int maxScore;
    /**
     * Becomes true only after an update in which no counter moved; input and the best-record check
     * wait for it.
     */
    private boolean updated = false;
    private static Image[] images;
    private static PakArchive loader;
    /**
     * One row per song, matching the 12 songNames. Column 1 holds the best combo and column 2 the
     * best score; column 0 is not touched here.
     */
    public static int[][] bestRecords = new int[12][3];
    /**
     * Makes the best-record update and RecordSaver.save run once per results screen.
     */
    private boolean resultsLoaded;
    /**
     * Switches render to paintResult and update to the prompt handling.
     */
    private boolean uploadPending;
    /**
     * True when this run beat a stored best, which decides between the upload prompt and the "not
     * beaten" text.
     */
    private static boolean showUploadPrompt = false;

    public static String[] songNames = new String[]{"明天会更好", "火之战车", "爱的主打歌", "superstar", "不再犹豫", "不怕不怕", "我要飞", "挥着翅膀的女孩", "眉飞色舞", "绿光", "花花宇宙", "青花瓷"};
    private static Image upScoreImage = null;

    public ScoreScreen() {
        XMIDlet.frameDelay = 10;
        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.drawEnabled = true;
        GameCanvas.frameCount = 0;
        TextRenderer.setSpacing(0, 5);
        // The array must exist before loadImages fills its 20 slots.
        images = new Image[20];
        loadImages();
        resultsLoaded = false;
        uploadPending = false;
        // Resetting the shared totals makes the score and combo count up from 0.
        maxScore = 0;
        maxCombo = 0;
    }

    public final void update() {
        if (GameCanvas.dialog != null) {
            if (GameCanvas.dialog.loadState != 4) {
                // The first key code selects only when MainMenu.rankEnabled; key code 53 selects
                // in both cases.
                if ((MainMenu.rankEnabled && GameCanvas.isPressed(327680)) || GameCanvas.isPressed(53)) {
                    GameCanvas.dialog.onSelect();
                }
                if (GameCanvas.isPressed(131072)) {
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
                GameCanvas.dialog.pageLinks = null;
                GameCanvas.dialog = null;
                // Tearing down the dialog here leads to loading screen 9.
                GameCanvas.showLoading(9, "请稍后...");
            }
            return;
        }
        // waitingToLeave ends up true only while an upload is pending with no prompt shown. In that
        // case the only action left is returning to screen 9.
        boolean waitingToLeave = false;
        if (uploadPending) {
            if (showUploadPrompt) {
                // With the prompt shown, these keys open dialog 0, while key code 131072 goes to
                // screen 9 and frees the images.
                if (GameCanvas.isPressed(327680) || GameCanvas.isPressed(65536)) {
                    GameCanvas.showDialog(0);

                } else {
                    if (GameCanvas.isPressed(131072)) {
                        GameCanvas.showLoading(9, "读取中...");
                        releaseImages();
                        return;
                    }
                }
                waitingToLeave = false;
            } else {

                if (GameCanvas.isPressed(327680) || GameCanvas.isPressed(65536)) {
                    GameCanvas.showLoading(9, "读取中...");
                    releaseImages();
                }
                waitingToLeave = true;
            }
        }
        if (waitingToLeave) {
            return;
        }
        if (updated) {
            // With ranking enabled, confirming moves to the upload stage; without it, the first
            // key code goes to screen 9 and 131072 goes to screen 2.
            if (MainMenu.rankEnabled && (GameCanvas.isPressed(65536) || GameCanvas.isPressed(327680))) {
                uploadPending = true;
            } else {
                if (GameCanvas.isPressed(327680) && !MainMenu.rankEnabled) {
                    GameCanvas.showLoading(9, "读取中...");
                    releaseImages();
                } else if (GameCanvas.isPressed(131072)) {
                    GameCanvas.showLoading(2, "读取中...");
                    releaseImages();
                }
            }
            if (!resultsLoaded) {
                // Each column keeps the higher of the stored value and this run's when either value
                // is higher. The prompt is shown only in that case.
                if (maxCombo > bestRecords[DanceGame.songIndex][1] || maxScore > bestRecords[DanceGame.songIndex][2]) {
                    bestRecords[DanceGame.songIndex][1] = Math.max(maxCombo, bestRecords[DanceGame.songIndex][1]);
                    bestRecords[DanceGame.songIndex][2] = Math.max(maxScore, bestRecords[DanceGame.songIndex][2]);
                    showUploadPrompt = true;
                } else {
                    showUploadPrompt = false;
                }
                // Saves even when no best improved.
                RecordSaver.save();
                resultsLoaded = true;
            }
            return;
        }
        // When isPressed(-1) reports true, all counters jump to their final values at once.
        if (GameCanvas.isPressed(-1)) {
            perfectCount = DanceGame.perfectCount;
            goodCount = DanceGame.goodCount;
            missCount = DanceGame.missCount;
            maxCombo = DanceGame.maxCombo;
            maxScore = DanceGame.score;
            updated = true;
        }
        // Any counter that still moves clears this again, so it stays true only when all have
        // caught up. A score of 1500 takes 1500 updates unless the jump fires.
        updated = true;
        if (DanceGame.perfectCount + DanceGame.goodCount + DanceGame.missCount != 0) {
            // Integer percentage of non-miss hits: 40 perfect, 8 good and 2 miss give 4800 / 50 =
            // 96. With no hits at all, the previous value stays.
            this.accuracyPercent = (DanceGame.perfectCount + DanceGame.goodCount) * 100 / (DanceGame.perfectCount + DanceGame.goodCount + DanceGame.missCount);
        }
        if (this.perfectCount < DanceGame.perfectCount) {
            ++this.perfectCount;
            this.updated = false;
        }
        if (this.goodCount < DanceGame.goodCount) {
            ++this.goodCount;
            this.updated = false;
        }
        if (this.missCount < DanceGame.missCount) {
            ++this.missCount;
            this.updated = false;
        }
        if (this.maxCombo < DanceGame.maxCombo) {
            ++this.maxCombo;
            this.updated = false;
        }
        if (this.maxScore < DanceGame.score) {
            ++this.maxScore;
            this.updated = false;
        }
    }

    public final void render(final Graphics g) {
        if (GameCanvas.dialog != null) {
            GameCanvas.clearScreen(0);
            g.setClip(0, 10, 250, 250 + 50);
            if (GameCanvas.dialog.loadState != 4) {
                GameCanvas.dialog.paint(g);
            }
            return;
        }
        if (!uploadPending) {
            g.drawImage(images[0], 0, 0, 0);
            // Each number is right-aligned against its column by getXOffset, with rows 33 pixels
            // apart.
            TextRenderer.drawImageText(g, images, String.valueOf(perfectCount), getXOffset(perfectCount, 190 - 32), 19);
            TextRenderer.drawImageText(g, images, String.valueOf(goodCount), getXOffset(goodCount, 190 - 32), 52);
            TextRenderer.drawImageText(g, images, String.valueOf(missCount), getXOffset(missCount, 190 - 32), 85);
            TextRenderer.drawImageText(g, images, String.valueOf(maxCombo), getXOffset(maxCombo, 190 - 32), 118);
            TextRenderer.drawImageText(g, images, String.valueOf(accuracyPercent), getXOffset(accuracyPercent, 190 - 32), 151);
            TextRenderer.drawImageText(g, images, String.valueOf(maxScore), getXOffset(maxScore, 180 - 10), 267);
            if (MainMenu.rankEnabled) {
                // With ranking, the upload image sits along the bottom edge; otherwise a
                // quarter-height strip of images[19] fills the left corner.
                GraphicsUtil.drawClipped(g, ScoreScreen.upScoreImage, 0, GameCanvas.screenHeight - ScoreScreen.upScoreImage.getHeight() - 1, 0, ScoreScreen.upScoreImage.getWidth(), ScoreScreen.upScoreImage.getHeight());
            } else {
                GraphicsUtil.drawClipped(g, ScoreScreen.images[19], 0, GameCanvas.screenHeight - ScoreScreen.images[19].getHeight() / 4, 2, ScoreScreen.images[19].getWidth(), ScoreScreen.images[19].getHeight() / 4);
            }
            GraphicsUtil.drawClipped(g, ScoreScreen.images[19], GameCanvas.screenWidth - ScoreScreen.images[19].getWidth() / 2, GameCanvas.screenHeight - ScoreScreen.images[19].getHeight() / 4, 3, ScoreScreen.images[19].getWidth(), ScoreScreen.images[19].getHeight() / 4);
        } else {
            paintResult(g);
        }
    }

    /**
     * Places the number's right edge at baseX + 30. For baseX 158 and a 24-pixel-wide text, it
     * starts at 164 and ends at 188.
     */
    private int getXOffset(int value, int baseX) {
        return baseX - TextRenderer.imageTextWidth(String.valueOf(value), images) + 3 * 10;
    }

    private static void paintResult(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (showUploadPrompt) {
            String message = "上传积分后，在菜单中“全球排行”内可以看到积分排行。你的成绩将受众人所瞩目，万人之上的荣誉从此开始！";

            // Wraps the message to the screen width minus 20. Line i is drawn at the absolute
            // value of height / 2 - lineHeight * (1 - i); at height 320 and line height 16 that
            // gives 144, 160 and 176.
            String[] lines = TextRenderer.wrapText(message, GameCanvas.screenWidth - 20);

            for (int i = 0; i < lines.length; ++i) {
                TextRenderer.drawOutlinedString(graphics, lines[i], GameCanvas.screenWidth / 2 - TextRenderer.stringWidth(lines[i]) / 2, Math.abs(GameCanvas.screenHeight / 2 - TextRenderer.getLineHeight() * (1 - i)), 0, 16777215);
            }

            graphics.drawString("上传积分？", GameCanvas.screenWidth / 2 - TextRenderer.stringWidth("上传积分？") / 2, 10, 0);
            graphics.setColor(16777215);
            graphics.drawString("确定", 3, GameCanvas.screenHeight - graphics.getFont().getHeight() - 3, 0);
            graphics.drawString("取消", GameCanvas.screenWidth - TextRenderer.stringWidth("取消") - 3, GameCanvas.screenHeight - graphics.getFont().getHeight() - 3, 0);
        } else {
            graphics.setColor(16777215);
            //Draw max combo and score
            TextRenderer.drawOutlinedString(graphics,
                    "最高连击数：" + bestRecords[DanceGame.songIndex][1],
                    GameCanvas.screenWidth / 2
                            - TextRenderer.stringWidth("最高连击数：" + bestRecords[DanceGame.songIndex][1]) / 2,
                    (GameCanvas.screenHeight >> 1) + TextRenderer.fontHeight + 10,
                    0,
                    16777215);

            // Reuses the first line's width for x, so both best-record lines start at the same
            // left edge.
            TextRenderer.drawOutlinedString(
                    graphics,
                    "最高单曲得分：" + bestRecords[DanceGame.songIndex][2],
                    GameCanvas.screenWidth / 2
                            - TextRenderer.stringWidth("最高连击数：" + bestRecords[DanceGame.songIndex][1]) / 2,
                    (GameCanvas.screenHeight >> 1) + TextRenderer.fontHeight + 35,
                    0,
                    16777215);
            TextRenderer.drawOutlinedString(graphics, "未突破最高成绩!",
                    GameCanvas.screenWidth / 2 - TextRenderer.stringWidth("未突破最高成绩!") / 2,
                    (GameCanvas.screenHeight >> 2) + TextRenderer.fontHeight,
                    0, 16777215);
            graphics.drawString("返回", 3, GameCanvas.screenHeight - graphics.getFont().getHeight() - 3, 0);
        }
    }

    private static void loadImages() {
        loader = new PakArchive("/menu.pak");
        images[0] = loader.getImage("/GameEnd.png");
        // Slots 1 to 18 hold "/0.png" to "/17.png", one less than the slot index, which is the
        // glyph set TextRenderer draws from.
        for (int i = 1; i < images.length - 1; i++) {
            images[i] = loader.getImage("/" + (i - 1) + ".png");
        }
        // The last slot holds menu1.png, used for the corner strips.
        images[images.length - 1] = loader.getImage("/menu1.png");
        upScoreImage = loader.getImage("/upScore.png");
        loader = null;
    }

    /**
     * Drops the static images so they can be collected; the next ScoreScreen constructor allocates
     * and loads them again.
     */
    private static void releaseImages() {
        ScoreScreen.images = null;
        ScoreScreen.upScoreImage = null;
    }
}
