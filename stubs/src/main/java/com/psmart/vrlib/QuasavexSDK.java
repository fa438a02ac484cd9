package com.psmart.vrlib;

/**
 * Stand-in for the VR SDK, a renderer that is the headset maker's and can't be had here. It holds
 * the head sensor and the tracking-origin offset that examples and tests set, records what the
 * project sent, and has a small arm model: the orientation is the controller's quaternion and each
 * joint lies at a shoulder point on the handness side plus the joint's offset turned by it.
 */
public class QuasavexSDK {
	/** The head sensor as GetMainSensor answers it; null until set. */
	public static float[] mainSensor;
	public static float trackingOriginPy;
	public static int sensorResets;
	/** Per controller: qx, qy, qz, qw, px, py, pz of the last setReinPosition. */
	public static float[][] reinPose = new float[2][];
	public static boolean[] reinConnected = new boolean[2];
	public static int[] reinKeyState = new int[2];
	/** What the arm model was handed: handness, gaze type and the three parameters. */
	public static float[] armModelParameters;

	private static final float[] ELBOW = {0, 0, -0.3f};
	private static final float[] WRIST = {0, 0, -0.55f};
	private static final float[] POINTER = {0, 0, -0.6f};
	private static float[] quaternion = {0, 0, 0, 1};
	private static float[] shoulder = new float[3];

	public static float[] GetMainSensor() {
		return mainSensor == null ? null : mainSensor.clone();
	}

	public static void resetSensorWithOption(int option1, int option2, int option3) {
		sensorResets++;
	}

	public static float getUE3DofTrackingOriginPy() {
		return trackingOriginPy;
	}

	public static void setReinPosition(float qx, float qy, float qz, float qw, float px, float py,
			float pz, int index, boolean connected, int keyState) {
		reinPose[index] = new float[]{qx, qy, qz, qw, px, py, pz};
		reinConnected[index] = connected;
		reinKeyState[index] = keyState;
	}

	public static void setControllerData(float[] sensorState, float[] acceleration,
			float[] angularVelocity, int[] keyEvents) {
		quaternion = new float[]{sensorState[0], sensorState[1], sensorState[2], sensorState[3]};
	}

	/**
	 * @param handness 0 right, 1 left
	 */
	public static void setArmModelParameter(int handness, int gazeType, float param1, float param2,
			float param3) {
		armModelParameters = new float[]{handness, gazeType, param1, param2, param3};
	}

	public static void calcArmModelParameters() {
		shoulder = new float[]{armModelParameters[0] == 1 ? -0.2f : 0.2f, -0.2f, 0};
	}

	public static void getPointerPose(float[] orientation, float[] position) {
		pose(POINTER, orientation, position);
	}

	public static void getWristPose(float[] orientation, float[] position) {
		pose(WRIST, orientation, position);
	}

	public static void getElbowPose(float[] orientation, float[] position) {
		pose(ELBOW, orientation, position);
	}

	public static void getShoulderPose(float[] orientation, float[] position) {
		pose(new float[3], orientation, position);
	}

	/**
	 * Writes the quaternion and the shoulder plus offset turned by it: v + 2w(u x v) + 2u x (u x v).
	 */
	private static void pose(float[] offset, float[] orientation, float[] position) {
		float x = quaternion[0], y = quaternion[1], z = quaternion[2], w = quaternion[3];
		float tx = 2 * (y * offset[2] - z * offset[1]);
		float ty = 2 * (z * offset[0] - x * offset[2]);
		float tz = 2 * (x * offset[1] - y * offset[0]);
		position[0] = shoulder[0] + offset[0] + w * tx + y * tz - z * ty;
		position[1] = shoulder[1] + offset[1] + w * ty + z * tx - x * tz;
		position[2] = shoulder[2] + offset[2] + w * tz + x * ty - y * tx;
		System.arraycopy(quaternion, 0, orientation, 0, 4);
	}
}
