/*
 * Connects native code to Android media services: text-to-speech, audio and alert playback under
 * audio focus, vibration, audio recording, file downloads and finding the newest screenshot.
 * Results return through the static native callbacks, most of which carry the nativeContext handle
 * passed to the constructor. Text is spoken as a chain: playText splits it into pieces of at most
 * 300 characters and queues the first, and each completion callback queues the next until the
 * piece numbered lastUtteranceIndex ends. initTts must run before any text method, because the
 * engine and its focus listener are created only there. The instance listens to activity lifecycle
 * events to pause or resume pausable recordings and to stop playback, and freeResources releases
 * the players, the engine and the listeners.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Keep;

import app.graphics.WavRecorder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("JniMissingFunction")
public class MultimediaToolsImpl implements App.LifecycleListener
{
	/**
	 * Supplies the stream the WAV recorder writes into; a null result means the recording does not
	 * start.
	 */
	public static native OutputStream NativeOpenAudioRecordStream(long nativeContext);
	public static native void NativePlayAudioComplete(long nativeContext, int elapsedSeconds);
	public static native void NativeOnPlayTextComplete(long nativeContext);
	public static native void NativeTtsInitialized(long nativeContext);
	public static native boolean NativeTryLockDevices(int deviceMask);
	public static native void NativeUnlockDevices(int deviceMask);
	public static native void NativeOnStopAudioRecording(long nativeContext);
	public static native void NativeDownloadTaskComplete(long nativeContext, long downloadId);
	/**
	 * Opaque handle from native code, stored unchanged and passed back in the native callbacks.
	 */
	private long nativeContext;
	private TextToSpeech tts;
	/**
	 * Read only by onStop, which stops audio playback when this is false.
	 */
	private boolean keepAudioPlaying;
	/**
	 * Read only by onStop, which stops text playback when this is false.
	 */
	private boolean keepTextPlaying;
	/**
	 * Set by each startAudioRecording call. onPause and onResume act only when it is true, and it
	 * also decides whether stopping a pre-API-24 MediaRecorder on pause notifies native code.
	 */
	private boolean recordingPausable;

	private MediaPlayer audioPlayer;
	private MediaPlayer alertPlayer;

	private AudioManager audioManager;
	private DownloadManager downloadManager;
	private AudioFocusListener audioFocusListener;
	private AudioFocusListener alertFocusListener;
	private AudioFocusListener ttsFocusListener;
	private Vibrator vibrator;
	private boolean hasVibrator;
	/**
	 * File created by requestTempFilePath. playAudio copies it into playbackFile so the file is
	 * deleted when that playback ends, and getAudioDuration deletes it after measuring.
	 */
	private File tempAudioFile;
	private File playbackFile;
	/**
	 * Utterance id whose completion ends text playback. It is -1 when the text produced no pieces.
	 */
	private int lastUtteranceIndex;
	/**
	 * Index of the next piece to queue, which is also that piece's utterance id.
	 */
	private int utteranceIndex;
	private List<String> sentences;
	private MediaRecorder mediaRecorder;
	private WavRecorder wavRecorder;
	/**
	 * Ids of downloads not yet reported complete. The download receiver stays registered only
	 * while this list is non-empty, and the list serves as the lock for both methods that change
	 * it.
	 */
	private final List<Long> downloadIds = new ArrayList<>();
	/**
	 * Resolved in playText on API 21 and later. While it is null, speakNextSentence uses the older
	 * HashMap overload of speak.
	 */
	private Method speakMethod;
	private Object utteranceListener;

	/**
	 * Progress listener used on API 15 and later. Every utterance id is a piece index written as a
	 * decimal string.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("unused")
	@Keep
	public class TTSUtteranceProgressListener extends UtteranceProgressListener
	{
		@Override
		public void onDone(String utteranceId)
		{
			// With three pieces, lastUtteranceIndex is 2. Completions of "0" and "1" queue pieces
			// 1 and 2, and completion of "2" clears the list and reports the end to native code.
			if (utteranceId.equals(String.valueOf(lastUtteranceIndex)))
			{
				sentences.clear();
				NativeOnPlayTextComplete(nativeContext);
			}
			else
			{
				speakNextSentence();
			}
		}

		@Override
		public void onError(String utteranceId)
		{
			// Any error ends the whole text: the pieces not yet spoken are dropped and completion
			// is reported.
			sentences.clear();
			NativeOnPlayTextComplete(nativeContext);
		}

		/**
		 * From API 23 a piece stopped by stopTextPlayback comes here instead of onDone. It was
		 * marked as the last one, so it ends playback as onDone does.
		 */
		@Override
		public void onStop(String utteranceId, boolean interrupted)
		{
			onDone(utteranceId);
		}

		@Override
		public void onStart(String utteranceId)
		{
		}
	}

	/**
	 * One instance is bound to each MediaPlayer, and one without a player serves text playback.
	 * That null player is how the switch tells the cases apart.
	 */
	public class AudioFocusListener implements OnAudioFocusChangeListener
	{
		public MediaPlayer player;

		public AudioFocusListener()
		{
			player = null;
		}

		public AudioFocusListener(MediaPlayer player)
		{
			this.player = player;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					// Only the main audio player resumes when focus comes back. Full volume undoes
					// any earlier ducking.
					if (player != null && player == audioPlayer)
					{
						player.setVolume(1, 1);
						player.start();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					if (player != null && player == audioPlayer)
					{
						stopAudioPlayback();
						break;
					}
					// the alert player and the text playback are stopped below
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					// Text playback is stopped on both transient and permanent loss.
					if (player == null)
					{
						stopTextPlayback();
						break;
					}
					else if (player == audioPlayer)
					{
						player.pause();
						// Reports the paused position in whole seconds: 12500 ms gives 12.
						NativePlayAudioComplete(nativeContext, audioPlayer.getCurrentPosition() / 1000);
						if (playbackFile != null)
						{
							playbackFile.delete();
							playbackFile = null;
						}
						break;
					}
					else
					{
						// The alert player stops rather than pauses, so the alert does not resume
						// when focus returns.
						player.stop();
						break;
					}
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					// Ducking lowers only the main player, to 20% volume. The alert player and
					// speech keep their level.
					if (player != null && player == audioPlayer)
						player.setVolume(0.2f, 0.2f);
					break;
			}
		}
	}

	/**
	 * Called by the engine once it has initialized. On API 15 and later the progress listener is
	 * attached by reflection, and on older versions the legacy completion listener is used. Either
	 * listener drives the piece chain. Native code is told the engine is ready only after
	 * ttsFocusListener exists, because playText requests focus with it.
	 */
	private void onTtsInit(int status)
	{
		if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			try
			{
				// The inner class constructor takes the enclosing instance as a hidden parameter,
				// so it is looked up with MultimediaToolsImpl.class and invoked with getSelf().
				Constructor utteranceListenerConstructor = Class.forName("com.e1c.mobile.MultimediaToolsImpl$TTSUtteranceProgressListener").
						getDeclaredConstructor(MultimediaToolsImpl.class);
				utteranceListener = utteranceListenerConstructor.newInstance(getSelf());
				Method setOnUtteranceProgressListener = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
						Class.forName("android.speech.tts.UtteranceProgressListener"));
				setOnUtteranceProgressListener.invoke(tts, utteranceListener);
			}
			catch (Throwable ignored)
			{
			}
		}
		else
			tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener()
			{
				@Override
				public void onUtteranceCompleted(String utteranceId)
				{
					MultimediaToolsImpl.this.onUtteranceDone(utteranceId);
				}
			});
		ttsFocusListener = new AudioFocusListener();
		NativeTtsInitialized(nativeContext);
	}

	/**
	 * Runs when the main player reaches the end of its source. It releases focus, reports the
	 * final position in seconds and deletes the temporary file tied to this playback.
	 */
	private void onAudioPlaybackComplete(MediaPlayer player)
	{
		audioManager.abandonAudioFocus(audioFocusListener);
		NativePlayAudioComplete(nativeContext, player.getCurrentPosition() / 1000);
		if (playbackFile != null)
		{
			playbackFile.delete();
			playbackFile = null;
		}
	}

	private void onAlertPlaybackComplete(MediaPlayer player)
	{
		audioManager.abandonAudioFocus(alertFocusListener);
	}

	private void onUtteranceDone(String utteranceId)
	{
		// Same end-of-chain test as TTSUtteranceProgressListener.onDone, used by the legacy
		// completion listener.
		if (utteranceId.equals(String.valueOf(lastUtteranceIndex)))
		{
			sentences.clear();
			NativeOnPlayTextComplete(nativeContext);
		}
		else
			speakNextSentence();
	}

	/**
	 * Both players are created once here and reused by every later call through reset(). Each
	 * player gets a focus listener bound to it, and the main player uses the music stream while
	 * the alert player uses the notification stream.
	 */
	@Keep
	public MultimediaToolsImpl(long nativeContext)
	{
		audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
		downloadManager = (DownloadManager)App.sActivity.getSystemService(Context.DOWNLOAD_SERVICE);

		audioPlayer = new MediaPlayer();
		audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		audioPlayer.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player)
			{
				MultimediaToolsImpl.this.onAudioPlaybackComplete(player);
			}
		});
		audioFocusListener = new AudioFocusListener(audioPlayer);

		alertPlayer = new MediaPlayer();
		alertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		alertPlayer.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player)
			{
				MultimediaToolsImpl.this.onAlertPlaybackComplete(player);
			}
		});
		alertFocusListener = new AudioFocusListener(alertPlayer);

		vibrator = (Vibrator)App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);
		hasVibrator = false;

		try
		{
			// If the reflective hasVibrator lookup or call fails, hasVibrator stays false and
			// playSoundAlert never vibrates.
			Method hasVibratorMethod = Vibrator.class.getMethod("hasVibrator");
			hasVibrator = (boolean)hasVibratorMethod.invoke(vibrator);
		}
		catch (Throwable ignored)
		{
		}
		this.nativeContext = nativeContext;
		tempAudioFile = null;
		playbackFile = null;
		// Removed again in freeResources.
		App.sActivity.addLifecycleListener(this);
	}

	public final boolean isLocaleAvailable(Locale locale)
	{
		// Every result other than missing data or not supported counts as available, including the
		// language-only and country-level results.
		return tts.isLanguageAvailable(locale) != TextToSpeech.LANG_MISSING_DATA && tts.isLanguageAvailable(locale) != TextToSpeech.LANG_NOT_SUPPORTED;
	}

	/**
	 * An empty lang means the device default locale. The result is null when the engine cannot
	 * speak the locale, so tts must already exist.
	 */
	public final Locale resolveLocale(String lang)
	{
		Locale locale;

		if (lang.isEmpty())
			locale = Locale.getDefault();
		else
			locale = Utils.parseLocale(lang);

		if (!isLocaleAvailable(locale))
			return null;
		return locale;
	}

	/**
	 * Resets the player, then sets the source and prepares synchronously. Any of the four
	 * exceptions gives false and leaves the player unprepared.
	 */
	public final boolean setPlayerSource(Uri uri, MediaPlayer player)
	{
		try
		{
			player.reset();
			player.setDataSource(App.sActivity, uri);
			player.prepare();
			return true;
		}
		catch (IllegalArgumentException ignored)
		{
			return false;
		}
		catch (SecurityException ignored)
		{
			return false;
		}
		catch (IllegalStateException ignored)
		{
			return false;
		}
		catch (IOException ignored)
		{
			return false;
		}
	}

	public final boolean setSourceFromFolder(String name, MediaPlayer player, String folder)
	{
		try
		{
			// For name "ding" and folder "sounds" the asset path is "sounds/ding.mp3".
			String assetName = String.format("%s/%s.mp3", folder, name);
			AssetFileDescriptor fd = App.sActivity.getAssets().openFd(assetName);
			player.reset();
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// The descriptor is closed once setDataSource has taken it, before prepare. A missing
			// asset makes openFd throw, and the method returns false.
			fd.close();
			player.prepare();
			return true;
		}
		catch (IOException ignored)
		{
		}
		return false;
	}

	public final boolean setAssetSource(String name, MediaPlayer player)
	{
		return setSourceFromFolder(name, player, "sounds");
	}

	@Keep
	public void initTts()
	{
		// Initialization is asynchronous, so text methods work only after onTtsInit has run.
		tts = new TextToSpeech(App.sActivity, new OnInitListener()
		{
			public void onInit(int status)
			{
				MultimediaToolsImpl.this.onTtsInit(status);
			}
		});
	}

	@Keep
	public boolean isTextPlaybackSupported(String lang)
	{
		return resolveLocale(lang) != null;
	}

	@Keep
	@SuppressWarnings("deprecation")
	public boolean playText(String text, String lang, double rate, double pitch, boolean keepPlaying)
	{
		// Ends any current text before the shared sentences list and indexes are replaced.
		stopTextPlayback();

		// If focus is refused, nothing is spoken and the method still returns true.
		if (audioManager.requestAudioFocus(ttsFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			keepTextPlaying = keepPlaying;
			Locale locale = resolveLocale(lang);
			sentences = new ArrayList<String>();
			utteranceIndex = 0;
			if (locale != null)
			{
				tts.setLanguage(locale);
				tts.setSpeechRate((float)rate);
				tts.setPitch((float)pitch);
				int startId = 0, textBlockSize = 300;
				BreakIterator sentenceIterator = BreakIterator.getSentenceInstance(locale);
				// Line breaks become spaces so that a line break alone does not split a sentence.
				text = text.replace('\n', ' ');
				sentenceIterator.setText(text);
				startId = sentenceIterator.first();
				int currId = sentenceIterator.next();

				while (currId != BreakIterator.DONE)
				{
					// A sentence longer than 300 characters is split further at word boundaries.
					// For a 700-character sentence whose word boundaries fall at 298 and 305, the
					// first block is [0,298). The loop then measures from 298 without advancing
					// the iterator, so boundary 305 starts the next block.
					if (currId - startId > textBlockSize)
					{
						BreakIterator wordSplitIterator = BreakIterator.getWordInstance(locale);
						String sentence = text.substring(startId, currId);
						wordSplitIterator.setText(sentence);
						int subStartId = wordSplitIterator.first();
						int subCurrId = wordSplitIterator.next();
						// last word boundary that still fits into the current block
						int subEndId = -1;
						while (subCurrId != BreakIterator.DONE)
						{
							if (subCurrId - subStartId > textBlockSize)
							{
								// No word boundary fits in the block, so one long word is cut at
								// exactly 300 characters.
								if (subEndId == -1)
									subEndId = subStartId + textBlockSize;
								sentences.add(sentence.substring(subStartId, subEndId));
								subStartId = subEndId;
								subEndId = -1;
							}
							else
							{
								subEndId = subCurrId;
								subCurrId = wordSplitIterator.next();
							}
						}
						// Adds the tail left after the last cut.
						if (subEndId != -1)
							sentences.add(sentence.substring(subStartId, subEndId));
					}
					else
						sentences.add(text.substring(startId, currId));
					startId = currId;
					currId = sentenceIterator.next();
				}

				// Marks the piece whose completion ends the chain. stopTextPlayback moves this
				// mark to the piece already queued.
				lastUtteranceIndex = sentences.size() - 1;

				if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP)
				{
					// Finds the API 21 speak overload that takes a Bundle and an utterance id. A
					// failed lookup makes playText return false before anything is queued.
					Class[] argsClasses = new Class[] { CharSequence.class, int.class, Bundle.class, String.class };
					try
					{
						speakMethod = TextToSpeech.class.getMethod("speak", argsClasses);
					}
					catch (Throwable ignored)
					{
						return false;
					}
				}

				// Only the first piece is queued here. Each completion callback queues the next,
				// so at most one piece is pending with the engine. Text with no piece is done at once.
				if (sentences.isEmpty())
					NativeOnPlayTextComplete(nativeContext);
				else
					speakNextSentence();
			}
			else
				return false;
		}
		return true;
	}

	@Keep
	public void freeResources()
	{
		if (tts != null)
		{
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				try
				{
					Method setOnUtteranceProgressListener = TextToSpeech.class.getMethod("setOnUtteranceProgressListener",
							Class.forName("android.speech.tts.UtteranceProgressListener"));
					setOnUtteranceProgressListener.invoke(tts, (Object)null);
				}
				catch (Throwable ignored)
				{
				}
			}
			else
				tts.setOnUtteranceCompletedListener(null);
			audioManager.abandonAudioFocus(ttsFocusListener);
			stopTextPlayback();
			tts.shutdown();
		}

		if (audioPlayer != null)
		{
			audioPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(audioFocusListener);
			audioPlayer.stop();
			audioPlayer.release();
			if (playbackFile != null)
			{
				playbackFile.delete();
				playbackFile = null;
			}
		}

		if (alertPlayer != null)
		{
			alertPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(alertFocusListener);
			alertPlayer.stop();
			alertPlayer.release();
		}

		// The receiver is registered only while downloads are pending, and unregistering a
		// receiver that is not registered throws.
		if (!downloadIds.isEmpty())
			App.sActivity.unregisterReceiver(downloadReceiver);
		App.sActivity.removeLifecycleListener(this);
	}

	@Keep
	public int getAudioDuration()
	{
		// Requires an earlier requestTempFilePath. Measuring deletes the temporary file.
		return getAudioDuration(tempAudioFile.getAbsolutePath(), false);
	}

	@Keep
	public int getAudioDuration(String source)
	{
		return getAudioDuration(source, false);
	}

	@Keep
	public int getAudioDuration(String source, boolean isPlatformSound)
	{
		// Measures with a throwaway player so the shared players are untouched. The duration is in
		// whole seconds (95400 ms gives 95) and is -1 when the source cannot be prepared.
		int duration = -1;
		MediaPlayer player = new MediaPlayer();
		boolean success = false;

		if (isPlatformSound)
			success = setSourceFromFolder(source, player, "platform_sounds");
		else
			success = setPlayerSource(Uri.parse(source), player);
		if (success)
		{
			duration = player.getDuration() / 1000;
		}
		player.release();

		// The temporary file is deleted whichever source was measured.
		if (tempAudioFile != null)
		{
			tempAudioFile.delete();
			tempAudioFile = null;
		}

		return duration;
	}

	@Keep
	public String requestTempFilePath()
	{
		String filePath = null;
		try
		{
			// Creates the file in the app cache directory. The path is null if creation fails.
			tempAudioFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
			filePath = tempAudioFile.getAbsolutePath();
		}
		catch (IOException ignored)
		{
		}
		return filePath;
	}

	@Keep
	public void stopAudioPlayback()
	{
		// Acts only while the player is playing, so a player paused after a transient focus loss
		// is left as it is.
		if (audioPlayer != null && audioPlayer.isPlaying())
		{
			audioPlayer.stop();
			audioManager.abandonAudioFocus(audioFocusListener);
			NativePlayAudioComplete(nativeContext, audioPlayer.getCurrentPosition() / 1000);
			if (playbackFile != null)
			{
				playbackFile.delete();
				playbackFile = null;
			}
		}
	}

	@Keep
	public boolean playAudio(int startPosition, boolean keepPlaying)
	{
		// Plays the file from requestTempFilePath, which is deleted when playback ends.
		return playAudio(tempAudioFile.getAbsolutePath(), startPosition, keepPlaying, false);
	}

	@Keep
	public boolean playAudio(String source, int startPosition, boolean keepPlaying)
	{
		return playAudio(source, startPosition, keepPlaying, false);
	}

	@Keep
	public boolean playAudio(String source, int startPosition, boolean keepPlaying, boolean isPlatformSound)
	{
		stopAudioPlayback();
		// Ties the current temporary file to this playback whatever the source, so completion,
		// stop or focus loss deletes it.
		playbackFile = tempAudioFile;
		keepAudioPlaying = keepPlaying;
		boolean success = false;

		if (isPlatformSound)
			success = setSourceFromFolder(source, audioPlayer, "platform_sounds");
		else
			success = setPlayerSource(Uri.parse(source), audioPlayer);
		if (success)
		{
			int rc = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			if (rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				// startPosition is in seconds: 5 seeks to 5000 ms. When focus is refused the
				// source stays prepared but does not start, and the method still returns true.
				audioPlayer.seekTo(startPosition * 1000);
				audioPlayer.start();
			}
			return true;
		}
		else
			return false;
	}

	@Keep
	@SuppressWarnings("deprecation")
	@SuppressLint("MissingPermission")
	public boolean playSoundAlert(String sound, long[] vibrationPattern, boolean isPlatformSound)
	{
		if (alertPlayer.isPlaying())
			alertPlayer.stop();
		boolean doPlay = false;

		// "defaultSoundAlert" plays the system notification sound, and "emptySoundAlert" only
		// vibrates. Any other name is an mp3 asset in platform_sounds or sounds. Only an asset
		// that fails to load returns false, and then no vibration happens.
		if (sound.equals("defaultSoundAlert"))
		{
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (notification != null && setPlayerSource(notification, alertPlayer))
				doPlay = true;
		}
		else if (!sound.equals("emptySoundAlert"))
		{
			if (isPlatformSound)
			{
				if (setSourceFromFolder(sound, alertPlayer, "platform_sounds"))
					doPlay = true;
				else
					return false;
			}
			else if (setAssetSource(sound, alertPlayer))
				doPlay = true;
			else
				return false;
		}

		if (doPlay)
		{
			// The alert asks for transient focus that allows other audio to duck, so main playback
			// drops to 20% rather than stopping.
			int rc = audioManager.requestAudioFocus(alertFocusListener, AudioManager.STREAM_NOTIFICATION,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			if (rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				alertPlayer.start();
			}
		}

		if (hasVibrator)
		{
			// On API 21 and later the vibration is tagged with notification usage through
			// AudioAttributes built by reflection. If any reflective step fails, nothing vibrates.
			if (Utils.getAndroidVersionCode() >= Build.VERSION_CODES.LOLLIPOP)
			{
				try
				{
					Class<?> audioAttributesClass = Class.forName("android.media.AudioAttributes");
					Class<?> audioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");

					Object builder = audioAttributesBuilderClass.newInstance();
					Method setUsageMethod = audioAttributesBuilderClass.getMethod("setUsage", int.class);
					Field usageNotification = audioAttributesClass.getField("USAGE_NOTIFICATION");
					setUsageMethod.invoke(builder, usageNotification.getInt(null));
					Method build = audioAttributesBuilderClass.getMethod("build");
					Object attributes = build.invoke(builder);
					Method vibrate = Vibrator.class.getMethod("vibrate", Class.forName("[J"),
							int.class, audioAttributesClass);
					// A repeat index of -1 plays the pattern once.
					Object[] arguments = new Object[] { vibrationPattern, -1, attributes };
					vibrate.invoke(vibrator, arguments);
				}
				catch (Throwable ignored)
				{
				}
			}
			else
			{
				vibrator.vibrate(vibrationPattern, -1);
			}
		}
		return true;
	}

	@Keep
	@SuppressWarnings("deprecation")
	public int startAudioRecording(String fileName, int audioSource, boolean stereo, int sampleRate, int encodingBitRate,
			boolean pausable)
	{
		// audioSource 0 records AAC in MPEG-4 to fileName through MediaRecorder. audioSource 1
		// records 16-bit PCM through WavRecorder into the native stream and ignores fileName.
		// Result 0 means started or already recording, 6 means an IllegalStateException and 5
		// means any other failure. A recorder that already exists is left running and is not
		// reconfigured.
		Utils.logQuietly(this + ".startAudioRecording(" + fileName + ", " + audioSource + ", " +
				stereo + ", " + sampleRate + ", " + encodingBitRate + ")");

		int result = 0;
		boolean success = false;
		recordingPausable = pausable;

		if (audioSource == 0)
		{
			if (mediaRecorder == null)
			{
				// Preset to 5 so any exception other than IllegalStateException leaves 5.
				result = 5;
				try
				{
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					mediaRecorder.setAudioSamplingRate(sampleRate);
					mediaRecorder.setAudioEncodingBitRate(encodingBitRate);
					mediaRecorder.setAudioChannels(stereo ? 2 : 1);
					mediaRecorder.setOutputFile(fileName);
					mediaRecorder.prepare();
					mediaRecorder.start();
					result = 0;
					success = true;
				}
				catch (IllegalStateException ignored)
				{
					result = 6;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
				success = true;
		}
		else if (audioSource == 1)
		{
			if (wavRecorder == null)
			{
				result = 5;
				int channelConfig = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
				int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				// getMinBufferSize returns negative error codes for an unsupported rate or format,
				// so those values stop the WAV path with result 5.
				if (minBufferSize != AudioRecord.ERROR &&
						minBufferSize != AudioRecord.ERROR_BAD_VALUE)
				{
					OutputStream fileStream = NativeOpenAudioRecordStream(nativeContext);
					if (fileStream != null)
					{
						try
						{
							wavRecorder = new WavRecorder(this, fileStream, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
							result = 0;
							success = true;
						}
						catch (IllegalStateException ignored)
						{
							result = 6;
						}
						catch (Exception ignored)
						{
						}
					}
				}
			}
			else
				success = true;
		}

		// Tears down a half-built recorder. pausable is passed as notify, so native code hears of
		// the stop only for pausable recordings.
		if (!success)
			stopAudioRecording(pausable);
		return result;
	}

	public void onRecordingStopped()
	{
		NativeOnStopAudioRecording(nativeContext);
	}

	public final void cancelRecordingNotification(Context context)
	{
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// This id is also used by showPausedNotification, so this call removes that notification.
		notificationManager.cancel(1879048192);
	}

	public final void showPausedNotification(Context context)
	{
		// The message comes from the native string table, and the notification reuses the id that
		// cancelRecordingNotification removes.
		String resumeMessage = Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED");
		String appLabel = Utils.getAppLabel(context);
		PushNotificationService.buildAndPostNotification(context, resumeMessage, appLabel, null, 0, null,
				null, 1879048192,
				PushNotificationService.NotificationKind.Default, null);
	}

	@Keep
	public void stopAudioRecording(boolean notify)
	{
		// The WAV recorder is stopped without notifying. The notify flag applies only to the
		// MediaRecorder path, where the callback is posted to the UI thread.
		Utils.logQuietly(this + ".stopAudioRecording()");
		if (wavRecorder != null)
		{
			wavRecorder.stop();
			wavRecorder = null;
		}
		if (mediaRecorder != null)
		{
			try
			{
				// stop throws when no data was recorded. That exception is swallowed so release
				// still runs.
				mediaRecorder.stop();
			}
			catch (RuntimeException ignored)
			{
			}
			mediaRecorder.release();
			mediaRecorder = null;

			if (notify)
				App.sActivity.runOnUiThread(MultimediaToolsImpl.this::onRecordingStopped);
		}
	}

	/**
	 * Returns true only when recording was actually paused. Before API 24 a MediaRecorder cannot
	 * pause, so it is stopped and released instead and the paused notification is still shown.
	 * Because the recorder is gone, resumeRecording has nothing to resume.
	 */
	public boolean pauseRecording(Context context)
	{
		if (wavRecorder != null)
		{
			wavRecorder.pause();
			showPausedNotification(context);
			return true;
		}
		else if (mediaRecorder != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				try
				{
					// MediaRecorder.pause exists only from API 24 and is called by reflection. If
					// it fails, no notification is shown and false is returned.
					Method pause = mediaRecorder.getClass().getDeclaredMethod("pause");
					pause.invoke(mediaRecorder);
					showPausedNotification(context);
					return true;
				}
				catch (Exception ignored)
				{
				}
			}
			else
			{
				stopAudioRecording(recordingPausable);
				showPausedNotification(context);
			}
		}

		return false;
	}

	public void resumeRecording(Context context)
	{
		// The notification is always cancelled, even when no recorder is left to resume.
		cancelRecordingNotification(context);

		if (wavRecorder != null)
			wavRecorder.resume();
		if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			try
			{
				Method resume = mediaRecorder.getClass().getDeclaredMethod("resume");
				resume.invoke(mediaRecorder);
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public final void speakNextSentence()
	{
		// Requires utteranceIndex < sentences.size(), which the chain guarantees by stopping at
		// lastUtteranceIndex. Each piece is queued with QUEUE_ADD and uses its index as its
		// utterance id.
		String sentence = sentences.get(utteranceIndex);
		if (speakMethod != null)
		{
			Object[] arguments = new Object[] { sentence, TextToSpeech.QUEUE_ADD, null, String.valueOf(utteranceIndex) };
			try
			{
				speakMethod.invoke(tts, arguments);
			}
			catch (Throwable ignored)
			{
			}
		}
		else
		{
			HashMap<String, String> speakParams = new HashMap<>();
			speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex));
			tts.speak(sentence, TextToSpeech.QUEUE_ADD, speakParams);
		}
		// Advancing after queueing keeps utteranceIndex - 1 equal to the id of the piece most
		// recently handed to the engine, which stopTextPlayback depends on.
		++utteranceIndex;
	}

	@Keep
	public void stopTextPlayback()
	{
		if (tts != null && tts.isSpeaking())
		{
			// Marks the piece already queued as the last one. Its onStop (onDone before API 23)
			// then ends the chain and reports completion instead of speaking the next piece.
			lastUtteranceIndex = utteranceIndex - 1;
			tts.stop();
		}
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onResume()
	{
		// Resumes a pausable recording when the activity comes back to the foreground.
		if (recordingPausable)
			resumeRecording(App.sActivity);
	}

	@Override
	public void onPause()
	{
		if (recordingPausable)
			pauseRecording(App.sActivity);
	}

	@Override
	public void onStop()
	{
		// Playback started with keepPlaying set to true keeps running while the activity is
		// stopped.
		if (!keepTextPlaying)
			stopTextPlayback();
		if (!keepAudioPlaying)
			stopAudioPlayback();
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onConfigurationChanged()
	{
	}

	/**
	 * Passed as the enclosing instance when the utterance listener is built by reflection.
	 */
	public final MultimediaToolsImpl getSelf()
	{
		return this;
	}

	/**
	 * Returns "" for a missing, unreadable or empty directory. Otherwise it returns the entry with
	 * the greatest lastModified, with subdirectories included. On a tie the entry listed first is
	 * kept.
	 */
	public final String getLatestFilePath(File directory)
	{
		if (!directory.exists())
			return "";
		File[] files = directory.listFiles();
		if (files == null || files.length == 0)
			return "";
		File latestFile = files[0];
		for (int i = 1; i < files.length; ++i)
		{
			if (latestFile.lastModified() < files[i].lastModified())
				latestFile = files[i];
		}
		return latestFile.getAbsolutePath();
	}

	@Keep
	public String getLastScreenshotLocation()
	{
		// Looks in DCIM/Screenshots first and falls back to Pictures/Screenshots. The result is ""
		// when both are empty.
		String screenshotFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).
				getAbsolutePath() + File.separator + "Screenshots";
		String latestLocation = getLatestFilePath(new File(screenshotFolder));
		if (!latestLocation.isEmpty())
			return latestLocation;
		screenshotFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).
				getAbsolutePath() + File.separator + "Screenshots";
		return getLatestFilePath(new File(screenshotFolder));
	}

	@Keep
	public long downloadFileWithUrl(String url, String localFilePath)
	{
		synchronized (downloadIds)
		{
			long taskId = 0;
			// The completion receiver is registered with the first pending download and shares
			// this lock with it.
			if (downloadIds.isEmpty())
				App.sActivity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			try
			{
				// The download may use Wi-Fi or mobile data but not roaming. It shows a
				// notification when it completes and is written to localFilePath.
				DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url)).
						setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE).
						setAllowedOverRoaming(false).
						setVisibleInDownloadsUi(true).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).
						setDestinationUri(Uri.fromFile(new File(localFilePath)));
				taskId = downloadManager.enqueue(downloadRequest);
				downloadIds.add(taskId);
				Utils.logQuietly("Download task started: " + taskId);
				Utils.logQuietly("Download queue size: " + downloadIds.size());
			}
			catch(Exception e)
			{
				Utils.logQuietly("Error: " + e.getMessage());
				// A failed enqueue returns id 0, and the receiver is unregistered if no other
				// download is pending.
				if (downloadIds.isEmpty())
					App.sActivity.unregisterReceiver(downloadReceiver);
			}
			return taskId;
		}
	}

	/**
	 * Handles download-complete broadcasts and unregisters itself once no tracked download
	 * remains.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			synchronized (downloadIds)
			{
				// If the extra is missing the id is 0. An id not in the list leaves the list
				// unchanged but is still reported to native code.
				long completedTaskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// The long id is boxed, so this calls remove(Object) and removes the id by value,
				// not by position.
				downloadIds.remove(completedTaskId);
				if (downloadIds.isEmpty())
					App.sActivity.unregisterReceiver(downloadReceiver);
				Utils.logQuietly("Download task completed: " + completedTaskId);
				Utils.logQuietly("Download queue size: " + downloadIds.size());
				NativeDownloadTaskComplete(nativeContext, completedTaskId);
			}
		}
	};
}
