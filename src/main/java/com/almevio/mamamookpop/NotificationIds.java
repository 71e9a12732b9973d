/*
 * Gives out ints for notifications and request codes. PLAYER is fixed; next() counts up atomically
 * from PLAYER + 1, so no two calls get the same code.
 */
package com.almevio.mamamookpop;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification ids and PendingIntent request codes. next() hands out a fresh code on every call,
 * so PendingIntents that differ only in their extras are not merged.
 */
public class NotificationIds {
	/** The AudioService player notification. */
	public static final int PLAYER = 1000;

	private static final AtomicInteger NEXT = new AtomicInteger(PLAYER + 1);

	public static int next() {
		return NEXT.getAndIncrement();
	}
}
