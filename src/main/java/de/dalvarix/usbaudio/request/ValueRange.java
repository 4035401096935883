package de.dalvarix.usbaudio.request;

/**
 * An interval of values that are accepted for a certain control.
 * There is a minimum, a maximum, and a step size.
 */
final class ValueRange
{
	/**
	 * Minimum of the range.
	 */
	private final long min;
	
	/**
	 * Maximum of the range.
	 */
	private final long max;
	
	/**
	 * Constant step size between supported values. 
	 */
	private final long step;

	/**
	 * Creates a new V1 range. This range represents an interval on a unspecified value type.
	 * @param min Minimum of the value range.
	 * @param max Maximum of the value range.
	 * @param step Step size between the values. A step value of <code>0</code> means
	 * that only one value is supported.
	 */
	public ValueRange(long min, long max, long step)
	{
		super();
		
		this.min = min;
		this.max = max;
		this.step = step;
	}
	
	/**
	 * Returns the minimum of this range.
	 */
	private long getMin()
	{
		return min;
	}
	
	/**
	 * Returns the maximum of this range.
	 */
	private long getMax()
	{
		return max;
	}
	
	/**
	 * Returns the step size between values.
	 */
	private long getStep()
	{
		return step;
	}
	
	/**
	 * Returns the number of values that are accessible using this range. A zero step size yields one.
	 */
	public final int getStepCount()
	{
		if (step == 0)
		{
			return 1;
		}
		else
		{
			// max - min is converted to float, so differences beyond 2^24 lose precision.
			float delta = max-min;
			float result = delta / step;
			
			// round or floor the quotient depending on the deviation check
			int corrected;
			// (max-min)/delta divides the same value by itself, giving 1 for any nonzero delta.
			// Rounding therefore applies only when the quotient is within 0.01 of 1; otherwise it
			// is floored. Example: min 0, max 100, step 1 gives 100. When min equals max, the
			// check sees NaN and the result is 0.
			if (Math.abs(result-(max-min)/delta) < 0.01F)
			{
				corrected = Math.round(result);
			}
			else
			{
				corrected = (int)Math.floor(result);
			}
	
			return corrected;
		}
	}
}
