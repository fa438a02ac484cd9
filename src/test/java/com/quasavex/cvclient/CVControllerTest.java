/*
 * Checks what each updateControllerData poll makes of the simulated sensor and key fields: poses
 * in metres, the arm model's positions, button, trigger and battery states, home- and volume-key
 * timing, vibration and prediction. Each test connects a controller through the stub fields,
 * binds, then polls with the fixed HEAD and reads the CVController or what the stub SDK recorded.
 */
package com.quasavex.cvclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import android.media.AudioManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import com.psmart.vrlib.QuasavexSDK;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

public class CVControllerTest extends CVClientTestBase {
	/**
	 * Head pose as qx, qy, qz, qw, px, py, pz: no rotation, at 1, 2, 3.
	 */
	private static final float[] HEAD = {0, 0, 0, 1, 1, 2, 3};

	@Test
	public void updateTakesThePoseFromTheSensorStateAndHandsItToTheSdk() {
		left.connectionState = CVController.CONNECT;
		left.ability = 2;
		left.sensorState = new float[]{0, 0.6f, 0, 0.8f, 250, 1500, -500};
		left.keyEvents[3] = 1;
		left.keyEvents[4] = 1;
		bind();
		manager.updateControllerData(HEAD);
		CVController controller = manager.getLeftController();
		assertArrayEquals(new float[]{0, 0.6f, 0, 0.8f}, controller.getOrientation(), 0);
		// Positions come in millimetres: 250, 1500 and -500 become 0.25, 1.5 and -0.5 m.
		assertArrayEquals(new float[]{0.25f, 1.5f, -0.5f}, controller.getPosition(), 1e-6f);
		// The SDK gets the raw millimetre pose, and app plus click pressed give key state 12; the
		// disconnected right gets an identity pose.
		assertArrayEquals(left.sensorState, QuasavexSDK.reinPose[0], 0);
		assertTrue(QuasavexSDK.reinConnected[0]);
		assertEquals(12, QuasavexSDK.reinKeyState[0]);
		assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0}, QuasavexSDK.reinPose[1], 0);
		assertFalse(QuasavexSDK.reinConnected[1]);
	}

	@Test
	public void armModelGivesTheJointPoseAndThePointerForUnknownJoints() {
		left.connectionState = CVController.CONNECT;
		left.ability = 2;
		left.sensorState = new float[]{0, 1, 0, 0, 250, 1500, -500};
		manager.enable6Dof(true, false);
		manager.isReal6Dof_and_Neck(false, false);
		bind();
		CVController controller = manager.getLeftController();
		controller.SetGazeType(2);
		controller.SetArmModelParm(3, 4, 5);
		// Joint 0 is the pointer at 0.6 m, 1 the wrist at 0.55, 2 the elbow at 0.3 and 3 the
		// shoulder at 0; the unknown 9 falls back to the pointer.
		int[] joints = {0, 1, 2, 3, 9};
		float[] depths = {0.6f, 0.55f, 0.3f, 0, 0.6f};
		for (int i = 0; i < joints.length; i++) {
			controller.SetArmJoint(joints[i]);
			manager.updateControllerData(HEAD);
			// Turned half a turn about y, the joint lies behind the right shoulder; z is negated.
			assertArrayEquals(new float[]{0.2f, -0.2f, -depths[i]}, controller.getPosition(), 1e-6f);
		}
		assertArrayEquals(new float[]{0, 1, 0, 0}, controller.getOrientation(), 0);
		// Handness 0 and gaze type 2 go ahead of the three parameters.
		assertArrayEquals(new float[]{0, 2, 3, 4, 5}, QuasavexSDK.armModelParameters, 0);
	}

	@Test
	public void armModelAddsTheHeadIn6DofAndTheTrackingOffsetIn3DofWithNeck() {
		left.connectionState = CVController.CONNECT;
		left.ability = 1;
		QuasavexSDK.trackingOriginPy = 1.6f;
		bind();
		CVController controller = manager.getLeftController();
		// With the identity sensor pose the pointer lies 0.6 ahead of the shoulder at 0.2, -0.2,
		// 0, and negating z gives 0.6. In 6DoF with neck the head's 1, 2, 3 is added, giving 1.2,
		// 1.8, 3.6.
		manager.updateControllerData(HEAD);
		assertArrayEquals(new float[]{1.2f, 1.8f, 3.6f}, controller.getPosition(), 1e-6f);
		manager.enable6Dof(false, true);
		manager.updateControllerData(HEAD);
		// With 6DoF off nothing is added.
		assertArrayEquals(new float[]{0.2f, -0.2f, 0.6f}, controller.getPosition(), 1e-6f);
		manager.enable6Dof(true, true);
		manager.isReal6Dof_and_Neck(false, true);
		manager.updateControllerData(HEAD);
		// Not real 6DoF but with neck, so only the tracking offset is added to y: -0.2 + 1.6 =
		// 1.4.
		assertArrayEquals(new float[]{0.2f, 1.4f, 0.6f}, controller.getPosition(), 1e-6f);
		manager.isReal6Dof_and_Neck(false, false);
		manager.updateControllerData(HEAD);
		assertArrayEquals(new float[]{0.2f, -0.2f, 0.6f}, controller.getPosition(), 1e-6f);
	}

	@Test
	public void buttonsFollowTheKeysAndReleaseOnDisconnect() {
		ControllerClient.type = CVControllerManager.CV2_TYPE;
		right.connectionState = CVController.CONNECT;
		right.keyEvents = new int[]{11, 22, 0, 1, 0, 1, 0, 70, 55};
		right.cv2KeyEvents = new int[]{1, 0, 1, 0};
		bind();
		manager.updateControllerData(HEAD);
		CVController controller = manager.getRightController();
		for (ButtonNum button : ButtonNum.values()) {
			// The keys alternate pressed and released, so exactly the odd ordinals read pressed.
			assertEquals(button.name(), button.ordinal() % 2 == 1, controller.getButtonState(button));
		}
		assertEquals(70, controller.getTriggerNum());
		assertEquals(55, controller.getBatteryLevel());
		assertArrayEquals(new int[]{11, 22}, controller.getTouchPad());
		connect(1, CVController.DISCONNECT);
		// The disconnect alone releases the buttons and zeroes the trigger, with no further poll.
		assertFalse(controller.getButtonState(ButtonNum.app));
		assertEquals(0, controller.getTriggerNum());
	}

	@Test
	public void homeHeldHalfASecondResetsOncePerPress() {
		left.connectionState = CVController.CONNECT;
		bind();
		// Held through 0 and then 499 ms there is no reset; one more millisecond reaches 500 and
		// resets, and holding 1000 ms longer adds no second reset.
		pollHome(true, 0);
		pollHome(true, 499);
		assertEquals(0, left.sensorResets);
		pollHome(true, 1);
		pollHome(true, 1000);
		assertEquals(1, left.sensorResets);
		assertEquals(1, QuasavexSDK.sensorResets);
		// Releasing after a long press does not start the launcher.
		pollHome(false, 0);
		assertEquals(0, ControllerClient.launcherStarts);
	}

	@Test
	public void shortHomePressStartsTheLauncherUnlessDisabled() {
		left.connectionState = CVController.CONNECT;
		bind();
		pollHome(true, 0);
		// Released before 500 ms, the press counts as short and starts the launcher once.
		pollHome(false, 499);
		assertEquals(1, ControllerClient.launcherStarts);
		manager.SetIsEnbleHomeKey(false);
		pollHome(true, 0);
		// With the home key disabled, a short press neither starts the launcher nor resets.
		pollHome(false, 100);
		assertEquals(1, ControllerClient.launcherStarts);
		assertEquals(0, left.sensorResets);
	}

	private void pollHome(boolean pressed, long afterMillis) {
		// Moves the clock that System.currentTimeMillis reads in the instrumented package, then
		// polls with the new key state.
		ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis));
		left.keyEvents[2] = pressed ? 1 : 0;
		manager.updateControllerData(HEAD);
	}

	@Test
	public void volumeKeyHeldTenPollsStepsTheVolume() {
		AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		left.connectionState = CVController.CONNECT;
		bind();
		left.keyEvents[5] = 1;
		// Nine polls with volume up held leave the volume at 5; the tenth steps it to 6, and ten
		// polls with volume down step it back.
		for (int poll = 1; poll <= 9; poll++) {
			manager.updateControllerData(HEAD);
		}
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		manager.updateControllerData(HEAD);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		left.keyEvents[5] = 0;
		left.keyEvents[6] = 1;
		for (int poll = 1; poll <= 10; poll++) {
			manager.updateControllerData(HEAD);
		}
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void vibrateReachesOnlyAConnectedController() {
		left.connectionState = CVController.CONNECT;
		bind();
		manager.getLeftController().setVibrateStrength(3);
		// Right is disconnected, so its strength never reaches the service.
		manager.getRightController().setVibrateStrength(4);
		assertEquals(3, left.vibrateStrength);
		assertEquals(0, right.vibrateStrength);
	}

	@Test
	public void dataPredictScalesThePositionOnBothPaths() {
		left.connectionState = CVController.CONNECT;
		left.sensorState = new float[]{0, 0, 0, 1, 1000, 2000, -3000};
		bind();
		CVController controller = manager.getLeftController();
		// Without a head sensor the prediction is seven zeros.
		assertArrayEquals(new float[7], controller.getDataPredict(5), 0);
		QuasavexSDK.mainSensor = new float[]{1, 2, 3, 4, 5, 6, 7};
		float[] predicted = {0, 0, 0, 1, 1, 2, -3};
		// On the CV1 path the position is scaled to metres, and the head is sent with its position
		// negated.
		assertArrayEquals(predicted, controller.getDataPredict(5), 0);
		assertArrayEquals(new float[]{1, 2, 3, 4, -5, -6, -7}, ControllerClient.predictHead, 0);
		// After switching type and calling updateConnectState, the CV2 path sends the head
		// unchanged, together with the time 6.
		ControllerClient.type = CVControllerManager.CV2_TYPE;
		controller.updateConnectState();
		assertArrayEquals(predicted, controller.getDataPredict(6), 0);
		assertArrayEquals(QuasavexSDK.mainSensor, ControllerClient.predictHead, 0);
		assertEquals(6, ControllerClient.predictTime, 0);
	}

	@Test
	public void logHidesDebugAtTheDefaultLevel() {
		PLOG.isInit = false;
		// Trace level 2 hides D but shows I, W and E.
		PLOG.TraceLevel = 2;
		PLOG.D("PLOGTest", "d");
		PLOG.I("PLOGTest", "i");
		PLOG.W("PLOGTest", "w");
		PLOG.E("PLOGTest", "e");
		List<String> shown = ShadowLog.getLogsForTag("PLOGTest").stream()
				.map(log -> log.msg).collect(Collectors.toList());
		assertEquals(Arrays.asList("i", "w", "e"), shown);
	}
}
