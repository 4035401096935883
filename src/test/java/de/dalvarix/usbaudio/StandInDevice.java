/*
 * Shared helpers that bring the native device up in the order init, createDeviceList,
 * setDeviceByPosition, open, and then parse its descriptors. Each step is asserted, so the calling
 * test fails at the first call that returns an unexpected value.
 */
package de.dalvarix.usbaudio;

import static org.junit.Assert.assertEquals;

import de.dalvarix.usbaudio.descriptor.AudioDescriptorParser;
import de.dalvarix.usbaudio.library.NativeInterface;

/**
 * Opens the stand-in USB device of stubs/native/usbaudio109.c as an app opens a device. Every test
 * that loads a native library runs under the same Robolectric configuration, so that each library
 * binds to one class loader.
 */
public final class StandInDevice
{
	public static NativeInterface open()
	{
		final NativeInterface nativeInterface = new NativeInterface();
		assertEquals(0, nativeInterface.init(0));
		// The device list must hold exactly one device, which position 0 then selects.
		assertEquals(1, nativeInterface.createDeviceList());
		assertEquals(0, nativeInterface.setDeviceByPosition(0));
		assertEquals(0, nativeInterface.open());
		return nativeInterface;
	}

	public static AudioDescriptorParser parse(final NativeInterface nativeInterface)
	{
		final AudioDescriptorParser parser = new AudioDescriptorParser(nativeInterface);
		// parse reports success as true; AudioDescriptorParserTest shows it returns false when no
		// device descriptor can be read.
		assertEquals(true, parser.parse(0));
		return parser;
	}
}
