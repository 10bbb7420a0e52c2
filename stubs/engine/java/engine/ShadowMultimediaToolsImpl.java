// Stand-in for the native engine's multimedia callbacks: it opens an engine file for a WAV
// recording (closed when the recording stops) and records the completions it is told of.
package engine;

import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.NativeFileOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

@Implements(MultimediaToolsImpl.class)
public class ShadowMultimediaToolsImpl {
    /** The engine file of each context's WAV recording, by context. */
    public static final Map<Long, Long> recordings = new HashMap<>();

    @Implementation
    protected static OutputStream NativeOpenAudioRecordStream(long context) {
        Engine.record("MultimediaToolsImpl.NativeOpenAudioRecordStream", context);
        long file = Engine.openFile(new byte[0]);
        synchronized (recordings) {
            recordings.put(context, file);
        }
        return new NativeFileOutputStream(file);
    }

    @Implementation
    protected static void NativeOnStopAudioRecording(long context) {
        synchronized (recordings) {
            if (recordings.containsKey(context)) {
                Engine.file(recordings.get(context)).closed = true;
            }
        }
        Engine.record("MultimediaToolsImpl.NativeOnStopAudioRecording", context);
    }

    @Implementation
    protected static void NativePlayAudioComplete(long context, int elapsedSeconds) {
        Engine.record("MultimediaToolsImpl.NativePlayAudioComplete", context, elapsedSeconds);
    }

    @Implementation
    protected static void NativeTtsInitialized(long context) {
        Engine.record("MultimediaToolsImpl.NativeTtsInitialized", context);
    }

    @Implementation
    protected static void NativeOnPlayTextComplete(long context) {
        Engine.record("MultimediaToolsImpl.NativeOnPlayTextComplete", context);
    }

    @Implementation
    protected static void NativeDownloadTaskComplete(long context, long downloadId) {
        Engine.record("MultimediaToolsImpl.NativeDownloadTaskComplete", context, downloadId);
    }
}
