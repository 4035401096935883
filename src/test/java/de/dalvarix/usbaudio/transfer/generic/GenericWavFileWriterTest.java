/*
 * Runs GenericWavFileWriter against a temporary recordings directory with Robolectric's StatFs
 * stats and reads back what it produces: WAV files through javax.sound, and level, progress and
 * status texts through three HandlerMessages. Each test builds a writer with the helper, which
 * sets 48 kHz mono 16-bit properties, then calls startConsuming, feeds bytes or floats with
 * consume, and ends with stopConsuming. Writing and metering happen on other threads, so the tests
 * wait by polling. The checks cover the exact stored samples, rolling over to a new file, refusing
 * a full disk, clip and mute detection, 24-bit metering, and the level meter thread ending after a
 * failure.
 */
package de.dalvarix.usbaudio.transfer.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalvarix.usbaudio.HandlerMessages;
import de.dalvarix.usbaudio.transfer.AudioProperties;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class GenericWavFileWriterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File directory;

	/**
	 * Each one collects the texts posted to it: levels gets meter readings, progress gets the file
	 * name with its size, and status gets errors and end notices.
	 */
	private final HandlerMessages levels = new HandlerMessages();
	private final HandlerMessages progress = new HandlerMessages();
	private final HandlerMessages status = new HandlerMessages();

	@Before
	public void registerStorage()
	{
		directory = new File(folder.getRoot(), "recordings");
		// Total, free and available are all 2^18 blocks, so the free-space check at start passes
		// in every test that doesn't register smaller stats.
		ShadowStatFs.registerStats(directory, 1 << 18, 1 << 18, 1 << 18);
	}

	@Test
	public void recordsAKnownSignal() throws Exception
	{
		final GenericWavFileWriter writer = writer(1000000, false);
		// 51200 samples make 102400 bytes. The first half goes in as bytes and the second half as
		// floats holding the same 16-bit values, so the file must match signal byte for byte
		// whichever path a sample took.
		final byte[] signal = tone(51200, 16384);
		final float[] secondHalf = new float[signal.length / 4];
		for (int i = 0; i < secondHalf.length; i++)
			secondHalf[i] = (short) ((signal[signal.length / 2 + 2 * i] & 0xff) | (signal[signal.length / 2 + 2 * i + 1] << 8));

		writer.startConsuming();
		writer.consume(signal, 0, signal.length / 2);
		writer.consume(secondHalf, 0, secondHalf.length);
		awaitLevels(2);
		// Polls for up to 5 s until the file holds the 44-byte header plus every sample byte.
		for (int wait = 0; wait < 50 && recordings()[0].length() < 44 + signal.length; wait++)
			Thread.sleep(100);
		writer.stopConsuming();

		final File[] files = recordings();
		assertEquals(1, files.length);
		final AudioInputStream in = AudioSystem.getAudioInputStream(files[0]);
		assertEquals(new AudioFormat(48000, 16, 1, true, false).toString(), in.getFormat().toString());
		assertArrayEquals(signal, in.readAllBytes());
		in.close();
		// Exactly one progress text is expected: the path with 0.1 MByte, for a file of about
		// 102444 bytes.
		assertEquals(Arrays.asList(files[0].getPath() + " 0.1MByte"), progress.texts());
		// a tone at half full scale
		assertEquals(Arrays.asList("-09.03dB OK", "-09.03dB OK"), levels.texts());
		assertTrue(status.texts().isEmpty());
	}

	@Test
	public void rollsOverOrEndsPastMaxLength() throws Exception
	{
		// continuing: a second file once the first is past maxLength
		GenericWavFileWriter writer = writer(20000, true);
		writer.startConsuming();
		// tone(20480, 8192) is 40960 bytes, twice the 20000-byte limit, fed in one call.
		writer.consume(tone(20480, 8192), 0, 40960);
		// Polls until a second file exists and holds its header plus 20480 bytes.
		for (int wait = 0; wait < 50 && (recordings().length < 2 || recordings()[1].length() < 44 + 20480); wait++)
			Thread.sleep(100);
		writer.stopConsuming();
		final File[] files = recordings();
		assertTrue(files.length >= 2);
		// Each file holds 20480 data bytes, half of the input.
		assertEquals(44 + 20480, files[0].length());
		assertEquals(44 + 20480, files[1].length());
		assertTrue(status.texts().isEmpty());

		// not continuing: the recording ends
		for (int i = 0; i < files.length; i++)
			files[i].delete();
		writer = writer(20000, false);
		writer.startConsuming();
		writer.consume(tone(20480, 8192), 0, 40960);
		// Stopping straight after consume must still leave a single file and the finished notice.
		writer.stopConsuming();
		assertEquals(1, recordings().length);
		assertEquals(Arrays.asList("Recording finished!"), status.texts());
	}

	@Test
	public void refusesToStartWithoutFreeSpace() throws Exception
	{
		// With only one block available, there is too little space to start.
		ShadowStatFs.registerStats(directory, 100, 1, 1);
		try
		{
			writer(1000000, false).startConsuming();
			fail("started without free space");
		} catch (IOException e)
		{
			// startConsuming throws itself, so the test needn't wait on any thread.
			assertEquals("External storage full?", e.getMessage());
		}
	}

	@Test
	public void metersMutedAndClippedChannels() throws Exception
	{
		final GenericWavFileWriter writer = writer(1000000, false);
		// 24000 samples alternate between 0x7fff and -0x8000 (bytes ff 7f and 00 80,
		// little-endian), so every sample sits at full scale.
		final byte[] clipped = new byte[48000];
		for (int i = 0; i < clipped.length; i += 2)
		{
			clipped[i] = (byte) (i % 4 == 0 ? 0xff : 0x00);
			clipped[i + 1] = (byte) (i % 4 == 0 ? 0x7f : 0x80);
		}

		writer.startConsuming();
		// A first buffer of all zeros gives the muted reading.
		writer.consume(new byte[48000], 0, 48000);
		writer.consume(clipped, 0, clipped.length);
		writer.consume(new byte[1024], 0, 1024);
		awaitLevels(2);
		writer.stopConsuming();

		assertEquals("muted  , OK", levels.texts().get(0));
		assertTrue(((String) levels.texts().get(1)).endsWith("dB CLIP"));
	}

	@Test
	public void meters24BitSamples() throws Exception
	{
		final GenericWavFileWriter writer = writer(1000000, false);
		writer.setAudioProperties(new AudioProperties(48000, 1, 24));
		final byte[] tone = tone(48000, 16384);
		// Each 16-bit sample goes into the two high bytes of a 3-byte little-endian frame with a
		// zero low byte. The 24-bit value is then the 16-bit one times 256, so the level must come
		// out at the same -9.03 dB.
		final byte[] samples = new byte[tone.length / 2 * 3];
		for (int i = 0; i < tone.length / 2; i++)
		{
			samples[3 * i + 1] = tone[2 * i];
			samples[3 * i + 2] = tone[2 * i + 1];
		}

		writer.startConsuming();
		writer.consume(samples, 0, samples.length);
		awaitLevels(1);
		writer.stopConsuming();

		assertEquals(Arrays.asList("-09.03dB OK"), levels.texts());
	}

	@Test
	public void endsTheMeterWhenAFileCannotBeOpened() throws Exception
	{
		// Using a plain file as the directory makes opening the recording fail. The stats
		// registered for it keep the free-space check from failing first.
		final File notADirectory = folder.newFile("taken");
		ShadowStatFs.registerStats(notADirectory, 1 << 18, 1 << 18, 1 << 18);
		final GenericWavFileWriter writer = new GenericWavFileWriter(notADirectory.getPath(), 1000000, false, 20, levels, progress, status);
		writer.setAudioProperties(new AudioProperties(48000, 1, 16));

		writer.startConsuming();
		for (int wait = 0; wait < 50 && status.texts().isEmpty(); wait++)
			Thread.sleep(100);
		writer.stopConsuming();

		assertTrue(((String) status.texts().get(0)).startsWith("Consumer data chain broken due to "));
		// Polls for up to 1 s until no live thread, as listed by getAllStackTraces, has a class
		// name ending in LevelMeterThread.
		boolean metering = true;
		for (int wait = 0; wait < 20 && metering; wait++)
		{
			Thread.sleep(50);
			metering = false;
			for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();)
				metering |= it.next().getClass().getName().endsWith("generic.impl.LevelMeterThread");
		}
		assertFalse(metering);
	}

	private GenericWavFileWriter writer(long maxLength, boolean continuing)
	{
		final GenericWavFileWriter writer = new GenericWavFileWriter(directory.getPath(), maxLength, continuing, 20, levels, progress, status);
		writer.setAudioProperties(new AudioProperties(48000, 1, 16));
		return writer;
	}

	private void awaitLevels(int count) throws InterruptedException
	{
		// Polls for up to 5 s and returns either way, leaving the count to the test's asserts.
		for (int wait = 0; wait < 50 && levels.texts().size() < count; wait++)
			Thread.sleep(100);
	}

	private File[] recordings()
	{
		final File[] files = directory.listFiles();
		// listFiles gives no fixed order, so the files are sorted by path to keep indexes stable.
		Arrays.sort(files);
		return files;
	}

	/**
	 * @return 16 bit samples of a 1 kHz tone at 48 kHz
	 */
	private static byte[] tone(int samples, int amplitude)
	{
		// Each sample is stored little-endian, low byte first, so amplitudes up to 32767 fit a
		// short.
		final byte[] data = new byte[2 * samples];
		for (int i = 0; i < samples; i++)
		{
			final int value = (int) Math.round(amplitude * Math.sin(2 * Math.PI * 1000 * i / 48000));
			data[2 * i] = (byte) value;
			data[2 * i + 1] = (byte) (value >> 8);
		}
		return data;
	}
}
