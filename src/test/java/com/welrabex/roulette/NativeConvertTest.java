/*
 * Checks NativeConvert.ctexToEtc2 on .ctex files that ctex() builds from hand-made DXT blocks. The
 * output is decoded again by the small ETC1-mode and EAC decoders here and compared with the input
 * colours and alphas, within 10 per channel. The header and the length must survive the
 * conversion, input that is not raw S3TC must give null, and no differential block may hold a base
 * out of range.
 */
package com.welrabex.roulette;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric like the converter, so the library is loaded by one class loader. */
@RunWith(RobolectricTestRunner.class)
public class NativeConvertTest {
    /**
     * A half-block's 3-bit table codeword picks the row; decodeEtc takes the column from the
     * pixel's low index bit and negates the value when the high bit is set.
     */
    static final int[][] ETC = {{2, 8}, {5, 17}, {9, 29}, {13, 42}, {18, 60}, {24, 80}, {33, 106}, {47, 183}};
    /**
     * The low nibble of an alpha block's second byte picks the row and each pixel's 3-bit index
     * picks the column; decodeEac multiplies the entry by the high nibble.
     */
    static final int[][] EAC = {{-3, -6, -9, -15, 2, 5, 8, 14}, {-3, -7, -10, -13, 2, 6, 9, 12},
        {-2, -5, -8, -13, 1, 4, 7, 12}, {-2, -4, -6, -13, 1, 3, 5, 12}, {-3, -6, -8, -12, 2, 5, 7, 11},
        {-3, -7, -9, -11, 2, 6, 8, 10}, {-4, -7, -8, -11, 3, 6, 7, 10}, {-3, -5, -8, -11, 2, 4, 7, 10},
        {-2, -6, -8, -10, 1, 5, 7, 9}, {-2, -5, -8, -10, 1, 4, 7, 9}, {-2, -4, -8, -10, 1, 3, 7, 9},
        {-2, -5, -7, -10, 1, 4, 6, 9}, {-3, -4, -7, -10, 2, 3, 6, 9}, {-1, -2, -3, -10, 0, 1, 2, 9},
        {-4, -6, -8, -9, 3, 5, 7, 8}, {-3, -5, -7, -9, 2, 4, 6, 8}};

