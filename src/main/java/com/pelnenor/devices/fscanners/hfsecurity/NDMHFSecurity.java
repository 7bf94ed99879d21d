/*
 * Finds USB fingerprint scanners by vendor and product id, asks Android for USB permission where
 * needed, and runs automatic captures through one shared fpdevice driver object. plugInternal
 * creates the driver and the permission intent and then scans; each scan reuses device wrappers it
 * already knows by USB device id, and the broadcast receiver starts a new scan once permission is
 * granted. captureFScanner opens the driver and polls its work messages every 20 ms. It passes
 * each state to the preview callback until that callback reports a final status, then returns the
 * image through images[0]. Only one capture runs in the whole module at a time, guarded by
 * isCapturing; cancel and free set a per-device flag, stop the driver and wait on that device's
 * captureLock.
 */
package com.pelnenor.devices.fscanners.hfsecurity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import dalvevio.fpengine.constants;
import dalvevio.fpengine.fpdevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * A single instance per process: the constructor is private and moduleOf creates the instance on
 * first use.
 */
public final class NDMHFSecurity extends NDMModuleV1Impl {

	private static final String TAG = NDMHFSecurity.class.getSimpleName();

	private static final boolean DEBUG = false;

	/**
	 * The same action string goes into the PendingIntent built in plugInternal and into the
	 * IntentFilter in requestPermissionAsync, so the receiver only matches permission answers that
	 * this module asked for.
	 */
	private static final String ACTION_USB_PERMISSION = NDMHFSecurity.class.getName() + ".USB_PERMISSION";

	private static final String MODULE_NAME = "NDMHFSecurity";
	private static final String MODULE_COPYRIGHT_YEARS = "2022";
	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 3;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final String PLUGIN_NAME = "HFSecurity";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	/**
	 * Make and model are joined into the display name and, with the serial number, into the device
	 * id.
	 */
	private static final String NDM_HFSECURITY_MAKE = "HFSecurity";
	private static final String NDM_HFSECURITY_MODEL = "FingerScanner";
	/**
	 * Applied to both the horizontal and vertical resolution of every image built by setImage.
	 */
	private static final float NDM_HFSECURITY_RESOLUTION = 500.0f;

	/**
	 * One driver object is shared by every device wrapper, so captures, cancels and finishes for
	 * any device all go through it; it exists only between plugInternal and unplugInternal.
	 */
	private static fpdevice fpdev = null;

	/**
	 * Set in captureFScanner inside synchronized(this) and cleared in finishCapture; it is
	 * volatile so cancel can read it without taking a lock.
	 */
	private volatile boolean isCapturing = false;

	/**
	 * Per-device state; captureLock is the lock held for the whole of a capture, and
	 * cancelCapturing is the flag a cancel sets.
	 */
	private final class NDMHFSecurityDevice extends NDMDevice {

		/**
		 * The USB device id is what updateDeviceListInternal compares on later scans to keep this
		 * wrapper, and the serial number feeds getDeviceId and getDeviceSerialNumber.
		 */
		NDMHFSecurityDevice(UsbDevice device) {
			deviceId = device.getDeviceId();
			serialNumber = device.getSerialNumber();
			captureLock = new Object();
		}

		private Object captureLock;
		/**
		 * The latest frame built by setImage; after a capture it is either handed to the caller or
		 * set to null.
		 */
		private NImage image;
		private volatile boolean cancelCapturing;
		private final String serialNumber;
		private final int deviceId;
		/**
		 * The parameter of the capture now running on this device; cancel only acts when its own
		 * parameter equals this one.
		 */
		private Pointer pCaptureParam;
		/**
		 * Stays null until this device's first capture, so cancel does nothing on a device that
		 * has never captured.
		 */
		private NBiometricStatus status;
	}

	private static NDMHFSecurity instance;

