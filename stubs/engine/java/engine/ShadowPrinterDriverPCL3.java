// Stand-in for the native engine's PCL3 raster encoder: each image row becomes three planes in the
// order of the device RGB palette (ESC*r3U: R, G, B; a bit is 1 where that component is lit, so
// white is all ones), one bit a pixel, each plane PackBits-compressed (ESC*b2M).
package engine;

import com.e1c.mobile.PrinterDriverPCL3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(PrinterDriverPCL3.class)
public class ShadowPrinterDriverPCL3 {
    @Implementation
    protected static byte[][] coloredTIFFEncoding(int[] argb, int height, int width) {
        Engine.record("PrinterDriverPCL3.coloredTIFFEncoding", height, width);
        byte[][] rows = new byte[3 * height][];
        for (int y = 0; y < height; y++) {
            for (int plane = 0; plane < 3; plane++) {
                byte[] row = new byte[(width + 7) / 8];
                java.util.Arrays.fill(row, (byte) 0xFF);
                for (int x = 0; x < width; x++) {
                    int c = argb[y * width + x];
                    // A pixel less than half opaque prints as the paper, white.
                    if ((c >>> 24) >= 0x80 && ((c >> (16 - 8 * plane)) & 0xFF) < 0x80) {
                        row[x / 8] &= ~(0x80 >> (x % 8));
                    }
                }
                rows[3 * y + plane] = packBits(row);
            }
        }
        return rows;
    }

    /** TIFF PackBits: a run of 2 to 128 equal bytes as 1-n and the byte, else up to 128 literals as n-1 and the bytes. */
    static byte[] packBits(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int run = 1;
            while (i + run < in.length && run < 128 && in[i + run] == in[i]) {
                run++;
            }
            if (run > 1) {
                out.write(1 - run);
                out.write(in[i]);
                i += run;
                continue;
            }
            int j = i;
            while (j < in.length && j - i < 128 && !(j + 1 < in.length && in[j] == in[j + 1])) {
                j++;
            }
            out.write(j - i - 1);
            out.write(in, i, j - i);
            i = j;
        }
        return out.toByteArray();
    }
}
