/*
 * Tracks a Bluetooth headset and drives its SCO audio link for AudioRouter through the ScoState
 * machine. start asks for the headset profile proxy, which arrives later in
 * ProfileServiceListener, and registers for headset connection and audio broadcasts. The listener,
 * the broadcasts and the timeout each adjust state and then call audioRouter.updateAudioDevice,
 * which in turn calls updateDeviceState and startScoAudio here. startScoAudio enters
 * SCO_CONNECTING and arms a 4-second timer: an audio-connected broadcast or the timeout check
 * promotes the state to SCO_CONNECTED, and otherwise stopScoAudio moves it to SCO_DISCONNECTING.
 * stop tears all of this down and returns the state to NONE.
 */
package app.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.e1c.mobile.App;

import java.util.List;

public class BluetoothScoManager {

    /**
     * NONE means not started or start gave up; HEADSET_UNAVAILABLE and HEADSET_AVAILABLE are the
     * idle states written by updateDeviceState.
     */
    public enum ScoState {
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_CONNECTING,
        SCO_DISCONNECTING,
        SCO_CONNECTED,
        NONE
    }

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset headset;
    /**
     * Counts startScoAudio tries since the last reset. It is reset by start, by a headset connect,
     * by an audio-connected broadcast and by a successful timeout check.
     */
    private int scoAttempts = 0;
    private BroadcastReceiver scoReceiver;
    private ScoState state = ScoState.NONE;
    private AudioManager audioManager;
    private ProfileServiceListener profileListener = new ProfileServiceListener();
    private AudioRouter audioRouter;

    /**
     * Bound to the main looper, so the timeout runs on the main thread.
     */
    private Handler handler;
    private static final long TIMEOUT_PERIOD_MS = 4 * 1000;

    /**
     * A single shared instance, so removeCallbacks in cancelTimer removes exactly what startTimer
     * posted.
     */
    final Runnable timeoutRunnable = new Runnable() {
        public void run() {
            handleBluetoothTimeout();
        }
    };

    public BluetoothScoManager(AudioRouter audioRouter) {
        this.audioRouter = audioRouter;
        audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
        handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        // A second start without stop is refused, which keeps the receiver from being registered
        // twice.
        if (state != ScoState.NONE) {
            Log.w("RTCBluetoothManager", "Invalid BT state: " + state);
            return;
        }

        headset = null;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        scoAttempts = 0;

        // On these early returns the state stays NONE, so updateDeviceState, startScoAudio and the
        // listener all do nothing and AudioRouter never picks Bluetooth.
        if (bluetoothAdapter == null) {
            Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
            return;
        }

        if (!audioManager.isBluetoothScoAvailableOffCall()) {
            Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
            return;
        }

        // Returning true only means binding began. headset stays null until onServiceConnected,
        // and updateDeviceState is a no-op until then.
        if (bluetoothAdapter.getProfileProxy(App.sActivity.getApplicationContext(),profileListener,BluetoothProfile.HEADSET)) {
            registerScoReceiver();
            // Leaving NONE here is what lets ProfileServiceListener accept the proxy.
            state = ScoState.HEADSET_UNAVAILABLE;
        } else {
            Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
        }
    }

    public void stop() {
        // A null adapter means start never got as far as fetching one. If start returned after
        // fetching the adapter, the state is still NONE, so only stopScoAudio runs, and it does
        // nothing outside connecting or connected.
        if (bluetoothAdapter == null) {
            return;
        }

        stopScoAudio();
        if (state == ScoState.NONE) {
            return;
        }

        unregisterScoReceiver();
        cancelTimer();
        if (headset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }

        bluetoothAdapter = null;
        state = ScoState.NONE;
    }

    public ScoState getState() {
        return state;
    }

    public void updateDeviceState() {
        // Refreshes only while started and after the proxy is bound; any connected headset device
        // counts as available.
        if (state == ScoState.NONE || headset == null) {
            return;
        }
        Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
        state = headset.getConnectedDevices().isEmpty() ? ScoState.HEADSET_UNAVAILABLE : ScoState.HEADSET_AVAILABLE;
        Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATED state: " + state);
    }

    private void startTimer() {
        Log.d("RTCBluetoothManager", "startTimer");
        handler.postDelayed(timeoutRunnable, TIMEOUT_PERIOD_MS);
    }

    private void cancelTimer() {
        Log.d("RTCBluetoothManager", "cancelTimer");
        handler.removeCallbacks(timeoutRunnable);
    }

