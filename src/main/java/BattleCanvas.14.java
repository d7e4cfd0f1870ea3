import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas
  implements Runnable
{
  private static final byte FLAG_MASK = 31;
  private ScriptReader gameState;
  private int frameIndex;
  private Image spriteSheet;
  private byte[][] colorTable = new byte[6][4];
  public static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };

  /**
   * A zero-length IEND chunk with its fixed CRC.
   */
  public static final byte[] IEND_CHUNK = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  /**
   * Holds the 256-entry CRC table. crc32 builds it on first use.
   */
  private static int[] palette;

  // Loads a PNG resource, recolors four palette entries and rebuilds the image from its chunks.
  private Image loadPalettedImage(String paramString, int paramInt, boolean paramBoolean)
  {
    Image localImage = null;
    InputStream localInputStream = getClass().getResourceAsStream(paramString);
    try {
      byte[] arrayOfByte = new byte[8192];
      // A single read into 8192 bytes, so the resource has to fit in that buffer.
      localInputStream.read(arrayOfByte);
      localInputStream.close();
      Object localObject1 = null;
      int i = arrayOfByte.length;
      int j = 0;
      int k = 0;
      byte[] arrayOfByte1 = null;
      byte[] arrayOfByte2 = null;
      byte[] arrayOfByte3 = null;
      byte[] arrayOfByte4 = null;

      // Collect the IHDR, PLTE, IDAT and tRNS chunks (length + type + data + CRC).
      for (int m = 8; m < i; k = j) {
        k = bytesToInt(arrayOfByte[m], arrayOfByte[(m + 1)], arrayOfByte[(m + 2)], arrayOfByte[(m + 3)]);
        if ((arrayOfByte[(m + 4)] == 73) && (arrayOfByte[(m + 5)] == 72) && (arrayOfByte[(m + 6)] == 68) && (arrayOfByte[(m + 7)] == 82)) {
          if (arrayOfByte1 == null) {
            arrayOfByte1 = new byte[k + 12];
            System.arraycopy(arrayOfByte, m, arrayOfByte1, 0, k + 12);
            j++;
          }
        }
        else if ((arrayOfByte[(m + 4)] == 80) && (arrayOfByte[(m + 5)] == 76) && (arrayOfByte[(m + 6)] == 84) && (arrayOfByte[(m + 7)] == 69)) {
          if (arrayOfByte2 == null) {
            arrayOfByte2 = new byte[k + 12];
            System.arraycopy(arrayOfByte, m, arrayOfByte2, 0, k + 12);
            j++;
          }
        }
        else if ((arrayOfByte[(m + 4)] == 73) && (arrayOfByte[(m + 5)] == 68) && (arrayOfByte[(m + 6)] == 65) && (arrayOfByte[(m + 7)] == 84)) {
          if (arrayOfByte4 == null) {
            arrayOfByte4 = new byte[k + 12];
            System.arraycopy(arrayOfByte, m, arrayOfByte4, 0, k + 12);
            j++;
          }
        }
        else if ((arrayOfByte[(m + 4)] == 116) && (arrayOfByte[(m + 5)] == 82) && (arrayOfByte[(m + 6)] == 78) && (arrayOfByte[(m + 7)] == 83) && (arrayOfByte3 == null))
        {
          arrayOfByte3 = new byte[k + 12];
          System.arraycopy(arrayOfByte, m, arrayOfByte3, 0, k + 12);
          j++;
        }

        if (j == 4) {
          break;
        }
        m += k + 12;
      }

      Object localObject2 = null;

      // paramInt selects a row of colorTable, which holds four palette indices. paramBoolean
      // chooses which fixed set of four RGB colors is written into them.
      if (paramBoolean) {
        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][0], 210, 40, 36);

        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][1], 88, 0, 0);

        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][2], 171, 82, 80);

        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][3], 247, 74, 73);
      }
      else
      {
        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][0], 0, 131, 51);

        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][1], 22, 195, 10);

        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][2], 126, 242, 45);

        setPaletteEntry(arrayOfByte2, this.colorTable[paramInt][3], 193, 255, 107);
      }

      // This must run after every palette edit, because a decoder can reject a PLTE chunk whose
      // CRC no longer matches its data.
      writeChunkCrc(arrayOfByte2);

      // The chunks are reassembled in the order IHDR, PLTE, tRNS, IDAT, IEND, since PNG requires
      // tRNS after PLTE and before IDAT. If any of the four chunks was not found, this throws, the
      // exception is swallowed and the method returns null.
      byte[] arrayOfByte5 = new byte[PNG_SIGNATURE.length + arrayOfByte1.length + arrayOfByte2.length + arrayOfByte3.length + arrayOfByte4.length + IEND_CHUNK.length];

      int n = 0;

      for (int i1 = 0; i1 < PNG_SIGNATURE.length; i1++) {
        arrayOfByte5[(n + i1)] = PNG_SIGNATURE[i1];
      }
      n += PNG_SIGNATURE.length;

      for (int i1 = 0; i1 < arrayOfByte1.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte1[i1];
      }
      n += arrayOfByte1.length;

      for (int i1 = 0; i1 < arrayOfByte2.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte2[i1];
      }
      n += arrayOfByte2.length;

      for (int i1 = 0; i1 < arrayOfByte3.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte3[i1];
      }
      n += arrayOfByte3.length;

      for (int i1 = 0; i1 < arrayOfByte4.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte4[i1];
      }
      n += arrayOfByte4.length;

      for (int i1 = 0; i1 < IEND_CHUNK.length; i1++) {
        arrayOfByte5[(n + i1)] = IEND_CHUNK[i1];
      }

      // References are dropped so these buffers can be reclaimed before createImage decodes the
      // data.
      arrayOfByte1 = null;
      arrayOfByte2 = null;
      arrayOfByte4 = null;
      arrayOfByte3 = null;
      arrayOfByte = null;
      localImage = Image.createImage(arrayOfByte5, 0, arrayOfByte5.length);

      arrayOfByte5 = null;
      localObject1 = null;
    }
    catch (Exception localException) {
    }
    return localImage;
  }

  // Loads a PNG resource with palette entry 1 replaced and rebuilds the image from its chunks.
  private Image loadPngImage(String paramString)
  {
    Image localImage = null;
    InputStream localInputStream = getClass().getResourceAsStream(paramString);
    try {
      byte[] arrayOfByte = new byte[8192];
      localInputStream.read(arrayOfByte);
      localInputStream.close();
      Object localObject1 = null;
      int i = arrayOfByte.length;
      int j = 0;
      int k = 0;
      byte[] arrayOfByte1 = null;
      byte[] arrayOfByte2 = null;
      byte[] arrayOfByte3 = null;
      byte[] arrayOfByte4 = null;

      // Collect the IHDR, PLTE, IDAT and tRNS chunks (length + type + data + CRC).
      for (int m = 8; m < i; k = j) {
        k = bytesToInt(arrayOfByte[m], arrayOfByte[(m + 1)], arrayOfByte[(m + 2)], arrayOfByte[(m + 3)]);
        if ((arrayOfByte[(m + 4)] == 73) && (arrayOfByte[(m + 5)] == 72) && (arrayOfByte[(m + 6)] == 68) && (arrayOfByte[(m + 7)] == 82)) {
          if (arrayOfByte1 == null) {
            arrayOfByte1 = new byte[k + 12];
            System.arraycopy(arrayOfByte, m, arrayOfByte1, 0, k + 12);
            j++;
          }
        }
        else if ((arrayOfByte[(m + 4)] == 80) && (arrayOfByte[(m + 5)] == 76) && (arrayOfByte[(m + 6)] == 84) && (arrayOfByte[(m + 7)] == 69)) {
          if (arrayOfByte2 == null) {
            arrayOfByte2 = new byte[k + 12];
            System.arraycopy(arrayOfByte, m, arrayOfByte2, 0, k + 12);
            j++;
          }
        }
        else if ((arrayOfByte[(m + 4)] == 73) && (arrayOfByte[(m + 5)] == 68) && (arrayOfByte[(m + 6)] == 65) && (arrayOfByte[(m + 7)] == 84)) {
          if (arrayOfByte4 == null) {
            arrayOfByte4 = new byte[k + 12];
            System.arraycopy(arrayOfByte, m, arrayOfByte4, 0, k + 12);
            j++;
          }
        }
        else if ((arrayOfByte[(m + 4)] == 116) && (arrayOfByte[(m + 5)] == 82) && (arrayOfByte[(m + 6)] == 78) && (arrayOfByte[(m + 7)] == 83) && (arrayOfByte3 == null))
        {
          arrayOfByte3 = new byte[k + 12];
          System.arraycopy(arrayOfByte, m, arrayOfByte3, 0, k + 12);
          j++;
        }

        if (j == 4) {
          break;
        }
        m += k + 12;
      }

      Object localObject2 = null;

      setPaletteEntry(arrayOfByte2, 1, 130, 127, 127);

      writeChunkCrc(arrayOfByte2);

      byte[] arrayOfByte5 = new byte[PNG_SIGNATURE.length + arrayOfByte1.length + arrayOfByte2.length + arrayOfByte3.length + arrayOfByte4.length + IEND_CHUNK.length];

      int n = 0;

      for (int i1 = 0; i1 < PNG_SIGNATURE.length; i1++) {
        arrayOfByte5[(n + i1)] = PNG_SIGNATURE[i1];
      }
      n += PNG_SIGNATURE.length;

      for (int i1 = 0; i1 < arrayOfByte1.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte1[i1];
      }
      n += arrayOfByte1.length;

      for (int i1 = 0; i1 < arrayOfByte2.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte2[i1];
      }
      n += arrayOfByte2.length;

      for (int i1 = 0; i1 < arrayOfByte3.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte3[i1];
      }
      n += arrayOfByte3.length;

      for (int i1 = 0; i1 < arrayOfByte4.length; i1++) {
        arrayOfByte5[(n + i1)] = arrayOfByte4[i1];
      }
      n += arrayOfByte4.length;

      for (int i1 = 0; i1 < IEND_CHUNK.length; i1++) {
        arrayOfByte5[(n + i1)] = IEND_CHUNK[i1];
      }

      arrayOfByte1 = null;
      arrayOfByte2 = null;
      arrayOfByte4 = null;
      arrayOfByte3 = null;
      arrayOfByte = null;
      localImage = Image.createImage(arrayOfByte5, 0, arrayOfByte5.length);

      arrayOfByte5 = null;
      localObject1 = null;
    }
    catch (Exception localException) {
    }
    return localImage;
  }

  // Palette data starts after the 4-byte length and 4-byte type of the PLTE chunk.
  private void setPaletteEntry(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    // Palette entry n starts at byte 8 + 3n; entry 2, for example, is bytes 14..16. The index must
    // be below the chunk's color count, or the write overwrites the CRC or goes out of bounds. The
    // byte cast keeps the low 8 bits, so 210 is stored as -46.
    paramArrayOfByte[(8 + paramInt1 * 3)] = ((byte)paramInt2);
    paramArrayOfByte[(8 + paramInt1 * 3 + 1)] = ((byte)paramInt3);
    paramArrayOfByte[(8 + paramInt1 * 3 + 2)] = ((byte)paramInt4);
  }

  private static int toUnsigned(byte paramByte) {
    if (paramByte < 0) {
      // For example, -119 becomes 137.
      return 256 + paramByte;
    }
    return paramByte;
  }

  private int bytesToInt(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4) {
    // Big-endian, matching the PNG length field.
    return (toUnsigned(paramByte1) << 24 | toUnsigned(paramByte2) << 16 | toUnsigned(paramByte3) << 8 | toUnsigned(paramByte4));
  }

  private static int computeCrc(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // crc32 starts from -1, and this final XOR with all ones completes the standard CRC-32 value
    // stored in PNG chunks.
    return crc32(paramArrayOfByte, paramInt1, paramInt2) ^ 0xFFFFFFFF;
  }

  // Recomputes the CRC over the chunk type and data and stores it in the last four bytes.
  private void writeChunkCrc(byte[] paramArrayOfByte) {
    // The CRC covers the chunk type and data only, not the length field. For a 24-byte PLTE chunk
    // (four colors), it covers bytes 4..19 and is written to bytes 20..23.
    int j = computeCrc(paramArrayOfByte, 4, paramArrayOfByte.length - 8);
    int i = paramArrayOfByte.length - 4;
    paramArrayOfByte[i] = ((byte)(j >> 24 & 0xFF));
    paramArrayOfByte[(i + 1)] = ((byte)(j >> 16 & 0xFF));
    paramArrayOfByte[(i + 2)] = ((byte)(j >> 8 & 0xFF));
    paramArrayOfByte[(i + 3)] = ((byte)(j & 0xFF));
  }

  private static void initCrcTable() {
    palette = new int[256];
    for (int i = 0; i < 256; i++) {
      int j = i;
      for (int k = 0; k < 8; k++) {
        if ((j & 0x1) == 1)
        {
          // -306674912 is 0xEDB88320, the reflected CRC-32 polynomial that PNG uses. Each of the 8
          // passes shifts out one bit of the table index.
          j = -306674912 ^ j >>> 1;
        }
        else
        {
          j >>>= 1;
        }
      }
      palette[i] = j;
    }
  }

  private static int crc32(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = -1;

    if (palette == null) {
      initCrcTable();
    }

    for (int j = paramInt1; j < paramInt2 + paramInt1; j++) {
      // Masking with 0xFF after the XOR discards the sign extension of negative bytes, so the
      // table index always stays within 0..255.
      i = palette[((i ^ paramArrayOfByte[j]) & 0xFF)] ^ i >>> 8;
    }
    return i;
  }
}
