/*
 * Collects notifications in a copy-on-write list, so readers can iterate while others add.
 */
package de.priritor.usersync.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.inject.Named;

/**
 * Keeps the notifications of this node in memory.
 */
@Named("notificationService")
public class NotificationService {

	private final List<Notification> notifications = new CopyOnWriteArrayList<>();

	public void add(@Nonnull Notification notification) {
		notifications.add(notification);
	}

	@Nonnull
	public List<Notification> getNotifications() {
		// Returns the live list itself, not a copy, so changes made through it reach the service.
		return notifications;
	}
}
