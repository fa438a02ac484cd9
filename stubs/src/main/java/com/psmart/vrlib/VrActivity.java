package com.psmart.vrlib;

import android.content.Context;

/**
 * Stand-in for the VR SDK's activity, which is the headset maker's and can't be had here. It only
 * answers the system handness, which examples and tests set.
 */
public class VrActivity {
	/** The system handness: 0 right, 1 left. */
	public static int pvrHandness = 0;

	/**
	 * @param context the app context
	 * @return the system handness
	 */
	public static int getPvrHandness(Context context) {
		return pvrHandness;
	}
}
