package com.quasavex.cvclient;

/**
 * Callbacks for binding, thread start, connection, main controller and channel changes.
 */
public interface CVControllerListener 
{
	void onBindSuccess();
	void onBindFail( );
	void onThreadStart();
	/**
	 * Called when controller connect state changed.
	 *
	 * @param cnum
	 * @param state
	 */
	void onConnectStateChanged(int cnum,int state);
	void onMainControllerChanged(int primarynum);
	void onChannelChanged(int channel,int crc_result);
}
