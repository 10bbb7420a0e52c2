/*
 * Prints bitmaps on a ZPL label printer by storing each one as a graphic on the printer and
 * combining them into one label per page. begin checks printer status, sendImage uploads a bitmap
 * with ~DG and records its name and height in labels, and newPage sizes a label to the summed
 * heights, stacks the stored images on it and deletes them. Status queries send ~HS and wait on
 * lock while a StatusReader thread fills response from input; endPrinting prints the last page,
 * checks status again and flushes.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Pair;

import app.graphics.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrintToolsImpl.PrinterDriver
{
    public OutputStream output = null;
    public InputStream input = null;
    public byte[] response = null;
    /**
     * Static, so status reads of every driver instance share one monitor.
     */
    public static Object lock = new Object();
    /**
     * Name and pixel height of each image uploaded since the last page.
     */
    public ArrayList<Pair<String, Integer>> labels;

    @Override
    public void begin(int paperSize, OutputStream socketOutputStream, InputStream socketInputStream) throws ConnectionException
    {
        output = socketOutputStream;
        input = socketInputStream;

        if (output == null)
            throw new ConnectionException("Output Stream is null", 4);

        labels = new ArrayList<>();
        // Queries status before any job data, so an out-of-paper printer makes begin fail with
        // code 5.
        readStatus();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void sendImage(Bitmap image) throws ConnectionException
    {
        if (output == null)
            throw new ConnectionException("Output Stream is null", 4);

        int height = image.getHeight();
        int width = image.getWidth();
        
        int[] pixels = new int[height * width];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        
        final byte[] data = encodeBitmapToGRF(pixels, height, width);
        
        final int size = data.length;        
        // Bytes per row, as ~DG expects: 200 rows of 50 bytes give size 10000 and bytesPerRow 50.
        final int bytesPerRow = size / height;        
        final String hexData = toHex(data);
        // Names follow the list size: with two images listed the next is IMAGE3.GRF, and numbering
        // restarts at 1 once newPage clears the list.
        final String fileName = "IMAGE" + (labels.size() + 1) + ".GRF";
        labels.add(new Pair<>(fileName, height));

        // Stores the graphic in device R with total byte count, bytes per row and the data as hex
        // text; nothing prints until newPage recalls it.
        writeString(String.format("~DG%s%s,%d,%d,%s\n", "R", fileName, size, bytesPerRow, hexData));
    }

    public static final char[] hexDigits =
            {
                    '0', '1', '2', '3',
                    '4', '5', '6', '7',
                    '8', '9', 'A', 'B',
                    'C', 'D', 'E', 'F'
            };

    public final String toHex(byte[] bytes)
    {
        int v;
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking turns negative bytes into 0..255 so both table indexes stay in 0..15: byte
            // -1 gives 255 and "FF", byte 0x3C gives "3C".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    public final void writeHeader(int sizeOfLabel) throws ConnectionException
    {
        // Separate settings format: ^LL sets the label length to the total image height, ^MNN
        // turns off media tracking, ^LH homes at 0,0 and ^JUS saves these settings.
        writeString("^XA");
        writeString(String.format("^MN%s", "N"));
        writeString(String.format("^LL%d", sizeOfLabel));
        writeString(String.format("^LH%d,%d", 0, 0));
        writeString(String.format("^JU%s", "S"));
        writeString("^XZ");
    }

    @Override
    public void endPrinting() throws ConnectionException
    {
        if (output == null)
            throw new ConnectionException("Output Stream is null", 4);

        newPage();

        deleteStoredImages();

        readStatus();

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
    public void newPage() throws ConnectionException
    {
        int sizeOfLabel = 0;
        for(Pair<String, Integer> label: labels)
        {
            sizeOfLabel += label.second;
        }

        writeHeader(sizeOfLabel);

        writeString("^XA");

        // Inverts the print orientation for this label.
        writeString(String.format("^PO%s", "I"));

        int currentSize = 0;
        for(Pair<String, Integer> label: labels)
        {
            int imageX = 0;
            // Each image starts where the earlier ones end: heights 200 and 300 give ^LL500 and
            // place the second at ^FO0,200; ^XG recalls the stored graphic at scale 1 by 1.
            int imageY = currentSize;
            int imageSizeX = 1;
            int imageSizeY = 1;
            writeString(String.format("^FO%d,%d", imageX, imageY));
            writeString(String.format("^XG%s%s,%d,%d", "R", label.first, imageSizeX, imageSizeY));
            writeString("^FS");
            currentSize += label.second;
        }

        writeString("^XZ");

        // Deletes the placed graphics and clears labels, so the next page starts empty; with no
        // labels a label of length 0 and no fields is still sent.
        deleteStoredImages();
    }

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

    public final void readStatus() throws ConnectionException
    {
        // The request goes out before the reader thread starts, so the reply may already be
        // waiting in input.
        writeString("~HS");

        // The reply is three strings of 36, 36 and 10 bytes; reading fewer leaves the rest to the
        // next status read.
        final int readLen = 82;
        // 1000 polls of 10 ms let the reader wait about ten seconds for the first byte.
        final int numRetry = 1000;

        // Cleared so a timed-out or failed read leaves null, which new String rejects with the
        // NullPointerException mapped below to code 4; a null input ends the same way.
        response = null;
        StatusReader reader = new StatusReader(readLen, numRetry);

        synchronized (lock)
        {
            try
            {
                // Started while holding the lock, so its notify cannot come before this wait.
                reader.start();
                lock.wait();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        String status = null;
        try
        {
            status = new String(response, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            throw new ConnectionException("Error during reading bytes", 4);
        } catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ConnectionException("Error during reading bytes", 4);
        }

        // A set flag at either position of the status response means the printer cannot go on printing
        if (Character.getNumericValue(status.charAt(5)) == 1 ||
                Character.getNumericValue(status.charAt(45)) == 1)
        {
            throw new ConnectionException("Out of paper", 5);
        }
    }

    public final void deleteStoredImages() throws ConnectionException
    {
        if(labels.size() == 0)
        {
            return;
        }

        writeString("^XA");
        for(Pair<String, Integer> label: labels)
        {
            // One ^ID delete per stored image inside a single format, after which the list is
            // emptied.
            writeString(String.format("^ID%s:%s", "R", "R" + label.first));
            writeString("^FS");
        }
        writeString("^XZ");
        labels.clear();
    }

    /**
     * Background reader for readStatus: it waits for the reply, copies exactly responseLength
     * bytes into response, then notifies lock even after an exception so the waiting caller
     * resumes.
     */
    public class StatusReader extends Thread
    {
        public int responseLength;
        public int maxPolls;

        public StatusReader(int responseLength, int maxPolls)
        {
            super();
            this.responseLength = responseLength;
            this.maxPolls = maxPolls;
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[responseLength];

            int responseIndex = 0;
            int count = 0;
            try
            {
                // Sleeps 10 ms between checks until a byte is available or maxPolls sleeps have
                // passed; on timeout response stays null.
                while (input.available() == 0)
                {
                    if (count >= maxPolls)
                    {
                        break;
                    }

                    ++count;
                    Thread.sleep(10);

                }

                if (input.available() != 0)
                {
                    // Reads one byte per call until the buffer is full; response is assigned only
                    // once all responseLength bytes have arrived.
                    while (true)
                    {
                        byte[] current = new byte[1];
                        input.read(current, 0, 1);

                        buffer[responseIndex++] = current[0];

                        if (responseIndex == responseLength)
                        {

                            response = buffer.clone();
                            break;
                        }
                    }
                }

            } catch (Exception e)
            {
                e.printStackTrace();

            }
            synchronized (lock)
            {
                lock.notify();
            }
        }
    }

    public static native byte[] encodeBitmapToGRF(int[] pixels, int height, int width);

}
