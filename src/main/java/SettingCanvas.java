/*
 * Settings screen with four rows: volume, speed, mode and difficulty. Key masks 8192 and 4096 move
 * selected down and up, wrapping at both ends. Masks 16384 and 32768 change the selected row's
 * value. Mode and difficulty are two bits of the single value DanceGame.mode. Mask 0x50000 frees
 * the images, shows a loading screen, saves, and copies speed and mode into the static saved
 * fields. Mask 0x20000 frees the images and shows the loading screen without saving. render draws
 * the cursor and each value 50 pixels per row apart.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SettingCanvas implements Screen {
	private int selected = 0;
	private String[] labels = new String[] { "音量：", "速度：", "模式：", "难度：" };
	private static PakArchive pak;
	private Image background;
	private Image cursor;
	private Image arrow;
	private Image levelImage;
	private Image modeImage;
	private Image digits;
	private Image okImage;
	/**
	 * Initial values come from save slots 20 and 21 when the class is first loaded.
	 */
	public static int savedSpeed = MenuScreen2.saveData[20];
	public static int savedMode = MenuScreen2.saveData[21];

	public SettingCanvas() {
		XMIDlet.frameDelay = 10;
		GameCanvas.inputEnabled = true;
		GameCanvas.updateEnabled = true;
		GameCanvas.drawEnabled = true;
		GameCanvas.frameCount = 0;
		pak = new PakArchive("/setting.pak");
		this.background = pak.getImage("/set1.png");
		this.cursor = pak.getImage("/current1.png");
		this.arrow = pak.getImage("/current2.png");
		this.levelImage = pak.getImage("/level.png");
		this.modeImage = pak.getImage("/mode.png");
		this.digits = pak.getImage("/num.png");
		this.okImage = pak.getImage("/ok.png");
		pak = null;
	}

	public final void update() {
		// The images are released before the loading screen is requested, and saveSave runs before
		// speed and mode are copied.
		if (GameCanvas.isPressed(0x50000)) {
			releaseImages();
			GameCanvas.showLoading(2, "读取中...");
			MenuScreen2.saveSave();
			savedSpeed = DanceGame.speed;
			savedMode = DanceGame.mode;
		}

		if (GameCanvas.isPressed(0x20000)) {
			releaseImages();
			GameCanvas.showLoading(2, "读取中...");
		}
		if (GameCanvas.isPressed(8192)) {
			// Moving down from row 3 wraps to 0. Moving up from row 0 wraps to 3.
			selected = (selected + 1) % this.labels.length;
		}
		if (GameCanvas.isPressed(4096)) {
			this.selected -= 1;
			if (this.selected < 0)
				selected = (this.labels.length - 1);
		}
		switch (selected) {
		case 0:
			// Volume uses isHeld, so it changes by 1 every frame the key is down, within 0 to 100.
			if ((GameCanvas.isHeld(16384)) && (MenuScreen2.volume > 0))
				MenuScreen2.volume -= 1;

			if ((GameCanvas.isHeld(32768)) && (MenuScreen2.volume < 100)) {
				MenuScreen2.volume += 1;
				return;
			}
			break;
		case 1:
			// Speed uses isPressed, so each press changes it by 1, within 1 to 10.
			if ((GameCanvas.isPressed(16384)) && (DanceGame.speed > 1)) {
				DanceGame.speed -= 1;
			}
			if ((GameCanvas.isPressed(32768)) && (DanceGame.speed < 10)) {
				DanceGame.speed += 1;
				return;
			}
			break;
		case 2:
			// toggles the mode bit (value 2) of the option flags
			if (GameCanvas.isPressed(49152)) {
				// Same as mode XOR 2: 3 becomes 1 and 0 becomes 2. A mode outside 0 to 3 is left
				// unchanged.
				if (DanceGame.mode == 3) {
					DanceGame.mode = 1;
					return;
				}
				if (DanceGame.mode == 1) {
					DanceGame.mode = 3;
					return;
				}
				if (DanceGame.mode == 2) {
					DanceGame.mode = 0;
					return;
				}
				if (DanceGame.mode == 0) {
					DanceGame.mode = 2;
					return;
				}
			}
			break;
		case 3:
			// toggles the difficulty bit (value 1) of the option flags
			if (GameCanvas.isPressed(49152)) {
				// Same as mode XOR 1: 1 becomes 0 and 2 becomes 3.
				if (DanceGame.mode == 3) {
					DanceGame.mode = 2;
					return;
				}
				if (DanceGame.mode == 2) {
					DanceGame.mode = 3;
					return;
				}
				if (DanceGame.mode == 1) {
					DanceGame.mode = 0;
					return;
				}
				if (DanceGame.mode == 0)
					DanceGame.mode = 1;
			}
			break;
		}
	}

	public final void render(Graphics g) {
		g.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Cursor y is 93 + 50 × row, so row 2 draws at 193.
		g.drawImage(this.cursor, 3, 50 * this.selected + 93,
				Graphics.LEFT | Graphics.TOP);

		// The arrow's x sways by wave/64 around 180. The frame argument is 1 whenever that sway is
		// nonzero.
		GraphicsUtil.drawClipped(g, this.arrow, 180 + AnimMath.wave(11 * GameCanvas.frameCount) / 64, 50 * this.selected + 90, (0 != AnimMath
				.wave(11 * GameCanvas.frameCount) / 64) ? 1 : 0, 16, 23);

		GraphicsUtil.drawDigits(g, this.digits, MenuScreen2.volume + "", 95, 90,
				18, 5);
		GraphicsUtil.drawDigits(g, this.digits, DanceGame.speed + "", 95,
				140, 18, 5);

		// The mode picture uses variant 1 when bit 2 is set. The level picture uses variant 0 when
		// bit 1 is set.
		GraphicsUtil.drawClipped(g, this.modeImage, 95, 190,
				(DanceGame.mode == 3) || (DanceGame.mode == 2) ? 1 : 0, 75, 23);
		GraphicsUtil.drawClipped(g, this.levelImage, 95, 240,
				(DanceGame.mode == 3) || (DanceGame.mode == 1) ? 0 : 1, 38, 24);

		// Each button is one third of the image's height. The left button uses index 0 and the
		// right uses index 2.
		GraphicsUtil.drawClipped(g, this.okImage, 2, GameCanvas.screenHeight
				- this.okImage.getHeight() / 3 - 2, 0, this.okImage.getWidth(),
				this.okImage.getHeight() / 3);

		GraphicsUtil.drawClipped(g, this.okImage, GameCanvas.screenWidth
				- this.okImage.getWidth() - 2, GameCanvas.screenHeight
				- this.okImage.getHeight() / 3 - 2, 2, this.okImage.getWidth(),
				this.okImage.getHeight() / 3);
	}

	/**
	 * Clears every image reference and requests garbage collection so the next screen can load.
	 */
	private void releaseImages() {
		pak = null;
		this.background = null;
		this.cursor = null;
		this.arrow = null;
		this.levelImage = null;
		this.modeImage = null;
		this.digits = null;
		this.okImage = null;
		System.gc();
	}
}