    /** A .ctex in the format, filled with the given blocks (8 or 16 bytes each). */
    static byte[] ctex(int dataFormat, int format, int w, int h, int mips, byte[] data) {
        // The header is magic plus eight ints, then data format, 16-bit width and height, mip
        // count and format, so the format int sits at byte 48, the byte the first test checks and
        // restores.
        ByteBuffer b = ByteBuffer.allocate(52 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("GST2".getBytes()).putInt(1).putInt(w).putInt(h).putInt(0x20).putInt(0).putInt(0).putInt(0).putInt(0);
        b.putInt(dataFormat).putShort((short) w).putShort((short) h).putInt(mips).putInt(format).put(data);
        return b.array();
    }

    static int c565(Random r) { return r.nextInt(0x10000); }
    static int[] rgb(int c) {
        // Widens each channel to 8 bits by repeating its top bits, so 31 gives 255 and 16 gives
        // 132 (128 | 4).
        int r = c >> 11 & 31, g = c >> 5 & 63, b = c & 31;
        return new int[]{r << 3 | r >> 2, g << 2 | g >> 4, b << 3 | b >> 2};
    }

    /** A DXT colour block whose left half is c0 and right half c1. */
    static void colourBlock(ByteBuffer b, int c0, int c1) {
        // Each index byte 0x50 gives its row the 2-bit indices 0, 0, 1, 1 from x = 0, so columns
        // 0-1 take endpoint c0 and columns 2-3 take c1, whichever DXT1 mode the endpoint order
        // selects.
        b.putShort((short) c0).putShort((short) c1).putInt(0x50505050);
    }

    static int clamp(int v) { return Math.max(0, Math.min(255, v)); }

    /** ETC1-mode colour block to 16 pixels, index y * 4 + x. */
    static int[][] decodeEtc(byte[] d, int o) {
        boolean diff = (d[o + 3] & 2) != 0, flip = (d[o + 3] & 1) != 0;
        int[][] base = new int[2][3];
        for (int k = 0; k < 3; k++) {
            int v = d[o + k] & 255;
            if (diff) {
                // The 3-bit delta is two's complement: ((v & 7) ^ 4) - 4 maps 3 to 3 and 6 to -2.
                // A second base outside 0..31 is how ETC2 marks its T, H and planar modes, so the
                // assertion catches such blocks.
                int a = v >> 3, b = a + (((v & 7) ^ 4) - 4);
                assertTrue("differential base in range", b >= 0 && b <= 31);
                base[0][k] = a << 3 | a >> 2;
                base[1][k] = b << 3 | b >> 2;
            } else {
                base[0][k] = (v >> 4) * 17;
                base[1][k] = (v & 15) * 17;
            }
        }
        int[] table = {(d[o + 3] & 255) >> 5, (d[o + 3] >> 2) & 7};
        int hi = (d[o + 4] & 255) << 8 | (d[o + 5] & 255), lo = (d[o + 6] & 255) << 8 | (d[o + 7] & 255);
        int[][] px = new int[16][3];
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++) {
                // ETC numbers pixels down the columns (j = x * 4 + y), while px is filled row by
                // row.
                int j = x * 4 + y, half = flip ? y / 2 : x / 2;
                int mod = ETC[table[half]][lo >> j & 1] * ((hi >> j & 1) != 0 ? -1 : 1);
                for (int k = 0; k < 3; k++) px[y * 4 + x][k] = clamp(base[half][k] + mod);
            }
        return px;
    }

    static int[] decodeEac(byte[] d, int o) {
        int base = d[o] & 255, mult = (d[o + 1] >> 4) & 15, t = d[o + 1] & 15;
        long bits = 0;
        // The six index bytes form one 48-bit big-endian word; pixel j takes the 3 bits at 45 -
        // 3j, so pixel 0 takes the top three.
        for (int i = 0; i < 6; i++) bits = bits << 8 | (d[o + 2 + i] & 255);
        int[] a = new int[16];
        for (int y = 0; y < 4; y++)
            for (int x = 0; x < 4; x++)
                a[y * 4 + x] = clamp(base + EAC[t][(int) (bits >> (45 - 3 * (x * 4 + y))) & 7] * mult);
        return a;
    }

    static void near(int want, int got) { assertTrue(want + " vs " + got, Math.abs(want - got) <= 10); }

