/*
 * Stores the given Runnable in a final field set once, at construction.
 */
package com.evretec.bigcat.sounds;

/**
 * Holds the step that pulses a view while an item is caching.
 */
public class Blinker {

	private final Runnable step;

	public Blinker(Runnable step) {
		this.step = step;
	}
}