    public boolean startScoAudio() {
        Log.d("RTCBluetoothManager", "startScoAudio state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
        String logMessage;
        boolean isStarted = false;
        // Allows two tries: scoAttempts goes 0, 1, 2, and a third call returns false until
        // something resets the counter.
        if (scoAttempts >= 2) {
            logMessage = "TOO MANY ATTEMPS";
        } else if (state != ScoState.HEADSET_AVAILABLE) {
            logMessage = "startSco failed: Headset is unavailable";
        } else {
            isStarted = true;
            state = ScoState.SCO_CONNECTING;
            // These calls only request the link; it is confirmed later by
            // ACTION_AUDIO_STATE_CHANGED or by handleBluetoothTimeout.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            scoAttempts++;
            startTimer();
            logMessage = "startScoAudio is DONE, state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn();
        }
        Log.d("RTCBluetoothManager", logMessage);
        return isStarted;
    }

    private void stopScoAudio() {
        Log.d("RTCBluetoothManager", "stopScoAudio state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
        String logMessage;
        // Acts only when a link was requested. SCO_DISCONNECTING is left for updateDeviceState to
        // turn back into an idle state on the next reroute.
        if (state == ScoState.SCO_CONNECTING || state == ScoState.SCO_CONNECTED) {
            cancelTimer();
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            state = ScoState.SCO_DISCONNECTING;
            logMessage = "stopScoAudio is DONE, state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn();
        } else {
            logMessage = "startSco ISN'T DONE: Sco is not Connected/Connecting";
        }
        Log.d("RTCBluetoothManager", logMessage);
    }

    private void registerScoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        scoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action == null) {
                    return;
                }

                String logMessage = null;
                if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                    // This local variable shadows the field, which is reached below as
                    // BluetoothScoManager.this.state.
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A newly connected headset gets a fresh attempt budget before rerouting, and
                    // a disconnect drops any SCO link first.
                    if (state == BluetoothHeadset.STATE_CONNECTED) {
                        scoAttempts = 0;
                        audioRouter.updateAudioDevice();
                    } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                        stopScoAudio();
                        audioRouter.updateAudioDevice();
                    }
                    logMessage = ("ACTION_HEADSET name:" + device.getName() + ", state: " + state + ", prevState:" + prevState);
                } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                    if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        // Ignores audio-connected reports unless a connect is pending, for example
                        // after the timeout has already decided or after stop.
                        if (BluetoothScoManager.this.state != ScoState.SCO_CONNECTING){
                            return;
                        }

                        Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
                        scoAttempts = 0;
                        BluetoothScoManager.this.state = ScoState.SCO_CONNECTED;
                        audioRouter.updateAudioDevice();
                        return;
                    } else if (state == BluetoothHeadset.STATE_AUDIO_CONNECTING) {
                        logMessage = ("bluetooth audio is CONNECTING NOW");
                    } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        // The state field is left unchanged here; AudioRouter re-evaluates with it
                        // as is.
                        Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
                        audioRouter.updateAudioDevice();
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                Log.d("RTCBluetoothManager", logMessage);
            }
        };
        // Uses the application context, matching unregisterScoReceiver.
        App.sActivity.getApplicationContext().registerReceiver(scoReceiver, filter);
    }

    private void unregisterScoReceiver() {
        App.sActivity.getApplicationContext().unregisterReceiver(scoReceiver);
        scoReceiver = null;
    }

    /**
     * Runs TIMEOUT_PERIOD_MS after startScoAudio and acts only if the state is still
     * SCO_CONNECTING, meaning no audio-connected broadcast arrived. Only the first connected
     * device is checked: if its audio is up, the state is promoted to SCO_CONNECTED; otherwise the
     * link is stopped. The reroute that follows may start another attempt while scoAttempts is
     * below 2.
     */
    private void handleBluetoothTimeout() {
        Log.d("RTCBluetoothManager", "bluetoothTimeout state: " + state);
        if (state != ScoState.SCO_CONNECTING) {
            return;
        }

        boolean scoConnected = false;
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if (!devices.isEmpty()) {
            final BluetoothDevice device = devices.get(0);
            if (headset.isAudioConnected(device)) {
                Log.d("RTCBluetoothManager", "SCO is CONNECTED with " + device.getName());
                scoConnected = true;
            } else {
                Log.d("RTCBluetoothManager", "SCO is NOT CONNECTED with " + device.getName());
            }
        }

        if (scoConnected) {
            state = ScoState.SCO_CONNECTED;
            scoAttempts = 0;
        } else {
            stopScoAudio();
        }

        audioRouter.updateAudioDevice();
        Log.d("RTCBluetoothManager", "bluetoothTimout DONE state: " + state);
    }

    private class ProfileServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Ignores other profiles and any callback arriving while the state is NONE, such as
            // one after stop.
            if (profile != BluetoothHeadset.HEADSET || state == ScoState.NONE) {
                return;
            }

            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
            headset = (BluetoothHeadset) proxy;
            audioRouter.updateAudioDevice();
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: " + state);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothHeadset.HEADSET || state == ScoState.NONE) {
                return;
            }
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");
            stopScoAudio();
            headset = null;
            // With headset null, updateDeviceState stays a no-op, so Bluetooth remains unavailable
            // until the proxy connects again.
            state = ScoState.HEADSET_UNAVAILABLE;
            audioRouter.updateAudioDevice();
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: " + state);
        }
    }

}
