package de.dalvarix.usbaudio.timeline;

/**
 * A {@link Node} holding two codes.
 */
public final class Pair extends Node
{
    private final short first;
    private final short second;

    private Pair(short code1, short code2)
    {
        this.first = code1;
        this.second = code2;
    }

    @Override
    public final short getCode()
    {
        return first;
    }

    private short getSecond()
    {
        return second;
    }

}
