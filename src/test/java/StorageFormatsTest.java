/*
 * Checks three storage formats against an emulator started once in startEmulator: SaveStore's
 * record layout, StringTable's indexed UTF-16 data and TextResource's CRLF line splitting.
 * resource writes each test file into the class-path root so the readers can open it by name.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageFormatsTest {
    @BeforeClass
    public static void startEmulator() throws Exception { new GameHarness(); }

    @Test
    public void saveStoreCreatesHeaderAndFourSlotsAndWritesSlotNToRecordNPlus1() throws Exception {
        SaveStore s = new SaveStore("t1store");
        assertFalse(s.openExisting());
        assertTrue(s.createNew());
        s.close();
        RecordStore rs = RecordStore.openRecordStore("t1store", false);
        // A new store gets record 1 as an 8-byte header, and records 2 to 5 hold 3200 bytes each.
        assertArrayEquals(new byte[] {1, -1, -1, -1, -1, 0, 0, 0}, rs.getRecord(1));
        for (int id = 2; id <= 5; id++) assertEquals(3200, rs.getRecordSize(id));
        rs.closeRecordStore();

        assertTrue(s.openExisting());
        Arrays.fill(s.recordData, (byte) 7);
        // Slot n is written to record n + 1, so slots 0 to 3 succeed while slot 5 (record 6) fails
        // for both write and read.
        assertTrue(s.writeRecord(0));
        s.recordData[3199] = 9;
        assertTrue(s.writeRecord(3));
        assertFalse(s.writeRecord(5));
        Arrays.fill(s.recordData, (byte) 0);
        assertTrue(s.readRecord(3));
        assertEquals(9, s.recordData[3199]);
        assertFalse(s.readRecord(5));
        assertTrue(s.readRecord(0));
        assertEquals(7, s.recordData[7]);
        assertEquals(9, s.recordData[3199]); // the 8-byte header read leaves the rest of recordData alone
        s.close();
        rs = RecordStore.openRecordStore("t1store", false);
        assertEquals(8, rs.getRecordSize(1));
        // Record 4 holds slot 3, whose first byte is still 7 from the fill.
        assertEquals(7, rs.getRecord(4)[0]);
        rs.closeRecordStore();
    }

    @Test
    public void stringTableIsOneBasedWithByteLengthsAndUnsignedLittleEndianFields() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // 130 is above 127, so reading the count as a signed byte would give -126; this checks
        // that it is read unsigned.
        int n = 130;
        String[] s = new String[n];
        for (int i = 0; i < n; i++) s[i] = "s" + i;
        s[1] = "\u00e9\u4e2d";
        char[] longText = new char[70];
        Arrays.fill(longText, 'x');
        // 70 chars encode to 140 bytes, a length field above 127.
        s[2] = new String(longText);
        // The layout is 0xff 0xfe, the 16-bit little-endian count, each string's byte length (two
        // per char) as 16-bit little-endian, then all the UTF-16LE text.
        b.write(0xff); b.write(0xfe);
        b.write(n & 255); b.write(n >> 8);
        for (String t : s) { b.write(t.length() * 2 & 255); b.write(t.length() * 2 >> 8); }
        for (String t : s) b.write(t.getBytes("UTF-16LE"));
        StringTable st = new StringTable(resource("t1.lzp", b.toByteArray()));
        assertTrue(st.load());
        // getString is one-based, so index 1 returns s[0] and index 130 returns s[129].
        assertEquals("s0", st.getString(1));
        assertEquals("\u00e9\u4e2d", st.getString(2));
        assertEquals(new String(longText), st.getString(3));
        assertEquals("s129", st.getString(130));
        // lengths is zero-based and holds byte counts: entry 2 is the 70-char string's 140.
        assertEquals(140, st.lengths[2]);
    }

    @Test
    public void textResourceSplitsUtf16LinesOnCrLfAndGivesNullPastTheEnd() throws Exception {
        // A trailing CRLF yields a final empty line, for three in all, and getLine past the end
        // gives null; without a trailing CRLF the last line is still returned.
        TextResource t = new TextResource(resource("t1.txt", "ab\r\n\u00e9\u4e2d\r\n".getBytes("UTF-16LE")));
        assertEquals(3, t.load());
        assertEquals("ab", t.getLine(0));
        assertEquals("\u00e9\u4e2d", t.getLine(1));
        assertEquals("", t.getLine(2));
        assertNull(t.getLine(3));
        TextResource u = new TextResource(resource("t2.txt", "ab\r\ncd".getBytes("UTF-16LE")));
        assertEquals(2, u.load());
        assertEquals("cd", u.getLine(1));
    }

    private static String resource(String name, byte[] data) throws Exception {
        // getResource("/") locates the class-path root, so the file can be read back as "/" +
        // name.
        File f = new File(new File(StorageFormatsTest.class.getResource("/").toURI()), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return "/" + name;
    }
}
