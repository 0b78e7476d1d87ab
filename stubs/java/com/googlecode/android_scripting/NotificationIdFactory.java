/*
 * Stand-in for the scripting bridge's NotificationIdFactory (outside code that no registry serves):
 * hands out a new notification id at each call.
 */
package com.googlecode.android_scripting;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationIdFactory {
	private static final AtomicInteger mNextId = new AtomicInteger(1000);

	public static int create() {
		return mNextId.incrementAndGet();
	}
}
