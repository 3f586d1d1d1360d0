import java.util.Random;

/**
 * An unbiased Random class for J2ME.
 */

public class UnbiasedRandom extends Random
{
	public UnbiasedRandom()
	{
	}

	/**
	 * Returns an random integer between 0 and range-1, inclusive.
	 */
	public int nextInt(int range)
	{
		// A 31-bit value times a power of two, shifted right 31, keeps the top bits, so every
		// result is equally likely.
		if ((range & -range) == range) // test if range is a power of two
			return (int) ((range * (long) next(31)) >> 31);
		for (;;)
		{
			int val = next(31);
			int mod = val % range;
			// as long as val is in a range not dividable by range, loop.
			if (val - mod + (range - 1) >= 0)
			{
				return mod;
			}
		}
	}
}
