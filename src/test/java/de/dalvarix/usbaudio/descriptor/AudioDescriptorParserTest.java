/*
 * Tests AudioDescriptorParser on two sources: the device StandInDevice opens through
 * NativeInterface, and a DescriptorCache that the helpers fill with a device descriptor, a
 * configuration built from byte parts, and three string descriptors. Each test parses and then
 * checks streams with assertStream and control maps with describe, which turns a map into a stable
 * text. The cache tests vary vendor and product IDs, device class and configuration parts to reach
 * the quirk devices, the USB Audio 2.0 layout and each branch of the topology walk.
 */
package de.dalvarix.usbaudio.descriptor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.dalvarix.usbaudio.StandInDevice;
import de.dalvarix.usbaudio.descriptor.audio.AudioInterfaceDescriptor;
import de.dalvarix.usbaudio.descriptor.audio.DescriptorFactory;
import de.dalvarix.usbaudio.descriptor.common.UnknownDescriptor;
import de.dalvarix.usbaudio.descriptor.control.ControlDescriptorFactory;
import de.dalvarix.usbaudio.descriptor.control.ExtensionUnitDescriptor;
import de.dalvarix.usbaudio.library.DescriptorCache;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.FeatureUnitControlRequest;
import de.dalvarix.usbaudio.request.StreamingControlRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioDescriptorParserTest
{
	/** A USB Audio 1.0 record path: microphone 4 -> feature unit 5 (mute, volume) -> USB streaming 6. */
	private static final byte[] RECORD_CONTROL = bytes(
			9, 4, 0, 0, 0, 1, 1, 0, 0,
			9, 0x24, 1, 0x00, 0x01, 38, 0, 1, 1,
			12, 0x24, 2, 4, 0x01, 0x02, 0, 1, 0, 0, 0, 0,
			8, 0x24, 6, 5, 4, 1, 0x03, 0,
			9, 0x24, 3, 6, 0x01, 0x01, 0, 5, 0);

	/** Its streaming interface 1: 2 channels of 24 bits, 16000 to 44100 Hz, IN endpoint 0x81. */
	private static final byte[] RECORD_STREAMING = bytes(
			9, 4, 1, 0, 0, 1, 2, 0, 0,
			9, 4, 1, 1, 1, 1, 2, 0, 0,
			7, 0x24, 1, 6, 1, 0x01, 0x00,
			14, 0x24, 2, 1, 2, 3, 24, 0, 0x80, 0x3e, 0x00, 0x44, 0xac, 0x00,
			9, 5, 0x81, 0x05, 0x0e, 0x01, 1, 0, 0,
			7, 0x25, 1, 0x80, 0, 0, 0);

	@Test
	public void parsesTheDeviceIntoStreamsAndControls()
	{
		final NativeInterface nativeInterface = StandInDevice.open();
		final AudioDescriptorParser parser = StandInDevice.parse(nativeInterface);

		assertTrue(parser.getIsSoundCard());
		assertEquals("Example Devices", parser.getManufacturerString());
		// longer than the first 50 bytes read, so it is read again whole
		assertEquals("USB Audio Class 1.0 Stand-in Device", parser.getProductString());
		// The same configuration value that FeatureUnitControlTest reads back from
		// getConfiguration after claiming.
		assertEquals(1, parser.getConfigurationValue());
		assertEquals(1, parser.getPlaybackStreams().size());
		assertStream((StreamingControlRequest) parser.getPlaybackStreams().get(0), false, 1, 2, 16, new int[] {44100, 48000}, 0x01, 192, true);
		assertEquals(1, parser.getRecordStreams().size());
		assertStream((StreamingControlRequest) parser.getRecordStreams().get(0), true, 2, 1, 16, new int[] {8000, 16000, 24000, 32000, 44100, 48000}, 0x82, 96, true);
		// describe orders by key, so for unit 2 Mute 0x010002 comes before Volume 0x020002, then
		// channels 1 and 2.
		assertEquals("Mute/0/2 Volume/0/2 Volume/1/2 Volume/2/2", describe(parser.getPlayControls()));
		assertEquals("Mute/0/5 Volume/0/5", describe(parser.getRecordControls()));
		assertTrue(parser.getOtherControls().isEmpty());
		// Interface numbers can repeat and keep their order; FeatureUnitControlTest removes the
		// repeats before releasing.
		assertArrayEquals(new Integer[] {0, 1, 1, 2, 2}, parser.getDetachableInterfaces());
		// device, configuration header, whole configuration, languages and three strings
		assertEquals(7, parser.getRawDescriptors().size());
		nativeInterface.exit();
	}

	@Test
	public void parsesFromADescriptorCache()
	{
		// Class 0 leaves the class to the interfaces; this configuration holds only a record path,
		// so no playback stream can be found.
		final DescriptorCache cache = cache(0x1234, 0x5678, 0, configuration(RECORD_CONTROL, RECORD_STREAMING));
		final AudioDescriptorParser parser = new AudioDescriptorParser(cache);

		assertTrue(parser.parse(0));
		assertTrue(parser.getIsSoundCard());
		assertEquals("Maker", parser.getManufacturerString());
		assertEquals("Card", parser.getProductString());
		assertTrue(parser.getPlaybackStreams().isEmpty());
		// only the table's rates inside the continuous range are offered
		assertStream((StreamingControlRequest) parser.getRecordStreams().get(0), true, 1, 2, 24, new int[] {16000, 24000, 32000, 44100}, 0x81, 270, false);
		assertEquals("Mute/0/5 Volume/0/5", describe(parser.getRecordControls()));
	}

	@Test
	public void appliesTheParseRules()
	{
		// a device that isn't of the audio class
		AudioDescriptorParser parser = new AudioDescriptorParser(cache(0x1234, 0x5678, 0xff, configuration(RECORD_CONTROL, RECORD_STREAMING)));
		assertTrue(parser.parse(0));
		// parse still succeeds for a class other than audio; only getIsSoundCard turns false.
		assertFalse(parser.getIsSoundCard());

		// a device descriptor that can't be read
		parser = new AudioDescriptorParser(new DescriptorCache());
		// With no device descriptor cached, parse returns false instead of throwing.
		assertFalse(parser.parse(0));

		// the quirk device that gets two extra streams
		parser = new AudioDescriptorParser(cache(0x926, 0x208, 0, configuration(RECORD_CONTROL, RECORD_STREAMING)));
		assertTrue(parser.parse(0));
		// The descriptors supply only the first record stream; the second, at 96000 Hz on endpoint
		// 0x85, and the playback stream on 0x06 come from the quirk, because RECORD_STREAMING has
		// no playback interface.
		assertEquals(2, parser.getRecordStreams().size());
		assertStream((StreamingControlRequest) parser.getRecordStreams().get(1), true, 1, 2, 24, new int[] {96000}, 0x85, 294, true);
		assertStream((StreamingControlRequest) parser.getPlaybackStreams().get(0), false, 1, 2, 24, new int[] {96000}, 0x06, 294, true);

		// the quirk device whose streams and controls are replaced
		parser = new AudioDescriptorParser(cache(0x41e, 0x3f02, 0, configuration(RECORD_CONTROL, RECORD_STREAMING)));
		assertTrue(parser.parse(0));
		// For this ID everything the descriptors describe is dropped: no playback, no record
		// controls, and four fixed record streams, of which the fourth is checked.
		assertTrue(parser.getPlaybackStreams().isEmpty());
		assertTrue(parser.getRecordControls().isEmpty());
		assertEquals(4, parser.getRecordStreams().size());
		assertStream((StreamingControlRequest) parser.getRecordStreams().get(3), true, 2, 2, 24, new int[] {192000}, 0x82, 586, true);
	}

	@Test
	public void parsesAUsbAudio20Tree()
	{
		final byte[] control = bytes(
				8, 11, 0, 2, 1, 0, 0x20, 0,
				9, 4, 0, 0, 0, 1, 1, 0x20, 0,
				9, 0x24, 1, 0x00, 0x02, 1, 80, 0, 0,
				8, 0x24, 0x0a, 9, 1, 7, 0, 0,
				17, 0x24, 2, 1, 0x01, 0x01, 0, 9, 2, 3, 0, 0, 0, 0, 0, 0, 0,
				// extension unit 4 between the input terminal and the feature unit
				16, 0x24, 9, 4, 0, 0, 1, 1, 2, 3, 0, 0, 0, 0, 0, 0,
				18, 0x24, 6, 2, 4, 0x0f, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0x30, 0, 0,
				12, 0x24, 3, 3, 0x01, 0x03, 0, 2, 9, 0, 0, 0);
		final byte[] streaming = bytes(
				9, 4, 1, 0, 0, 1, 2, 0x20, 0,
				9, 4, 1, 1, 1, 1, 2, 0x20, 0,
				16, 0x24, 1, 1, 0, 1, 1, 0, 0, 0, 2, 3, 0, 0, 0, 0,
				6, 0x24, 2, 1, 3, 24,
				7, 5, 0x01, 0x05, 0x40, 0x02, 1,
				8, 0x25, 1, 0, 0, 0, 0, 0);
		// Class 239 makes cache write subclass 2 and protocol 1, the values USB uses for a device
		// with interface association descriptors.
		final AudioDescriptorParser parser = new AudioDescriptorParser(cache(0x1234, 0x5678, 239, configuration(control, streaming)));

		assertTrue(parser.parse(0));
		assertTrue(parser.getIsSoundCard());
		// 2.0 formats carry no channels or rates
		final StreamingControlRequest stream = (StreamingControlRequest) parser.getPlaybackStreams().get(0);
		assertEquals(24, stream.getBitSize());
		assertEquals(0, stream.getNumberChannels());
		assertArrayEquals(new int[0], stream.getSupportedSampleRates());
		assertEquals(576, stream.getMaxPacketSize());
		// In 2.0 the two endpoint flags come out different, short packets on and sampling
		// frequency control off, while assertStream expects them to be equal, which is why it
		// isn't used here.
		assertTrue(stream.getShortPacketsSupported());
		assertFalse(stream.getConfigureSamplingFrequency());
		assertEquals("Mute/0/2 Volume/0/2 Volume/1/2 Input Gain/2/2", describe(parser.getPlayControls()));
		// The key of Volume/1/2, a control marked read-only in the descriptor.
		final FeatureUnitControlRequest readOnly = (FeatureUnitControlRequest) parser.getPlayControls().get(new Integer(0x020102));
		assertTrue(readOnly.getReadOnly());
	}

	@Test
	public void walksEveryBranchOfTheTopology()
	{
		// microphone 4 -> feature unit 5 -> feature unit 7 -> speaker 8, and 5 -> USB streaming 6
		final byte[] control = bytes(
				9, 4, 0, 0, 0, 1, 1, 0, 0,
				9, 0x24, 1, 0x00, 0x01, 55, 0, 1, 1,
				12, 0x24, 2, 4, 0x01, 0x02, 0, 1, 0, 0, 0, 0,
				8, 0x24, 6, 5, 4, 1, 0x03, 0,
				8, 0x24, 6, 7, 5, 1, 0x01, 0,
				9, 0x24, 3, 8, 0x01, 0x03, 0, 7, 0,
				9, 0x24, 3, 6, 0x01, 0x01, 0, 5, 0);
		final AudioDescriptorParser parser = new AudioDescriptorParser(cache(0x1234, 0x5678, 0, configuration(control, RECORD_STREAMING)));

		assertTrue(parser.parse(0));
		// Unit 5 feeds USB streaming 6 and stays a record control even though the walk also goes
		// on from it to unit 7; unit 7 reaches only speaker 8 and is counted among the other
		// controls.
		assertEquals("Mute/0/5 Volume/0/5", describe(parser.getRecordControls()));
		assertEquals("Mute/0/7", describe(parser.getOtherControls()));
	}

	@Test
	public void theFactoriesParseRelease20Descriptors()
	{
		final byte[] units = bytes(
				16, 0x24, 9, 4, 0, 0, 1, 1, 2, 3, 0, 0, 0, 0, 0, 0,
				// mixer unit 10: a bitmap byte of 0xc8, then controls 5 and string index 0
				15, 0x24, 4, 10, 1, 2, 2, 3, 0, 0, 0, 0, 0xc8, 0x05, 0);
		// Subtype 9 becomes an extension unit only under release 0x0200; under 0x0100 the same
		// bytes give UnknownDescriptor.
		assertTrue(ControlDescriptorFactory.create(units, 0, (short) 0, 0x0200) instanceof ExtensionUnitDescriptor);
		assertTrue(ControlDescriptorFactory.create(units, 0, (short) 0, 0x0100) instanceof UnknownDescriptor);
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// print writes to System.out, so its output is captured in a buffer, and finally restores
		// the old stream even if print throws.
		System.setOut(new PrintStream(printed));
		try
		{
			// Offset 16 skips the 16-byte extension unit and starts at the mixer unit.
			ControlDescriptorFactory.create(units, 16, (short) 0, 0x0200).print();
		}
		finally
		{
			System.setOut(out);
		}
		// The bitmap byte 0xc8 prints as decimal 200; on failure the captured text is the
		// assertion message.
		assertTrue(printed.toString(), printed.toString().contains("Bitmap mixer controls index 0: 200\nControls: 5\n"));
		// A 2.0 class-specific streaming header parses to AudioInterfaceDescriptor.
		assertTrue(DescriptorFactory.parse(bytes(16, 0x24, 1, 1, 0, 1, 1, 0, 0, 0, 2, 3, 0, 0, 0, 0), 0, 0x0200) instanceof AudioInterfaceDescriptor);
	}

	@Test
	public void aStalledControlRequestSetsTheFallbacks()
	{
		final NativeInterface nativeInterface = StandInDevice.open();
		final AudioDescriptorParser parser = StandInDevice.parse(nativeInterface);
		// unit 2 has no channel 3
		final FeatureUnitControlRequest missing = new FeatureUnitControlRequest("Volume", (short) 2, (short) 3, (short) 2, (short) 0, false);

		// queryControl reports the failed request through its return value instead of throwing,
		// and the control holds the values asserted below.
		assertFalse(parser.queryControl(missing));
		assertEquals(0, missing.getCurrent());
		assertEquals(Short.MIN_VALUE, missing.getMinimum());
		assertEquals(Short.MAX_VALUE, missing.getMaximum());
		assertEquals(1, missing.getResolution());
		nativeInterface.exit();
	}

	/**
	 * Every stream these tests see is expected to use all of its transfer bits, so one value
	 * serves both bit sizes.
	 */
	private static void assertStream(StreamingControlRequest stream, boolean record, int iface, int channels, int bits, int[] rates, int endpoint, int maxPacketSize, boolean flags)
	{
		assertEquals(record, stream.isRecord());
		assertEquals(iface, stream.getInterface());
		assertEquals(channels, stream.getNumberChannels());
		assertEquals(bits, stream.getBitSize());
		assertEquals(bits, stream.getUsedBitSize());
		assertArrayEquals(rates, stream.getSupportedSampleRates());
		assertEquals(endpoint, stream.getEndpoint());
		assertEquals(maxPacketSize, stream.getMaxPacketSize());
		// the endpoint's attributes: short packets and sampling frequency control
		assertEquals(flags, stream.getShortPacketsSupported());
		assertEquals(flags, stream.getConfigureSamplingFrequency());
	}

	/**
	 * @return the controls as "name/channel/unit", ordered by unique ID
	 */
	private static String describe(HashMap controls)
	{
		final StringBuffer result = new StringBuffer();
		for (Iterator it = new TreeMap(controls).values().iterator(); it.hasNext();)
		{
			final FeatureUnitControlRequest control = (FeatureUnitControlRequest) it.next();
			// A space goes only between entries.
			result.append((result.length() > 0 ? " " : "") + control.getName() + "/" + control.getChannel() + "/" + control.getUnitID());
		}
		return result.toString();
	}

	private static DescriptorCache cache(int vid, int pid, int deviceClass, byte[] configuration)
	{
		final DescriptorCache cache = new DescriptorCache();
		// An 18-byte device descriptor: USB 2.00, the given class, 64-byte control packets, the
		// IDs split low byte first (0x1234 becomes 0x34, 0x12), device release 1.00, manufacturer
		// string 1, product string 2, no serial, one configuration.
		cache.addDeviceDescriptor(bytes(18, 1, 0x00, 0x02, deviceClass, deviceClass == 239 ? 2 : 0, deviceClass == 239 ? 1 : 0, 64,
				vid & 0xff, vid >> 8, pid & 0xff, pid >> 8, 0, 1, 1, 2, 0, 1));
		cache.addConfigurationDescriptor(configuration);
		// String 0 is the language list; strings 1 and 2 follow in that order, each 2 header bytes
		// plus 2 per UTF-16 character, so "Maker" takes 2 + 5 * 2 = 12 bytes and "Card" 10.
		cache.addStringDescriptor(bytes(4, 3, 0x09, 0x04));
		cache.addStringDescriptor(bytes(12, 3, 'M', 0, 'a', 0, 'k', 0, 'e', 0, 'r', 0));
		cache.addStringDescriptor(bytes(10, 3, 'C', 0, 'a', 0, 'r', 0, 'd', 0));
		return cache;
	}

	/**
	 * @return a configuration descriptor of the parts, with its header and total length
	 */
	private static byte[] configuration(byte[]... parts)
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header is 9 bytes; with RECORD_CONTROL (47) and RECORD_STREAMING (55) the total is
		// 111, written as 111, 0.
		int length = 9;
		for (int i = 0; i < parts.length; i++)
			length += parts[i].length;
		// Two interfaces, configuration value 1, attributes 0x80 and 50 for max power, with the
		// total length low byte first.
		out.write(bytes(9, 2, length & 0xff, length >> 8, 2, 1, 0, 0x80, 50), 0, 9);
		for (int i = 0; i < parts.length; i++)
			out.write(parts[i], 0, parts[i].length);
		return out.toByteArray();
	}

	private static byte[] bytes(int... values)
	{
		final byte[] result = new byte[values.length];
		// The cast keeps the low 8 bits, so values above 0x7f such as 0xac can be written without
		// casts.
		for (int i = 0; i < values.length; i++)
			result[i] = (byte) values[i];
		return result;
	}
}
