package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API, which no registry serves: the one call GraphicsUtil.drawRotated
 * makes, drawn through MIDP 2.0's Graphics.drawRegion.
 */
public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                case FLIP_HORIZONTAL:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                    break;
                case FLIP_VERTICAL:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                    break;
                case ROTATE_90: // counter-clockwise; MIDP turns clockwise
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT270;
                    break;
                case ROTATE_180:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                    break;
                case ROTATE_270:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT90;
                    break;
                default:
                    transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
