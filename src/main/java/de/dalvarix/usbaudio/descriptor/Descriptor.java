package de.dalvarix.usbaudio.descriptor;

/**
 * Abstract superclass for descriptors.
 */
public abstract class Descriptor
{
    /**
     * simple constant for newline chars in string buffers outputs
     */
    public static final String NEWLINE = "\n";

    /**
     * returns the descriptor type of this descriptor
     * 
     * @return the descriptor type
     */
    public abstract short getType();

    /**
     * @return the length of this descriptor
     */
    public abstract short getLength();

    /**
     * @return a descriptor specific flag value
     */
    public abstract short getFlags();

    public abstract short getValue(short index);

    public abstract void setString(short index, String value);

    public abstract String getString(short index);

    public abstract void print();
}
