package com.pribevex.ensilo;

/**
 * Time and progress helpers for the music player's seek bar.
 */
public class Utilities
{
	/**
	 * Returns m:ss, or h:mm:ss from one hour on, e.g. 65000 gives "1:05".
	 */
	public String milliSecondsToTimer(long milliseconds)
	{
		long hours = milliseconds / (1000 * 60 * 60);
		long minutes = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		long seconds = (milliseconds % (1000 * 60)) / 1000;

		if (hours > 0)
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		return String.format("%d:%02d", minutes, seconds);
	}

	/**
	 * Returns how far currentDuration is into totalDuration, in whole percent.
	 */
	public int getProgressPercentage(long currentDuration, long totalDuration)
	{
		return (int) (100.0 * currentDuration / totalDuration);
	}
}
