package com.quasavex.cvclient;

import android.content.Context;
import android.util.Log;

import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;
import com.psmart.vrlib.QuasavexSDK;

/**
 * Caches one controller's state polled through ControllerClient; most values change only when
 * updateData or updateConnectState runs.
 */
public class CVController{
	private final String TAG = "CVControllerCilent" ;
	/** The state of DISCONNECT. */
	public final static int DISCONNECT = 0;
	/** The state of CONNECT. */
	public final static int CONNECT = 1;

	/** The App context. */
	private Context context;
	/** Milliseconds the home key has to be held before the sensor is reset. */
	private final long recenterDelay = 500;
	/** The auto update flag. */
	public boolean autoUpdate = true;
	/**
	 * Counted in updateData calls, not time: a held volume button changes volume once every 10
	 * polls.
	 */
	private final int VOLUMEHOLDCOUNT = 10;
	private int volumeUpHoldCount = 0;
	private int volumeDownHoldCount = 0;

	/** The serial num. */
	protected int serialNum;
	/** The state of controller. */
	protected int state;
	/** The ability of controller. */
	protected int ability;

	/** The sensor state of controller. */
	private float[] sensorState;
	/** The acceleration of controller. */
	private  float[] acceleration;
	/** The Angular Velocity of controller. */
	private  float[] angularVelocity;
	/** The orientation of controller. */
	private  float[] orientation;
	/** The position of controller. */
	private  float[] position;
	/**
	 * Set only in the 3DoF neck case of updateData and added to position[1] there.
	 */
	private float trackingOriginOffset;

	/** The Key Events of controller. */
	private  int[] keyEvents;

	/**
	 * Read only when deviceType is CVControllerManager.CV2_TYPE; the CV2 button flags stay false on
	 * other devices.
	 */
	private int[] cv2KeyEvents;

	protected float[] headSensor;
	public boolean useHeadSensor ;

	private  long lastHomePressTime = 0;
	private  long currentTime = 0;

	private int touchPadX;
	private int touchPadY;
	private boolean homePressed;
	private boolean appPressed;
	private boolean clickPressed;
	private boolean volumeUpPressed;
	private boolean volumeDownPressed;
	private boolean homeLongPressHandled;

	private boolean buttonAXPressed;
	private boolean buttonBYPressed;
	private boolean buttonLGPressed;
	private boolean buttonRGPressed;

	private int triggerNum;
	/** The Battery Level of controller. */
	private int batteryLevel;
	/** The handedness passed to the arm model. */
	private int handness;
	/** The gaze type passed to the arm model. */
	private int gazeType = 1;
	/** The first arm model parameter. */
	private float armModelParam1 = 0;
	/** The second arm model parameter. */
	private float armModelParam2 = 0;
	/** The third arm model parameter. */
	private float armModelParam3 = 15;
	/** The joint whose pose is reported: 0: pointer, 1: wrist, 2: elbow, 3: shoulder. */
	private int armJoint = 0;
	/** The handSensor state. */
	private int handSensorState;
	/** Whether a short home key press starts the launcher. */
	private boolean homeKeyEnabled;
	/**
	 * Home state from the previous updateData, so checkHomeButton can tell press, hold and release
	 * apart.
	 */
	private boolean previousHomePressed;
	/** device type*/
	private int deviceType;


	/**
	 * Instantiates a new CV controller.
	 *
	 * @param context the context
	 */
	public CVController(Context context) 
	{
		state = DISCONNECT ;
		useHeadSensor = true;
		// Seven values in setHeadSensor order: px, py, pz, qx, qy, qz, qw.
		headSensor = new float[]{0,0,0,0,0,0,0};
		// Identity quaternion with w last, so the pose is valid before the first update.
		orientation = new float[] {0,0,0,1};
		position = new float[] {0,0,1000};
		this.context = context ;
		this.homeKeyEnabled = true;//home key enabled by default
	}


	/**
	 * set arm joint.
	 * @param joint   0: pointer, 1: wrist, 2: elbow, 3: shoulder.
	 * */
	public void SetArmJoint(int joint) {
		armJoint = joint ;
	}
	/**
	 * get arm joint.
	 * @return   joint : 0: pointer, 1: wrist, 2: elbow, 3: shoulder.
	 * */
	public int GetArmJoint() {
		return armJoint;
	}

	/**
	 * set gaze type.
	 * @param type the gaze type passed to the arm model
	 * */
	public void SetGazeType(int type) {
		gazeType = type ;
	}
	/**
	 * get gaze type.
	 * @return   type : the gaze type passed to the arm model
	 * */
	public int GetGazeType() {
		return gazeType;
	}
	/**
	 * set arm model param .
	 * @param parm1,parm2,parm3: arm model params
	 * */
	public void SetArmModelParm(float parm1 ,float parm2 ,float parm3) {
		armModelParam1 = parm1;
		armModelParam2 = parm2;
		armModelParam3 = parm3;
	}
	/**
	 * get arm model param .
	 * @return  float[] {parm1,parm2,parm3}: arm model params
	 */
	public float[] GetArmModelParm() {
		return new float[]{armModelParam1 ,armModelParam2,armModelParam3};
	}

