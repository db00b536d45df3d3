/*
 * Static drawing helpers for a J2ME canvas: cutting a key-glyph sheet into frames, drawing one
 * cell of a sprite sheet, drawing digit strings from a glyph strip, and drawing a flipped or
 * rotated region through the Nokia DirectGraphics extension. Each drawing helper clips to the
 * target rectangle and offsets the whole source image so only the wanted cell shows.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{

  // 切出5列4行、每格13x15的20个按键图
  public static Image[] splitFrames(Image image, int x0, int y0, int w, int h, int sw, int sh)
  {
    Image[] frames;
    if (image == null)
    {
      frames = null;
    }
    else
    {
      frames = new Image[20];
      for (int i = 0; i < frames.length; ++i){
    	  // Frame i is cut from column i%5 and row i/5, after a one-pixel margin, so i=7 starts at
    	  // (27,16).
    	  frames[i] = Image.createImage(image, 1 + i % 5 * 13, 1 + i / 5 * 15, 13, 15, 0);
      }
    }
    return frames;  
  }  
  
  public static void drawClipped(Graphics gg, Image src, int x, int y, int frame, int sw, int sh)
  {	 
	 gg.setClip(x, y, sw, sh);
	 // Columns per row. sw must be positive and not wider than the image, or the modulo below
	 // divides by zero. With width 65 and sw 13 there are 5 columns, so frame 7 is at sx 26, sy
	 // sh.
	 int col = src.getWidth()/sw;
	 
	 int sx = (frame%col)*sw, sy = (frame/col)*sh;
	 gg.drawImage(src, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);	 
	 // This resets to the full screen rather than to the caller's clip, and drawRotated does the
	 // same.
	 gg.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  private static DirectGraphics directGraphics = null;

  public static void drawDigits(Graphics g, Image imgDigits, String strDigits, int x, int y, int digitWidth, int spacing)
  {
    int digitHeight = imgDigits.getHeight();

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    for (int i = 0; i < strDigits.length(); i++)
    {
      String str = strDigits.substring(i, i + 1);
      // A one-character string's hash equals its char code, so '0' gives 48 and digit index 0.
      int code = str.hashCode();
      int dx = x + (digitWidth + spacing) * i;
      // '/' 使用数字图中 '9' 之后的一格
      if (code == 47)
        code = 58;
      int digit = code - 48;
      g.setClip(dx, y, digitWidth, digitHeight);
      // Digit 3 with width 8 shifts the strip left by 24, so its fourth cell sits under the clip.
      g.drawImage(imgDigits, dx - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
    }
    // The clip saved above is restored only after the last digit.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static void drawRotated(Graphics g, Image img, int mx, int my, int dw, int dh, int transform, int x, int y)
  {
    // Codes 5 and 6 rotate by a quarter turn, so the clip swaps width and height.
    if (transform < 4)
    {
      g.setClip(x, y, dw, dh);
      g.clipRect(x, y, dw, dh);
    }
    else
    {
      g.setClip(x, y, dh, dw);
      g.clipRect(x, y, dh, dw);
    }
    directGraphics = DirectUtils.getDirectGraphics(g);
    switch (transform)
    {
    case 1:
      // Here and below, mx is the source cell's x offset. On a flipped axis the offset is measured
      // from the far edge, e.g. image height minus dh.
      directGraphics.drawImage(img, x - mx, y - (img.getHeight() - dh), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
      break;
    case 2:
      directGraphics.drawImage(img, x - (img.getWidth() - dw - mx), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      break;
    case 3:
      directGraphics.drawImage(img, x - (img.getWidth() - dw - mx), y - (img.getHeight() - dh), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
      break;
    case 5:
      directGraphics.drawImage(img, x - (img.getHeight() - dh), y - mx, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_270);
      break;
    case 6:
      directGraphics.drawImage(img, x, y - (img.getWidth() - dw - mx), Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
      break;
    default:
      // Codes 0 and 4, and any other code, draw unflipped.
      directGraphics.drawImage(img, x - mx, y, Graphics.TOP | Graphics.LEFT, 0);
      break;
    }
    directGraphics = null;

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
}
