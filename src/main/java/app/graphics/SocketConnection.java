/*
 * Wraps a TCP socket as a Printer.Connection. The constructor only stores host and port, connect
 * opens the socket with a ten-second timeout, the stream getters return the socket's own streams,
 * and close shuts down both directions and releases the socket. connect must succeed before either
 * stream getter is called, because until then the socket field is null, and close sets it back to
 * null.
 */
package app.graphics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection implements Printer.Connection {
	public Socket socket = null;
	public String host = null;
	public int port = 0;

	public SocketConnection(String host, int port) {
		super();
		this.host = host;
		this.port = port;
	}

	@Override
	public OutputStream getOutputStream() throws ConnectionException {
		try {
			return this.socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Error during getting OutputStream", 3);
		}
	}

	@Override
	public InputStream getInputStream() throws ConnectionException {
		try {
			return this.socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Error during getting InputStream", 3);
		}
	}

	@Override
	public void close() throws ConnectionException {
		try {
			if (this.socket == null)
				return;
			// Both directions are shut down before close; the socket is closed and nulled even when
			// a shutdown fails.
			try {
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
			} finally {
				this.socket.close();
				this.socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Closing connection error", 6);
		}
	}

	@Override
	public boolean connect() {
		InetSocketAddress address = new InetSocketAddress(host, port);
		// A new Socket is assigned on every call. A failed connect leaves this unconnected socket
		// in the field and returns false instead of throwing.
		socket = new Socket();
		try {
			socket.connect(address, 10000);
		} catch (IOException e) {			
			e.printStackTrace();
			return false;
		}	    
		return true;
	}
}