	/**
	 * set if enbale homekey.
	 * @param isEnble true to let a short home key press start the launcher
	 * */
	public void CVControllerSetIsEnbleHomeKey(boolean isEnble) {
		homeKeyEnabled = isEnble;
	}

	/**
	 * update the  connect state of controller.
	 */
	public void updateConnectState() 
	{
		deviceType = ControllerClient.getType();
		Log.d(TAG,"deviceType = "+deviceType);
		state = ControllerClient.getControllerConnectionState(serialNum);
		Log.d(TAG,"serialNum = " +serialNum +" state "+state);
		// Ability is only refreshed while connected and otherwise keeps its last value.
		if(state == CONNECT)
		{
			ability = ControllerClient.getControllerAbility(serialNum);
			PLOG.D(TAG,"controller "+serialNum +" ability " + ability);
		} 
	}

	/**
	 * set the vibrate strength of controller.
	 * @param strength the vibrate strength
	 */
	public void setVibrateStrength(int strength ) 
	{
		if(state == DISCONNECT) 
		{
			return;
		}
		ControllerClient.vibrateControllerStrength(serialNum ,strength);
	}

	/**
	 * reset the sensor algorithm .
	 */
	public void resetSensor() 
	{
		if(state == DISCONNECT) 
		{
			return;
		}
		PLOG.I(TAG,"controller"+serialNum +" resetSensor");
		QuasavexSDK.resetSensorWithOption(0 ,1 ,1 );
		ControllerClient.resetControllerSensorState(serialNum);
	}

	/**
	 * Get the state of a button
	 *
	 * @param buttonNum the button
	 * @return the state of the button,true is Pressed, false is normal.
	 */
	public boolean getButtonState(ButtonNum buttonNum ) 
	{

		// A disconnected controller reports every button released, whatever was cached last.
		if(state == DISCONNECT) 
		{
			return false;
		}
		switch (buttonNum) {
			case home:
				return homePressed;
			case app:
				return appPressed;
			case click:
				return clickPressed;
			case volumeUp:
				return volumeUpPressed;
			case volumeDown:
				return volumeDownPressed;
			case buttonAX:
				return buttonAXPressed;
			case buttonBY:
				return buttonBYPressed;
			case buttonLG:
				return buttonLGPressed;
			case buttonRG:
				return buttonRGPressed;
			default:
				break;
		}
		return false;
	}

	/**
	 * Get the trigger Key state.
	 *
	 * @return triggerNum the trigger value
	 */
	public int getTriggerNum() 
	{

		if(state == DISCONNECT) 
		{
			return 0;
		}
		return triggerNum   ;
	}

	/**
	 * Gets the battery level.
	 *
	 * @return the battery level.
	 */
	public int getBatteryLevel() 
	{
		// Not gated on connection, so this is the last polled level.
		return batteryLevel;
	}

	/**
	 * @return the orientation
	 */
	public float[] getOrientation() 
	{
		// The same array is overwritten by updateData, so callers see later updates and their
		// writes change this state.
		return orientation;
	}
	/**
	 * @return the position
	 */
	public float[] getPosition() 
	{
		return position;
	}
	/**
	 * @return the acceleration
	 */
	public float[] getAcc() 
	{
		// Replaced by a new array on each updateData and null until the first connected update.
		return acceleration;
	}
	/**
	 * @return the angular velocity
	 */
	public float[] getAgl() 
	{
		return angularVelocity;
	}
	/**
	 * @return the touchPad value
	 */
	public int[] getTouchPad() 
	{
		return new int[]{touchPadX,touchPadY};
	}


	/**
	 * Gets the serial num.
	 *
	 * @return the serial num
	 */
	public int getSerialNum() 
	{
		return serialNum;
	}

	/**
	 * Gets the state of controller
	 *
	 * @return the connecting state.
	 */
	public int getConnectState() 
	{
		PLOG.D(TAG,"getConnectState "+state);
		return state;
	}
	/**
	 * Get the controller 6dof ability.
	 *
	 * @return  the 6dof ability of controller.
	 */
	public int get6DofAbility() 
	{
		return ability;
	}

	/**
	 * Get the device type.
	 *
	 * @return  device type.
	 */
	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * set the head sensor.
	 *
	 * @param px,py,pz,qx,qy,qz,qw the seven head sensor values
	 */
	public void setHeadSensor(float px,float py ,float pz,float qx,float qy ,float qz ,float qw)
	{
		headSensor[0] = px ;
		headSensor[1] = py ;
		headSensor[2] = pz ; 
		headSensor[3] = qx ;
		headSensor[4] = qy ;
		headSensor[5] = qz ;
		headSensor[6] = qw ; 
	}

