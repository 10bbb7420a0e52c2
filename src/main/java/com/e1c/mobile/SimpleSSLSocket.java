/*
 * Opens a TLS connection to a host and port and offers blocking read and write calls whose actual
 * stream operation runs on a fresh thread each time. Connect runs HandshakeTask and waits for it
 * to finish. The task fills socket, outputStream and inputStream only when the handshake and the
 * host name check both pass. ReadBytes and SendBytes pass the buffer and byte count through the
 * shared ioState monitor to ReadThread or WriteThread, then wait on it. Disconnect closes
 * everything on another thread and nulls the fields, after which isReadable and isWritable report
 * false.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.annotation.Keep;

import app.graphics.CompositeTrustManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SimpleSSLSocket {
	public String host;
	public int port;
	public SSLSocket socket;
	public OutputStream outputStream;
	public InputStream inputStream;

	public class IoState {
		public int count;
		public byte[] data;
	}
	
	public final IoState ioState = new IoState();
	
	@Keep
	public SimpleSSLSocket() {
	}
	
	@Keep
	public boolean Connect(String host, int port) {
		this.host = host;
		this.port = port;
		boolean is_connected = false;
		
		try {
			// get() blocks until doInBackground returns. The task catches its own exceptions, so
			// success is judged afterwards by whether the stream fields were set.
			new HandshakeTask().execute().get();
			
			is_connected = outputStream != null && inputStream != null;
		} catch (Exception e) {
		}
		
		return is_connected;
	}
	
	@SuppressLint("StaticFieldLeak")
	public class HandshakeTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {

			try {
				SSLContext context = SSLContext.getInstance("SSL");
				
				TrustManager[] managers = new TrustManager[] { new CompositeTrustManager(null, true, null) };
				context.init(null, managers, null);
				
				SSLSocketFactory factory = context.getSocketFactory();
				// Wraps a plain TCP socket already connected to host:port. The false flag means
				// closing the SSL layer does not close the underlying socket.
				socket = (SSLSocket) factory.createSocket(new Socket(host, port), host, port, false);
				socket.startHandshake();  
				
				// Compares host against the session's certificate using the default verifier. On a
				// mismatch the exception is caught below, the streams stay null, and Connect
				// returns false.
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
					socket.close();
					socket = null;
					throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
				}
				
				outputStream = socket.getOutputStream();
				inputStream = socket.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
			}

            return null;
        }
    }

	@Keep
	public void Disconnect() {
		(new CloseThread()).start();
	}	

	@Keep
	public int ReadBytes(byte[] data, int max) {
		if (!isReadable())
			return -1;
		
		synchronized (ioState) {
			// count carries the requested maximum into the worker and brings back the bytes read,
			// or -1.
			ioState.count = max;
			ioState.data = data;

			(new ReadThread()).start();

			try {
				// Waiting releases the monitor, so ReadThread can only enter its synchronized
				// block after this point. Its notify therefore cannot arrive before the wait.
				ioState.wait();
			} catch (InterruptedException e) {
			}
			return ioState.count;
		}
	}

	@Keep
	public int SendBytes(byte[] data, int max) {
		if (!isWritable())
			return -1;
		
		synchronized (ioState) {
			ioState.count = max;
			// The copy keeps the bytes being written fixed even if the caller reuses its array.
			ioState.data = data.clone();

			(new WriteThread()).start();
			
			try {
				ioState.wait();
			} catch (InterruptedException e) {
			}
			// This is max on success, because WriteThread leaves count unchanged, or -1 after an
			// IOException.
			return ioState.count;
		}
	}
	
	@Keep
	public boolean isReadable() {
		return inputStream != null;
	}

	@Keep
	public boolean isWritable() {
		return outputStream != null;
	}

	public class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			synchronized (ioState) {
				int max = ioState.count;
				// Preset to -1 so a failed read reports -1. read itself may return fewer bytes
				// than max, or -1 at end of stream.
				ioState.count = -1;
	
				try {
					ioState.count = inputStream.read(ioState.data, 0, max);
				} catch (IOException e) {
					// count already -1
				}
				
				ioState.notify();
			}
		}
	};
	
	public class WriteThread extends Thread{
		@Override
		public void run() {
			super.run();
			
			synchronized (ioState) {
				try {
					outputStream.write(ioState.data, 0, ioState.count);
				} catch (IOException e) {
					ioState.count = -1;
				}
				
				ioState.notify();
			}
		}
	};

	public class CloseThread extends Thread {
		@Override
		public void run() {
			super.run();
			
			// Each resource is closed and then nulled, and close errors are ignored.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					// nothing to do
				}
				outputStream = null;
			}
	
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// nothing to do
				}
				inputStream = null;
			}
	
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// nothing to do
				}
				socket = null;
			}
		}
	};
}
