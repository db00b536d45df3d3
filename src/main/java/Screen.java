/*
 * Contract that DanceGame implements: update holds a frame's logic and render draws it.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
    void update();

    void render(Graphics g);
}
