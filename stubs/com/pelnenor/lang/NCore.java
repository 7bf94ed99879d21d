/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.lang;

import android.content.Context;

public final class NCore {

	private static volatile Context context;

	private NCore() {
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context value) {
		context = value;
	}
}
