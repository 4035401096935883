/*
 * Holds two codes, and getCode reports only the first, while the second is read only inside the
 * class.
 */
package de.dalvarix.usbaudio.timeline;

/**
 * A {@link Node} holding two codes.
 */
public final class Pair extends Node
{
    private final short first;
    private final short second;

    private Pair(short first, short second)
    {
        this.first = first;
        this.second = second;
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
