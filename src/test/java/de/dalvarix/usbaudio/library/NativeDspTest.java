/*
 * Drives the native filter, sample-rate converter and stream converter through their Java
 * interfaces with synthetic sine tones. Each test calls init or configure first, then pushes data
 * and checks levels, lengths or zero-crossing counts, and ends with exit or exitAll. The tone
 * helper makes the float sines, and filteredLevel measures how much of a tone a configured filter
 * passes. Refused setups are checked through false or null returns.
 */
package de.dalvarix.usbaudio.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.dalvarix.usbaudio.transfer.filter.FilterType;
import de.dalvarix.usbaudio.transfer.stream.pipeline.RateConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeDspTest
{
	@Test
	public void lowPassKeepsALowToneAndDampsAHighOne()
	{
		final FilterInterface filter = new FilterInterface();
		assertTrue(filter.init(4));
		// cutoff 167/1000 of 24 kHz, about 4 kHz
		assertTrue(filter.configure(48000, 48000, 2, FilterType.BUTTERWORTH.getCode(), 167, 0));

		// Channel 0 must pass a 1 kHz tone at unit level within 5 percent, while channel 1 must
		// pass less than 1 percent of a 12 kHz tone.
		assertEquals(1.0, filteredLevel(filter, 0, 1000), 0.05);
		assertTrue(filteredLevel(filter, 1, 12000) < 0.01);
		filter.exit();
	}

	@Test
	public void resamplesATone()
	{
		final SampleRateConverterInterface converter = new SampleRateConverterInterface();
		assertTrue(converter.init(1, 2, 1));
		final float[] tone = tone(48000, 1000, 48000);
		int samples = 0;
		int crossings = 0;
		float previous = 0;
		// 48000 samples, one second at 48 kHz, go in as ten chunks of 4800. previous survives from
		// one chunk to the next, so a crossing split between two outputs still counts.
		for (int offset = 0; offset < tone.length; offset += 4800)
		{
			final float[] part = new float[4800];
			System.arraycopy(tone, offset, part, 0, part.length);
			final float[] out = converter.pushBuffer(0, part, part.length);
			for (int i = 0; i < out.length; i++)
			{
				if (previous < 0 && out[i] >= 0)
					crossings++;
				previous = out[i];
			}
			samples += out.length;
		}

		// Here the 48000 samples pushed must come out as about 24000, half as many.
		assertEquals(24000, samples, 100);
		// still 1 kHz, now at 24 kHz
		assertEquals(1000.0, crossings * 24000.0 / samples, 10.0);
		converter.exitAll();
		RateConverter.getInstance().setFactor(2f);
	}

	@Test
	public void convertsTwentyFourBitFramesToSixteen()
	{
		// Each little-endian 3-byte sample keeps its two high bytes: 56 34 12 gives 34 12 and fe
		// ff ff gives ff ff. The leading 55 lies before offset 1, and the trailing 01 02 is not
		// converted.
		final byte[] frames = new byte[] {0x55, 0x56, 0x34, 0x12, (byte) 0xfe, (byte) 0xff, (byte) 0xff, 0x01, 0x02};
		// from offset 1: two samples of 3 bytes, then an incomplete frame
		assertArrayEquals(new byte[] {0x34, 0x12, (byte) 0xff, (byte) 0xff}, new StreamConverterInterface().convertBuffer(frames, 1, 3, 2, 2));
	}

	@Test
	public void refusesWhatTheyCannotDo()
	{
		final FilterInterface filter = new FilterInterface();
		assertFalse(filter.init(0));
		assertTrue(filter.init(2));
		// Filter type code 3 is refused.
		assertFalse(filter.configure(48000, 48000, 1, 3, 500, 0));
		// the cutoff must stay below half the input rate
		assertFalse(filter.configure(48000, 48000, 1, FilterType.CHEBYCHEV.getCode(), 1000, 500));
		assertTrue(filter.configure(48000, 44100, 1, FilterType.CHEBYCHEV.getCode(), 900, 500));
		// With one channel configured, only channel 0 can be filtered, so channel 1 fails.
		assertFalse(filter.filter(1, new float[10]));
		filter.exit();

		final SampleRateConverterInterface converter = new SampleRateConverterInterface();
		assertFalse(converter.init(0, 1, 1));
		assertTrue(converter.init(1, 2, 1));
		// Channel 1 is refused after init(1, 2, 1), while channel 0 works.
		assertNull(converter.pushBuffer(1, new float[10], 10));
		assertTrue(converter.feedPull(0, tone(4800, 1000, 48000)));
		// pulled samples come only once the queue yields them all
		assertNull(converter.pullBuffer(0, 5000));
		assertEquals(1000, converter.pullBuffer(0, 1000).length);
		converter.exitAll();

		// The same kind of call with 5 where the valid call had 3 returns null.
		assertNull(new StreamConverterInterface().convertBuffer(new byte[8], 0, 5, 2, 1));
	}

	/**
	 * @return the RMS of the filtered tone over the RMS of the tone, after the filter settled
	 */
	private static double filteredLevel(FilterInterface filter, int channel, int frequency)
	{
		final float[] tone = tone(9600, frequency, 48000);
		double in = 0;
		double out = 0;
		// 9600 samples pass in 20 chunks of 480. Only the last 10 chunks, from sample 4800 on,
		// enter the sums, so the first 0.1 s lets the filter settle. For a 1 kHz tone that still
		// leaves 100 full periods of 48 samples.
		for (int offset = 0; offset < tone.length; offset += 480)
		{
			final float[] part = new float[480];
			System.arraycopy(tone, offset, part, 0, part.length);
			assertTrue(filter.filter(channel, part));
			for (int i = 0; offset >= 4800 && i < part.length; i++)
			{
				in += tone[offset + i] * tone[offset + i];
				out += part[i] * part[i];
			}
		}
		return Math.sqrt(out / in);
	}

	private static float[] tone(int samples, int frequency, int rate)
	{
		final float[] tone = new float[samples];
		for (int i = 0; i < samples; i++)
			tone[i] = (float) Math.sin(2 * Math.PI * frequency * i / rate);
		return tone;
	}
}
