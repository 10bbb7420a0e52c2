// Stand-in for what Robolectric's TextToSpeech lacks: isSpeaking(), true from speak() until the
// speech engine reports that utterance done (or failed, or stopped), or until stop(); and, as on
// the platform, stop() reports each utterance it ends through onStop(id, true), never as done.
package engine;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@Implements(TextToSpeech.class)
public class ShadowTextToSpeech extends org.robolectric.shadows.ShadowTextToSpeech {
    private final Set<String> speaking = new HashSet<>();

    @RealObject
    private TextToSpeech tts;

    @Implementation
    protected int setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        ReflectionHelpers.setField(tts, "mUtteranceProgressListener", listener == null ? null : new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                listener.onStart(id);
            }

            @Override
            public void onDone(String id) {
                // An onDone for an id not in speaking, such as one already ended by stop() or one
                // not queued through speak(), is dropped here, while the platform passes each such
                // callback on.
                if (speaking.remove(id)) {
                    listener.onDone(id);
                }
            }

            @Override
            public void onError(String id) {
                speaking.remove(id);
                listener.onError(id);
            }

            @Override
            public void onStop(String id, boolean interrupted) {
                speaking.remove(id);
                listener.onStop(id, interrupted);
            }
        });
        return TextToSpeech.SUCCESS;
    }

    @Override
    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        int result = super.speak(text, queueMode, params, utteranceId);
        if (result == TextToSpeech.SUCCESS) {
            speaking.add(utteranceId);
        }
        return result;
    }

    @Implementation
    protected boolean isSpeaking() {
        return !speaking.isEmpty();
    }

    @Override
    @Implementation
    protected int stop() {
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) {
            for (String id : new ArrayList<>(speaking)) {
                listener.onStop(id, true);
            }
        }
        speaking.clear();
        return super.stop();
    }
}
