/*
 * Writes the same 200 blocks through the writer in both of its modes, then reads each file back
 * with the Java sound API to check its format, frame count and data bytes.
 */
package de.dalvarix.usbaudio.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavWriterTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesAWavFileDirectlyAndThreaded() throws Exception
	{
		// Mode 1 passes true as the last constructor argument, the threaded case in the test's
		// name.
		for (int mode = 0; mode < 2; mode++)
		{
			final File file = folder.newFile("mode" + mode + ".wav");
			final WavWriter writer = new WavWriter(file.getPath(), 2, 44100, 16, mode == 1);
			final ByteArrayOutputStream written = new ByteArrayOutputStream();
			writer.open();
			for (int block = 0; block < 200; block++)
			{
				final byte[] data = new byte[4096];
				for (int i = 0; i < data.length; i++)
					data[i] = (byte) (block * 31 + i * 7);
				writer.write(data);
				written.write(data);
			}
			writer.close();

			final AudioInputStream in = AudioSystem.getAudioInputStream(file);
			final AudioFormat format = in.getFormat();
			assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
			assertEquals(2, format.getChannels());
			assertEquals(44100f, format.getSampleRate(), 0f);
			assertEquals(16, format.getSampleSizeInBits());
			// There are 200 × 4096 = 819200 bytes, and a frame is 2 channels × 2 bytes, which
			// gives 204800 frames.
			assertEquals(200 * 4096 / 4, in.getFrameLength());
			assertArrayEquals(written.toByteArray(), in.readAllBytes());
			in.close();
		}
	}
}