	/**
	 * get data predict from head sensor.
	 *
	 * @return  predicted sensor state, orientation in [0..3] and position in [4..6] divided by 1000
	 */
	public float[] getDataPredict(float predictTimeNS)
	{
		// Turns off autoUpdate, so later updateData calls use an all-zero sensor state.
		autoUpdate = false;
		float[] ret;
		float[] head ;
		head=QuasavexSDK.GetMainSensor();
		if(head == null)
		{
			PLOG.I(TAG,"getDataPredict head sensor is null");
			// All zeros, so the quaternion is not identity here.
			return new float[7];
		}
		switch (deviceType)
		{
			case CVControllerManager.CV2_TYPE:
				ControllerClient.SetHeadDataAndPreTime(head,predictTimeNS);
				ret = ControllerClient.getControllerSensorStateWithHeadDataAndPreTime(serialNum);
				break;
			default:
				head[4] = -head[4];
				head[5] = -head[5];
				head[6] = -head[6];
				ret =  ControllerClient.getControllerSensorDataPredict(serialNum,head,predictTimeNS);
		}
		if(ret != null){
			PLOG.D(TAG,ret[0] + " "+ret[1]+" "+ret[2]+" "+ret[3]+" "+ret[4]+" "+ret[5]+" "+ret[6]);
			// Position is scaled down by 1000, e.g. 1500 becomes 1.5.
			ret[4] /= 1000;
			ret[5] /= 1000;
			ret[6] /= 1000;
		}else{
			return new float[7];
		}
		return ret;
	}

	public void setHandness(int hand) {
		handness = hand;
	}

	public int getHandness() {
		return handness;
	}

	/**
	 * Set the handSensor state.
	 */
	public void setHandSensorState(int state) {
		handSensorState = state;
	}

	/**
	 * Update data.
	 * @param headData head sensor data, position in [4..6]
	 */
	public void updateData(float[] headData) 
	{
		
		if(state == DISCONNECT) 
		{
			return;
		}
		PLOG.D(TAG,"controller"+serialNum +" updateData");
		if(autoUpdate){
			if(useHeadSensor){
				PLOG.D(TAG,"useHeadSensor");
				sensorState = ControllerClient.getControllerSensorStateBySharmem(serialNum,headData);
			}else{
				sensorState = ControllerClient.getControllerSensorStateBySharmem(serialNum);
			}
		}else{
			// With autoUpdate off the arm model gets zeros instead of polled sensor data.
			sensorState= new float[] {0,0,0,0,0,0,0};
		}
		
		acceleration = ControllerClient.getControllerAcceleration(serialNum);
		angularVelocity = ControllerClient.getControllerAngularVelocity(serialNum);
		keyEvents = ControllerClient.getControllerKeyEvent(serialNum);
		currentTime = System.currentTimeMillis();
		// Must be saved before homePressed is overwritten, or no press or release edge is ever
		// seen.
		previousHomePressed = homePressed;
		// Layout: 0 and 1 touchpad, 2 to 6 buttons (1 means pressed), 7 trigger, 8 battery; needs
		// at least 9 entries.
		touchPadX = keyEvents[0];
		touchPadY = keyEvents[1];

		homePressed = keyEvents[2]==1;
		appPressed = keyEvents[3]==1;
		clickPressed = keyEvents[4]==1;
		volumeUpPressed = keyEvents[5]==1;
		volumeDownPressed = keyEvents[6]==1;
		triggerNum = keyEvents[7];
		batteryLevel = keyEvents[8];
		// Relies on currentTime and previousHomePressed set above.
		checkHomeButton();
		checkVolumeButton();

		if(deviceType == CVControllerManager.CV2_TYPE){
			cv2KeyEvents = ControllerClient.getCV2ControllerKeyEvent(serialNum);

			buttonAXPressed = cv2KeyEvents[0] == 1;
			buttonBYPressed = cv2KeyEvents[1] == 1;
			buttonLGPressed = cv2KeyEvents[2] == 1;
			buttonRGPressed = cv2KeyEvents[3] == 1;
		}


		/* take orientation and position directly from the sensor state when the ability is not 1 and the handSensor state is not 0 */
		if (ability != 1 && handSensorState != 0 ){
			// Position is scaled down by 1000, e.g. 250 becomes 0.25.
			orientation[0] = sensorState[0];
			orientation[1] = sensorState[1];
			orientation[2] = sensorState[2];
			orientation[3] = sensorState[3];

			position[0] = sensorState[4] / 1000;
			position[1] = sensorState[5] / 1000;
			position[2] = sensorState[6] / 1000;

		}else{
			/* otherwise calculate orientation and position from the arm model */
			PLOG.D(TAG, "3Dof , get rotation from armModel");
			// Order matters: data and parameters are set before the model is calculated and a pose
			// is read.
			QuasavexSDK.setControllerData(sensorState, acceleration, angularVelocity, keyEvents);
			QuasavexSDK.setArmModelParameter(handness, gazeType, armModelParam1, armModelParam2, armModelParam3);
			QuasavexSDK.calcArmModelParameters();
			// Unknown joint values fall back to the pointer pose.
			switch (armJoint) {
				case 0:
					QuasavexSDK.getPointerPose(orientation, position);
					break;
				case 1:
					QuasavexSDK.getWristPose(orientation, position);
					break;
				case 2:
					QuasavexSDK.getElbowPose(orientation, position);
					break;
				case 3:
					QuasavexSDK.getShoulderPose(orientation, position);
					break;
				default:
					QuasavexSDK.getPointerPose(orientation, position);
					break;
			}
			// z is negated before any head position or tracking offset is added.
			position[2] = -position[2];
			if ( CVControllerManager.headSensorState == 1  && CVControllerManager.is6dof ) // add the head position
			{
				position[0] = position[0] + headData[4] ;
				position[1] = position[1] + headData[5] ;
				position[2] = position[2] + headData[6] ;
			} else if ( !CVControllerManager.is6dof && CVControllerManager.isNeck ) {
				trackingOriginOffset = QuasavexSDK.getUE3DofTrackingOriginPy();
				position[1] = position[1] + trackingOriginOffset;
			}
		}
	}

