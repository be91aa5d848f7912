/*
 * Static helper for comparing two references that may be null; the class cannot be instantiated.
 */
package com.evretec.bigcat.sounds;

/**
 * Null-safe helpers for comparing objects.
 */
public class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * True when both are null, or when a equals b.
	 */
	public static boolean equal(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
