/*
 * Holds an immutable node code together with a numerator and denominator; the only constructor is
 * private, so instances can only be made by code inside this class.
 */
package de.dalvarix.usbaudio.timeline;

/**
 * A {@link Node} holding a ratio by which a {@link Timeline} is scaled.
 */
public final class Ratio extends Node
{
    private final short code;
    private final int numerator;
    private final int denominator;

    private Ratio(short code, int numerator, int denominator)
    {
        this.code = code;
        this.numerator = numerator;
        this.denominator = denominator;
    }

    @Override
    public final short getCode()
    {
        return code;
    }

    public final int getNumerator()
    {
        return numerator;
    }

    public final int getDenominator()
    {
        return denominator;
    }

}
