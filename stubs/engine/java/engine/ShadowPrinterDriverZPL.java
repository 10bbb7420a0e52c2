// Stand-in for the native engine's ZPL graphic encoder: the image as GRF, ceil(width/8) bytes a row,
// a bit 1 for each dark pixel (luminance below half; pixels less than half opaque stay blank).
package engine;

import com.e1c.mobile.PrinterDriverZPL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrinterDriverZPL.class)
public class ShadowPrinterDriverZPL {
    @Implementation
    protected static byte[] encodeBitmapToGRF(int[] argb, int height, int width) {
        Engine.record("PrinterDriverZPL.encodeBitmapToGRF", height, width);
        int rowBytes = (width + 7) / 8;
        byte[] grf = new byte[height * rowBytes];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int luminance = (((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                if ((c >>> 24) >= 0x80 && luminance < 0x80) {
                    grf[y * rowBytes + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        return grf;
    }
}
