/*
 * Stand-in for the Samsung phone vibrator API, so the reader builds and runs
 * without the vendor library: it only remembers the last request.
 */
package com.samsung.util;

public class Vibration {
	static int lastDuration, lastStrength;

	public static void start(int duration, int strength) {
		lastDuration = duration;
		lastStrength = strength;
	}
}
