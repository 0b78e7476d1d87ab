/*
 * Stand-in for the scripting bridge's ForegroundService (outside code that no registry serves):
 * a service that goes to the foreground with its subclass's notification when it is created.
 */
package com.googlecode.android_scripting;

import android.app.Notification;
import android.app.Service;

public abstract class ForegroundService extends Service {
	private final int mNotificationId;

	public ForegroundService(int notificationId) {
		mNotificationId = notificationId;
	}

	protected abstract Notification createNotification();

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(mNotificationId, createNotification());
	}
}
