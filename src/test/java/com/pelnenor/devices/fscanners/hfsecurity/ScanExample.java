/*
 * Runs the device manager's side of the module once from start to end, and supplies the device and
 * permission helpers that NDMHFSecurityTest also uses. run sets the context and attaches a scanner
 * and a second device, neither with permission. It then plugs the module, grants the scanner and
 * prints each device. Finally it captures once and writes the frame under target when the status
 * is OK.
 */
package com.pelnenor.devices.fscanners.hfsecurity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.sun.jna.Pointer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the device manager's part with one scanner on Robolectric's USB bus. Run with
 * mvn -q test -Dtest=ScanExample -Dfpdevice.finger=FILE, where FILE is a raw 8-bit 256x288 frame.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

	/**
	 * The serial reader returns the given serial to any caller, which the module shows as the
	 * device's serial number.
	 */
	static UsbDevice usbDevice(String name, int vendorId, int productId, final String serial) {
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1.0",
				new UsbConfiguration[0], serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			public String getSerial(String packageName) {
				return serial;
			}
		});
	}

	/**
	 * Answers the module's permission request as the user would.
	 */
	static void answerPermission(UsbDevice usbDevice, boolean granted) {
		// Uses NCore's context, the one the module was given, so the grant and the broadcast reach
		// the same application.
		final Context context = NCore.getContext();
		// Permission is granted before the broadcast so the module sees it when its receiver runs;
		// a denial only sends the broadcast.
		if (granted) {
			((UsbManager) context.getSystemService(Context.USB_SERVICE)).grantPermission(usbDevice);
		}
		context.sendBroadcast(new Intent(NDMHFSecurity.class.getName() + ".USB_PERMISSION")
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		// Runs the main looper until idle, so the module's receiver has handled the answer before
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		NCore.setContext(RuntimeEnvironment.getApplication());
		final UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		final UsbDevice scanner = usbDevice("/dev/bus/usb/001/002", 0x2109, 0x7638, "HF2109A1");
		shadowOf(usbManager).addOrUpdateUsbDevice(scanner, false);
		// Only the scanner is granted below, so this device never gets permission.
		shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x46d, 0xc077, "MOUSE1"), false);

		final NModule module = NDMHFSecurity.moduleOf();
		System.out.printf("Module %s %s, (c) %s, plug-in %s, category %s%n", module.getName(), module.getVersion(),
				module.getCopyrightYears(), module.getPluginName(), module.getComponentCategory());
		final NDMInterfaceV1 ndm = module.getInterface();
		ndm.plug(null);
		// The scanner is answered only after plug, which is when the module asks for permission.
		answerPermission(scanner, true);

		for (NDMDevice device : ndm.getDevices()) {
			final Pointer h = device.getHandle();
			System.out.printf("Device %s: serial %s, name %s, make %s, model %s, types %s, biometrics %s%n", ndm.getDeviceId(h),
					ndm.getDeviceSerialNumber(h), ndm.getDeviceDisplayName(h), ndm.getDeviceMake(h), ndm.getDeviceModel(h),
					ndm.getDeviceType(h), ndm.getBiometricDeviceBiometricType(h));
		}

		final NImage[] images = new NImage[1];
		// The first listed device is captured; the call reads a frame only if -Dfpdevice.finger
		// names a file of the right size.
		final NBiometricStatus status = ndm.captureFScanner(ndm.getDevices().get(0).getHandle(), null, null, null, null,
				true, 0, null, images, 1, (device, info, image, shown, pParam) -> {
					System.out.println("Preview: " + shown);
					// Returning the shown status leaves the capture's outcome as the module set
					// it.
					return shown;
				}, new Pointer(1));
		System.out.println("Capture: " + status);
		// images[0] is read only on OK, because a failed capture stores no image.
		if (status == NBiometricStatus.OK) {
			System.out.printf("Image %dx%d, %.0f x %.0f dpi, written to target/capture.raw%n", images[0].getWidth(),
					images[0].getHeight(), images[0].getHorzResolution(), images[0].getVertResolution());
			Files.write(Paths.get("target", "capture.raw"), images[0].getPixels());
		}
		// Frees the devices and closes the module after the capture.
		ndm.unplug();
	}
}
