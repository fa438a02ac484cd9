/*
 * Keeps two CVController objects for a pair of hand controllers and connects them to the
 * ControllerClient service. bindService registers bindCallback, which turns service events into
 * Handler messages handled on the main looper; there, bind state, connect state, main/sub roles
 * and handness are updated and the listener is told. Under CV2 (ControllerClient.getType() ==
 * CV2_TYPE) left and right keep fixed roles, while other types pick the main controller by the
 * service's index. The static sensor states are read only when the controller thread starts, so
 * enable6Dof must come before bind success or startControllerThread to have any effect.
 */
package com.quasavex.cvclient;

import static com.quasavex.cvclient.CVController.CONNECT;
import static com.quasavex.cvclient.CVController.DISCONNECT;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.quasavex.picovrlib.uecvcontrollerclient.UEBindControllerCallback;
import com.quasavex.picovrlib.uecvcontrollerclient.UEControllerClient;
import com.psmart.vrlib.VrActivity;

public class CVControllerManager {
	private final String TAG = "CVControllerManager";

	/**
	 * mainController and subController alias leftController and rightController; they start as
	 * left = main, right = sub and are swapped only on non-CV2 paths in the handler.
	 */
	CVController mainController, subController;
	CVController leftController, rightController;
	/**
	 * Seven floats shared by all instances; updateControllerData replaces the reference, and later
	 * connect-state changes resend whatever array was stored last.
	 */
	static float[] headsensor = { 0, 0, 0, 0, 0, 0, 0 };
	Context context;
	/**
	 * Within this class these two flags are only written, by isReal6Dof_and_Neck.
	 */
	public static boolean is6dof = true;
	public static boolean isNeck = true;
	boolean isBind;
	public boolean autoUpdate;
	public static final int CV2_TYPE = 4;
	/**
	 * Static and passed to start/stopControllerThread; the constructor resets both to 1,
	 * overwriting any earlier enable6Dof call.
	 */
	public static int headSensorState;	//cv head sensor state
	public static int handSensorState;  //cv hand sensor state

	CVControllerListener listener;

	public void SetIsEnbleHomeKey(boolean enable){
		leftController.CVControllerSetIsEnbleHomeKey(enable);
		rightController.CVControllerSetIsEnbleHomeKey(enable);
	}

	//update hand and neck data to ControllerClient
	public void updateControllerData(float[] headsensor) {

		PLOG.D(TAG, mainController + "  " + leftController);
		CVControllerManager.headsensor = headsensor;
		// Both controllers take the new head data before set2sdk pushes them, so the SDK never
		// receives a half-updated pair.
		leftController.updateData(headsensor);
		rightController.updateData(headsensor);

		leftController.set2sdk();
		rightController.set2sdk();
	}

	public void setListener(CVControllerListener l) {

		this.listener = l;
	}

	public CVControllerManager(Context context) {

		this.context = context;
		this.isBind = false;
		this.autoUpdate = true;

		// Left gets serial 0 and handness 0, right gets serial 1 and handness 1; the serial
		// numbers are what getControllerAbility is queried with.
		mainController = leftController = new CVController(this.context);
		subController = rightController = new CVController(this.context);

		leftController.serialNum = 0;
		rightController.serialNum = 1;

		leftController.setHandness(0);
		rightController.setHandness(1);
		//set sdk head sensor and hand sensor state 0/1
		headSensorState = 1;
		handSensorState = 1;
		leftController.setHandSensorState(handSensorState);
		rightController.setHandSensorState(handSensorState);
	}

	public void bindService() {

		// bindCallback is registered before the bind request so that bindSuccess cannot arrive
		// without a receiver.
		if (isBind == false//
				&& ControllerClient.isControllerServiceExisted(context)) {
			PLOG.I(TAG, "bindService enter");
			UEControllerClient.registerBindCallback(bindCallback);
			ControllerClient.bindControllerService(context);
		} else
			PLOG.I(TAG, "cvservice already binded");
	}

	public void unbindService() {

		if (isBind == true) {
			PLOG.I(TAG, "unbindService enter");
			// Order is stop thread, clear both callbacks, unbind, then clear isBind.
			ControllerClient.stopControllerThread(headSensorState, handSensorState);
			ControllerClient.registerBindCallback(null);
			ControllerClient.unbindControllerService(context);
			UEControllerClient.registerBindCallback(null);
			isBind = false;
		}else
			PLOG.I(TAG, "cvservice already unbinded");
	}

