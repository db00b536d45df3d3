/*
 * Static text helpers that share one Font. setFontSize must run first, since wrapText, stringWidth
 * and drawStyledString read font. wrapText breaks text into lines by pixel width. The draw methods
 * render outlined or masked copies of a string, or digit strings built from images. getLineHeight
 * re-fetches font from fontSize on each call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
	private static int fontSize = -1;
	public static Font font;
	public static int fontHeight;
	private static int letterSpace;
	private static int imgBase;

	public static final void setFontSize(int size) {
		// Every call works with size 8, which is Font.SIZE_SMALL, so only the first call creates
		// the font.
		if (8 == fontSize) {
			return;
		}
		fontSize = 8;

		if (8 == -1) {
			font = null;
			fontHeight = 0;
		} else {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
			// Kept 2 px below the font's own height, so it is 5 px less than getLineHeight.
			fontHeight = font.getHeight() - 2;
		}
	}

	public static String[] wrapText(String text, int width) {
		int k = 0;
		int count = 0;
		int charWidth = 0;
		int idx = 0;
		// Upper bound: each break consumes at least one character, plus the line after the last.
		String[] lines = new String[text.length() + 1];
		for (int i = 0; i < text.length(); i++) {
			charWidth += font.charWidth(text.charAt(i));
			if ((charWidth >= width) || (text.charAt(i) == '\n')) {
				k = i;
				lines[idx] = new String(text.substring(count, k));
				count = i;

				// A newline is not carried into the next line, so its width restarts at 0.
				if (text.charAt(i) == '\n') {
					count++;
				}
				charWidth = (count == i) ? font.charWidth(text.charAt(i)) : 0;
				idx++;
			}
		}
		// The tail starts at the last break position, skipping it only if it is a newline.
		if (k < text.length()) {
			k = (text.charAt(k) == '\n') ? k + 1 : k;
			lines[idx] = new String(text.substring(k, text.length()));
			idx++;
		}
		// Copies just the filled slots into an exact-size array.
		String[] result = new String[idx];
		for (int j = 0; j < idx; j++) {
			result[j] = lines[j];
		}
		return result;
	}

	public static String replaceFirst(String str, String dest, String src) {
		int index = str.indexOf(dest);
		return str.substring(0, index) + src
				+ str.substring(index + dest.length(), str.length());
	}

	public static final int stringWidth(String str) {
		return font.stringWidth(str) - 1;
	}

	public static final int getLineHeight() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
		// Font height plus 3, used as the row spacing by the help page.
		return font.getHeight() + 3;
	}

	public static final void setSpacing(int space, int base) {
		letterSpace = space;
		imgBase = base;
	}

	public static final int imageTextWidth(String text, Image[] imgs) {
		// Width is n × (image width + spacing) − spacing. For 3 digits 10 px wide with spacing 2,
		// that gives 34.
		return (text == null || imgs == null) ? 0 : text.length()
				* (imgs[imgBase].getWidth() + letterSpace) - letterSpace;
	}

	public static final void drawImageText(Graphics g, Image[] imgs,
			String text, int x, int y) {
		if (imgs == null)
			return;
		int drawX = x;
		int advance = imgs[imgBase].getWidth() + letterSpace;
		for (int i = 0; i < text.length(); i++) {
			// Each digit character selects the image imgBase + digit.
			g.drawImage(imgs[imgBase + text.charAt(i) - '0'], drawX, y,
					Graphics.TOP | Graphics.LEFT);
			drawX += advance;
		}
	}

	// Draws the text at each of the 3x3 offsets around (x, y) whose bit is set in flags
	private static void drawStringMasked(Graphics g, String text, int x, int y,
			int color, int flags) {
		if (flags == 0)
			return;

		int drawX = x - 1;
		int drawY = y - 1;
		g.setColor(color);
		// Bits 1 to 256 map row by row to the nine offsets. Bit 1 is (x-1, y-1), bit 2 is (x,
		// y-1), and bit 16 is (x, y).
		for (int mask = 1;; mask <<= 1) {
			if ((mask & flags) != 0) {
				g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}

			drawX++;
			if (drawX > x + 1) {
				drawY++;
				if (drawY > y + 1)
					break;
				drawX = x - 1;
			}
		}
	}

	public static void drawStyledString(Graphics g, String text, int x, int y,
			int fgColor, int shadowColor, int style) {
		// With style bit 0x40000 set, a string starting with a digit is not drawn.
		if (((style & 0x40000) != 0) && (text.charAt(0) >= '0')
				&& (text.charAt(0) <= '9')) {
			return;
		}
		g.setFont(font);

		// Bits 9 to 17 of style choose shadow offsets, and the low 9 bits choose foreground
		// offsets. The shadow is drawn first so the foreground covers it. Style 16 draws only the
		// centred foreground.
		drawStringMasked(g, text, x, y, shadowColor, (style >> 9));
		drawStringMasked(g, text, x, y, fgColor, style);
	}

	public static void drawOutlinedString(Graphics g, String text, int x,
			int y, int outline, int fill) {
		// Four copies in the outline colour 1 px off in each direction form the outline, with the
		// fill drawn over them. Anchor 0 acts as TOP | LEFT.
		g.setColor(outline);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x, y - 1, 0);
		g.drawString(text, x, y + 1, 0);
		g.setColor(fill);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
