/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NModule;

import java.util.Collections;
import java.util.List;

/**
 * The base of a module: keeps its device list and its NModule.
 */
public abstract class NDMModuleV1Impl implements NDMInterfaceV1 {

	private volatile List<NDMDevice> devices = Collections.emptyList();
	private NModule module;

	public final synchronized NModule getModule() {
		if (module == null) {
			final String version = String.format("%d.%d.%d.%d", getComponentVersionMajor(), getComponentVersionMinor(),
					getModuleVersionBuild(), getModuleVersionRevision());
			module = new NModule(getModuleName(), version, getModuleCopyrightYears(), getPluginName(), getPluginComponentCategory(), this);
		}
		return module;
	}

	@Override
	public void plug(String directory) {
		plugInternal(directory);
	}

	@Override
	public synchronized void unplug() {
		for (NDMDevice device : devices) {
			free(device);
		}
		devices = Collections.emptyList();
		unplugInternal();
	}

	/**
	 * Takes the module's new list and frees the devices that left it.
	 */
	@Override
	public synchronized void updateDeviceList() {
		final List<NDMDevice> updated = updateDeviceListInternal();
		for (NDMDevice device : devices) {
			if (!updated.contains(device)) {
				free(device);
			}
		}
		devices = Collections.unmodifiableList(updated);
	}

	@Override
	public List<NDMDevice> getDevices() {
		return devices;
	}

	protected abstract List<NDMDevice> updateDeviceListInternal();

	protected abstract void free(NDMDevice device);

	protected abstract void plugInternal(String directory);

	protected abstract void unplugInternal();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();
}
