package de.dalvarix.usbaudio.timeline;

/**
 * A {@link Node} holding a time value.
 */
public final class Marker extends Node
{
    private final short code;
    private final long time;

    private Marker(short code, long time)
    {
        this.code = code;
        this.time = time;
    }

    @Override
    public final short getCode()
    {
        return code;
    }

    /**
     * @return the time
     */
    public final long getTime()
    {
        return time;
    }

}