	/**
	 * Pushes this controller's pose and keys to QuasavexSDK. When disconnected it sends identity
	 * rotation, zero position and false.
	 */
	public void set2sdk() {
		if(state == DISCONNECT)
		{
			QuasavexSDK.setReinPosition(0,0,0,1,0,0,0,serialNum,false,0);
			return;
		}
		else{
			float[] ret = ControllerClient.getControllerFixedSensorState(serialNum);
			int keyState = 0;
			if(appPressed)
			{
				// Bit 4 for app and 8 for click; both pressed gives 12. Uses the flags from the
				// last updateData.
				keyState |= 4;
			}
			if(clickPressed)
			{
				keyState |= 8;
			}
			PLOG.D(TAG,"set2sdk  " +serialNum+" : "+ret[4]+"  "+ret[5]+"  "+ret[6]);
			QuasavexSDK.setReinPosition(ret[0],ret[1],ret[2],ret[3],ret[4],ret[5],ret[6],serialNum,true,keyState);
		}
	}

	/**
	 * Reset the sensor on a long home press, start the launcher on a short one.
	 * */
	private  void checkHomeButton() {
		PLOG.D(TAG,"controller"+serialNum +" checkHomeButton");
		// A press records its time. Holding for 500 ms or more resets the sensor once per press.
		// Releasing sooner starts the launcher if enabled. The time resolution is the polling
		// interval.
		if (homePressed && !previousHomePressed) {
			lastHomePressTime = currentTime;
			homeLongPressHandled = false;
		} else if (homePressed && previousHomePressed) {
			if (currentTime - lastHomePressTime >= recenterDelay && !homeLongPressHandled) {
				resetSensor();
				homeLongPressHandled = true; // 标记已处理长按事件
			}
		} else if (!homePressed && previousHomePressed){
			if (currentTime - lastHomePressTime < recenterDelay && this.homeKeyEnabled) {
				ControllerClient.startLauncher();
			}
			// Also reset on release so a new press measures from its own start.
			lastHomePressTime = currentTime;
			homeLongPressHandled = false; // 释放时再次标记未处理长按事件
		}
	}

	/**
	 * Turn the volume up or down while a volume button is held
	 * */
	private  void checkVolumeButton() {
		PLOG.D(TAG,"controller"+serialNum +" checkVolumeButton");
		// Any poll without the button clears its count, so only consecutive held polls add up.
		if (volumeUpPressed) {
			volumeUpHoldCount++;
		} else {
			volumeUpHoldCount = 0;
		}
		if (volumeDownPressed) {
			volumeDownHoldCount++;
		} else {
			volumeDownHoldCount = 0;
		}

		if (volumeUpHoldCount >= VOLUMEHOLDCOUNT) {
			if (null!=context) {
				ControllerClient.turnUpVolume(context);
			}
			// The count resets even when context is null and no volume change happens.
			volumeUpHoldCount = 0;
		}
		if (volumeDownHoldCount >= VOLUMEHOLDCOUNT) {
			if (null!=context) {
				ControllerClient.turnDownVolume(context);
			}
			volumeDownHoldCount = 0;
		}
	}
}
