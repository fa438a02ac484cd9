package com.quasavex.cvclient;

import android.util.Log;

public class PLOG {

	static boolean isInit = false;
	public static int TraceLevel = 2;
	private static final int TRACE_LEVEL = 0x1F - 4;

	public static void getConfigTraceLevel() {
		// Only marks initialisation done; TraceLevel is left as it is.
		isInit = true;
	}

	public static void D(String tag, String msg) {
		if (!isInit)
			getConfigTraceLevel();
		if (TraceLevel > 2)
			Log.d(tag, msg);
	}

	public static void I(String tag, String msg) {
		if (!isInit)
			getConfigTraceLevel();
		if (TraceLevel > 1)
			Log.i(tag, msg);
	}

	public static void W(String tag, String msg) {
		if (!isInit)
			getConfigTraceLevel();
		if (TraceLevel > 0)
			Log.w(tag, msg);
	}

	public static void E(String tag, String msg) {
		if (!isInit)
			getConfigTraceLevel();
		Log.e(tag, msg);
	}
}
