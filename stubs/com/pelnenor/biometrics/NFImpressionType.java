/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.biometrics;

public final class NFImpressionType {
}
