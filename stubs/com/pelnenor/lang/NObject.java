/*
 * Stand-in for the device-manager SDK, the program that loads this module: only what the module,
 * the example and the tests call.
 */
package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class NObject {

	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Pointer, NObject> objects = new ConcurrentHashMap<Pointer, NObject>();

	private final Pointer handle = new Pointer(nextHandle.getAndIncrement());
	private final AtomicInteger references = new AtomicInteger(1);

	protected NObject() {
		objects.put(handle, this);
	}

	public final Pointer getHandle() {
		return handle;
	}

	/**
	 * Counts one more reference on the object of the handle.
	 */
	public static void ref(Pointer handle) {
		fromHandle(handle, NObject.class).references.incrementAndGet();
	}

	public static <T extends NObject> T fromHandle(Pointer handle, Class<T> type) {
		return type.cast(objects.get(handle));
	}
}
