/*
 * Finds Bluetooth printers by discovery and connects to them through the Printer.Connection
 * interface. startSearch makes sure the adapter is enabled, registers discoveryReceiver and starts
 * discovery. The receiver reports each found device of major class IMAGING to native code through
 * nativeOnPrinterFound, and unregisters itself when discovery finishes. requestEnable blocks the
 * calling thread on App.resumeGate until the enable request is answered. connect opens an RFCOMM
 * socket to the stored address, and the stream getters and close work on that socket.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.graphics.ConnectionException;
import app.graphics.Printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;

/**
 * BluetoothConnection is a class for connections with Bluetooth device
 */
public class BluetoothConnection implements Printer.Connection {

	/**
	 * Null when the device has no Bluetooth adapter, which startSearch checks first.
	 */
	public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Prevents a second search; it is cleared when ACTION_DISCOVERY_FINISHED arrives or when
	 * discovery does not start.
	 */
	public static boolean searching = false;
	public static native void nativeOnPrinterFound(final String name, final String address, long connectionData);
	public BluetoothDevice device;
	public String address;
	/**
	 * Set by connect and cleared by a successful close; while it is null the stream getters return
	 * null.
	 */
	public BluetoothSocket socket;

	public static void notifyPrinterFound(final String name, final String address, long connectionData) {
		nativeOnPrinterFound(name, address, connectionData);
	}

	public static final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Major device class IMAGING, which covers printers
				if(found.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
					// Printer.bluetoothType is passed as connectionData, so native code knows the
					// entry came from Bluetooth discovery.
					notifyPrinterFound(found.getName(), found.getAddress(), Printer.bluetoothType);
				}
			} else
			if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Pairs with the registerReceiver call in startSearch; clearing searching allows
				// the next search.
				App.sActivity.unregisterReceiver(discoveryReceiver);
				searching = false;
			}
		}
	};

	/**
	 * The name is not stored; only the address is kept, and connect resolves the device from it.
	 */
	public BluetoothConnection(String name, String addr) {
		device = null;
		socket = null;
		address = addr;
	}

	public static void initialize() {
	}

	public static void requestEnable() {
		// Set waiting first so that awaitResume() waits for a fresh wake after the enable dialog returns.
		App.resumeGate.setWaiting();
		App.sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					App.sActivity.startActivityForResult(enableIntent, 2000);
				} catch (ActivityNotFoundException e) {
					// No activity handles the request, so the gate is woken here; otherwise
					// awaitResume() would never return.
					App.resumeGate.wake();
				}
			}
		});
		// Blocks until the gate is woken, either when the enable request returns or by the catch
		// branch above.
		App.resumeGate.awaitResume();
	}

	public static void startSearch() throws ConnectionException {
		if(adapter == null) {
			throw new ConnectionException("BluetoothAdapter is null", 1);
		}
		if(searching) {
			throw new ConnectionException("Search already running", 2);
		}
		try {
			if(!adapter.isEnabled()) {
				requestEnable();
			}
			// An adapter still disabled after the enable request ends the search with an
			// exception, before any receiver is registered.
			if(!adapter.isEnabled()) {
				throw new ConnectionException("BluetoothAdapter is null", 1);
			}
			searching = true;
			// Any discovery still running is cancelled so that the new one runs with this receiver
			// in place.
			if (BluetoothConnection.adapter.isDiscovering()) {
				BluetoothConnection.adapter.cancelDiscovery();
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			App.sActivity.registerReceiver(discoveryReceiver, filter);
			if(!adapter.startDiscovery()) {
				// No finish broadcast follows a discovery that did not start.
				App.sActivity.unregisterReceiver(discoveryReceiver);
				searching = false;
				throw new ConnectionException("Discovery not started", 1);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new ConnectionException("Need BLUETOOTH permission", 1);
		}
	}

	@Override
	public boolean connect() {
		boolean enabled;
		try {
			if(!adapter.isEnabled()) {
				requestEnable();
			}
			// Read again after requestEnable because the enable request may have been declined.
			enabled = adapter.isEnabled();
		} catch(SecurityException e) {
			e.printStackTrace();
			return false;
		}
		if(!enabled) {
			return false;
		}
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
			// below turns that into a false result.
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			if(device == null) {
				return false;
			}
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			socket.connect();
			return true;
		} catch(IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void close() throws ConnectionException {
		try {
			if(socket == null) {
				return;
			}
			// Both streams are closed before the socket, and the socket is set to null only if all
			// three closes succeed; otherwise it stays set and code 6 is thrown.
			socket.getOutputStream().close();
			socket.getInputStream().close();
			socket.close();
			socket = null;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException("Closing connection error", 6);
		}
	}

	@Override
	public OutputStream getOutputStream() throws ConnectionException {
		if(socket != null) {
			try {
				return socket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				throw new ConnectionException("Error during getting OutputStream", 3);
			}
		}
		// Returns null, not an exception, when connect has not succeeded or close has already run.
		return null;
	}

	@Override
	public InputStream getInputStream() throws ConnectionException {
		if(socket != null) {
			try {
				return socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				throw new ConnectionException("Error during getting InputStream", 3);
			}
		}
		return null;
	}

	@Override
	public boolean equals(final Object obj) {
		if(!(obj instanceof BluetoothConnection)) {
			return false;
		}
		// Equality compares devices, not addresses, and device is set only by connect: connections
		// with no device yet equal each other.
		return Objects.equals(device, ((BluetoothConnection)obj).device);
	}
}
