package com.quasavex.picovrlib.uecvcontrollerclient;

/**
 * Stand-in for the controller service client's callback interface, which is the headset maker's
 * and can't be had here. CVControllerManager implements it; the stand-in ControllerClient calls it.
 */
public interface UEBindControllerCallback {
	void bindSuccess();
	void unbindSuccess();
	void controllerConnectStateChanged(int index, int state);
	void onMainControllerSerialNumChanged(int index);
	void onControllerThreadStarted();
	void onHandNessChanged(int handness);
	void onCVChannelChanged(int channel, int crc_result);
}
