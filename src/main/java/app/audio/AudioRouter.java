/*
 * Routes call audio among a Bluetooth SCO headset, a wired headset, the earpiece and the
 * speakerphone. start saves the current audio mode, mute and speaker settings, takes voice-call
 * focus, switches to communication mode, starts BluetoothScoManager, picks a route and then
 * listens for wired-headset plug broadcasts; stop undoes these steps and restores the saved
 * values. updateAudioDevice is where the route is chosen, and BluetoothScoManager calls it back
 * whenever headset or SCO state changes. The started flag turns repeated start or stop calls into
 * no-ops.
 */
package app.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.e1c.mobile.App;

public class AudioRouter {
    /**
     * NONE is set by start so that the first setAudioDevice call never matches selectedDevice and
     * always applies a route.
     */
    public enum AudioDevice {
        SPEAKERPHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH_HEADSET,
        NONE
    }

    private final AudioManager audioManager;
    private boolean started = false;
    /**
     * Captured in start and written back in stop, so these hold meaningful values only while
     * started is true.
     */
    private int savedAudioMode;
    private boolean wasMicrophoneMute;
    private boolean wasSpeakerphoneOn;
    /**
     * Seeded by hasWiredHeadset in start, then kept current by plug broadcasts.
     */
    private boolean wiredHeadsetOn;
    private BroadcastReceiver headsetReceiver;
    private AudioDevice selectedDevice = null;
    /**
     * Built with this router so Bluetooth events can call updateAudioDevice back.
     */
    private BluetoothScoManager bluetoothManager = new BluetoothScoManager(this);

    /**
     * When no headset is present, true selects the earpiece and false selects the speakerphone.
     */
    private boolean useEarpiece = false;

    public AudioRouter() {
        audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        if (started)
            return;

        // The snapshot must be taken before setMode and setMicrophoneMute below; otherwise stop
        // would restore the communication-mode values instead of the caller's.
        savedAudioMode = audioManager.getMode();
        wasMicrophoneMute = audioManager.isMicrophoneMute();
        wasSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        wiredHeadsetOn = hasWiredHeadset();

        // The focus request passes a null listener, which abandonAudioFocus(null) in stop pairs
        // with.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);
        selectedDevice = AudioDevice.NONE;
        // Bluetooth is started before the first routing decision so that updateAudioDevice sees
        // its initial state.
        bluetoothManager.start();
        updateAudioDevice();
        registerHeadsetReceiver();
        started = true;
    }

    public void stop() {
        if (!started)
            return;

        // Receivers and Bluetooth are shut down first so that no plug or SCO callback reroutes
        // audio while the saved settings are being restored.
        unregisterHeadsetReceiver();
        bluetoothManager.stop();
        setSpeakerphoneOn(wasSpeakerphoneOn);
        setMicrophoneMute(wasMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        started = false;
    }

    public void setUseEarpiece(boolean useEarpiece) {
        this.useEarpiece = useEarpiece;
        updateAudioDevice();
    }

    private void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver =  new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action == null)
                    return;

                if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                    // A state of 1 means plugged; a missing extra defaults to 0 and counts as
                    // unplugged.
                    int state = intent.getIntExtra("state", 0);
                    int microphone = intent.getIntExtra("microphone", 0);
                    String name = intent.getStringExtra("name");
                    wiredHeadsetOn = (state == 1);
                    updateAudioDevice();
                    Log.d("RTCAudioManager","ACTION_HEADSET state:" + state+ ", micro: " + microphone
                            + ", name: " + name);
                }
            }
        };
        // Registered on the application context, and unregisterHeadsetReceiver uses the same
        // context.
        App.sActivity.getApplicationContext().registerReceiver(headsetReceiver, filter);
    }

    private void unregisterHeadsetReceiver() {
        App.sActivity.getApplicationContext().unregisterReceiver(headsetReceiver);
        headsetReceiver = null;
    }

    /**
     * Package-private so BluetoothScoManager can trigger rerouting. It first refreshes Bluetooth
     * state when that state is idle or winding down, then asks for SCO if a headset is available,
     * and then picks a route in priority order: SCO connected, wired, earpiece, speaker. For
     * example, SCO_DISCONNECTING with a headset still connected becomes HEADSET_AVAILABLE, then
     * startScoAudio moves it to SCO_CONNECTING, so this call falls through to wired, earpiece or
     * speaker until the audio-connected callback calls in again.
     */
    void updateAudioDevice() {
        BluetoothScoManager.ScoState bluetoothState = bluetoothManager.getState();
        Log.d("RTCAudioManager","updateAudioDevice wired: "+ wiredHeadsetOn + ", state:" + bluetoothState);
        if (bluetoothState == BluetoothScoManager.ScoState.SCO_DISCONNECTING
                || bluetoothState == BluetoothScoManager.ScoState.HEADSET_AVAILABLE
                || bluetoothState == BluetoothScoManager.ScoState.HEADSET_UNAVAILABLE) {
            bluetoothManager.updateDeviceState();
        }

        // State is read again because updateDeviceState may have just changed it.
        if (bluetoothManager.getState() == BluetoothScoManager.ScoState.HEADSET_AVAILABLE) {
            bluetoothManager.startScoAudio();
        }

        AudioDevice newAudioDevice;
        if (bluetoothManager.getState() == BluetoothScoManager.ScoState.SCO_CONNECTED) {
            newAudioDevice = AudioDevice.BLUETOOTH_HEADSET;
        } else if (wiredHeadsetOn) {
            newAudioDevice = AudioDevice.WIRED_HEADSET;
        } else {
            if (useEarpiece)
                newAudioDevice = AudioDevice.EARPIECE;
            else
                newAudioDevice = AudioDevice.SPEAKERPHONE;
        }
        setAudioDevice(newAudioDevice);
        Log.d("RTCAudioManager","new selected device: " + selectedDevice);
    }

    private void setAudioDevice(AudioDevice device) {
        Log.d("RTCAudioManager", "setAudioDevice device:" + device);

        if (selectedDevice == device)
            return;

        // Only the speakerphone flag distinguishes routes here; the Bluetooth link itself is
        // handled by BluetoothScoManager.
        switch (device) {
            case SPEAKERPHONE:
                setSpeakerphoneOn(true);
                break;
            case WIRED_HEADSET:
            case BLUETOOTH_HEADSET:
            case EARPIECE:
                setSpeakerphoneOn(false);
                break;
            case NONE:
                Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
                break;
        }
        selectedDevice = device;
    }

    /**
     * Sets the speaker phone mode.
     */
    private void setSpeakerphoneOn(boolean on) {
        // Skips the system call when the speaker is already in the requested state.
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Sets the microphone mute state.
     */
    private void setMicrophoneMute(boolean on) {
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    private boolean hasWiredHeadset() {
        // getDevices exists only from API 23. From there, wired headsets, wired headphones and USB
        // devices all count as a wired headset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                    return true;
                }
            }
            return false;
        }
    }
}