	/**
	 * Zero means success; any other driver return code is turned into a message, stored as the
	 * last error and passed to NResult.check.
	 */
	private static void check(int value) {
		if(value != 0) {
			setError(value);
		}
	}

	private static void setError(int value) {
		NResult.check(NError.setLast(new Exception(getErrorMessage(value))));
	}

	/**
	 * Maps the driver's codes to text: 1 to 32, 240 to 246 and -1 to -9 have their own messages,
	 * and any other value falls through to "Unknown error"; for example check(-3) records
	 * "Checksum error".
	 */
	private static String getErrorMessage(int value) {
		switch(value) {
			case 1:
				return "Packet reception error";
			case 2:
				return "No fingers on the sensor";
			case 3:
				return "Failed to enter fingerprint image";
			case 4:
				return "Fingerprints are too light";
			case 5:
				return "Fingerprints are too fuzzy";
			case 6:
				return "Fingerprints are too messy";
			case 7:
				return "Too few fingerprint feature points";
			case 8:
				return "Fingerprints do not match";
			case 9:
				return "No fingerprints found";
			case 10:
				return "Feature merge failed";
			case 11:
				return "The address number exceeds the range of the fingerprint database";
			case 12:
				return "Error reading template from fingerprint library";
			case 13:
				return "Failed to upload features";
			case 14:
				return "Module cannot receive subsequent packets";
			case 15:
				return "Failed to upload image";
			case 16:
				return "Failed to delete template";
			case 17:
				return "Failed to clear fingerprint library";
			case 18:
				return "Can't go to sleep";
			case 19:
				return "Incorrect password";
			case 20:
				return "System reset failed";
			case 21:
				return "Invalid fingerprint image";
			case 22:
				return "Online upgrade failed";
			case 23:
				return "Residual or not moved";
			case 24:
				return "Indicates an error in reading and writing FLASH";
			case 25:
				return "Undefined error";
			case 26:
				return "Invalid register number";
			case 27:
				return "Register setting content error number";
			case 28:
				return "Notepad page number specified error";
			case 29:
				return "Port operation failed";
			case 30:
				return "Automatic registration (enroll) failed";
			case 31:
				return "Fingerprint library full";
			case 32:
				return "No-op";
			case 240:
				return "There are instructions for subsequent data packets, and 0xf0 is used to reply after correct reception";
			case 241:
				return "There are instructions for subsequent data packets, and the command packet is responded with 0xf1";
			case 242:
				return "Indicates the checksum error when programming the internal FLASH";
			case 243:
				return "Indicates that the package identification is wrong when programming the internal FLASH";
			case 244:
				return "Indicates that the packet length is wrong when programming the internal FLASH";
			case 245:
				return "Indicates that the code length is too long when programming the internal FLASH";
			case 246:
				return "Indicates that when programming the internal FLASH, the programming of the FLASH fails";
			case -1:
				return "Failed to send packet";
			case -2:
				return "Failed to receive packet";
			case -3:
				return "Checksum error";
			case -4:
				return "The buffer number is out of range or the flash template number is invalid";
			case -5:
				return "Invalid security level";
			case -6:
				return "Failed to generate the specified file";
			case -7:
				return "The specified file does not exist";
			case -8:
				return "Invalid file size";
			case -9:
				return "Memory allocation failed";
		}
		return "Unknown error";
	}

	/**
	 * Synchronized so that two first calls made at the same time still create only one instance;
	 * every later call returns the module of that same instance.
	 */
	public static synchronized NModule moduleOf() {
		if(instance == null) {
			instance = new NDMHFSecurity();
		}
		return instance.getModule();
	}

	class DeviceDescription {
		public int vendorId;
		public int productId;

		 /**
		  * A vendor and product id pair that isHFSecurityDevice accepts.
		  */
		 public DeviceDescription(int vendorId, int productId)
		{
			this.vendorId = vendorId;
			this.productId = productId;
		}
	}

