package de.dalvarix.usbaudio.descriptor.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.dalvarix.usbaudio.descriptor.audio.AudioFormatTypeIDescriptor;

import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Test;

public class ConfigurationDescriptorTest
{
	@Test
	public void parsesDiscreteAndContinuousFormats()
	{
		// Total length 76 = 9 + 9 + 9 + 9 + 17 + 9 + 14, the sizes of the descriptors that follow
		// the header fields.
		final byte[] data = new byte[] {
				9, 2, 76, 0, 2, 1, 0, (byte) 0x80, 50,
				9, 4, 0, 0, 0, 1, 1, 0, 0,
				9, 0x24, 1, 0x00, 0x01, 9, 0, 1, 1,
				9, 4, 1, 1, 1, 1, 2, 0, 0,
				// 2 channels, 3 bytes, 24 bits, rates 44100, 48000 and 96000
				17, 0x24, 2, 1, 2, 3, 24, 3, 0x44, (byte) 0xac, 0, (byte) 0x80, (byte) 0xbb, 0, 0x00, 0x77, 0x01,
				9, 4, 1, 2, 1, 1, 2, 0, 0,
				// 1 channel, 2 bytes, 16 bits, 8000 to 48000
				14, 0x24, 2, 1, 1, 2, 16, 0, 0x40, 0x1f, 0, (byte) 0x80, (byte) 0xbb, 0};
		final ArrayList formats = new ArrayList();
		for (Iterator it = new ConfigurationDescriptor(data, false).getAudioStreamingInterfaces().iterator(); it.hasNext();)
		{
			final Object descriptor = it.next();
			if (descriptor instanceof AudioFormatTypeIDescriptor)
				formats.add(descriptor);
		}

		assertEquals(2, formats.size());
		final AudioFormatTypeIDescriptor discrete = (AudioFormatTypeIDescriptor) formats.get(0);
		assertEquals(2, discrete.getNrChannels());
		assertEquals(3, discrete.getSubslotSize());
		assertEquals(24, discrete.getBitResolution());
		assertEquals(3, discrete.getSamFreqType());
		// Each rate is 3 little-endian bytes from offset 8, so the last one, 0x00, 0x77, 0x01,
		// gives 0x017700 = 96000.
		assertArrayEquals(new int[] {44100, 48000, 96000}, discrete.getSamFreqs());
		final AudioFormatTypeIDescriptor continuous = (AudioFormatTypeIDescriptor) formats.get(1);
		assertEquals(1, continuous.getNrChannels());
		assertEquals(2, continuous.getSubslotSize());
		assertEquals(16, continuous.getBitResolution());
		assertEquals(0, continuous.getSamFreqType());
		// The range's bounds sit at offsets 8 and 11: 0x40, 0x1f, 0 gives 0x1f40 = 8000.
		assertEquals(8000, continuous.getLowerSamFreq());
		assertEquals(48000, continuous.getUpperSamFreq());
	}
}
