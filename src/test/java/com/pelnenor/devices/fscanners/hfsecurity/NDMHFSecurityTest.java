/*
 * Tests the HFSecurity finger scanner module through the NDMInterfaceV1 calls the device manager
 * makes, on Robolectric's USB bus. Each test attaches shadow USB devices with attach, plugs the
 * module and reads devices by handle. The finger's frame is a temp file named by the
 * fpdevice.finger property, which fpdevice reads. captureGivesTheFrameAfterABlankPreview and the
 * other capture tests share the images array, the preview latch and firstPreview, filled by the
 * preview callback in capture. tearDown unplugs only when the plugged flag is still set.
 */
package com.pelnenor.devices.fscanners.hfsecurity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.sun.jna.Pointer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NDMHFSecurityTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final UsbManager usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
	/**
	 * Same action that ScanExample.answerPermission broadcasts, so hasReceiverForIntent shows
	 * whether the module is still waiting for a permission answer.
	 */
	private final Intent permissionReply = new Intent(NDMHFSecurity.class.getName() + ".USB_PERMISSION");
	private final CountDownLatch previewed = new CountDownLatch(1);
	private final NImage[] images = new NImage[1];
	private NDMInterfaceV1 ndm;
	private boolean plugged;
	/**
	 * Volatile because in startCapture the preview callback runs on the capture thread while the
	 * test thread reads this field.
	 */
	private volatile NImage firstPreview;
	private UsbDevice scanner;
	/**
	 * The capture's own parameter, handed to captureFScanner; onlyTheCapturesOwnParameterCancelsIt
	 * sets it to null before starting.
	 */
	private Pointer param = new Pointer(7);

	@Before
	public void setUp() {
		NCore.setContext(application);
		ndm = NDMHFSecurity.moduleOf().getInterface();
	}

	@After
	public void tearDown() {
		// Cleared so a frame written by one test is not seen by the next one's capture.
		System.clearProperty("fpdevice.finger");
		// Tests that unplug the module themselves reset plugged, so the module is not unplugged
		// twice.
		if (plugged) {
			ndm.unplug();
		}
	}

	private UsbDevice attach(String name, int vendorId, int productId, boolean permission) {
		// The serial comes from the decimal product id, so 0x9005 gives SN36869, as
		// plugNeedsTheContextThenDescribesAPermittedScanner expects.
		final UsbDevice device = ScanExample.usbDevice(name, vendorId, productId, "SN" + productId);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
		return device;
	}

	private void plug() {
		ndm.plug(null);
		plugged = true;
	}

	private Pointer plugScanner() {
		// Attached with permission, so plug lists the scanner at once and get(0) is its device.
		scanner = attach("/dev/bus/usb/001/002", 0x453, 0x9005, true);
		plug();
		return ndm.getDevices().get(0).getHandle();
	}

	private byte[] giveFrame(int length) throws Exception {
		final byte[] frame = new byte[length];
		// Seeding with the length makes the frame the same on every run.
		new Random(length).nextBytes(frame);
		final Path file = Files.createTempFile("finger", ".raw");
		file.toFile().deleteOnExit();
		Files.write(file, frame);
		// fpdevice reports a new image only while this file's length equals its frame size, so
		// giveFrame(100) leads to a timeout.
		System.setProperty("fpdevice.finger", file.toString());
		return frame;
	}

	private NBiometricStatus capture(Pointer device, boolean automatic) {
		// The capture is automatic, with timeout 0 and room for one image. The callback keeps only
		// the first preview and returns the status it was shown, which per FScannerPreview keeps
		// the module's status as the capture's status.
		return ndm.captureFScanner(device, null, null, null, null, automatic, 0, null, images, 1, (d, info, image, status, p) -> {
			if (firstPreview == null) {
				firstPreview = image;
			}
			previewed.countDown();
			return status;
		}, param);
	}

	private FutureTask<NBiometricStatus> startCapture(Pointer device) throws Exception {
		final FutureTask<NBiometricStatus> task = new FutureTask<>(() -> capture(device, true));
		new Thread(task).start();
		// Waits up to 2 seconds for a first preview, so the capture is running before the test
		// detaches, cancels or unplugs.
		assertTrue(previewed.await(2, TimeUnit.SECONDS));
		return task;
	}

	@Test
	public void moduleOfGivesTheOneModule() {
		final NModule module = NDMHFSecurity.moduleOf();
		assertSame(module, NDMHFSecurity.moduleOf());
		assertEquals("NDMHFSecurity 12.3.0.0 2022 HFSecurity Fingerprint Scanner", String.join(" ", module.getName(),
				module.getVersion(), module.getCopyrightYears(), module.getPluginName(), module.getComponentCategory()));
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), ndm.getSupportedDeviceTypes());
	}

	@Test
	public void plugNeedsTheContextThenDescribesAPermittedScanner() {
		NCore.setContext(null);
		assertEquals("Android context is not set. Use NCore.setContext()",
				assertThrows(NullPointerException.class, () -> ndm.plug(null)).getMessage());
		NCore.setContext(application);
		final Pointer h = plugScanner();
		assertEquals(1, ndm.getDevices().size());
		// The id joins the display name and the serial.
		assertEquals("HFSecurity FingerScanner SN36869", ndm.getDeviceId(h));
		assertEquals("SN36869", ndm.getDeviceSerialNumber(h));
		assertEquals("HFSecurity FingerScanner", ndm.getDeviceDisplayName(h));
		assertEquals("HFSecurity", ndm.getDeviceMake(h));
		assertEquals("FingerScanner", ndm.getDeviceModel(h));
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), ndm.getDeviceType(h));
		assertEquals(EnumSet.of(NBiometricType.FINGER), ndm.getBiometricDeviceBiometricType(h));
	}

	@Test
	public void discoveryAsksPermissionUntilADenial() {
		// Device ids are all 0 under Robolectric, so one scanner is attached at a time.
		final UsbDevice first = attach("/dev/bus/usb/001/002", 0x2109, 0x7638, false);
		attach("/dev/bus/usb/001/003", 0x2109, 0x7639, true);
		plug();
		// Nothing is listed while a permission request is still open.
		assertTrue(ndm.getDevices().isEmpty());
		assertTrue(shadowOf(application).hasReceiverForIntent(permissionReply));

		ScanExample.answerPermission(first, true);
		assertFalse(shadowOf(application).hasReceiverForIntent(permissionReply));
		assertEquals(1, ndm.getDevices().size());
		final Object device = ndm.getDevices().get(0);
		ndm.updateDeviceList();
		// updateDeviceList keeps the same device object for a scanner still present, and frees
		// only devices that left the list.
		assertSame(device, ndm.getDevices().get(0));

		shadowOf(usbManager).removeUsbDevice(first);
		ndm.updateDeviceList();
		final UsbDevice second = attach("/dev/bus/usb/001/004", 0x483, 0x5720, false);
		ndm.updateDeviceList();
		assertTrue(shadowOf(application).hasReceiverForIntent(permissionReply));
		ScanExample.answerPermission(second, false);
		assertFalse(shadowOf(application).hasReceiverForIntent(permissionReply));
		ndm.updateDeviceList();
		// After the denial, the next update makes no new request.
		assertFalse(shadowOf(application).hasReceiverForIntent(permissionReply));
		assertTrue(ndm.getDevices().isEmpty());
	}

	@Test
	public void captureGivesTheFrameAfterABlankPreview() throws Exception {
		final Pointer h = plugScanner();
		final byte[] frame = giveFrame(256 * 288);
		// A manual capture is refused. The automatic one returns OK after a first preview that is
		// all 255, then gives the file's 256x288 frame at 500 dpi.
		assertThrows(UnsupportedOperationException.class, () -> capture(h, false));
		assertEquals(NBiometricStatus.OK, capture(h, true));
		final byte[] white = new byte[256 * 288];
		Arrays.fill(white, (byte) 255);
		assertArrayEquals(white, firstPreview.getPixels());
		assertEquals("256x288 500.0x500.0", images[0].getWidth() + "x" + images[0].getHeight() + " "
				+ images[0].getHorzResolution() + "x" + images[0].getVertResolution());
		assertArrayEquals(frame, images[0].getPixels());
	}

	@Test
	public void captureWithoutAWholeFrameTimesOut() throws Exception {
		final Pointer h = plugScanner();
		giveFrame(100);
		// The short file never counts as a frame, so fpdevice times out after its own 3000 ms and
		// no image is stored.
		assertEquals(NBiometricStatus.TIMEOUT, capture(h, true));
		assertNull(images[0]);
	}

	@Test
	public void detachingTheScannerEndsTheCaptureInError() throws Exception {
		final FutureTask<NBiometricStatus> task = startCapture(plugScanner());
		shadowOf(usbManager).removeUsbDevice(scanner);
		// Once the scanner leaves the device list, fpdevice's work message turns to FPM_DEVICE,
		// and the test expects INTERNAL_ERROR.
		assertEquals(NBiometricStatus.INTERNAL_ERROR, task.get(2, TimeUnit.SECONDS));
	}

	@Test
	public void aFailingLibraryCallRaisesItsMessage() throws Exception {
		final Pointer h = plugScanner();
		// Without permission, fpdevice's OpenDevice finds no device and returns ERROR_PORT, which
		// the capture raises as a RuntimeException with this message.
		shadowOf(usbManager).revokePermission(scanner, application.getPackageName());
		assertEquals("Port operation failed", assertThrows(RuntimeException.class, () -> capture(h, true)).getMessage());
		assertNull(images[0]);
		usbManager.grantPermission(scanner);
		// An unknown handle is expected to fail with NullPointerException. After permission is
		// granted again, a capture on the scanner still succeeds.
		assertThrows(NullPointerException.class, () -> capture(new Pointer(9), true));
		giveFrame(256 * 288);
		assertEquals(NBiometricStatus.OK, capture(h, true));
	}

	@Test
	public void onlyTheCapturesOwnParameterCancelsIt() throws Exception {
		final Pointer h = plugScanner();
		param = null;
		final FutureTask<NBiometricStatus> task = startCapture(h);
		// A second capture on a busy device is refused.
		assertThrows(IllegalStateException.class, () -> capture(h, true));
		ndm.cancelBiometricDevice(h, new Pointer(8));
		// Gives a wrongly matched cancel time to act, so isDone shows it was ignored.
		Thread.sleep(100);
		assertFalse(task.isDone());
		ndm.cancelBiometricDevice(h, null);
		assertEquals(NBiometricStatus.CANCELED, task.get(2, TimeUnit.SECONDS));
	}

	@Test
	public void unplugEndsARunningCapture() throws Exception {
		final FutureTask<NBiometricStatus> task = startCapture(plugScanner());
		// Unplugging cancels the running capture and empties the device list.
		ndm.unplug();
		plugged = false;
		assertEquals(NBiometricStatus.CANCELED, task.get(2, TimeUnit.SECONDS));
		assertTrue(ndm.getDevices().isEmpty());
	}
}
