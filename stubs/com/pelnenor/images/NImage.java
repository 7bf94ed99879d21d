/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.images;

import com.pelnenor.lang.NObject;

import java.nio.ByteBuffer;

public final class NImage extends NObject {

	private final int width;
	private final int height;
	private final byte[] pixels;
	private float horzResolution;
	private float vertResolution;

	private NImage(int width, int height, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}

	/**
	 * Copies height rows of srcStride bytes each out of data; a stride of 0 packs the rows.
	 */
	public static NImage fromData(NPixelFormat pixelFormat, int width, int height, int stride, int srcStride, ByteBuffer data) {
		final int rowSize = width * pixelFormat.getBytesPerPixel();
		if (stride == 0) {
			stride = rowSize;
		}
		final byte[] pixels = new byte[stride * height];
		for (int y = 0; y < height; y++) {
			data.get(data.position() + y * srcStride, pixels, y * stride, rowSize);
		}
		return new NImage(width, height, pixels);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getPixels() {
		return pixels.clone();
	}

	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float value) {
		horzResolution = value;
	}

	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float value) {
		vertResolution = value;
	}
}
