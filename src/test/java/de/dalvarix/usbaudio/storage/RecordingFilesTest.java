/*
 * Checks three things about RecordingFiles: that it creates its directory, that it reports space
 * from the file system's available blocks, and that it names successive recordings apart by a
 * millisecond timestamp. Because of the timestamp, two recordings in one directory end up in two
 * files.
 */
package de.dalvarix.usbaudio.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordingFilesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void twoRecordingsInOneDirectoryKeepTwoFiles() throws Exception
	{
		final String directory = new File(folder.getRoot(), "recordings").getPath();
		final RecordingFiles first = new RecordingFiles(directory, "recording", "wav");
		assertTrue(first.ensureDirectory());
		ShadowStatFs.registerStats(directory, 100, 50, 40);
		// Robolectric's stats give 100 blocks, 50 free and 40 available. availableBytes follows
		// the 40 available blocks times the block size.
		assertEquals(40L * ShadowStatFs.BLOCK_SIZE, first.availableBytes());

		final String firstName = first.nextFileName();
		assertTrue(new File(firstName).createNewFile());
		// The sleep moves the clock past the millisecond in the name, so the second name differs
		// even though it comes from a fresh RecordingFiles.
		Thread.sleep(5);
		final String secondName = new RecordingFiles(directory, "recording", "wav").nextFileName();

		assertNotEquals(firstName, secondName);
		assertTrue(secondName.matches(".*recording__\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}-\\d{3}_0000\\.wav"));
		assertTrue(new File(secondName).createNewFile());
		assertEquals(2, new File(directory).list().length);
	}
}
