/*
 * Bridges JSON text commands and a WebRtcSession. sendMessage parses a command into a CallEvent
 * with deserialize and calls the matching session method; receiveMessage takes the session's next
 * event and turns it into JSON with serialize. Incoming and outgoing "type" strings use separate
 * vocabularies, such as "setSDPOffer" in and "onSDPOffer" out. Each instance creates one session
 * and uses it in both directions.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import app.graphics.CallEvent;
import app.graphics.WebRtcSession;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCProcessImpl {

    /**
     * Created with the instance and used by every command; Shutdown calls release on it but never
     * replaces it.
     */
    public WebRtcSession rtcEngine = new WebRtcSession();

    @Keep
    public RTCProcessImpl() {}

    /**
     * Maps the message's "type" string to an EventType and copies any known fields; absent fields
     * keep CallEvent's initial values. A missing or unknown type, or text that is not JSON, is
     * caught and printed to standard output, and the event is returned with only the fields set
     * before the failure. For example, {"type":"mute","audio":true} gives type Mute and flags 2.
     */
    public final CallEvent deserialize(String message) {
        CallEvent result = new CallEvent();
        try {
            JSONObject json = new JSONObject(message);

            CallEvent.EventType type;
            if (!json.has("type")) {
                // Thrown only to jump to the catch below, like the unknown-type case in the
                // default branch.
                throw new Exception("deserialize");
            }
            switch (json.optString("type")) {
                case "connect":
                    type = CallEvent.EventType.Connect;
                    break;
                case "receive":
                    type = CallEvent.EventType.Receive;
                    break;
                case "mute":
                    type = CallEvent.EventType.Mute;
                    break;
                case "setSDPOffer":
                    type = CallEvent.EventType.SDPOffer;
                    break;
                case "setSDPAnswer":
                    type = CallEvent.EventType.SDPAnswer;
                    break;
                case "setIceCandidate":
                    type = CallEvent.EventType.ICECandidate;
                    break;
                case "setMediaInfo":
                    type = CallEvent.EventType.SetMediaInfo;
                    break;
                case "setVideoProfile":
                    type = CallEvent.EventType.SetVideoProfile;
                    break;
                case "makeLocalStream":
                    type = CallEvent.EventType.CreateLocalStream;
                    break;
                case "closeMediaStream":
                    type = CallEvent.EventType.CloseStream;
                    break;
                case "shutdown":
                    type = CallEvent.EventType.Shutdown;
                    break;
                case "setProximityState":
                    type = CallEvent.EventType.SetProximityState;
                    break;
                case "setCaptureDevice":
                    type = CallEvent.EventType.SetCaptureDevice;
                    break;
                default:
                    throw new IllegalStateException("Deserialize message: Unexpected value: " + json.optString("type"));
            }
            result.type = type;

            // Each field is copied only when its key is present, so one event type can carry any
            // subset of them.
            if (json.has("peerId")) {
                result.peerId = json.optInt("peerId");
            }
            if (json.has("sdp")) {
                result.sdp = json.optString("sdp");
            }
            if (json.has("sdpMid")) {
                result.sdpMid = json.optString("sdpMid");
            }
            if (json.has("sdpMLineIndex")) {
                result.sdpMLineIndex = json.optInt("sdpMLineIndex");
            }
            // bit 0: video track, bit 1: audio track
            if (json.has("video") && json.optBoolean("video")) {
                result.flags |= 1;
            }
            if (json.has("audio") && json.optBoolean("audio")) {
                result.flags |= 2;
            }
            if (json.has("width")) {
                result.videoProfile.width = json.optInt("width");
            }
            if (json.has("height")) {
                result.videoProfile.height = json.optInt("height");
            }
            if (json.has("frameRate")) {
                result.videoProfile.frameRate = json.optInt("frameRate");
            }
            if (json.has("defaultProfile")) {
                result.videoProfile.defaultProfile = json.optBoolean("defaultProfile");
            }
            // An unrecognized captureDevice string leaves the field at its initial value.
            if (json.has("captureDevice")) {
                switch (json.optString("captureDevice")) {
                    case "frontCamera":
                        result.captureDevice = CallEvent.CaptureDevice.FrontCamera;
                        break;
                    case "backCamera":
                        result.captureDevice = CallEvent.CaptureDevice.BackCamera;
                        break;
                    case "none":
                        result.captureDevice = CallEvent.CaptureDevice.None;
                        break;
                }
            }
            // proximityState replaces flags entirely, dropping any video or audio bits set above;
            // SetProximityState later tests only whether flags is nonzero.
            if (json.has("proximityState")) {
                result.flags = json.optInt("proximityState");
            }
        } catch (Exception e) {
            System.out.println("Deserialize exception in " + message);
        }
        return result;
    }

    /**
     * Returns the wire strings; any unlisted state becomes notFound.
     */
    public final String statusToString(CallEvent.TrackState status) {
        switch (status) {
            case Acquired:
                return "acquired";
            case Busy:
                return "busy";
            case Error:
                return "error";
            case Unknown:
                return "unknown";
        }
        return "notFound";
    }

    /**
     * Writes "type" and the fields each outgoing event kind needs. An event type without a case
     * yields "{}", and quality or capture values outside the listed ones leave that key out. A
     * JSONException is printed, and whatever was put so far is returned.
     */
    public final String serialize(CallEvent event) {
        JSONObject result = new JSONObject();
        try {
            switch (event.type) {
                case OnQuality:
                    result.put("type", "onVideoQualityChanged");
                    result.put("peerId", event.peerId);
                    switch (event.quality) {
                        case eRTC_Quality_Good:
                            result.put("quality", "good");
                            break;
                        case eRTC_Quality_Average:
                            result.put("quality", "average");
                            break;
                        case eRTC_Quality_Bad:
                            result.put("quality", "bad");
                            break;
                        default:
                            break;
                    }
                    break;
                case OnMediaInfo:
                    result.put("type", "onMediaInfoChanged");
                    result.put("peerId", event.peerId);
                    result.put("width", event.videoProfile.width);
                    result.put("height", event.videoProfile.height);
                    result.put("frameRate", event.videoProfile.frameRate);
                    result.put("defaultProfile", event.videoProfile.defaultProfile);
                    break;
                case OnOpenStream:
                    result.put("type", "onNewMediaStream");
                    result.put("peerId", event.peerId);
                    break;
                case OnCloseStream:
                    result.put("type", "onCloseMediaStream");
                    result.put("peerId", event.peerId);
                    break;
                case OnSDPAnswer:
                    result.put("type", "onSDPAnswer");
                    result.put("peerId", event.peerId);
                    result.put("sdp", event.sdp);
                    break;
                case OnICECandidate:
                    result.put("type", "onIceCandidate");
                    result.put("peerId", event.peerId);
                    result.put("sdp", event.sdp);
                    result.put("sdpMid", event.sdpMid);
                    result.put("sdpMLineIndex", event.sdpMLineIndex);
                    break;
                case OnShutdown:
                    result.put("type", "onShutdown");
                    break;
                case OnChangeStream:
                    result.put("type", "onChangeMediaStream");
                    result.put("peerId", event.peerId);
                    result.put("videoTrack", event.videoTrack);
                    // Both track states go through statusToString, so any state outside its list
                    // is sent as "notFound".
                    result.put("micStatus", statusToString(event.micStatus));
                    result.put("webcamStatus", statusToString(event.webcamStatus));
                    break;
                case OnSDPOffer:
                    result.put("type", "onSDPOffer");
                    result.put("peerId", event.peerId);
                    result.put("sdp", event.sdp);
                    break;
                case OnChangeCaptureDevice:
                    result.put("type", "onChangeCaptureDevice");
                    result.put("peerId", event.peerId);
                    switch (event.captureDevice) {
                        case FrontCamera:
                            result.put("captureDevice", "frontCamera");
                            break;
                        case BackCamera:
                            result.put("captureDevice", "backCamera");
                            break;
                        case None:
                            result.put("captureDevice", "none");
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Serializes the next event taken from the session; it is the only path by which session
     * events leave this class.
     */
    @Keep
    public String receiveMessage() {
        return serialize(rtcEngine.takeEvent());
    }

    /**
     * Dispatches one command to the session. Connect creates the connection and then an offer,
     * while Receive only creates the connection. A later SDPOffer command sets the remote offer
     * before creating the answer, so the answer is built against it. Types without a case do
     * nothing.
     */
    @Keep
    public void sendMessage(String message) {
        CallEvent event = deserialize(message);
        switch (event.type) {
            case Connect:
                rtcEngine.createConnection(event.peerId);
                rtcEngine.createOffer(event.peerId);
                break;
            case Receive:
                rtcEngine.createConnection(event.peerId);
                break;
            case SDPAnswer:
                rtcEngine.setRemoteAnswer(event);
                break;
            case SDPOffer:
                rtcEngine.setRemoteOffer(event);
                rtcEngine.createAnswer(event.peerId);
                break;
            case ICECandidate:
                rtcEngine.applyIceCandidate(event);
                break;
            case Mute:
                // The audio bit (2) is passed first and the video bit (1) second. For example,
                // {"audio":true} gives flags 2, so the call receives true, false.
                rtcEngine.setLocalTracksEnabled((event.flags & 2) != 0,
                        (event.flags & 1) != 0
                );
                break;
            case SetMediaInfo:
                rtcEngine.storeFrameFormat(event);
                break;
            case SetVideoProfile:
                rtcEngine.applyBitrateLimit(event);
                break;
            case CreateLocalStream:
                rtcEngine.startStream(event.peerId);
                break;
            case CloseStream:
                rtcEngine.disposeStream(event.peerId);
                break;
            case Shutdown:
                rtcEngine.release();
                break;
            case SetProximityState:
                // Any nonzero proximityState passes true; for example, 1 gives true and 0 gives
                // false.
                rtcEngine.setMuted(event.flags != 0);
                break;
            case SetCaptureDevice:
                rtcEngine.switchCamera(event.captureDevice);
                break;
            default:
                break;
        }
    }
}
