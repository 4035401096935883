package de.dalvarix.usbaudio.timeline;

/**
 * A {@link Node} is an element of a {@link Timeline}. Besides ordinary items a {@link Timeline} may hold
 * nodes that carry information about the {@link Timeline} itself, such as {@link Marker}s.
 * 
 * @see Timeline
 */
public abstract class Node
{
    public abstract short getCode();
}
