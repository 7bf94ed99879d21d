/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.images;

public enum NPixelFormat {
	GRAYSCALE_8U(1);

	private final int bytesPerPixel;

	NPixelFormat(int bytesPerPixel) {
		this.bytesPerPixel = bytesPerPixel;
	}

	public int getBytesPerPixel() {
		return bytesPerPixel;
	}
}