	/**
	 * All service events are replayed here on the main thread, so controller fields and the
	 * main/sub roles are only changed on that thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case msgBindSuccess:
					// isBind turns true only here, after the queued message runs, not at the
					// moment the service reports success.
					isBind = true;
					PLOG.I(TAG, "bind success, isBind = " + isBind);

					ControllerClient.setUnityVersion("2.8.0.0");
					ControllerClient.startControllerThread(headSensorState, handSensorState);

					leftController.setHandSensorState(handSensorState);
					rightController.setHandSensorState(handSensorState);

					break;
				case msgUnbindSuccess:
					PLOG.E(TAG, "unbind success, isBind = " + isBind);
					// An unbind is reported to the listener as onBindFail; isBind is not changed
					// here.
					if (listener != null)
						listener.onBindFail();
					break;
				case msgStateChange:
					int handness = VrActivity.getPvrHandness(context);

					PLOG.I(TAG, "controller state changed " + msg.arg1 + " "
							+ msg.arg2);
					// arg1 is the controller index (0 left, 1 right) and arg2 its new state,
					// compared against CONNECT and DISCONNECT.
					if (msg.arg1 == 0) {
						leftController.updateConnectState();
						leftController.state = msg.arg2;
						leftController.ability = ControllerClient
								.getControllerAbility(leftController.serialNum);

						if(ControllerClient.getType() == CV2_TYPE){

							// Example: left disconnects while right is connected and system
							// handness is 1, so both controllers get handness 1; when left
							// reconnects, left becomes 1 and right 0.
							if (msg.arg2 == DISCONNECT && rightController.getConnectState() == CONNECT)
							{ //左手柄（主手柄）断开连接且右手柄（副手柄）连接状态为true
								leftController.setHandness(handness);
								rightController.setHandness(handness);
							}
							//左手柄（主手柄）重连
							else if (msg.arg2 == CONNECT || rightController.getConnectState() == CONNECT){
								leftController.setHandness(1);
								rightController.setHandness(0);
							}
						}
					} else if (msg.arg1 == 1) {
						rightController.updateConnectState();
						rightController.state = msg.arg2;
						rightController.ability = ControllerClient
								.getControllerAbility(rightController.serialNum);

						if(ControllerClient.getType() == CV2_TYPE){

							if (msg.arg2 == DISCONNECT && leftController.getConnectState() == CONNECT)
							{ //右手柄（主手柄）断开连接且左手柄（副手柄）连接状态为true
							   leftController.setHandness(handness);
							   rightController.setHandness(handness);
							}
							//右手柄（主手柄）重连
							else if (msg.arg2 == CONNECT || rightController.getConnectState() == CONNECT){
								leftController.setHandness(1);
								rightController.setHandness(0);
							}
						}

					} else {
						PLOG.E(TAG, "error! msgStateChange arg1 = "
								+ msg.arg1);
					}

					if (listener != null) {
						// Data is refreshed only when a listener exists, and it happens before the
						// callback so the controller objects the listener fetches already hold
						// data.
						updateControllerData(headsensor); //更新数据。供应用获取手柄对象时，对象数据不会为null
						listener.onConnectStateChanged(msg.arg1, msg.arg2);
					}
					break;

				case msgThreadStart:

					PLOG.I(TAG, "controller thread started");

					leftController.updateConnectState();
					rightController.updateConnectState();
					
					// mainIndex matters only on the non-CV2 path below.
					int mainIndex = ControllerClient.getMainControllerIndex();
					int handness2 = VrActivity.getPvrHandness(context);

					if( ControllerClient.getType() == CV2_TYPE)
					{
						PLOG.I(TAG, "main controller changed  ControllerClient.getType() 4");
						mainController = leftController;
						subController = rightController;

					   // 处理发送的手柄index
						if ((leftController.getConnectState() == DISCONNECT) || (rightController.getConnectState() == DISCONNECT)) {
							leftController.setHandness(handness2);
							rightController.setHandness(handness2);

							PLOG.D(TAG, "++++++++++  msgThreadStart one controller disconnnect");
						} else {
							leftController.setHandness(1);
							rightController.setHandness(0);

							PLOG.D(TAG, "++++++++++  msgThreadStart two controller connnect");
						}
					}
					else
					{
						// The main controller takes the system handness and the sub takes the
						// opposite one; a handness other than 0 or 1 leaves the sub's value
						// unchanged.
						if (mainIndex == 0) {
						mainController = leftController;
						subController = rightController;
						
						leftController.setHandness(handness2);
						if (handness2 == 0){
							rightController.setHandness(1);
						}else if (handness2 == 1) {
							rightController.setHandness(0);
						}

					} else if (mainIndex == 1) {
						mainController = rightController;
						subController = leftController;
						
						rightController.setHandness(handness2);
						if (handness2 == 0){
							leftController.setHandness(1);
						}else if (handness2 == 1) {
							leftController.setHandness(0);
						}

					} else {
						PLOG.E(TAG, "getMainControllerIndex is " + mainIndex);
					}
					}

					if (listener != null) {
						listener.onThreadStart();
					}
					break;

				// arg1 carries the index of the new main controller reported by the service.
				case msgMainCtrChanged:

					PLOG.I(TAG, "main controller changed ");

					int handness3 = VrActivity.getPvrHandness(context);

					// CV2
					if( ControllerClient.getType() == CV2_TYPE)
					{
						PLOG.I(TAG, "main controller changed  ControllerClient.getType() 4");

						// 处理发送的手柄index
						if ((leftController.getConnectState() == DISCONNECT) || (rightController.getConnectState() == DISCONNECT)) {
							leftController.setHandness(handness3);
							rightController.setHandness(handness3);

							PLOG.D(TAG, "++++++++++  msgMainCtrChanged one controller disconnnect");
						} else {
							leftController.setHandness(1);
							rightController.setHandness(0);

							PLOG.D(TAG, "++++++++++  msgMainCtrChanged two controller connnect");
						}

					}
					else // CV1
					{
						if (msg.arg1 == 0) {
							mainController = leftController;
							subController = rightController;

							leftController.setHandness(handness3);
							if (handness3 == 0){
								rightController.setHandness(1);
							}else if (handness3 == 1) {
								rightController.setHandness(0);
							}

						} else if (msg.arg1 == 1) {
							mainController = rightController;
							subController = leftController;

							rightController.setHandness(handness3);
							if (handness3 == 0){
								leftController.setHandness(1);
							}else if (handness3 == 1) {
								leftController.setHandness(0);
							}

						} else {
							PLOG.E(TAG, "msgMainCtrChanged index is " + msg.arg1);
						}

						// 处理发送的手柄index
						if ((handness3 == 0) || (handness3 == 1)) {
							mainController.setHandness(handness3);
							subController.setHandness(1 - handness3);
						} else {
							mainController.setHandness(0);
							subController.setHandness(1);
						}
					}

					if (listener != null)
						listener.onMainControllerChanged(msg.arg1);
					break;
			}
		}
	};

	/**
	 * These codes are used only within this handler, to tell its message kinds apart.
	 */
	private final int msgBindSuccess = 1001;
	private final int msgUnbindSuccess = 1002;
	private final int msgStateChange = 1003;
	private final int msgThreadStart = 1004;
	private final int msgMainCtrChanged = 1005;

