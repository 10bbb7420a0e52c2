/*
 * Robolectric tests of MultimediaToolsImpl, which records and plays audio, raises alerts, speaks
 * text, enqueues downloads and finds screenshots on the engine's behalf. The Engine journal and
 * calls() record each native callback. setUp resets that state, launches App, registers a handle
 * used as the tools' context, and makes every MediaPlayer created report a 2500 ms length and join
 * players in creation order. The WAV tests poll for NativeOnStopAudioRecording because that path
 * finishes asynchronously. They then read the 44-byte header that WavRecorder writes first and
 * patches with the final sizes.
 */
package com.e1c.mobile;

import android.app.ActivityThread;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import app.graphics.WavRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import engine.Engine;
import engine.ShadowMultimediaToolsImpl;
import engine.ShadowTextToSpeech;
import engine.Start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MultimediaTest {
    private App app;
    private long context;
    private MultimediaToolsImpl tools;
    /**
     * Filled in creation order by the create listener. players.get(0) is read before any play
     * call, so it is the player made while the tools were built in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Engine.reset();
        app = Start.launch(null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports 2500 ms, which getAudioDuration is expected to return as 2 whole
        // seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        // The handle registered here is the native context that every engine callback carries
        // back, as the journal checks show.
        context = Engine.put("multimedia tools");
        tools = new MultimediaToolsImpl(context);
    }

    @Test
    public void aacRecordingGoesThroughMediaRecorderAndPausesWithTheApp() {
        String path = new File(app.getCacheDir(), "note.m4a").getPath();
        // The second identical call must also return 0, while the recorder read after the first
        // call is still the one recording.
        assertEquals(0, tools.startAudioRecording(path, 0, true, 44100, 96000, true));
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(tools, "mediaRecorder"));
        assertEquals(0, tools.startAudioRecording(path, 0, true, 44100, 96000, true));
        // Expects AAC with two channels at the given rate and bitrate, written to the given path.
        assertEquals(Arrays.asList(ShadowMediaRecorder.STATE_RECORDING, path, MediaRecorder.AudioEncoder.AAC, 2, 44100, 96000),
                Arrays.asList(recorder.getState(), recorder.getOutputPath(), recorder.getAudioEncoder(), recorder.getAudioChannels(),
                        recorder.getAudioSamplingRate(), recorder.getAudioEncodingBitRate()));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        // Pausing the activity during recording posts a notification with the paused text under a
        // fixed id, and resuming removes it.
        instrumentation.callActivityOnPause(app);
        assertEquals("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED",
                shadowOf(notifications).getNotification(1879048192).extras.getString(Notification.EXTRA_TEXT));
        instrumentation.callActivityOnResume(app);
        assertNull(shadowOf(notifications).getNotification(1879048192));
        // Stopping must release the recorder; the main looper is idled before counting the stop
        // callback, which must come exactly once.
        tools.stopAudioRecording(true);
        ShadowLooper.idleMainLooper();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(1, Engine.calls("MultimediaToolsImpl.NativeOnStopAudioRecording").size());
    }

    @Test
    public void wavRecordingFillsTheEnginesFileAndPatchesTheHeaderSizes() throws Exception {
        AtomicInteger heard = new AtomicInteger();
        // Each read fills the buffer with a running counter, byte values 0, 1, 2 and so on,
        // wrapping at 256. Each read sleeps 5 ms, and heard counts every byte handed out.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (byte) heard.getAndIncrement();
                }
                SystemClock.sleep(5);
                return size;
            }
        });
        // A sample rate of 0 is refused with 5, and the next call at 8000 Hz starts. With a null
        // path the samples go to an engine file, found later through
        // ShadowMultimediaToolsImpl.recordings.
        assertEquals(5, tools.startAudioRecording(null, 1, false, 0, 0, false));
        assertEquals(0, tools.startAudioRecording(null, 1, false, 8000, 0, false));
        // Waits up to about 30 s for at least 3000 bytes to have been read.
        for (int i = 0; i < 3000 && heard.get() < 3000; i++) {
            Thread.sleep(10);
        }
        tools.stopAudioRecording(false);
        // Stop finishes asynchronously, so the file is read only after the engine callback
        // arrives.
        for (int i = 0; i < 3000 && Engine.calls("MultimediaToolsImpl.NativeOnStopAudioRecording").isEmpty(); i++) {
            Thread.sleep(10);
        }

        Engine.EngineFile file = Engine.file(ShadowMultimediaToolsImpl.recordings.get(context));
        assertTrue(file.closed);
        byte[] wav = file.bytes();
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size at offset 4 counts everything after the first 8 bytes; it must match the
        // final length, not the length when the header was first written.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // PCM format 1, one channel, 8000 Hz. The byte rate is 8000 × 1 channel × 2 bytes = 16000,
        // with a block align of 2 and 16 bits per sample.
        assertEquals(Arrays.asList((short) 1, (short) 1, 8000, 16000, (short) 2, (short) 16),
                Arrays.asList(header.getShort(20), header.getShort(22), header.getInt(24), header.getInt(28), header.getShort(32), header.getShort(34)));
        assertEquals("data", new String(wav, 36, 4));
        // The data size at offset 40 is everything after the 44-byte header, and it equals the
        // count of bytes the microphone gave, so none were dropped.
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals(heard.get(), wav.length - 44);
        for (int i = 44; i < wav.length; i++) {
            assertEquals((byte) (i - 44), wav[i]);
        }
    }

    @Test
    public void aWavRecordingCutAtTheSizeLimitKeepsBothHeaderSizesIn32Bits() throws Exception {
        // The microphone gives 16 MB of silence a read; the engine's file keeps the header and only counts the samples.
        int chunk = 1 << 24;
        // An empty engine file. Writes from an array exactly chunk bytes long are counted into
        // samples[0] instead of stored, and getFileSize adds that count back, so only the header
        // ends up in the engine's file.
        long handle = Engine.openFile(new byte[0]);
        long[] samples = {0};
        NativeFileOutputStream file = new NativeFileOutputStream(handle) {
            @Override
            public void write(byte[] b, int off, int len) {
                if (b.length == chunk) {
                    samples[0] += len;
                } else {
                    super.write(b, off, len);
                }
            }

            @Override
            public long getFileSize() {
                return super.getFileSize() + samples[0];
            }
        };
        // Constructing WavRecorder starts recording at once with a 16 MB buffer. Nothing here
        // calls stop, so the recorder must stop by itself and call back.
        new WavRecorder(tools, file, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, chunk);
        for (int i = 0; i < 3000 && Engine.calls("MultimediaToolsImpl.NativeOnStopAudioRecording").isEmpty(); i++) {
            Thread.sleep(10);
        }

        ByteBuffer header = ByteBuffer.wrap(Engine.file(handle).bytes()).order(ByteOrder.LITTLE_ENDIAN);
        // Both sizes are read unsigned. The RIFF size stops at 0xFFFFFFFF, the largest 32-bit
        // value, and the data size sits 36 below it, the header bytes after the RIFF size field
        // (44 − 8 = 36), instead of wrapping.
        assertEquals(0xFFFFFFFFL, header.getInt(4) & 0xFFFFFFFFL);
        assertEquals(0xFFFFFFFFL - 36, header.getInt(40) & 0xFFFFFFFFL);
    }

    @Test
    public void aWavRecordingThatCannotBeWrittenLetsGoOfTheMicrophoneAndFloatSamplesAreMarkedFloat() throws Exception {
        // Every write throws, so the first write fails. The recorder must still call back and
        // release the AudioRecord, which then reports STATE_UNINITIALIZED.
        WavRecorder wav = new WavRecorder(tools, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        }, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024);
        for (int i = 0; i < 3000 && Engine.calls("MultimediaToolsImpl.NativeOnStopAudioRecording").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(AudioRecord.STATE_UNINITIALIZED, wav.recorder.getState());

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // The header can be written on its own; for float samples the format code at offset 20 is
        // 3 instead of PCM's 1.
        WavRecorder.writeWavHeaderFor(header, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        assertEquals(3, header.toByteArray()[20]); // WAVE_FORMAT_IEEE_FLOAT
    }

    @Test
    public void playbackReportsTheElapsedSecondsAtTheEndOrWhenStopped() throws Exception {
        File file = new File(app.getCacheDir(), "speech.m4a");
        assertTrue(file.createNewFile());
        MediaPlayer player = players.get(0);
        assertEquals(2, tools.getAudioDuration(file.getPath()));

        // Starting at offset 1 puts the player at 1000 ms once the looper has run, so the second
        // argument is a start in seconds.
        assertTrue(tools.playAudio(file.getPath(), 1, false));
        ShadowLooper.idleMainLooper();
        assertEquals(1000, player.getCurrentPosition());
        // From 1000 ms, the 2500 ms clip ends within these 1600 ms and reports 2, its 2500 ms end
        // in whole seconds. Playback then restarts from 0 and is stopped 1200 ms in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(tools.playAudio(file.getPath(), 0, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        tools.stopAudioPlayback();

        // Each callback carries the context and elapsed whole seconds: 2 at the natural end, and 1
        // for the stop at 1200 ms.
        assertEquals("[[" + context + ", 2], [" + context + ", 1]]",
                Arrays.deepToString(Engine.calls("MultimediaToolsImpl.NativePlayAudioComplete").toArray()));
    }

    @Test
    public void anAlertPlaysTheSoundAndVibratesWithThePattern() {
        long[] pattern = {0, 200, 100, 200};
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // An unknown sound name returns false and doesn't vibrate either.
        assertFalse(tools.playSoundAlert("noSuchSound", pattern, false));
        assertNull(shadowOf(vibrator).getPattern());

        // players.get(1) is the player made for the alert, and the vibrator gets the pattern
        // unchanged.
        assertTrue(tools.playSoundAlert("newMessage.wav", pattern, true));
        assertTrue(players.get(1).isPlaying());
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The alert holds audio focus; a permanent loss of focus stops the sound.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(players.get(1).isPlaying());
    }

    /** Starts speech as the engine does; the device's speech engine answers and speaks American English. */
    private TextToSpeech startSpeech() {
        tools.initTts();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        return tts;
    }

    @Test
    public void textIsSpokenInPiecesOfAtMost300Characters() {
        TextToSpeech tts = startSpeech();
        assertTrue(tools.isTextPlaybackSupported("en-US"));
        assertFalse(tools.isTextPlaybackSupported("fr-FR"));

        // The text is an 11-character sentence, then 70 × "Word " (350 characters), then "end.",
        // for 365 characters in all.
        StringBuilder text = new StringBuilder("Short one. ");
        for (int i = 0; i < 70; i++) {
            text.append("Word ");
        }
        text.append("end.");
        assertTrue(tools.playText(text.toString(), "en-US", 1.0, 1.0, false));
        ShadowLooper.idleMainLooper();

        List<String> pieces = shadowOf(tts).getSpokenTextList();
        // Three pieces are expected: the first sentence, then the 354-character rest split in two
        // at most 300 each. Joined, they must give back the exact text.
        assertEquals(3, pieces.size());
        assertTrue(pieces.get(1).length() <= 300 && pieces.get(2).length() <= 300);
        assertEquals(text.toString(), String.join("", pieces));
        // The completion callback comes once, after the last piece, and directly follows the init
        // callback in the journal.
        assertEquals("[MultimediaToolsImpl.NativeTtsInitialized(" + context + "), MultimediaToolsImpl.NativeOnPlayTextComplete(" + context + ")]",
                Engine.journal.subList(Engine.journal.size() - 2, Engine.journal.size()).toString());
    }

    @Test
    public void speechStoppedMidwayEndsWithThePieceInTheEngine() {
        TextToSpeech tts = startSpeech();
        assertTrue(tools.playText("One. Two. Three.", "en-US", 1.0, 1.0, false));
        // Stopping before the looper runs leaves only the first sentence spoken, so pieces are
        // handed to the speech engine one at a time; completion is still reported once.
        tools.stopTextPlayback();
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("One. "), shadowOf(tts).getSpokenTextList());
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(1, Engine.calls("MultimediaToolsImpl.NativeOnPlayTextComplete").size());
    }

    @Test
    public void emptyTextIsSpokenAtOnce() {
        startSpeech();
        // Empty text completes at once, without idling the looper.
        assertTrue(tools.playText("", "en-US", 1.0, 1.0, false));
        assertEquals(1, Engine.calls("MultimediaToolsImpl.NativeOnPlayTextComplete").size());
    }

    @Test
    public void aDownloadIsEnqueuedAndItsCompletionReported() {
        File target = new File(app.getCacheDir(), "report.pdf");
        // The returned id is the DownloadManager id, and the request carries the URL and the
        // target file as its destination.
        long id = tools.downloadFileWithUrl("http://127.0.0.1:8080/report.pdf", target.getPath());
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(Uri.parse("http://127.0.0.1:8080/report.pdf"), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(target), shadowOf(request).getDestination());

        // The completion broadcast for that id reaches the engine with the context and id, and the
        // receiver is gone afterwards.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();

        assertEquals("[[" + context + ", " + id + "]]", Arrays.deepToString(Engine.calls("MultimediaToolsImpl.NativeDownloadTaskComplete").toArray()));
        assertFalse(shadowOf(app.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void theLastScreenshotIsTheNewestFileOfTheScreenshotsFolders() throws Exception {
        // With no screenshot folder, the result is an empty string rather than null.
        assertEquals("", tools.getLastScreenshotLocation());
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
        assertTrue(pictures.mkdirs() && dcim.mkdirs());
        File older = new File(pictures, "a.png");
        File newer = new File(pictures, "b.png");
        // Within Pictures/Screenshots the file with the latest modified time wins.
        assertTrue(older.createNewFile() && newer.createNewFile() && older.setLastModified(1000) && newer.setLastModified(2000));
        assertEquals(newer.getAbsolutePath(), tools.getLastScreenshotLocation());

        File camera = new File(dcim, "c.png");
        assertTrue(camera.createNewFile() && camera.setLastModified(500));
        // The DCIM file is expected although its time, 500, is older than b.png's 2000, so the
        // choice is not simply the newest file across both folders.
        assertEquals(camera.getAbsolutePath(), tools.getLastScreenshotLocation());
    }
}
