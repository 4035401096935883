package de.dalvarix.usbaudio.storage;

import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * class for creating the file names of recording files, gives functionality to get the File Names,
 * get and manage a directory and hold init information
 */
public final class RecordingFiles
{
    private final String directory;
    private final String prefix;
    private final String extension;
    private int counter;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");

    public RecordingFiles(String directory, String prefix, String extension)
    {
        this.directory = directory;
        this.prefix = prefix;
        this.extension = extension;
    }

    /**
     * returns true if the directory of the recording files set exists or was created
     * 
     * @return true if so
     */
    public final boolean ensureDirectory()
    {
        File dir = new File(directory + File.separator);

        if (!dir.exists())
            return dir.mkdirs();
        else
            return true;
    }

    /**
     * returns the next file name, built from a time stamp and a file counter for name distinction
     * 
     * @return a file path string
     */
    public final String nextFileName()
    {
        String counterStr = new DecimalFormat("0000").format(counter);
        counter++;

        return directory + File.separator + prefix + "__" + dateFormat.format(new Date()) + "_" + counterStr
                + "." + extension;
    }

    /**
     * returns the available storage bytes left
     * 
     * @return the free storage
     */
    public final long availableBytes()
    {
        StatFs statFs = new StatFs(directory);
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

}
