/*
 * Measures elapsed wall-clock milliseconds: markStart records the current time, and updateElapsed
 * stores and returns the time since that mark.
 */
package com.valvonex.libndy;

/**
 * Simple elapsed-time measurement.
 */
public final class Stopwatch
{
	long startTime;
	long lastElapsed;

	public Stopwatch()
	{
	}

	private Stopwatch(boolean ignored) {
		markStart();
	}

	private void markStart() {
		startTime = System.currentTimeMillis();
	}

	private long updateElapsed() {
		lastElapsed = System.currentTimeMillis() - startTime;
		return lastElapsed;
	}

	private long getLastElapsed() {
		return lastElapsed;
	}

}
