/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.EnumSet;
import java.util.List;

/**
 * The calls the device manager makes on a module; a device is passed by its handle.
 */
public interface NDMInterfaceV1 {

	/**
	 * Shown each image of a capture; the status it returns is the capture's status.
	 */
	interface FScannerPreview {
		NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status, Pointer pParam);
	}

	void plug(String directory);

	void unplug();

	void updateDeviceList();

	List<NDMDevice> getDevices();

	EnumSet<NDeviceType> getSupportedDeviceTypes();

	EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

	String getDeviceId(Pointer pDevice);

	String getDeviceSerialNumber(Pointer pDevice);

	String getDeviceDisplayName(Pointer pDevice);

	String getDeviceMake(Pointer pDevice);

	String getDeviceModel(Pointer pDevice);

	void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

	EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);

	NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions,
			boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength,
			FScannerPreview preview, Pointer pParam);
}
