/*
 * Generates process-wide int ids from one atomic counter; the first call returns 1, and concurrent
 * calls each get a distinct value.
 */
package com.branodor.syubbanulmuslimin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ on every call within the process, e.g. PendingIntent request codes.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
