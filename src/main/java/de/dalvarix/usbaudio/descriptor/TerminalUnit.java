package de.dalvarix.usbaudio.descriptor;

import de.dalvarix.usbaudio.descriptor.control.AudioControlDescriptor;

import java.util.ArrayList;

/**
 * A {@link TerminalUnit} is connected with an {@link AudioControlDescriptor} and holds some links in a
 * list.
 */
public final class TerminalUnit
{
    private final int id;
    private final String name;
    private final AudioControlDescriptor kind;

    private final ArrayList links;
    private int count;

    public TerminalUnit(int id, String name, AudioControlDescriptor kind)
    {
        this.id = id;
        this.name = name;
        this.kind = kind;

        links = new ArrayList();
        count = 0;
    }

    public final int getId()
    {
        return id;
    }

    /**
     * @return the name
     */
    public final String getName()
    {
        return name;
    }

    /**
     * @return the kind
     */
    public final AudioControlDescriptor getKind()
    {
        return kind;
    }

    /**
     * @param link
     *            the link to append
     */
    public final void addLink(int link)
    {
        links.add(Integer.valueOf(link));
    }

    public final void increment()
    {
        count++;
    }

    /**
     * @return the count
     */
    private int getCount()
    {
        return count;
    }

    /**
     * removes and returns the first link
     * 
     * @return the first link
     */
    public final Integer pollLink()
    {
        return (Integer) links.remove(0);
    }

    /**
     * @return the links
     */
    public final Integer[] getLinks()
    {
        return (Integer[]) links.toArray(new Integer[] {});
    }

}
