/*
 * Stand-in for the scanner and its library, a device that cannot be had here. It reaches USB through
 * the context's UsbManager, and the finger's frame is the raw file that the system property
 * fpdevice.finger names. It speaks in the codes of constants.
 */
package dalvevio.fpengine;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class fpdevice {

	private static final int FRAME_SIZE = constants.IMAGE_WIDTH * constants.IMAGE_HEIGHT;

	/**
	 * The library's own capture timeout, from CaptureImage.
	 */
	private static final long CAPTURE_TIMEOUT_MILLIS = 3000;

	// Library result codes: 0 is success.
	private static final int RESULT_OK = 0;
	private static final int ERROR_RECEIVE = -2;
	private static final int ERROR_NO_FILE = -7;
	private static final int ERROR_FILE_SIZE = -8;
	private static final int ERROR_PORT = 29;

	private Context context;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private volatile boolean capturing;
	private long captureStart;

	public void SetInstance(Context context) {
		this.context = context;
	}

	public void SetUpImage(boolean upImage) {
	}

	/**
	 * Opens the first attached USB device that the app has permission for.
	 */
	public int OpenDevice() {
		final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			if (usbManager.hasPermission(usbDevice)) {
				device = usbDevice;
				connection = usbManager.openDevice(usbDevice);
				return RESULT_OK;
			}
		}
		return ERROR_PORT;
	}

	public int CaptureImage() {
		if (device == null) {
			return ERROR_PORT;
		}
		captureStart = System.currentTimeMillis();
		capturing = true;
		return RESULT_OK;
	}

	/**
	 * The message of the running capture, or 0 when none runs.
	 */
	public int GetWorkMsg() {
		if (!capturing) {
			return 0;
		}
		final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
			return constants.FPM_DEVICE;
		}
		final File finger = finger();
		if (finger != null && finger.length() == FRAME_SIZE) {
			return constants.FPM_NEWIMAGE;
		}
		if (System.currentTimeMillis() - captureStart >= CAPTURE_TIMEOUT_MILLIS) {
			return constants.FPM_TIMEOUT;
		}
		return constants.FPM_PLACE;
	}

	/**
	 * Reads the finger's frame into data and its length into size[0].
	 */
	public int GetRawImage(byte[] data, int[] size) {
		final File finger = finger();
		if (finger == null || !finger.isFile()) {
			return ERROR_NO_FILE;
		}
		if (finger.length() != FRAME_SIZE) {
			return ERROR_FILE_SIZE;
		}
		try {
			final byte[] frame = Files.readAllBytes(finger.toPath());
			System.arraycopy(frame, 0, data, 0, frame.length);
			size[0] = frame.length;
		} catch (IOException e) {
			return ERROR_RECEIVE;
		}
		return RESULT_OK;
	}

	public void StopWork() {
		capturing = false;
	}

	public void CloseDevice() {
		capturing = false;
		if (connection != null) {
			connection.close();
			connection = null;
		}
		device = null;
	}

	private static File finger() {
		final String path = System.getProperty("fpdevice.finger");
		return path == null ? null : new File(path);
	}
}
