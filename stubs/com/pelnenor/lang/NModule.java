/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.lang;

import com.pelnenor.devices.impl.NDMInterfaceV1;

/**
 * What a module hands the host when it is loaded.
 */
public final class NModule {

	private final String name;
	private final String version;
	private final String copyrightYears;
	private final String pluginName;
	private final String componentCategory;
	private final NDMInterfaceV1 moduleInterface;

	public NModule(String name, String version, String copyrightYears, String pluginName, String componentCategory, NDMInterfaceV1 moduleInterface) {
		this.name = name;
		this.version = version;
		this.copyrightYears = copyrightYears;
		this.pluginName = pluginName;
		this.componentCategory = componentCategory;
		this.moduleInterface = moduleInterface;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getCopyrightYears() {
		return copyrightYears;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getComponentCategory() {
		return componentCategory;
	}

	public NDMInterfaceV1 getInterface() {
		return moduleInterface;
	}
}
