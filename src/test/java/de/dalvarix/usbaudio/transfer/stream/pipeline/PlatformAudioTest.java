/*
 * Runs AudioRecorder, TrackPlayer and ResamplingPlayer on Robolectric's AudioRecord and AudioTrack
 * shadows. A source provider feeds the recorder a counting byte pattern and notes the encoding it
 * was opened with, while an audio-data listener copies every track write into speaker and keeps
 * its encoding. Each test starts a player or recorder thread, feeds or reads data and waits by
 * polling speaker. It then calls requestStop and join before comparing bytes, encodings or
 * resampled tone frequencies. reset removes the provider and listener after every test.
 */
package de.dalvarix.usbaudio.transfer.stream.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import de.dalvarix.usbaudio.library.SampleRateConverterInterface;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class PlatformAudioTest
{
	/**
	 * The track thread writes to speaker through listener while the test reads it, so both sides
	 * lock on speaker.
	 */
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	private int recordEncoding;
	/**
	 * Counts the bytes the source has handed out across reads, so the pattern continues from one
	 * read to the next.
	 */
	private int nextRecorded;
	private int trackEncoding;

	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener()
	{
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format)
		{
			synchronized (speaker)
			{
				trackEncoding = format.getEncoding();
				speaker.write(data, 0, data.length);
			}
		}
	};

	@After
	public void reset()
	{
		// The shadows keep the source and listener beyond the test instance, so they are removed
		// here to keep tests apart.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void recordsFromThePhonesInputInOrder() throws Exception
	{
		final AudioRecorder recorder = recorder((short) 16);
		recorder.start();
		// across several chunks of the minimum buffer size
		final byte[] read = new byte[20000];
		// A first read of 7 bytes, then the rest, checks that reads need not line up with the
		// recorder's chunks.
		recorder.readInto(read, 0, 7);
		recorder.readInto(read, 7, read.length - 7);
		recorder.requestStop();
		recorder.join();

		// Byte i must equal i % 251, which shows that no byte was skipped or repeated.
		for (int i = 0; i < read.length; i++)
			assertEquals(i % 251, read[i] & 0xff);
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, recordEncoding);
	}

	@Test
	public void playsThroughThePhonesOutputInOrder() throws Exception
	{
		final byte[] expected = play((short) 16);
		synchronized (speaker)
		{
			assertArrayEquals(expected, speaker.toByteArray());
			assertEquals(AudioFormat.ENCODING_PCM_16BIT, trackEncoding);
		}
	}

	@Test
	public void playsEightBitSamplesWithEightBitEncoding() throws Exception
	{
		// Robolectric's AudioRecord has no minimum buffer size for 8 bits, so only the track runs it
		play((short) 8);
		synchronized (speaker)
		{
			assertEquals(AudioFormat.ENCODING_PCM_8BIT, trackEncoding);
		}
	}

	@Test
	public void resamplesInputAbove48000HzForTheOutput() throws Exception
	{
		// the native converter keeps one state per process, which the converter tests replace, so
		// it is set up here as RateConverter sets it up
		new SampleRateConverterInterface().init(5, 5, 4096);
		ShadowAudioTrack.addAudioDataListener(listener);
		// a mono player at 4000 Hz first leaves the converter's first channel in another state
		// than the second, so the two return chunks of different lengths
		final ResamplingPlayer mono = new ResamplingPlayer(4000, 1, (short) 16, (short) 16);
		mono.start();
		// tone(250, 4000, 1, 400) is 400 frames, or 800 bytes: 0.1 s at 4000 Hz.
		mono.enqueue(tone(250, 4000, 1, 400), 0, 800);
		// Waits up to 2.5 s for any output. speaker is then cleared so that only the stereo
		// player's output is measured.
		for (int wait = 0; wait < 50 && speaker.size() == 0; wait++)
			Thread.sleep(50);
		mono.requestStop();
		mono.join();
		synchronized (speaker)
		{
			speaker.reset();
		}
		final ResamplingPlayer player = new ResamplingPlayer(96000, 2, (short) 16, (short) 16);
		// 0.2 seconds of a 1 kHz tone in both channels
		final byte[] tone = tone(1000, 96000, 2, 19200);
		player.start();
		// The 19200 stereo frames are 76800 bytes, enqueued as 20 chunks of 3840 bytes, 10 ms each
		// at 96 kHz.
		for (int offset = 0; offset < tone.length; offset += 3840)
			player.enqueue(tone, offset, 3840);
		// The full output would be 9600 frames × 4 bytes = 38400. The loop waits until 36000
		// bytes, slightly less, have arrived or 2.5 s have passed.
		for (int wait = 0; wait < 50 && speaker.size() < 36000; wait++)
			Thread.sleep(50);
		player.requestStop();
		player.join();

		synchronized (speaker)
		{
			final byte[] played = speaker.toByteArray();
			final int frames = played.length / 4;
			// half as many frames at 48 kHz, each channel still a 1 kHz tone
			assertEquals(9600, frames, 200);
			for (int channel = 0; channel < 2; channel++)
			{
				int crossings = 0;
				for (int i = 1; i < frames; i++)
					if ((short) ((played[4 * i - 4 + 2 * channel] & 0xff) | (played[4 * i - 3 + 2 * channel] << 8)) < 0
							&& (short) ((played[4 * i + 2 * channel] & 0xff) | (played[4 * i + 1 + 2 * channel] << 8)) >= 0)
						crossings++;
				assertEquals(1000.0, crossings * 48000.0 / frames, 20.0);
			}
		}
	}

	/**
	 * @return a tone of 16-bit samples, the same in each channel
	 */
	private static byte[] tone(int frequency, int sampleRate, int channels, int frames)
	{
		final byte[] tone = new byte[frames * channels * 2];
		for (int i = 0; i < tone.length; i += 2)
		{
			// i / (2 * channels) is the frame index, so every channel of a frame gets the same
			// sample.
			final int sample = (int) Math.round(16384 * Math.sin(2 * Math.PI * frequency * (i / (2 * channels)) / sampleRate));
			tone[i] = (byte) sample;
			tone[i + 1] = (byte) (sample >> 8);
		}
		return tone;
	}

	/**
	 * @return a recorder whose microphone gives the bytes 0, 1, ... 250, 0, 1, ...
	 */
	private AudioRecorder recorder(short bitSize)
	{
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider()
		{
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record)
			{
				recordEncoding = record.getAudioFormat();
				return new ShadowAudioRecord.AudioRecordSource()
				{
					public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
					{
						// The source always fills the whole request and returns its size.
						for (int i = 0; i < size; i++)
							data[offset + i] = (byte) (nextRecorded++ % 251);
						return size;
					}
				};
			}
		});
		return new AudioRecorder(8000, 1, bitSize, bitSize, false);
	}

	/**
	 * Enqueues three chunks and waits until the track has them.
	 * @return the bytes enqueued
	 */
	private byte[] play(short bitSize) throws InterruptedException
	{
		ShadowAudioTrack.addAudioDataListener(listener);
		final TrackPlayer player = new TrackPlayer(8000, 2, bitSize, bitSize);
		// 3000 bytes of i * 13, enqueued as 1000, 1500 and 500 so that the chunk sizes differ.
		final byte[] expected = new byte[3000];
		for (int i = 0; i < expected.length; i++)
			expected[i] = (byte) (i * 13);
		player.start();
		player.enqueue(expected, 0, 1000);
		player.enqueue(expected, 1000, 1500);
		player.enqueue(expected, 2500, 500);
		// Waits up to 2.5 s for all 3000 bytes before stopping.
		for (int wait = 0; wait < 50 && speaker.size() < expected.length; wait++)
			Thread.sleep(50);
		player.requestStop();
		player.join();
		return expected;
	}
}
