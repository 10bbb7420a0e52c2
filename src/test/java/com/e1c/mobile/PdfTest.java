/*
 * Draws two pages into a PDFDoc through the canvas of each GraphicsImpl page, then checks the file
 * that close writes. The checks cover the header, the page tree, the media box, the startxref
 * offset and each page's deflated RGB image, and confirm the file handle is released. A doc whose
 * path cannot be created is expected to return 1 from close and to clear its native document
 * handle. heldOpen scans /proc/self/fd, so it works only where that directory exists, as on Linux.
 */
package com.e1c.mobile;

import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.InflaterInputStream;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTest {
    @Test
    public void closeWritesThePagesDrawnThroughGraphicsImpl() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "doc.pdf");
        // A 4 by 2 page, the size the MediaBox check below expects.
        PDFDoc doc = PDFDoc.create(4, 2, file.getPath());
        GraphicsImpl first = doc.createPage();
        first.canvas.drawRect(0, 0, 2, 2, paint(Color.RED));
        doc.createPage().canvas.drawRect(2, 1, 4, 2, paint(Color.BLUE));
        assertEquals(0, doc.close());
        assertFalse(heldOpen(file));

        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4\n"));
        assertTrue(pdf.contains("<< /Type /Pages /Kids [ 3 0 R 6 0 R ] /Count 2 >>"));
        assertTrue(pdf.contains("6 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 4 2]"));
        // startxref must give the byte offset of the xref table, which for 9 objects begins
        // "xref\n0 9". ISO-8859-1 maps each byte to one char, so indexOf yields that byte offset.
        assertTrue(pdf.endsWith("startxref\n" + pdf.indexOf("xref\n0 9\n") + "\n%%EOF\n"));
        byte w = (byte) 255;
        // Object 5 is the first page's image: 4 by 2 pixels of 3 bytes each. The red square over x
        // 0 to 2 fills the first two pixels of both rows, and the rest stays white.
        assertArrayEquals(new byte[] {w, 0, 0, w, 0, 0, w, w, w, w, w, w, w, 0, 0, w, 0, 0, w, w, w, w, w, w}, image(pdf, 5));
        // Object 8 is the second page: the blue rectangle from (2,1) to (4,2) covers only the last
        // two pixels of the second row.
        assertArrayEquals(new byte[] {w, w, w, w, w, w, w, w, w, w, w, w, w, w, w, w, w, w, 0, 0, w, 0, 0, w}, image(pdf, 8));

        // The parent is the file just written, so no directory can be created under it.
        PDFDoc unwritable = PDFDoc.create(4, 2, new File(file, "no/such/dir.pdf").getPath());
        assertEquals(1, unwritable.close());
        assertEquals(0L, (long) ReflectionHelpers.getField(unwritable.document, "mNativeDocument"));
    }

    /** Whether the process still has the file open. */
    static boolean heldOpen(File file) throws Exception {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /** The RGB bytes of the image in that object. */
    static byte[] image(String pdf, int object) throws Exception {
        // Adds 7 to skip the "stream\n" that follows the object header. The leading newline stops
        // object 5 from matching "15 0 obj" and the like.
        int start = pdf.indexOf("stream\n", pdf.indexOf("\n" + object + " 0 obj\n")) + 7;
        byte[] z = pdf.substring(start, pdf.indexOf("\nendstream", start)).getBytes(StandardCharsets.ISO_8859_1);
        // The stream holds zlib data, which InflaterInputStream unpacks with its default settings.
        return new InflaterInputStream(new ByteArrayInputStream(z)).readAllBytes();
    }
}
