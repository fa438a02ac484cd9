/*
 * Drives one session in order: set the listener, bind and idle the main looper, connect the left
 * controller, poll three frames, then unbind. Input goes only through ControllerClient's static
 * fields, so each frame writes them first and then calls updateControllerData, whose result the
 * getters read back.
 */
package com.quasavex.cvclient;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

/**
 * Does the game plug-in's part under Robolectric: binds, connects the simulated left controller,
 * moves it and presses keys, and prints what the library reports. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CVClientExample {

	@Test
	public void run() {
		CVControllerManager manager = new CVControllerManager(RuntimeEnvironment.getApplication());
		// Set before bindService so that the bind and thread-start callbacks it triggers reach
		// this listener.
		manager.setListener(new CVControllerListener() {
			public void onBindSuccess() { System.out.println("onBindSuccess"); }
			public void onBindFail() { System.out.println("onBindFail"); }
			public void onThreadStart() { System.out.println("onThreadStart"); }
			public void onConnectStateChanged(int cnum, int state) {
				System.out.println("onConnectStateChanged " + cnum + " " + state);
			}
			public void onMainControllerChanged(int primarynum) {
				System.out.println("onMainControllerChanged " + primarynum);
			}
			public void onChannelChanged(int channel, int crc_result) {
				System.out.println("onChannelChanged " + channel + " " + crc_result);
			}
		});
		manager.bindService();
		// Lets the work posted during binding run before the controller is touched.
		shadowOf(Looper.getMainLooper()).idle();

		ControllerClient.Controller left = ControllerClient.controllers[0];
		left.connectionState = CVController.CONNECT;
		// The state is written first because handling the event refreshes from those fields; the
		// change is applied 50 ms after this call, hence the idleFor.
		ControllerClient.callback.controllerConnectStateChanged(0, CVController.CONNECT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

		float[] head = {0, 0, 0, 1, 0, 0, 0};
		for (int frame = 1; frame <= 3; frame++) {
			// Turned a little more each frame, moving 100 mm to the right.
			float angle = frame * 0.1f;
			left.sensorState = new float[]{0, (float) Math.sin(angle), 0, (float) Math.cos(angle),
					frame * 100, 1200, -300};
			// Key slots: touchpad 120 and 80, home off, app on in frames 1 and 3, click on, both
			// volume keys off, trigger 40, 80 then 120, battery 90.
			left.keyEvents = new int[]{120, 80, 0, frame % 2, 1, 0, 0, 40 * frame, 90};
			manager.updateControllerData(head);
			CVController main = manager.getMainController();
			System.out.println("frame " + frame + ": app " + main.getButtonState(ButtonNum.app)
					+ ", click " + main.getButtonState(ButtonNum.click)
					+ ", home " + main.getButtonState(ButtonNum.home)
					+ ", trigger " + main.getTriggerNum() + ", battery " + main.getBatteryLevel()
					+ ", orientation " + Arrays.toString(main.getOrientation())
					+ ", position " + Arrays.toString(main.getPosition()));
		}
		manager.unbindService();
	}
}
