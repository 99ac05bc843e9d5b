/*
 * Hands out 1, 2, 3 and so on from an AtomicInteger, so calls from different threads never get the
 * same value.
 */
package com.mivorio.dev729177.app810913;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are unique while the process lives, so a PendingIntent never matches an older one. */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
