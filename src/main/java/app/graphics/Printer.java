package app.graphics;

import java.io.InputStream;
import java.io.OutputStream;

public class Printer {
	/**
	 * Connection type of a Bluetooth printer: reported with each printer found and given back as
	 * typePrinter to connect. Any other type is a network (socket) printer.
	 */
	public static final int bluetoothType = 0;

	public interface Connection {
		/**
		 * Returns false, rather than throwing, when the link cannot be made.
		 */
		boolean connect();
		void close() throws ConnectionException;
		OutputStream getOutputStream() throws ConnectionException;
		InputStream getInputStream() throws ConnectionException;
	}
}
