// Stand-in for PdfDocument's writer (its native PDF backend is not on the host): each page is drawn
// on a white bitmap of the page's size, one pixel a point, and written as an RGB image that fills
// the page of a minimal PDF 1.4 file.
package engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject
    private PdfDocument real;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    /**
     * A fixed handle stands in for the native document, and no method here reads it, so every
     * document gets the same value; on the platform each document has its own native handle.
     */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /**
     * The platform's startPage throws IllegalStateException when the document is closed or the
     * last page is unfinished, and IllegalArgumentException on a null info. This one checks none
     * of these: a new page replaces an unfinished one, and a null info fails with
     * NullPointerException.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(real, "mCurrentPage", page);
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages.add(current);
        current = null;
    }

    @Implementation
    protected void nativeClose(long document) {
        pages.clear();
    }

    /** Objects: 1 catalog, 2 page tree, then per page its page, content and image. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        object(pdf, offsets, "<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>", null);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth();
            int h = page.getHeight();
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (5 + 3 * i) + " 0 R >> >> /Contents " + (4 + 3 * i) + " 0 R >>", null);
            object(pdf, offsets, null, ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                int[] row = new int[w];
                byte[] bytes = new byte[3 * w];
                for (int y = 0; y < h; y++) {
                    page.getPixels(row, 0, w, 0, y, w, 1);
                    for (int x = 0; x < w; x++) {
                        bytes[3 * x] = (byte) (row[x] >> 16);
                        bytes[3 * x + 1] = (byte) (row[x] >> 8);
                        bytes[3 * x + 2] = (byte) row[x];
                    }
                    z.write(bytes);
                }
            }
            object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray());
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    /** A stream object's dictionary is given open (or null): its /Length is added here. */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] stream) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n");
        if (stream == null) {
            write(pdf, dict);
        } else {
            write(pdf, (dict == null ? "<<" : dict) + " /Length " + stream.length + " >>\nstream\n");
            pdf.write(stream);
            write(pdf, "\nendstream");
        }
        write(pdf, "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String s) throws IOException {
        pdf.write(s.getBytes(StandardCharsets.US_ASCII));
    }
}
