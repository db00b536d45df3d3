import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpCanvas implements Screen {
	private int originX;
	private int originY;
	private int areaWidth;
	private int areaHeight;
	/**
	 * Offset added to every line's y. It starts at 0 and only goes negative as the page scrolls,
	 * so 0 means the top of the text is showing.
	 */
	private int scrollY;
	private boolean touchActive = false;

	private String helpText = "\n    ---游戏介绍---  \n\n梦幻午夜，劲爆舞池！你将成为今夜万众瞩目的焦点！随着音乐的节拍，让你的手指舞动起来！在火热的节拍中释放你的音乐激情！\n\n    --操作说明--\n游戏中出现下落的音符落到相应的音符框处，按下相应的按钮即可按照乐谱演奏音乐。数字键：对应相应的音符。演奏过程中不能暂停。左软键／右软键：停止本轮游戏并返回  \n\n";

	private String[] lines;
	private PakArchive pak;

	private Image background;
	private Image logo;
	private int logoHeight;

	public HelpCanvas() {
		this.originX = GameCanvas.clipX;
		this.originY = GameCanvas.clipY;
		this.areaWidth = 240;
		this.areaHeight = 320;
		XMIDlet.frameDelay = 120;
		GameCanvas.inputEnabled = true;
		GameCanvas.updateEnabled = true;
		GameCanvas.drawEnabled = true;
		GameCanvas.frameCount = 0;
		this.lines = TextRenderer.wrapText((Config.headerText + this.helpText),
				GameCanvas.screenWidth - 30);
		this.pak = new PakArchive("/help.pak");
		this.background = this.pak.getImage("/help.png");
		this.logo = this.pak.getImage("/HKN_LOGO.png");
		// Both images have been taken out, so the archive is not needed any more.
		this.pak = null;
		this.logoHeight = this.logo.getHeight();
	}

	public final void update() {
		if (GameCanvas.isPressed(-1))
			this.touchActive = false;

		if (GameCanvas.isHeld(4096) || GameCanvas.isHeld(16384)) {
			// Steps of 20 from 0 keep scrollY a multiple of 20, so scrolling up stops exactly at
			// 0.
			if (this.scrollY < 0) {
				this.scrollY += 20;
			}
		}
		if (GameCanvas.isHeld(8192) || GameCanvas.isHeld(32768)) {
			// Lower bound is screen height minus text height, logo and a 50 px margin. With 20
			// lines of 15 px, a 320 px screen and a 40 px logo, the bound is -70; scrolling goes
			// 0, -20, -40, -60, -80 and stops, so it can overshoot by up to 19 px.
			if (this.scrollY > -this.lines.length * TextRenderer.getLineHeight()
					+ GameCanvas.screenHeight - this.logoHeight - 50) {
				this.scrollY -= 20;
			}
		}
		if (GameCanvas.isPressed(131072)) {
			GameCanvas.showLoading(2, "读取中...");
			this.background = null;
			this.logo = null;
		}
	}

	public final void render(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		GameCanvas.clearScreen(1638630);
		g.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);

		g.setColor(16777215);
		int line;
		for (line = 0; line < this.lines.length; ++line) {
			TextRenderer.drawOutlinedString(g, this.lines[line], 5,
					TextRenderer.getLineHeight() * line + this.scrollY,
					0, 16777215);
		}

		// After the loop, line equals lines.length, so the logo's centre sits half its height
		// below the last text line.
		g.drawImage(this.logo, GameCanvas.screenWidth / 2,
				(TextRenderer.getLineHeight() * line + this.scrollY + this.logoHeight / 2),
				Graphics.HCENTER | Graphics.VCENTER);

		int footerY = GameCanvas.screenHeight - TextRenderer.getLineHeight() - 1;

		// redraw the background under the footer so the text scrolls behind it
		g.setClip(0, footerY, GameCanvas.screenWidth, GameCanvas.screenHeight
				- footerY);

		g.drawImage(this.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Places the label 3 px in from the bottom-right corner of the 240x320 area anchored at
		// the canvas clip origin.
		TextRenderer.drawStyledString(GameCanvas.graphics, "返回", this.originX
				+ this.areaWidth - TextRenderer.stringWidth("返回") - 3, this.originY
				+ this.areaHeight - TextRenderer.fontHeight - 3, -1, -16777216,
				253456);

	}
}
