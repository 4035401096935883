/*
 * Exercises the USB streaming classes against the device that StandInDevice opens. openDevice
 * parses its descriptors, takes the first playback and record streams and claims both interfaces;
 * closeDevice exits the native interface. Producer tests run GenericUsbAudioProducer from the
 * record endpoint into a CollectingConsumer and measure the tone it captured. Consumer tests push
 * bytes and floats into GenericUsbAudioConsumer and compare them with the file named by the
 * USBAUDIO_STUB_PLAYBACK environment variable. Further tests call the sample-rate controllers and
 * setters, the alternate-setting setter and raw iso transfers directly, and check
 * ByteDataRingBuffer's wrap-around arithmetic.
 */
package de.dalvarix.usbaudio.transfer.generic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.dalvarix.usbaudio.HandlerMessages;
import de.dalvarix.usbaudio.StandInDevice;
import de.dalvarix.usbaudio.descriptor.AudioDescriptorParser;
import de.dalvarix.usbaudio.library.AbstractNativeInterface;
import de.dalvarix.usbaudio.library.NativeInterface;
import de.dalvarix.usbaudio.request.StreamingControlRequest;
import de.dalvarix.usbaudio.transfer.AudioConsumer;
import de.dalvarix.usbaudio.transfer.AudioProperties;
import de.dalvarix.usbaudio.transfer.StreamingProperties;
import de.dalvarix.usbaudio.transfer.generic.impl.ByteDataRingBuffer;
import de.dalvarix.usbaudio.transfer.generic.impl.EmuSampleRateSetter;
import de.dalvarix.usbaudio.transfer.generic.impl.SampleRateController;
import de.dalvarix.usbaudio.transfer.generic.impl.UsbAudioV1AltInterfaceSetter;
import de.dalvarix.usbaudio.transfer.generic.impl.UsbAudioV1SampleRateSetter;
import de.dalvarix.usbaudio.util.RingBufferLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbStreamingTest
{
	private NativeInterface nativeInterface;
	private StreamingControlRequest playback;
	private StreamingControlRequest record;
	/**
	 * Collects the error texts that producers and consumers post; an empty list means a clean run.
	 */
	private final HandlerMessages handler = new HandlerMessages();

	@Before
	public void openDevice()
	{
		nativeInterface = StandInDevice.open();
		final AudioDescriptorParser parser = StandInDevice.parse(nativeInterface);
		playback = (StreamingControlRequest) parser.getPlaybackStreams().get(0);
		record = (StreamingControlRequest) parser.getRecordStreams().get(0);
		// Both interfaces are claimed before any test, so transfers and alternate settings can be
		// used on either stream.
		nativeInterface.claimInterface(playback.getInterface());
		nativeInterface.claimInterface(record.getInterface());
	}

	@After
	public void closeDevice()
	{
		nativeInterface.exit();
	}

	@Test
	public void capturesTheDevicesTone() throws Exception
	{
		final CollectingConsumer consumer = new CollectingConsumer();
		final GenericUsbAudioProducer producer = producer(record.getAlternateSetting());
		producer.setConsumer(consumer);
		producer.setAudioProperties(new AudioProperties(48000, 1, 16));

		producer.startProducing();
		// Pausing and resuming right after start must leave the capture running for the full
		// second.
		producer.pauseProducing();
		producer.resumeProducing();
		Thread.sleep(1000);
		producer.stopProducing();

		final byte[] data = consumer.bytes.toByteArray();
		final int samples = data.length / 2;
		// One second at 48 kHz should give about 48000 samples; the wide range allows for the
		// timing of thread start and stop.
		assertTrue("samples=" + samples, samples > 40000 && samples < 64000);
		int crossings = 0;
		int peak = 0;
		// Counts rising zero crossings of the little-endian 16-bit samples and keeps the largest
		// sample. A 1 kHz tone crosses upward once per 48 samples, so about 1000 crossings are
		// expected in a second.
		for (int i = 1; i < samples; i++)
		{
			final int previous = (short) ((data[2 * i - 2] & 0xff) | (data[2 * i - 1] << 8));
			final int current = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
			if (previous < 0 && current >= 0)
				crossings++;
			peak = Math.max(peak, current);
		}
		// a 1 kHz tone at half full scale
		assertEquals(1000.0, crossings * 48000.0 / samples, 10.0);
		assertEquals(16384, peak, 10);
		// stopProducing passes the stop on to the consumer.
		assertTrue(consumer.stopped);
		assertTrue(handler.texts().isEmpty());
	}

	@Test
	public void aFailingConsumerEndsTheCaptureAndFreesTheDevice() throws Exception
	{
		final CollectingConsumer consumer = new CollectingConsumer();
		// Every consume(byte[]) call throws, so the producer's first delivery fails.
		consumer.failure = new IOException("disk full");
		final GenericUsbAudioProducer producer = producer(record.getAlternateSetting());
		producer.setConsumer(consumer);
		producer.setAudioProperties(new AudioProperties(48000, 1, 16));

		producer.startProducing();
		// Waits up to 5 s for the producer to report the failure.
		for (int wait = 0; wait < 50 && handler.texts().isEmpty(); wait++)
			Thread.sleep(100);
		producer.stopProducing();

		// The producer posts the exception's message after its fixed prefix.
		assertEquals(Arrays.asList("Producer data chain broken due to disk full"), handler.texts());
		// the transfers are freed and the interface is back at its zero bandwidth setting
		assertTrue(nativeInterface.getIsoTransferStatus(0) < 0);
		assertEquals(0, nativeInterface.allocateIsoTransfer(0, 96, 1));
		assertEquals(0, nativeInterface.populateIsoTransfer(0, null, new int[] {96}, record.getEndpoint(), 100));
		assertTrue(nativeInterface.submitIsoTransfer(0) < 0);
	}

	@Test
	public void playsMoreThanTheRingBufferHoldsWholeAndInOrder() throws Exception
	{
		final File played = new File(System.getenv("USBAUDIO_STUB_PLAYBACK"));
		played.delete();
		final GenericUsbAudioConsumer consumer = consumer(8, new AudioProperties(48000, 2, 16));
		// 24 transfers as bytes, then 24 as the second half of the floats, each part more than the ring buffer's four chunks of 20 ms
		final byte[] expected = new byte[2 * 24 * 8 * 192];
		// expected is 2 × 24 transfers × 8 packets × 192 bytes = 73728 bytes, where 192 bytes is
		// one millisecond of 48 kHz stereo 16-bit audio. Each half of 36864 bytes is more than
		// four times the 3840 bytes that make up 20 ms.
		final float[] floats = new float[expected.length / 2];
		for (int i = 0; i < floats.length; i++)
		{
			// i * 37 wraps in the short cast, giving a sequence that changes at every index, so a
			// lost, doubled or swapped chunk shows up in the compare.
			final short sample = (short) (i * 37);
			expected[2 * i] = (byte) sample;
			expected[2 * i + 1] = (byte) (sample >> 8);
			floats[i] = sample;
		}

		consumer.startConsuming();
		consumer.consume(expected, 0, expected.length / 2);
		// The floats hold the same values as the bytes. Starting at floats.length / 2 sends only
		// the second half, which follows the bytes already queued.
		consumer.consume(floats, floats.length / 2, floats.length / 2);
		// Waits up to 5 s for the playback file to reach the full length.
		for (int wait = 0; wait < 50 && played.length() < expected.length; wait++)
			Thread.sleep(100);
		consumer.stopConsuming();

		// Byte-exact equality shows that nothing was dropped or reordered while the ring buffer
		// filled and drained.
		assertArrayEquals(expected, Files.readAllBytes(played.toPath()));
		assertTrue(handler.texts().isEmpty());
	}

	@Test
	public void playsTheFractionOfAFrameRateOf44100Hz() throws Exception
	{
		final File played = new File(System.getenv("USBAUDIO_STUB_PLAYBACK"));
		played.delete();
		final GenericUsbAudioConsumer consumer = consumer(10, new AudioProperties(44100, 2, 16));
		// 24 transfers of 10 ms, each of 441 frames
		final byte[] expected = new byte[24 * 441 * 4];
		// The input is 24 × 441 × 4 = 42336 bytes. At 44.1 frames per millisecond the frames don't
		// split evenly into 1 ms packets, yet every byte must be played once and in order. The
		// pattern i * 7 makes misplaced bytes visible.
		for (int i = 0; i < expected.length; i++)
			expected[i] = (byte) (i * 7);

		consumer.startConsuming();
		consumer.consume(expected, 0, expected.length);
		for (int wait = 0; wait < 50 && played.length() < expected.length; wait++)
			Thread.sleep(100);
		consumer.stopConsuming();

		assertArrayEquals(expected, Files.readAllBytes(played.toPath()));
	}

	@Test
	public void setsAndReadsTheSampleRateThroughEachController()
	{
		// The generic.impl controller sets the rate on the playback endpoint and reads it back.
		final SampleRateController controller = new SampleRateController(nativeInterface);
		assertTrue(controller.setSampleRate(44100, playback.getEndpoint()));
		assertEquals(44100, controller.getSampleRate(playback.getEndpoint()));

		// The isochronous package's controller of the same name works on the record endpoint and
		// also reports its range, 8000 to 48000 Hz.
		final de.dalvarix.usbaudio.transfer.isochronous.SampleRateController isochronous = new de.dalvarix.usbaudio.transfer.isochronous.SampleRateController(nativeInterface);
		assertTrue(isochronous.setSampleRate(32000, record.getEndpoint()));
		assertEquals(32000, isochronous.getSampleRate(record.getEndpoint()));
		assertEquals(8000, isochronous.getMinSampleRate(record.getEndpoint()));
		assertEquals(48000, isochronous.getMaxSampleRate(record.getEndpoint()));

		// With verification on, the setter writes the rate, reads it back and returns the value
		// read, so the controller then sees 48000.
		assertEquals(48000, new UsbAudioV1SampleRateSetter(true, playback.getEndpoint()).applySampleRate(nativeInterface, 48000));
		assertEquals(48000, controller.getSampleRate(playback.getEndpoint()));
		// without verification the device isn't asked
		assertEquals(44100, new UsbAudioV1SampleRateSetter(false, playback.getEndpoint()).applySampleRate(nativeInterface, 44100));
		// The device still reports 48000, although the setter returned 44100.
		assertEquals(48000, controller.getSampleRate(playback.getEndpoint()));
	}

	@Test
	public void theEmuSelectorValueWrittenIsReadBack()
	{
		// Clearing the logger first means only this call's history lines are searched.
		RingBufferLogger.getInstance().clear();

		assertEquals(96000, new EmuSampleRateSetter().applySampleRate(nativeInterface, 96000));

		// The setter logs the selector value it wrote and the one it read back, and the test
		// requires the two to be equal.
		assertTrue(Arrays.asList(RingBufferLogger.getInstance().getHistory()).contains("I:Tried to set 0x3 and read back 0x3."));
	}

	@Test
	public void setsAndResetsAnAlternateSetting()
	{
		final UsbAudioV1AltInterfaceSetter setter = new UsbAudioV1AltInterfaceSetter(playback.getInterface(), playback.getAlternateSetting());
		// Sets up one packet of 192 bytes on transfer slot 0 before the alternate setting changes.
		assertEquals(0, nativeInterface.allocateIsoTransfer(0, 192, 1));
		assertEquals(0, nativeInterface.populateIsoTransfer(0, new byte[192], new int[] {192}, playback.getEndpoint(), 100));

		assertTrue(setter.setAltSetting(nativeInterface));
		// the endpoint streams only at its alternate setting
		assertEquals(0, nativeInterface.submitIsoTransfer(0));
		// waitForIsoTransfer returns 0 once the submitted transfer completes.
		assertEquals(0, AbstractNativeInterface.waitForIsoTransfer(nativeInterface, 0));
		// After the reset, the same populated transfer is refused on submit.
		assertTrue(setter.resetAltSetting(nativeInterface));
		assertTrue(nativeInterface.submitIsoTransfer(0) < 0);
		// The test frees slot 0 itself, since no producer or consumer owns it.
		nativeInterface.freeIsoTransfer(0);
	}

	@Test
	public void reportsStreamsThatCannotStart() throws Exception
	{
		// an alternate setting that doesn't exist
		GenericUsbAudioProducer producer = producer(5);
		producer.setConsumer(new CollectingConsumer());
		producer.setAudioProperties(new AudioProperties(48000, 1, 16));
		producer.startProducing();
		// startProducing reports the failure on handler without throwing, so stopProducing is
		// still reached.
		producer.stopProducing();
		assertEquals(Arrays.asList("Could not start USB streaming!"), handler.texts());

		// a rate the endpoint refuses
		handler.texts().clear();
		producer = producer(record.getAlternateSetting());
		producer.setConsumer(new CollectingConsumer());
		// 96000 Hz is above the 48000 Hz maximum that the record endpoint reports.
		producer.setAudioProperties(new AudioProperties(96000, 1, 16));
		producer.startProducing();
		producer.stopProducing();
		assertEquals(Arrays.asList("Requested sample rate could not be set!"), handler.texts());
	}

	@Test
	public void ringBufferWrapsAroundAndKeepsOneByteFree()
	{
		// With capacity 8 and one slot always left empty, at most 7 bytes are held, which lets
		// full be told apart from empty.
		final ByteDataRingBuffer buffer = new ByteDataRingBuffer(8);
		final byte[] out = new byte[8];
		assertEquals(0, buffer.read(out, 0, 8));
		assertEquals(7, buffer.free());

		// full: one byte stays free, the rest of the data is left
		assertEquals(7, buffer.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 0, 8));
		assertEquals(0, buffer.free());
		assertEquals(0, buffer.write(new byte[] {9}, 0, 1));
		// Reading 5 bytes leaves 6 and 7 in the buffer and moves the read position, so the next
		// write can wrap.
		assertEquals(5, buffer.read(out, 0, 5));

		// across the end of the array
		assertEquals(4, buffer.write(new byte[] {0, 9, 10, 11, 12}, 1, 4));
		// Writes 9 to 12 from offset 1 of the source, partly at the end of the array and partly at
		// its start.
		assertEquals(6, buffer.available());
		// The requested length of 8 is capped at the 6 bytes available, which exactly fill
		// out[2..7]; out[0] and out[1] still hold 1 and 2 from the first read.
		assertEquals(6, buffer.read(out, 2, 8));
		assertArrayEquals(new byte[] {1, 2, 6, 7, 9, 10, 11, 12}, out);
		assertEquals(0, buffer.available());
	}

	private GenericUsbAudioProducer producer(int alternateSetting)
	{
		// The endpoint and packet size come from the parsed record descriptor. alternateSetting is
		// passed in so a test can pick one the device lacks.
		final StreamingProperties streaming = new StreamingProperties(record.getEndpoint(), record.getMaxPacketSize(), 8, 4, 0, 16, 16, !record.getShortPacketsSupported());
		return new GenericUsbAudioProducer(nativeInterface, streaming, new UsbAudioV1SampleRateSetter(true, record.getEndpoint()), new UsbAudioV1AltInterfaceSetter(record.getInterface(), alternateSetting), handler);
	}

	private GenericUsbAudioConsumer consumer(int numberIsoPackets, AudioProperties properties)
	{
		final StreamingProperties streaming = new StreamingProperties(playback.getEndpoint(), playback.getMaxPacketSize(), numberIsoPackets, 4, 10, 16, 16, !playback.getShortPacketsSupported());
		// Works like producer, but for the playback stream, with numberIsoPackets chosen by each
		// test.
		final GenericUsbAudioConsumer consumer = new GenericUsbAudioConsumer(nativeInterface, streaming, new UsbAudioV1SampleRateSetter(true, playback.getEndpoint()), new UsbAudioV1AltInterfaceSetter(playback.getInterface(), playback.getAlternateSetting()), 20, handler);
		consumer.setAudioProperties(properties);
		return consumer;
	}

	/**
	 * Any AudioConsumer an app hands the producer; this one keeps the bytes.
	 */
	private static final class CollectingConsumer implements AudioConsumer
	{
		/**
		 * Gathers every byte the producer delivers, in order.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		boolean stopped;
		/**
		 * When set, each byte consume throws it, which breaks the producer's data chain.
		 */
		IOException failure;

		public void setAudioProperties(AudioProperties properties) {}

		public void consume(byte[] data, int offset, int length) throws IOException
		{
			if (failure != null)
				throw failure;
			bytes.write(data, offset, length);
		}

		/**
		 * Float data is ignored; only the byte path is recorded.
		 */
		public void consume(float[] floats, int offset, int length) {}

		public void startConsuming() {}

		public void pauseConsuming() {}

		public void resumeConsuming() {}

		public void stopConsuming()
		{
			stopped = true;
		}
	}
}
