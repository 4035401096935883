/*
 * Tests NativeInterface against the native test device: selecting it by vendor and product ID,
 * claiming and releasing the interfaces the parser lists, and reading and writing feature unit
 * controls found through AudioDescriptorParser. A value written with handleFeatureUnitRequest is
 * checked by querying the control again through the parser, so every write is followed by
 * queryControl before getCurrent is read.
 */
package de.dalvarix.usbaudio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalvarix.usbaudio.StandInDevice;
import de.dalvarix.usbaudio.descriptor.AudioDescriptorParser;
import de.dalvarix.usbaudio.request.FeatureUnitControlRequest;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureUnitControlTest
{
	@Test
	public void opensAndClosesTheDevice()
	{
		final NativeInterface nativeInterface = new NativeInterface();
		assertEquals(0, nativeInterface.init(0));
		assertEquals(1, nativeInterface.createDeviceList());
		// An ID pair the device list doesn't hold gives a negative result, while 0x1209:0x0a10
		// selects the device and returns 0.
		assertTrue(nativeInterface.setDeviceByVidPid(0x1234, 0x5678) < 0);
		assertEquals(0, nativeInterface.setDeviceByVidPid(0x1209, 0x0a10));
		assertEquals(0, nativeInterface.open());
		final AudioDescriptorParser parser = StandInDevice.parse(nativeInterface);
		final Integer[] detachable = parser.getDetachableInterfaces();
		for (int i = 0; i < detachable.length; i++)
		{
			// Each listed interface is detached before it is claimed, repeats included.
			assertEquals(0, nativeInterface.detachKernelDriver(detachable[i].intValue()));
			assertEquals(0, nativeInterface.claimInterface(detachable[i].intValue()));
		}
		// Matches the configuration value the parser reports.
		assertEquals(1, nativeInterface.getConfiguration());

		// The parser's list repeats numbers, such as 0, 1, 1, 2, 2; LinkedHashSet keeps the first
		// of each in order, so each interface is released once and every release can be expected
		// to return 0.
		for (Iterator it = new LinkedHashSet(Arrays.asList(detachable)).iterator(); it.hasNext();)
		{
			assertEquals(0, nativeInterface.releaseInterface(((Integer) it.next()).intValue()));
		}
		nativeInterface.close();
		// no requests reach a closed device
		assertEquals(-4, nativeInterface.getConfiguration());
		nativeInterface.destroyDeviceList();
		nativeInterface.exit();
	}

	@Test
	public void queriesAVolumeAndAMute()
	{
		final NativeInterface nativeInterface = StandInDevice.open();
		final AudioDescriptorParser parser = StandInDevice.parse(nativeInterface);
		// Keys read as control, channel and unit from the high byte down: 0x020002 is Volume on
		// channel 0 of unit 2, and 0x010005 is Mute on channel 0 of unit 5.
		final FeatureUnitControlRequest volume = (FeatureUnitControlRequest) parser.getPlayControls().get(new Integer(0x020002));
		final FeatureUnitControlRequest mute = (FeatureUnitControlRequest) parser.getRecordControls().get(new Integer(0x010005));

		assertTrue(parser.queryControl(volume));
		// Volume is counted in 1/256 dB: current -0x1000 is -16 dB, and the range runs from -32 dB
		// to 0 dB in steps of 0x100, which is 1 dB.
		assertEquals(-0x1000, volume.getCurrent());
		assertEquals(-0x2000, volume.getMinimum());
		assertEquals(0, volume.getMaximum());
		assertEquals(0x100, volume.getResolution());
		assertTrue(parser.queryControl(mute));
		assertEquals(0, mute.getCurrent());
		nativeInterface.exit();
	}

	@Test
	public void setsAVolumeAndAMuteThroughBothPaths()
	{
		final NativeInterface nativeInterface = StandInDevice.open();
		final AudioDescriptorParser parser = StandInDevice.parse(nativeInterface);
		// Volume on channel 1 and Mute on channel 0, both of unit 2.
		final FeatureUnitControlRequest volume = (FeatureUnitControlRequest) parser.getPlayControls().get(new Integer(0x020102));
		final FeatureUnitControlRequest mute = (FeatureUnitControlRequest) parser.getPlayControls().get(new Integer(0x010002));

		// -0x0800, little-endian
		assertEquals(2, nativeInterface.handleFeatureUnitRequest(volume, new byte[] {0x00, (byte) 0xf8}, true));
		parser.queryControl(volume);
		assertEquals(-0x0800, volume.getCurrent());
		// 0x00, 0xe8 is 0xe800 = -0x1800, which is -24 dB.
		assertEquals(0, nativeInterface.handleFeatureUnitRequest(volume, new byte[] {0x00, (byte) 0xe8}, false));
		parser.queryControl(volume);
		assertEquals(-0x1800, volume.getCurrent());

		// Mute takes one byte, and the true path returns 1, again the data length.
		assertEquals(1, nativeInterface.handleFeatureUnitRequest(mute, new byte[] {1}, true));
		parser.queryControl(mute);
		assertEquals(1, mute.getCurrent());
		assertEquals(0, nativeInterface.handleFeatureUnitRequest(mute, new byte[] {0}, false));
		parser.queryControl(mute);
		assertEquals(0, mute.getCurrent());
		nativeInterface.exit();
	}
}
