/*
 * Runs the song-selection menu. The constructor loads shared images from menu.pak and the current
 * song's pictures, update turns key presses into song changes, loading requests and an optional
 * ranking prompt, and render paints the selection each frame. The images live in static fields,
 * and loaded gates render so it draws nothing after releaseResources clears them. Whenever
 * DanceGame.songIndex changes, loadSongImages rebuilds the song images and time digits.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Screen {
    private int menuTickA = 0;
    private int menuTickB = 0;

    /**
     * Set true only at the end of loadResources and false in releaseResources; render checks it
     * before touching any image.
     */
    private static boolean loaded = false;
    private static PakArchive pak = null;
    private static Image[] images;
    private static Image songBackground;
    private static Image backBuffer;
    private static Image songCover;
    /**
     * Each value is held for six frames, so render, indexing by frameCount modulo 24, cycles
     * through 0, 5, 3 and 6 every 24 frames.
     */
    private int[] waveOffsets = null;
    private static Image numberFont;
    private static Image timeImage;
    private static int[] timeDigits = new int[3];
    private static Image propertyImage = null;
    private static Image songNameImage = null;
    /**
     * Indexed by DanceGame.songIndex, like songDurations and DanceGame.songCodes, so all three must
     * stay the same length and order.
     */
    private static String[] songNames = {"zyt", "bdr", "xyx", "she", "beyond", "gmm", "fir", "rze", "zxw", "syz", "chl", "zjl"};
    private static int[] songDurations = {0xfd, 204, 75, 192, 228, 203, 210, 0xbb, 169, 189, 229, 228};
    public static boolean rankEnabled = false;
    private static boolean rankPromptOpen = false;
    /**
     * Counts frames only while the prompt is open, wrapping to 0 once it passes 65530.
     */
    private static int frameCounter = 0;
    
    private static String confirmText = "是否进行积分排行?\n\n点击确定将会更改游戏设置，并在统一模式下进行分数排行。";
    /**
     * Wrapped once when the class is initialised, so GameCanvas.screenWidth must already be set by
     * then.
     */
    private static String[] confirmLines = TextRenderer.wrapText(confirmText, (GameCanvas.screenWidth - 25));
    private static Image helpImage = null;

    /**
     * images must be re-created here because releaseResources sets the array to null;
     * loadResources already ends with loadSongImages, so the second call reloads the same song.
     */
    public MainMenu() {
        this.waveOffsets = new int[] {
            0, 0, 0, 0, 0, 0, 
	    5, 5, 5, 5, 5, 5, 
	    3, 3, 3, 3, 3, 3,
	    6, 6, 6, 6, 6, 6
        };
        XMIDlet.frameDelay = 0x21;
        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.drawEnabled = true;
        GameCanvas.frameCount = 0;
        TextRenderer.setSpacing(1, 6);
        images = new Image[21];
        loadResources();
        loadSongImages();
    }

    public final void update() {
        if (!rankPromptOpen) {
            // This key opens the ranking prompt only when purchaseRecord holds 1 for the current
            // song; otherwise it goes straight to loading state 12.
            if (GameCanvas.isPressed(327680)) {
                if (GameCanvas.purchaseRecord[DanceGame.songIndex] == 1) {
                	rankPromptOpen = true;
                } else {
                    GameCanvas.showLoading(12, "读取中...");
                    rankPromptOpen = false;
                }
            }
            if (GameCanvas.isPressed(131072)) {
                loadSongImages();
                GameCanvas.showLoading(2, "读取中...");
                rankPromptOpen = false;
            }
            // Moving left from index 0 wraps to the last song and moving right from the last wraps
            // to 0, each followed by a reload of the song images.
            if (GameCanvas.isPressed(16384)) {
                if (DanceGame.songIndex > 0) {
                    DanceGame.songIndex--;
                } else {
                	DanceGame.songIndex = DanceGame.songCodes.length - 1;
                }
                loadSongImages();
            }
            if (GameCanvas.isPressed(32768)) {
                if (DanceGame.songIndex < DanceGame.songCodes.length - 1) {
                	DanceGame.songIndex++;
                    loadSongImages();
                } else {
                	DanceGame.songIndex = 0;
                    loadSongImages();
                }
            }
        } else {
            if (rankPromptOpen) {
            	frameCounter = frameCounter > 65530 ? 0 : frameCounter + 1;
                // Confirming, or releasing 131072 to cancel, both go to loading state 6 and free
                // the menu images; they differ only in rankEnabled.
                if (GameCanvas.isPressed(65536) || GameCanvas.isPressed(327680)) {
                	rankEnabled = true;
                    GameCanvas.showLoading(6, "读取中...");
                    releaseResources();
                    rankPromptOpen = false;
                } else if (GameCanvas.isReleased(131072)) {
                	rankEnabled = false;
                    GameCanvas.showLoading(6, "读取中...");
                    releaseResources();
                    rankPromptOpen = false;
                }
            }
            System.out.println("MainMenu.recordDate[21]===>" + MenuScreen2.saveData[21]);
            // Runs on every update while the prompt is open, including the one that closes it, so
            // rankEnabled picks fixed speed 4 and mode 3 or restores the saved settings.
            if (rankEnabled) {
            	DanceGame.speed = 4;
            	DanceGame.mode = 3;
                return;
            } else {
            	DanceGame.speed = SettingCanvas.savedSpeed;
            	DanceGame.mode = SettingCanvas.savedMode;
            }
        }
    }

    /**
     * A missing image ends the loads early with that image and any later one left null, but the
     * time digits are still recomputed.
     */
    private static void loadSongImages() {
        try {
            songBackground = null;
            songCover = null;
            songNameImage = null;
            songBackground = Image.createImage("/mid/" + DanceGame.songCodes[DanceGame.songIndex] + "_.png");
            songCover = Image.createImage("/mid/" + DanceGame.songCodes[DanceGame.songIndex] + ".png");
            songNameImage = Image.createImage("/mid/" + songNames[DanceGame.songIndex] + "_name.png");
        } catch (IOException iOException) {
        }
        // For 204 seconds this gives 3, then 24 / 10 = 2 and 24 % 10 = 4, shown as 3:24.
        int seconds = songDurations[DanceGame.songIndex];
        timeDigits[0] = seconds / 60;
        timeDigits[1] = (seconds % 60) / 10;
        timeDigits[2] = (seconds % 60) % 10;
    }

    public final void render(Graphics g) {
        if (!loaded) {
            return;
        }
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

        // Left and right selection arrows swing with the frame counter
        int pointX = 2, pointY = 34;
        // The clip is half the width of images[1], so each arrow shows one half of it.
        int pointWidth = images[1].getWidth() / 2;
        int pointHeight = images[1].getHeight();
        g.setClip(pointX - (AnimMath.wave(GameCanvas.frameCount * 11) / 68), pointY, pointWidth, pointHeight);
        g.drawImage(images[1], pointX - (AnimMath.wave(GameCanvas.frameCount * 11) / 68), pointY, 0);
        
        g.setClip(30 + songBackground.getWidth() + (AnimMath.wave(GameCanvas.frameCount * 11) / 68), pointY, pointWidth, pointHeight);
        // Drawing pointWidth left of the clip brings the image's right half into the window; the
        // two arrows share one wave offset with opposite signs, so they move apart and together.
        g.drawImage(images[1], 30 + songBackground.getWidth() + (AnimMath.wave(GameCanvas.frameCount * 11) / 68) - pointWidth, pointY, 0);
        
        // propertyImage holds five stacked strips; strip i is clipped to one fifth of the height
        // and the image is raised by i fifths so that strip lands at y = 160 + 22 * i.
        for (int i = 0; i < 5; i++) {
            g.setClip(15, 160 + 22 * i, propertyImage.getWidth(), propertyImage.getHeight() / 5);
            g.drawImage(propertyImage, 15, 160 + 22 * i - ((i * propertyImage.getHeight()) / 5), 0);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        TextRenderer.drawImageText(g, images, String.valueOf(DanceGame.songBpms[DanceGame.songIndex]), 60, 182);
        TextRenderer.drawImageText(g, images, String.valueOf(DanceGame.songDivisions[DanceGame.songIndex]), 60, 204);
        
        // Modes 2 and 3 select images[16] and modes 1 and 3 select images[18], so ranking mode 3
        // shows both.
        g.drawImage(images[(DanceGame.mode == 2 || DanceGame.mode == 3) ? 16 : 17], 60, 160, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[(DanceGame.mode == 3 || DanceGame.mode == 1) ? 18 : 19], 60, 226, Graphics.TOP | Graphics.LEFT);

        g.drawImage(songCover, (76 - songCover.getWidth() / 2), 106, Graphics.TOP | Graphics.LEFT);
        g.drawImage(songNameImage, 60, 248, Graphics.TOP | Graphics.LEFT);
        
        GraphicsUtil.drawRotated(g, songBackground, 0, 0, songBackground.getWidth(), songBackground.getHeight(),
        	waveOffsets[(GameCanvas.frameCount % waveOffsets.length)],
        	23, -10);
        if (!rankPromptOpen) {
        	GraphicsUtil.drawClipped(g, images[20], 0, GameCanvas.screenHeight - images[20].getHeight() / 4,
                0, images[20].getWidth(), images[20].getHeight() / 4);
        	GraphicsUtil.drawClipped(g, images[20], GameCanvas.screenWidth - images[20].getWidth(),
                GameCanvas.screenHeight - images[20].getHeight() / 4, 1, images[20].getWidth(), images[20].getHeight() / 4);
        }
        // The minute digit gets shift -10 and both seconds digits +20, opening a gap for the
        // separator; with 10-pixel glyphs the digits land at x 31, 71 and 81.
        int digitShift = 0;
        for (int j = 0; j < 3; j++) {
            if (j >= 1) {
                digitShift = 20;
            }
            if (j == 0) {
                digitShift = -10;
            }
            GraphicsUtil.drawDigits(g, numberFont, String.valueOf(timeDigits[j]), 
            		(76 - (((numberFont.getWidth() / 10) * 3) / 2) + (j * numberFont.getWidth() / 10)) + digitShift - 20, 138, 10, 10);
        }
        // With 10-pixel glyphs timeX is 51, inside that gap; the left half of timeImage goes there
        // and its right half 50 pixels further right.
        int timeX = (76 - (((numberFont.getWidth() / 10) * 3) / 2) + (numberFont.getWidth() / 10)) - 20;
        int timeWidth = timeImage.getWidth() / 2;
        int timeHeight = timeImage.getHeight();
        g.setClip(timeX, 138, timeWidth, timeHeight);
        g.drawImage(timeImage, timeX, 138, 0);
        g.setClip(timeX + 40 + 10, 138, timeWidth, timeHeight);
        g.drawImage(timeImage, (timeX + 40 + 10) - timeWidth, 138, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        if (rankPromptOpen) {
        	paintConfirm(g);
        }
    }

    /**
     * images must already hold 21 slots: 0 is the background, 1 the arrows, 2 to 19 hold /0.png to
     * /17.png and 20 holds /menu.png.
     */
    private static void loadResources() {
        pak = null;
        pak = new PakArchive("/menu.pak");
        images[0] = pak.getImage("/SelectSong.png");
	images[1] = pak.getImage("/SelectSongPoint.png");
		
		numberFont = pak.getImage("/num.png");
        timeImage = pak.getImage("/time_ms.png");
        propertyImage = pak.getImage("/propertyImg.png");
        
        for (int iter = 2; iter < images.length - 1; iter++) {
                images[iter] = pak.getImage("/" + (iter - 2) + ".png");
        }
        
        images[images.length - 1] = pak.getImage("/menu.png");
        
        pak = null;
        loadSongImages();
        loaded = true;

        // Sized from songBackground, so the song background must have loaded by this point.
        backBuffer = Image.createImage(songBackground.getWidth(), songBackground.getHeight());
        backBuffer.getGraphics();

        PakArchive helpPak = new PakArchive("/help.pak");
        helpImage = helpPak.getImage("/help.png");
    }
    
    /**
     * Clears loaded first so render stops drawing, then drops the image references; only the
     * constructor restores them.
     */
    private static void releaseResources() {
        loaded = false;
        pak = null;
        images = null;
        songBackground = null;
        songCover = null;
        propertyImage = null;
        timeImage = null;
        numberFont = null;
        songNameImage = null;
        helpImage = null;
        System.gc();
    }
    
    private static void paintConfirm(Graphics g) {
        g.drawImage(helpImage, 0, 0, 0);
        
        g.setColor(0);
        // Each wrapped line is centred horizontally, starting a quarter down the screen and spaced
        // fontHeight + 2 pixels apart.
        for (int h = 0; h < confirmLines.length; h++) {
            TextRenderer.drawStyledString(g, confirmLines[h],  
                    (GameCanvas.screenWidth - TextRenderer.stringWidth(confirmLines[h])) >> 1, 
                        2 + ((GameCanvas.screenHeight / 4) + ((TextRenderer.fontHeight + 2) * h)),
                        16777215, 0, 253456);
        }
        // Repainting helpImage clipped to the bottom strip covers any text that reached it before
        // the soft-key labels are drawn.
        int y = GameCanvas.screenHeight - TextRenderer.getLineHeight() - 1;
        g.setClip(0, y, GameCanvas.screenWidth, GameCanvas.screenHeight - y);
        g.drawImage(helpImage, 0, 0, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        // Both labels go to GameCanvas.graphics rather than g, 3 pixels in from the bottom
        // corners.
        TextRenderer.drawStyledString(GameCanvas.graphics,
            "确定", 3, GameCanvas.screenHeight - TextRenderer.fontHeight - 3, -1, -0x1000000, 253456);
        TextRenderer.drawStyledString(GameCanvas.graphics,
            "取消", GameCanvas.screenWidth - TextRenderer.stringWidth("返回") - 3, 
                    GameCanvas.screenHeight - TextRenderer.fontHeight - 3, -1, -0x1000000, 253456);
    }
    
}
