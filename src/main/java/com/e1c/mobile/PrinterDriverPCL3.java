/*
 * Turns bitmaps into a PCL raster print job written to the printer's output stream. begin resolves
 * the paper code, resets the printer and opens a raster graphics session; sendImage encodes each
 * bitmap natively into colour planes and sends them; newPage emits a form feed; endPrinting closes
 * raster mode, resets and flushes. All output goes through output, so begin must run first; the
 * other methods throw error code 4 while it is null.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import app.graphics.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrintToolsImpl.PrinterDriver
{

    public OutputStream output = null;

    @Override
    public void begin(int paperSize, OutputStream socketOutputStream, InputStream socketInputStream) throws ConnectionException
    {
        PaperSizeEnum paper = PaperSizeEnum.AUTO;


        // Scans all constants for a matching code: paperSize 9 selects A4, while 2 matches nothing
        // and leaves AUTO.
        for (PaperSizeEnum paperSizeEnum : PaperSizeEnum.values())
        {
            if (paperSizeEnum.getCode() == paperSize)
            {
                paper = paperSizeEnum;
            }
        }

        output = socketOutputStream;
        if (output == null)
            throw new ConnectionException("Output Stream is null", 4);

        // Raster resolution in dots per inch, sent with ESC*t#R below.
        int resolution = 300;

        int paperCode = getPaperCode(paper);

        int orientation = 0;
        int copies = 0;

        // Universal Exit Language then printer reset start the job from a known state;
        // endPrinting sends the same pair.
        writeString("\033%-12345X");

        writeString("\033E");

        writeString(String.format("\033&l%dA", paperCode));
        writeString(String.format("\033&l%dE", orientation));
        writeString(String.format("\033&l%dL", copies));
        writeString(String.format("\033*t%dR", resolution));
        // Declares three planes, which is why sendImage cycles its plane counter through 1 to 3.
        writeString(String.format("\033*r%dU", 3));
        writeString("\033*r0F");
        // Starts raster graphics at the current cursor position; endPrinting ends it with ESC*rC.
        writeString("\033*r1A");


        // Selects raster compression method 2 for all plane data sent after this.
        writeString(String.format("\033*b%dM", 2));

    }

    @Override
    public void endPrinting() throws ConnectionException
    {
        if (output == null)
            throw new ConnectionException("Output Stream is null", 4);

        writeString("\033*rC");

        writeString("\033%-12345X");

        writeString("\033E");
        // Flushing pushes the buffered job to the printer before PrintToolsImpl disconnects; an
        // IOException becomes ConnectionException code 4.
        try
        {
            output.flush();
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new ConnectionException("Error during writing bytes", 4);
        }
    }

    @Override
    public void sendImage(Bitmap image) throws ConnectionException
    {
        if (output == null)
            throw new ConnectionException("Output Stream is null", 4);

        int height = image.getHeight();
        int width = image.getWidth();

        String command;

        // One ARGB int per pixel, row after row with stride width; a 100 by 50 bitmap fills 5000
        // entries.
        int[] pixels = new int[height * width];
        image.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[][] matrix = coloredTIFFEncoding(pixels, height, width);

        int currentLayer = 1;

        // Rows come in groups of three planes; only the last plane of a group uses the W command
        for (int i = 0; i < matrix.length; i++)
        {
            byte[] plane = matrix[i];
            
            // The counter runs 1, 2, 3, 1, so six planes go out as V, V, W, V, V, W, and only W
            // moves on to the next raster row.
            if (currentLayer == 3)
            {
                command = String.format("\033*b%dW", plane.length);
            }
            else
            {
                command = String.format("\033*b%dV", plane.length);
            }
            
            // The command carries the plane's byte count, so it must come directly before exactly
            // those bytes.
            writeString(command);

            currentLayer++;
            if (currentLayer > 3)
            {
                currentLayer = 1;
            }

            try
            {
                output.write(matrix[i]);
            } catch (IOException e)
            {
                e.printStackTrace();
                throw new ConnectionException("Error during writing bytes", 4);
            }
        }
    }

    @Override
    public void newPage() throws ConnectionException
    {
        if (output == null)
            throw new ConnectionException("Output Stream is null", 4);

        // ASCII form feed ejects the current page.
        writeString("\014");
    }

    public static int getPaperCode(PaperSizeEnum paperSize)
    {
        // Kept when no branch matches, which for the listed constants happens only with null; A4
        // and AUTO map to it as well.
        int paperCode = 26;

        if (paperSize == PaperSizeEnum.A4)
        {
            paperCode = 26;
        }
        else if (paperSize == PaperSizeEnum.AUTO)
        {
            paperCode = 26;
        }
        else if (paperSize == PaperSizeEnum.CUSTOM)
        {
            paperCode = 101;
        }
        else if (paperSize == PaperSizeEnum.LETTER)
        {
            paperCode = 2;
        }
        else if (paperSize == PaperSizeEnum.LEGAL)
        {
            paperCode = 3;
        }
        else if (paperSize == PaperSizeEnum.EXECUTIVE)
        {
            paperCode = 1;
        }
        else if (paperSize == PaperSizeEnum.A5)
        {
            paperCode = 25;
        }
        else if (paperSize == PaperSizeEnum.B5)
        {
            paperCode = 45;
        }
        else if (paperSize == PaperSizeEnum.ENV_10)
        {
            paperCode = 81;
        }
        else if (paperSize == PaperSizeEnum.ENV_DL)
        {
            paperCode = 90;
        }
        else if (paperSize == PaperSizeEnum.ENV_C6)
        {
            paperCode = 92;
        }
        else if (paperSize == PaperSizeEnum.JAPANESE_POSTCARD)
        {
            paperCode = 71;
        }
        else if (paperSize == PaperSizeEnum.A6)
        {
            paperCode = 73;
        }
        else if (paperSize == PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED)
        {
            paperCode = 72;
        }
        return paperCode;
    }

    /**
     * Native encoder returning one byte array per plane, in the order sendImage sends them.
     */
    public static native byte[][] coloredTIFFEncoding(int[] pixels, int height, int width);

    /**
     * Uses the platform default charset; every command here is ASCII, so each character is one
     * byte. IOException is reported as ConnectionException code 4.
     */
    public final void writeString(String value) throws ConnectionException
    {
        try
        {
            output.write(value.getBytes());
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new ConnectionException("Error during writing bytes", 4);
        }
    }
}
