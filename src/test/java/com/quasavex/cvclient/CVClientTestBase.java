/*
 * Gives every test a fresh start. The stubs keep all controller and SDK state in static fields
 * that outlive a test, so @Before resets them, and the manager's own is6dof and isNeck flags,
 * before constructing the manager. Tests call bind() before raising any event, because
 * ControllerClient.callback stays null until binding registers it.
 */
package com.quasavex.cvclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.psmart.vrlib.QuasavexSDK;
import com.psmart.vrlib.VrActivity;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

/**
 * Resets the stand-ins' static state and creates a CVControllerManager with a listener that
 * records each callback, as the game's plug-in would. The library's package is instrumented so
 * that its System.currentTimeMillis follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quasavex.cvclient")
public abstract class CVClientTestBase {
	protected CVControllerManager manager;
	/**
	 * Each callback is stored as a string such as "connect 0 1". After bind() the list holds
	 * "bindSuccess" and "threadStart", so later events start at index 2.
	 */
	protected final List<String> calls = new ArrayList<>();
	protected ControllerClient.Controller left;
	protected ControllerClient.Controller right;

	@Before
	public void resetStandIns() {
		// Fresh simulated controllers are kept in left and right, so tests set the very objects
		// ControllerClient reads; index 0 is left and 1 is right.
		left = new ControllerClient.Controller();
		right = new ControllerClient.Controller();
		ControllerClient.controllers = new ControllerClient.Controller[]{left, right};
		// Type 1 is CV1; tests that need CV2 set CV2_TYPE afterwards.
		ControllerClient.type = 1;
		ControllerClient.mainControllerIndex = 0;
		ControllerClient.serviceExisted = true;
		ControllerClient.callback = null;
		ControllerClient.bound = false;
		ControllerClient.threadStarted = false;
		ControllerClient.threadSensorStates = null;
		ControllerClient.launcherStarts = 0;
		QuasavexSDK.mainSensor = null;
		QuasavexSDK.trackingOriginPy = 0;
		QuasavexSDK.sensorResets = 0;
		QuasavexSDK.reinPose = new float[2][];
		QuasavexSDK.reinConnected = new boolean[2];
		VrActivity.pvrHandness = 0;
		// Both true means 6DoF with neck, which the tests expect to start the thread with head and
		// hand states {1, 1}.
		CVControllerManager.is6dof = true;
		CVControllerManager.isNeck = true;
		manager = new CVControllerManager(RuntimeEnvironment.getApplication());
		manager.setListener(new CVControllerListener() {
			public void onBindSuccess() { calls.add("bindSuccess"); }
			public void onBindFail() { calls.add("bindFail"); }
			public void onThreadStart() { calls.add("threadStart"); }
			public void onConnectStateChanged(int cnum, int state) { calls.add("connect " + cnum + " " + state); }
			public void onMainControllerChanged(int primarynum) { calls.add("main " + primarynum); }
			public void onChannelChanged(int channel, int crc_result) { calls.add("channel " + channel + " " + crc_result); }
		});
	}

	protected void bind() {
		manager.bindService();
		idle();
	}

	/** Sets the simulated controller's state and raises the change, handled 50 ms later. */
	protected void connect(int index, int state) {
		ControllerClient.controllers[index].connectionState = state;
		ControllerClient.callback.controllerConnectStateChanged(index, state);
		// 50 ms is the delay before the manager handles the change; at 49 ms nothing has been
		// applied yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void assertHandness(int leftHandness, int rightHandness) {
		assertEquals(leftHandness, manager.getLeftController().getHandness());
		assertEquals(rightHandness, manager.getRightController().getHandness());
	}
}