	private List<DeviceDescription> hfDescriptions;
	/**
	 * Set only by the permission receiver; while it is true, scans stop asking permission for any
	 * new device.
	 */
	private boolean mArePermissionsDenied;

	/**
	 * Remains null until plugInternal builds it, and requestPermissionAsync passes it to
	 * UsbManager.
	 */
	private PendingIntent permissionIntent;

	private NDMHFSecurity() {
		hfDescriptions = new ArrayList<DeviceDescription>();
		mArePermissionsDenied = false;
		permissionIntent = null;

		// Accepted vendor and product pairs; a device matches only when both ids equal one entry.
		hfDescriptions.add(new DeviceDescription(0x453, 0x9005));
		hfDescriptions.add(new DeviceDescription(0x2009, 0x7638));
		hfDescriptions.add(new DeviceDescription(0x2109, 0x7638));
		hfDescriptions.add(new DeviceDescription(0x483, 0x5720));
	}

	/**
	 * Linear search that returns true on the first entry whose two ids both match.
	 */
	private boolean isHFSecurityDevice(int vendorId, int productId) {
		for (DeviceDescription d : hfDescriptions) {
			if (d.vendorId == vendorId && d.productId == productId) {
				return true;
			}
		}

		return false;
	}

	private void cancel(NDMHFSecurityDevice device, Pointer pParam) {
		// A cancel is honoured only when this device has captured and the call carries the same
		// parameter, null included, as the capture that is running; any other call does nothing.
		if(isCapturing && device.status != null && Objects.equals(pParam, device.pCaptureParam)) {
			// Set before the driver is stopped so that the capture loop, on its next pass, turns
			// whatever status it read into CANCELED.
			device.cancelCapturing = true;
			fpdev.StopWork();
			// Waits until the running capture releases its lock before clearing the flag
			synchronized (device.captureLock) {
				// Clearing the flag under the lock, after the capture has released it, means the
				// next capture on this device starts with the flag false.
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Called from the finally block of captureFScanner while captureLock is still held, so the
	 * driver is stopped and the module flag is cleared on every way out of a capture, errors
	 * included.
	 */
	private void finishCapture(NDMHFSecurityDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		fpdev.StopWork();
		isCapturing = false;
	}

	/**
	 * Registers the receiver before asking, because the answer arrives as a broadcast through
	 * permissionIntent; the receiver unregisters itself when that answer comes.
	 */
	private void requestPermissionAsync(UsbDevice usbDevice) {
		final IntentFilter intentFilter = new IntentFilter(ACTION_USB_PERMISSION);
		NCore.getContext().registerReceiver(usbReceiver, intentFilter);
		final UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		usbManager.requestPermission(usbDevice, permissionIntent);
	}

	/**
	 * Wraps the buffer as an 8-bit grayscale image of IMAGE_WIDTH by IMAGE_HEIGHT with a row
	 * stride equal to the width, one byte per pixel, so data must hold at least width times height
	 * bytes.
	 */
	private void setImage(NDMHFSecurityDevice device, byte[] data) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		device.image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, constants.IMAGE_WIDTH, constants.IMAGE_HEIGHT, 0, constants.IMAGE_WIDTH,
				ByteBuffer.wrap(data));
		device.image.setHorzResolution(NDM_HFSECURITY_RESOLUTION);
		device.image.setVertResolution(NDM_HFSECURITY_RESOLUTION);
	}

	/**
	 * Passes the device's own stored capture parameter, so the equality test in cancel matches a
	 * capture that is running on this device.
	 */
	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMHFSecurityDevice device = (NDMHFSecurityDevice) value;
		cancel(device, device.pCaptureParam);
	}

