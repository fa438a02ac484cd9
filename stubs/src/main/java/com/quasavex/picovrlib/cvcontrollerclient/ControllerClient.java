package com.quasavex.picovrlib.cvcontrollerclient;

import android.content.Context;
import android.media.AudioManager;

import com.quasavex.picovrlib.uecvcontrollerclient.UEBindControllerCallback;

/**
 * Stand-in for the headset's controller service and its client library, which are the headset
 * maker's and can't be had here. Two simulated controllers, index 0 left and 1 right, live in the
 * public static fields: examples and tests set them as input and read back what the project sent.
 * Events other than bindSuccess and onControllerThreadStarted are raised by calling the registered
 * callback.
 */
public class ControllerClient {

	/**
	 * One simulated controller.
	 */
	public static class Controller {
		/** 0 disconnected, 1 connected. */
		public int connectionState;
		public int ability;
		/** qx, qy, qz, qw, px, py, pz; positions in mm. */
		public float[] sensorState = {0, 0, 0, 1, 0, 0, 0};
		public float[] acceleration = new float[3];
		public float[] angularVelocity = new float[3];
		/** Touchpad x, y, home, app, click, volume up, volume down, trigger, battery; 1 is pressed. */
		public int[] keyEvents = new int[9];
		/** CV2 keys AX, BY, LG, RG; 1 is pressed. */
		public int[] cv2KeyEvents = new int[4];
		public int[] extKeyEvents = new int[0];
		public int[] touchEvents = new int[0];
		public int gripValue;
		public int sensorStatus;
		/** The last strength sent. */
		public int vibrateStrength;
		/** How often the sensor was reset. */
		public int sensorResets;
	}

	public static Controller[] controllers = {new Controller(), new Controller()};
	/** The device type: 4 is CV2, anything else CV1. */
	public static int type = 1;
	public static int mainControllerIndex = 0;
	public static boolean serviceExisted = true;

	public static UEBindControllerCallback callback;
	public static boolean bound;
	public static boolean threadStarted;
	/** The head and hand sensor states of the last thread start or stop. */
	public static int[] threadSensorStates;
	public static String unityVersion;
	public static int launcherStarts;
	/** The head data and time of the last prediction request. */
	public static float[] predictHead;
	public static float predictTime;

	public static void registerBindCallback(UEBindControllerCallback bindCallback) {
		callback = bindCallback;
	}

	public static boolean isControllerServiceExisted(Context context) {
		return serviceExisted;
	}

	public static void bindControllerService(Context context) {
		bound = true;
		if (callback != null)
			callback.bindSuccess();
	}

	public static void unbindControllerService(Context context) {
		bound = false;
	}

	public static void setUnityVersion(String version) {
		unityVersion = version;
	}

	public static void startControllerThread(int headSensorState, int handSensorState) {
		threadStarted = true;
		threadSensorStates = new int[]{headSensorState, handSensorState};
		if (callback != null)
			callback.onControllerThreadStarted();
	}

	public static void stopControllerThread(int headSensorState, int handSensorState) {
		threadStarted = false;
		threadSensorStates = new int[]{headSensorState, handSensorState};
	}

	public static int getType() {
		return type;
	}

	public static int getMainControllerIndex() {
		return mainControllerIndex;
	}

	public static int getControllerConnectionState(int index) {
		return controllers[index].connectionState;
	}

	public static int getControllerAbility(int index) {
		return controllers[index].ability;
	}

	public static float[] getControllerSensorStateBySharmem(int index, float[] headData) {
		return controllers[index].sensorState.clone();
	}

	public static float[] getControllerSensorStateBySharmem(int index) {
		return controllers[index].sensorState.clone();
	}

	public static float[] getControllerFixedSensorState(int index) {
		return controllers[index].sensorState.clone();
	}

	public static float[] getControllerSensorDataPredict(int index, float[] head, float predictTimeNS) {
		SetHeadDataAndPreTime(head, predictTimeNS);
		return controllers[index].sensorState.clone();
	}

	public static void SetHeadDataAndPreTime(float[] head, float predictTimeNS) {
		predictHead = head.clone();
		predictTime = predictTimeNS;
	}

	public static float[] getControllerSensorStateWithHeadDataAndPreTime(int index) {
		return controllers[index].sensorState.clone();
	}

	public static float[] getControllerAcceleration(int index) {
		return controllers[index].acceleration.clone();
	}

	public static float[] getControllerAngularVelocity(int index) {
		return controllers[index].angularVelocity.clone();
	}

	public static int[] getControllerKeyEvent(int index) {
		return controllers[index].keyEvents.clone();
	}

	public static int[] getCV2ControllerKeyEvent(int index) {
		return controllers[index].cv2KeyEvents.clone();
	}

	/**
	 * @return the left controller's extension keys followed by the right one's
	 */
	public static int[] getDoubleControllerKeyEventUnityExtBySharmem() {
		int[] left = controllers[0].extKeyEvents;
		int[] right = controllers[1].extKeyEvents;
		int[] both = new int[left.length + right.length];
		System.arraycopy(left, 0, both, 0, left.length);
		System.arraycopy(right, 0, both, left.length, right.length);
		return both;
	}

	public static int[] getControllerKeyEventUnityExt(int index) {
		return controllers[index].extKeyEvents.clone();
	}

	public static int[] getControllerTouchEvent(int index) {
		return controllers[index].touchEvents.clone();
	}

	public static int getControllerGripValue(int index) {
		return controllers[index].gripValue;
	}

	public static int getControllerSensorStatusBySharmem(int index) {
		return controllers[index].sensorStatus;
	}

	public static void vibrateControllerStrength(int index, int strength) {
		controllers[index].vibrateStrength = strength;
	}

	public static void resetControllerSensorState(int index) {
		controllers[index].sensorResets++;
	}

	public static void startLauncher() {
		launcherStarts++;
	}

	public static void turnUpVolume(Context context) {
		stepVolume(context, 1);
	}

	public static void turnDownVolume(Context context) {
		stepVolume(context, -1);
	}

	private static void stepVolume(Context context, int step) {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + step;
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
	}
}