    @Test public void dxt1AndDxt5BecomeEtc2KeepingHeaderLengthAndColours() {
        Random r = new Random(7);
        for (int fmt : new int[]{17, 19}) {
            // Levels of 8, 4, 2 and 1 pixels need 2x2 blocks, then one block each, because a
            // partial block still takes a whole block.
            int size = fmt == 17 ? 8 : 16, blocks = 4 + 1 + 1 + 1;    // 8x8 with three mip levels
            int[][] colours = new int[blocks][2], alphas = new int[blocks][2];
            ByteBuffer data = ByteBuffer.allocate(blocks * size).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < blocks; i++) {
                if (fmt == 19) {
                    alphas[i] = new int[]{r.nextInt(256), r.nextInt(256)};
                    // indices 0 (alpha0) on the left half and 1 (alpha1) on the right
                    data.put((byte) alphas[i][0]).put((byte) alphas[i][1]);
                    long idx = 0;
                    // DXT5 alpha indices run row by row from the low bit; p % 4 / 2 is 0 for x < 2
                    // and 1 otherwise.
                    for (int p = 0; p < 16; p++) idx |= (long) (p % 4 / 2) << 3 * p;
                    for (int k = 0; k < 6; k++) data.put((byte) (idx >> 8 * k));
                }
                colours[i] = new int[]{c565(r), c565(r)};
                colourBlock(data, colours[i][0], colours[i][1]);
            }
            byte[] in = ctex(0, fmt, 8, 8, 3, data.array());
            byte[] out = NativeConvert.ctexToEtc2(in);
            assertEquals(in.length, out.length);
            // Format 17 must become 30 and 19 must become 31; once byte 48 is copied back, the
            // other header bytes must match.
            assertEquals(fmt == 17 ? 30 : 31, out[48]);
            out[48] = in[48];
            assertArrayEquals(Arrays.copyOf(in, 52), Arrays.copyOf(out, 52));
            for (int i = 0; i < blocks; i++) {
                int o = 52 + i * size;
                // In both 16-byte layouts the alpha half comes first, so the colour block is
                // always the block's last 8 bytes.
                int[][] px = decodeEtc(out, o + size - 8);
                int[] a = fmt == 19 ? decodeEac(out, o) : null;
                for (int p = 0; p < 16; p++) {
                    int half = p % 4 / 2;
                    for (int k = 0; k < 3; k++) near(rgb(colours[i][half])[k], px[p][k]);
                    if (a != null) near(alphas[i][half], a[p]);
                }
            }
        }
        // a block with distinct colours in its two halves comes back distinct
        ByteBuffer one = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        colourBlock(one, 0xF800, 0x001F);
        int[][] px = decodeEtc(NativeConvert.ctexToEtc2(ctex(0, 17, 4, 4, 0, one.array())), 52);
        // Pure red goes on the left and pure blue on the right, so pixel 0 must read red and pixel
        // 3 (x = 3) must read blue.
        assertTrue(px[0][0] > 200 && px[0][2] < 60 && px[3][2] > 200 && px[3][0] < 60);
    }

    @Test public void whatIsNotRawS3tcGivesNull() {
        byte[] ok = ctex(0, 17, 4, 4, 0, new byte[8]);
        assertNotNull(NativeConvert.ctexToEtc2(ok));
        byte[] magic = ok.clone();
        magic[0] = 'X';
        assertNull(NativeConvert.ctexToEtc2(magic));
        assertNull(NativeConvert.ctexToEtc2(ctex(1, 17, 4, 4, 0, new byte[8])));       // PNG data
        assertNull(NativeConvert.ctexToEtc2(ctex(0, 30, 4, 4, 0, new byte[8])));       // already ETC2
        // One mip level on 8x8 needs 4 + 1 blocks of 16 bytes, 80 in all, but only 72 are given.
        assertNull(NativeConvert.ctexToEtc2(ctex(0, 19, 8, 8, 1, new byte[4 * 16 + 8]))); // short a block
    }

    @Test public void noDifferentialBlockReadsAsAnotherMode() {
        // pairs of near colours over the whole range, at both ends of every channel
        int n = 0;
        ByteBuffer data = ByteBuffer.allocate(32 * 13 * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int c = 0; c < 32; c++)
            for (int d = -6; d <= 6; d++, n++) {
                int e = Math.max(0, Math.min(31, c + d));
                // Red runs over 0..31, green over 0..62 and blue from 31 down to 0, so every pair
                // lies near some channel's edge, where a small delta can overflow.
                colourBlock(data, c << 11 | (2 * c) << 5 | (31 - c), e << 11 | (2 * e) << 5 | (31 - e));
            }
        byte[] out = NativeConvert.ctexToEtc2(ctex(0, 17, 4 * n, 4, 0, data.array()));
        int diffs = 0;
        for (int i = 0; i < n; i++) {
            decodeEtc(out, 52 + 8 * i);   // asserts every differential base is in range
            if ((out[52 + 8 * i + 3] & 2) != 0) diffs++;
        }
        // Requiring more than 104 of the 416 blocks to be differential keeps the range check from
        // passing when no block is differential at all.
        assertTrue(diffs > n / 4);
    }
}
