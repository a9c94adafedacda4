/*
 * Stand-in for the Samsung phone backlight API, so the reader builds and runs
 * without the vendor library: it only remembers the requested state.
 */
package com.samsung.util;

public class LCDLight {
	/** Milliseconds the light was last switched on for; 0 when off. */
	static int onTime;

	public static void on(int ms) {
		onTime = ms;
	}

	public static void off() {
		onTime = 0;
	}
}
