package de.dalvarix.usbaudio.descriptor;

import de.dalvarix.usbaudio.descriptor.control.AudioControlDescriptor;

import java.util.ArrayList;

/**
 * An arbitrary group of {@link AudioControlDescriptor}s.
 */
public final class Group
{
    private final int id;
    private final ArrayList items;
    private int cursor;

    public Group(int id)
    {
        this.id = id;

        items = new ArrayList();
        cursor = 0;
    }

    private int getId()
    {
        return id;
    }

    /**
     * @param acd
     *            the descriptor to insert at the front
     */
    public final void addFirst(AudioControlDescriptor acd)
    {
        items.add(0, acd);
    }

    /**
     * @return the first descriptor
     */
    public final AudioControlDescriptor getFirst()
    {
        return (AudioControlDescriptor) items.get(0);
    }

    /**
     * @return a new {@link Group} with the same id and the same items in the same order
     */
    public final Group copy()
    {
        Group group = new Group(id);
        for (int i = items.size() - 1; i >= 0; i--)
            group.addFirst((AudioControlDescriptor) items.get(i));

        return group;
    }

    /**
     * resets the iterator
     */
    public final void rewind()
    {
        cursor = 0;
    }

    /**
     * @return the next descriptor, or null if there is none
     */
    public final AudioControlDescriptor next()
    {
        if (cursor >= items.size())
            return null;

        return (AudioControlDescriptor) items.get(cursor++);
    }

}
