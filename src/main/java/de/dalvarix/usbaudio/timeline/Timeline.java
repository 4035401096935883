package de.dalvarix.usbaudio.timeline;

import java.util.ArrayList;

/**
 * A {@link Timeline} is an ordered list of {@link Node}s. Some of the {@link Node}s ({@link Marker}s and
 * {@link Ratio}s) hold information about the {@link Timeline} itself instead of being real items.
 * 
 * @see Node
 * @see Pair
 * @see Marker
 */
public final class Timeline
{
    private final ArrayList items;

    private int cursor;

    {
        items = new ArrayList();
        cursor = 0;
    }

    public Timeline()
    {}

    /**
     * Prepends a {@link Node} to this {@link Timeline}: this means it is traveled first
     * 
     * @param node
     *            - the {@link Node}
     */
    private void prepend(Node node)
    {
        items.add(0, node);
    }

    /**
     * Returns the time of a leading {@link Marker}, scaled by every {@link Ratio} in this {@link Timeline}.
     * 
     * @return the scaled time, or -1 if a {@link Marker} is found at any other than the first position
     */
    public final long getRate()
    {
        long rate = -1;

        for (int i = 0; i < items.size(); i++)
        {
            Node node = (Node) items.get(i);
            if (node instanceof Marker)
            {
                if (i == 0)
                    rate = ((Marker) node).getTime();
                else
                    return -1;
            }

            if (node instanceof Ratio)
            {
                rate *= (float) ((Ratio) node).getNumerator() / ((Ratio) node).getDenominator();
            }
        }

        return rate;
    }

    /**
     * Resets the iterator
     */
    private void reset()
    {
        cursor = 0;
    }

    /**
     * Returns the next {@link Node} at or after the cursor position that is not a {@link Ratio}.
     * {@link Ratio}s are skipped by advancing the cursor; the returned {@link Node} itself does not advance
     * it.
     * 
     * @return The next {@link Node} that is not a {@link Ratio}, or null if there is none
     */
    private Node nextItem()
    {
        while (cursor < items.size())
        {
            Node item = (Node) items.get(cursor);

            if (!(item instanceof Ratio))
                return item;

            cursor++;
        }

        return null;
    }

}
