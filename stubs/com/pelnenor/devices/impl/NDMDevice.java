/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NObject;

/**
 * The base of a module's device; the host knows it by its handle.
 */
public abstract class NDMDevice extends NObject {
}
