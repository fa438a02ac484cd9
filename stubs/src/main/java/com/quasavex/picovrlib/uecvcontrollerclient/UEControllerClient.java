package com.quasavex.picovrlib.uecvcontrollerclient;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

/**
 * Stand-in for the controller service client's engine entry, which is the headset maker's and
 * can't be had here. It fills the same callback slot as ControllerClient.registerBindCallback.
 */
public class UEControllerClient {

	/**
	 * Registers the callback that the simulated service calls.
	 *
	 * @param callback the callback, or null to clear it
	 */
	public static void registerBindCallback(UEBindControllerCallback callback) {
		ControllerClient.registerBindCallback(callback);
	}
}
