/*
 * Exercises PrintToolsImpl against a Bluetooth adapter shadowed by Robolectric and a local TCP
 * server that acts as a network printer. setUp clears the static connection state and starts a
 * thread that records the bytes of each accepted connection into jobs. That thread writes
 * printerStatus back whenever the bytes received so far end with ~HS. The tests cover a Bluetooth
 * search that asks to enable the adapter and reports only the imaging device, PCL output and
 * paper-size codes sent to the network printer, and connections that fail. They also cover ZPL
 * over Bluetooth and the network, where a status with paper or ribbon out makes the call return 5.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import app.graphics.Printer;
import app.graphics.printer.PrinterConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Each test replaces the # with the paper size code it expects for the job.
     */
    static final String PCL_BEGIN = "\033%-12345X\033E\033&l#A\033&l0E\033&l0L\033*t300R\033*r3U\033*r0F\033*r1A\033*b2M";
    static final String PCL_END = "\033*rC\033%-12345X\033E";

    BluetoothAdapter adapter;
    ServerSocket server;
    /** What each connection to the network printer sent, in order. */
    final LinkedBlockingQueue<String> jobs = new LinkedBlockingQueue<>();
    /**
     * volatile because the server thread reads it while the test thread changes it between
     * connections.
     */
    volatile String printerStatus = status(0, 0);

    /** The reply to ~HS: three strings of 36, 36 and 10 bytes; paper out is byte 5, ribbon out byte 45. */
    static String status(int paperOut, int ribbonOut) {
        // status(1, 0) differs from status(0, 0) only in the paper field, and status(0, 1) only in
        // the ribbon field.
        return "\002030," + paperOut + ",0,1245,000,0,0,0,000,0,0,0\003\r\n"
                + "\002001,0,0," + ribbonOut + ",1,2,6,0,00000000,1,000\003\r\n"
                + "\0021234,0\003\r\n";
    }

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // These statics outlive a test within one JVM, so each test starts with the current
        // adapter, no search running and no last connection.
        BluetoothConnection.adapter = adapter;
        BluetoothConnection.searching = false;
        PrinterConnection.lastConnection = null;
        // A network printer: keeps the bytes of each connection and answers each ~HS.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    // Connections are served one at a time, and a job ends when the client closes
                    // its side and read returns -1.
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        ByteArrayOutputStream got = new ByteArrayOutputStream();
                        for (int b; (b = in.read()) != -1; ) {
                            got.write(b);
                            // The check runs after every byte, so the reply goes out as soon as
                            // the query is complete, while the client may still be waiting for it.
                            if (got.toString("ISO-8859-1").endsWith("~HS")) {
                                s.getOutputStream().write(printerStatus.getBytes(StandardCharsets.ISO_8859_1));
                            }
                        }
                        // A job is queued only after its connection closes, so nextJob always sees
                        // whole jobs.
                        jobs.add(got.toString("ISO-8859-1"));
                    }
                }
            } catch (Exception e) {
                // closed at the end of the test
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server makes accept throw, which ends the server thread through its catch.
        server.close();
    }

    String port() {
        return String.valueOf(server.getLocalPort());
    }

    String nextJob() throws InterruptedException {
        // Returns null if no job arrives within 10 seconds, which then fails the equality checks.
        return jobs.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void searchSwitchesBluetoothOnAndReportsThePrintersFound() throws Exception {
        App app = Start.launch(null);
        shadowOf(adapter).setEnabled(false);
        // The search runs on its own thread because it waits for the answer to the enable request,
        // and this thread has to run the main looper meanwhile.
        FutureTask<Integer> search = new FutureTask<>(() -> PrintToolsImpl.startSearchingPrinters(10000));
        new Thread(search).start();
        ShadowActivity.IntentForResult ask = null;
        // Up to 3000 rounds of 10 ms, idling the looper each time, until the enable request shows
        // up.
        for (int i = 0; i < 3000 && ask == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            ask = shadowOf(app).getNextStartedActivityForResult();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled before the answer, so the search finds it on when RESULT_OK
        // arrives.
        shadowOf(app).receiveResult(ask.intent, Activity.RESULT_OK, null);
        // Gives 0 once discovery has started; a second call while discovery runs gives 2.
        assertEquals(0, (int) search.get(10, TimeUnit.SECONDS));
        assertTrue(adapter.isDiscovering());
        assertEquals(2, PrintToolsImpl.startSearchingPrinters(10000));

        // Only the device in the IMAGING major class is expected to be reported, with 0 as its
        // last value; the smartphone is skipped.
        app.sendBroadcast(found("Label printer", ADDRESS, BluetoothClass.Device.Major.IMAGING | 0x80));
        app.sendBroadcast(found("Phone", "00:11:22:33:44:66", BluetoothClass.Device.PHONE_SMART));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[[Label printer, " + ADDRESS + ", 0]]", Arrays.deepToString(Engine.calls("BluetoothConnection.nativeOnPrinterFound").toArray()));
        // After DISCOVERY_FINISHED no search is running, so a new one starts and gives 0 again.
        assertEquals(0, PrintToolsImpl.startSearchingPrinters(10000));
    }

    static Intent found(String name, String address, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // BluetoothClass has no public constructor taking the class bits, so it is built through
        // reflection.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    @Test
    public void printsPcl3PagesToANetworkPrinter() throws Exception {
        // One row of 9 dots: the first 4 red, the other 5 white.
        Bitmap image = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 4; x++) {
            image.setPixel(x, 0, Color.RED);
        }
        assertTrue(PrintToolsImpl.connectToPrinter("127.0.0.1", port(), 1, 5000, PaperSizeEnum.A5.getCode(), 0));
        assertEquals(0, PrintToolsImpl.startPrinting());
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(image));
        assertEquals(0, PrintToolsImpl.newPage());
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(image));
        assertEquals(0, PrintToolsImpl.endPrinting());
        assertEquals(0, PrintToolsImpl.disconnectLastConnection());

        // One row: red lit everywhere (a run of two 0xFF), green and blue dark in the first 4 dots.
        String row = "\033*b2V\377\377\033*b3V\001\017\377\033*b3W\001\017\377";
        // The # becomes 25 for A5. Each page is the single row, and pages are separated by a form
        // feed.
        assertEquals(PCL_BEGIN.replace("#", "25") + row + "\f" + row + PCL_END, nextJob());
    }

    @Test
    public void eachPaperSizeSendsItsPclCode() throws Exception {
        // AUTO, CUSTOM, LETTER, LEGAL, EXECUTIVE, A4, A5, B5, ENV_10, ENV_DL, ENV_C6, JAPANESE_POSTCARD, A6,
        // DBL_JAPANESE_POSTCARD_ROTATED, and an unknown size.
        int[][] sizes = {{-1, 26}, {0, 101}, {1, 2}, {5, 3}, {7, 1}, {9, 26}, {11, 25}, {13, 45}, {20, 81}, {27, 90},
                {31, 92}, {43, 71}, {70, 73}, {82, 72}, {99, 26}};
        // Each size opens its own connection, so each job holds only the start sequence with that
        // size's code.
        for (int[] size : sizes) {
            // Sizes -1, 9 and 99 all expect 26, so an unknown size gets the same code as AUTO and
            // A4.
            assertTrue(PrintToolsImpl.connectToPrinter("127.0.0.1", port(), 1, 5000, size[0], 0));
            assertEquals(0, PrintToolsImpl.startPrinting());
            assertEquals(0, PrintToolsImpl.disconnectLastConnection());
            assertEquals(PCL_BEGIN.replace("#", String.valueOf(size[1])), nextJob());
        }
    }

    @Test
    public void aPrinterThatRefusesTheConnectionGivesErrors() throws Exception {
        // a port with no listener at all
        ServerSocket none = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Closing the socket right after binding leaves a known port that refuses connections.
        none.close();
        String port = String.valueOf(none.getLocalPort());
        assertFalse(PrintToolsImpl.connectToPrinter("127.0.0.1", port, 1, 5000, 9, 0));
        // After a failed connect, startPrinting gives 3.
        assertEquals(3, PrintToolsImpl.startPrinting());
        assertFalse(PrintToolsImpl.connectToPrinter("127.0.0.1", port, 1, 5000, 9, 2));
        // a Bluetooth address that is not upper case is no device; the connection still equals itself
        shadowOf(adapter).setEnabled(true);
        assertFalse(PrintToolsImpl.connectToPrinter("00:11:22:33:44:aa", "Label printer", Printer.bluetoothType, 5000, 0, 1));
        assertTrue(PrinterConnection.lastConnection.equals(PrinterConnection.lastConnection));
    }

    @Test
    public void zplOverBluetoothChecksThePrinterStatus() throws Exception {
        shadowOf(adapter).setEnabled(true);
        // A 10 by 2 image with the first 4 dots of each row black. ZPL packs each row into 2
        // bytes, so the graphic below is F000 per row, 4 bytes in all.
        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 4; x++) {
            image.setPixel(x, 0, Color.BLACK);
            image.setPixel(x, 1, Color.BLACK);
        }
        // The pipe buffer of 64 KiB holds the whole job, because nothing reads it until printing
        // is over; the read loop below ends only once the writing side has been closed.
        PipedInputStream sink = new PipedInputStream(1 << 16);
        assertTrue(PrintToolsImpl.connectToPrinter(ADDRESS, "Label printer", Printer.bluetoothType, 5000, 0, 1));
        // The socket is taken from the new connection so its streams can be set before any job
        // bytes are written.
        ShadowBluetoothSocket socket = shadowOf(((BluetoothConnection) PrinterConnection.lastConnection).socket);
        socket.setOutputStream(new PipedOutputStream(sink));
        // The paper runs out during the job.
        socket.getInputStreamFeeder().write((status(0, 0) + status(1, 0)).getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(0, PrintToolsImpl.startPrinting());
        assertEquals(0, PrintToolsImpl.sendImageToPrinter(image));
        assertEquals(5, PrintToolsImpl.endPrinting());
        assertEquals(0, PrintToolsImpl.disconnectLastConnection());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int b; (b = sink.read()) != -1; ) {
            sent.write(b);
        }
        // One ~HS is sent before the job and one after it.
        assertEquals("~HS~DGRIMAGE1.GRF,4,2,F000F000\n^XA^MNN^LL2^LH0,0^JUS^XZ^XA^POI^FO0,0^XGRIMAGE1.GRF,1,1^FS^XZ"
                + "^XA^IDR:RIMAGE1.GRF^FS^XZ~HS", sent.toString("ISO-8859-1"));

        // Out of paper, then ribbon out, on a network printer.
        for (String outOfPaper : new String[] {status(1, 0), status(0, 1)}) {
            // Each connection reads the new status, and startPrinting already gives 5 for either
            // fault.
            printerStatus = outOfPaper;
            assertTrue(PrintToolsImpl.connectToPrinter("127.0.0.1", port(), 1, 5000, 0, 1));
            assertEquals(5, PrintToolsImpl.startPrinting());
        }
    }
}
