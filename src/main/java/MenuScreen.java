/*
 * Key-mapping screen: the player steps through five slots and presses one of ten keys to bind that
 * key's index into DanceGame.keyIndices. The constructor loads a background and twenty key glyphs
 * and resets the canvas's frame counter and its input, update and draw switches. update handles
 * navigation and binding each frame, and render draws the slots with the selected one blinking.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen
{

  private int originX;
  private int originY;
  private int screenWidth;
  private int screenHeight;
  private int keyMask;
  
  private int[] keyFlags = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };

  private int selectedIndex;
  private Image[] images;

  public MenuScreen()
  {
    originX = GameCanvas.clipX;
    originY = GameCanvas.clipY;
    screenWidth = 240;
    screenHeight = 320;

    // This is the OR of all ten keyFlags (1+2+...+512), so the test in update fires on any binding
    // key.
    keyMask = 1023;

    // 初始化
    selectedIndex = 0;

    XMIDlet.frameDelay = 40;
    // 事件开关
    GameCanvas.inputEnabled = true;
    GameCanvas.updateEnabled = true;
    GameCanvas.drawEnabled = true;
    // 帧计数器
    GameCanvas.frameCount = 0;

    // 加载资源
    images = new Image[21];
    // 加载资源包
    PakArchive pak = new PakArchive("/play.pak");
    // 画面
    images[0] = pak.getImage("/KeyBG.png");
    Image[] frames = GraphicsUtil.splitFrames(pak.getImage("/KeyText.png"), 1, 1, 65, 60, 13, 15);
    for (int i = 1; i < images.length; ++i)
    {
      // Slot 0 holds the background, so glyph n lives at images[n+1].
      images[i] = frames[i - 1];
    }
  }

  // 更新画面
  public void update()
  {
    if (GameCanvas.isPressed(-1))
    {
      this.images = null;
      // 前进到下一个画面
      GameCanvas.showLoading(2, "读取中...");
      return;
    }    
    // There is no return here, so slot navigation and binding still run this frame.
    if(GameCanvas.isPressed(393216)){
    	MenuScreen2.saveSave();
        this.images = null;
        // 前进到下一个画面
        GameCanvas.showLoading(2, "读取中...");
    }

    // 选择上一个位置
    if (GameCanvas.isPressed(16384))
    {
      if (selectedIndex > 0)
        selectedIndex -= 1;
      else
        selectedIndex = 4;
    }
    // 选择下一个位置
    if (GameCanvas.isPressed(32768))
    {
      if (selectedIndex < 4)
        selectedIndex += 1;
      else
        selectedIndex = 0;
    }
   
    // Only the first pressed key in flag order is bound.
    for (int i = 0; i < 10; ++i)
    {
      if (GameCanvas.isPressed(keyFlags[i]))
      {
    	  DanceGame.keyIndices[selectedIndex] = i;
    	  break;
      }
    }
    // 按下任一编辑键后移到下一个位置
    if (GameCanvas.isPressed(keyMask))
    {
      // At slot 4 a bind wraps back to slot 0.
      if (selectedIndex < 4)
      {
        selectedIndex += 1;
        return;
      }
      selectedIndex = 0;
    }
  }

  // 绘制画面
  public void render(Graphics g)
  {
    g.drawImage(this.images[0], originX, originY, Graphics.TOP | Graphics.LEFT);
    // 按键
    for (int i = 0; i < 5; i++)
    {
      int keyIndex;
      if (selectedIndex != i)
        keyIndex = DanceGame.keyIndices[i];
      else
        keyIndex = DanceGame.keyIndices[i] + (GameCanvas.frameCount % 2) * 10;
      g.drawImage(this.images[1 + keyIndex], originX + 6 + i * 18 - 3, originY + 190, Graphics.TOP | Graphics.LEFT);
    }
    
    // 软键
    TextRenderer.drawStyledString(GameCanvas.graphics, "确定",
    		originX + screenWidth - TextRenderer.stringWidth("确定"),
    		originY + screenHeight - TextRenderer.fontHeight,
            -1, -16777216, 253456);

	g.setColor(0);
	// This fill covers everything drawn above, so only the notice text stays visible.
	g.fillRect(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
	g.setColor(0xffffff);
	g.drawString("该功能未开启！",10,10,0);
  }
}
