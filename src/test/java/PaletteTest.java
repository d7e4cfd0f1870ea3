/*
 * Checks palette handling in image loading: side 1 and side 2 map sprites get separate colour
 * sets, loadPalettedImage recolours pixels through a colour-table row, and writeChunkCrc
 * recomputes a chunk CRC. It also checks that PNGs without tRNS, or larger than 8192 bytes, give
 * null. Small indexed PNGs are built in memory by png and chunk and written under a pal directory
 * on the test class path by resource. They are loaded by name through the harness's reflective
 * call, and pixels drops alpha so only RGB is compared.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class PaletteTest {
    static final int[] GREEN = {0x008333, 0x16c30a, 0x7ef22d, 0xc1ff6b};
    static final int[] RED = {0xd22824, 0x580000, 0xab5250, 0xf74a49};
    GameHarness h;

    @Before
    public void start() throws Exception { h = new GameHarness(); }

    /**
     * Builds one PNG chunk as the format requires: a 4-byte big-endian length (DataOutputStream
     * writes ints big-endian), the type, the data, then a CRC-32 over type and data only.
     */
    static byte[] chunk(String type, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        d.writeInt((int) crc.getValue());
        return out.toByteArray();
    }

    /** An 8-bit PNG of the given palette indices, 16 grey entries (entry i is 16*i). */
    static byte[] png(int width, byte[] indices, boolean tRNS) throws Exception {
        // indices.length should be a multiple of width, because any remainder is dropped; each row
        // gets a leading filter byte 0.
        int height = indices.length / width;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) { raw.write(0); raw.write(indices, y * width, width); }
        Deflater z = new Deflater();
        z.setInput(raw.toByteArray());
        z.finish();
        // A single deflate call fills buf, and only the n bytes it returns go into IDAT, so the
        // buffer must hold the whole stream.
        byte[] buf = new byte[raw.size() + 100];
        int n = z.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        byte[] pal = new byte[48];
        // i / 3 maps each of the 48 bytes to its entry, for example bytes 24 to 26 belong to entry
        // 8 and hold 128.
        for (int i = 0; i < 48; i++) pal[i] = (byte) (i / 3 * 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG signature, then IHDR with width and height in their low byte only, so both must stay
        // below 256; bit depth 8 and colour type 3 mean indexed colour.
        out.write(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        out.write(chunk("IHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 3, 0, 0, 0}));
        out.write(chunk("PLTE", pal));
        // A one-byte tRNS makes palette entry 0 transparent; the null checks below depend on
        // whether this chunk exists.
        if (tRNS) out.write(chunk("tRNS", new byte[] {0}));
        out.write(chunk("IDAT", idat));
        out.write(chunk("IEND", new byte[0]));
        return out.toByteArray();
    }

    /** Writes the PNG onto the test class path and returns its resource name. */
    static String resource(String name, byte[] data) throws Exception {
        // The directory the test classes were loaded from, so the written file can be read back as
        // a class-path resource.
        File dir = new File(new File(PaletteTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "pal");
        dir.mkdirs();
        FileOutputStream f = new FileOutputStream(new File(dir, name));
        f.write(data);
        f.close();
        return "/pal/" + name;
    }

    Image paletted(String res, int row, boolean red) throws Exception {
        return (Image) h.call("loadPalettedImage", new Class[] {String.class, int.class, boolean.class},
                new Object[] {res, row, red});
    }

    Image png(String res) throws Exception {
        return (Image) h.call("loadPngImage", new Class[] {String.class}, new Object[] {res});
    }

    static int[] pixels(Image im) {
        int[] px = new int[im.getWidth() * im.getHeight()];
        im.getRGB(px, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
        for (int i = 0; i < px.length; i++) px[i] &= 0xffffff;
        return px;
    }

    static Set<Integer> colours(Image im) {
        Set<Integer> set = new HashSet<Integer>();
        for (int p : pixels(im)) set.add(p);
        return set;
    }

    @Test(timeout = 20000) // a PNG the emulator cannot decode can block getWidth for ever
    public void mapSpritesTakeGreenOnSide1AndRedOnSide2() throws Exception {
        h.newGame();
        h.toPlayerPhase();
        // Column 7 of unit row 26 is set to 1 and one frame runs before the sprites are read.
        h.units()[26][7] = 1;
        h.frame();
        Image[][] sprites = (Image[][]) h.get("unitSprites");
        // For each of the four shades, side 1's first sprite contains the green value and not the
        // red one, and side 2's sprite the reverse.
        for (int k = 0; k < 4; k++) {
            assertTrue(colours(sprites[1][0]).contains(GREEN[k]));
            assertFalse(colours(sprites[1][0]).contains(RED[k]));
            assertTrue(colours(sprites[2][0]).contains(RED[k]));
            assertFalse(colours(sprites[2][0]).contains(GREEN[k]));
        }
    }

    @Test(timeout = 20000)
    public void recolourHitsTheColorTableRowAndNamesEntry1() throws Exception {
        String res = resource("row.png", png(5, new byte[] {1, 4, 8, 9, 2}, true));
        // With row 1 and red true, indices 1, 4, 8 and 9 become the four RED colours, while index
        // 2 keeps its grey 0x202020 (2 * 16).
        assertArrayEquals(new int[] {RED[0], RED[1], RED[2], RED[3], 0x202020}, pixels(paletted(res, 1, true)));
        // Loaded as a plain PNG, indices 4, 8, 9 and 2 keep their greys 0x40, 0x80, 0x90 and 0x20,
        // while index 1 comes out as 0x827f7f instead of 0x101010.
        assertArrayEquals(new int[] {0x827f7f, 0x404040, 0x808080, 0x909090, 0x202020}, pixels(png(res)));
    }

    @Test
    public void rewrittenPlteCrcIsTheCrc32OfTypeAndData() throws Exception {
        byte[] data = new byte[48];
        new Random(7).nextBytes(data);
        byte[] plte = chunk("PLTE", data);
        byte[] expected = plte.clone();
        // Two bytes of the CRC are corrupted; writeChunkCrc must rewrite the trailing CRC in place
        // so the array matches the untouched chunk.
        plte[plte.length - 1] ^= 0x5a;
        plte[plte.length - 3] ^= 0x33;
        h.call("writeChunkCrc", new Class[] {byte[].class}, new Object[] {plte});
        assertArrayEquals(expected, plte);
    }

    @Test(timeout = 20000)
    public void pngWithoutTrnsOrOver8192BytesGivesNull() throws Exception {
        // 20000 random indices in 0..15 at width 100 give 200 rows that barely compress, so the
        // file exceeds 8192 bytes.
        byte[] noise = new byte[20000];
        new Random(3).nextBytes(noise);
        for (int i = 0; i < noise.length; i++) noise[i] &= 15;
        byte[] big = png(100, noise, true);
        assertTrue(big.length > 8192);
        // The emulator decodes it, so the null that follows comes from the size limit and not from
        // bad data.
        assertNotNull(Image.createImage(big, 0, big.length));
        assertNull(paletted(resource("big.png", big), 0, false));
        // Without tRNS both loaders return null, while the same two pixels with tRNS load.
        String plain = resource("plain.png", png(2, new byte[] {1, 5}, false));
        assertNull(paletted(plain, 0, false));
        assertNull(png(plain));
        assertNotNull(paletted(resource("small.png", png(2, new byte[] {1, 5}, true)), 0, false));
    }
}
