import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules that a play rests on: reading the song, judging a key, unpacking a pak entry. */
public class RulesTest {
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] track(int... events) {
        byte[] body = bytes(events);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes('M', 'T', 'r', 'k', 0, 0, 0, body.length), 0, 8);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    @Test
    public void readsNoteOnsOfEveryTrackInTimeOrder() {
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        midi.write(bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 96), 0, 14);
        // tempo meta, a sysex, a note at tick 192, then running status: a velocity 0 end and a note at 288
        byte[] first = track(0, 0xff, 0x51, 3, 7, 0xa1, 0x20, 0, 0xf0, 2, 1, 0xf7,
                0x81, 0x40, 0x90, 62, 100, 48, 62, 0, 48, 64, 90, 0, 0xff, 0x2f, 0);
        // a program change (one data byte), then a note at tick 96 on channel 2
        byte[] second = track(0, 0xc2, 5, 96, 0x92, 60, 80, 0, 0xff, 0x2f, 0);
        midi.write(first, 0, first.length);
        midi.write(bytes('X', 'x', 'x', 'x', 0, 0, 0, 1, 9), 0, 9);
        midi.write(second, 0, second.length);
        int[][] notes = DanceGame.readNotes(midi.toByteArray(), 120, 96);
        assertArrayEquals(new int[] {500, 1000, 1500}, notes[0]);
        assertArrayEquals(new int[] {60, 62, 64}, notes[1]);
    }

    @Test
    public void judgesAtTheWindowsEdges() {
        assertEquals(2, DanceGame.judge(100, 100, 200));
        assertEquals(2, DanceGame.judge(-100, 100, 200));
        assertEquals(1, DanceGame.judge(101, 100, 200));
        assertEquals(1, DanceGame.judge(-200, 100, 200));
        assertEquals(0, DanceGame.judge(201, 100, 200));
        assertEquals(0, DanceGame.judge(-201, 100, 200));
    }

    @Test
    public void unpacksLiteralsAndBackReferences() {
        // flags 00000111: three literals, then a reference to ring position 0xFEE (the first
        // literal) copying 3 + 2 + 1 bytes, overlapping what it writes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int written = PakArchive.lzssDecompress(new ByteArrayInputStream(bytes(7, 'a', 'b', 'c', 0xee, 0xf3)), out, 0);
        assertEquals("abcabcabc", out.toString());
        assertEquals(9, written);

        // a reference cut after its first byte ends the output
        out.reset();
        PakArchive.lzssDecompress(new ByteArrayInputStream(bytes(1, 'z', 0x00)), out, 0);
        assertEquals("z", out.toString());
        assertEquals(-1, PakArchive.lzssDecompress(new ByteArrayInputStream(new byte[0]), out, 0));
    }

    @Test
    public void findsTheLastEntryOfAnIndexWithoutAFinalLineBreak() throws Exception {
        PakArchive pak = new PakArchive("/none.pak");
        Field count = PakArchive.class.getDeclaredField("entryCount");
        count.setAccessible(true);
        count.set(pak, 2);
        Method parse = PakArchive.class.getDeclaredMethod("parseIndex", byte[].class);
        parse.setAccessible(true);
        parse.invoke(pak, (Object) bytes(0, 0, 0, 1, 'a', 13, 0, 0, 0, 2, 'b', 'c'));
        Field data = PakArchive.class.getDeclaredField("rawData");
        data.setAccessible(true);
        data.set(pak, bytes('x', 'y', 'z'));
        byte[] entry = new byte[2];
        assertEquals(2, pak.openStream("/bc").read(entry));
        assertArrayEquals(bytes('y', 'z'), entry);
    }
}
