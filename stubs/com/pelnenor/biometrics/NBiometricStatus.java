/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.biometrics;

public enum NBiometricStatus {
	OK,
	OBJECT_NOT_FOUND,
	INTERNAL_ERROR,
	TIMEOUT,
	CANCELED;

	/**
	 * Whether the status ends an operation; OBJECT_NOT_FOUND means it goes on.
	 */
	public boolean isFinal() {
		return this != OBJECT_NOT_FOUND;
	}
}
