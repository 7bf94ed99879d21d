/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.lang;

public final class NError {

	/**
	 * The failure code that setLast returns.
	 */
	public static final int FAILED = -1;

	private static final ThreadLocal<Throwable> last = new ThreadLocal<Throwable>();

	private NError() {
	}

	/**
	 * Records the error as this thread's last one.
	 */
	public static int setLast(Throwable error) {
		last.set(error);
		return FAILED;
	}

	static Throwable getLast() {
		return last.get();
	}
}
