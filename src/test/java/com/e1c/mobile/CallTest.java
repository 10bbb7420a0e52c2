/*
 * Robolectric tests that drive an RTCProcessImpl with JSON messages, as the engine would, and
 * check the JSON events it queues in reply. The tests also cover how a video renderer sizes its
 * view and how call audio is routed. setUp resets the Engine, launches the app, grants camera and
 * microphone access and declares a single front camera. send pairs each sendMessage with one
 * receiveMessage, so it returns the first event a message produces. Any further events stay queued
 * and are read with a separate receiveMessage call. An empty queue reads as "{}".
 */
package com.e1c.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import app.graphics.VideoManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.VideoFrame;

import java.util.List;
import java.util.Map;

import engine.Engine;
import engine.Start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest {
    /** A remote answer that sends and receives audio and video. */
    static final String ANSWER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendrecv\r\n";

    /**
     * The launched application; its context supplies the system services and the shadows that the
     * tests adjust.
     */
    App app;
    /**
     * The shadowed audio service, read back to check the audio mode, the speakerphone and
     * Bluetooth SCO routing.
     */
    AudioManager audio;
    /**
     * A new processor for each test; the tests reach it only through JSON strings and its public
     * fields.
     */
    RTCProcessImpl rtc;

    @Before
    public void setUp() throws Exception {
        // Reset before launching, so engine state from an earlier test does not carry into this
        // one.
        Engine.reset();
        app = Start.launch(null);
        // Both grants let makeLocalStream report the microphone and the webcam as "acquired"; one
        // test later denies the camera to get "error".
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The device has a front camera only.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Cleared first so camera 0, facing front, is the only camera; asking for "backCamera"
        // then finds none and reports webcamStatus "notFound".
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, front);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        rtc = new RTCProcessImpl();
    }

    /**
     * Returns only the first event the message produces; later events, such as the notFound change
     * after a capture device switch, must be read with receiveMessage.
     */
    String send(String message) {
        rtc.sendMessage(message);
        return rtc.receiveMessage();
    }

    @Test
    public void engineMessagesDriveTheSessionAndItsEventsComeBack() throws Exception {
        // Peer 1 is the local stream: with both permissions granted it has a video track and both
        // devices are acquired.
        assertEquals("{\"type\":\"onChangeMediaStream\",\"peerId\":1,\"videoTrack\":true,\"micStatus\":\"acquired\",\"webcamStatus\":\"acquired\"}",
                send("{\"type\":\"makeLocalStream\",\"peerId\":1}"));
        // Connecting to peer 7 queues the offer first and then a local ICE candidate; the offer's
        // audio section gains a c= line that ANSWER lacks.
        JSONObject offer = new JSONObject(send("{\"type\":\"connect\",\"peerId\":7}"));
        assertEquals("onSDPOffer", offer.getString("type"));
        assertTrue(offer.getString("sdp").contains("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\n"));
        rtc.receiveMessage(); // the local candidate, checked in aLocalCandidateReachesTheEngineAfterTheOffer
        // Applying the remote answer announces peer 7's stream and registers its video track with
        // VideoManager, which the next assertion checks.
        assertEquals("{\"type\":\"onNewMediaStream\",\"peerId\":7}",
                send(new JSONObject().put("type", "setSDPAnswer").put("peerId", 7).put("sdp", ANSWER).toString()));
        assertNotNull(VideoManager.getInstance().getTrack(7));
        // A remote candidate queues no event, so the read finds the empty queue and returns "{}".
        assertEquals("{}", send("{\"type\":\"setIceCandidate\",\"peerId\":7,\"sdp\":\"candidate:1 1 udp 1 127.0.0.1 5000 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}"));
        // The mute message is reported as a change to local peer 1, with videoTrack now false and
        // both devices still acquired.
        assertEquals("{\"type\":\"onChangeMediaStream\",\"peerId\":1,\"videoTrack\":false,\"micStatus\":\"acquired\",\"webcamStatus\":\"acquired\"}",
                send("{\"type\":\"mute\",\"audio\":true,\"video\":false}"));
        // setMediaInfo is echoed back with the same size and rate, and with defaultProfile false.
        assertEquals("{\"type\":\"onMediaInfoChanged\",\"peerId\":7,\"width\":320,\"height\":240,\"frameRate\":15,\"defaultProfile\":false}",
                send("{\"type\":\"setMediaInfo\",\"peerId\":7,\"width\":320,\"height\":240,\"frameRate\":15}"));
        // A 240x160 profile at 15 frames per second is rated "average", and the first encoding of
        // peer 7's video sender gets a 57600 bps cap.
        assertEquals("{\"type\":\"onVideoQualityChanged\",\"peerId\":7,\"quality\":\"average\"}",
                send("{\"type\":\"setVideoProfile\",\"peerId\":7,\"width\":240,\"height\":160,\"frameRate\":15}"));
        assertEquals(Integer.valueOf(57600), rtc.rtcEngine.peers.get(7).videoSender.getParameters().encodings.get(0).maxBitrateBps);
        // The switch itself is confirmed first; because there is no back camera, a second event
        // follows with webcamStatus "notFound".
        assertEquals("{\"type\":\"onChangeCaptureDevice\",\"peerId\":1,\"captureDevice\":\"backCamera\"}",
                send("{\"type\":\"setCaptureDevice\",\"captureDevice\":\"backCamera\"}"));
        // No back camera on this device.
        assertEquals("{\"type\":\"onChangeMediaStream\",\"peerId\":1,\"videoTrack\":false,\"micStatus\":\"acquired\",\"webcamStatus\":\"notFound\"}",
                rtc.receiveMessage());
        // Closing peer 7's stream also removes its track from VideoManager.
        assertEquals("{\"type\":\"onCloseMediaStream\",\"peerId\":7}", send("{\"type\":\"closeMediaStream\",\"peerId\":7}"));
        assertNull(VideoManager.getInstance().getTrack(7));
        // After onShutdown nothing is left in the queue, so the next read returns "{}".
        assertEquals("{\"type\":\"onShutdown\"}", send("{\"type\":\"shutdown\"}"));
        assertEquals("{}", rtc.receiveMessage());
    }

    @Test
    public void aLocalCandidateReachesTheEngineAfterTheOffer() throws Exception {
        // Revoking the camera after setUp leaves video off with webcamStatus "error", while the
        // microphone stays acquired.
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertEquals("{\"type\":\"onChangeMediaStream\",\"peerId\":1,\"videoTrack\":false,\"micStatus\":\"acquired\",\"webcamStatus\":\"error\"}",
                send("{\"type\":\"makeLocalStream\",\"peerId\":1}"));
        // The offer is read and dropped; the candidate is the next event in the queue.
        assertEquals("onSDPOffer", new JSONObject(send("{\"type\":\"connect\",\"peerId\":2}")).getString("type"));
        JSONObject candidate = new JSONObject(rtc.receiveMessage());
        assertEquals("onIceCandidate", candidate.getString("type"));
        assertEquals(2, candidate.getInt("peerId"));
        assertEquals("0", candidate.getString("sdpMid"));
        assertEquals(0, candidate.getInt("sdpMLineIndex"));
        // The candidate must be component 1 over UDP, a host candidate on the loopback address
        // with a non-zero port; the failure message shows the actual line.
        assertTrue(candidate.getString("sdp"), candidate.getString("sdp").matches("candidate:\\S+ 1 udp \\d+ 127\\.0\\.0\\.1 [1-9]\\d* typ host.*"));
    }

    @Test
    public void anSdpOfferIsAnsweredSectionBySection() throws Exception {
        // A local stream is made first so the answer's audio section can carry it, as the msid
        // line stream0 audio0.
        send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        // Sent without reading, since receiveMessage below returns the answer and not an event
        // from this message.
        rtc.sendMessage("{\"type\":\"receive\",\"peerId\":3}");
        // The offer has a sendrecv audio section, a sendonly video section with an RTX payload (97
        // apt=96) and a data channel section.
        String offer = "v=0\r\no=- 5 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE a v d\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:a\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 97\r\nc=IN IP4 0.0.0.0\r\na=mid:v\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\na=fmtp:97 apt=96\r\n"
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:d\r\n";
        rtc.sendMessage(new JSONObject().put("type", "setSDPOffer").put("peerId", 3).put("sdp", offer).toString());
        JSONObject answer = new JSONObject(rtc.receiveMessage());
        assertEquals("onSDPAnswer", answer.getString("type"));
        assertEquals(3, answer.getInt("peerId"));
        String sdp = answer.getString("sdp");
        // Only the tail is compared, from s= onward, so the answer's own v= and o= lines are not
        // checked. The data channel is dropped from BUNDLE and rejected with port 0 and inactive.
        // Video flips from sendonly to recvonly. Only audio gains an msid, and every section gains
        // rtcp-mux.
        assertTrue(sdp, sdp.endsWith("s=-\r\nt=0 0\r\na=group:BUNDLE a v\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:a\r\na=sendrecv\r\na=msid:stream0 audio0\r\na=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96 97\r\nc=IN IP4 0.0.0.0\r\na=mid:v\r\na=recvonly\r\na=rtcp-mux\r\na=rtpmap:96 VP8/90000\r\na=fmtp:97 apt=96\r\n"
                + "m=application 0 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:d\r\na=inactive\r\na=rtcp-mux\r\n"));
        // The answer is followed by the announcement of peer 3's stream.
        assertEquals("{\"type\":\"onNewMediaStream\",\"peerId\":3}", rtc.receiveMessage());
    }

    @Test
    public void aRendererShowsItsTrackAtTheFramesAspectRatio() {
        // Makes the local stream so track 1 exists for the renderer to show.
        send("{\"type\":\"makeLocalStream\",\"peerId\":1}");
        UIVideoRenderer renderer = new UIVideoRenderer(app);
        renderer.showTrack(1);
        renderer.layout(0, 0, 1000, 1000);
        // Before any frame arrives, the video view fills the whole 1000x1000 renderer.
        assertEquals(1000, renderer.video.getHeight());
        // A portrait frame turned a quarter: 640x480 on screen.
        VideoFrame frame = new VideoFrame(480, 640, 90);
        // Delivery stores the frame on the view at once, but the view is resized only after the
        // main looper runs what the delivery posted.
        VideoManager.getInstance().getTrack(1).deliver(frame);
        assertSame(frame, renderer.video.lastFrame);
        shadowOf(Looper.getMainLooper()).idle();
        // The rotated frame is 640x480, so fitting it to a width of 1000 gives a height of
        // 1000*480/640 = 750; centring it gives a top of (1000-750)/2 = 125.
        assertEquals(125, renderer.video.getTop());
        assertEquals(1000, renderer.video.getWidth());
        assertEquals(750, renderer.video.getHeight());
    }

    @Test
    public void theCallsSoundGoesToSpeakerEarpieceHeadsetOrBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A shadow headset is registered as the adapter's HEADSET proxy, and SCO is marked
        // available, so Bluetooth routing can be simulated.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);

        // Receiving a call puts audio into communication mode with the speakerphone on.
        send("{\"type\":\"receive\",\"peerId\":3}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // A proximity state of 1 turns the speaker off and 0 turns it back on.
        send("{\"type\":\"setProximityState\",\"proximityState\":1}");
        assertFalse(audio.isSpeakerphoneOn());
        send("{\"type\":\"setProximityState\",\"proximityState\":0}");
        assertTrue(audio.isSpeakerphoneOn());
        // The wired headset broadcast reaches its receiver only when the main looper idles;
        // plugging in turns the speaker off and unplugging turns it back on.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());

        // The headset proxy connects (the system calls back later) with a headset paired; its audio link comes up.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
        shadowOf(headset).addConnectedDevice(device);
        // The adapter shadow keeps its profile listeners in a private field, read here so the test
        // can play the system's later onServiceConnected call itself.
        Map<Integer, List<BluetoothProfile.ServiceListener>> listeners = ReflectionHelpers.getField(shadowOf(adapter), "bluetoothProfileServiceListeners");
        listeners.get(BluetoothProfile.HEADSET).get(0).onServiceConnected(BluetoothProfile.HEADSET, headset);
        // Once the proxy reports a connected headset, SCO is started.
        assertTrue(audio.isBluetoothScoOn());
        // When the headset's audio link reports connected, the speakerphone is turned off.
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isSpeakerphoneOn());

        // Shutdown stops SCO and returns audio to normal mode.
        send("{\"type\":\"shutdown\"}");
        assertFalse(audio.isBluetoothScoOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
