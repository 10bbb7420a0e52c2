package app.graphics.printer;

import app.graphics.ConnectionException;
import app.graphics.Printer;
import app.graphics.SocketConnection;

import com.e1c.mobile.BluetoothConnection;
import com.e1c.mobile.Utils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the one printer connection in use (the last one connected). Bluetooth printers are found
 * by startSearching; a network printer is reached at host addr, port service (9100 when service is
 * not a number).
 */
public class PrinterConnection {
	public static final int defaultPort = 9100;
	public static Printer.Connection lastConnection = null;

	/**
	 * Any previous connection is closed first. The connection is kept as the last one even when
	 * connect fails, so that disconnect can still close it. The timeout is not applied here: each
	 * connection has its own limit (10 s for sockets, the Bluetooth stack's own for RFCOMM).
	 */
	public static boolean connect(String addr, String service, int typePrinter, int timeout) {
		Utils.logQuietly("PrinterConnection.connect " + addr + " " + service + " " + typePrinter + " " + timeout);
		try {
			disconnect();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		if (typePrinter == Printer.bluetoothType) {
			lastConnection = new BluetoothConnection(service, addr);
		} else {
			int port = defaultPort;
			try {
				port = Integer.parseInt(service.trim());
			} catch (NumberFormatException | NullPointerException e) {
			}
			lastConnection = new SocketConnection(addr, port);
		}
		return lastConnection.connect();
	}

	public static void disconnect() throws ConnectionException {
		if (lastConnection != null) {
			lastConnection.close();
			lastConnection = null;
		}
	}

	/**
	 * Only Bluetooth printers can be searched for; each find goes to the engine with
	 * Printer.bluetoothType. The search ends when discovery does, so the timeout is not used.
	 */
	public static void startSearching(long timeout) throws ConnectionException {
		BluetoothConnection.startSearch();
	}

	/**
	 * Null without a connection; the drivers report that as error 4.
	 */
	public static OutputStream getOutputStream() throws ConnectionException {
		return lastConnection != null ? lastConnection.getOutputStream() : null;
	}

	public static InputStream getInputStream() throws ConnectionException {
		return lastConnection != null ? lastConnection.getInputStream() : null;
	}
}
