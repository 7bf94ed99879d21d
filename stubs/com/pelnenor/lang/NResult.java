/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.lang;

public final class NResult {

	private NResult() {
	}

	/**
	 * Throws the last recorded error, unchecked and with its message, when result is a failure.
	 */
	public static void check(int result) {
		if (result < 0) {
			Throwable error = NError.getLast();
			if (error instanceof RuntimeException) {
				throw (RuntimeException) error;
			}
			throw new RuntimeException(error.getMessage(), error);
		}
	}
}
