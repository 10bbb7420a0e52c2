package app.graphics;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.NativeFileOutputStream;
import com.e1c.mobile.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WavRecorder implements Runnable {

	public final MultimediaToolsImpl tools;
	public final OutputStream output;
	public final AudioRecord recorder;
	public final Object lock = new Object();

	public final int sampleRate;
	public final int channelMask;
	public final int encoding;
	public final int bufferFrames;

	public volatile boolean recording;
	public volatile boolean paused;

	public WavRecorder(MultimediaToolsImpl tools, OutputStream output,
			int sampleRate, int channelMask, int encoding, int bufferFrames) {

		this.tools = tools;
		this.output = output;
		this.sampleRate = sampleRate;
		this.channelMask = channelMask;
		this.encoding = encoding;
		this.bufferFrames = bufferFrames;

		// The buffer size in bytes is four per frame.
		this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate,
				this.channelMask, this.encoding, 4 * this.bufferFrames);

		// The recorder thread notifies lock once it knows whether recording started; it is
		// started with lock held, so the notify cannot come before the wait. The constructor
		// throws if recording did not start.
		synchronized (lock) {
			new Thread(this).start();
			try {
				lock.wait();
			} catch (InterruptedException e) {
			}
		}

		if (!recording) {
			throw new IllegalStateException("microphone is busy.");
		}
	}

	/**
	 * Fills in the RIFF size at offset 4 and the data size at offset 40. Only
	 * NativeFileOutputStream can seek, so any other stream keeps the zero sizes.
	 */
	public static void updateWavHeader(OutputStream stream) {
		if (!(stream instanceof NativeFileOutputStream)) {
			return;
		}
		NativeFileOutputStream fileStream = (NativeFileOutputStream) stream;
		long fileSize = fileStream.getFileSize();
		Utils.logQuietly("updateWavHeader() file size = " + fileSize);

		// The int casts wrap above 2^31, but the low four little-endian bytes are still the
		// unsigned 32-bit size. For example, a 1,000,044 byte file gives 1,000,036 and 1,000,000.
		byte[] sizes = ByteBuffer
				.allocate(8)
				.order(ByteOrder.LITTLE_ENDIAN)
				.putInt((int) (fileSize-8L))   //заголовок файла минус 8 байт 'RIFF' и размер файла
				.putInt((int) (fileSize-44L))  //размер данных минус заголовок длиной 44 байта
				.array();

		fileStream.jump(4L);
		fileStream.write(sizes, 0, 4);
		fileStream.jump(40L);
		fileStream.write(sizes, 4, 4);
		fileStream.flush();

	}

	/**
	 * Channel masks and encodings other than those listed throw IllegalArgumentException.
	 */
	public static void writeWavHeaderFor(OutputStream outputStream, int sampleRate, int channelMask, int encoding) throws IOException {
		short nChannels;
		switch (channelMask) {
		case AudioFormat.CHANNEL_IN_STEREO:
			nChannels = 2;
			break;
		case AudioFormat.CHANNEL_IN_MONO:
			nChannels = 1;
			break;
		default:
			throw new IllegalArgumentException("Unacceptable channel mask");
		}

		short bitDepth;
		switch (encoding) {
		case AudioFormat.ENCODING_PCM_8BIT:
			bitDepth = 8;
			break;
		case AudioFormat.ENCODING_PCM_16BIT:
			bitDepth = 16;
			break;
		case AudioFormat.ENCODING_PCM_FLOAT:
			bitDepth = 32;
			break;
		default:
			throw new IllegalArgumentException("Unacceptable encoding");
		}

		writeWavHeader(outputStream, nChannels, sampleRate, bitDepth);
	}

	public static void writeWavHeader(OutputStream stream, short nChannels, int sampleRate, short bitDepth) throws IOException {
		// These are the 14 fmt bytes: channels (2), rate (4), byte rate (4), block align (2) and
		// bits (2). For example, 44100 Hz stereo 16-bit gives a byte rate of 176400 and a block
		// align of 4.
		byte[] fmtFields = ByteBuffer.allocate(14)
			.order(ByteOrder.LITTLE_ENDIAN)
			.putShort(nChannels)
			.putInt(sampleRate)
			.putInt(sampleRate * nChannels * (bitDepth / 8))
			.putShort((short) (nChannels * (bitDepth / 8)))
			.putShort(bitDepth)
			.array();

		// The header is exactly 44 bytes. Both size fields stay zero until updateWavHeader
		// patches them at offsets 4 and 40.
		stream.write(new byte[] {
				0x52, 0x49, 0x46, 0x46, // "RIFF"
				0x00, 0x00, 0x00, 0x00, // Размер всего файла минус 8 байт ('RIFF' и размер файла)
				0x57, 0x41, 0x56, 0x45, // 'WAVE'
				0x66, 0x6d, 0x74, 0x20, // "fmt " (с пробелом в конце)
				0x10, 0x00, 0x00, 0x00, // Размер чанка (16 для PCM)
				(byte) (bitDepth == 32 ? 3 : 1), 0x00, // Аудио-формат: 1 — целые PCM, 3 — 32-битные float (ENCODING_PCM_FLOAT)
				fmtFields[0], fmtFields[1], // Кол-во каналов
				fmtFields[2], fmtFields[3], fmtFields[4], fmtFields[5], // Частота дискретизации
				fmtFields[6], fmtFields[7], fmtFields[8], fmtFields[9], // Байтов в секунду
				fmtFields[10], fmtFields[11], // Байтов на образец * моно/стерео
				fmtFields[12], fmtFields[13], // Бит на канал
				0x64, 0x61, 0x74, 0x61, // 'data'
				0x00, 0x00, 0x00, 0x00 // Размер PCM-данных минус размер [44-байтного] заголовка
		});
	}

	public void pause() {
		this.paused = true;
	}

	public void resume() {
		this.paused = false;
	}

	public void stop() {
		// The loop stops at its next check. Stopping the recorder, releasing it and patching the
		// header all happen on the recorder thread.
		this.recording = false;
	}

	@Override
	public void run() {
		try {
			recorder.startRecording();
			// Set before notifyAll so the waiting constructor sees the result.
			recording = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;

			synchronized (lock) {
				lock.notifyAll();
			}
			if (!recording) {
				recorder.release();
				return;
			}

			long totalSize = 0;
			int bufferSize = bufferFrames;

			byte[] buffer = new byte[bufferSize];

			writeWavHeaderFor(output, this.sampleRate, this.channelMask, this.encoding);

			while (recording) {
				if (paused) {
					Thread.sleep(100);
				} else {
					int read = recorder.read(buffer, 0, bufferSize);
					if (read == -1) {
						break;
					}
					// WAV size fields are 32-bit and the RIFF size is the data size plus 36, so the
					// data is cut at 0xFFFFFFFF - 36 bytes in total and recording ends.
					if (totalSize + read > 0xffffffffL - 36) {
						int readUpTo32bitLimit = (int) (0xffffffffL - 36 - totalSize);
						output.write(buffer, 0, readUpTo32bitLimit);
						totalSize += readUpTo32bitLimit;
						break;
					}
					output.write(buffer, 0, read);
					totalSize += read;
				}
			}

			Utils.logQuietly("Audio recorded: size = " + totalSize);

			try {
				if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.release();
			}
			output.flush();
			updateWavHeader(output);

		} catch (Exception e) {
			// An error ends the recording: the microphone is let go, and a constructor still
			// waiting for the start is woken (recording is then false, so it throws).
			recorder.release();
			synchronized (lock) {
				lock.notifyAll();
			}
		}
		// This callback is reached either way.
		tools.onRecordingStopped();
	}
}
