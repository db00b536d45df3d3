import javax.microedition.lcdui.Graphics;

public final class DanceGame implements Screen
{
    // 歌曲文件名，顺序同 ScoreScreen.songNames 与 MainMenu.songNames
    public static String[] songCodes = {"s01", "s02", "s03", "s04", "s05", "s06", "s07", "s08", "s09", "s10", "s11", "s12"};
    public static int[] songBpms = {100, 96, 120, 128, 110, 140, 126, 92, 118, 132, 124, 88};
    public static int[] songDivisions = {96, 120, 192, 240, 480, 96, 120, 192, 240, 480, 96, 120};
    public static int songIndex = 0;
    public static int[] keyIndices = new int[5];
    public static int lastLevel = 4;
    public static int mode = 3;
    public static int perfectCount;
    public static int goodCount;
    public static int missCount;
    public static int maxCombo;
    public static int score;

    public final void update()
    {
    }

    public final void render(Graphics g)
    {
    }
}
