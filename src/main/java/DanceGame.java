/*
 * Plays one song. The constructor loads the chosen song's MIDI bytes, turns note-on events into
 * hit times in milliseconds and lanes, and starts the music; after that, update and render both
 * measure time from startTime. update settles presses against the nearest open note in each lane,
 * sweeps late notes into misses and leaves once every note is settled. The result counters are
 * static and zeroed by each new instance, so they stay readable after this screen is gone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class DanceGame implements Screen
{
    // 歌曲文件名，顺序同 ScoreScreen.songNames 与 MainMenu.songNames
    public static String[] songCodes = {"s01", "s02", "s03", "s04", "s05", "s06", "s07", "s08", "s09", "s10", "s11", "s12"};
    // 每分钟节拍数，MIDI每拍的tick数
    public static int[] songBpms = {100, 96, 120, 128, 110, 140, 126, 92, 118, 132, 124, 88};
    public static int[] songDivisions = {96, 120, 192, 240, 480, 96, 120, 192, 240, 480, 96, 120};
    public static int songIndex = 0;
    /**
     * Key digits per lane: five lanes use entries 0 to 4, three lanes use entries 1 to 3. Each
     * entry is the key's bit for GameCanvas.isPressed and the label drawn under its lane.
     */
    public static int[] keyIndices = new int[5];
    /**
     * Speed runs from 1 to 10; speed 4 gives a fall time of 2600 - 800 = 1800 ms.
     */
    public static int speed = 4;
    // 位2：五键模式，位1：普通难度
    public static int mode = 3;
    public static int perfectCount;
    public static int goodCount;
    public static int missCount;
    public static int maxCombo;
    public static int score;

    // 普通难度的判定窗口（毫秒），困难时减半
    public static final int PERFECT_WINDOW = 100;
    public static final int GOOD_WINDOW = 200;
    private static final int HIT_LINE_Y = 270;

    /**
     * Kept in ascending time order; noteDone marks a note as hit or missed, and doneCount counts
     * those marks.
     */
    private int[] noteTimes;
    private int[] noteLanes;
    private boolean[] noteDone;
    private int doneCount = 0;
    private int combo = 0;
    private int lanes;
    private int firstKey;
    private int perfectWindow;
    private int goodWindow;
    private int fallTime;
    private long startTime;
    private Player player;
    private String lastJudgement = "";

    public DanceGame()
    {
        XMIDlet.frameDelay = 20;
        GameCanvas.inputEnabled = true;
        GameCanvas.updateEnabled = true;
        GameCanvas.drawEnabled = true;
        GameCanvas.frameCount = 0;
        perfectCount = 0;
        goodCount = 0;
        missCount = 0;
        maxCombo = 0;
        score = 0;
        // Mode 3 gives five lanes with full windows; mode 0 gives three lanes starting from key
        // entry 1, with windows of 50 and 100 ms.
        lanes = (mode & 2) != 0 ? 5 : 3;
        firstKey = lanes == 5 ? 0 : 1;
        perfectWindow = (mode & 1) != 0 ? PERFECT_WINDOW : PERFECT_WINDOW / 2;
        goodWindow = (mode & 1) != 0 ? GOOD_WINDOW : GOOD_WINDOW / 2;
        // 速度1..10：音符从顶端落到判定线的时间
        fallTime = 2600 - 200 * speed;
        byte[] song = readAll(new PakArchive("/play.pak").openStream("/" + songCodes[songIndex] + ".mid"));
        int[][] notes = readNotes(song, songBpms[songIndex], songDivisions[songIndex]);
        noteTimes = notes[0];
        noteLanes = new int[noteTimes.length];
        for (int i = 0; i < noteTimes.length; i++)
        {
            // Pitch 64 lands in lane 4 with five lanes and in lane 1 with three.
            noteLanes[i] = notes[1][i] % lanes;
        }
        noteDone = new boolean[noteTimes.length];
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream(song), "audio/midi");
            player.realize();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null)
            {
                volume.setLevel(MenuScreen2.volume);
            }
            player.start();
        }
        catch (Throwable e)
        {
            // 没有声音设备时不放音乐，游戏照常进行
            player = null;
        }
        // Taken after the player starts, so note times count from when start returns, not from
        // loading.
        startTime = System.currentTimeMillis();
    }

    /**
     * On a read error it returns the bytes read so far and leaves the stream open.
     */
    private static byte[] readAll(InputStream in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            int b;
            while ((b = in.read()) != -1)
            {
                out.write(b);
            }
            in.close();
        }
        catch (Exception e) {}
        return out.toByteArray();
    }

    /**
     * 读取标准MIDI文件各音轨中力度大于0的note-on，按时间排序。
     * 返回 {时间(毫秒), 音高}。
     */
    public static int[][] readNotes(byte[] midi, int bpm, int division)
    {
        int[] ticks = new int[16];
        int[] pitches = new int[16];
        int count = 0;
        // Skips the header chunk: 4 id bytes, a 4-byte length, then that many bytes.
        int pos = 8 + readInt(midi, 4);
        // Only chunks named MTrk are parsed; every chunk, parsed or not, is left by jumping to its
        // end, clamped to the data length.
        while (pos + 8 <= midi.length)
        {
            int length = readInt(midi, pos + 4);
            boolean track = midi[pos] == 'M' && midi[pos + 1] == 'T' && midi[pos + 2] == 'r' && midi[pos + 3] == 'k';
            pos += 8;
            int end = Math.min(pos + length, midi.length);
            int tick = 0;
            int status = 0;
            while (track && pos < end)
            {
                int[] value = readVarLen(midi, pos);
                tick += value[0];
                pos = value[1];
                // A byte with the high bit clear is data under the previous (running) status.
                if ((midi[pos] & 0x80) != 0)
                {
                    status = midi[pos++] & 0xff;
                }
                // Meta events are skipped whole, tempo changes included, so only the bpm argument
                // sets the timing.
                if (status == 0xff)
                {
                    value = readVarLen(midi, pos + 1);
                    pos = value[1] + value[0];
                    status = 0;
                }
                else if (status == 0xf0 || status == 0xf7)
                {
                    value = readVarLen(midi, pos);
                    pos = value[1] + value[0];
                    status = 0;
                }
                else
                {
                    // Velocity 0 is the standard MIDI form of note-off, so it is not counted as a
                    // note.
                    if ((status & 0xf0) == 0x90 && midi[pos + 1] > 0)
                    {
                        if (count == ticks.length)
                        {
                            int[] t = new int[count * 2];
                            int[] p = new int[count * 2];
                            System.arraycopy(ticks, 0, t, 0, count);
                            System.arraycopy(pitches, 0, p, 0, count);
                            ticks = t;
                            pitches = p;
                        }
                        // 同时刻的音符按读入次序排列
                        int i = count++;
                        // Shifts later ticks up one slot, so notes from a later track still land
                        // in time order.
                        while (i > 0 && ticks[i - 1] > tick)
                        {
                            ticks[i] = ticks[i - 1];
                            pitches[i] = pitches[i - 1];
                            i--;
                        }
                        ticks[i] = tick;
                        pitches[i] = midi[pos];
                    }
                    int type = status & 0xf0;
                    // Program change and channel pressure carry one data byte; other channel
                    // messages carry two.
                    pos += (type == 0xc0 || type == 0xd0) ? 1 : 2;
                }
            }
            pos = end;
        }
        int[][] notes = new int[2][count];
        for (int i = 0; i < count; i++)
        {
            // Tick 480 at 120 bpm and division 480 gives 480 * 60000 / 57600 = 500 ms; the product
            // is taken in long.
            notes[0][i] = (int) ((long) ticks[i] * 60000 / ((long) bpm * division));
            notes[1][i] = pitches[i];
        }
        return notes;
    }

    private static int readInt(byte[] b, int pos)
    {
        return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    // 返回 {数值, 下一个字节的位置}
    private static int[] readVarLen(byte[] b, int pos)
    {
        // Seven bits per byte, with the high bit meaning more bytes follow: bytes 0x81 0x00 give
        // 128.
        int value = 0;
        int c;
        do
        {
            c = b[pos++] & 0xff;
            value = (value << 7) | (c & 0x7f);
        }
        while ((c & 0x80) != 0);
        return new int[] {value, pos};
    }

    // 按键与音符的时间差落在哪个窗口：2 完美，1 良好，0 不算
    public static int judge(int diff, int perfectWindow, int goodWindow)
    {
        // With windows 100 and 200, diffs of -80, 150 and 250 give 2, 1 and 0; with the hard
        // windows of 50 and 100, a diff of 80 gives 1.
        if (diff < 0)
        {
            diff = -diff;
        }
        return diff <= perfectWindow ? 2 : (diff <= goodWindow ? 1 : 0);
    }

    public final void update()
    {
        // Either key bit stops the music and leaves before any judging in this frame.
        if (GameCanvas.isPressed(65536) || GameCanvas.isPressed(131072))
        {
            stopMusic();
            GameCanvas.showLoading(9, "读取中...");
            return;
        }
        int now = (int) (System.currentTimeMillis() - startTime);
        for (int lane = 0; lane < lanes; lane++)
        {
            if (!GameCanvas.isPressed(1 << keyIndices[firstKey + lane]))
            {
                continue;
            }
            // Each pressed lane settles at most one note: the open note in that lane nearest in
            // time, with the lower index winning a tie.
            int nearest = -1;
            for (int i = 0; i < noteTimes.length; i++)
            {
                if (!noteDone[i] && noteLanes[i] == lane
                        && (nearest < 0 || Math.abs(noteTimes[i] - now) < Math.abs(noteTimes[nearest] - now)))
                {
                    nearest = i;
                }
            }
            int result = nearest < 0 ? 0 : judge(now - noteTimes[nearest], perfectWindow, goodWindow);
            // A press outside the good window counts nothing, not even a miss, and keeps the
            // combo.
            if (result > 0)
            {
                noteDone[nearest] = true;
                doneCount++;
                combo++;
                if (combo > maxCombo)
                {
                    maxCombo = combo;
                }
                if (result == 2)
                {
                    perfectCount++;
                    score += 5;
                    lastJudgement = "完美";
                }
                else
                {
                    goodCount++;
                    score += 2;
                    lastJudgement = "良好";
                }
            }
        }
        // This runs after the presses, so a note hit in this frame is not also missed; a note at
        // 1000 ms with a 200 ms window is missed from 1201 ms.
        for (int i = 0; i < noteTimes.length; i++)
        {
            if (!noteDone[i] && now - noteTimes[i] > goodWindow)
            {
                noteDone[i] = true;
                doneCount++;
                missCount++;
                combo = 0;
                lastJudgement = "失误";
            }
        }
        // With no notes at all, this holds on the first update.
        if (doneCount == noteTimes.length)
        {
            stopMusic();
            GameCanvas.showLoading(7, "读取中...");
        }
    }

    private void stopMusic()
    {
        if (player != null)
        {
            try
            {
                player.stop();
            }
            catch (Exception e) {}
            player.close();
            // Clearing player makes a second call do nothing.
            player = null;
        }
    }

    public final void render(Graphics g)
    {
        GameCanvas.clearScreen(0);
        int laneWidth = GameCanvas.screenWidth / lanes;
        int now = (int) (System.currentTimeMillis() - startTime);
        for (int lane = 0; lane < lanes; lane++)
        {
            g.setColor(lane % 2 == 0 ? 0x202048 : 0x302060);
            g.fillRect(lane * laneWidth, 0, laneWidth, GameCanvas.screenHeight);
            String key = String.valueOf(keyIndices[firstKey + lane]);
            TextRenderer.drawStyledString(g, key, lane * laneWidth + (laneWidth - TextRenderer.stringWidth(key)) / 2, HIT_LINE_Y + 8, 16777215, 0, 16);
        }
        g.setColor(16777215);
        g.drawLine(0, HIT_LINE_Y, GameCanvas.screenWidth, HIT_LINE_Y);
        g.setColor(0xffcc00);
        for (int i = 0; i < noteTimes.length; i++)
        {
            int ahead = noteTimes[i] - now;
            if (!noteDone[i] && ahead < fallTime)
            {
                // With fallTime 1800, a note 900 ms ahead is drawn at 270 - 900 * 270 / 1800 =
                // 135; late notes drop below the line until update marks them missed.
                int y = HIT_LINE_Y - ahead * HIT_LINE_Y / fallTime;
                g.fillRect(noteLanes[i] * laneWidth + 4, y - 4, laneWidth - 8, 8);
            }
        }
        TextRenderer.drawStyledString(g, "得分：" + score, 4, 4, 16777215, 0, 16);
        TextRenderer.drawStyledString(g, "连击：" + combo, 4, 4 + TextRenderer.fontHeight + 2, 16777215, 0, 16);
        TextRenderer.drawStyledString(g, lastJudgement, (GameCanvas.screenWidth - TextRenderer.stringWidth(lastJudgement)) / 2, GameCanvas.screenHeight / 2, 0xffff00, 0, 16);
    }
}
