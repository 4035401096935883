/*
 * Drives the library end to end against the device NativeInterface opens. It lists what
 * AudioDescriptorParser found, claims the interfaces, reads and changes the playback volume,
 * records two seconds through a producer feeding a WAV writer, and plays a tone through a
 * consumer. Results go to standard output through say, and messages posted by the writer and
 * streams are gathered in HandlerMessages lists. Streaming needs the interfaces claimed first, and
 * the release, close, destroyDeviceList and exit calls come only after both streams are stopped.
 */
package de.dalvarix.usbaudio;

import de.dalvarix.usbaudio.descriptor.AudioDescriptorParser;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.FeatureUnitControlRequest;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.StreamingProperties;
import de.dalvarix.usbaudio.transfer.generic.GenericUsbAudioConsumer;
import de.dalvarix.usbaudio.transfer.generic.GenericUsbAudioProducer;
import de.dalvarix.usbaudio.transfer.generic.GenericWavFileWriter;
import de.dalvarix.usbaudio.transfer.generic.impl.UsbAudioV1AltInterfaceSetter;
import de.dalvarix.usbaudio.transfer.generic.impl.UsbAudioV1SampleRateSetter;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * An app's part, with Robolectric as its Android host and the stand-in device behind
 * NativeInterface: open, parse, set the volume, record two seconds to a WAV file, play a tone,
 * close. Not a test; run it with mvn -q test -Dtest=UsbAudioExample (see the README). It writes
 * to the folder in the system property usbaudio.example.dir, target/example by default.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbAudioExample
{
	@Test
	public void run() throws Exception
	{
		// Same call order as StandInDevice.open, but here the return codes are ignored.
		final NativeInterface device = new NativeInterface();
		device.init(0);
		device.createDeviceList();
		device.setDeviceByPosition(0);
		device.open();

		final AudioDescriptorParser parser = new AudioDescriptorParser(device);
		parser.parse(0);
		say("Device: " + parser.getManufacturerString() + ", " + parser.getProductString() + ", sound card: " + parser.getIsSoundCard());
		// get(0) requires at least one stream in each direction; an empty list throws
		// IndexOutOfBoundsException.
		final StreamingControlRequest play = (StreamingControlRequest) parser.getPlaybackStreams().get(0);
		final StreamingControlRequest record = (StreamingControlRequest) parser.getRecordStreams().get(0);
		play.printSummary();
		record.printSummary();
		for (Iterator it = parser.getPlayControls().values().iterator(); it.hasNext();)
		{
			final FeatureUnitControlRequest control = (FeatureUnitControlRequest) it.next();
			say("Play control: " + control.getName() + ", channel " + control.getChannel() + ", unit " + control.getUnitID());
		}
		for (Iterator it = parser.getRecordControls().values().iterator(); it.hasNext();)
		{
			final FeatureUnitControlRequest control = (FeatureUnitControlRequest) it.next();
			say("Record control: " + control.getName() + ", channel " + control.getChannel() + ", unit " + control.getUnitID());
		}
		// The array can repeat numbers, as AudioDescriptorParserTest shows with 0, 1, 1, 2, 2, so
		// some interfaces are detached and claimed more than once; the kernel driver is always
		// detached before the claim.
		final Integer[] interfaces = parser.getDetachableInterfaces();
		for (int i = 0; i < interfaces.length; i++)
		{
			device.detachKernelDriver(interfaces[i].intValue());
			device.claimInterface(interfaces[i].intValue());
		}

		// The keys in these tests read as control, channel and unit from the high byte down, so
		// 0x020002 is Volume on channel 0 of unit 2.
		final FeatureUnitControlRequest volume = (FeatureUnitControlRequest) parser.getPlayControls().get(new Integer(0x020002));
		parser.queryControl(volume);
		// Volume is counted in 1/256 dB: the -0x1000 that FeatureUnitControlTest expects prints as
		// -16.0 dB.
		say("Playback volume: " + volume.getCurrent() / 256f + " dB");
		// The two bytes are little-endian, 0xf800 = -0x0800, so the volume becomes -8 dB, which
		// the following query reads back.
		device.handleFeatureUnitRequest(volume, new byte[] {0x00, (byte) 0xf8}, true);
		parser.queryControl(volume);
		say("Playback volume set to: " + volume.getCurrent() / 256f + " dB");

		final File directory = new File(System.getProperty("usbaudio.example.dir", "target/example")).getAbsoluteFile();
		directory.mkdirs();
		// Usable space divided by the shadow block size, capped at Integer.MAX_VALUE because
		// registerStats takes ints; registering it makes StatFs under Robolectric report this
		// folder's real space.
		final int blocks = (int) Math.min(Integer.MAX_VALUE, directory.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(directory, blocks, blocks, blocks);
		// Separate handlers keep level, progress and status messages in separate lists.
		final HandlerMessages levels = new HandlerMessages();
		final HandlerMessages progress = new HandlerMessages();
		final HandlerMessages status = new HandlerMessages();
		final GenericWavFileWriter writer = new GenericWavFileWriter(directory.getPath(), 10000000, false, 100, levels, progress, status);
		// 8 packets per transfer, 4 transfers in flight, transfer slots from 0, and the
		// max-packet-size-only flag true when the stream can't take short packets.
		final GenericUsbAudioProducer producer = new GenericUsbAudioProducer(device,
				new StreamingProperties(record.getEndpoint(), record.getMaxPacketSize(), 8, 4, 0, record.getBitSize(), record.getUsedBitSize(), !record.getShortPacketsSupported()),
				new UsbAudioV1SampleRateSetter(true, record.getEndpoint()), new UsbAudioV1AltInterfaceSetter(record.getInterface(), record.getAlternateSetting()), status);
		producer.setConsumer(writer);
		// 48000 Hz is among the rates AudioDescriptorParserTest expects for this device's record
		// stream.
		producer.setAudioProperties(new AudioProperties(48000, record.getNumberChannels(), record.getBitSize()));
		producer.startProducing();
		// Recording continues while this thread sleeps, so stopProducing ends it after about two
		// seconds.
		Thread.sleep(2000);
		producer.stopProducing();
		// texts() idles the main looper first, so messages posted during recording are already in
		// the lists.
		say("Levels: " + levels.texts());
		say("Progress: " + progress.texts());
		say("Status: " + status.texts());
		final File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++)
			say("Recorded: " + files[i].getPath() + ", " + files[i].length() + " bytes");

		// Transfer slots start at 10 here, against 0 for the recording.
		final GenericUsbAudioConsumer player = new GenericUsbAudioConsumer(device,
				new StreamingProperties(play.getEndpoint(), play.getMaxPacketSize(), 8, 4, 10, play.getBitSize(), play.getUsedBitSize(), !play.getShortPacketsSupported()),
				new UsbAudioV1SampleRateSetter(true, play.getEndpoint()), new UsbAudioV1AltInterfaceSetter(play.getInterface(), play.getAlternateSetting()), 100, status);
		player.setAudioProperties(new AudioProperties(48000, play.getNumberChannels(), play.getBitSize()));
		// i / 2 is integer division, so indexes 2n and 2n+1 get the same value and form one frame
		// of two interleaved channels: 96000 values are 48000 frames, one second at 48000 Hz, with
		// peaks of ±8000.
		final float[] tone = new float[2 * 48000];
		for (int i = 0; i < tone.length; i++)
			tone[i] = (float) (8000 * Math.sin(2 * Math.PI * 440 * (i / 2) / 48000));
		player.startConsuming();
		player.consume(tone, 0, tone.length);
		// Sleeping 1.2 s leaves room for the one second of queued samples to play out before the
		// stop.
		Thread.sleep(1200);
		player.stopConsuming();
		say("Played one second of a 440 Hz tone, status: " + status.texts());

		// Release, close, destroyDeviceList and exit undo the opening calls in reverse order.
		for (int i = 0; i < interfaces.length; i++)
			device.releaseInterface(interfaces[i].intValue());
		device.close();
		device.destroyDeviceList();
		device.exit();
	}

	private static void say(String line)
	{
		System.out.println("example: " + line);
	}
}