	private UEBindControllerCallback bindCallback = new UEBindControllerCallback() {

		@Override
		public void bindSuccess() {

			handler.sendEmptyMessage(msgBindSuccess);
			// The listener hears of success at once on the callback's thread, before the queued
			// message has set isBind.
			if(listener != null){
				listener.onBindSuccess();
			}
		}

		@Override
		public void unbindSuccess() {

			handler.sendEmptyMessage(msgUnbindSuccess);
		}

		@Override
		public void controllerConnectStateChanged(int index, int state) {

			Message msg = handler.obtainMessage();
			msg.what = msgStateChange;
			msg.arg1 = index;
			msg.arg2 = state;
			// Connect-state changes are handled at least 50 ms after the callback; main-controller
			// changes below are queued with no delay.
			handler.sendMessageDelayed(msg, 50);
		}

		@Override
		public void onMainControllerSerialNumChanged(int index) {

			Message msg = handler.obtainMessage();
			msg.what = msgMainCtrChanged;
			msg.arg1 = index;
			handler.sendMessage(msg);
		}

		@Override
		public void onControllerThreadStarted() {
			handler.sendEmptyMessage(msgThreadStart);
		}

		@Override
		public void onHandNessChanged(final int handness) {

			// Replayed on the main looper like the other callbacks. Only CV2 takes handness from
			// here; CV1 keeps its main/sub handness.
			if (Looper.myLooper() != handler.getLooper()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						onHandNessChanged(handness);
					}
				});
				return;
			}
			if (ControllerClient.getType() != CV2_TYPE)
				return;
			if ((leftController.getConnectState() == DISCONNECT) || (rightController.getConnectState() == DISCONNECT)) {
				leftController.setHandness(handness);
				rightController.setHandness(handness);

				PLOG.D(TAG, "++++++++++  onHandNessChanged one controller disconnnect");
			} else {
				leftController.setHandness(1);
				rightController.setHandness(0);

				PLOG.D(TAG, "++++++++++  onHandNessChanged two controller connnect");
			}
		}

		@Override
		public void onCVChannelChanged(int channel, int crc_result) {

			// Channel changes skip the handler and reach the listener on the callback's thread.
			if (listener != null)
				listener.onChannelChanged(channel, crc_result);
			else
				Log.i(TAG, "onCVChannelChanged mListener is null");
		}
	};

	//Handedness switch
	public CVController getMainController() {
		// Under non-CV2 these may point to different objects after a thread start or a
		// main-controller change, so callers should fetch them again rather than cache them.
		return mainController;
	}

	public CVController getSubController() {
		return subController;
	}

	public CVController getLeftController() {
		return leftController;
	}

	public CVController getRightController() {
		return rightController;
	}

	public int[] getControllerKeyEventUEExt() {
		int[] event={0};
		// Under CV2 the events for both controllers come from shared memory in one array; other
		// types get {0}.
		if(ControllerClient.getType() == CV2_TYPE) {
			event = ControllerClient.getDoubleControllerKeyEventUnityExtBySharmem();
		}
		return event;
	}
	public int[] getControllerKeyEventUEExt(int index) {
		int _index = index;
		// Under non-CV2 index 0 means the main controller and any other index the sub, mapped to
		// the physical slot; e.g. with right as main, index 0 becomes 1. Under CV2 the result is
		// always {0}.
		if(ControllerClient.getType() != CV2_TYPE) {
			if (index == 0)
				if (mainController == leftController)
					_index = 0;
				else
					_index = 1;
			else if (subController == leftController)
					_index = 0;
				else
					_index = 1;
		}

		int[] event={0};
		if(ControllerClient.getType() != CV2_TYPE) {
			event = ControllerClient.getControllerKeyEventUnityExt(_index);
		}
		return event;
	}

	public static int getControllerSensorStatus(int index) {
		// These static helpers pass the index through unchanged, with no main/sub mapping.
		return ControllerClient.getControllerSensorStatusBySharmem(index);
	}

	public static int[] getControllerTouchEventUEExt(int index) {
		return ControllerClient.getControllerTouchEvent(index);
	}

	public static int getControllerGripValueUEExt(int index) {
		return ControllerClient.getControllerGripValue(index);
	}

	public void enable6Dof(boolean state,boolean isneck){

		// state drives the head sensor and isneck the hand sensor; the values reach the service
		// only at the next thread start.
		headSensorState = state ? 1 : 0;
		handSensorState = isneck ? 1 : 0;
	}

	public void isReal6Dof_and_Neck(boolean state ,boolean isneck){

		CVControllerManager.is6dof = state;
		CVControllerManager.isNeck = isneck;
	}

	public void startControllerThread(){
		Log.i(TAG, "startControllerThread called");
		// Does nothing until bind success has been handled; it refreshes connect states and
		// registers bindCallback again before starting the thread.
		if(isBind){
			Log.i(TAG, "isbind startControllerThread called");
			leftController.updateConnectState();
			rightController.updateConnectState();
			UEControllerClient.registerBindCallback(bindCallback);
			ControllerClient.startControllerThread(headSensorState, handSensorState);
		}
	}

	public void stopControllerThread(){
		if(isBind){
			// Stops the thread and clears ControllerClient's callback, but keeps the service bound
			// and isBind true.
			ControllerClient.stopControllerThread(headSensorState, handSensorState);
			ControllerClient.registerBindCallback(null);
		}

	}
}
