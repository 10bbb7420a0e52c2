/*
 * Static entry points, kept for native callers, that run one printer job at a time.
 * connectToPrinter records the paper size and picks a driver by file type before opening the
 * connection; startPrinting, sendImageToPrinter, newPage and endPrinting then forward to that
 * driver using the connection's streams. Each int-returning method yields 0 on success or the
 * error code of a caught ConnectionException, so callers see failures as numbers.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import app.graphics.ConnectionException;
import app.graphics.printer.PrinterConnection;

import java.io.InputStream;
import java.io.OutputStream;

public class PrintToolsImpl
{
    /**
     * Shared by all later calls, which use it without a null check, so connectToPrinter with a
     * valid file type must run first.
     */
    public static PrinterDriver driver = null;
    public static int paperSize = 0;

    public interface PrinterDriver
    {
        public void begin(int paperSize, OutputStream socketOutputStream, InputStream socketInputStream) throws ConnectionException;
        public void sendImage(Bitmap image) throws ConnectionException;
        public void newPage() throws ConnectionException;
        public void endPrinting() throws ConnectionException;
    }

    @Keep
    public static boolean connectToPrinter(String address, String service, int typePrinter, int timeoutConnection, int typePaper, int typeFile)
    {
        paperSize = typePaper;
        PrinterDriver driver = null;
        // 0 selects the PCL3 driver and 1 the ZPL driver; any other value returns false without
        // connecting and keeps the previous driver, though paperSize has already been overwritten.
        if (typeFile == 0)
        {
            driver = new PrinterDriverPCL3();
        }
        else if (typeFile == 1)
        {
            driver = new PrinterDriverZPL();
        }
        else
        {
            return false;
        }
        // Stored before the connection attempt, so the driver stays set even when connect returns
        // false.
        PrintToolsImpl.driver = driver;
        return PrinterConnection.connect(address, service, typePrinter, timeoutConnection);
    }

    @Keep
    public static int disconnectLastConnection()
    {
        try
        {
            PrinterConnection.disconnect();
        } catch (ConnectionException e)
        {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int startSearchingPrinters(long timeout)
    {
        try
        {
            PrinterConnection.startSearching(timeout);
        } catch (ConnectionException e)
        {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int startPrinting()
    {
        try
        {
            driver.begin(paperSize, PrinterConnection.getOutputStream(), PrinterConnection.getInputStream());
        } catch (ConnectionException e)
        {
            return e.getErrorCode();
        }

        return 0;
    }

    @Keep
    public static int sendImageToPrinter(Bitmap image)
    {
        try
        {
            driver.sendImage(image);
        } catch (ConnectionException e)
        {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int newPage()
    {
        try
        {
            driver.newPage();
        } catch (ConnectionException e)
        {
            return e.getErrorCode();
        }
        return 0;
    }

    @Keep
    public static int endPrinting()
    {
        try
        {
            // Disconnects only when the driver finished without error; otherwise the connection
            // stays open for disconnectLastConnection.
            driver.endPrinting();
            PrinterConnection.disconnect();
        } catch (ConnectionException e)
        {
            return e.getErrorCode();
        }
        return 0;
    }

}
