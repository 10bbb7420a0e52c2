// Stand-in for the native engine's printer list: each Bluetooth printer found is recorded.
package engine;

import com.e1c.mobile.BluetoothConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothConnection.class)
public class ShadowBluetoothConnection {
    @Implementation
    protected static void nativeOnPrinterFound(String name, String address, long connectionData) {
        Engine.record("BluetoothConnection.nativeOnPrinterFound", name, address, connectionData);
    }
}