	/**
	 * Needs a context and at least API 19. The permission intent is built before updateDeviceList
	 * because a scan may need it to request permission.
	 */
	@Override
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}

		// Fingerprint initialization
		fpdev = new fpdevice();

		permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// Fingerprint deinitialization
		fpdev.CloseDevice();
		// After this, captures need plugInternal to run again, because the shared driver is gone.
		fpdev = null;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getSupportedDeviceTypes()
	 */
	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#updateDeviceListInternal()
	 */
	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		// For each attached device whose ids match, an existing wrapper with the same device id is
		// kept so its state carries over. Otherwise a new wrapper is made only when permission is
		// already held; if not, permission is requested (unless it was denied) and the device is
		// left out until the receiver's rescan. The returned list holds only devices that are
		// attached now.
		final List<NDMDevice> devices = new ArrayList<NDMDevice>();
		final UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			final UsbDevice usbDevice = deviceIterator.next();
			boolean found = false;
			if (isHFSecurityDevice(usbDevice.getVendorId(), usbDevice.getProductId())) {
				for (NDMDevice ndmDevice : getDevices()) {
					if (ndmDevice instanceof NDMHFSecurityDevice) {
						if (((NDMHFSecurityDevice) ndmDevice).deviceId == usbDevice.getDeviceId()) {
							found = true;
							devices.add(ndmDevice);
							break;
						}
					}
				}
				if (!found) {
					if (usbManager.hasPermission(usbDevice)) {
						devices.add(new NDMHFSecurityDevice(usbDevice));
					} else if (!mArePermissionsDenied) {
						requestPermissionAsync(usbDevice);
					}
				}
			}
		}
		return devices;
	}

	/**
	 * Handles the answer to requestPermissionAsync. A grant sets the denied flag back to false and
	 * starts a new scan, which now passes hasPermission for the device.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// A missing extra reads as false and is treated the same as a denial.
				final boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				mArePermissionsDenied = !hasPermission;
				// Unregisters before the rescan, which may register again for another scanner.
				NCore.getContext().unregisterReceiver(usbReceiver);
				// On a denial no rescan runs, and later scans skip their permission requests
				// because the flag is now set.
				if (hasPermission) {
					updateDeviceList();
				}
			}
		}

	};

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getDeviceType(com.sun.jna.Pointer)
	 */
	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getDeviceId(com.sun.jna.Pointer)
	 */
	@Override
	public String getDeviceId(Pointer pDevice) {
		final NDMHFSecurityDevice device = NDMDevice.fromHandle(pDevice, NDMHFSecurityDevice.class);
		// Make, model and serial number joined by single spaces.
		return String.format("%s %s %s", NDM_HFSECURITY_MAKE, NDM_HFSECURITY_MODEL, device.serialNumber);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getDeviceSerialNumber(com.sun.jna.Pointer)
	 */
	@Override
	public String getDeviceSerialNumber(Pointer pDevice) {
		final NDMHFSecurityDevice device = NDMDevice.fromHandle(pDevice, NDMHFSecurityDevice.class);
		return device.serialNumber;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getDeviceDisplayName(com.sun.jna.Pointer)
	 */
	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		return String.format("%s %s", NDM_HFSECURITY_MAKE, NDM_HFSECURITY_MODEL);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getDeviceMake(com.sun.jna.Pointer)
	 */
	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_HFSECURITY_MAKE;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getDeviceModel(com.sun.jna.Pointer)
	 */
	@Override
	public String getDeviceModel(Pointer pDevice) {
		return NDM_HFSECURITY_MODEL;
	}

	/**
	 * Forwards the caller's parameter; cancel acts only when it equals the parameter of the
	 * capture now running on this device.
	 */
	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		final NDMHFSecurityDevice device = NDMDevice.fromHandle(pDevice, NDMHFSecurityDevice.class);
		cancel(device, pParam);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelnenor.devices.impl.NDMModuleV1Impl#getBiometricDeviceBiometricType(com.sun.jna.Pointer)
	 */
	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	/**
	 * Supports automatic capture only. It blocks the calling thread until the preview callback
	 * returns a final status, and it needs images to have at least one slot, since the result
	 * image, or null, is written to images[0].
	 */
	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions,
											boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength,
										   NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {

		final NDMHFSecurityDevice device = NDMDevice.fromHandle(pDevice, NDMHFSecurityDevice.class);
		NBiometricStatus status = NBiometricStatus.OBJECT_NOT_FOUND;

		if (!automatic)  {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		// Taken before isCapturing is set, so that an unknown handle fails without leaving the
		// module capturing.
		final Object captureLock = device.captureLock;

		// Only one capture can run at a time across the module because isCapturing is shared by
		// all devices; it is tested and set in one step so that two captures cannot both start.
		synchronized (this) {
			if (isCapturing) {
				throw new IllegalStateException("Scanner is already capturing");
			}
			isCapturing = true;
		}

		synchronized (captureLock) {
			try {
				// Status is set before the first preview so cancel sees a non-null status, and the
				// parameter is stored so cancel can match it.
				device.status = NBiometricStatus.OBJECT_NOT_FOUND;
				device.pCaptureParam = pParam;

				// Driver setup, opening and capture start run in this order; a non-zero return
				// from OpenDevice or CaptureImage goes through check and, if that throws, ends in
				// the catch below.
				fpdev.SetInstance(NCore.getContext());
				fpdev.SetUpImage(true);
				check(fpdev.OpenDevice());
				check(fpdev.CaptureImage());

				int[] rawsize = new int[1];
				byte[] rawData = new byte[constants.IMAGE_WIDTH * constants.IMAGE_HEIGHT];
				// A buffer of 255s makes the first preview frame blank white in 8-bit grayscale
				// before any scan arrives.
				Arrays.fill(rawData, (byte) 255);

				setImage(device, rawData);
				// The first preview gets the blank image; the polling loop below runs whatever
				// this call returns.
				device.status = preview.preview(device, captureInfo, device.image, device.status, pParam);

				while (true) {
					int workmsg = fpdev.GetWorkMsg();
					switch (workmsg) {
						case constants.FPM_DEVICE:
							device.status = NBiometricStatus.INTERNAL_ERROR;
							break;
						case constants.FPM_NEWIMAGE:
							// A return of zero means the buffer was filled and the image is
							// rebuilt from it; on any other return the status keeps its value from
							// the previous preview.
							if (fpdev.GetRawImage(rawData, rawsize) == 0) {
								setImage(device, rawData);
								device.status = NBiometricStatus.OK;
							}
							break;
						case constants.FPM_TIMEOUT:
							device.status = NBiometricStatus.TIMEOUT;
							break;
						// Any other message, including none, maps to OBJECT_NOT_FOUND, so polling
						// continues unless the preview callback decides otherwise.
						default:
							device.status = NBiometricStatus.OBJECT_NOT_FOUND;
							break;
					}

					if (device.cancelCapturing) {
						device.status = NBiometricStatus.CANCELED;
					}

					// The callback can replace the status, and only a final status ends the loop,
					// so the callback decides when polling stops.
					device.status = preview.preview(device, captureInfo, device.image, device.status, pParam);
					if (device.status.isFinal()) {
						break;
					}

					try {
						// A 20 ms pause caps polling at about fifty passes a second.
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}

			} catch (Exception e) {
				// Errors from the driver calls or check are recorded as the last error; the
				// finally block still builds the result and stops the driver.
				NResult.check(NError.setLast(e));
			} finally {
				status = device.status;

				// Only an OK capture hands an image back; for that one a reference is taken on its
				// handle before it is given to the caller.
				if (status != NBiometricStatus.OK) {
					device.image = null;
				} else {
					NObject.ref(device.image.getHandle());
				}

				images[0] = device.image;

				finishCapture(device);
			}
		}
		// The status read in finally, so a cancel returns CANCELED and a failed step returns
		// whatever status the device held when it failed.
		return status;
	}
}
