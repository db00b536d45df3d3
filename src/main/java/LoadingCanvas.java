/*
 * Runs a startup sequence selected by the static phase: phases 0 to 2 show a splash image, and
 * phase 3 shows a progress screen. In a splash phase, update waits more than 10 ticks or a press
 * of key -1, advances phase and calls GameCanvas.setScreen(1). In phase 3, update raises a
 * progress counter by random steps. Once it passes 99, update frees the images and calls
 * setScreen(2). The constructor picks the starting phase from the Config splash flags and clears
 * the flag of the splash it loads. render draws either the centred splash or the percentage, bar
 * and decoration.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingCanvas implements Screen {
	/**
	 * Static, so it outlives each instance, but every constructor call overwrites it from the
	 * Config flags.
	 */
	private static int phase = 1;
	private int progress;
	private Random random;
	private boolean[] milestones;
	private Image splash;
	private int barProgress = 0;
	private int barWidth;
	private int barHeight;
	private PakArchive pak;
	private static Image loadBackground;
	private static Image adorn;
	/**
	 * Static vertical shift of the decoration; render cycles it through 0, -37, -74 and -111.
	 */
	private static int adornOffset;
	private int tickCount = 0;

	public LoadingCanvas() {
		this.progress = 0;

		this.random = new Random();
		this.milestones = new boolean[4];
		XMIDlet.frameDelay = 80;
		GameCanvas.inputEnabled = true;
		GameCanvas.updateEnabled = true;
		GameCanvas.drawEnabled = true;
		GameCanvas.frameCount = 0;
		TextRenderer.setFontSize(8);
		this.pak = new PakArchive("/loading.pak");
		loadBackground = this.pak.getImage("/loadBG.png");
		adorn = this.pak.getImage("/adorn.png");
		// First splash flag set gives phase 1. Otherwise the phase is 3, unless only the second
		// flag is set, which gives 2. For example, first false and second true gives phase 2.
		if (Config.showFirstSplash) {
			phase = 1;
		} else {
			phase = 3;
		}

		if ((Config.showSecondSplash) && (!Config.showFirstSplash)) {
			phase = 2;
		}
		// Phase 3 loads no splash. If an image fails to load, splash stays null and the
		// IOException is swallowed.
		try {
			switch (phase) {
			case 0:
				this.splash = Image.createImage("/SP.png");
				break;
			case 1:
				this.splash = Image.createImage("/SP.png");
				Config.showFirstSplash = false;
				break;
			case 2:
				this.splash = Image.createImage("/HKN.png");
				Config.showSecondSplash = false;
				break;
			}	
			
		} catch (IOException e) {
		}
	}

	public final void update() {
		int limit = 100;
		// Counts updates of this instance only. Every phase waits until it exceeds 10.
		++tickCount;
		switch (phase) {
		case 0:
			if ((tickCount > 10) || (GameCanvas.isPressed(-1))) {
				phase = 1;
				GameCanvas.setScreen(1);
			}
			break;
		case 1:
			if ((tickCount > 10) || (GameCanvas.isPressed(-1))) {
				phase = 2;
				GameCanvas.setScreen(1);
			}
			break;
		case 2:
			if ((tickCount > 10) || (GameCanvas.isPressed(-1))) {
				phase = 3;
				GameCanvas.setScreen(1);
			}
			break;
		case 3:
			if (tickCount > 10) {
				try {
					// Progress is checked before this tick's step is added, so the screen switch
					// happens on the tick after it first passes 99.
					if (this.progress > 99) {
						this.pak = null;
						this.splash = null;
						loadBackground = null;
						adorn = null;
						GameCanvas.setScreen(2);
					} else if ((!this.milestones[0]) && (this.progress > 75)) {
						this.milestones[0] = true;
					} else if ((!this.milestones[1]) && (this.progress > 65)) {
						this.milestones[1] = true;
					} else if ((!this.milestones[2]) && (this.progress > 45)) {
						this.milestones[2] = true;
					} else if ((!this.milestones[3]) && (this.progress > 25)) {
						this.milestones[3] = true;
					}
					// Each term is 0 to 4 because the remainder's sign is dropped, so a step is 0
					// to 8 and averages 4.
					int step = Math.abs(random.nextInt() % 5)
							+ Math.abs(random.nextInt() % 5);
					progress += step;
					barProgress += step;
					// Clamped to 100 so the percentage text and bar width never pass their full
					// size.
					this.progress = this.progress > limit ? limit : this.progress;
					this.barProgress = this.barProgress > limit ? limit : this.barProgress;
				} catch (RuntimeException e) {
					GameCanvas.setScreen(1);
				}
			}
			break;
		}
	}

	public final void render(Graphics g) {
		switch (phase) {
		case 3:
			GameCanvas.clearScreen(0);
			TextRenderer.drawStyledString(g, "加载中...",
					GameCanvas.centerX
							- TextRenderer
									.stringWidth("加载中...")
							/ 2, GameCanvas.screenOffsetY + 32, -1, -1, 16);

			TextRenderer.drawStyledString(g, this.progress + "%",
					GameCanvas.centerX - TextRenderer
							.stringWidth(this.progress + "%") / 2,
					GameCanvas.centerY + 32, -1, -1, 16);

			g.setColor(16777215);
			// Width is progress plus 64 percent of it. At 50 that is 50 + 32 = 82 px, and at 100
			// it is 164 px.
			this.barWidth = (this.barProgress + 64 * this.barProgress / 100);
			this.barHeight = 10;
			g.setColor(7211766);
			g.fillRect(44, 152, this.barWidth, this.barHeight);

			g.drawImage(loadBackground, GameCanvas.screenWidth / 2 - loadBackground.getWidth() / 2,
					GameCanvas.screenHeight / 2 - loadBackground.getHeight() / 2,
					Graphics.LEFT | Graphics.TOP);

			int adornY = GameCanvas.screenHeight / 2 - loadBackground.getHeight() / 2 - adorn.getHeight() / 2 - 1;

			// only the part over the filled bar shows the animated decoration
			g.setClip(0, 152 - adorn.getHeight() / 6, this.barWidth + 58, 37);

			// Four copies 58 px apart, all shifted up by adornOffset. The clip cuts them to a 37
			// px band ending 58 px past the bar's end.
			g.drawImage(adorn, GameCanvas.screenWidth / 2 - loadBackground.getWidth() / 2, adornY - adornOffset, Graphics.LEFT | Graphics.TOP);

			g.drawImage(adorn, GameCanvas.screenWidth / 2 - loadBackground.getWidth() / 2 + 58, adornY - adornOffset, Graphics.LEFT | Graphics.TOP);

			g.drawImage(adorn, GameCanvas.screenWidth / 2 - loadBackground.getWidth() / 2 + 116, adornY - adornOffset, Graphics.LEFT | Graphics.TOP);

			g.drawImage(adorn, GameCanvas.screenWidth / 2 - loadBackground.getWidth() / 2 + 174, adornY - adornOffset, Graphics.LEFT | Graphics.TOP);

			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			// Moving by the 37 px clip height shows a different band of the image each frame, and
			// the offset returns to 0 after four steps.
			adornOffset -= 37;
			if (adornOffset < -111) {
				adornOffset = 0;
			}

			break;
		case 2:
		case 0:
		case 1:
			// All three splash phases draw the same way; only the loaded image differs.
			GameCanvas.clearScreen(-1);

			GameCanvas.graphics.drawImage(this.splash, GameCanvas.centerX,
					GameCanvas.centerY, Graphics.HCENTER
							| Graphics.VCENTER);
		}
	}
}
