package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibration motor (Nokia UI API), which no registry here serves: it only
 * reports each request on standard output.
 */
public class DeviceControl {

	public static void startVibra(int strength, long duration) {
		System.out.println("vibra: strength " + strength + ", " + duration + " ms");
	}

}
