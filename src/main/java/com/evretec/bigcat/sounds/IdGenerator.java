/*
 * Keeps one process-wide AtomicInteger counter; next increments it atomically, so concurrent
 * callers never get the same value.
 */
package com.evretec.bigcat.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids (for PendingIntent request codes and the like) that are unique while the process
 * lives.
 */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	/**
	 * Returns a new id, one above the last; safe to call from any thread.
	 */
	public static int next() {
		// The counter starts at 0, so the first id is 1.
		return lastId.incrementAndGet();
	}
}
