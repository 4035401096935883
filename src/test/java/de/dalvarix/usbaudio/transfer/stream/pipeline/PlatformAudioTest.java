package de.dalvarix.usbaudio.transfer.stream.pipeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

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
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	private int recordEncoding;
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
		recorder.readInto(read, 0, 7);
		recorder.readInto(read, 7, read.length - 7);
		recorder.requestStop();
		recorder.join();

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
		final byte[] expected = new byte[3000];
		for (int i = 0; i < expected.length; i++)
			expected[i] = (byte) (i * 13);
		player.start();
		player.enqueue(expected, 0, 1000);
		player.enqueue(expected, 1000, 1500);
		player.enqueue(expected, 2500, 500);
		for (int wait = 0; wait < 50 && speaker.size() < expected.length; wait++)
			Thread.sleep(50);
		player.requestStop();
		player.join();
		return expected;
	}
}
